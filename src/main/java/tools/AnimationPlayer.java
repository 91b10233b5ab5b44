package tools;

import javax.microedition.lcdui.Graphics;

/**
 * Frame animation. Data file /AnmiationBin/NAME, layout (DataInputStream): short cellWidth, short
 * cellHeight, byte actionCount, then for each action: byte frameCount and frameCount bytes, the
 * cell of each frame. The image holds the cells side by side; a cell is drawn with its bottom
 * centre at the given point.
 */
public final class AnimationPlayer {

    /** The frames of each action. */
    public static final class Data {
        public int[][] frames = null;
    }

    public Data data = new Data();
    /** The action playing. */
    public int sequence = 0;
    public int frame = 0;

    public AnimationPlayer(String binPath, String imgPath, int mode) {
    }

    public final void setAction(int action) {
        sequence = action;
    }

    public final void setDirection(int dir) {
        sequence = dir;
    }

    /** Next frame; true when the action wrapped. */
    public final boolean advance() {
        return false;
    }

    public final boolean isEnded() {
        return true;
    }

    public final void paint(Graphics g, int x, int y) {
    }

    public final void draw(Graphics g, int x, int y) {
        paint(g, x, y);
        advance();
    }

    public final void release() {
    }
}
