package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class RandomUtil {
    private static final Random random = new Random();

    public static int nextInt(int n) {
        return random.nextInt(n);
    }

    // Angles in degrees, results scaled by 1024
    public static int sin(int angle) {
        return (int) Math.floor(Math.sin(Math.toRadians(angle)) * 1024 + 0.5);
    }

    public static int cos(int angle) {
        return (int) Math.floor(Math.cos(Math.toRadians(angle)) * 1024 + 0.5);
    }

    // Fills the rectangle with rgb at the given alpha (0..255) over what is already drawn.
    public static void drawOverlay(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] line = new int[w];
        int argb = alpha << 24 | rgb & 0xffffff;
        for (int i = 0; i < w; i++) {
            line[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(line, 0, w, x, y + j, w, 1, true);
        }
    }
}
