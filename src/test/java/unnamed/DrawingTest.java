/*
 * Builds a GameEngine on a Camera with level 0 from /level.bin. It checks what fire returns at
 * points around two slots, that the camera stays in the map while its wrapping tile buffer matches
 * the map, and how long a pressed button keeps its state. hold and fireAt move the cursor by
 * holding keys for a computed number of ms, 4 ms per pixel.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class DrawingTest {
    private GameEngine e;
    private Camera cam;
    private Graphics g;

    @Before
    public void engine() {
        CafeController flow = new CafeController(Harness.canvas());
        TextFont font = new TextFont(Font.getDefaultFont(), 0);
        e = new GameEngine();
        cam = new Camera();
        e.setup(flow, cam, new TextFont[] {font, font});
        e.loadLevel(new DataInputStream(GameEngine.class.getResourceAsStream("/level.bin")), 0);
        for (int i = 1; i <= 6; i++) {
            // Loads the resources for states 4/1 to 4/6 and 8/1 before the first state change.
            e.loadStateResources(4, i);
        }
        e.loadStateResources(8, 1);
        flow.resetToDefaults(false);
        e.changeState(0, 0);
        e.update(40);
        // An offscreen image of screen size, drawn on by paintWorld.
        g = Image.createImage(StringTable.getScreenWidth(), StringTable.getScreenHeight()).getGraphics();
    }

    // holds a key for dt ms (the cursor runs dt/4 pixels)
    private int hold(int key, int dt) {
        // The key is pressed, one update of dt ms runs, then the key is released; the update's
        // result is returned.
        e.onKey(key, 0);
        int r = e.update(dt);
        e.onKey(key, 1);
        return r;
    }

    // runs the cursor to the map's top-left corner, then to (x, y), and presses fire
    private int fireAt(int x, int y) {
        // 4000 ms move the cursor 1000 px left and up, taken as enough to reach the corner.
        hold(Canvas.KEY_NUM4, 4000);
        hold(Canvas.KEY_NUM2, 4000);
        // From the corner the cursor moves x - 12 px; fireAt(96, 84) holds right for 336 ms (84
        // px) and down for 288 ms (72 px).
        hold(Canvas.KEY_NUM6, (x - 12) * 4);
        hold(Canvas.KEY_NUM8, (y - 12) * 4);
        e.onKey(Canvas.KEY_NUM5, 0);
        // The fire press is handled in a 1 ms update, which returns the hit result.
        return e.update(1);
    }

    @Test
    public void fixedSlotsHitTheirPlaceholderBoxFromTheLevel() {
        // slot 0 (tile 3, 2) and slot 5 (7, 2): anchor (col*32, (row+1)*32), box 24x24 above it
        assertEquals(73, fireAt(96, 84));
        assertEquals(79, fireAt(224, 84));
        assertEquals(73, fireAt(107, 95));
        // Slot 0's anchor is (96, 96); the misses at x 108 and y 72 show a box from 84 to 108
        // across and 72 to 96 down, with those edges excluded.
        assertEquals(0, fireAt(108, 84)); // on the right edge: strict bounds
        assertEquals(0, fireAt(96, 72)); // on the top edge
        assertEquals(0, fireAt(160, 84));
    }

    @Test
    public void cameraStaysInsideTheMapAndItsBufferShowsTheMap() throws IOException {
        // Tiles are 32 px, so tilesW << 5 is the map width in pixels.
        int maxX = (cam.tilesW << 5) - cam.viewWidth;
        int maxY = (cam.tilesH << 5) - cam.viewHeight;
        // {key, frames held, expected posX, posY or -1}; the first leg leaves col % bufferCols != 0
        int[][] legs = {{Canvas.KEY_NUM6, 25, -1, -1}, {Canvas.KEY_NUM8, 80, -1, maxY},
            {Canvas.KEY_NUM6, 80, maxX, maxY}, {Canvas.KEY_NUM2, 80, maxX, 0}, {Canvas.KEY_NUM4, 80, 0, 0}};
        // Each leg holds its key for 40 ms frames and checks the camera bounds and the buffer
        // after every frame; an expected value of -1 skips that axis.
        for (int k = 0; k < legs.length; k++) {
            e.onKey(legs[k][0], 0);
            for (int i = 0; i < legs[k][1]; i++) {
                e.update(40);
                e.paintWorld(g);
                assertTrue(cam.posX >= 0 && cam.posX <= maxX && cam.posY >= 0 && cam.posY <= maxY);
                assertBufferShowsMap();
            }
            e.onKey(legs[k][0], 1);
            assertTrue(legs[k][2] < 0 || legs[k][2] == cam.posX);
            assertTrue(legs[k][3] < 0 || legs[k][3] == cam.posY);
        }
    }

    // every visible tile's cell in the wrapping buffer shows that tile's palette colour
    private void assertBufferShowsMap() throws IOException {
        DataInputStream in = new DataInputStream(GameEngine.class.getResourceAsStream("/level.bin"));
        // After five skipped bytes come the width and the height, one byte each, then one byte per
        // tile, row by row.
        in.skip(5);
        int w = in.read();
        byte[] t = new byte[w * in.read()];
        in.readFully(t);
        Image[] palette = StringTable.getPalette(2031616);
        int[] want = new int[1];
        int[] got = new int[1];
        for (int r = cam.posY / 32; r <= (cam.posY + cam.viewHeight - 1) / 32; r++) {
            for (int c = cam.posX / 32; c <= (cam.posX + cam.viewWidth - 1) / 32; c++) {
                // Samples the centre pixel of the tile's cell; cells wrap at bufferCols and
                // bufferRows.
                cam.image.getRGB(got, 0, 1, c % cam.bufferCols * 32 + 16, r % cam.bufferRows * 32 + 16, 1, 1);
                // The palette image's top-left pixel is the colour expected for that tile.
                palette[t[r * w + c]].getRGB(want, 0, 1, 0, 0, 1, 1);
                assertEquals(want[0], got[0]);
            }
        }
    }

    @Test
    public void pressedButtonReturnsToSequenceZero() throws Exception {
        e.changeState(6, 0);
        Field f = GameEngine.class.getDeclaredField("leftButton");
        f.setAccessible(true);
        ImageSource left = (ImageSource) f.get(e);
        // A 40 ms hold puts the left button in state 1.
        hold(Canvas.KEY_NUM4, 40);
        assertEquals(1, left.getState());
        e.update(40);
        // After one more 40 ms frame it still shows state 1; after the next one it is back at 0.
        assertEquals(1, left.getState());
        e.update(40);
        assertEquals(0, left.getState());
        e.paintWorld(g);
    }
}
