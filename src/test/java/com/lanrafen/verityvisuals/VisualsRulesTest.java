/*
 * Unit rules for the client visuals, built on stub client objects. HueTextureCache makes and
 * caches hue-shifted copies of a texture. SpeechFaceState turns the sound SpeechAmplitudeTracker
 * plays into a talking face for one Verity, with a tolerance for pauses. EntityVisualState eases a
 * Verity's look toward the player. The speech and look tests step time by hand, so their loop
 * counts are durations.
 */
package com.lanrafen.verityvisuals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanrafen.verityvisuals.client.EntityVisualState;
import com.lanrafen.verityvisuals.client.SpeechFaceState;
import com.lanrafen.verityvisuals.render.HueTextureCache;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import com.velmeren.veritycartesia.tts.SpeechAmplitudeTracker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;

import varmite.verity.entity.verity.VerityEntity;

class VisualsRulesTest {
    @TempDir
    Path game;

    @Test
    void hueReplacesTheHueOfSaturatedPixelsKeepingAlphaOncePerTextureAndHue() {
        // The client is built first because the texture manager the test registers into comes from
        // it.
        new Minecraft(game.toFile(), new User("Dev"), location -> Optional.empty());
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        ResourceLocation base = new ResourceLocation("test", "textures/base.png");
        // A 2×1 texture: pixel 0 has alpha 0x80 and all its colour in the low byte, and pixel 1 is
        // an opaque grey.
        NativeImage pixels = new NativeImage(2, 1, true);
        pixels.m_84988_(0, 0, 0x800000FF);
        pixels.m_84988_(1, 0, 0xFF808080);
        textures.m_118495_(base, new DynamicTexture(pixels));

        // Hue 0 returns the base location itself. Hue 120 gives a new location, and asking again
        // returns that very object.
        assertSame(base, HueTextureCache.resolve(base, 0));
        ResourceLocation green = HueTextureCache.resolve(base, 120);
        assertNotEquals(base, green);
        assertSame(green, HueTextureCache.resolve(base, 120));
        NativeImage shifted = ((DynamicTexture) textures.m_118506_(green)).m_117991_();
        // The coloured pixel's value moves from the low byte to the middle byte, and its 0x80
        // alpha is kept.
        assertEquals(0x8000FF00, shifted.m_84985_(0, 0));
        assertEquals(0xFF808080, shifted.m_84985_(1, 0), "grey has no hue to replace");

        ResourceLocation missing = new ResourceLocation("test", "textures/missing.png");
        // A location with no registered texture comes back unchanged.
        assertSame(missing, HueTextureCache.resolve(missing, 120), "a texture that can't be read is drawn as it is");
    }

    @Test
    void talkingFaceNeedsHeardSpeechOfThatVerityAndOutlastsPausesUnderAThirdOfASecond() {
        ClientLevel level = new ClientLevel();
        VerityEntity speaker = verity(level, 0);
        VerityEntity other = verity(level, 0);
        SpeechAmplitudeTracker tracker = SpeechAmplitudeTracker.get();

        // The talking face applies only to the id given to onStreamStart, so 'other' never shows
        // it.
        tracker.onStreamStart(speaker.m_19879_());
        SpeechFaceState.tick();
        assertFalse(SpeechFaceState.showTalkingFace(speaker), "nothing heard yet");
        // One loud chunk of 0.05 s is enough to show the face.
        play(tracker, loud());
        assertTrue(SpeechFaceState.showTalkingFace(speaker));
        assertFalse(SpeechFaceState.showTalkingFace(other));
        // Five silent ticks are 0.25 s. One more tick makes 0.30 s and the face drops, so the
        // limit lies between the two.
        for (int tick = 0; tick < 5; tick++) play(tracker, null);
        assertTrue(SpeechFaceState.showTalkingFace(speaker), "0.25 s of silence is a pause");
        play(tracker, null);
        assertFalse(SpeechFaceState.showTalkingFace(speaker), "0.30 s of silence falls back");
        play(tracker, loud());
        assertTrue(SpeechFaceState.showTalkingFace(speaker));
        // Ending the stream drops the face on the next tick, with no pause grace.
        tracker.onStreamEnd();
        SpeechFaceState.tick();
        assertFalse(SpeechFaceState.showTalkingFace(speaker));
    }

    @Test
    void lookEasesTheShortWayRoundUnlessPlacedFacingThePlayerThenItSnaps() {
        ClientLevel level = new ClientLevel();
        LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Dev"), null);
        // Yaw -170 from the origin, across the -180/180 seam from a body yaw of 160.
        double angle = Math.toRadians(-170 + 90);
        // -170 + 90 = -80°, so the player stands 3 blocks away at about (0.52, 0, -2.95).
        player.m_6034_(3 * Math.cos(angle), 0, 3 * Math.sin(angle));
        level.m_7967_(player);

        VerityEntity turning = verity(level, 160);
        EntityVisualState state = EntityVisualState.get(turning);
        state.tick(turning);
        // After one tick the look has only eased, rising from 160 toward 180 rather than turning
        // down through 0.
        assertTrue(state.lookYaw > 160 && state.lookYaw < 170, "turns up through 180: " + state.lookYaw);
        for (int tick = 0; tick < 200; tick++) state.tick(turning);
        // The raw lookYaw passes 180 on the way, so it goes through Mth.m_14177_ before it is
        // compared with -170.
        assertEquals(-170, Mth.m_14177_(state.lookYaw), 0.5);

        // A Verity placed at -165, already close to facing the player, snaps on its first tick,
        // and its previous yaw matches so nothing is eased.
        VerityEntity facing = verity(level, -165);
        EntityVisualState snapped = EntityVisualState.get(facing);
        snapped.tick(facing);
        assertEquals(-170, snapped.lookYaw, 0.5);
        assertEquals(snapped.lookYaw, snapped.prevLookYaw);
    }

    private static VerityEntity verity(ClientLevel level, float yaw) {
        // Adds a Verity to the level with the given yaw, the body yaw the look test starts from.
        VerityEntity verity = new VerityEntity(new EntityType<>(VerityEntity::new), level);
        verity.m_146922_(yaw);
        level.m_7967_(verity);
        return verity;
    }

    /** One client tick: plays what was given, if anything, for 0.05 s. */
    private static void play(SpeechAmplitudeTracker tracker, byte[] pcm) {
        // The chunk is queued at 44100 Hz. Each call then advances playback by 0.05 s and updates
        // the face state.
        if (pcm != null) tracker.enqueueChunk(pcm, 44100);
        tracker.tickPlayback(0.05, true);
        SpeechFaceState.tick();
    }

    /** 0.05 s of a loud square wave, 16-bit little-endian. */
    private static byte[] loud() {
        // 0.05 s at 44100 Hz is 2205 samples of two bytes each.
        byte[] pcm = new byte[2205 * 2];
        for (int i = 0; i < 2205; i++) {
            // The sign flips every 50 samples, and the low byte of each sample is stored first.
            short sample = (short) ((i / 50) % 2 == 0 ? 16000 : -16000);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}
