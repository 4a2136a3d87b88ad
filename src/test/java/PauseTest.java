/*
 * Pausing the application during a story fight opens the pause menu (32); resuming it leaves that
 * menu open, and entry 0 returns to the fight.
 */
import static org.junit.Assert.assertEquals;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class PauseTest {
    @Test
    public void pausingTheApplicationInAFightOpensThePauseMenu() throws Exception {
        Game.toMainMenu();
        Game.storyFight();
        MIDletBridge.getMIDletAccess().pauseApp();
        Game.waitState(32, 3000);
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(300);
        assertEquals("the pause menu stays", 32, GameCanvas.gameState);
        Game.choose(0);
        Game.waitState(30, 3000);
    }
}
