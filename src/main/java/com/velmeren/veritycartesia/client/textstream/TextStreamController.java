/*
 * Streams a Verity reply into chat as a line that types itself out. The state moves from IDLE to
 * WAITING when a bare "<name> " prefix line is added to chat. It then moves to TYPING when the
 * body arrives, and the body is revealed at the pace TextStreamTtsSync sets by rewriting that one
 * chat line in place through ChatComponentHelper. A reply cut short by a new player line is closed
 * with "..." so its shown part stays. All state is static and shared with the event class.
 * Streaming is off when the config disables it or Verity's immersive mode is on.
 */
package com.velmeren.veritycartesia.client.textstream;

import com.velmeren.veritycartesia.config.CartesiaConfig;
import com.lanrafen.smileysugc.profile.ActiveProfileManager;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;

import varmite.verity.VerityConfig;

public final class TextStreamController {
    /**
     * A WAITING prefix that gets no reply within 60 s is dropped on the next tick, without the
     * ellipsis.
     */
    private static final long WAIT_TIMEOUT_MS = 60_000L;
    /**
     * Matches a section sign plus the one character after it, which is how chat formatting codes
     * are stripped.
     */
    private static final Pattern STRIP_FORMATTING = Pattern.compile("§.");

    private enum Phase {
        IDLE,
        WAITING,
        TYPING
    }

    private static Phase phase = Phase.IDLE;
    /**
     * Set only while the controller posts its own prefix, so tryConsumeVerityChat lets that line
     * through instead of taking it as a reply.
     */
    private static boolean bypassIntercept;
    private static String prefixPlain;
    private static String bodyPlain = "";
    private static int typedChars;
    private static long lastCharAt;
    private static long waitingSince;
    /**
     * Stops the same line from being closed with "..." twice; it is cleared whenever a new prefix
     * or body starts.
     */
    private static boolean ellipsisApplied;

    private TextStreamController() {
    }

    public static boolean shouldBypassIntercept() {
        return bypassIntercept;
    }

    public static boolean isTextStreamActive() {
        if (!CartesiaConfig.isTextStreamEnabled()) {
            return false;
        }
        return !isImmersiveModeEnabled();
    }

