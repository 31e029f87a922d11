import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.Arrays;

import org.junit.Test;

/** Job 12: the skills that finished levels grant, at work in level 0. */
public class StorySkillsIT {

    /**
     * Shortcut: Actor.skillMask is set to 0x3F at the main menu, the bits that levels 0..4 grant
     * (2 << level), instead of playing five levels. The power pickup arms the boost (# toggles it,
     * skill 0x20; switched on here with F3, README's PC key for #, through the emulator window's
     * key handler): it drains power and draws sparks round the hero. Then three slashes make the
     * triple strike (skill 4), shown as three command icons, and it ends in the finisher.
     */
    @Test
    public void boostDrainsPowerWithSparksAndTheTripleStrikeShowsItsCommandIcons() throws Exception {
        Story s = Story.boot();
        Phone p = s.p;
        p.set("Actor", "skillMask", 0x3F);
        s.newGame().toTheGuard();
        s.walkRightTo(224);
        assertEquals(1, s.actorState("chargeReady"));
        assertEquals(0, p.state("sparkInit"));

        p.pressPcKey(KeyEvent.VK_F3);
        p.await("the boost", () -> s.actorState("boosted") == 1, 2000);
        p.await("power drains", () -> p.heroPower() <= 80, 3000);
        p.awaitState("sparkInit", 1);
        assertEquals("the boost icon in the HUD", 1, p.state("lastShield"));
        Object guard = s.actor(Story.ENEMY);
        assertEquals("the guard stands frozen", 1, Phone.field(guard, "mode"));
        s.tapUntil(Story.HASH, "the boost off", () -> s.actorState("boosted") == 0, 2000);
        int power = p.heroPower();
        assertTrue(power < 80);
        p.await("power comes back", () -> p.heroPower() > power, 2000);

        s.tapUntil(Phone.FIRE, "the sword drawn", () -> (p.hero("flags") & 0x80000) != 0, 2000);
        p.await("the stance", () -> p.hero("animId") == 107, 2000);
        s.tapUntil(Phone.RIGHT, "a step towards the guard", () -> s.heroX() >= 240, 3000);
        p.await("the guard strikes", () -> Phone.field(guard, "animId") == 91, 5000);
        p.await("both back in their stance", () -> Phone.field(guard, "animId") == 107 && p.hero("animId") == 107, 3000);
        assertEquals(40, Phone.field(guard, "energy"));

        s.tapUntil(Phone.FIRE, "slash", () -> s.actorState("cmdIndex") == 1, 2000);
        p.await("the slash", () -> p.hero("animId") == 69, 2000);
        s.tapUntil(Phone.FIRE, "heavy slash", () -> s.actorState("cmdIndex") == 2, 2000);
        p.await("the heavy slash", () -> p.hero("animId") == 72, 2000);
        s.tapUntil(Phone.FIRE, "finisher", () -> s.actorState("cmdIndex") == 3, 2000);
        assertEquals("[5, 5, 5, 0]", Arrays.toString((int[]) p.get("Actor", "inputHistory")));
        p.await("three command icons", () -> Arrays.toString((int[]) p.get("GameCanvas", "lastIconStates")).equals("[5, 5, 5]"), 2000);
        p.await("the finisher", () -> p.hero("animId") == 79, 2000);
        assertEquals("a combo for the summary", 1, p.state("bonusB"));
        assertEquals("Finisher!", p.string(1, p.state("hintId")));
        p.await("the guard's end", () -> s.actor(Story.ENEMY) == null, 5000);
    }
}
