/*
 * Checks the shop's buy and sell rules and the save record layout on the game's own classes, with
 * record stores kept in memory and no display. Each test starts from a fresh hero, an empty item
 * catalog and a scene built on a null canvas. The shop tests drive a BattleMenu through its list,
 * detail and confirm key handlers, then read the hero's gold, bag and attack. The save test routes
 * RecordStore calls to an in-memory manager, saves one slot twice and reads the record back with
 * loadAll.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

import control.GameSettings;
import control.rms.SaveManager;
import elements.HeroStats;
import elements.ItemCatalog;
import elements.MapObject;
import elements.MissionLoader;
import elements.SceneData;
import elements.Skill;
import ui.game.BattleMenu;
import ui.game.Game;
import ui.game.GameScene;
import ui.game.MapView;

/**
 * The shop's gold rules through the menu's keys, and the save layout that saveGame writes and
 * the load reads, on the game's classes alone (RMS in memory, no display).
 */
public class ShopSaveRulesTest {

    private HeroStats hero;
    private GameScene scene;

    /**
     * Game.hero and Game.itemCatalog are static, so they are replaced here to stop one test's gold
     * or bag from reaching the next.
     */
    @Before
    public void setUp() {
        Game.itemCatalog = new ItemCatalog();
        hero = Game.hero = new HeroStats(1);
        scene = new GameScene((control.GameCanvas) null);
    }

    private BattleMenu shop(int kind) {
        MapView.shopKind = kind;
        // The flag is set only while the menu is built and cleared straight after, so the static
        // value does not carry into the next shop or test.
        GameScene.gotoSubMenu = true;
        BattleMenu m = new BattleMenu(scene);
        GameScene.gotoSubMenu = false;
        return m;
    }

    /** Down to row, then fire through detail and confirm. */
    private void trade(BattleMenu m, int row) {
        for (int i = 0; i < row; i++) m.handleListKey(-2);
        m.handleListKey(-5);
        m.handleDetailKey(-5);
        m.handleConfirmKey(-5);
        // Steps back up the same number of rows, so the next call counts its row from the top
        // again.
        for (int i = 0; i < row; i++) m.handleListKey(-1);
    }

    @Test
    public void buyingTakesTheBuyPriceOnlyWhenTheGoldCoversItAndTheBagHasRoom() {
        // Gold of exactly 573 buys item 10 and leaves 0, so a price equal to the gold is enough;
        // the second try with 0 gold adds nothing and leaves subMode at 1.
        hero.money = 573;
        BattleMenu m = shop(1);
        trade(m, 0);
        assertTrue(hero.hasItem(10, 1));
        assertEquals(0, hero.money);
        trade(m, 0);
        assertFalse(hero.hasItem(10, 2));
        assertEquals(0, hero.money);
        assertEquals(1, scene.subMode);
        // Armour keeps its buy price where weapons do; accessories and potions in the first column.
        hero.money = 1000;
        trade(m, 8);
        assertTrue(hero.hasItem(20, 1));
        // Prices follow from the gold: 1000 - 659 = 341 for item 20, 659 - 129 = 530 for item 30,
        // and 129 - 69 = 60 for item 43 in shop 2.
        assertEquals(659, hero.money);
        trade(m, 16);
        assertTrue(hero.hasItem(30, 1));
        assertEquals(129, hero.money);
        m = shop(2);
        trade(m, 3);
        assertTrue(hero.hasItem(43, 1));
        assertEquals(69, hero.money);
        // A full bag takes no gold.
        for (int i = 0; i < 40; i++) hero.items[i] = new int[] {50 + i % 9, 1};
        trade(m, 3);
        assertFalse(hero.hasItem(43, 1));
        assertEquals(69, hero.money);
    }

