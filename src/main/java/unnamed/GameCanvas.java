/*
 * The canvas that runs the cafe game. The constructor builds the fonts, camera, CafeController and
 * GameEngine, loads the level and intro resources, then restores a save or starts the intro. A
 * thread calls step about every 40 ms: it updates the engine, then the request flow, the open box
 * or the play-time chips depending on mode, and passes any engine result to onResult, which
 * switches mode and engine state. Commands, keys, pointer, painting, refresh and save all run
 * inside lock, so the loop thread and the host's event thread never touch engine or flow at once.
 * save writes the flow and then the engine state to record 1 of the store and releases the engine;
 * after that, paint draws nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static boolean isShuttingDown;
    /**
     * Set by the offline command; cleared by a sign-in request and by logout.
     */
    public static boolean isOffline;
    /**
     * True after a load whose flow has a cafe, or after a sign-in succeeds; the offline and logout
     * commands clear it.
     */
    public static boolean isOnline;
    /**
     * Read once from hasPointerEvents when the canvas is built.
     */
    public static boolean isTouch;
    public static final boolean hasExtendedSave = true;

    // What the canvas shows
    static final int MODE_INTRO = 0;
    static final int MODE_SCENE = 1;
    static final int MODE_BROWSE = 2;
    static final int MODE_CARD = 3;
    static final int MODE_OWN_AVATAR = 4;
    static final int MODE_REQUEST = 5;
    static final int MODE_BOX = 6;

    // Jobs that wait for a request queue to end; JOB_NONE shows nothing more
    static final int JOB_NONE = 0;
    /**
     * A successful JOB_SIGN_IN marks the player online; a successful JOB_LEADERBOARDS also opens
     * the list of boards.
     */
    static final int JOB_SIGN_IN = 1;
    static final int JOB_LEADERBOARDS = 2;

    /**
     * The save always lives in record 1 of this store.
     */
    private static final String RECORD_STORE = "cafe";
    /**
     * The target length of a frame in ms; run sleeps for whatever part of it the frame did not
     * use.
     */
    private static final int FRAME_TIME = 40;

    private final MainMidlet midlet;
    CafeController flow;
    GameEngine engine;
    private Camera camera;
    private TextFont[] fonts;
    private Thread loop;
    /**
     * Written by start and stop on the caller's thread and read by the loop thread, hence
     * volatile.
     */
    private volatile boolean running;
    int mode;
    /**
     * The job of the request now open; finishRequest resets it to JOB_NONE.
     */
    private int job;
    /**
     * A key pressed during a request. step passes it once to flow.update and then clears it.
     */
    private int lastKey;
    /**
     * Set by save after the engine is released, so that paint stops drawing.
     */
    private boolean released;
    /**
     * The UiScreen shown in MODE_BOX. showBox sets it through show(id, screen); enterScene and
     * notice drop it.
     */
    private UiScreen box;
    /**
     * The ms spent in the scene toward the next chip; step carries any remainder over.
     */
    private int playTime;
    /**
     * Guards engine, flow, mode, box and the input state across the loop thread and the host
     * callbacks.
     */
    private final Object lock = new Object();

    /**
     * Maps a command to the engine key id it stands for. Commands made with id -1 are not in the
     * map and fall through to onMenu.
     */
    private final Hashtable commandIds = new Hashtable();
    Command selectCommand;
    Command playersCommand;
    Command backCommand;
    Command nextCommand;
    Command skipCommand;
    Command closeCommand;
    Command cancelCommand;
    Command newAccountCommand;
    Command loginCommand;
    Command createCafeCommand;
    Command joinCafeCommand;
    Command joinOpenCommand;
    Command visitedCommand;
    Command syncCommand;
    Command leaderBoardsCommand;
    Command trophiesCommand;
    Command messagesCommand;
    Command sendMessageCommand;
    Command newsCommand;
    Command infoCommand;
    Command offlineCommand;
    Command logoutCommand;
    Command hotChocolateCommand;
    Command exitCommand;
    Command okCommand;
    /**
     * The TextBox or List now shown in place of the canvas.
     */
    Displayable input;
    /**
     * The command that put up input; onInput reads it to decide what the entered text or choice
     * means.
     */
    private Command inputCommand;
    /**
     * The name box of the login's first step, kept so onInput can tell it apart from the PIN box
     * that follows.
     */
    private TextBox nameBox;
    private String loginName;
    /**
     * Rows from getVisitedParties: column 0 is shown in the list and column 1 is passed to
     * requestJoinCafe.
     */
    private String[][] visited;

    public GameCanvas(MainMidlet midlet) {
        this.midlet = midlet;
        // Set before anything else, because every command label and text below comes from
        // StringTable.
        StringTable.canvas = this;
        isTouch = hasPointerEvents();
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts = new TextFont[] { new TextFont(small, 0xffffff),
            new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff) };
        camera = new Camera();
        flow = new CafeController(this);
        engine = new GameEngine();
        engine.setup(flow, camera, fonts);
        engine.loadLevel(new DataInputStream(getClass().getResourceAsStream("/level.bin")), 0);
        // Loads the resources of engine state 4, which engineState pairs with the intro, for steps
        // 1 to 6.
        for (int step = 1; step <= 6; step++) {
            engine.loadStateResources(4, step);
        }
        engine.loadStateResources(8, 1);
        createCommands();
        setCommandListener(this);
        // With a save the game resumes in the scene, and isOnline follows whether the restored
        // flow has a cafe; on a first start the defaults are set and the intro plays.
        if (load()) {
            isOnline = flow.hasParty();
            enterScene();
        } else {
            flow.resetToDefaults(false);
            engine.changeState(4, 0);
            setMode(MODE_INTRO);
        }
    }

    /**
     * The priority is the number of id-mapped commands made before this one, so commands without
     * an id share a priority with the next mapped command.
     */
    private Command command(int textId, int type, int id) {
        Command command = new Command(StringTable.getString(textId), type, commandIds.size());
        if (id >= 0) {
            commandIds.put(command, new Integer(id));
        }
        return command;
    }

    /**
     * Select, players, next, skip, close and cancel carry engine key ids; next and close both send
     * 1. Back is checked directly in commandAction and onInput, and the rest are menu entries for
     * onMenu.
     */
    private void createCommands() {
        selectCommand = command(720896, Command.OK, 0);
        playersCommand = command(720897, Command.SCREEN, 5);
        backCommand = command(720898, Command.BACK, -1);
        nextCommand = command(720899, Command.OK, 1);
        skipCommand = command(720900, Command.SCREEN, 14);
        closeCommand = command(720901, Command.OK, 1);
        cancelCommand = command(720902, Command.CANCEL, 11);
        newAccountCommand = command(720903, Command.SCREEN, -1);
        loginCommand = command(720904, Command.SCREEN, -1);
        createCafeCommand = command(720905, Command.SCREEN, -1);
        joinCafeCommand = command(720906, Command.SCREEN, -1);
        joinOpenCommand = command(720907, Command.SCREEN, -1);
        visitedCommand = command(720908, Command.SCREEN, -1);
        syncCommand = command(720909, Command.SCREEN, -1);
        leaderBoardsCommand = command(720910, Command.SCREEN, -1);
        trophiesCommand = command(720911, Command.SCREEN, -1);
        messagesCommand = command(720912, Command.SCREEN, -1);
        sendMessageCommand = command(720913, Command.SCREEN, -1);
        newsCommand = command(720914, Command.SCREEN, -1);
        infoCommand = command(720915, Command.SCREEN, -1);
        offlineCommand = command(720916, Command.SCREEN, -1);
        logoutCommand = command(720917, Command.SCREEN, -1);
        exitCommand = command(720918, Command.EXIT, -1);
        okCommand = command(720919, Command.OK, -1);
    }

    // Puts up the soft commands of a mode on the host's event thread, in turn with its showNotify and key events
    private void setMode(final int newMode) {
        // mode changes at once on the calling thread, while the matching soft commands arrive
        // later on the event thread.
        mode = newMode;
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                synchronized (lock) {
                    showCommands(newMode);
                }
            }
        });
    }

    private void showCommands(int newMode) {
        // Every fixed command is removed first, so each mode starts from an empty set; okCommand
        // is absent because only the text boxes carry it.
        Command[] all = { selectCommand, playersCommand, backCommand, nextCommand, skipCommand, closeCommand,
            cancelCommand, newAccountCommand, loginCommand, createCafeCommand, joinCafeCommand, joinOpenCommand,
            visitedCommand, syncCommand, leaderBoardsCommand, trophiesCommand, messagesCommand,
            sendMessageCommand, newsCommand, infoCommand, offlineCommand, logoutCommand, exitCommand };
        for (int i = 0; i < all.length; i++) {
            removeCommand(all[i]);
        }
        // The hot chocolate command is remade on each change because its label comes from
        // CafeController.
        if (hotChocolateCommand != null) {
            removeCommand(hotChocolateCommand);
            hotChocolateCommand = null;
        }
        switch (newMode) {
        case MODE_INTRO:
            addCommand(nextCommand);
            addCommand(skipCommand);
            break;
        case MODE_SCENE:
            Command[] scene = { selectCommand, playersCommand, newAccountCommand, loginCommand,
                createCafeCommand, joinCafeCommand, joinOpenCommand, syncCommand, leaderBoardsCommand,
                trophiesCommand, messagesCommand, sendMessageCommand, newsCommand, infoCommand,
                offlineCommand, logoutCommand };
            for (int i = 0; i < scene.length; i++) {
                addCommand(scene[i]);
            }
            // Visited is offered only when the flow has cafes to list.
            if (flow.hasVisitedParties()) {
                addCommand(visitedCommand);
            }
            if (CafeController.isHotChocolateAvailable()) {
                hotChocolateCommand = new Command(CafeController.getHotChocolateLabel(), Command.SCREEN, 99);
                addCommand(hotChocolateCommand);
            }
            addCommand(exitCommand);
            break;
        case MODE_BROWSE:
            addCommand(selectCommand);
            addCommand(backCommand);
            break;
        case MODE_REQUEST:
            addCommand(closeCommand);
            addCommand(cancelCommand);
            break;
        // Card, own avatar and box show only back.
        default:
            addCommand(backCommand);
            break;
        }
    }

    public final void start() {
        running = true;
        // Each call makes a new loop thread; stop ends it by clearing running.
        loop = new Thread(this);
        loop.start();
    }

    public final void stop() {
        running = false;
        // The join is skipped when the loop thread calls stop itself, since it cannot wait for its
        // own end; otherwise the wait is at most one second.
        if (loop != null && loop != Thread.currentThread()) {
            try {
                loop.join(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // dt is wall-clock time since the last frame, so the first frame gets about 0.
            int dt = (int) (now - last);
            last = now;
            step(dt);
            repaint();
            long spent = System.currentTimeMillis() - now;
            try {
                // A frame that took 30 ms sleeps 10 ms. One that took 50 ms still sleeps 5 ms,
                // leaving the event thread room to take the lock.
                Thread.sleep(Math.max(5, FRAME_TIME - spent));
            } catch (InterruptedException e) {
            }
        }
    }

    // One frame of the loop
    public final void step(int dt) {
        synchronized (lock) {
            // The engine updates first in every mode, and its result is handled only after the
            // mode's own work.
            int result = engine.update(dt);
            if (mode == MODE_REQUEST) {
                int state = flow.update(lastKey);
                lastKey = 0;
                // The flow reports 5 when the request succeeded and 4 when it failed; any other
                // state keeps the request open.
                if (state == 5 || state == 4) {
                    finishRequest(state == 5);
                }
            } else if (mode == MODE_BOX) {
                int[] reply = box.update(dt);
                // A reply whose first value is 2 closes the box and returns to the scene.
                if (reply != null && reply[0] == 2) {
                    enterScene();
                }
            } else if (mode == MODE_SCENE) {
                playTime += dt;
                // A chip for each minute spent in the cafe
                if (playTime >= 60000) {
                    playTime -= 60000;
                    flow.addChips(1);
                }
            }
            if (result != 0) {
                onResult(result);
            }
        }
    }

    /**
     * The engine state for the current mode, used when refreshScreen reloads it; scene, own avatar
     * and box all map to state 0.
     */
    private int engineState() {
        switch (mode) {
        case MODE_INTRO:
            return 4;
        case MODE_BROWSE:
            return 6;
        case MODE_CARD:
            return 3;
        case MODE_REQUEST:
            return 2;
        default:
            return 0;
        }
    }

    // Acts on what GameEngine.update returned
    private void onResult(int result) {
        switch (result) {
        case 33:
            // Result 33 ends the intro.
            engine.clearIntro();
            enterScene();
            break;
        case 72:
            setMode(MODE_CARD);
            engine.changeState(3, 0);
            break;
        case 77:
            AvatarData player = flow.getPlayerAvatar();
            // Frames for every worn slot are loaded before the mode changes, so paintAvatar has
            // what it needs.
            for (int slot = 0; slot <= 8; slot++) {
                if (player.getSlotItem(slot) >= 0) {
                    engine.loadAvatarFrames(player, slot);
                }
            }
            setMode(MODE_OWN_AVATAR);
            break;
        case 80:
            setMode(MODE_BROWSE);
            engine.changeState(6, 0);
            // Browsing starts with the focus on the first player.
            engine.cycleFocusPlayer(0);
            break;
        case 73:
            // startRequest comes first, so mode and job are set before the flow starts the
            // request.
            startRequest(JOB_LEADERBOARDS);
            flow.requestLeaderBoards();
            break;
        case 74:
            showTrophies();
            break;
        case 75:
            // Swaps the slot layout and leaves pending state 5 for the engine.
            engine.toggleSlotLayout();
            engine.setPendingState(5);
            break;
        case 76:
            startRequest(JOB_NONE);
            flow.requestFullSync();
            break;
        case 78:
            showInfo();
            break;
        case 79:
            // The message log, or its empty text, is followed by the news.
            showBox(720912, lines(flow.getMessageLog(), 720926) + "\\n" + news());
            break;
        default:
            break;
        }
    }

    // Back to the cafe scene
    private void enterScene() {
        // Any box is dropped, so key input goes back to the engine.
        box = null;
        setMode(MODE_SCENE);
        engine.changeState(0, 25);
    }

    // The scene with the bubble of the slot that tells what happened (an eventStateMap index); a key closes it
    private void notice(int pending) {
        box = null;
        setMode(MODE_CARD);
        engine.changeState(3, 25);
        engine.setPendingState(pending);
    }

    private void startRequest(int job) {
        // The job is kept until finishRequest reads it to pick the notice.
        this.job = job;
        // Log in and New account leave offline play
        if (job == JOB_SIGN_IN) {
            isOffline = false;
        }
        // Cleared so a key pressed before the request does not reach flow.update.
        lastKey = 0;
        setMode(MODE_REQUEST);
        engine.changeState(2, 0);
    }

    private void finishRequest(boolean done) {
        // The job is read and reset before the notice, so a new request can start from the board
        // list.
        int finished = job;
        job = JOB_NONE;
        if (done && finished == JOB_SIGN_IN) {
            isOnline = true;
            isOffline = false;
        }
        // 106 greets the player at the own seat, 107 says all is up to date, 108 that it failed
        notice(!done ? 2 : finished == JOB_SIGN_IN ? 7 : 1);
        // After a successful board request, the list of boards appears as a separate screen over
        // the notice.
        if (done && finished == JOB_LEADERBOARDS) {
            showChoice(leaderBoardsCommand, flow.getLeaderBoardDescriptions());
        }
    }

    // The cafe changed: the scene reloads its players
    public final void refreshScreen() {
        // Takes the lock like every other entry point, because the engine state changes.
        synchronized (lock) {
            engine.changeState(engineState(), 0);
        }
    }

    public final void show(int id, UiScreen screen) {
        // The final call of a box build: the screen becomes the box that step, keyPressed and
        // paint use.
        box = screen;
    }

    public final void show(int id, UiScreen screen, int a, int b, int c) {
        screen.init(a, b, c);
    }

    public final void show(int id, UiScreen screen, String title, Image image, int n) {
        screen.addTitle(title, image, n);
    }

    public final void show(int id, UiScreen screen, int column, int row, String text, Image[] images, ImageSource sprite, int n) {
        if (sprite != null) {
            screen.addItem(column, row, text, sprite, n);
        } else {
            screen.addItem(column, row, text, images, n);
        }
    }

    public final void configureBackdrop(UiScreen screen, int style, int align) {
        screen.setStyle(style);
        // Slot 1 of the screen's layout holds the alignment.
        screen.layout[1] = align;
    }

    // A box over the scene that a key closes
    private UiScreen showBox(int titleId, String text) {
        // The build runs in order: init, backdrop style, title, then one text item at column 0,
        // row 1, and finally the box is shown. The text may be null, and the returned screen lets
        // callers add rows below it.
        UiScreen screen = new UiScreen();
        show(-1, screen, 1, 2, 0);
        configureBackdrop(screen, 2, 0);
        show(-1, screen, StringTable.getString(titleId), null, 1);
        show(-1, screen, 0, 1, text, null, null, 0);
        show(-1, screen);
        setMode(MODE_BOX);
        return screen;
    }

    /**
     * Joins the String entries of a log, adding the line-end marker to each entry that lacks it
     * and skipping entries of other types; an empty or null log gives the text of emptyId.
     */
    private static String lines(Vector log, int emptyId) {
        StringBuffer text = new StringBuffer();
        if (log != null) {
            for (Enumeration e = log.elements(); e.hasMoreElements();) {
                Object line = e.nextElement();
                // The news lists pair each text with its avatar type
                if (line instanceof String) {
                    String s = (String) line;
                    text.append(s.endsWith("\\n") ? s : s + "\\n");
                }
            }
        }
        return text.length() == 0 ? StringTable.getString(emptyId) : text.toString();
    }

    private void showInfo() {
        // The template's eight values, in order: cafe name, passcode, cafe level, score, next
        // target, user name, PIN and total chips.
        showBox(720915, StringTable.format(StringTable.getString(720925), new String[] {
            flow.getPartyName(), flow.getPasscode(), "" + flow.getPartyLevel(), "" + flow.getPartyScore(),
            "" + flow.getNextTarget(), flow.getUserName(), flow.getPin(), "" + flow.getTotalChips() }));
    }

    // The alerts and status changes the last cafe update brought
    private String news() {
        String news = lines(flow.getAvatarAlerts(), -1) + lines(flow.getStatusChanges(), -1);
        return news.length() == 0 ? StringTable.getString(720927) : news;
    }

    private void showTrophies() {
        Vector items = flow.getPlayerAvatar().getItems();
        // With no trophies the box carries the empty text; otherwise its text is null and each
        // trophy gets a row from row 2 on, with its sprite and "name: description".
        UiScreen screen = showBox(720911, items.size() == 0 ? StringTable.getString(720928) : null);
        for (int i = 0; i < items.size(); i++) {
            AvatarMessage item = (AvatarMessage) items.elementAt(i);
            int tag = item.getAvatarId();
            screen.addItem(0, i + 2, CafeController.getTrophyName(tag) + ": "
                + CafeController.getTrophyDescription(tag), engine.getCharacterSprite(item, true, false), 0);
        }
        String[] known = CafeController.getTrophyNameList();
        // When the player has none, the names of all known trophies are listed under the empty
        // text.
        if (items.size() == 0 && known != null) {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < known.length; i++) {
                text.append(known[i]).append("\\n");
            }
            screen.addItem(0, 2, text.toString(), (ImageSource) null, 0);
        }
    }

    // A list to choose from; commandAction acts on the choice
    private void showChoice(Command command, String[] choices) {
        // An implicit list sends its select command to commandAction with the list as source, so
        // onInput gets the chosen index.
        List list = new List(command.getLabel(), Choice.IMPLICIT, choices, null);
        list.addCommand(backCommand);
        list.setCommandListener(this);
        input = list;
        inputCommand = command;
        Display.getDisplay(midlet).setCurrent(list);
    }

    // Asks a text; the same command, run again with the text, acts on it
    private TextBox ask(Command command, int titleId, int max, int constraints) {
        // max caps the length of the text, and constraints picks the input kind.
        TextBox box = new TextBox(StringTable.getString(titleId), "", max, constraints);
        box.addCommand(okCommand);
        box.addCommand(backCommand);
        box.setCommandListener(this);
        input = box;
        inputCommand = command;
        Display.getDisplay(midlet).setCurrent(box);
        return box;
    }

    public final void commandAction(Command c, Displayable d) {
        synchronized (lock) {
            // Commands from a list or text box go to onInput, never to the canvas handlers below.
            if (d != this) {
                onInput(c, d);
                return;
            }
            Integer id = (Integer) commandIds.get(c);
            // During a request every canvas command goes to the flow as its engine id, or -1 when
            // it has none, with 3 as the event kind.
            if (mode == MODE_REQUEST) {
                flow.handlePointer(id == null ? -1 : id.intValue(), 3);
            } else if (c == backCommand) {
                enterScene();
            } else if (mode == MODE_BOX || mode == MODE_OWN_AVATAR) {
                enterScene();
            } else if (id != null) {
                // Commands with an id act as engine keys, sent with event kind 3.
                engine.onKey(id.intValue(), 3);
            } else {
                onMenu(c);
            }
        }
    }

    private void onMenu(Command c) {
        if (c == newAccountCommand) {
            ask(c, 720920, 16, TextField.ANY);
        } else if (c == loginCommand) {
            // Login takes two steps: this name box, then a four-digit numeric PIN box with the
            // same command.
            nameBox = ask(c, 720920, 16, TextField.ANY);
        } else if (c == createCafeCommand) {
            ask(c, 720922, 24, TextField.ANY);
        } else if (c == joinCafeCommand) {
            ask(c, 720923, 12, TextField.ANY);
        } else if (c == sendMessageCommand) {
            ask(c, 720924, 64, TextField.ANY);
        } else if (c == joinOpenCommand) {
            startRequest(JOB_NONE);
            flow.requestJoinCafeOpen();
        } else if (c == visitedCommand) {
            visited = flow.getVisitedParties();
            Vector names = new Vector();
            // The list stops at the first row with an empty id, so choice i is always visited row
            // i when onInput joins.
            for (int i = 0; i < visited.length && !visited[i][1].equals(""); i++) {
                names.addElement(visited[i][0]);
            }
            String[] choices = new String[names.size()];
            names.copyInto(choices);
            showChoice(visitedCommand, choices);
        } else if (c == syncCommand) {
            onResult(76);
        } else if (c == leaderBoardsCommand) {
            onResult(73);
        } else if (c == trophiesCommand) {
            onResult(74);
        } else if (c == messagesCommand) {
            showBox(720912, lines(flow.getMessageLog(), 720926));
        } else if (c == newsCommand) {
            showBox(720914, news());
        } else if (c == infoCommand) {
            onResult(78);
        } else if (c == offlineCommand) {
            // Offline play loads the defaults with true and marks the player offline.
            flow.resetToDefaults(true);
            isOffline = true;
            isOnline = false;
            notice(7);
        } else if (c == logoutCommand) {
            // Logout clears the flow and the hot chocolate offer, loads the offline defaults, and
            // leaves both flags false.
            flow.reset();
            flow.clearHotChocolate();
            flow.resetToDefaults(false);
            isOnline = false;
            isOffline = false;
            notice(7);
        } else if (c == hotChocolateCommand) {
            try {
                // A failed platform request only prints its trace; the box below is shown either
                // way.
                midlet.platformRequest(CafeController.getHotChocolateLink());
            } catch (Exception e) {
                e.printStackTrace();
            }
            showBox(720929, StringTable.format(StringTable.getString(720930), new String[] {
                CafeController.getHotChocolateLabel(), CafeController.getHotChocolateCount() }));
        } else if (c == exitCommand) {
            midlet.exit();
        }
    }

    // A command of a TextBox or List that the canvas put up
    private void onInput(Command c, Displayable d) {
        // The canvas comes back for every outcome, back included, before the input is acted on.
        Display.getDisplay(midlet).setCurrent(this);
        input = null;
        if (c == backCommand) {
            return;
        }
        if (d instanceof List) {
            int index = ((List) d).getSelectedIndex();
            // A list is either the board list or the visited list; any list not opened by the
            // leaderboards command is treated as the visited list.
            if (inputCommand == leaderBoardsCommand) {
                showBox(720910, flow.buildLeaderBoardText(index));
            } else {
                startRequest(JOB_NONE);
                flow.requestJoinCafe(visited[index][1]);
            }
            return;
        }
        String text = ((TextBox) d).getString();
        if (inputCommand == newAccountCommand) {
            startRequest(JOB_SIGN_IN);
            flow.requestNewAccount(text);
        } else if (inputCommand == loginCommand && d == nameBox) {
            nameBox = null;
            loginName = text;
            ask(loginCommand, 720921, 4, TextField.NUMERIC);
        } else if (inputCommand == loginCommand) {
            startRequest(JOB_SIGN_IN);
            flow.requestLogin(loginName, text);
        } else if (inputCommand == createCafeCommand) {
            startRequest(JOB_NONE);
            flow.requestCreateCafe(text);
        } else if (inputCommand == joinCafeCommand) {
            startRequest(JOB_NONE);
            flow.requestJoinCafe(text);
        } else if (inputCommand == sendMessageCommand) {
            // The message is only stored with the flow; no request starts here.
            flow.setPendingMessage(text);
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (lock) {
            // During a request the key is stored for the next flow.update and also passed to the
            // flow at once as event kind 0.
            if (mode == MODE_REQUEST) {
                lastKey = keyCode;
                flow.handlePointer(keyCode, 0);
            } else if (mode == MODE_BOX) {
                box.onKey(keyCode, 0);
            } else if (mode == MODE_CARD || mode == MODE_OWN_AVATAR) {
                // Any key closes a card or the own-avatar view.
                enterScene();
            } else {
                engine.onKey(keyCode, 0);
                if (mode == MODE_SCENE) {
                    // A key in the scene also restarts the engine's dialog timer.
                    engine.resetDialogTimer();
                }
            }
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (lock) {
            // Releases go to the engine in every mode, as event kind 1.
            engine.onKey(keyCode, 1);
        }
    }

    // On touch screens a press selects
    protected void pointerPressed(int x, int y) {
        // The coordinates are not read: the press sends 1, the id of next and close, to the flow
        // and the box, and 0, the id of select, to the engine.
        synchronized (lock) {
            if (mode == MODE_REQUEST) {
                flow.handlePointer(1, 3);
            } else if (mode == MODE_BOX) {
                box.onKey(1, 3);
            } else if (mode == MODE_CARD || mode == MODE_OWN_AVATAR) {
                enterScene();
            } else {
                engine.onKey(0, 3);
            }
        }
    }

    protected void sizeChanged(int w, int h) {
        // engine is null until the constructor has made it, so an early resize is ignored.
        if (engine != null) {
            synchronized (lock) {
                engine.centerCamera();
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            if (released) {
                return;
            }
            int w = getWidth();
            int h = getHeight();
            g.setClip(0, 0, w, h);
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            if (mode == MODE_OWN_AVATAR) {
                AvatarData player = flow.getPlayerAvatar();
                // The own-avatar view draws the player centered at the HUD top, with its label
                // centered on the screen.
                engine.paintAvatar(g, player, w >> 1, engine.getHudTop(), 3, false);
                engine.paintHud(g);
                fonts[1].drawString(g, player.getLabel(), w >> 1, h >> 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                engine.paintWorld(g);
            }
            if (mode == MODE_REQUEST) {
                flow.render(g);
            } else if (mode == MODE_BOX) {
                box.paint(g, 0, 0);
            }
            // The clip is reset because the overlays above may have narrowed it.
            g.setClip(0, 0, w, h);
            // The bottom bar: the cafe and the chips earned
            int bar = StringTable.getHudHeight();
            g.setColor(0x202020);
            g.fillRect(0, h - bar, w, bar);
            String name = flow.getPartyName();
            fonts[0].drawString(g, name == null ? "" : name, 2, h - bar + 1, Graphics.TOP | Graphics.LEFT);
            fonts[0].drawString(g, "" + flow.getTotalChips(), w - 2, h - bar + 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // Reads the save; false on a first start
    private boolean load() {
        try {
            // Opening without create throws when no store exists, which a first start turns into
            // false.
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The flow is read before the engine, the same order save writes them.
            flow.load(in);
            engine.restoreState(in);
            // A save without a cafe still counts as loaded, but with the offline defaults put in.
            if (!flow.hasParty()) {
                flow.resetToDefaults(false);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void save() {
        synchronized (lock) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                flow.save(out);
                // An offline guest's cafe is not saved: the last save stays
                if (bytes.size() == 0) {
                    return;
                }
                engine.saveState(out);
                byte[] data = bytes.toByteArray();
                RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
                // A new store gets its first record, which is record 1; after that, record 1 is
                // overwritten.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The engine is released and painting stops even if the write failed, since the
            // exception is only printed.
            engine.release();
            released = true;
        }
    }
}
