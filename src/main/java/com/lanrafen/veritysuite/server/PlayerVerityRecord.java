/*
 * Holds one owner's saved Verity state: the profile as an id plus JSON, an item nonce, chat mode,
 * karma, a capped turn history, a capped list of short memories and a few flags. Public accessors
 * are read-only, and the lists come back as unmodifiable views. Package-private mutators apply
 * limits and defaults. load and save convert the whole record to and from a CompoundTag using the
 * same keys.
 */
package com.lanrafen.veritysuite.server;

import com.lanrafen.smileysugc.profile.VerityProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/** One owner's Verity item, compact history and durable conversation memory. */
public final class PlayerVerityRecord {
    public enum ChatMode { PUBLIC, PRIVATE }

    public record Turn(String role, String speaker, String text, long timestamp) {
    }

    private final UUID owner;
    private String profileId = "";
    private String profileJson = "";
    private String itemNonce = "";
    private ChatMode chatMode = ChatMode.PUBLIC;
    /**
     * Starting karma, also used by clearProfile and by load when the tag lacks the key. setKarma
     * clamps to the range -100 to 100, while load takes the stored value as it is.
     */
    private float karma = 10F;
    private final List<Turn> history = new ArrayList<>();
    private final List<String> memories = new ArrayList<>();
    private String privateVoiceId = "";
    private long lastSeen;
    private boolean placed;
    private boolean joinPromptSent;

    public PlayerVerityRecord(UUID owner) {
        this.owner = owner;
    }

    public UUID owner() {
        return owner;
    }

    public String profileId() {
        return profileId;
    }

    public String profileJson() {
        return profileJson;
    }

    public String itemNonce() {
        return itemNonce;
    }

    public ChatMode chatMode() {
        return chatMode;
    }

    public float karma() {
        return karma;
    }

    public String privateVoiceId() {
        return privateVoiceId;
    }

    public long lastSeen() {
        return lastSeen;
    }

    public boolean placed() {
        return placed;
    }

    public boolean joinPromptSent() {
        return joinPromptSent;
    }

    public List<Turn> history() {
        return Collections.unmodifiableList(history);
    }

    public List<String> memories() {
        return Collections.unmodifiableList(memories);
    }

    /**
     * A profile counts only when both id and JSON are non-blank. profile() still returns a default
     * when the JSON is blank or unparsable, so callers check this first.
     */
    public boolean hasValidProfile() {
        return !profileId.isBlank() && !profileJson.isBlank();
    }

    public VerityProfile profile() {
        if (profileJson.isBlank()) return VerityProfile.defaultProfile();
        try {
            return VerityProfile.fromJson(profileJson);
        } catch (RuntimeException ignored) {
            return VerityProfile.defaultProfile();
        }
    }

    void setProfile(VerityProfile profile) {
        VerityProfile safe = profile == null ? VerityProfile.defaultProfile() : profile;
        // The id is trimmed and upper-cased with the ROOT locale, so " ab-1 " becomes "AB-1". A
        // null id leaves it blank, which makes hasValidProfile false.
        profileId = safe.id() == null ? "" : safe.id().trim().toUpperCase(Locale.ROOT);
        profileJson = safe.toJson();
    }

    void ensureNonce() {
        // Creates a nonce only when none exists. clearProfile, by contrast, always replaces it.
        if (itemNonce.isBlank()) itemNonce = UUID.randomUUID().toString();
    }

    void setChatMode(ChatMode mode) {
        chatMode = mode == null ? ChatMode.PUBLIC : mode;
    }

    void setKarma(float value) {
        karma = Math.max(-100F, Math.min(100F, value));
    }

    void setPrivateVoiceId(String value) {
        privateVoiceId = value == null ? "" : value.trim();
    }

    void markSeen() {
        lastSeen = System.currentTimeMillis();
    }

    void markJoinPromptSent() {
        joinPromptSent = true;
    }

    void setPlaced(boolean value) {
        placed = value;
    }

    /**
     * Blank text is dropped. Text is trimmed and cut to 4096 characters, a null role becomes
     * "user" and a null speaker becomes empty. The cap is never below 4: with maxTurns 2 and five
     * stored turns, only the oldest is removed, leaving 4.
     */
    void addTurn(String role, String speaker, String text, int maxTurns) {
        if (text == null || text.isBlank()) return;
        history.add(new Turn(role == null ? "user" : role, speaker == null ? "" : speaker,
                text.trim().substring(0, Math.min(text.trim().length(), 4096)),
                System.currentTimeMillis()));
        int limit = Math.max(4, maxTurns);
        while (history.size() > limit) history.remove(0);
    }

