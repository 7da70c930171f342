/*
 * Tests Verity ID profiles end to end with scripted game sessions, and also unit-tests ids,
 * profile JSON, the saved world record and the local profile cache. The sessions link, re-tag,
 * reset and activate profiles, then read printed sections, the saved world data and the client
 * config. The portal's download count is read from a data file beside the hosts file given to the
 * game JVM. Each @TempDir run is a fresh folder per test, while the nested Shared classes play
 * their session once and then check it in several tests.
 */
package com.lanrafen.veritysuite.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.launcher.GameRun.section;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lanrafen.smileysugc.api.LocalProfileCache;
import com.lanrafen.smileysugc.profile.VerityProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import stubs.launcher.GameRun;

/** Verity ID profiles: /verityid, the prompt, the UGC workflow screen, /smileysugc, the profile cache and login. */
class ProfileJobsTest {
    /**
     * The default voice id. It is what fishVoiceIdOrDefault returns for a profile with no voice,
     * and the id typed on the Create tab.
     */
    private static final String VOICE = "711cf3ed00ab441a8f54a45058047b7a";

    @TempDir
    Path run;

    /** One session: Dev links, re-tags and resets a profile, Bob joins, the world is opened to LAN and Cy joins. */
    @Nested
    class SharedStart extends GameRun.Shared {
        @Override
        protected String played(Path run) throws Exception {
            // Dev links ABC-123 and then VFA-629, and tries a malformed id and an unknown one. Bob
            // joins and tries to reset Dev, and Dev resets Bob. Dev activates SKY-404, resets
            // himself, and opens the world to LAN, after which Cy joins. Dev then resets through
            // the UGC screen, submits vfa-629 in the prompt, activates ABC-123, drops the item and
            // respawns.
            return GameRun.play(run,
                    "/verityid ABC-123", "await is ready", "items",
                    "/verityid set VFA-629", "await is ready", "items",
                    "/verityid x", "/verityid NOP-000", "await Could not validate", "esc",
                    "join Bob", "as Bob /verityid reset Dev", "/verityid reset Bob",
                    "/smileysugc activate SKY-404", "await Activated",
                    "/verityid reset", "items",
                    "lan", "join Cy",
                    "mods", "click Open UGC workflow", "click Settings", "click Reset to Default Verity", "await Enter a new ID", "screen",
                    "type 0 vfa-629", "click Submit", "await is ready", "items",
                    "/smileysugc activate ABC-123", "await is ready", "drop", "respawn");
        }

        @Test
        void job1_verityIdLinksAndReTagsTheItemAndRefusesMalformedAndUnknownIds() {
            String first = section(out, "> /verityid ABC-123", "> /verityid set");
            assertTrue(first.contains("[chat] Your Verity profile ABC-123 is ready."), out);
            // A linked item carries the profile id, its hue, a nonce and the profile's display
            // name.
            assertTrue(first.contains("SuiteProfileId=\"ABC-123\"") && first.contains("VerityHue=200")
                    && first.contains("SuiteNonce=") && first.contains("display={Name=\"Verity™\"}"), first);
            String retagged = section(out, "> /verityid set", "> /verityid x");
            assertTrue(retagged.contains("[item] inventory 0: 1 item.verity.verity") && retagged.contains("display={Name=\"Ember™\"}"), retagged);
            // Re-tagging to another profile keeps the item's nonce, and only the profile tags
            // change.
            assertEquals(nonce(first), nonce(retagged));
            assertTrue(out.contains("[chat] Invalid Verity ID. Use a code such as VFA-629."), out);
            assertTrue(out.contains("[chat] Could not validate that Verity ID. Check it and try again."), out);
            // A linked player who dropped the item gets it back on respawn.
            assertTrue(GameRun.printed(out, "drop").contains("[world] ItemEntity \"1 Verity™\""), out);
            assertTrue(GameRun.printed(out, "respawn").contains("[inventory Dev] 0: 1 Verity™"), out);
        }

