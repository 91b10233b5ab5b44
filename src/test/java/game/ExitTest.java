/*
 * From the menu, a left tap and then a held fire key must end the game: the test polls every 50
 * ms, for up to five seconds, until another MIDlet is current.
 */
package game;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Emu.startToMenu();
        Object game = MIDletBridge.getCurrentMIDlet();
        Emu.tap(-3);
        // Released keys would reach a display that is gone.
        Emu.press(-5);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == game && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
