import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The guard of level 0: he strikes back, he can be killed, and he can kill the hero. */
public class StoryFightIT {

    /**
     * Jobs 3 and 4: the guard's blow takes 30 health and shortens the red bar; slashes kill him and
     * the summary's foe count (bonusA) counts him; the health pickup behind him fills the bar again.
     */
    @Test
    public void guardHurtsTheHeroAndFallsAndThePickupBehindHimHeals() throws Exception {
        Story s = Story.boot().newGame().toTheGuard();
        Phone p = s.p;
        Object guard = s.actor(Story.ENEMY);
        assertEquals(40, Phone.field(guard, "energy"));
        s.hold(Phone.RIGHT, "the guard's blow", () -> p.hero("energy") < 100, 8000);
        assertEquals(70, p.hero("energy"));
        p.awaitState("lastHealthBar", 72);
        p.await("the red bar ends at 72 of 104 px", () -> Story.pixel(39 + 80, 195) == 0x860000 && Story.pixel(39 + 60, 195) == 0xF50000, 2000);

        s.tapUntil(Phone.FIRE, "the guard's death", () -> s.actor(Story.ENEMY) == null, 15000);
        assertTrue("the hero survives", p.hero("energy") > 0);
        assertEquals("one foe for the summary", 1, p.state("bonusA"));

        s.tapUntil(Story.ZERO, "the sword put away", () -> (p.hero("flags") & 0x80000) == 0, 3000);
        assertTrue("still hurt", p.hero("energy") < 100);
        assertEquals("the power pickup (it comes back after use) and the health pickup", 2, s.count(Story.PICKUP));
        s.walkRightTo(320);
        assertEquals("the health pickup is used up", 1, s.count(Story.PICKUP));
        assertEquals(100, p.hero("energy"));
        assertEquals(100, p.heroPower());
        p.await("the red bar is full again", () -> Story.pixel(39 + 100, 195) == 0xF50000, 2000);
    }

    /**
     * Job 4: a guard who falls lands on his feet after a short fall and dies of one of over 80 px
     * (five cells); the height of the fall decides, not where he stands.
     */
    @Test
    public void guardSurvivesAShortFallAndDiesOfALongOne() throws Exception {
        Story s = Story.boot().newGame().toTheGuard();
        Phone p = s.p;
        Object guard = s.actor(Story.ENEMY);
        int floor = Phone.field(guard, "posY");
        drop(p, guard, 288, (floor >> 8) - 32);
        p.await("the landing", () -> Phone.field(guard, "mode") != 7, 2000);
        assertEquals("on the upper floor", floor, Phone.field(guard, "posY"));
        assertEquals("unhurt", 40, Phone.field(guard, "energy"));

        drop(p, guard, 64, 32);
        p.await("the landing", () -> Phone.field(guard, "mode") != 7, 2000);
        assertEquals("on the lower floor", 127, Phone.field(guard, "posY") >> 8);
        assertEquals("knocked down", 96, Phone.field(guard, "animId"));
        assertEquals("killed", 0, Phone.field(guard, "energy"));
        p.await("the guard's death", () -> s.actor(Story.ENEMY) == null, 5000);
        assertEquals("one foe for the summary", 1, p.state("bonusA"));
    }

    /** With the game held still, puts the guard at x, y px and starts his fall from there (mode 7). */
    private static void drop(Phone p, Object guard, int x, int y) throws Exception {
        p.set("GameCanvas", "paused", true);
        Thread.sleep(200);
        Phone.setField(guard, "posX", x << 8);
        Phone.setField(guard, "posY", y << 8);
        ((int[]) Phone.member(guard, "params"))[0] = y << 8;
        Phone.setField(guard, "mode", 7);
        p.set("GameCanvas", "paused", false);
    }

    /** Job 8: standing still, the hero falls to the guard's blows; the banner offers Menu and Retry; Retry costs a penalty. */
    @Test
    public void heroDiesAndRetryRestartsTheLevelWithAPenalty() throws Exception {
        Story s = Story.boot().newGame().toTheGuard();
        Phone p = s.p;
        s.hold(Phone.RIGHT, "the guard's blow", () -> p.hero("energy") < 100, 8000);
        p.await("the hero's death", () -> p.hero("mode") == 9, 10000);
        assertEquals("the death animation", 36, p.hero("animId"));
        p.awaitState("battleResult", 1);
        assertTrue(p.hero("energy") <= 0);
        assertEquals("You have fallen!\\nRetry: -500 points.", p.string(1, 76));
        p.await("the result banner", () -> Story.pixel(10, 140) == 0x777777 && Story.pixel(10, 141) == 0xFFFFFF, 2000);
        assertEquals("Menu", p.string(0, 24));
        assertEquals("Retry", p.string(0, 37));
        assertEquals(0, p.state("penalty"));

        p.press(Phone.SOFT_RIGHT);
        p.awaitState("battleResult", 0);
        assertEquals(1, p.state("penalty"));
        assertEquals(16, p.state("screenState"));
        assertEquals("back at the start", 32, s.heroX());
        assertEquals(100, p.hero("energy"));
        assertEquals("the guard is back", 40, Phone.field(s.actor(Story.ENEMY), "energy"));
        assertEquals("the scene zone is back", 2, s.count(Story.ZONE));
        assertEquals("no scene runs", 0, p.state("inScript"));
    }
}
