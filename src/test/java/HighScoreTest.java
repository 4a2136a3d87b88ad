/*
 * Switches the high score screen between the story table (cursor 0) and the survival table (cursor
 * 1). It then loses a survival run with a forced score of 7, enters a name letter by letter, and
 * checks that the record takes first place in the survival table.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTest {
    @Test
    public void tablesSwitchAndARecordRunAsksForAName() throws Exception {
        Game.toMainMenu();
        Game.choose(2);
        Game.waitState(3, 3000);
        Game.press(Game.RIGHT, Game.is("cursor", 1));
        assertEquals("the survival table", 1, GameCanvas.cursor);
        Game.press(Game.LEFT, Game.is("cursor", 0));
        assertEquals("the story table", 0, GameCanvas.cursor);
        Game.pressToLeave(Game.SOFT_RIGHT);
        Game.waitState(0, 3000);
        // Setting maxFighterIndex to 4 unlocks survival, which is otherwise refused.
        Game.set(Game.canvas, "maxFighterIndex", (byte) 4);
        Game.choose(0);
        Game.choose(1);
        Game.waitState(12, 3000);
        Game.survivalFight();
        Game.set(Game.canvas, "score", 7);
        Game.loseRun();
        Game.waitState(15, 5000);
        // FIRE appends the selected letter and RIGHT moves the selection, so entries 0, 1 and 2
        // spell ABC.
        Game.press(Game.FIRE, Game.is("inputText", "A"));
        Game.press(Game.RIGHT, Game.is("menuSelection", 1));
        Game.press(Game.FIRE, Game.is("inputText", "AB"));
        Game.press(Game.RIGHT, Game.is("menuSelection", 2));
        Game.press(Game.FIRE, Game.is("inputText", "ABC"));
        assertEquals("ABC", Game.get(Game.canvas, "inputText"));
        Game.press(Game.SOFT_RIGHT, Game.is("inputText", "AB"));
        assertEquals("Clear takes the last letter", "AB", Game.get(Game.canvas, "inputText"));
        Game.pressToLeave(Game.SOFT_LEFT);
        Game.waitState(3, 3000);
        assertEquals(1, GameCanvas.cursor);
        assertEquals("AB", GameCanvas.highScoreNames[1][0]);
        assertEquals(7, GameCanvas.highScores[1][0]);
        assertEquals("the old first place moves down", 6, GameCanvas.highScores[1][1]);
    }
}
