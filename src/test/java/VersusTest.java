/*
 * Widens maxFighterIndex to 4, then walks from the main menu to game mode 6 and sets
 * customTimeLimit with the up and down keys. Two fighters are then picked through menuSelection
 * and phase, and picking fighter 1 a second time leaves phase at 1. The round that starts holds
 * fighter ids 1 and 2. Its roundTimeout is 65000, which is the limit of 65 times 1000.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersusTest {
    @Test
    public void timedRoundWithBothFightersPickedAndNeverTheSame() throws Exception {
        Game.toMainMenu();
        Game.choose(0);
        Game.choose(1);
        Game.waitState(12, 3000);
        // Written as a byte, since the field is set directly on the canvas before entry 2 is
        // chosen.
        Game.set(Game.canvas, "maxFighterIndex", (byte) 4);
        Game.choose(2);
        Game.waitState(16, 3000);
        Game.choose(2);
        Game.waitState(24, 3000);
        assertEquals(6, GameCanvas.gameMode);
        // The expected values follow steps of 5: up to 65, up to 70, then down to 65.
        Game.press(Game.UP, Game.is("customTimeLimit", 65));
        Game.press(Game.UP, Game.is("customTimeLimit", 70));
        Game.press(Game.DOWN, Game.is("customTimeLimit", 65));
        assertEquals("60 to 180 in steps of 5", 65, Game.get(Game.canvas, "customTimeLimit"));
        Game.pressToLeave(Game.FIRE);
        Game.waitState(17, 3000);
        Game.choose(0);
        Game.waitState(13, 3000);
        Game.press(Game.DOWN, Game.is("menuSelection", 1));
        Game.press(Game.FIRE, Game.is("phase", 1));
        Game.waitFor("the first pick", 3000, () -> (Integer) Game.get(Game.canvas, "phase") == 1);
        assertEquals(1, GameCanvas.fighterIds[0]);
        Game.press(Game.FIRE);
        Thread.sleep(200);
        assertEquals("the same fighter again is undone", 1, Game.get(Game.canvas, "phase"));
        Game.press(Game.DOWN, Game.is("menuSelection", 2));
        Game.press(Game.FIRE, Game.is("phase", 2));
        Game.waitFight();
        assertEquals(1, GameCanvas.fighterIds[0]);
        assertEquals(2, GameCanvas.fighterIds[1]);
        assertEquals(65000, GameCanvas.roundTimeout);
    }
}
