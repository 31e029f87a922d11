import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The exit zone of a story level: the stage pages, the summary and what is saved; and the end of the story. */
public class StoryLevelEndIT {

    /**
     * Job 7: level 0 played to its exit. The four stage pages, then the summary with its score,
     * grade and new record; level 1 opens, skill 2 and its help page (page 8, shown once: unlockBits)
     * are saved with the best score, and the next key loads level 1.
     */
    @Test
    public void exitShowsPagesAndSummaryThenSavesTheSkillAndBestScoreAndOpensLevelOne() throws Exception {
        Story s = Story.boot().newGame().toTheGuard();
        Phone p = s.p;
        Object guard = s.actor(Story.ENEMY);
        s.hold(Phone.RIGHT, "the guard's attack", () -> Phone.field(guard, "mode") == 3, 8000);
        s.tapUntil(Phone.FIRE, "the guard's death", () -> s.actor(Story.ENEMY) == null, 15000);
        s.tapUntil(Story.ZERO, "the sword put away", () -> (p.hero("flags") & 0x80000) == 0, 3000);
        s.hold(Phone.RIGHT, "the exit", () -> p.state("screenState") != 16, 8000);

        p.awaitState("screenState", 18);
        byte[] saved = p.record();
        assertEquals("skill 2 of level 0 is saved at the exit", 3, Phone.recordInt(saved, 2, 2));
        p.awaitState("tierIndex", 0);
        for (int page = 0; page < 4; page++) {
            assertEquals(18, p.state("screenState"));
            assertEquals(page, p.state("tierPage"));
            p.press(Phone.FIRE);
        }
        p.awaitState("screenState", 19);
        p.await("the summary drawn", () -> p.state("frame") > 1, 3000);
        int score = p.state("score");
        assertEquals(1000 + 50 * 1 + 100 * p.state("bonusB") - p.state("elapsedTicks") / 10, score);
        assertEquals("one foe", 1, p.state("bonusA"));
        assertTrue("above silver: the grade reads " + p.string(1, 110), score >= 610);
        assertEquals("a new record", 1, p.state("newBest"));
        assertEquals(score, ((int[]) p.get("GameCanvas", "bestScores"))[0]);
        assertEquals(score, Phone.recordInt(p.record(), 23, 4));
        assertEquals("level 1 is open", 2, p.state("unlockedLevels"));

        p.press(Phone.FIRE);
        p.awaitState("screenState", 8);
        assertEquals("the help page of the new skill alone", 8, p.state("menuMin"));
        assertEquals(8, p.state("menuMax"));
        assertEquals("readable: the skill is held", 1, p.state("pageReadable"));
        saved = p.record();
        assertEquals("page 8 is marked as shown", 2, Phone.recordInt(saved, 4, 2) & 2);
        assertEquals("level 1 is saved as open", 2, saved[21]);

        p.press(Phone.SOFT_RIGHT);
        p.awaitState("screenState", 15);
        assertEquals(1, p.state("selectedLevel"));
        s.startPlay();
        assertEquals(1, p.state("loadedLevel"));
        assertEquals("level 1 is saved as the level in play", 1, p.record()[22]);
    }

    /**
     * Job 11: finishing level 9 shows the ending message, then the Time Trial message, then the
     * credits. Shortcut: the save of a player who has finished levels 0..8 (unlockedLevels 10,
     * selectedLevel 9, skillMask 0xFF) is set at the main menu instead of playing nine levels. With
     * the boost (#, skill 0x20 of level 4, armed by the power pickup) the hero runs past the frozen
     * guard to the exit.
     */
    @Test
    public void finishingLevelNineShowsTheEndingMessageThenTheCredits() throws Exception {
        Story s = Story.boot();
        Phone p = s.p;
        p.set("GameCanvas", "unlockedLevels", 10);
        p.set("GameCanvas", "selectedLevel", 9);
        p.set("Actor", "skillMask", 0xFF);
        p.choose(1);
        p.awaitState("menuId", 1);
        p.choose(2);
        p.awaitState("screenState", 11);
        p.await("the last chapter", () -> p.state("levelGroup") == 3, 3000);
        p.press(Phone.FIRE);
        p.awaitState("screenState", 15);
        assertEquals(9, p.state("selectedLevel"));
        s.startPlay();
        assertEquals(9, p.state("loadedLevel"));

        s.toTheGuard();
        s.walkRightTo(224);
        assertEquals("the power pickup arms the boost", 1, s.actorState("chargeReady"));
        s.tapUntil(Story.HASH, "the boost", () -> s.actorState("boosted") == 1, 2000);
        s.hold(Phone.RIGHT, "past the guard", () -> s.heroX() >= 352, 5000);
        assertEquals("the frozen guard", 40, Phone.field(s.actor(Story.ENEMY), "energy"));
        s.tapUntil(Story.HASH, "the boost's end", () -> s.actorState("boosted") == 0 || p.state("screenState") != 16, 3000);

        p.awaitState("screenState", 18);
        p.awaitState("tierIndex", 6);
        assertEquals("three closing pages", 3, ((int[]) p.get("GameCanvas", "tierPageCounts"))[6]);
        for (int page = 0; page < 3; page++)
            p.press(Phone.FIRE);
        p.awaitState("screenState", 19);
        p.press(Phone.FIRE);
        p.awaitState("screenState", 21);
        assertEquals("Congratulations!\\nThe kingdom is free!", p.get("GameCanvas", "messageText"));
        p.press(Phone.FIRE);
        p.awaitState("maxStage", 15);
        assertEquals("then the Time Trial news", p.string(1, 70), p.get("GameCanvas", "messageText"));
        p.press(Phone.FIRE);
        p.awaitState("screenState", 10);
        p.await("the credits roll", () -> p.state("scrollPos") > 20, 5000);
        assertEquals("back to the main menu below", 0, p.state("menuId"));
    }
}
