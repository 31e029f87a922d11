import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.swing.SwingDeviceComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Boots the built suite's cMIDlet in MicroEmulator under its own MIDlet class loader, with a display that
 * paints, presses keys through the canvas's key handlers and reads the game's state through that
 * loader.
 */
final class Phone {

    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    static final String EN = "org/microemu/device/default/handset.xml";
    static final String ZH = "org/microemu/device/default/handset-zh.xml";

    private final Common emulator;
    MIDlet midlet;
    ClassLoader loader;

    private Phone(Common emulator) {
        this.emulator = emulator;
        attach();
    }

    static Phone boot(String device) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--propertiesjad", "target/game.jad", "--appclasspath", "target/game.jar", "cMIDlet"));
        Common emulator = new Common(new PaintingContext());
        emulator.initParams(args, new DeviceEntry("Handset", null, device, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        return new Phone(emulator);
    }

    /** Starts the MIDlet again in the same phone, so the record store is kept. */
    void restart() throws Exception {
        emulator.initMIDlet(true);
        attach();
    }

    private void attach() {
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
    }

    Object get(String className, String field) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    void set(String className, String field, Object value) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A field of an actor (or any object of the game). */
    static Object member(Object actor, String field) throws Exception {
        Field f = actor.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(actor);
    }

    static int field(Object actor, String field) throws Exception {
        return ((Number) member(actor, field)).intValue();
    }

    static void setField(Object actor, String field, int value) throws Exception {
        Field f = actor.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(actor, value);
    }

    int hero(String field) throws Exception {
        return field(get("GameCanvas", "hero"), field);
    }

    /** The hero's power (params[5], the HUD's second bar). */
    int heroPower() throws Exception {
        return ((int[]) member(get("GameCanvas", "hero"), "params"))[5];
    }

    /** A little-endian value of size bytes of the saved record (formats.md section 6). */
    static int recordInt(byte[] r, int offset, int size) {
        int v = 0;
        for (int i = size - 1; i >= 0; i--)
            v = v << 8 | r[offset + i] & 0xFF;
        return size == 2 ? (short) v : v;
    }

    int state(String field) throws Exception {
        Object v = get("GameCanvas", field);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    Object call(String className, String method, Object... args) throws Exception {
        for (Method m : loader.loadClass(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : get(className, "instance"), args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    String string(int table, int id) throws Exception {
        return (String) call("GameCanvas", "getString", table, id);
    }

    /** The MIDlet's first record in its record store, or null. */
    byte[] record() throws Exception {
        try {
            RecordStore store = RecordStore.openRecordStore("POPWW", false);
            byte[] data = store.enumerateRecords(null, null, false).nextRecord();
            store.closeRecordStore();
            return data;
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
    }

    void await(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    void awaitState(String field, int value) throws Exception {
        await(field + " == " + value, () -> state(field) == value, 15000);
    }

    /** Presses and releases a key once the game takes keys again, holding it for two frames. */
    void press(int keyCode) throws Exception {
        awaitInput();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(160);
        display.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** Presses and releases a PC key in the emulator window's key handler, which maps it by the device profile. */
    void pressPcKey(int vk) throws Exception {
        awaitInput();
        SwingDeviceComponent window = new SwingDeviceComponent();
        window.keyPressed(new KeyEvent(window, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, vk, KeyEvent.CHAR_UNDEFINED));
        Thread.sleep(160);
        window.keyReleased(new KeyEvent(window, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, vk, KeyEvent.CHAR_UNDEFINED));
        Thread.sleep(100);
    }

    /**
     * Waits until the game takes keys again and a frame has seen every key up: a press before
     * that frame would not count as new, as when the same key is pressed twice within a frame.
     */
    void awaitInput() throws Exception {
        await("input", () -> state("inputLock") == 0 && state("keys") == 0 && state("prevKeys") == 0, 5000);
    }

    /** From a fresh start: answers the music question with off and passes the "press a key" screen. */
    void toMainMenu() throws Exception {
        await("music question", () -> state("screenState") == 6 && state("menuId") == 7, 20000);
        while (state("cursorIndex") != 2)
            press(DOWN);
        press(FIRE);
        awaitState("screenState", 5);
        press(FIRE);
        await("main menu", () -> state("screenState") == 6 && state("menuId") == 0, 5000);
    }

    /** Moves the menu cursor to item and selects it. */
    void choose(int item) throws Exception {
        while (state("cursorIndex") != item)
            press(DOWN);
        press(FIRE);
    }
}
