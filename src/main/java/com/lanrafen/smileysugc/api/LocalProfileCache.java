/*
 * Keeps a JSON copy of each profile on disk, one file per ID under smileys_ugc/profiles in the
 * game directory, so lookups can fall back to it when offline. Saving and loading both build the
 * file name from the ID by replacing every character other than a letter, digit, hyphen or
 * underscore with an underscore. Disk errors are not thrown to callers: saving logs to stderr and
 * loading returns null.
 */
package com.lanrafen.smileysugc.api;

import com.lanrafen.smileysugc.profile.VerityProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

public final class LocalProfileCache {
    private static final String DIR_NAME = "smileys_ugc";

    private LocalProfileCache() {
    }

    public static void saveProfile(VerityProfile profile) {
        // A profile without a usable id is skipped silently, since no file name can be built for
        // it.
        if (profile == null || profile.id() == null || profile.id().isBlank()) {
            return;
        }
        try {
            Path path = profilesDir().resolve(safeFileName(profile.id()) + ".json");
            // The profiles directory is created on first save, and an existing file for the same
            // name is overwritten.
            Files.createDirectories(path.getParent());
            Files.writeString(path, profile.toJson(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("[Smiley's UGC] Could not cache profile: " + e.getMessage());
        }
    }

    public static VerityProfile loadProfile(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        try {
            Path path = profilesDir().resolve(safeFileName(id) + ".json");
            if (!Files.exists(path)) {
                return null;
            }
            VerityProfile profile = VerityProfile.fromJson(Files.readString(path, StandardCharsets.UTF_8));
            // Distinct IDs can share one file, so a file holding another ID's profile is a miss.
            return id.equals(profile.id()) ? profile : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static Path baseDir() {
        // On a client distribution the directory is taken from the running Minecraft instance;
        // otherwise FML's game directory is used.
        if (FMLEnvironment.dist.isClient()) {
            return Minecraft.m_91087_().f_91069_.toPath().resolve(DIR_NAME);
        }
        return FMLPaths.GAMEDIR.get().resolve(DIR_NAME);
    }

    private static Path profilesDir() {
        return baseDir().resolve("profiles");
    }

    private static String safeFileName(String id) {
        // For example 'AB.C 1' becomes 'AB_C_1'. Case is kept, so IDs that differ only in case get
        // different files.
        return id.replaceAll("[^A-Za-z0-9\\-_]", "_");
    }
}
