/*
 * Sends chat requests to AiAPI.ask along one owner-scoped path. It resolves the owner and profile,
 * then waits up to two seconds for that owner's single-permit gate. It then binds the context and
 * karma into thread-locals, which other code reads back through context, memoryId and currentKarma
 * during the call, and unwinds all of it in a finally block. When the visual description is
 * ephemeral, the owner's conversation memory is snapshotted before the call and written back after
 * it. An answer that looks like an incomplete tool transcript wipes that memory and is retried
 * once. Provider error text becomes an exception instead of speech.
 */
package com.lanrafen.veritysuite.server;

import com.lanrafen.smileysugc.profile.VerityProfile;
import com.lanrafen.veritysuite.config.SuiteConfig;
import com.lanrafen.veritysuite.debug.SuiteDiagnostics;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import varmite.verity.entity.llm.AiAPI;
import varmite.verity.entity.llm.store.chat.ChatMemoryManager;
import varmite.verity.entity.verity.VerityEntity;

/** Thread-local bridge into the real Varmite+ {@code AiAPI}. */
public final class NativeAiBridge {
    /**
     * Both thread-locals hold values only while askOnce runs on this thread. askOnce saves the
     * earlier values and puts them back, so a nested call on the same thread does not lose the
     * outer call's state.
     */
    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();
    private static final ThreadLocal<Float> CURRENT_KARMA = new ThreadLocal<>();
    /**
     * Fixed gate key used when no owner can be resolved, so all ownerless requests queue behind
     * one shared gate.
     */
    private static final UUID GLOBAL_OWNER = new UUID(0L, 0L);
    /**
     * Upper bound on waiting for an owner's gate; once it passes, the caller gets BUSY_RESPONSE
     * instead of blocking further.
     */
    private static final long REQUEST_LOCK_WAIT_SECONDS = 2L;
    private static final String BUSY_RESPONSE = "I couldn't start that thought yet. Please try again in a moment.";
    private static final String TOOL_TURN_RESET_RESPONSE = "I had to reset an incomplete tool call. Please try that again.";

    /**
     * Signals that askOnce has already cleared the owner's memory after a broken tool transcript,
     * and ask catches it to retry. It disables suppression and stack-trace capture because it only
     * drives control flow.
     */
    private static final class IncompleteToolTurn extends RuntimeException {
        private IncompleteToolTurn(Throwable cause) {
            super("native tool transcript was incomplete", cause, false, false);
        }
    }

    /**
     * One gate per owner's conversation memory: requests for the same owner
     * are serialized, while different owners may call AiAPI concurrently.
     */
    private static final ConcurrentHashMap<UUID, Semaphore> REQUEST_GATES = new ConcurrentHashMap<>();

    /**
     * Maps an owner UUID to the entity currently inside an AiAPI call for them. askOnce fills and
     * clears it, and activeEntityFor reads it.
     */
    private static final ConcurrentHashMap<UUID, VerityEntity> ACTIVE_ENTITIES = new ConcurrentHashMap<>();

    private NativeAiBridge() {
    }

    /**
     * The shorter overloads fill in no visual description, non-ephemeral handling and the current
     * diagnostic request id, then end up in the full ask.
     */
    public static String ask(VerityEntity verity, ServerPlayer player, String prompt, long currentDay, float currentKarma) {
        return ask(verity, player, prompt, currentDay, currentKarma, null, false);
    }

    /** Ask with current camera-derived player/scene visual grounding. */
    public static String ask(VerityEntity verity, ServerPlayer player, String prompt,
                             long currentDay, float currentKarma, String visualDescription) {
        return ask(verity, player, prompt, currentDay, currentKarma, visualDescription, false);
    }

    /**
     * @param ephemeralVisual true when visualDescription is transient camera context.
     *                        Its conversation-memory entries are restored after the
     *                        native call.
     */
    public static String ask(VerityEntity verity, ServerPlayer player, String prompt,
                             long currentDay, float currentKarma, String visualDescription,
                             boolean ephemeralVisual) {
        return ask(verity, player, prompt, currentDay, currentKarma,
                visualDescription, ephemeralVisual, SuiteDiagnostics.currentRequestId());
    }

