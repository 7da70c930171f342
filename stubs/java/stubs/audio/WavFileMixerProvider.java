// Stand-in for an audio output device: the Java Sound provider of the one WAV file mixer, so
// AudioSystem.getLine hands out its lines on a machine without a sound card.
package stubs.audio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class WavFileMixerProvider extends MixerProvider {
    private static final WavFileMixer MIXER = new WavFileMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { WavFileMixer.INFO };
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(WavFileMixer.INFO)) return MIXER;
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }
}
