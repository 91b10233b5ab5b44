/*
 * Runs one game through steps in a fixed order, sorted by their a_ to e_ prefixes, so each step
 * starts where the last one left the hero, the town and the bag. The class setup skips the
 * tutorial once. The steps then buy and sell in the shops, equip and drink from the in-game menu,
 * and leave it. Finally they save into the second slot, destroy and restart the MIDlet, load the
 * save and compare it field by field.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * A new player in the town: the shops, the in-game menu, a save into the second slot, and its load
 * after the MIDlet quit and started again. The steps run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSaveTest {

    @BeforeClass
    public static void skipTheTutorialIntoTheTown() throws Exception {
        Emu.startToMenu();
        Emu.tap(-5);
        Emu.waitScreen("Tutorial", 20000);
        Emu.waitFor("the fade", "control.GameSettings", "fading", Boolean.FALSE, 20000);
        Emu.tap(-7);
        inTown();
    }

    private static void inTown() throws Exception {
        Emu.waitScreen("Game", 20000);
        Emu.waitFor("play", "ui.game.Game", "mode", Integer.valueOf(1), 20000);
        Emu.waitFor("the fade", "control.GameSettings", "fading", Boolean.FALSE, 20000);
    }

    private static Object hero() throws Exception {
        return Emu.get("ui.game.Game", "hero");
    }

    private static Object scene() throws Exception {
        return Emu.get(Emu.screen(), "scene");
    }

    private static int at(Object o, String field) throws Exception {
        return ((Integer) Emu.get(o, field)).intValue();
    }

    private static int state() throws Exception {
        return ((Integer) Emu.get("ui.game.GameScene", "state")).intValue();
    }

    private static int[][] items() throws Exception {
        // Each entry is an {id, count} pair, as the shops' asserts compare them.
        return (int[][]) Emu.get(hero(), "items");
    }

    /** Holds a direction until a shop opens or, going up, the hero's feet reach y. */
    private static void walk(int key, int y) throws Exception {
        Emu.press(key);
        long end = System.currentTimeMillis() + 30000;
        // y -1 walks until a shop opens (state 3). Any other y also stops once the feet are at or
        // above it, going up.
        while (state() != 3 && (y < 0 || at(Emu.get(scene(), "player"), "posY") > y)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the hero is stuck walking " + key);
            }
            Thread.sleep(20);
        }
        Emu.release(key);
        Emu.frames(2);
    }

    /** The left soft key; the next frame opens the menu. */
    private static void openMenu() throws Exception {
        Emu.tap(-6);
        Emu.waitFor("the menu", "ui.game.GameScene", "state", Integer.valueOf(2), 5000);
    }

    private static void taps(int key, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Emu.tap(key);
        }
    }

    @Test
    public void a_shopsSellTheirGoodsForGoldAndBuyTheHerosDrops() throws Exception {
        // Up the town's path to the shops' row, then into the weapon shop person on the left.
        walk(-1, 160);
        walk(-3, -1);
        assertEquals(3, state());
        // Three fires buy the first item for 573 of the starting 800 gold, and item 10 enters the
        // first bag slot.
        taps(-5, 3);
        assertEquals(800 - 573, at(hero(), "money"));
        assertArrayEquals(new int[] {10, 1}, items()[0]);
        // One row down, the item costs more than the 227 left, so three fires bring up the shop's
        // notice and spend nothing.
        Emu.tap(-2);
        taps(-5, 3);
        assertEquals("金钱不足", Emu.get(Emu.get(scene(), "menuScreen"), "notice"));
        assertEquals(800 - 573, at(hero(), "money"));
        Emu.tap(-7);
        assertEquals(0, state());
        // Across to the potion shop: two small healing potions; then the bat's tooth the hero
        // picked up is sold from the selling page.
        walk(-4, -1);
        // Six fires buy two small healing potions (item 40) at 80 each, 160 gold in all.
        taps(-5, 6);
        assertEquals(800 - 573 - 160, at(hero(), "money"));
        // Item 50 is put straight into the bag's third slot, as if it had been picked up.
        items()[2] = new int[] {50, 1};
        // Right turns to the selling page and two downs reach the third slot. Three fires sell it
        // for 8, and the slot empties to {0, 0}.
        Emu.tap(-4);
        taps(-2, 2);
        taps(-5, 3);
        assertEquals(800 - 573 - 160 + 8, at(hero(), "money"));
        assertArrayEquals(new int[][] {{10, 1}, {40, 2}, {0, 0}}, new int[][] {items()[0], items()[1], items()[2]});
        Emu.tap(-7);
        assertEquals(0, state());
    }

    @Test
    public void b_equippingTheWeaponRaisesTheAttack() throws Exception {
        openMenu();
        // Down, fire, then three fires equip the bought weapon: attack rises by 7, from 38 to 45.
        Emu.tap(-2);
        Emu.tap(-5);
        taps(-5, 3);
        assertEquals(0, at(hero(), "weaponId"));
        assertEquals(38 + 7, at(hero(), "attack"));
        taps(-7, 2);
        assertEquals(0, state());
    }

    @Test
    public void c_drinkingAPotionFromTheItemsHeals() throws Exception {
        // hp is set to 50 so the potion's 60 show in full: 110.
        Emu.set(hero(), "hp", Integer.valueOf(50));
        openMenu();
        Emu.tap(-5);
        Emu.tap(-2);
        Emu.tap(-5);
        // subMode 2 is the item page the potion is drunk from; two fires use one of the two
        // potions.
        assertEquals(2, at(scene(), "subMode"));
        taps(-5, 2);
        assertEquals(110, at(hero(), "hp"));
        assertArrayEquals(new int[] {40, 1}, items()[1]);
        taps(-7, 2);
        assertEquals(0, state());
    }

    @Test
    public void d_backLeavesTheMenuWithTheHeroWhereHeStood() throws Exception {
        Object player = Emu.get(scene(), "player");
        int x = at(player, "posX");
        int y = at(player, "posY");
        openMenu();
        assertTrue(((Boolean) Emu.call(Emu.get(scene(), "menuScreen"), "isOpen")).booleanValue());
        // Three downs reach the back entry, and fire on it closes the menu and clears menuScreen.
        taps(-2, 3);
        Emu.tap(-5);
        assertEquals(0, state());
        assertEquals(null, Emu.get(scene(), "menuScreen"));
        // Three frames pass without input, and the hero must not have moved.
        Emu.frames(3);
        assertEquals(x, at(player, "posX"));
        assertEquals(y, at(player, "posY"));
    }

    @Test
    public void e_theSecondSlotLoadsTheHeroAsSavedAfterARestart() throws Exception {
        Object player = Emu.get(scene(), "player");
        int[] place = {at(player, "posX"), at(player, "posY")};
        openMenu();
        // Two downs and fire pick the save, one down picks the second slot, and two fires save
        // into it.
        taps(-2, 2);
        Emu.tap(-5);
        Emu.tap(-2);
        taps(-5, 2);
        int[] slot = ((int[][]) Emu.get("control.GameSettings", "slotValues"))[1];
        // The saved slot's first value must be the current calendar year, and its seventh 1.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), slot[0]);
        assertEquals(1, slot[6]);
        Object h = hero();
        int[] kept = {at(h, "level"), at(h, "weaponId"), at(h, "hp"), at(h, "mp"), at(h, "exp"), at(h, "money"), at(h, "attack")};
        int[][] bag = items();

        // The phone ends the MIDlet, and it is started again in the same emulator.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        MIDletBridge.notifyDestroyed();
        Emu.restart();
        Object menu = Emu.screen();
        // Right, then fire on the new menu, opens the load page (menuState 7), where the second
        // slot's sixth value matches the save.
        Emu.tap(-4);
        Emu.tap(-5);
        assertEquals(7, at(menu, "menuState"));
        assertEquals(slot[5], ((int[][]) Emu.get("control.GameSettings", "slotValues"))[1][5]);
        // Down to the second slot, and fire loads it into the town.
        Emu.tap(-2);
        Emu.tap(-5);
        inTown();
        assertEquals(Integer.valueOf(1), Emu.get("control.GameSettings", "level"));
        player = Emu.get(scene(), "player");
        // The hero must stand where he was saved, with the same stats and the same bag.
        assertArrayEquals(place, new int[] {at(player, "posX"), at(player, "posY")});
        h = hero();
        assertArrayEquals(kept, new int[] {at(h, "level"), at(h, "weaponId"), at(h, "hp"), at(h, "mp"), at(h, "exp"), at(h, "money"), at(h, "attack")});
        assertTrue(Arrays.deepEquals(bag, items()));
    }
}
