// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * Keeps the sounds that are playing; no audio device is driven. A sound event plays only when its
 * namespace's sounds.json names it and a listed sounds/*.ogg file exists, as the game requires.
 */
public class SoundManager {
    private final List<SimpleSoundInstance> playing = new CopyOnWriteArrayList<>();

    /** Set by a launcher to show each sound played. */
    public static volatile java.util.function.Consumer<SimpleSoundInstance> listener;

    public void m_120367_(SimpleSoundInstance sound) {
        if (!defined(sound.sound().m_11660_())) {
            LogUtils.getLogger().warn("Unable to play unknown soundEvent: {}", sound.sound().m_11660_());
            return;
        }
        // Sounds never end here and only stopping removes them, while the game drops finished
        // ones.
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

    private static boolean defined(ResourceLocation id) {
        var resources = Minecraft.m_91087_().m_91098_();
        // Only the topmost sounds.json counts, while the game merges every pack's.
        var definitions = resources.m_213713_(new ResourceLocation(id.m_135827_(), "sounds.json"));
        if (definitions.isEmpty()) return false;
        try (Reader in = new InputStreamReader(definitions.get().m_215507_(), StandardCharsets.UTF_8)) {
            JsonObject event = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject(id.m_135815_());
            if (event == null || event.getAsJsonArray("sounds") == null) return false;
            for (JsonElement entry : event.getAsJsonArray("sounds")) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("name").getAsString() : entry.getAsString();
                ResourceLocation file = ResourceLocation.parse(name);
                Optional<?> sound = resources.m_213713_(new ResourceLocation(file.m_135827_(), "sounds/" + file.m_135815_() + ".ogg"));
                if (sound.isPresent()) return true;
            }
            return false;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
