/*
 * Trims quiet audio from both ends of raw 16-bit little-endian PCM, measures how long PCM lasts
 * and wraps PCM in a WAV container. trimSilence marks each frame as voiced or silent, fills short
 * silent gaps, then copies the span from the first voiced frame to the last.
 */
package com.velmeren.veritycartesia.voice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class AudioSilenceTrimmer {
    /**
     * This is a fraction of full scale. Since 0.012 × 32768 ≈ 393.2, a sample counts as voiced
     * from magnitude 394 up.
     */
    private static final double SILENCE_THRESHOLD = 0.012;
    /**
     * Silent gaps shorter than this are filled. At 16000 Hz this is 20 ms.
     */
    private static final int MIN_RUN_SAMPLES = 320;

    private AudioSilenceTrimmer() {}

    public static byte[] trimSilence(byte[] pcmData, AudioFormat format) {
        if (pcmData == null || pcmData.length < format.getFrameSize() * 2) {
            return new byte[0];
        }
        int frameSize = format.getFrameSize();
        int sampleCount = pcmData.length / frameSize;
        boolean[] voiced = new boolean[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            int offset = i * frameSize;
            // Only the first two bytes of a frame are read, as one signed little-endian sample, so
            // with more channels only the first channel is tested.
            short sample = (short) ((pcmData[offset + 1] << 8) | (pcmData[offset] & 0xFF));
            voiced[i] = Math.abs(sample / 32768.0) >= SILENCE_THRESHOLD;
        }

        // Short silent gaps between voiced samples are kept as voiced.
        int gapStart = -1;
        for (int i = 0; i < sampleCount; i++) {
            if (!voiced[i]) {
                if (gapStart < 0) {
                    gapStart = i;
                }
            } else if (gapStart >= 0) {
                // A leading silent run shorter than the limit is filled too, because gapStart can
                // begin at frame 0. A trailing run never closes, so it stays silent and is
                // trimmed.
                if (i - gapStart < MIN_RUN_SAMPLES) {
                    for (int j = gapStart; j < i; j++) {
                        voiced[j] = true;
                    }
                }
                gapStart = -1;
            }
        }

        int start = 0;
        while (start < sampleCount && !voiced[start]) {
            start++;
        }
        int end = sampleCount - 1;
        while (end > start && !voiced[end]) {
            end--;
        }
        // All-silent input gives an empty array, and so does a single voiced frame, because start
        // must be below end.
        if (start >= end) {
            return new byte[0];
        }
        int outSamples = end - start + 1;
        byte[] trimmed = new byte[outSamples * frameSize];
        System.arraycopy(pcmData, start * frameSize, trimmed, 0, trimmed.length);
        return trimmed;
    }

    public static double durationSeconds(byte[] pcmData, AudioFormat format) {
        if (pcmData == null || pcmData.length == 0) {
            return 0;
        }
        // A frame size below 1, such as an unspecified one, is treated as 1. For example, 320000
        // bytes of 2-byte frames at 16000 Hz give 10 seconds.
        int frameSize = Math.max(1, format.getFrameSize());
        return (double) pcmData.length / frameSize / format.getSampleRate();
    }

    public static byte[] pcmToWav(byte[] pcmData, AudioFormat format) throws Exception {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(pcmData);
             AudioInputStream ais = new AudioInputStream(bais, format, pcmData.length / format.getFrameSize());
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            AudioSystem.write(ais, AudioFileFormat.Type.WAVE, baos);
            return baos.toByteArray();
        }
    }
}