        @Test
        void job2_resetEmptiesTheCallersItemsAndResettingAnotherNeedsPermission() throws Exception {
            // Bob is not allowed to reset another player, so the reset form that takes a name is
            // unknown to him.
            assertTrue(out.contains("[to Bob] Unknown or incomplete command: verityid reset Dev"), out);
            // Resetting Bob sends him a profile sync packet.
            assertTrue(section(out, "> /verityid reset Bob", "> /smileysugc").contains("[packet to Bob] ProfileSyncPayload"), out);
            assertTrue(out.contains("[chat] Reset Verity ID for Bob."), out);
            // The newline makes sure this span starts at Dev's bare "/verityid reset" step, not at
            // the "reset Dev" or "reset Bob" steps.
            String reset = section(out, "> /verityid reset\n", "> lan");
            // After his own reset, Dev's "items" step prints no item line.
            assertTrue(reset.contains("[chat] Reset Verity ID for Dev.") && !reset.contains("[item]"), reset);
            // savedData reads the world's saved suite data after the session has ended.
            assertFalse(GameRun.savedData(run).record(GameRun.playerId("Bob")).hasValidProfile());
        }

        @Test
        void job3_onASharedWorldAPlayerWithoutAProfileIsPromptedAndTheSubmittedIdApplied() throws Exception {
            // On the shared world, Cy joins without a profile and gets the prompt packet.
            assertTrue(section(out, "> join Cy", "> mods").contains("[packet to Cy] ProfilePromptPayload"), out);
            String prompt = section(out, "> click Reset to Default Verity", "> type 0");
            assertTrue(prompt.contains("[screen] ProfilePromptScreen \"Link your Verity\"")
                    && prompt.contains("text: Your Verity ID was reset. Enter a new ID."), prompt);
            // The id was typed in lower case and is applied as VFA-629, with the Ember name.
            String submitted = section(out, "> click Submit", "> /smileysugc activate ABC-123");
            assertTrue(submitted.contains("[chat] Your Verity profile VFA-629 is ready.") && submitted.contains("Ember™"), submitted);
            // The world records that Cy was prompted.
            assertTrue(GameRun.savedData(run).record(GameRun.playerId("Cy")).joinPromptSent());
        }

        @Test
        void job5_smileysugcActivateAppliesLocallyAloneAndThroughTheServerOnASharedWorld() throws Exception {
            assertTrue(out.contains("[chat] Activated SKY-404 (Nimbus)."), out);
            // This span covers everything after the shared-world activation step.
            String shared = section(out, "> /smileysugc activate ABC-123", "> quit");
            assertTrue(shared.contains("[chat] Validating Verity ID ABC-123 on the server...")
                    && shared.contains("[chat] Your Verity profile ABC-123 is ready."), shared);
            // On the shared world, the activation went through the server and is stored in Dev's
            // world record.
            assertEquals("ABC-123", GameRun.savedData(run).record(GameRun.playerId("Dev")).profileId());
            // The client kept what it applied alone in the world; once others were in, profiles applied for the session only.
            String client = Files.readString(run.resolve(GameRun.CLIENT_CONFIG));
            // The local profile is still VFA-629 and not the later ABC-123.
            assertTrue(client.contains("localProfileId = \"VFA-629\""), client);
        }
    }

    @Test
    void job5_anIdWithAnIIsFetchedUnderATurkishLocale() throws Exception {
        // Under a Turkish locale, a locale-sensitive toUpperCase turns "i" into a dotted capital
        // I. So this passes only if the id is upper-cased in a way that gives MIA-777.
        String out = GameRun.play(run, List.of("-Duser.language=tr", "-Duser.country=TR"), "/smileysugc activate mia-777", "await Activate");
        assertTrue(out.contains("[chat] Activated MIA-777 (Mia)."), out);
    }

