package elements;

/**
 * Something with a place on the map. The position is the feet: the bottom centre.
 */
public class Actor {

    public int posX = 0;
    public int posY = 0;
    public int width = 0;
    public int height = 0;

    public Actor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void move(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }
}
