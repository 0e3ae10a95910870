package unnamed;

import org.microemu.app.Headless;

// Starts the MIDlet once per test JVM under MicroEmulator's headless device
final class Harness {
    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized GameCanvas canvas() {
        if (MainMidlet.midlet == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.MainMidlet" });
        }
        waitFor(new Condition() {
            public boolean holds() {
                return MainMidlet.midlet != null && MainMidlet.midlet.canvas != null;
            }
        }, 10000);
        return MainMidlet.midlet.canvas;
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
}
