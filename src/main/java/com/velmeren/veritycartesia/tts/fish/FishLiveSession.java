/*
 * Plays one utterance as it streams in. run splits the text into sentence chunks, starts the
 * WebSocket stream whose decoded events go to handleEvent, and then blocks in playLoop, writing
 * queued PCM to an audio line. handleEvent fills and playLoop drains a bounded queue of PCM
 * arrays, and a zero-length END_MARKER wakes the loop when the stream finishes or is interrupted.
 * Every stage checks the shared ended flag, the playback generation and the global cancel flag,
 * and cleanup runs in run's finally to close the socket, unregister the session and report the
 * first recorded error.
 */
package com.velmeren.veritycartesia.tts.fish;

import com.velmeren.veritycartesia.client.textstream.TextStreamController;
import com.velmeren.veritycartesia.client.textstream.TextStreamTtsSync;
import com.velmeren.veritycartesia.config.TtsProvider;
import com.velmeren.veritycartesia.error.VoiceErrorMessages;
import com.velmeren.veritycartesia.tts.PcmMuffleFilter;
import com.velmeren.veritycartesia.tts.SpatialAudio;
import com.velmeren.veritycartesia.tts.SpeechAmplitudeTracker;
import com.velmeren.veritycartesia.tts.SpeechPlayback;
import com.velmeren.veritycartesia.tts.WavPlayer;
import com.velmeren.veritycartesia.tts.fish.msgpack.FishEvents;
import com.mojang.logging.LogUtils;

import java.net.http.WebSocketHandshakeException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

import varmite.verity.entity.llm.AiAPI;
import varmite.verity.entity.verity.VerityEntity;

/**
 * Streams Fish Audio WebSocket PCM into a live {@link SourceDataLine} at 44.1 kHz —
 * 按句发送文本并边收边播；收到 finish 后播放剩余缓冲并退出。
 */
public final class FishLiveSession {
	private static final Logger LOGGER = LogUtils.getLogger();

	public static final int SAMPLE_RATE_HZ = 44100;
	private static final String PCM_FORMAT = "pcm";
	/**
	 * playLoop recognises this marker by identity, and it treats any zero-length chunk the same
	 * way; handleEvent never queues empty audio because it requires length > 0.
	 */
	private static final byte[] END_MARKER = new byte[0];
	/**
	 * Caps buffered audio at 256 chunks; when the queue is full, handleEvent discards the oldest
	 * chunk rather than block the event callback.
	 */
	private static final int QUEUE_CAPACITY = 256;

	private final String text;
	private final String apiKey;
	private final String voiceId;
	private final Player player;
	private final VerityEntity verity;
	private final Integer verityEntityId;
	/**
	 * Once SpeechPlayback.isCurrent(generation) is false, handleEvent, playLoop and cleanup all
	 * stop acting for this session.
	 */
	private final long generation;

	private final FishAudioWsClient wsClient = new FishAudioWsClient();
	private final ArrayBlockingQueue<byte[]> audioQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
	/**
	 * Set by interrupt (once, via compareAndSet) or by cleanup; after that, events and errors are
	 * ignored.
	 */
	private final AtomicBoolean ended = new AtomicBoolean(false);
	/**
	 * After finish, any further audio events are dropped, and playLoop exits once the queue is
	 * empty.
	 */
	private final AtomicBoolean finishReceived = new AtomicBoolean(false);
	private final AtomicBoolean playbackStarted = new AtomicBoolean(false);
	private final AtomicInteger audioChunkCount = new AtomicInteger();
	private final AtomicInteger audioByteCount = new AtomicInteger();
	/**
	 * Keeps only the first failure; later ones are still logged, but cleanup reports only this
	 * one.
	 */
	private final AtomicReference<Throwable> error = new AtomicReference<>();

	/**
	 * Volatile so interrupt's haltLine sees the line that playLoop opened; it is null before
	 * opening and after closing.
	 */
	private volatile SourceDataLine line;

