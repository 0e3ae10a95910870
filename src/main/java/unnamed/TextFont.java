package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFont {
    private Font font;
    private int colour;

    public TextFont(Font font, int colour) {
        this.font = font;
        this.colour = colour;
    }

    public final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public final int height() {
        return font.getHeight();
    }

    // Draws in the font's own colour over a dark shadow, readable on any tile; a null string draws nothing.
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s != null) {
            g.setFont(font);
            g.setColor(0);
            g.drawString(s, x + 1, y + 1, anchor);
            g.setColor(colour);
            g.drawString(s, x, y, anchor);
        }
    }
}
