/*
 * Serves as the MIDlet entry point. The constructor publishes the instance and an avatar table in
 * static fields. The first startApp builds and starts the game canvas, and later calls only show
 * it again. exit runs destroyApp, which stops and saves the canvas, before notifying the platform.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    public static MainMidlet midlet;
    public static AvatarTable avatarTable;
    GameCanvas canvas;

    public MainMidlet() {
        midlet = this;
        avatarTable = new AvatarTable();
    }

    protected final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        // The flag is raised before stop and save so that the canvas can see the shutdown.
        GameCanvas.isShuttingDown = true;
        if (canvas != null) {
            canvas.stop();
            canvas.save();
        }
    }

    // Exit command of the canvas
    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
