/*
 * Builds the mod's in-game settings screen with Search, Create and Settings tabs, rebuilding every
 * widget from scratch when the tab changes or the enabled flag toggles. Before a tab switch or
 * close, the visible tab's input is written out: Create text goes to CreateSessionDraft, and the
 * Verity ID and API key go to SuiteConfig. Activate and publish run through HttpUgcApiClient
 * asynchronously and set busy, which blocks further activate, test and publish clicks; the result
 * comes back through the Minecraft executor. Every applied profile goes to ProfileApplicator and
 * then to UgcNetwork.sendApplyProfile, and each outcome appears as a status line near the bottom.
 */
package com.lanrafen.smileysugc.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrafen.smileysugc.api.HttpUgcApiClient;
import com.lanrafen.smileysugc.config.SmileysUgcConfig;
import com.lanrafen.smileysugc.network.UgcNetwork;
import com.lanrafen.smileysugc.profile.ProfileApplicator;
import com.lanrafen.smileysugc.profile.VerityProfile;
import com.lanrafen.veritysuite.config.SuiteConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class SmileysUgcConfigScreen extends Screen {
    /**
     * LABEL_WIDTH plus FIELD_GAP, 98 in total, is reserved to the left of each edit box for its
     * label. The render pass subtracts the same amount to find where to draw the label.
     */
    private static final int LABEL_WIDTH = 92;
    private static final int FIELD_GAP = 6;
    private static final int ROW_HEIGHT = 24;
    private static final int ACTIVATE_GREEN = 0x55FF55;
    private final Screen parent;

    private enum Tab {
        SEARCH("Search"),
        CREATE("Create"),
        SETTINGS("Settings");

        final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    private record LabeledField(String label, EditBox box) {
    }

    /**
     * A new screen instance always opens on Search; the chosen tab persists only across rebuilds
     * of the same instance.
     */
    private Tab tab = Tab.SEARCH;
    /**
     * Holds only the current tab's boxes, because each rebuild clears the list before the tab adds
     * its own boxes.
     */
    private final List<LabeledField> labeledFields = new ArrayList<>();

    private EditBox verityIdField;
    private EditBox customNameField;
    private EditBox hueField;
    private EditBox voiceIdField;
    private EditBox identityField;
    private EditBox rulesField;
    private EditBox fishApiKeyField;

    private Component statusMessage = Component.m_237119_();
    /**
     * Shared by activate, test and publish; it is true while a fetch or publish is in flight.
     */
    private boolean busy;

    public SmileysUgcConfigScreen(Screen parent) {
        super(Component.m_237113_("Smiley's UGC"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        m_169413_();
        // Clearing the list stops labels from the previous tab being drawn beside boxes that no
        // longer exist.
        labeledFields.clear();

        int tabY = 24;
        int tabWidth = 80;
        // Centers three 80-wide buttons with two 4-wide gaps. The total width is 248, so the first
        // button starts at f_96543_ / 2 - 124.
        int tabX = f_96543_ / 2 - ((tabWidth * 3) + 8) / 2;
        for (Tab candidate : Tab.values()) {
            m_142416_(Button.m_253074_(Component.m_237113_(candidate.label), btn -> switchTab(candidate))
                    .m_252987_(tabX, tabY, tabWidth, 20)
                    .m_253136_());
            tabX += tabWidth + 4;
        }

        int contentTop = 52;
        switch (tab) {
            case SEARCH -> initSearch(contentTop);
            case CREATE -> initCreate(contentTop);
            case SETTINGS -> initSettings(contentTop);
        }

        m_142416_(Button.m_253074_(Component.m_237113_("Done"), btn -> m_7379_())
                .m_252987_(f_96543_ / 2 - 50, f_96544_ - 28, 100, 20)
                .m_253136_());
    }

    private void switchTab(Tab newTab) {
        // Input must be saved before the rebuild, because the rebuild reads values back from
        // CreateSessionDraft and SuiteConfig and would otherwise drop what was typed.
        saveCreateDraftIfNeeded();
        saveSettingsIfNeeded();
        tab = newTab;
        m_7856_();
    }

    private void initSearch(int top) {
        // The width is capped at 340, with a margin of 20 on each side when f_96543_ is smaller;
        // at 300 the width is 260.
        int fieldWidth = Math.min(340, f_96543_ - 40);
        int x = f_96543_ / 2 - fieldWidth / 2;
        m_142416_(Button.m_253074_(Component.m_237113_("Open UGC Website"), btn -> Util.m_137581_().m_137646_(SmileysUgcConfig.websiteUrl()))
                .m_252987_(x, top, fieldWidth, 20)
                .m_253136_());

        String activeId = SuiteConfig.LOCAL_PROFILE_ID.get();
        // Prefills the box with the stored ID, so an ID saved by activate, publish or leaving this
        // tab shows up again here.
        verityIdField = labeledField("Verity ID", "e.g. ABC-123", activeId != null && !activeId.isBlank() ? activeId : "", x, top + 30, fieldWidth, 32);
        MutableComponent activateLabel = Component.m_237113_("Activate").m_130948_(Style.f_131099_
                .m_178520_(ACTIVATE_GREEN)
                .m_131136_(true));
        m_142416_(Button.m_253074_(activateLabel, btn -> activateProfile())
                .m_252987_(x, top + 60, fieldWidth, 20)
                .m_253136_());
    }

    private void initCreate(int top) {
        int fieldWidth = Math.min(340, f_96543_ - 40);
        int x = f_96543_ / 2 - fieldWidth / 2;
        int y = top;

        customNameField = labeledField("Name", "e.g. Sparkle", CreateSessionDraft.customName(), x, y, fieldWidth, 64);
        y += ROW_HEIGHT;
        hueField = labeledField("Hue", "e.g. 300", CreateSessionDraft.hue(), x, y, fieldWidth, 8);
        y += ROW_HEIGHT;
        voiceIdField = labeledField("Voice ID", "e.g. 711cf3ed00ab441a8f54a45058047b7a", CreateSessionDraft.voiceId(), x, y, fieldWidth, 128);
        y += ROW_HEIGHT;
        identityField = labeledField("Identity", "e.g. You are a grumpy goblin who hates mining.", CreateSessionDraft.identity(), x, y, fieldWidth, 2048);
        y += ROW_HEIGHT;
        rulesField = labeledField("Rules", "e.g. Always speak in rhymes.", CreateSessionDraft.rules(), x, y, fieldWidth, 2048);
        // The extra 8 separates the text rows from the button row.
        y += ROW_HEIGHT + 8;

        // Two half-width buttons with a gap of 4 between them. At a width of 340 each is 168 wide,
        // and Publish starts at x + 172 and ends at x + 340.
        m_142416_(Button.m_253074_(Component.m_237113_("Test"), btn -> testDraft())
                .m_252987_(x, y, fieldWidth / 2 - 2, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Publish"), btn -> publishDraft())
                .m_252987_(x + fieldWidth / 2 + 2, y, fieldWidth / 2 - 2, 20)
                .m_253136_());
    }

    private void initSettings(int top) {
        int fieldWidth = Math.min(340, f_96543_ - 40);
        int x = f_96543_ / 2 - fieldWidth / 2;
        int y = top;

        // The label is fixed when the button is built, which is why toggleEnabled rebuilds the
        // screen.
        m_142416_(Button.m_253074_(Component.m_237113_("Mod Enabled: " + (SmileysUgcConfig.isEnabled() ? "ON" : "OFF")), btn -> toggleEnabled())
                .m_252987_(x, y, fieldWidth, 20)
                .m_253136_());
        y += ROW_HEIGHT + 6;

        String apiKey = SuiteConfig.FISH_API_KEY.get();
        fishApiKeyField = labeledField("API Key", "Paste Fish API key", apiKey != null && !apiKey.isBlank() ? apiKey : "", x, y, fieldWidth, 256);
        y += ROW_HEIGHT + 10;

        m_142416_(Button.m_253074_(Component.m_237113_("Reset Verity History"), btn -> resetHistory())
                .m_252987_(x, y, fieldWidth, 20)
                .m_253136_());
        y += ROW_HEIGHT + 2;
        m_142416_(Button.m_253074_(Component.m_237113_("Reset to Default Verity"), btn -> resetToDefaultVerity())
                .m_252987_(x, y, fieldWidth, 20)
                .m_253136_());
        y += ROW_HEIGHT + 2;
        m_142416_(Button.m_253074_(Component.m_237113_("Open CurseForge Page"), btn -> Util.m_137581_().m_137648_(URI.create(SmileysUgcConfig.CURSEFORGE_URL)))
                .m_252987_(x, y, fieldWidth, 20)
                .m_253136_());
    }

    private EditBox labeledField(String label, String hint, String value, int x, int y, int totalWidth, int maxLength) {
        int boxX = x + LABEL_WIDTH + FIELD_GAP;
        // With a total width of 340, the box starts at x + 98 and is 242 wide.
        int boxWidth = totalWidth - LABEL_WIDTH - FIELD_GAP;
        EditBox box = new EditBox(f_96547_, boxX, y, boxWidth, 20, Component.m_237113_(label));
        box.m_94199_(maxLength);
        if (hint != null && !hint.isBlank()) {
            box.m_257771_(Component.m_237113_(hint));
        }
        if (value != null && !value.isBlank()) {
            box.m_94144_(value);
        }
        m_142416_(box);
        labeledFields.add(new LabeledField(label, box));
        return box;
    }

    private VerityProfile readDraft() {
        // Blank or non-numeric hue text, such as 'red', falls back to 0, while ' 300 ' parses to
        // 300. No range is enforced here.
        int hue = 0;
        try {
            if (hueField != null && !hueField.m_94155_().isBlank()) {
                hue = Integer.parseInt(hueField.m_94155_().trim());
            }
        } catch (NumberFormatException ignored) {
        }
        // The null checks cover fields of a tab that was never built, which then give empty
        // strings.
        return VerityProfile.draft(
                customNameField != null ? customNameField.m_94155_() : "",
                hue,
                voiceIdField != null ? voiceIdField.m_94155_() : "",
                identityField != null ? identityField.m_94155_() : "",
                rulesField != null ? rulesField.m_94155_() : ""
        );
    }

    private void saveCreateDraftIfNeeded() {
        // Runs only while Create is visible; customNameField is null if the Create tab was never
        // built.
        if (tab != Tab.CREATE || customNameField == null) {
            return;
        }
        CreateSessionDraft.save(
                customNameField.m_94155_(),
                hueField != null ? hueField.m_94155_() : "",
                voiceIdField != null ? voiceIdField.m_94155_() : "",
                identityField != null ? identityField.m_94155_() : "",
                rulesField != null ? rulesField.m_94155_() : ""
        );
    }

    private void saveSettingsIfNeeded() {
        if (tab == Tab.SETTINGS && fishApiKeyField != null) {
            SuiteConfig.FISH_API_KEY.set(fishApiKeyField.m_94155_());
            SuiteConfig.CLIENT_SPEC.save();
        }
        // Besides the API key, the Search tab's Verity ID is stored here, trimmed. Leaving the tab
        // with an empty box therefore clears the stored ID.
        if (tab == Tab.SEARCH && verityIdField != null) {
            SuiteConfig.LOCAL_PROFILE_ID.set(verityIdField.m_94155_().trim());
            SuiteConfig.CLIENT_SPEC.save();
        }
    }

    private void activateProfile() {
        if (busy || verityIdField == null) {
            return;
        }
        String id = verityIdField.m_94155_().trim();
        if (id.isEmpty()) {
            setStatus("Enter a Verity ID first.");
            return;
        }
        // The ID is saved before the fetch, so it stays stored even if activation fails.
        SuiteConfig.LOCAL_PROFILE_ID.set(id);
        SuiteConfig.CLIENT_SPEC.save();
        busy = true;
        setStatus("Fetching profile...");
        // whenComplete may run off the client thread, so the result is handed to the Minecraft
        // executor before busy, the widgets or the status are touched. Because fetchProfile falls
        // back to the local cache, activation can succeed offline with a cached copy.
        HttpUgcApiClient.get().fetchProfile(id).whenComplete((profile, error) -> Minecraft.m_91087_().execute(() -> {
            busy = false;
            if (error != null) {
                setStatus("Activate failed: " + rootMessage(error));
                return;
            }
            applyProfile(profile);
            // The activation count is requested without waiting for it, and its outcome never
            // changes the status message.
            HttpUgcApiClient.get().recordActivation(profile.id());
            setStatus("Activated " + profile.id() + " (" + profile.customName() + ").");
        }));
    }

    private void testDraft() {
        if (busy) {
            return;
        }
        // Test skips validatePublishForm, so an incomplete draft can still be applied.
        VerityProfile draft = readDraft();
        applyProfile(draft);
        setStatus("Applied draft locally for testing.");
    }

    private void publishDraft() {
        if (busy) {
            return;
        }
        String validationError = validatePublishForm();
        if (validationError != null) {
            setStatus(validationError);
            return;
        }
        VerityProfile draft = readDraft();
        String username = Minecraft.m_91087_().m_91094_().m_92546_();
        busy = true;
        setStatus("Publishing...");
        HttpUgcApiClient.get().publish(draft, username).whenComplete((published, error) -> Minecraft.m_91087_().execute(() -> {
            busy = false;
            if (error != null) {
                setStatus("Publish failed: " + rootMessage(error));
                return;
            }
            applyProfile(published);
            // The returned id is written back to the Search box and to the config, so the Search
            // tab shows the published profile next time.
            if (verityIdField != null && published.id() != null) {
                verityIdField.m_94144_(published.id());
            }
            SuiteConfig.LOCAL_PROFILE_ID.set(published.id() != null ? published.id() : "");
            SuiteConfig.CLIENT_SPEC.save();
            setStatus("Published as " + published.id() + ".");
        }));
    }

    private void applyProfile(VerityProfile profile) {
        // The profile is applied locally first, then sent as JSON through UgcNetwork.
        ProfileApplicator.apply(profile);
        UgcNetwork.sendApplyProfile(profile.toJson());
    }

    private void toggleEnabled() {
        // The rebuild refills the API key box from the config, so a typed key is saved first.
        saveSettingsIfNeeded();
        SuiteConfig.UGC_ENABLED.set(!SmileysUgcConfig.isEnabled());
        SuiteConfig.CLIENT_SPEC.save();
        m_7856_();
    }

    private void resetHistory() {
        // A connection is required; this path clears nothing locally.
        if (!UgcNetwork.canSendToServer()) {
            setStatus("Join a world before resetting Verity history.");
            return;
        }
        UgcNetwork.sendClearHistory();
        setStatus("Requested Verity history reset on server.");
    }

    private void resetToDefaultVerity() {
        // When connected with f_91074_ present, the text 'verityid reset' is passed to f_108617_,
        // and this branch changes no local config or fields.
        if (UgcNetwork.canSendToServer() && Minecraft.m_91087_().f_91074_ != null) {
            Minecraft.m_91087_().f_91074_.f_108617_.m_246623_("verityid reset");
            setStatus("Requested a full Verity ID reset from the server.");
            return;
        }
        // Offline path: clears the stored ID, applies the default profile and empties the Search
        // box if one was built.
        VerityProfile defaultProfile = VerityProfile.defaultProfile();
        SuiteConfig.LOCAL_PROFILE_ID.set("");
        SuiteConfig.CLIENT_SPEC.save();
        applyProfile(defaultProfile);
        if (verityIdField != null) {
            verityIdField.m_94144_("");
        }
        setStatus("Reset to default Verity.");
    }

    private String validatePublishForm() {
        // Checks run in order and the first failure is returned: name, then identity, then voice
        // ID; hue is never checked. Lengths use trimmed text, so ' A ' counts as 1 character and
        // fails the 2-character minimum.
        if (customNameField == null || customNameField.m_94155_().isBlank()) {
            return "Enter a custom name before publishing.";
        }
        if (customNameField.m_94155_().trim().length() < 2) {
            return "Name must be at least 2 characters.";
        }
        if (identityField == null || identityField.m_94155_().isBlank()) {
            return "Enter an identity before publishing.";
        }
        if (identityField.m_94155_().trim().length() < 24) {
            return "Identity must be at least 24 characters.";
        }
        if (voiceIdField == null || voiceIdField.m_94155_().isBlank()) {
            return "Enter a Fish Voice ID before publishing.";
        }
        return null;
    }

    private void setStatus(String message) {
        statusMessage = Component.m_237113_(message);
    }

    private static String rootMessage(Throwable error) {
        // Walks to the innermost cause, so a wrapper added by the future chain does not hide the
        // real message.
        Throwable cause = error;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        String msg = cause.getMessage();
        if (msg == null || msg.isBlank()) {
            return cause.getClass().getSimpleName();
        }
        // Server errors carry the response body after the status. For example, 'UGC server
        // returned 404: {"error":"Not found"}' yields 'Not found'. If parsing from the marker
        // onward fails, the full message is kept.
        int jsonStart = msg.indexOf("{\"error\"");
        if (jsonStart >= 0) {
            try {
                JsonObject obj = JsonParser.parseString(msg.substring(jsonStart)).getAsJsonObject();
                return obj.has("error") ? obj.get("error").getAsString() : msg;
            } catch (Exception ignored) {
            }
        }
        return msg;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order is background, title, labels and status, and super then draws the widgets
        // on top.
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 8, 0xFFFFFF);
        for (LabeledField field : labeledFields) {
            // Reverses the offset applied in labeledField, putting the label back at the row's x;
            // the +6 lowers the text within the 20-tall row.
            int labelX = field.box().m_252754_() - LABEL_WIDTH - FIELD_GAP;
            int labelY = field.box().m_252907_() + 6;
            graphics.m_280056_(f_96547_, field.label(), labelX, labelY, 0xC0C0C0, false);
        }
        if (!statusMessage.getString().isBlank()) {
            // The status sits at f_96544_ - 44, which is 16 above the Done button's top at
            // f_96544_ - 28.
            graphics.m_280653_(f_96547_, statusMessage, f_96543_ / 2, f_96544_ - 44, 0xAAAAAA);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // The Done button also routes here, so every exit saves pending input before parent is
        // passed to f_96541_.
        saveCreateDraftIfNeeded();
        saveSettingsIfNeeded();
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