    /** The UGC workflow screen's Search, Create and Settings tabs. */
    @Test
    void job4_ugcWorkflowScreenActivatesPublishesAndResetsHistory() throws Exception {
        // Seeds the world data with a memory before the game starts, so the history reset has
        // something to clear. The data is stored as a root compound holding "data", in world/data
        // under the storage id.
        SuiteWorldData seeded = new SuiteWorldData();
        seeded.record(GameRun.playerId("Dev")).addMemory("likes cake");
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", seeded.m_7176_(new CompoundTag()));
        NbtIo.m_128944_(root, Files.createDirectories(run.resolve("world/data")).resolve(SuiteWorldData.STORAGE_ID + ".dat").toFile());
        // The count is read before the session, so the later check can show that activating
        // fetched from the portal.
        long downloads = portalDownloads("SKY-404");

        // On the Search tab, an unknown id fails and sky-404 is activated. On the Create tab, a
        // draft named "Z" is published, then tested, then renamed and published. On the Settings
        // tab, the mod is turned off, a key is typed and the history is reset.
        String out = GameRun.play(run,
                "mods", "click Open UGC workflow", "type 4 nop-000", "click Activate", "await Activate failed", "screen",
                "type 4 sky-404", "click Activate", "await Activated", "screen", "items",
                "click Create", "type 3 Z", "type 4 90", "type 5 " + VOICE, "type 6 A tinkerer who builds redstone clocks.",
                "click Publish", "screen", "click Test", "screen",
                "type 3 Zeta", "click Publish", "await Published as", "screen", "items",
                "click Settings", "click Mod Enabled", "type 4 fish-test-key", "click Reset Verity History", "screen", "esc");

        assertTrue(out.contains("text: Activate failed: No profile with id NOP-000"), out);
        String activated = section(out, "> type 4 sky-404", "> click Create");
        assertTrue(activated.contains("text: Activated SKY-404 (Nimbus).") && activated.contains("Nimbus™"), activated);
        assertTrue(portalDownloads("SKY-404") > downloads);
        // A name of one character is refused with the minimum-length message.
        assertTrue(section(out, "> click Publish", "> click Test").contains("text: Name must be at least 2 characters."), out);
        assertTrue(out.contains("text: Applied draft locally for testing."), out);
        String published = section(out, "> type 3 Zeta", "> click Settings");
        // The publish output shows the item renamed and the author set to the player's name.
        assertTrue(published.contains("text: Published as ") && published.contains("display={Name=\"Zeta™\"}")
                && published.contains("\"author\":\"Dev\""), published);
        String settings = section(out, "> click Settings", "> esc");
        assertTrue(settings.contains("Button Mod Enabled: OFF") && settings.contains("text: Requested Verity history reset on server."), settings);

        PlayerVerityRecord dev = GameRun.savedData(run).record(GameRun.playerId("Dev"));
        // The memory seeded before the session is gone after "Reset Verity History".
        assertTrue(dev.memories().isEmpty());
        assertEquals("Zeta", dev.profile().customName());
        String client = Files.readString(run.resolve(GameRun.CLIENT_CONFIG));
        // The client config keeps the key, the mod turned off, and the published profile's id as
        // the local profile.
        assertTrue(client.contains("fishApiKey = \"fish-test-key\"") && client.contains("enabled = false")
                && client.contains("localProfileId = \"" + dev.profileId() + "\""), client);
    }

    /** Two profiles activated while the portal answers; then the portal is out of reach and the world is new. */
    @Nested
    class PortalDown extends GameRun.Shared {
        @Override
        protected String played(Path run) throws Exception {
            // The first session activates two profiles while the portal answers, which fills the
            // cache and leaves ABC-123 applied last.
            GameRun.play(run, "/smileysugc activate SKY-404", "await Activated", "/smileysugc activate ABC-123", "await Activated");
            String client = Files.readString(run.resolve(GameRun.CLIENT_CONFIG));
            // The portal URL is pointed at local port 1, where nothing answers, so fetches fail
            // with a connection error.
            GameRun.write(run, GameRun.CLIENT_CONFIG, client.replaceFirst("apiBaseUrl = \"[^\"]*\"", "apiBaseUrl = \"https://localhost:1\""));
            // Deleting the world makes the next session start a new one.
            deleteTree(run.resolve("world"));

            return GameRun.play(run, "items", "/smileysugc activate SKY-404", "await Activated",
                    "/smileysugc activate VFA-629", "await Activate failed", "items");
        }

