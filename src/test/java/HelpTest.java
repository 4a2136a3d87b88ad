/*
 * Opens help from main menu entry 4, scrolls the help text to its end with 40 DOWN presses and
 * checks that one more leaves the cursor still, then checks that the about text scrolls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpAndAboutScroll() throws Exception {
        Game.toMainMenu();
        Game.choose(4);
        Game.waitState(5, 3000);
        Game.choose(0);
        Game.waitState(21, 3000);
        for (int i = 0; i < 40; i++) {
            Game.press(Game.DOWN);
        }
        int bottom = GameCanvas.cursor;
        assertTrue("the help text scrolls", bottom > 0);
        Game.press(Game.DOWN);
        assertEquals("and stops at its end", bottom, GameCanvas.cursor);
        Game.pressToLeave(Game.SOFT_RIGHT);
        Game.waitState(5, 3000);
        Game.choose(1);
        Game.waitState(22, 3000);
        Game.press(Game.DOWN);
        // The second press waits for the scroll, in case the game missed a press.
        Game.press(Game.DOWN, () -> GameCanvas.cursor > 0);
        assertTrue("the about text scrolls", GameCanvas.cursor > 0);
    }
}
