package tools;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One MIDI tune from the resources. A player that can't be made is left silent and the game goes
 * on.
 */
public final class MusicPlayer {

    private Player player = null;

    /**
     * @param path  the resource, such as "/5.mid"
     * @param type  0 for MIDI, the only kind the game plays
     * @param loops the loop count the player takes: -1 repeats for ever
     */
    public MusicPlayer(String path, int type, int loops) {
        try {
            InputStream is = getClass().getResourceAsStream(path);
            player = Manager.createPlayer(is, "audio/midi");
            player.realize();
            player.setLoopCount(loops);
        } catch (Throwable e) {
            player = null;
        }
    }

    public final void start() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Throwable e) {
        }
    }

    public final void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable e) {
        }
    }

    public final void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
