import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the real Midlet in MicroEmulator's headless runtime, as a user's start does,
 * and presses keys through the canvas with the codes the game reads. Each test class runs in a
 * fresh JVM (see pom.xml), since the game thread never ends and its state is static; the record
 * store is a file under target/test-home, emptied at a JVM's first start.
 */
public class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameCanvas canvas;
    private static boolean started;

    /** Starts the MIDlet and waits for the intro text screen (-9). */
    static GameCanvas start() throws Exception {
        if (!started) {
            new File(System.getProperty("user.home"), ".microemulator/suite-null/dxsjf1.rs").delete();
            started = true;
        }
        GameCanvas.quitting = false;
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Midlet"});
        waitFor("the MIDlet", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof Midlet
                && get(MIDletBridge.getCurrentMIDlet(), "gameScreen") != canvas);
        canvas = (GameCanvas) get(MIDletBridge.getCurrentMIDlet(), "gameScreen");
        waitState(-9, 20000);
        return canvas;
    }

    /** Starts the MIDlet and goes through the intro, the sound question (No) and the title to the main menu. */
    static GameCanvas toMainMenu() throws Exception {
        start();
        return toMainMenu(1);
    }

    /** From the intro text to the main menu, answering the sound question with entry 0 (Yes) or 1 (No). */
    static GameCanvas toMainMenu(int soundAnswer) throws Exception {
        pressToLeave(SOFT_LEFT);
        waitState(-7, 5000);
        choose(soundAnswer);
        waitState(-3, 5000);
        pressToLeave(FIRE);
        waitState(0, 5000);
        return canvas;
    }

    /** From the main menu into the first fight of a new story run on the easy level. */
    static void storyFight() throws Exception {
        choose(0);
        if (GameCanvas.gameState == 20) {
            choose(1);
        }
        waitState(12, 3000);
        choose(0);
        waitState(17, 3000);
        choose(0);
        waitState(7, 3000);
        pressToLeave(FIRE);
        waitState(8, 3000);
        pressToLeave(FIRE);
        waitState(18, 3000);
        pressToLeave(FIRE);
        waitFight();
    }

    /** From the play menu (unlocked) into a survival fight with the first fighter. */
    static void survivalFight() throws Exception {
        choose(1);
        waitState(17, 3000);
        choose(0);
        waitState(13, 3000);
        pressToLeave(FIRE);
        waitFight();
    }

    /** From a fight through the pause menu's quit and its confirmation back to the main menu. */
    static void quitFight() throws Exception {
        pressToLeave(SOFT_RIGHT);
        waitState(32, 3000);
        choose(2);
        waitState(36, 3000);
        choose(0);
        waitState(0, 3000);
    }

    /** Waits for the first fight frame after the loading and the round intro. */
    static void waitFight() throws Exception {
        waitFor("the fight", 30000, () -> GameCanvas.roundTimeout != 0 && GameCanvas.gameState == 30);
    }

    /** With the enemy still and one hit from a knockout, walks at it and punches until the round ends. */
    static void winRound() throws Exception {
        set(canvas, "aiPaused", true);
        GameCanvas.fighterData[1][7] = 1;
        for (int i = 0; i < 60 && GameCanvas.gameState == 30; i++) {
            press(GameCanvas.fighterData[0][0] < GameCanvas.fighterData[1][0] ? '6' : '4');
            press('5');
        }
        set(canvas, "aiPaused", false);
    }

    /** Leaves the enemy to knock the player out from one health point. */
    static void loseRound() throws Exception {
        set(canvas, "aiPaused", false);
        waitFor("the enemy's knockout", 60000, () -> {
            if (GameCanvas.fighterData[0][7] > 1) {
                GameCanvas.fighterData[0][7] = 1;
            }
            return GameCanvas.gameState != 30;
        });
    }

    /** Loses the round that ends a survival run, then passes its final result and score screens. */
    static void loseRun() throws Exception {
        loseRound();
        waitState(37, 30000);
        pressToLeave(FIRE);
        waitState(26, 5000);
        pressToLeave(FIRE);
    }

    /** With the enemy still, walks the player at it for the given time, and again while the player neither moved nor touches it. */
    static void walkToEnemy(long millis) throws Exception {
        int x = GameCanvas.fighterData[0][0];
        hold(GameCanvas.fighterData[1][0] > x ? '6' : '4', millis, () -> GameCanvas.fighterData[0][0] != x
                || (Boolean) call(canvas, "inContact", x, 0, GameCanvas.fighterData[1][0], 0));
    }

    /** A key press and release, each held long enough for a game frame to read it. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 90);
    }

    /** Holds a key down for the given time. */
    static void hold(int keyCode, long millis) throws Exception {
        hold(keyCode, millis, () -> true);
        Thread.sleep(60);
    }

    /**
     * A press the game does not take, one that lands between a frame's key reads and its clearKeys, is
     * pressed again, as a player would: the key is held for the given time and until its effect shows,
     * and pressed anew while the effect has not come a second later, four presses at most. After that the
     * test's own wait or assertion fails as it would have.
     */
    static void hold(int keyCode, long millis, Condition effect) throws Exception {
        boolean seen = false;
        for (int i = 0; i < 4 && !seen; i++) {
            canvas.keyPressed(keyCode);
            for (long start = System.currentTimeMillis(), now = start; now - start < millis || !seen && now - start < 1000;
                    now = System.currentTimeMillis()) {
                seen |= effect.holds();
                Thread.sleep(20);
            }
            canvas.keyReleased(keyCode);
        }
    }

    /** Presses a key until its effect shows. */
    static void press(int keyCode, Condition effect) throws Exception {
        hold(keyCode, 0, effect);
    }

    /** Presses a key until the screen it is pressed on changes. */
    static void pressToLeave(int keyCode) throws Exception {
        int state = GameCanvas.gameState;
        press(keyCode, () -> GameCanvas.gameState != state);
    }

    /** Moves the menu selection of the current screen to entry and selects it with FIRE, which leaves the screen. */
    static void choose(int entry) throws Exception {
        int state = GameCanvas.gameState;
        choose(entry, () -> GameCanvas.gameState != state);
    }

    /** Moves the menu selection of the current screen to entry and selects it with FIRE until the effect shows. */
    static void choose(int entry, Condition effect) throws Exception {
        Thread.sleep(100);
        for (int i = 0; i < 10 && (Integer) get(canvas, "menuSelection") != entry; i++) {
            press(DOWN);
        }
        press(FIRE, effect);
    }

    /** The effect that a field of the canvas holds the value. */
    static Condition is(String name, Object value) {
        return () -> value.equals(get(canvas, name));
    }

    static void waitState(int state, long millis) throws Exception {
        waitFor("gameState " + state, millis, () -> GameCanvas.gameState == state);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (gameState " + GameCanvas.gameState + ", fighters "
                        + java.util.Arrays.toString(GameCanvas.fighterData[0]) + java.util.Arrays.toString(GameCanvas.fighterData[1]) + ")");
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
