/*
 * Checks fight rules in a story fight, partly through private canvas methods called by reflection
 * and partly by play with the enemy's AI paused. It covers damage per move, a punch against a
 * forced block and against an enemy behind the player, the enemy's attack choice by distance, the
 * timer windows, a draw and a lost round. Each step starts from the state the previous one leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class FightRulesTest {
    /**
     * Reads damageFor for an animation number, with the enemy's fighter id given for both id
     * arguments; punch compares its measured loss against this figure.
     */
    static int damage(int anim) throws Exception {
        int id = GameCanvas.fighterIds[1];
        return (Integer) Game.call(Game.canvas, "damageFor", anim, id, id);
    }

    static int attackFor(int gap) throws Exception {
        return (Integer) Game.call(Game.canvas, "attackForDistance", gap);
    }

    /** Walks up to the still enemy and punches once; returns the health it lost. */
    static int punch() throws Exception {
        Game.walkToEnemy(1200);
        int health = GameCanvas.fighterData[1][7];
        Game.press('5', FightRulesTest::attacking);
        // The 600 ms lets the punch resolve before health is read again, so the difference is the
        // damage dealt: 0 for a blocked or missed punch.
        Thread.sleep(600);
        return health - GameCanvas.fighterData[1][7];
    }

    /** The player's attack flag, the effect of a punch press whether it hits or not. */
    static boolean attacking() {
        return (GameCanvas.fighterData[0][3] & 4) != 0;
    }

    @Test
    public void damageBlockAttackChoiceDrawAndLostRound() throws Exception {
        Game.toMainMenu();
        Game.storyFight();
        assertEquals("each move has its own factor", 3, damage(10));
        assertEquals(2, damage(11));
        assertEquals(5, damage(14));
        assertEquals(4, damage(12));

        Game.set(Game.canvas, "aiPaused", true);
        assertEquals("a punch deals its damage", damage(10), punch());
        // Keeps setting the enemy's block flag 0x10 and zeroing its field 4 on every spin, so a
        // game frame that clears them is overridden while the punch lands; interrupt and join stop
        // it before the block check.
        Thread blocker = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                GameCanvas.fighterData[1][3] |= 0x10;
                GameCanvas.fighterData[1][4] = 0;
                Thread.yield();
            }
        });
        blocker.start();
        int lost = punch();
        blocker.interrupt();
        blocker.join();
        assertEquals("a blocked punch deals none", 0, lost);
        Game.waitFor("the enemy to stand", 3000, () -> (GameCanvas.fighterData[1][3] & 0x11c) == 0);
        // Mirrors the enemy around the player: with the player at 100 and the enemy at 140, the
        // enemy goes to 60, the same gap on the other side.
        GameCanvas.fighterData[1][0] = 2 * GameCanvas.fighterData[0][0] - GameCanvas.fighterData[1][0];
        int health = GameCanvas.fighterData[1][7];
        Game.press('5', FightRulesTest::attacking);
        Thread.sleep(600);
        assertEquals("a punch misses an enemy behind the player", health, GameCanvas.fighterData[1][7]);

        Game.pressToLeave(Game.SOFT_RIGHT);
        Game.waitState(32, 3000); // the paused fight thread calls no attackForDistance of its own
        Set<Integer> picks = new TreeSet<>();
        // Calls attackForDistance for 100 ms into a sorted set; that many random picks at gap 38
        // should show every attack that reaches.
        for (long end = System.currentTimeMillis() + 100; System.currentTimeMillis() < end;) {
            picks.add(attackFor(38));
        }
        assertEquals("the enemy picks at random among the attacks that reach", new TreeSet<>(Arrays.asList(10, 11, 12, 13, 14)), picks);
        assertEquals(10, attackFor(46));
        assertEquals("too far: no attack, it walks", -1, attackFor(60));
        assertEquals("too close for every attack", -1, attackFor(20));
        Game.choose(0);
        Game.waitState(30, 3000);
        // Runs resetTimers as if 66 s of the round had passed, then puts the start time back so
        // the round clock is not disturbed; only the relation between the windows it sets is
        // checked.
        long start = (Long) Game.get(GameCanvas.class, "roundStartTime");
        Game.set(GameCanvas.class, "roundStartTime", start - 66000);
        Game.call(Game.canvas, "resetTimers");
        Game.set(GameCanvas.class, "roundStartTime", start);
        assertEquals("the retreat window follows the dodge window",
                Game.canvas.dodgeStart + Game.canvas.dodgeLength, Game.canvas.blockUntil);

        Game.waitFor("a draw", 3000, () -> {
            GameCanvas.fighterData[0][7] = 0;
            GameCanvas.fighterData[1][7] = 0;
            return GameCanvas.gameState == 34;
        });
        Game.pressToLeave(Game.FIRE);
        Game.waitState(33, 3000);
        byte[] wins = (byte[]) Game.get(Game.canvas, "roundWins");
        assertTrue("a draw awards no round", wins[0] == 0 && wins[1] == 0);
        Game.waitState(30, 20000);
        Game.loseRound();
        Game.waitState(31, 5000);
        assertEquals("the player lost the round", 22, GameCanvas.resultId);
        assertEquals(1, ((byte[]) Game.get(Game.canvas, "roundWins"))[1]);
    }
}
