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
        press(SOFT_LEFT);
        waitState(-7, 5000);
        choose(soundAnswer);
        waitState(-3, 5000);
        press(FIRE);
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
        press(FIRE);
        waitState(8, 3000);
        press(FIRE);
        waitState(18, 3000);
        press(FIRE);
        waitFight();
    }

    /** From the play menu (unlocked) into a survival fight with the first fighter. */
    static void survivalFight() throws Exception {
        choose(1);
        waitState(17, 3000);
        choose(0);
        waitState(13, 3000);
        press(FIRE);
        waitFight();
    }

    /** From a fight through the pause menu's quit and its confirmation back to the main menu. */
    static void quitFight() throws Exception {
        press(SOFT_RIGHT);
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
        press(FIRE);
        waitState(26, 5000);
        press(FIRE);
    }

    /** A key press and release, each held long enough for a game frame to read it. */
    static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 90);
    }

    /** Holds a key down for the given time. */
    static void hold(int keyCode, long millis) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
        Thread.sleep(60);
    }

    /** Moves the menu selection of the current screen to entry and selects it with FIRE. */
    static void choose(int entry) throws Exception {
        Thread.sleep(100);
        for (int i = 0; i < 10 && (Integer) get(canvas, "menuSelection") != entry; i++) {
            press(DOWN);
        }
        press(FIRE);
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
