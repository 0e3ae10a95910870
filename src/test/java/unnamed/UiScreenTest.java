/*
 * Exercises UiScreen layout, measuring and closing on its own, outside the canvas, once
 * Harness.canvas() has started the headless device. box() builds a one-item screen and calls init
 * only when c is not negative. The tests expect a box built with 0 to be dismissable, and ones
 * built with 3 or without init to stay open.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class UiScreenTest {
    @BeforeClass
    public static void device() {
        Harness.canvas();
    }

    private static UiScreen box(String text, int c) {
        UiScreen s = new UiScreen();
        if (c >= 0) {
            s.init(1, 2, c);
        }
        s.addItem(0, 1, text, (Image[]) null, 0);
        return s;
    }

    @Test
    public void breaksAndWrapping() {
        int one = box("Hello", -1).measureHeight(150, 1000);
        // The escaped "\\n" is a backslash followed by n, which UiScreen must break on just like
        // the real newline in the third text; each break adds the same height.
        int two = box("Hello\\nWorld", -1).measureHeight(150, 1000);
        int three = box("Hello\\nWorld\nAgain", -1).measureHeight(150, 1000);
        assertTrue(two > one);
        assertEquals(two - one, three - two);
        String text = "a rather long sentence that cannot fit on one line of a narrow box";
        // At width 60 the long text must wrap to at least four lines; at width 1000 it fits on
        // one.
        assertTrue(box(text, -1).measureHeight(60, 1000) >= one + 3 * (two - one));
        assertEquals(one, box(text, -1).measureHeight(1000, 1000));
    }

    @Test
    public void measureStaysWithinLimits() {
        UiScreen s = box("some words\\nto measure here and there and everywhere", -1);
        s.addTitle("Title", null, 1);
        // Both measures are capped by their limits: the width by its argument, 50, and the height
        // by its second argument, 30.
        assertEquals(50, s.measureWidth(50));
        assertTrue(s.measureWidth(1000) < 1000);
        assertEquals(30, s.measureHeight(50, 30));
        // Laid out at its natural width, the box is shorter than when squeezed to 50.
        assertTrue(s.measureHeight(s.measureWidth(1000), 1000) < s.measureHeight(50, 1000));
        s.paint(Image.createImage(176, 208).getGraphics(), 0, 0);
        assertTrue(s.width <= 176 && s.height <= 208 && s.x >= 0 && s.y >= 0);
    }

    @Test
    public void selectClosesDismissableBox() {
        UiScreen s = box("Error", 0);
        assertTrue(s.isDismissable());
        assertNull(s.update(10));
        // A press (second argument 1) alone does not close the box; the release (0) does, after
        // which update reports 2 once and null after that.
        s.onKey(Canvas.KEY_NUM5, 1);
        assertNull(s.update(10));
        s.onKey(Canvas.KEY_NUM5, 0);
        assertEquals(2, s.update(10)[0]);
        assertNull(s.update(10));
    }

    @Test
    public void closeCommandClosesDismissableBox() {
        UiScreen s = box("Error", 0);
        // The pointer event (1, 3) is expected to act as the close command, reported once like the
        // key.
        s.handlePointer(1, 3);
        assertEquals(2, s.update(10)[0]);
        assertNull(s.update(10));
    }

    @Test
    public void otherBoxesStayOpen() {
        UiScreen s = box("Working", 3);
        UiScreen bubble = box("Hi", -1);
        bubble.setButtons(15);
        assertFalse(s.isDismissable() || bubble.isDismissable());
        // Neither select nor the pointer event closes these; setButtons(15) leaves the bubble not
        // dismissable.
        s.onKey(Canvas.KEY_NUM5, 0);
        s.handlePointer(1, 3);
        bubble.onKey(Canvas.KEY_NUM5, 0);
        assertNull(s.update(10));
        assertNull(bubble.update(10));
    }
}
