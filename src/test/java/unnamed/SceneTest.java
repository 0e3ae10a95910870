/*
 * Drives a fresh canvas through Harness frame by frame: the intro and its skip command, a slot
 * focused and opened with the cursor, the players browser with its card and own-avatar modes, and
 * a seat swap kept across a save and restart. Each test starts from Harness.restart or
 * Harness.scene, which delete the record store first, so no test sees another's save unless it
 * keeps one itself.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The canvas from its start: intro, cafe scene, players, seat swap
public class SceneTest {
    @Test
    public void introPlaysToTheSceneAndSkipShortensIt() throws Exception {
        GameCanvas c = Harness.restart(false);
        assertEquals(GameCanvas.MODE_INTRO, c.mode);
        int frames = 0;
        boolean bubble = false;
        // Counts the frames the intro takes with no input, capped at 2000, so a stuck intro fails
        // on the mode assert below instead of hanging; bubble records whether a dialog showed in
        // any frame.
        for (; c.mode == GameCanvas.MODE_INTRO && frames < 2000; frames++) {
            Harness.step(c, 1);
            bubble |= Harness.field(c.engine, "dialog") != null;
        }
        assertEquals(GameCanvas.MODE_SCENE, c.mode);
        assertTrue(bubble);
        GameCanvas s = Harness.restart(false);
        int skipped = 0;
        // Skip is sent before every frame, and the skipped intro must take under a quarter of the
        // unaided count, so under 50 frames if the full intro took 200.
        for (; s.mode == GameCanvas.MODE_INTRO && skipped < 2000; skipped++) {
            s.commandAction(s.skipCommand, s);
            Harness.step(s, 1);
        }
        assertTrue(skipped < frames / 4);
    }

    @Test
    public void cursorFocusesASlotAndSelectOpensIt() throws Exception {
        GameCanvas c = Harness.scene();
        Camera camera = (Camera) Harness.field(c.engine, "camera");
        // slot 5, the messages, stands at column 7, row 2
        Harness.hold(c, Canvas.RIGHT, 21);
        // A positive posX shows the camera scrolled to follow the cursor right.
        assertTrue(camera.posX > 0);
        Harness.hold(c, Canvas.DOWN, 7);
        // field() boxes the int to Integer, and assertEquals compares it with the autoboxed 5, so
        // the field must stay an int for this to pass.
        assertEquals(5, Harness.field(c.engine, "focusIndex"));
        assertNotNull(Harness.field(c.engine, "dialog"));
        c.commandAction(c.selectCommand, c);
        Harness.step(c, 1);
        assertEquals(GameCanvas.MODE_BOX, c.mode);
        // FIRE as a raw key press, not a soft command, closes the box.
        c.keyPressed(c.getKeyCode(Canvas.FIRE));
        Harness.step(c, 1);
        assertEquals(GameCanvas.MODE_SCENE, c.mode);
    }

    @Test
    public void playersCardAndOwnAvatar() throws Exception {
        GameCanvas c = Harness.scene();
        c.commandAction(c.playersCommand, c);
        Harness.step(c, 1);
        assertEquals(GameCanvas.MODE_BROWSE, c.mode);
        AvatarData first = c.engine.getFocusPlayer();
        Harness.hold(c, Canvas.RIGHT, 1);
        assertNotSame(first, c.engine.getFocusPlayer());
        // Moves right until the focus leaves the player's own avatar, at most 50 moves, so the
        // card opened below belongs to someone else.
        for (int i = 0; i < 50 && c.engine.getFocusPlayer() == c.flow.getPlayerAvatar(); i++) {
            Harness.hold(c, Canvas.RIGHT, 1);
        }
        c.commandAction(c.selectCommand, c);
        Harness.step(c, 2);
        assertEquals(GameCanvas.MODE_CARD, c.mode);
        assertEquals(12, ((UiScreen) Harness.field(c.engine, "dialog")).kind);
        // Back returns to the scene at once, with no frame stepped.
        c.commandAction(c.backCommand, c);
        assertEquals(GameCanvas.MODE_SCENE, c.mode);
        c.commandAction(c.playersCommand, c);
        Harness.step(c, 1);
        // Moves left until the focus lands on the player's own avatar; selecting it opens the
        // own-avatar mode rather than a card.
        for (int i = 0; i < 50 && c.engine.getFocusPlayer() != c.flow.getPlayerAvatar(); i++) {
            Harness.hold(c, Canvas.LEFT, 1);
        }
        c.commandAction(c.selectCommand, c);
        Harness.step(c, 2);
        assertEquals(GameCanvas.MODE_OWN_AVATAR, c.mode);
    }

    @Test
    public void seatSwapSurvivesARestart() throws Exception {
        GameCanvas c = Harness.scene();
        // The score goes straight into the avatar's properties, with no request to the service.
        c.flow.getPlayerAvatar().properties.put("scr", new Integer(600));
        // slot 2, the seat swap, stands at column 2, row 8
        Harness.hold(c, Canvas.RIGHT, 5);
        Harness.hold(c, Canvas.DOWN, 27);
        c.commandAction(c.selectCommand, c);
        Harness.step(c, 2);
        assertTrue(c.engine.isSlotLayoutExpanded());
        // restart(true) keeps the record store, so the new canvas starts from what save() writes
        // here and is expected to open in the scene with the expanded layout.
        c.save();
        GameCanvas next = Harness.restart(true);
        assertEquals(GameCanvas.MODE_SCENE, next.mode);
        assertTrue(next.engine.isSlotLayoutExpanded());
    }
}