        @Test
        void job6_withThePortalDownAProfileFetchedBeforeComesFromTheCache() {
            assertTrue(Files.exists(run.resolve("smileys_ugc/profiles/SKY-404.json")));
            assertTrue(out.contains("[chat] Activated SKY-404 (Nimbus)."), out);
            assertTrue(out.contains("[chat] Activate failed: java.net.ConnectException"), out);
            // VFA-629 was never fetched, so it fails and the item keeps SKY-404.
            assertTrue(section(out, "> /smileysugc activate VFA-629", "> quit").contains("SuiteProfileId=\"SKY-404\""), out);
        }

        @Test
        void job7_singlePlayerLoginAppliesTheLocalProfile() {
            // The first "items" step in the new world, before any activation, shows ABC-123, the
            // profile that was applied last and kept in the client config.
            assertTrue(section(out, "> items", "> /smileysugc").contains("SuiteProfileId=\"ABC-123\""), out);
        }
    }

    @Test
    void job7_aSavedProfileThatIsNotAJsonObjectGivesTheDefaultProfileAtStart() throws Exception {
        // A saved profile that is JSON but not an object must not stop the game from starting: the
        // given item keeps its plain item name.
        GameRun.write(run, GameRun.CLIENT_CONFIG, "[UGC]\nlocalProfileJson = \"[1]\"\n");
        String out = GameRun.play(run, "/give Dev verity:verity", "items");
        assertTrue(GameRun.printed(out, "items").contains("[item] inventory 0: 1 item.verity.verity"), out);
    }

    @Test
    void idsAreTrimmedUpperCasedAndMatchThePattern() {
        // Ids are trimmed and upper-cased before they are checked.
        assertEquals("VFA-629", ProfileService.normalizeId(" vfa-629 "));
        assertTrue(ProfileService.isValidId(" vfa-629 "));
        // Length runs from 2 to 64 and an underscore is allowed, while one character, a leading
        // "-", a space and null are all refused.
        assertTrue(ProfileService.isValidId("a_"));
        assertTrue(ProfileService.isValidId("A".repeat(64)));
        assertFalse(ProfileService.isValidId("A".repeat(65)));
        assertFalse(ProfileService.isValidId("x"));
        assertFalse(ProfileService.isValidId("-AB"));
        assertFalse(ProfileService.isValidId("AB C"));
        assertFalse(ProfileService.isValidId(null));
    }

    @Test
    void profileJsonFallsBackClampsAndRoundTrips() {
        // A blank id becomes null, a blank name becomes Verity, a hue of 400 is clamped to 360, a
        // blank identity becomes the default, and the rules are trimmed.
        VerityProfile read = VerityProfile.fromJson("{\"id\":\" \",\"customName\":\"\",\"hue\":400,\"identity\":\"  \",\"customRules\":\" r \"}");
        assertNull(read.id());
        assertEquals("Verity", read.customName());
        assertEquals(360, read.hue());
        assertEquals(VerityProfile.DEFAULT_IDENTITY, read.identity());
        assertEquals("r", read.customRules());
        assertEquals(VOICE, read.fishVoiceIdOrDefault());
        assertEquals(VerityProfile.defaultProfile(), VerityProfile.fromJson(" "));
        // A draft has no id, so its JSON has no id field, and reading that JSON back gives an
        // equal draft.
        VerityProfile draft = VerityProfile.draft(" Zeta ", -5, "", "", null);
        assertFalse(draft.toJson().contains("\"id\""));
        assertEquals(draft, VerityProfile.fromJson(draft.toJson()));
        // JSON that is not an object throws instead of falling back.
        assertThrows(RuntimeException.class, () -> VerityProfile.fromJson("[1]"));
    }

