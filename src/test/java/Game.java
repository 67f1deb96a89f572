import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * Starts the real cMIDlet in MicroEmulator (headless, 240x320, record stores in memory) and plays
 * it through GameCanvas.keyPressed and keyReleased with the device's key codes. MicroEmulator
 * loads the MIDlet's classes with a class loader of its own, so the game's state is read through
 * that loader.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static ClassLoader loader;
    private static Object canvas;

    private Game() {
    }

    static void start() {
        new Thread(() -> Headless.main(new String[] {"--resizableDevice", "240", "320", "cMIDlet",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"})).start();
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null, 20000);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null, 20000);
        canvas = Display.getDisplay(midlet).getCurrent();
    }

    // Starts the game, answers the sound question with "off" and leaves the title for the menu.
    static void startToMenu() {
        start();
        waitFor("the main menu", () -> {
            press(RIGHT_SOFT);
            return state() == 5;
        }, 30000);
    }

    // Presses right in the main menu until the item is picked.
    static void selectMenuItem(int item) {
        for (int i = 0; i < 7 && getInt("GameCanvas", "menuItem") != item; i++) {
            press(RIGHT);
        }
    }

    // From the in-game menu: moves the cursor to the item and picks it with the left soft key.
    static void pick(int item) {
        while (getInt("GameCanvas", "menuCursorIndex") != item) {
            press(DOWN);
        }
        press(LEFT_SOFT);
    }

    // From play: saves through the in-game menu, then leaves for the main menu (yes to its question).
    static void saveAndLeaveForTheMenu() {
        press(LEFT_SOFT);
        waitForState(14, 2000);
        pick(1);
        pick(4);
        waitForState(63, 2000);
        press(LEFT_SOFT);
        waitForState(5, 2000);
    }

    // From the main menu: a new game, through its tutorial dialogs, into play at gate 1.
    static void newGame() {
        selectMenuItem(1);
        press(FIRE);
        waitFor("the first dialog", () -> state() == 7 && is("GameCanvas", "dialogActive"), 20000);
        finishDialogs();
    }

    // Presses fire through the dialogs on screen until play goes on.
    static void finishDialogs() {
        waitFor("play", () -> {
            press(FIRE);
            return !is("GameCanvas", "dialogActive");
        }, 20000);
    }

    static Object canvas() {
        return canvas;
    }

    static int state() {
        return getInt("GameCanvas", "gameState");
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    // A field of the object, public or not.
    static Object get(Object object, String name) {
        return get(object.getClass(), object, name);
    }

    static Object get(String type, String name) {
        return get(type(type), null, name);
    }

    static int getInt(String type, String name) {
        return (Integer) get(type, name);
    }

    static boolean is(String type, String name) {
        return (Boolean) get(type, name);
    }

    static void set(String type, String name, Object value) {
        try {
            field(type(type), name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Object get(Class<?> type, Object object, String name) {
        try {
            return field(type, name).get(object);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int stat(int index) {
        return Array.getInt(get("GameCanvas", "playerStats"), index);
    }

    static void setStat(int index, int value) {
        Array.setInt(get("GameCanvas", "playerStats"), index, value);
    }

    static int actorCount() {
        return Array.getLength(get("SceneManager", "actors"));
    }

    static Object actor(int slot) {
        return Array.get(get("SceneManager", "actors"), slot);
    }

    // A field of the actor in that slot, public or not.
    static Object actor(int slot, String name) {
        return get(actor(slot), name);
    }

    static int actorInt(int slot, String name) {
        return (Integer) actor(slot, name);
    }

    static boolean active(int slot) {
        return Array.getBoolean(actor(slot, "flags"), 3);
    }

    static void setActor(int slot, String name, Object value) {
        try {
            field(type("GameActor"), name).set(actor(slot), value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object object, String name, Class<?>[] types, Object... args) {
        try {
            Method method = (object instanceof Class ? (Class<?>) object : object.getClass()).getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(object instanceof Class ? null : object, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int enemyHealth(int slot) {
        return Array.getInt(actor(slot, "stats"), 1);
    }

    // Puts the player at the pixel position, facing left or right.
    static void placePlayer(int x, int y, boolean left) {
        setActor(0, "x", x << 8);
        setActor(0, "y", y << 8);
        call(actor(0), "setFacing", new Class<?>[] {boolean.class}, left);
    }

    // Stands the player just left of the enemy, facing it, and attacks until a blow lands.
    static void hitEnemy(int slot) {
        int health = enemyHealth(slot);
        waitFor("a blow on the enemy in slot " + slot, () -> {
            placePlayer((actorInt(slot, "x") >> 8) - 36, actorInt(slot, "y") >> 8, false);
            press(FIRE);
            waitFrames(10);
            return enemyHealth(slot) < health;
        }, 20000);
    }

    // Attacks the enemy until it has fallen and left (or turned into a pickup).
    static void killEnemy(int slot) {
        waitFor("the enemy in slot " + slot + " to fall", () -> {
            if (actorInt(slot, "state") != 6 && enemyHealth(slot) > 0) {
                hitEnemy(slot);
            }
            return actorInt(slot, "kind") == 4 || !active(slot);
        }, 30000);
    }

    // The colour of a pixel of the last frame MicroEmulator painted.
    static int pixel(int x, int y) {
        Object emulator = MIDletBridge.getMicroEmulator();
        Object context = get(org.microemu.app.Common.class, emulator, "emulatorContext");
        MutableImage image = ((EmulatorContext) context).getDisplayComponent().getDisplayImage();
        return ((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(x, y) & 0xffffff;
    }

    static void keyDown(int keyCode) {
        call(canvas, "keyPressed", new Class<?>[] {int.class}, keyCode);
    }

    static void keyUp(int keyCode) {
        call(canvas, "keyReleased", new Class<?>[] {int.class}, keyCode);
    }

    // Holds the key for a few frames, then lets it go.
    static void press(int keyCode) {
        hold(keyCode, 2);
    }

    static void hold(int keyCode, int frames) {
        keyDown(keyCode);
        waitFrames(frames);
        keyUp(keyCode);
        waitFrames(2);
    }

    // A level's loading starts frameCounter again from 0, which ends the wait too.
    static void waitFrames(int frames) {
        int start = getInt("GameCanvas", "frameCounter");
        waitFor(frames + " frames", () -> {
            int now = getInt("GameCanvas", "frameCounter");
            return now >= start + frames || now < start;
        }, 10000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForState(int state, long millis) {
        waitFor("game state " + state + " (now " + state() + ")", () -> state() == state, millis);
    }
}
