import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The about pages and the credits roll, whose third line carries the suite's version. */
public class AboutIT {

    @Test
    public void aboutPagesPageAndCreditsRoll() throws Exception {
        Phone p = Phone.boot(Phone.EN);
        p.toMainMenu();
        p.choose(5);
        p.awaitState("menuId", 4);
        p.choose(3);
        p.awaitState("screenState", 9);
        assertEquals(0, p.state("menuIndex"));
        p.press(Phone.RIGHT);
        p.press(Phone.RIGHT);
        p.press(Phone.RIGHT);
        assertEquals("three pages, wrapping", 0, p.state("menuIndex"));
        // Each soft-left steps back one level: the first leaves the pages for screen state 6, and
        // the second returns to menu 0.
        p.press(Phone.SOFT_LEFT);
        p.awaitState("screenState", 6);
        p.press(Phone.SOFT_LEFT);
        p.awaitState("menuId", 0);

        p.choose(6);
        p.awaitState("screenState", 10);
        assertEquals("1.0.0", p.get("GameCanvas", "version"));
        int[] offsets = (int[]) p.get("GameCanvas", "creditLineY");
        assertTrue("credits line 2 is drawn", offsets[2] >= 0);
        p.await("the roll scrolls", () -> p.state("scrollPos") > 40, 5000);
        p.press(Phone.SOFT_LEFT);
        p.awaitState("screenState", 6);
    }
}
