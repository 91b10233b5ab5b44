package ui.game;

import javax.microedition.lcdui.Graphics;

import control.GameMIDlet;

/**
 * Starts the game for the MIDlet, keeps the clock, and is the in-game menu that GameScene opens
 * (state 2: its main page; state 3: a sub page, with GameScene.subMode 1 list, 2 detail, 3 confirm).
 */
public final class BattleMenu {

    /** True while an in-game menu is open. */
    private static boolean opened = false;
    private GameMIDlet midlet = null;
    private GameScene scene = null;

    /** The start path of startApp. */
    public BattleMenu(GameMIDlet midlet, int mode) {
        this.midlet = midlet;
    }

    /** The in-game menu of a scene. */
    public BattleMenu(GameScene scene) {
        this.scene = scene;
    }

    /** Creates the game and shows its canvas. */
    public final void start() {
        midlet.initialize();
        midlet.showCanvas();
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static boolean isOpen() {
        return opened;
    }

    public final void open() {
        opened = true;
    }

    public final void close() {
        opened = false;
    }

    public final void paintMain(Graphics g) {
    }

    public final void updateMain() {
    }

    public final void handleMainKey(int key) {
    }

    public final void paintSub(Graphics g) {
    }

    public final void updateSub() {
    }

    public final void handleListKey(int key) {
    }

    public final void handleDetailKey(int key) {
    }

    public final void handleConfirmKey(int key) {
    }
}
