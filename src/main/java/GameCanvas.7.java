import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable 
{
    public byte[][][] boardData = new byte[5][][];
    public byte[][][] spriteBoxes = new byte[5][][];
    public int frame = 0;
    public byte mode2 = 0;
    public static int attackTotal = 0;
    public static int lastKey2 = -1;
    public static byte[] channelIds = new byte[2];
    private byte stateMark = 0;
    ScrollingMap scrollMap;
    private byte[] buffer;
    public static byte screenId = -6;
    public static byte gameMode = 0;
    public static byte languageIndex = 2;
    private int delay = 0;
    private byte[] buffer2 = new byte[23];
    private int lastKey = 0;
    private static short[] keyCodes;
    public static int[][] fighterStats = new int[2][18];
    private byte[] code;
    private int animFrame2 = 0;
    private int cursorY = 0;
    private static int[][] effectSlots;
    private static byte[] effectOrder;
    private static int effectHead;
    private static int effectTail;
    String leftLabel = "";
    String hint = "";
    String centerLabel = "";
    Player musicPlayer;
    Player bgMusic;
    int bgTrack = -1;
    private byte lastState = 0;
    byte[] states = new byte[2];
    static byte phase2 = 1;
    byte dir = 0;
    int frameCounter = 0;
    boolean active = true;
    byte mode = 0;
    public int time2 = 0;
    public String errorLog = "";

    /**
     * Packs the pressed flags into bits. The bit order does not follow the index order (index 14
     * is bit 32, index 16 is bit 2048), and index 13 is not packed.
     */
    private int packStates() {
        return (isFlag1() ? 1 : 0)
                | (isFlag5() ? 2 : 0)
                | (isFlag6() ? 4 : 0)
                | (isFlag2() ? 8 : 0)
                | (isFlag8() ? 16 : 0)
                | (isFlag18() ? 128 : 0)
                | (isFlag19() ? 256 : 0)
                | (isFlag20() ? 512 : 0)
                | (isFlag21() ? 1024 : 0)
                | (isFlag14() ? 32 : 0)
                | (isFlag15() ? 64 : 0)
                | (isFlag16() ? 2048 : 0)
                | (isFlag17() ? 4096 : 0);
    }

    private boolean isFlag18() {
        return buffer2[18] == 1;
    }

    private boolean isFlag19() {
        return buffer2[19] == 1;
    }

    private boolean isFlag20() {
        return buffer2[20] == 1;
    }

    private boolean isFlag21() {
        return buffer2[21] == 1;
    }

    private boolean isFlag14() {
        return buffer2[14] == 1;
    }

    private boolean isFlag13Or8() {
        return buffer2[13] == 1 || buffer2[8] == 1;
    }

    private boolean isFlag1() {
        return buffer2[1] == 1;
    }

    private boolean isFlag5() {
        return buffer2[5] == 1;
    }

    private boolean isFlag6() {
        return buffer2[6] == 1;
    }

    private boolean isFlag2() {
        return buffer2[2] == 1;
    }

    private boolean isFlag8() {
        return buffer2[8] == 1;
    }

    private boolean isFlag15() {
        return buffer2[15] == 1;
    }

    private boolean isFlag16() {
        return buffer2[16] == 1;
    }

    private boolean isFlag17() {
        return buffer2[17] == 1;
    }

    /**
     * 2 means released. Every flag test checks for 1, so after a reset nothing reads as pressed.
     */
    private void resetStates() {
        for (int i = 0; i < 23; i++) {
            buffer2[i] = 2;
        }
    }

    /**
     * effectOrder starts as the free list 0..3, and -1 in [0] marks a slot as idle.
     */
    private static void initEffectQueue() {
        effectSlots = new int[4][7];
        effectOrder = new byte[4];
        effectHead = 0;
        effectTail = 0;
        for (int i = 0; i < 4; i++) {
            effectOrder[i] = (byte) i;
        }
        for (byte b = 0; b < 4; b = (byte) (b + 1)) {
            effectSlots[b][0] = -1;
        }
    }

    /**
     * Takes a free slot only while fewer than 4 are in use (head - tail < 4); a negative effType
     * is ignored. The & 3 wraps both counters over the 4-entry effectOrder ring.
     */
    private final void queueEffect(int effType, int effX, int effY, int effDirection, int effId, int effTimer, int level) {
        if (effectHead < effectTail + 4 && effType >= 0) {
            // slot: [0] animation, [1] x, [2] y, [3] facing, [4] type, [5] frame counter, [6] owner
            int[] slot = effectSlots[effectOrder[effectHead++ & 3]];
            slot[0] = effType;
            slot[1] = effX;
            slot[2] = effY;
            slot[3] = effDirection;
            slot[4] = effId;
            slot[5] = 0;
            slot[6] = effTimer;
        }
    }

    /**
     * Returns the slot index to the free ring at the tail. Call it only for a slot that is in use,
     * or head and tail stop counting live slots.
     */
    private final void releaseEffectSlot(byte slot) {
        effectSlots[slot][0] = -1;
        effectOrder[effectTail++ & 3] = slot;
    }

    private final void updateEffects() {
        int i = 0;
        int j = 0;
        try {
            for (byte ef = 0; ef < 4; ef++) {
                int[] slot = effectSlots[ef];
                if (slot[0] >= 0) {

                    int frameIdx = sampleV(slot[4], slot[0], slot[5]);
                    if (frameIdx > -1) {
                        try {
                            byte shiftX = offsetX[slot[4]];
                            byte shiftY = limitValues[slot[4]];
                            // Frame data row 0 belongs to the type in channelIds[0]; every other
                            // type reads row 1.
                            int k = slot[4] == channelIds[0] ? 0 : 1;

                            // Each frame is a run of triples: [i] sprite, [i+1] x offset, [i+2] y
                            // offset.
                            j = scrollMap.altFrameData[k][frameIdx].length;
                            for (i = 0; i < j; i += 3) {

                                // Facing 0 adds the x offset and draws unflipped. Any other facing
                                // mirrors it around the anchor and flips. With x 100, shift 48 and
                                // offset 5, that gives 57 and 143.
                                if (slot[3] == 0) { // ben trai
                                    scrollMap.addSprite(slot[1] - shiftX + scrollMap.altFrameData[k][frameIdx][i + 1],
                                            slot[2] + scrollMap.altFrameData[k][frameIdx][i + 2] - shiftY,
                                            scrollMap.altFrameData[k][frameIdx][i],
                                            4,
                                            0);
                                } else { // ben phai
                                    scrollMap.addSprite(slot[1] + shiftX - scrollMap.altFrameData[k][frameIdx][i + 1],
                                            slot[2] + scrollMap.altFrameData[k][frameIdx][i + 2] - shiftY,
                                            scrollMap.altFrameData[k][frameIdx][i],
                                            4,
                                            1);
                                }
                            }

                            if (phase2 == 1) {
                                enqueueEvent(2 + slot[6],
                                        slot[1],
                                        slot[2],
                                        frameIdx, slot[4],
                                        slot[3]);
                            }
                        } catch (Exception e) {
                        }

                    }
                    try {
                        // Post-increment compares the old count, so a 4-frame box releases the
                        // slot on its 4th update, when the old value is 3.
                        if (slot[5]++ == spriteBoxes[slot[4]][slot[0]].length * 1 - 1) {
                            releaseEffectSlot(ef);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Sent once per update, even when no slot is active.
            if (phase2 == 1) {
                enqueueEvent(-1, 0, 0, 0, 0, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * '2', '4', '6', '8' and '5' land on the MIDP game action values UP, LEFT, RIGHT, DOWN and
     * FIRE, so digits and direction keys share buffer2 indices. Unknown keys go to index 22, the
     * last entry of buffer2.
     */
    private int mapKeyFixed(int keyCode) {
        if (keyCode == 50) {
            return 1;
        } else if (keyCode == 52) {
            return 2;
        } else if (keyCode == 54) {
            return 5;
        } else if (keyCode == 56) {
            return 6;
        } else if (keyCode == 53) {
            return 8;
        } else if (keyCode == 55) {
            return 16;
        } else if (keyCode == 57) {
            return 15;
        } else if (keyCode == 48) {
            return 17;
        } else if (keyCode == 49) {
            return 18;
        } else if (keyCode == 51) {
            return 19;
        } else if (keyCode == 42) {
            return 20;
        } else if (keyCode == 35) {
            return 21;
        } else {
            return 22;
        }
    }

    /**
     * Outside gameMode 1, keyCodes must hold at least 12 entries.
     */
    private int mapKeyByTable(int keyCode) {
        if (gameMode == 1) {
            return mapKeyFixed(keyCode);
        } else if (keyCode == keyCodes[0]) {
            return 1;
        } else if (keyCode == keyCodes[1]) {
            return 2;
        } else if (keyCode == keyCodes[2]) {
            return 5;
        } else if (keyCode == keyCodes[3]) {
            return 6;
        } else if (keyCode == keyCodes[4]) {
            return 8;
        } else if (keyCode == keyCodes[5]) {
            return 16;
        } else if (keyCode == keyCodes[6]) {
            return 15;
        } else if (keyCode == keyCodes[7]) {
            return 17;
        } else if (keyCode == keyCodes[8]) {
            return 18;
        } else if (keyCode == keyCodes[9]) {
            return 19;
        } else if (keyCode == keyCodes[10]) {
            return 20;
        } else if (keyCode == keyCodes[11]) {
            return 21;
        } else {
            return 22;
        }
    }

    private void setKeyState(int keyCode, byte state) {
        int gameAction = getGameAction(keyCode);
        // Codes -7 and -6 always set 14 and 13, whatever the screen.
        if (keyCode == -7) {
            buffer2[14] = state;
        } else if (keyCode == -6) {
            buffer2[13] = state;
        } else if (screenId == 30) {
            if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35) {
                buffer2[mapKeyByTable(keyCode)] = state;
            } else if (gameAction < 23) {
                buffer2[gameAction] = state;
            }
        } else if (gameAction < 23 && !((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35)) {
            buffer2[gameAction] = state;
        }
    }
    private final Command skipCommand = new Command("Skip", Command.SCREEN, 1);
    private final Command exitCommand = new Command("Exit", Command.SCREEN, 1);
    int hitMark = -1000;

    /**
     * Setting hitMark to the given id makes updateSoftKeys skip the rebuild while screenId equals
     * it, so "Exit" stays.
     */
    private final void showExitScreen(int screenId) {
        hitMark = screenId;
        clearSoftKeys(screenId);
        hint = "Exit";
    }

    private final void updateSoftKeys() {
        // Labels are rebuilt only when screenId differs from the last built screen. The -1000
        // start makes the first call build them.
        if (hitMark == screenId) {
            return;
        }
        clearSoftKeys(hitMark);
        switch (screenId) {
            case -9:
                leftLabel = "Ok";
                break;
            case -7:
            case 0:
            case 6:
            case 14:
            case 20:
            case 25:
            case 32:
            case 36:
            case 38:
                leftLabel = "Select";
                break;
            case 2:
                hint = "Menu";
                break;
            case 3:
                hint = "Menu";
                break;
            case 4:
            case 5:
            case 12:
                leftLabel = "Select";
                hint = "Menu";
                break;
            case 7:
            case 8:
            case 18:
            case 24:
                leftLabel = "Ok";
                hint = "Back";
                break;
            case 13:
            case 16:
            case 17:
            case 23:
                leftLabel = "Select";
                hint = "Back";
                break;
            case 15:
                leftLabel = "Save";
                break;
            case 19:
                hint = "Reset";
                break;
            case 21:
                hint = "Back";
                break;
            case 22:
                hint = "Back";
                break;
            case 26:
            case 34:
            case 35:
            case 37:
                leftLabel = "Ok";
                break;
            case 30:
                if (gameMode == 1) {
                    leftLabel = "Next";
                    hint = "Exit";
                } else {
                    hint = "Pause";
                }
                break;
            case 31:
                leftLabel = "Skip";
                break;
        }
        hitMark = screenId;
    }

    /**
     * The argument is not used, and centerLabel is left untouched.
     */
    private final void clearSoftKeys(int screenId) {
        leftLabel = "";
        hint = "";
    }


    protected void keyPressed(int keyCode) {
        // Only the press of '5' is ignored in mode2 2. Its release still writes 2, which leaves
        // the flag released.
        if (mode2 == 2 && keyCode == 53) {
            return;
        }
        lastKey = keyCode;
        setKeyState(keyCode, (byte) 1);

    }

    protected void keyReleased(int keyCode) {
        lastKey = 0;
        setKeyState(keyCode, (byte) 2);

    }

    public void playTitleMusic() {
        // When languageIndex is 0, no music is started.
        if (languageIndex == 0) {
            return;
        }

        try {
            if (musicPlayer.getState() == Player.STARTED) {
            } else {
                startPlayer(musicPlayer);
            }
        } catch (Exception e) {
        }
    }

    void startPlayer(Player player) {
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    public void loadTitleMusic() {
        musicPlayer = createPlayer("title.mid", "audio/midi");

    }

    public void stopTitleMusic() {
        try {
            // 400 is Player.STARTED.
            if (musicPlayer != null && musicPlayer.getState() == 400) {
                musicPlayer.stop();
            }
        } catch (Exception e) {
            errorLog = " STT" + e;
        }

    }

    public void stopBackgroundMusic() {
        try {
            if (bgMusic != null) {
                bgMusic.stop();
            }
        } catch (Exception e) {
            errorLog = "STP " + e;
        }

    }

    public void loadBackgroundMusic(int nIndex) {
        if (bgMusic != null) {
            bgMusic = null;
        }
        // The old player is unreferenced and a collection is requested before the next clip is
        // loaded. nIndex 3 loads "bg3.mid".
        System.gc();
        bgMusic = createPlayer("bg" + nIndex + ".mid", "audio/midi");

    }

    public void playBackgroundMusic(int tag) {
        if (languageIndex == 0) {
            return;
        }

        try {
            if (bgMusic.getState() != 400) {
                startPlayer(bgMusic);
            }
        } catch (Exception e) {
            errorLog = errorLog + "PLB " + e;
        }
    }

    /**
     * Returns null on any failure. The play methods then hit the null inside their own try blocks
     * and start nothing.
     */
    public Player createPlayer(String fileName, String fileType) {
        Player player = null;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(fileName), fileType);
            player.realize();
        } catch (Exception e) {
            return null;
        }
        return player;
    }

    public void stopAllMusic() {
        stopTitleMusic();
        stopBackgroundMusic();
    }
    /**
     * Per effect type x anchor shift, indexed by slot[4] together with limitValues. Both arrays
     * need an entry for every effect type.
     */
    public static final byte[] offsetX
            = {41, 48, 48, 48, 48};

    public static final byte[] limitValues
            = {27, 42, 42,
                42,
                42};

    public static final byte[] effectSteps = {3, 3, 2, 4, 5};
}
