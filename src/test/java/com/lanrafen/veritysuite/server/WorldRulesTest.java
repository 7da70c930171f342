/*
 * Checks the server rules for Verity items and entities on a stub flat world. Placing a Verity
 * from an unowned item binds it to the placer's profile. Refreshing an inventory stamps only the
 * player's unowned items, and picking a Verity up claims its item only when no one else owns it. A
 * reset profile disowns old items, ground positions are moved to a floor, and a published server
 * counts as multiplayer. Each test gets its own level and the players Dev and Bob, and link gives
 * Dev the profile (id VFA-629, name Ember) that the expected tags come from.
 */
package com.lanrafen.veritysuite.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanrafen.smileysugc.profile.VerityProfile;
import com.lanrafen.verityvisuals.render.SpawnSafetyUtil;
import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.EventBus;

import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.environment.items.ModItems;

/** The rules the Verity's placing, picking up, dropping and guards rest on, on a flat world without mixins. */
class WorldRulesTest {
    /**
     * A new level for each test instance. It is declared before the players because player() reads
     * it while the fields are initialised.
     */
    private final ServerLevel level = new ServerLevel(new MinecraftServer());
    private final ServerPlayer dev = player("Dev");
    private final ServerPlayer bob = player("Bob");

    /**
     * Runs once before any test and registers the mod's items on a fresh event bus, before any
     * test calls ModItems.VERITY_ITEM.get().
     */
    @BeforeAll
    static void registerItems() {
        ModItems.ITEMS.register(new EventBus());
    }

    @Test
    void placingAnUnownedItemGivesTheVerityThePlacersProfile() {
        PlayerVerityRecord record = link(dev);
        dev.m_150109_().f_35974_.set(0, new ItemStack(ModItems.VERITY_ITEM.get()));
        PlayerInteractEvent.RightClickBlock click = new PlayerInteractEvent.RightClickBlock(dev, InteractionHand.MAIN_HAND);
        VerityEntity placed = new VerityEntity(null, level);

        // The placement is captured from the click, applied when the entity joins, then cleared.
        // After that sequence the click must not be cancelled, the Verity must carry Dev's UUID,
        // the profile id and the name Ember, and the record must be marked placed.
        SuiteServerEvents.capturePlacement(click);
        SuiteServerEvents.applyPlacement(new EntityJoinLevelEvent(placed, level));
        SuiteServerEvents.clearPlacement(click);

        assertFalse(click.isCanceled());
        assertEquals(Optional.of(dev.m_20148_()), placed.getOwnerUUID());
        assertEquals("VFA-629", placed.getPersistentData().m_128461_(SuiteTags.PROFILE_ID));
        assertEquals("Ember", placed.m_7755_().getString());
        assertTrue(record.placed());
    }

    @Test
    void refreshStampsALinkedPlayersUnownedItemsAndLeavesAnothersAlone() {
        ItemStack unowned = new ItemStack(ModItems.VERITY_ITEM.get());
        ItemStack bobs = new ItemStack(ModItems.VERITY_ITEM.get());
        bobs.m_41784_().m_128362_(SuiteTags.OWNER, bob.m_20148_());
        dev.m_150109_().f_35974_.set(0, unowned);
        dev.m_150109_().f_35974_.set(1, bobs);

        // Dev has no profile yet, so the refresh leaves the unowned item without an owner.
        ProfileService.refreshUnownedItems(dev);
        assertNull(SuiteTags.owner(unowned));

        // Once Dev is linked, the unowned item gets Dev's UUID and the display name Ember with a
        // trademark sign. Bob's item keeps Bob's UUID and gets no profile id.
        link(dev);
        ProfileService.refreshUnownedItems(dev);
        assertEquals(dev.m_20148_(), SuiteTags.owner(unowned));
        assertEquals("Ember™", unowned.m_41784_().m_128469_("display").m_128461_("Name"));
        assertEquals(bob.m_20148_(), SuiteTags.owner(bobs));
        assertFalse(bobs.m_41784_().m_128441_(SuiteTags.PROFILE_ID));
    }

