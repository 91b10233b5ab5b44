/*
 * Runs a scripted tutorial on top of a GameScene, with step indexing both the shown message and
 * the goal being checked. update loads the scene across several ticks while Game.mode is 0, then
 * in mode 1 advances any fade and tests the current step's goal (a player position or monster
 * states). handleKey and handlePointer pass on only the input the current step expects. Fades are
 * shared through control.GameSettings.fading and uncovering plus the static fadeLevel. enter must
 * run before update, because update writes Game.hero, which enter creates.
 */
package ui.game;

import control.GameCanvas;
import control.rms.SaveManager;
import elements.HeroStats;
import elements.ItemCatalog;
import elements.MissionLoader;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import tools.Draw;
import tools.TileConfig;

public final class Tutorial extends ui.Screen {

    /**
     * Null until update builds it on tick 2 of loading; releaseImages sets it back to null.
     */
    public GameScene stage = null;
    /**
     * Ranges 0..8. It is raised by update for steps 0-3, 6 and 7 and by handleKey for steps 4 and
     * 5, never past 8, so paint can index messages with it directly.
     */
    public int step = 0;
    /**
     * Recorded once loadResources succeeds, and compared exactly by the movement steps in update.
     */
    public int startX = 0, startY = 0;
    
    public String[] messages = new String[]{
        "欢迎来到这个世界。\u4e0B面由我来帮助您熟悉游戏功能。首先我们要迈出人生中的第一步。请按住2号键向上移动。",
        "做的不错！下面请按8号键向下移动。",
        "很好！接下来请按4号键向左移动。",
        "非常不错！最后请按6号键向右移动。",
        "太棒了！在游戏过程中难免会迷路那么我们该如何避免呢？请按0号键开启小地图。",
        "下面我们按0号键关闭小地图。",
        "不好！出现怪物了！必须要消灭他！请按5号键攻击。", 
        "糟糕！怪物的亲友团前来复仇了！请按1号键释放魔法。", 
        "你是我见过最出色的勇士！按任意键开启游戏！拿起手中的武器背负起拯救世界的责任，冲吧！"
    };
    /**
     * Set by beginFade and copied into Game.mode and Game.arg by update once a cover fade reaches
     * 16 and no return to title is pending.
     */
    private static int pendingState = 0, pendingArg = 0;
    /**
     * Always 0..2; chooses which hint paintFade draws on a fully covered screen.
     */
    private static int hintIndex;
    /**
     * Strip thickness in pixels. At 16 the strips, which are placed 16 px apart, cover the screen.
     */
    public static int fadeLevel = 0;
    /**
     * Chooses column strips (true) or row strips (false) in paintFade.
     */
    private boolean fadeVertical = false;


    /**
     * Mode 0 with timer 0 makes update start its multi-tick loading sequence on the first tick.
     */
    public Tutorial(GameCanvas c) {
        this.canvas = c;
        Game.tutorialMode = true;
        Game.mode = 0;
        Game.timer = 0;
    }

