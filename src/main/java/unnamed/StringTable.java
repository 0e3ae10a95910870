/*
 * Gathers static helpers. Text and settings come from key=value resources that are read once on
 * first use. There are pattern filling, the device locale, screen size and key mapping through the
 * shared canvas field, a cached set of flat-coloured map tiles, and sound calls that do nothing.
 * The screen and key helpers fall back to 0 until canvas is set.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StringTable {
    /**
     * While null, screen sizes are 0 and getKeyAction maps only the keys it passes straight
     * through.
     */
    public static Canvas canvas;
    private static Hashtable strings;
    private static Hashtable config;
    private static Image[] palette;

    /**
     * Reads the whole resource as UTF-8 and splits it on '\n', with trim removing any '\r'. The
     * key is the text before the first '=' and the value is the rest, so "12=a=b" stores "a=b"
     * under "12". A later duplicate key overwrites an earlier one.
     */
    private static Hashtable loadTable(String name) {
        Hashtable table = new Hashtable();
        try {
            InputStream in = StringTable.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                int eq = line.indexOf('=');
                // eq > 0 rejects lines with no '=' or with an empty key, and '#' lines are
                // comments.
                if (eq > 0 && !line.startsWith("#")) {
                    table.put(line.substring(0, eq), line.substring(eq + 1));
                }
                start = end + 1;
            }
        } catch (IOException e) {
            // After a read error, whatever lines were parsed so far are returned and cached.
            e.printStackTrace();
        }
        return table;
    }

    public static String getString(int id) {
        if (strings == null) {
            strings = loadTable("/strings.txt");
        }
        String text = (String) strings.get(Integer.toString(id));
        // An id missing from the table gives an empty string, whereas getConfig gives null.
        return text == null ? "" : text;
    }

    public static String getConfig(int n) {
        if (config == null) {
            config = loadTable("/settings.txt");
        }
        return (String) config.get(Integer.toString(n));
    }

    // Fills {0}, {1}, ... with the arguments
    public static String format(String pattern, String[] args) {
        StringBuffer result = new StringBuffer(pattern);
        for (int i = 0; i < args.length; i++) {
            String mark = "{" + i + "}";
            int at;
            // Every occurrence of each mark is replaced, searching again from the start.
            // format("{0} of {1}", {"3", "5"}) gives "3 of 5", and a null argument becomes "".
            while ((at = result.toString().indexOf(mark)) >= 0) {
                result.delete(at, at + mark.length());
                result.insert(at, args[i] == null ? "" : args[i]);
            }
        }
        return result.toString();
    }

    public static String getLocale() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null || locale.length() < 2) {
            return "xx";
        }
        // Keeps the language part only, so "en-US" gives "en". A missing or too-short property
        // gives "xx".
        return locale.substring(0, 2).toLowerCase();
    }

    public static int getScreenWidth() {
        return canvas == null ? 0 : canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas == null ? 0 : canvas.getHeight();
    }

    // The bottom bar in which the canvas writes its soft-key labels
    public static int getHudHeight() {
        // The height of the small plain system font plus 2 pixels.
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 2;
    }

    // A raw key code to the keypad code it stands for
    public static int getKeyAction(int keyCode) {
        // The keypad codes for 2, 4, 5, 6, 8 and '#' are returned as they are. Anything else goes
        // through the canvas's game action and is mapped onto the same keypad codes.
        switch (keyCode) {
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_POUND:
            return keyCode;
        default:
            break;
        }
        int action = 0;
        try {
            action = canvas == null ? 0 : canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // getGameAction throws for a key code it does not know, and that key maps to 0 like
            // any other unused key.
            return 0;
        }
        switch (action) {
        case Canvas.UP:
            return Canvas.KEY_NUM2;
        case Canvas.LEFT:
            return Canvas.KEY_NUM4;
        case Canvas.FIRE:
            return Canvas.KEY_NUM5;
        case Canvas.RIGHT:
            return Canvas.KEY_NUM6;
        case Canvas.DOWN:
            return Canvas.KEY_NUM8;
        default:
            return 0;
        }
    }

    // Map tiles; the art is missing, so each tile is one flat colour
    public static Image[] getPalette(int id) {
        if (palette == null) {
            // Built once and cached, so every later call returns the same four 32x32 tiles.
            int[] colours = { 0x8a6d4b, 0x6b4f35, 0xc9b18f, 0x4d6b3a };
            palette = new Image[colours.length];
            for (int i = 0; i < colours.length; i++) {
                palette[i] = Image.createImage(32, 32);
                Graphics g = palette[i].getGraphics();
                g.setColor(colours[i]);
                g.fillRect(0, 0, 32, 32);
            }
        }
        return palette;
    }

    // The sound files are missing, so cues are silent
    public static void playCue(int cue, int n) {
    }

    public static void clearCue() {
    }

    public static void tick() {
    }

    public static void flush() {
    }
}