    @Test
    public void sellingPaysTheSellPriceAndKeepsQuestItems() {
        hero.addItem(10, 1);
        hero.equip(10);
        hero.addItem(50, 2);
        hero.addItem(59, 1);
        BattleMenu m = shop(1);
        // After this key the rows list the hero's goods, and the first trade sells one of the two
        // item 50s for 8 gold.
        m.handleListKey(-4);
        trade(m, 1);
        assertEquals(8, hero.money);
        assertTrue(hero.hasItem(50, 1) && !hero.hasItem(50, 2));
        m.handleListKey(-2);
        m.handleListKey(-2);
        m.handleListKey(-5);
        m.handleDetailKey(-5);
        // The detail key leaves the menu at subMode 2 for item 59: it stays in the bag and no gold
        // is paid.
        assertEquals(2, scene.subMode);
        assertTrue(hero.hasItem(59, 1));
        assertEquals(8, hero.money);
        m.handleDetailKey(-7);
        m.handleListKey(-2);
        trade(m, 0);
        // The sale at the cursor pays 217, so the total is 8 + 217 = 225.
        assertEquals(8 + 217, hero.money);
        // The last one of the weapon worn goes with its bonus.
        assertEquals(38, hero.attack);
    }

    @Test
    public void saveGameWritesTheLayoutTheLoadReadsAndOverwritesItsRecord() throws Exception {
        final RecordStoreManager rms = new MemoryRecordStoreManager();
        // A proxy stands in for the emulator and answers only getRecordStoreManager, with the
        // in-memory manager; every other call returns null.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method method, Object[] a) {
                        return method.getName().equals("getRecordStoreManager") ? rms : null;
                    }
                }));
        hero.level = 3;
        hero.addItem(12, 1);
        hero.addItem(41, 4);
        hero.equip(12);
        hero.equip(31);
        hero.hp = 90;
        hero.mp = 40;
        hero.exp = 77;
        hero.money = 1234;
        Game.missionLoader = new MissionLoader();
        for (int i = 1; i <= 3; i++) {
            Skill s = new Skill();
            s.level = i * 2;
            Game.missionLoader.entries.put(Integer.toString(i), s);
        }
        scene.sceneData = new SceneData();
        for (int i = 0; i < 2; i++) {
            MapObject o = new MapObject(32, 64);
            o.setPosition(100 + i, 200 + i);
            scene.sceneData.objects.put(Integer.toString(41 + i), o);
        }
        GameSettings.level = 1;
        GameSettings.spawn = 2;
        GameScene.savedState = new int[] {-5, -6, 300, 400, 7};
        GameSettings.slotValues[1] = new int[] {2024, 5, 6, 7, 8, 9, 1};
        // Slot 1 has no store before createStore, so openStore returns false.
        assertFalse(SaveManager.openStore(1));
        SaveManager.createStore(1);
        new SaveManager().saveGame(1, scene);
        // The second save runs with 99 gold; finding 99 at index 13 after the load shows the later
        // save is the one that is read.
        hero.money = 99;
        SaveManager.createStore(1);
        new SaveManager().saveGame(1, scene);

        assertTrue(SaveManager.openStore(1));
        int[] d = new SaveManager().loadAll();
        // The layout is a fixed head of 95 ints, then 3 skill levels, level and spawn, the 5
        // savedState values, and x and y for each of the 2 objects.
        assertEquals(95 + 3 + 2 + 5 + 4, d.length);
        assertArrayEquals(new int[] {2024, 5, 6, 7, 8, 9, 1, 3, 2, -1, 90, 40, 77, 99, 1, 12, 1, 41, 4, 0},
                copy(d, 0, 20));
        // From index 95: skill levels 2, 4, 6, then GameSettings level 1 and spawn 2, then
        // savedState, then positions (100, 200) and (101, 201).
        assertArrayEquals(new int[] {2, 4, 6, 1, 2, -5, -6, 300, 400, 7, 100, 200, 101, 201}, copy(d, 95, 14));
        RecordStore store = RecordStore.openRecordStore("rec002", false);
        // Slot 1 is stored as rec002, and saving twice still leaves a single record.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        assertFalse(SaveManager.openStore(0));
    }

    private static int[] copy(int[] a, int from, int n) {
        int[] r = new int[n];
        System.arraycopy(a, from, r, 0, n);
        return r;
    }
}
