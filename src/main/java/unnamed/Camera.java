/*
 * Keeps a scroll position over a map of 32-pixel tiles and paints tiles into an off-screen image a
 * little larger than the view, addressed modulo its size so that it wraps. setViewport must run
 * before drawTiles because it creates that image, and setTiles supplies the row-major map and the
 * palette that drawTiles reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A view over a map of 32-pixel tiles, drawn into a wrapping tile buffer.
public final class Camera {
    public int posX;
    public int posY;
    public int tilesW;
    public int tilesH;
    public int viewWidth;
    public int viewHeight;
    public boolean dirty;
    public int tileCol;
    public int tileRow;
    public int bufferCols;
    public int bufferRows;
    public Image image;
    private byte[] tiles;
    private Image[] palette;

    public final void setViewport(int w, int h) {
        viewWidth = w;
        viewHeight = h;
        // The buffer holds the whole tiles that fit the view plus two more in each direction. For
        // example, a 176x208 view gives 5+2 by 6+2 tiles, an image of 224x256 pixels.
        bufferCols = w / 32 + 2;
        bufferRows = h / 32 + 2;
        image = Image.createImage(bufferCols << 5, bufferRows << 5);
        dirty = true;
    }

    public final void setTiles(int w, int h, byte[] tiles, Image[] palette) {
        tilesW = w;
        tilesH = h;
        this.tiles = tiles;
        this.palette = palette;
        dirty = true;
    }

    public final void setPosition(int x, int y) {
        // The position is clamped so the view stays inside the map. A 10-tile-wide map is 320
        // pixels, so with a 176-pixel view x can go up to 144. When the map is smaller than the
        // view, the max with 0 pins the position at 0.
        posX = Math.max(0, Math.min(x, (tilesW << 5) - viewWidth));
        posY = Math.max(0, Math.min(y, (tilesH << 5) - viewHeight));
    }

    // Tile (col + i, row + j) goes to buffer pixel (px + 32 i, py + 32 j), wrapped by the buffer size.
    public final void drawTiles(int px, int py, int col, int row, int cols, int rows) {
        int bufferW = bufferCols << 5;
        int bufferH = bufferRows << 5;
        Graphics g = image.getGraphics();
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < cols; i++) {
                // The double modulo keeps negative positions inside the buffer: with px -32 and a
                // 224-pixel buffer, -32 % 224 is -32, and adding 224 gives 192.
                int x = ((px + (i << 5)) % bufferW + bufferW) % bufferW;
                int y = ((py + (j << 5)) % bufferH + bufferH) % bufferH;
                int c = col + i;
                int r = row + j;
                // The & 0xff makes the byte an index from 0 to 255. Cells off the map, and indexes
                // past the palette, are filled black.
                int tile = c >= 0 && r >= 0 && c < tilesW && r < tilesH ? tiles[r * tilesW + c] & 0xff : -1;
                if (tile >= 0 && tile < palette.length) {
                    g.drawImage(palette[tile], x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0);
                    g.fillRect(x, y, 32, 32);
                }
            }
        }
    }
}
