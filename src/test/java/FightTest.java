/*
 * Checks movement, the six attack keys, the power meter and the super in a story fight with the
 * enemy frozen, after first drawing every sprite frame to catch pieces outside their sheet.
 * pressFor and settle keep presses in step with the game by waiting on the player's state flags.
 * It ends by turning sound on from the pause menu and quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FightTest {
    static int[] player() {
        return GameCanvas.fighterData[0];
    }

    /** Holds a key until the player's state shows the flag, pressing it again as Game.hold does; else fails as before. */
    static void pressFor(int key, String what, int flag) throws Exception {
        Game.Condition shown = () -> (player()[3] & flag) != 0;
        Game.hold(key, 0, shown);
        Game.waitFor(what, 3000, shown);
    }

    /** Waits for the end of the last move; the first full power bar shows the super hint, which Ok closes. */
    static void settle() throws Exception {
        // Mask 0x14 covers the attack bit 4 and the block bit 0x10; the wait also ends at
        // superHintState 2, and after FIRE closes the hint the move's end is awaited again.
        Game.waitFor("the end of the last move", 3000, () -> (player()[3] & 0x14) == 0
                || (Byte) Game.get(Game.canvas, "superHintState") == 2);
        if ((Byte) Game.get(Game.canvas, "superHintState") == 2) {
            Game.press(Game.FIRE, () -> (Byte) Game.get(Game.canvas, "superHintState") != 2);
            Game.waitFor("the hint to close", 3000, () -> (player()[3] & 0x14) == 0);
        }
    }

    /** Draws every frame of both fighters facing right (d 0) and mirrored (d 1); returns what drawSprite printed. */
    static String drawEveryFrame() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // drawSprite reports a failure by printing a line with "Exception drawSprite", so
        // System.out is swapped for a buffer; autoflush makes each print reach it.
        System.setOut(new PrintStream(printed, true));
        Graphics g = Image.createImage(128, 160).getGraphics();
        for (int p = 0; p < 2; p++) {
            for (int f = 0; f < Game.canvas.map.frameData[p].length; f++) {
                Game.canvas.map.drawSprite(g, 64, 100, p, f, 0);
                Game.canvas.map.drawSprite(g, 64, 100, p, f, 1);
            }
        }
        System.setOut(out);
        return printed.toString();
    }

    @Test
    public void movesAttacksSuperAndPause() throws Exception {
        Game.toMainMenu();
        Game.storyFight();
        assertFalse("every piece lies in its sheet", drawEveryFrame().contains("Exception drawSprite"));
        Game.set(Game.canvas, "aiPaused", true);
        int x = player()[0];
        Game.hold('6', 400, () -> player()[0] > x);
        assertTrue("walks right", player()[0] > x);
        pressFor('2', "a jump", 0x20);
        // A landing needs the jump flag 0x20 clear and the upper 16 bits of field 6 back at zero.
        Game.waitFor("the landing", 3000, () -> (player()[3] & 0x20) == 0 && player()[6] >> 16 == 0);
        pressFor('8', "a crouch", 0x40);
        Game.press('2', () -> (player()[3] & 0x40) == 0);
        pressFor('9', "a block", 0x10);
        // Each key starts the attack animation at the same index of anims, which is read back from
        // field 5.
        int[] keys = {'5', '7', '1', '3', '*', '#'};
        int[] anims = {10, 13, 11, 12, 14, 15};
        for (int i = 0; i < keys.length; i++) {
            settle();
            Thread.sleep(100);
            pressFor(keys[i], "attack " + (char) keys[i], 4);
            assertEquals("key " + (char) keys[i], anims[i], player()[5]);
        }
        settle();
        assertTrue("hits fill the meter", player()[9] > 0 || player()[17] > 0);
        Game.walkToEnemy(1000);
        // Refills power (field 17) to 100 on every poll, so the super has full power whenever its
        // key is read; its flag is 0x80.
        Game.Condition superStarted = () -> {
            player()[17] = 100;
            return (player()[3] & 0x80) != 0;
        };
        Game.hold('0', 0, superStarted);
        Game.waitFor("the super", 3000, superStarted);
        Game.waitFor("the super's end", 5000, () -> (player()[3] & 0x80) == 0);
        assertTrue("the super drains power", player()[17] < 100);
        assertNotEquals("the super hits", 100, GameCanvas.fighterData[1][7]);
        Game.pressToLeave(Game.SOFT_RIGHT);
        Game.waitState(32, 3000);
        // Pause menu entry 1 changes the sound setting and keeps the menu open, so the choice
        // waits on soundSetting rather than on a screen change.
        Game.choose(1, () -> GameCanvas.soundSetting == 1);
        Game.waitFor("sound on", 3000, () -> GameCanvas.soundSetting == 1);
        Game.choose(0);
        Game.waitState(30, 3000);
        Game.quitFight();
    }
}
