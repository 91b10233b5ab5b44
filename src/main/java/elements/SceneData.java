package elements;

import java.io.DataInputStream;
import java.util.Hashtable;

import tools.AnimationPlayer;
import tools.Draw;
import tools.TileConfig;

/**
 * A scene script, /sceneScript/sceneN.bin. Layout (DataInputStream):
 * byte spawnCount, then for each spawn: byte tileX, byte tileY, byte action;
 * byte exitCount, then for each exit: byte tile (21..40), byte level, byte spawn;
 * byte objectCount, then for each object (keys "41", "42", ... in order): UTF animation name
 * (/AnmiationBin/NAME and /AnmiationImg/NAME.png), byte tileX, byte tileY, byte range, byte action,
 * byte event, byte mission, byte missionLevel, byte pageCount, then pageCount UTF pages.
 * An object stands, like a spawn, with its feet at the bottom centre of its tile; it is one tile
 * wide and two high, and its hit box is its own tile.
 */
public final class SceneData {

    /** {tileX, tileY, action} of each spawn. */
    public int[][] spawns = null;
    /** {tile, level, spawn} of each exit. */
    public int[][] exits = null;
    public Hashtable objects = new Hashtable();
    /** How many objects have range above 0. */
    public int wandererCount = 0;

    public final void load(String path) throws Exception {
        DataInputStream in = Draw.openData(path);
        try {
            spawns = new int[in.readByte()][];
            for (int i = 0; i < spawns.length; i++) {
                spawns[i] = new int[] {in.readByte(), in.readByte(), in.readByte()};
            }
            exits = new int[in.readByte()][];
            for (int i = 0; i < exits.length; i++) {
                exits[i] = new int[] {in.readByte(), in.readByte(), in.readByte()};
            }
            int count = in.readByte();
            wandererCount = 0;
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                MapObject o = new MapObject(1 << TileConfig.tileShift, 2 << TileConfig.tileShift);
                o.sprite = new AnimationPlayer("/AnmiationBin/" + name, "/AnmiationImg/" + name + ".png", 0);
                o.setPosition((in.readByte() << TileConfig.tileShift) + 16, (in.readByte() << TileConfig.tileShift) + 32);
                o.homeX = o.posX;
                o.homeY = o.posY;
                o.hitBox = new int[] {-16, -32, 15, -1};
                o.range = in.readByte();
                o.action = in.readByte();
                o.event = in.readByte();
                o.mission = in.readByte();
                o.missionLevel = in.readByte();
                o.texts = new String[in.readByte()];
                for (int p = 0; p < o.texts.length; p++) {
                    o.texts[p] = in.readUTF();
                }
                if (o.range > 0) {
                    ++wandererCount;
                }
                objects.put(Integer.toString(i + 41), o);
            }
        } finally {
            in.close();
        }
    }

    public final void release() {
        for (int i = 0; i < objects.size(); i++) {
            MapObject o = (MapObject) objects.get(Integer.toString(i + 41));
            o.sprite.release();
        }
        objects.clear();
    }
}
