package tools;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    private Image image = null;
    private int cellWidth = 0;
    private int cellHeight = 0;
    /** Set once the action has played to its end. */
    private boolean ended = false;

    /** mode is kept by the callers' signature; every animation loads the same way. */
    public AnimationPlayer(String binPath, String imgPath, int mode) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(binPath));
            cellWidth = in.readShort();
            cellHeight = in.readShort();
            data.frames = new int[in.readByte()][];
            for (int a = 0; a < data.frames.length; a++) {
                data.frames[a] = new int[in.readByte()];
                for (int f = 0; f < data.frames[a].length; f++) {
                    data.frames[a][f] = in.readByte();
                }
            }
        } catch (Exception e) {
            System.out.println("missing animation " + binPath);
            data.frames = new int[][] {{0}};
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        image = Draw.loadImage(imgPath);
    }

    public final void setAction(int action) {
        sequence = action;
    }

    public final void setDirection(int dir) {
        sequence = dir;
    }

    /** Next frame; true when the action wrapped. */
    public final boolean advance() {
        ++frame;
        if (frame >= data.frames[sequence].length) {
            frame = 0;
            ended = true;
            return true;
        }
        return false;
    }

    public final boolean isEnded() {
        return ended;
    }

    public final void paint(Graphics g, int x, int y) {
        if (image == null) {
            return;
        }
        int[] cells = data.frames[sequence];
        int left = x - (cellWidth >> 1);
        int top = y - cellHeight;
        g.setClip(left, top, cellWidth, cellHeight);
        g.drawImage(image, left - cells[frame % cells.length] * cellWidth, top, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
    }

    public final void draw(Graphics g, int x, int y) {
        paint(g, x, y);
        advance();
    }

    public final void release() {
        image = null;
    }
}
