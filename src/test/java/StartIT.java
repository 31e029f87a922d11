/*
 * Boots the suite and follows start-up through title pages, loading and the music question to the
 * main menu, which has seven items. On the way it checks the first title label, the manifest
 * version and that frames keep running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up: intro, title pages, loading, the music question, "press a key" and the main menu. */
public class StartIT {

    @Test
    public void startsFromTheSuiteThroughTitlesAndLoadingToTheMainMenu() throws Exception {
        Phone p = Phone.boot(Phone.EN);
        p.awaitState("screenState", 2);
        // The first label on screen 2 must equal string 164 of table 1.
        assertEquals(p.string(1, 164), ((String[]) p.get("GameCanvas", "labels"))[0]);
        p.awaitState("screenState", 4);
        p.await("music question", () -> p.state("screenState") == 6 && p.state("menuId") == 7, 20000);
        assertEquals("MIDlet-Version from the suite's manifest", "1.0.0", p.get("GameCanvas", "version"));
        // A frameCounter that grows within 300 ms shows the game thread is running while the music
        // question waits.
        int frame = p.state("frameCounter");
        Thread.sleep(300);
        assertTrue("the game thread runs frames", p.state("frameCounter") > frame);
        p.toMainMenu();
        assertEquals(7, p.state("selectableCount"));
    }
}
