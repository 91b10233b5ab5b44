package tools;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elements.HeroSprite;

/**
 * Drawing, image and geometry helpers shared by the screens.
 */
public final class Draw {

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static Random rand = new Random();

    /** Loads an image from the resources, or gives null when it can't be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("missing image " + path);
            return null;
        }
    }

    /** A data file from the resources; IOException when it is missing. */
    public static DataInputStream openData(String path) throws IOException {
        InputStream is = Draw.class.getResourceAsStream(path);
        if (is == null) {
            throw new IOException("missing " + path);
        }
        return new DataInputStream(is);
    }

    /** A white image the size of the screen. */
    public static Image createBlankImage() {
        Image img = Image.createImage(TileConfig.screenWidth, TileConfig.screenHeight);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
        return img;
    }

    /** A random whole number from a to b, both included. */
    public static int random(int a, int b) {
        return a + (rand.nextInt() >>> 1) % (b - a + 1);
    }

    /**
     * Two rectangles, each given as its four corners: top-left, top-right, bottom-left,
     * bottom-right. True when they share a point.
     */
    public static boolean overlaps(int ax1, int ay1, int ax2, int ay2, int ax3, int ay3, int ax4, int ay4,
            int bx1, int by1, int bx2, int by2, int bx3, int by3, int bx4, int by4) {
        return ax1 <= bx4 && bx1 <= ax4 && ay1 <= by4 && by1 <= ay4;
    }

    /** True when the hit boxes of the two actors overlap. */
    public static boolean collides(HeroSprite a, HeroSprite b) {
        int al = a.posX + a.hitBox[0];
        int at = a.posY + a.hitBox[1];
        int ar = a.posX + a.hitBox[2];
        int ab = a.posY + a.hitBox[3];
        int bl = b.posX + b.hitBox[0];
        int bt = b.posY + b.hitBox[1];
        int br = b.posX + b.hitBox[2];
        int bb = b.posY + b.hitBox[3];
        return overlaps(al, at, ar, at, al, ab, ar, ab, bl, bt, br, bt, bl, bb, br, bb);
    }

    /** True when the rectangle at (x, y), w by h, is at least partly on the screen. */
    public static boolean rectOverlap(int x, int y, int w, int h) {
        return x < TileConfig.screenWidth && x + w > 0 && y < TileConfig.screenHeight && y + h > 0;
    }

    /** Text in one colour. */
    public static void drawText(Graphics g, String text, int color, int x, int y, int anchor) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Text in color over a one-pixel shadow in shadow, with the given font. */
    public static void drawText(Graphics g, String text, int shadow, int color, Font f, int x, int y, int anchor) {
        g.setFont(f);
        g.setColor(shadow);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Text centred on cx in a line of the given width and height whose top is y. */
    public static void drawLabel(Graphics g, String text, int cx, int y, int width, int height) {
        g.setClip(cx - (width >> 1), y, width, height);
        g.drawString(text, cx, y, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
    }

    /** Cell number cell of a strip of cells w by h side by side, drawn with its top-left at (x, y). */
    public static void drawSprite(Graphics g, Image img, int cell, int w, int h, int x, int y) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - cell * w, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
    }

    /** The image with its top-left at (x, y), clipped to w by h. */
    public static void drawRegion(Graphics g, Image img, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
    }

    /** A filled (or outlined) bar. */
    public static void drawBar(Graphics g, int color, int x, int y, int w, int h, boolean fill) {
        g.setColor(color);
        if (fill) {
            g.fillRect(x, y, w, h);
        } else {
            g.drawRect(x, y, w, h);
        }
    }

    /** value in digits from a strip of ten cells (0 to 9), w by h, from (x, y) rightwards. */
    public static void drawNumber(Graphics g, Image img, int w, int h, int x, int y, int value) {
        drawDigits(g, img, x, y, w, h, digitCount(value), value);
    }

    /** The last count digits of value from a strip of ten cells, from (x, y) rightwards. */
    public static void drawDigits(Graphics g, Image img, int x, int y, int w, int h, int count, int value) {
        if (value < 0) {
            value = -value;
        }
        for (int i = count - 1; i >= 0; i--) {
            drawSprite(g, img, value % 10, w, h, x + i * w, y);
            value /= 10;
        }
    }

    /** How many digits value has. */
    public static int digitCount(int value) {
        int n = 1;
        while (value >= 10 || value <= -10) {
            value /= 10;
            n++;
        }
        return n;
    }

    /** Breaks text into lines no wider than width in font f. */
    public static String[] wrapText(Font f, int width, String text) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 1; i <= text.length(); i++) {
            if (f.substringWidth(text, start, i - start) > width && i - 1 > start) {
                lines.addElement(text.substring(start, i - 1));
                start = i - 1;
            }
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }
}
