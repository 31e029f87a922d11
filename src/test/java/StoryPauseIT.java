import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 9: the pause menu over level 0, opened by the right soft key and by the phone (pauseApp). */
public class StoryPauseIT {

    /** Right soft key: the game stops; Resume, Options, How to play, Retry and Menu do their part. */
    @Test
    public void rightSoftKeyPausesAndTheMenuResumesShowsOptionsAndAboutRestartsAndQuits() throws Exception {
        Story s = Story.boot().newGame();
        Phone p = s.p;
        s.walkRightTo(64);

        p.press(Phone.SOFT_RIGHT);
        p.awaitState("screenState", 17);
        assertEquals(5, p.state("menuId"));
        int ticks = p.state("elapsedTicks");
        Thread.sleep(300);
        assertEquals("the level stands still", ticks, p.state("elapsedTicks"));
        p.choose(1);
        p.awaitState("screenState", 16);
        p.await("the level runs again", () -> p.state("elapsedTicks") > ticks, 2000);

        p.press(Phone.SOFT_RIGHT);
        p.awaitState("screenState", 17);
        p.choose(2);
        p.awaitState("menuId", 3);
        assertEquals("options over the game", 17, p.state("screenState"));
        p.press(Phone.SOFT_LEFT);
        p.awaitState("menuId", 5);
        p.choose(3);
        p.awaitState("screenState", 9);
        assertEquals("the how-to-play pages", "THE GOAL", p.string(1, 78).substring(0, 8));
        p.press(Phone.SOFT_LEFT);
        p.awaitState("screenState", 17);

        p.choose(4);
        p.awaitState("screenState", 16);
        assertEquals("Retry starts the level again", 32, s.heroX());
        assertEquals("without a penalty", 0, p.state("penalty"));
        assertTrue(p.state("elapsedTicks") < ticks);

        p.press(Phone.SOFT_RIGHT);
        p.awaitState("screenState", 17);
        p.choose(5);
        p.await("the main menu", () -> p.state("screenState") == 6 && p.state("menuId") == 0, 5000);
        assertEquals("the level's actors are gone", 0, p.state("activeCount"));
        // Game fault (see the report): Menu pops two entries of the menu stack and pushes one again
        // (GameCanvas.handleAction case 24), so the main menu keeps two stale entries. Each
        // quit-and-play round leaves two more, and the fourth pause overflows the 8-entry stack
        // (ArrayIndexOutOfBoundsException in pushState, the game freezes); a game started from the
        // level list is even left on the level list. The main menu at start has an empty stack.
        assertEquals("the menu stack is empty again, as on the main menu at start", -1, p.state("stackTop"));
    }

    /** pauseApp: the phone pauses the MIDlet in play; startApp brings back the pause menu, and Exit ends the MIDlet. */
    @Test
    public void pauseAppOpensThePauseMenuAndStartAppResumesItWhereExitEndsTheGame() throws Exception {
        Story s = Story.boot().newGame();
        Phone p = s.p;
        s.walkRightTo(64);

        s.midlet("pauseApp");
        assertEquals(1, p.state("paused"));
        assertEquals(17, p.state("screenState"));
        assertEquals(5, p.state("menuId"));
        Thread.sleep(150);
        int frames = p.state("frameCounter");
        Thread.sleep(300);
        assertEquals("no frames while paused", frames, p.state("frameCounter"));

        s.midlet("startApp");
        p.awaitState("paused", 0);
        p.await("frames again", () -> p.state("frameCounter") > frames, 2000);
        assertEquals("the pause menu waits", 17, p.state("screenState"));
        assertEquals(64, s.heroX());

        p.choose(6);
        p.awaitState("menuId", 6);
        assertEquals("the cursor starts on No", 2, p.state("cursorIndex"));
        p.choose(1);
        p.await("the MIDlet ends", () -> MIDletBridge.getMIDletContext(p.midlet) == null, 5000);
        assertEquals(0, p.state("screenState"));
        assertEquals("saved on the way out: the level in play", 0, p.record()[22]);
    }
}
