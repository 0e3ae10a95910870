package unnamed;

import javax.microedition.lcdui.Image;

public final class Camera {
    public int posX, posY, tilesW, tilesH, viewWidth, viewHeight;
    public boolean dirty;
    public int tileCol, tileRow, bufferCols, bufferRows;
    public Image image;
    public void setViewport(int w, int h) {}
    public void setTiles(int w, int h, byte[] tiles, Image[] palette) {}
    public void setPosition(int x, int y) {}
    public void drawTiles(int px, int py, int col, int row, int cols, int rows) {}
}