	public FishLiveSession(
		String text,
		String apiKey,
		String voiceId,
		Player player,
		VerityEntity verity,
		Integer verityEntityId,
		long generation
	) {
		this.text = text;
		this.apiKey = apiKey;
		this.voiceId = voiceId;
		this.player = player;
		this.verity = verity;
		this.verityEntityId = verityEntityId;
		this.generation = generation;
	}

	public void run() {
		// -1 stands in for a missing entity id in logs and in the amplitude tracker.
		int logEntityId = verityEntityId != null ? verityEntityId : -1;
		LOGGER.info(
			"[Smiley's Better Voice] Fish session running: entityId={}, textLength={}, generation={}",
			logEntityId,
			text == null ? 0 : text.length(),
			generation
		);
		SpeechAmplitudeTracker.get().onStreamStart(logEntityId);
		SpeechPlayback.registerLiveSession(this);
		// The cancel state is cleared before the currency check, so an older cancel does not stop
		// this generation.
		SpeechPlayback.clearCancelForPlayback(generation);

		try {
			// If the session is already superseded it returns before connecting, but finally still
			// runs cleanup.
			if (!SpeechPlayback.isCurrent(generation)) {
				return;
			}
			// For example, "Hi there. How are you?" becomes ["Hi there.", "How are you?"]; blank
			// text gives an empty list.
			List<String> flushChunks = FishEvents.splitIntoSentenceChunks(text);
			wsClient.connectAndStream(
				apiKey,
				voiceId,
				"balanced",
				SAMPLE_RATE_HZ,
				PCM_FORMAT,
				flushChunks,
				this::handleEvent,
				this::handleError
			).exceptionally(ex -> {
				handleError(ex);
				return null;
			});

			// Blocks until the stream finishes, is interrupted or is superseded, so run holds its
			// thread for the whole utterance.
			playLoop();
		} catch (Exception e) {
			handleError(e);
		} finally {
			cleanup();
		}
	}

	public void interrupt() {
		// Only the first caller proceeds, so closing, queue clearing and halting happen once even
		// if the event, error and caller paths race.
		if (!ended.compareAndSet(false, true)) {
			return;
		}
		wsClient.close("interrupted");
		// Clearing first discards unplayed audio and leaves room for the marker, which wakes a
		// playLoop blocked in poll.
		audioQueue.clear();
		audioQueue.offer(END_MARKER);
		// Stopping and flushing the line makes a blocking SourceDataLine.write return early
		// instead of finishing the current slice.
		haltLine();
	}

	private void handleEvent(FishEvents.DecodedEvent event) {
		if (ended.get() || event == null || event.event() == null) {
			return;
		}
		// A stale or cancelled session stops on the next event, even while playLoop is still idle.
		if (!SpeechPlayback.isCurrent(generation) || AiAPI.cancelCurrentSpeech) {
			interrupt();
			return;
		}

		switch (event.event()) {
			case FishEvents.EVENT_AUDIO -> {
				byte[] pcm = event.audio();
				if (pcm != null && pcm.length > 0 && !finishReceived.get()) {
					int chunkIndex = audioChunkCount.incrementAndGet();
					audioByteCount.addAndGet(pcm.length);
					if (chunkIndex == 1) {
						LOGGER.info(
							"[Smiley's Better Voice] Fish session received first audio chunk: entityId={}, bytes={}, generation={}",
							verityEntityId != null ? verityEntityId : -1,
							pcm.length,
							generation
						);
					}
					// The tracker is fed when a chunk arrives, before queueing, so a chunk later
					// dropped for space has already been counted there.
					SpeechAmplitudeTracker.get().enqueueChunk(pcm, SAMPLE_RATE_HZ);
					// Queue full: drop the oldest chunk to make room
					if (!audioQueue.offer(pcm)) {
						audioQueue.poll();
						audioQueue.offer(pcm);
					}
				}
			}
			case FishEvents.EVENT_FINISH -> {
				// The flag is set before the marker is queued, so when playLoop takes the marker
				// it sees finish and breaks.
				finishReceived.set(true);
				LOGGER.info(
					"[Smiley's Better Voice] Fish session finished: entityId={}, chunks={}, bytes={}, reason={}, generation={}",
					verityEntityId != null ? verityEntityId : -1,
					audioChunkCount.get(),
					audioByteCount.get(),
					event.reason(),
					generation
				);
				// If the queue is full this offer fails silently; playLoop still exits through the
				// poll-timeout branch once the remaining chunks are played.
				audioQueue.offer(END_MARKER);
				// An error finish goes through handleError, whose interrupt clears the queue, so
				// buffered audio is not played.
				if (FishEvents.FINISH_REASON_ERROR.equals(event.reason())) {
					handleError(new IllegalStateException("Fish Audio stream finished with error."));
				}
			}
			default -> LOGGER.debug("[Smiley's Better Voice] Ignoring Fish event: {}", event.event());
		}
	}

