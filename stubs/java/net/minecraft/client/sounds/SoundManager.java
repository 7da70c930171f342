// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.client.sounds;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/** Keeps the sounds that are playing; no audio device is driven. */
public class SoundManager {
    private final List<SimpleSoundInstance> playing = new CopyOnWriteArrayList<>();

    /** Set by a launcher to show each sound played. */
    public static volatile java.util.function.Consumer<SimpleSoundInstance> listener;

    public void m_120367_(SimpleSoundInstance sound) {
        playing.add(sound);
        java.util.function.Consumer<SimpleSoundInstance> shown = listener;
        if (shown != null) shown.accept(sound);
    }

    /** A null id stops every sound of the source; a null source matches any source. */
    public void m_120386_(ResourceLocation id, SoundSource source) {
        playing.removeIf(sound -> (id == null || id.equals(sound.sound().m_11660_()))
                && (source == null || source == sound.source()));
    }

    public List<SimpleSoundInstance> playing() {
        return playing;
    }
}
