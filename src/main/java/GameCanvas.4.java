import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Main canvas and game thread for the fighting game. run() drives every screen, from the menus
 * through the fight, pause, replay and result screens, by switching on the static gameState.
 */
public class GameCanvas extends Canvas implements Runnable {
    public byte[][][] animFrames = new byte[5][][];
    public byte[][][] boardData = new byte[5][][];
    public int extraStat = 0;
    public int totalHealthBonus = 0;
    public int totalTimeBonus = 0;
    public int perfectRounds = 0;
    public int matchesWon = 0;
    public byte superHintState = 0;
    public int customTimeLimit = 60;
    public int stageIndex;
    /**
     * Per-move attack counts for the player, indexed by anim - 8. Anims 8..16 map to slots 0..8,
     * matching the new int[9] built when the counts are reset.
     */
    public static int[] attackCounts;
    public static int attackTotal;
    /**
     * Round length in milliseconds. Every timeout check compares elapsed wall time against twice
     * this value, so the default 180000 ends a round after 360000 ms.
     */
    public static int roundTimeout = 0;
    /**
     * Any positive value makes the player take one 15-pixel step back on the next tick and is then
     * reset to 0. While it is positive, the enemy's input is also forced to 8.
     */
    public static int playerRetreatFrames = 0;
    /**
     * Counted down once per tick. While still positive before the decrement, it forces the enemy's
     * input to 2; it keeps falling below zero until it is set again.
     */
    public static int enemyRetreatFrames = 0;
    public static int jumpStep = 0;
    public static Image[] images;
    public static int resultId = -1;
    private byte maxFighterIndex = 0;
    private byte opponentIndex = -1;
    private byte[] opponentOrder;
    public static byte[] fighterIds = new byte[2];
    public static int comboCooldown = 0;
    private int[] records;
    private byte pendingAction = 0;
    private Midlet midlet;
    ScrollingMap map;
    private int transitionTicks = 0;
    public static boolean quitting = false;
    private static long roundStartTime = 0L;
    private long pauseStartTime = 0L;
    private byte[] settingsData;
    /**
     * Values below 30 are menu screens, handled by the first inner loop of run(); 30 and above are
     * match states. In the match, 30 is fighting, 31 the between-round screen, 32 pause, 33 the
     * round intro, 34 a draw, 35 the match result, 36 quit confirmation, 37 the final result and
     * 38 the continue prompt. -8 is the loading screen and 26 the records screen.
     */
    public static byte gameState = -6;
    public static byte gameMode;
    /**
     * gameState is static, so reaching it through a null reference is legal Java and throws
     * nothing. It reads the static value, which is -6 at this point.
     */
    private byte previousState = ((GameCanvas) null).gameState;
    public static int screenWidth;
    private int menuSelection = 0;
    public static byte languageIndex = 2;
    private int comboHits = 0;
    private int[] inputState;
    private byte[][] keyHistory;
    private byte[] keyPressed = new byte[23];
    private int lastKeyCode = 0;
    private static int randomSeed = 0;
    /**
     * Per-fighter state; side 0 is the player and side 1 the enemy. Slots: 0 x, 1 y, 2 input bits,
     * 3 state flags, 4 anim frame, 5 anim, 6 packed jump frame and air state, 7 health, 8
     * hit-landed, 9 meter, 10 sprite, 11 down timer, 12 health at round start, 13 tick counter, 14
     * last hit time, 15 hit streak, 16 stun timer, 17 power.
     */
    public static int[][] fighterData = new int[2][18];
    private int shakeFrames = 0;
    static boolean guardBroken = false;
    private int introStep = 0;
    private int transitionPos = 0;
    public byte roundNumber = 1;
    public byte[] roundWins = {0, 0};
    private int tutorialStep = 0;
    private int leftHintTimer = 0;
    private int rightHintTimer = 0;
    /**
     * attackRanges is read both per side and through index 0. barOffsets[0] sets the ground line
     * for both fighters: y never goes past baseY - 60.
     */
    public static final int[] attackRanges = {42, 37, 51, 42, 33};
    public static final int[] barOffsets = {60, 63, 58, 73, 63};
    public int baseY;
    static int difficulty = 0;
    int cameraX = 0;
    int cameraY = 0;
    String leftLabel = "";
    String rightLabel = "";
    public static int introPhase = 0;
    public int dodgeStart = 0;
    public int dodgeLength = 0;
    public int blockUntil = 0;
    public int blockWidth = 0;
    public int[] comboMoves = new int[4];
    public int comboLength = 0;
    boolean aiPaused = false;
    int recordRank = -1;
    private byte nextScreen = 0;
    static int selectorIndex = 0;
    /**
     * Ring of 100 recorded frames with 6 shorts each, filled while replayMode is 1. The timeout
     * replay walks back to a slot whose first value is -1 to find where playback starts.
     */
    static short[][] replayBuffer = new short[100][6];
    static byte replayIndex = 0;
    static byte replayMode = 1;
    byte[] lastHitFrame = new byte[2];
    static byte replayStart = 0;
    byte replayEnd = 0;
    byte messageTimer = 0;
    int messageId = 0;
    boolean timeUp;
    byte cameraShift = 0;
    boolean menuActive = true;
    byte subFrame = 0;
    byte frameIndex = 0;
    static int throwHit = 0;
    private static int pendingEffect;
    private final Command clearCommand = new Command("Clear", Command.SCREEN, 1);
    private final Command resetCommand = new Command("Reset", Command.SCREEN, 1);
    private final Command skipCommand = new Command("Skip", Command.SCREEN, 1);
    int returnState = -1000;
    /**
     * Per-fighter tables for fighter ids 0..4. powerValues feeds the enemy's attack and get-up
     * intervals in run().
     */
    public static final byte[] hpValues = {70, 56, 66, 71, 81};
    public static final byte[] effectSteps = {3, 3, 2, 4, 5};
    public static final byte[] costValues = {4, 4, 5, 4, 3};
    public static final byte[] powerValues = {5, 3, 2, 5, 5};
    public static final int[][] moveTable = {{9, 15}, {15, 8}, {15, 12, 9, 15}, {15, 12, 9, 15}, {15, 12, 9, 15},
            {12, 9, 8}, {12, 9, 8}, {12, 9, 8}, {15, 12, 15}};

