/*
 * Goes from the intro (-9) through the sound question (-7), answered No, and the title (-3) to the
 * main menu (0), then checks the silence, the Sound Off text, and that the 256-pixel tileset and
 * 512-pixel stage were loaded.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {
    @Test
    public void loadsThenAsksForSoundAndReachesTheMainMenuSilent() throws Exception {
        Game.start();
        Game.pressToLeave(Game.SOFT_LEFT);
        Game.waitState(-7, 5000);
        Game.choose(1);
        Game.waitState(-3, 5000);
        Game.pressToLeave(Game.FIRE);
        Game.waitState(0, 5000);
        assertEquals("No leaves the game silent", 0, GameCanvas.soundSetting);
        assertEquals("Sound Off", Game.call(Game.canvas, "getText", 17));
        assertEquals("the tileset is loaded", 256, Game.canvas.map.tileset.getWidth());
        assertEquals("the stage is read", 512, Game.canvas.map.mapPixelWidth);
    }
}
