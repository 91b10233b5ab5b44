/*
 * Runs the title menu and the pages it opens: an animated main menu with six entries, three save
 * slots, a status help page, a sound toggle and a contact page. menuState picks the page, and
 * drawScreen and handleKey both branch on it, so a page needs a matching case in each. enter
 * finishes any covering wipe left by the previous screen, loads the images, starts music and reads
 * the three slots' stats into GameSettings.slotValues. tick then runs the wipe in either
 * direction, or advances the title animation while no wipe runs. Choosing the first entry starts a
 * covering wipe, and tick switches screens once the wipe is full.
 */
package ui.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;
import control.GameSettings;
import control.rms.SaveManager;

import tools.Draw;
import tools.MusicPlayer;
import tools.TileConfig;

import ui.Screen;
import ui.game.BattleMenu;
import ui.game.GameScene;

/**
 * 游戏菜单
 */
public final class MenuScreen extends Screen {
    /**
     * Page code: 6 main menu, 7 save slots, 3 status help, 2 sound, 8 contact info; 0 draws
     * nothing and ignores keys.
     */
    private int menuState = 6;

    private Image background = null;
    private Image entryLabels = null;
    private Image entryBackground = null;
    private Image menuTxt = null;
    private Image softKeyIcons = null;
    private Image frameTiles = null;
    private Image hmRim = null;
    private Image skillRim = null;
    private Image expRim = null;
    private Image heroIcon;
    private Image weaponShopIcon;
    private Image potionShopIcon;
    private Image hospitalIcon;

    /**
     * Static main-menu cursor in 0–5; tick also reads it when a covering wipe completes to pick
     * the next screen.
     */
    public static int sel = 0;

    /**
     * Tick counter that picks the frame of the entry background animation.
     */
    private int ticks = 0;

    /**
     * Width in pixels of each wipe strip, 0–16, as in drawWipe.
     */
    private int wipeLevel = 0;
    /**
     * Read by drawWipe; false selects horizontal bands.
     */
    private boolean isVertWipe = false;

    /**
     * Twenty rows of fifteen 16-pixel tiles form the save-slot frame. Each value names a tile of
     * frameTiles plus one, and 0 leaves the cell black. The three inner boxes start at rows 5, 9
     * and 13, which are four tiles (64 pixels) apart, matching the i << 6 spacing of the slot
     * text.
     */
    private int[][] map = {
            {1,2,2,2,2,2,2,2,2,2,2,2,2,2,3},
            {4,5,5,5,5,5,5,5,5,5,5,5,5,5,6},
            {14,0,0,0,0,0,0,0,0,0,0,0,0,0,7},
            {14,0,0,0,0,0,0,0,0,0,0,0,0,0,7},
            {14,0,0,0,0,0,0,0,0,0,0,0,0,0,7},
            {14,0,1,2,2,2,2,2,2,2,2,2,3,0,7},
            {14,0,14,0,0,0,0,0,0,0,0,0,7,0,7},
            {14,0,14,0,0,0,0,0,0,0,0,0,7,0,7},
            {14,0,8,9,9,9,9,9,9,9,9,9,10,0,7},
            {14,0,1,2,2,2,2,2,2,2,2,2,3,0,7},
            {14,0,14,0,0,0,0,0,0,0,0,0,7,0,7},
            {14,0,14,0,0,0,0,0,0,0,0,0,7,0,7},
            {14,0,8,9,9,9,9,9,9,9,9,9,10,0,7},
            {14,0,1,2,2,2,2,2,2,2,2,2,3,0,7},
            {14,0,14,0,0,0,0,0,0,0,0,0,7,0,7},
            {14,0,14,0,0,0,0,0,0,0,0,0,7,0,7},
            {14,0,8,9,9,9,9,9,9,9,9,9,10,0,7},
            {14,0,0,0,0,0,0,0,0,0,0,0,0,0,7},
            {11,12,12,12,12,12,12,12,12,12,12,12,12,12,13},
            {8,9,9,9,9,9,9,9,9,9,9,9,9,9,10},
    };
    /**
     * Static highlighted save slot, kept in 0–2 by the up and down keys.
     */
    public static int slotIndex = 0;
    private SaveManager loadManager = null;
    /**
     * Lines of the contact page, drawn top to bottom 20 pixels apart.
     */
    private String[] infoLines = {"示例游戏工作室","客服电话：", "000-00000000", "客服邮箱：", "service@mail.example"};
    private int fontHeight = 0;

