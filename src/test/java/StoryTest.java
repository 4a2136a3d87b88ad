/*
 * Plays a story run with the enemy frozen and one hit from a knockout: the first match against
 * opponent 1, then a jump to the last opponent, whose win unlocks every fighter. The final score
 * must equal the sum of the bonuses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
    /**
     * Wins two rounds in a row, waiting after the first for its result (23), the end of the replay
     * and the start of round 2.
     */
    static void winMatch() throws Exception {
        Game.winRound();
        Game.waitState(31, 5000);
        assertEquals("the player won the round", 23, GameCanvas.resultId);
        Game.waitFor("the replay", 10000, () -> GameCanvas.replayMode != 1);
        Game.waitState(30, 30000);
        assertEquals(2, ((Byte) Game.get(Game.canvas, "roundNumber")).intValue());
        Game.winRound();
    }

    @Test
    public void opponentsInOrderThenTheLastWinUnlocksAll() throws Exception {
        Game.toMainMenu();
        Game.storyFight();
        assertEquals(0, GameCanvas.fighterIds[0]);
        assertEquals("the first opponent in order", 1, GameCanvas.fighterIds[1]);
        winMatch();
        Game.waitState(26, 30000);
        assertEquals("the match is won", 25, GameCanvas.resultId);
        assertTrue("the story progress is kept", ((int[]) Game.get(Game.canvas, "records"))[0] >= 0);
        Game.pressToLeave(Game.FIRE);
        Game.waitState(18, 5000);
        assertEquals("the next opponent in order", 2, GameCanvas.fighterIds[1]);

        Game.pressToLeave(Game.FIRE);
        Game.waitFight();
        // Skips to the last opponent, so winning this second match ends the story.
        Game.set(Game.canvas, "opponentIndex", (byte) 3);
        winMatch();
        Game.waitState(37, 30000);
        assertEquals("every fighter is unlocked", 4, ((Byte) Game.get(Game.canvas, "maxFighterIndex")).intValue());
        Game.pressToLeave(Game.FIRE);
        Game.waitState(26, 5000);
        // With matchesWon at 2, that term alone is 2000; health and time bonuses count 10 each and
        // a perfect round counts 500.
        int bonus = (Integer) Game.get(Game.canvas, "totalHealthBonus") * 10 + (Integer) Game.get(Game.canvas, "totalTimeBonus") * 10
                + (Integer) Game.get(Game.canvas, "perfectRounds") * 500 + (Integer) Game.get(Game.canvas, "matchesWon") * 1000;
        assertEquals("the run's score is its bonuses, counted once", bonus, Game.get(Game.canvas, "score"));
        assertEquals(2, Game.get(Game.canvas, "matchesWon"));
    }
}
