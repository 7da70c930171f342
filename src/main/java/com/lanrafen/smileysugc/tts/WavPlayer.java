/*
 * Streams raw PCM from an input stream into a Java Sound line, writing only whole audio frames and
 * adjusting gain and pan before each write from where the Verity stands. It sets the Verity's
 * talking flag for the duration and clears it at the end unless a newer utterance has taken over.
 * Playback stops early once SpeechPlayback reports a newer generation or the shared cancel flag is
 * raised.
 */
package com.lanrafen.smileysugc.tts;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.world.entity.player.Player;

import varmite.verity.entity.llm.AiAPI;
import varmite.verity.entity.verity.VerityEntity;

/**
 * Plays one Fish PCM stream through its own spatialized line while setting the Verity's talking flag.
 */
public final class WavPlayer {
    /**
     * Signed 16-bit little-endian mono at 44,100 Hz, so each frame is 2 bytes; it must match the
     * rate FishTtsService requests.
     */
    public static final AudioFormat FISH_PCM_FORMAT = new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED,
            44_100.0f,
            16,
            1,
            2,
            44_100.0f,
            false);

    private WavPlayer() {
    }

    public static void playPcmStream(InputStream rawStream, AudioFormat format, Player player, VerityEntity verity,
            Integer verityEntityId, long generation) throws Exception {
        // A stale request closes the stream without ever opening an audio line.
        if (!SpeechPlayback.isCurrent(generation)) {
            rawStream.close();
            return;
        }
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);

        // Resources close in reverse order, line first and then stream, before the finally block
        // clears the talking flag.
        try (InputStream stream = rawStream;
             SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info)) {

            line.open(format);
            line.start();

            // Drive the Verity's talking pose while the audio plays.
            if (verity != null) {
                verity.clientIsTalking = true;
            }

            // -1 marks no known entity, which makes SpatialAudio search near the player on the
            // first write.
            AtomicInteger trackedEntityId = new AtomicInteger(verityEntityId != null ? verityEntityId : -1);

            int frameSize = Math.max(1, format.getFrameSize());
            byte[] readBuffer = new byte[4096];
            byte[] pending = new byte[frameSize];
            int pendingLen = 0;
            int bytesRead;

            // Only whole frames are written; a partial frame is carried over to the next read.
            while ((bytesRead = stream.read(readBuffer)) != -1) {
                // Cancelling flushes queued audio so the silence is immediate instead of waiting
                // for the buffered data to play out.
                if (!SpeechPlayback.isCurrent(generation) || AiAPI.cancelCurrentSpeech) {
                    line.flush();
                    pendingLen = 0;
                    break;
                }
                // Example with 2-byte frames: a 4095-byte read gives writable 4094 and one pending
                // byte; a following 4096-byte read combines to 4097, writes 4096 and again keeps
                // one byte. A trailing odd byte at the end of the stream is dropped.
                int available = pendingLen + bytesRead;
                byte[] combined;
                if (pendingLen == 0) {
                    combined = readBuffer;
                } else {
                    combined = new byte[available];
                    System.arraycopy(pending, 0, combined, 0, pendingLen);
                    System.arraycopy(readBuffer, 0, combined, pendingLen, bytesRead);
                }
                int writable = available - (available % frameSize);
                pendingLen = available - writable;
                if (pendingLen > 0) {
                    System.arraycopy(combined, writable, pending, 0, pendingLen);
                }
                if (writable > 0) {
                    // Gain and pan are refreshed once per chunk, about every 46 ms of audio for a
                    // full 4096-byte buffer, so the sound follows the Verity and the player's
                    // view.
                    SpatialAudio.apply(line, player, trackedEntityId);
                    line.write(combined, 0, writable);
                }
            }

            // drain waits for the buffered tail to play; it is skipped on cancel so that closing
            // the line cuts the sound off at once.
            if (SpeechPlayback.isCurrent(generation) && !AiAPI.cancelCurrentSpeech) {
                line.drain();
            }
        } finally {
            // Checked again here so a newer utterance that already set the pose keeps it.
            if (verity != null && SpeechPlayback.isCurrent(generation)) {
                verity.clientIsTalking = false;
            }
        }
    }
}