    @Test
    void pickingUpClaimsAnUnownedVerityButLeavesAnothersItemUnbound() {
        PlayerVerityRecord record = link(dev);
        // placed starts true so the test can see the pickup clear it.
        record.setPlaced(true);
        ItemStack fromUnowned = new ItemStack(ModItems.VERITY_ITEM.get());
        ItemStack fromBobs = new ItemStack(ModItems.VERITY_ITEM.get());
        VerityEntity bobsVerity = new VerityEntity(null, level);
        bobsVerity.setOwnerUUID(bob.m_20148_());

        // A Verity with no owner hands its item to Dev's current record. Bob's Verity leaves its
        // item with no owner tag at all, not with Bob's.
        ProfileService.rebindPickedUpItem(dev, new VerityEntity(null, level), fromUnowned);
        ProfileService.rebindPickedUpItem(dev, bobsVerity, fromBobs);

        assertTrue(SuiteTags.belongsToCurrentRecord(fromUnowned, record));
        assertFalse(record.placed());
        assertNull(SuiteTags.owner(fromBobs));
    }

    @Test
    void anItemNoLongerBelongsToItsOwnerOnceTheirProfileIsReset() {
        PlayerVerityRecord record = link(dev);
        ItemStack item = new ItemStack(ModItems.VERITY_ITEM.get());
        SuiteTags.apply(item, record);
        assertTrue(SuiteTags.belongsToCurrentRecord(item, record));

        // After clearing and linking again, the item's owner UUID still matches Dev, yet the item
        // stops belonging to the record. Belonging therefore rests on more than the UUID.
        record.clearProfile();
        link(dev);

        assertEquals(dev.m_20148_(), SuiteTags.owner(item));
        assertFalse(SuiteTags.belongsToCurrentRecord(item, record));
    }

    @Test
    void aVerityInsideTheGroundMovesToTheNearestSpotWithAFloorAndAFreeSpotIsKept() {
        VerityEntity verity = new VerityEntity(null, level);

        // (2, 0, 3) already stands on the floor and comes back unchanged. (0.3, -0.5, 0.3) is half
        // a block into the ground and moves to (0.5, 0, 0.5), the centre of its block at floor
        // height.
        assertEquals(new Vec3(2.0, 0.0, 3.0), SpawnSafetyUtil.resolveSafePosition(level, verity, 2.0, 0.0, 3.0));
        assertEquals(new Vec3(0.5, 0.0, 0.5), SpawnSafetyUtil.resolveSafePosition(level, verity, 0.3, -0.5, 0.3));
    }

    @Test
    void aPublishedServerIsASharedWorldAndTwoPlayersWithoutEssentialAreNot() {
        MinecraftServer integrated = new MinecraftServer();
        // Overriding m_6992_ to return true is what turns the stub server into the published one.
        MinecraftServer published = new MinecraftServer() {
            @Override
            public boolean m_6992_() {
                return true;
            }
        };

        // The plain server stays single-player even when observe is told of two players.
        assertFalse(ServerSessionMode.observe(integrated, 2));
        assertFalse(ServerSessionMode.isMultiplayer(integrated));
        assertTrue(ServerSessionMode.isMultiplayer(published));
    }

    /**
     * Gives the player's record in the level's world data a drafted profile named Ember with the
     * id VFA-629, then ensures it has a nonce. The returned record is the one the placement and
     * pickup assertions inspect.
     */
    private PlayerVerityRecord link(ServerPlayer player) {
        PlayerVerityRecord record = SuiteWorldData.get(level).record(player.m_20148_());
        record.setProfile(VerityProfile.draft("Ember", 20, "", "", "").withId("VFA-629"));
        record.ensureNonce();
        return record;
    }

    private ServerPlayer player(String name) {
        // nameUUIDFromBytes makes a name-based UUID, so a player of a given name gets the same
        // UUID in every test.
        return new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
    }
}
