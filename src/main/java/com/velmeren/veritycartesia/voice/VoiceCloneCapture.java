/*
 * Gathers trimmed speech and its transcripts on the client until about ten seconds of audio are
 * buffered, then sends it once as WAV through the voice clone channel. The static buffer,
 * transcript list and submitted flag are shared state, set under the class lock. submitted stays
 * true after a send until allowRetry or resetForNewWorld clears it.
 */
package com.velmeren.veritycartesia.voice;

import com.velmeren.veritycartesia.config.CartesiaConfig;
import com.velmeren.veritycartesia.network.VoiceCloneNetwork;
import com.velmeren.veritycartesia.network.VoiceCloneSubmitPayload;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * Collects transcribed speech samples on the client and submits them for voice cloning
 * once enough audio has been gathered.
 */
public final class VoiceCloneCapture {
    private static final int TARGET_SECONDS = 10;
    /**
     * The format is 16000 Hz, 16-bit, mono, signed, little-endian. submitCapture labels all
     * buffered audio with this format, so ten seconds is 320000 bytes.
     */
    private static final AudioFormat CAPTURE_FORMAT = new AudioFormat(16_000.0F, 16, 1, true, false);

    private static final ByteArrayOutputStream PCM_BUFFER = new ByteArrayOutputStream();
    private static final List<String> TRANSCRIPTS = new ArrayList<>();
    private static boolean submitted;

    private VoiceCloneCapture() {}

    /**
     * Called after each STT transcription with the audio format of that sample.
     */
    public static void onSttSample(byte[] pcmData, AudioFormat format, String transcript) {
        if (!CartesiaConfig.isFishActive() || !CartesiaConfig.voiceCloningAllowed()) {
            return;
        }
        if (submitted || pcmData == null || pcmData.length == 0) {
            return;
        }
        if (VoiceCloneClientState.hasClone()) {
            return;
        }
        // Empty transcripts and a lone period are treated as no speech and dropped.
        if (transcript == null || transcript.isBlank() || transcript.trim().equals(".")) {
            return;
        }

        byte[] trimmed = AudioSilenceTrimmer.trimSilence(pcmData, format);
        if (trimmed.length == 0) {
            return;
        }

        synchronized (VoiceCloneCapture.class) {
            // This is checked again under the lock, because another caller may have submitted
            // between the checks above and this point.
            if (submitted || VoiceCloneClientState.hasClone()) {
                return;
            }
            PCM_BUFFER.writeBytes(trimmed);
            TRANSCRIPTS.add(transcript.trim());
        }

        // Duration is measured with the sample's own format over a copy of the whole buffer.
        double seconds = AudioSilenceTrimmer.durationSeconds(PCM_BUFFER.toByteArray(), format);
        if (seconds >= TARGET_SECONDS) {
            submitCapture();
        }
    }

    private static void submitCapture() {
        // With no player here, nothing is sent and submitted stays false, so the next accepted
        // sample tries again.
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        byte[] pcm;
        List<String> texts;
        synchronized (VoiceCloneCapture.class) {
            if (submitted) {
                return;
            }
            // The flag is set before sending so that a concurrent caller returns early. The buffer
            // is kept, so a retry resends all earlier audio plus anything added since.
            submitted = true;
            pcm = PCM_BUFFER.toByteArray();
            texts = List.copyOf(TRANSCRIPTS);
        }

        try {
            byte[] wav = AudioSilenceTrimmer.pcmToWav(pcm, CAPTURE_FORMAT);
            VoiceCloneNetwork.CHANNEL.sendToServer(new VoiceCloneSubmitPayload(wav, texts));
        } catch (Exception e) {
            // Clearing the flag lets the next sample start another attempt.
            submitted = false;
            System.err.println("[Nova's Better Voice] Failed to submit voice clone audio.");
            e.printStackTrace();
        }
    }

    public static void resetForNewWorld() {
        synchronized (VoiceCloneCapture.class) {
            PCM_BUFFER.reset();
            TRANSCRIPTS.clear();
            submitted = false;
        }
        VoiceCloneClientState.clear();
    }

    public static void allowRetry() {
        synchronized (VoiceCloneCapture.class) {
            submitted = false;
        }
    }
}
