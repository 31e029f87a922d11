/*
 * Opens Best scores from the main menu and checks that scrollY drops within 400 ms and that string
 * 0/4 is its title. It then checks that the left soft key brings back the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The best scores table scrolls and grades each slot. */
public class ScoresIT {

    @Test
    public void bestScoresScrollAndGoBack() throws Exception {
        Phone p = Phone.boot(Phone.EN);
        p.toMainMenu();
        p.choose(4);
        p.awaitState("screenState", 7);
        int y = p.state("scrollY");
        Thread.sleep(400);
        assertTrue("the table scrolls up", p.state("scrollY") < y);
        assertEquals("Best scores", p.string(0, 4));
        p.press(Phone.SOFT_LEFT);
        p.awaitState("screenState", 6);
        assertEquals(0, p.state("menuId"));
    }
}
