/*
 * Supplies MicroEmulator's EmulatorContext without a window: a NoUiDisplayComponent with J2SE
 * display, input and font parts. Phone.boot passes it to Common, and the device display paints
 * into an image that Story.pixel can read back.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** The emulator's context with no window: the display paints into an image. */
final class PaintingContext implements EmulatorContext {

    private final DisplayComponent display = new NoUiDisplayComponent();
    private final InputMethod input = new J2SEInputMethod();
    /**
     * Built with this context, so the display is tied to the same input method and font manager
     * returned by the getters below.
     */
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fonts = new J2SEFontManager();

    public DisplayComponent getDisplayComponent() { return display; }
    public InputMethod getDeviceInputMethod() { return input; }
    public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
    public FontManager getDeviceFontManager() { return fonts; }
    public InputStream getResourceAsStream(String name) {
        // Resolves names through the current MIDlet's class, so they load from that class's
        // loader, the suite jar; names without a leading slash are taken relative to that class's
        // package.
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }
    /**
     * Refuses every platform request, so nothing outside the emulator is opened.
     */
    public boolean platformRequest(String url) { return false; }
}
