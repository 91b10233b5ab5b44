package ui.game;

import java.util.Random;

import control.GameCanvas;
import elements.HeroStats;
import elements.ItemCatalog;
import elements.MissionLoader;

/**
 * The game screen (id 4).
 */
public final class Game extends ui.Screen {

    public static HeroStats hero = null;
    public static ItemCatalog itemCatalog = null;
    public static MissionLoader missionLoader = null;
    public static Random random = new Random();
    /** 0 leave play or load, 1 play, 3 small map. */
    public static int mode = 0;
    public static int arg = 0;
    public static int timer = 0;
    public static boolean tutorialMode = false;
    public int[] saveData = null;

    public Game(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public static void changeLevel(int level) {
        control.GameSettings.level = level;
    }
}
