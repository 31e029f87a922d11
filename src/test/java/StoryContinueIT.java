import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: Continue in the Story menu resumes the level that was saved, after the program is started again. */
public class StoryContinueIT {

    /**
     * Shortcut: unlockedLevels is set to 2 at the main menu, as if level 0 had been finished. Level
     * 1 is then picked on the group and list screens (11, 12), which saves it when it loads.
     */
    @Test
    public void continueLoadsTheSavedLevelAfterARestart() throws Exception {
        Story s = Story.boot();
        Phone p = s.p;
        p.set("GameCanvas", "unlockedLevels", 2);
        p.choose(1);
        p.awaitState("menuId", 1);
        p.choose(2);
        p.awaitState("screenState", 11);
        p.press(Phone.FIRE);
        p.awaitState("screenState", 12);
        assertEquals(0, p.state("selectedLevel"));
        p.press(Phone.DOWN);
        p.awaitState("selectedLevel", 1);
        p.press(Phone.FIRE);
        p.awaitState("screenState", 15);
        s.startPlay();
        assertEquals(1, p.state("loadedLevel"));
        assertEquals("saved while loading", 1, p.record()[22]);

        p.restart();
        p.toMainMenu();
        assertEquals("read back from the record", 1, p.state("selectedLevel"));
        assertEquals(2, p.state("unlockedLevels"));
        p.choose(1);
        p.awaitState("menuId", 1);
        assertEquals("Continue is open and chosen first", 1, p.state("cursorIndex"));
        p.press(Phone.FIRE);
        p.awaitState("screenState", 15);
        assertEquals(1, p.state("selectedLevel"));
        s.startPlay();
        assertEquals("level 1 again", 1, p.state("loadedLevel"));
        assertEquals(32, s.heroX());
    }
}
