/*
 * Turns incoming PCM chunks into a queue of short amplitude segments and consumes them against
 * elapsed playback time. As a result, the reported amplitude follows what is being played rather
 * than what has arrived. A single shared instance is used: onStreamStart clears the queue and
 * records the speaker, enqueueChunk appends segments only while a stream is active, tickPlayback
 * consumes queued time and publishes a time-weighted average, and onStreamEnd clears everything.
 * The queue and the current-segment fields are guarded by one lock. The active flag, speaker id
 * and published amplitude are atomic or volatile, so readers need no lock.
 */
package com.velmeren.veritycartesia.tts;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Converts streamed PCM chunks into a short-window RMS envelope that tracks
 * approximate playback progress, advanced by elapsed playback time.
 * <p>
 * Also gates tiny sub-audible background noise down to true silence.
 */
public final class SpeechAmplitudeTracker {
    private static final SpeechAmplitudeTracker INSTANCE = new SpeechAmplitudeTracker();

    private static final double WINDOW_SECONDS = 0.02;
    private static final double SILENCE_RMS_THRESHOLD = 0.015;
    private static final double SENSITIVITY = 2.2;

    private record AmplitudeSegment(float amplitude, double durationSec) {
    }

    private final AtomicBoolean streamActive = new AtomicBoolean(false);
    private final AtomicInteger entityId = new AtomicInteger(-1);

    private final Object lock = new Object();
    private final Deque<AmplitudeSegment> pending = new ArrayDeque<>();
    /**
     * Amplitude of the segment currently being consumed and its unconsumed time. A new segment is
     * taken from pending once this time reaches about zero.
     */
    private float currentSegmentAmplitude;
    private double currentSegmentRemainingSec;

    private volatile float latestAmplitude;

    private SpeechAmplitudeTracker() {
    }

    public static SpeechAmplitudeTracker get() {
        return INSTANCE;
    }

    public void onStreamStart(int speakingEntityId) {
        synchronized (lock) {
            pending.clear();
            currentSegmentAmplitude = 0f;
            currentSegmentRemainingSec = 0.0;
        }
        entityId.set(speakingEntityId);
        streamActive.set(true);
        latestAmplitude = 0f;
    }

    public void onStreamEnd() {
        streamActive.set(false);
        entityId.set(-1);
        synchronized (lock) {
            pending.clear();
            currentSegmentAmplitude = 0f;
            currentSegmentRemainingSec = 0.0;
        }
        latestAmplitude = 0f;
    }

    public void enqueueChunk(byte[] pcmBytes, int sampleRateHz) {
        if (pcmBytes == null || pcmBytes.length < 2 || sampleRateHz <= 0 || !streamActive.get()) return;

        // Windows count two bytes per sample, so sizes and durations assume single-channel 16-bit
        // audio. At 24000 Hz a window is 480 samples, or 960 bytes.
        int windowSamples = Math.max(1, (int) Math.round(sampleRateHz * WINDOW_SECONDS));
        int windowBytes = windowSamples * 2;

        synchronized (lock) {
            for (int offset = 0; offset + 1 < pcmBytes.length; offset += windowBytes) {
                int length = Math.min(windowBytes, pcmBytes.length - offset);
                // An odd-length tail loses its last byte. A 2001-byte chunk at 24 kHz yields 960,
                // 960 and then 80 bytes, the last being 40 samples lasting 1/600 s.
                if ((length & 1) == 1) length--;
                if (length < 2) break;

                int sampleCount = length / 2;
                double durationSec = (double) sampleCount / sampleRateHz;
                float amplitude = calculateAmplitude(pcmBytes, offset, length);
                pending.addLast(new AmplitudeSegment(amplitude, durationSec));
            }
        }
    }

    /**
     * Advance playback by the elapsed real-time delta, computing the frame-rate
     * independent time-weighted average amplitude across any segments covered in
     * that window.
     */
    public void tickPlayback(double deltaSeconds, boolean isPlaying) {
        if (!streamActive.get()) {
            latestAmplitude = 0f;
            return;
        }

        // While paused or when no time has passed, the output is 0 and the queue is not advanced,
        // so playback resumes where it stopped.
        if (!isPlaying || deltaSeconds <= 0.0) {
            latestAmplitude = 0f;
            return;
        }

        double remaining = deltaSeconds;
        double weightedSum = 0.0;
        double weightedTime = 0.0;

        synchronized (lock) {
            // Consumes segments in order until the delta is used up. The 1e-9 tolerance stops
            // floating-point leftovers from pulling in an extra segment.
            while (remaining > 1e-9) {
                if (currentSegmentRemainingSec <= 1e-9) {
                    AmplitudeSegment next = pending.pollFirst();
                    // When the queue runs dry, the remaining time counts as silence. For example,
                    // a 0.05 s delta with only two 0.02 s segments of 0.6 and 0.3 gives (0.012 +
                    // 0.006) / 0.05 = 0.36.
                    if (next == null) {
                        currentSegmentAmplitude = 0f;
                        currentSegmentRemainingSec = 0.0;
                        weightedTime += remaining;
                        remaining = 0.0;
                        break;
                    }
                    currentSegmentAmplitude = next.amplitude();
                    currentSegmentRemainingSec = next.durationSec();
                }

                double step = Math.min(remaining, currentSegmentRemainingSec);
                currentSegmentRemainingSec -= step;
                remaining -= step;
                weightedSum += currentSegmentAmplitude * step;
                weightedTime += step;
            }

            latestAmplitude = weightedTime > 1e-9 ? (float) (weightedSum / weightedTime) : 0f;
        }
    }

    public float getAmplitude() {
        if (!streamActive.get()) return 0f;
        return latestAmplitude;
    }

    public float getAmplitude(int forEntityId) {
        if (!streamActive.get()) return 0f;
        int id = entityId.get();
        // Returns 0 only when both ids are known and differ. A negative id on either side matches
        // any entity.
        if (id >= 0 && forEntityId >= 0 && id != forEntityId) return 0f;
        return latestAmplitude;
    }

    public boolean isStreamActive() {
        return streamActive.get();
    }

    public int speakingEntityId() {
        return entityId.get();
    }

    /**
     * Computes the RMS of little-endian samples, normalizes it to 0–1, gates it, and then
     * compresses it with s/(1+s). For example, an RMS of 3277 normalizes to 0.1, scales to 0.22,
     * and returns about 0.18. An RMS below about 492 returns 0.
     */
    static float calculateAmplitude(byte[] audioBuffer, int offset, int bytesRead) {
        if (bytesRead < 2) return 0f;
        long sum = 0;
        int sampleCount = 0;
        int end = offset + bytesRead;
        for (int i = offset; i + 1 < end; i += 2) {
            short sample = (short) ((audioBuffer[i + 1] << 8) | (audioBuffer[i] & 0xFF));
            // Each square can reach 2^30, so the sum is kept in a long to avoid int overflow
            // across a window.
            sum += (long) sample * sample;
            sampleCount++;
        }
        if (sampleCount == 0) return 0f;
        double rms = Math.sqrt((double) sum / sampleCount);
        double normalized = rms / 32768.0;
        if (normalized < SILENCE_RMS_THRESHOLD) return 0f;
        double scaled = normalized * SENSITIVITY;
        return (float) Math.min(scaled / (1.0 + scaled), 1.0);
    }
}
