import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Boots the real cMIDlet in MicroEmulator under its own MIDlet class loader, with a display
 * that paints, and reaches the game's classes through that loader.
 */
final class Phone {

    static PaintingContext context;

    final ClassLoader loader;

    private Phone(ClassLoader loader) {
        this.loader = loader;
    }

    static Phone boot(String device) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "cMIDlet"));
        context = new PaintingContext();
        Common emulator = new Common(context);
        emulator.initParams(args, new DeviceEntry("Handset", null, device, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        return phone;
    }

    Object get(String className, String field) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String field) throws Exception {
        return ((Number) get("GameCanvas", field)).intValue();
    }
}
