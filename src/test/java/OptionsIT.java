/*
 * Chooses music (options entry 1) and hints (entry 2), waiting each time until save-record byte 0
 * reads 1 and byte 1 reads 0. It then restarts the phone and checks that the music question
 * (screen 6, menu 7) starts its cursor at 1 and that hintsOn is 0.
 */
import static org.junit.Assert.assertEquals;


import org.junit.Test;

/** Options: music and hints are saved at once and read back at the next start. */
public class OptionsIT {

    @Test
    public void musicAndHintsAreSavedAndReadBack() throws Exception {
        Phone p = Phone.boot(Phone.EN);
        p.toMainMenu();
        p.choose(3);
        p.awaitState("menuId", 3);
        p.choose(1);
        p.await("music saved on", () -> p.record()[0] == 1, 5000);
        p.choose(2);
        p.await("hints saved off", () -> p.record()[1] == 0, 5000);
        assertEquals("Hints: Off", p.call("GameCanvas", "getLabel", 16));

        p.restart();
        p.await("music question", () -> p.state("screenState") == 6 && p.state("menuId") == 7, 20000);
        assertEquals("the cursor starts on the saved music choice", 1, p.state("cursorIndex"));
        assertEquals(0, p.state("hintsOn"));
    }
}
