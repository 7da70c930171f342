/*
 * Manages each player's Verity profile on the server. At login it decides whether to grant a
 * profile, fetch one or prompt for one, it fetches profiles by ID over HTTP, and it keeps Verity
 * items and entities tagged with the profile held in the player's PlayerVerityRecord. Login and
 * submit both lead to acceptProfile, which saves the record through SuiteWorldData and then calls
 * grantItem and applyToNearbyEntities. The record's placed flag is kept by markPlaced and
 * markPickedUp, and grantItem reads it before it creates any item. Remote lookups finish off the
 * server thread and hand their results back through execute before they touch a record.
 */
package com.lanrafen.veritysuite.server;

import com.google.gson.JsonParser;
import com.lanrafen.smileysugc.profile.VerityProfile;
import com.lanrafen.veritysuite.api.SuiteVerityAccess;
import com.lanrafen.veritysuite.config.SuiteConfig;
import com.lanrafen.veritysuite.network.ProfilePromptPayload;
import com.lanrafen.veritysuite.network.ProfileSyncPayload;
import com.lanrafen.veritysuite.network.SuiteNetwork;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;

import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.entity.veritybox.BoxEntity;
import varmite.verity.environment.items.ModItems;

public final class ProfileService {
    /**
     * Accepts 2 to 64 characters from A-Z, 0-9, underscore and hyphen, and the first must be a
     * letter or digit. Input is always normalized before matching, so " vfa-629" becomes "VFA-629"
     * and passes, while "A" or "-AB" fails.
     */
    private static final Pattern ID = Pattern.compile("[A-Z0-9][A-Z0-9_-]{1,63}");
    /**
     * One client is shared by every lookup, and it allows 10 seconds to connect; each request in
     * fetchProfile sets its own 20-second timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private ProfileService() {
    }

    /**
     * Maps null to an empty string, which the ID pattern rejects, so callers never need a separate
     * null check before validating.
     */
    public static String normalizeId(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    public static boolean isValidId(String value) {
        return ID.matcher(normalizeId(value)).matches();
    }

    /**
     * A null reason is replaced by the default text, and the first payload field is always sent as
     * an empty string.
     */
    public static void prompt(ServerPlayer player, String reason) {
        SuiteNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ProfilePromptPayload("", reason == null ? "Enter your Verity ID." : reason));
    }

    /**
     * The record is marked seen and saved on every login, before the code branches on the session
     * mode.
     */
    public static void onLogin(ServerPlayer player) {
        SuiteWorldData data = SuiteWorldData.get(player.m_284548_());
        PlayerVerityRecord record = data.record(player.m_20148_());
        record.markSeen();
        data.dirty();

        // Private sessions get their own path, which may clear a leftover server profile or load
        // the local config profile.
        if (!isMultiplayerServer(player.f_8924_)) {
            onSingleplayerLogin(player, data, record);
            return;
        }

        // When a profile is not required, a valid profile is still granted and applied, but
        // players without one are never prompted.
        if (!SuiteConfig.SERVER_REQUIRE_PROFILE.get()) {
            if (record.hasValidProfile()) {
                grantItem(player, record);
                applyToNearbyEntities(player, record);
            }
            return;
        }

        if (record.hasValidProfile()) {
            grantItem(player, record);
            applyToNearbyEntities(player, record);
        } else if (!record.joinPromptSent()) {
            record.markJoinPromptSent();
            data.dirty();
            prompt(player, "This server needs a Verity ID for your personal Verity.");
        }
    }

    /**
     * Handles login for a private session and tries three sources in order: an existing valid
     * record, then the local profile JSON from config, then a fetch by the local configured ID.
     */
    private static void onSingleplayerLogin(ServerPlayer player, SuiteWorldData data, PlayerVerityRecord record) {
        // This runs first, so a profile it resets is already cleared from the record before
        // hasValidProfile is checked below.
        clearLegacyServerProfileIfPresent(player, data, record);

        if (record.hasValidProfile()) {
            grantItem(player, record);
            applyToNearbyEntities(player, record);
            return;
        }

        // Owned Verity items carried in without a profile in this world are removed before the local profile applies.
        clearRemoteProfileItems(player);

        String localJson = SuiteConfig.LOCAL_PROFILE_JSON.get();
        String localId = normalizeId(SuiteConfig.LOCAL_PROFILE_ID.get());

        // If the JSON has no ID, the configured local ID fills it in, provided that ID is valid. A
        // profile that still has no ID, or JSON that fails to parse, falls through to the ID
        // fetch. When the JSON parses without an ID and the local ID is invalid, nothing is
        // granted or fetched.
        if (localJson != null && !localJson.isBlank()) {
            try {
                VerityProfile profile = VerityProfile.fromJson(localJson);
                if ((profile.id() == null || profile.id().isBlank()) && isValidId(localId)) {
                    profile = profile.withId(localId);
                }
                if (profile.id() != null && !profile.id().isBlank()) {
                    acceptProfile(player, data, record, profile.withId(normalizeId(profile.id())));
                    return;
                }
            } catch (RuntimeException ignored) {
                // Fall through to ID based fetch/prompt behavior below.
            }
        }

        // The fetch finishes asynchronously through submit, so the profile may arrive after login
        // has returned.
        if (isValidId(localId)) {
            submit(player, localId);
        }
    }


