/*
 * Draws a score as a row of icon tiles, one for each decimal digit, with the digit written in
 * white bold text centred on its tile.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScoreBar {
    public ImageSource icon;
    public int[] digitValues;

    public ScoreBar(ImageSource icon) {
        this.icon = icon;
    }

    public final int[] getDigits(int score) {
        // Negative scores show as 0, and 307 gives {3, 0, 7}. The array is also kept in
        // digitValues.
        String s = Integer.toString(Math.max(score, 0));
        digitValues = new int[s.length()];
        for (int i = 0; i < digitValues.length; i++) {
            digitValues[i] = s.charAt(i) - '0';
        }
        return digitValues;
    }

    // x, y is the top-left of the bar: one icon frame per digit, 1 px apart, the digit written on it.
    public final void draw(Graphics g, int x, int y, int score) {
        int[] digits = getDigits(score);
        int w = icon.getWidth();
        int h = icon.getHeight();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0xffffff);
        for (int i = 0; i < digits.length; i++) {
            // With 24-pixel icons the tiles start at x, x+25, x+50, and so on.
            int left = x + i * (w + 1);
            icon.setFrame(digits[i]);
            // Adding the offsets cancels the anchor subtraction in draw, so the image's top-left
            // lands at left, y.
            icon.draw(g, left + icon.getOffsetX(), y + icon.getOffsetY());
            g.drawString(String.valueOf(digits[i]), left + w / 2, y + (h - font.getHeight()) / 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }
}
