package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {

    private static int num(Object o, String field) throws Exception {
        return ((Integer) Emu.get(o, field)).intValue();
    }

    private static int step() throws Exception {
        return num(Emu.screen(), "step");
    }

    private static void waitUntil(String what, Object o, String field, int value) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (num(o, field) != value) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(40);
        }
    }

    @Test
    public void aNewPlayerWalksOpensTheMapFightsAndCastsThroughTheTutorial() throws Exception {
        Emu.startToMenu();
        Emu.press(-5);
        Emu.release(-5);
        // Up released and the screen touched again and again while the tutorial builds and loads
        // its scene under the fade do no harm.
        for (long end = System.currentTimeMillis() + 20000; !"Tutorial".equals(Emu.screenName()) || !Integer.valueOf(1).equals(Emu.get("ui.game.Game", "mode")); Thread.sleep(10)) {
            assertTrue("the tutorial loads its scene", System.currentTimeMillis() < end);
            Emu.release(-1);
            if ("Tutorial".equals(Emu.screenName())) {
                Emu.display().pointerPressed(120, 160);
                Emu.display().pointerReleased(120, 160);
            }
        }
        Emu.waitFor("uncover", "control.GameSettings", "fading", Boolean.FALSE, 10000);
        Object tutorial = Emu.screen();
        Object scene = Emu.get(tutorial, "stage");
        Object hero = Emu.get(scene, "player");
        Object map = Emu.get(scene, "tileMap");
        assertEquals(0, ((Integer) Emu.get("control.GameSettings", "level")).intValue());
        assertTrue(((Boolean) Emu.get(scene, "showTitle")).booleanValue());
        // Holding 2, 8, 4, 6 walks 32 px up, down, left, right; the map follows the hero up.
        int x = num(hero, "posX"), y = num(hero, "posY"), scrollY = num(map, "scrollY");
        int[] keys = {50, 56, 52, 54};
        int[][] at = {{x, y - 32}, {x, y}, {x - 32, y}, {x, y}};
        for (int i = 0; i < 4; i++) {
            Emu.press(keys[i]);
            waitUntil("step " + i, tutorial, "step", i + 1);
            Emu.release(keys[i]);
            assertEquals(at[i][0], num(hero, "posX"));
            assertEquals(at[i][1], num(hero, "posY"));
            if (i == 0) {
                assertEquals(scrollY + 32, num(map, "scrollY"));
            }
        }
        // 0 opens the small map, 0 closes it.
        Emu.tap(48);
        assertEquals(3, ((Integer) Emu.get("ui.game.Game", "mode")).intValue());
        Emu.tap(48);
        assertEquals(1, ((Integer) Emu.get("ui.game.Game", "mode")).intValue());
        // A monster comes, chases the hero and attacks it; 5 strikes until it dies, and on level 0
        // its blows do no harm.
        Object[] monsters = (Object[]) Emu.get(scene, "monsters");
        waitUntil("monster 4 attacks", monsters[4], "state", 2);
        Object stats = Emu.get("ui.game.Game", "hero");
        boolean struck = false;
        for (long end = System.currentTimeMillis() + 60000; step() == 6; Thread.sleep(120)) {
            assertTrue("monster 4 dies", System.currentTimeMillis() < end);
            Emu.tap(53);
            struck |= ((Boolean) Emu.get("ui.game.GameScene", "showFloatDamage")).booleanValue();
        }
        assertTrue(struck);
        assertEquals(num(stats, "maxHp"), num(stats, "hp"));
        // Four come back; once they close in, 1 casts the skill on all of them, with a combo.
        int[] four = {1, 3, 4, 6};
        for (int i = 0; i < four.length; i++) {
            waitUntil("monster " + four[i] + " attacks", monsters[four[i]], "state", 2);
        }
        Emu.tap(49);
        int combo = 0;
        for (long end = System.currentTimeMillis() + 20000; step() == 7; Thread.sleep(20)) {
            assertTrue("all dead", System.currentTimeMillis() < end);
            combo = Math.max(combo, num(scene, "comboCount"));
        }
        assertTrue(combo >= 4);
        // Any key leaves for the game screen: the town, spawn 2.
        Emu.tap(53);
        Emu.waitScreen("Game", 10000);
        assertEquals(1, ((Integer) Emu.get("control.GameSettings", "level")).intValue());
        assertEquals(2, ((Integer) Emu.get("control.GameSettings", "spawn")).intValue());
        // The mp the tutorial refilled without limit is back within the hero's maximum.
        Emu.waitFor("play", "ui.game.Game", "mode", Integer.valueOf(1), 20000);
        assertEquals(num(stats, "maxMp"), num(stats, "mp"));
        assertEquals(0, num(stats, "exp"));
    }
}