    /**
     * Removes every Verity item that carries any owner UUID, including other players' UUIDs, from
     * the main inventory, the offhand and the ender chest. Unowned Verity items are left in place.
     */
    private static void clearRemoteProfileItems(ServerPlayer player) {
        if (player == null) {
            return;
        }
        boolean changed = false;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (SuiteTags.isSuiteItem(stack) && SuiteTags.owner(stack) != null) {
                stack.m_41764_(0);
                changed = true;
            }
        }
        ItemStack offhand = player.m_21206_();
        if (SuiteTags.isSuiteItem(offhand) && SuiteTags.owner(offhand) != null) {
            offhand.m_41764_(0);
            changed = true;
        }
        // Ender chest slots are replaced with ItemStack.f_41583_ rather than changed in place, and
        // the main inventory is only marked changed when at least one stack matched.
        PlayerEnderChestContainer enderChest = player.m_36327_();
        for (int slot = 0; slot < enderChest.m_6643_(); slot++) {
            ItemStack stack = enderChest.m_8020_(slot);
            if (SuiteTags.isSuiteItem(stack) && SuiteTags.owner(stack) != null) {
                enderChest.m_6836_(slot, ItemStack.f_41583_);
                changed = true;
            }
        }
        if (changed) {
            player.m_150109_().m_6596_();
        }
    }

    /**
     * Resets a record that matches the server profile settings still present in config. It does
     * nothing when the record has no valid profile, when local JSON is configured, or when neither
     * an active ID nor active JSON is set.
     */
    private static void clearLegacyServerProfileIfPresent(ServerPlayer player, SuiteWorldData data, PlayerVerityRecord record) {
        if (record == null || !record.hasValidProfile()) {
            return;
        }
        try {
            String localJson = SuiteConfig.LOCAL_PROFILE_JSON.get();
            if (localJson != null && !localJson.isBlank()) {
                return;
            }
            String activeId = normalizeId(SuiteConfig.ACTIVE_PROFILE_ID.get());
            String activeJson = SuiteConfig.ACTIVE_PROFILE_JSON.get();
            if (activeId.isBlank() && (activeJson == null || activeJson.isBlank())) {
                return;
            }
            // When only the active JSON is set, its ID is parsed from that JSON; any failure here
            // is swallowed by the catch below.
            if (activeId.isBlank() && activeJson != null && !activeJson.isBlank()) {
                activeId = normalizeId(VerityProfile.fromJson(activeJson).id());
            }
            // Both IDs are normalized before comparing, so "vfa-629" in config matches a stored
            // "VFA-629".
            if (!activeId.isBlank() && activeId.equals(normalizeId(record.profileId()))) {
                resetProfile(player);
                player.m_213846_(Component.m_237113_("Cleared a server Verity profile from this private world."));
            }
        } catch (Throwable ignored) {
            // A failed legacy-config migration must never prevent player login.
        }
    }

    public static boolean isMultiplayerServer(MinecraftServer server) {
        return ServerSessionMode.isMultiplayer(server);
    }

    /**
     * Reacts when a running private session turns multiplayer by discarding box entities in every
     * level and then applying the multiplayer login rules to players already online.
     */
    public static void onSessionBecameMultiplayer(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Box entities from the private session are discarded once the world is shared.
        for (ServerLevel level : server.m_129785_()) {
            level.m_8583_().forEach(entity -> {
                if (entity instanceof BoxEntity box) box.m_146870_();
            });
        }
        // Re-running onLogin for each listed player applies the profile requirement and the join
        // prompt as if that player had just joined.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            onLogin(player);
        }
    }

    /**
     * Validates and normalizes the ID, reuses a matching cached profile without a network call,
     * and otherwise fetches the profile and accepts it only when the returned ID matches.
     */
    public static void submit(ServerPlayer player, String suppliedId) {
        String id = normalizeId(suppliedId);
        if (!isValidId(id)) {
            player.m_213846_(Component.m_237113_("Invalid Verity ID. Use a code such as VFA-629."));
            prompt(player, "That ID format is invalid. Try again.");
            return;
        }

        SuiteWorldData data = SuiteWorldData.get(player.m_284548_());
        PlayerVerityRecord record = data.record(player.m_20148_());
        // The grant is still queued with execute, so this fast path runs on the server the same
        // way the asynchronous path does.
        if (record.hasValidProfile() && id.equalsIgnoreCase(record.profileId())) {
            player.f_8924_.execute(() -> grantItem(player, record));
            return;
        }

        // The record and data are captured before the request, and the callback is queued back
        // onto the server with execute before it changes them. On a failure the cached profile is
        // restored only if it has the same ID.
        fetchProfile(id).whenComplete((fetched, error) -> player.f_8924_.execute(() -> {
            VerityProfile profile = fetched;
            if (error != null || profile == null) {
                if (record.hasValidProfile() && id.equalsIgnoreCase(record.profileId())) {
                    grantItem(player, record);
                    player.m_213846_(Component.m_237113_("UGC is temporarily unavailable; your cached Verity profile was restored."));
                } else {
                    player.m_213846_(Component.m_237113_("Could not validate that Verity ID. Check it and try again."));
                    prompt(player, "The profile lookup failed; please try again.");
                }
                return;
            }
            // A response with a blank ID is given the requested ID, so it passes the match check
            // below.
            if (profile.id() == null || profile.id().isBlank()) {
                profile = profile.withId(id);
            }
            // The comparison ignores case, and the accepted profile is then stored under the
            // normalized requested ID.
            if (!id.equalsIgnoreCase(profile.id())) {
                player.m_213846_(Component.m_237113_("The UGC server returned a different profile ID."));
                prompt(player, "That profile could not be matched to your ID.");
                return;
            }
            acceptProfile(player, data, record, profile.withId(id));
            player.m_213846_(Component.m_237113_("Your Verity profile " + id + " is ready."));
        }));
    }

    /**
     * Stores the profile, makes sure a nonce exists, and saves before granting, so the item and
     * the entities are tagged with the saved state.
     */
    private static void acceptProfile(ServerPlayer player, SuiteWorldData data, PlayerVerityRecord record, VerityProfile profile) {
        record.setProfile(profile);
        record.ensureNonce();
        record.markSeen();
        data.dirty();
        grantItem(player, record);
        applyToNearbyEntities(player, record);
    }

    /**
     * Null arguments return quietly; otherwise the player's record is looked up and passed to
     * acceptProfile.
     */
    public static void acceptLocalProfile(ServerPlayer player, VerityProfile profile) {
        if (player == null || profile == null) return;
        SuiteWorldData data = SuiteWorldData.get(player.m_284548_());
        acceptProfile(player, data, data.record(player.m_20148_()), profile);
    }

    /**
     * Builds the request URL from the configured base, or a built-in default when the setting is
     * blank. A base URI that fails to parse yields an already failed future instead of throwing to
     * the caller.
     */
    private static CompletableFuture<VerityProfile> fetchProfile(String id) {
        String base = SuiteConfig.SERVER_UGC_API_BASE_URL.get();
        if (base == null || base.isBlank()) base = "https://ugc-profiles.example";
        base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(base + "/api/profiles/" + id))
                    .timeout(Duration.ofSeconds(20)).GET().build();
        } catch (IllegalArgumentException ex) {
            return CompletableFuture.failedFuture(ex);
        }
        String requestBase = base;
        // Any status other than 200 fails the future, and so does a body that cannot be parsed.
        // Parse errors are wrapped with the base URL for context.
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() != 200) throw new IllegalStateException("UGC profile lookup HTTP " + response.statusCode());
            try {
                // Gson parses the body first and then re-serializes it, so malformed JSON fails
                // here before it reaches VerityProfile.fromJson.
                return VerityProfile.fromJson(JsonParser.parseString(response.body()).toString());
            } catch (RuntimeException ex) {
                throw new IllegalStateException("Invalid UGC profile response from " + requestBase, ex);
            }
        });
    }

    /**
     * Makes sure the player has exactly one item tagged with their profile, unless their Verity is
     * placed or already exists as an entity. Each path ends by syncing the profile to the client.
     */
    public static void grantItem(ServerPlayer player, PlayerVerityRecord record) {
        if (player == null || record == null || !record.hasValidProfile()) return;
        record.ensureNonce();
        UUID owner = player.m_20148_();

        // A placed or already existing Verity holds the identity, so no second item is created
        // and owned items left in the inventory are cleared.
        if (record.placed() || hasOwnedEntity(player.f_8924_, owner)) {
            clearOwnedInventoryItems(player, owner);
            SuiteNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new ProfileSyncPayload(owner, true, record.profileJson()));
            applyToNearbyEntities(player, record);
            return;
        }

        // In the main inventory, the first stack owned by this player becomes the linked item and
        // later owned duplicates are zeroed. The first unowned stack is only remembered as a
        // fallback.
        boolean updated = false;
        ItemStack unownedMain = null;
        ItemStack linked = null;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!SuiteTags.isSuiteItem(stack)) continue;
            UUID stackOwner = SuiteTags.owner(stack);
            if (owner.equals(stackOwner)) {
                if (linked == null) {
                    SuiteTags.apply(stack, record);
                    linked = stack;
                    updated = true;
                } else {
                    stack.m_41764_(0);
                }
            } else if (stackOwner == null && unownedMain == null) {
                unownedMain = stack;
            }
        }

        // An owned offhand stack is re-tagged only when the main inventory had no owned stack;
        // otherwise it counts as a duplicate and is zeroed.
        ItemStack offhand = player.m_21206_();
        if (SuiteTags.isSuiteItem(offhand) && owner.equals(SuiteTags.owner(offhand))) {
            if (linked == null) {
                SuiteTags.apply(offhand, record);
                updated = true;
            } else offhand.m_41764_(0);
        }
        // Fallbacks come in order: an unowned offhand item, then the first unowned main-inventory
        // item, then a new item. With both unowned kinds present, the offhand one is claimed.
        if (!updated && SuiteTags.isSuiteItem(offhand) && SuiteTags.owner(offhand) == null) {
            SuiteTags.apply(offhand, record);
            updated = true;
        }
        if (!updated && unownedMain != null) {
            SuiteTags.apply(unownedMain, record);
            updated = true;
        }
        // A new item is tagged, passed through the m_41788_/m_41787_ check, and named after the
        // profile's custom name followed by a trademark sign.
        if (!updated) {
            ItemStack stack = new ItemStack(ModItems.VERITY_ITEM.get());
            SuiteTags.apply(stack, record);
            if (stack.m_41788_()) stack.m_41787_();
            stack.m_41714_(Component.m_237113_(record.profile().customName() + "\u2122"));
            // When m_36054_ reports false, the stack goes to m_36176_ instead.
            if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        }
        player.m_150109_().m_6596_();
        SuiteNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ProfileSyncPayload(owner, true, record.profileJson()));
    }


    /**
     * Scans every level on the server for a VerityEntity with this owner, skipping entities for
     * which m_213877_ is true.
     */
    private static boolean hasOwnedEntity(MinecraftServer server, UUID owner) {
        if (server == null || owner == null) return false;
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof VerityEntity verity && !verity.m_213877_() && owner.equals(verity.getOwnerUUID().orElse(null))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike clearRemoteProfileItems, this clears only stacks owned by the given UUID, and it
     * leaves the ender chest alone.
     */
    private static void clearOwnedInventoryItems(ServerPlayer player, UUID owner) {
        boolean changed = false;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (SuiteTags.isSuiteItem(stack) && owner.equals(SuiteTags.owner(stack))) {
                stack.m_41764_(0);
                changed = true;
            }
        }
        ItemStack offhand = player.m_21206_();
        if (SuiteTags.isSuiteItem(offhand) && owner.equals(SuiteTags.owner(offhand))) {
            offhand.m_41764_(0);
            changed = true;
        }
        if (changed) player.m_150109_().m_6596_();
    }

    /**
     * Sets the owner's placed flag, which makes grantItem stop creating items. The owner comes
     * from the entity, or from the "SuiteOwner" UUID in its persistent data as a fallback.
     */
    public static void markPlaced(VerityEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_() || !(entity.m_9236_() instanceof ServerLevel level)) return;
        UUID owner = entity.getOwnerUUID().orElseGet(() -> {
            CompoundTag persistent = entity.getPersistentData();
            return persistent.m_128403_("SuiteOwner") ? persistent.m_128342_("SuiteOwner") : null;
        });
        if (owner == null) return;
        PlayerVerityRecord record = SuiteWorldData.get(level).record(owner);
        // The data is saved only when the flag actually changes.
        if (!record.placed()) { record.setPlaced(true); SuiteWorldData.get(level).dirty(); }
    }

    public static void markPickedUp(VerityEntity entity, ServerLevel level, UUID owner) {
        if (level == null || owner == null) return;
        PlayerVerityRecord record = SuiteWorldData.get(level).record(owner);
        if (record.placed()) { record.setPlaced(false); SuiteWorldData.get(level).dirty(); }
    }


    /**
     * Copies the profile tags from an owned Verity item into the entity's persistent data, applies
     * them, and records the owner's Verity as placed.
     */
    public static void copyProfileToEntity(VerityEntity entity, ItemStack stack, ServerLevel level) {
        if (entity == null || stack == null || level == null || !SuiteTags.isSuiteItem(stack)) return;
        UUID owner = SuiteTags.owner(stack);
        if (owner == null) return;
        entity.setOwnerUUID(owner);
        CompoundTag tag = stack.m_41784_();
        CompoundTag persistent = entity.getPersistentData();
        persistent.m_128362_("SuiteOwner", owner);
        // VerityHue is copied as an int and every other key as a string. Keys absent from the
        // stack are skipped, so values already on the entity stay.
        for (String key : new String[] {"SuiteProfileId", "SuiteProfileJson", "SuiteNonce", "VerityName", "VerityFishVoiceId", "VerityHue", "VerityIdentity", "VerityCustomRules"}) {
            if (tag.m_128441_(key)) {
                if ("VerityHue".equals(key)) persistent.m_128405_(key, tag.m_128451_(key));
                else persistent.m_128359_(key, tag.m_128461_(key));
            }
        }
        String id = tag.m_128461_("SuiteProfileId"); String name = tag.m_128461_("VerityName"); String voice = tag.m_128461_("VerityFishVoiceId");
        if (entity instanceof SuiteVerityAccess access) access.suiteSetProfile(id, name, voice, tag.m_128451_("VerityHue"));
        // A blank name leaves the entity's current name unchanged.
        if (!name.isBlank()) { entity.m_6593_(Component.m_237113_(name)); entity.m_20340_(true); }
        markPlaced(entity);
    }

    /**
     * Re-applies the record to Verity items in the main inventory and offhand that are unowned or
     * owned by this player; items of other owners are untouched.
     */
    public static void refreshUnownedItems(ServerPlayer player) {
        if (player == null) return; PlayerVerityRecord record = SuiteWorldData.get(player.m_284548_()).record(player.m_20148_()); if (!record.hasValidProfile()) return;
        for (ItemStack stack : player.m_150109_().f_35974_) if (SuiteTags.isSuiteItem(stack) && (SuiteTags.owner(stack) == null || player.m_20148_().equals(SuiteTags.owner(stack)))) SuiteTags.apply(stack, record);
        ItemStack off = player.m_21206_(); if (SuiteTags.isSuiteItem(off) && (SuiteTags.owner(off)==null || player.m_20148_().equals(SuiteTags.owner(off)))) SuiteTags.apply(off, record); player.m_150109_().m_6596_();
    }

    /**
     * Removes the player's Verity items, including unowned ones, from the inventory, offhand and
     * ender chest. It also discards their Verity entities and owned dropped items in every level,
     * clears held and chat state, and wipes the record. It returns true for any non-null player.
     */
    public static boolean resetProfile(ServerPlayer player) {
        if (player == null) return false;
        SuiteWorldData data = SuiteWorldData.get(player.m_284548_()); PlayerVerityRecord record = data.record(player.m_20148_());
        UUID owner = player.m_20148_();
        for (ItemStack stack : player.m_150109_().f_35974_) if (SuiteTags.isSuiteItem(stack) && (owner.equals(SuiteTags.owner(stack)) || SuiteTags.owner(stack)==null)) stack.m_41764_(0);
        ItemStack off=player.m_21206_(); if (SuiteTags.isSuiteItem(off) && (owner.equals(SuiteTags.owner(off))||SuiteTags.owner(off)==null)) off.m_41764_(0); player.m_150109_().m_6596_();
        PlayerEnderChestContainer enderChest = player.m_36327_();
        for (int slot=0; slot<enderChest.m_6643_(); slot++) { ItemStack stack = enderChest.m_8020_(slot); if (SuiteTags.isSuiteItem(stack) && (owner.equals(SuiteTags.owner(stack)) || SuiteTags.owner(stack)==null)) stack.m_41764_(0); }
        // A dropped item must match both the owner and the Verity item check before it is
        // discarded.
        for (ServerLevel level : player.f_8924_.m_129785_()) level.m_8583_().forEach(entity -> { if (entity instanceof VerityEntity verity && owner.equals(verity.getOwnerUUID().orElse(null))) verity.m_146870_(); if (entity instanceof ItemEntity item && owner.equals(SuiteTags.owner(item.m_32055_())) && SuiteTags.isSuiteItem(item.m_32055_())) item.m_146870_(); });
        HeldVerityRegistry.clear(owner); ChatService.clearHistory(player);
        record.clearProfile(); data.dirty();
        SuiteNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ProfileSyncPayload(owner, false, ""));
        // The client is told there is no profile before any prompt is sent; the prompt only
        // appears on multiplayer servers that require a profile.
        if (isMultiplayerServer(player.f_8924_) && SuiteConfig.SERVER_REQUIRE_PROFILE.get()) prompt(player, "Your Verity ID was reset. Enter a new ID.");
        return true;
    }


    /**
     * Writes the record's profile into the persistent data of an entity that the same owner
     * already has, using the keys that copyProfileToEntity reads. Entities owned by someone else
     * are left unchanged.
     */
    public static void hydrateEntity(VerityEntity entity, PlayerVerityRecord record) {
        if (entity == null || record == null || !record.hasValidProfile()) return;
        UUID owner = record.owner();
        // An entity with no owner fails this check too, so hydration never claims an unowned
        // entity.
        if (!owner.equals(entity.getOwnerUUID().orElse(null))) return;
        VerityProfile profile = record.profile(); entity.setOwnerUUID(owner); entity.getPersistentData().m_128362_("SuiteOwner", owner); entity.getPersistentData().m_128359_("SuiteProfileId", record.profileId()); entity.getPersistentData().m_128359_("VerityName", profile.customName()); entity.getPersistentData().m_128359_("VerityFishVoiceId", profile.fishVoiceIdOrDefault()); entity.getPersistentData().m_128405_("VerityHue", profile.hue()); entity.getPersistentData().m_128359_("SuiteProfileJson", record.profileJson()); entity.getPersistentData().m_128359_("SuiteNonce", record.itemNonce()); entity.getPersistentData().m_128359_("VerityIdentity", profile.identity()); entity.getPersistentData().m_128359_("VerityCustomRules", profile.customRules());
        if (entity instanceof SuiteVerityAccess access) access.suiteSetProfile(record.profileId(), profile.customName(), profile.fishVoiceIdOrDefault(), profile.hue());
        if (!profile.customName().isBlank()) { entity.m_6593_(Component.m_237113_(profile.customName())); entity.m_20340_(true); }
    }

    /**
     * Re-tags an item picked up from a Verity with the picker's profile and clears the placed
     * flag.
     */
    public static void rebindPickedUpItem(ServerPlayer player, VerityEntity entity, ItemStack stack) {
        if (player == null || entity == null || stack == null || !SuiteTags.isSuiteItem(stack)) return;
        UUID owner = entity.getOwnerUUID().orElse(null);
        // An unowned entity is treated as the picker's own, while an entity owned by another
        // player leaves the stack untouched.
        if (owner == null) owner = player.m_20148_();
        if (!owner.equals(player.m_20148_())) return;
        PlayerVerityRecord record = SuiteWorldData.get(player.m_284548_()).record(owner);
        if (!record.hasValidProfile()) return;
        // The nonce is ensured before the stack is tagged so the item carries it, and the entity
        // is remembered as held by its owner.
        record.ensureNonce(); markPickedUp(entity, player.m_284548_(), owner); SuiteTags.apply(stack, record); HeldVerityRegistry.remember(owner, entity); SuiteWorldData.get(player.m_284548_()).dirty();
    }

    /**
     * Hydrates only this owner's Verity entities found in the area given by m_82400_(512.0) around
     * the player, so owned entities outside it stay as they are.
     */
    public static void applyToNearbyEntities(ServerPlayer player, PlayerVerityRecord record) {
        if (player == null || record == null || !record.hasValidProfile()) return;
        AABB area = player.m_20191_().m_82400_(512.0);
        for (VerityEntity entity : player.m_284548_().m_6443_(VerityEntity.class, area, value -> record.owner().equals(value.getOwnerUUID().orElse(null)))) hydrateEntity(entity, record);
    }
}
