/*
 * Changes the sound setting, two key slots, the unlock level and the top story score, leaves a
 * story fight through quit so a run is in progress, and closes the MIDlet from the quit menu. A
 * second start in the same JVM keeps the record store file, so each value must come back, and
 * Continue must resume the run against the first opponent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class QuitTest {
    @Test
    public void quitWritesTheRecordStoreAndARestartReadsIt() throws Exception {
        Game.toMainMenu();
        Game.choose(3);
        Game.waitState(4, 3000);
        Game.choose(0, () -> GameCanvas.soundSetting == 1);
        Game.choose(2);
        Game.waitState(19, 3000);
        short[] setKeys = (short[]) Game.get(GameCanvas.class, "keyCodes");
        // Swaps the first two slots' defaults: slot 0 takes '4', then slot 1 takes '2'.
        Game.press('4', () -> setKeys[0] == '4');
        Game.press(Game.DOWN, Game.is("cursor", 1));
        Game.press('2', () -> setKeys[1] == '2');
        for (int i = 2; i <= 11; i++) {
            Game.press(Game.DOWN, Game.is("cursor", i));
        }
        Game.pressToLeave(Game.SOFT_LEFT);
        Game.waitState(2, 3000);
        Game.pressToLeave(Game.SOFT_RIGHT);
        Game.waitState(0, 3000);
        Game.storyFight();
        Game.quitFight();
        Game.set(Game.canvas, "maxFighterIndex", (byte) 4);
        GameCanvas.highScores[0][0] = 12345;
        Game.choose(5);
        Game.waitState(6, 3000);
        Game.choose(0, () -> !(MIDletBridge.getCurrentMIDlet() instanceof Midlet));
        Game.waitFor("the MIDlet to close", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof Midlet));

        // Zeroed before the restart, so the check after it can only pass if the saved setting was
        // read back.
        GameCanvas.soundSetting = 0;
        Game.start();
        assertEquals("the saved sound setting", 1, GameCanvas.soundSetting);
        Game.toMainMenu(0);
        short[] keys = (short[]) Game.get(GameCanvas.class, "keyCodes");
        assertEquals('4', keys[0]);
        assertEquals('2', keys[1]);
        assertEquals(12345, GameCanvas.highScores[0][0]);
        assertEquals(4, ((Byte) Game.get(Game.canvas, "maxFighterIndex")).intValue());
        Game.choose(0);
        Game.waitState(12, 3000);
        assertTrue("a story run in progress", ((int[]) Game.get(Game.canvas, "records"))[0] >= 0);
        Game.choose(0);
        Game.waitFight();
        assertEquals("Continue resumes it", 1, GameCanvas.fighterIds[1]);
    }
}
