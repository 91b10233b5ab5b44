package elements;

import tools.AnimationPlayer;
import tools.Draw;

/**
 * A person or thing of a scene script. The scene layout is in SceneData.
 */
public final class MapObject extends Actor {

    public AnimationPlayer sprite = null;
    public int action = 0;
    public int frame = 0;
    public int[] hitBox = null;
    /** How far, in tiles, it may wander from home; 0 stands still. */
    public int range = 0;
    public int homeX = 0;
    public int homeY = 0;
    public int idleTicks = 0;
    /** 0 up, 1 down, 2 left, 3 right, 5 resting. */
    public int direction = 5;
    public int steps = 0;
    public int facing = 0;
    /** 0 none, 1 talk, 2 weapon shop, 3 potion shop, 4 hospital, 5 mission step. */
    public int event = 0;
    /** The mission it belongs to (key of MissionLoader.entries), 0 for none. */
    public int mission = 0;
    /** The level a mission step sets. */
    public int missionLevel = 0;
    /** The pages it says. */
    public String[] texts = null;

    public MapObject(int width, int height) {
        super(width, height);
    }

    /** Faces the walk direction: its action is the direction's walk. */
    public final void setDirection(int dir) {
        action = dir;
        frame = 0;
    }

    /** A random walk length, in 4 px steps. */
    public static int randomSteps() {
        return Draw.random(4, 16);
    }

    /** True when it belongs to a mission the loader knows. */
    public final boolean hasMission(MissionLoader missions) {
        return mission != 0 && missions.entries.containsKey(Integer.toString(mission));
    }

    /** The level its mission has reached. */
    public final int reachedLevel(MissionLoader missions) {
        return ((Skill) missions.entries.get(Integer.toString(mission))).level;
    }
}
