/*
 * Connects the suite's network payloads, its Forge config values and a Cloth Config settings
 * screen on the client side. Incoming payloads (profile prompts, profile syncs, public chat lines
 * and Verity responses) are handled by static methods, some of which queue their work with
 * execute. They then hand off to profile, text-stream, speech and chat code. createConfigScreen
 * builds a tabbed screen whose entries write straight into SuiteConfig values and save the client
 * spec on each change, while its saving step also saves the server spec and pushes native brain
 * settings. Two static fields hold shared state: a one-time registration flag and the last
 * settings summary logged by syncLegacySettings.
 */
package com.lanrafen.veritysuite.client;

import com.velmeren.veritycartesia.client.textstream.TextStreamController;
import com.velmeren.veritycartesia.config.TtsProvider;
import com.velmeren.veritycartesia.tts.SpeechPlayback;
import com.velmeren.veritycartesia.util.EmotionTags;
import com.lanrafen.smileysugc.client.SmileysUgcConfigScreen;
import com.lanrafen.smileysugc.profile.ActiveProfileManager;
import com.lanrafen.smileysugc.profile.ProfileApplicator;
import com.lanrafen.smileysugc.profile.VerityProfile;
import com.lanrafen.veritysuite.config.GeminiModelPreset;
import com.lanrafen.veritysuite.config.GeminiThinkingPreset;
import com.lanrafen.veritysuite.config.MemoryWindowPreset;
import com.lanrafen.veritysuite.config.SuiteConfig;
import com.lanrafen.veritysuite.network.ChatLinePayload;
import com.lanrafen.veritysuite.network.ChatResponsePayload;
import com.lanrafen.veritysuite.network.ProfilePromptPayload;
import com.lanrafen.veritysuite.network.ProfileSubmitPayload;
import com.lanrafen.veritysuite.network.ProfileSyncPayload;
import com.lanrafen.veritysuite.network.SuiteNetwork;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;
import me.shedaniel.clothconfig2.gui.entries.BooleanListEntry;
import me.shedaniel.clothconfig2.gui.entries.DoubleListEntry;
import me.shedaniel.clothconfig2.gui.entries.IntegerSliderEntry;
import me.shedaniel.clothconfig2.gui.entries.StringListEntry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;

public final class SuiteClientState {
    /**
     * Guards registerConfigScreen so the config screen factory is registered at most once; it is
     * only read and written inside that synchronized method.
     */
    private static boolean configScreenRegistered;
    /**
     * Last summary printed by syncLegacySettings; it starts empty, so the first call always
     * prints.
     */
    private static String lastSyncSummary = "";

    private SuiteClientState() {}

