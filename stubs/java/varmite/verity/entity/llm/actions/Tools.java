// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.entity.llm.actions;

import java.util.Locale;

import dev.langchain4j.agent.tool.Tool;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.registries.ForgeRegistries;

import varmite.verity.entity.VerityState;
import varmite.verity.entity.llm.LLMUtility;
import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.environment.sounds.ModSounds;
import varmite.verity.event.ModEvents;
import varmite.verity.event.WorldSpawnData;

/** What the model may do in the world, for the player it talks to. */
public class Tools {
    private static final String NO_VERITY = "There is no Verity in this world.";

    public ServerPlayer player;

    public Tools(ServerPlayer player) {
        this.player = player;
    }

    @Tool("Returns the current karma, 0 to 20")
    public float get_kerma() {
        return WorldSpawnData.get(player.m_284548_()).verityKarma;
    }

    @Tool("Sets the karma to a value from 0 to 20")
    public String change_karma(int value) {
        ModEvents.setAndSyncKarma(player, value);
        return "Karma is now " + get_kerma();
    }

    @Tool("Raises the karma by one")
    public String increase_karma() {
        ModEvents.updateAndSyncKarma(player, 1.0F);
        return "Karma is now " + get_kerma();
    }

    @Tool("Lowers the karma by one")
    public String decrease_karma() {
        ModEvents.updateAndSyncKarma(player, -1.0F);
        return "Karma is now " + get_kerma();
    }

    @Tool("Drops a number of items of the given id, such as minecraft:apple")
    public String drop_item(String itemId, int count) {
        return LLMUtility.drop_item(player, itemId, count);
    }

    @Tool("Changes Verity's face to one of the allowed expressions")
    public String change_expression(String expression) {
        VerityEntity verity = VerityState.verityEntity;
        if (verity == null) return NO_VERITY;
        verity.setVariant(expression);
        return "Expression is now " + expression;
    }

    @Tool("Returns how far the player is from Verity, in blocks")
    public String get_distance() {
        VerityEntity verity = VerityState.verityEntity;
        if (verity == null) return NO_VERITY;
        return String.format(Locale.ROOT, "%.1f blocks", Math.sqrt(verity.m_20280_(player)));
    }

    @Tool("Plays a sound by id, such as minecraft:entity.cat.ambient")
    public String play_sound(String soundId) {
        VerityEntity verity = VerityState.verityEntity;
        if (verity == null) return NO_VERITY;
        SoundEvent sound;
        try {
            sound = ForgeRegistries.SOUND_EVENTS.getValue(ResourceLocation.parse(soundId));
        } catch (IllegalArgumentException invalidId) {
            sound = null;
        }
        if (sound == null) return "Error: there is no sound named '" + soundId + "'.";
        return playAt(verity, sound, soundId);
    }

    @Tool("Plays Verity's favorite song")
    public String play_favorite_song() {
        VerityEntity verity = VerityState.verityEntity;
        if (verity == null) return NO_VERITY;
        return playAt(verity, ModSounds.FAVORITE_SONG.get(), "favorite song");
    }

    @Tool("Moves Verity next to the player")
    public String teleport_to_player() {
        VerityEntity verity = VerityState.verityEntity;
        if (verity == null) return NO_VERITY;
        verity.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        VerityState.verityEntity = verity;
        return "Teleported to " + player.m_36316_().getName();
    }

    private static String playAt(VerityEntity verity, SoundEvent sound, String name) {
        if (!(verity.m_9236_() instanceof ServerLevel level)) return NO_VERITY;
        level.m_5594_(null, verity.m_20183_(), sound, SoundSource.NEUTRAL, 1.0F, 1.0F);
        return "Playing " + name;
    }
}
