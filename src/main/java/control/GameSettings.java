/*
 * Holds global game state in static fields shared across the program.
 */
package control;

import tools.MusicPlayer;

public final class GameSettings {

	public static int level = 6;
	public static int spawn = 0;
	public static int stage = 1;
	public static boolean fading = false;
	public static boolean uncovering = false;
	public static boolean backToTitle = false;
	
	/**
	 * Current game version.
	 */
	public static String version = null;
	public static MusicPlayer music = null;
	public static boolean soundEnabled = true;
	/**
	 * Three rows of seven ints; SaveManager writes the chosen slot's row at the start of each
	 * save.
	 */
	public static int[][] slotValues = new int[3][7];
}
