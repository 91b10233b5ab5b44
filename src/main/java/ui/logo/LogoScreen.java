/*
 * Shows a startup splash and then wipes it to black. tick counts frames and drawScreen chooses
 * what to show from that count: logo0, then logo5, then a blank image, each on a white background.
 * At frame 60 or later, drawScreen raises the shared GameSettings.fading flag. From then on, tick
 * grows the black strips that drawWipe paints and calls switchScreen(3) once they are full. The
 * wipe starts only after a draw at frame 60 or later, because drawScreen raises the flag and tick
 * only reacts to it.
 */
package ui.logo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;
import control.GameSettings;

import tools.Draw;
import tools.TileConfig;

import ui.Screen;

/**
 * 启动标志界面
 */
public final class LogoScreen extends Screen {
    /**
     * Counts ticks since the screen was created and drives the three 20-tick splash phases; it
     * keeps rising past 60 while the wipe runs.
     */
    private int frame = 0;

    private Image logoImage0 = null;
    private Image logoImage5 = null;
    private Image backImage = null;

    /**
     * Width in pixels of each wipe strip, from 0 up to 16; at 16 neighbouring strips touch and the
     * screen is fully black.
     */
    private int wipeLevel = 0;
    /**
     * Chosen at random when the wipe starts: true paints vertical columns, false paints horizontal
     * bands.
     */
    private boolean isVertWipe = false;

    public LogoScreen(GameCanvas control) {
        this.canvas = control;
    }


    public final boolean enter(){
        this.logoImage0 = Draw.loadImage("/logo/logo0.png");
        this.logoImage5 = Draw.loadImage("/logo/logo5.png");
        // Shown for frames 40–59 as the pause between the logos and the wipe.
        this.backImage = Draw.createBlankImage();

        return true;
    }

    public final void drawScreen(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);


        // Each phase lasts 20 ticks; for example, frame 25 falls in the second branch and shows
        // logo5.
        if(frame < 20){
        	g.fillRect(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
			g.drawImage(logoImage0, TileConfig.centerX, TileConfig.centerY, Graphics.HCENTER | Graphics.VCENTER);
        }else if(frame < 40){
        	g.fillRect(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
			g.drawImage(logoImage5, TileConfig.centerX, TileConfig.centerY, Graphics.HCENTER | Graphics.VCENTER);
        }else if(frame < 60){
        	g.fillRect(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
			g.drawImage(backImage, TileConfig.centerX, TileConfig.centerY, Graphics.HCENTER | Graphics.VCENTER);
        }else{
            // The fading guard makes this block run only once. fading and uncovering are shared
            // wipe flags, and MenuScreen.enter reads them to finish this wipe.
            if(!GameSettings.fading){
                GameSettings.fading = true;
                GameSettings.uncovering = false;
                isVertWipe = Draw.random(0, 100) <= 50;
            }
        }

        if(GameSettings.fading)
            drawWipe(g);
    }


    public final void tick() {
        this.frame++;
        // wipeLevel grows by one per tick while the wipe runs. At 16 the strips cover the screen, and
        // switchScreen(3) is then called on every later tick.
        if(GameSettings.fading){
            if(this.wipeLevel < 16)
                this.wipeLevel++;
            else
                canvas.switchScreen(3);
        }
    }


    public final void handleKey(int keyCode) {}

    public final void handleKeyRelease(final int key) {}

    public final void handlePointer(final int x, final int y) {}



    /**
     * Drops the three image references so the collector can reclaim them; enter must run again
     * before another draw.
     */
    public final void releaseImages(){
        this.logoImage0 = null;
        this.logoImage5 = null;
        this.backImage = null;
        System.gc();
    }

    public final void onHide() {}

    public final void onShow() {}



    /**
     * Paints strips that start every 16 pixels and are wipeLevel wide. The +1 strip covers any
     * remainder: a 180-pixel width gives 180>>4 = 11, so there are 12 columns and the last one
     * starts at 176.
     */
    private void drawWipe(final Graphics g) {
        g.setColor(0);
        if(this.isVertWipe){
            for(int i = 0; i < (TileConfig.screenWidth >> 4) + 1; i++) {
                g.setClip(i * 16, 0, this.wipeLevel, TileConfig.screenHeight);
                g.fillRect(i * 16, 0, this.wipeLevel, TileConfig.screenHeight);
            }
        }else{
            for(int i = 0; i < (TileConfig.screenHeight >> 4) + 1; i++) {
                g.setClip(0, i * 16, TileConfig.screenWidth, this.wipeLevel);
                g.fillRect(0, i * 16, TileConfig.screenWidth, this.wipeLevel);
            }
        }
    }
}
