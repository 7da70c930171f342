/*
 * Defines the NBT keys under which suite items and Verity entities carry an owner, a nonce and
 * profile data, with helpers that read and write them on item stacks. apply writes a record's
 * owner, nonce and profile fields to a stack and names the stack after the profile. owner,
 * profileId and hue read values back with defaults. belongsToCurrentRecord checks a stack against
 * a player's current record by owner and nonce.
 */
package com.lanrafen.veritysuite.server;

import com.lanrafen.smileysugc.profile.VerityProfile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import varmite.verity.environment.items.ModItems;

public final class SuiteTags {
    /**
     * SuiteServerEvents copies these same keys from a placed stack into the entity's persistent
     * data.
     */
    public static final String OWNER = "SuiteOwner";
    public static final String NONCE = "SuiteNonce";
    public static final String PROFILE_ID = "SuiteProfileId";
    public static final String PROFILE_JSON = "SuiteProfileJson";
    public static final String PROFILE_NAME = "VerityName";
    public static final String PROFILE_HUE = "VerityHue";
    public static final String PROFILE_VOICE = "VerityFishVoiceId";
    public static final String PROFILE_IDENTITY = "VerityIdentity";
    public static final String PROFILE_RULES = "VerityCustomRules";

    private SuiteTags() {
    }

    /**
     * Creates the tag when the stack has none, unlike owner, profileId and hue, which read without
     * creating one.
     */
    public static CompoundTag tag(ItemStack stack) {
        return stack.m_41784_();
    }

    public static UUID owner(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
    }

    public static UUID owner(CompoundTag tag) {
        return tag != null && tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
    }

    public static String profileId(ItemStack stack) {
        CompoundTag tag = stack == null ? null : stack.m_41783_();
        return tag == null ? "" : tag.m_128461_(PROFILE_ID);
    }

    public static int hue(ItemStack stack) {
        CompoundTag tag = stack == null ? null : stack.m_41783_();
        // Clamped to the range 0 to 360: 400 reads as 360 and -5 as 0. A missing tag or key reads
        // as 0.
        return tag == null ? 0 : Math.max(0, Math.min(360, tag.m_128451_(PROFILE_HUE)));
    }

    public static boolean isSuiteItem(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41720_() == ModItems.VERITY_ITEM.get();
    }

    public static boolean belongsToCurrentRecord(ItemStack stack, PlayerVerityRecord record) {
        if (!isSuiteItem(stack) || record == null || !record.hasValidProfile()) {
            return false;
        }
        UUID owner = owner(stack);
        String nonce = stack.m_41784_().m_128461_(NONCE);
        // A stack matches only if the owners are equal and both nonces are equal and non-blank. A
        // stack stamped under an earlier nonce therefore stops matching once the record's nonce
        // changes.
        return record.owner().equals(owner) && !record.itemNonce().isBlank() && record.itemNonce().equals(nonce);
    }

    public static void apply(ItemStack stack, PlayerVerityRecord record) {
        if (stack == null || record == null) {
            return;
        }
        apply(stack, record.owner(), record.itemNonce(), record.profile());
    }

    public static void apply(ItemStack stack, UUID owner, String nonce, VerityProfile profile) {
        if (stack == null || owner == null || profile == null) {
            return;
        }
        CompoundTag tag = stack.m_41784_();
        tag.m_128362_(OWNER, owner);
        // A null or blank nonce leaves any nonce already on the stack in place.
        if (nonce != null && !nonce.isBlank()) {
            tag.m_128359_(NONCE, nonce);
        }
        tag.m_128359_(PROFILE_ID, profile.id() == null ? "" : profile.id());
        tag.m_128359_(PROFILE_JSON, profile.toJson());
        tag.m_128359_(PROFILE_NAME, profile.customName());
        tag.m_128405_(PROFILE_HUE, profile.hue());
        tag.m_128359_(PROFILE_VOICE, profile.fishVoiceIdOrDefault());
        tag.m_128359_(PROFILE_IDENTITY, profile.identity());
        tag.m_128359_(PROFILE_RULES, profile.customRules());
        String name = profile.customName() == null ? "" : profile.customName().trim();
        // A blank name clears the custom name. Otherwise the name gets a single trailing ™: "Echo"
        // becomes "Echo™", and "Echo™" stays as it is.
        if (name.isBlank()) {
            stack.m_41787_();
        } else {
            stack.m_41714_(Component.m_237113_(name.endsWith("™") ? name : name + "™"));
        }
    }
}