    /**
     * Runs askOnce at most twice. The first IncompleteToolTurn has already reset the owner's
     * memory, so the retry starts on an empty transcript. A second one ends with
     * TOOL_TURN_RESET_RESPONSE. Any other exception, including a provider error, propagates to the
     * caller.
     */
    public static String ask(VerityEntity verity, ServerPlayer player, String prompt,
                             long currentDay, float currentKarma, String visualDescription,
                             boolean ephemeralVisual, String requestId) {
        // A null or blank id falls back to the current diagnostic request id, so log lines for one
        // request stay grouped.
        if (requestId == null || requestId.isBlank()) requestId = SuiteDiagnostics.currentRequestId();
        try {
            return askOnce(verity, player, prompt, currentDay, currentKarma, visualDescription, ephemeralVisual, requestId);
        } catch (IncompleteToolTurn firstFailure) {
            SuiteDiagnostics.warn(requestId, "native.tool_turn_retry",
                    "cleared owner memory; retrying request once");
            try {
                return askOnce(verity, player, prompt, currentDay, currentKarma,
                        visualDescription, ephemeralVisual, requestId);
            } catch (IncompleteToolTurn secondFailure) {
                SuiteDiagnostics.warn(requestId, "native.tool_turn_retry_exhausted",
                        "second attempt still returned an incomplete function transcript");
                return TOOL_TURN_RESET_RESPONSE;
            }
        }
    }

