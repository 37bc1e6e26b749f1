import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Test;

/** The title through Game and GameMenu: intro, sound prompt, press a key, main menu rows, exit. */
public class TitleMenuTest {

    private static final int UP = 0x400, DOWN = 0x800, RIGHT = 0x2000, FIRE = 0x4000, BACK = 0x8000;

    private static Object menu(String field) throws Exception {
        Field f = GameMenu.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(Game.screens.first);
    }

    @Test
    public void titleRowsWorkAndExitEndsTheMidlet() throws Exception {
        Phone.startGame();
        Phone.tick(141);                    // intro and splash
        assertEquals(2, menu("state"));     // the sound prompt, on "no"
        Phone.press(UP);
        Phone.press(FIRE);
        assertTrue(Game.session.isSoundEnabled());
        Phone.press(FIRE);                  // press a key, then the loading bar
        Phone.tick(20);
        assertEquals(4, menu("state"));
        assertEquals(1, menu("selection")); // no save: the first row is a new game

        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.press(FIRE);                  // row 4: sound off
        assertFalse(Game.session.isSoundEnabled());

        Phone.press(UP);
        Phone.press(FIRE);                  // row 3: the promotion stand-in, closed by back
        assertEquals(6, menu("state"));
        Phone.press(BACK);
        assertEquals(4, menu("state"));

        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.press(FIRE);                  // row 6: help, page 0 shows the MIDlet version
        Phone.tick(1);
        assertTrue(new String((char[]) menu("textBuffer")).contains(Phone.VERSION));
        Phone.press(RIGHT);
        assertEquals(1, menu("helpPage"));
        Phone.press(BACK);

        Phone.press(DOWN);
        Phone.press(FIRE);                  // row 7: exit, on "no" until up
        Phone.press(FIRE);
        assertTrue(Game.running);
        Phone.press(FIRE);
        Phone.press(UP);
        Phone.press(FIRE);
        assertTrue(Phone.destroyed);
    }
}
