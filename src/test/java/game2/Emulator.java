package game2;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game2.spook in MicroEmulator's headless emulator inside the test's JVM, as the README's
 * headless start does, and drives it with key codes. MicroEmulator keeps its state in statics, so
 * each test class runs in its own JVM (surefire reuseForks=false) and starts the MIDlet once.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    static spook game;
    static GameCanvas canvas;
    private static Process server;

    private Emulator() {
    }

    /** Starts the MIDlet with record stores in memory and waits for the title menu. */
    static spook start() {
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "game2.spook"});
        game = (spook) MIDletBridge.getCurrentMIDlet();
        canvas = game.gameCanvas;
        waitFor("the title menu", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return canvas.screenState == 0x100 && fadeOut();
            }
        });
        return game;
    }

    /** Presses and releases a key through the Display's event queue and waits until it is handled. */
    static void key(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        sync();
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    static void sync() {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(game).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Paints the canvas into an image on the event thread and returns the pixel at (x, y), as 0xRRGGBB. */
    static int pixel(int x, int y) {
        final Image image = Image.createImage(128, 128);
        Display.getDisplay(game).callSerially(new Runnable() {
            public void run() {
                MIDletBridge.getMIDletAccess(game).getDisplayAccess().paint(image.getGraphics());
            }
        });
        sync();
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what + " at screen " + canvas.screenState
                        + ", state " + canvas.state + ", script " + canvas.scriptMode + "/" + get(canvas, "opcode")
                        + "/" + get(canvas, "scriptPos") + ", chapter " + canvas.chapter);
                }
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the battle state (GameCanvas.state) to become the given value. */
    static void waitState(final int state, long timeoutMs) {
        waitFor("state " + state, timeoutMs, new Callable<Boolean>() {
            public Boolean call() {
                return canvas.state == state;
            }
        });
    }

    static void waitScreen(final int screenState, long timeoutMs) {
        waitFor("screen " + Integer.toHexString(screenState), timeoutMs, new Callable<Boolean>() {
            public Boolean call() {
                return canvas.screenState == screenState && fadeOut();
            }
        });
    }

    static boolean fadeOut() {
        return ((Boolean) get(canvas, "fadeOut")).booleanValue();
    }

    /** Reads a field of any access, searching superclasses. */
    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of any access by name (the first with that name and argument count). */
    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + c.getName());
    }

    /** Starts stubs/PackServer.java on a free port and points the MIDlet's HTTP at it. */
    static void startPackServer() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/PackServer.java", String.valueOf(port)).inheritIO().start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                new java.net.Socket("127.0.0.1", port).close();
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    static void stopPackServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }
}
