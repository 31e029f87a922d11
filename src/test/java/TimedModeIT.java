import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/**
 * Timed mode (level 10), played as a new user does: a new run through loading, the stage card and
 * the fight; a stage won with its summary and the carry-over into the next stage; the result
 * banner after a time-out and after the hero falls. The helpers are shared with TimedSaveIT.
 */
public class TimedModeIT {

    @Test
    public void newRunLoadsThenShowsTheStageCardThenFightsAgainstTheClock() throws Exception {
        Phone p = Phone.boot(Phone.EN);
        p.toMainMenu();
        p.choose(2);
        p.awaitState("menuId", 2);
        assertTrue("Continue is greyed with no saved run", (menuItem(p, 2, 1) & 0x10000) != 0);
        assertEquals("the cursor skips to New trial", 2, p.state("cursorIndex"));
        p.press(Phone.FIRE);
        p.awaitState("screenState", 14);
        assertEquals(1, p.state("timedMode"));
        assertEquals("Time Trial", p.string(1, 44));

        enterStage(p);
        assertEquals("stage card", 0, p.state("subState"));
        assertEquals(1, p.state("currentStage"));
        assertEquals("1:00 on the card", 600, p.state("timeLeft"));
        assertEquals(100, p.hero("energy"));

        p.awaitState("subState", 1);
        int before = p.state("timeLeft");
        p.await("the HUD clock counts down", () -> p.state("timeLeft") <= before - 10, 5000);
        assertEquals("no result yet", 0, p.state("battleResult"));
    }

    @Test
    public void wonStageShowsItsSummarySavesTheBestAndCarriesIntoTheNextStage() throws Exception {
        Phone p = newRun();
        // Shortcut: maxStage 15 stands for a finished story; at the default 1 the run would stop
        // after this stage (TimedSaveIT covers that stop).
        p.set("GameCanvas", "maxStage", 15);
        enterStage(p);
        p.awaitState("subState", 1);
        p.await("the guard lands a hit", () -> p.hero("energy") < 100, 15000);
        beatStage(p);
        p.await("stage message", () -> p.state("subState") == 1 && p.state("subTimer") > 0, 5000);
        awaitSummary(p);

        int timeBonus = p.state("timeBonus"), hits = p.state("hitCount"), total = p.state("totalScore");
        assertEquals(1000 * 1 + 100 * timeBonus + 100 * hits, p.state("stageScore"));
        assertEquals(p.state("stageScore"), total);
        assertEquals("a new best total", total, p.state("bestTotal"));
        assertEquals("the best total is saved", total, Phone.recordInt(p.record(), 16, 4));
        int health = p.hero("energy"), power = p.heroPower(), time = p.state("timeLeft");
        assertEquals("time bonus = time left / 10, then 40 s extra", timeBonus, (time - 400) / 10);

        p.press(Phone.FIRE);
        p.await("stage 2 saved", () -> p.state("currentStage") == 2 && p.state("subState") == 0 && p.record()[6] == 2, 5000);
        assertTrue(health < 100);
        assertEquals("health carried", health, p.hero("energy"));
        assertEquals("power carried", power, p.heroPower());
        assertEquals("time carried", time, p.state("timeLeft"));
        assertEquals("score carried", total, p.state("totalScore"));
    }

    @Test
    public void timeOutAndFallOfferQuitOrPlayAgain() throws Exception {
        Phone p = newRun();
        enterStage(p);
        p.awaitState("subState", 1);
        // Shortcut: 15 frames left instead of waiting out the whole minute.
        p.set("GameCanvas", "timeLeft", 15);
        p.awaitState("battleResult", 2);
        assertTrue("banner string 63 + result - 1", p.string(1, 64).startsWith("Time is up!"));
        assertEquals("Retry", p.call("GameCanvas", "getLabel", 23));
        p.press(Phone.SOFT_RIGHT);
        p.await("played again from stage 1", () -> p.state("battleResult") == 0 && p.state("subState") == 0 && p.state("subTimer") >= 2, 5000);
        assertEquals(1, p.state("currentStage"));
        assertEquals(600, p.state("timeLeft"));

        p.awaitState("subState", 1);
        // No keys: the guard attacks until the hero falls.
        p.await("the hero falls", () -> p.state("battleResult") == 1, 20000);
        assertTrue(p.hero("energy") <= 0);
        assertTrue(p.string(1, 63).startsWith("You have fallen!"));
        assertEquals("Menu", p.call("GameCanvas", "getLabel", 24));
        p.press(Phone.SOFT_LEFT);
        p.await("back in the Time Trial menu", () -> p.state("screenState") == 6 && p.state("menuId") == 2, 10000);
        assertEquals("left through message 75", p.string(1, 75), p.get("GameCanvas", "messageText"));
        assertEquals("the run is reset", 1, p.state("currentStage"));
    }

    // ------------------------------------------------------------------ helpers (also TimedSaveIT)

    /** Fresh phone: main menu, Time Trial, New trial; returns on the loading screen. */
    static Phone newRun() throws Exception {
        Phone p = Phone.boot(Phone.EN);
        p.toMainMenu();
        p.choose(2);
        p.awaitState("menuId", 2);
        p.choose(2);
        p.awaitState("screenState", 14);
        return p;
    }

    /** From the loading screen: waits for "press a key", presses fire and waits for the stage card. */
    static void enterStage(Phone p) throws Exception {
        p.await("loaded", () -> p.state("screenState") == 14 && p.state("frame") > 6, 10000);
        p.press(Phone.FIRE);
        p.await("stage card", () -> p.state("screenState") == 16 && p.state("subState") == 0 && p.state("subTimer") >= 2, 5000);
    }

    /** Fights as a player does, striking (fire) again and again until the stage's guard is beaten. */
    static void beatStage(Phone p) throws Exception {
        p.awaitState("subState", 1);
        long end = System.currentTimeMillis() + 20000;
        while (p.state("enemyCount") != 0) {
            assertEquals("the hero still stands", 0, p.state("battleResult"));
            assertTrue("guard beaten in time", System.currentTimeMillis() < end);
            p.press(Phone.FIRE);
        }
    }

    /** Waits until the score summary has been worked out: savedScore is the last value it sets. */
    static void awaitSummary(Phone p) throws Exception {
        p.await("score summary", () -> p.state("subState") == 2 && p.state("subTimer") == 1
                && p.state("totalScore") > 0 && p.state("savedScore") == p.state("totalScore"), 5000);
    }

    static int menuItem(Phone p, int menu, int item) throws Exception {
        return ((int[][]) p.get("GameCanvas", "menuTable"))[menu][item];
    }

}
