// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance {
    private final SoundEvent sound;
    private final SoundSource source;
    private final float volume;
    private final float pitch;

    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch) {
        this.sound = sound;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** A user-interface sound: no position and no category. */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        // The game uses the master source, but here it is null.
        return new SimpleSoundInstance(sound, null, volume, pitch);
    }

    public SoundEvent sound() {
        return sound;
    }

    public SoundSource source() {
        return source;
    }

    @Override
    public String toString() {
        return sound.m_11660_() + " (volume " + volume + ", pitch " + pitch + ")";
    }
}
