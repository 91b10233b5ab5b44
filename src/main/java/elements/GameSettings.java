package elements;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.AnimationPlayer;
import tools.Draw;
import tools.TileConfig;
import ui.game.Creature;
import ui.game.Game;
import ui.game.GameScene;

/**
 * The tile map of a level, /mapScript/mapN.bin. Layout (DataInputStream): UTF tile images (cell
 * i is the 32x32 image named this and i, then ".png"), short width, short height (in tiles), width*height bytes of ground (the
 * tile cell of each place, row by row), width*height bytes of the collision layer (0 free, 1..15
 * solid or partly solid as HeroSprite.checkTileCollision reads them, 21..40 exits), byte
 * monsterCount, then for each monster: byte type, byte stage, byte tileX, byte tileY. A monster
 * stands, like a spawn, with its feet at the bottom centre of its tile. A map is at least as large
 * as the screen. The levels share /map/tile: cells 0 grass, 1 wall, 2 water, 3 road, 4 floor,
 * 5 exit.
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
    /**
     * The seam of the wrap-around tile buffer, in tiles: the buffer keeps the tile (x, y) in its
     * cell (x % TileConfig.bufferColumns, y % TileConfig.bufferRows), and the seam is the cell of the first
     * tile on screen.
     */
    public int seamX = 0;
    public int seamY = 0;
    private byte[][] ground = null;
    private Image[] tileImages = null;
    private GameScene scene = null;
    private Image heroIcon = null;
    private Image weaponShopIcon = null;
    private Image potionShopIcon = null;
    private Image hospitalIcon = null;

    public final void load(String path, GameScene scene) throws Exception {
        this.scene = scene;
        DataInputStream in = Draw.openData(path);
        try {
            String tilePath = in.readUTF();
            width = in.readShort();
            height = in.readShort();
            ground = new byte[height][width];
            int cells = 0;
            for (int y = 0; y < height; y++) {
                in.readFully(ground[y]);
                for (int x = 0; x < width; x++) {
                    cells = Math.max(cells, ground[y][x] + 1);
                }
            }
            tileImages = new Image[cells];
            for (int i = 0; i < cells; i++) {
                tileImages[i] = Draw.loadImage(tilePath + i + ".png");
            }
            tiles = new byte[height][width];
            for (int y = 0; y < height; y++) {
                in.readFully(tiles[y]);
            }
            scene.monsters = new Creature[in.readByte()];
            for (int i = 0; i < scene.monsters.length; i++) {
                int type = in.readByte();
                int stage = in.readByte();
                int x = (in.readByte() << TileConfig.tileShift) + 16;
                int y = (in.readByte() << TileConfig.tileShift) + 32;
                scene.monsters[i] = new Creature(1 << TileConfig.tileShift, 1 << TileConfig.tileShift, type);
                scene.monsters[i].respawn(x, y, stage);
                scene.monsters[i].sprite = new AnimationPlayer("/AnmiationBin/monster" + type, "/AnmiationImg/monster" + type + ".png", 0);
            }
        } finally {
            in.close();
        }
        heroIcon = Draw.loadImage("/game/smallmapheroicon.png");
        weaponShopIcon = Draw.loadImage("/game/smallmapwuqidianicon.png");
        potionShopIcon = Draw.loadImage("/game/smallmapyaodianicon.png");
        hospitalIcon = Draw.loadImage("/game/smallmapludianicon.png");
    }

    /** Puts the feet of a hero standing on the tile at the centre of the screen, where the map allows. */
    public final void centerOn(int tileX, int tileY) {
        scrollX = TileConfig.centerX - ((tileX << TileConfig.tileShift) + 16);
        scrollY = TileConfig.centerY - ((tileY << TileConfig.tileShift) + 32);
        clamp();
    }

    /** Keeps the screen inside the map. */
    private void clamp() {
        scrollX = Math.min(0, Math.max(scrollX, TileConfig.screenWidth - (width << TileConfig.tileShift)));
        scrollY = Math.min(0, Math.max(scrollY, TileConfig.screenHeight - (height << TileConfig.tileShift)));
    }

    /** Draws every tile on screen into the buffer. */
    public final void drawMap(Graphics g) {
        int firstX = -scrollX >> TileConfig.tileShift;
        int firstY = -scrollY >> TileConfig.tileShift;
        for (int y = firstY; y < firstY + TileConfig.bufferRows; y++) {
            for (int x = firstX; x < firstX + TileConfig.bufferColumns; x++) {
                drawTile(g, x, y);
            }
        }
        seamX = firstX % TileConfig.bufferColumns;
        seamY = firstY % TileConfig.bufferRows;
    }

    /** Moves the screen over the map, up to its edges, and draws the tiles it brings in. */
    public final void scroll(int dx, int dy, Graphics g) {
        int oldX = -scrollX >> TileConfig.tileShift;
        int oldY = -scrollY >> TileConfig.tileShift;
        scrollX += dx;
        scrollY += dy;
        clamp();
        int firstX = -scrollX >> TileConfig.tileShift;
        int firstY = -scrollY >> TileConfig.tileShift;
        for (int y = firstY; y < firstY + TileConfig.bufferRows; y++) {
            for (int x = firstX; x < firstX + TileConfig.bufferColumns; x++) {
                if (x < oldX || x >= oldX + TileConfig.bufferColumns || y < oldY || y >= oldY + TileConfig.bufferRows) {
                    drawTile(g, x, y);
                }
            }
        }
        seamX = firstX % TileConfig.bufferColumns;
        seamY = firstY % TileConfig.bufferRows;
    }

    /** Draws the ground of the tile (x, y) into its buffer cell; black off the map. */
    private void drawTile(Graphics g, int x, int y) {
        int bx = x % TileConfig.bufferColumns << TileConfig.tileShift;
        int by = y % TileConfig.bufferRows << TileConfig.tileShift;
        g.setClip(bx, by, 1 << TileConfig.tileShift, 1 << TileConfig.tileShift);
        if (x < width && y < height) {
            g.drawImage(tileImages[ground[y][x]], bx, by, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0);
            g.fillRect(bx, by, 1 << TileConfig.tileShift, 1 << TileConfig.tileShift);
        }
    }

    public final int[] locate(int x, int y) {
        return new int[] {x + scrollX, y + scrollY};
    }

    /**
     * The small map, while it is open (Game.mode 3): the map in small cells, the shops of the scene
     * and the actor.
     */
    public final void draw(Graphics g, Actor actor) {
        if (Game.mode != 3) {
            return;
        }
        int cell = Math.max(1, Math.min(TileConfig.screenWidth / width, TileConfig.screenHeight / height));
        int left = TileConfig.screenWidth - width * cell >> 1;
        int top = TileConfig.screenHeight - height * cell >> 1;
        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (tiles[y][x] == 0) {
                    g.setColor(0x3C8C3C);
                } else if (tiles[y][x] > 20 && tiles[y][x] < 41) {
                    g.setColor(0xFFA000);
                } else {
                    g.setColor(0x505050);
                }
                g.fillRect(left + x * cell, top + y * cell, cell, cell);
            }
        }
        for (int i = 0; i < scene.sceneData.objects.size(); i++) {
            MapObject o = (MapObject) scene.sceneData.objects.get(Integer.toString(i + 41));
            Image icon = o.event == 2 ? weaponShopIcon : o.event == 3 ? potionShopIcon : o.event == 4 ? hospitalIcon : null;
            if (icon != null) {
                drawIcon(g, icon, o, cell, left, top);
            }
        }
        drawIcon(g, heroIcon, actor, cell, left, top);
    }

    private void drawIcon(Graphics g, Image icon, Actor a, int cell, int left, int top) {
        int x = left + (a.posX >> TileConfig.tileShift) * cell + (cell >> 1);
        int y = top + (a.posY - 1 >> TileConfig.tileShift) * cell + (cell >> 1);
        g.drawImage(icon, x, y, Graphics.VCENTER | Graphics.HCENTER);
    }

    /** Key 0 closes the small map. */
    public final void handleKey(int key) {
        if (key == Canvas.KEY_NUM0) {
            Game.mode = 1;
        }
    }

    public final void release() {
        tileImages = null;
        ground = null;
        scene = null;
        heroIcon = null;
        weaponShopIcon = null;
        potionShopIcon = null;
        hospitalIcon = null;
    }
}
