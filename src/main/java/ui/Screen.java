package ui;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;

/**
 * One screen of the game. The canvas calls the public entry points; each runs the hook of the
 * same job, and every hook is empty until a screen fills it.
 */
public abstract class Screen {

    protected GameCanvas canvas = null;

    public void init() {
        enter();
    }

    public void update() {
        tick();
    }

    public void paint(Graphics g) {
        drawScreen(g);
    }

    public void keyPressed(int key) {
        handleKey(key);
    }

    public void keyReleased(int key) {
        handleKeyRelease(key);
    }

    public void pointerPressed(int x, int y) {
        handlePointer(x, y);
    }

    public void pause() {
        onHide();
    }

    public void resume() {
        onShow();
    }

    public boolean enter() {
        return true;
    }

    public void tick() {
    }

    public void drawScreen(Graphics g) {
    }

    public void handleKey(int key) {
    }

    public void handleKeyRelease(int key) {
    }

    public void handlePointer(int x, int y) {
    }

    public void onHide() {
    }

    public void onShow() {
    }

    public void releaseImages() {
    }
}
