package ui.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import dialog.DialogPanel;
import elements.MapObject;
import elements.Skill;
import tools.Draw;
import tools.TileConfig;

/**
 * The events of the map: exits, and the object the hero walked into (talk, shops, hospital,
 * mission steps). A talk is a paged text box shown in GameScene state 1 with inMenu set.
 */
public final class MapView {

    /** The shop whose goods the sub menu lists: 0 none, 1 weapon shop, 2 potion shop. */
    public static int shopKind = 0;

    private GameScene scene = null;
    /** The object whose event runs. */
    private MapObject target = null;
    /** The pages of the open text box, the page shown, and its lines. */
    private String[] pages = null;
    private int page = 0;
    private String[] lines = null;
    /** Frames the page has been shown; a page takes keys from its second frame. */
    private int ticks = 0;

    public MapView(GameScene scene) {
        this.scene = scene;
    }

    /** Tiles 21..40 are exits; the scene script lists each one's level and spawn. */
    public final void onTileEvent(int id) {
        int[][] exits = this.scene.sceneData.exits;
        for (int i = 0; i < exits.length; ++i) {
            if (exits[i][0] == id) {
                if (ships(exits[i][1])) {
                    control.GameSettings.spawn = exits[i][2];
                    Game.changeLevel(exits[i][1]);
                } else {
                    this.scene.showCannotEnter = true;
                }
                return;
            }
        }
    }

    /** True when the game has the map and scene scripts of the level. */
    private boolean ships(int level) {
        InputStream map = getClass().getResourceAsStream("/mapScript/map" + level + ".bin");
        InputStream scene = getClass().getResourceAsStream("/sceneScript/scene" + level + ".bin");
        try {
            if (map != null) {
                map.close();
            }
            if (scene != null) {
                scene.close();
            }
        } catch (Exception e) {
        }
        return map != null && scene != null;
    }

    public final void beginEvent() {
        this.target = null;
    }

    /** The object of the last collision: its key is collisionResult[0] (41 and up). */
    public final void loadEvent() {
        this.target = (MapObject) this.scene.sceneData.objects.get(Integer.toString(this.scene.collisionResult[0]));
    }

    public final boolean hasEvent() {
        return this.target != null && this.target.event != 0;
    }

    public final void runEvent() {
        // The hero stops walking at an event.
        this.scene.currentKey = 0;
        this.scene.currentKeyCode = 0;
        switch (this.target.event) {
            case 2:
                shopKind = 1;
                GameScene.gotoSubMenu = true;
                break;
            case 3:
                shopKind = 2;
                GameScene.gotoSubMenu = true;
                break;
            case 4:
                Game.hero.hp = Game.hero.maxHp;
                Game.hero.mp = Game.hero.maxMp;
                DialogPanel.message = "生命和魔法已完全恢复";
                break;
            case 5:
                ((Skill) Game.missionLoader.entries.get(Integer.toString(this.target.mission))).level = this.target.missionLevel;
                // A mission step then says its words like a talk.
            case 1:
                if (this.target.texts != null && this.target.texts.length > 0) {
                    this.pages = this.target.texts;
                    this.page = 0;
                    this.lines = null;
                    this.ticks = 0;
                    this.scene.inMenu = true;
                    GameScene.state = 1;
                }
                break;
        }
    }

    public final void endEvent() {
        this.target = null;
    }

    /** Any key turns the page; after the last one the box closes and play goes on. */
    public final void handleKey(int key) {
        if (this.ticks < 2) {
            return;
        }
        ++this.page;
        this.lines = null;
        this.ticks = 0;
        if (this.page >= this.pages.length) {
            this.pages = null;
            this.scene.inMenu = false;
            GameScene.state = 0;
        }
    }

    public final void update() {
        ++this.ticks;
    }

    /** Wraps the page into lines before the scene is drawn. */
    public final void paintOverlay(Graphics g) {
        if (this.lines == null && this.pages != null) {
            this.lines = Draw.wrapText(Draw.font, TileConfig.screenWidth - 24, this.pages[this.page]);
        }
    }

    /** The text box at the bottom of the screen, with the page number. */
    public final void paint(Graphics g) {
        if (this.lines == null) {
            return;
        }
        int lineHeight = Draw.font.getHeight() + 2;
        int h = this.lines.length * lineHeight + lineHeight + 8;
        int y = TileConfig.screenHeight - h - 4;
        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
        g.setColor(0x0CC600);
        g.fillRect(4, y, TileConfig.screenWidth - 8, h);
        g.setColor(0xFFFF00);
        g.fillRect(5, y + 1, TileConfig.screenWidth - 10, h - 2);
        g.setColor(0x660000);
        g.fillRect(6, y + 2, TileConfig.screenWidth - 12, h - 4);
        g.setFont(Draw.font);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < this.lines.length; ++i) {
            g.drawString(this.lines[i], 12, y + 4 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString((this.page + 1) + "/" + this.pages.length, TileConfig.screenWidth - 12, y + h - 4, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
