/*
 * Plays synthesized speech on a Java Sound SourceDataLine, either from a complete WAV stream
 * (playStream parses the header and hands off to playAudioStream) or from raw PCM bytes in a given
 * format (playPcmStream). Both playback paths follow the same sequence: check the playback
 * generation, lock the text-stream sync to the known duration, start the amplitude tracker,
 * register the line with SpeechPlayback and mark the entity as talking, then write chunks of at
 * most 4096 bytes. Spatial audio and the muffle filter are reapplied before each write. A stale
 * generation or the global cancel flag halts the line between chunks, and the finally block
 * unregisters and closes the line and ends the tracker.
 */
package com.velmeren.veritycartesia.tts;

import com.velmeren.veritycartesia.client.textstream.TextStreamController;
import com.velmeren.veritycartesia.client.textstream.TextStreamTtsSync;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.world.entity.player.Player;

import varmite.verity.entity.llm.AiAPI;
import varmite.verity.entity.verity.VerityEntity;

public final class WavPlayer {

    /**
     * PCM layout used for Fish Audio streaming (mono, signed 16-bit LE, 44.1 kHz).
     */
    public static final AudioFormat FISH_PCM_FORMAT = new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED,
            44100f,
            16,
            1,
            2,
            44100f,
            false);

    /**
     * With the 2-byte frames above, 4096 bytes is 2048 frames, about 46 ms at 44.1 kHz.
     */
    private static final int WRITE_CHUNK_BYTES = 4096;

    private WavPlayer() {
    }

    /**
     * True once a newer playback generation has taken over or the global speech-cancel flag is
     * set; both loops test it before writing each chunk.
     */
    private static boolean shouldStopPlayback(long playGeneration) {
        return !SpeechPlayback.isCurrent(playGeneration) || AiAPI.cancelCurrentSpeech;
    }

    /**
     * Stops the line and discards its queued, unplayed data, so a cut-off is heard at once rather
     * than after the buffered audio ends; exceptions are swallowed so that halting cannot abort
     * the loop.
     */
    private static void haltLine(SourceDataLine line) {
        try {
            if (line.isOpen()) {
                line.stop();
                line.flush();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Plays a full WAV stream (buffers bytes so {@link AudioSystem} can parse the header).
     */
    public static void playStream(InputStream audioStream, Player player, VerityEntity verity,
                                  Integer verityEntityId, long playGeneration) throws Exception {
        // Reading the whole response can block for the entire download, so the generation is
        // checked again afterwards and a superseded request never opens a line.
        byte[] wavBytes = audioStream.readAllBytes();
        if (!SpeechPlayback.isCurrent(playGeneration)) {
            return;
        }
        // AudioSystem.getAudioInputStream needs mark/reset support to sniff the WAV header, which
        // the buffered wrapper provides.
        try (InputStream raw = new ByteArrayInputStream(wavBytes);
             AudioInputStream ais = AudioSystem.getAudioInputStream(new BufferedInputStream(raw))) {
            playAudioStream(ais, player, verity, verityEntityId, playGeneration);
        }
    }

    public static void playPcmStream(InputStream audioStream, AudioFormat format, Player player, VerityEntity verity,
                                     Integer verityEntityId, long playGeneration) throws Exception {
        if (!SpeechPlayback.isCurrent(playGeneration)) {
            return;
        }

        byte[] pcm = audioStream.readAllBytes();
        if (!SpeechPlayback.isCurrent(playGeneration)) {
            return;
        }

        // The full buffer is known, so its exact duration is locked for the text sync; 88,200
        // bytes in the format above gives 1000 ms, and a zero result (empty buffer or unusable
        // format) skips the lock.
        String lockedText = SpeechPlayback.activeText();
        long durationMs = pcmByteDurationMs(format, pcm.length);
        if (durationMs > 0L) {
            TextStreamTtsSync.lockKnownPlayback(lockedText, durationMs);
        }

        int sampleRateHz = Math.round(format.getSampleRate());
        int effectiveEntityId = verityEntityId != null ? verityEntityId : -1;
        SpeechAmplitudeTracker.get().onStreamStart(effectiveEntityId);
        // All PCM goes to the amplitude tracker up front as one chunk, whereas playAudioStream
        // feeds it read by read.
        SpeechAmplitudeTracker.get().enqueueChunk(pcm, sampleRateHz);

        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        SourceDataLine sourceDataLine = null;
        try {
            sourceDataLine = (SourceDataLine) AudioSystem.getLine(info);
            sourceDataLine.open(format);
            sourceDataLine.start();
            SpeechPlayback.registerLine(sourceDataLine, verity);
            if (verity != null) {
                verity.clientIsTalking = true;
            }

            // Mutable holder shared by every SpatialAudio.apply call in the loop, so anything that
            // call stores in it carries over to the next chunk.
            AtomicInteger trackedEntityId = new AtomicInteger(effectiveEntityId);
            PcmMuffleFilter muffleFilter = new PcmMuffleFilter();
            // Keeps the modulo below valid when a format reports a frame size of 0 or
            // NOT_SPECIFIED (-1).
            int frameSize = Math.max(1, format.getFrameSize());
            int offset = 0;
            while (offset < pcm.length) {
                if (shouldStopPlayback(playGeneration)) {
                    haltLine(sourceDataLine);
                    TextStreamController.markInterrupted();
                    break;
                }
                int toWrite = Math.min(WRITE_CHUNK_BYTES, pcm.length - offset);
                // SourceDataLine.write requires whole frames, so each write is rounded down; with
                // 2-byte frames a final 1-byte remainder becomes 0 and ends the loop unplayed.
                toWrite -= toWrite % frameSize;
                if (toWrite <= 0) {
                    break;
                }
                SpatialAudio.apply(sourceDataLine, player, trackedEntityId,
                        SpeechPlayback.isForceAudible(playGeneration));
                try {
                    byte[] filtered = muffleFilter.process(pcm, offset, toWrite, format,
                            SpatialAudio.isInventoryMuffled(player));
                    // If the filter returns the input array itself, the chunk is written in place
                    // from offset; otherwise its separate output is written whole from index 0.
                    sourceDataLine.write(filtered, filtered == pcm ? offset : 0, filtered == pcm ? toWrite : filtered.length);
                    offset += toWrite;
                } catch (IllegalStateException ignored) {
                    TextStreamController.markInterrupted();
                    break;
                }
            }

            // drain blocks until queued audio has played, so it is skipped for a cancelled or
            // superseded run, which returns right after the halt.
            if (SpeechPlayback.isCurrent(playGeneration) && !AiAPI.cancelCurrentSpeech) {
                sourceDataLine.drain();
            }
        } finally {
            SpeechPlayback.unregisterLine(sourceDataLine);
            try {
                sourceDataLine.close();
            } catch (Exception ignored) {
            }
            SpeechAmplitudeTracker.get().onStreamEnd();
            // Only the still-current generation clears the talking flag; a superseded run leaves
            // it, since a newer playback may be using it.
            if (verity != null && SpeechPlayback.isCurrent(playGeneration)) {
                verity.clientIsTalking = false;
            }
            SpeechPlayback.clearActiveLine(playGeneration);
        }
    }

    public static void playAudioStream(AudioInputStream audioStream, Player player, VerityEntity verity,
                                       Integer verityEntityId, long playGeneration) throws Exception {
        if (!SpeechPlayback.isCurrent(playGeneration)) {
            return;
        }

        AudioFormat baseFormat = audioStream.getFormat();
        long frameLength = audioStream.getFrameLength();
        String lockedText = SpeechPlayback.activeText();
        // getFrameLength is NOT_SPECIFIED (-1) for streams of unknown length, so the sync is
        // locked only when the length is known, e.g. 66,150 frames at 22,050 frames/s gives 3000
        // ms.
        if (frameLength > 0 && baseFormat.getFrameRate() > 0) {
            long durationMs = Math.round((frameLength / baseFormat.getFrameRate()) * 1000.0);
            TextStreamTtsSync.lockKnownPlayback(lockedText, durationMs);
        }

        int effectiveEntityId = verityEntityId != null ? verityEntityId : -1;
        int sampleRateHz = Math.round(baseFormat.getSampleRate());
        SpeechAmplitudeTracker.get().onStreamStart(effectiveEntityId);

        DataLine.Info info = new DataLine.Info(SourceDataLine.class, baseFormat);
        SourceDataLine sourceDataLine = null;
        try {
            sourceDataLine = (SourceDataLine) AudioSystem.getLine(info);
            sourceDataLine.open(baseFormat);
            sourceDataLine.start();
            SpeechPlayback.registerLine(sourceDataLine, verity);
            if (verity != null) {
                verity.clientIsTalking = true;
            }

            AtomicInteger trackedEntityId = new AtomicInteger(effectiveEntityId);
            PcmMuffleFilter muffleFilter = new PcmMuffleFilter();
            byte[] buffer = new byte[WRITE_CHUNK_BYTES];
            int read;

            // One buffer is reused for every read; the stop check follows the read, so a chunk may
            // be read but never written.
            while ((read = audioStream.read(buffer)) != -1) {
                if (shouldStopPlayback(playGeneration)) {
                    haltLine(sourceDataLine);
                    TextStreamController.markInterrupted();
                    break;
                }

                if (read >= 2) {
                    // A full read passes the buffer itself, and a short read passes a trimmed
                    // copy, so the tracker sees only valid bytes.
                    byte[] slice = read == buffer.length ? buffer : Arrays.copyOf(buffer, read);
                    SpeechAmplitudeTracker.get().enqueueChunk(slice, sampleRateHz);
                }

                SpatialAudio.apply(sourceDataLine, player, trackedEntityId,
                        SpeechPlayback.isForceAudible(playGeneration));
                try {
                    byte[] filtered = muffleFilter.process(buffer, 0, read, baseFormat,
                            SpatialAudio.isInventoryMuffled(player));
                    sourceDataLine.write(filtered, 0, filtered == buffer ? read : filtered.length);
                } catch (IllegalStateException ignored) {
                    TextStreamController.markInterrupted();
                    break;
                }
            }

            if (SpeechPlayback.isCurrent(playGeneration) && !AiAPI.cancelCurrentSpeech) {
                sourceDataLine.drain();
            }
        } finally {
            SpeechPlayback.unregisterLine(sourceDataLine);
            try {
                sourceDataLine.close();
            } catch (Exception ignored) {
            }
            SpeechAmplitudeTracker.get().onStreamEnd();
            if (verity != null && SpeechPlayback.isCurrent(playGeneration)) {
                verity.clientIsTalking = false;
            }
            SpeechPlayback.clearActiveLine(playGeneration);
        }
    }

    /**
     * Counts whole frames only: 88,200 bytes in the format above is 44,100 frames, i.e. 1000 ms,
     * and integer division drops a partial frame; non-positive length, frame rate or frame size
     * give 0.
     */
    public static long pcmByteDurationMs(AudioFormat format, long byteLength) {
        if (byteLength <= 0 || format.getFrameRate() <= 0 || format.getFrameSize() <= 0) {
            return 0L;
        }
        long frameCount = byteLength / format.getFrameSize();
        return Math.round((frameCount / format.getFrameRate()) * 1000.0);
    }
}
