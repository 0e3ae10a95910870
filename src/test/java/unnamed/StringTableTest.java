/*
 * Checks StringTable's numbered-placeholder formatting, the mapping from device key codes to
 * keypad codes, and empty text for ids it does not hold.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StringTableTest {
    @Test
    public void formatFillsEachNumberedPlaceholder() {
        // Placeholders may repeat and come out of order; {1} takes the second argument each time
        // it appears.
        assertEquals("b-a-b", StringTable.format("{1}-{0}-{1}", new String[] { "a", "b" }));
        assertEquals("Logging in as ann", StringTable.format(StringTable.getString(655364), new String[] { "ann" }));
    }

    @Test
    public void keysMapToTheKeypadCodes() {
        GameCanvas c = Harness.canvas();
        // Each direction maps to the character code of its keypad digit: 50, 52, 53, 54 and 56 are
        // '2', '4', '5', '6' and '8'. FIRE and KEY_NUM5 both give 53, '#' gives 35, and KEY_NUM1
        // gives 0.
        assertEquals(50, StringTable.getKeyAction(c.getKeyCode(Canvas.UP)));
        assertEquals(52, StringTable.getKeyAction(c.getKeyCode(Canvas.LEFT)));
        assertEquals(53, StringTable.getKeyAction(c.getKeyCode(Canvas.FIRE)));
        assertEquals(54, StringTable.getKeyAction(c.getKeyCode(Canvas.RIGHT)));
        assertEquals(56, StringTable.getKeyAction(c.getKeyCode(Canvas.DOWN)));
        assertEquals(53, StringTable.getKeyAction(Canvas.KEY_NUM5));
        assertEquals(35, StringTable.getKeyAction(Canvas.KEY_POUND));
        assertEquals(0, StringTable.getKeyAction(Canvas.KEY_NUM1));
    }

    @Test
    public void missingIdsGiveEmptyText() {
        assertEquals("", StringTable.getString(-1));
        assertEquals("", StringTable.getString(123456));
    }
}