	private void handleError(Throwable throwable) {
		// After ended is set (including by cleanup's socket close), late failures are neither
		// stored nor logged.
		if (ended.get()) {
			return;
		}
		error.compareAndSet(null, throwable);
		LOGGER.error(
			"[Smiley's Better Voice] Fish session error: entityId={}, generation={}",
			verityEntityId != null ? verityEntityId : -1,
			generation,
			throwable
		);
		interrupt();
	}

	private void playLoop() throws Exception {
		AudioFormat format = WavPlayer.FISH_PCM_FORMAT;
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
		SourceDataLine dataLine = (SourceDataLine) AudioSystem.getLine(info);
		// The line is published before open so that interrupt can halt it as soon as it exists.
		line = dataLine;

		try {
			dataLine.open(format);
			dataLine.start();
			SpeechPlayback.registerLine(dataLine, verity);
			// Cancel state is cleared again after the line opens, covering a cancel raised while
			// connecting.
			SpeechPlayback.clearCancelForPlayback(generation);
			LOGGER.info(
				"[Smiley's Better Voice] Fish audio line opened: entityId={}, generation={}",
				verityEntityId != null ? verityEntityId : -1,
				generation
			);

			AtomicInteger sessionEntityId = new AtomicInteger(verityEntityId != null ? verityEntityId : -1);
			PcmMuffleFilter muffleFilter = new PcmMuffleFilter();
			// Audio is written in slices of at most 4096 bytes, so cancellation and spatial
			// updates are checked between slices.
			int chunkBytes = 4096;
			// Math.max guards against a zero or negative frame size, which would break the modulo
			// rounding below.
			int frameSize = Math.max(1, format.getFrameSize());

			while (!ended.get() && SpeechPlayback.isCurrent(generation) && !AiAPI.cancelCurrentSpeech) {
				// The 200 ms timeout lets the loop re-check ended, generation and cancel even when
				// no audio arrives.
				byte[] chunk = audioQueue.poll(200, TimeUnit.MILLISECONDS);
				if (chunk == null) {
					// This exits after finish even when the END_MARKER offer failed on a full
					// queue.
					if (finishReceived.get() && audioQueue.isEmpty()) {
						break;
					}
					continue;
				}
				if (chunk == END_MARKER || chunk.length == 0) {
					// A marker without finish or ended is skipped; the loop condition handles the
					// ended case on the next pass.
					if (finishReceived.get() || ended.get()) {
						break;
					}
					continue;
				}
				// getAndSet makes this run only on the first real audio chunk, so the talking flag
				// and text lock are not set for a stream that produced no sound.
				if (!playbackStarted.getAndSet(true)) {
					if (verity != null) {
						verity.clientIsTalking = true;
					}
					TextStreamTtsSync.lockStreamingPlayback(SpeechPlayback.activeText());
				}
				int offset = 0;
				while (offset < chunk.length) {
					// Checked before every slice, so a cancel stops output within at most one
					// 4096-byte slice already handed to the line.
					if (!SpeechPlayback.isCurrent(generation) || AiAPI.cancelCurrentSpeech || ended.get()) {
						TextStreamController.markInterrupted();
						haltLine();
						return;
					}
					int len = Math.min(chunkBytes, chunk.length - offset);
					// The slice is rounded down to whole frames. With frame size 4 and 4098 bytes
					// left, the slices are 4096 and then 2 - 2 = 0, so the loop breaks and the 2
					// trailing bytes are never written.
					len -= len % frameSize;
					if (len <= 0) {
						break;
					}
					// Spatial settings are reapplied for every slice so volume and pan follow
					// movement during a long chunk.
					SpatialAudio.apply(
						dataLine,
						player,
						sessionEntityId,
						SpeechPlayback.isForceAudible(generation)
					);
					try {
						byte[] filtered = muffleFilter.process(
							chunk, offset, len, format, SpatialAudio.isInventoryMuffled(player));
						// The filter may return the input array unchanged, in which case it is
						// written from offset, or a new array holding only this slice, which is
						// written whole.
						dataLine.write(filtered, filtered == chunk ? offset : 0, filtered == chunk ? len : filtered.length);
						offset += len;
					} catch (IllegalStateException ignored) {
						TextStreamController.markInterrupted();
						return;
					}
				}
			}

			// Drain runs only on a normal finish, blocking until the buffered tail has played; a
			// cancelled session closes without waiting.
			if (SpeechPlayback.isCurrent(generation) && !AiAPI.cancelCurrentSpeech && !ended.get()) {
				dataLine.drain();
			}
		} finally {
			// This runs on every exit, including the early returns and exceptions.
			SpeechPlayback.unregisterLine(dataLine);
			try {
				dataLine.close();
			} catch (Exception ignored) {
			}
			// Clearing the field makes a later haltLine a no-op instead of touching a closed line.
			line = null;
		}
	}

