import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Helpers for the story-level tests: a phone with a new game started, keys held until the game
 * shows a condition, and the fields of the hero and the other actors read through the MIDlet's
 * class loader. The x values in the tests refer to the layout of packs/levels/story.txt: the hero
 * starts at x 32 on the lower floor (top y 128), the step up to the upper floor (top y 112) is at x
 * 128, hint zone x 80..111, scene zone x 176..207, power pickup x 224, guard x 288, health pickup x
 * 320, exit zone x 352..383.
 */
final class Story {

    /** Key codes of '#' (boost) and '0' (put the sword away). */
    static final int HASH = 35, ZERO = 48;
    /** Actor kinds: the guard, a pickup, a trigger zone (scene or exit). */
    static final int ENEMY = 458754, PICKUP = 15, ZONE = 524304;

    final Phone p;

    private Story(Phone p) {
        this.p = p;
    }

    static Story boot() throws Exception {
        Story s = new Story(Phone.boot(Phone.EN));
        s.p.toMainMenu();
        return s;
    }

    /**
     * Main menu, Story, Select level: with one level open the group and list screens (11, 12) pass
     * straight on to loading (15), and a key starts play.
     */
    Story newGame() throws Exception {
        p.choose(1);
        p.awaitState("menuId", 1);
        p.press(Phone.FIRE);
        p.awaitState("screenState", 15);
        startPlay();
        return this;
    }

    /** From the start of a story level up the step (key 2 / up in front of it) to the guard scene. */
    Story toTheScene() throws Exception {
        walkRightTo(112);
        tapUntil(Phone.UP, "the climb onto the step", () -> p.hero("animId") == 37, 2000);
        p.await("on the step", () -> heroX() >= 128 && p.hero("mode") == 1, 3000);
        hold(Phone.RIGHT, "the scene", () -> p.state("inScript") == 1, 5000);
        return this;
    }

    /** From the start of a story level to the guard: up the step, and through the guard scene (skipped). */
    Story toTheGuard() throws Exception {
        toTheScene();
        p.await("the scene's hero", () -> ((Object[]) p.get("GameCanvas", "scriptActors"))[0] != null, 3000);
        p.press(Phone.SOFT_RIGHT);
        p.awaitState("inScript", 0);
        return this;
    }

    /** On the loading screen (15): waits for the prompt and presses a key to play. */
    void startPlay() throws Exception {
        p.await("loading done", () -> p.state("frame") > 8, 15000);
        p.press(Phone.FIRE);
        p.awaitState("screenState", 16);
        p.awaitInput();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Holds a key down until the condition holds (or fails after millis), then lets it go. */
    void hold(int key, String what, Callable<Boolean> until, long millis) throws Exception {
        p.awaitInput();
        display().keyPressed(key);
        try {
            p.await(what, until, millis);
        } finally {
            display().keyReleased(key);
        }
        Thread.sleep(100);
    }

    /**
     * Taps a key (pressed for about a frame and a half) until the game shows the condition. A tap
     * that lands while the hero cannot act, for example while a hurt animation plays, is dropped
     * by the game, so it is tapped again.
     */
    void tapUntil(int key, String what, Callable<Boolean> until, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!until.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out tapping for " + what);
            p.awaitInput();
            display().keyPressed(key);
            Thread.sleep(100);
            display().keyReleased(key);
            for (int i = 0; i < 8 && !until.call(); i++)
                Thread.sleep(20);
        }
    }

    /** Walks or runs right until the hero's x reaches x px, then waits for him to stand. */
    void walkRightTo(int x) throws Exception {
        hold(Phone.RIGHT, "hero at x " + x, () -> heroX() >= x, 15000);
        awaitStanding();
    }

    void walkLeftTo(int x) throws Exception {
        hold(Phone.LEFT, "hero at x " + x, () -> heroX() <= x, 15000);
        awaitStanding();
    }

    void awaitStanding() throws Exception {
        p.await("the hero stands", () -> p.hero("mode") == 1 && (p.hero("animId") == 0 || p.hero("animId") == 2), 5000);
    }

    int heroX() throws Exception {
        return p.hero("posX") >> 8;
    }

    /** The first active actor of that kind, or null. */
    Object actor(int kind) throws Exception {
        Object[] list = (Object[]) p.get("GameCanvas", "activeObjs");
        int n = p.state("activeCount");
        for (int i = 0; i < n; i++)
            if (Phone.field(list[i], "kind") == kind)
                return list[i];
        return null;
    }

    int count(int kind) throws Exception {
        Object[] list = (Object[]) p.get("GameCanvas", "activeObjs");
        int n = p.state("activeCount"), c = 0;
        for (int i = 0; i < n; i++)
            if (Phone.field(list[i], "kind") == kind)
                c++;
        return c;
    }

    int actorState(String field) throws Exception {
        Object v = p.get("Actor", field);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** The colour (0xRRGGBB) of a pixel on the phone's screen as the game last painted it. */
    static int pixel(int x, int y) throws Exception {
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        return screen.getRGB(x, y) & 0xFFFFFF;
    }

    /** Calls a method of the MIDlet the way the phone does (pauseApp, startApp). */
    void midlet(String method) throws Exception {
        Method m = p.midlet.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(p.midlet);
    }
}
