import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Timed mode across runs: Continue after a restart, the maxStage limit with the story's ending and
 * the bonus after stage 15, and the best total in the best scores table. Helpers: TimedModeIT.
 */
public class TimedSaveIT {

    @Test
    public void continueResumesTheSavedStageAfterARestart() throws Exception {
        Phone p = TimedModeIT.newRun();
        // Shortcut: maxStage 15 stands for a finished story, so that stage 2 can be reached.
        p.set("GameCanvas", "maxStage", 15);
        TimedModeIT.enterStage(p);
        TimedModeIT.beatStage(p);
        TimedModeIT.awaitSummary(p);
        p.press(Phone.FIRE);
        p.await("stage 2 saved", () -> p.state("currentStage") == 2 && p.record()[6] == 2, 5000);
        int time = p.state("timeLeft"), score = p.state("totalScore");

        p.restart();
        p.toMainMenu();
        p.choose(2);
        p.awaitState("menuId", 2);
        assertEquals("Continue is selectable", 0, TimedModeIT.menuItem(p, 2, 1) & 0x10000);
        p.choose(1);
        p.awaitState("screenState", 14);
        TimedModeIT.enterStage(p);
        assertEquals(2, p.state("currentStage"));
        assertEquals(time, p.state("timeLeft"));
        assertEquals(score, p.state("totalScore"));
    }

    @Test
    public void runStopsAtMaxStageUntilTheEndingAndStage15GivesTheBonusPageOnce() throws Exception {
        Phone p = TimedModeIT.newRun();
        assertEquals(1, p.state("maxStage"));
        TimedModeIT.enterStage(p);
        TimedModeIT.beatStage(p);
        TimedModeIT.awaitSummary(p);
        p.press(Phone.FIRE);
        p.awaitState("screenState", 20);
        assertEquals(p.string(1, 69), p.get("GameCanvas", "messageText"));
        p.await("main menu", () -> p.state("screenState") == 6 && p.state("menuId") == 0, 10000);
        assertEquals("run reset", 1, p.state("currentStage"));

        // Shortcut for the ten story levels: the last one's summary returns to screen 22.
        p.set("GameCanvas", "screenState", 22);
        p.awaitState("screenState", 21);
        assertEquals(15, p.state("maxStage"));
        assertEquals(p.string(1, 70), p.get("GameCanvas", "messageText"));
        p.press(Phone.FIRE);
        p.awaitState("screenState", 10);
        p.press(Phone.SOFT_LEFT);
        p.awaitState("screenState", 6);

        for (int pass = 1; pass <= 2; pass++) {
            // Shortcut: stage 15 stands for stages 1-14 won.
            p.set("GameCanvas", "currentStage", 15);
            p.choose(2);
            p.awaitState("menuId", 2);
            p.choose(1);
            p.awaitState("screenState", 14);
            TimedModeIT.enterStage(p);
            TimedModeIT.beatStage(p);
            TimedModeIT.awaitSummary(p);
            p.press(Phone.FIRE);
            p.awaitState("subState", 3);
            p.press(Phone.FIRE);
            if (pass == 1) {
                p.awaitState("screenState", 8);
                assertEquals("skill page 15", 15, p.state("menuIndex"));
                assertEquals(15, p.state("menuMax"));
                assertEquals("unlocked and saved", 0x100, p.record()[5] << 8 & 0x100);
                p.press(Phone.SOFT_RIGHT);
            }
            // The second time no skill page waits for a key: straight back with message 75.
            p.await("main menu", () -> p.state("screenState") == 6 && p.state("menuId") == 0, 10000);
            if (pass == 2)
                assertEquals(p.string(1, 75), p.get("GameCanvas", "messageText"));
        }
    }

    @Test
    public void bestTotalShowsInTheBestScoresTable() throws Exception {
        Phone p = TimedModeIT.newRun();
        TimedModeIT.enterStage(p);
        TimedModeIT.beatStage(p);
        TimedModeIT.awaitSummary(p);
        int best = p.state("bestTotal");
        assertTrue(best > 0);

        p.restart();
        p.toMainMenu();
        p.choose(4);
        p.await("table drawn", () -> p.state("screenState") == 7 && p.state("frame") >= 2, 5000);
        assertEquals(best, p.state("bestTotal"));
        // The table's last row, drawn into scrollImage at y 30 + 22 per slot, is string 55 + best.
        String row = p.string(1, 55) + best;
        int y = 30 + 22 * p.state("slotCount");
        Image expected = Image.createImage(192, y + 30);
        Graphics g = expected.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 192, y + 30);
        Object font = p.get("GameCanvas", "font");
        java.lang.reflect.Method palette = font.getClass().getDeclaredMethod("setPalette", int.class);
        java.lang.reflect.Method text = font.getClass().getDeclaredMethod("drawText", Graphics.class, String.class, int.class, int.class, int.class);
        palette.setAccessible(true);
        text.setAccessible(true);
        palette.invoke(font, 0);
        text.invoke(font, g, row, 88, y, 17);
        assertEquals(row, band(expected, y), band((Image) p.get("GameCanvas", "scrollImage"), y));
    }

    /** Rows y .. y+15 of an image as text, one char per pixel: '#' lit, '.' dark. */
    private static String band(Image img, int y) {
        int[] rgb = new int[176 * 16];
        img.getRGB(rgb, 0, 176, 0, y, 176, 16);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rgb.length; i++) {
            sb.append((rgb[i] & 0xFFFFFF) > 0x202020 ? '#' : '.');
            if (i % 176 == 175)
                sb.append('\n');
        }
        return sb.toString();
    }
}
