package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {

    @Test
    public void logoWipesIntoTheMenu() throws Exception {
        Emu.startToMenu();
        Object menu = Emu.screen();
        Emu.tap(-4);
        assertEquals(1, ((Integer) Emu.get(menu, "sel")).intValue());
    }
}
