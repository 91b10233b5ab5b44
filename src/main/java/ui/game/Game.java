package ui.game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;
import control.rms.SaveManager;
import elements.HeroStats;
import elements.ItemCatalog;
import elements.MissionLoader;
import elements.Skill;
import tools.Draw;
import ui.menu.MenuScreen;

/**
 * The game screen (id 4), after the tutorial or a loaded save. It runs like Tutorial: a cover
 * fade with a hint, the level loaded one step a frame, the uncover, then play. Tutorial's
 * beginFade (whose pending mode only Tutorial reads) and paintFade serve both.
 */
public final class Game extends ui.Screen {

    public static HeroStats hero = null;
    public static ItemCatalog itemCatalog = null;
    public static MissionLoader missionLoader = null;
    public static Random random = new Random();
    /** 0 leave play or load, 1 play, 3 small map. */
    public static int mode = 0;
    public static int arg = 0;
    public static int timer = 0;
    public static boolean tutorialMode = false;
    public int[] saveData = null;
    private GameScene scene = null;
    private static int fadeLevel = 0;

    public Game(GameCanvas canvas) {
        this.canvas = canvas;
        tutorialMode = false;
    }

    public final boolean enter() {
        // A chosen save brings its own hero; after the tutorial the hero it made goes on.
        if (MenuScreen.sel == 1) {
            itemCatalog = new ItemCatalog();
            missionLoader = new MissionLoader();
            try {
                missionLoader.load("/sceneScript/mission.bin");
            } catch (Exception e) {
                e.printStackTrace();
            }
            SaveManager.openStore(MenuScreen.slotIndex);
            this.saveData = new SaveManager().loadAll();
            // The layout of SaveManager.saveGame: 7 slot values, the hero's eight values, its 40
            // {id, count} slots, then one level a mission. loadScene reads the rest.
            hero = new HeroStats(this.saveData[7]);
            hero.weaponId = this.saveData[8];
            hero.armorId = this.saveData[9];
            hero.accessoryId = this.saveData[14];
            hero.recalcStats();
            hero.hp = this.saveData[10];
            hero.mp = this.saveData[11];
            hero.exp = this.saveData[12];
            hero.money = this.saveData[13];
            for (int i = 0; i < hero.items.length; ++i) {
                hero.items[i][0] = this.saveData[15 + (i << 1)];
                hero.items[i][1] = this.saveData[16 + (i << 1)];
            }
            for (int i = 1; i <= missionLoader.entries.size(); ++i) {
                ((Skill) missionLoader.entries.get(Integer.toString(i))).level = this.saveData[94 + i];
            }
        } else {
            // The tutorial refilled mp without limit and its kills gave experience; the level-1
            // hero starts with maxMp and no experience.
            hero.recalcStats();
            hero.exp = 0;
        }
        mode = 0;
        arg = 0;
        timer = 0;
        Tutorial.beginFade(0);
        return true;
    }

    /** Goes to another level: a cover fade, then the level is loaded under it. */
    public static void changeLevel(int level) {
        control.GameSettings.level = level;
        Tutorial.beginFade(0);
    }

    public final void tick() {
        // The fade runs first in every mode and holds everything else while it runs.
        if (control.GameSettings.fading) {
            if (control.GameSettings.uncovering) {
                if (fadeLevel > 0) {
                    --fadeLevel;
                } else {
                    control.GameSettings.uncovering = false;
                    control.GameSettings.fading = false;
                }
                return;
            }
            if (fadeLevel < 16) {
                ++fadeLevel;
                return;
            }
            // A full cover after death goes back to the title.
            if (control.GameSettings.backToTitle) {
                control.GameSettings.backToTitle = false;
                this.canvas.switchScreen(3);
                return;
            }
            if (mode != 0) {
                mode = 0;
                arg = 0;
                timer = 0;
            }
        }
        if (mode == 1) {
            this.scene.update();
        } else if (mode == 0 && arg == 0) {
            // One loading step a frame: release the old scene, make the new one, then load it.
            if (timer == 1) {
                if (this.scene != null) {
                    this.scene.release();
                }
            } else if (timer == 2) {
                if (control.GameSettings.music != null) {
                    control.GameSettings.music.stop();
                    control.GameSettings.music.close();
                    control.GameSettings.music = null;
                }
                this.scene = null;
                this.scene = new GameScene(this, this.canvas);
            } else if (timer > 2 && this.scene.loadResources()) {
                // Starts the uncover fade from full black.
                fadeLevel = 16;
                control.GameSettings.uncovering = true;
                control.GameSettings.fading = true;
                mode = 1;
            }
        }
        if (++timer > 100000) {
            timer = 0;
        }
    }

    public final void drawScreen(Graphics g) {
        g.setFont(Draw.font);
        if (mode == 1) {
            this.scene.paint(g);
        } else if (mode == 3) {
            this.scene.paintSmallMap(g);
        }
        if (control.GameSettings.fading) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            Tutorial.paintFade(g, false, fadeLevel);
        }
    }

    public final void handleKey(int key) {
        // Keys are ignored while a fade runs.
        if (control.GameSettings.fading) {
            return;
        }
        if (mode == 1) {
            this.scene.handleKey(key);
        } else if (mode == 3) {
            this.scene.tileMap.handleKey(key);
        }
    }

    public final void handleKeyRelease(int key) {
        if (mode == 1) {
            this.scene.handleKeyRelease(key);
        }
    }

    public final void handlePointer(int x, int y) {
        if (mode == 1 && !control.GameSettings.fading) {
            this.scene.onTouch(x, y);
        }
    }

    public final void onHide() {
        if (this.scene != null) {
            this.scene.pause();
        }
    }

    public final void onShow() {
        if (this.scene != null) {
            this.scene.startMusic();
        }
    }

    public final void releaseImages() {
        if (this.scene != null) {
            this.scene.release();
            this.scene = null;
        }
    }
}