    /**
     * Game thread. It loads settings and resources, then alternates between the menu loop
     * (gameState < 30) and the match loop (gameState >= 30) until quitting. Each frame is held to
     * at least 30 ms by yielding.
     */
    public void run() {
        try {
            this.frameIndex = 0;
            subFrame = 0;
            loadSettings(1);
            loadLanguage("/english");
            try {
                // A failure while loading resources is ignored, and the menu still starts.
                loadResources();
            } catch (Exception e) {}
            gameState = 0;
            long lastTick = 0L;
            while (!quitting) {
                // Menu loop. If updateMenu returns false, the MIDlet is destroyed and the thread
                // ends.
                while (gameState < 30 && !quitting) {
                    long loopStart = System.currentTimeMillis();
                    // While the canvas is hidden this spins without drawing or waiting.
                    if (!isShown()) {
                        continue;
                    }
                    if (!updateMenu()) {
                        try {
                            midlet.destroyApp(false);
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    // Key state is dropped every menu frame, so a press is only seen during the
                    // frame it arrives in.
                    if (menuActive) {
                        clearKeys();
                    }
                    if (gameState < 30) {
                        redraw();
                        // The frame is padded to 30 ms by yielding rather than sleeping.
                        while (System.currentTimeMillis() - loopStart < 30L) {
                            try {
                                Thread.yield();
                            } catch (Exception e) {}
                        }
                    }
                }
                // Menu resources and music are released before fighters and stage are loaded, to
                // free memory. The loading screen (-8) is drawn before the loads start.
                releaseMenu();
                stopMusic();
                System.gc();
                if (!quitting) {
                    gameState = -8;
                    redraw();
                    loadFighters();
                    loadStage();
                    loadMusic(fighterIds[0]);
                    gameState = 33;
                    prepareRound();
                    // Mode 6 uses the custom limit in seconds: the default 60 gives 60000 ms, so
                    // the round ends after 120000 ms.
                    roundTimeout = gameMode == 6 ? customTimeLimit * 1000 : 180000;
                    // Tutorial mode skips the round intro and starts fighting in state 30 at once.
                    if (gameMode == 1) {
                        pauseStartTime = 0L;
                        map.reset();
                        placeFighters(50);
                        cameraX = fighterData[0][0];
                        cameraY = fighterData[0][1];
                        transitionPos = 0;
                        gameState = 30;
                    }
                }
                while (gameState >= 30 && !quitting) {
                    try {
                        System.currentTimeMillis();
                        // Round intro. It runs once per round, then falls through into the first
                        // fight frame.
                        if (gameState == 33) {
                            int savedHealth = 0;
                            map.reset();
                            // Modes 2 and 4 carry the player's health across rounds. placeFighters
                            // resets it, so the value is saved first and put back afterwards.
                            if (gameMode == 2 || gameMode == 4) {
                                savedHealth = fighterData[0][7];
                            }
                            placeFighters(50);
                            if (gameMode == 2 || gameMode == 4) {
                                fighterData[0][7] = savedHealth;
                            }
                            // Slot 12 keeps each fighter's health as it was when the round began.
                            for (int k = 0; k < 2; k++) {
                                fighterData[k][12] = fighterData[k][7];
                            }
                            introPhase = 0;
                            int scrollStep = 3;
                            transitionPos = -1;
                            transitionTicks = 0;
                            // Intro phases: 0 scrolls in at 3 px per frame (modes 0 and 5 only), 2
                            // is a slow walk at 1 px, and 5 is the closing scroll at 5 px.
                            // Tutorial starts in phase 5 with transitionPos already at
                            // screenWidth, so the intro ends on its first frame.
                            if (gameMode == 1) {
                                introPhase = 5;
                                transitionPos = screenWidth;
                            } else if (gameMode != 0 && gameMode != 5) {
                                transitionPos = 0;
                                scrollStep = 1;
                                introPhase = 2;
                            }
                            previousState = gameState;
                            pauseStartTime = 0L;
                            while (true) {
                                if (!isShown()) {
                                    continue;
                                }
                                // The round clock is restarted every intro frame, so the intro
                                // never uses up round time.
                                roundStartTime = System.currentTimeMillis();
                                long introFrameStart = System.currentTimeMillis();
                                if (leftPressed() && selectorIndex > 0) {
                                    selectorIndex--;
                                }
                                // selectorIndex stays within 0..80, because hpValues[4] is 81.
                                if (rightPressed() && selectorIndex < hpValues[4] - 1) {
                                    selectorIndex++;
                                }
                                // Phase 0 switches to phase 2 once the scroll passes half the
                                // screen width.
                                if (transitionPos > screenWidth >> 1 && introPhase == 0) {
                                    transitionPos = 0;
                                    scrollStep = 1;
                                    introPhase = 2;
                                }
                                if (gameMode != 0 && gameMode != 5 || introPhase != 0 || transitionTicks >= screenWidth / 2) {}
                                transitionTicks += 8;
                                transitionPos += scrollStep;
                                map.clearSprites();
                                if (introPhase == 2 || introPhase == 5) {
                                    for (int k = 0; k < fighterData.length; k++) {
                                        // Idle animation (anim 1) loops during the intro. The
                                        // frame wraps at the length of that fighter's idle frame
                                        // list.
                                        fighterData[k][4] = (fighterData[k][4] + 1) % (animFrames[fighterIds[k]][1].length * 1);
                                        int offset = frameOffsetX(fighterIds[k], 1, fighterData[k][4], (fighterData[k][3] & 1) != 0);
                                        map.queueRequest(fighterData[k][0] + offset, fighterData[k][1], frameSprite(fighterIds[k], 1, fighterData[k][4]), k,
                                                (fighterData[k][3] & 1) != 0 ? 0 : 1);
                                    }
                                }
                                // Phase 2 ends when transitionPos + 10 passes a quarter of the
                                // screen width. The closing scroll then restarts 84 px short of
                                // screenWidth at 5 px per 120 ms frame: 17 frames, about 2 s.
                                if (introPhase == 2 && transitionPos + 10 > screenWidth >> 2) {
                                    introPhase = 5;
                                    transitionPos = screenWidth - 84;
                                    scrollStep = 5;
                                }
                                clearKeys();
                                redraw();
                                while (System.currentTimeMillis() - introFrameStart < 120L) {
                                    try {
                                        Thread.yield();
                                    } catch (Exception e) {}
                                }
                                // placeFighters(0) runs here, after the intro, as opposed to the
                                // placeFighters(50) done before it.
                                if (transitionPos >= screenWidth && introPhase == 5) {
                                    pauseStartTime = 0L;
                                    placeFighters(0);
                                    cameraX = fighterData[0][0];
                                    cameraY = fighterData[0][1];
                                    transitionPos = 0;
                                    gameState = 30;
                                    break;
                                }
                            }
                        }
                        // A fight frame starts here. frameStart also sets the pacing of the result
                        // and pause screens reached later in this iteration.
                        long frameStart = System.currentTimeMillis();
                        map.clearSprites();
                        if (gameMode == 0) {
                            updateStory(0);
                        }
                        // Mode 4 restarts the round clock every frame, so the time-based checks
                        // never end a mode 4 round.
                        if (gameMode == 4) {
                            roundStartTime = System.currentTimeMillis();
                        }
                        if (gameMode != 1) {
                            updateBackground((int) fighterIds[0]);
                        }
                        long logicStart = System.currentTimeMillis();
                        // Scenery updates only when the low five bits of elapsedTime() are zero,
                        // i.e. on one value in 32.
                        if ((elapsedTime() & 0x1fL) == 0L) {
                            updateScenery();
                        }
                        // enemy AI: choose the input for fighter 1
                        int aiInput = 0;
                        // The player's input is read first, so the enemy logic below can react to
                        // this frame's keys in fighterData[0][2]. Input bits: 1 up, 2 right, 4
                        // down, 8 left, 16 attack, 0x40 block, 4096 super.
                        fighterData[0][2] = readInput();
                        int unusedInput = 0;
                        // attackForDistance returns -1 when no attack fits the current gap. The
                        // enemy then walks toward the player instead.
                        int attackMove = attackForDistance(Math.abs(fighterData[1][0] - fighterData[0][0]));
                        int dodging = elapsedTime() > dodgeStart && elapsedTime() < dodgeStart + this.dodgeLength ? 1 : 0;
                        if (attackMove != -1) {
                            // Flag bit 0 set means facing toward larger x. Here the enemy is
                            // turned toward the player.
                            if (fighterData[1][0] < fighterData[0][0]) {
                                fighterData[1][3] |= 1;
                            } else {
                                fighterData[1][3] &= ~1;
                            }
                            // Shift binds looser than +, so this is (6 - power) << 3, or << 4 for
                            // fighter id 3. Power 5 gives 8, power 3 gives 24, and id 3 with power
                            // 5 gives 16. Difficulty 1 replaces the result with 5.
                            int interval = 5 - powerValues[fighterIds[1]] + 1 << (fighterIds[1] == 3 ? 4 : 3);
                            if (difficulty == 1) {
                                interval = 5;
                            }
                            // The enemy attacks on ticks that are a multiple of the interval. On
                            // difficulty 1 it also attacks while the player is in anim 1 or inside
                            // the dodge window. canReact must agree, and it never attacks in
                            // tutorial mode.
                            if ((fighterData[1][13] % interval == 0 || fighterData[0][5] == 1 && difficulty == 1 || difficulty == 1 && dodging != 0)
                                    && canReact(fighterData[0][3], fighterData[1][3]) && gameMode != 1) {
                                aiInput = 16;
                                fighterData[1][5] = attackMove;
                            }
                        } else if (fighterData[1][0] < fighterData[0][0]) {
                            aiInput = 2;
                        } else if (fighterData[1][0] > fighterData[0][0]) {
                            aiInput = 8;
                        }
                        // The enemy jumps on ticks that are a multiple of 5, or 10 on difficulty
                        // 0, and only while it is not already airborne (air state 0).
                        if (aiInput == 8 || aiInput == 2 || attackMove == -1) {
                            int interval = 5;
                            if (difficulty == 0) {
                                interval <<= 1;
                            }
                            if (fighterData[1][13] % interval == 0 && fighterData[1][6] >> 16 == 0) {
                                aiInput = 1;
                            }
                        }
                        // An airborne enemy at jump frame 5 attacks. This matches the only jump
                        // frames (5 and 6) at which an air attack is accepted further down.
                        if (fighterData[1][6] >> 24 > 0 && (fighterData[1][3] & 0x20) != 0 && fighterData[1][6] >> 24 == 5) {
                            aiInput = 16;
                        }
                        // All evasive behaviour below is skipped while the player's meter is full.
                        // At that point the enemy is frozen anyway.
                        if (fighterData[0][9] < 100) {
                            // Inside the retreat window the enemy walks away from the player. The
                            // window is cancelled as soon as the enemy leaves the visible screen.
                            if (elapsedTime() > blockUntil && elapsedTime() < blockUntil + blockWidth) {
                                aiInput = fighterData[1][0] < fighterData[0][0] ? 8 : 2;
                                if (fighterData[1][0] - map.offsetX < 0 || fighterData[1][0] - map.offsetX > screenWidth) {
                                    blockUntil = 0;
                                    aiInput = 0;
                                }
                            } else if (fighterData[1][0] < fighterData[0][0]) {
                                // If the player walks toward the enemy within 70 px, the enemy
                                // stands still. On difficulty 1 this happens only when it has no
                                // attack in range.
                                if ((fighterData[0][2] & 2) != 0 && Math.abs(fighterData[1][0] - fighterData[0][0]) < 70) {
                                    if (difficulty == 0) {
                                        aiInput = 0;
                                    } else if (attackMove == -1) {
                                        aiInput = 0;
                                    }
                                }
                            } else if (fighterData[1][0] > fighterData[0][0] && (fighterData[0][2] & 8) != 0
                                    && Math.abs(fighterData[1][0] - fighterData[0][0]) < 70) {
                                if (difficulty == 0) {
                                    aiInput = 0;
                                } else if (attackMove == -1) {
                                    aiInput = 0;
                                }
                            }
                            // The enemy may block a player attack within 42 << 2 = 168 px, but
                            // only when the player's animation has exactly 3 frames left. The
                            // interval (10 - power) is doubled on difficulty 0, e.g. power 5 gives
                            // 5, or 10.
                            if ((fighterData[0][3] & 4) != 0 && fighterData[1][6] >> 16 == 0
                                    && Math.abs(fighterData[1][0] - fighterData[0][0]) < attackRanges[0] << 2) {
                                int interval = 5 - powerValues[fighterIds[1]] + 5;
                                if (difficulty == 0) {
                                    interval <<= 1;
                                }
                                if ((fighterData[1][13] % interval == 0 || attackMove == -1) && (fighterData[1][3] & 8) == 0
                                        && (fighterData[1][3] & 0x100) == 0 && (fighterData[1][3] & 4) == 0
                                        && (fighterData[1][3] & 0x10) == 0
                                        && animLength(fighterIds[0], fighterData[0][5]) - fighterData[0][4] == 3) {
                                    aiInput = 64;
                                    // A crouching attack (anim 8) is answered with a low block
                                    // (0x40 | 4). A player anim 9 is answered with a jump instead.
                                    if (fighterData[0][5] == 8) {
                                        aiInput |= 4;
                                    }
                                    if (fighterData[0][5] == 9) {
                                        aiInput = 1;
                                    }
                                    fighterData[1][4] = 0;
                                }
                            }
                            // While hurt or attacking at frame 1, the enemy opens a retreat window
                            // starting at the next time unit when the low two bits of nextRandom()
                            // are zero.
                            if (((fighterData[1][3] & 8) != 0 || (fighterData[1][3] & 4) != 0) && fighterData[1][4] == 1
                                    && (nextRandom() & 3) == 0) {
                                blockUntil = (int) (elapsedTime() + 1L);
                            }
                        }
                        // The enemy goes idle when the player is hurt with 2 or less health, or
                        // after the round has timed out.
                        if (fighterData[0][7] <= 2 && (fighterData[0][3] & 8) != 0
                                || System.currentTimeMillis() - roundStartTime > roundTimeout * 2) {
                            fighterData[1][2] = 0;
                        } else {
                            fighterData[1][2] = aiInput;
                        }
                        // While comboCooldown runs after a player attack, the enemy may not start
                        // a block from outside attack range.
                        if (Math.abs(fighterData[1][0] - fighterData[0][0]) > attackRanges[0] && comboCooldown > 0
                                && (fighterData[1][3] & 4) == 0 && (aiInput & 0x40) != 0 && aiInput != 1) {
                            fighterData[1][2] = 0;
                        }
                        // While the player's hit streak is exactly 2 and the last hit was under 4
                        // time units ago, the enemy is held still so the combo can land.
                        if (fighterData[0][15] == 2 && elapsedTime() < fighterData[0][14] + 4) {
                            fighterData[1][2] = 0;
                        }
                        if (playerRetreatFrames > 0) {
                            fighterData[1][2] = 8;
                        }
                        if (aiInput == 16) {
                            this.lastHitFrame[1] = this.frameIndex;
                        }
                        if (gameMode == 1) {
                            fighterData[1][2] = 0;
                        }
                        // The enemy uses its super when power is full, on every eighth time unit,
                        // within 50 px, and only while the player's meter is not full.
                        if (fighterData[1][17] >= 100 && (elapsedTime() & 7L) == 0L && fighterData[0][9] < 100
                                && Math.abs(fighterData[1][0] - fighterData[0][0]) < 50) {
                            fighterData[1][2] = 4096;
                        }
                        // The player's input is read again. It is cleared when the enemy is hurt
                        // with 5 or less health, or on timeout outside tutorial.
                        inputState[0] = readInput();
                        if (fighterData[1][7] <= 5 && (fighterData[1][3] & 8) != 0
                                || System.currentTimeMillis() - roundStartTime > roundTimeout * 2 && gameMode != 1) {
                            fighterData[0][2] = 0;
                        } else {
                            fighterData[0][2] = inputState[0];
                        }
                        if (this.aiPaused) {
                            fighterData[1][2] = 0;
                        }
                        try {
                            // The enemy (side 1) is handled before the player (side 0). Writes to
                            // the enemy's slots made during the player's pass persist to the next
                            // frame, while the player's pass reads whatever the enemy's pass wrote
                            // into fighterData[0]. Each side sleeps 20 ms, so a frame takes at
                            // least 40 ms.
                            for (int side = fighterData.length - 1; side > -1; side--) {
                                Thread.sleep(20L);
                                int[] state = fighterData[side];
                                int posX = state[0];
                                int posY = state[1];
                                int anim = state[5];
                                int frame = state[4];
                                int tick = state[13];
                                int power = state[17];
                                int downTimer = state[11];
                                int lastHitTime = state[14];
                                int hitStreak = state[15];
                                int stunTimer = state[16];
                                byte health = (byte) state[7];
                                byte hitLanded = (byte) state[8];
                                // The byte casts keep 8 bits each. The jump frame comes from bits
                                // 24..31 of slot 6, the air state from bits 16..23.
                                byte jumpFrame = (byte) (state[6] >> 24);
                                byte airState = (byte) (state[6] >> 16);
                                boolean flipped = (state[3] & 1) != 0;
                                int running = (state[3] & 2) != 0 ? 1 : 0;
                                int attacking = (state[3] & 4) != 0 ? 1 : 0;
                                int hurt = (state[3] & 8) != 0 ? 1 : 0;
                                int blocking = (state[3] & 0x10) != 0 ? 1 : 0;
                                int jumping = (state[3] & 0x20) != 0 ? 1 : 0;
                                int crouching = (state[3] & 0x40) != 0 ? 1 : 0;
                                int knockedDown = (state[3] & 0x100) != 0 ? 1 : 0;
                                int superMove = (state[3] & 0x80) != 0 ? 1 : 0;
                                int input = state[2];
                                // Parsed as (tick + 1) & 0xffff, so the tick counter wraps from
                                // 65535 to 0.
                                int nextTick = tick + 1 & 0xffff;
                                // A super starts only from a neutral or crouching stance (flags 0
                                // or 1 are the facing bit alone) and at full power. The opponent
                                // must not have a full meter, be in a super, or be knocked down.
                                if (input == 4096 && (state[3] == 1 || state[3] == 0 || crouching != 0) && power >= 100
                                        && fighterData[1 - side][9] < 100 && (fighterData[1 - side][3] & 0x80) == 0
                                        && (fighterData[1 - side][3] & 0x100) == 0) {
                                    crouching = 0;
                                    replayIndex = 0;
                                    this.lastHitFrame[side] = this.frameIndex;
                                    superMove = 1;
                                    frame = 0;
                                }
                                // While either fighter is in a super, both lose all input and
                                // actions, so the other side is frozen for the whole move.
                                if (superMove != 0 || (fighterData[1 - side][3] & 0x80) != 0) {
                                    input = 0;
                                    attacking = 0;
                                    blocking = 0;
                                    running = 0;
                                    jumping = 0;
                                    crouching = 0;
                                }
                                // A full opponent meter stops this fighter from attacking,
                                // blocking or moving. After 50 idle ticks, 50 is taken off the
                                // opponent's meter and the freeze ends.
                                if (fighterData[1 - side][9] >= 100) {
                                    attacking = 0;
                                    blocking = 0;
                                }
                                // Because of the post-decrement and the reset to 0, any positive
                                // count gives exactly one 15-pixel push for the player.
                                if (side == 0 && playerRetreatFrames-- > 0) {
                                    input = 8;
                                    posX -= 15;
                                    playerRetreatFrames = 0;
                                }
                                if (side == 1 && enemyRetreatFrames-- > 0) {
                                    input = 2;
                                }
                                if (fighterData[1 - side][9] >= 100) {
                                    if (anim == 1) {
                                        stunTimer++;
                                    }
                                    input = 0;
                                    if (stunTimer >= 50) {
                                        fighterData[1 - side][9] -= 50;
                                        stunTimer = 0;
                                    }
                                }
                                int offsetX = 0;
                                int offsetY = 0;
                                int moveLeft = (input & 8) != 0 ? 1 : 0;
                                int moveRight = (input & 2) != 0 ? 1 : 0;
                                int downKey = (input & 4) != 0 ? 1 : 0;
                                int upKey = (input & 1) != 0 ? 1 : 0;
                                int sprite = state[10];
                                int guardMeter = state[9];
                                int flip = flipped ? 0 : 1;
                                byte character = fighterIds[side];
                                // Down starts a crouch. The crouch lasts until walking, jumping or
                                // a tutorial reset clears it.
                                if (downKey != 0 && crouching == 0) {
                                    input &= ~4;
                                    crouching = 1;
                                }
                                // A jump needs air state 0 and no hurt, down, jump or attack
                                // state. Pressing up while crouching stands the fighter up instead
                                // of jumping.
                                if (upKey != 0 && hurt == 0 && knockedDown == 0 && jumping == 0 && airState < 1 && attacking == 0) {
                                    input &= ~1;
                                    if (crouching == 0) {
                                        airState++;
                                        if (gameMode != 1 || tutorialStep > 1) {
                                            frame = 0;
                                        }
                                        jumpFrame = 0;
                                        jumping = 1;
                                    } else {
                                        clearKeys();
                                        crouching = 0;
                                    }
                                }
                                // 0x10, 0x80 and 0x100 are the anim 10..12 attacks (anim 8 when
                                // crouching). 0x800, 0x200 and 0x400 are anims 13..15 (anim 9 when
                                // crouching). In the air, attacks are accepted only at jump frames
                                // 5 and 6.
                                if (((input & 0x10) != 0 || (input & 0x800) != 0 || (input & 0x80) != 0 || (input & 0x100) != 0
                                        || (input & 0x200) != 0 || (input & 0x400) != 0)
                                        && (jumping == 0 || jumping != 0 && jumpFrame > 4 && jumpFrame < 7) && attacking == 0 && hurt == 0
                                        && knockedDown == 0 && blocking == 0) {
                                    int startAttack = 1;
                                    if (side == 1) {
                                        // The enemy keeps the anim the AI chose in slot 5 if it
                                        // lies in 8..16, and falls back to 10 otherwise.
                                        if (anim < 8 || anim > 16) {
                                            anim = 10;
                                        }
                                    } else {
                                        if ((input & 0x10) == 0 && (input & 0x80) == 0 && (input & 0x100) == 0 || gameMode == 1) {
                                            if (gameMode != 1) {
                                                anim = 13;
                                                if ((input & 0x200) != 0) {
                                                    anim = 14;
                                                }
                                                if ((input & 0x400) != 0) {
                                                    anim = 15;
                                                }
                                                if (crouching != 0) {
                                                    anim = 9;
                                                }
                                            }
                                        } else {
                                            anim = 10;
                                            if ((input & 0x80) != 0) {
                                                anim = 11;
                                            }
                                            if ((input & 0x100) != 0) {
                                                anim = 12;
                                            }
                                            if (crouching != 0) {
                                                anim = 8;
                                            }
                                        }
                                        // The last four key codes are kept with the newest at [0].
                                        // The tutorial compares them with 53, 55, 49, 51, 42 and
                                        // 35, the values of Canvas.KEY_NUM5, KEY_NUM7, KEY_NUM1,
                                        // KEY_NUM3, KEY_STAR and KEY_POUND.
                                        if (lastKeyCode != 0) {
                                            for (int k = 3; k > 0; k--) {
                                                keyHistory[0][k] = keyHistory[0][k - 1];
                                            }
                                            keyHistory[0][0] = (byte) lastKeyCode;
                                        }
                                        // The replay start frame is recorded unless the enemy is
                                        // already hurt with under 5 health.
                                        if ((fighterData[1][3] & 8) == 0 || fighterData[1][7] >= 5) {
                                            this.lastHitFrame[0] = this.frameIndex;
                                        }
                                    }
                                    // Air attacks use anim 16 and set air state 2. Jumping needs
                                    // air state below 1, so only one air attack fits in a jump.
                                    if (airState == 1 && gameMode != 1) {
                                        anim = 16;
                                        airState = 2;
                                    }
                                    if (gameMode == 1 && airState != 2) {
                                        anim = 1;
                                    }
                                    if (startAttack != 0) {
                                        hitLanded = 0;
                                        if (gameMode != 1) {
                                            // The frame starts at -1 because the attack branch
                                            // below increments it before drawing, so the first
                                            // drawn frame is 0.
                                            frame = -1;
                                        }
                                        attacking = 1;
                                        int predictable = 0;
                                        // On difficulty 1, after more than 5 counted attacks, the
                                        // player is predictable when one move in slots 1..8 makes
                                        // up more than half the total. For example, 4 of 6 beats 6
                                        // >> 1 = 3. Slot 0 (anim 8) is not checked.
                                        if (difficulty == 1 && side == 0 && attackTotal > 5) {
                                            for (int k = attackCounts.length - 1; k > 0; k--) {
                                                if (attackCounts[k] > attackTotal >> 1) {
                                                    predictable = 1;
                                                }
                                            }
                                        }
                                        // A third identical combo move, or a predictable pattern,
                                        // lets the enemy counter. Either way the attack counts are
                                        // reset.
                                        if (side == 0 && gameMode != 1 && (comboLength == 3 && anim == comboMoves[2] || predictable != 0)) {
                                            if (comboLength == 3 && side == 0 && difficulty == 1) {
                                                comboLength = 0;
                                            }
                                            attackCounts = new int[9];
                                            attackTotal = 0;
                                            if (fighterData[0][9] < 100) {
                                                int distance = Math.abs(posX - fighterData[1][0]);
                                                if (canReact(4, fighterData[1][3]) && distance < screenWidth / 2) {
                                                    int counter;
                                                    // counterAttack is retried until it returns
                                                    // something other than -1. Each retry moves the
                                                    // enemy 2 px: +2 when the player's facing bit is
                                                    // clear, -2 otherwise.
                                                    for (counter = counterAttack(anim - 8, posX, fighterData[1][0]); counter == -1;
                                                            counter = counterAttack(anim - 8, posX, fighterData[1][0])) {
                                                        fighterData[1][0] += !flipped ? 2 : -2;
                                                    }
                                                    // A counter of 16 makes the enemy jump over the
                                                    // attack (flag 0x20). Any other value starts that
                                                    // counter anim for the enemy.
                                                    if (counter == 16) {
                                                        this.lastHitFrame[1] = this.frameIndex;
                                                        fighterData[1 - side][3] |= 0x20;
                                                    } else {
                                                        this.lastHitFrame[1] = this.frameIndex;
                                                        hitLanded = 1;
                                                        fighterData[1 - side][3] |= 4;
                                                        fighterData[1 - side][5] = counter;
                                                        fighterData[1 - side][4] = 0;
                                                        fighterData[1 - side][8] = 0;
                                                    }
                                                }
                                            }
                                        }
                                        if (side == 0) {
                                            // Cooldown after each player attack: 30 ticks on
                                            // difficulty 0, 10 on difficulty 1.
                                            comboCooldown = 30 - difficulty * 20;
                                            clearKeys();
                                        }
                                    }
                                    moveRight = 0;
                                    moveLeft = 0;
                                }
                                if (side == 0 && comboCooldown > 0) {
                                    comboCooldown--;
                                }
                                // Block (0x40) only starts on the ground from a neutral stance. It
                                // holds for about 6 ticks (see below).
                                if ((input & 0x40) != 0 && blocking == 0 && hurt == 0 && attacking == 0 && airState == 0 && knockedDown == 0) {
                                    blocking = 1;
                                    if (gameMode != 1 || tutorialStep > 0) {
                                        frame = 0;
                                    }
                                    clearKeys();
                                }
                                // Tutorial: health, meters and power are reset every tick and the
                                // round clock is restarted, so nothing can be won, lost or timed
                                // out. keyPressed[13] moves to the next of 12 steps, and step 12
                                // ends the tutorial.
                                if (gameMode == 1) {
                                    if ((input & 0x10) != 0) {
                                        keyHistory[side][0] = 53;
                                    }
                                    comboLength = 0;
                                    messageTimer = 0;
                                    fighterData[0][7] = 100;
                                    fighterData[1][7] = 100;
                                    fighterData[0][9] = 0;
                                    fighterData[1][9] = 0;
                                    fighterData[0][17] = 0;
                                    fighterData[1][17] = 0;
                                    comboLength = 0;
                                    roundStartTime = System.currentTimeMillis();
                                    if (keyPressed[13] == 1 && tutorialStep < 12) {
                                        int nextStep;
                                        // Guarded by tutorialStep < 12, so the net effect is
                                        // tutorialStep + 1.
                                        if (tutorialStep < 12) {
                                            tutorialStep = nextStep = tutorialStep + 1;
                                        } else {
                                            nextStep = 0;
                                        }
                                        tutorialStep = nextStep;
                                        clearKeys();
                                        fighterData[0][4] = 0;
                                        fighterData[1][4] = 0;
                                        fighterData[0][3] = 1;
                                        jumping = 0;
                                        hurt = 0;
                                        superMove = 0;
                                        attacking = 0;
                                        crouching = 0;
                                        blocking = 0;
                                        moveLeft = 0;
                                        moveRight = 0;
                                        if (tutorialStep == 12) {
                                            setSoftKeys(gameState);
                                            finishTutorial(1000);
                                        }
                                    }
                                    // Each tutorial step allows more actions. 0 allows walking
                                    // only, 1 adds jumping, 2 blocking, 3 crouching, and 4 onward
                                    // add attacks tied to specific key codes.
                                    if (tutorialStep == 0) {
                                        jumping = 0;
                                        hurt = 0;
                                        superMove = 0;
                                        attacking = 0;
                                        crouching = 0;
                                        blocking = 0;
                                    } else if (tutorialStep == 1) {
                                        hurt = 0;
                                        superMove = 0;
                                        attacking = 0;
                                        crouching = 0;
                                        blocking = 0;
                                    } else if (tutorialStep == 2) {
                                        hurt = 0;
                                        superMove = 0;
                                        attacking = 0;
                                        crouching = 0;
                                    } else if (tutorialStep == 3) {
                                        hurt = 0;
                                        superMove = 0;
                                        attacking = 0;
                                    } else if (tutorialStep == 4) {
                                        if (side == 0) {
                                            hurt = 0;
                                            superMove = 0;
                                        }
                                        if (jumping != 0) {
                                            attacking = 0;
                                        }
                                        if (crouching != 0 && attacking != 0 && anim == 1) {
                                            // Step 4 accepts only the crouch attack, started by
                                            // key 5 or select.
                                            if (keyHistory[side][0] != 53 && !selectPressed()) {
                                                attacking = 0;
                                            } else {
                                                anim = 8;
                                                frame = -1;
                                            }
                                        }
                                        if (crouching == 0 || keyHistory[side][0] == 55) {
                                            attacking = 0;
                                        }
                                    } else if (tutorialStep == 5) {
                                        if (side == 0) {
                                            hurt = 0;
                                            superMove = 0;
                                        }
                                        if (jumping != 0) {
                                            attacking = 0;
                                        }
                                        if (crouching != 0 && attacking != 0 && anim == 1) {
                                            if (keyHistory[side][0] == 53) {
                                                anim = 8;
                                                frame = -1;
                                            } else if (keyHistory[side][0] == 55) {
                                                anim = 9;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else if (anim == 1) {
                                            attacking = 0;
                                        }
                                    } else if (tutorialStep == 6) {
                                        if (side == 0) {
                                            hurt = 0;
                                            superMove = 0;
                                        }
                                        if (jumping != 0) {
                                            attacking = 0;
                                        }
                                        if (crouching != 0 && attacking != 0 && anim == 1) {
                                            if (keyHistory[side][0] == 53) {
                                                anim = 8;
                                                frame = -1;
                                            } else if (keyHistory[side][0] == 55) {
                                                anim = 9;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else if (keyHistory[side][0] == 53 && attacking != 0 && anim == 1) {
                                            // Step 6 adds a standing key-5 attack (anim 10) to the
                                            // crouch attacks of step 5.
                                            anim = 10;
                                            frame = -1;
                                        } else if (anim == 1) {
                                            attacking = 0;
                                        }
                                    } else if (tutorialStep == 7) {
                                        // Moving left clears leftHintTimer. Both hint timers count
                                        // up every tick in the later steps and are set to 12 or 15
                                        // when an attack or move is made.
                                        if (moveLeft != 0) {
                                            leftHintTimer = 0;
                                        }
                                        if (side == 0) {
                                            hurt = 0;
                                            superMove = 0;
                                        }
                                        if (jumping != 0) {
                                            attacking = 0;
                                        }
                                        if (crouching != 0 && attacking != 0 && anim == 1) {
                                            if (keyHistory[side][0] == 53) {
                                                anim = 8;
                                                frame = -1;
                                            } else if (keyHistory[side][0] == 55) {
                                                anim = 9;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else if (keyHistory[side][0] != 53 && keyHistory[side][0] != 49 && keyHistory[side][0] != 51
                                                || attacking == 0 || anim != 1) {
                                            if ((keyHistory[side][0] == 55 || keyHistory[side][0] == 42 || keyHistory[side][0] == 35)
                                                    && anim == 1) {
                                                attacking = 0;
                                            }
                                        } else {
                                            // Step 7 adds key 1 (anim 11).
                                            if (keyHistory[side][0] == 49) {
                                                anim = 11;
                                            } else if (keyHistory[side][0] == 53) {
                                                anim = 10;
                                            } else {
                                                attacking = 0;
                                            }
                                            frame = -1;
                                        }
                                        leftHintTimer++;
                                    } else if (tutorialStep == 8) {
                                        if (moveRight != 0) {
                                            rightHintTimer = 0;
                                            leftHintTimer = 15;
                                        }
                                        if (moveLeft != 0) {
                                            leftHintTimer = 0;
                                            rightHintTimer = 15;
                                        }
                                        if (side == 0) {
                                            hurt = 0;
                                            superMove = 0;
                                        }
                                        if (jumping != 0) {
                                            attacking = 0;
                                        }
                                        if (crouching != 0 && attacking != 0 && anim == 1) {
                                            if (keyHistory[side][0] == 53) {
                                                anim = 8;
                                                frame = -1;
                                            } else if (keyHistory[side][0] == 55) {
                                                anim = 9;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else if (keyHistory[side][0] != 53 && keyHistory[side][0] != 49 && keyHistory[side][0] != 51
                                                || attacking == 0 || anim != 1) {
                                            if ((keyHistory[side][0] == 55 || keyHistory[side][0] == 42 || keyHistory[side][0] == 35)
                                                    && anim == 1) {
                                                attacking = 0;
                                            }
                                        } else {
                                            // Step 8 adds key 3 (anim 12). Moving one way resets
                                            // that side's hint timer and sets the other side's to
                                            // 15.
                                            anim = 10;
                                            if (keyHistory[side][0] == 49) {
                                                leftHintTimer = 12;
                                                anim = 11;
                                            }
                                            if (keyHistory[side][0] == 51) {
                                                rightHintTimer = 12;
                                                anim = 12;
                                            }
                                            frame = -1;
                                        }
                                        leftHintTimer++;
                                        rightHintTimer++;
                                    } else if (tutorialStep == 9) {
                                        if (side == 0) {
                                            hurt = 0;
                                            superMove = 0;
                                        }
                                        if (jumping != 0) {
                                            attacking = 0;
                                        }
                                        if (moveRight != 0) {
                                            rightHintTimer = 0;
                                            leftHintTimer = 15;
                                        }
                                        if (moveLeft != 0) {
                                            leftHintTimer = 0;
                                            rightHintTimer = 15;
                                        }
                                        if (crouching != 0 && attacking != 0 && anim == 1) {
                                            if (keyHistory[side][0] == 53) {
                                                anim = 8;
                                                frame = -1;
                                            } else if (keyHistory[side][0] == 55) {
                                                anim = 9;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else if (keyHistory[side][0] != 53 && keyHistory[side][0] != 49 && keyHistory[side][0] != 51
                                                || attacking == 0 || anim != 1) {
                                            if (keyHistory[side][0] != 55 && keyHistory[side][0] != 42 && keyHistory[side][0] != 35
                                                    || attacking == 0 || anim != 1) {
                                                if (anim == 1) {
                                                    attacking = 0;
                                                }
                                            } else if (keyHistory[side][0] == 55) {
                                                // Step 9 adds a standing key-7 attack (anim 13).
                                                anim = 13;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else {
                                            anim = 10;
                                            if (keyHistory[side][0] == 49) {
                                                leftHintTimer = 12;
                                                anim = 11;
                                            }
                                            if (keyHistory[side][0] == 51) {
                                                rightHintTimer = 12;
                                                anim = 12;
                                            }
                                            frame = -1;
                                        }
                                        leftHintTimer++;
                                        rightHintTimer++;
                                    } else if (tutorialStep == 10) {
                                        if (side == 0) {
                                            hurt = 0;
                                            superMove = 0;
                                        }
                                        if (jumping != 0) {
                                            attacking = 0;
                                        }
                                        if (moveRight != 0) {
                                            rightHintTimer = 0;
                                            leftHintTimer = 15;
                                        }
                                        if (moveLeft != 0) {
                                            leftHintTimer = 0;
                                            rightHintTimer = 15;
                                        }
                                        if (crouching != 0 && attacking != 0 && anim == 1) {
                                            if (keyHistory[side][0] == 53) {
                                                anim = 8;
                                                frame = -1;
                                            } else if (keyHistory[side][0] == 55) {
                                                anim = 9;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else if (keyHistory[side][0] != 53 && keyHistory[side][0] != 49 && keyHistory[side][0] != 51
                                                || attacking == 0 || anim != 1) {
                                            if (keyHistory[side][0] != 55 && keyHistory[side][0] != 42 && keyHistory[side][0] != 35
                                                    || attacking == 0 || anim != 1) {
                                                if (anim == 1) {
                                                    attacking = 0;
                                                }
                                            } else if (keyHistory[side][0] == 55) {
                                                anim = 13;
                                                frame = -1;
                                            } else if (keyHistory[side][0] == 42) {
                                                // Step 10 adds star (anim 14).
                                                anim = 14;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else {
                                            anim = 10;
                                            if (keyHistory[side][0] == 49) {
                                                leftHintTimer = 12;
                                                anim = 11;
                                            }
                                            if (keyHistory[side][0] == 51) {
                                                rightHintTimer = 12;
                                                anim = 12;
                                            }
                                            frame = -1;
                                        }
                                        leftHintTimer++;
                                        rightHintTimer++;
                                    } else if (tutorialStep == 11) {
                                        if (side == 0) {
                                            hurt = 0;
                                            superMove = 0;
                                        }
                                        if (jumping != 0) {
                                            attacking = 0;
                                        }
                                        if (moveRight != 0) {
                                            rightHintTimer = 0;
                                            leftHintTimer = 15;
                                        }
                                        if (moveLeft != 0) {
                                            leftHintTimer = 0;
                                            rightHintTimer = 15;
                                        }
                                        if (crouching != 0 && attacking != 0 && anim == 1) {
                                            if (keyHistory[side][0] == 53) {
                                                anim = 8;
                                                frame = 0;
                                            } else if (keyHistory[side][0] == 55) {
                                                anim = 9;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else if (keyHistory[side][0] != 53 && keyHistory[side][0] != 49 && keyHistory[side][0] != 51
                                                || attacking == 0 || anim != 1) {
                                            if ((keyHistory[side][0] == 55 || keyHistory[side][0] == 42 || keyHistory[side][0] == 35)
                                                    && attacking != 0 && anim == 1) {
                                                if (keyHistory[side][0] == 55) {
                                                    anim = 13;
                                                    frame = -1;
                                                } else if (keyHistory[side][0] == 42) {
                                                    anim = 14;
                                                    frame = -1;
                                                } else {
                                                    // Step 11 adds pound (anim 15).
                                                    frame = -1;
                                                    anim = 15;
                                                }
                                            }
                                        } else {
                                            anim = 10;
                                            if (keyHistory[side][0] == 49) {
                                                leftHintTimer = 12;
                                                anim = 11;
                                            }
                                            if (keyHistory[side][0] == 51) {
                                                rightHintTimer = 12;
                                                anim = 12;
                                            }
                                            frame = -1;
                                        }
                                        if (anim == 1) {
                                            attacking = 0;
                                        }
                                        leftHintTimer++;
                                        rightHintTimer++;
                                    } else if (tutorialStep == 12) {
                                        if (side == 0) {
                                            hurt = 0;
                                            superMove = 0;
                                        }
                                        if (moveRight != 0 && jumping == 0) {
                                            rightHintTimer = 0;
                                            leftHintTimer = 15;
                                        }
                                        if (moveLeft != 0 && jumping == 0) {
                                            leftHintTimer = 0;
                                            rightHintTimer = 15;
                                        }
                                        // Step 12 adds the air attack on key 7, using the same air
                                        // state 2 rule as normal play.
                                        if (jumping != 0 && attacking != 0 && anim == 1) {
                                            if (keyHistory[side][0] == 55 && airState == 1) {
                                                airState = 2;
                                                anim = 16;
                                                frame = -1;
                                            }
                                        } else if (crouching != 0 && attacking != 0 && anim == 1) {
                                            if (keyHistory[side][0] == 53) {
                                                anim = 8;
                                                frame = -1;
                                            } else if (keyHistory[side][0] == 55) {
                                                anim = 9;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else if (keyHistory[side][0] != 53 && keyHistory[side][0] != 49 && keyHistory[side][0] != 51
                                                || attacking == 0 || anim != 1) {
                                            if ((keyHistory[side][0] == 55 || keyHistory[side][0] == 42 || keyHistory[side][0] == 35)
                                                    && attacking != 0 && anim == 1) {
                                                if (keyHistory[side][0] == 55) {
                                                    anim = 13;
                                                    frame = -1;
                                                } else if (keyHistory[side][0] == 42) {
                                                    anim = 14;
                                                    frame = -1;
                                                } else {
                                                    anim = 15;
                                                    frame = -1;
                                                }
                                            }
                                        } else {
                                            anim = 10;
                                            if (keyHistory[side][0] == 49) {
                                                leftHintTimer = 12;
                                                anim = 11;
                                            }
                                            if (keyHistory[side][0] == 51) {
                                                rightHintTimer = 12;
                                                anim = 12;
                                            }
                                            frame = -1;
                                        }
                                        if (anim == 1) {
                                            attacking = 0;
                                        }
                                        leftHintTimer++;
                                        rightHintTimer++;
                                    }
                                }
                                // Walking is ignored while hurt, attacking, blocking or knocked
                                // down. With no direction held, the running flag is also dropped.
                                if (moveLeft == 0 && moveRight == 0 || hurt != 0 || attacking != 0 || blocking != 0 || knockedDown != 0) {
                                    if (moveLeft == 0 && moveRight == 0) {
                                        running = 0;
                                    }
                                } else {
                                    crouching = 0;
                                    int walkExtra = 0;
                                    // In the air a fighter can only move forward. Input away from
                                    // its facing is cancelled.
                                    if (!flipped && moveRight != 0 && airState > 0) {
                                        moveRight = 0;
                                    }
                                    if (flipped && moveLeft != 0 && airState > 0) {
                                        moveLeft = 0;
                                    }
                                    // Fighter 0 skips the walk-start frames (anim 2) when moving
                                    // away from the opponent and goes straight to the loop part.
                                    if (character == 0 && (posX < fighterData[1 - side][0] && moveLeft != 0
                                            || posX > fighterData[1 - side][0] && moveRight != 0)
                                            && frame < animFrames[character][2].length * 1) {
                                        frame = animFrames[character][2].length * 1;
                                    }
                                    int walkAnim;
                                    // Frames below the length of anim 2 play the walk start. Later
                                    // frames play anim 3 toward the opponent or anim 4 away from
                                    // it, offset by that length.
                                    if (frame < animFrames[character][2].length * 1) {
                                        walkAnim = 2;
                                        sprite = frameSprite(character, walkAnim, frame);
                                        offsetX = frameOffsetX(character, walkAnim, frame, flipped);
                                    } else {
                                        walkAnim = 3;
                                        if (posX < fighterData[1 - side][0] && moveLeft != 0 || posX > fighterData[1 - side][0] && moveRight != 0) {
                                            walkAnim = 4;
                                        }
                                        sprite = frameSprite(character, walkAnim, frame - animFrames[character][2].length * 1);
                                    }
                                    frame++;
                                    // Reaching the end of the start part sets running. Past the
                                    // loop end, the frame wraps back to the start of the loop
                                    // part.
                                    if (frame == animFrames[character][2].length * 1) {
                                        running = 1;
                                    } else if (frame > animFrames[character][walkAnim].length * 1 + animFrames[character][2].length * 1) {
                                        frame = animFrames[character][2].length * 1;
                                    }
                                    // Facing only turns on the ground. Walking away from the
                                    // opponent turns the fighter to face the direction of travel.
                                    if (posX > fighterData[1 - side][0] && moveLeft != 0 && airState == 0) {
                                        flipped = false;
                                    }
                                    if (posX < fighterData[1 - side][0] && moveRight != 0 && airState == 0) {
                                        flipped = true;
                                    }
                                    // Step sizes: 10 px in the air, 4 px for a running fighter or
                                    // any grounded enemy, and 2 px for a walking player.
                                    int steps = jumping != 0 ? 10 : running == 0 && side != 1 ? 2 : 4;
                                    if (moveLeft != 0) {
                                        // Moves 1 px at a time and stops early once in contact and
                                        // level with or past the opponent's x, so fighters cannot
                                        // walk through each other.
                                        while (true) {
                                            int remaining = steps;
                                            steps = remaining - 1;
                                            if (remaining <= 0 || inContact(posX, posY, fighterData[1 - side][0], fighterData[1 - side][1])
                                                    && posX >= fighterData[1 - side][0]) {
                                                break;
                                            }
                                            posX--;
                                        }
                                    }
                                    if (moveRight != 0) {
                                        while (true) {
                                            int remaining = steps;
                                            steps = remaining - 1;
                                            if (remaining <= 0 || inContact(posX, posY, fighterData[1 - side][0], fighterData[1 - side][1])
                                                    && posX <= fighterData[1 - side][0]) {
                                                break;
                                            }
                                            posX++;
                                        }
                                    }
                                    // steps ends at -1 when all steps were used. A value above 0
                                    // means movement was blocked with at least 2 steps left, so
                                    // the walk cycle restarts.
                                    if (steps > 0) {
                                        frame = 0;
                                        running = 0;
                                    }
                                }
                                // Attack animation. The frame advances before the sprite is looked
                                // up, which is why attacks start at frame -1.
                                if (attacking != 0 && blocking == 0) {
                                    frame++;
                                    sprite = frameSprite(character, anim, frame);
                                    flip = 0;
                                    // These sprites use flip value 4. When facing left, 1 - flip
                                    // turns it into -3.
                                    if (fighterIds[side] == 0 && (anim == 15 || anim == 22) && sprite == 39 || anim == 9 && sprite == 59) {
                                        flip = 4;
                                    }
                                    // Per-sprite vertical corrections for fighter id 2.
                                    if (fighterIds[side] == 2 && sprite == 32) {
                                        offsetY = 11;
                                    }
                                    if (fighterIds[side] == 2 && sprite == 31) {
                                        offsetY = -4;
                                    }
                                    if (fighterIds[side] == 4 && anim == 15 && (sprite == 34 || sprite == 35)) {
                                        flip = 4;
                                    }
                                    if (!flipped) {
                                        flip = 1 - flip;
                                    }
                                    offsetX = frameOffsetX(character, anim, frame, flipped);
                                    // Damage is checked only on the first frame of a held sprite:
                                    // it differs from the previous frame and equals the next one.
                                    // It is also skipped once a hit has landed, so an attack hits
                                    // at most once.
                                    if (sprite != frameSprite(character, anim, frame - 1) && frame % 1 == 0
                                            && sprite == frameSprite(character, anim, frame + 1) && hitLanded == 0) {
                                        // Anim 12 skips one extra frame at the moment of contact.
                                        if (anim == 12) {
                                            frame++;
                                        }
                                        // Reach is measured from half the sprite span in front of
                                        // the attacker to the opponent's x, and negated when
                                        // facing right. Any value under 15, negative ones
                                        // included, counts as contact.
                                        int reach = posX + offsetX + (map.getFrameSpan(side, sprite) * (!flipped ? -1 : 1) >> 1)
                                                - fighterData[1 - side][0];
                                        if (flipped) {
                                            reach *= -1;
                                        }
                                        // Opponents already hurt or knocked down cannot be hit
                                        // again.
                                        if ((reach < 15 || Math.abs(reach) < 15) && (fighterData[1 - side][3] & 8) == 0
                                                && (fighterData[1 - side][3] & 0x100) == 0) {
                                            // Anim 9 against a jumping opponent does no damage. It
                                            // only clears the attacker's meter if that meter is
                                            // full.
                                            if (anim == 9 && (fighterData[1 - side][3] & 0x20) != 0) {
                                                if (guardMeter >= 100) {
                                                    guardMeter = 0;
                                                }
                                            } else {
                                                if (side == 0 && difficulty == 1) {
                                                    attackCounts[anim - 8]++;
                                                    attackTotal++;
                                                }
                                                // The combo length grows only while the player
                                                // repeats the same anim, up to 3. A different anim
                                                // resets it to 0.
                                                if (side == 0) {
                                                    comboMoves[comboLength] = anim;
                                                    if (comboLength > 0) {
                                                        if (comboMoves[comboLength] != comboMoves[comboLength - 1]) {
                                                            comboLength = 0;
                                                        } else if (comboLength < 3) {
                                                            comboLength++;
                                                        }
                                                    } else {
                                                        comboLength++;
                                                    }
                                                }
                                                int blocked = (fighterData[1 - side][3] & 0x10) != 0 ? 1 : 0;
                                                // A standing block does not stop anim 8; only a
                                                // crouching block does. Anim 9 can never be blocked.
                                                if (blocked != 0 && anim == 8 && (fighterData[1 - side][3] & 0x40) == 0) {
                                                    blocked = 0;
                                                }
                                                if (blocked != 0 && anim == 9) {
                                                    blocked = 0;
                                                }
                                                hitLanded = 1;
                                                fighterData[1 - side][4] = 0;
                                                fighterData[1 - side][3] |= 8;
                                                fighterData[1 - side][3] &= ~4;
                                                fighterData[1 - side][6] = 0;
                                                int damage = damageFor(anim, fighterIds[1 - side], fighterIds[1 - side]);
                                                if (blocked != 0) {
                                                    damage = 0;
                                                    // A blocked hit does no damage, plays the block
                                                    // reaction (anim 6) and breaks the streak.
                                                    fighterData[1 - side][5] = 6;
                                                    hitStreak = 0;
                                                } else {
                                                    // A hit within 4 time units of the previous one
                                                    // extends the streak. Otherwise the streak restarts
                                                    // at 0.
                                                    if (elapsedTime() - lastHitTime < 4L) {
                                                        lastHitTime = (int) elapsedTime();
                                                        hitStreak++;
                                                    } else {
                                                        lastHitTime = (int) elapsedTime();
                                                        hitStreak = 0;
                                                    }
                                                    spawnHitEffect(anim - 8, posX + offsetX, posY, flipped ? 0 : 1, character, side, frame);
                                                    fighterData[1 - side][5] = 17;
                                                    // Heavy moves 9, 12 and 15 show a message. They also
                                                    // knock an airborne opponent down (anim 19), and
                                                    // anim 9 always does.
                                                    if (anim == 9 || anim == 12 || anim == 15) {
                                                        messageTimer = 10;
                                                        if (side == 0) {
                                                            messageId = 98 + nextRandom() / 13 % 3;
                                                        } else {
                                                            messageId = 101 + nextRandom() / 13 % 3;
                                                        }
                                                        if (fighterData[1 - side][6] >> 24 > 0) {
                                                            fighterData[1 - side][6] = 0;
                                                            fighterData[1 - side][3] &= ~0x20;
                                                            fighterData[1 - side][5] = 19;
                                                        }
                                                        if (anim == 9) {
                                                            fighterData[1 - side][3] &= ~0x20;
                                                            fighterData[1 - side][5] = 19;
                                                        }
                                                    }
                                                    // From the third chained hit on, each hit adds 34
                                                    // power, so three such hits reach the cap: 102 is
                                                    // clamped to 100.
                                                    if (hitStreak > 2) {
                                                        if (power < 100 && blocked == 0) {
                                                            power += 34;
                                                        }
                                                        if (power >= 100) {
                                                            power = 100;
                                                            // The first time power fills while superHintState is
                                                            // 1, the super hint is shown and the round clock is
                                                            // paused via pauseStartTime.
                                                            if (side == 0 && superHintState == 1) {
                                                                superHintState = 2;
                                                                messageTimer = 10;
                                                                messageId = 115;
                                                                pauseStartTime = System.currentTimeMillis();
                                                            } else {
                                                                messageTimer = 10;
                                                                messageId = 114;
                                                                comboHits = hitStreak - 2;
                                                            }
                                                        } else {
                                                            messageTimer = 10;
                                                            messageId = 114;
                                                            comboHits = hitStreak - 2;
                                                        }
                                                    }
                                                }
                                                // An attacker with a full meter doubles this hit's
                                                // damage (8 becomes 16), sets guardBroken and
                                                // empties the meter.
                                                if (guardMeter >= 100) {
                                                    hitStreak = 0;
                                                    guardBroken = true;
                                                    guardMeter = 0;
                                                    damage <<= 1;
                                                    fighterData[1 - side][5] = 19;
                                                } else if (blocked == 0) {
                                                    // Each unblocked hit adds 15 meter and 4 power. When
                                                    // the meter fills, it clamps to 100 and resets the
                                                    // opponent's stun timer so the freeze starts fresh.
                                                    guardMeter += 15;
                                                    if (guardMeter >= 100) {
                                                        fighterData[1 - side][16] = 0;
                                                        guardMeter = 100;
                                                    }
                                                    power += 4;
                                                    if (power > 100) {
                                                        power = 100;
                                                    }
                                                    if (side == 0 && superHintState == 1 && power == 100) {
                                                        superHintState = 2;
                                                        messageTimer = 10;
                                                        messageId = 115;
                                                        pauseStartTime = System.currentTimeMillis();
                                                    }
                                                }
                                                fighterData[1 - side][7] -= damage;
                                            }
                                        }
                                    }
                                    // At the end of an attack anim, the player may be pushed 6 px
                                    // back toward the opponent, and the enemy may counter with
                                    // anim 10. The low bit of nextRandom()/17 decides the counter.
                                    if (frame == animFrames[character][anim].length * 1) {
                                        if ((hitLanded == 1 && side == 0 && anim == 10 || anim == 11 || anim == 12)
                                                && Math.abs(posX - fighterData[1 - side][0]) > attackRanges[side] && gameMode != 1) {
                                            posX += !flipped ? -6 : 6;
                                        }
                                        if (side == 0 && (nextRandom() / 17 & 1) == 0 && gameMode != 1 && (fighterData[1 - side][3] & 8) == 0
                                                && Math.abs(posX - fighterData[1 - side][0]) < attackRanges[side] + 20
                                                && (fighterData[1 - side][3] & 4) == 0 && (fighterData[1 - side][3] & 0x100) == 0) {
                                            fighterData[1 - side][8] = 0;
                                            fighterData[1 - side][3] |= 4;
                                            fighterData[1 - side][5] = 10;
                                            fighterData[1 - side][4] = 0;
                                        }
                                        frame = 0;
                                        attacking = 0;
                                        // A player within 80 px of the map's right edge, or an
                                        // enemy with x below half the screen width, gets a random
                                        // retreat of 0..19 ticks when nextRandom() is
                                        // non-negative.
                                        if (side == 0 && map.mapPixelWidth - posX < 80) {
                                            playerRetreatFrames = nextRandom() / 17 % 20;
                                        }
                                        if (side == 1 && posX < screenWidth >> 1) {
                                            enemyRetreatFrames = nextRandom() / 17 % 20;
                                        }
                                        if (gameMode == 1) {
                                            leftHintTimer = 15;
                                            rightHintTimer = 15;
                                            anim = 0;
                                        }
                                    }
                                }
                                // Jump arc: frames 2-3 rise jumpStep, 4-5 rise jumpStep >> 2, 6-7
                                // fall jumpStep >> 2, and 8-11 fall jumpStep. With jumpStep 12
                                // that is 30 up and 54 down, and the ground clamp absorbs the
                                // difference.
                                if (hurt == 0 && knockedDown == 0 && blocking == 0 && superMove == 0) {
                                    if (jumping != 0) {
                                        jumpFrame++;
                                        if (jumpFrame >= 2) {
                                            if (jumpFrame < 4) {
                                                posY -= jumpStep;
                                            } else if (jumpFrame < 6) {
                                                posY -= jumpStep >> 2;
                                            } else if (jumpFrame < 8) {
                                                posY += jumpStep >> 2;
                                            } else if (jumpFrame < 12) {
                                                posY += jumpStep;
                                            } else {
                                                jumping = 0;
                                                jumpFrame = 0;
                                            }
                                        }
                                        if (attacking == 0) {
                                            sprite = frameSprite(character, 5, jumpFrame >> 1);
                                            offsetX = frameOffsetX(character, 5, jumpFrame >> 1, flipped);
                                        }
                                        // Larger y is lower. baseY - barOffsets[0] is the ground,
                                        // and y never goes below 0.
                                        posY = map.clamp(posY, 0, baseY - barOffsets[0]);
                                    } else {
                                        if (posY < baseY - barOffsets[0]) {
                                            // Off the ground and not jumping, a fighter falls 10
                                            // px per tick. Air state returns to 0 only on landing.
                                            posY += 10;
                                        } else {
                                            airState = 0;
                                        }
                                        posY = map.clamp(posY, 0, baseY - barOffsets[0]);
                                        if (moveLeft == 0 && moveRight == 0 && attacking == 0 && hurt == 0) {
                                            anim = 1;
                                            // While the opponent's meter is exactly 100, idle
                                            // frames advance at quarter speed instead of half.
                                            // With a 4-frame idle anim, the counter wraps at 16
                                            // instead of 8, and the sprite index is counter >>
                                            // slowShift.
                                            int slowShift = fighterData[1 - side][9] == 100 ? 2 : 1;
                                            frame = (frame + 1) % (animFrames[character][1].length * 1 << slowShift);
                                            sprite = frameSprite(character, 1, frame >> slowShift);
                                            offsetX = frameOffsetX(character, 1, frame >> slowShift, flipped);
                                            if (crouching != 0) {
                                                sprite = frameSprite(character, 7, frame);
                                                offsetX = frameOffsetX(character, 7, frame, flipped);
                                            }
                                        }
                                        if (airState > 0 && attacking == 0) {
                                            sprite = frameSprite(character, 5, 0);
                                        }
                                    }
                                }
                                // Getting hurt cancels any jump and forces air state 2, so no jump
                                // or air attack starts until landing.
                                if (hurt != 0) {
                                    airState = 2;
                                    hitStreak = 0;
                                    jumping = 0;
                                    jumpFrame = 0;
                                    // An enemy with 5 or less health shows a taunt on hit-frame 0
                                    // when the low two bits of elapsedTime() are zero. Fighter id
                                    // 4 uses its own message.
                                    if (frame == 0 && side == 1 && health <= 5 && (elapsedTime() & 3L) == 0L) {
                                        messageTimer = 10;
                                        messageId = 104;
                                        if (character == 4) {
                                            messageId = 105;
                                        }
                                    }
                                    if (health <= 0) {
                                        anim = 19;
                                    } else if (blocking == 0 && side == 1 && gameMode != 1 && (fighterData[1 - side][3] & 0x80) == 0
                                            && health > 10 && (nextRandom() & 3) == 0 && frame == 2 && anim != 19 && difficulty == 0
                                            && fighterData[0][9] < 100) {
                                        hitLanded = 0;
                                        attacking = 1;
                                        anim = 10;
                                        if (gameMode != 1) {
                                            posX -= 10;
                                        }
                                        frame = 0;
                                        hurt = 0;
                                    }
                                    if ((fighterData[1 - side][3] & 0x80) == 0 && blocking == 0) {
                                        if (difficulty != 0) {
                                            if (health > 0 && gameMode != 1 && character != 1) {
                                                // Pushback is taken from the attacker's facing. -(10
                                                // - frame) is computed before the shift, so frame 0
                                                // gives -3 one way and +2 the other.
                                                posX += (fighterData[1 - side][3] & 1) == 0 ? -(10 - frame) >> 2 : 10 - frame >> 2;
                                            }
                                        } else if ((side == 1 && comboLength <= 1 || side == 0) && health > 0 && gameMode != 1
                                                && character != 1) {
                                            posX += (fighterData[1 - side][3] & 1) == 0 ? -(10 - frame) >> 2 : 10 - frame >> 2;
                                        }
                                    }
                                    sprite = frameSprite(character, anim, frame);
                                    offsetX = frameOffsetX(character, anim, frame, flipped);
                                    // The post-increment compares the old frame. The hurt anim
                                    // ends after its last frame; anim 19 then becomes a knockdown.
                                    if (frame++ >= animFrames[character][anim].length * 1 - 1) {
                                        if (health > 0) {
                                            if (anim == 19) {
                                                knockedDown = 1;
                                                downTimer = 0;
                                            }
                                            crouching = 0;
                                            frame = 0;
                                            hurt = 0;
                                        } else {
                                            // -100 marks a fighter that has finished falling at 0
                                            // health. It fits the byte local, and the round-end
                                            // and replay checks test for it.
                                            health = -100;
                                        }
                                    }
                                    if (posY < baseY - barOffsets[0]) {
                                        posY += 5;
                                    } else {
                                        airState = 0;
                                    }
                                    posY = map.clamp(posY, 0, baseY - barOffsets[0]);
                                }
                                if (knockedDown != 0) {
                                    anim = 20;
                                    sprite = frameSprite(character, 20, frame);
                                    offsetX = frameOffsetX(character, 20, frame, flipped);
                                    // Time on the ground grows as health drops: at 40 health the
                                    // fighter stays down for more than 20 ticks before the get-up
                                    // frames advance.
                                    if (downTimer++ > (100 - health) / 3) {
                                        if (frame++ > animFrames[character][anim].length * 1) {
                                            downTimer = 0;
                                            knockedDown = 0;
                                            frame = 0;
                                            // A getting-up enemy may attack at once with anim 8 or
                                            // 9 when its tick is a multiple of (6 - power), which
                                            // is shifted left by 2 on difficulty 0. Power 5 gives
                                            // 1, or 4 on difficulty 0.
                                            int interval = 5 - powerValues[fighterIds[1]] + 1;
                                            if (difficulty == 0) {
                                                interval <<= 2;
                                            }
                                            if (side == 1 && nextTick % interval == 0 && health > 10 && fighterData[0][9] < 100 && gameMode != 1) {
                                                anim = 8 + (nextRandom() & 1);
                                                frame = 1;
                                                attacking = 1;
                                                hitLanded = 0;
                                            }
                                        }
                                    } else {
                                        sprite = frameSprite(character, 19, 50);
                                        offsetX = frameOffsetX(character, 19, 50, flipped);
                                    }
                                }
                                if (blocking != 0) {
                                    // Blocking clears the opponent's hit streak. The block lasts
                                    // until its frame passes 4, which is 6 ticks unless hurt.
                                    fighterData[1 - side][15] = 0;
                                    if (hurt == 0 && frame++ > 4) {
                                        frame = 0;
                                        blocking = 0;
                                    }
                                    sprite = frameSprite(character, crouching != 0 ? 21 : 6, hurt != 0 ? 1 : 0);
                                    offsetX = frameOffsetX(character, crouching != 0 ? 21 : 6, hurt != 0 ? 1 : 0, flipped);
                                }
                                // The super drains 4 power per tick and empties the meter, so full
                                // power lasts at most 25 ticks.
                                if (superMove != 0) {
                                    guardMeter = 0;
                                    power -= 4;
                                    if (power < 0) {
                                        power = 0;
                                    }
                                    sprite = frameSprite(character, 22, frame);
                                    if (fighterIds[side] == 0 && sprite == 39) {
                                        flip = 4;
                                    }
                                    offsetX = frameOffsetX(character, 22, frame, flipped);
                                    int followUp = followUpAttack(character, sprite);
                                    // The super uses the same first-frame-of-a-held-sprite contact
                                    // test with a 20 px reach. Any contact sets throwHit.
                                    if (sprite != frameSprite(character, 22, frame - 1) && frame % 1 == 0
                                            && sprite == frameSprite(character, 22, frame + 1)) {
                                        int reach = posX + offsetX + (map.getFrameSpan(side, sprite) * (!flipped ? -1 : 1) >> 1)
                                                - fighterData[1 - side][0];
                                        if (flipped) {
                                            reach *= -1;
                                        }
                                        if (reach < 20 || Math.abs(reach) < 20) {
                                            throwHit = 1;
                                            if (followUp != -1) {
                                                spawnHitEffect(followUp - 8, posX + offsetX, posY, flipped ? 0 : 1, character, side, 0);
                                            }
                                            // The last super frame deals 15 damage, clamped at 0,
                                            // and knocks the opponent down (anim 19). Earlier
                                            // contact frames only cause hit-stun (anim 17).
                                            if (frame + 1 == animLength(character, 22)) {
                                                fighterData[1 - side][6] = 0;
                                                fighterData[1 - side][3] &= ~0x20;
                                                comboCooldown = 10;
                                                fighterData[1 - side][4] = 0;
                                                fighterData[1 - side][3] |= 8;
                                                fighterData[1 - side][3] &= ~4;
                                                fighterData[1 - side][2] = 0;
                                                fighterData[1 - side][5] = 19;
                                                fighterData[1 - side][7] -= 15;
                                                if (fighterData[1 - side][7] < 0) {
                                                    fighterData[1 - side][7] = 0;
                                                }
                                            } else if (frame != animFrames[character][22].length * 1 - 1) {
                                                fighterData[1 - side][4] = 0;
                                                fighterData[1 - side][3] |= 8;
                                                fighterData[1 - side][5] = 17;
                                            }
                                        }
                                    }
                                    if (frame++ >= animFrames[character][22].length * 1) {
                                        frame = 0;
                                        superMove = 0;
                                    }
                                }
                                // The stored x is kept 20 px inside the scroll bounds, but the
                                // local posX used above for this tick is not clamped.
                                int clampedX = map.clamp(posX, map.minScrollX + 20, map.maxScrollX - 20);
                                if (health <= -100) {
                                    // The replay starts at the surviving side's last attack. When
                                    // the player falls, it starts at the enemy's.
                                    if (replayEnd == 0) {
                                        replayStart = this.lastHitFrame[0];
                                        if (side == 0) {
                                            replayStart = this.lastHitFrame[1];
                                        }
                                        replayEnd = this.frameIndex;
                                    }
                                    for (byte layer = 0; layer < 4; layer++) {
                                        updateBackground(layer);
                                    }
                                }
                                // Everything read into locals at the top is written back here. A
                                // direct write to this side's own slots earlier in the same pass
                                // is overwritten, so own changes must go through the locals. Slots
                                // 2 and 12 are not written back.
                                state[16] = stunTimer;
                                state[17] = power;
                                state[10] = sprite;
                                state[9] = guardMeter;
                                state[0] = clampedX;
                                state[1] = posY;
                                state[5] = anim;
                                state[13] = nextTick;
                                state[4] = frame;
                                state[7] = health;
                                state[11] = downTimer;
                                state[8] = hitLanded;
                                state[14] = lastHitTime;
                                state[15] = hitStreak;
                                // Jump frame 5 with air state 2 packs to (5 << 24) + (2 << 16) =
                                // 84017152. The lower 16 bits are always 0.
                                state[6] = (jumpFrame << 24 & ~0xffffff) + (airState << 16 & 0xff0000);
                                // Flag bits: 1 facing right, 2 running, 4 attacking, 8 hurt, 16
                                // blocking, 32 jumping, 64 crouching, 128 super, 256 knocked down.
                                // Any other bit is dropped on every tick.
                                state[3] = (flipped ? 1 : 0) | (running != 0 ? 2 : 0) | (attacking != 0 ? 4 : 0) | (hurt != 0 ? 8 : 0)
                                        | (blocking != 0 ? 16 : 0) | (jumping != 0 ? 32 : 0) | (crouching != 0 ? 64 : 0)
                                        | (superMove != 0 ? 128 : 0) | (knockedDown != 0 ? 256 : 0);
                                if (replayMode == 1) {
                                    recordFrame(1, clampedX + offsetX, posY + offsetY, sprite, side, flip);
                                }
                                map.queueRequest(clampedX + offsetX, posY + offsetY, sprite, side, flip);
                                // Only the player drives the camera. It closes half the gap each
                                // tick while more than 5 px away, then snaps: a gap of 20 moves
                                // 10, and -7 moves -4.
                                if (side == 0) {
                                    int dx = clampedX - cameraX;
                                    if (hurt != 0 && anim == 19) {
                                        dx += offsetX;
                                    }
                                    if (!flipped) {
                                        dx -= screenWidth >> 1;
                                    }
                                    cameraY = 20;
                                    if (dx != 0) {
                                        int step = Math.abs(dx) > 5 ? dx >> 1 : dx;
                                        cameraX += step;
                                    }
                                    // Shake moves the camera vertically by a random 0..4 px, up or
                                    // down.
                                    if (shakeFrames > 0) {
                                        shakeFrames--;
                                        cameraY -= nextRandom() % 5 * ((nextRandom() / 17 & 1) == 0 ? 1 : -1);
                                    }
                                    map.scrollTo(cameraX - (screenWidth >> 2), cameraY);
                                }
                            }
                        } catch (Exception e) {}
                        updateEffects();
                        // Once a fighter has finished falling, recording stops and playback begins
                        // from replayStart, which is clamped to 0.
                        if (replayEnd != 0 && replayMode == 1) {
                            replayMode = 2;
                            replayEnd = this.frameIndex;
                            replayIndex = replayStart < 0 ? (byte) 0 : replayStart;
                        }
                        redraw();
                        // A logic pass longer than 1 s is added back to the round clock so the
                        // stall is not counted. hideNotify is then called directly.
                        if (System.currentTimeMillis() - logicStart > 1000L) {
                            roundStartTime += System.currentTimeMillis() - logicStart;
                            hideNotify();
                        }
                        short hintFrames = 0;
                        // Modal super hint. The fight waits for select or fire, the time spent
                        // here is added back to the round clock, and state 3 keeps the hint from
                        // showing again.
                        while (superHintState == 2) {
                            hintFrames++;
                            if (hintFrames == 1) {
                                setSoftKeys(1);
                                leftLabel = "Ok ";
                            }
                            messageTimer = 9;
                            if (!selectPressed() && !firePressed()) {
                                clearKeys();
                                redraw();
                                while (System.currentTimeMillis() - frameStart < 30L) {
                                    try {
                                        Thread.yield();
                                    } catch (Exception e) {}
                                }
                                continue;
                            }
                            roundStartTime += System.currentTimeMillis() - pauseStartTime;
                            superHintState = 3;
                            setSoftKeys(1);
                            rightLabel = "Pause ";
                            messageTimer = 0;
                            break;
                        }
                        // Pause. In state 32, menu item 0 resumes, 1 toggles the language, and 2
                        // asks to quit (state 36). Tutorial goes straight to 36. Time spent paused
                        // is added back to the round clock on resume.
                        if (pauseRequested() || gameState == 32) {
                            pauseStartTime = System.currentTimeMillis();
                            clearKeys();
                            gameState = 32;
                            if (gameMode == 1) {
                                setSoftKeys(1000);
                                gameState = 36;
                            }
                            stopMusic();
                            while (gameState == 32 || gameState == 36) {
                                while (gameState == 32) {
                                    frameStart = System.currentTimeMillis();
                                    if (upPressed()) {
                                        menuSelection = prevIndex(2);
                                    }
                                    if (downPressed()) {
                                        menuSelection = nextIndex(2);
                                    }
                                    if (firePressed()) {
                                        if (menuSelection == 0) {
                                            roundStartTime += System.currentTimeMillis() - pauseStartTime;
                                            gameState = 30;
                                        }
                                        if (menuSelection == 1) {
                                            // Toggles between 0 and 1; from the initial 2 the
                                            // first press gives 1.
                                            languageIndex = (byte) ((languageIndex + 1) % 2);
                                        }
                                        if (menuSelection == 2) {
                                            gameState = 36;
                                        }
                                    }
                                    clearKeys();
                                    redraw();
                                    while (System.currentTimeMillis() - frameStart < 30L) {
                                        try {
                                            Thread.yield();
                                        } catch (Exception e) {}
                                    }
                                }
                                while (gameState == 36) {
                                    frameStart = System.currentTimeMillis();
                                    if (upPressed()) {
                                        menuSelection = prevIndex(1);
                                    }
                                    if (downPressed()) {
                                        menuSelection = nextIndex(1);
                                    }
                                    if (firePressed()) {
                                        if (menuSelection == 0) {
                                            roundStartTime += System.currentTimeMillis() - pauseStartTime;
                                            clearKeys();
                                            // Quitting from the confirmation returns to menu state
                                            // 0, or to 12 in tutorial.
                                            gameState = 0;
                                            if (gameMode == 1) {
                                                gameState = 12;
                                            }
                                            break;
                                        }
                                        if (menuSelection == 1) {
                                            setSoftKeys(gameState);
                                            gameState = 32;
                                            if (gameMode == 1) {
                                                gameState = 30;
                                                if (tutorialStep == 12) {
                                                    finishTutorial(1000);
                                                } else {
                                                    resumeTutorial();
                                                }
                                                returnState = 30;
                                            }
                                        }
                                    }
                                    clearKeys();
                                    redraw();
                                    while (System.currentTimeMillis() - frameStart < 30L) {
                                        try {
                                            Thread.yield();
                                        } catch (Exception e) {}
                                    }
                                }
                            }
                        }
                        // It is a draw when, after timeout, both fighters are idle with equal
                        // health, or when both health values are exactly 0. A draw awards no
                        // round.
                        if (gameMode != 1 && System.currentTimeMillis() - roundStartTime > roundTimeout * 2 && fighterData[0][5] == 1
                                && fighterData[1][5] == 1 && fighterData[0][7] == fighterData[1][7]
                                || fighterData[0][7] == fighterData[1][7] && fighterData[0][7] == 0) {
                            stopMusic();
                            clearKeys();
                            gameState = 34;
                            while (gameState == 34) {
                                frameStart = System.currentTimeMillis();
                                if (firePressed()) {
                                    roundStartTime = System.currentTimeMillis();
                                    replayEnd = 0;
                                    replayStart = 0;
                                    replayIndex = 0;
                                    replayMode = 1;
                                    transitionPos = 0;
                                    gameState = 33;
                                    // After a draw the round replays (state 33) until one side has
                                    // 2 wins, then the match-result state 35 follows.
                                    if (roundWins[0] < 2 && roundWins[1] < 2) {
                                        break;
                                    }
                                    if (roundWins[0] >= 2) {
                                        byte nextOpponent;
                                        if (opponentIndex < 3) {
                                            opponentIndex = nextOpponent = (byte) (opponentIndex + 1);
                                        } else {
                                            nextOpponent = opponentIndex;
                                        }
                                        opponentIndex = nextOpponent;
                                    }
                                    resultId = roundWins[0] < roundWins[1] ? 24 : 25;
                                    gameState = 35;
                                    break;
                                }
                                redraw();
                                while (System.currentTimeMillis() - frameStart < 30L) {
                                    try {
                                        Thread.yield();
                                    } catch (Exception e) {}
                                }
                            }
                        } else if (gameMode != 1 && (fighterData[0][7] <= -100 || fighterData[1][7] <= -100
                                || System.currentTimeMillis() - roundStartTime > roundTimeout * 2)) {
                            stopMusic();
                            clearKeys();
                            map.minScrollX = 0;
                            map.maxScrollX = map.mapPixelWidth - 96;
                            // Equal health gives both sides a round win: 40 against 40 adds 1 to
                            // each.
                            roundWins[0] += fighterData[0][7] < fighterData[1][7] ? 0 : 1;
                            roundWins[1] += fighterData[0][7] > fighterData[1][7] ? 0 : 1;
                            transitionPos = 0;
                            introPhase = 0;
                            transitionTicks = 0;
                            replayStart = 0;
                            gameState = 31;
                            timeUp = false;
                            // Result 22 means the player lost the round, 23 that the player won
                            // it. Story bonuses are added only on wins, and a 100-health win
                            // counts as perfect.
                            resultId = fighterData[0][7] < fighterData[1][7] ? 22 : 23;
                            if (gameMode == 0 && resultId == 23) {
                                totalHealthBonus += fighterData[0][7];
                                totalTimeBonus = (int) (totalTimeBonus + (roundTimeout / 1000 - elapsedTime()));
                                if (fighterData[0][7] == 100) {
                                    perfectRounds++;
                                }
                            }
                            cameraShift = 0;
                            if (System.currentTimeMillis() - roundStartTime > roundTimeout * 2) {
                                timeUp = true;
                                replayMode = 2;
                                // Timeout replay starts two frames back in the 100-slot ring:
                                // frameIndex 1 gives 98. It then walks backwards and needs some
                                // slot whose first value is -1; without one the loop does not end.
                                replayIndex = replayEnd = this.frameIndex;
                                if (replayIndex - 2 < 0) {
                                    replayIndex = (byte) (replayBuffer.length - 1 + replayIndex - 2);
                                } else {
                                    replayIndex -= 2;
                                }
                                // walk back to the start of the recorded replay
                                while (true) {
                                    if (replayBuffer[replayIndex][0] == -1) {
                                        replayIndex++;
                                        break;
                                    }
                                    if (--replayIndex < 0) {
                                        replayIndex = (byte) (replayBuffer.length - 1);
                                    }
                                }
                            } else if (resultId == 22) {
                                // After a player loss the result camera offset depends on where
                                // the player stands; after a win it depends on where the enemy
                                // stands.
                                if (map.offsetX == 0) {
                                    cameraShift = 35;
                                } else if (fighterData[0][0] - map.offsetX < 50) {
                                    cameraShift = 15;
                                } else if (fighterData[0][0] - map.offsetX > 50) {
                                    cameraShift = -35;
                                }
                            } else if (fighterData[1][0] - map.offsetX > 125) {
                                cameraShift = -15;
                            } else if (fighterData[1][0] - map.offsetX < 45) {
                                cameraShift = 15;
                            }
                            // Modes 0 and 5 are best of three. Mode 2 ends after one round won by
                            // either side. Modes 4 and 6 always end after one round, and mode 6
                            // shows message 107 on timeout.
                            switch (gameMode) {
                                case 0:
                                case 5:
                                    if (roundWins[0] < 2 && roundWins[1] < 2) {
                                        break;
                                    }
                                    gameState = 35;
                                    break;
                                case 2:
                                    if (roundWins[0] < 1 && roundWins[1] < 1) {
                                        break;
                                    }
                                    gameState = 35;
                                    break;
                                case 4:
                                    if (roundWins[0] >= 1 || roundWins[1] >= 1) {
                                        messageId = roundWins[0] >= 1 ? 23 : 22;
                                    }
                                    gameState = 35;
                                    break;
                                case 6:
                                    if (roundWins[0] >= 1 || roundWins[1] >= 1) {
                                        messageId = roundWins[0] >= 1 ? 23 : 22;
                                    }
                                    if (System.currentTimeMillis() - roundStartTime > roundTimeout * 2) {
                                        messageId = 107;
                                    }
                                    gameState = 35;
                                    break;
                                default:
                                    break;
                            }
                            if (gameState == 35) {
                                resultId = roundWins[0] < roundWins[1] ? 24 : 25;
                            }
                            if (gameMode == 0 && resultId == 25) {
                                matchesWon++;
                            }
                            // Between rounds, the result advances after 21 ticks. The screen is
                            // left on fire, or once replayStart, reused as a counter during replay
                            // mode 3, reaches 10. Frames take 30 ms for the first 22 ticks and
                            // during replay mode 3, and 120 ms otherwise.
                            while (gameState == 31) {
                                if (!isShown()) {
                                    continue;
                                }
                                frameStart = System.currentTimeMillis();
                                if (++transitionTicks > 21) {
                                    advanceResult();
                                }
                                if (replayMode == 3 && transitionTicks >= 20) {
                                    transitionPos = transitionPos < screenWidth ? transitionPos + 8 : screenWidth;
                                    if (transitionPos >= screenWidth) {
                                        replayStart++;
                                    }
                                }
                                if (!firePressed() && replayStart < 10) {
                                    redraw();
                                    long delay = 120L;
                                    if (transitionTicks < 22 || replayMode == 3) {
                                        delay = 30L;
                                    }
                                    while (System.currentTimeMillis() - frameStart < delay) {
                                        try {
                                            Thread.yield();
                                        } catch (Exception e) {}
                                    }
                                    continue;
                                }
                                this.frameIndex = 0;
                                subFrame = 0;
                                roundNumber++;
                                roundStartTime = System.currentTimeMillis();
                                replayEnd = 0;
                                replayStart = 0;
                                replayIndex = 0;
                                replayMode = 1;
                                setSoftKeys(31);
                                gameState = 33;
                                break;
                            }
                        }
                        // Match result. menuSelection is reused here as an extra delay counter of
                        // about 20 frames before the transition starts.
                        while (gameState == 35) {
                            if (!isShown()) {
                                continue;
                            }
                            frameStart = System.currentTimeMillis();
                            if (++transitionTicks > 21) {
                                advanceResult();
                            }
                            if (replayMode == 3 && transitionTicks >= 20 && menuSelection++ > 20) {
                                transitionPos = transitionPos < screenWidth ? transitionPos + 8 : screenWidth;
                                if (transitionPos >= screenWidth) {
                                    replayStart++;
                                }
                            }
                            if (!firePressed() && replayStart < 10) {
                                redraw();
                                long delay = 120L;
                                if (transitionTicks < 22 || replayMode == 3) {
                                    delay = 30L;
                                }
                                while (System.currentTimeMillis() - frameStart < delay) {
                                    try {
                                        Thread.yield();
                                    } catch (Exception e) {}
                                }
                                continue;
                            }
                            this.frameIndex = 0;
                            subFrame = 0;
                            clearKeys();
                            int playerWon = fighterData[0][7] > fighterData[1][7] ? 1 : 0;
                            switch (gameMode) {
                                case 0:
                                    // Story mode: a loss goes to the final result. A win moves to
                                    // the next opponent from opponentOrder, and after the fourth
                                    // it unlocks all five fighters and saves.
                                    if (resultId == 24) {
                                        gameState = 37;
                                    } else {
                                        opponentIndex++;
                                        if (opponentIndex < 4) {
                                            fighterIds[1] = opponentOrder[opponentIndex];
                                        } else {
                                            maxFighterIndex = 4;
                                            saveUnlocks();
                                            gameState = 37;
                                        }
                                    }
                                    replayMode = 3;
                                    break;
                                case 2:
                                    {
                                        opponentIndex++;
                                        byte previousOpponent = fighterIds[1];
                                        // A new random opponent must differ from both the previous
                                        // one and the player. This needs an id in
                                        // 0..maxFighterIndex that is neither, or the loop never
                                        // ends.
                                        do {
                                            fighterIds[1] = (byte) (nextRandom() / 17 % (maxFighterIndex + 1));
                                        } while (fighterIds[1] == previousOpponent || fighterIds[1] == fighterIds[0]);
                                        if (gameMode == 4) {
                                            fighterIds[1] = previousOpponent;
                                        }
                                        // In mode 2 a round lost by the player ends the run.
                                        // Otherwise the next opponent is loaded with a fresh match
                                        // score.
                                        if (roundWins[0] == 0) {
                                            messageId = 22;
                                            gameState = 37;
                                            break;
                                        }
                                        stageIndex = opponentIndex;
                                        roundNumber = 1;
                                        roundWins = new byte[]{0, 0};
                                        roundStartTime = System.currentTimeMillis();
                                        gameState = -8;
                                        loadFighters();
                                        loadStage();
                                        replayEnd = 0;
                                        replayStart = 0;
                                        replayIndex = 0;
                                        replayMode = 1;
                                        setSoftKeys(gameState);
                                        gameState = 33;
                                        break;
                                    }
                                case 4:
                                case 6:
                                    gameState = 0;
                                    break;
                                case 5:
                                    messageId = playerWon != 0 ? 23 : 22;
                                    gameState = 37;
                                    replayMode = 3;
                                    break;
                                default:
                                    break;
                            }
                            // Other results save the records and show screen 26, which then
                            // restarts the match through nextScreen 35.
                            if (gameState != 37 && gameState != 0 && gameMode != 2) {
                                nextScreen = 35;
                                saveRecords();
                                gameState = 26;
                            }
                            break;
                        }
                        while (gameState == 37) {
                            frameStart = System.currentTimeMillis();
                            redraw();
                            if (upPressed()) {
                                // On the final result screen, up and down move introPhase.
                                introPhase--;
                            }
                            if (downPressed()) {
                                introPhase++;
                            }
                            if (!firePressed()) {
                                while (System.currentTimeMillis() - frameStart < 30L) {
                                    try {
                                        Thread.yield();
                                    } catch (Exception e) {}
                                }
                                continue;
                            }
                            this.frameIndex = 0;
                            subFrame = 0;
                            // Modes 4 and above return to the menu. Otherwise records are saved,
                            // and a story loss goes to the continue prompt (38).
                            if (gameMode >= 4) {
                                gameState = 0;
                            } else {
                                nextScreen = 37;
                                saveRecords();
                                gameState = 26;
                                if (gameMode == 0 && resultId == 24) {
                                    gameState = 38;
                                }
                            }
                            clearKeys();
                            break;
                        }
                        while (gameState == 38) {
                            frameStart = System.currentTimeMillis();
                            redraw();
                            if (upPressed()) {
                                menuSelection = prevIndex(1);
                            }
                            if (downPressed()) {
                                menuSelection = nextIndex(1);
                            }
                            if (!firePressed()) {
                                clearKeys();
                                while (System.currentTimeMillis() - frameStart < 30L) {
                                    try {
                                        Thread.yield();
                                    } catch (Exception e) {}
                                }
                                continue;
                            }
                            this.frameIndex = 0;
                            subFrame = 0;
                            // Continue keeps the stage from records[9] and restores the run's
                            // bonus totals into the record. Declining zeroes them. Both skip this
                            // when records[0] is -1.
                            if (menuSelection == 0) {
                                loadRecords();
                                stageIndex = records[9];
                                if (records[0] != -1) {
                                    records[0] = 1;
                                    records[7] = 0;
                                    records[8] = 0;
                                    records[10] = totalHealthBonus;
                                    records[11] = totalTimeBonus;
                                    records[12] = perfectRounds;
                                    records[14] = matchesWon;
                                }
                                roundNumber = 1;
                                roundWins = new byte[]{0, 0};
                                roundStartTime = System.currentTimeMillis();
                                replayEnd = 0;
                                replayStart = 0;
                                replayIndex = 0;
                                replayMode = 1;
                                gameState = 33;
                                if (gameMode == 0) {
                                    gameState = 18;
                                    returnState = 18;
                                    setSoftKeys(1);
                                    leftLabel = "Select ";
                                }
                            } else {
                                gameState = 26;
                                if (records[0] != -1) {
                                    records[0] = 1;
                                    records[7] = 0;
                                    records[8] = 0;
                                    records[10] = 0;
                                    records[11] = 0;
                                    records[12] = 0;
                                    records[14] = 0;
                                }
                            }
                            clearKeys();
                            break;
                        }
                        while (gameState == 26) {
                            frameStart = System.currentTimeMillis();
                            redraw();
                            if (!firePressed()) {
                                while (System.currentTimeMillis() - frameStart < 30L) {
                                    try {
                                        Thread.yield();
                                    } catch (Exception e) {}
                                }
                                continue;
                            }
                            this.frameIndex = 0;
                            subFrame = 0;
                            clearKeys();
                            // A score that makes the table (recordRank not -1) goes to state 15 in
                            // modes 0 and 2. Everything else returns to the menu.
                            if (nextScreen == 37) {
                                if (gameMode != 0 && gameMode != 2) {
                                    gameState = 0;
                                } else {
                                    checkRecord(stageIndex, gameMode);
                                    if (this.recordRank == -1) {
                                        gameState = 0;
                                    } else {
                                        gameState = 15;
                                    }
                                }
                            } else if (nextScreen == 35) {
                                // Restarts the match with a fresh score. Fighters and stage are
                                // reloaded outside story mode, and story mode goes to state 18.
                                roundNumber = 1;
                                roundWins = new byte[]{0, 0};
                                roundStartTime = System.currentTimeMillis();
                                if (gameMode != 0) {
                                    gameState = -8;
                                    loadFighters();
                                    loadStage();
                                }
                                replayEnd = 0;
                                replayStart = 0;
                                replayIndex = 0;
                                replayMode = 1;
                                gameState = 33;
                                if (gameMode == 0) {
                                    loadRecords();
                                    gameState = 18;
                                    previousState = gameState;
                                }
                            }
                            break;
                        }
                        // The whole match frame, logic included, is padded to 30 ms from
                        // frameStart.
                        while (System.currentTimeMillis() - frameStart < 30L) {
                            try {
                                Thread.yield();
                            } catch (Exception e) {}
                        }
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {}
        // run() never returns from here. After the loops end, the thread keeps repainting.
        while (true) {
            redraw();
            try {
                Thread.yield();
            } catch (Exception e) {}
        }
    }
}
