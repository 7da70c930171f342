/*
 * Routes chat lines addressed to a Verity companion, runs each prompt through the native AI on a
 * background pool, and delivers the reply back on the server thread. A turn is parsed, its target
 * owner is resolved to a profile and an entity, and the turn is then chained onto that owner's
 * queue. Per owner, QUEUES holds the tail future of the running turn and PENDING holds at most one
 * waiting turn. When the tail finishes on the server thread, the waiting turn is started. Replies
 * pass through a timeout with fallback text, are recorded in the owner's history, and are sent
 * either to all players or only to the sender.
 */
package com.lanrafen.veritysuite.server;

import com.velmeren.veritycartesia.config.CartesiaConfig;
import com.velmeren.veritycartesia.util.EmotionTags;
import com.lanrafen.smileysugc.profile.ActiveProfileManager;
import com.lanrafen.smileysugc.profile.VerityProfile;
import com.lanrafen.veritysuite.config.SuiteConfig;
import com.lanrafen.veritysuite.debug.SuiteDiagnostics;
import com.lanrafen.veritysuite.network.ChatLinePayload;
import com.lanrafen.veritysuite.network.ChatResponsePayload;
import com.lanrafen.veritysuite.network.SuiteNetwork;
import com.lanrafen.veritysuite.network.TargetedChatPayload;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

import varmite.verity.entity.ModEntities;
import varmite.verity.entity.VerityState;
import varmite.verity.entity.verity.VerityEntity;

