/*
 * Starts from the main menu, reaches game mode 1 and checks the tutorial one step at a time. In
 * step 0, pressing key 2 leaves the jump bit 0x20 of the first fighter clear. In step 1, holding
 * key 2 sets it. The left soft key then moves tutorialStep through 2..12, reading the canvas field
 * by name after each press. The right soft key, labelled Exit, leads back through the menu states,
 * and tutorialStep is still 12 afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void offeredOnFirstPlayStepsWithNextAndExitsToTheMenu() throws Exception {
        Game.toMainMenu();
        Game.choose(0);
        Game.waitState(20, 3000);
        Game.choose(0);
        Game.waitState(30, 10000);
        assertEquals(1, GameCanvas.gameMode);
        Game.press('2');
        assertEquals("step 0 allows no jump", 0, GameCanvas.fighterData[0][3] & 0x20);
        Game.press(Game.SOFT_LEFT, Game.is("tutorialStep", 1));
        Game.waitFor("step 1", 3000, () -> (Integer) Game.get(Game.canvas, "tutorialStep") == 1);
        // Bit 0x20 of fighterData[0][3] serves as the jump flag here, the same bit checked clear
        // in step 0.
        Game.Condition jumping = () -> (GameCanvas.fighterData[0][3] & 0x20) != 0;
        Game.hold('2', 0, jumping);
        Game.waitFor("a jump in step 1", 3000, jumping);
        for (int step = 2; step <= 12; step++) {
            Thread.sleep(600);
            Game.press(Game.SOFT_LEFT, Game.is("tutorialStep", step));
            // Copied into a final local so the lambda below can capture this step's value.
            final int expected = step;
            Game.waitFor("step " + step, 3000, () -> (Integer) Game.get(Game.canvas, "tutorialStep") == expected);
        }
        assertEquals("Exit", Game.get(Game.canvas, "rightLabel"));
        Game.pressToLeave(Game.SOFT_RIGHT);
        Game.waitState(36, 3000);
        Game.choose(0);
        Game.waitState(12, 5000);
        assertTrue((Integer) Game.get(Game.canvas, "tutorialStep") == 12);
    }
}
