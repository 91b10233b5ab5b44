/*
 * Drives the title menu through GameMIDlet in the headless emulator by tapping key codes and
 * reading its fields by name through Emu. The emulator and menu are started once for the whole
 * class, so the tests share one menu and each one walks back to entry 0 with backToFirst. The
 * tests cover moving between entries, the help and about pages, sound, the load slots, and pausing
 * and resuming the app.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The title screens, run through GameMIDlet in the headless emulator. Each test starts and ends
 * on the title menu's first entry.
 */
public class TitleTest {

    /**
     * One menu instance shared by every test; assertSame checks that actions which should not
     * leave the menu still show this same object.
     */
    private static Object menu;

    @BeforeClass
    public static void startGame() throws Exception {
        Emu.startToMenu();
        menu = Emu.screen();
    }

    private static int sel() throws Exception {
        return ((Integer) Emu.get(menu, "sel")).intValue();
    }

    private static int state() throws Exception {
        return ((Integer) Emu.get(menu, "menuState")).intValue();
    }

    /**
     * Presses -4 until the wanted entry is selected, then fires; the six entries wrap, so the loop
     * reaches any of them.
     */
    private static void choose(int entry) throws Exception {
        while (sel() != entry) {
            Emu.tap(-4);
        }
        Emu.tap(-5);
    }

    /**
     * The right soft key returns to menu state 6, then -4 walks the selection around to entry 0.
     */
    private static void backToFirst() throws Exception {
        Emu.tap(-7);
        assertEquals(6, state());
        while (sel() != 0) {
            Emu.tap(-4);
        }
    }

    @Test
    public void leftAndRightWalkTheSixEntriesWithMusicPlaying() throws Exception {
        assertNotNull(Emu.get("control.GameSettings", "music"));
        // Left from entry 0 wraps to 5, and each press of -4 moves one entry on: i = 1 gives (5 +
        // 1) % 6 = 0, and i = 6 gives 5 again.
        Emu.tap(-3);
        assertEquals(5, sel());
        for (int i = 1; i <= 6; i++) {
            Emu.tap(-4);
            assertEquals((5 + i) % 6, sel());
        }
    }

    @Test
    public void helpAndAboutPagesGoBackWithTheRightSoftKey() throws Exception {
        choose(2);
        assertEquals(3, state());
        backToFirst();
        choose(4);
        assertEquals(8, state());
        backToFirst();
    }

    @Test
    public void soundTogglesTheMusic() throws Exception {
        choose(3);
        assertEquals(2, state());
        // Fire toggles soundEnabled and starts or stops the music with it, so two presses bring
        // back the first setting.
        Emu.tap(-5);
        assertFalse(((Boolean) Emu.get("control.GameSettings", "soundEnabled")).booleanValue());
        assertNull(Emu.get("control.GameSettings", "music"));
        Emu.tap(-5);
        assertTrue(((Boolean) Emu.get("control.GameSettings", "soundEnabled")).booleanValue());
        assertNotNull(Emu.get("control.GameSettings", "music"));
        backToFirst();
    }

    @Test
    public void loadShowsThreeEmptySlotsAndAnEmptySlotDoesNothing() throws Exception {
        choose(1);
        assertEquals(7, state());
        int[][] slots = (int[][]) Emu.get("control.GameSettings", "slotValues");
        for (int i = 0; i < 3; i++) {
            // A 0 in the first value marks a slot as empty.
            assertEquals(0, slots[i][0]);
        }
        Emu.tap(-2);
        assertEquals(1, ((Integer) Emu.get("ui.menu.MenuScreen", "slotIndex")).intValue());
        Emu.tap(-5);
        // The test waits a few frames so that any screen change has time to happen before it
        // checks that the menu is still shown in state 7.
        Emu.frames(3);
        assertSame(menu, Emu.screen());
        assertEquals(7, state());
        backToFirst();
    }

    @Test
    public void hidingTheCanvasWaitsForAKeyAndResumes() throws Exception {
        // Pausing clears readyForInput and stops the music; the next key press sets both back.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertFalse(((Boolean) Emu.get("control.GameCanvas", "readyForInput")).booleanValue());
        assertNull(Emu.get("control.GameSettings", "music"));
        Emu.tap(-4);
        assertTrue(((Boolean) Emu.get("control.GameCanvas", "readyForInput")).booleanValue());
        assertNotNull(Emu.get("control.GameSettings", "music"));
        // The resuming key is not passed on.
        assertEquals(0, sel());
        assertSame(menu, Emu.screen());
    }
}
