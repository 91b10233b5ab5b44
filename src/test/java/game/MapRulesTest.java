package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import elements.GameSettings;
import elements.HeroSprite;
import elements.HeroStats;
import tools.AnimationPlayer;
import tools.TileConfig;
import ui.game.Creature;
import ui.game.Game;
import ui.game.GameScene;

/** The rules the tutorial rests on, on the game's classes without the emulator. */
public class MapRulesTest {

    @BeforeClass
    public static void setUp() {
        // The screen loadConfig reads from /scnb.png: 240 x 320, a buffer of 9 x 11 tiles.
        TileConfig.screenWidth = 240;
        TileConfig.screenHeight = 320;
        TileConfig.centerX = 120;
        TileConfig.centerY = 160;
        TileConfig.bufferColumns = 9;
        TileConfig.bufferRows = 11;
        Game.hero = new HeroStats(1);
    }

    private static HeroSprite hero(int x, int y) {
        HeroSprite h = new HeroSprite(32, 64, 1);
        h.setHitBox(6, 26, 18, false);
        h.setPosition(x, y);
        return h;
    }

    /** The hero's box (26 x 18 above its feet) against tile (1, 1) of a free 3 x 3 map. */
    private static int hit(int tile, int x, int y) {
        byte[][] map = new byte[3][3];
        map[1][1] = (byte) tile;
        return hero(x, y).checkTileCollision(map, 0)[0];
    }

    @Test
    public void partTilesBlockOnlyTheirFilledParts() {
        // Tile (1, 1) spans 32..63 both ways; its halves meet at 48.
        assertEquals(0, hit(3, 48, 68));   // top half, box 50..67 below it
        assertEquals(3, hit(3, 48, 60));   // box 42..59 reaches it
        assertEquals(0, hit(12, 48, 48));  // bottom half, box 30..47 above it
        assertEquals(12, hit(12, 48, 60));
        assertEquals(0, hit(5, 62, 60));   // left half, box x 49..74 right of it
        assertEquals(5, hit(5, 34, 60));
        assertEquals(0, hit(10, 34, 60));  // right half, box x 21..46 left of it
        assertEquals(10, hit(10, 62, 60));
        assertEquals(0, hit(1, 62, 60));   // top-left quarter
        assertEquals(1, hit(1, 34, 60));
        assertEquals(0, hit(8, 34, 60));   // bottom-right quarter
        assertEquals(8, hit(8, 62, 60));
        assertEquals(15, hit(15, 62, 68)); // whole tiles hit wherever they are touched
        assertEquals(7, hit(7, 62, 68));
        assertEquals(21, hit(21, 34, 50)); // an exit is reported by its id
    }

    /** Records which tile image is drawn into which cell of the buffer (-1 black). */
    private static final class Buffer extends Graphics {
        int[][] cells = new int[TileConfig.bufferColumns][TileConfig.bufferRows];
        int clipX, clipY;
        Image[] tiles;

        public void setClip(int x, int y, int w, int h) {
            clipX = x;
            clipY = y;
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            for (int i = 0; i < tiles.length; i++) {
                if (tiles[i] == img) {
                    cells[x >> 5][y >> 5] = i;
                }
            }
        }

        public void setColor(int rgb) {
        }

        public void fillRect(int x, int y, int w, int h) {
            cells[x >> 5][y >> 5] = -1;
        }
    }

    /** Every tile on screen is in the buffer where GameScene.paint shows it, from the seam on. */
    private static void assertShown(GameSettings map, Buffer b, byte[][] ground) {
        int firstX = (map.scrollX % 32 - map.scrollX) / 32;
        int firstY = (map.scrollY % 32 - map.scrollY) / 32;
        for (int r = 0; r < TileConfig.bufferRows; r++) {
            for (int c = 0; c < TileConfig.bufferColumns; c++) {
                int x = firstX + c, y = firstY + r;
                int want = x < map.width && y < map.height ? ground[y][x] : -1;
                assertEquals("tile " + x + "," + y, want, b.cells[(map.seamX + c) % TileConfig.bufferColumns][(map.seamY + r) % TileConfig.bufferRows]);
            }
        }
    }

    @Test
    public void aSpriteWithoutAnimationIsReleasedAllTheSame() {
        // Sprite types other than 0 make no animation.
        HeroSprite h = hero(160, 160);
        h.release();
        assertNull(h.hitBox);
    }