    public MenuScreen(GameCanvas control) {
        this.canvas = control;
    }


    public final boolean enter() {
        // A wipe left running by the previous screen finishes here. Starting fully covered (16)
        // with uncovering set makes tick shrink the strips instead of growing them.
        if(GameSettings.fading) {
            wipeLevel = 16;
            GameSettings.uncovering = true;
        }

        this.loadImages();

        if(GameSettings.soundEnabled){
            GameSettings.music = new MusicPlayer("/5.mid", 0, -1);
            GameSettings.music.start();
        }

        this.loadManager = new SaveManager();
        // Opens each of the stores 0–2 in turn; a slot whose openStore returns false keeps
        // whatever slotValues already held.
        for(int i = 0; i <3; i++)
        if(SaveManager.openStore(i))
            GameSettings.slotValues[i] = loadManager.loadStats();

        // slotIndex is static and shared. Both it and sel restart at 0 each time the menu is
        // entered.
        this.slotIndex = 0;
        this.sel = 0;
        // fontHeight places each slot's level name above its line.
        this.fontHeight = Draw.font.getHeight();

        return true;
    }



    /**
     * Fills every image field that the draw methods use; drawMainMenu and drawStatus read these
     * images without null checks, so this must run before the first draw.
     */
    private final void loadImages(){
        this.background = Draw.loadImage("/menu/background.png");
        this.entryLabels = Draw.loadImage("/menu/ziti.png");
        this.entryBackground = Draw.loadImage("/menu/zitibeijing.png");
        this.menuTxt = Draw.loadImage("/menu/menu.png");
        this.frameTiles = Draw.loadImage("/game/system1.png");
        this.softKeyIcons = Draw.loadImage("/game/dc.png");
        this.hmRim = Draw.loadImage("/game/hmrim.png");
        this.skillRim = Draw.loadImage("/game/skillrim.png");
        this.expRim = Draw.loadImage("/game/exprim.png");
        this.heroIcon = Draw.loadImage("/game/smallmapheroicon.png");
        this.weaponShopIcon = Draw.loadImage("/game/smallmapwuqidianicon.png");
        this.potionShopIcon = Draw.loadImage("/game/smallmapyaodianicon.png");
        this.hospitalIcon = Draw.loadImage("/game/smallmapludianicon.png");
        Draw.loadImage("/game/chukou.png");
    }

    /**
     * Also stops and closes the menu music, so nothing keeps playing once the menu's images are
     * gone.
     */
    public final void releaseImages() {
        if(GameSettings.music != null){
            GameSettings.music.stop();
            GameSettings.music.close();
            GameSettings.music = null;
        }

        this.background = null;
        this.entryLabels = null;
        this.entryBackground = null;
        this.menuTxt = null;
        this.softKeyIcons = null;
        this.frameTiles = null;
        this.hmRim = null;
        this.skillRim = null;
        this.expRim = null;
        this.heroIcon = null;
        this.weaponShopIcon = null;
        this.potionShopIcon = null;
        this.hospitalIcon = null;

        System.gc();
    }

    /**
     * Closes the player when hidden; onShow builds a new one only if sound is on and none exists,
     * so a disabled toggle stays silent.
     */
    public final void onHide() {
        if(GameSettings.music != null){
            GameSettings.music.stop();
            GameSettings.music.close();
            GameSettings.music = null;
        }
    }

