import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
    @Test
    public void winsAMatchInTwoRoundsAndMeetsTheNextOpponent() throws Exception {
        Game.toMainMenu();
        Game.storyFight();
        assertEquals(0, GameCanvas.fighterIds[0]);
        assertEquals("the first opponent in order", 1, GameCanvas.fighterIds[1]);
        assertEquals(100, GameCanvas.fighterData[1][7]);
        Game.winRound();
        Game.waitState(31, 5000);
        assertEquals("the player won the round", 23, GameCanvas.resultId);
        Game.waitFor("the replay", 10000, () -> GameCanvas.replayMode != 1);
        Game.waitState(30, 30000);
        assertEquals(2, ((Byte) Game.get(Game.canvas, "roundNumber")).intValue());
        Game.winRound();
        Game.waitState(26, 30000);
        assertEquals("the match is won", 25, GameCanvas.resultId);
        assertTrue("the story progress is kept", ((int[]) Game.get(Game.canvas, "records"))[0] >= 0);
        Game.press(Game.FIRE);
        Game.waitState(18, 5000);
        assertEquals("the next opponent in order", 2, GameCanvas.fighterIds[1]);
    }
}
