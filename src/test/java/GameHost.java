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
