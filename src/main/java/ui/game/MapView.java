package ui.game;

import javax.microedition.lcdui.Graphics;

/**
 * The events of the map: exits, and the object the hero walked into.
 */
public final class MapView {

    private GameScene scene = null;

    public MapView(GameScene scene) {
        this.scene = scene;
    }

    public final void onTileEvent(int id) {
    }

    public final void beginEvent() {
    }

    public final void loadEvent() {
    }

    public final boolean hasEvent() {
        return false;
    }

    public final void runEvent() {
    }

    public final void endEvent() {
    }

    public final void handleKey(int key) {
    }

    public final void update() {
    }

    public final void paintOverlay(Graphics g) {
    }

    public final void paint(Graphics g) {
    }
}
