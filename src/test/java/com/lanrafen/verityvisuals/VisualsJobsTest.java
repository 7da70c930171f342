/*
 * Plays two scripted sessions once, before all tests, and splits their output into the frames that
 * each render line printed. The tests read those frames by index, so adding or moving a render
 * line in either script shifts every index after it. The plain run places Veritys without a
 * profile, toggles Visuals off and on, and walks through the face commands. The profiled run links
 * a profile, places its Verity and lets it speak while a frame is rendered every five ticks.
 * Textures, the model's top and the texture's middle are parsed from frame text with the patterns
 * below.
 */
package com.lanrafen.verityvisuals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanrafen.verityvisuals.client.FaceVariantMap;

import stubs.launcher.GameRun;

/** The visuals as a player sees them: `render` prints each frame's draws per render type and texture. */
class VisualsJobsTest {
    private static final String FACES = "smileys_verity_suite:textures/entity/faces/";
    /**
     * Opens the mods screen and flips Visuals: off on its first use in a script, back on on its
     * second.
     */
    private static final String[] TOGGLE_VISUALS = {"mods", "click Enable Visuals", "click Save"};
    /**
     * Matches only 768-quad draws under m_110458_. texture() therefore picks the sphere and skips
     * held items, the cube and the 1536-quad draw of two Veritys.
     */
    private static final Pattern TEXTURE = Pattern.compile("\\[render] m_110458_\\[(\\S+)]: 768 quads");
    /**
     * The top of the drawn model, read from a y range that starts at 0.00.
     */
    private static final Pattern TOP = Pattern.compile("y 0\\.00\\.\\.(\\d+\\.\\d+)");
    /**
     * The z of the texture's middle, which shows which way the sphere faces.
     */
    private static final Pattern MIDDLE_Z = Pattern.compile("texture middle at \\(\\S+, \\S+, (\\S+)\\)");

    @TempDir
    static Path runs;

    /** Frames of a Verity placed from a plain item: Visuals off and on, then the face commands. */
    private static List<String> plain;
    private static String plainOut;
    /** Frames of a Verity placed from a profile item (hue 200), before, while and after it speaks. */
    private static List<String> profiled;

    @BeforeAll
    static void play() throws Exception {
        // Plain frames, in order: 0 held with Visuals on, 1 held with Visuals off, 2 placed with
        // Visuals off, 3 just after Visuals come back on, 4 sixty ticks later. Frames 5 to 9
        // follow the preview, cycle, clear, set and reset commands. Frames 10 to 13 follow
        // previews 5, 10, 14 and 15, and frame 14 has a second, hurt Verity placed under preview
        // 3.
        List<String> lines = new ArrayList<>(List.of("/verityvisuals face current", "/give Dev verity:verity", "render"));
        lines.addAll(Arrays.asList(TOGGLE_VISUALS));
        lines.addAll(List.of("render", "use block", "render"));
        lines.addAll(Arrays.asList(TOGGLE_VISUALS));
        lines.addAll(List.of("render", "tick 60", "render",
                "/verityvisuals face list", "tab /verityvisuals face set ", "/verityvisuals face helpers", "/verityvisuals face current",
                "/verityvisuals face preview 16", "/verityvisuals face preview 7", "render",
                "/verityvisuals face cycle", "render", "/verityvisuals face preview clear", "render",
                "/verityvisuals face set happy 9", "render", "/verityvisuals face reset", "render",
                "/verityvisuals face preview 5", "render", "/verityvisuals face preview 10", "render",
                "/verityvisuals face preview 14", "render", "/verityvisuals face preview 15", "render",
                "/give Dev verity:verity{VerityVariant:\"hurt\"}", "use block", "/verityvisuals face preview 3", "render"));
        plainOut = GameRun.play(runs.resolve("plain"), lines.toArray(String[]::new));
        plain = frames(plainOut);

        // The profiled run needs the voice and brain keys in its client config before the Verity
        // can speak.
        GameRun.write(runs.resolve("profiled"), GameRun.CLIENT_CONFIG,
                "[Voice]\n\tfishApiKey = \"fish-test-key\"\n[BrainInternal]\n\tgeminiApiKey = \"gemini-test-key\"\n");
        // Profiled frames: 0 held after linking ABC-123, 1 held with Visuals off, 2 placed and
        // idle with Visuals back on. Frames 3 to 42 come every five ticks after 'hello verity', 43
        // a hundred ticks later, and 44 under preview 3.
        lines = new ArrayList<>(List.of("/verityid ABC-123", "tick 40", "render"));
        lines.addAll(Arrays.asList(TOGGLE_VISUALS));
        lines.add("render");
        lines.addAll(Arrays.asList(TOGGLE_VISUALS));
        lines.addAll(List.of("use block", "tick 60", "render", "hello verity"));
        for (int i = 0; i < 40; i++) lines.addAll(List.of("tick 5", "render"));
        lines.addAll(List.of("tick 100", "render", "/verityvisuals face preview 3", "render"));
        profiled = frames(GameRun.play(runs.resolve("profiled"), lines.toArray(String[]::new)));
    }