    @Test
    void recordKeepsProfileAcrossSaveAndResetGivesFreshNonce() {
        SuiteWorldData data = new SuiteWorldData();
        PlayerVerityRecord record = data.record(GameRun.playerId("Dev"));
        // The id is stored in its normalized form, so "abc-123" reads back as ABC-123.
        record.setProfile(VerityProfile.fromJson("{\"id\":\"abc-123\",\"customName\":\"Ava\"}"));
        record.ensureNonce();
        record.markJoinPromptSent();
        record.addMemory("likes cake");

        // The data is written to a compound and loaded from it, so every field is checked through
        // a real save and load.
        PlayerVerityRecord loaded = SuiteWorldData.load(data.m_7176_(new CompoundTag())).record(GameRun.playerId("Dev"));
        assertEquals("ABC-123", loaded.profileId());
        assertEquals("Ava", loaded.profile().customName());
        assertEquals(record.itemNonce(), loaded.itemNonce());
        assertTrue(loaded.joinPromptSent());

        String nonce = loaded.itemNonce();
        // clearProfile also clears the prompt flag and the memories, and it gives a new non-blank
        // nonce.
        loaded.clearProfile();
        assertFalse(loaded.hasValidProfile());
        assertFalse(loaded.joinPromptSent());
        assertTrue(loaded.memories().isEmpty());
        assertFalse(loaded.itemNonce().isBlank());
        assertNotEquals(nonce, loaded.itemNonce());
    }

    @Test
    void cacheKeepsProfilesInsideItsFolder() throws Exception {
        // Creating the client with the temp folder gives the cache its game folder.
        new Minecraft(run.toFile(), new User("Dev"), location -> Optional.empty());
        // An id with path characters has to stay inside the profiles folder.
        VerityProfile escaping = VerityProfile.defaultProfile().withId("../AB.C");
        LocalProfileCache.saveProfile(escaping);
        LocalProfileCache.saveProfile(VerityProfile.draft("Zeta", 0, "", "", ""));

        try (var files = Files.list(run.resolve("smileys_ugc/profiles"))) {
            // Only one file exists, because the draft has no id. In "../AB.C", each "." and "/"
            // becomes "_", which gives ___AB_C.json.
            assertEquals("___AB_C.json", files.map(file -> file.getFileName().toString()).reduce("", String::concat));
        }
        // Loading by the raw id finds the file under its escaped name. An id that was never saved
        // gives null.
        assertEquals(escaping, LocalProfileCache.loadProfile("../AB.C"));
        assertNull(LocalProfileCache.loadProfile("NOP-000"));
    }

    private static String nonce(String items) {
        // 12 is the length of SuiteNonce=" , so start points at the first character of the nonce
        // value.
        int start = items.indexOf("SuiteNonce=\"") + 12;
        return items.substring(start, items.indexOf('"', start));
    }

    /** The portal's download count, from the data file it keeps beside the hosts file the game is pointed at. */
    private static long portalDownloads(String id) throws Exception {
        // The regex keeps only the path given after -Djdk.net.hosts.file= in the saved JVM
        // options.
        String options = Files.readString(Path.of("stubs/servers/.state/jvm-options"));
        String hosts = options.replaceAll("(?s).*-Djdk\\.net\\.hosts\\.file=(\\S+).*", "$1");
        // profiles.json sits in the same folder as that hosts file. The count of the first entry
        // with a matching id is returned.
        for (JsonElement profile : JsonParser.parseString(Files.readString(Path.of(hosts).resolveSibling("profiles.json"))).getAsJsonArray()) {
            if (id.equals(profile.getAsJsonObject().get("id").getAsString())) return profile.getAsJsonObject().get("downloads").getAsLong();
        }
        throw new AssertionError("No profile " + id);
    }

    private static void deleteTree(Path root) throws Exception {
        try (var paths = Files.walk(root)) {
            // Sorting in reverse puts each child before its parent, so every folder is already
            // empty when it is deleted.
            for (Path path : paths.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }
}
