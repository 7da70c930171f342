/*
 * Streams text to a text-to-speech WebSocket service and passes its replies back as decoded
 * events. connectAndStream opens the socket with bearer-token and model headers, then sends a
 * start event, each text chunk, a flush and a stop, each send waiting for the previous one. The
 * inner listener joins fragmented binary frames, decodes each message and hands it to the caller,
 * requesting messages one at a time. The shared closed flag is set by close() and by the socket's
 * close and error callbacks; it lets close() act only once and stops streaming if close() came
 * before the handshake finished.
 */
package com.velmeren.veritycartesia.tts.fish;

import com.velmeren.veritycartesia.tts.fish.msgpack.FishEvents;
import com.velmeren.veritycartesia.tts.fish.msgpack.MsgPackCodec;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Fish Audio {@code wss://api.fish.audio/v1/tts/live} client.
 * <p>
 * Protocol: start → text events → flush → stop.
 * Server events arrive as MessagePack-encoded binary messages.
 */
public final class FishAudioWsClient {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String WS_URL = "wss://api.fish.audio/v1/tts/live";
    private static final String MODEL = "s2.1-pro-free";

    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    /**
     * Volatile because it is set in the handshake callback and read by close() from another
     * thread.
     */
    private volatile WebSocket webSocket;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public CompletableFuture<Void> connectAndStream(
            String apiKey,
            String referenceId,
            String latency,
            int sampleRate,
            String audioFormat,
            List<String> textChunks,
            Consumer<FishEvents.DecodedEvent> onEvent,
            Consumer<Throwable> onError) {
        // Reset on each connect, so a close() made before this call does not cancel the new
        // stream.
        closed.set(false);
        WebSocket.Listener listener = new FishWebSocketListener(onEvent, onError);

        // The returned future completes once the stop event is sent, not when audio has finished
        // arriving; audio reaches the caller only through onEvent.
        return httpClient.newWebSocketBuilder()
                .header("Authorization", "Bearer " + apiKey)
                .header("model", MODEL)
                .buildAsync(URI.create(WS_URL), listener)
                .thenCompose(ws -> {
                    webSocket = ws;
                    // A close() during the handshake found no socket to close; it is closed here
                    // instead of streaming.
                    if (closed.get()) {
                        ws.sendClose(WebSocket.NORMAL_CLOSURE, "done");
                        return CompletableFuture.completedFuture(null);
                    }
                    // Sends are chained because java.net.http.WebSocket permits one outstanding
                    // send; starting another before the previous completes fails with
                    // IllegalStateException.
                    return sendStart(ws, referenceId, latency, sampleRate, audioFormat)
                            .thenCompose(v -> sendTextChunks(ws, textChunks))
                            .thenCompose(v -> {
                                try {
                                    return sendBinary(ws, MsgPackCodec.encodeFlushEvent());
                                } catch (IOException e) {
                                    return CompletableFuture.failedFuture(e);
                                }
                            })
                            .thenCompose(v -> {
                                try {
                                    return sendBinary(ws, MsgPackCodec.encodeStopEvent());
                                } catch (IOException e) {
                                    return CompletableFuture.failedFuture(e);
                                }
                            });
                });
    }

    private CompletableFuture<Void> sendStart(
            WebSocket ws,
            String referenceId,
            String latency,
            int sampleRate,
            String audioFormat) {
        try {
            byte[] start = MsgPackCodec.encodeStartEvent(referenceId, latency, sampleRate, audioFormat);
            return sendBinary(ws, start);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private CompletableFuture<Void> sendTextChunks(WebSocket ws, List<String> chunks) {
        // An empty list yields an already-completed future, so the flush follows the start
        // directly; a failed chunk skips the remaining stages and fails the caller's future.
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (String chunk : chunks) {
            chain = chain.thenCompose(v -> {
                try {
                    return sendBinary(ws, MsgPackCodec.encodeTextEvent(chunk));
                } catch (Exception e) {
                    return CompletableFuture.failedFuture(e);
                }
            });
        }
        return chain;
    }

    private CompletableFuture<Void> sendBinary(WebSocket ws, byte[] payload) {
        // Each payload goes out as one complete binary message, and the result is mapped to null
        // to fit Void.
        return ws.sendBinary(ByteBuffer.wrap(payload), true).thenApply(w -> null);
    }

    public void close(String reason) {
        if (closed.compareAndSet(false, true)) {
            WebSocket ws = webSocket;
            // The isOutputClosed check avoids sending a second close frame after output is already
            // closed.
            if (ws != null && !ws.isOutputClosed()) {
                try {
                    ws.sendClose(WebSocket.NORMAL_CLOSURE, reason != null ? reason : "done");
                } catch (Exception ignored) {
                }
            }
        }
    }

    private final class FishWebSocketListener implements WebSocket.Listener {
        private final Consumer<FishEvents.DecodedEvent> onEvent;
        private final Consumer<Throwable> onError;
        /**
         * Holds the fragments of one binary message and is null between messages; listener
         * callbacks run one at a time, so no locking is needed.
         */
        private ByteArrayOutputStream pendingBinary;

        private FishWebSocketListener(
                Consumer<FishEvents.DecodedEvent> onEvent,
                Consumer<Throwable> onError) {
            this.onEvent = onEvent;
            this.onError = onError;
        }

        @Override
        public void onOpen(WebSocket webSocket) {
            // Nothing is delivered until requested; asking for one message at a time gives
            // back-pressure, and every path in onBinary requests the next.
            webSocket.request(1);
            WebSocket.Listener.super.onOpen(webSocket);
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            if (pendingBinary == null) {
                pendingBinary = new ByteArrayOutputStream();
            }
            byte[] chunk = new byte[data.remaining()];
            data.get(chunk);
            pendingBinary.writeBytes(chunk);
            if (!last) {
                webSocket.request(1);
                return null;
            }

            try {
                byte[] full = pendingBinary.toByteArray();
                pendingBinary = null;
                FishEvents.DecodedEvent event = MsgPackCodec.decodeEvent(full);
                onEvent.accept(event);
            } catch (Exception e) {
                pendingBinary = null;
                LOGGER.error("[Smiley's Better Voice] Failed to decode Fish Audio event", e);
                onError.accept(e);
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Once the socket reports closing, a later close() does nothing.
            closed.set(true);
            return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            closed.set(true);
            onError.accept(error);
            WebSocket.Listener.super.onError(webSocket, error);
        }
    }
}
