/*
 * Drives private canvas methods by reflection from the main menu: score insertion into the two
 * high score tables, a name saved with no letters, the text table, the four effect slots and the
 * replay ring. All three tests share one MIDlet and its static state, started once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.toMainMenu();
    }

    @Test
    public void scoreInsertionAndEmptyName() throws Exception {
        GameCanvas.fighterIds[0] = 3;
        Game.call(Game.canvas, "insertScore", 8000, 0);
        // Inserting 8000 into the story table gives rank 2: the new entry goes above the equal
        // 8000 named DAVE, which moves to index 3, and its fighter slot records fighterIds[0],
        // which is 3.
        assertArrayEquals("a tie goes above", new int[] {10000, 9000, 8000, 8000, 7000}, GameCanvas.highScores[0]);
        assertEquals("DAVE", GameCanvas.highScoreNames[0][3]);
        assertEquals(3, GameCanvas.highScoreChars[0][2]);
        assertEquals(2, Game.get(Game.canvas, "recordRank"));
        // Set to -1 first, so the check after it shows that a score of 1 in mode 2 gets no rank.
        Game.set(Game.canvas, "recordRank", -1);
        Game.call(Game.canvas, "insertScore", 1, 2);
        assertEquals("below the survival table", -1, Game.get(Game.canvas, "recordRank"));

        // Jumps straight to the name entry screen (15) as a survival run (mode 2) with score 2 and
        // rank 4; the sleep lets a frame show it before SOFT_LEFT saves with no letters.
        GameCanvas.gameMode = 2;
        Game.set(Game.canvas, "score", 2);
        Game.set(Game.canvas, "recordRank", 4);
        GameCanvas.gameState = 15;
        Thread.sleep(200);
        Game.pressToLeave(Game.SOFT_LEFT);
        Game.waitState(3, 3000);
        assertEquals("an empty name is saved as ANON", "ANON", GameCanvas.highScoreNames[1][4]);
        assertEquals(2, GameCanvas.highScores[1][4]);
    }

    @Test
    public void textTable() throws Exception {
        GameCanvas.gameMode = 0;
        assertEquals("Save & quit", Game.call(Game.canvas, "getText", 28));
        GameCanvas.gameMode = 2;
        assertEquals("other modes quit without saving", "Quit", Game.call(Game.canvas, "getText", 28));
        GameCanvas.soundSetting = 1;
        assertEquals("Sound On", Game.call(Game.canvas, "getText", 27));
        assertEquals("Yes", Game.call(Game.canvas, "getText", 136));
        assertEquals("unused entries are empty", "", Game.call(Game.canvas, "getText", 10));
    }

    @Test
    public void effectAndReplayRings() throws Exception {
        Game.call(Game.canvas, "initEffectQueue");
        for (int i = 0; i < 5; i++) {
            Game.call(Game.canvas, "spawnHitEffect", i, 10 * i, 0, 0, 1, 0, 0);
        }
        int[][] slots = (int[][]) Game.get(GameCanvas.class, "effectSlots");
        assertArrayEquals("four slots, the fifth effect is dropped", new int[] {0, 1, 2, 3},
                new int[] {slots[0][0], slots[1][0], slots[2][0], slots[3][0]});
        Game.call(Game.canvas, "releaseEffectSlot", (byte) 2);
        Game.call(Game.canvas, "spawnHitEffect", -1, 0, 0, 0, 1, 0, 0);
        assertEquals("a negative type is ignored", -1, slots[2][0]);
        Game.call(Game.canvas, "spawnHitEffect", 7, 70, 0, 0, 1, 0, 0);
        assertEquals("a released slot is reused", 7, slots[2][0]);

        Game.set(Game.canvas, "recordHead", (byte) 0);
        Game.set(Game.canvas, "recordTail", (byte) 0);
        for (int i = 0; i < 100; i++) {
            // Each call writes i into column 1, so row 99 holds 99; after 100 writes into the 100
            // rows the head is back at 0 and the tail has moved to 1, dropping the oldest row.
            Game.call(Game.canvas, "recordFrame", 1, i, 0, 0, 0, 0);
        }
        assertEquals("the write slot wraps", (byte) 0, Game.get(Game.canvas, "recordHead"));
        assertEquals("the oldest row is dropped", (byte) 1, Game.get(Game.canvas, "recordTail"));
        assertEquals(99, GameCanvas.replayBuffer[99][1]);
    }
}
