/*
 * Wraps an array of images, one per sequence, as an animation that shows a single frame and draws
 * each image with its bottom centre at the point given. play chooses a sequence and a loop count,
 * and update moves time forward in 100 ms steps, counting down loops until the source is finished.
 * A constant-size block of collision shorts per sequence is built once in the constructor and
 * found through getCurrentBoxIndex and getBoxIndex. release drops the images and boxes, after
 * which draw does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One sequence per image and one frame per sequence, anchored at the bottom centre.
public final class ImageSource {
    private static final int FRAME_TIME = 100;
    private static final int BLOCK = 26;
    private Image[] images;
    private short[] boxes;
    private int sequence;
    private int frame;
    private int time;
    /**
     * Any value of zero or below never counts down, so the sequence repeats until play sets a
     * positive count.
     */
    private int loops = -1;
    private boolean finished;

    public ImageSource(Image[] sequences, boolean ownsImages) {
        images = sequences;
        // Per frame: a count of 5, record 0 the image bounds, records 1..4 anchors at the origin.
        boxes = new short[images.length * BLOCK];
        for (int i = 0; i < images.length; i++) {
            int w = images[i].getWidth();
            int h = images[i].getHeight();
            boxes[i * BLOCK] = 5;
            // For a 24x24 image the bounds are -12, -24, 24, 24, relative to the draw point.
            boxes[i * BLOCK + 2] = (short) -(w / 2);
            boxes[i * BLOCK + 3] = (short) -h;
            boxes[i * BLOCK + 4] = (short) w;
            boxes[i * BLOCK + 5] = (short) h;
        }
    }

    public final void play(int sequence, int loops, boolean restart) {
        // Without restart, asking again for the sequence that is already running leaves its frame
        // and time untouched.
        if (!restart && sequence == this.sequence && !finished) {
            return;
        }
        setSequence(sequence);
        frame = 0;
        time = 0;
        this.loops = loops;
        finished = false;
    }

    public final void update(int dt) {
        if (finished) {
            return;
        }
        time += dt;
        // With one frame every full 100 ms wraps to frame 0. After play(s, 2, true), update(250)
        // spends two of the loops and stops with 50 ms left over.
        while (time >= FRAME_TIME) {
            time -= FRAME_TIME;
            if (++frame >= getFrameCount()) {
                frame = 0;
                if (loops > 0 && --loops == 0) {
                    frame = getFrameCount() - 1;
                    finished = true;
                    return;
                }
            }
        }
    }

    public final int getState() {
        return sequence;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setSequence(int sequence) {
        // Wraps both ways: with 3 images, 4 gives 1 and -1 gives 2.
        int n = sequence % images.length;
        this.sequence = n < 0 ? n + images.length : n;
    }

    public final void setFrame(int frame) {
        int n = frame % getFrameCount();
        this.frame = n < 0 ? n + getFrameCount() : n;
    }

    public final int getFrameIndex() {
        return frame;
    }

    public final int getFrameCount() {
        return 1;
    }

    public final void draw(Graphics g, int x, int y) {
        if (images != null) {
            g.drawImage(images[sequence], x - getOffsetX(), y - getOffsetY(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public final int getWidth() {
        return images[sequence].getWidth();
    }

    public final int getHeight() {
        return images[sequence].getHeight();
    }

    public final int getOffsetX() {
        return getWidth() / 2;
    }

    public final int getOffsetY() {
        return getHeight();
    }

    public final void release() {
        images = null;
        boxes = null;
    }

    public final short[] getCollisionBoxes() {
        return boxes;
    }

    public final int getBoxIndex(int n) {
        int at = getCurrentBoxIndex();
        // Each block holds a count, then five-short records; the result skips each record's first
        // short. For sequence 2 and n = 1: 52 + 1 + 5 + 1 = 59. Outside 0..count-1 it gives -1.
        return n >= 0 && n < boxes[at] ? at + 1 + 5 * n + 1 : -1;
    }

    public final int getCurrentBoxIndex() {
        return sequence * BLOCK;
    }
}
