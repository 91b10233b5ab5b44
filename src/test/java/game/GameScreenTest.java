/*
 * Plays the game screen in the running emulator with keys and touches, reading and setting the
 * game's fields and calling its static methods by class name through Emu. inGame starts a new game
 * only when the Game screen is not showing, so the hero and the level one test leaves carry into
 * the next. Most tests jump with goTo to a level and a spawn. Each wait polls a field against a
 * deadline and fails with an AssertionError if the value never comes.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game screen after the tutorial, played through GameMIDlet in the headless emulator: the
 * town, the west outskirts, fights, the boss, the small map, death and touch.
 */
public class GameScreenTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emu.startToMenu();
    }

    /** A new game, its tutorial skipped with the right soft key: the town, where a new game starts. */
    @Before
    public void inGame() throws Exception {
        if ("Game".equals(Emu.screenName())) {
            return;
        }
        // Each wait here polls GameSettings.fading, so fire reaches the menu only after its fade
        // has ended.
        Emu.waitFor("menu wipe", "control.GameSettings", "fading", Boolean.FALSE, 5000);
        Emu.tap(-5);
        Emu.waitScreen("Tutorial", 20000);
        Emu.waitFor("tutorial uncover", "control.GameSettings", "fading", Boolean.FALSE, 20000);
        Emu.tap(-7);
        Emu.waitScreen("Game", 20000);
        play();
    }

    private static void play() throws Exception {
        // Mode 1 is play. Keys and touches are ignored while a cover fade runs (see
        // EventRulesTest), so input also waits for the uncover to end.
        Emu.waitFor("play", "ui.game.Game", "mode", Integer.valueOf(1), 20000);
        Emu.waitFor("uncover", "control.GameSettings", "fading", Boolean.FALSE, 20000);
    }

    /** Goes to a level's spawn as an exit would. */
    private static void goTo(int level, int spawn) throws Exception {
        // The spawn is set first and then the level, the same pair an exit sets: the town's exit
        // 21 gives level 2, spawn 0.
        Emu.set("control.GameSettings", "spawn", Integer.valueOf(spawn));
        Emu.cls("ui.game.Game").getMethod("changeLevel", int.class).invoke(null, Integer.valueOf(level));
        // Mode 0 is the loading that follows the cover; play then waits for mode 1 and for the
        // uncover.
        Emu.waitFor("loading", "ui.game.Game", "mode", Integer.valueOf(0), 20000);
        play();
    }

    static Object scene() throws Exception {
        return Emu.get(Emu.screen(), "scene");
    }

    static Object hero() throws Exception {
        return Emu.get("ui.game.Game", "hero");
    }

    static Object monster(int i) throws Exception {
        // i is a slot in the current scene's monsters array; the tests count on the outskirts'
        // order, with 7 as the boss.
        return ((Object[]) Emu.get(scene(), "monsters"))[i];
    }

    /** A field of o, a game object or a game class. */
    static Object get(Object o, String field) throws Exception {
        return o instanceof Class ? Emu.get(((Class) o).getName(), field) : Emu.get(o, field);
    }

    static int num(Object o, String field) throws Exception {
        return ((Number) get(o, field)).intValue();
    }

    static void put(Object o, String field, int v) throws Exception {
        Emu.set(o, field, Integer.valueOf(v));
    }

    static int state() throws Exception {
        // The static GameScene.state, as the tests wait for it: 0 is play, 1 a text box, 2 the
        // in-game menu, 4 the death's spin and 5 its message.
        return num(Emu.cls("ui.game.GameScene"), "state");
    }

    /** Waits until the field of o (a game object, or a game class) holds value. */
    static void until(Object o, String field, Object value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // equals also compares box types, so the value must match the field: a Byte for
        // attackPhase, an Integer for int fields. A mismatch only shows as a timeout.
        while (!value.equals(get(o, field))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " not " + value);
            }
            Thread.sleep(40);
        }
    }

    /** Holds a key until the field of o holds value. */
    static void walk(int key, Object o, String field, Object value) throws Exception {
        // The hero moves only while a direction is down, so the key is held during the poll. It is
        // released in finally, even on a timeout, so it is not left down for the next step.
        Emu.press(key);
        try {
            until(o, field, value, 15000);
        } finally {
            Emu.release(key);
            Emu.frames(2);
        }
    }

    static void give(int id) throws Exception {
        // Adds one unit of item id through HeroStats.addItem; 40 is the small healing potion the
        // shop sells (see MenuSaveTest).
        Emu.cls("elements.HeroStats").getMethod("addItem", int.class, int.class).invoke(hero(), Integer.valueOf(id), Integer.valueOf(1));
    }

    /** Puts a monster in front of the hero (who faces left on the outskirts' spawn) with 1 hp. */
    static Object weak(int i) throws Exception {
        Object m = monster(i);
        Object p = Emu.get(scene(), "player");
        // With 1 hp, any blow that lands is a kill. The monster goes 30 px left of the player on
        // the same feet row, within a swing's reach for a hero facing left.
        put(m, "hp", 1);
        put(m, "posX", num(p, "posX") - 30);
        put(m, "posY", num(p, "posY"));
        return m;
    }

    static void touch(int x, int y) throws Exception {
        Emu.display().pointerPressed(x, y);
        Emu.display().pointerReleased(x, y);
        Emu.settle();
        Thread.sleep(200);
    }

    static void swing() throws Exception {
        Emu.tap(53);
        until(scene(), "attackPhase", Byte.valueOf((byte) 0), 5000);
    }

    /** Fire on a text box once its page takes keys, from its second frame. */
    static void turnPage(Object talk) throws Exception {
        // ticks counts the frames the page has shown. A key in its first frame is not taken (see
        // EventRulesTest), so fire waits for two.
        for (long end = System.currentTimeMillis() + 5000; num(talk, "ticks") < 2; Thread.sleep(20)) {
            assertTrue("the page takes keys", System.currentTimeMillis() < end);
        }
        Emu.tap(-5);
    }

    @Test
    public void aNewPlayerWalksThroughTheTown() throws Exception {
        goTo(1, 2);
        Object p = Emu.get(scene(), "player");
        assertEquals(1, num(Emu.cls("control.GameSettings"), "level"));
        assertEquals(Boolean.TRUE, Emu.get(scene(), "showTitle"));
        assertNotNull(Emu.get("control.GameSettings", "music"));
        // Left of the start stands a person with two pages to say.
        walk(-3, Emu.cls("ui.game.GameScene"), "state", Integer.valueOf(1));
        Object talk = Emu.get(scene(), "mapView");
        turnPage(talk);
        // The first fire turns to page 1 and the talk stays open; the second fire closes it.
        until(talk, "page", Integer.valueOf(1), 3000);
        assertEquals(1, state());
        turnPage(talk);
        until(Emu.cls("ui.game.GameScene"), "state", Integer.valueOf(0), 3000);
        // Up to the hospital's row, then right into it.
        Object h = hero();
        // hp and mp at 1 make the full restore visible. posY is the feet: 11 * 32 + 32 = 384 is
        // the bottom of row 11.
        put(h, "hp", 1);
        put(h, "mp", 1);
        walk(-1, p, "posY", Integer.valueOf(11 * 32 + 32));
        walk(-4, Emu.cls("dialog.DialogPanel"), "message", "生命和魔法已完全恢复");
        assertEquals(num(h, "maxHp"), num(h, "hp"));
        assertEquals(num(h, "maxMp"), num(h, "mp"));
        // The north exit leads to a level the game does not ship.
        walk(-3, p, "posX", Integer.valueOf(7 * 32 + 16));
        walk(-1, scene(), "showCannotEnter", Boolean.TRUE);
        assertEquals(1, num(Emu.cls("control.GameSettings"), "level"));
        // The west exit leads to the outskirts, to their spawn 0 by the way back.
        walk(-2, p, "posY", Integer.valueOf(10 * 32 + 32));
        walk(-3, Emu.cls("control.GameSettings"), "fading", Boolean.TRUE);
        play();
        assertEquals(2, num(Emu.cls("control.GameSettings"), "level"));
        p = Emu.get(scene(), "player");
        // Spawn 0 of the outskirts is the middle of column 22 (720), on the bottom of row 10
        // (352).
        assertEquals(22 * 32 + 16, num(p, "posX"));
        assertEquals(10 * 32 + 32, num(p, "posY"));
    }

    @Test
    public void monstersWanderChaseAndHitTheHero() throws Exception {
        goTo(2, 0);
        Object m = monster(0);
        Object h = hero();
        // Wandering only moves up and down (see MapRulesTest), so a change in posY within ten
        // seconds shows it.
        int y = num(m, "posY");
        long end = System.currentTimeMillis() + 10000;
        while (num(m, "posY") == y && System.currentTimeMillis() < end) {
            Thread.sleep(40);
        }
        assertTrue("wanders", num(m, "posY") != y);
        // Close enough, it chases, then attacks; a quick hero evades every blow.
        put(h, "speed", 1000);
        walk(-3, m, "state", Integer.valueOf(1));
        until(h, "missed", Boolean.TRUE, 15000);
        assertEquals(num(h, "maxHp"), num(h, "hp"));
        put(h, "speed", 0);
        put(h, "defense", 0);
        end = System.currentTimeMillis() + 15000;
        while (num(h, "hp") == num(h, "maxHp") && System.currentTimeMillis() < end) {
            Thread.sleep(40);
        }
        assertTrue("hit", num(h, "hp") < num(h, "maxHp"));
    }

    @Test
    public void attackSkillsAndPotionsAnswerTheirKeys() throws Exception {
        Object h = hero();
        put(h, "level", 1);
        give(40);
        give(43);
        goTo(2, 0);
        Object s = scene();
        swing();
        until(s, "skillCooldown", Integer.valueOf(0), 8000);
        // Below level 5 key 3 does nothing; from 5 it casts for 10 MP.
        put(h, "mp", 100);
        Emu.tap(51);
        assertEquals(Boolean.FALSE, Emu.get(s, "inSkillAnim"));
        put(h, "level", 5);
        Emu.tap(49);
        assertEquals(Boolean.FALSE, Emu.get(s, "inSkillAnim"));
        Emu.tap(51);
        assertEquals(90, num(h, "mp"));
        // Each cast is allowed to finish and cool down, so the next key starts from an idle hero.
        // At level 10, key 1 takes 25 MP: 90 to 65.
        until(s, "inSkillAnim", Boolean.FALSE, 5000);
        until(s, "skillCooldown", Integer.valueOf(0), 8000);
        put(h, "level", 10);
        Emu.tap(49);
        assertEquals(65, num(h, "mp"));
        until(s, "inSkillAnim", Boolean.FALSE, 5000);
        until(s, "skillCooldown", Integer.valueOf(0), 8000);
        put(h, "mp", 5);
        Emu.tap(51);
        assertEquals(Boolean.TRUE, Emu.get(s, "showNoMana"));
        put(h, "hp", 10);
        // Key 7 drinks the healing potion, 10 to 70 hp, and key 9 the other one, 5 to 35 mp. With
        // one of each given, both slots end empty (-1).
        Emu.tap(55);
        assertEquals(70, num(h, "hp"));
        Emu.tap(57);
        assertEquals(35, num(h, "mp"));
        assertEquals(-1, num(s, "hpPotionSlot"));
        assertEquals(-1, num(s, "mpPotionSlot"));
    }

    @Test
    public void killsGiveGoldExperienceDropsAndALevelUp() throws Exception {
        goTo(2, 0);
        Object h = hero();
        int level = num(h, "level");
        int gold = num(h, "money");
        // The hero is one point short of the next level, so the first kill levels up and pays at
        // least 20 gold.
        put(h, "exp", num(h, "expToNext") - 1);
        // The first kill levels up and plays the glow; type 3 drops its item three kills in ten.
        Object m = weak(3);
        put(m, "timer", 30);
        Emu.tap(53);
        until(m, "state", Integer.valueOf(3), 5000);
        until(scene(), "levelingUp", Boolean.TRUE, 5000);
        assertEquals(level + 1, num(h, "level"));
        assertTrue(num(h, "money") >= gold + 20);
        until(scene(), "levelingUp", Boolean.FALSE, 10000);
        // Up to 30 more kills of monster 3, each time put back alive in front of the hero with 1
        // hp, until item 50 drops. The popup then names drop 0 of the catalog.
        for (int i = 0; i < 30 && !hasItem(50); i++) {
            put(weak(3), "state", 0);
            put(m, "timer", 30);
            swing();
        }
        until(scene(), "popupText", "获得" + ((String[]) Emu.get(Emu.get("ui.game.Game", "itemCatalog"), "dropNames"))[0], 5000);
    }

    @Test
    public void aBlowTheDefenceStopsDoesNoHarmAndNoGood() throws Exception {
        goTo(2, 0);
        put(hero(), "level", 10);
        Object s = scene();
        Object m = weak(0);
        // Defense 1000 stops every blow and dodge 0 keeps any blow from being dodged, so the
        // monster's 100 hp must stay.
        put(m, "hp", 100);
        put(m, "defense", 1000);
        put(m, "dodgeChance", 0);
        put(m, "timer", 30);
        // Each of the swing's three blows is counted, and none takes off or gives back hp.
        Emu.tap(53);
        int combo = 0;
        // Polled every 10 ms while attackPhase is not 0, keeping the highest comboCount seen.
        for (long end = System.currentTimeMillis() + 5000; num(s, "attackPhase") != 0; Thread.sleep(10)) {
            assertTrue("the swing ends", System.currentTimeMillis() < end);
            combo = Math.max(combo, num(s, "comboCount"));
        }
        assertTrue(combo > 0);
        assertEquals(100, num(m, "hp"));
    }

    static boolean hasItem(int id) throws Exception {
        return ((Boolean) Emu.cls("elements.HeroStats").getMethod("hasItem", int.class, int.class)
                .invoke(hero(), Integer.valueOf(id), Integer.valueOf(1))).booleanValue();
    }

    @Test
    public void aKilledMonsterComesBackFiveSecondsLaterWhenTheHeroIsAway() throws Exception {
        goTo(2, 0);
        Object m = weak(0);
        for (int i = 0; i < 5 && num(m, "state") != 3; i++) {
            swing();
        }
        // State 0 again is the respawn: it must come at least 5000 ms after diedAt, at 17 * 32 +
        // 16 = 560.
        until(m, "state", Integer.valueOf(0), 10000);
        assertTrue(System.currentTimeMillis() - ((Long) Emu.get(m, "diedAt")).longValue() >= 5000);
        assertEquals(17 * 32 + 16, num(m, "posX"));
    }

    @Test
    public void killingTheBossSetsStoryStepFourAndGoesBackToTown() throws Exception {
        goTo(2, 0);
        // Stage 1 is set before the fight. Key 5 and 16 frames run each round until the level
        // changes, for up to 30 seconds; then stage is 4 and the hero stands in town at posX 48.
        Emu.set("control.GameSettings", "stage", Integer.valueOf(1));
        weak(7);
        for (long end = System.currentTimeMillis() + 30000; num(Emu.cls("control.GameSettings"), "level") == 2; ) {
            assertTrue("the boss dies", System.currentTimeMillis() < end);
            Emu.tap(53);
            Emu.frames(16);
        }
        assertEquals(1, num(Emu.cls("control.GameSettings"), "level"));
        assertEquals(4, num(Emu.cls("control.GameSettings"), "stage"));
        play();
        assertEquals(48, num(Emu.get(scene(), "player"), "posX"));
    }

    @Test
    public void hidingStopsTheMusicAndShowingStartsIt() throws Exception {
        goTo(1, 2);
        // In play, then with the in-game menu open: the hide stops the tune, the show starts one.
        for (int i = 0; i < 2; i++) {
            // pauseApp is the hide: the tune stops at once (music null). A tune must play again
            // within five seconds of an up key, and the second round does this with the menu open.
            MIDletBridge.getMIDletAccess().pauseApp();
            assertNull(Emu.get("control.GameSettings", "music"));
            Emu.tap(-1);
            for (long end = System.currentTimeMillis() + 5000; Emu.get("control.GameSettings", "music") == null; Thread.sleep(40)) {
                assertTrue("a tune plays again", System.currentTimeMillis() < end);
            }
            if (i == 0) {
                Emu.tap(-6);
                until(Emu.cls("ui.game.GameScene"), "state", Integer.valueOf(2), 3000);
            }
        }
        Emu.tap(-7);
        until(Emu.cls("ui.game.GameScene"), "state", Integer.valueOf(0), 3000);
    }

    @Test
    public void zeroOpensAndClosesTheSmallMap() throws Exception {
        goTo(1, 2);
        Object p = Emu.get(scene(), "player");
        // Key 0 (code 48) sets Game.mode to 3, the small map. The up key then leaves the hero at
        // 480 (14 * 32 + 32), spawn 2's feet.
        Emu.tap(48);
        assertEquals(3, num(Emu.cls("ui.game.Game"), "mode"));
        Emu.tap(-1);
        assertEquals(14 * 32 + 32, num(p, "posY"));
        Emu.tap(48);
        assertEquals(1, num(Emu.cls("ui.game.Game"), "mode"));
    }

    @Test
    public void deathSpinsShowsTheMessageAndAKeyGoesToTheTitle() throws Exception {
        goTo(2, 0);
        // At 1 hp, 5 damage set as a pending float is expected to start the death's spin (state 4)
        // and then its message (5). Fire there leads to the title menu.
        put(hero(), "hp", 1);
        Emu.set("ui.game.GameScene", "floatDamage", Integer.valueOf(5));
        Emu.set("ui.game.GameScene", "floatTimer", Integer.valueOf(0));
        Emu.set("ui.game.GameScene", "showFloatDamage", Boolean.TRUE);
        until(Emu.cls("ui.game.GameScene"), "state", Integer.valueOf(4), 5000);
        until(Emu.cls("ui.game.GameScene"), "state", Integer.valueOf(5), 15000);
        Emu.tap(-5);
        Emu.waitScreen("MenuScreen", 10000);
    }

    @Test
    public void theHudSlotsAndSoftKeyCornersAnswerTouch() throws Exception {
        Object h = hero();
        put(h, "level", 10);
        give(40);
        give(43);
        goTo(2, 0);
        Object s = scene();
        put(h, "mp", 100);
        until(s, "skillCooldown", Integer.valueOf(0), 8000);
        // The HUD's slot bar is 107 px wide and centred on 120, so x = 120 - 53 = 67. Slot centres
        // sit at x + 15, 40, 65 and 90 on y 297; the first two cast for 25 and 10 MP.
        int x = 120 - 107 / 2;
        touch(x + 15, 297);
        assertEquals(75, num(h, "mp"));
        until(s, "inSkillAnim", Boolean.FALSE, 5000);
        until(s, "skillCooldown", Integer.valueOf(0), 8000);
        touch(x + 40, 297);
        assertEquals(65, num(h, "mp"));
        touch(x + 65, 297);
        assertEquals(-1, num(s, "hpPotionSlot"));
        touch(x + 90, 297);
        assertEquals(-1, num(s, "mpPotionSlot"));
        until(s, "inSkillAnim", Boolean.FALSE, 5000);
        // The bottom corners act as the soft keys: the left one opens the menu (state 2) and the
        // right one closes it, leaving the battle menu shut.
        touch(10, 310);
        until(Emu.cls("ui.game.GameScene"), "state", Integer.valueOf(2), 3000);
        touch(230, 310);
        until(Emu.cls("ui.game.GameScene"), "state", Integer.valueOf(0), 3000);
        assertFalse(((Boolean) Emu.cls("ui.game.BattleMenu").getMethod("isOpen").invoke(null)).booleanValue());
    }
}
