package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader {
    // The art is missing: every id gives a 24x24 image of one flat colour picked from the id.
    private static Image placeholder(int id) {
        Image image = Image.createImage(24, 24);
        Graphics g = image.getGraphics();
        g.setColor((id * 40503 + 0x404040) & 0xffffff);
        g.fillRect(0, 0, 24, 24);
        return image;
    }

    public static Image[] loadImage(int id, boolean keep) {
        return new Image[]{placeholder(id)};
    }

    public static Image[] loadImage(int[] ids, boolean keep) {
        Image[] images = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            images[i] = placeholder(ids[i]);
        }
        return images;
    }
}
