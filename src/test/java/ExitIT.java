/*
 * Opens the exit question from main-menu entry 7 twice: fire on the starting cursor (index 2)
 * returns to menu 0, and choosing entry 1 ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit: no returns to the main menu; yes saves and ends the MIDlet. */
public class ExitIT {

    @Test
    public void noReturnsAndYesSavesAndEnds() throws Exception {
        Phone p = Phone.boot(Phone.EN);
        p.toMainMenu();
        p.choose(7);
        p.awaitState("menuId", 6);
        assertEquals("the cursor starts on no", 2, p.state("cursorIndex"));
        p.press(Phone.FIRE);
        p.awaitState("menuId", 0);

        // bestTotal is set before exiting so that the saved record can be checked; its four bytes
        // at offset 16 must then read 1234.
        p.set("GameCanvas", "bestTotal", 1234);
        p.choose(7);
        p.awaitState("menuId", 6);
        p.choose(1);
        p.await("the MIDlet ends", () -> MIDletBridge.getMIDletContext(p.midlet) == null, 5000);
        byte[] saved = p.record();
        assertEquals(1234, Phone.recordInt(saved, 16, 4));
        assertNull(p.get("GameCanvas", "musicPlayer"));
    }
}
