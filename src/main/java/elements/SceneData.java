package elements;

import java.util.Hashtable;

/**
 * A scene script, /sceneScript/sceneN.bin. Layout (DataInputStream):
 * byte spawnCount, then for each spawn: byte tileX, byte tileY, byte action;
 * byte exitCount, then for each exit: byte tile (21..40), byte level, byte spawn;
 * byte objectCount, then for each object (keys "41", "42", ... in order): UTF animation name
 * (/AnmiationBin/NAME and /AnmiationImg/NAME.png), byte tileX, byte tileY, byte range, byte action,
 * byte event, byte mission, byte missionLevel, byte pageCount, then pageCount UTF pages.
 */
public final class SceneData {

    /** {tileX, tileY, action} of each spawn. */
    public int[][] spawns = null;
    /** {tile, level, spawn} of each exit. */
    public int[][] exits = null;
    public Hashtable objects = new Hashtable();
    /** How many objects have range above 0. */
    public int objectCount = 0;

    public final void load(String path) throws Exception {
    }

    public final void release() {
    }
}
