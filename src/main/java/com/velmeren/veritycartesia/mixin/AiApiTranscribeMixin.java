/*
 * Observes each AiAPI.transcribeAudio call after it returns and forwards the raw PCM bytes, their
 * AudioFormat and the transcription result to VoiceCloneCapture.onSttSample. The return value is
 * read but never changed, which is why the injection is not cancellable.
 */
package com.velmeren.veritycartesia.mixin;

import com.velmeren.veritycartesia.voice.VoiceCloneCapture;

import javax.sound.sampled.AudioFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import varmite.verity.entity.llm.AiAPI;

@Mixin(value = AiAPI.class, remap = false)
public class AiApiTranscribeMixin {

    @Inject(method = "transcribeAudio", at = @At("RETURN"), remap = false)
    private static void verityVoice$captureSttAudio(
            byte[] pcmData, AudioFormat format, CallbackInfoReturnable<String> cir) {
        VoiceCloneCapture.onSttSample(pcmData, format, cir.getReturnValue());
    }
}