    public final void onShow() {
        if(GameSettings.soundEnabled && GameSettings.music == null){
            GameSettings.music = new MusicPlayer("/5.mid", 0, -1);
            GameSettings.music.start();
        }
    }



    public final void tick() {
        // While fading is set, a wipe runs. With uncovering, the wipe uncovers the screen and
        // then clears both flags; without it, the wipe covers the screen and then leaves.
        if(GameSettings.fading) {
            if(GameSettings.uncovering){
                if(this.wipeLevel > 0)
                    this.wipeLevel--;
                else{
                    GameSettings.fading = false;
                    GameSettings.uncovering = false;
                }
            }else{
                if(this.wipeLevel < 16)
                    this.wipeLevel++;
                else{
                    // switchScreen is called on every tick while wipeLevel stays at 16, until the screen
                    // changes.
                    if(this.sel == 0){
                        // The first entry clears level and spawn before switchScreen(10); any
                        // other sel goes to screen 4.
                        GameSettings.level = 0;
                        GameSettings.spawn = 0;
                        canvas.switchScreen(10);
                    }else
                        canvas.switchScreen(4);
                }
            }
        } else{
            // ticks only advances while no wipe runs, so the title animation pauses during a wipe.
            // The reset keeps ticks far from int overflow.
            this.ticks++;
            if(this.ticks > 1000000)
                this.ticks = 0;
        }
    }


    public final void drawScreen(final Graphics g) {
        g.setFont(Draw.font);

        // Only the main menu paints the wipe, since only that page can start one; case 0 draws
        // nothing and leaves the previous contents.
        switch (this.menuState) {
            case 0:
                break;
            case 6:
                this.drawMainMenu(g);
                if(GameSettings.fading)
                    drawWipe(g);
                break;
            case 7:
                this.drawSaveSlots(g);
                break;
            case 2:
                this.drawSound(g);
                break;
            case 8:
                drawInfo(g);
                break;
            case 3:
                drawStatus(g);
                break;
        }

    }

    private void drawInfo(Graphics g){
        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);

