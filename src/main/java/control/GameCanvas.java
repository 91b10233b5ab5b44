/*
 * Drives the game on a Nokia full-screen canvas. The constructor starts a background thread that
 * ticks about every 80 ms, updating and repainting whichever Screen is current. Key and pointer
 * events are translated to key codes and forwarded to that same screen. The static active and
 * readyForInput flags, also set by GameMIDlet, gate the loop: hiding pauses the screen and shows a
 * prompt until a key resumes it. Screen changes go through the Hud main screen, with the
 * destination held in pendingScreen.
 */
package control;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import tools.TileConfig;
import ui.Hud;
import ui.Screen;
import ui.game.BattleMenu;
import ui.game.Game;
import ui.game.Tutorial;
import ui.logo.LogoScreen;
import ui.menu.MenuScreen;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static Screen currentScreen = null;
    public static Screen pendingScreen = null;
    public static Screen previousScreen = null;
    /**
     * Set for the length of paint, so that run skips updating while a frame is still being drawn.
     */
    public boolean painting = false;
    public Screen mainScreen = null;
    private Thread gameThread = null;
    private GameMIDlet midlet = null;
    public int showCount = 0;
    public int hideCount = 0;
    /**
     * False after a hide. While it is false, updates are skipped, paint draws the prompt, and the
     * next key press only resumes the screen.
     */
    public static boolean readyForInput = true;
    public static boolean active = false;
    /**
     * Target frame length in milliseconds used by run.
     */
    private int frameDelay = 80;
    private boolean running = false;

    public GameCanvas(GameMIDlet midlet) {
    	this.midlet = midlet;
        mainScreen = new Hud(this);
        mainScreen.init();
    	currentScreen = new LogoScreen(this);
        currentScreen.init();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Update the screen.
     */
    private static void updateScreen() {
    	if (!readyForInput) {
    	    return;
    	}
        currentScreen.update();
    }
    
    protected final void keyPressed(int input) {
    	// The first key after a hide is used up here to resume the screen and is not passed on.
    	if (!readyForInput) {
    		readyForInput = true;
    		GameCanvas.active = true;
    		currentScreen.resume();
    		return;
    	}
    	// Codes that mapKeyCode does not list still reach the screen, as 0.
    	input = mapKeyCode(input);
    	currentScreen.keyPressed(input);
    }

    protected final void keyReleased(int input) {
    	input = mapKeyCode(input);
    	currentScreen.keyReleased(input);
    }
    
    /**
     * The number keys pass through, and each of KEY_NUM1 to KEY_NUM9 also has a second code mapped
     * onto it. KEY_STAR maps to -6, KEY_POUND maps to -7, and any unlisted code becomes 0.
     */
    private static int mapKeyCode(int input) {
    	switch (input) {
    	case -1:
            return -1;
        case -2:
            return -2;
        case -3:
            return -3;
        case -4:
            return -4;
        case -5:
            return -5;
        case -6:
        case Canvas.KEY_STAR:
            return -6;
        case -7:
        case Canvas.KEY_POUND:
            return -7;
        case Canvas.KEY_NUM1:
        case 77:
            return Canvas.KEY_NUM1;
        case Canvas.KEY_NUM2:
        case 78:
            return Canvas.KEY_NUM2;
        case Canvas.KEY_NUM3:
        case 79:
            return Canvas.KEY_NUM3;
        case Canvas.KEY_NUM4:
        case 70:
            return Canvas.KEY_NUM4;
        case Canvas.KEY_NUM5:
        case 71:
            return Canvas.KEY_NUM5;
        case Canvas.KEY_NUM6:
        case 72:
            return Canvas.KEY_NUM6;
        case Canvas.KEY_NUM7:
        case 73:
            return Canvas.KEY_NUM7;
        case Canvas.KEY_NUM8:
        case 86:
            return Canvas.KEY_NUM8;
        case Canvas.KEY_NUM9:
        case 87:
            return Canvas.KEY_NUM9;
        case Canvas.KEY_NUM0:
            return Canvas.KEY_NUM0;
    	}
        return 0;
    }

    public final void switchScreen(int nextScreenId) {
        // The Hud becomes current and the real destination waits in pendingScreen; previousScreen
        // keeps the screen being left.
        previousScreen = currentScreen;
        currentScreen = mainScreen;
        pendingScreen = createScreen(nextScreenId);
        mainScreen.init();
    }

    /**
     * Create a destination screen based on the given screen id.
     * 
     * @param screenId the id of the next screen
     * @return a screen for the given id, or the main screen for unknown ids
     */
    private Screen createScreen(int screenId) {
        switch (screenId) {
        case 1:
        	return new LogoScreen(this);
        case 3:
        case 9:
        	return new MenuScreen(this);
        case 4:
        	return new Game(this);	
        case 10:
        	return new Tutorial(this);
        }
    	return mainScreen;
    }

    protected final void showNotify() {
        if(active)
            return;
        active = true;
        showCount ++;
    }

    public final void hideNotify() {
    	// Returns early only when both flags are already false, so a repeated hide neither pauses
    	// the screen again nor counts twice.
    	if (!(active || readyForInput)) {
    	    return;
    	}
        active = false;
        readyForInput = false;
        currentScreen.pause();
        hideCount ++;
    }

    /**
     * Game logic and control loop.
     */
    public final void run() {
        long endTime = 0L;
        long beginTime = 0L;
        long processingTime = 0L;
        running = true;
        while (running) {
            beginTime = BattleMenu.now();
            // Frames are skipped while paused or mid-paint; serviceRepaints blocks until paint has
            // run.
            if (active && !painting) {
                updateScreen();
                repaint();
                serviceRepaints();
            }
            endTime = BattleMenu.now();
            processingTime = endTime - beginTime;
            // Sleeps for the rest of the frame: 30 ms of work sleeps 50 ms, and work of 80 ms or
            // more loops again at once.
            if (processingTime < frameDelay) {
                try {
                    Thread.sleep(frameDelay - processingTime);
                } catch (Exception e) {

                }
            }
        }
    }

    public final void exit() {
        // The loop stops after its current iteration.
        running = false;
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        painting = true;
        // This fixed clip is replaced at once by the configured screen size.
        g.setClip(0,0,240,320);
        if (!readyForInput) {
            // Push Any Key
        	g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
            g.setColor(0xFFFFFF);
            g.drawString("按任意键继续", TileConfig.centerX , TileConfig.centerY ,
                    Graphics.HCENTER | Graphics.TOP);
        } else {
        	g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
        	currentScreen.paint(g);
        	g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
		}
        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
        painting = false;
    }

    protected final void pointerPressed(int x, int y)
    {
    	// The bottom-left 50 by 60 pixel corner acts as key -6 and the bottom-right corner as -7;
    	// on a 320-pixel-tall screen that means y above 260.
    	if((x < 50) && (y > TileConfig.screenHeight - 60))
    	{
    		keyPressed(-6);
    		return;
    	}
    	if((x > TileConfig.screenWidth - 50) && (y > TileConfig.screenHeight - 60))
    	{
    		keyPressed(-7);
    		return;
    	}
    	currentScreen.pointerPressed(x, y);
    }
}
