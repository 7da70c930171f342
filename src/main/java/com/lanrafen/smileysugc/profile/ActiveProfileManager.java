package com.lanrafen.smileysugc.profile;

import com.lanrafen.smileysugc.config.SmileysUgcConfig;
import com.lanrafen.veritysuite.config.SuiteConfig;

/** Holds the mod-level active profile. */
public final class ActiveProfileManager {
    /**
     * Starts as the default profile, so get() never returns null even before loadFromConfig runs.
     */
    private static VerityProfile active = VerityProfile.defaultProfile();

    private ActiveProfileManager() {
    }

    public static VerityProfile get() {
        return active;
    }

    /** Persist this profile as the selected local identity and voice. */
    public static void set(VerityProfile profile) {
        active = profile == null ? VerityProfile.defaultProfile() : profile;
        // A null id is stored as an empty string, because the config values hold strings and the
        // comparison above needs a non-null value.
        String id = active.id() != null ? active.id() : "";
        String json = active.toJson();
        // Sync VeritySuite's shared active profile; its config is only saved when something changed.
        try {
            // Computed before the sets below; comparing afterwards would always report no change
            // and the suite config would never be saved.
            boolean changed = !id.equals(SuiteConfig.LOCAL_PROFILE_ID.get())
                    || !json.equals(SuiteConfig.LOCAL_PROFILE_JSON.get());
            SuiteConfig.LOCAL_PROFILE_ID.set(id);
            SuiteConfig.LOCAL_PROFILE_JSON.set(json);
            if (changed) {
                SuiteConfig.CLIENT_SPEC.save();
            }
        } catch (Throwable ignored) {
        }
        // A separate try, so a failure in the suite config still lets this mod's own copy be
        // written.
        try {
            // Also keep this mod's own copy of the profile.
            SmileysUgcConfig.ACTIVE_PROFILE_ID.set(id);
            SmileysUgcConfig.ACTIVE_PROFILE_JSON.set(json);
            SmileysUgcConfig.SPEC.save();
        } catch (Throwable ignored) {
        }
    }

    /** Session-only profile selection: applies immediately without overwriting the saved local settings. */
    public static void setTransient(VerityProfile profile) {
        active = profile == null ? VerityProfile.defaultProfile() : profile;
    }

    /** Loads the active profile from VeritySuite's config, falling back to the default profile. */
    public static void loadFromConfig() {
        String json = null;
        try {
            String suiteJson = SuiteConfig.LOCAL_PROFILE_JSON.get();
            if (suiteJson != null && !suiteJson.isBlank()) {
                json = suiteJson;
            }
        } catch (Throwable ignored) {
        }
        // Covers both a missing suite value and a failed read; either way the default profile is
        // used.
        if (json == null || json.isBlank()) {
            active = VerityProfile.defaultProfile();
            return;
        }
        // A malformed or non-object JSON string falls back to the default profile as well.
        try {
            active = VerityProfile.fromJson(json);
        } catch (Throwable ignored) {
            active = VerityProfile.defaultProfile();
        }
    }

    static void resetForTests() {
        active = VerityProfile.defaultProfile();
    }
}
