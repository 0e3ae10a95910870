package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFont {
    private Font font;

    public TextFont(Font font) { this.font = font; }

    public int stringWidth(String s) { return font.stringWidth(s); }

    public int height() { return font.getHeight(); }

    // Draws in the Graphics' current colour; a null string draws nothing.
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s != null) {
            g.setFont(font);
            g.drawString(s, x, y, anchor);
        }
    }
}
