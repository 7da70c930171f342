/*
 * Drives whole game sessions through GameRun.play, where each string is one scripted step, and
 * checks the printed output of single steps and the entity NBT that the world saves. The nested
 * classes extend GameRun.Shared, play one session in played(run), and then read its output `out`
 * and its folder `run` from several tests. The top-level tests each play their own short session
 * in a fresh temp folder. onlyVerity reads a saved entities file and requires exactly one Verity
 * entity in it. ints writes a UUID in the NBT int-array form that /give commands take.
 */
package com.lanrafen.veritysuite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.launcher.GameRun.printed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import stubs.launcher.GameRun;

/** The Verity in the world: placing, throwing, picking up, dropping and the owner-only guards, as players do them. */
class WorldJobsTest {
    /**
     * This is the id GameRun gives the default player Dev, and the id that SuiteOwner on a placed,
     * thrown or dropped Verity has to match.
     */
    private static final UUID DEV = GameRun.playerId("Dev");
    /** Dev's Verity item as Bob could only have it by its tags: named by its profile, with no custom name. */
    private static final String DEV_ITEM_FOR_BOB = "/give Bob verity:verity{SuiteOwner:" + ints(DEV) + ",VerityName:\"Ava\"}";

    /** Dev places a Verity, each player tries to pick it up, Bob tries to place Dev's item; then the world starts again. */
    @Nested
    class Placed extends GameRun.Shared {
        @Override
        protected String played(Path run) throws Exception {
            // Bob joins and Dev links ABC-123. The 40 ticks give the link time to report ready.
            // Dev then places a Verity, Bob and then Dev use it, and Dev places it again, so one
            // Verity is left standing. Last, Bob gets Dev's item by its tags alone and tries to
            // place it.
            String out = GameRun.play(run, "join Bob", "/verityid ABC-123", "tick 40", "use block", "as Bob use entity",
                    "use entity", "use block", DEV_ITEM_FOR_BOB, "as Bob use block");
            // The file is copied before the second session opens the world and writes it again, so
            // job1 can compare the entity as first saved with the entity as read back.
            Files.copy(run.resolve("world/entities.dat"), run.resolve("placed.dat"));
            // This session has no steps. It only reloads the world from the same folder, and the
            // world/entities.dat it leaves behind is the read-back that job1 compares.
            GameRun.play(run);
            return out;
        }

        @Test
        void job1_placedVerityTakesTheOwnersProfileAndFacesThemIsReadBackAndAnothersItemIsNotPlaced() throws Exception {
            assertTrue(printed(out, "tick 40").contains("[chat] Your Verity profile ABC-123 is ready."), out);
            assertTrue(printed(out, "use block").contains("[world] VerityEntity \"Verity\" at (0.0, 0.0, 1.5)"), out);
            // Bob's attempt leaves the item in his slot 0, named Ava after the profile named in
            // its tags, so nothing was placed for him.
            assertEquals("[inventory Bob] 0: 1 Ava™", printed(out, "as Bob use block"));
            CompoundTag placed = onlyVerity(run.resolve("placed.dat"));
            assertEquals(DEV, placed.m_128342_("SuiteOwner"));
            assertEquals("ABC-123", placed.m_128469_("ForgeData").m_128461_("SuiteProfileId"));
            // The profile id and the nonce sit under ForgeData, not at the top level of the entity
            // compound.
            assertFalse(placed.m_128469_("ForgeData").m_128461_("SuiteNonce").isBlank());
            assertEquals("Verity", placed.m_128461_("VerityName"));
            assertEquals(200, placed.m_128451_("VerityHue"));
            // Yaw is compared by its absolute value, so 180 and -180, which are the same heading,
            // both pass.
            assertEquals(180.0F, Math.abs(placed.m_128457_("Yaw")), 0.01F);

            CompoundTag readBack = onlyVerity(run.resolve("world/entities.dat"));
            // UUID is among the compared keys, so the entity that was reloaded must be the same
            // entity and not a fresh spawn with copied data.
            for (String key : new String[] {"UUID", "SuiteOwner", "VerityName", "VerityHue", "PosZ", "Yaw"}) {
                assertEquals(placed.m_128423_(key), readBack.m_128423_(key), key);
            }
        }

        @Test
        void job3_onlyTheOwnerPicksThePlacedVerityUp() {
            // Bob's use leaves the Verity standing and his inventory empty. Dev's use afterwards
            // puts it in Dev's slot 0.
            assertEquals("[inventory Bob] empty", printed(out, "as Bob use entity"));
            assertEquals("[inventory Dev] 0: 1 Verity™", printed(out, "use entity"));
        }
    }

    @Test
    void job2_thrownVerityCarriesTheThrowersProfileAndSettlesWhenItLands(@TempDir Path run) throws Exception {
        // "use air" throws the Verity. The 30 ticks that follow give it time to come down before
        // the world is saved.
        String out = GameRun.play(run, "/verityid ABC-123", "tick 40", "use air", "tick 30");

        assertTrue(printed(out, "use air").contains("[world] VerityEntity \"Verity\" at (0.0, 1.6, 0.0)"), out);
        CompoundTag thrown = onlyVerity(run.resolve("world/entities.dat"));
        assertEquals(DEV, thrown.m_128342_("SuiteOwner"));
        assertEquals("Verity", thrown.m_128461_("VerityName"));
        // It appeared at a height of 1.6 and is saved at a height of 0.0 and beyond 1.5 on Z, so
        // it moved forward and landed.
        assertEquals(0.0F, thrown.m_128457_("PosY"));
        assertTrue(thrown.m_128457_("PosZ") > 1.5F, thrown.toString());
        // WasThrown is still stored after landing but reads false. This is how "settles when it
        // lands" is checked.
        assertTrue(thrown.m_128469_("ForgeData").m_128441_("WasThrown"));
        assertFalse(thrown.m_128469_("ForgeData").m_128471_("WasThrown"));
    }