    @Test
    public void scrollStopsAtTheMapEdgesAndDrawsTheTilesItBringsIn() throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/mapScript/map0.bin"));
        in.readUTF();
        int w = in.readShort();
        byte[][] ground = new byte[in.readShort()][w];
        for (int y = 0; y < ground.length; y++) {
            in.readFully(ground[y]);
        }
        GameSettings map = new GameSettings();
        map.load("/mapScript/map0.bin", new GameScene(null));
        Buffer b = new Buffer();
        // One image a tile cell, told apart by identity.
        Field images = GameSettings.class.getDeclaredField("tileImages");
        images.setAccessible(true);
        b.tiles = new Image[((Image[]) images.get(map)).length];
        for (int i = 0; i < b.tiles.length; i++) {
            b.tiles[i] = new Image();
        }
        images.set(map, b.tiles);
        map.centerOn(7, 8);
        assertEquals(TileConfig.centerX, map.locate(7 * 32 + 16, 0)[0]);
        assertEquals(TileConfig.centerY, map.locate(0, 8 * 32 + 32)[1]);
        map.drawMap(b);
        assertShown(map, b, ground);
        // Right and down to the far edges, back to the near ones, 8 px a step as the hero walks.
        int[][] moves = {{-8, 0}, {0, -8}, {8, 0}, {0, 8}};
        int[][] stops = {{240 - w * 32, -128}, {240 - w * 32, 320 - ground.length * 32}, {0, 320 - ground.length * 32}, {0, 0}};
        for (int m = 0; m < moves.length; m++) {
            for (int i = 0; i < 60; i++) {
                map.scroll(moves[m][0], moves[m][1], b);
                assertShown(map, b, ground);
            }
            assertEquals(stops[m][0], map.scrollX);
            assertEquals(stops[m][1], map.scrollY);
        }
    }

    /** A monster of type 0, stage 3, at (x, y) on a free 10 x 10 map, in the given state. */
    private static Creature monster(int x, int y, int state) {
        Creature c = new Creature(32, 32, 0);
        c.respawn(x, y, 3);
        c.sprite = new AnimationPlayer("/AnmiationBin/monster0", "/AnmiationImg/monster0.png", 0);
        c.state = state;
        return c;
    }

    private static GameSettings field() {
        GameSettings map = new GameSettings();
        map.tiles = new byte[10][10];
        return map;
    }

    @Test
    public void monstersNoticeTheHeroNearbyChaseItAndWaitAtWalls() {
        HeroSprite h = hero(160, 160);
        GameSettings map = field();
        // Wandering goes up and down only: 160 px to the side the hero stays unseen, 128 is seen.
        Creature far = monster(320, 160, 0), near = monster(288, 160, 0);
        for (int i = 0; i < 30; i++) {
            far.update(map, h);
        }
        near.update(map, h);
        near.update(map, h);
        assertEquals(0, far.state);
        assertEquals(1, near.state);
        // The chase closes in 2 px a tick and turns to the attack (facing left) 48 px away.
        Creature c = monster(256, 160, 1);
        for (int i = 0; i < 24; i++) {
            c.update(map, h);
            assertEquals(254 - 2 * i, c.posX);
        }
        c.update(map, h);
        assertEquals(2, c.state);
        assertEquals(6, c.action);
        // The hero steps away: back to the chase, walking left.
        h.move(8, 0);
        c.update(map, h);
        assertEquals(1, c.state);
        assertEquals(2, c.action);
        // A wall in column 6 stops it where its box would enter the wall.
        map.tiles[4][6] = 15;
        map.tiles[5][6] = 15;
        c = monster(256, 160, 1);
        for (int i = 0; i < 30; i++) {
            c.update(map, h);
        }
        assertEquals(246, c.posX);
        assertEquals(1, c.state);
    }

    /** The damage of one attack that lands (the frame before the last of the attack). */
    private static int strike(Creature c, HeroSprite h, GameSettings map) {
        c.frame = c.sprite.data.frames[c.action].length - 2;
        GameScene.showFloatDamage = false;
        c.update(map, h);
        assertTrue(GameScene.showFloatDamage);
        return GameScene.floatDamage;
    }

    @Test
    public void attackRollsDoubleEvadeAndVary() {
        HeroSprite h = hero(160, 160);
        GameSettings map = field();
        Creature c = monster(208, 160, 1);
        c.update(map, h);
        assertEquals(2, c.state);
        // Other frames of the attack do no harm.
        c.frame = 0;
        GameScene.showFloatDamage = false;
        c.update(map, h);
        assertTrue(!GameScene.showFloatDamage);
        // attackPower 40 against defense 25: 3 * 40 - 2 * 25 = 70, less 0..3 at hero level 1.
        c.attackPower = 40;
        Game.hero.speed = 0;
        int low = 70, high = 0;
        for (int i = 0; i < 200; i++) {
            c.dodgeChance = 0;
            int d = strike(c, h, map);
            low = Math.min(low, d);
            high = Math.max(high, d);
            c.dodgeChance = 1000;
            d = strike(c, h, map);
            assertTrue(d >= 137 && d <= 140);
        }
        assertEquals(67, low);
        assertEquals(70, high);
        // A hero of speed 1000 evades every blow: no damage, and the miss is shown.
        Game.hero.speed = 1000;
        assertEquals(0, strike(c, h, map));
        assertTrue(Game.hero.missed);
        assertEquals(1, Game.hero.missTicks);
    }
}