    @Test
    void placedVerityIsTheSphereWithItsVariantsFaceTintedByItsProfileHueAndTheHostsCubeWithVisualsOff() {
        // In frame 2 Visuals are off, so the placed Verity is the host's cube: 6 quads of its
        // happy texture. Frame 3 is the sphere with face 13.
        assertTrue(plain.get(2).contains("[render] m_110458_[verity:textures/entity/verity/happy.png]: 6 quads"), plain.get(2));
        assertTrue(plain.get(3).contains("[render] m_110458_[" + FACES + "face_13.png]: 768 quads"), plain.get(3));

        // The profile's hue makes the idle sphere draw a generated hue texture instead of a face
        // file.
        String tinted = texture(profiled.get(2));
        assertTrue(tinted.startsWith("smileys_verity_suite:dynamic/hue/"), profiled.get(2));
    }

    @Test
    void sphereTurnsTowardTheNearPlayerAndStretchesWithTheTalkingFaceWhileALineIsSpoken() {
        // Placed 1.5 blocks in front of the player (z 1.5) while Visuals were off, so it first looks away.
        assertTrue(middleZ(plain.get(3)) > 1.6, plain.get(3));
        assertTrue(middleZ(plain.get(4)) < 1.4, plain.get(4));

        String idle = texture(profiled.get(2));
        // An idle sphere's top sits at 0.48. While it talks, at least one frame must stretch past
        // 0.55.
        assertEquals(0.48, top(profiled.get(2)), 0.005);
        // The last frame is drawn under preview 3, the speaking face, so its texture is the tinted
        // talking one the spoken frames are searched for.
        String talking = texture(profiled.get(profiled.size() - 1));
        assertNotEquals(idle, talking);
        // Frames 3 to 42, the ones rendered every five ticks while the line was spoken.
        List<String> spoken = profiled.subList(3, profiled.size() - 2);
        assertTrue(spoken.stream().anyMatch(frame -> texture(frame).equals(talking) && top(frame) > 0.55), String.join("\n", spoken));
        // Frame 43, a hundred ticks on, must be back to the idle texture and height.
        String after = profiled.get(profiled.size() - 2);
        assertEquals(idle, texture(after), after);
        assertEquals(0.48, top(after), 0.005);
    }

    @Test
    void heldVerityItemIsTheSmallSphereAndTheHostsItemWithItsProfileHueWithVisualsOff() {
        assertTrue(plain.get(0).contains("[render] m_110470_[" + FACES + "face_13.png]: 768 quads"), plain.get(0));
        assertTrue(plain.get(1).contains("[render] m_110458_[verity:textures/entity/verity/happy.png]: 1 quads"), plain.get(1));
        // Without a profile the host's item is drawn untinted.
        assertTrue(plain.get(1).contains("colour ffffff"), plain.get(1));

        // Held with Visuals on, the profiled sphere draws under m_110470_ with a hue texture,
        // where the plain one in frame 0 used face_13.
        assertTrue(profiled.get(0).contains("[render] m_110470_[smileys_verity_suite:dynamic/hue/"), profiled.get(0));
        assertTrue(profiled.get(1).contains("[render] m_110458_[verity:textures/entity/verity/happy.png]: 1 quads"), profiled.get(1));
        // Hue 200 gives 66ccff. Blue is the largest channel and red the smallest, so hue = 240 -
        // 60 × (0xcc - 0x66) / (0xff - 0x66) = 240 - 40 = 200.
        assertTrue(profiled.get(1).contains("colour 66ccff"), profiled.get(1));
    }

