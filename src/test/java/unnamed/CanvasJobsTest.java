/*
 * Drives GameCanvas commands end to end against a service that Harness starts once for the class.
 * Each job is a command, sometimes followed by TextBox answers given through type. finish then
 * steps frames until the request mode ends or the flow's state field is 1, which the helpers treat
 * as the error box showing. Private engine and flow fields are read by reflection to count seats
 * and read the error box text. The tests share the static flags GameCanvas.isOnline and
 * GameCanvas.isOffline.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

// The service jobs through the canvas's commands, against the stand-in service
public class CanvasJobsTest {
    @BeforeClass
    public static void up() throws Exception {
        Harness.startService();
    }

    // Answers the TextBox that a command asks
    static void type(GameCanvas c, String text) {
        // Assumes the last command opened a TextBox; any other input makes the cast fail.
        TextBox box = (TextBox) c.input;
        box.setString(text);
        c.commandAction(c.okCommand, box);
    }

    // Runs the frame loop until the request ends or its error box shows
    static void finish(GameCanvas c) throws Exception {
        // The cap of 400 frames ends a request that never finishes, leaving the caller's
        // assertions to fail.
        for (int i = 0; i < 400 && c.mode == GameCanvas.MODE_REQUEST; i++) {
            Harness.step(c, 1);
            // State 1 means the error box is up while the mode is still MODE_REQUEST.
            if (((Integer) Harness.field(c.flow, "state")).intValue() == 1) {
                return;
            }
        }
    }

    static GameCanvas signedIn(String name) throws Exception {
        GameCanvas c = Harness.scene();
        c.commandAction(c.newAccountCommand, c);
        type(c, name);
        assertEquals(GameCanvas.MODE_REQUEST, c.mode);
        finish(c);
        assertEquals(GameCanvas.MODE_CARD, c.mode);
        // FIRE dismisses the card that follows a new account.
        c.keyPressed(c.getKeyCode(Canvas.FIRE));
        return c;
    }

    // The error box shows; select closes it and the scene comes back
    static void errorBoxCloses(GameCanvas c) throws Exception {
        finish(c);
        assertEquals(GameCanvas.MODE_REQUEST, c.mode);
        // One frame after FIRE the box is gone and a card shows; the back command then returns to
        // the scene.
        c.keyPressed(c.getKeyCode(Canvas.FIRE));
        Harness.step(c, 1);
        assertEquals(GameCanvas.MODE_CARD, c.mode);
        c.commandAction(c.backCommand, c);
    }

    // The error box shows the message
    static void errorBoxSays(GameCanvas c, String message) throws Exception {
        finish(c);
        UiScreen popup = (UiScreen) Harness.field(c.flow, "popupScreen");
        // texts holds the strings as added, before wrapping, so the message must match in full.
        assertTrue(((Vector) Harness.field(popup, "texts")).contains(message));
        errorBoxCloses(c);
    }

    static int seatsOf(GameCanvas c, String name) throws Exception {
        AvatarData[] seats = (AvatarData[]) Harness.field(c.engine, "slotPlayers");
        int n = 0;
        for (int i = 0; i < seats.length; i++) {
            // A null name counts the empty seats.
            if (name == null ? seats[i] == null : seats[i] != null && name.equals(seats[i].getName())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void newAccountSeatsThePlayer() throws Exception {
        GameCanvas c = signedIn("hal");
        assertTrue(GameCanvas.isOnline);
        assertEquals("hal", c.flow.getUserName());
        // The new account is given a four-character PIN.
        assertEquals(4, c.flow.getPin().length());
        assertEquals(1, seatsOf(c, "hal"));
        // A new account holds one item, the Welcome trophy.
        assertEquals(1, c.flow.getPlayerAvatar().getItems().size());
        // an account made while signed in sends the Welcome trophy it holds: it is not given twice
        c.commandAction(c.newAccountCommand, c);
        type(c, "hal");
        finish(c);
        assertEquals(1, c.flow.getPlayerAvatar().getItems().size());
    }

    @Test
    public void requestWithoutAnAccountShowsTheServiceMessage() throws Exception {
        GameCanvas c = Harness.scene();
        // Cancel before the request's first frame, on a first start, shows its box too
        CafeController.clearStrings();
        c.commandAction(c.leaderBoardsCommand, c);
        c.commandAction(c.cancelCommand, c);
        errorBoxCloses(c);
        c.commandAction(c.leaderBoardsCommand, c);
        // The same command run again, with the first box closed, shows the service's message.
        errorBoxSays(c, "Make an account or log in first");
        Harness.step(c, 5);
        // Five frames after the box closes, the scene is back.
        assertEquals(GameCanvas.MODE_SCENE, c.mode);
    }

    @Test
    public void failedCallEndsItsChainInTheErrorBox() throws Exception {
        GameCanvas c = signedIn("rex");
        c.commandAction(c.joinCafeCommand, c);
        // No cafe has this passcode, so the join fails.
        type(c, "nope");
        errorBoxCloses(c);
        // the new account's chain joins the passcode asked last, and fails there
        c.commandAction(c.newAccountCommand, c);
        type(c, "sid");
        errorBoxSays(c, "No cafe has the passcode nope");
    }

    @Test
    public void loginAndWrongPin() throws Exception {
        GameCanvas c = signedIn("ida");
        String pin = c.flow.getPin();
        String passcode = c.flow.getPasscode();
        c.commandAction(c.logoutCommand, c);
        c.commandAction(c.backCommand, c);
        c.commandAction(c.loginCommand, c);
        type(c, "ida");
        // The PIN answers a second TextBox after the name.
        type(c, pin);
        finish(c);
        assertEquals(passcode, c.flow.getPasscode());
        c.commandAction(c.backCommand, c);
        c.commandAction(c.loginCommand, c);
        type(c, "ida");
        // Whichever of 1111 and 2222 differs from the real PIN is used, so the PIN sent is always
        // wrong.
        type(c, pin.equals("1111") ? "2222" : "1111");
        errorBoxCloses(c);
    }

    @Test
    public void createAndJoinCafes() throws Exception {
        GameCanvas c = signedIn("jo");
        c.commandAction(c.createCafeCommand, c);
        type(c, "Nook");
        finish(c);
        String passcode = c.flow.getPasscode();
        assertEquals("Nook", c.flow.getPartyName());
        for (int i = 0; i < 8; i++) {
            // Seven new accounts, n0 to n6, then kim, each on a new canvas, join the cafe by its
            // passcode.
            c = signedIn(i < 7 ? "n" + i : "kim");
            c.commandAction(c.joinCafeCommand, c);
            type(c, passcode);
            finish(c);
        }
        assertEquals("Nook", c.flow.getPartyName());
        // eight members take seats 8 to 16, two defaults' own seats: all five defaults still sit
        assertEquals(24 - 1 - 8 - 5, seatsOf(c, null));
        c.commandAction(c.backCommand, c);
        c.commandAction(c.joinOpenCommand, c);
        finish(c);
        // Joining an open cafe moves the player to a cafe with another passcode.
        assertFalse(passcode.equals(c.flow.getPasscode()));
        c.keyPressed(c.getKeyCode(Canvas.FIRE));
        c.commandAction(c.visitedCommand, c);
        List list = (List) c.input;
        assertEquals("Nook", list.getString(0));
        // Choosing Nook from the visited list joins it again by its passcode.
        c.commandAction(List.SELECT_COMMAND, list);
        finish(c);
        assertEquals(passcode, c.flow.getPasscode());
        c.commandAction(c.backCommand, c);
        c.commandAction(c.joinCafeCommand, c);
        type(c, "nope");
        errorBoxCloses(c);
    }

    @Test
    public void syncSendsChipsAndMessages() throws Exception {
        GameCanvas c = signedIn("lou");
        int score = c.flow.getPartyScore();
        // The 30 chips reach the party score after the sync.
        c.flow.addChips(30);
        c.commandAction(c.sendMessageCommand, c);
        type(c, "hello all");
        // The message queued by sendMessage goes out with the sync and returns in the message log.
        c.commandAction(c.syncCommand, c);
        finish(c);
        assertEquals(score + 30, c.flow.getPartyScore());
        Vector log = c.flow.getMessageLog();
        assertTrue(((String) log.lastElement()).endsWith(": hello all"));
        c.commandAction(c.backCommand, c);
        c.commandAction(c.messagesCommand, c);
        assertEquals(GameCanvas.MODE_BOX, c.mode);
        c.commandAction(c.backCommand, c);
        c.commandAction(c.newsCommand, c);
        assertEquals(GameCanvas.MODE_BOX, c.mode);
    }

    @Test
    public void leaderBoardsListThenText() throws Exception {
        GameCanvas c = signedIn("max");
        c.commandAction(c.leaderBoardsCommand, c);
        finish(c);
        List list = (List) c.input;
        // The leader boards come back as a list of two entries.
        assertEquals(2, list.size());
        c.commandAction(List.SELECT_COMMAND, list);
        assertEquals(GameCanvas.MODE_BOX, c.mode);
        c.commandAction(c.backCommand, c);
        c.commandAction(c.leaderBoardsCommand, c);
        // Without finish, one frame is enough for the second request to show a list.
        Harness.step(c, 1);
        assertTrue(c.input instanceof List);
    }

    @Test
    public void trophiesInfoAndHotChocolate() throws Exception {
        GameCanvas c = signedIn("ned");
        c.commandAction(c.trophiesCommand, c);
        assertEquals(GameCanvas.MODE_BOX, c.mode);
        AvatarMessage trophy = (AvatarMessage) c.flow.getPlayerAvatar().getItems().elementAt(0);
        // The trophy has a name and a sprite.
        assertFalse(CafeController.getTrophyName(trophy.getAvatarId()).equals(""));
        assertNotNull(c.engine.getCharacterSprite(trophy, true, false));
        c.commandAction(c.backCommand, c);
        c.commandAction(c.infoCommand, c);
        assertEquals(GameCanvas.MODE_BOX, c.mode);
        c.commandAction(c.backCommand, c);
        // settle lets queued event work run before the hot chocolate command is read.
        Harness.settle();
        assertNotNull(c.hotChocolateCommand);
        c.commandAction(c.hotChocolateCommand, c);
        assertEquals(GameCanvas.MODE_BOX, c.mode);
    }

    @Test
    public void offlineLogOutAndLogInAgain() throws Exception {
        GameCanvas c = signedIn("oz");
        String pin = c.flow.getPin();
        String cafe = c.flow.getPartyName();
        c.commandAction(c.logoutCommand, c);
        assertFalse(GameCanvas.isOnline);
        // Logging out drops the online flag and the cafe.
        assertFalse(c.flow.hasParty());
        c.commandAction(c.backCommand, c);
        c.commandAction(c.offlineCommand, c);
        assertTrue(GameCanvas.isOffline);
        // Offline play uses the default avatars.
        assertEquals(AvatarDefaults.names.length, c.flow.getAvatarCount());
        c.commandAction(c.backCommand, c);
        // A sync while offline ends in the error box.
        c.commandAction(c.syncCommand, c);
        errorBoxCloses(c);
        // Log in leaves offline play
        c.commandAction(c.loginCommand, c);
        type(c, "oz");
        type(c, pin);
        finish(c);
        assertEquals(cafe, c.flow.getPartyName());
        assertFalse(GameCanvas.isOffline);
    }

    static Vector commands(GameCanvas c) throws Exception {
        // Displayable's command list is private, so it is read by reflection.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (Vector) getCommands.invoke(c);
    }

    // The soft commands change on the host's event thread alone, after what was queued there before
    @Test
    public void softCommandsChangeOnTheEventThread() throws Exception {
        GameCanvas c = Harness.scene();
        Harness.settle();
        final CountDownLatch held = new CountDownLatch(1);
        // Blocks the event thread until the latch opens, or for at most 5 s, so later command
        // changes queue up behind it.
        Display.getDisplay(MainMidlet.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    held.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        });
        c.commandAction(c.messagesCommand, c);
        assertEquals(GameCanvas.MODE_BOX, c.mode);
        // The mode has already changed, but the old commands stay while the event thread is held.
        assertTrue(commands(c).contains(c.messagesCommand));
        held.countDown();
        Harness.settle();
        // Once the queue runs, only the back command remains.
        assertEquals(1, commands(c).size());
        assertTrue(commands(c).contains(c.backCommand));
    }

    @Test
    public void serviceDownShowsTheErrorBox() throws Exception {
        GameCanvas c = signedIn("pam");
        Harness.stopService();
        try {
            c.commandAction(c.syncCommand, c);
            errorBoxCloses(c);
        } finally {
            // The service is started again so that the tests after this one can still reach it.
            Harness.startService();
        }
    }

    @Test
    public void saveRestoresTheAccount() throws Exception {
        GameCanvas c = signedIn("quin");
        // A pending message and a joined open cafe give the save more to restore.
        c.flow.setPendingMessage("see you");
        c.commandAction(c.joinOpenCommand, c);
        finish(c);
        c.commandAction(c.backCommand, c);
        c.save();
        // The flag given to Harness.restart rebuilds a canvas from the saved state.
        GameCanvas next = Harness.restart(true);
        assertEquals(GameCanvas.MODE_SCENE, next.mode);
        assertEquals("quin", next.flow.getUserName());
        assertEquals(c.flow.getPasscode(), next.flow.getPasscode());
        assertTrue(next.flow.hasVisitedParties());
        assertEquals(c.flow.getMessageLog(), next.flow.getMessageLog());
        assertTrue(GameCanvas.isOnline);
    }
}
