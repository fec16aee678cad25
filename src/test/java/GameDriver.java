/*
 * Runs the game inside this JVM on a headless MicroEmulator and gives tests a small toolkit. start
 * launches it on a background thread and polls until the current displayable is GameCanvas. press
 * and hold send key events through DisplayAccess, and get, set, call and callStatic reach private
 * fields and methods by reflection. Paths such as "units.1.hp" are walked segment by segment, so
 * one string reaches nested arrays and objects. Every wait goes through waitFor, which polls every
 * 20 ms for at most 20 s. canvas() is looked up on each use, so the helpers act on whatever screen
 * is current at the moment of the call.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * 测试助手：在同一进程里用 MicroEmulator(Headless) 启动游戏，按键，并用反射读写 GameCanvas 的成员
 */
public class GameDriver {
    /**
     * STAR and POUND are the character codes of '*' and '#'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            STAR = 42, POUND = 35;

    /** 启动游戏，等到画面是 GameCanvas */
    public static Object start() {
        // The emulator runs on its own thread so this method can go on to poll. "--rms memory"
        // keeps record stores in memory, both build output directories go on the app classpath,
        // and XConnection is the MIDlet started.
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "memory",
                        "--appclasspath", "target/classes", "--appclasspath", "target/test-classes", "XConnection"});
            }
        }).start();
        waitFor("the game canvas", new Check() {
            public boolean ok() {
                // getMIDletAccess is null until the MIDlet starts. The class is compared by name,
                // so this class needs no compile-time reference to GameCanvas.
                return MIDletBridge.getMIDletAccess() != null && display().getCurrent() != null
                        && display().getCurrent().getClass().getName().equals("GameCanvas");
            }
        });
        return canvas();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Object canvas() {
        return display().getCurrent();
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Any exception from the check counts as "not yet", so a field that cannot be read yet is
     * waited on rather than failing. Only the deadline throws an AssertionError naming what was
     * awaited.
     */
    public static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception ignored) {
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** 按下并松开一个键，随后等两帧 */
    public static void press(int code) {
        // Most tests read game fields right after press returns, with no other wait, so they rely
        // on the 60 ms hold and the 220 ms pause.
        display().keyPressed(code);
        sleep(60);
        display().keyReleased(code);
        sleep(220);
    }

    /** 按住一个键 ms 毫秒 */
    public static void hold(int code, long ms) {
        // Unlike press, the key stays down for ms, so the hero keeps moving while it is held; 120
        // ms follow the release.
        display().keyPressed(code);
        sleep(ms);
        display().keyReleased(code);
        sleep(120);
    }

    /** 等到成员 name 等于 value */
    public static void waitField(final String name, final Object value) {
        // value.equals is used, so the boxed type must match the field. waitField("state", 6)
        // passes an Integer and matches only an int field; a short or long field would never
        // match, and the wait would time out.
        waitFor(name + " == " + value, new Check() {
            public boolean ok() {
                return value.equals(get(name));
            }
        });
    }

    /** 读成员，name 可带路径，如 "mapActors.0.posX" */
    public static Object get(String name) {
        return get(canvas(), name);
    }

    /**
     * A segment starting with a digit indexes an array through Array.get, so primitive arrays work
     * and their values come back boxed. Any other segment is a field, read as static when the
     * current object is a Class. For example, "ownedItems.1.0" reads the field, then row 1, then
     * element 0. A null along the way makes the next step throw.
     */
    public static Object get(Object target, String path) {
        Object o = target;
        for (String part : path.split("\\.")) {
            if (Character.isDigit(part.charAt(0))) {
                o = Array.get(o, Integer.parseInt(part));
            } else {
                o = readField(o, part);
            }
        }
        return o;
    }

    /**
     * Any Number field works, such as byte, short, int or long; a non-number or null throws.
     */
    public static int i(String name) {
        return ((Number) get(name)).intValue();
    }

    public static boolean b(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    /**
     * Searches the class and then each superclass, so inherited private fields are found;
     * setAccessible opens private ones.
     */
    static Field field(Class c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    static Object readField(Object o, String name) {
        try {
            return field(o instanceof Class ? (Class) o : o.getClass(), name).get(o instanceof Class ? null : o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** 写成员 */
    public static void set(Object target, String name, Object value) {
        // As in readField, a Class target writes a static field. Field.set unwraps the boxed
        // value, so it must widen to the field type: an Integer fits an int or long field, not a
        // short.
        try {
            field(target instanceof Class ? (Class) target : target.getClass(), name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** 游戏类装载器里的类 */
    public static Class gameClass(String name) {
        try {
            // Resolves the name through the canvas's own class loader, so the Class returned is
            // the one the running game uses; start must have run first.
            return Class.forName(name, true, canvas().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** 把当前画面画到一张图上；画的时候出错则测试失败 */
    public static void paint() {
        // An exception thrown while painting comes back through call as a RuntimeException, which
        // fails the calling test.
        call(canvas(), "paint", javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
    }

    /** 从封面开始新游戏，跳过片头，看完黑底旁白，等到地图上 */
    public static void newGame() {
        // Each wait matches a screen the game must pass through: the cover, two FIREs, state 5,
        // the scrolling narration (painted once), and then state 6.
        waitField("coverShown", Boolean.TRUE);
        press(FIRE);
        press(FIRE);
        waitField("state", 5);
        press(FIRE);
        waitField("scrollingNarration", Boolean.TRUE);
        paint();
        press(FIRE);
        waitField("scrollingNarration", Boolean.FALSE);
        waitField("state", 6);
    }

    /** 调用对象的方法(按名字与参数个数找)，整数参数用 int */
    public static Object call(Object target, String method, Object... args) {
        // Takes the first declared method with a matching name and parameter count, searching from
        // the target's class upward, so overloads with the same count cannot be told apart. Boxed
        // Integers unwrap into int parameters, but a short parameter would reject them.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        // The invoke runs while holding the current canvas's monitor, so it cannot
                        // overlap game code that synchronizes on the canvas.
                        synchronized (canvas()) {
                            return m.invoke(target, args);
                        }
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // The game method's own exception is rethrown as the cause, so failures
                        // point at game code rather than at reflection.
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + method);
    }

    /** 调用游戏类的静态方法 */
    public static Object callStatic(String className, String method, Class[] types, Object[] args) {
        try {
            // Unlike call, exact parameter types are given, so overloads resolve correctly. Any
            // failure, including one thrown inside the method, is wrapped in a RuntimeException.
            Method m = gameClass(className).getDeclaredMethod(method, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
