package ui;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;
import tools.TileConfig;

/**
 * The black screen shown between two screens: on its first tick it releases the screen that was
 * left, on the next it initialises the pending screen and makes it current.
 */
public final class Hud extends Screen {

    private int ticks = 0;

    public Hud(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final boolean enter() {
        ticks = 0;
        return true;
    }

    public final void tick() {
        if (ticks == 0) {
            if (GameCanvas.previousScreen != null && GameCanvas.previousScreen != this) {
                GameCanvas.previousScreen.releaseImages();
            }
            GameCanvas.previousScreen = null;
            ticks++;
        } else if (GameCanvas.pendingScreen != null) {
            Screen next = GameCanvas.pendingScreen;
            GameCanvas.pendingScreen = null;
            next.init();
            GameCanvas.currentScreen = next;
        }
    }

    public final void drawScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
    }
}