    /** Items dropped, touched and clicked by their owner and by Bob; an item given unowned is carried, then dropped. */
    @Nested
    class Dropped extends GameRun.Shared {
        @Override
        protected String played(Path run) throws Exception {
            // The first "drop" throws Dev's item. Bob and then Dev try to pick it up. Bob is given
            // Dev's item and tries to drop it and move it. Dev is given a bare item, then clicks
            // slot 1 twice, drops again and waits 40 ticks for the item to land.
            return GameRun.play(run, "join Bob", "/verityid ABC-123", "tick 40", "drop", "as Bob pickup", "pickup",
                    DEV_ITEM_FOR_BOB, "as Bob drop", "as Bob slot 0", "/give Dev verity:verity", "tick 2", "slot 1", "slot 1",
                    "drop", "tick 40");
        }

        @Test
        void job4_droppedItemBecomesTheOwnersVerityFacingAsItFellWithoutThePlacementSound() throws Exception {
            assertTrue(printed(out, "drop").contains("[world] ItemEntity \"1 Verity™\""), out);
            // Only the text after the last "tick 40" is searched, because the first "tick 40" step
            // waits for the profile link, long before the final drop lands.
            assertTrue(out.substring(out.lastIndexOf("> tick 40")).contains("[world] VerityEntity \"Verity\" at (0.0, 0.0, "), out);
            // The host's placement sound has no sound definition here: played, it would be logged as unknown.
            String log = Files.readString(run.resolve("logs/latest.log"));
            assertFalse(log.contains("verity:place"), log);
            CompoundTag landed = onlyVerity(run.resolve("world/entities.dat"));
            assertEquals(DEV, landed.m_128342_("SuiteOwner"));
            assertEquals("Verity", landed.m_128461_("VerityName"));
            assertEquals(200, landed.m_128451_("VerityHue"));
            // This key under ForgeData records the facing that the item had as it fell.
            assertTrue(landed.m_128469_("ForgeData").m_128441_("verity_visuals:spawn_facing_yaw"), landed.toString());
        }

        @Test
        void job5_anothersItemIsNotPickedUpDroppedOrMovedAndReadsAsItsProfileName() {
            assertEquals("[inventory Bob] empty", printed(out, "as Bob pickup"));
            assertEquals("[inventory Dev] 0: 1 Verity™", printed(out, "pickup"));
            // Bob's drop and his click on slot 0 both leave Dev's item in his slot 0, with nothing
            // on the cursor.
            assertEquals("[inventory Bob] 0: 1 Ava™", printed(out, "as Bob drop"));
            assertEquals("[slot 0 Bob] 1 Ava™, carried: empty", printed(out, "as Bob slot 0"));
        }

        @Test
        void job6_anUnownedItemALinkedPlayerCarriesIsStampedWithTheirProfile() {
            // The item given with no owner tags leaves slot 1 and ends up on Dev's cursor, named
            // Verity™, the name of Dev's linked profile.
            assertEquals("[slot 1 Dev] empty, carried: 1 Verity™", printed(out, "slot 1"));
        }
    }

    @Test
    void job7_aSharedWorldSkipsTheHostsHandlersForTheWorldsVerity(@TempDir Path run) throws Exception {
        // No profile is linked in this session. The given item is placed and hurt once, the world
        // is opened to LAN, and the item is hurt again.
        String out = GameRun.play(run, "/give Dev verity:verity", "use block", "hurt", "lan", "hurt");

        assertTrue(printed(out, "hurt").contains("[chat] <Verity> Ouch!"), out);
        // The search starts at "> lan", so it covers only the hurt step after the world was
        // shared.
        assertFalse(out.substring(out.indexOf("> lan")).contains("Ouch"), out);
    }

    /**
     * Reads the compressed NBT file and takes its Entities list of compounds. It fails, printing
     * the list, unless the list holds exactly one entry with id verity:verity, and then it returns
     * that entry.
     */
    private static CompoundTag onlyVerity(Path entitiesFile) throws Exception {
        ListTag entities = NbtIo.m_128937_(entitiesFile.toFile()).m_128437_("Entities", Tag.TAG_COMPOUND);
        assertEquals(1, entities.size(), entities.toString());
        assertEquals("verity:verity", entities.m_128728_(0).m_128461_("id"));
        return entities.m_128728_(0);
    }

    /**
     * The four ints go from high bits to low: the top and bottom halves of the most significant
     * long, then those of the least significant long, each cut to 32 bits by the int cast. For
     * example, a most value of 0x0000000100000002 gives 1,2.
     */
    private static String ints(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        // A half with its top bit set comes out as a negative int, which is how NBT stores it.
        return "[I;" + (int) (most >> 32) + "," + (int) most + "," + (int) (least >> 32) + "," + (int) least + "]";
    }
}