    @Test
    void composedVariantsAreDrawnWithTheirRegisteredComposedTextures() {
        // Frames 10 to 13 follow previews 5, 10, 14 and 15, each drawn with the composed texture
        // registered for its variant.
        String[] composed = {"happy_sleep", "neutral_talking", "smiling_evil", "hurt"};
        for (int i = 0; i < composed.length; i++) {
            assertEquals("smileys_verity_suite:dynamic/composed/" + composed[i], texture(plain.get(10 + i)));
        }
    }

    @Test
    void faceCommandsAnswerAndTheNextFrameUsesTheChosenFace() {
        // This first command runs before any Verity exists.
        assertTrue(plainOut.contains("> /verityvisuals face current\n[chat] No Verity within 24 blocks."), plainOut);
        assertTrue(plainOut.contains("  happy → 13 (face_13)\n  happy_talking → 3 (face_03)\n  happy_sleep → 5 (runtime composed from noface + Verity JE)"), plainOut);
        assertTrue(plainOut.contains("Preview override: off"), plainOut);
        // Tab completion after 'face set ' lists every JE variant, space-separated, in the order
        // of FaceVariantMap.JE_VARIANTS.
        assertEquals("[suggestions] " + String.join(" ", FaceVariantMap.JE_VARIANTS), GameRun.printed(plainOut, "tab /verityvisuals face set "));
        assertTrue(plainOut.contains("  3 = face_03 (speaking)\n") && plainOut.contains("  13 = face_13 (idle)\n"), plainOut);
        assertTrue(plainOut.contains("[chat] Nearest Verity JE variant: happy\nVisual variant: happy\n"), plainOut);
        assertTrue(plainOut.contains("Resolved helper face: 13 (face_13)"), plainOut);
        // Preview 16 is refused by the 0 to 15 range, so the preview 7 after it is what frame 5
        // shows.
        assertTrue(plainOut.contains("[chat] Integer must be between 0 and 15, found 16"), plainOut);
        assertTrue(plainOut.contains("[chat] Previewing face_07 on all Veritys."), plainOut);
        assertTrue(plainOut.contains("[chat] Cycled preview to face_01 (1/15)"), plainOut);
        assertTrue(plainOut.contains("[chat] Cleared face preview override."), plainOut);
        assertTrue(plainOut.contains("[chat] Mapped JE 'happy' → face_09 (9)."), plainOut);
        assertTrue(plainOut.contains("[chat] Reset face mappings to defaults."), plainOut);
        // Frames 5 to 9: preview 7, cycle, clear back to happy's face 13, happy mapped to 9, and
        // reset back to 13.
        String[] drawn = {"face_07", "face_01", "face_13", "face_09", "face_13"};
        for (int i = 0; i < drawn.length; i++) {
            assertEquals(FACES + drawn[i] + ".png", texture(plain.get(5 + i)));
        }
        // The preview is drawn on every Verity, the one of a composed variant (hurt) too.
        String both = plain.get(plain.size() - 1);
        // Each Verity is 768 quads, so the two together make one 1536-quad draw of face_03. The
        // hurt one draws no composed texture here.
        assertTrue(both.contains("[render] m_110458_[" + FACES + "face_03.png]: 1536 quads") && !both.contains("composed"), both);
        assertFalse(plainOut.contains("[error]"), plainOut);
    }

    /** What each `render` printed, in order. */
    private static List<String> frames(String out) {
        List<String> frames = new ArrayList<>();
        // Each script line's output follows its echo, '> ' after a newline. Only blocks echoing
        // 'render' are kept, with that echo line removed.
        for (String block : out.split("\n> ")) {
            if (block.startsWith("render\n")) frames.add(block.substring("render\n".length()).strip());
        }
        return frames;
    }

    private static String texture(String frame) {
        // Fails the test when the frame has no matching draw. Otherwise the first match wins; the
        // next two helpers work the same way.
        Matcher matcher = TEXTURE.matcher(frame);
        assertTrue(matcher.find(), frame);
        return matcher.group(1);
    }

    private static double top(String frame) {
        Matcher matcher = TOP.matcher(frame);
        assertTrue(matcher.find(), frame);
        return Double.parseDouble(matcher.group(1));
    }

    private static double middleZ(String frame) {
        Matcher matcher = MIDDLE_Z.matcher(frame);
        assertTrue(matcher.find(), frame);
        return Double.parseDouble(matcher.group(1));
    }
}
