package com.lanrafen.smileysugc.profile;

import net.minecraftforge.fml.loading.FMLEnvironment;

import varmite.verity.client.VerityPreviewTexture;
import varmite.verity.entity.verity.rendering.VerityEntityTexture;

/**
 * Applies a VerityProfile's local side effects: the active profile and the hue-derived client textures.
 */
public final class ProfileApplicator {
    private ProfileApplicator() {
    }

    /** Make the given profile current and rebuild hue-derived client textures. */
    public static void apply(VerityProfile profile) {
        if (profile == null) {
            profile = VerityProfile.defaultProfile();
        }
        // Persists before the textures are rebuilt, so the textures always follow the profile that
        // is now current.
        ActiveProfileManager.set(profile);
        refreshClientHueTextures(profile.hue());
    }

    /** Session-only variant used when the selected profile is not the persisted local identity. */
    public static void applyTransient(VerityProfile profile) {
        if (profile == null) {
            profile = VerityProfile.defaultProfile();
        }
        ActiveProfileManager.setTransient(profile);
        refreshClientHueTextures(profile.hue());
    }

    /** Rebuilds client-side hue textures for the current profile. */
    public static void refreshClientHueTextures() {
        refreshClientHueTextures(ActiveProfileManager.get().hue());
    }

    /**
     * Hue is passed through unchanged; profiles built through draft or fromJson already hold a
     * value within 0..360.
     */
    public static void refreshClientHueTextures(int hue) {
        // Returns early on a dedicated server, where the texture classes must not be touched.
        if (!FMLEnvironment.dist.isClient()) {
            return;
        }
        // Texture rebuild failures are swallowed so that selecting a profile never fails because
        // of rendering.
        try {
            VerityEntityTexture.applyHue(hue);
            VerityPreviewTexture.applyHue(hue);
        } catch (Throwable ignored) {
        }
    }
}
