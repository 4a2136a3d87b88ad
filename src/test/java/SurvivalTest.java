/*
 * Checks that survival is refused with message 121 until maxFighterIndex is 4. It then checks that
 * a won round counts one beaten opponent and brings a new one that differs from the player's
 * fighter, and that losing the run keeps that count as the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SurvivalTest {
    @Test
    public void lockedUntilTheStoryIsWonThenCountsTheOpponentsBeaten() throws Exception {
        Game.toMainMenu();
        Game.choose(0);
        Game.choose(1);
        Game.waitState(12, 3000);
        Game.choose(1, Game.is("messageId", 121));
        Thread.sleep(200);
        assertEquals("locked", 12, GameCanvas.gameState);
        assertEquals(121, Game.get(Game.canvas, "messageId"));
        // The message must time out before the unlock and the next menu choices.
        Game.waitFor("the message to end", 5000, () -> (Byte) Game.get(Game.canvas, "messageTimer") == 0);
        Game.set(Game.canvas, "maxFighterIndex", (byte) 4);
        Game.survivalFight();
        byte first = GameCanvas.fighterIds[1];
        Game.winRound();
        Game.waitState(33, 30000);
        assertEquals("one opponent beaten", 1, Game.get(Game.canvas, "score"));
        assertNotEquals("a new opponent", first, GameCanvas.fighterIds[1]);
        assertNotEquals(GameCanvas.fighterIds[0], GameCanvas.fighterIds[1]);
        Game.waitState(30, 20000);
        Game.loseRun();
        Game.waitState(0, 5000);
        assertEquals("the run ends with its count", 1, Game.get(Game.canvas, "score"));
    }
}
