// Stand-in for the game's input: console verbs for push-to-talk into the host's speech path
// (`mic <wav>`).
package stubs.launcher.game;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import varmite.verity.entity.llm.AiAPI;

final class VoiceVerbs {
    private VoiceVerbs() {}

    static void register(Map<String, Game.Verb> verbs) {
        verbs.put("mic", VoiceVerbs::mic);
    }

    /** The player holds push-to-talk over the recording: the host transcribes it and sends the transcript as the player's chat. */
    private static void mic(Game game, String wav) {
        byte[] pcm;
        AudioInputStream audio;
        try {
            // Audio comes from a WAV file rather than the microphone, and its format is passed on
            // unchanged.
            audio = AudioSystem.getAudioInputStream(new File(wav));
            pcm = audio.readAllBytes();
        } catch (IOException | UnsupportedAudioFileException e) {
            throw new IllegalArgumentException("Can't read " + wav + ": " + e.getMessage(), e);
        }
        String transcript = AiAPI.transcribeAudio(pcm, audio.getFormat());
        Game.out().println("[mic] " + (transcript.isBlank() ? "(nothing heard)" : transcript));
        if (!transcript.isBlank()) game.clientChat(transcript);
    }
}
