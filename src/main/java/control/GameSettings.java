package control;

import tools.MusicPlayer;

public final class GameSettings {

	public static int level = 6;
	public static int score = 0;
	public static int stage = 1;
	public static boolean soundOn = false;
	public static boolean musicOn = false;
	public static boolean vibrate = false;
	
	/**
	 * Current game version.
	 */
	public static String version = null;
	public static MusicPlayer fontInfo = null;
	public static boolean visible = true;
	/**
	 * One row of seven values for each save slot 0 to 2. saveGame writes its slot's row first.
	 */
	public static int[][] slotValues = new int[3][7];

	static {
		(new boolean[1])[0] = false;
	}
}
