package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    public static Image[] loadImage(int id, boolean keep) { return null; }
    public static Image[] loadImage(int[] ids, boolean keep) { return null; }
}
