import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The left soft key goes back from every submenu; the right soft key selects. */
public class SoftKeysIT {

    @Test
    public void leftSoftGoesBackFromEverySubmenuAndRightSoftSelects() throws Exception {
        Phone p = Phone.boot(Phone.EN);
        p.toMainMenu();
        // Each pair is a main menu item and the menuId it opens, for example item 5 opens menu 4.
        int[][] submenus = { { 1, 1 }, { 2, 2 }, { 3, 3 }, { 5, 4 }, { 7, 6 } };
        for (int[] item : submenus) {
            p.choose(item[0]);
            p.awaitState("menuId", item[1]);
            p.press(Phone.SOFT_LEFT);
            p.awaitState("menuId", 0);
            assertEquals("back on the item that opened it", item[0], p.state("cursorIndex"));
        }
        p.choose(3);
        p.awaitState("menuId", 3);
        // toMainMenu answered the music question with off, so musicOn turning to 1 shows the right
        // soft key selected in the options menu.
        p.press(Phone.SOFT_RIGHT);
        p.awaitState("musicOn", 1);
    }
}
