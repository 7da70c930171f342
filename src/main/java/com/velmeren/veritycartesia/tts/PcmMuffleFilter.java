/*
 * Muffles 16-bit signed PCM by passing each channel through two cascaded one-pole low-pass stages
 * and then scaling the result. It returns a filtered copy that starts at index 0 and holds only
 * the whole frames of the chunk. Filter state carries over between calls, so consecutive chunks
 * join without a jump. That state is cleared when a call arrives with muffling off after a muffled
 * call, or when reset is called. Input that is null, empty, unmuffled, not 16-bit signed PCM, or
 * shorter than one frame is returned unchanged as the original array.
 */
package com.velmeren.veritycartesia.tts;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

/**
 * Streaming two-stage low-pass filter for 16-bit signed PCM (any channel count,
 * either byte order).
 */
public final class PcmMuffleFilter {
    private static final double CUTOFF_HZ = 1150.0;
    private static final float GAIN = 0.70f;

    /**
     * Holds one smoothed value per channel. Both arrays are replaced, and so start from zero,
     * whenever the channel count differs from the last muffled call.
     */
    private float[] stageOne = new float[0];
    private float[] stageTwo = new float[0];
    private boolean previousMuffled;

    public byte[] process(byte[] input, int offset, int length, AudioFormat format, boolean muffled) {
        if (input == null || length <= 0 || !muffled) {
            if (previousMuffled) {
                reset();
            }
            previousMuffled = false;
            return input;
        }
        if (format == null || format.getSampleSizeInBits() != 16
            || format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
            return input;
        }

        int channels = Math.max(1, format.getChannels());
        // Each frame is at least two bytes per channel, and each sample is read from the first two
        // bytes of its channel slot; stereo gives 4.
        int frameSize = Math.max(2 * channels, format.getFrameSize());
        // Drops a trailing partial frame, so a length of 10 with 4-byte frames leaves 8 usable
        // bytes.
        int usable = length - (length % frameSize);
        if (usable <= 0) {
            return input;
        }

        if (this.stageOne.length != channels) {
            this.stageOne = new float[channels];
            this.stageTwo = new float[channels];
        }

        byte[] buffer = Arrays.copyOfRange(input, offset, offset + usable);
        double sampleRate = Math.max(1.0, format.getSampleRate());
        // This is the one-pole coefficient for the cutoff. At 24000 Hz, 2π·1150/24000 ≈ 0.301 and
        // exp(-0.301) ≈ 0.740, so alpha ≈ 0.260.
        float alpha = (float) (1.0 - Math.exp(-2.0 * Math.PI * CUTOFF_HZ / sampleRate));
        boolean bigEndian = format.isBigEndian();

        for (int frame = 0; frame < usable; frame += frameSize) {
            for (int ch = 0; ch < channels; ch++) {
                int bytePos = frame + ch * 2;
                int lo = buffer[bytePos] & 0xFF;
                int hi = buffer[bytePos + 1] & 0xFF;
                int sample = bigEndian ? (short) ((lo << 8) | hi) : (short) ((hi << 8) | lo);
                float x = sample / 32768f;
                // Each stage moves alpha of the way toward its input, and the second stage smooths
                // the first stage's output, which steepens the roll-off.
                this.stageOne[ch] += alpha * (x - this.stageOne[ch]);
                this.stageTwo[ch] += alpha * (this.stageOne[ch] - this.stageTwo[ch]);
                float filtered = this.stageTwo[ch] * GAIN;
                // Clamping keeps the rescaled value inside the signed 16-bit range before it is
                // split into bytes.
                int out = Math.max(-32768, Math.min(32767, Math.round(filtered * 32767f)));
                if (bigEndian) {
                    buffer[bytePos] = (byte) (out >> 8);
                    buffer[bytePos + 1] = (byte) out;
                } else {
                    buffer[bytePos] = (byte) out;
                    buffer[bytePos + 1] = (byte) (out >> 8);
                }
            }
        }

        this.previousMuffled = true;
        return buffer;
    }

    public void reset() {
        Arrays.fill(this.stageOne, 0f);
        Arrays.fill(this.stageTwo, 0f);
        this.previousMuffled = false;
    }
}
