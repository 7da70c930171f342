/*
 * Asynchronous contract for fetching profiles, publishing them and recording activations; each
 * call returns a future instead of blocking.
 */
package com.lanrafen.smileysugc.api;

import com.lanrafen.smileysugc.profile.VerityProfile;

import java.util.concurrent.CompletableFuture;

public interface UgcApiClient {
    CompletableFuture<VerityProfile> fetchProfile(String id);

    CompletableFuture<VerityProfile> publish(VerityProfile draft, String minecraftUsername);

    CompletableFuture<Void> recordActivation(String id);
}