    /**
     * Memories are trimmed and cut to 280 characters, then checked for an exact duplicate after
     * cutting. At most 64 are kept, and the oldest go first.
     */
    void addMemory(String text) {
        if (text == null || text.isBlank()) return;
        String value = text.trim().substring(0, Math.min(text.trim().length(), 280));
        if (!memories.contains(value)) memories.add(value);
        while (memories.size() > 64) memories.remove(0);
    }

    /**
     * A null, blank, "all" or "everything" query wipes every memory. Otherwise each memory
     * containing the query, ignoring case, is removed, so "cat" also removes "Likes
     * concatenation".
     */
    void forgetMemory(String query) {
        if (query == null || query.isBlank() || query.equalsIgnoreCase("all")
                || query.equalsIgnoreCase("everything")) {
            memories.clear();
        } else {
            String needle = query.toLowerCase();
            memories.removeIf(value -> value.toLowerCase().contains(needle));
        }
    }

    void clearHistoryAndMemories() {
        history.clear();
        memories.clear();
    }

    /**
     * Resets to a fresh state and assigns a new nonce right away. owner and lastSeen are kept.
     */
    void clearProfile() {
        profileId = "";
        profileJson = "";
        itemNonce = UUID.randomUUID().toString();
        chatMode = ChatMode.PUBLIC;
        karma = 10F;
        privateVoiceId = "";
        placed = false;
        joinPromptSent = false;
        clearHistoryAndMemories();
    }

    /**
     * Reads each field by its key. chatMode is PRIVATE only for a stored "private" in any case,
     * and anything else becomes PUBLIC. History and memories are loaded without the caps that
     * addTurn and addMemory apply.
     */
    static PlayerVerityRecord load(UUID owner, CompoundTag tag) {
        PlayerVerityRecord record = new PlayerVerityRecord(owner);
        record.profileId = tag.m_128461_("profileId");
        record.profileJson = tag.m_128461_("profileJson");
        record.itemNonce = tag.m_128461_("itemNonce");
        record.chatMode = "private".equalsIgnoreCase(tag.m_128461_("chatMode"))
                ? ChatMode.PRIVATE : ChatMode.PUBLIC;
        record.karma = tag.m_128441_("karma") ? tag.m_128457_("karma") : 10F;
        record.privateVoiceId = tag.m_128461_("privateVoiceId");
        record.lastSeen = tag.m_128454_("lastSeen");
        record.placed = tag.m_128471_("placed");
        record.joinPromptSent = tag.m_128471_("joinPromptSent");
        ListTag turns = tag.m_128437_("history", 10);
        for (int i = 0; i < turns.size(); i++) {
            CompoundTag turn = turns.m_128728_(i);
            record.history.add(new Turn(turn.m_128461_("role"), turn.m_128461_("speaker"),
                    turn.m_128461_("text"), turn.m_128454_("timestamp")));
        }
        ListTag memories = tag.m_128437_("memories", 8);
        for (int i = 0; i < memories.size(); i++) record.memories.add(memories.m_128778_(i));
        return record;
    }

    /**
     * Writes the same keys that load reads. chatMode is stored as its lowercased enum name, which
     * load matches ignoring case.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("profileId", profileId);
        tag.m_128359_("profileJson", profileJson);
        tag.m_128359_("itemNonce", itemNonce);
        tag.m_128359_("chatMode", chatMode.name().toLowerCase());
        tag.m_128350_("karma", karma);
        tag.m_128359_("privateVoiceId", privateVoiceId);
        tag.m_128356_("lastSeen", lastSeen);
        tag.m_128379_("placed", placed);
        tag.m_128379_("joinPromptSent", joinPromptSent);
        ListTag turns = new ListTag();
        for (Turn turn : history) {
            CompoundTag value = new CompoundTag();
            value.m_128359_("role", turn.role());
            value.m_128359_("speaker", turn.speaker());
            value.m_128359_("text", turn.text());
            value.m_128356_("timestamp", turn.timestamp());
            turns.add(value);
        }
        tag.m_128365_("history", turns);
        ListTag memories = new ListTag();
        for (String memory : this.memories) memories.add(StringTag.m_129297_(memory));
        tag.m_128365_("memories", memories);
        return tag;
    }
}
