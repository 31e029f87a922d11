/*
 * Opens help from main-menu entry 5 and then entry 1 to reach the moves pages at page 0. The test
 * skips that page's scene and checks that the skill mask is unchanged, then pages left past 0 to
 * wrap to page 6. Help entry 2 then opens at page 7, and paging right to page 8 turns pageReadable
 * from 1 to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Help: the moves pages with their scenes, and the skill pages, locked until earned. */
public class HelpIT {

    @Test
    public void movesPagesPageWithTheirScenesAndLockedSkillsShowTheLockedText() throws Exception {
        Phone p = Phone.boot(Phone.EN);
        p.toMainMenu();
        // The last story level played was level 2, whose scene segment 0 finishes the stage when skipped.
        p.set("GameCanvas", "selectedLevel", 1);
        p.choose(5);
        p.awaitState("menuId", 4);
        p.choose(1);
        p.awaitState("screenState", 8);
        assertEquals(0, p.state("menuIndex"));
        // skillMask is read only once the hero fills slot 0 of scriptActors, so the skip below is
        // compared against the mask held while the scene runs.
        p.await("the hero in the scene", () -> ((Object[]) p.get("GameCanvas", "scriptActors"))[0] != null, 3000);
        Object skills = p.get("Actor", "skillMask");
        // Soft-right skips the scene, and the wait on inScript reaching 0 makes sure the skip has
        // finished before the page state is checked.
        p.press(Phone.SOFT_RIGHT);
        p.awaitState("inScript", 0);
        assertEquals("skipping the page's scene stays on the page", 8, p.state("screenState"));
        assertEquals(0, p.state("menuIndex"));
        assertEquals("no stage finished, no skill given", skills, p.get("Actor", "skillMask"));
        p.press(Phone.RIGHT);
        assertEquals(1, p.state("menuIndex"));
        p.press(Phone.LEFT);
        p.press(Phone.LEFT);
        // From page 1, the two lefts pass page 0 and wrap round, so the moves pages run from 0 to
        // 6.
        assertEquals("paging wraps to the last moves page", 6, p.state("menuIndex"));
        p.press(Phone.SOFT_LEFT);
        p.awaitState("screenState", 6);

        p.choose(2);
        p.awaitState("screenState", 8);
        assertEquals(7, p.state("menuIndex"));
        p.awaitState("pageReadable", 1);
        p.press(Phone.RIGHT);
        p.awaitState("menuIndex", 8);
        p.awaitState("pageReadable", 0);
        assertNotNull(p.string(1, 106));
    }
}
