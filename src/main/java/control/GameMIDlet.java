package control;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import tools.TileConfig;
import ui.game.BattleMenu;

public class GameMIDlet extends MIDlet {

    /** The canvas of the game. */
    private GameCanvas canvas;
    /** Display */
    private Display display;
    /** Zero until the first call of startApp. */
    public static int startCount = 0;

    /**
     * Start the game.
     * 
     * On the first start a BattleMenu is created and started; on every later
     * start the game canvas is shown again.
     *
     * @see #showCanvas
     */
    protected void startApp() {
    	// startCount is only raised here, so the BattleMenu is built once per process; every later
    	// start, such as after a pause, only shows the canvas again.
    	if (startCount == 0) {
    		BattleMenu menu = new BattleMenu(this, 0);
    		menu.start();
    		startCount++;
    	} else {
    		this.showCanvas();
    	}
    }

    /**
     * Destroy the app.
     *
     * Does nothing.
     *
     * @param unconditional determines whether or not the midlet will be destroyed
     */
    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Pause the app.
     *
     * If the canvas is active, hides it and waits for a key press
     * before continuing.
     */
    protected void pauseApp() {
    	// An inactive canvas is left alone. Both flags stay false until the next key press, which
    	// sets them back in GameCanvas.keyPressed.
    	if (!GameCanvas.active) {
    	    return;
    	}
        canvas.hideNotify();
        GameCanvas.active = false;
        GameCanvas.readyForInput = false;
    }

    /**
     * Load game configuration.
     */
    public static void loadConfig() {
    	Object obj = new Object();
		InputStream is = obj.getClass().getResourceAsStream("/scnb.png");
		DataInputStream dis = new DataInputStream(is);
		try {
			// The first 20 bytes are skipped, then a UTF string is read whose first three
			// characters are the width and whose characters from index 4 onward are the height.
			dis.skip(20L);
			String info = dis.readUTF();
			// For example, "240x320" gives width 240 and height 320. Only IOException is caught,
			// so a malformed size string throws out of this method.
			TileConfig.screenWidth = Integer.parseInt(info.substring(0, 3));
			TileConfig.screenHeight = Integer.parseInt(info.substring(4, info
					.length()));
			// Half the screen size, used as the centre point for the text in GameCanvas.paint.
			TileConfig.centerX = TileConfig.screenWidth >> 1;
			TileConfig.centerY = TileConfig.screenHeight >> 1;
			// A partial tile at the edge needs one more column. With a 32-pixel tile (shift 5),
			// width 240 gives 7 + 2 = 9 and width 256 gives 8 + 1 = 9.
			if (TileConfig.screenWidth % 32 == 0) {
				TileConfig.bufferColumns = (TileConfig.screenWidth >> TileConfig.tileShift) + 1;
			} else {
				TileConfig.bufferColumns = (TileConfig.screenWidth >> TileConfig.tileShift) + 2;
			}
			if (TileConfig.screenHeight % 32 == 0) {
				TileConfig.bufferRows = (TileConfig.screenHeight >> TileConfig.tileShift) + 1;
			} else {
				TileConfig.bufferRows = (TileConfig.screenHeight >> TileConfig.tileShift) + 2;
			}
			// Offset that centres a 240x320 area. It is negative on smaller screens: a width of
			// 176 gives -32.
			TileConfig.offsetX = (TileConfig.screenWidth - 240) / 2;
			TileConfig.offsetY = (TileConfig.screenHeight - 320) / 2;
			info = dis.readUTF();
			info = dis.readUTF();
			GameSettings.version = info.substring(0, 1);
			GameSettings.version = GameSettings.version + ".";
			GameSettings.version += info.substring(1, 2);
			boolean flag = info.substring(2, 3).equals("1");
			info = info.substring(3, info.length());
			dis.readInt();
			GameSettings.version = "2.0";
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
    }
    
    /**
     * Create game.
     */
    public void createGame() {
    	canvas = null;
    	display = null;
    	// The configuration must be loaded before the canvas is built, because the canvas
    	// constructor starts the thread that paints with the TileConfig sizes.
    	loadConfig();
    	canvas = new GameCanvas(this);
    	display = Display.getDisplay(this);
    }

    /**
     * Show game canvas.
     */
    public void showCanvas() {
    	// setCurrent runs on every call, but showNotify runs only when the canvas is inactive.
    	display.setCurrent(canvas);
        if (GameCanvas.active) {
            return;
        }
        canvas.showNotify();
        GameCanvas.active = true;
    }
    
    /**
     * Game initialization.
     */
    public void initialize() {
		createGame();
	}

    /**
     * Resume canvas.
     */
    public void resumeCanvas() {
        showCanvas();
    }

}
