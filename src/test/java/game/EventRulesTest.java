package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

import control.GameSettings;
import dialog.DialogPanel;
import elements.HeroStats;
import elements.MapObject;
import elements.MissionLoader;
import elements.SceneData;
import elements.Skill;
import ui.game.Game;
import ui.game.GameScene;
import ui.game.MapView;

/** The rules of exits, the events of the town's people and the fade, without the emulator. */
public class EventRulesTest {

    private GameScene scene;
    private MapView view;

    @Before
    public void setUp() throws Exception {
        Game.hero = new HeroStats(1);
        Game.missionLoader = new MissionLoader();
        Game.missionLoader.load("/sceneScript/mission.bin");
        scene = new GameScene(null);
        scene.sceneData = new SceneData();
        scene.sceneData.load("/sceneScript/scene1.bin");
        view = new MapView(scene);
        set(scene, "mapView", view);
        GameScene.state = 0;
        GameScene.gotoSubMenu = false;
        DialogPanel.message = null;
        GameSettings.level = 1;
        GameSettings.spawn = 2;
        GameSettings.fading = false;
        GameSettings.uncovering = false;
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The hero, walking left, runs into the object of key, as GameScene.update meets it. */
    private void walkInto(int key) throws Exception {
        scene.currentKey = -3;
        scene.currentKeyCode = 52;
        scene.collisionResult = new int[] {key, 0};
        Method m = GameScene.class.getDeclaredMethod("runObjectEvent");
        m.setAccessible(true);
        m.invoke(scene);
    }

    private int page() throws Exception {
        return ((Integer) get(view, "page")).intValue();
    }

    @Test
    public void exitsLeadWhereTheScriptSaysWhenTheGameShipsTheLevel() {
        // The town's exit 22 leads to level 3, which is not shipped; 23 is no exit of the town.
        view.onTileEvent(22);
        assertTrue(scene.showCannotEnter);
        scene.showCannotEnter = false;
        view.onTileEvent(23);
        assertFalse(scene.showCannotEnter);
        assertEquals(1, GameSettings.level);
        assertFalse(GameSettings.fading);
        // Exit 21 leads to level 2, spawn 0, under a cover fade.
        view.onTileEvent(21);
        assertFalse(scene.showCannotEnter);
        assertEquals(2, GameSettings.level);
        assertEquals(0, GameSettings.spawn);
        assertTrue(GameSettings.fading);
        assertFalse(GameSettings.uncovering);
    }

    @Test
    public void talkStopsTheHeroAndPagesOnKeysAfterAFrame() throws Exception {
        walkInto(41);
        assertEquals(1, GameScene.state);
        assertTrue(scene.inMenu);
        assertEquals(0, scene.currentKey);
        assertEquals(0, scene.currentKeyCode);
        // A key in the page's first frame is not taken.
        scene.handleKey(-5);
        assertEquals(0, page());
        scene.update();
        scene.update();
        scene.handleKey(-5);
        assertEquals(1, page());
        assertEquals(1, GameScene.state);
        scene.update();
        scene.update();
        scene.handleKey(-5);
        assertEquals(0, GameScene.state);
        assertFalse(scene.inMenu);
    }

    @Test
    public void shopsHospitalAndMissionStepsDoTheirOwnThing() throws Exception {
        walkInto(42);
        assertEquals(1, MapView.shopKind);
        assertTrue(GameScene.gotoSubMenu);
        walkInto(43);
        assertEquals(2, MapView.shopKind);
        assertEquals(0, GameScene.state);
        Game.hero.hp = 1;
        Game.hero.mp = 1;
        walkInto(44);
        assertEquals(Game.hero.maxHp, Game.hero.hp);
        assertEquals(Game.hero.maxMp, Game.hero.mp);
        assertNotNull(DialogPanel.message);
        assertEquals(0, scene.currentKey);
        // The mission step sets mission 1 to 5, which turns the person to action 1, and talks.
        walkInto(46);
        assertEquals(5, ((Skill) Game.missionLoader.entries.get("1")).level);
        assertEquals(5, ((MapObject) scene.sceneData.objects.get("46")).reachedLevel(Game.missionLoader));
        assertEquals(1, GameScene.state);
        // Something with no event only blocks the way: the hero keeps his keys.
        GameScene.state = 0;
        ((MapObject) scene.sceneData.objects.get("41")).event = 0;
        walkInto(41);
        assertEquals(-3, scene.currentKey);
        assertEquals(0, GameScene.state);
    }

    @Test
    public void aLevelChangeIsCoveredBeforeItLoadsOneStepAFrame() throws Exception {
        Game game = new Game(null);
        Game.mode = 1;
        Game.changeLevel(2);
        // While the cover grows nothing else runs: no scene is updated (there is none), keys and
        // touches are ignored.
        for (int i = 0; i < 16; i++) {
            game.tick();
            game.handleKey(53);
            game.handlePointer(80, 297);
            assertEquals(1, Game.mode);
        }
        game.tick();
        assertEquals(0, Game.mode);
        assertEquals(1, Game.timer);
        game.tick();
        assertNull(get(game, "scene"));
        game.tick();
        assertNotNull(get(game, "scene"));
        assertTrue(GameSettings.fading);
    }
}
