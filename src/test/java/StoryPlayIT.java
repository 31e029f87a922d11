import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * A new story game in level 0 (packs/levels/story.txt): the way in, the hero's moves under the HUD,
 * the hint zone and the guard scene.
 */
public class StoryPlayIT {

    /** Job 1: main menu Story, Select level; with one level open the group and list screens pass on to loading. */
    @Test
    public void newGameGoesFromTheStoryMenuThroughLoadingIntoTheFirstLevel() throws Exception {
        Story s = Story.boot();
        Phone p = s.p;
        p.choose(1);
        p.awaitState("menuId", 1);
        assertEquals("Continue is greyed on a new game, the cursor is on Select level", 2, p.state("cursorIndex"));
        p.press(Phone.FIRE);
        p.awaitState("screenState", 15);
        assertEquals(0, p.state("selectedLevel"));
        assertEquals(0, p.state("levelGroup"));
        s.startPlay();
        assertEquals(0, p.state("loadedLevel"));
        assertEquals("the hero, the hint zone, the scene zone, two pickups, the guard and the exit", 7, p.state("activeCount"));
        assertEquals(100, p.hero("energy"));
        assertEquals(32, s.heroX());
    }

    /** Job 2: walk and run right, turn and walk left, jump, draw the sword; the HUD bars and the camera. */
    @Test
    public void heroWalksRunsJumpsAndAttacksUnderTheHudWhileTheCameraFollows() throws Exception {
        Story s = Story.boot().newGame();
        Phone p = s.p;
        p.await("health and power bars", () -> Story.pixel(60, 195) == 0xF50000 && Story.pixel(60, 198) == 0x008CBB, 3000);
        assertEquals(104, p.state("lastHealthBar"));
        assertEquals(104, p.state("lastEnergyBar"));
        assertEquals("three empty command slots", "[0, 0, 0]", Arrays.toString((int[]) p.get("GameCanvas", "lastIconStates")));
        assertEquals(0, s.actorState("cameraX"));

        boolean[] seen = new boolean[110];
        s.hold(Phone.RIGHT, "a run to x 96", () -> {
            seen[p.hero("animId")] = true;
            return s.heroX() >= 96;
        }, 5000);
        assertTrue("walk step", seen[5]);
        assertTrue("run", seen[7]);
        s.awaitStanding();
        int x = s.heroX();
        // the camera keeps a hero who faces right 58 px from the view's left edge (a pixel of easing aside)
        p.await("the camera follows", () -> Math.abs(s.actorState("cameraX") - (58 - x)) <= 1, 2000);

        seen[3] = false;
        seen[5] = false;
        s.hold(Phone.LEFT, "back to x 48", () -> {
            seen[p.hero("animId")] = true;
            return s.heroX() <= 48;
        }, 5000);
        assertTrue("turn", seen[3]);
        assertTrue("walk step", seen[5]);
        s.awaitStanding();
        assertEquals("facing left", 1, p.hero("flags") & 1);
        p.await("the camera follows back to the map's left edge", () -> Math.abs(s.actorState("cameraX")) <= 1, 2000);

        s.tapUntil(Phone.RIGHT, "a turn", () -> (p.hero("flags") & 1) == 0, 2000);
        s.awaitStanding();
        int from = s.heroX();
        s.tapUntil(Phone.UP, "a jump", () -> p.hero("animId") == 26, 2000);
        p.await("a jump in the air", () -> p.hero("posY") < 127 << 8, 1000);
        s.awaitStanding();
        assertEquals("a standing jump goes 48 px", from + 48, s.heroX());

        s.tapUntil(Phone.FIRE, "the sword drawn", () -> (p.hero("flags") & 0x80000) != 0, 2000);
        assertEquals("combat stance", 27, p.hero("mode"));
        assertEquals("slash", 69, p.hero("animId"));
        s.tapUntil(Story.ZERO, "the sword put away", () -> (p.hero("flags") & 0x80000) == 0, 2000);
        assertEquals(100, p.hero("energy"));
    }

    /** Job 5: the hint zone before the step shows its text while hints are on, and not once they are off. */
    @Test
    public void hintZoneShowsItsTextOnlyWhileHintsAreOn() throws Exception {
        Story s = Story.boot().newGame();
        Phone p = s.p;
        assertEquals(-1, p.state("alertId"));
        s.walkRightTo(80);
        p.awaitState("alertId", 0);
        assertEquals("Press 2 by a step\\nto climb onto it.", p.string(3, 0));
        p.await("the hint box", () -> Story.pixel(4, 150) == 0x2B210F, 2000);

        p.press(Phone.SOFT_RIGHT);
        p.awaitState("screenState", 17);
        p.choose(2);
        p.awaitState("menuId", 3);
        p.choose(2);
        p.awaitState("hintsOn", 0);
        assertEquals("turning hints off takes the hint down", -1, p.state("alertId"));
        p.press(Phone.SOFT_LEFT);
        p.awaitState("menuId", 5);
        p.choose(1);
        p.awaitState("screenState", 16);

        s.walkLeftTo(32);
        s.walkRightTo(96);
        Thread.sleep(300);
        assertEquals("no hint with hints off", -1, p.state("alertId"));
        assertNotEquals(0x2B210F, Story.pixel(4, 150));
    }

    /** Job 6: the zone past the step plays the guard scene in the letterbox with its caption; the skip key ends it. */
    @Test
    public void sceneZonePlaysTheGuardSceneWithLetterboxAndCaptionUntilSkipped() throws Exception {
        Story s = Story.boot().newGame().toTheScene();
        Phone p = s.p;

        p.awaitState("captionId", 1);
        assertEquals("A guard ahead!", p.string(3, 1));
        p.awaitState("scriptPhase", 0);
        p.await("the letterbox bars", () -> Story.pixel(88, 29) == 0xCC0000 && Story.pixel(88, 118) == 0xCC0000, 2000);
        Object[] slots = (Object[]) p.get("GameCanvas", "scriptActors");
        assertEquals("the guard in the scene", 288, Phone.field(slots[1], "posX") >> 8);

        assertTrue("the scene waits out its 40 frames", p.state("scriptWait") > 10);
        p.press(Phone.SOFT_RIGHT);
        p.awaitState("inScript", 0);
        assertTrue("the skip ended it before the wait ran out", p.state("scriptWait") > 0);
        assertEquals(-1, p.state("captionId"));
        assertEquals("the hero stands where the scene left him", 192, s.heroX());
        assertEquals("the scene zone is gone, only the exit zone is left", 1, s.count(Story.ZONE));
        assertEquals(16, p.state("screenState"));
    }
}
