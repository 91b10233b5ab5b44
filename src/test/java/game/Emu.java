package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs the game in the headless emulator, in this JVM, as a player would: keys go through the
 * display, and the game's state is read from the classes the emulator loaded.
 */
public final class Emu {

    private static ClassLoader loader;

    /** Starts the MIDlet and waits for the title menu. */
    public static void startToMenu() throws Exception {
        start();
        waitScreen("MenuScreen", 20000);
        waitFor("GameSettings.fading", "control.GameSettings", "fading", Boolean.FALSE, 5000);
    }

    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "control.GameMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
    }

    /**
     * Starts the MIDlet again in the same emulator after it quit: a fresh class loader (so fresh
     * statics), the same record stores. Waits for the title menu.
     */
    public static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        long end = System.currentTimeMillis() + 10000;
        MIDlet m = null;
        while ((m = MIDletBridge.getCurrentMIDlet()) == null || !(m.getClass().getClassLoader() instanceof MIDletClassLoader)
                || m.getClass().getClassLoader() == loader) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start again");
            }
            Thread.sleep(50);
        }
        loader = m.getClass().getClassLoader();
        waitScreen("MenuScreen", 20000);
        waitFor("GameSettings.fading", "control.GameSettings", "fading", Boolean.FALSE, 5000);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void press(int key) {
        display().keyPressed(key);
    }

    public static void release(int key) {
        display().keyReleased(key);
    }

    /**
     * Presses and releases a key and waits until the game has handled both, then lets two frames
     * pass. What a key sets at once is then in place; what a later frame sets must be waited for.
     */
    public static void tap(int key) throws Exception {
        press(key);
        release(key);
        settle();
        Thread.sleep(200);
    }

    /** Waits until the display's event thread has handled every key and touch sent before. */
    public static void settle() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the display's event thread did not handle the keys");
        }
    }

    public static void frames(int n) throws Exception {
        Thread.sleep(80L * n);
    }

    public static Class cls(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    /** A static field, or a field of the object o, of the game's class cls. */
    public static Object get(String cls, String field) throws Exception {
        return field(cls(cls), field).get(null);
    }

    public static Object get(Object o, String field) throws Exception {
        return field(o.getClass(), field).get(o);
    }

    public static void set(String cls, String field, Object value) throws Exception {
        field(cls(cls), field).set(null, value);
    }

    public static void set(Object o, String field, Object value) throws Exception {
        field(o.getClass(), field).set(o, value);
    }

    public static Object call(Object o, String method) throws Exception {
        Method m = o.getClass().getMethod(method);
        return m.invoke(o);
    }

    private static Field field(Class c, String name) throws Exception {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object screen() throws Exception {
        return get("control.GameCanvas", "currentScreen");
    }

    public static String screenName() throws Exception {
        Object s = screen();
        return s == null ? null : s.getClass().getSimpleName();
    }

    public static void waitScreen(String name, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!name.equals(screenName())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + name + " not reached, at " + screenName());
            }
            Thread.sleep(40);
        }
    }

    public static void waitFor(String what, String cls, String field, Object value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!value.equals(get(cls, field))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + " not " + value + " but " + get(cls, field));
            }
            Thread.sleep(40);
        }
    }
}