/** Authoritative /@Verity chat routing and native Verity prompt execution. */
public final class ChatService {
    /**
     * Applied only to the visible copy of the answer, so a timed-out native call keeps running in
     * the background.
     */
    private static final long AI_TIMEOUT_SECONDS = 30L;
    /**
     * Picked at random only when the failure's cause is a TimeoutException; any other failure gets
     * a fixed apology.
     */
    private static final String[] TIMEOUT_FALLBACKS = {"Sorry, I didn't quite catch that.", "I lost my train of thought. What were you saying?", "Say that again, but slower."};
    private static String timeoutFallback() { return TIMEOUT_FALLBACKS[ThreadLocalRandom.current().nextInt(TIMEOUT_FALLBACKS.length)]; }
    /**
     * Pool size is the processor count clamped to 2..8: one core gives 2 threads, four give 4,
     * sixteen give 8.
     */
    private static final ExecutorService AI_EXECUTOR = Executors.newFixedThreadPool(
            Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors())), new AiThreadFactory());
    /**
     * Keyed by the target owner, not the sender, so different players talking to the same Verity
     * are serialized into one chain.
     */
    private static final Map<UUID, CompletableFuture<Void>> QUEUES = new ConcurrentHashMap<>();
    /**
     * A newer waiting turn overwrites the older one, so only the latest queued message per owner
     * is ever answered.
     */
    private static final Map<UUID, PendingTurn> PENDING = new ConcurrentHashMap<>();
    private ChatService() {}

    /**
     * Running futures are not cancelled; their completion handlers later fail the remove(key,
     * next) check and start nothing.
     */
    public static void clearQueues() { QUEUES.clear(); PENDING.clear(); }

    public static void clearOwner(UUID owner) {
        if (owner == null) return;
        PENDING.remove(owner);
        QUEUES.remove(owner);
    }

    /**
     * parse already tells the sender about bad syntax, so a null result just ends the turn.
     */
    public static void handle(ServerPlayer sender, TargetedChatPayload payload) {
        if (sender == null || payload == null || payload.rawMessage() == null) return;
        Parsed parsed = parse(sender, payload.rawMessage());
        if (parsed != null) handleParsed(sender, payload, parsed);
    }

    /**
     * Handles an unprefixed chat line as a turn for the sender's own Verity.
     */
    public static void handlePlain(ServerPlayer sender, TargetedChatPayload payload) {
        if (sender == null || payload == null || payload.rawMessage() == null) return;
        String message = payload.rawMessage().trim();
        // A null selector makes resolveTarget use the sender's own Verity.
        if (!message.isBlank()) handleParsed(sender, payload, new Parsed(null, message));
    }

    private static void handleParsed(ServerPlayer sender, TargetedChatPayload payload, Parsed parsed) {
        // Fresh turns announce the player line and get a new request id; queued turns re-enter the
        // five-argument form without announcing and keep their original id.
        handleParsed(sender, payload, parsed, true, SuiteDiagnostics.nextRequestId());
    }

    private static void handleParsed(ServerPlayer sender, TargetedChatPayload payload, Parsed parsed,
                                     boolean announcePlayerLine, String requestId) {
        SuiteDiagnostics.info(requestId, "chat.received", "sender=" + sender.m_36316_().getName()
                + ", selector=" + (parsed.selector() == null ? "<self>" : parsed.selector())
                + ", multiplayer=" + ProfileService.isMultiplayerServer(sender.f_8924_)
                + ", vision=" + (payload.visionDescription() != null && !payload.visionDescription().isBlank())
                + ", ephemeral=" + payload.ephemeral()
                + ", " + SuiteDiagnostics.textSummary(parsed.message(), 96));
        // Null only when a named player is not online, and the sender has already been told.
        Target target = resolveTarget(sender, parsed.selector(), requestId);
        if (target == null) {
            SuiteDiagnostics.warn(requestId, "chat.rejected", "target resolution returned null");
            return;
        }
        // A local profile is only set for a sender's own Verity in singleplayer, so other targets
        // need a valid linked profile.
        if (target.record == null || (!target.record.hasValidProfile() && !target.localProfile)) {
            SuiteDiagnostics.warn(requestId, "chat.rejected", "target has no linked profile; owner=" + target.owner
                    + ", localProfile=" + target.localProfile);
            sender.m_213846_(Component.m_237113_("That player has not linked a Verity ID yet."));
            return;
        }
        boolean owner = target.owner.equals(sender.m_20148_());
        // The mode comes from the sender's record, not the target owner's.
        PlayerVerityRecord.ChatMode mode = SuiteWorldData.get(sender.m_284548_()).record(sender.m_20148_()).chatMode();
        boolean multiplayer = ProfileService.isMultiplayerServer(sender.f_8924_);
        // Singleplayer is always private. In multiplayer only the owner in PRIVATE mode stays
        // private, so a PRIVATE sender talking to someone else's Verity is public and warned
        // below.
        boolean publicLine = multiplayer && (mode != PlayerVerityRecord.ChatMode.PRIVATE || !owner);
        // In singleplayer the player line is still shown even though the reply itself is private.
        boolean showPlayerLine = !multiplayer || publicLine;
        if (!owner && mode == PlayerVerityRecord.ChatMode.PRIVATE) {
            sender.m_213846_(Component.m_237113_("Private chat only applies to your own Verity; this turn is public."));
        }
        // Broadcast happens before queuing, so a line that later gets overwritten in PENDING was
        // still shown to everyone.
        if (announcePlayerLine && showPlayerLine) SuiteNetwork.CHANNEL.send(
                PacketDistributor.ALL.noArg(), new ChatLinePayload(
                        sender.m_20148_(), sender.m_36316_().getName(), parsed.message()));
        UUID queueKey = target.owner;
        CompletableFuture<Void> previous = QUEUES.get(queueKey);
        // While the owner's turn is running, this turn is parked and the sender gets no reply for
        // any older parked turn it replaces.
        if (previous != null && !previous.isDone()) {
            PendingTurn replaced = PENDING.put(queueKey, new PendingTurn(sender, payload, parsed, requestId));
            SuiteDiagnostics.warn(requestId, "chat.queued", "owner=" + queueKey
                    + ", activeRequest=true, replacedPending=" + (replaced != null));
            return;
        }
        SuiteDiagnostics.info(requestId, "chat.accepted", "owner=" + queueKey
                + ", entity=" + (target.entity == null ? "<missing>" : target.entity.m_19879_())
                + ", held=" + target.held + ", syntheticHeld=" + target.syntheticHeld
                + ", publicResponse=" + publicLine + ", queueWasActive=" + (previous != null));
        // Failures of the prior turn are swallowed so they cannot block this one; a finished
        // previous future is still chained on.
        CompletableFuture<Void> previousReady = (previous == null
                ? CompletableFuture.completedFuture(null) : previous).handle((ok, error) -> null);
        // askNative runs on AI_EXECUTOR, so the native call never blocks the server thread.
        CompletableFuture<String> nativeAnswer = previousReady.thenCompose(ignored -> askNative(sender, target,
                parsed.message(), payload.visionDescription(), payload.ephemeral(), requestId));
        // copy() lets orTimeout fail the copy without completing nativeAnswer itself, which the
        // queue still waits on below.
        CompletableFuture<Void> visible = nativeAnswer.copy().orTimeout(AI_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .handle((answer, error) -> {
                    // Errors, null and blank answers all become fallback text; for a blank answer
                    // unwrap(null) is null, so the empty-response branch runs.
                    if (error != null || answer == null || answer.isBlank()) {
                        Throwable cause = unwrap(error);
                        if (cause == null) {
                            SuiteDiagnostics.warn(requestId, "chat.failed", "empty response from native AI");
                            diagnosticMessage(sender, requestId, "empty AI response; see server log.");
                        } else {
                            SuiteDiagnostics.failure(requestId, "chat.failed", cause, "sender="
                                    + sender.m_36316_().getName() + ", " + SuiteDiagnostics.configSummary());
                            diagnosticMessage(sender, requestId, diagnosticKind(cause) + "; see latest.log.");
                        }
                        return cause instanceof TimeoutException ? timeoutFallback()
                                : "I couldn't answer that right now. Please try again in a moment.";
                    }
                    SuiteDiagnostics.info(requestId, "chat.answer", "answer=" + SuiteDiagnostics.textSummary(answer, 96));
                    return answer;
                })
                .thenCompose(answer -> finishOnServer(sender, target, parsed.message(), answer,
                        publicLine, requestId));
        // The queue tail completes only once both the visible reply and the real native call have
        // ended. A timed-out call therefore still holds the queue, and no owner ever has two
        // native calls at once.
        CompletableFuture<Void> next = visible.handle((ok, error) -> null)
                .thenCombine(nativeAnswer.handle((ok, error) -> null), (ok, nativeFinished) -> null);
        QUEUES.put(queueKey, next);
        // Runs on the server thread, so the map checks and the restart of a pending turn cannot
        // race with handleParsed.
        next.whenComplete((ok, error) -> sender.f_8924_.execute(() -> {
            if (error != null) {
                SuiteDiagnostics.failure(requestId, "chat.pipeline", unwrap(error), "queue completion failed");
            }
            // Only the turn that still owns the queue entry may start the pending one; if the maps
            // were cleared or replaced, this handler stops.
            if (!QUEUES.remove(queueKey, next)) return;
            PendingTurn pending = PENDING.remove(queueKey);
            if (pending == null) {
                SuiteDiagnostics.info(requestId, "chat.finished", "owner=" + queueKey + ", pending=false");
                return;
            }
            ServerPlayer pendingSender = pending.sender();
            // Compares the online player object by identity, so a sender who reconnected since
            // queuing also counts as gone.
            if (pendingSender.f_8924_.m_6846_().m_11259_(pendingSender.m_20148_()) != pendingSender) {
                SuiteDiagnostics.warn(pending.requestId(), "chat.dropped",
                        "pending sender disconnected before queued turn could start");
                return;
            }
            SuiteDiagnostics.info(requestId, "chat.finished", "owner=" + queueKey
                    + ", pending=true, nextRequest=" + pending.requestId());
            // QUEUES no longer has an entry for this owner, so the pending turn starts at once
            // instead of being parked again.
            handleParsed(pendingSender, pending.payload(), pending.parsed(), false, pending.requestId());
        }));
    }

    private static CompletableFuture<String> askNative(ServerPlayer sender, Target target, String message,
                                                       String visionDescription, boolean ephemeral,
                                                       String requestId) {
        // The canned reply still goes through finish, so it is recorded and sent like a real
        // answer.
        if (target.entity == null) {
            SuiteDiagnostics.warn(requestId, "native.skipped", "entity missing; held/item lookup failed");
            return CompletableFuture.completedFuture("Place your Verity before starting a native AI conversation.");
        }
        // Integer division of the level's time value by 24000, floored at zero: 50000 gives day 2.
        long day = Math.max(0L, sender.m_284548_().m_46468_() / 24000L);
        // Falls back to 10 when there is no record.
        float karma = target.record == null ? 10.0F : target.record.karma();
        // Captured on the calling thread so the worker can run the native call under the same
        // context class loader.
        ClassLoader callerLoader = Thread.currentThread().getContextClassLoader();
        return CompletableFuture.supplyAsync(() -> {
            // Binds the request id for diagnostics on the worker; the previous binding is restored
            // in finally.
            String previousRequest = SuiteDiagnostics.bind(requestId);
            long started = System.nanoTime();
            SuiteDiagnostics.info(requestId, "native.start", "entity=" + target.entity.m_19879_()
                    + ", owner=" + target.owner + ", day=" + day + ", karma=" + karma
                    + ", vision=" + (visionDescription != null && !visionDescription.isBlank())
                    + ", ephemeral=" + ephemeral + ", " + SuiteDiagnostics.configSummary());
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            try {
                if (callerLoader != null) thread.setContextClassLoader(callerLoader);
                String answer = NativeAiBridge.ask(target.entity, sender, message, day, karma,
                        visionDescription, ephemeral, requestId);
                SuiteDiagnostics.info(requestId, "native.finish", "durationMs=" + elapsedMs(started)
                        + ", " + SuiteDiagnostics.textSummary(answer, 96));
                return answer;
            } catch (Throwable error) {
                SuiteDiagnostics.failure(requestId, "native.exception", error, "durationMs="
                        + elapsedMs(started) + ", " + SuiteDiagnostics.configSummary());
                // Unchecked errors are rethrown unchanged so unwrap and diagnosticKind see the
                // real cause; checked ones are wrapped.
                if (error instanceof RuntimeException runtime) throw runtime;
                if (error instanceof Error fatal) throw fatal;
                throw new RuntimeException(error);
            } finally {
                // Restoring the loader keeps reused pool threads from carrying this turn's loader
                // into the next task.
                thread.setContextClassLoader(previous);
                SuiteDiagnostics.restore(previousRequest);
            }
        }, AI_EXECUTOR);
    }

    private static long elapsedMs(long started) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
    }

    /**
     * Checks are substring matches on the lowercased root message, in order. "401 model missing"
     * counts as authentication because that test runs first, and a null message becomes "null",
     * which matches none of them.
     */
    private static String diagnosticKind(Throwable error) {
        Throwable root = SuiteDiagnostics.rootCause(error);
        if (root == null) return "unknown failure";
        if (root instanceof TimeoutException) return "timeout";
        String message = String.valueOf(root.getMessage()).toLowerCase(Locale.ROOT);
        if (message.contains("api key") || message.contains("unauthorized")
                || message.contains("401") || message.contains("403")) {
            return "authentication/configuration failure";
        }
        if (message.contains("model") || message.contains("404")) {
            return "model/provider failure";
        }
        if (message.contains("function call") || message.contains("function response")) {
            return "tool transcript failure";
        }
        return root.getClass().getSimpleName();
    }

    /**
     * Strips CompletionException and ExecutionException layers; a null input, or a wrapper with no
     * cause, gives null.
     */
    private static Throwable unwrap(Throwable error) {
        Throwable current = error;
        while (current != null
                && (current instanceof CompletionException
                || current instanceof ExecutionException)) {
            current = current.getCause();
        }
        return current;
    }

    private static final class AiThreadFactory implements ThreadFactory {
        private final AtomicInteger sequence = new AtomicInteger();
        @Override public Thread newThread(Runnable runnable) {
            // Threads get sequential names, and are daemons so the pool never keeps the JVM alive.
            Thread thread = new Thread(runnable, "smileys-verity-ai-" + sequence.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * Must run on the server thread, as it writes world data and sends packets; finishOnServer
     * ensures this.
     */
    private static void finish(ServerPlayer sender, Target target, String message, String response,
                               boolean publicLine) {
        if (target.record != null) {
            target.record.addTurn("user", sender.m_36316_().getName(), message, 20);
            // History stores the reply with emotion tags removed, while the packet below carries
            // the raw response.
            String clean = stripEmotionTags(response);
            target.record.addTurn("assistant", target.profile.customName(), clean, 20);
            if (target.owner.equals(sender.m_20148_())
                    && message.toLowerCase(Locale.ROOT).startsWith("remember "))
                target.record.addMemory(message.substring("remember ".length()).trim());
            SuiteWorldData.get(sender.m_284548_()).dirty();
        }
        if (target.entity != null && !target.entity.m_213877_()) target.entity.startTalking(80);
        // The voice is left empty when the profile has no id, as with a default local profile.
        String voice = target.profile.id() == null || target.profile.id().isBlank() ? ""
                : target.profile.fishVoiceIdOrDefault();
        ChatResponsePayload packet = new ChatResponsePayload(target.owner,
                target.entity == null ? -1 : target.entity.m_19879_(), target.profile.customName(),
                response, publicLine, voice);
        // A public reply goes to every player; a private one goes only to the sender.
        if (publicLine) SuiteNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), packet);
        else SuiteNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender), packet);
    }

    private static CompletableFuture<Void> finishOnServer(ServerPlayer sender, Target target,
                                                          String message, String response,
                                                          boolean publicLine, String requestId) {
        // Completed from the server thread. A throwing finish fails the future, which the queue
        // tail then treats as finished.
        CompletableFuture<Void> result = new CompletableFuture<>();
        sender.f_8924_.execute(() -> {
            try {
                finish(sender, target, message, response, publicLine);
                result.complete(null);
            } catch (Throwable error) {
                SuiteDiagnostics.failure(requestId, "chat.finish", error,
                        "response=" + SuiteDiagnostics.textSummary(response, 96));
                result.completeExceptionally(error);
            }
        });
        return result;
    }

    /**
     * Hops to the server thread and only messages the sender if that same player object is still
     * online.
     */
    private static void diagnosticMessage(ServerPlayer sender, String requestId, String detail) {
        if (sender == null || sender.f_8924_ == null) return;
        sender.f_8924_.execute(() -> {
            if (sender.f_8924_.m_6846_().m_11259_(sender.m_20148_()) == sender) {
                sender.m_213846_(Component.m_237113_(
                        "Verity diagnostics " + requestId + ": " + detail));
            }
        });
    }

    public static Parsed parse(ServerPlayer sender, String raw) {
        String value = raw == null ? "" : raw.trim();
        if (!value.startsWith("@")) {
            if (sender != null) sender.m_213846_(Component.m_237113_("Use @ <message> for your Verity or @Player <message> for another."));
            return null;
        }
        String after = value.substring(1);
        if (after.isBlank()) {
            if (sender != null) sender.m_213846_(Component.m_237113_("Your Verity message cannot be empty."));
            return null;
        }
        if (after.startsWith(" ") || after.startsWith("\t")) {
            String message = after.trim();
            return message.isBlank() ? null : new Parsed(null, message);
        }
        int split = after.indexOf(' ');
        if (split < 1 || split == after.length() - 1) {
            if (sender != null) sender.m_213846_(Component.m_237113_("Use @ <message> or @Player <message>."));
            return null;
        }
        String selector = after.substring(0, split).trim();
        String message = after.substring(split + 1).trim();
        return message.isBlank() ? null : new Parsed(selector, message);
    }

    /**
     * Writes the chat mode on the player's own record and marks the world data dirty so it is
     * saved.
     */
    public static void setMode(ServerPlayer player, PlayerVerityRecord.ChatMode mode) {
        PlayerVerityRecord record = SuiteWorldData.get(player.m_284548_()).record(player.m_20148_());
        record.setChatMode(mode);
        SuiteWorldData.get(player.m_284548_()).dirty();
        player.m_213846_(Component.m_237113_("Verity chat is now "
                + (mode == PlayerVerityRecord.ChatMode.PRIVATE ? "private" : "public") + "."));
    }

    /**
     * Finds the native chat memory store by reflection. If that fails it only prints the exception
     * class, and the suite-side history and memories are still cleared.
     */
    public static void clearHistory(ServerPlayer player) {
        if (player == null) return;
        try {
            Class<?> manager = Class.forName("varmite.verity.entity.llm.store.chat.ChatMemoryManager");
            Object store = manager.getMethod("getGlobalStore").invoke(null);
            store.getClass().getMethod("deleteMessages", Object.class)
                    .invoke(store, NativeAiBridge.memoryId(player.m_20148_()));
        } catch (Throwable error) {
            System.err.println("[Smiley's Verity Suite] Native memory reset failed: "
                    + error.getClass().getSimpleName());
        }
        PlayerVerityRecord record = SuiteWorldData.get(player.m_284548_()).record(player.m_20148_());
        record.clearHistoryAndMemories();
        SuiteWorldData.get(player.m_284548_()).dirty();
    }

    /**
     * The selector matches online names ignoring case, and a sender may name themselves. Entity
     * lookup prefers an owned entity within 512 blocks, then a remembered held entity, then one
     * built from the held item, then the shared singleton.
     */
    private static Target resolveTarget(ServerPlayer sender, String selector, String requestId) {
        ServerPlayer targetPlayer = sender;
        if (selector != null) {
            for (ServerPlayer candidate : sender.f_8924_.m_6846_().m_11314_()) {
                if (candidate.m_36316_().getName().equalsIgnoreCase(selector)) { targetPlayer = candidate; break; }
            }
            if (targetPlayer == sender && !sender.m_36316_().getName().equalsIgnoreCase(selector)) {
                sender.m_213846_(Component.m_237113_("No online player named " + selector + " was found."));
                return null;
            }
        }
        SuiteWorldData data = SuiteWorldData.get(targetPlayer.m_284548_());
        PlayerVerityRecord record = data.record(targetPlayer.m_20148_());
        VerityProfile profile = record.profile();
        boolean localProfile = false;
        // A local profile is only used for the sender's own Verity in singleplayer when no valid
        // profile is linked.
        if (targetPlayer == sender && !record.hasValidProfile()
                && !ProfileService.isMultiplayerServer(sender.f_8924_)) {
            profile = localProfile(); localProfile = true;
        }
        VerityEntity entity = findEntity(targetPlayer, targetPlayer.m_20148_());
        // Held items are only searched when talkWhileHeld is enabled, so with it off held and
        // syntheticHeld stay false.
        ItemStack heldStack = CartesiaConfig.talkWhileHeld() ? findVerityItem(targetPlayer) : null;
        boolean held = heldStack != null;
        if (entity == null && held) {
            VerityEntity captured = HeldVerityRegistry.get(targetPlayer.m_20148_());
            // A remembered entity is reused only if it belongs to the target's current level.
            if (captured != null && captured.m_9236_() == targetPlayer.m_284548_()) entity = captured;
        }
        /* With no placed or remembered entity, build a temporary one from the held item. */
        boolean syntheticHeld = false;
        if (entity == null && held) {
            entity = createHeldEntity(targetPlayer, heldStack);
            syntheticHeld = entity != null;
        }
        // The shared singleton is a last resort: it must be in the target's level and owned by the
        // target, unowned in singleplayer, or unowned or owned by the target while the item is
        // held.
        VerityEntity singleton = VerityState.verityEntity;
        UUID singletonOwner = singleton == null ? null : singleton.getOwnerUUID().orElse(null);
        boolean singletonBelongsToTarget = targetPlayer.m_20148_().equals(singletonOwner);
        boolean legacySingleplayer = !ProfileService.isMultiplayerServer(targetPlayer.f_8924_)
                && singletonOwner == null;
        boolean heldSingleton = held && (singletonOwner == null || singletonBelongsToTarget);
        if (entity == null && singleton != null && singleton.m_9236_() == targetPlayer.m_284548_()
                && (singletonBelongsToTarget || legacySingleplayer || heldSingleton)
                && (!singleton.m_213877_() || held)) entity = singleton;
        SuiteDiagnostics.info(requestId, "chat.target", "owner=" + targetPlayer.m_20148_()
                + ", entity=" + (entity == null ? "<missing>" : entity.m_19879_())
                + ", held=" + held + ", syntheticHeld=" + syntheticHeld
                + ", localProfile=" + localProfile);
        return new Target(targetPlayer.m_20148_(), record, profile, entity, localProfile,
                held, syntheticHeld);
    }

    /**
     * Checks the main hand, then the off hand, then every inventory slot in order, returning the
     * first authorized match.
     */
    private static ItemStack findVerityItem(ServerPlayer player) {
        if (player == null) return null;
        ItemStack main = player.m_21205_();
        if (isAuthorizedVerityItem(player, main)) return main;
        ItemStack offhand = player.m_21206_();
        if (isAuthorizedVerityItem(player, offhand)) return offhand;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (isAuthorizedVerityItem(player, stack)) return stack;
        }
        return null;
    }

    /**
     * An item counts if it is unowned or owned by this player; in singleplayer, any suite item
     * counts.
     */
    private static boolean isAuthorizedVerityItem(ServerPlayer player, ItemStack stack) {
        if (!SuiteTags.isSuiteItem(stack)) return false;
        UUID owner = SuiteTags.owner(stack);
        return owner == null || player.m_20148_().equals(owner)
                || !ProfileService.isMultiplayerServer(player.f_8924_);
    }

    /**
     * Copies the item's tag onto a fresh entity, applies its variant when one is present, then
     * sets the owner and moves the entity to the player. It is remembered so later turns reuse it,
     * and null is returned when any step throws.
     */
    private static VerityEntity createHeldEntity(ServerPlayer player, ItemStack stack) {
        try {
            VerityEntity entity = ModEntities.VERITY_ENTITY.get().m_20615_(player.m_284548_());
            if (entity == null) return null;
            CompoundTag tag = stack.m_41783_();
            if (tag != null) {
                entity.m_20258_(tag.m_6426_());
                String variant = tag.m_128461_("VerityVariant");
                if (!variant.isBlank()) entity.setVariant(variant);
            }
            entity.setOwnerUUID(player.m_20148_());
            entity.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
            HeldVerityRegistry.remember(player.m_20148_(), entity);
            return entity;
        } catch (Throwable error) {
            SuiteDiagnostics.failure(SuiteDiagnostics.currentRequestId(), "held.entity.create", error,
                    "player=" + player.m_36316_().getName());
            return null;
        }
    }

    /**
     * The search box is the player's bounding box grown by 512 in every direction. It returns the
     * first owned match in the order the level lists them.
     */
    private static VerityEntity findEntity(ServerPlayer player, UUID owner) {
        return player.m_284548_().m_6443_(VerityEntity.class, player.m_20191_().m_82400_(512.0), entity ->
                owner.equals(entity.getOwnerUUID().orElse(null))).stream().findFirst().orElse(null);
    }

    /**
     * Tries the configured local profile JSON first, then an active profile with a non-blank id,
     * then the default profile with the suite's voice id when that is set. Each failing source is
     * skipped silently.
     */
    private static VerityProfile localProfile() {
        try {
            String json = SuiteConfig.LOCAL_PROFILE_JSON.get();
            if (json != null && !json.isBlank()) return VerityProfile.fromJson(json);
        } catch (Throwable ignored) {}
        try {
            VerityProfile active = ActiveProfileManager.get();
            if (active != null && active.id() != null && !active.id().isBlank()) return active;
        } catch (Throwable ignored) {}
        String configuredVoice = VerityProfile.defaultProfile().fishVoiceIdOrDefault();
        try {
            String suiteVoice = SuiteConfig.FISH_VOICE_ID.get();
            if (suiteVoice != null && !suiteVoice.isBlank()) configuredVoice = suiteVoice;
        } catch (Throwable ignored) {}
        return VerityProfile.defaultProfile().withFishVoiceId(configuredVoice);
    }

    /**
     * If stripping throws, the text is kept as is, and null becomes an empty string.
     */
    private static String stripEmotionTags(String value) {
        try { return EmotionTags.strip(value); } catch (Throwable ignored) { return value == null ? "" : value; }
    }

    public record Parsed(String selector, String message) {}
    private record PendingTurn(ServerPlayer sender, TargetedChatPayload payload, Parsed parsed, String requestId) {}
    /**
     * owner is the target player's id and the queue key. localProfile, held and syntheticHeld
     * record how the profile and the entity were found.
     */
    private record Target(UUID owner, PlayerVerityRecord record, VerityProfile profile,
                          VerityEntity entity, boolean localProfile, boolean held,
                          boolean syntheticHeld) {}
}