    public final boolean enter() {
        new SaveManager();
        Game.itemCatalog = new ItemCatalog();
        Game.missionLoader = new MissionLoader();
        try {
            // A failed load is only printed, and enter still goes on and returns true.
            Game.missionLoader.load("/sceneScript/mission.bin");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Game.hero = new HeroStats(1);
        // These tutorial values hold only inside the tutorial, because both exit paths set the
        // hero's level back to 1.
        Game.hero.money = 800;
        Game.hero.level = 10;
        // Passed to beginFade as the argument that update later copies into Game.arg.
        int repeated = 0;
        // level 1 with spawn 2 is the pair both exit paths store, so it is seen again on later
        // entries.
        if (control.GameSettings.level == 1 && control.GameSettings.spawn == 2) {
            control.GameSettings.stage = 1;
            repeated = 1;
        }
        beginFade(repeated);
        return true;
    }

    /**
     * For each step, the step's negative code or its number key is forwarded to the scene as the
     * negative code, so the scene sees a single form. Presses for other steps are dropped.
     */
    public final void handleKey(int scancode) {
        // While a fade runs, all keys are ignored.
        if (control.GameSettings.fading) {
            return;
        }
        // right soft key skips the tutorial
        if (scancode == -7) {
            control.GameSettings.level = 1;
            control.GameSettings.spawn = 2;
            Game.hero.level = 1;
            this.canvas.switchScreen(4);
            return;
        }
        switch (this.step) {
            case 0: {
                if (scancode == -1 || scancode == Canvas.KEY_NUM2) {
                    // The movement steps do not advance here; update advances them once the player
                    // reaches the target.
                    this.stage.handleKey(-1);
                }
                break;
            }
            case 1: {
                if (scancode == -2 || scancode == Canvas.KEY_NUM8) {
                    this.stage.handleKey(-2);
                }
                break;
            }
            case 2: {
                if (scancode == -3 || scancode == Canvas.KEY_NUM4) {
                    this.stage.handleKey(-3);
                }
                break;
            }
            case 3: {
                if (scancode == -4 || scancode == Canvas.KEY_NUM6) {
                    this.stage.handleKey(-4);
                }
                break;
            }
            case 4: {
                if (scancode == Canvas.KEY_NUM0) {
                    this.stage.handleKey(Canvas.KEY_NUM0);
                    // The map steps advance on the press itself, since they have no goal for
                    // update to check.
                    ++this.step;
                }
                break;
            }
            case 5: {
                if (scancode == Canvas.KEY_NUM0) {
                    // Load set every monster to state 3. Setting state 0 here brings back only
                    // monster 4, which step 6 waits to see reach state 3 again.
                    this.stage.tileMap.handleKey(Canvas.KEY_NUM0);
                    this.stage.monsters[4].state = 0;
                    ++this.step;
                }
                break;
            }
            case 6: {
                if (scancode == -5 || scancode == Canvas.KEY_NUM5) {
                    this.stage.handleKey(-5);
                }
                break;
            }
            case 7: {
                // The skill is only accepted while no attack plays.
                if (scancode == Canvas.KEY_NUM1 && this.stage.attackPhase == 0) {
                    this.stage.handleKey(Canvas.KEY_NUM1);
                }
                break;
            }
            case 8: {
                // Same exit as the skip key above: at step 8, any key that arrives outside a fade
                // ends the tutorial.
                control.GameSettings.level = 1;
                control.GameSettings.spawn = 2;
                Game.hero.level = 1;
                this.canvas.switchScreen(4);
                break;
            }
        }
    }

    /**
     * Only the negative code is forwarded on release, not the number key, so a move started with a
     * number key is stopped by update's own handleKeyRelease call when the target is reached.
     */
    public final void handleKeyRelease(int scancode) {
        // Nothing reaches the scene before update has built it.
        if (this.stage == null) {
            return;
        }
        switch (this.step) {
            case 0: {
                if (scancode != -1) {
                    return;
                }
                this.stage.handleKeyRelease(-1);
                break;
            }
            case 1: {
                if (scancode != -2) {
                    return;
                }
                this.stage.handleKeyRelease(-2);
                break;
            }
            case 2: {
                if (scancode != -3) {
                    return;
                }
                this.stage.handleKeyRelease(-3);
                break;
            }
            case 3: {
                if (scancode != -4) {
                    return;
                }
                this.stage.handleKeyRelease(-4);
                break;
            }
            case 4: {
                if (scancode != Canvas.KEY_NUM0) {
                    return;
                }
                this.stage.handleKeyRelease(Canvas.KEY_NUM0);
                break;
            }
            case 5: {
                if (scancode != Canvas.KEY_NUM0) {
                    return;
                }
                this.stage.handleKeyRelease(Canvas.KEY_NUM0);
                break;
            }
            case 6: {
                if (scancode != -5) {
                    return;
                }
                this.stage.handleKeyRelease(-5);
                break;
            }
            case 7: {
                if (scancode != Canvas.KEY_NUM1) {
                    return;
                }
                this.stage.handleKeyRelease(Canvas.KEY_NUM1);
                break;
            }
        }
    }

    public final void paint(Graphics g) {
        g.setFont(Draw.font);
        // Mode 1 draws the whole stage, mode 3 the small map.
        if (Game.mode == 1) {
            // The stage exists here, because mode 1 is only set after loadResources succeeds.
            this.stage.paint(g);
        } else if (Game.mode == 3) {
            this.stage.paintSmallMap(g);
        }
        if (control.GameSettings.fading) {
            // Returning skips both the message and the corner label while a fade is drawn.
            paintFade(g, this.fadeVertical, fadeLevel);
            return;
        }
        // Lines are wrapped 10 px narrower than the screen and drawn 20 px apart, centred on
        // centerX from the top.
        String[] t = Draw.wrapText(Draw.font, TileConfig.screenWidth - 10, this.messages[this.step]);
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
        if (this.step <= 8) {
            int i = 0;
            while (i < t.length) {
                Draw.drawText(g, t[i], 0, 0xFFFFFF, Draw.font, TileConfig.centerX, i * 20, Graphics.TOP | Graphics.HCENTER);
                ++i;
            }

        }
        // Anchored at the bottom-right corner, over the right soft key that handleKey treats as
        // skip.
        g.drawString("\u8df3\u8fc7", TileConfig.screenWidth, TileConfig.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Called from enter. code is held in pendingArg until the cover fade completes.
     */
    static void beginFade(int code) {
        // The unsigned shift clears the sign bit, so even a negative nextInt gives a remainder in
        // 0..2.
        hintIndex = (Game.random.nextInt() >>> 1) % 3;
        pendingState = 0;
        pendingArg = code;
        // uncovering false with fading true starts a cover fade from clear to black.
        control.GameSettings.uncovering = false;
        control.GameSettings.fading = true;
    }

    public final void update() {
        // Mana is refilled on every tick, so the skill step is never held back by cost.
        Game.hero.mp = 100000;
        if (Game.mode == 1) {
            if (control.GameSettings.fading) {
                if (control.GameSettings.uncovering) {
                    // An uncover counts fadeLevel down by one per tick, so from 16 it takes 16
                    // ticks to clear, and then both flags are reset.
                    if (fadeLevel > 0) {
                        --fadeLevel;
                    } else {
                        control.GameSettings.uncovering = false;
                        control.GameSettings.fading = false;
                    }
                } else if (fadeLevel < 16) {
                    ++fadeLevel;
                } else if (control.GameSettings.backToTitle) {
                    control.GameSettings.backToTitle = false;
                    this.canvas.switchScreen(3);
                } else {
                    Game.timer = 0;
                    // fading stays set after this, so input stays blocked until the reload below
                    // starts an uncover.
                    Game.mode = pendingState;
                    Game.arg = pendingArg;
                }
                // While any fade runs, stage.update and the step checks are paused.
                return;
            }
            this.stage.update();
            switch (this.step) {
                case 0: {
                    // Targets are exact, so player movement must land exactly on them. With a
                    // start y of 100, step 0 ends at 68 and step 1 back at 100.
                    if (this.stage.player.posY != this.startY - 32) break;
                    this.handleKeyRelease(-1);
                    ++this.step;
                    break;
                }
                case 1: {
                    if (this.stage.player.posY != this.startY) break;
                    this.handleKeyRelease(-2);
                    ++this.step;
                    break;
                }
                case 2: {
                    // startX and startY are taken on load.
                    if (this.stage.player.posX != this.startX - 32) break;
                    this.handleKeyRelease(-3);
                    ++this.step;
                    break;
                }
                case 3: {
                    if (this.stage.player.posX != this.startX) break;
                    this.handleKeyRelease(-4);
                    ++this.step;
                    break;
                }
                case 6: {
                    // once the first monster is beaten, bring back a group of them
                    if (this.stage.monsters[4].state != 3) break;
                    this.stage.monsters[1].reset();
                    this.stage.monsters[3].reset();
                    this.stage.monsters[4].reset();
                    this.stage.monsters[6].reset();
                    ++this.step;
                    break;
                }
                case 7: {
                    // Step 6 reset monsters 1, 3, 4 and 6. The step ends only when every monster
                    // in the array is back in state 3.
                    int dyingCount = 0;
                    for (int i = 0; i < this.stage.monsters.length; ++i) {
                        if (this.stage.monsters[i].state != 3) continue;
                        ++dyingCount;
                    }
                    if (this.stage.monsters.length != dyingCount) break;
                    GameScene.showFloatDamage = false;
                    ++this.step;
                    break;
                }
            }

        } else if (Game.mode == 0 && Game.arg == 0) {
            if (Game.timer == 1) {
                if (this.stage != null) {
                    this.stage.release();
                }
            } else if (Game.timer == 2) {
                if (control.GameSettings.music != null) {
                    control.GameSettings.music.stop();
                    control.GameSettings.music.close();
                    control.GameSettings.music = null;
                }
                this.stage = null;
                this.stage = new GameScene(this.canvas);
            } else if (Game.timer > 2 && this.stage.loadResources()) {
                // Starts an uncover from fully black.
                fadeLevel = 16;
                control.GameSettings.uncovering = true;
                control.GameSettings.fading = true;
                Game.mode = 1;
                for (int i = 0; i < this.stage.monsters.length; ++i) {
                    // With all monsters in state 3, none is active until steps 5 and 6 bring them
                    // back.
                    this.stage.monsters[i].state = 3;
                }
                this.startX = this.stage.player.posX;
                this.startY = this.stage.player.posY;

            }

        }
        ++Game.timer;
        // Keeps timer bounded by wrapping it to 0 past 100000.
        if (Game.timer > 100000) {
            Game.timer = 0;
        }
    }

    public final void handlePointer(int px, int py) {
        int scancode;
        // As keys, touches are ignored while a fade runs, which covers the loading of the stage.
        if (control.GameSettings.fading) {
            return;
        }
        // A 50 x 40 region in the top-right corner acts as the map key.
        if (px >= TileConfig.screenWidth - 50 && py <= 40) {
            scancode = Canvas.KEY_NUM0;
        } else {
            // Four 20 x 20 buttons start 5, 30, 55 and 80 px right of baseX, all 13..33 px above
            // the bottom edge. Of their keys, only KEY_NUM1 is handled, at step 7.
            int baseX = TileConfig.centerX - (this.stage.expRimImage.getWidth() >> 1);
            if (px >= baseX + 5 && px <= baseX + 25 && py >= TileConfig.screenHeight - 33 && py <= TileConfig.screenHeight - 13) {
                scancode = Canvas.KEY_NUM1;
            } else if (px >= baseX + 30 && px <= baseX + 50 && py >= TileConfig.screenHeight - 33 && py <= TileConfig.screenHeight - 13) {
                scancode = Canvas.KEY_NUM3;
            } else if (px >= baseX + 55 && px <= baseX + 75 && py >= TileConfig.screenHeight - 33 && py <= TileConfig.screenHeight - 13) {
                scancode = Canvas.KEY_NUM7;
            } else if (px >= baseX + 80 && px <= baseX + 100 && py >= TileConfig.screenHeight - 33 && py <= TileConfig.screenHeight - 13) {
                scancode = Canvas.KEY_NUM9;
            } else {
                // Touches outside every region are dropped.
                if (px < TileConfig.screenWidth - 50 || py > 40) {
                    return;
                }
                scancode = Canvas.KEY_NUM0;
            }
        }
        // Touches go through handleKey, so the same step filtering applies.
        this.handleKey(scancode);
    }

    public final void releaseImages() {
        // Clearing stage also makes handleKeyRelease ignore releases until the next load.
        if (this.stage != null) {
            this.stage.release();
            this.stage = null;
        }
        if (control.GameSettings.music != null) {
            control.GameSettings.music.stop();
            control.GameSettings.music.close();
            control.GameSettings.music = null;
        }
    }

    public final void onHide() {
        // Closes the player and drops it, so onShow has to ask the scene to start music again.
        if (control.GameSettings.music != null) {
            control.GameSettings.music.stop();
            control.GameSettings.music.close();
            control.GameSettings.music = null;
        }
    }

    public final void onShow() {
        // Music restarts only if a scene exists; before loading or after release nothing plays.
        if (this.stage != null) {
            this.stage.startMusic();
        }
    }

    /** The fade's strips, fadeLevel px each, and the hint once they cover the screen; Game's too. */
    static void paintFade(Graphics g, boolean vertical, int fadeLevel) {
        g.setFont(Draw.font);
        // Strips are placed every 16 px (n << 4), with one extra strip to cover the remainder. For
        // example, a height of 320 gives 21 rows at y 0..320, each fadeLevel px tall, so at 16
        // they close every gap.
        g.setColor(0);
        if (vertical) {
            int n = 0;
            while (n < (TileConfig.screenWidth >> 4) + 1) {
                // Each strip sets its own clip, so it is drawn regardless of any clip the scene
                // left behind.
                g.setClip(n << 4, 0, fadeLevel, TileConfig.screenHeight);
                g.fillRect(n << 4, 0, fadeLevel, TileConfig.screenHeight);
                ++n;
            }
        } else {
            int n = 0;
            while (n < (TileConfig.screenHeight >> 4) + 1) {
                g.setClip(0, n << 4, TileConfig.screenWidth, fadeLevel);
                g.fillRect(0, n << 4, TileConfig.screenWidth, fadeLevel);
                ++n;
            }
        }
        // The hint is drawn only once the strips fully cover the screen, and paint's clip is
        // restored first so the text is not cut to the last strip.
        if (fadeLevel >= 16) {
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
            // hintIndex was fixed by the last beginFade, so the hint stays the same throughout one
            // fade.
            switch (hintIndex) {
                case 0: {
                    g.drawString("按1号键可以使用技能", TileConfig.centerX,TileConfig.centerY,Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 1: {
                    g.drawString("迷路的时候可以按0号键",TileConfig.centerX,TileConfig.centerY,Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 2: {
                    g.drawString("5号键攻击敌人", TileConfig.centerX,TileConfig.centerY, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
            }
        }
    }
}
