/*
 * Calls SuiteConfig's rules directly, with no game session: turning old brain values into presets,
 * syncing with the host's settings, and choosing a system prompt. Before each test, every config
 * spec is bound to an empty in-memory config, so get and set work without files. migrate writes
 * the old file and removes the marker before each call, which lets a single test run several
 * migrations in a row.
 */
package com.lanrafen.veritysuite.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.electronwill.nightconfig.core.CommentedConfig;

import net.minecraftforge.fml.loading.FMLPaths;

import varmite.verity.VerityConfig;

/** The rules under the settings jobs: legacy values to presets, the host sync and the prompt fallbacks. */
class SuiteConfigTest {
    @TempDir
    Path dir;

    /**
     * The game folder points at the temp folder, where migrate writes its files. Binding new
     * in-memory configs keeps values from leaking from one test into the next.
     */
    @BeforeEach
    void loadSpecs() throws Exception {
        FMLPaths.setGameDir(dir);
        Files.createDirectories(dir.resolve("config"));
        SuiteConfig.CLIENT_SPEC.setConfig(CommentedConfig.inMemory());
        SuiteConfig.SERVER_SPEC.setConfig(CommentedConfig.inMemory());
        VerityConfig.SPEC.setConfig(CommentedConfig.inMemory());
    }

    /**
     * The marker is deleted first, so each call here migrates the file just written.
     */
    private void migrate(String legacyBrain) throws Exception {
        Files.writeString(dir.resolve("config/verity_brain-common.toml"), legacyBrain);
        Files.deleteIfExists(dir.resolve("config/smileys_verity_suite.migrated-v3"));
        SuiteConfig.migrateLegacy();
    }

    /** The branches that the legacy file of the settings job leaves untaken. */
    @Test
    void legacyModelThinkingAndWindowMapOntoPresetsInBothCopies() throws Exception {
        // SMART is set first, so the FAST that follows shows the migration overwrote the value.
        SuiteConfig.LOCAL_BRAIN_MODEL_PRESET.set(GeminiModelPreset.SMART);
        // The model "gemini-2.5-flash" becomes FAST, "low" becomes LOW and a window of 5 becomes
        // SHORT, and the window preset goes into both the server and the local copy.
        migrate("model = \"gemini-2.5-flash\"\nthinkingLevel = \"low\"\nwindowLength = 5\n");
        assertEquals(GeminiModelPreset.FAST, SuiteConfig.LOCAL_BRAIN_MODEL_PRESET.get());
        assertEquals(GeminiThinkingPreset.LOW, SuiteConfig.LOCAL_BRAIN_THINKING_PRESET.get());
        assertEquals(MemoryWindowPreset.SHORT, SuiteConfig.BRAIN_MEMORY_PRESET.get());
        assertEquals(MemoryWindowPreset.SHORT, SuiteConfig.LOCAL_BRAIN_MEMORY_PRESET.get());

        // An unknown thinking level becomes NONE, and the other key name for the window, with 15,
        // becomes LONG.
        migrate("thinkingLevel = \"turbo\"\nshortTermHistorySize = 15\n");
        assertEquals(GeminiThinkingPreset.NONE, SuiteConfig.BRAIN_THINKING_PRESET.get());
        assertEquals(MemoryWindowPreset.LONG, SuiteConfig.LOCAL_BRAIN_MEMORY_PRESET.get());

        // A window that is not a number changes nothing, so LONG from the previous call stays.
        migrate("windowLength = \"many\"\n");
        assertEquals(MemoryWindowPreset.LONG, SuiteConfig.LOCAL_BRAIN_MEMORY_PRESET.get());
    }

    @Test
    void syncAdoptsTheHostKeyWhenTheSuiteHasNoneAndAppliesTheSuiteModel() {
        // The suite's key starts out unset in the new in-memory config, while the host has a key
        // and thinking turned on.
        VerityConfig.API_KEY.set("host-key");
        VerityConfig.AI_THINK.set(true);

        SuiteConfig.syncNativeBrainSettings();

        // The host's key is copied into both suite copies. The host then gets the FAST model, and
        // thinking goes off.
        assertEquals("host-key", SuiteConfig.LOCAL_BRAIN_GEMINI_API_KEY.get());
        assertEquals("host-key", SuiteConfig.BRAIN_GEMINI_API_KEY.get());
        assertEquals(GeminiModelPreset.FAST.model(), VerityConfig.AI_MODEL.get());
        assertEquals(false, VerityConfig.AI_THINK.get());
    }

    @Test
    void aBlankServerPromptFallsBackToTheLocalCopyAndANullPromptStoresTheTemplate() {
        // A prompt that is only whitespace counts as blank, so the local prompt is used, with
        // {NAME} filled from the map.
        SuiteConfig.BRAIN_SYSTEM_PROMPT.set(" ");
        SuiteConfig.LOCAL_BRAIN_SYSTEM_PROMPT.set("Local {NAME}");
        assertEquals("Local Ada", SuiteConfig.renderBrainPrompt(java.util.Map.of("NAME", "Ada")));

        // A null prompt stores the host's template in both copies.
        SuiteConfig.setBrainSystemPrompt(null);
        assertEquals(BrainPromptDefaults.nativeTemplate(), SuiteConfig.BRAIN_SYSTEM_PROMPT.get());
        assertEquals(BrainPromptDefaults.nativeTemplate(), SuiteConfig.LOCAL_BRAIN_SYSTEM_PROMPT.get());
    }
}
