package unnamed;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import cafe.CafeService;

// Starts the MIDlet once per test JVM under MicroEmulator's headless device
final class Harness {
    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized GameCanvas canvas() {
        if (MainMidlet.midlet == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.MainMidlet" });
            waitFor(new Condition() {
                public boolean holds() {
                    return MainMidlet.midlet != null && MainMidlet.midlet.canvas != null;
                }
            }, 10000);
        }
        return MainMidlet.midlet.canvas;
    }

    // Returns once the host's event thread has run all that was queued before, the soft commands among it
    static void settle() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MainMidlet.midlet).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not run");
        }
    }

    static CafeService service;

    // The stand-in cafe service on the port the settings name, started once per test JVM
    static void startService() throws Exception {
        if (service == null) {
            CafeService started = new CafeService(18087);
            started.start();
            service = started;
        }
    }

    static void stopService() {
        service.stop();
        service = null;
    }

    static CafeController flow() {
        return canvas().flow;
    }

    static GameEngine engine() {
        return canvas().engine;
    }

    // Polls until the condition holds; fails the test after ms milliseconds
    static void waitFor(Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // A new start of the canvas on the running MIDlet, with or without the last save; the test steps it
    static GameCanvas restart(boolean keepSave) throws Exception {
        GameCanvas old = canvas();
        old.stop();
        if (!keepSave && RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("cafe");
        }
        GameCanvas c = new GameCanvas(MainMidlet.midlet);
        MainMidlet.midlet.canvas = c;
        Display.getDisplay(MainMidlet.midlet).setCurrent(c);
        return c;
    }

    // A first start with the intro skipped
    static GameCanvas scene() throws Exception {
        GameCanvas c = restart(false);
        for (int i = 0; i < 2000 && c.mode == GameCanvas.MODE_INTRO; i++) {
            c.commandAction(c.skipCommand, c);
            step(c, 1);
        }
        return c;
    }

    private static Graphics screen;

    // Frames of 40 ms, each painted
    static void step(GameCanvas c, int frames) {
        if (screen == null) {
            screen = Image.createImage(c.getWidth(), c.getHeight()).getGraphics();
        }
        for (int i = 0; i < frames; i++) {
            c.step(40);
            c.paint(screen);
        }
    }

    // Holds a key down for some frames
    static void hold(GameCanvas c, int gameAction, int frames) {
        int key = c.getKeyCode(gameAction);
        c.keyPressed(key);
        step(c, frames);
        c.keyReleased(key);
        step(c, 1);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
