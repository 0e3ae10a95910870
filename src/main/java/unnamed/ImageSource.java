package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSource {
    public ImageSource(Image[] sequences, boolean ownsImages) {}
    public void play(int sequence, int loops, boolean restart) {}
    public void update(int dt) {}
    public int getState() { return 0; }
    public boolean isFinished() { return false; }
    public void setSequence(int sequence) {}
    public void setFrame(int frame) {}
    public int getFrameIndex() { return 0; }
    public int getFrameCount() { return 1; }
    public void draw(Graphics g, int x, int y) {}
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
    public int getOffsetX() { return 0; }
    public int getOffsetY() { return 0; }
    public void release() {}
    public short[] getCollisionBoxes() { return null; }
    public int getBoxIndex(int n) { return -1; }
    public int getCurrentBoxIndex() { return 0; }
}