        g.setColor(0xffffff);
        for(int i = 0; i < this.infoLines.length; i++)
            g.drawString(this.infoLines[i], 0, 20 + i * 20, 0);
        g.drawString("返回", TileConfig.screenWidth, TileConfig.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void drawSound(final Graphics g){
        MenuScreen.clearFrame(g);

        // Shows the current soundEnabled state; pressing the confirm key in handleKey flips it.
        Draw.drawText(g, "声音:(确定键开关)", -1, TileConfig.centerX, 160, Graphics.BOTTOM | Graphics.HCENTER);
        if(GameSettings.soundEnabled)
            Draw.drawText(g, "开", -1, TileConfig.centerX, 210, Graphics.BOTTOM | Graphics.HCENTER);
        else
            Draw.drawText(g, "关", -1, TileConfig.centerX, 210, Graphics.BOTTOM | Graphics.HCENTER);

        Draw.drawText(g, "返回", -1, TileConfig.screenWidth, TileConfig.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void drawStatus(final Graphics g){
        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);

        // Centres a 176×208 panel: on a 240×320 screen the shift is (32, 56). All following
        // coordinates are relative to that panel until the translate is undone.
        g.translate((TileConfig.screenWidth - 176) >> 1, (TileConfig.screenHeight-208) >> 1);
        g.drawImage(hmRim, 0, 0, 0);

        // Four 24-pixel skill frames set 25 pixels apart, starting at x = 3.
        for(int i = 0; i < 4; i ++){
            Draw.drawRegion(g, skillRim, 3 + i * 25, 70, 24, 24);
        }

        Draw.drawRegion(g, expRim, 2, 95, 107, 6);


        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
        g.setColor(0xffffff);
        // Each leader line runs from a part of the panel to its label at x = 120.
        g.drawLine(90, 30, 90, 15);
        g.drawLine(90, 15, 120, 15);
        g.drawString("生命", 120, 5, 0);

        g.drawLine(107, 40, 120, 40);
        g.drawString("魔法", 120, 30, 0);

        g.drawLine(50, 50, 50, 60);
        g.drawLine(50, 60, 120, 60);
        g.drawString("等级", 120, 50, 0);

        g.drawLine(101, 80, 120, 80);
        g.drawString("技能", 120, 70, 0);

        g.drawLine(105, 100, 120, 100);
        g.drawString("经验", 120, 90, 0);

        // 画小地图图标及连接线
        g.drawImage(heroIcon, 15, 115, 0);
        g.drawImage(weaponShopIcon, 55, 115, 0);
        g.drawImage(potionShopIcon, 95, 115, 0);
        g.drawImage(hospitalIcon, 135, 115, 0);

        // Each line drops from the middle of an icon (icon x + 6) to its label, alternating
        // between y = 150 and 170 so that neighbouring names don't overlap.
        g.drawLine(21, 127, 21, 150);
        g.drawLine(61, 127, 61, 170);
        g.drawLine(101, 127, 101, 150);
        g.drawLine(141, 127, 141, 170);

        // Each name is centred under its leader line.
        g.drawString("主角", 21, 150, Graphics.TOP | Graphics.HCENTER);
        g.drawString("武器店", 61, 170, Graphics.TOP | Graphics.HCENTER);
        g.drawString("药品店", 101, 150, Graphics.TOP | Graphics.HCENTER);
        g.drawString("医院", 141, 170, Graphics.TOP | Graphics.HCENTER);

        // Reverses exactly the shift from the start of the method; without it, later drawing on
        // this Graphics would stay offset.
        g.translate(-((TileConfig.screenWidth - 176) >> 1), -((TileConfig.screenHeight-208) >> 1));
        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
        g.setColor(0xffffff);
        Draw.drawText(g, "返回", -1, TileConfig.screenWidth, TileConfig.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void drawSaveSlots(final Graphics g) {
        // Returns before the translate, so the translate and its undo stay paired.
        if(BattleMenu.isOpen()){
            return;
        }

        g.setColor(0);
        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);

        g.fillRect(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
        // The frame, labels and icons below are positioned relative to the offset; the same offset
        // is removed at the end.
        g.translate(TileConfig.offsetX, TileConfig.offsetY);

        for(int y = 0; y < map.length; y ++){
            for(int x = 0; x < map[0].length; x ++){
                g.setClip(x << 4, y << 4, 16, 16);
                // Shifting the image left lets the 16-pixel clip show the tile (value − 1). For
                // example, x = 3 and value 2 draws the image at 32, so cell 48–64 shows image
                // columns 16–32, which is tile 1. A value of 0 puts the image past the cell,
                // leaving it black.
                g.drawImage(frameTiles, (x - map[y][x] + 1) << 4, y << 4, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setFont(Draw.font);
        for(byte i = 0; i < 3; i++) {
            // The highlighted slot is white; the others are drawn in orange.
            g.setColor(i == slotIndex ? 0xffffff : 0xe39530);
            String value = " ";
            // Index 0 above zero marks a used slot. Index 6 picks the level name, and indexes 0–5
            // form the line; for example, {3,5,2,1,2,3} gives "3/5/2   1:2:3".
            if(GameSettings.slotValues[i][0] > 0){
                // The level name sits fontHeight + 3 pixels above the slot line.
                Draw.drawLabel(g, GameScene.levelNames[GameSettings.slotValues[i][6]], TileConfig.centerX, 136 + (i << 6)-fontHeight - 3, TileConfig.screenWidth, fontHeight);
                value = GameSettings.slotValues[i][0] + "/" + GameSettings.slotValues[i][1]+ "/" + GameSettings.slotValues[i][2] + "   " + GameSettings.slotValues[i][3]
                        + ":" + GameSettings.slotValues[i][4] + ":" + GameSettings.slotValues[i][5];
            }else
                switch(i) {
                    case 0:
                        value = "存档一";
                        break;
                    case 1:
                        value = "存档二";
                        break;
                    case 2:
                        value = "存档三";
                        break;
                }

            // Slot lines are 64 pixels apart: y = 136, 200 and 264 before the offset.
            Draw.drawLabel(g, value, TileConfig.centerX, 136 + (i << 6), TileConfig.screenWidth, fontHeight);
        }


        // Soft-key icons sit in the bottom corners; the offset translate still applies to them.
        Draw.drawSprite(g, softKeyIcons, 0, 22, 23, 0, TileConfig.screenHeight - 21);
        Draw.drawSprite(g, softKeyIcons, 1, 22, 23, TileConfig.screenWidth - 21, TileConfig.screenHeight - 21);
        g.translate(-TileConfig.offsetX, -TileConfig.offsetY);
    }


    private void drawMainMenu(final Graphics g) {
        // The background frame ping-pongs 0,1,2,1,0, with each frame held for two ticks. For
        // example, ticks = 6 gives 3, which folds to 1.
        int frame = this.ticks/2 % 5;
        if (frame > 2)
            frame = 4 - frame;

        MenuScreen.clearFrame(g);

        // The full background is drawn before the clipped strips, which overlay it.
        g.drawImage(this.background, 0, 0, 0);

        // entryBackground holds three frames stacked vertically. The clip shows one third, and the image
        // is shifted up by that height per frame.
        g.setClip(TileConfig.centerX - (this.entryBackground.getWidth() >> 1), TileConfig.screenHeight - 47, this.entryBackground.getWidth(), this.entryBackground.getHeight()/3);
        g.drawImage(this.entryBackground, TileConfig.centerX - (this.entryBackground.getWidth() >> 1), TileConfig.screenHeight - 47 - this.entryBackground.getHeight() / 3 * frame, 0);


        // entryLabels holds six stacked rows, one per sel value, so sel must stay within 0–5.
        g.setClip(TileConfig.centerX - (this.entryLabels.getWidth() >> 1), TileConfig.screenHeight - 42, this.entryLabels.getWidth(), this.entryLabels.getHeight() / 6);
        g.drawImage(this.entryLabels, TileConfig.centerX - (this.entryLabels.getWidth() >> 1), TileConfig.screenHeight - 42 - this.entryLabels.getHeight()/6 * this.sel, 0);


        // The clip is reset so that menuTxt is not cut by the entry-label clip.
        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
        g.drawImage(this.menuTxt, TileConfig.centerX - (this.menuTxt.getWidth() >> 1), TileConfig.screenHeight - 52, 0);
    }



    public final void handleKey(int keyCode) {
        // Ignoring keys during a wipe keeps sel and menuState fixed until tick finishes the
        // switch.
        if(GameSettings.fading)
            return;

        switch (this.menuState) {
            case 0:
                break;
            case 6:
                switch (keyCode) {
                    // -4 and KEY_NUM6 both select the next entry; -3 and KEY_NUM4 select the
                    // previous one.
                    case -4:
                    case Canvas.KEY_NUM6:
                        this.sel++;
                        // sel wraps within 0–5, matching the six rows of entryLabels.
                        this.sel = this.sel > 5 ? 0 : this.sel;
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        this.sel--;
                        this.sel = this.sel < 0 ? 5 : this.sel;
                        break;
                    case -5:
                        // The confirm key either starts the covering wipe (sel 0), opens a page
                        // (sel 1–4 map to states 7, 3, 2, 8) or exits (sel 5).
                        if(this.sel == 0){
                            GameSettings.fading = true;
                            GameSettings.uncovering = false;
                            break;
                        } else if(this.sel == 1){
                            this.menuState = 7;
                            break;
                        } else if(this.sel == 2){
                            this.menuState = 3;
                            break;
                        }
                        else if(this.sel == 3){
                            this.menuState = 2;
                            break;
                        }
                        else if(this.sel == 4){
                            this.menuState = 8;
                            break;
                        }
                        else if(this.sel == 5){
                            canvas.exit();
                            break;
                        }

                        break;

                    // These keys are consumed without effect on the main menu.
                    case -7:
                    case -6:
                    case -2:
                    case -1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM8:
                        break;

                }
                break;

            case 7:
                switch (keyCode) {
                    case -2:
                    case Canvas.KEY_NUM8:
                        // The pre-increment then modulo wraps the slot: 2 becomes 3 % 3 = 0.
                        MenuScreen.slotIndex = ++MenuScreen.slotIndex % 3;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        MenuScreen.slotIndex--;
                        if(MenuScreen.slotIndex < 0){
                            MenuScreen.slotIndex = 2;
                        }
                        break;
                    case -6:
                    case -5:
                        // Continues only if the chosen slot's store opens; it is closed again
                        // before switchScreen(4), and the static slotIndex keeps the chosen slot.
                        if(SaveManager.openStore(slotIndex)){
                            SaveManager.closeStore();
                            canvas.switchScreen(4);
                        }
                        break;

                    // 返回
                    case -7:
                        // Returning to the main menu puts the slot cursor back on the first slot.
                        this.menuState = 6;
                        slotIndex = 0;
                        break;

                }
                break;

            case 8:
                switch(keyCode) {
                    case -7:
                        this.menuState = 6;
                        slotIndex = 0;
                        break;
                }
                break;

            case 2:
                switch(keyCode) {
                    case -5:
                        // When turning sound on, any existing player is closed first, so only one
                        // player is ever kept in GameSettings.music.
                        GameSettings.soundEnabled = !GameSettings.soundEnabled;
                        if(GameSettings.soundEnabled){
                            if(GameSettings.music != null){
                                GameSettings.music.stop();
                                GameSettings.music.close();
                                GameSettings.music = null;
                            }

                            GameSettings.music = new MusicPlayer("/5.mid", 0, -1);
                            GameSettings.music.start();
                        }
                        else{
                            if(GameSettings.music != null){
                                GameSettings.music.stop();
                                GameSettings.music.close();
                                GameSettings.music = null;
                            }
                        }

                        break;
                    case -7:
                        this.menuState = 6;
                        break;
                }
                break;

            case 3:
                switch(keyCode) {
                    // The status page only responds to the return key.
                    case -7:
                        this.menuState = 6;
                        break;
                }
                break;
        }
    }



    public final void handleKeyRelease(final int key) {
    }

    public final void handlePointer(final int x, final int y) {}


    /**
     * Resets the clip to the full screen before filling, so an earlier narrow clip cannot leave
     * parts of the previous frame uncleared.
     */
    private static void clearFrame(final Graphics g){
        g.setColor(0);
        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
        g.fillRect(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
    }


    /**
     * Paints bands every 16 pixels, each wipeLevel thick. At 16 the bands touch and cover the
     * screen. The +1 band covers any remainder; for example, a height of 320 gives 21 bands.
     */
    private void drawWipe(final Graphics g) {
        g.setColor(0);
        if(this.isVertWipe) {
            for(int i = 0; i < (TileConfig.screenWidth >> 4) + 1; i++) {
                g.setClip(i * 16, 0, this.wipeLevel, TileConfig.screenHeight);
                g.fillRect(i * 16, 0, this.wipeLevel, TileConfig.screenHeight);
            }

        } else {
            for(int i = 0; i < (TileConfig.screenHeight >> 4) + 1; i++) {
                g.setClip(0, i * 16, TileConfig.screenWidth, this.wipeLevel);
                g.fillRect(0, i * 16, TileConfig.screenWidth, this.wipeLevel);
            }
        }
    }
}
