package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiScreen {
    public int x, y, width, height, kind;
    public int[] layout;
    public int displayTime, holdTime, elapsed;
    public void init(int a, int b, int c) { layout = new int[] { a, b, c }; }
    public void setStyle(int style) {}
    public void setStyle(int a, int b, int c) {}
    public void setButtons(int k) { kind = k; }
    public void addTitle(String text, Image image, int n) {}
    public void addItem(int column, int row, String text, Image[] images, int n) {}
    public void addItem(int column, int row, String text, ImageSource sprite, int n) {}
    public void addSpriteItem(int column, int row, String text, ImageSource sprite, int n) {}
    public void addItems(int row, int[] widths, int[] aligns, String[] texts, ImageSource[] sprites) {}
    public int measureWidth(int maxWidth) { return 0; }
    public int measureHeight(int width, int maxHeight) { return 0; }
    public void setBounds(int x, int y, int w, int h) {}
    public void paint(Graphics g) {}
    public void paint(Graphics g, int x, int y) {}
    public void paintAt(Graphics g, int x, int y) {}
    public void rebuild() {}
    public int[] update(int dt) { return null; }
    public boolean isDismissable() { return false; }
    public void onKey(int code, int state) {}
    public void handleKey(int key) {}
    public void handlePointer(int code, int type) {}
}
