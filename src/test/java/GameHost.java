import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game in MicroEmulator without a display, in this JVM, and reaches into it. */
final class GameHost {

    static MIDlet midlet;
    static Class<?> screen;

    interface Check {
        boolean ok() throws Exception;
    }

    static void start() throws Exception {
        Thread host = new Thread(() -> Headless.main(new String[] {
                "--rms", "memory", "--appclasspath", "target/classes", "AtomicZoneMIDlet" }));
        host.setDaemon(true);
        host.start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = midlet.getClass().getClassLoader().loadClass("GameScreen");
    }

    static void startToMenu() throws Exception {
        start();
        waitFor(() -> num("nextState") == 1 && get("bufferImages") != null);
    }

    static void startToPlay(int level) throws Exception {
        startToMenu();
        newGame(level);
    }

    /** From the menu, with no game saved: New game of the level, its briefing, then play. */
    static void newGame(int level) throws Exception {
        set("levelIndex", (byte) level);
        key(-5);
        playFromBriefing();
    }

    /** From the briefing on screen: fire, then wait for play. */
    static void playFromBriefing() throws Exception {
        waitFor(() -> num("nextState") == 49 && num("slideFlags") == 0);
        key(-5);
        waitFor(() -> num("nextState") == 2 && num("phase") < 0);
    }

    static Object get(String name) throws Exception {
        Field f = screen.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int num(String name) throws Exception {
        Object v = get(name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = screen.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls one of the screen's static methods, its argument types given in order. */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = screen.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Presses and releases a key the way the host's display hands it to the screen. */
    static void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(60);
        display.keyReleased(code);
        Thread.sleep(60);
    }

    /** Holds a key down until the check holds, then lets it go. */
    static void hold(int code, Check until) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        try {
            waitFor(until);
        } finally {
            display.keyReleased(code);
            Thread.sleep(60);
        }
    }

    /** Runs the check's body with the play loop paused, so the test's calls do not race it. */
    static void paused(Check body) throws Exception {
        set("paused", true);
        Thread.sleep(200);
        try {
            body.ok();
        } finally {
            set("paused", false);
        }
    }

    /** Types the cheat code: *555*, two digits, #. */
    static void cheat(char first, char second) throws Exception {
        for (int code : new int[] { '*', '5', '5', '5', '*', first, second, '#' }) {
            key(code);
        }
    }

    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            Thread.sleep(20);
        }
    }
}
