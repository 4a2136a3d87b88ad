/*
 * Walks the options menu: turns sound on, resets the survival high scores after setting a test
 * value of 99, and redefines keys. It checks that a key already in use is refused with message
 * 120, and that Reset brings back the defaults before the controls list shows them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class OptionsTest {
    /**
     * The twelve key codes in slot order; slot 0, '2', is shown as "2/up".
     */
    static final short[] DEFAULT_KEYS = {'2', '4', '6', '8', '5', '7', '9', '0', '1', '3', '*', '#'};

    @Test
    public void soundScoreResetAndKeyRedefinition() throws Exception {
        Game.toMainMenu();
        Game.choose(3);
        Game.waitState(4, 3000);
        Game.choose(0, () -> GameCanvas.soundSetting == 1);
        Game.waitFor("sound on", 3000, () -> GameCanvas.soundSetting == 1);
        GameCanvas.highScores[1][0] = 99;
        Game.choose(1);
        Game.waitState(23, 3000);
        Game.choose(1);
        Game.waitState(14, 3000);
        Game.choose(0);
        Game.waitState(3, 3000);
        assertEquals("the survival table is reset", 6, GameCanvas.highScores[1][0]);
        assertEquals(1, GameCanvas.cursor);
        Game.pressToLeave(Game.SOFT_RIGHT);
        Game.waitState(0, 3000);
        Game.choose(3);
        Game.waitState(4, 3000);
        Game.choose(2);
        Game.waitState(19, 3000);
        short[] keys = (short[]) Game.get(GameCanvas.class, "keyCodes");
        Game.press('5', () -> keys[0] == '5');
        assertEquals('5', keys[0]);
        Game.press(Game.DOWN, Game.is("cursor", 1));
        // Slot 0 now holds '5', so giving '5' to slot 1 is refused and slot 1 keeps its default
        // '4'.
        Game.press('5', Game.is("messageId", 120));
        assertEquals("a key in use is refused", '4', keys[1]);
        assertEquals(120, Game.get(Game.canvas, "messageId"));
        Game.press(Game.SOFT_RIGHT, () -> Arrays.equals(DEFAULT_KEYS, (short[]) Game.get(GameCanvas.class, "keyCodes")));
        assertArrayEquals("Reset restores the defaults", DEFAULT_KEYS, (short[]) Game.get(GameCanvas.class, "keyCodes"));
        // Steps the cursor through slots 1 to 11, the last of the twelve, before SOFT_LEFT leaves
        // to the controls list (2).
        for (int i = 1; i <= 11; i++) {
            Game.press(Game.DOWN, Game.is("cursor", i));
        }
        Game.pressToLeave(Game.SOFT_LEFT);
        Game.waitState(2, 3000);
        assertEquals("the controls list shows the keys in force", "2/up", Game.canvas.getKeyName(0));
    }
}