    /**
     * The field is read by reflection, so a config without it, or any failure, counts as off.
     */
    private static boolean isImmersiveModeEnabled() {
        try {
            Field field = VerityConfig.class.getField("IMMERSIVE_MODE");
            Object value = ((ForgeConfigSpec.BooleanValue) field.get(null)).get();
            return Boolean.TRUE.equals(value);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Call when a player chat line addressed to Verity arrives; cuts off any pending reply. */
    public static void prepareForPlayerChat() {
        TextStreamClientEvents.cancelPendingPrefix();
        // A prefix with no body yet is closed as "<name> ...". A reply still typing keeps its
        // shown part with "..." added.
        if (phase == Phase.WAITING) {
            cutOffWaitingPrefix();
        } else if (phase == Phase.TYPING) {
            markInterrupted();
        }
        // The reset always runs, so the state returns to IDLE with no prefix even when no line was
        // open.
        resetStreaming();
    }

    /** Shows the waiting prefix once the player's line has been displayed. */
    public static void finishWaitingPrefixAfterPlayerChat() {
        // Only an IDLE controller posts a prefix, so a stream that is already WAITING or TYPING
        // keeps its line.
        if (phase == Phase.IDLE) {
            showWaitingPrefix();
        }
    }

    /** Player spoke/typed while previous reply was still streaming. */
    public static void markInterrupted() {
        if (!isTextStreamActive() || ellipsisApplied) {
            return;
        }
        if (phase != Phase.TYPING) {
            return;
        }
        // A reply that is already fully shown is left as it is, with no ellipsis.
        if (typedChars >= bodyPlain.length()) {
            return;
        }
        ellipsisApplied = true;
        finalizeWithEllipsis();
        TextStreamTtsSync.reset();
        // prefixPlain and ellipsisApplied stay set here; the next new prefix or body clears the
        // flag.
        phase = Phase.IDLE;
        bodyPlain = "";
        typedChars = 0;
        waitingSince = 0L;
    }

    /** Public API: full Verity response text arrived (after {@code <Verity Name> }). */
    public static void handleVerityResponse(String body) {
        // The reply shows its own prefix, so a prefix still pending from the player's line is dropped.
        TextStreamClientEvents.cancelPendingPrefix();
        if (phase == Phase.TYPING) {
            markInterrupted();
        }
        TextStreamTtsSync.reset();
        // A WAITING stream types into the prefix line already shown. Otherwise, including right
        // after the interrupt above, a fresh prefix line is added first.
        if (phase == Phase.WAITING) {
            beginTyping(body);
        } else {
            showWaitingPrefix();
            beginTyping(body);
        }
    }

    /** @return true if the message was consumed and should be cancelled */
    public static boolean tryConsumeVerityChat(String plain) {
        // Nothing is consumed when streaming is off, when the line is null, or when the line is
        // the controller's own prefix.
        if (!isTextStreamActive() || bypassIntercept || plain == null) {
            return false;
        }
        String body = extractVerityBody(plain);
        if (body == null) {
            return false;
        }
        handleVerityResponse(body);
        return true;
    }

    public static void tick() {
        if (!isTextStreamActive()) {
            if (phase != Phase.IDLE) {
                resetStreaming();
            }
            return;
        }

        long now = System.currentTimeMillis();
        // For example, a prefix posted at 0 ms is dropped on the first tick after 60,000 ms.
        if (phase == Phase.WAITING && now - waitingSince > WAIT_TIMEOUT_MS) {
            resetStreaming();
            return;
        }

        if (phase != Phase.TYPING || bodyPlain.isEmpty()) {
            return;
        }
        if (typedChars >= bodyPlain.length()) {
            phase = Phase.IDLE;
            return;
        }

        // The target is derived from elapsed time, so one tick can reveal several characters, or
        // none while the audio has not started.
        int target = TextStreamTtsSync.targetTypedChars(bodyPlain, now);
        if (target <= typedChars) {
            return;
        }

        typedChars = target;
        lastCharAt = now;
        updateVisibleText(currentPlain());
        if (typedChars >= bodyPlain.length()) {
            phase = Phase.IDLE;
        }
    }

    private static void showWaitingPrefix() {
        ellipsisApplied = false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91065_ == null) {
            return;
        }
        // The name is read again each time; extractVerityBody must build the same name for replies
        // to be recognised.
        prefixPlain = "<" + verityDisplayName() + "> ";
        bypassIntercept = true;
        try {
            // The bypass covers only the chat add and is cleared in finally, so an exception here
            // cannot leave later Verity lines unconsumed.
            mc.f_91065_.m_93076_().m_93785_(Component.m_237113_(prefixPlain));
        } finally {
            bypassIntercept = false;
        }
        // Row tracking is reset after the add, so the new prefix line becomes the row that later
        // updates replace.
        ChatComponentHelper.resetLineCount(mc.f_91065_.m_93076_());
        phase = Phase.WAITING;
        waitingSince = System.currentTimeMillis();
        typedChars = 0;
        bodyPlain = "";
    }

    private static void beginTyping(String body) {
        ellipsisApplied = false;
        // A null body counts as empty. An empty body still starts the sync but leaves the prefix
        // line untouched and returns to IDLE.
        bodyPlain = body == null ? "" : body;
        typedChars = 0;
        lastCharAt = System.currentTimeMillis();
        phase = Phase.TYPING;
        TextStreamTtsSync.beginTyping(bodyPlain);
        if (bodyPlain.isEmpty()) {
            phase = Phase.IDLE;
            return;
        }
        updateVisibleText(currentPlain());
    }

    /**
     * For example, prefix "<Verity> " with body "Hello" and typedChars 3 gives "<Verity> Hel".
     */
    private static String currentPlain() {
        if (typedChars <= 0) {
            return prefixPlain;
        }
        int end = Math.min(typedChars, bodyPlain.length());
        return prefixPlain + bodyPlain.substring(0, end);
    }

    private static void updateVisibleText(String plain) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91065_ == null) {
            return;
        }
        ChatComponent chat = mc.f_91065_.m_93076_();
        ChatComponentHelper.replaceNewestMessage(chat, plain, mc);
    }

    private static void cutOffWaitingPrefix() {
        if (prefixPlain == null || ellipsisApplied) {
            return;
        }
        ellipsisApplied = true;
        finalizeWithEllipsis();
    }

    private static void finalizeWithEllipsis() {
        if (prefixPlain == null) {
            return;
        }
        String visible;
        // A line still WAITING, or one typing with nothing shown yet, becomes the prefix plus
        // "...".
        if (phase == Phase.WAITING || typedChars <= 0) {
            visible = prefixPlain + "...";
        } else {
            int end = Math.min(typedChars, bodyPlain.length());
            visible = prefixPlain + bodyPlain.substring(0, end) + "...";
        }
        updateVisibleText(visible);
    }

    private static void resetStreaming() {
        TextStreamTtsSync.reset();
        phase = Phase.IDLE;
        prefixPlain = null;
        bodyPlain = "";
        typedChars = 0;
        waitingSince = 0L;
        ellipsisApplied = false;
    }

    /**
     * When REQUIRE_VERITY is off, every message triggers. When it is on, or the config cannot be
     * read, the message must contain "verity" in any letter case.
     */
    public static boolean triggersVerity(String message) {
        try {
            if (!Boolean.TRUE.equals(VerityConfig.REQUIRE_VERITY.get())) {
                return true;
            }
            return message.toLowerCase().contains("verity");
        } catch (Throwable ignored) {
            return message.toLowerCase().contains("verity");
        }
    }

    /**
     * A non-blank profile name wins, then a non-blank configured name, both trimmed. A profile
     * failure falls through to the config, and a config failure or blank name gives "Verity".
     */
    public static String verityDisplayName() {
        try {
            String profileName = ActiveProfileManager.get().customName();
            if (profileName != null && !profileName.isBlank()) {
                return profileName.trim();
            }
        } catch (Throwable ignored) {
            // Profile unavailable; fall back to the configured name.
        }

        try {
            String name = VerityConfig.VERITY_CUSTOM_NAME.get();
            return name == null || name.isBlank() ? "Verity" : name.trim();
        } catch (Throwable ignored) {
            return "Verity";
        }
    }

    public static String normalizePlain(String plain) {
        if (plain == null) {
            return "";
        }
        return STRIP_FORMATTING.matcher(plain).replaceAll("");
    }

    /** Returns text after the Verity chat prefix, or null if this is not a Verity line. */
    public static String extractVerityBody(String plain) {
        // For example, with the name "Verity", "§a<Verity> Hi" normalises to "<Verity> Hi" and
        // returns "Hi"; a line from any other sender returns null.
        String normalized = normalizePlain(plain);
        String prefix = "<" + verityDisplayName() + "> ";
        if (!normalized.startsWith(prefix)) {
            return null;
        }
        return normalized.substring(prefix.length());
    }
}
