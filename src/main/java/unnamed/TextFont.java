package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFont {
    public TextFont(Font font) {}
    public int stringWidth(String s) { return 0; }
    public int height() { return 0; }
    public void drawString(Graphics g, String s, int x, int y, int anchor) {}
}