    /**
     * The gate is taken before any thread-local or ACTIVE_ENTITIES change, and the finally block
     * undoes those changes and releases the permit. The two BUSY returns happen before the try, so
     * they never release a permit that was not acquired.
     */
    private static String askOnce(VerityEntity verity, ServerPlayer player, String prompt,
                                  long currentDay, float currentKarma, String visualDescription,
                                  boolean ephemeralVisual, String requestId) {
        Context resolved = resolve(verity, player, visualDescription);
        UUID owner = resolved.owner();
        // computeIfAbsent on a ConcurrentHashMap creates exactly one semaphore per key even when
        // threads race on first use, so two requests for one owner cannot get separate gates.
        Semaphore gate = REQUEST_GATES.computeIfAbsent(owner == null ? GLOBAL_OWNER : owner,
                ignored -> new Semaphore(1));
        long gateStarted = System.nanoTime();
        SuiteDiagnostics.info(requestId, "native.gate.wait",
                "owner=" + owner + ", entity=" + (verity == null ? "<missing>" : verity.m_19879_())
                        + ", memoryId=" + memoryId(owner));
        final boolean acquired;
        try {
            acquired = gate.tryAcquire(REQUEST_LOCK_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // Puts back the interrupt flag that the interrupted wait cleared before answering
            // busy, so code further up the stack can still see the interruption.
            Thread.currentThread().interrupt();
            SuiteDiagnostics.failure(requestId, "native.gate.interrupted", interrupted,
                    "waitMs=" + elapsedMs(gateStarted));
            return BUSY_RESPONSE;
        }
        if (!acquired) {
            SuiteDiagnostics.warn(requestId, "native.gate.busy",
                    "owner=" + owner + ", waitMs=" + elapsedMs(gateStarted) + ", gatePermits=" + gate.availablePermits());
            return BUSY_RESPONSE;
        }
        // Whatever bind returns is handed back to SuiteDiagnostics.restore as the last step of
        // finally.
        String previousRequest = SuiteDiagnostics.bind(requestId);
        Context previous = CONTEXT.get();
        CONTEXT.set(resolved);
        if (owner != null && verity != null) ACTIVE_ENTITIES.put(owner, verity);
        // Karma is taken from saved world data when possible, so the currentKarma argument is only
        // a fallback. AiAPI and CURRENT_KARMA both receive this resolved value.
        float effectiveKarma = resolveKarma(verity, player, currentKarma);
        Float previousKarma = CURRENT_KARMA.get();
        CURRENT_KARMA.set(effectiveKarma);
        long started = System.nanoTime();
        SuiteDiagnostics.info(requestId, "native.context",
                "owner=" + owner + ", entity=" + (verity == null ? "<missing>" : verity.m_19879_())
                        + ", profile=" + (resolved.profile() == null ? "<missing>" : resolved.profile().customName())
                        + ", visual=" + (visualDescription != null && !visualDescription.isBlank())
                        + ", ephemeral=" + ephemeralVisual
                        + ", " + SuiteDiagnostics.configSummary());
        // A snapshot is taken only for a non-blank, ephemeral visual description; otherwise
        // memoryBefore stays null and nothing is restored. A failed snapshot also yields null, and
        // the turn then stays in memory.
        java.util.List<?> memoryBefore = visualDescription == null || visualDescription.isBlank()
                || !ephemeralVisual ? null : snapshotMemory(owner, requestId);
        boolean resetAfterTurn = false;
        try {
            // Without visual text the prompt passes through unchanged; otherwise VisionPrompt
            // merges in the trimmed description.
            String augmented = (visualDescription == null || visualDescription.isBlank())
                    ? prompt
                    : com.lanrafen.verityvision.vision.VisionPrompt.buildAugmentedPrompt(
                    prompt, visualDescription.trim());
            SuiteDiagnostics.info(requestId, "native.call",
                    "prompt=" + SuiteDiagnostics.textSummary(augmented, 96)
                            + ", nativeClass=" + AiAPI.class.getName());
            String answer;
            try {
                answer = AiAPI.ask(verity, player, augmented, currentDay, effectiveKarma);
            } catch (Throwable error) {
                SuiteDiagnostics.failure(requestId, "native.aiapi.throw", error,
                        "durationMs=" + elapsedMs(started));
                if (isIncompleteToolTurn(error)) {
                    SuiteDiagnostics.warn(requestId, "native.tool_turn_reset",
                            "exception matched incomplete function transcript");
                    resetMemory(owner, requestId);
                    // Set before throwing so finally skips restoring the snapshot, which would put
                    // the broken transcript back right after the reset.
                    resetAfterTurn = true;
                    throw new IncompleteToolTurn(error);
                }
                if (error instanceof RuntimeException runtime) throw runtime;
                if (error instanceof Error fatal) throw fatal;
                throw new RuntimeException(error);
            }
            // Some failures come back as answer text rather than as an exception, so the text is
            // checked with the same phrases.
            if (isIncompleteToolTurn(answer)) {
                SuiteDiagnostics.warn(requestId, "native.tool_turn_reset",
                        "returned text matched incomplete function transcript");
                resetMemory(owner, requestId);
                resetAfterTurn = true;
                throw new IncompleteToolTurn(null);
            }
            // Checked after the tool-turn test, so error text that also mentions an incomplete
            // function call is retried rather than thrown.
            if (isNativeErrorResponse(answer)) {
                SuiteDiagnostics.warn(requestId, "native.provider_error",
                        "AiAPI returned " + SuiteDiagnostics.textSummary(answer, 240));
                throw new IllegalStateException(answer.trim());
            }
            SuiteDiagnostics.info(requestId, "native.answer",
                    "durationMs=" + elapsedMs(started) + ", " + SuiteDiagnostics.textSummary(answer, 96));
            return answer;
        } finally {
            // The snapshot goes back before the thread-locals are cleared and while the gate is
            // still held, so no other request for this owner can touch that memory in between.
            if (memoryBefore != null && !resetAfterTurn) restoreMemory(owner, memoryBefore, requestId);
            if (previous == null) CONTEXT.remove();
            else CONTEXT.set(previous);
            if (previousKarma == null) CURRENT_KARMA.remove();
            else CURRENT_KARMA.set(previousKarma);
            // The two-argument remove leaves the entry in place if a different entity has since
            // been stored for this owner.
            if (owner != null && verity != null) ACTIVE_ENTITIES.remove(owner, verity);
            gate.release();
            SuiteDiagnostics.info(requestId, "native.release",
                    "durationMs=" + elapsedMs(started) + ", gatePermits=" + gate.availablePermits());
            SuiteDiagnostics.restore(previousRequest);
        }
    }

    /**
     * Returns null outside an askOnce call on the current thread.
     */
    public static Context context() {
        return CONTEXT.get();
    }

    /** Entity currently handling a native call for this player, if any. */
    public static VerityEntity activeEntityFor(ServerPlayer player) {
        // Looks up by the player's UUID, so it finds an entity only while a call keyed to that
        // UUID is in flight.
        return player == null ? null : ACTIVE_ENTITIES.get(player.m_20148_());
    }

    /** Karma resolved for the AiAPI call currently bound to this request. */
    public static float currentKarma(float fallback) {
        // Only code on the thread running askOnce sees the bound value; anywhere else the clamped
        // fallback is returned.
        Float value = CURRENT_KARMA.get();
        return value == null ? SuiteKarma.clamp(fallback) : SuiteKarma.clamp(value);
    }

    /**
     * Tries three sources in order: the owner's saved record karma, used when the entity is in a
     * ServerLevel and the record has a valid profile; then SuiteKarma for the player; then the
     * clamped fallback. Any throwable skips straight to the fallback. With a null entity the
     * record step is skipped even though the player supplies an owner.
     */
    private static float resolveKarma(VerityEntity entity, ServerPlayer player, float fallback) {
        try {
            UUID owner = entity == null ? null : entity.getOwnerUUID().orElse(null);
            if (owner == null && player != null) owner = player.m_20148_();
            if (owner != null && entity != null && entity.m_9236_() instanceof ServerLevel level) {
                PlayerVerityRecord record = SuiteWorldData.get(level).record(owner);
                if (record.hasValidProfile()) return SuiteKarma.clamp(record.karma());
            }
            if (player != null) return SuiteKarma.get(player);
        } catch (Throwable ignored) {
        }
        return SuiteKarma.clamp(fallback);
    }

    /** Native conversation-memory key for the current request owner. */
    public static String memoryId() {
        // With no bound context this gives the shared key used for ownerless requests.
        Context context = CONTEXT.get();
        return memoryId(context == null ? null : context.owner());
    }

    public static String memoryId(UUID owner) {
        // An owner UUID is appended in its string form after "verity-chat-memory:". A null owner
        // gets the bare "verity-chat-memory" key, which all ownerless requests share.
        return owner == null ? "verity-chat-memory" : "verity-chat-memory:" + owner;
    }

    /**
     * Returns the trimmed custom name from the owner's record profile. It returns "Verity" when
     * the entity, server level, owner, valid profile or name is missing, or when any lookup
     * throws.
     */
    public static String displayName(VerityEntity entity) {
        if (entity == null) return "Verity";
        try {
            if (!(entity.m_9236_() instanceof ServerLevel level)) return "Verity";
            Optional<UUID> owner = entity.getOwnerUUID();
            if (owner.isEmpty()) return "Verity";
            PlayerVerityRecord record = SuiteWorldData.get(level).record(owner.get());
            if (!record.hasValidProfile()) return "Verity";
            return safeName(record.profile().customName());
        } catch (Throwable ignored) {
            return "Verity";
        }
    }

    /**
     * Takes the owner from the entity first and from the player second. The profile comes from the
     * owner's saved record, or from localProfile when there is none. Each lookup catches its own
     * throwable, so one failure only drops that piece.
     */
    private static Context resolve(VerityEntity entity, ServerPlayer player, String visualDescription) {
        UUID owner = null;
        VerityProfile profile = null;
        try {
            if (entity != null) owner = entity.getOwnerUUID().orElse(null);
        } catch (Throwable ignored) {
        }
        if (owner == null && player != null) owner = player.m_20148_();
        try {
            if (entity != null && entity.m_9236_() instanceof ServerLevel level && owner != null) {
                PlayerVerityRecord record = SuiteWorldData.get(level).record(owner);
                if (record.hasValidProfile()) profile = record.profile();
            }
        } catch (Throwable ignored) {
        }
        if (profile == null) profile = localProfile();
        // Looking-at is only disabled when this request already carries a
        // visual description of the player/scene.
        boolean disableLookingAt = visualDescription != null
                && !visualDescription.isBlank()
                && safeBoolean(() -> SuiteConfig.VISION_DISABLE_LOOKING_AT.get(), true);
        return new Context(owner, profile, visualDescription, disableLookingAt);
    }

    /**
     * A non-blank, parseable configured JSON profile is used first. Otherwise the default profile
     * is returned with its voice id replaced by the configured one, or by its own default when
     * that setting is blank or cannot be read.
     */
    private static VerityProfile localProfile() {
        try {
            String json = SuiteConfig.LOCAL_PROFILE_JSON.get();
            if (json != null && !json.isBlank()) return VerityProfile.fromJson(json);
        } catch (Throwable ignored) {
        }
        return VerityProfile.defaultProfile().withFishVoiceId(safeString(SuiteConfig.FISH_VOICE_ID::get,
                VerityProfile.defaultProfile().fishVoiceIdOrDefault()));
    }

    private static String safeName(String value) {
        return value == null || value.isBlank() ? "Verity" : value.trim();
    }

    /**
     * A null, blank or throwing supplier all give the fallback.
     */
    private static String safeString(java.util.function.Supplier<String> supplier, String fallback) {
        try {
            String value = supplier.get();
            return value == null || value.isBlank() ? fallback : value;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Only an explicit TRUE counts. A null result gives false, while a throw gives the fallback.
     */
    private static boolean safeBoolean(java.util.function.Supplier<Boolean> supplier, boolean fallback) {
        try {
            return Boolean.TRUE.equals(supplier.get());
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Calls getMessages on the global store by reflection and keeps an immutable copy, so later
     * changes made by the native call cannot reach the snapshot. A missing store, a non-list
     * result or any throw, including List.copyOf rejecting a null element, returns null, and then
     * nothing is restored.
     */
    private static java.util.List<?> snapshotMemory(UUID owner, String requestId) {
        try {
            Object store = ChatMemoryManager.getGlobalStore();
            if (store == null) {
                SuiteDiagnostics.warn(requestId, "memory.snapshot", "global store unavailable");
                return null;
            }
            Object value = store.getClass().getMethod("getMessages", Object.class)
                    .invoke(store, memoryId(owner));
            if (value instanceof java.util.List<?> list) {
                SuiteDiagnostics.info(requestId, "memory.snapshot", "messages=" + list.size());
                return java.util.List.copyOf(list);
            }
            SuiteDiagnostics.warn(requestId, "memory.snapshot",
                    "store returned " + (value == null ? "null" : value.getClass().getName()));
            return null;
        } catch (Throwable error) {
            SuiteDiagnostics.failure(requestId, "memory.snapshot", error, "owner=" + owner);
            return null;
        }
    }

    /**
     * Writes the snapshot back under the same key through updateMessages. Failures are only
     * logged, so the answer already produced is still returned. A missing store is skipped without
     * a log line.
     */
    private static void restoreMemory(UUID owner, java.util.List<?> messages, String requestId) {
        try {
            Object store = ChatMemoryManager.getGlobalStore();
            if (store != null) {
                store.getClass().getMethod("updateMessages", Object.class, java.util.List.class)
                        .invoke(store, memoryId(owner), messages);
                SuiteDiagnostics.info(requestId, "memory.restore", "messages=" + messages.size());
            }
        } catch (Throwable error) {
            SuiteDiagnostics.failure(requestId, "memory.restore", error, "owner=" + owner);
        }
    }

    /**
     * Deletes every message under the owner's key through deleteMessages. A missing store does
     * nothing, and failures are only logged.
     */
    private static void resetMemory(UUID owner, String requestId) {
        try {
            Object store = ChatMemoryManager.getGlobalStore();
            if (store != null) {
                store.getClass().getMethod("deleteMessages", Object.class)
                        .invoke(store, memoryId(owner));
                SuiteDiagnostics.warn(requestId, "memory.reset",
                        "owner=" + owner + ", memoryId=" + memoryId(owner));
            }
        } catch (Throwable error) {
            SuiteDiagnostics.failure(requestId, "memory.reset", error, "owner=" + owner);
        }
    }

    private static long elapsedMs(long started) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
    }

    /**
     * Matches case-insensitively on fixed phrases, or on "400" together with "function call". For
     * example, "HTTP 400: Function call missing response" matches, while "400 bad request" alone
     * does not.
     */
    static boolean isIncompleteToolTurn(String answer) {
        if (answer == null) return false;
        String normalized = answer.toLowerCase(java.util.Locale.ROOT);
        return normalized.contains("incomplete tool call")
                || normalized.contains("incomplete function call")
                || normalized.contains("function call turn")
                || normalized.contains("function response turn")
                || (normalized.contains("400") && normalized.contains("function call"));
    }

    /**
     * Provider failures come back as text starting with "error"; they are
     * treated as failures rather than returned as the Verity's speech.
     */
    private static boolean isNativeErrorResponse(String answer) {
        // The text is trimmed and lowercased first: "  Error: quota" becomes "error: quota" and
        // matches. "errors found" does not match, because the character after "error" is none of
        // ':', ' ' or " -".
        if (answer == null) return false;
        String normalized = answer.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.startsWith("error:")
                || normalized.startsWith("error -")
                || normalized.startsWith("error ");
    }

    private static boolean isIncompleteToolTurn(Throwable error) {
        // Walks the cause chain, so a matching message wrapped in another exception still counts.
        // A link with a null message is skipped by the string check.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (isIncompleteToolTurn(current.getMessage())) return true;
        }
        return false;
    }

    /**
     * Bound for the length of one call. visualDescription holds the raw, untrimmed text.
     * disableLookingAt is true only when that text is non-blank and the setting reads true or
     * cannot be read.
     */
    public record Context(UUID owner, VerityProfile profile, String visualDescription,
                          boolean disableLookingAt) {
    }
}
