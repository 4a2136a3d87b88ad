import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    public byte[][][] anims = new byte[5][][];
    public int frame = 0;
    public byte mode2 = 0;
    public int frameDelay = 60;
    public int totalScore;
    public static int attackTotal;
    boolean dirty = false;
    public static Image[] images;
    private byte level = 0;
    private byte currentLevel = -1;
    private byte[] choices;
    public static byte[] channelIds = new byte[2];
    private int[] positions;
    private byte chosen = 0;
    ScrollingMap map;
    public static byte screenId = -6;
    public static byte gameMode;
    private byte initialState = screenId;
    private int menuSelection = 0;
    public static byte languageIndex = 2;
    private int delay = 0;
    private int[] hitResults;
    private byte[] buffer2 = new byte[23];
    private int lastKey = 0;
    private static short[] keyCodes;
    private static int frameCount = 0;
    public static int[][] fighterStats = new int[2][18];
    private int animFrame2 = 0;
    private int frameCounter3 = 0;
    public byte difficulty = 1;
    private int comboStage = 0;
    private int blink = 0;
    private int cursorY = 0;
    static int bestScore = 0;
    String leftLabel = "";
    String hint = "";
    static int[][] scores;
    static String[][] highNames;
    public static int cursor = 0;
    String inputText = "";
    public int phase = 0;
    boolean dirty2 = false;
    int scoreIndex = -1;
    private byte lastState = 0;
    byte[] volumes = new byte[2];
    static byte effectSteps = 0;
    byte dir = 0;
    byte effectId = 0;
    int frameCounter = 0;
    boolean active = true;
    byte subMode = 0;
    byte subStep = 0;
    private final Command skipCommand = new Command("Skip", 1, 1);
    public static final byte[] primaryCounts = {3, 3, 2, 4, 5};
    public static final byte[] secondaryCounts = {4, 4, 5, 4, 3};

    public String getKeyName(int i) {
        // keyCodes must be filled before this is called. Platform names such as NUM5 are shortened
        // to 5, and STAR and POUND become * and #.
        String s = super.getKeyName(keyCodes[i]).toUpperCase();
        if (s.startsWith("NUM")) {
            s = s.substring(3);
        } else {
            if (s.startsWith("STAR")) {
                s = "*";
            } else {
                if (s.startsWith("POUND")) {
                    s = "#";
                }
            }
        }

        // On screen 2 the first four bindings also show the direction they stand for.
        if (screenId == 2) {
            switch (i) {
                case 0:
                    s += "/up";
                    break;
                case 1:
                    s += "/left";
                    break;
                case 2:
                    s += "/right";
                    break;
                case 3:
                    s += "/down";
                    break;
            }
        }
        return s;
    }

    /**
     * Canvas throws IllegalArgumentException for key codes that are not valid; they are reported
     * as -1 so callers can compare without catching.
     */
    public int getGameAction(int i) {
        try {
            return super.getGameAction(i);
        } catch (IllegalArgumentException e) {
        }
        return -1;
    }

    /**
     * menuItems is the last index, not the count: selection wraps from 0 to menuItems, so
     * prevIndex(5) on 0 gives 5 for a six-entry menu.
     */
    private final int prevIndex(int menuItems) {
        return (menuSelection > 0) ? menuSelection - 1 : menuItems;
    }

    /**
     * Wraps from menuItems back to 0, so nextIndex(1) toggles between 0 and 1.
     */
    private final int nextIndex(int menuItems) {
        return (menuSelection < menuItems) ? menuSelection + 1 : 0;
    }

    /**
     * Handles one frame of input for the current screenId and may switch screens. Returns false
     * only when quit screen 6 confirms entry 0; every other path returns true. active is cleared
     * whenever a scroll key moved cursor this frame.
     */
    public boolean update() {
        active = true;

        if (screenId == 20) {
            if (isFlag1()) {
                menuSelection = prevIndex(1);
            }
            if (isFlag6()) {
                menuSelection = nextIndex(1);
            }
            if (isFlag13Or8()) {
                resetStates();
                if (menuSelection == 0) {
                    if (mode2 == 0) {
                        mode2 = 1;
                    }
                    gameMode = 1;
                    // menuSelection is 0 here, so setChoices gets -1 and choices[0] is 1.
                    channelIds[0] = chosen = (byte) menuSelection;
                    setChoices((byte) ((channelIds[0]) - 1));
                    channelIds[1] = choices[0];
                    screenId = 30;
                } else {
                    screenId = 12;
                }
            }
        } else if (screenId == 5) {
            if (isFlag1()) {
                menuSelection = prevIndex(1);
            }
            if (isFlag6()) {
                menuSelection = nextIndex(1);
            }
            if (isFlag13Or8()) {
                resetStates();
                if (menuSelection == 0) {
                    screenId = 21;
                } else {
                    screenId = 22;
                }
            }
            if (isFlag14()) {
                screenId = 0;
            }
        } else if (screenId == 0) {
            if (isFlag1()) {
                menuSelection = prevIndex(5);
            }
            if (isFlag6()) {
                menuSelection = nextIndex(5);
            }
            if (isFlag13Or8()) {
                if (menuSelection == 0) {
                    screenId = 12;
                    if (mode2 == 0) {
                        screenId = 20;
                    }
                } else {
                    // Entries 1..5 map straight to screens 2..6, so reordering this menu means
                    // renumbering those screens.
                    screenId = (byte) (menuSelection + 1);
                }
                lastState = 0;
            }
        } else if (screenId == 3) {
            if (isFlag14()) {
                screenId = 0;
            }
            if (isFlag2()) {
                cursor = 0;
            }
            if (isFlag5()) {
                cursor = 1;
            }
        } else if (screenId == 15) {
            if (isFlag2()) {
                menuSelection = prevIndex(25);
            }
            if (isFlag5()) {
                menuSelection = nextIndex(25);
            }
            // Letters sit in rows of 9: down adds 9 only while the result is at most 25, e.g. 16
            // to 25, and up subtracts 9 only while the result stays above 0.
            if (isFlag6() && menuSelection + 9 < 26) {
                menuSelection = menuSelection + 9;
            }
            if (isFlag1() && menuSelection - 9 > 0) {
                menuSelection = menuSelection - 9;
            }
            if ((isFlag8()) && inputText.length() < 4) {
                // 65 is 'A', so selections 0..25 type A..Z; names are capped at four letters.
                inputText = inputText + (char) (menuSelection + 65);
                if (inputText.length() > 0) {
                    hint = "Clear";
                }
            } else {
                // Deleting is skipped when isFlag8 is also down, so one press never both types and
                // deletes.
                if ((isFlag14()) && !(isFlag8()) && inputText.length() > 0) {
                    inputText =
                            inputText.substring(0, inputText.length() - 1);
                    menuSelection =
                            map.clamp(menuSelection, 0, 25);
                    if (inputText.length() < 1) {
                        hint = "";
                    }
                }
            }

            // Saving needs isFlag13Or8 without isFlag8, so the key that types a letter never also
            // saves. An empty name is stored as ANON.
            if ((isFlag13Or8()) && !(isFlag8())) {
                if (inputText.length() == 0) {
                    inputText = "ANON";
                }
                // Row 0 holds gameMode 0 scores and row 1 all other modes. If scoreIndex is out of
                // range the exception is printed and the screen stays 15, yet inputText is still
                // cleared below.
                try {
                    cursor = (gameMode == 0) ? 0 : 1;
                    highNames[cursor][scoreIndex] = inputText;
                    scores[cursor][scoreIndex] = totalScore;
                    System.out.println(" " + scoreIndex);
                    scoreIndex = -1;
                    screenId = 3;
                    updateSoftKeys();
                } catch (Exception e) {
                    System.out.println(">>>>> " + e);
                }
                initialState = screenId;
                inputText = "";
                System.out.println(cursor + " " + scoreIndex);
            }
        } else if (screenId == 8) {
            if (isFlag14()) {
                screenId = 7;
            }
            if (isFlag13Or8()) {
                screenId = 18;
            }
            if (isFlag1()) {
                cursor--;
                active = false;
            }
            if (isFlag6()) {
                cursor++;
                active = false;
            }
            // Moving between entries 0..4 only works while lastState is 0.
            if (isFlag2() && menuSelection > 0 && lastState == 0) {
                cursor = 0;
                menuSelection--;
            }
            if (isFlag5() && menuSelection < 4 && lastState == 0) {
                cursor = 0;
                menuSelection++;
            }
        } else if (screenId == 18) {
            if (isFlag13Or8()) {
                screenId = 30;
            }

            // Going back is only offered at the start of a fresh gameMode 0 run: no saved
            // position, first level, default difficulty.
            if ((isFlag14()) && positions[0] < 0 && currentLevel == 0 && difficulty == 1 && gameMode == 0) {
                if (level == 0) {
                    screenId = 8;
                } else {
                    channelIds[0] = -1;
                    screenId = 13;
                }
            }

            if (isFlag1()) {
                cursor--;
                active = false;
            }
            if (isFlag6()) {
                cursor++;
                active = false;
            }
        } else if (screenId != 21 && screenId != 22) {
            if (screenId == 7) {
                if (isFlag14()) {
                    screenId = 17;
                }
                if (isFlag13Or8()) {
                    screenId = 8;
                }
                if (isFlag1()) {
                    cursor--;
                    active = false;
                }
                if (isFlag6()) {
                    cursor++;
                    active = false;
                }
            } else if (screenId == 2) {
                if (isFlag1() && cursor > 0) {
                    cursor -= 2;
                    active = false;
                }
                // Steps of 2 from 0 keep cursor on even values up to 80.
                if (isFlag6() && cursor < 80) {
                    cursor += 2;
                    active = false;
                }
                if (isFlag14()) {
                    screenId = 0;
                }
            } else if (screenId == 19) {
                if (isFlag2()) {
                    // In the key list (entry 3) and entries 20 and up these keys do nothing;
                    // elsewhere cursor stays within 0..level.
                    if (menuSelection != 3 && menuSelection < 20) {
                        cursor = (cursor > 0) ? cursor - 1 : cursor;
                    }
                } else if (isFlag5()) {
                    if (menuSelection != 3 && menuSelection < 20) {
                        cursor = cursor < level ? cursor + 1 : cursor;
                    }
                } else if (isFlag14()) {
                    // Back: entries 0 and 1 leave for screen 4, entry 3 restores the default keys
                    // and stays, entry 10 returns to entry 0, and higher entries drop by 10, e.g.
                    // 23 to 13.
                    leftLabel = "";
                    hint = "Reset";
                    if (menuSelection < 2) {
                        screenId = 4;
                    } else {
                        if (menuSelection == 3) {
                            initKeyCodes();
                            cursor = 0;
                        } else if (menuSelection == 10) {
                            screenId = 19;
                            menuSelection = 0;
                            cursor = 0;
                        } else if (menuSelection > 10) {
                            screenId = 19;
                            menuSelection = menuSelection - 10;
                            cursor = 0;
                        }
                    }
                } else if (!isFlag13Or8() && menuSelection != 0) {
                    if (isFlag6()) {
                        if (menuSelection < 10) {
                            if (menuSelection < 1) {
                                menuSelection++;
                            } else {
                                // cursor stops at 11, the last slot this step can reach.
                                if (cursor < 11) {
                                    // refuse to move on while the current key is already bound
                                    boolean flag = false;
                                    for (int i = 0; i < cursor; i++) {
                                        if (keyCodes[cursor] == keyCodes[i]) {
                                            flag = true;
                                        }
                                    }
                                    if (!flag) {
                                        cursor++;
                                    } else {
                                        // effectId 10 with frameCounter 120 marks the repeat
                                        // instead of advancing.
                                        effectId = 10;
                                        frameCounter = 120;
                                    }
                                }
                            }
                        } else if (menuSelection >= 20) {
                            // Entries 20..29 offer two choices (cursor 0..1) and 30..39 three
                            // (cursor 0..2).
                            if (menuSelection < 30) {
                                if (cursor < 1) {
                                    cursor++;
                                }
                            } else {
                                if (menuSelection < 40) {
                                    if (cursor < 2) {
                                        cursor++;
                                    }
                                }
                            }
                        }
                    } else if (isFlag1()) {
                        if (menuSelection < 10) {
                            if (menuSelection <= 1) {
                                if (menuSelection > 0) {
                                    menuSelection--;
                                }
                            }
                        } else if (menuSelection >= 20) {
                            if (menuSelection < 30) {
                                if (cursor > 0) {
                                    cursor--;
                                }
                            } else {
                                if (menuSelection < 40) {
                                    if (cursor > 0) {
                                        cursor--;
                                    }
                                }
                            }
                        }
                    } else if (menuSelection == 3 && cursor < 12 && ((lastKey >= 48 && lastKey <= 57) || lastKey == 42 || lastKey == 35)) {
                        // 48..57 are the digit keys 0..9, 42 is * and 35 is #, matching the Canvas
                        // KEY_NUM0..KEY_POUND codes. A key used by an earlier slot is refused;
                        // later slots are only compared when the layout is confirmed.
                        boolean flag = false;

                        for (int i = 0; i < cursor; i++) {
                            if (lastKey == keyCodes[i]) {
                                flag = true;
                            }
                        }
                        if (!flag) {
                            keyCodes[cursor] = (short) lastKey;
                        } else {
                            effectId = 10;
                            frameCounter = 120;
                        }
                    }
                } else if (menuSelection == 0) {
                    // Confirm on entry 0 starts key binding at the first slot; entry 1 opens
                    // subpage 10.
                    menuSelection = 3;
                    cursor = 0;
                } else if (menuSelection == 1) {
                    menuSelection = 10;
                    cursor = 0;
                } else if (menuSelection == 3 && cursor == 11) {
                    // accept the key layout only when no two keys are the same
                    boolean unique = true;
                    for (int i = 0; i < keyCodes.length; i++) {
                        for (int j = i + 1; j < keyCodes.length; j++) {
                            if (keyCodes[i] == keyCodes[j]) {
                                unique = false;
                            }
                        }
                    }
                    if (unique) {
                        // Only a layout without repeats leaves for screen 2, which lists the
                        // bindings.
                        screenId = 2;
                        menuSelection = 0;
                        cursor = 0;
                    }
                }
            } else if (screenId == 23) {
                if (isFlag1()) {
                    menuSelection = prevIndex(1);
                }
                if (isFlag6()) {
                    menuSelection = nextIndex(1);
                }
                if (isFlag13Or8()) {
                    // frameCount records which score table, 0 or 1, screen 14 will reset.
                    frameCount = menuSelection;
                    screenId = 14;
                }
                if (isFlag14()) {
                    screenId = 4;
                }
            } else if (screenId == 4) {
                if (isFlag1()) {
                    menuSelection = prevIndex(2);
                }
                if (isFlag6()) {
                    menuSelection = nextIndex(2);
                }
                if (isFlag13Or8()) {
                    if (menuSelection == 0) {
                        // Toggles between 0 and 1; the starting value 2 becomes 1 on the first
                        // press.
                        languageIndex = (byte) ((languageIndex + 1) % 2);
                    } else {
                        if (menuSelection == 1) {
                            screenId = 23;
                        } else if (menuSelection == 2) {
                            screenId = 19;
                        }
                    }
                }
                if (isFlag14()) {
                    screenId = 0;
                }
            } else if (screenId == 14) {
                if (isFlag1()) {
                    menuSelection = prevIndex(1);
                }
                if (isFlag6()) {
                    menuSelection = nextIndex(1);
                }
                if (isFlag13Or8()) {
                    if (menuSelection == 0) {
                        if (frameCount == 0) {
                            cursor = 0;
                            initDefaultScoresA();
                        } else {
                            cursor = 1;
                            initDefaultScoresB();
                        }
                        screenId = 3;
                        updateSoftKeys();
                        initialState = screenId;
                    } else {
                        if (menuSelection == 1) {
                            screenId = 23;
                        }
                    }
                }
            } else if (screenId == 6) {
                if (isFlag1()) {
                    menuSelection = prevIndex(1);
                }
                if (isFlag6()) {
                    menuSelection = nextIndex(1);
                }
                if (isFlag13Or8()) {
                    if (menuSelection == 0) {
                        return false;
                    }
                    screenId = 0;
                }
            } else if (screenId == 1) {
                if (isFlag1() && menuSelection > 0) {
                    menuSelection = menuSelection - 1;
                }
                if (isFlag6() && menuSelection < 1) {
                    menuSelection = menuSelection + 1;
                }
                if (isFlag13Or8()) {
                    screenId = 9;
                    if (menuSelection == 0) {
                        screenId = 12;
                    }
                }
                if (isFlag14()) {
                    screenId = 0;
                }
            } else if (screenId == 16) {
                if (isFlag1()) {
                    menuSelection = prevIndex(2);
                }
                if (isFlag6()) {
                    menuSelection = nextIndex(2);
                }
                if (isFlag13Or8()) {
                    screenId = 24;
                    effectSteps = 0;
                    // Entries 0..2 give gameMode 4..6; both sides start unpicked at -1.
                    gameMode = (byte) (menuSelection + 1 + 3);
                    channelIds[0] = -1;
                    channelIds[1] = -1;
                }
                if (isFlag14()) {
                    screenId = 12;
                }
            } else if (screenId == 24) {
                if (isFlag1()) {
                    // frameDelay is only tunable in gameMode 6, in steps of 5 within 60..180; up
                    // raises it.
                    if (frameDelay < 180 && gameMode == 6) {
                        frameDelay += 5;
                    }
                }
                if (isFlag6()) {
                    if (frameDelay > 60 && gameMode == 6) {
                        frameDelay -= 5;
                    }
                }
                if (isFlag13Or8()) {
                    lastState = 16;
                    screenId = 17;
                    effectSteps = 0;
                }
                if (isFlag14()) {
                    screenId = 16;
                }
            } else if (screenId == 17) {
                if (isFlag1()) {
                    menuSelection = prevIndex(1);
                }
                if (isFlag6()) {
                    menuSelection = nextIndex(1);
                }
                if (isFlag13Or8()) {
                    bestScore = 0 + menuSelection;
                    effectSteps = 0;
                    screenId = 13;
                    // In gameMode 0 before level 4 the sides are fixed: channelIds[0] is 0 and
                    // channelIds[1] comes from choices[currentLevel], e.g. 1 at level 0, so
                    // currentLevel must stay in 0..3.
                    if (level < 4 && gameMode == 0) {
                        channelIds[0] = 0;
                        setChoices((byte) -1);
                        channelIds[1] = choices[currentLevel];
                        screenId = 7;
                    }
                }
                if (isFlag14()) {
                    // lastState holds the screen that led here, e.g. 12 or 16.
                    screenId = lastState;
                }
            } else if (screenId == 25) {
                if (isFlag1()) {
                    menuSelection = prevIndex(1);
                }
                if (isFlag6()) {
                    menuSelection = nextIndex(1);
                }
                if (isFlag13Or8()) {
                    if (menuSelection == 0) {
                        resetBonus();
                        initStateArray();
                        resetStates();
                        screenId = 17;
                    } else {
                        resetStates();
                        screenId = 12;
                    }
                }
            } else if (screenId == 12) {
                // Input is ignored while effectId is nonzero. With no saved position (positions[0]
                // < 0) the menu has entries 0..3; otherwise an extra first entry makes it 0..4.
                if (isFlag1() && effectId == 0) {
                    if (menuSelection > 0) {
                        menuSelection--;
                    } else {
                        if (positions[0] < 0) {
                            menuSelection = 3;
                        } else {
                            menuSelection = 4;
                        }
                    }
                }

                if (isFlag6() && effectId == 0) {
                    if ((positions[0] < 0 && menuSelection < 3) ||
                            (positions[0] >= 0 && menuSelection < 4)) {
                        menuSelection++;
                    } else {
                        menuSelection = 0;
                    }
                }

                if (isFlag13Or8() && effectId == 0) {
                    if (mode2 == 0) {
                        mode2 = 1;
                    }
                    totalScore = 0;
                    channelIds[0] = -1;
                    channelIds[1] = -1;
                    effectSteps = 0;
                    screenId = 13;
                    lastState = -1;

                    // Both switches offer the same modes; with a saved position each one sits one
                    // index lower, after the extra entry 0.
                    if (positions[0] < 0) {
                        switch (menuSelection) {
                            case 0:
                                currentLevel = 0;
                                resetBonus();
                                gameMode = 0;
                                screenId = 17;
                                lastState = 12;
                                break;
                            case 1:
                                currentLevel = 0;
                                gameMode = 2;
                                screenId = 17;
                                lastState = 12;
                                // Before level 4 this mode is locked: effectId 40 with
                                // frameCounter 121 is set and the screen stays 12, whose input
                                // stays ignored while effectId is nonzero.
                                if (level < 4) {
                                    effectId = 40;
                                    frameCounter = 121;
                                    screenId = 12;
                                }
                                break;
                            case 2:
                                gameMode = 3;
                                screenId = 16;
                                if (level < 4) {
                                    effectId = 40;
                                    frameCounter = 121;
                                    screenId = 12;
                                }
                                break;
                            case 3:
                                gameMode = 1;
                                channelIds[0] = chosen = 0;
                                setChoices((byte) -1);
                                channelIds[1] = choices[0];
                                screenId = 30;
                                break;
                        }
                        comboStage = 0;
                        blink = 0;
                        cursorY = 0;
                    } else {
                        switch (menuSelection) {
                            case 0:
                                copyState(1);
                                // After copyState(1), the entry equal to channelIds[0] is blanked
                                // from choices, e.g. 2 leaves {1, 0, 3, 4}.
                                setChoices((byte) ((channelIds[0]) - 1));
                                gameMode = 0;
                                screenId = 30;
                                dirty = true;
                                break;
                            case 1:
                                currentLevel = 0;
                                screenId = 25;
                                gameMode = 0;
                                lastState = 12;
                                break;
                            case 2:
                                currentLevel = 0;
                                gameMode = 2;
                                screenId = 17;
                                lastState = 12;
                                if (level < 4) {
                                    effectId = 40;
                                    frameCounter = 121;
                                    screenId = 12;
                                }
                                break;
                            case 3:
                                gameMode = 3;
                                screenId = 16;
                                if (level < 4) {
                                    effectId = 40;
                                    frameCounter = 121;
                                    screenId = 12;
                                }
                                break;
                            case 4:
                                currentLevel = 0;
                                gameMode = 1;
                                channelIds[0] = chosen = 0;
                                setChoices((byte) -1);
                                channelIds[1] = choices[0];
                                screenId = 30;
                                break;
                        }
                        comboStage = 0;
                        blink = 0;
                        cursorY = 0;
                    }
                }
                if (isFlag14() && effectId == 0) {
                    screenId = 0;
                }
            } else if (screenId == 13) {
                // Once both sides are picked in a two-player mode, states are reset every frame
                // and the match starts after frameCounter3 passes 20, which is the 22nd frame
                // after phase reached 2.
                if (gameMode >= 3 && phase > 1) {
                    resetStates();
                    if (frameCounter3++ > 20) {
                        screenId = 30;
                    }
                }
                // In two-player modes a move skips the entry already taken by channelIds[0], e.g.
                // from 3 past 2 to 1; if that entry is 0 the move is dropped. During the first
                // pick channelIds[0] is -1, so nothing is skipped.
                if (isFlag1() && menuSelection > 0) {
                    if (gameMode >= 3) {
                        if (menuSelection - 1 == channelIds[0] && menuSelection - 1 == 0) {

                        } else if (menuSelection - 1 == channelIds[0]) {
                            menuSelection = menuSelection - 2;
                        } else {
                            menuSelection = menuSelection - 1;
                        }
                    } else {
                        menuSelection = menuSelection - 1;
                    }
                    cursor = 0;
                }
                if (isFlag6() && menuSelection < level) {
                    if (gameMode >= 3) {
                        // The same skip going right; the range ends at level, and a taken entry at
                        // level drops the move.
                        if (menuSelection + 1 == channelIds[0] && menuSelection + 1 == level) {

                        } else if (menuSelection + 1 == channelIds[0]) {
                            menuSelection = menuSelection + 2;
                        } else {
                            menuSelection = menuSelection + 1;
                        }
                    } else {
                        menuSelection = menuSelection + 1;
                    }
                    cursor = 0;
                }
                // This runs after a selection move has zeroed cursor, so on those frames cursor
                // ends at -1 or 1.
                if (isFlag1()) {
                    cursor = cursor - 1;
                }
                if (isFlag6()) {
                    cursor = cursor + 1;
                }
                if (isFlag13Or8()) {
                    switch (gameMode) {
                        case 0:
                            // gameMode 0 also resets difficulty, then falls through to the shared
                            // pick; only gameMode 0 goes on to screen 18.
                            difficulty = 1;
                        case 1:
                        case 2:
                            channelIds[0] = chosen = (byte) menuSelection;
                            setChoices((byte) ((channelIds[0]) - 1));
                            channelIds[1] = choices[0];
                            screenId = 30;
                            if (gameMode == 0) {
                                screenId = 18;
                            }
                            break;
                        default:
                            // two-player modes pick both sides in turn
                            if (phase < 2) {
                                channelIds[phase] = (byte) menuSelection;
                            }
                            // Picking the first player's entry again as the second undoes that
                            // pick, so phase stays 1; phase 2 starts the countdown above.
                            if (phase == 1) {
                                if (channelIds[0] == menuSelection) {
                                    channelIds[phase] = -1;
                                    phase--;
                                }
                            }
                            phase++;
                            if (phase > 1) {
                                frameCounter3 = 0;
                            }
                    }
                }

                if (isFlag14()) {
                    // Back during the second pick clears the first pick and starts over; in any
                    // other case it leaves for screen 17.
                    if (phase == 1 && gameMode >= 3) {
                        menuSelection = 0;
                        phase = 0;
                        channelIds[phase] = -1;
                    } else {
                        screenId = 17;
                    }
                }
            }
        } else {
            // This branch covers screens 21 and 22, reached from screen 5; back returns there.
            if (isFlag14()) {
                screenId = 5;
            }
            if (isFlag1()) {
                cursor--;
                active = false;
            }
            if (isFlag6()) {
                cursor++;
                active = false;
            }
        }
        return true;
    }

    // Resets the four choices and blanks out the given slot, if any.
    private final void setChoices(byte i) {
        // Values are 1..4 at indices 0..3, so callers passing channelIds[0] - 1 blank the entry
        // equal to channelIds[0], e.g. channelIds[0] 3 gives {1, 2, 0, 4}. A negative argument, as
        // from channelIds[0] 0, keeps all four; the argument must stay below 4.
        choices = new byte[]{1, 2, 3, 4};

        if (i >= 0) {
            choices[i] = 0;
        }
    }

    private void resetGame2() {
        loadAssets();
    }
}