	private void haltLine() {
		// The field is read once because playLoop can null it between the check and use.
		SourceDataLine dataLine = line;
		if (dataLine == null) {
			return;
		}
		try {
			if (dataLine.isOpen()) {
				dataLine.stop();
				dataLine.flush();
			}
		} catch (Exception ignored) {
		}
	}

	private void cleanup() {
		// Setting ended before closing the socket makes handleError ignore any failure the close
		// triggers.
		ended.set(true);
		wsClient.close("done");
		SpeechPlayback.clearLiveSession(this);
		SpeechAmplitudeTracker.get().onStreamEnd();
		// The talking flag is reset only while this generation is current, so it is left alone
		// once superseded.
		if (verity != null && SpeechPlayback.isCurrent(generation)) {
			verity.clientIsTalking = false;
		}
		Throwable failure = error.get();
		LOGGER.info(
			"[Smiley's Better Voice] Fish session cleanup: entityId={}, chunks={}, bytes={}, failure={}, generation={}",
			verityEntityId != null ? verityEntityId : -1,
			audioChunkCount.get(),
			audioByteCount.get(),
			failure == null ? "none" : failure.getClass().getSimpleName(),
			generation
		);
		// Errors are shown to the player only for the current generation; the active line is
		// cleared in both branches.
		if (failure != null && SpeechPlayback.isCurrent(generation)) {
			reportError(failure);
			SpeechPlayback.clearActiveLine(generation);
		} else {
			SpeechPlayback.clearActiveLine(generation);
		}
	}

	private void reportError(Throwable throwable) {
		// The cause chain is followed to its root, or to a handshake rejection, whose own cause is
		// the JDK's internal check failure; a cause that refers to itself ends the walk.
		Throwable root = throwable;
		while (!(root instanceof WebSocketHandshakeException) && root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		// A handshake rejection is reported as an HTTP 401 using the exception message, and
		// anything else is reported as a network error with the root cause.
		if (root instanceof WebSocketHandshakeException) {
			VoiceErrorMessages.fromHttp(player, TtsProvider.FISH, 401, root.getMessage());
		} else {
			VoiceErrorMessages.network(player, TtsProvider.FISH, root);
		}
		LOGGER.error("[Smiley's Better Voice] Fish live TTS error", throwable);
	}
}
