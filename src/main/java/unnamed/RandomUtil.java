package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RandomUtil {
    public static int nextInt(int n) { return 0; }
    public static int sin(int angle) { return 0; }
    public static int cos(int angle) { return 0; }
    public static void drawOverlay(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {}
}
