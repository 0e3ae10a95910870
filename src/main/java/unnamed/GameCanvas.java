package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    public static boolean isShuttingDown;
    public static boolean isOffline;
    public static boolean isOnline;
    public static boolean isTouch;
    public static final boolean hasExtendedSave = true;

    public GameCanvas(MainMidlet midlet) {
        StringTable.canvas = this;
        isTouch = hasPointerEvents();
    }
    public void start() {}
    public void stop() {}
    public void save() {}
    public void refreshScreen() {}
    public void show(int id, UiScreen screen) {}
    public void show(int id, UiScreen screen, int a, int b, int c) { screen.init(a, b, c); }
    public void show(int id, UiScreen screen, String title, Image image, int n) { screen.addTitle(title, image, n); }
    public void show(int id, UiScreen screen, int a, int b, String text, Image[] images, ImageSource sprite, int n) {}
    public void configureBackdrop(UiScreen screen, int a, int b) {}
    protected void paint(Graphics g) {}
}
