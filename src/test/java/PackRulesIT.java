/*
 * Boots the English phone, reaches the main menu and calls GameCanvas.loadResource and
 * readResource by reflection. It checks that an entry read from a pack loaded with caching matches
 * the same entry read after an uncached load. It also checks that ids past the end, empty entries
 * and a pack that fails to load all read as null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The pack container as GameCanvas reads it from the suite: cached and uncached entries. */
public class PackRulesIT {

    @Test
    public void entriesReadAliveCachedOrUncachedAndEmptyOrMissingOnesAreNull() throws Exception {
        Phone p = Phone.boot(Phone.EN);
        p.toMainMenu();
        p.call("GameCanvas", "loadResource", "/s0", true);
        // Keeps entry 3 of the cached load so the uncached read of the same id can be compared
        // with it.
        byte[] cached = (byte[]) p.call("GameCanvas", "readResource", 3, true);
        assertNull("an id past the last entry", p.call("GameCanvas", "readResource", 5, false));
        // Loads the same pack again without caching, so the next read takes the uncached path.
        p.call("GameCanvas", "loadResource", "/s0", false);
        assertArrayEquals("the uncached path skips to the same bytes", cached, (byte[]) p.call("GameCanvas", "readResource", 3, false));
        p.call("GameCanvas", "loadResource", "/strEN", true);
        assertNull("entries 16..35 are empty", p.call("GameCanvas", "readResource", 20, false));
        assertEquals("a missing pack reads as nothing", false, p.call("GameCanvas", "loadResource", "/none", true));
        // After the failed load, even entry 0 reads as null, so no earlier pack stays readable.
        assertNull(p.call("GameCanvas", "readResource", 0, false));
    }
}
