import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host, the way the phone does: the MIDlet and its classes
 * come from the emulator's MIDlet class loader, keys go in through the emulator's display, and each
 * frame is painted through the emulator's display. The game's own frame thread is held (paused) so
 * that a test steps frames itself. State is read back from the MIDlet's copies of the game classes.
 */
final class Phone {
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, SELECT = 20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts CMIDlet (record stores in memory); extra emulator arguments go before the class name. */
    static Phone start(String... args) throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "CMIDlet";
        Headless.main(all);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != old && m.getClass().getName().equals("CMIDlet")) {
                Phone phone = new Phone(m);
                while (phone.get("CMIDlet", "canvas") == null || phone.display().getCurrent() == null
                        || !phone.display().getCurrent().isShown()) {
                    Thread.sleep(20);
                }
                // startApp shows the canvas a second time: let that settle, hold the game's frame
                // thread, then let a frame it may have begun finish before the test paints
                Thread.sleep(300);
                phone.set("GameCanvas", "paused", Boolean.TRUE);
                Thread.sleep(200);
                return phone;
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException("CMIDlet did not start");
    }

    /** The emulator's display of this MIDlet; null once the MIDlet is destroyed. */
    DisplayAccess display() {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        return context == null ? null : context.getMIDletAccess().getDisplayAccess();
    }

    /** Paints n frames through the emulator's display, with the game's 40 ms frame time. */
    void step(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Read once: the game's own thread may destroy the MIDlet (exit) at any time
            DisplayAccess display = display();
            Canvas canvas = display == null ? null : (Canvas) display.getCurrent();
            if (canvas == null) {
                return;
            }
            set("GameCanvas", "paused", Boolean.TRUE);
            // Painted on the emulator's event thread, as the game's own repaints are, one at a time
            canvas.repaint();
            canvas.serviceRepaints();
            Thread.sleep(10);
        }
    }

    /** Steps until the condition holds, at most n frames; false when it never did. */
    boolean stepUntil(int n, Check check) throws Exception {
        for (int i = 0; i < n; i++) {
            if (check.holds()) {
                return true;
            }
            step(1);
        }
        return check.holds();
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** A key press of one frame, then its release and one more frame. */
    void press(int keyCode) throws Exception {
        hold(keyCode, 1);
    }

    /** The key pressed and released that many times. */
    void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Keys reach the canvas through the emulator's event thread: wait until the game holds it. */
    void hold(int keyCode, int frames) throws Exception {
        display().keyPressed(keyCode);
        awaitKeys(true);
        step(frames);
        DisplayAccess display = display();
        if (display == null) {
            return;
        }
        display.keyReleased(keyCode);
        awaitKeys(false);
        step(1);
    }

    private void awaitKeys(boolean held) throws Exception {
        for (int i = 0; i < 100 && (num("GameCanvas", "heldKeys") != 0) != held; i++) {
            Thread.sleep(5);
        }
    }

    Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object get(String type, String field) throws Exception {
        return field(type(type), field).get(null);
    }

    Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    int num(String type, String field) throws Exception {
        return ((Number) get(type, field)).intValue();
    }

    /** An element of a static array field, e.g. at("GameCanvas", "menuFlags", 2, 1) for menuFlags[2][1]. */
    int at(String type, String field, int... index) throws Exception {
        Object value = get(type, field);
        for (int i : index) {
            value = java.lang.reflect.Array.get(value, i);
        }
        return ((Number) value).intValue();
    }

    void set(String type, String field, Object value) throws Exception {
        field(type(type), field).set(null, value);
    }

    void set(Object target, String field, Object value) throws Exception {
        field(target.getClass(), field).set(target, value);
    }

    /**
     * A static method of the game, called through a method handle: a reflective Method called
     * more than 15 times has the JDK define an accessor class, which the MIDlet class loader cannot.
     */
    Object call(String type, String method, Object... args) throws Exception {
        for (Method m : type(type).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new IllegalStateException(t);
                }
            }
        }
        throw new NoSuchMethodException(type + "." + method);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Test code only: marks the game paid (as a paid order would), runs the logos and loading steps
     * and arrives at the sound question.
     */
    void toSoundQuestion() throws Exception {
        set("GameCanvas", "trialOnly", Boolean.FALSE);
        if (!stepUntil(1000, () -> num("GameCanvas", "screenState") == 3 && num("GameCanvas", "screen") == 1)) {
            throw new AssertionError("no sound question, screenState " + num("GameCanvas", "screenState"));
        }
    }

    /** As toSoundQuestion, then answers it with the answer selected first ("on" in a new game). */
    void toMainMenu() throws Exception {
        toSoundQuestion();
        press(SELECT);
        if (num("GameCanvas", "screen") != 2) {
            throw new AssertionError("no main menu, screen " + num("GameCanvas", "screen"));
        }
    }

    /**
     * Test code only: continues a saved game at that level (as finished missions leave it) through
     * its briefing into the mission, and waits until the mission is loaded and playing.
     */
    static Phone mission(int level) throws Exception {
        Phone phone = briefing(level);
        phone.press(SELECT);
        if (!phone.stepUntil(300, () -> phone.num("GameCanvas", "screenState") == 2)) {
            throw new AssertionError("mission " + level + " did not start");
        }
        phone.stepUntil(100, () -> !(Boolean) phone.get("GameCanvas", "pathActive")); // the view's travel
        return phone;
    }

    /** Test code only: as mission, but stops at the level's briefing (screen 17). */
    static Phone briefing(int level) throws Exception {
        Phone phone = mainMenu(level, level + 1);
        phone.press(SELECT);
        if (phone.num("GameCanvas", "screen") != 17) {
            throw new AssertionError("no briefing, screen " + phone.num("GameCanvas", "screen"));
        }
        return phone;
    }

    /**
     * Test code only: the saved level and unlocked missions that finished missions leave (as the
     * start's persistData(false) loads them), set after that load and before the main menu opens.
     */
    static Phone mainMenu(int savedLevel, int difficulty) throws Exception {
        Phone phone = start();
        phone.stepUntil(100, () -> phone.num("GameCanvas", "stateStep") >= 1); // past the load step
        phone.set("GameCanvas", "savedLevel", (byte) savedLevel);
        phone.set("GameCanvas", "difficulty", (byte) difficulty);
        phone.set("GameCanvas", "trialOnly", Boolean.FALSE);
        // The logos' two seconds each are not what these tests are about: their clock is set
        // back so that each shows for a frame (the load steps still run one a frame)
        phone.stepUntil(1000, () -> {
            phone.set("GameCanvas", "logoStart", 0L);
            return phone.num("GameCanvas", "screenState") > 1;
        });
        phone.toMainMenu();
        return phone;
    }

    /**
     * Makes d current through the MIDlet's display, as another application or a call takes the
     * screen, and waits until the emulator has shown it and hidden the screen before. Showing the
     * game's canvas again holds its frame thread once more (see start).
     */
    void show(javax.microedition.lcdui.Displayable d) throws Exception {
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(midlet);
        display.setCurrent(d);
        // The show is queued on the emulator's event thread and queues the hide of the screen
        // before: two runs through that queue see both done
        for (int round = 0; round < 2; round++) {
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            display.callSerially(done::countDown);
            done.await(5, java.util.concurrent.TimeUnit.SECONDS);
        }
        if (d instanceof Canvas) {
            set("GameCanvas", "paused", Boolean.TRUE);
            Thread.sleep(200);
        }
    }

    /** The colour (0xRRGGBB) of a pixel of the phone's screen as last painted. */
    int pixel(int x, int y) throws Exception {
        Object context = get(org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay(), "context");
        Object component = ((org.microemu.EmulatorContext) context).getDisplayComponent();
        Object image = ((org.microemu.app.ui.noui.NoUiDisplayComponent) component).getDisplayImage();
        java.awt.Image awt = ((org.microemu.device.j2se.J2SEMutableImage) image).getImage();
        return ((java.awt.image.BufferedImage) awt).getRGB(x, y) & 0xFFFFFF;
    }

    /** GameMap.objects[index], or null once it is removed. */
    Object object(int index) throws Exception {
        return ((Object[]) get("GameMap", "objects"))[index];
    }

    /** The sprite base point (x, y) of a unit. */
    int[] base(Object unit) throws Exception {
        Object sprite = get(unit, "sprite");
        return new int[] {(Integer) get(sprite, "baseX"), (Integer) get(sprite, "baseY")};
    }

    /** Moves the cursor with the arrow keys until it stands within a pixel of (x, y). */
    void aim(int x, int y) throws Exception {
        for (int i = 0; i < 300; i++) {
            int[] at = base(get("GameCanvas", "player"));
            int dx = x - at[0];
            int dy = y - at[1];
            if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
                return;
            }
            int key = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            hold(key, Math.max(Math.abs(dx), Math.abs(dy)) > 16 ? 3 : 1);
        }
        throw new AssertionError("the cursor did not reach " + x + "," + y);
    }

    /** Runs through the logos and loading steps to the activation screen. */
    void toActivation() throws Exception {
        if (!stepUntil(1000, () -> num("GameCanvas", "screenState") == 20)) {
            throw new AssertionError("no activation screen, screenState " + num("GameCanvas", "screenState"));
        }
    }
}
