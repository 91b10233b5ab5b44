package elements;

import java.util.Hashtable;

/**
 * The missions of /sceneScript/mission.bin. Layout (DataInputStream): byte count, then for each
 * mission one byte, its starting level. entries holds them as Skill under "1" .. "count".
 */
public final class MissionLoader {

    public Hashtable entries = new Hashtable();

    public final void load(String path) throws Exception {
    }
}
