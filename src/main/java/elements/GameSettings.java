package elements;

import javax.microedition.lcdui.Graphics;

import ui.game.GameScene;

/**
 * The tile map of a level, /mapScript/mapN.bin. Layout (DataInputStream): UTF tile image (32x32
 * cells side by side), short width, short height (in tiles), width*height bytes of ground (the
 * tile cell of each place, row by row), width*height bytes of the collision layer (0 free, 1..15
 * solid or partly solid as HeroSprite.checkTileCollision reads them, 21..40 exits), byte
 * monsterCount, then for each monster: byte type, byte stage, byte tileX, byte tileY.
 */
public final class GameSettings {

    /** One flag a level: 1 where the hero is armed and may attack, 0 in the towns 1 and 8. */
    public static int[] unlocked = {1, 0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1};

    public int width = 0;
    public int height = 0;
    public byte[][] tiles = null;
    /** Screen position = world position + scroll. */
    public int scrollX = 0;
    public int scrollY = 0;
    /** The seam of the wrap-around tile buffer, in tiles. */
    public int lastX = 0;
    public int lastY = 0;

    public final void load(String path, GameScene scene) throws Exception {
    }

    public final void centerOn(int tileX, int tileY) {
    }

    public final void drawMap(Graphics g) {
    }

    public final void scroll(int dx, int dy, Graphics g) {
    }

    public final int[] locate(int x, int y) {
        return new int[] {x + scrollX, y + scrollY};
    }

    public final void draw(Graphics g, Actor actor) {
    }

    public final void handleKey(int key) {
    }

    public final void release() {
    }
}