    /**
     * Queues the screen change with execute and skips it when f_91080_ is already a
     * ProfilePromptScreen, so repeated prompt payloads don't stack prompt screens on top of one
     * another.
     */
    public static void openProfilePrompt(ProfilePromptPayload payload) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.execute(() -> {
            if (!(minecraft.f_91080_ instanceof ProfilePromptScreen)) minecraft.m_91152_(new ProfilePromptScreen(payload));
        });
    }

    /**
     * Only sends the chosen id to the server; nothing local changes here.
     */
    public static void sendProfileId(String id) {
        SuiteNetwork.CHANNEL.sendToServer(new ProfileSubmitPayload(id));
    }

    public static void applyProfileSync(ProfileSyncPayload payload) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.execute(() -> {
            // Drops the sync when f_91074_ is null, the payload owner is null, or the owner
            // differs from f_91074_.m_20148_(), so a sync meant for another player never changes
            // this client's profile.
            if (minecraft.f_91074_ == null || payload.owner() == null || !payload.owner().equals(minecraft.f_91074_.m_20148_())) return;
            try {
                boolean privateWorld = isPrivateIntegratedWorld();
                // Both unlinked branches reset to the default profile. Only a private world also
                // clears LOCAL_PROFILE_ID and LOCAL_PROFILE_JSON, so on other worlds the stored
                // local profile stays in config for restoreLocalProfile.
                if (!payload.linked()) {
                    if (privateWorld) {
                        SuiteConfig.LOCAL_PROFILE_ID.set("");
                        SuiteConfig.LOCAL_PROFILE_JSON.set("");
                        ProfileApplicator.applyTransient(VerityProfile.defaultProfile());
                    } else {
                        ProfileApplicator.applyTransient(VerityProfile.defaultProfile());
                    }
                    return;
                }
                // Any throw from here on, including a fromJson parse failure before anything is
                // applied, is caught below and printed with its message instead of escaping the
                // queued task.
                VerityProfile profile = VerityProfile.fromJson(payload.profileJson());
                // A private world takes apply, any other world takes applyTransient.
                // syncLegacySettings runs only on this linked path, not after the unlinked reset.
                if (privateWorld) ProfileApplicator.apply(profile);
                else ProfileApplicator.applyTransient(profile);
                syncLegacySettings();
            } catch (Throwable error) {
                System.err.println("[Smiley's Verity Suite] Could not apply profile sync: " + error.getMessage());
            }
        });
    }

    /**
     * Reloads the profile from config and refreshes hue textures. The work runs inline when
     * m_18695_() is true and is otherwise queued with execute; failures are printed, not rethrown.
     */
    public static void restoreLocalProfile() {
        Minecraft minecraft = Minecraft.m_91087_();
        Runnable restore = () -> {
            try {
                ActiveProfileManager.loadFromConfig();
                ProfileApplicator.refreshClientHueTextures();
            } catch (Throwable error) {
                System.err.println("[Smiley's Verity Suite] Could not restore local profile: " + error.getMessage());
            }
        };
        if (minecraft.m_18695_()) {
            restore.run();
        } else {
            minecraft.execute(restore);
        }
    }

    /**
     * Returns false as soon as a check fails: m_91091_() false, m_91092_() null, or its m_6992_()
     * true, then a loaded mod with id "essential". A throw from ModList is ignored and the checks
     * continue. The result is true only if m_91403_() is null or its m_105142_() holds at most one
     * entry.
     */
    private static boolean isPrivateIntegratedWorld() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!minecraft.m_91091_() || minecraft.m_91092_() == null
                || minecraft.m_91092_().m_6992_()) return false;
        try {
            if (ModList.get().isLoaded("essential")) return false;
        } catch (Throwable ignored) {}
        return minecraft.m_91403_() == null || minecraft.m_91403_().m_105142_().size() <= 1;
    }

    /**
     * Speech is interrupted before the null check below, so it stops even when the line cannot be
     * shown.
     */
    public static void displayPublicLine(ChatLinePayload payload) {
        Minecraft minecraft = Minecraft.m_91087_();
        SpeechPlayback.interruptForIncomingChat();
        if (minecraft.f_91065_ == null) return;
        // A line is local only when both f_91074_ and the sender are non-null and the sender
        // equals f_91074_.m_20148_().
        boolean local = minecraft.f_91074_ != null && payload.sender() != null && payload.sender().equals(minecraft.f_91074_.m_20148_());
        // When the text stream is active, the local player's line is bracketed by
        // prepareForPlayerChat before it is added and finishWaitingPrefixAfterPlayerChat after, so
        // the stream's waiting prefix is handled around the player's own message.
        if (local && TextStreamController.isTextStreamActive()) {
            TextStreamController.prepareForPlayerChat();
        }
        // A null or blank sender name shows the bare text. Otherwise the line reads "<name> text".
        String display = payload.senderName() == null || payload.senderName().isBlank()
                ? payload.text()
                : "<" + payload.senderName() + "> " + payload.text();
        minecraft.f_91065_.m_93076_().m_93785_(Component.m_237113_(display));
        if (local && TextStreamController.isTextStreamActive()) {
            TextStreamController.finishWaitingPrefixAfterPlayerChat();
        }
    }

    public static void displayResponse(ChatResponsePayload payload) {
        Minecraft minecraft = Minecraft.m_91087_();
        String text = payload.text();
        // If stripping throws, the unstripped text is displayed instead.
        try { text = EmotionTags.strip(text); } catch (Throwable ignored) {}
        boolean owner = minecraft.f_91074_ != null && payload.owner() != null && payload.owner().equals(minecraft.f_91074_.m_20148_());
        // The owner's response goes to handleVerityResponse only while the text stream is active.
        // With the stream inactive, and for any other player's Verity, it becomes a "<displayName>
        // text" chat line, provided f_91065_ is non-null.
        if (owner && TextStreamController.isTextStreamActive()) {
            TextStreamController.handleVerityResponse(text);
        } else if (minecraft.f_91065_ != null) {
            minecraft.f_91065_.m_93076_().m_93785_(Component.m_237113_("<" + payload.displayName() + "> " + text));
        }
        // Voice receives payload.text() before tag stripping, and plays whichever display branch
        // ran. It needs VOICE_ENABLED and non-blank text.
        if (SuiteConfig.VOICE_ENABLED.get() && payload.text() != null && !payload.text().isBlank()) {
            SuiteClientVoice.play(payload.text(), payload.voiceId(), payload.entityId(), payload.owner());
        }
    }

    /**
     * Synchronized together with the flag, so concurrent calls register one factory.
     * syncLegacySettings still runs on every call.
     */
    public static synchronized void registerConfigScreen() {
        if (!configScreenRegistered) {
            ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                    () -> new ConfigScreenHandler.ConfigScreenFactory(SuiteClientState::createConfigScreen));
            configScreenRegistered = true;
        }
        syncLegacySettings();
    }

    /**
     * Builds a new screen on each call, so every entry starts from the config values as they are
     * at that moment. The tabs appear in the order they are created below.
     */
    public static Screen createConfigScreen(Screen parent) {
        ConfigBuilder builder = ConfigBuilder.create().setParentScreen(parent).setTitle(Component.m_237113_("Smiley's Verity Suite"));
        ConfigEntryBuilder e = builder.entryBuilder();

        ConfigCategory voice = builder.getOrCreateCategory(Component.m_237113_("Voice"));
        // bool, str and dbl entries save through set, which writes the value and saves the client
        // spec as soon as the entry is saved.
        voice.addEntry(bool(e, "Enable Voice", SuiteConfig.VOICE_ENABLED, true));
        // The enum label comes from displayName(), the default is FISH, and saving goes through
        // set like the other voice entries.
        voice.addEntry(e.startEnumSelector(Component.m_237113_("TTS provider"), TtsProvider.class, SuiteConfig.VOICE_PROVIDER.get())
                .setDefaultValue(TtsProvider.FISH).setEnumNameProvider(provider -> Component.m_237113_(((TtsProvider) provider).displayName()))
                .setSaveConsumer(provider -> set(SuiteConfig.VOICE_PROVIDER, provider)).build());
        voice.addEntry(str(e, "Fish Audio API key", SuiteConfig.FISH_API_KEY));
        voice.addEntry(str(e, "Fish voice ID", SuiteConfig.FISH_VOICE_ID));
        voice.addEntry(dbl(e, "Fish speed", SuiteConfig.FISH_SPEED, 0.5D, 2.0D));
        voice.addEntry(dbl(e, "Fish volume", SuiteConfig.FISH_VOLUME, 0.5D, 2.0D));
        voice.addEntry(str(e, "Cartesia API key", SuiteConfig.CARTESIA_API_KEY));
        voice.addEntry(str(e, "Cartesia voice ID", SuiteConfig.CARTESIA_VOICE_ID));
        voice.addEntry(dbl(e, "Cartesia speed", SuiteConfig.CARTESIA_SPEED, 0.6D, 1.5D));
        voice.addEntry(dbl(e, "Cartesia volume", SuiteConfig.CARTESIA_VOLUME, 0.5D, 2.0D));
        voice.addEntry(bool(e, "Allow voice cloning", SuiteConfig.VOICE_CLONING, true));
        voice.addEntry(bool(e, "Talk while held", SuiteConfig.TALK_WHILE_HELD, true));

        ConfigCategory brain = builder.getOrCreateCategory(Component.m_237113_("Brain"));
        // Brain entries read and write through SuiteConfig accessor methods rather than
        // ForgeConfigSpec values. Only strValue adds an explicit client spec save after its
        // setter.
        brain.addEntry(e.startBooleanToggle(Component.m_237113_("Enable Brain"), SuiteConfig.brainEnabled())
                .setDefaultValue(true).setSaveConsumer(SuiteConfig::setBrainEnabled).build());
        brain.addEntry(strValue(e, "Gemini API key", SuiteConfig::brainGeminiApiKey, SuiteConfig::setBrainGeminiApiKey));
        brain.addEntry(e.startEnumSelector(Component.m_237113_("Gemini model"), GeminiModelPreset.class,
                        SuiteConfig.brainModelPreset()).setDefaultValue(GeminiModelPreset.FAST)
                .setEnumNameProvider(value -> Component.m_237113_(((GeminiModelPreset) value).displayName()))
                .setSaveConsumer(value -> SuiteConfig.setBrainModelPreset(value)).build());
        brain.addEntry(e.startEnumSelector(Component.m_237113_("Thinking level"), GeminiThinkingPreset.class,
                        SuiteConfig.brainThinkingPreset()).setDefaultValue(GeminiThinkingPreset.NONE)
                .setEnumNameProvider(level -> Component.m_237113_(((GeminiThinkingPreset) level).displayName()))
                .setSaveConsumer(level -> SuiteConfig.setBrainThinkingPreset(level)).build());
        brain.addEntry(e.startEnumSelector(Component.m_237113_("Memory window"), MemoryWindowPreset.class,
                        SuiteConfig.brainMemoryPreset()).setDefaultValue(MemoryWindowPreset.MEDIUM)
                .setEnumNameProvider(value -> Component.m_237113_(((MemoryWindowPreset) value).displayName() + " (" + ((MemoryWindowPreset) value).messages() + ")"))
                .setSaveConsumer(value -> SuiteConfig.setBrainMemoryPreset(value)).build());
        // Button-only entry that opens SystemPromptScreen, with no config value of its own.
        brain.addEntry(new SystemPromptEntry(Component.m_237113_("System prompt")));

        ConfigCategory vision = builder.getOrCreateCategory(Component.m_237113_("Vision"));
        vision.addEntry(bool(e, "Enable Vision", SuiteConfig.VISION_ENABLED, true));
        vision.addEntry(str(e, "Gemini API key", SuiteConfig.VISION_API_KEY));

        ConfigCategory visuals = builder.getOrCreateCategory(Component.m_237113_("Visuals"));
        visuals.addEntry(bool(e, "Enable Visuals", SuiteConfig.VISUALS_ENABLED, true));
        // Slider at scale 100: 0.1 to 3.0 becomes 10 to 300, the default 0.6 becomes 60 and shows
        // as "0.60".
        visuals.addEntry(slider(e, "Model size", SuiteConfig.VISUALS_MODEL_SIZE, 0.1D, 3.0D, 0.6D, 100));
        visuals.addEntry(slider(e, "Texture scale X", SuiteConfig.VISUALS_TEXTURE_SCALE_X, 0.1D, 3.0D, 0.7D, 100));
        visuals.addEntry(slider(e, "Texture scale Y", SuiteConfig.VISUALS_TEXTURE_SCALE_Y, 0.1D, 3.0D, 0.4D, 100));
        // Scale 1000 gives three decimals: 0.05 to 0.5 becomes 50 to 500, and the default 0.18
        // becomes 180, shown as "0.180".
        visuals.addEntry(slider(e, "Look follow speed", SuiteConfig.VISUALS_LOOK_SPEED, 0.05D, 0.5D, 0.18D, 1000));
        visuals.addEntry(slider(e, "Stretch multiplier", SuiteConfig.VISUALS_STRETCH, 0.0D, 5.0D, 1.5D, 100));
        visuals.addEntry(slider(e, "Spring stiffness", SuiteConfig.VISUALS_SPRING_STIFFNESS, 0.01D, 2.0D, 0.4D, 1000));

        ConfigCategory ugc = builder.getOrCreateCategory(Component.m_237113_("UGC"));
        ugc.addEntry(bool(e, "Enable UGC profiles", SuiteConfig.UGC_ENABLED, true));
        ugc.addEntry(new UgcWorkflowEntry(Component.m_237113_("Full UGC workflow")));
        ugc.addEntry(e.startTextDescription(Component.m_237113_("Search, activate, create, test, publish, reset history, and reset the default profile from the button above.")).build());
        // The label is built once when the screen is created, so it does not change while the
        // screen stays open.
        ugc.addEntry(e.startTextDescription(Component.m_237113_("The active profile is " + activeProfileLabel() + ".")).build());

        ConfigCategory notes = builder.getOrCreateCategory(Component.m_237113_("Server Notes"));
        notes.addEntry(e.startTextDescription(Component.m_237113_("Install this suite on the dedicated server and every client. The server owns profile validation, AI keys, chat privacy, and persistent memories.")).build());
        notes.addEntry(e.startTextDescription(Component.m_237113_("Use @ <message> for your Verity or @Player <message> for another online player's Verity. /chat public|private changes your own mode; private applies only to your own Verity.")).build());
        notes.addEntry(e.startTextDescription(Component.m_237113_("Owner-only controls: only the linked player can pick up, place, throw, or move their Verity item. Other players can still converse with a placed Verity.")).build());
        notes.addEntry(e.startTextDescription(Component.m_237113_("The Brain tab configures native Verity JE Gemini settings. On a dedicated server, edit the server config so the key never has to be distributed to clients.")).build());
        notes.addEntry(e.startTextDescription(Component.m_237113_("Brain does not replace Verity JE's AiAPI or tools; it only applies the selected native Gemini settings and prompt additions.")).build());

        // Runs on save: both specs are saved with errors swallowed, then native brain settings are
        // synced, then the summary is logged if it changed.
        builder.setSavingRunnable(() -> {
            save(SuiteConfig.CLIENT_SPEC);
            save(SuiteConfig.SERVER_SPEC);
            SuiteConfig.syncNativeBrainSettings();
            syncLegacySettings();
        });
        return builder.build();
    }

    /**
     * A null, blank or failed read of LOCAL_PROFILE_ID shows "the default profile".
     */
    private static String activeProfileLabel() {
        String id = read(SuiteConfig.LOCAL_PROFILE_ID::get, "");
        return id == null || id.isBlank() ? "the default profile" : id;
    }

    /**
     * The summary records the provider and only whether each key is non-blank, never the key text.
     * It is printed only when it differs from the previous one, so repeated calls with unchanged
     * settings stay silent.
     */
    static void syncLegacySettings() {
        String summary = "provider=" + read(() -> SuiteConfig.VOICE_PROVIDER.get(), TtsProvider.FISH)
                + ", fishKeyConfigured=" + configured(read(() -> SuiteConfig.FISH_API_KEY.get(), ""))
                + ", visionKeyConfigured=" + configured(read(() -> SuiteConfig.VISION_API_KEY.get(), ""));
        if (!summary.equals(lastSyncSummary)) {
            lastSyncSummary = summary;
            System.out.println("[Smiley's Verity Suite] Client settings synchronized (" + summary + ")");
        }
    }

    private static boolean configured(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Runs sync and turns any throw into one stderr line naming the feature and only the error's
     * simple class name.
     */
    private static void applyCompat(String feature, Runnable sync) {
        try {
            sync.run();
        } catch (Throwable error) {
            System.err.println("[Smiley's Verity Suite] Could not synchronize "
                    + feature + " compatibility settings: " + error.getClass().getSimpleName());
        }
    }

    /**
     * Returns fallback when the getter throws or returns null, so config reads during screen
     * building never abort it.
     */
    private static <T> T read(Supplier<T> getter, T fallback) {
        try {
            T value = getter.get();
            return value == null ? fallback : value;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Toggle whose initial state falls back to def when the value cannot be read. def is also the
     * reset default.
     */
    private static BooleanListEntry bool(ConfigEntryBuilder e,
                                         String name,
                                         ForgeConfigSpec.BooleanValue value,
                                         boolean def) {
        return e.startBooleanToggle(Component.m_237113_(name), read(value::get, def))
                .setDefaultValue(def).setSaveConsumer(next -> set(value, next)).build();
    }

    /**
     * Text field with "" as both fallback and reset default.
     */
    private static StringListEntry str(ConfigEntryBuilder e, String name, ForgeConfigSpec.ConfigValue<String> value) {
        return e.startStrField(Component.m_237113_(name), read(value::get, ""))
                .setDefaultValue("").setSaveConsumer(text -> set(value, text)).build();
    }

    /**
     * Like str, but for values reached through getter and setter methods. Any throw from saver or
     * from saving the client spec is swallowed.
     */
    private static StringListEntry strValue(ConfigEntryBuilder e,
                                            String name,
                                            Supplier<String> getter,
                                            Consumer<String> saver) {
        return e.startStrField(Component.m_237113_(name), read(getter, ""))
                .setDefaultValue("")
                .setSaveConsumer(value -> {
                    try {
                        saver.accept(value);
                        SuiteConfig.saveClientSpec();
                    } catch (Throwable ignored) {}
                })
                .build();
    }

    /**
     * Double text field bounded by min and max, saving through set.
     */
    private static DoubleListEntry dbl(ConfigEntryBuilder e, String name, ForgeConfigSpec.DoubleValue value, double min, double max) {
        return e.startDoubleField(Component.m_237113_(name), value.get()).setMin(min).setMax(max)
                .setSaveConsumer(next -> set(value, next)).build();
    }

    /**
     * Shows a double config value as an integer slider by multiplying by scale, so the slider
     * steps by 1/scale.
     */
    private static IntegerSliderEntry slider(ConfigEntryBuilder e,
                                             String name,
                                             ForgeConfigSpec.DoubleValue value,
                                             double min,
                                             double max,
                                             double defaultValue,
                                             int scale) {
        // Bounds are rounded after scaling; for Stretch, 0.0 to 5.0 at scale 100 gives 0 to 500.
        int low = (int) Math.round(min * scale);
        int high = (int) Math.round(max * scale);
        // A failed read falls back to min. The result is clamped into low..high below, so an
        // out-of-range stored value still starts on the slider.
        int current = (int) Math.round(read(value::get, min) * scale);
        // Scale 1000 gets three fraction digits and any other scale gets two. At scale 100, 60
        // formats as 60/100 and 60%100, giving "0.60".
        int digits = scale >= 1000 ? 3 : 2;
        return e.startIntSlider(Component.m_237113_(name), Math.max(low, Math.min(high, current)), low, high)
                .setTextGetter(next -> Component.m_237113_(String.format(Locale.ROOT, "%d.%0" + digits + "d", next / scale, Math.abs(next % scale))))
                .setDefaultValue((int) Math.round(defaultValue * scale))
                .setSaveConsumer(next -> set(value, next / (double) scale)).build();
    }

    /**
     * Writes the value, then saves the client spec. Any throw is swallowed, so a failing save does
     * not break the screen.
     */
    private static <T> void set(ForgeConfigSpec.ConfigValue<T> value, T next) {
        try { value.set(next); SuiteConfig.saveClientSpec(); } catch (Throwable ignored) {}
    }

    /**
     * Saves one spec and ignores any throw.
     */
    private static <T> void save(ForgeConfigSpec spec) {
        try { spec.save(); } catch (Throwable ignored) {}
    }

    /**
     * List entry holding only a button; it has no value, so saving the screen stores nothing for
     * it.
     */
    private static final class UgcWorkflowEntry extends AbstractConfigListEntry<Object> {
        private final Button button;

        private UgcWorkflowEntry(Component fieldName) {
            super(fieldName, true);
            this.button = Button.m_253074_(Component.m_237113_("Open UGC workflow"),
                    ignored -> {
                        // getConfigScreen() is passed as the screen to return to, so leaving the
                        // UGC screen comes back to these settings.
                        Screen returnTo = getConfigScreen();
                        Minecraft.m_91087_().m_91152_(new SmileysUgcConfigScreen(returnTo));
                    })
                    .m_252987_(0, 0, 160, 20)
                    .m_253136_();
        }

        @Override
        public void render(GuiGraphics graphics, int index, int y, int x,
                           int entryWidth, int entryHeight,
                           int mouseX, int mouseY,
                           boolean hovered, float partialTick) {
            // The button is repositioned every frame from the entry's x, y and width, subtracting
            // its m_5711_() so it sits at the entry's right edge as the list scrolls.
            button.m_252865_(x + entryWidth - button.m_5711_());
            button.m_253211_(y + 2);
            button.m_88315_(graphics, mouseX, mouseY, partialTick);
            // The field name is drawn at the entry's left edge, 7 pixels down.
            graphics.m_280614_(Minecraft.m_91087_().f_91062_, getDisplayedFieldName(),
                    x, y + 7, getPreferredTextColor(), false);
        }

        @Override
        public int getItemHeight() {
            // Fits the button's height of 20 plus the 2-pixel offset used in render.
            return 24;
        }

        @Override
        public List<? extends GuiEventListener> m_6702_() {
            // Listing the button as a child listener lets the list pass input events to it.
            return List.of(button);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(button);
        }

        @Override
        public Object getValue() {
            // No value and no default, so the screen has nothing to save or reset for this entry.
            return null;
        }

        @Override
        public Optional<Object> getDefaultValue() {
            return Optional.empty();
        }

        @Override
        public boolean isRequiresRestart() {
            // Never marks the screen as needing a restart.
            return false;
        }

        @Override
        public void setRequiresRestart(boolean requiresRestart) {
            // This entry never changes a restart-sensitive setting.
        }
    }

    /**
     * Same button-only pattern as UgcWorkflowEntry, opening the system prompt editor instead.
     */
    private static final class SystemPromptEntry extends AbstractConfigListEntry<Object> {
        private final Button button;

        private SystemPromptEntry(Component fieldName) {
            super(fieldName, true);
            // SystemPromptScreen receives getConfigScreen() so it can return to these settings.
            this.button = Button.m_253074_(Component.m_237113_("Edit system prompt"),
                            ignored -> Minecraft.m_91087_().m_91152_(
                                    new SystemPromptScreen(getConfigScreen())))
                    .m_252987_(0, 0, 160, 20)
                    .m_253136_();
        }

        @Override
        public void render(GuiGraphics graphics, int index, int y, int x,
                           int entryWidth, int entryHeight,
                           int mouseX, int mouseY,
                           boolean hovered, float partialTick) {
            // Placed the same way as the UGC button: right-aligned and 2 pixels below the entry
            // top, each frame.
            button.m_252865_(x + entryWidth - button.m_5711_());
            button.m_253211_(y + 2);
            button.m_88315_(graphics, mouseX, mouseY, partialTick);
            graphics.m_280614_(Minecraft.m_91087_().f_91062_, getDisplayedFieldName(),
                    x, y + 7, getPreferredTextColor(), false);
        }

        @Override
        public int getItemHeight() {
            // Button height 20 plus the 2-pixel offset.
            return 24;
        }

        @Override
        public List<? extends GuiEventListener> m_6702_() {
            // Exposes the button so the list routes input to it.
            return List.of(button);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(button);
        }

        @Override
        public Object getValue() {
            // Carries no value and no default, so saving writes nothing for this entry.
            return null;
        }

        @Override
        public Optional<Object> getDefaultValue() {
            return Optional.empty();
        }

        @Override
        public boolean isRequiresRestart() {
            return false;
        }

        @Override
        public void setRequiresRestart(boolean requiresRestart) {
            // This entry never changes a restart-sensitive setting.
        }
    }
}
