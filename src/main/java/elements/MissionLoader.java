package elements;

import java.io.DataInputStream;
import java.util.Hashtable;

import tools.Draw;

/**
 * The missions of /sceneScript/mission.bin. Layout (DataInputStream): byte count, then for each
 * mission one byte, its starting level. entries holds them as Skill under "1" .. "count".
 */
public final class MissionLoader {

    public Hashtable entries = new Hashtable();

    public final void load(String path) throws Exception {
        DataInputStream in = Draw.openData(path);
        try {
            int count = in.readByte();
            entries.clear();
            for (int i = 1; i <= count; i++) {
                Skill mission = new Skill();
                mission.level = in.readByte();
                entries.put(Integer.toString(i), mission);
            }
        } finally {
            in.close();
        }
    }
}
