package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScoreBar {
    public ImageSource icon;
    public int[] digitValues;
    public ScoreBar(ImageSource icon) { this.icon = icon; }
    public int[] getDigits(int score) { return new int[0]; }
    public void draw(Graphics g, int x, int y, int score) {}
}
