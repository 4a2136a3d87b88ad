import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas and game thread for the fighting game. run() drives every screen, from the menus
 * through the fight, pause, replay and result screens, by switching on the static gameState.
 */
public class GameCanvas extends Canvas implements Runnable {
    public byte[][][] animFrames = new byte[5][][];
    public byte[][][] animOffsets = new byte[5][][];
    public int menuBlink = 0;
    public int totalHealthBonus = 0;
    public int totalTimeBonus = 0;
    public int perfectRounds = 0;
    public int matchesWon = 0;
    public byte superHintState = 0;
    public int customTimeLimit = 60;
    public int score;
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
    private byte chosen = 0;
    private Midlet midlet;
    ScrollingMap map;
    private int transitionTicks = 0;
    public static boolean quitting = false;
    private static long roundStartTime = 0L;
    private long pauseStartTime = 0L;
    private byte[] textData;
    /**
     * Values below 30 are menu screens, handled by the first inner loop of run(); 30 and above are
     * match states. In the match, 30 is fighting, 31 the between-round screen, 32 pause, 33 the
     * round intro, 34 a draw, 35 the match result, 36 quit confirmation, 37 the final result and
     * 38 the continue prompt. -8 is the loading screen and 26 the records screen.
     */
    public static byte gameState = -6;
    public static byte gameMode;
    private byte previousState = gameState;
    public static int screenWidth;
    private int menuSelection = 0;
    public static byte soundSetting = 2;
    private int comboHits = 0;
    private int[] inputState;
    private byte[][] keyHistory;
    private byte[] keyStates = new byte[23];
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
    private int victoryFrame = 0;
    private int transitionPos = 0;
    public byte roundNumber = 1;
    public byte[] roundWins = {0, 0};
    private int tutorialStep = 0;
    private int leftHintTimer = 0;
    private int rightHintTimer = 0;
    /**
     * attackRanges is read both per side and through index 0. fighterHeights[0] sets the ground line
     * for both fighters: y never goes past baseY - 60.
     */
    public static final int[] attackRanges = {42, 37, 51, 42, 33};
    public static final int[] fighterHeights = {60, 63, 58, 73, 63};
    public int baseY;
    static int difficulty = 0;
    int cameraX = 0;
    int cameraY = 0;
    String leftLabel = "";
    String rightLabel = "";
    public static int cursor = 0;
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
    byte recordTail = 0;
    byte recordHead = 0;
    static int throwHit = 0;
    private static int pendingEffect;
    private final Command clearCommand = new Command("Clear", Command.SCREEN, 1);
    private final Command resetCommand = new Command("Reset", Command.SCREEN, 1);
    private final Command skipCommand = new Command("Skip", Command.SCREEN, 1);
    int softKeysScreen = -1000;
    /**
     * Per-fighter tables for fighter ids 0..4. speedRatings feeds the enemy's attack and get-up
     * intervals in run().
     */
    public static final byte[] spriteCounts = {70, 56, 66, 71, 81};
    public static final byte[] powerRatings = {3, 3, 2, 4, 5};
    public static final byte[] defenseRatings = {4, 4, 5, 4, 3};
    public static final byte[] speedRatings = {5, 3, 2, 5, 5};
    public static final int[][] counterMoves = {{9, 15}, {15, 8}, {15, 12, 9, 15}, {15, 12, 9, 15}, {15, 12, 9, 15},
            {12, 9, 8}, {12, 9, 8}, {12, 9, 8}, {15, 12, 15}};
	public byte[][][] effectFrames = new byte[5][][];
	public static byte[] attackReach;
	boolean resumingRun = false;
	private Image backdrop;
	public static Thread gameThread;
	private long lastTime = 0L;
	public static int screenHeight;
	private static short[] keyCodes;
	private static int resetTable = 0;
	private static int clickCount = 0;
	private byte[] code;
	static int[][] highScores;
	static String[][] highScoreNames;
	static int[][] highScoreChars;
	String inputText = "";
	public int phase = 0;
	int[] candidates = new int[8];
	Player musicPlayer;
	Player bgMusic;
	// glyph widths of the bitmap font
	static final byte[] charWidths = { 0, 1, 3, 5, 4, 0, 5, 1, 2, 2, 5, 5, 2, 3, 1, 5, 4, 3, 4, 4, 5, 4, 4, 4, 4, 4, 1, 2, 4, 4,
			4, 4, 6, 5, 5, 5, 5, 5, 5, 5, 5, 3, 3, 5, 5, 7, 5, 5, 4, 5, 5, 4, 5, 5, 5, 7, 5, 5, 5, 2, 5, 2, 5, 4, 2, 5,
			4, 4, 4, 4, 4, 4, 4, 3, 4, 5, 3, 7, 4, 4, 5, 5, 4, 3, 4, 6, 4, 7, 5, 4, 4 };
	byte lastChoice = -1;
	Image brandImage;
	Image titleImage;
	int counter = 0;
	byte lastCommandIndex = -1;
	public String errorLog = "";
	private static int[][] effectSlots;
	private static byte[] effectOrder;
	private static int effectHead;
	private static int effectTail;
	private final Command cmdSelect = new Command("Select", 1, 1);
	private final Command cmdMenu = new Command("Menu", 1, 1);
	private final Command cmdPause = new Command("Pause", 1, 1);
	private final Command cmdClear = new Command("Clear", 1, 1);
	private final Command cmdSave = new Command("Save", 1, 1);
	private final Command cmdOk = new Command("Ok", 1, 1);
	private final Command cmdReset = new Command("Reset", 1, 1);
	private final Command cmdBack = new Command("Back", 1, 1);
	private final Command cmdSkip = new Command("Skip", 1, 1);
	private final Command cmdEmpty = new Command("", 1, 1);
	private final Command cmdNext = new Command("Next", 1, 1);
	private final Command cmdExit = new Command("Exit", 1, 1);
	public static final byte[] anchorX = { 41, 48, 48, 48, 48 };
	public static final byte[] anchorY = { 27, 42, 42, 42, 42 };
	public static final byte[] skillRatings = { 4, 3, 4, 3, 3 };
  int bgTrack = -1;
  private final Command exitCommand = new Command("Exit", Command.SCREEN, 1);
    String centerLabel = "";
    public int time2 = 0;

	int attackForDistance(int distance) {
		int count = 0;
		for (int slot = attackReach.length - 1; slot >= 0; slot--)
			if (distance < attackReach[slot] && attackReach[slot] - distance < 10) {
				candidates[count] = slot;
				count++;
			}

		if (count == 0)
			return -1;
		else
			return candidates[timeMillis() % count] + 8;
	}

	void copyState(int i) {
		if (i == 0) {
			records[0] = roundNumber;
			records[1] = opponentIndex;
			records[2] = fighterIds[0];
			records[3] = fighterIds[1];
			records[4] = fighterData[0][7];
			records[5] = fighterData[1][7];
			records[6] = difficulty;
			records[7] = roundWins[0];
			records[8] = roundWins[1];
			records[9] = score;
			records[10] = totalHealthBonus;
			records[11] = totalTimeBonus;
			records[12] = perfectRounds;
			records[14] = matchesWon;
		}

		if (i == 1) {
			roundNumber = (byte) records[0];
			opponentIndex = (byte) records[1];
			fighterIds[0] = (byte) records[2];
			fighterIds[1] = (byte) records[3];
			fighterData[0][7] = records[4];
			fighterData[1][7] = records[5];
			difficulty = records[6];
			roundWins = new byte[] { 0, 0 };
			roundWins[0] = (byte) records[7];
			roundWins[1] = (byte) records[8];
			score = records[9];
			totalHealthBonus = records[10];
			totalTimeBonus = records[11];
			perfectRounds = records[12];
			matchesWon = records[14];
		}
	}

	void resetBonus() {
		totalHealthBonus = 0;
		totalTimeBonus = 0;
		perfectRounds = 0;
		matchesWon = 0;
	}

	void addBonusScore() {
		if (gameMode == 0) {
			score += totalHealthBonus * 10;
			score += totalTimeBonus * 10;
			score += perfectRounds * 500;
			score += matchesWon * 1000;
		}
	}

	void updateAttackReach(int side) {
		for (int anim = 8; anim < 16; anim++)
			for (int frame = 0; frame < animFrames[fighterIds[side]][anim].length - 1; frame++)
				if (animFrames[fighterIds[side]][anim][frame] == animFrames[fighterIds[side]][anim][frame + 1]) {
					int span = map.getFrameSpan(side, animFrames[fighterIds[side]][anim][frame]);
					attackReach[anim - 8] = (byte) (animOffsets[fighterIds[side]][anim][frame] + span / 2);
				}
	}

	void resetTimers() { dodgeStart = (int) (elapsedTime() + timeMillis() % 15); dodgeLength = timeMillis() / 17 % 9; blockUntil = dodgeStart + dodgeLength; blockWidth = 2; }

	static final int damageFor(int anim, int skillFighter, int defenseFighter) {
		int factor = 0;
		switch (anim) {
		case 9:
		case 10:
			factor = 1;
			break;
		case 11:
		case 8:
		case 13:
			factor = 2;
			break;
		case 14:
			factor = 3;
			break;
		case 12:
		case 15:
			factor = 4;
			break;

		default:
			factor = 1;
			break;
		}

		return factor * skillRatings[skillFighter] - defenseRatings[defenseFighter] * (factor >> 1);
	}

	static final int timeMillis() { return Math.abs((int) System.currentTimeMillis()); }

	static final long elapsedTime() { return (System.currentTimeMillis() - roundStartTime) / 2000L; }

	private int getAnimOffsetX(int fighter, int anim, int frame, boolean facingRight) {
		int sign = facingRight ? 1 : -1;
		try {
			if (frame < 0)
				return 0;
			if (frame > animOffsets[fighter][anim].length - 1)
				frame = animOffsets[fighter][anim].length - 1;
			return animOffsets[fighter][anim][frame] * sign;
		} catch (Exception exception) {
			return 0;
		}
	}

	private int counterAttack(int move, int x1, int x2) {
		int choice = timeMillis() / 17 % counterMoves[move].length;
		int counter = counterMoves[move][choice];
		int distance = Math.abs(x1 - x2);
		if (distance > attackReach[counter - 8])
			counter = attackForDistance(distance);
		return counter;
	}

	private int heldFrameIndex(int fighter, int anim) {
		for (int frame = animFrames[fighter][anim].length - 1; frame > 0; frame--)
			if (animFrames[fighter][anim][frame] == animFrames[fighter][anim][frame - 1])
				return frame;

		return 0;
	}

	private int followUpAttack(int fighter, int sprite) {
		for (int anim = 8; anim < 16; anim++)
			for (int frame = 0; frame < animFrames[fighter][anim].length - 1; frame++)
				if (animFrames[fighter][anim][frame] == animFrames[fighter][anim][frame + 1] && animFrames[fighter][anim][frame] == sprite)
					return anim;

		return -1;
	}

	private int getAnimFrame(int fighter, int anim, int frame) {
		if (frame < 0)
			return 0;
		if (frame > animFrames[fighter][anim].length - 1)
			frame = animFrames[fighter][anim].length - 1;
		return animFrames[fighter][anim][frame];
	}

	private int getEffectFrame(int fighter, int effect, int frame) {
		if (frame > effectFrames[fighter][effect].length - 1)
			frame = effectFrames[fighter][effect].length - 1;
		return effectFrames[fighter][effect][frame];
	}

	private void initRecords() { records = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }; }

	public GameCanvas(Midlet midlet) {
		setFullScreenMode(true);
		initTables();
		initKeyCodes();
		images = new Image[3];
		attackReach = new byte[8];
		attackCounts = new int[9];
		initRecords();
		this.midlet = midlet;
		screenWidth = 128;
		screenHeight = 160;
		gameThread = new Thread(this);
		map = new ScrollingMap();
		map.createBuffer(screenWidth >> 3, screenHeight >> 3);
		map.allocateQueue();
		map.reset();
		gameThread.start();
	}

	public int getWidth() {
		return 128;
	}

	public int getHeight() {
		return screenHeight;
	}

	static void initFirstTable() {
		highScoreNames[0] = new String[] { "JACK", "KATE", "DAVE", "SEAN", "JOHN" };
		highScores[0] = new int[] { 10000, 9000, 8000, 7000, 6000 };
		highScoreChars[0] = new int[] { 0, 3, 2, 4, 1 };
	}

	static void initSecondTable() {
		highScoreNames[1] = new String[] { "JACK", "KATE", "DAVE", "SEAN", "JOHN" };
		highScores[1] = new int[] { 6, 5, 4, 3, 2 };
		highScoreChars[1] = new int[] { 0, 4, 2, 1, 3 };
	}

	private static void initTables() {
		highScoreNames = new String[2][5];
		highScores = new int[2][5];
		highScoreChars = new int[2][5];
		initFirstTable();
		initSecondTable();
	}

	private static void initKeyCodes() {
		keyCodes = new short[] { KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM8, KEY_NUM5, KEY_NUM7, KEY_NUM9, KEY_NUM0, KEY_NUM1, KEY_NUM3, KEY_STAR, KEY_POUND };
	}

	private void insertScore(int score, int table) {
		if (table != 0)
			table = 1;
		int[] scores = highScores[table];
		String[] names = highScoreNames[table];
		int[] chars = highScoreChars[table];
		for (byte i = 0; i < scores.length; i++) {
			if (scores[i] <= score) {
				for (byte j = (byte) (scores.length - 1); j > i; j--) {
					scores[j] = scores[j - 1];
					names[j] = names[j - 1];
					chars[j] = chars[j - 1];
				}
				recordRank = i;
				scores[i] = score;
				chars[i] = fighterIds[0];
				return;
			}
		}
	}

	// 1 loads the saved record, 0 writes it
	protected void storeData(int action) {
		try {
			RecordStore store = RecordStore.openRecordStore("dxsjf1", true);
			if (action == 1) {
				if (store.getNumRecords() > 0) {
					byte[] record = store.getRecord(1);
					if (record != null) {
						ByteArrayInputStream stream = new ByteArrayInputStream(record);
						DataInputStream input = new DataInputStream(stream);
						soundSetting = input.readByte();
						maxFighterIndex = input.readByte();
						for (byte i = 0; i < records.length; i++)
							records[i] = input.readInt();
						superHintState = input.readByte();
						for (byte i = 0; i < highScoreNames.length; i++)
							for (byte j = 0; j < highScoreNames[i].length; j++) {
								highScoreNames[i][j] = input.readUTF();
								highScores[i][j] = input.readInt();
								highScoreChars[i][j] = input.readInt();
							}
						for (int i = 0; i < keyCodes.length; i++)
							keyCodes[i] = input.readShort();
						input.close();
						stream.close();
					}
				}
			} else if (action == 0) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				DataOutputStream output = new DataOutputStream(stream);
				output.writeByte(soundSetting);
				output.writeByte(maxFighterIndex);
				for (byte i = 0; i < records.length; i++)
					output.writeInt(records[i]);
				output.writeByte(superHintState);
				for (byte i = 0; i < highScoreNames.length; i++)
					for (byte j = 0; j < highScoreNames[i].length; j++) {
						output.writeUTF(highScoreNames[i][j]);
						output.writeInt(highScores[i][j]);
						output.writeInt(highScoreChars[i][j]);
					}
				for (int i = 0; i < keyCodes.length; i++)
					output.writeShort(keyCodes[i]);
				byte[] data = stream.toByteArray();
				output.close();
				stream.close();
				if (store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	protected void hideNotify() {
		if (gameState == 30 && gameMode != 1 && superHintState != 2)
			gameState = 32;
		else
			stopAllMusic();
		clearKeys();
	}

	public static void log(Object o) {
		System.out.println(o);
	}

	private void loadText(String path) {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
			int length = ((stream.read() & 0xff) << 8) + (stream.read() & 0xff) - 1;
			stream.read();
			textData = new byte[length];
			stream.readFully(textData);
			stream.close();
		} catch (Exception exception) {
		}
	}

	private String getText(int index) {
		int offset = ((textData[2 * index] & 0xff) << 8) + (textData[2 * index + 1] & 0xff) - 3;
		int length = ((textData[offset] & 0xff) << 8) + (textData[offset + 1] & 0xff);
		String text = new String(textData, offset + 2, length);
		if (index != 17 && index != 27) {
			if (index == 28) {
				if (gameMode == 0)
					return text;
				return getText(29);
			}
			return text;
		}
		return text + " " + getText(15 + (soundSetting == 0 ? 1 : 0));
	}

	int charWidth(char c, boolean mapped, int font) {
		if (!mapped)
			c = mapChar(c, font);
		if (font != 0 && font != 1)
			return 5;
		if (c >= '\0' && c < charWidths.length)
			return charWidths[c] + 2;
		return 3;
	}

	int stringWidth(String text, int font) {
		int width = 0;
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
			width += charWidth(chars[i], false, font);
		return width;
	}

	// maps a character to its glyph index in the font image
	char mapChar(char c, int font) {
		if (c == '*')
			c = '\u0006';
		else if (c > ')')
			c = (char) (c - 42 + 10);
		else if (c == '!')
			c = '\u0001';
		else if (c == '#')
			c = '\u0003';
		else if (c == '\'')
			c = '\u0007';
		else if (c == '(')
			c = '\b';
		else if (c == ')')
			c = '\t';
		else if (c == '&')
			c = '\u0004';
		return c;
	}

	private void drawText(Graphics graphics, String text, int x, int y, int anchor, int color, int unused) {
		int imageIndex = color == 0xBBBBBB ? 0 : 1;
		int font = 0;
		int width = stringWidth(text, font);
		if (anchor == (Graphics.TOP | Graphics.RIGHT))
			x -= width;
		else if (anchor == (Graphics.TOP | Graphics.HCENTER))
			x -= width >> 1;
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c > ' ') {
				c = mapChar(c, font);
				graphics.setClip(x, y, 8, 13);
				graphics.drawImage(images[imageIndex], x - c % 13 * 8, y - c / 13 * 13, Graphics.TOP | Graphics.LEFT);
			}
			x += charWidth(c, true, font);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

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
        if (gameState == 2) {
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
    public int getGameAction(int keyCode) {
        try {
            return super.getGameAction(keyCode);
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
     * Handles one frame of input for the current gameState and may switch screens. Returns false
     * only when quit screen 6 confirms entry 0; every other path returns true. menuActive is cleared
     * whenever a scroll key moved cursor this frame.
     */
    public boolean updateMenu() {
        menuActive = true;

        if (gameState == 20) {
            if (upPressed()) {
                menuSelection = prevIndex(1);
            }
            if (downPressed()) {
                menuSelection = nextIndex(1);
            }
            if (selectPressed()) {
                clearKeys();
                if (menuSelection == 0) {
                    if (superHintState == 0) {
                        superHintState = 1;
                    }
                    gameMode = 1;
                    // menuSelection is 0 here, so setOpponentOrder gets -1 and opponentOrder[0] is 1.
                    fighterIds[0] = chosen = (byte) menuSelection;
                    setOpponentOrder((byte) ((fighterIds[0]) - 1));
                    fighterIds[1] = opponentOrder[0];
                    gameState = 30;
                } else {
                    gameState = 12;
                }
            }
        } else if (gameState == 5) {
            if (upPressed()) {
                menuSelection = prevIndex(1);
            }
            if (downPressed()) {
                menuSelection = nextIndex(1);
            }
            if (selectPressed()) {
                clearKeys();
                if (menuSelection == 0) {
                    gameState = 21;
                } else {
                    gameState = 22;
                }
            }
            if (softRightPressed()) {
                gameState = 0;
            }
        } else if (gameState == 0) {
            if (upPressed()) {
                menuSelection = prevIndex(5);
            }
            if (downPressed()) {
                menuSelection = nextIndex(5);
            }
            if (selectPressed()) {
                if (menuSelection == 0) {
                    gameState = 12;
                    if (superHintState == 0) {
                        gameState = 20;
                    }
                } else {
                    // Entries 1..5 map straight to screens 2..6, so reordering this menu means
                    // renumbering those screens.
                    gameState = (byte) (menuSelection + 1);
                }
                nextScreen = 0;
            }
        } else if (gameState == 3) {
            if (softRightPressed()) {
                gameState = 0;
            }
            if (leftPressed()) {
                cursor = 0;
            }
            if (rightPressed()) {
                cursor = 1;
            }
        } else if (gameState == 15) {
            if (leftPressed()) {
                menuSelection = prevIndex(25);
            }
            if (rightPressed()) {
                menuSelection = nextIndex(25);
            }
            // Letters sit in rows of 9: down adds 9 only while the result is at most 25, e.g. 16
            // to 25, and up subtracts 9 only while the result stays above 0.
            if (downPressed() && menuSelection + 9 < 26) {
                menuSelection = menuSelection + 9;
            }
            if (upPressed() && menuSelection - 9 > 0) {
                menuSelection = menuSelection - 9;
            }
            if ((firePressed()) && inputText.length() < 4) {
                // 65 is 'A', so selections 0..25 type A..Z; names are capped at four letters.
                inputText = inputText + (char) (menuSelection + 65);
                if (inputText.length() > 0) {
                    rightLabel = "Clear";
                }
            } else {
                // Deleting is skipped when firePressed is also down, so one press never both types and
                // deletes.
                if ((softRightPressed()) && !(firePressed()) && inputText.length() > 0) {
                    inputText =
                            inputText.substring(0, inputText.length() - 1);
                    menuSelection =
                            map.clamp(menuSelection, 0, 25);
                    if (inputText.length() < 1) {
                        rightLabel = "";
                    }
                }
            }

            // Saving needs selectPressed without firePressed, so the key that types a letter never also
            // saves. An empty name is stored as ANON.
            if ((selectPressed()) && !(firePressed())) {
                if (inputText.length() == 0) {
                    inputText = "ANON";
                }
                // Row 0 holds gameMode 0 scores and row 1 all other modes. If recordRank is out of
                // range the exception is printed and the screen stays 15, yet inputText is still
                // cleared below.
                try {
                    cursor = (gameMode == 0) ? 0 : 1;
                    highScoreNames[cursor][recordRank] = inputText;
                    highScores[cursor][recordRank] = score;
                    System.out.println(" " + recordRank);
                    recordRank = -1;
                    gameState = 3;
                    updateSoftKeys();
                } catch (Exception e) {
                    System.out.println(">>>>> " + e);
                }
                previousState = gameState;
                inputText = "";
                System.out.println(cursor + " " + recordRank);
            }
        } else if (gameState == 8) {
            if (softRightPressed()) {
                gameState = 7;
            }
            if (selectPressed()) {
                gameState = 18;
            }
            if (upPressed()) {
                cursor--;
                menuActive = false;
            }
            if (downPressed()) {
                cursor++;
                menuActive = false;
            }
            // Moving between entries 0..4 only works while nextScreen is 0.
            if (leftPressed() && menuSelection > 0 && nextScreen == 0) {
                cursor = 0;
                menuSelection--;
            }
            if (rightPressed() && menuSelection < 4 && nextScreen == 0) {
                cursor = 0;
                menuSelection++;
            }
        } else if (gameState == 18) {
            if (selectPressed()) {
                gameState = 30;
            }

            // Going back is only offered at the start of a fresh gameMode 0 run: no saved
            // position, first opponent, first round.
            if ((softRightPressed()) && records[0] < 0 && opponentIndex == 0 && roundNumber == 1 && gameMode == 0) {
                if (maxFighterIndex == 0) {
                    gameState = 8;
                } else {
                    fighterIds[0] = -1;
                    gameState = 13;
                }
            }

            if (upPressed()) {
                cursor--;
                menuActive = false;
            }
            if (downPressed()) {
                cursor++;
                menuActive = false;
            }
        } else if (gameState != 21 && gameState != 22) {
            if (gameState == 7) {
                if (softRightPressed()) {
                    gameState = 17;
                }
                if (selectPressed()) {
                    gameState = 8;
                }
                if (upPressed()) {
                    cursor--;
                    menuActive = false;
                }
                if (downPressed()) {
                    cursor++;
                    menuActive = false;
                }
            } else if (gameState == 2) {
                if (upPressed() && cursor > 0) {
                    cursor -= 2;
                    menuActive = false;
                }
                // Steps of 2 from 0 keep cursor on even values up to 80.
                if (downPressed() && cursor < 80) {
                    cursor += 2;
                    menuActive = false;
                }
                if (softRightPressed()) {
                    gameState = 0;
                }
            } else if (gameState == 19) {
                if (leftPressed()) {
                    // In the key list (entry 3) and entries 20 and up these keys do nothing;
                    // elsewhere cursor stays within 0..maxFighterIndex.
                    if (menuSelection != 3 && menuSelection < 20) {
                        cursor = (cursor > 0) ? cursor - 1 : cursor;
                    }
                } else if (rightPressed()) {
                    if (menuSelection != 3 && menuSelection < 20) {
                        cursor = cursor < maxFighterIndex ? cursor + 1 : cursor;
                    }
                } else if (softRightPressed()) {
                    // Back: entries 0 and 1 leave for screen 4, entry 3 restores the default keys
                    // and stays, entry 10 returns to entry 0, and higher entries drop by 10, e.g.
                    // 23 to 13.
                    leftLabel = "";
                    rightLabel = "Reset";
                    if (menuSelection < 2) {
                        gameState = 4;
                    } else {
                        if (menuSelection == 3) {
                            initKeyCodes();
                            cursor = 0;
                        } else if (menuSelection == 10) {
                            gameState = 19;
                            menuSelection = 0;
                            cursor = 0;
                        } else if (menuSelection > 10) {
                            gameState = 19;
                            menuSelection = menuSelection - 10;
                            cursor = 0;
                        }
                    }
                } else if (!selectPressed() && menuSelection != 0) {
                    if (downPressed()) {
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
                                        // messageTimer 10 with messageId 120 marks the repeat
                                        // instead of advancing.
                                        messageTimer = 10;
                                        messageId = 120;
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
                    } else if (upPressed()) {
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
                    } else if (menuSelection == 3 && cursor < 12 && ((lastKeyCode >= KEY_NUM0 && lastKeyCode <= KEY_NUM9) || lastKeyCode == KEY_STAR || lastKeyCode == KEY_POUND)) {
                        // A key used by an earlier slot is refused; later slots are only compared
                        // when the layout is confirmed.
                        boolean flag = false;

                        for (int i = 0; i < cursor; i++) {
                            if (lastKeyCode == keyCodes[i]) {
                                flag = true;
                            }
                        }
                        if (!flag) {
                            keyCodes[cursor] = (short) lastKeyCode;
                        } else {
                            messageTimer = 10;
                            messageId = 120;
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
                        gameState = 2;
                        menuSelection = 0;
                        cursor = 0;
                    }
                }
            } else if (gameState == 23) {
                if (upPressed()) {
                    menuSelection = prevIndex(1);
                }
                if (downPressed()) {
                    menuSelection = nextIndex(1);
                }
                if (selectPressed()) {
                    // resetTable records which score table, 0 or 1, screen 14 will reset.
                    resetTable = menuSelection;
                    gameState = 14;
                }
                if (softRightPressed()) {
                    gameState = 4;
                }
            } else if (gameState == 4) {
                if (upPressed()) {
                    menuSelection = prevIndex(2);
                }
                if (downPressed()) {
                    menuSelection = nextIndex(2);
                }
                if (selectPressed()) {
                    if (menuSelection == 0) {
                        // Toggles between 0 and 1; the starting value 2 becomes 1 on the first
                        // press.
                        soundSetting = (byte) ((soundSetting + 1) % 2);
                    } else {
                        if (menuSelection == 1) {
                            gameState = 23;
                        } else if (menuSelection == 2) {
                            gameState = 19;
                        }
                    }
                }
                if (softRightPressed()) {
                    gameState = 0;
                }
            } else if (gameState == 14) {
                if (upPressed()) {
                    menuSelection = prevIndex(1);
                }
                if (downPressed()) {
                    menuSelection = nextIndex(1);
                }
                if (selectPressed()) {
                    if (menuSelection == 0) {
                        if (resetTable == 0) {
                            cursor = 0;
                            initFirstTable();
                        } else {
                            cursor = 1;
                            initSecondTable();
                        }
                        gameState = 3;
                        updateSoftKeys();
                        previousState = gameState;
                    } else {
                        if (menuSelection == 1) {
                            gameState = 23;
                        }
                    }
                }
            } else if (gameState == 6) {
                if (upPressed()) {
                    menuSelection = prevIndex(1);
                }
                if (downPressed()) {
                    menuSelection = nextIndex(1);
                }
                if (selectPressed()) {
                    if (menuSelection == 0) {
                        return false;
                    }
                    gameState = 0;
                }
            } else if (gameState == 1) {
                if (upPressed() && menuSelection > 0) {
                    menuSelection = menuSelection - 1;
                }
                if (downPressed() && menuSelection < 1) {
                    menuSelection = menuSelection + 1;
                }
                if (selectPressed()) {
                    gameState = 9;
                    if (menuSelection == 0) {
                        gameState = 12;
                    }
                }
                if (softRightPressed()) {
                    gameState = 0;
                }
            } else if (gameState == 16) {
                if (upPressed()) {
                    menuSelection = prevIndex(2);
                }
                if (downPressed()) {
                    menuSelection = nextIndex(2);
                }
                if (selectPressed()) {
                    gameState = 24;
                    replayStart = 0;
                    // Entries 0..2 give gameMode 4..6; both sides start unpicked at -1.
                    gameMode = (byte) (menuSelection + 4);
                    fighterIds[0] = -1;
                    fighterIds[1] = -1;
                }
                if (softRightPressed()) {
                    gameState = 12;
                }
            } else if (gameState == 24) {
                if (upPressed()) {
                    // customTimeLimit is only tunable in gameMode 6, in steps of 5 within 60..180; up
                    // raises it.
                    if (customTimeLimit < 180 && gameMode == 6) {
                        customTimeLimit += 5;
                    }
                }
                if (downPressed()) {
                    if (customTimeLimit > 60 && gameMode == 6) {
                        customTimeLimit -= 5;
                    }
                }
                if (selectPressed()) {
                    nextScreen = 16;
                    gameState = 17;
                    replayStart = 0;
                }
                if (softRightPressed()) {
                    gameState = 16;
                }
            } else if (gameState == 17) {
                if (upPressed()) {
                    menuSelection = prevIndex(1);
                }
                if (downPressed()) {
                    menuSelection = nextIndex(1);
                }
                if (selectPressed()) {
                    difficulty = menuSelection;
                    replayStart = 0;
                    gameState = 13;
                    // In gameMode 0 before maxFighterIndex 4 the sides are fixed: fighterIds[0] is 0 and
                    // fighterIds[1] comes from opponentOrder[opponentIndex], e.g. 1 at opponentIndex 0, so
                    // opponentIndex must stay in 0..3.
                    if (maxFighterIndex < 4 && gameMode == 0) {
                        fighterIds[0] = 0;
                        setOpponentOrder((byte) -1);
                        fighterIds[1] = opponentOrder[opponentIndex];
                        gameState = 7;
                    }
                }
                if (softRightPressed()) {
                    // nextScreen holds the screen that led here, e.g. 12 or 16.
                    gameState = nextScreen;
                }
            } else if (gameState == 25) {
                if (upPressed()) {
                    menuSelection = prevIndex(1);
                }
                if (downPressed()) {
                    menuSelection = nextIndex(1);
                }
                if (selectPressed()) {
                    if (menuSelection == 0) {
                        resetBonus();
                        initRecords();
                        clearKeys();
                        gameState = 17;
                    } else {
                        clearKeys();
                        gameState = 12;
                    }
                }
            } else if (gameState == 12) {
                // Input is ignored while messageTimer is nonzero. With no saved position (records[0]
                // < 0) the menu has entries 0..3; otherwise an extra first entry makes it 0..4.
                if (upPressed() && messageTimer == 0) {
                    if (menuSelection > 0) {
                        menuSelection--;
                    } else {
                        if (records[0] < 0) {
                            menuSelection = 3;
                        } else {
                            menuSelection = 4;
                        }
                    }
                }

                if (downPressed() && messageTimer == 0) {
                    if ((records[0] < 0 && menuSelection < 3) ||
                            (records[0] >= 0 && menuSelection < 4)) {
                        menuSelection++;
                    } else {
                        menuSelection = 0;
                    }
                }

                if (selectPressed() && messageTimer == 0) {
                    if (superHintState == 0) {
                        superHintState = 1;
                    }
                    score = 0;
                    fighterIds[0] = -1;
                    fighterIds[1] = -1;
                    replayStart = 0;
                    gameState = 13;
                    nextScreen = -1;

                    // Both switches offer the same modes; with a saved position each one sits one
                    // index lower, after the extra entry 0.
                    if (records[0] < 0) {
                        switch (menuSelection) {
                            case 0:
                                opponentIndex = 0;
                                resetBonus();
                                gameMode = 0;
                                gameState = 17;
                                nextScreen = 12;
                                break;
                            case 1:
                                opponentIndex = 0;
                                gameMode = 2;
                                gameState = 17;
                                nextScreen = 12;
                                // Before maxFighterIndex 4 this mode is locked: messageTimer 40 with
                                // messageId 121 is set and the screen stays 12, whose input
                                // stays ignored while messageTimer is nonzero.
                                if (maxFighterIndex < 4) {
                                    messageTimer = 40;
                                    messageId = 121;
                                    gameState = 12;
                                }
                                break;
                            case 2:
                                gameMode = 3;
                                gameState = 16;
                                if (maxFighterIndex < 4) {
                                    messageTimer = 40;
                                    messageId = 121;
                                    gameState = 12;
                                }
                                break;
                            case 3:
                                gameMode = 1;
                                fighterIds[0] = chosen = 0;
                                setOpponentOrder((byte) -1);
                                fighterIds[1] = opponentOrder[0];
                                gameState = 30;
                                break;
                        }
                        tutorialStep = 0;
                        leftHintTimer = 0;
                        rightHintTimer = 0;
                    } else {
                        switch (menuSelection) {
                            case 0:
                                copyState(1);
                                // After copyState(1), the entry equal to fighterIds[0] is blanked
                                // from opponentOrder, e.g. 2 leaves {1, 0, 3, 4}.
                                setOpponentOrder((byte) ((fighterIds[0]) - 1));
                                gameMode = 0;
                                gameState = 30;
                                resumingRun = true;
                                break;
                            case 1:
                                opponentIndex = 0;
                                gameState = 25;
                                gameMode = 0;
                                nextScreen = 12;
                                break;
                            case 2:
                                opponentIndex = 0;
                                gameMode = 2;
                                gameState = 17;
                                nextScreen = 12;
                                if (maxFighterIndex < 4) {
                                    messageTimer = 40;
                                    messageId = 121;
                                    gameState = 12;
                                }
                                break;
                            case 3:
                                gameMode = 3;
                                gameState = 16;
                                if (maxFighterIndex < 4) {
                                    messageTimer = 40;
                                    messageId = 121;
                                    gameState = 12;
                                }
                                break;
                            case 4:
                                opponentIndex = 0;
                                gameMode = 1;
                                fighterIds[0] = chosen = 0;
                                setOpponentOrder((byte) -1);
                                fighterIds[1] = opponentOrder[0];
                                gameState = 30;
                                break;
                        }
                        tutorialStep = 0;
                        leftHintTimer = 0;
                        rightHintTimer = 0;
                    }
                }
                if (softRightPressed() && messageTimer == 0) {
                    gameState = 0;
                }
            } else if (gameState == 13) {
                // Once both sides are picked in a two-player mode, states are reset every frame
                // and the match starts after transitionPos passes 20, which is the 22nd frame
                // after phase reached 2.
                if (gameMode >= 3 && phase > 1) {
                    clearKeys();
                    if (transitionPos++ > 20) {
                        gameState = 30;
                    }
                }
                // In two-player modes a move skips the entry already taken by fighterIds[0], e.g.
                // from 3 past 2 to 1; if that entry is 0 the move is dropped. During the first
                // pick fighterIds[0] is -1, so nothing is skipped.
                if (upPressed() && menuSelection > 0) {
                    if (gameMode >= 3) {
                        if (menuSelection - 1 == fighterIds[0] && menuSelection - 1 == 0) {

                        } else if (menuSelection - 1 == fighterIds[0]) {
                            menuSelection = menuSelection - 2;
                        } else {
                            menuSelection = menuSelection - 1;
                        }
                    } else {
                        menuSelection = menuSelection - 1;
                    }
                    cursor = 0;
                }
                if (downPressed() && menuSelection < maxFighterIndex) {
                    if (gameMode >= 3) {
                        // The same skip going right; the range ends at maxFighterIndex, and a taken entry
                        // there drops the move.
                        if (menuSelection + 1 == fighterIds[0] && menuSelection + 1 == maxFighterIndex) {

                        } else if (menuSelection + 1 == fighterIds[0]) {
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
                if (upPressed()) {
                    cursor = cursor - 1;
                }
                if (downPressed()) {
                    cursor = cursor + 1;
                }
                if (selectPressed()) {
                    switch (gameMode) {
                        case 0:
                            // gameMode 0 also resets roundNumber, then falls through to the shared
                            // pick; only gameMode 0 goes on to screen 18.
                            roundNumber = 1;
                        case 1:
                        case 2:
                            fighterIds[0] = chosen = (byte) menuSelection;
                            setOpponentOrder((byte) ((fighterIds[0]) - 1));
                            fighterIds[1] = opponentOrder[0];
                            gameState = 30;
                            if (gameMode == 0) {
                                gameState = 18;
                            }
                            break;
                        default:
                            // two-player modes pick both sides in turn
                            if (phase < 2) {
                                fighterIds[phase] = (byte) menuSelection;
                            }
                            // Picking the first player's entry again as the second undoes that
                            // pick, so phase stays 1; phase 2 starts the countdown above.
                            if (phase == 1) {
                                if (fighterIds[0] == menuSelection) {
                                    fighterIds[phase] = -1;
                                    phase--;
                                }
                            }
                            phase++;
                            if (phase > 1) {
                                transitionPos = 0;
                            }
                    }
                }

                if (softRightPressed()) {
                    // Back during the second pick clears the first pick and starts over; in any
                    // other case it leaves for screen 17.
                    if (phase == 1 && gameMode >= 3) {
                        menuSelection = 0;
                        phase = 0;
                        fighterIds[phase] = -1;
                    } else {
                        gameState = 17;
                    }
                }
            }
        } else {
            // This branch covers screens 21 and 22, reached from screen 5; back returns there.
            if (softRightPressed()) {
                gameState = 5;
            }
            if (upPressed()) {
                cursor--;
                menuActive = false;
            }
            if (downPressed()) {
                cursor++;
                menuActive = false;
            }
        }
        return true;
    }

    // Resets the four opponents and blanks out the given slot, if any.
    private final void setOpponentOrder(byte slot) {
        // Values are 1..4 at indices 0..3, so callers passing fighterIds[0] - 1 blank the entry
        // equal to fighterIds[0], e.g. fighterIds[0] 3 gives {1, 2, 0, 4}. A negative argument, as
        // from fighterIds[0] 0, keeps all four; the argument must stay below 4.
        opponentOrder = new byte[]{1, 2, 3, 4};

        if (slot >= 0) {
            opponentOrder[slot] = 0;
        }
    }

    private void resetGame2() {
        loadFighters();
    }

  
  /**
   * Bit 0x20 in the first action always allows the move. Otherwise the first action must carry
   * none of 8, 16, 0x80 and 0x100, and the second none of 4, 8, 16, 32, 0x80 and 0x100.
   */
  private boolean canReact(final int playerFlags, final int enemyFlags) {
    if ((playerFlags & 0x20) != 0) {
      return true;
    }
    if (((playerFlags & (8 | 16 | 0x80 | 0x100)) != 0) || ((enemyFlags & (4 | 8 | 16 | 32 | 0x80 | 0x100)) != 0)) {
      return false;
    }
    return true;
  }

  
   /**
    * Loads the sprite images and frame data of one player.
    * @param player : player index
    * @param fromFighterIds : if true the asset id is taken from fighterIds
    * @param assetId : id of asset file
    */
   private final void loadSprites(
       final int player, final boolean fromFighterIds,
       final int assetId) {
     try {
      int i = 0;
      // byte lengths of the two images in each asset file
      short[][] lengths = {
          {4541, 2382},
          {4418, 3551},
          {3828, 1635},
          {4409, 3594},
          {4027, 3374}
      };
      // When fromFighterIds is set, assetId is ignored. resolvedId indexes lengths, so it must be
      // 0..4; anything else throws and is only logged.
      int resolvedId = fromFighterIds ? fighterIds[player] : assetId;
      DataInputStream stream = new DataInputStream(getClass()
          .getResourceAsStream("/" + resolvedId));
      byte[] buffer = readByteArray(stream, lengths[resolvedId][0]);
      // Player 0 fills effect image slots 0 and 1, and player 1 fills slots 2 and 3.
      map.spriteSheets[player == 0 ? player : player + 1] = Image
          .createImage(buffer, 0, buffer.length);
      buffer = readByteArray(stream, lengths[resolvedId][1]);
      map.spriteSheets[player == 0 ? player + 1 : player + 2] = Image
          .createImage(buffer, 0, buffer.length);
      stream.close();
      buffer = null;
      stream = new DataInputStream(this.getClass().getResourceAsStream(
          "/spr" + resolvedId));
      int n = stream.readUnsignedByte();
      map.frameData[player] = new byte[n][];
      for (i = 0; i < n; i++) {
        // Each frame holds its count byte times 6 bytes, so a count of 3 gives 18 bytes.
        int l = stream.readUnsignedByte() * 6;
        map.frameData[player][i] = new byte[l];
        for (int j = 0; j < map.frameData[player][i].length; j += 1) {
          map.frameData[player][i][j] = (byte) stream.readUnsignedByte();
        }
      }
      // These reads must keep the file's order. effectGroups is keyed by player, while the other
      // three layers are keyed by resolvedId.
      readSpriteLayer(stream, this.map.effectGroups, resolvedId, player, 0);
      readSpriteLayer(stream, this.animFrames, resolvedId, player, 1);
      readSpriteLayer(stream, this.animOffsets, resolvedId, player, 1);
      readSpriteLayer(stream, this.effectFrames, resolvedId, player, 1);
      stream.close();
      System.gc();
    } catch (Exception e) {
      log("Sprites Load Error " + player + " " + e);
    }
    
  }

  
  private final void readSpriteLayer(
      final DataInputStream input, 
      final byte[][][] layer,
      final int fighterId, final int player, final int byFighter) 
      throws Exception {
    // byFighter 0 stores under player, otherwise under fighterId
    int c = input.readByte();
    if (byFighter == 0) {
      layer[player] = new byte[c][];
    } else {
      layer[fighterId] = new byte[c][];
    }
    for (int i = 0; i < c; i++) {
      int l = input.readByte();
      layer[byFighter == 0 ? player : fighterId][i] = new byte[l];
      for (int k = 0; k < layer[byFighter == 0 ? player : fighterId][i].length; k += 1) {
        layer[byFighter == 0 ? player : fighterId][i][k] = input.readByte();
      }
    }
  }

  
  void unloadSprites() {
    try {
      try {// clear sprite data
        if (this.map.effectGroups != null) {
          for (int i = 0; i < this.map.effectGroups.length; i++) {
            if (this.map.effectGroups[i] != null) {
              for (int l = 0; l < this.map.effectGroups[i].length; l++) {
                this.map.effectGroups[i][l] = null;
              }
            }
          }
        }
      } catch (Exception exception) {
      }
      
      try {// clear sprite data
        if (this.map.frameData != null) {
          for (int j = 0; j < this.map.frameData.length; j++) {
            if (this.map.frameData[j] != null) {
              for (int i1 = 0; i1 < this.map.frameData[j].length; i1++) {
                this.map.frameData[j][i1] = null;
              }
            }
          }
        }
      } catch (Exception exception) {
      }
      // Slot 4, the effect image loaded from INTF, is kept.
      Image[] spriteSheets = this.map.spriteSheets;
      spriteSheets[0] = null;
      spriteSheets[1] = null;
      spriteSheets[2] = null;
      spriteSheets[3] = null;
      for (int k = 0; k < 5; k++) {// clear char frames
        animOffsets[k] = effectFrames[k] = animFrames[k] = null;
      }
    } catch (Exception exception1) {
    }
    System.gc();
  }

   /**
    * Load all frames
    */
   private final synchronized void loadFighters() {
    try {
      loadSprites(0, true, 0);// load sprites based on character selected
      // The frame count passed on is the one just read from the sprite file.
      map.initFrames(0, map.frameData[0].length);
      loadSprites(1, true, 0);// load sprites based on character selected
      map.initFrames(1, map.frameData[1].length);
      // This is integer division, so fighter 0 gives 60 / 8 = 7.
      jumpStep = fighterHeights[fighterIds[1]] / 8;
      updateAttackReach(1);
    } catch (Exception ex) {
    }
  }

  private void prepareRound() {
     attackCounts = new int[9];
     attackTotal = 0;
     playerRetreatFrames = 0;
     enemyRetreatFrames = 0;
    messageTimer = 0;
    inputState = new int[2];
    keyHistory = new byte[2][4];
    code = new byte[4];
    Random rand = new Random();
    initEffectQueue();
    // four random digits, no two neighbours equal
    for (int i = 0; i < 4; i++) {
      // The digit is from '0' to '8'; '9' never comes out.
      code[i] = (byte) ( Math.abs(rand.nextInt()) % 9 + '0' );
      if ((i > 0) && (code[i] == code[i - 1])) {
        // A digit equal to its neighbour is redrawn at the same index. Only neighbours are
        // checked, so "1212" can occur.
        i -= 1;
      }
    }
    replayEnd = 0;
    replayStart = 0;
    replayIndex = 0;
    replayMode = 1;
    // A set resumingRun flag keeps roundNumber and roundWins through one reset, and then it is cleared.
    if (!resumingRun) {
      roundNumber = 1;
      roundWins = new byte[] {
          0,
          0
      };
    }
    resumingRun = false;
    resetTimers();
    comboMoves = new int[] {
        0, 0, 0, 0
    };
  }

  
   void redraw() {
    long tmpTimer = System.currentTimeMillis();
    repaint();
    serviceRepaints();
    // This applies only on screen 30 outside mode 1. A paint over 60 ms, say 75 ms, moves
    // roundStartTime back by those 75 ms.
    if ((gameState == 30) && (gameMode != 1)&& (System.currentTimeMillis() - tmpTimer > 60)) {
      roundStartTime -= System.currentTimeMillis() - tmpTimer;
    }
  }

  
  private void loadResources() throws Exception {
    gameState = -6;
    try {
       backdrop = Image.createImage("/ig");
       loadTitleMusic();
    } catch (Exception ex) {
    }
    transitionPos = 0;
    // cursor tracks loading progress: 8 to start, plus 11 after effects, 5 per image, and 70 after
    // the map.
    cursor = 8;
    redraw();
    Thread.sleep(10);
    try {
      DataInputStream dis = new DataInputStream(this.getClass()
          .getResourceAsStream("/effect_spr"));
      // The leading count byte gives the data length in units of 4 bytes.
      map.effectData = readByteArray(dis, dis.readByte() * 4);
      dis.close();
      dis = null;
      cursor += 11;
      redraw();
      Thread.sleep(10);
      // The first images.length lengths are for images, and the next four are for effect image 4,
      // tileset, titleImage and brandImage. With seven entries, images must hold three.
      short[] l = { 669, 829, 1703, 878, 2758, 1082, 162};
      dis = new DataInputStream(getClass().getResourceAsStream("/INTF"));
      for (int i1 = 0; i1 < images.length; i1++) {
        byte[] array = readByteArray(dis, l[i1]);
        images[i1] = Image.createImage(array, 0, array.length);
        cursor += 5;
        redraw();
      }
      redraw();
      redraw();
      byte[] imageBuffer = readByteArray(dis, l[images.length]);
      map.spriteSheets[4] = Image.createImage(imageBuffer, 0, imageBuffer.length);
      imageBuffer = readByteArray(dis, l[images.length + 1]);
      map.tileset = Image.createImage(imageBuffer, 0, imageBuffer.length);
      imageBuffer = readByteArray(dis, l[images.length + 2]);
      titleImage = Image.createImage(imageBuffer, 0, imageBuffer.length);
      imageBuffer = readByteArray(dis, l[images.length + 3]);
      brandImage = Image.createImage(imageBuffer, 0, imageBuffer.length);
      dis.close();
      dis = null;
      dis = new DataInputStream(this.getClass().getResourceAsStream("/map"));
      redraw();
      readMapHeader(dis);
      cursor += 70;
      dis.close();
      dis = null;
    } catch (Exception ex) {
    }
    gameState = -9;
    transitionPos = 0;
    while (true) {
      // This spins without sleeping until the canvas is shown.
      if (!isShown()) {
        continue;
      }
      if (selectPressed()) {
        clearKeys();
        transitionPos = 0;
        gameState = -7;
        backdrop = titleImage;
      while(true){
        if (!isShown()) {
          continue;
        }
        if (selectPressed()) {
          break;
        }
        if (upPressed()) {
          menuSelection = prevIndex(1);
        }
        if (downPressed()) {
          menuSelection = nextIndex(1);
        }
        clearKeys();
        redraw();
      }
        // Selection 0 turns sound setting 0 into 1 and keeps any other value. Every other
        // selection forces sound setting 0.
        if (menuSelection == 0) {
          if (soundSetting == 0) {
            soundSetting = 1;
          }
        } else {
          soundSetting = 0;
        }
        transitionPos = 0;
        gameState = -3;
        clearKeys();
        transitionPos = 0;
      while(true){
          if (!isShown()) {
            continue;
          }
        playTitleMusic();
       if(firePressed()) {
         break;
       }
          redraw();
        }
        stopTitleMusic();
        clearKeys();
        transitionPos = 0;
        gameState = 0;
        // Title images are released before returning to the game.
        backdrop = null;
        brandImage = null;
        stopBackgroundMusic();
        return;
      }
      // On the first screen these flags move cursor and clear menuActive.
      if (upPressed()) {
        -- cursor;
        menuActive = false;
      }
      if (downPressed()) {
        cursor++;
        menuActive = false;
      }

      try {
        Thread.yield();
      } catch (Exception ex) {
      }
      redraw();
    }
  }

  
  /**
   * Stores one replay record in the ring, dropping the oldest entry when full.
   */
  private final void recordFrame(int type, int x, int y,
      int frame, int fighter, int direction) {
    replayBuffer[recordHead][0] = (short) type;
    replayBuffer[recordHead][1] = (short) x;
    replayBuffer[recordHead][2] = (short) y;
    replayBuffer[recordHead][3] = (short) frame;
    replayBuffer[recordHead][4] = (short) fighter;
    replayBuffer[recordHead][5] = (short) direction;
    // recordHead is the write slot and recordTail the oldest kept slot. When a write catches up with
    // recordTail, recordTail moves on and the oldest entry is lost, so at most 99 of the 100 rows are held.
    recordHead = (byte) ((recordHead + 1) % replayBuffer.length);
    if (recordHead == recordTail) {
      recordTail = (byte) ((recordTail + 1) % replayBuffer.length);
    }
  }

    /**
     * Game thread. It loads settings and resources, then alternates between the menu loop
     * (gameState < 30) and the match loop (gameState >= 30) until quitting. Each frame is held to
     * at least 30 ms by yielding.
     */
    public void run() {
        try {
            this.recordHead = 0;
            recordTail = 0;
            storeData(1);
            loadText("/english");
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
                unloadSprites();
                stopAllMusic();
                System.gc();
                if (!quitting) {
                    gameState = -8;
                    redraw();
                    loadFighters();
                    loadBackgroundMusic(fighterIds[0]);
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
                            cursor = 0;
                            int scrollStep = 3;
                            transitionPos = -1;
                            transitionTicks = 0;
                            // Intro phases: 0 scrolls in at 3 px per frame (modes 0 and 5 only), 2
                            // is a slow walk at 1 px, and 5 is the closing scroll at 5 px.
                            // Tutorial starts in phase 5 with transitionPos already at
                            // screenWidth, so the intro ends on its first frame.
                            if (gameMode == 1) {
                                cursor = 5;
                                transitionPos = screenWidth;
                            } else if (gameMode != 0 && gameMode != 5) {
                                transitionPos = 0;
                                scrollStep = 1;
                                cursor = 2;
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
                                // selectorIndex stays within 0..80, because spriteCounts[4] is 81.
                                if (rightPressed() && selectorIndex < spriteCounts[4] - 1) {
                                    selectorIndex++;
                                }
                                // Phase 0 switches to phase 2 once the scroll passes half the
                                // screen width.
                                if (transitionPos > screenWidth >> 1 && cursor == 0) {
                                    transitionPos = 0;
                                    scrollStep = 1;
                                    cursor = 2;
                                }
                                transitionTicks += 8;
                                transitionPos += scrollStep;
                                map.reset();
                                if (cursor == 2 || cursor == 5) {
                                    for (int k = 0; k < fighterData.length; k++) {
                                        // Idle animation (anim 1) loops during the intro. The
                                        // frame wraps at the length of that fighter's idle frame
                                        // list.
                                        fighterData[k][4] = (fighterData[k][4] + 1) % (animFrames[fighterIds[k]][1].length);
                                        int offset = getAnimOffsetX(fighterIds[k], 1, fighterData[k][4], (fighterData[k][3] & 1) != 0);
                                        map.queueRequest(fighterData[k][0] + offset, fighterData[k][1], getAnimFrame(fighterIds[k], 1, fighterData[k][4]), k,
                                                (fighterData[k][3] & 1) != 0 ? 0 : 1);
                                    }
                                }
                                // Phase 2 ends when transitionPos + 10 passes a quarter of the
                                // screen width. The closing scroll then restarts 84 px short of
                                // screenWidth at 5 px per 120 ms frame: 17 frames, about 2 s.
                                if (cursor == 2 && transitionPos + 10 > screenWidth >> 2) {
                                    cursor = 5;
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
                                if (transitionPos >= screenWidth && cursor == 5) {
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
                        map.reset();
                        if (gameMode == 0) {
                            copyState(0);
                        }
                        // Mode 4 restarts the round clock every frame, so the time-based checks
                        // never end a mode 4 round.
                        if (gameMode == 4) {
                            roundStartTime = System.currentTimeMillis();
                        }
                        if (gameMode != 1) {
                            playBackgroundMusic(fighterIds[0]);
                        }
                        long logicStart = System.currentTimeMillis();
                        // The AI's dodge and retreat windows are re-rolled only when the low five
                        // bits of elapsedTime() are zero, i.e. on one value in 32.
                        if ((elapsedTime() & 0x1fL) == 0L) {
                            resetTimers();
                        }
                        // enemy AI: choose the input for fighter 1
                        int aiInput = 0;
                        // The player's input is read first, so the enemy logic below can react to
                        // this frame's keys in fighterData[0][2]. Input bits: 1 up, 2 right, 4
                        // down, 8 left, 16 attack, 0x40 block, 4096 super.
                        fighterData[0][2] = readInput();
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
                            // Shift binds looser than +, so this is (6 - speed) << 3, or << 4 for
                            // fighter id 3. Speed 5 gives 8, speed 3 gives 24, and id 3 with speed
                            // 5 gives 16. Difficulty 1 replaces the result with 5.
                            int interval = 5 - speedRatings[fighterIds[1]] + 1 << (fighterIds[1] == 3 ? 4 : 3);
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
                            // interval (10 - speed) is doubled on difficulty 0, e.g. speed 5 gives
                            // 5, or 10.
                            if ((fighterData[0][3] & 4) != 0 && fighterData[1][6] >> 16 == 0
                                    && Math.abs(fighterData[1][0] - fighterData[0][0]) < attackRanges[0] << 2) {
                                int interval = 5 - speedRatings[fighterIds[1]] + 5;
                                if (difficulty == 0) {
                                    interval <<= 1;
                                }
                                if ((fighterData[1][13] % interval == 0 || attackMove == -1) && (fighterData[1][3] & 8) == 0
                                        && (fighterData[1][3] & 0x100) == 0 && (fighterData[1][3] & 4) == 0
                                        && (fighterData[1][3] & 0x10) == 0
                                        && heldFrameIndex(fighterIds[0], fighterData[0][5]) - fighterData[0][4] == 3) {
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
                            // starting at the next time unit when the low two bits of timeMillis()
                            // are zero.
                            if (((fighterData[1][3] & 8) != 0 || (fighterData[1][3] & 4) != 0) && fighterData[1][4] == 1
                                    && (timeMillis() & 3) == 0) {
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
                            this.lastHitFrame[1] = this.recordHead;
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
                                    this.lastHitFrame[side] = this.recordHead;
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
                                        // The last four key codes are kept with the newest at [0],
                                        // which the tutorial compares with the number keys.
                                        if (lastKeyCode != 0) {
                                            for (int k = 3; k > 0; k--) {
                                                keyHistory[0][k] = keyHistory[0][k - 1];
                                            }
                                            keyHistory[0][0] = (byte) lastKeyCode;
                                        }
                                        // The replay start frame is recorded unless the enemy is
                                        // already hurt with under 5 health.
                                        if ((fighterData[1][3] & 8) == 0 || fighterData[1][7] >= 5) {
                                            this.lastHitFrame[0] = this.recordHead;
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
                                                        this.lastHitFrame[1] = this.recordHead;
                                                        fighterData[1 - side][3] |= 0x20;
                                                    } else {
                                                        this.lastHitFrame[1] = this.recordHead;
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
                                // out. keyStates[13] moves to the next of 12 steps, and step 12
                                // ends the tutorial.
                                if (gameMode == 1) {
                                    if ((input & 0x10) != 0) {
                                        keyHistory[side][0] = KEY_NUM5;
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
                                    if (keyStates[13] == 1 && tutorialStep < 12) {
                                        tutorialStep++;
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
                                            clearSoftKeys(gameState);
                                            showExitLabel(1000);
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
                                            if (keyHistory[side][0] != KEY_NUM5 && !selectPressed()) {
                                                attacking = 0;
                                            } else {
                                                anim = 8;
                                                frame = -1;
                                            }
                                        }
                                        if (crouching == 0 || keyHistory[side][0] == KEY_NUM7) {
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
                                            if (keyHistory[side][0] == KEY_NUM5) {
                                                anim = 8;
                                                frame = -1;
                                            } else if (keyHistory[side][0] == KEY_NUM7) {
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
                                            if (keyHistory[side][0] == KEY_NUM5) {
                                                anim = 8;
                                                frame = -1;
                                            } else if (keyHistory[side][0] == KEY_NUM7) {
                                                anim = 9;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else if (keyHistory[side][0] == KEY_NUM5 && attacking != 0 && anim == 1) {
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
                                            if (keyHistory[side][0] == KEY_NUM5) {
                                                anim = 8;
                                                frame = -1;
                                            } else if (keyHistory[side][0] == KEY_NUM7) {
                                                anim = 9;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else if (keyHistory[side][0] != KEY_NUM5 && keyHistory[side][0] != KEY_NUM1 && keyHistory[side][0] != KEY_NUM3
                                                || attacking == 0 || anim != 1) {
                                            if ((keyHistory[side][0] == KEY_NUM7 || keyHistory[side][0] == KEY_STAR || keyHistory[side][0] == KEY_POUND)
                                                    && anim == 1) {
                                                attacking = 0;
                                            }
                                        } else {
                                            // Step 7 adds key 1 (anim 11).
                                            if (keyHistory[side][0] == KEY_NUM1) {
                                                anim = 11;
                                            } else if (keyHistory[side][0] == KEY_NUM5) {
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
                                            if (keyHistory[side][0] == KEY_NUM5) {
                                                anim = 8;
                                                frame = -1;
                                            } else if (keyHistory[side][0] == KEY_NUM7) {
                                                anim = 9;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else if (keyHistory[side][0] != KEY_NUM5 && keyHistory[side][0] != KEY_NUM1 && keyHistory[side][0] != KEY_NUM3
                                                || attacking == 0 || anim != 1) {
                                            if ((keyHistory[side][0] == KEY_NUM7 || keyHistory[side][0] == KEY_STAR || keyHistory[side][0] == KEY_POUND)
                                                    && anim == 1) {
                                                attacking = 0;
                                            }
                                        } else {
                                            // Step 8 adds key 3 (anim 12). Moving one way resets
                                            // that side's hint timer and sets the other side's to
                                            // 15.
                                            anim = 10;
                                            if (keyHistory[side][0] == KEY_NUM1) {
                                                leftHintTimer = 12;
                                                anim = 11;
                                            }
                                            if (keyHistory[side][0] == KEY_NUM3) {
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
                                            if (keyHistory[side][0] == KEY_NUM5) {
                                                anim = 8;
                                                frame = -1;
                                            } else if (keyHistory[side][0] == KEY_NUM7) {
                                                anim = 9;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else if (keyHistory[side][0] != KEY_NUM5 && keyHistory[side][0] != KEY_NUM1 && keyHistory[side][0] != KEY_NUM3
                                                || attacking == 0 || anim != 1) {
                                            if (keyHistory[side][0] != KEY_NUM7 && keyHistory[side][0] != KEY_STAR && keyHistory[side][0] != KEY_POUND
                                                    || attacking == 0 || anim != 1) {
                                                if (anim == 1) {
                                                    attacking = 0;
                                                }
                                            } else if (keyHistory[side][0] == KEY_NUM7) {
                                                // Step 9 adds a standing key-7 attack (anim 13).
                                                anim = 13;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else {
                                            anim = 10;
                                            if (keyHistory[side][0] == KEY_NUM1) {
                                                leftHintTimer = 12;
                                                anim = 11;
                                            }
                                            if (keyHistory[side][0] == KEY_NUM3) {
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
                                            if (keyHistory[side][0] == KEY_NUM5) {
                                                anim = 8;
                                                frame = -1;
                                            } else if (keyHistory[side][0] == KEY_NUM7) {
                                                anim = 9;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else if (keyHistory[side][0] != KEY_NUM5 && keyHistory[side][0] != KEY_NUM1 && keyHistory[side][0] != KEY_NUM3
                                                || attacking == 0 || anim != 1) {
                                            if (keyHistory[side][0] != KEY_NUM7 && keyHistory[side][0] != KEY_STAR && keyHistory[side][0] != KEY_POUND
                                                    || attacking == 0 || anim != 1) {
                                                if (anim == 1) {
                                                    attacking = 0;
                                                }
                                            } else if (keyHistory[side][0] == KEY_NUM7) {
                                                anim = 13;
                                                frame = -1;
                                            } else if (keyHistory[side][0] == KEY_STAR) {
                                                // Step 10 adds star (anim 14).
                                                anim = 14;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else {
                                            anim = 10;
                                            if (keyHistory[side][0] == KEY_NUM1) {
                                                leftHintTimer = 12;
                                                anim = 11;
                                            }
                                            if (keyHistory[side][0] == KEY_NUM3) {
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
                                            if (keyHistory[side][0] == KEY_NUM5) {
                                                anim = 8;
                                                frame = 0;
                                            } else if (keyHistory[side][0] == KEY_NUM7) {
                                                anim = 9;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else if (keyHistory[side][0] != KEY_NUM5 && keyHistory[side][0] != KEY_NUM1 && keyHistory[side][0] != KEY_NUM3
                                                || attacking == 0 || anim != 1) {
                                            if ((keyHistory[side][0] == KEY_NUM7 || keyHistory[side][0] == KEY_STAR || keyHistory[side][0] == KEY_POUND)
                                                    && attacking != 0 && anim == 1) {
                                                if (keyHistory[side][0] == KEY_NUM7) {
                                                    anim = 13;
                                                    frame = -1;
                                                } else if (keyHistory[side][0] == KEY_STAR) {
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
                                            if (keyHistory[side][0] == KEY_NUM1) {
                                                leftHintTimer = 12;
                                                anim = 11;
                                            }
                                            if (keyHistory[side][0] == KEY_NUM3) {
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
                                            if (keyHistory[side][0] == KEY_NUM7 && airState == 1) {
                                                airState = 2;
                                                anim = 16;
                                                frame = -1;
                                            }
                                        } else if (crouching != 0 && attacking != 0 && anim == 1) {
                                            if (keyHistory[side][0] == KEY_NUM5) {
                                                anim = 8;
                                                frame = -1;
                                            } else if (keyHistory[side][0] == KEY_NUM7) {
                                                anim = 9;
                                                frame = -1;
                                            } else {
                                                attacking = 0;
                                            }
                                        } else if (keyHistory[side][0] != KEY_NUM5 && keyHistory[side][0] != KEY_NUM1 && keyHistory[side][0] != KEY_NUM3
                                                || attacking == 0 || anim != 1) {
                                            if ((keyHistory[side][0] == KEY_NUM7 || keyHistory[side][0] == KEY_STAR || keyHistory[side][0] == KEY_POUND)
                                                    && attacking != 0 && anim == 1) {
                                                if (keyHistory[side][0] == KEY_NUM7) {
                                                    anim = 13;
                                                    frame = -1;
                                                } else if (keyHistory[side][0] == KEY_STAR) {
                                                    anim = 14;
                                                    frame = -1;
                                                } else {
                                                    anim = 15;
                                                    frame = -1;
                                                }
                                            }
                                        } else {
                                            anim = 10;
                                            if (keyHistory[side][0] == KEY_NUM1) {
                                                leftHintTimer = 12;
                                                anim = 11;
                                            }
                                            if (keyHistory[side][0] == KEY_NUM3) {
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
                                            && frame < animFrames[character][2].length) {
                                        frame = animFrames[character][2].length;
                                    }
                                    int walkAnim;
                                    // Frames below the length of anim 2 play the walk start. Later
                                    // frames play anim 3 toward the opponent or anim 4 away from
                                    // it, offset by that length.
                                    if (frame < animFrames[character][2].length) {
                                        walkAnim = 2;
                                        sprite = getAnimFrame(character, walkAnim, frame);
                                        offsetX = getAnimOffsetX(character, walkAnim, frame, flipped);
                                    } else {
                                        walkAnim = 3;
                                        if (posX < fighterData[1 - side][0] && moveLeft != 0 || posX > fighterData[1 - side][0] && moveRight != 0) {
                                            walkAnim = 4;
                                        }
                                        sprite = getAnimFrame(character, walkAnim, frame - animFrames[character][2].length);
                                    }
                                    frame++;
                                    // Reaching the end of the start part sets running. Past the
                                    // loop end, the frame wraps back to the start of the loop
                                    // part.
                                    if (frame == animFrames[character][2].length) {
                                        running = 1;
                                    } else if (frame > animFrames[character][walkAnim].length + animFrames[character][2].length) {
                                        frame = animFrames[character][2].length;
                                    }
                                    // Facing only turns on the ground. Walking toward the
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
                                            if (steps-- <= 0 || inContact(posX, posY, fighterData[1 - side][0], fighterData[1 - side][1])
                                                    && posX >= fighterData[1 - side][0]) {
                                                break;
                                            }
                                            posX--;
                                        }
                                    }
                                    if (moveRight != 0) {
                                        while (true) {
                                            if (steps-- <= 0 || inContact(posX, posY, fighterData[1 - side][0], fighterData[1 - side][1])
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
                                    sprite = getAnimFrame(character, anim, frame);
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
                                    offsetX = getAnimOffsetX(character, anim, frame, flipped);
                                    // Damage is checked only on the first frame of a held sprite:
                                    // it differs from the previous frame and equals the next one.
                                    // It is also skipped once a hit has landed, so an attack hits
                                    // at most once.
                                    if (sprite != getAnimFrame(character, anim, frame - 1)
                                            && sprite == getAnimFrame(character, anim, frame + 1) && hitLanded == 0) {
                                        // Anim 12 skips one extra frame at the moment of contact.
                                        if (anim == 12) {
                                            frame++;
                                        }
                                        // Reach is measured from half the sprite span in front of
                                        // the attacker to the opponent's x, and negated when
                                        // facing right. Any value within 15 either way counts as
                                        // contact; an opponent behind the attacker is out of reach.
                                        int reach = posX + offsetX + (map.getFrameSpan(side, sprite) * (!flipped ? -1 : 1) >> 1)
                                                - fighterData[1 - side][0];
                                        if (flipped) {
                                            reach *= -1;
                                        }
                                        // Opponents already hurt or knocked down cannot be hit
                                        // again.
                                        if (Math.abs(reach) < 15 && (fighterData[1 - side][3] & 8) == 0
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
                                                            messageId = 98 + timeMillis() / 13 % 3;
                                                        } else {
                                                            messageId = 101 + timeMillis() / 13 % 3;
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
                                    // anim 10. The low bit of timeMillis()/17 decides the counter.
                                    if (frame == animFrames[character][anim].length) {
                                        if ((hitLanded == 1 && side == 0 && (anim == 10 || anim == 11 || anim == 12))
                                                && Math.abs(posX - fighterData[1 - side][0]) > attackRanges[side] && gameMode != 1) {
                                            posX += !flipped ? -6 : 6;
                                        }
                                        if (side == 0 && (timeMillis() / 17 & 1) == 0 && gameMode != 1 && (fighterData[1 - side][3] & 8) == 0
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
                                        // retreat of 0..19 ticks when timeMillis() is
                                        // non-negative.
                                        if (side == 0 && map.mapPixelWidth - posX < 80) {
                                            playerRetreatFrames = timeMillis() / 17 % 20;
                                        }
                                        if (side == 1 && posX < screenWidth >> 1) {
                                            enemyRetreatFrames = timeMillis() / 17 % 20;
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
                                            sprite = getAnimFrame(character, 5, jumpFrame >> 1);
                                            offsetX = getAnimOffsetX(character, 5, jumpFrame >> 1, flipped);
                                        }
                                        // Larger y is lower. baseY - fighterHeights[0] is the ground,
                                        // and y never goes below 0.
                                        posY = map.clamp(posY, 0, baseY - fighterHeights[0]);
                                    } else {
                                        if (posY < baseY - fighterHeights[0]) {
                                            // Off the ground and not jumping, a fighter falls 10
                                            // px per tick. Air state returns to 0 only on landing.
                                            posY += 10;
                                        } else {
                                            airState = 0;
                                        }
                                        posY = map.clamp(posY, 0, baseY - fighterHeights[0]);
                                        if (moveLeft == 0 && moveRight == 0 && attacking == 0 && hurt == 0) {
                                            anim = 1;
                                            // While the opponent's meter is exactly 100, idle
                                            // frames advance at quarter speed instead of half.
                                            // With a 4-frame idle anim, the counter wraps at 16
                                            // instead of 8, and the sprite index is counter >>
                                            // slowShift.
                                            int slowShift = fighterData[1 - side][9] == 100 ? 2 : 1;
                                            frame = (frame + 1) % (animFrames[character][1].length << slowShift);
                                            sprite = getAnimFrame(character, 1, frame >> slowShift);
                                            offsetX = getAnimOffsetX(character, 1, frame >> slowShift, flipped);
                                            if (crouching != 0) {
                                                sprite = getAnimFrame(character, 7, frame);
                                                offsetX = getAnimOffsetX(character, 7, frame, flipped);
                                            }
                                        }
                                        if (airState > 0 && attacking == 0) {
                                            sprite = getAnimFrame(character, 5, 0);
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
                                            && health > 10 && (timeMillis() & 3) == 0 && frame == 2 && anim != 19 && difficulty == 0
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
                                    sprite = getAnimFrame(character, anim, frame);
                                    offsetX = getAnimOffsetX(character, anim, frame, flipped);
                                    // The post-increment compares the old frame. The hurt anim
                                    // ends after its last frame; anim 19 then becomes a knockdown.
                                    if (frame++ >= animFrames[character][anim].length - 1) {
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
                                    if (posY < baseY - fighterHeights[0]) {
                                        posY += 5;
                                    } else {
                                        airState = 0;
                                    }
                                    posY = map.clamp(posY, 0, baseY - fighterHeights[0]);
                                }
                                if (knockedDown != 0) {
                                    anim = 20;
                                    sprite = getAnimFrame(character, 20, frame);
                                    offsetX = getAnimOffsetX(character, 20, frame, flipped);
                                    // Time on the ground grows as health drops: at 40 health the
                                    // fighter stays down for more than 20 ticks before the get-up
                                    // frames advance.
                                    if (downTimer++ > (100 - health) / 3) {
                                        if (frame++ > animFrames[character][anim].length) {
                                            downTimer = 0;
                                            knockedDown = 0;
                                            frame = 0;
                                            // A getting-up enemy may attack at once with anim 8 or
                                            // 9 when its tick is a multiple of (6 - speed), which
                                            // is shifted left by 2 on difficulty 0. Speed 5 gives
                                            // 1, or 4 on difficulty 0.
                                            int interval = 5 - speedRatings[fighterIds[1]] + 1;
                                            if (difficulty == 0) {
                                                interval <<= 2;
                                            }
                                            if (side == 1 && nextTick % interval == 0 && health > 10 && fighterData[0][9] < 100 && gameMode != 1) {
                                                anim = 8 + (timeMillis() & 1);
                                                frame = 1;
                                                attacking = 1;
                                                hitLanded = 0;
                                            }
                                        }
                                    } else {
                                        sprite = getAnimFrame(character, 19, 50);
                                        offsetX = getAnimOffsetX(character, 19, 50, flipped);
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
                                    sprite = getAnimFrame(character, crouching != 0 ? 21 : 6, hurt != 0 ? 1 : 0);
                                    offsetX = getAnimOffsetX(character, crouching != 0 ? 21 : 6, hurt != 0 ? 1 : 0, flipped);
                                }
                                // The super drains 4 power per tick and empties the meter, so full
                                // power lasts at most 25 ticks.
                                if (superMove != 0) {
                                    guardMeter = 0;
                                    power -= 4;
                                    if (power < 0) {
                                        power = 0;
                                    }
                                    sprite = getAnimFrame(character, 22, frame);
                                    if (fighterIds[side] == 0 && sprite == 39) {
                                        flip = 4;
                                    }
                                    offsetX = getAnimOffsetX(character, 22, frame, flipped);
                                    int followUp = followUpAttack(character, sprite);
                                    // The super uses the same first-frame-of-a-held-sprite contact
                                    // test with a 20 px reach. Any contact sets throwHit.
                                    if (sprite != getAnimFrame(character, 22, frame - 1)
                                            && sprite == getAnimFrame(character, 22, frame + 1)) {
                                        int reach = posX + offsetX + (map.getFrameSpan(side, sprite) * (!flipped ? -1 : 1) >> 1)
                                                - fighterData[1 - side][0];
                                        if (flipped) {
                                            reach *= -1;
                                        }
                                        if (Math.abs(reach) < 20) {
                                            throwHit = 1;
                                            if (followUp != -1) {
                                                spawnHitEffect(followUp - 8, posX + offsetX, posY, flipped ? 0 : 1, character, side, 0);
                                            }
                                            // The last super frame deals 15 damage, clamped at 0,
                                            // and knocks the opponent down (anim 19). Earlier
                                            // contact frames only cause hit-stun (anim 17).
                                            if (frame + 1 == heldFrameIndex(character, 22)) {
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
                                            } else if (frame != animFrames[character][22].length - 1) {
                                                fighterData[1 - side][4] = 0;
                                                fighterData[1 - side][3] |= 8;
                                                fighterData[1 - side][5] = 17;
                                            }
                                        }
                                    }
                                    if (frame++ >= animFrames[character][22].length) {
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
                                        replayEnd = this.recordHead;
                                    }
                                    for (byte layer = 0; layer < 4; layer++) {
                                        playBackgroundMusic(layer);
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
                                        cameraY -= timeMillis() % 5 * ((timeMillis() / 17 & 1) == 0 ? 1 : -1);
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
                            replayEnd = this.recordHead;
                            replayIndex = replayStart < 0 ? 0 : replayStart;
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
                                clearSoftKeys(1);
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
                            clearSoftKeys(1);
                            rightLabel = "Pause ";
                            messageTimer = 0;
                            break;
                        }
                        // Pause. In state 32, menu item 0 resumes, 1 toggles the sound, and 2
                        // asks to quit (state 36). Tutorial goes straight to 36. Time spent paused
                        // is added back to the round clock on resume.
                        if (softRightPressed() || gameState == 32) {
                            pauseStartTime = System.currentTimeMillis();
                            clearKeys();
                            gameState = 32;
                            if (gameMode == 1) {
                                clearSoftKeys(1000);
                                gameState = 36;
                            }
                            stopAllMusic();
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
                                            soundSetting = (byte) ((soundSetting + 1) % 2);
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
                                            clearSoftKeys(gameState);
                                            gameState = 32;
                                            if (gameMode == 1) {
                                                gameState = 30;
                                                if (tutorialStep == 12) {
                                                    showExitLabel(1000);
                                                } else {
                                                    updateSoftKeys();
                                                }
                                                softKeysScreen = 30;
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
                            stopAllMusic();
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
                                        if (opponentIndex < 3) {
                                            opponentIndex++;
                                        }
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
                            stopAllMusic();
                            clearKeys();
                            map.minScrollX = 0;
                            map.maxScrollX = map.mapPixelWidth - 96;
                            // Equal health gives both sides a round win: 40 against 40 adds 1 to
                            // each.
                            roundWins[0] += fighterData[0][7] < fighterData[1][7] ? 0 : 1;
                            roundWins[1] += fighterData[0][7] > fighterData[1][7] ? 0 : 1;
                            transitionPos = 0;
                            cursor = 0;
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
                                // recordHead 1 gives 98. It then walks backwards and needs some
                                // slot whose first value is -1; without one the loop does not end.
                                replayIndex = replayEnd = this.recordHead;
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
                                    playReplay();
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
                                this.recordHead = 0;
                                recordTail = 0;
                                roundNumber++;
                                roundStartTime = System.currentTimeMillis();
                                replayEnd = 0;
                                replayStart = 0;
                                replayIndex = 0;
                                replayMode = 1;
                                clearSoftKeys(31);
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
                                playReplay();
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
                            this.recordHead = 0;
                            recordTail = 0;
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
                                            storeData(0);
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
                                            fighterIds[1] = (byte) (timeMillis() / 17 % (maxFighterIndex + 1));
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
                                        score = opponentIndex;
                                        roundNumber = 1;
                                        roundWins = new byte[]{0, 0};
                                        roundStartTime = System.currentTimeMillis();
                                        gameState = -8;
                                        loadFighters();
                                        replayEnd = 0;
                                        replayStart = 0;
                                        replayIndex = 0;
                                        replayMode = 1;
                                        clearSoftKeys(gameState);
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
                                storeData(0);
                                gameState = 26;
                            }
                            break;
                        }
                        while (gameState == 37) {
                            frameStart = System.currentTimeMillis();
                            redraw();
                            if (upPressed()) {
                                // On the final result screen, up and down move cursor.
                                cursor--;
                            }
                            if (downPressed()) {
                                cursor++;
                            }
                            if (!firePressed()) {
                                while (System.currentTimeMillis() - frameStart < 30L) {
                                    try {
                                        Thread.yield();
                                    } catch (Exception e) {}
                                }
                                continue;
                            }
                            this.recordHead = 0;
                            recordTail = 0;
                            // Modes 4 and above return to the menu. Otherwise records are saved,
                            // and a story loss goes to the continue prompt (38).
                            if (gameMode >= 4) {
                                gameState = 0;
                            } else {
                                nextScreen = 37;
                                addBonusScore();
                                storeData(0);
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
                            this.recordHead = 0;
                            recordTail = 0;
                            // Continue keeps the score from records[9] and restores the run's
                            // bonus totals into the record. Declining zeroes them. Both skip this
                            // when records[0] is -1.
                            if (menuSelection == 0) {
                                storeData(1);
                                score = records[9];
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
                                    softKeysScreen = 18;
                                    clearSoftKeys(1);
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
                            this.recordHead = 0;
                            recordTail = 0;
                            clearKeys();
                            // A score that makes the table (recordRank not -1) goes to state 15 in
                            // modes 0 and 2. Everything else returns to the menu.
                            if (nextScreen == 37) {
                                if (gameMode != 0 && gameMode != 2) {
                                    gameState = 0;
                                } else {
                                    insertScore(score, gameMode);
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
                                }
                                replayEnd = 0;
                                replayStart = 0;
                                replayIndex = 0;
                                replayMode = 1;
                                gameState = 33;
                                if (gameMode == 0) {
                                    storeData(1);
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

    // Walks the circular command queue, queueing requests and sprites until a command below type 1 is reached.
    private void playReplay() {
        try {
            this.transitionTicks = 21;
            this.map.reset();
            // Phase 3 marks a call that starts where the previous one did; phase 2 marks one that
            // moved on.
            replayMode = replayIndex == this.lastCommandIndex ? (byte) 3 : (byte) 2;
            this.lastCommandIndex = replayIndex;
            while (true) {
                // Type 1 queues a request, type 2 and up draws a sprite group, and anything lower
                // ends this call after one advance and a 150 ms pause.
                if (replayBuffer[replayIndex][0] == 1) {
                    this.map.queueRequest(replayBuffer[replayIndex][1] + this.cameraShift, replayBuffer[replayIndex][2], replayBuffer[replayIndex][3], replayBuffer[replayIndex][4], replayBuffer[replayIndex][5]);
                } else {
                    if (replayBuffer[replayIndex][0] < 2) {
                        if (this.replayEnd < replayIndex) {
                            replayIndex = replayIndex < 99 ? ++replayIndex : 0;
                        } else {
                            replayIndex = replayIndex < this.replayEnd - 1 ? ++replayIndex : this.lastCommandIndex;
                        }
                        Thread.sleep(150L);
                        return;
                    }
                    byte halfW = anchorX[replayBuffer[replayIndex][4]];
                    byte halfH = anchorY[replayBuffer[replayIndex][4]];
                    short group = replayBuffer[replayIndex][3];
                    // Side 0 is used only when field 4 equals the first channel id.
                    int side = replayBuffer[replayIndex][4] == fighterIds[0] ? 0 : 1;
                    // Each group is a flat list of triples: frame, x offset, y offset.
                    int count = map.effectGroups[side][group].length;
                    for (int idx = 0; idx < count; idx += 3) {
                        // Field 5 mirrors the group about the command's x; with halfW 41 and an
                        // offset of 10, a part lands at x - 31 unmirrored and x + 31 mirrored.
                        if (replayBuffer[replayIndex][5] == 0) {
                            map.addSprite(replayBuffer[replayIndex][1] - halfW + map.effectGroups[side][group][idx + 1] + this.cameraShift, replayBuffer[replayIndex][2] + map.effectGroups[side][group][idx + 2] - halfH, map.effectGroups[side][group][idx + 0], 4, 0);
                        } else {
                            map.addSprite(replayBuffer[replayIndex][1] + halfW - map.effectGroups[side][group][idx + 1] + this.cameraShift, replayBuffer[replayIndex][2] + map.effectGroups[side][group][idx + 2] - halfH, map.effectGroups[side][group][idx + 0], 4, 0);
                        }
                    }
                }
                // Once the index is past replayEnd the queue wraps from 99 to 0, matching the 100 rows
                // of replayBuffer.
                if (this.replayEnd < replayIndex) {
                    replayIndex = replayIndex < 99 ? ++replayIndex : 0;
                    continue;
                } else {
                    // When replayEnd is not behind the index, the walk runs to replayEnd - 1 and then returns
                    // to the index this call started from; starting at 5 with replayEnd 8 it visits 5,
                    // 6, 7, 5.
                    replayIndex = replayIndex < this.replayEnd - 1 ? ++replayIndex : this.lastCommandIndex;
                    continue;
                }
            }
        } catch (Exception e) {
        }
    }

    private boolean inContact(int value, int unusedA, int target, int unusedB) {
        // True when value and target differ by less than 35; a gap of exactly 35 is out of range.
        return Math.abs(value - target) < 35;
    }

    private void resetHealth() {
        for (byte slot = 0; slot < 2; slot++) {
            fighterData[slot][7] = 100;
        }
    }

    private void placeFighters(int reset) {
        // A non-zero reset zeroes all 18 stats of both fighters, then sets stat 7 to 100.
        if (reset != 0) {
            fighterData = new int[2][18];
        }
        fighterData[0][1] = this.baseY - fighterHeights[0];
        fighterData[1][1] = this.baseY - fighterHeights[0];
        // Fighters start 40 px either side of the map centre; a 512 px map gives 216 and 296.
        fighterData[0][0] = (this.map.mapPixelWidth >> 1) - 40;
        fighterData[0][3] = 1;
        fighterData[1][0] = (this.map.mapPixelWidth >> 1) + 40;
        if (reset != 0) {
            resetHealth();
        }
        for (byte slot = 0; slot < 2; slot++) {
            fighterData[slot][9] = 0;
            fighterData[slot][10] = 0;
            fighterData[slot][8] = 0;
            fighterData[slot][13] = 1;
            fighterData[slot][14] = (int) elapsedTime();
            fighterData[slot][15] = 0;
            fighterData[slot][17] = 0;
        }
        // Puts fighter 0 a quarter screen in from the view's left edge; a 240 px screen gives
        // cameraX 156.
        this.cameraX = fighterData[0][0] - (screenWidth >> 2);
        this.map.scrollTo(this.cameraX, 20);
    }

    // Word-wraps text ('^' forces a line break, a leading '~' highlights a line) and draws the visible rows with scroll arrows.
    public void drawWrappedText(Graphics graphics, String text, int maxWidth, int visibleRows, int y, int style) {
        // From here visibleRows is the offset of the last shown row, not a count.
        visibleRows--;
        int lastLine = -1;
        char[] chars = text.toCharArray();
        int length = text.length();
        // Capacity assumes about 7 px per character plus 50 spare lines; text that wraps into more
        // lines overruns both arrays.
        int[] lineStarts = new int[(length * 7 / maxWidth) + 50];
        int[] lineWidths = new int[lineStarts.length - 1];
        // Each entry is the index of the separator before a line, so -1 makes the first line start
        // at 0.
        lineStarts[0] = -1;
        int wordWidth = 0;
        for (int pos = 0; pos < length; pos++) {
            int charW = charWidth(chars[pos], false, style);
            if (!(chars[pos] == ' ' || chars[pos] == '^')) {
                wordWidth += charW;
            }
            if (pos == length - 1 || chars[pos] == ' ' || chars[pos] == '^') {
                if (lastLine == -1 || lineWidths[lastLine] + wordWidth + charW > maxWidth) {
                    lastLine++;
                }
                lineWidths[lastLine] = lineWidths[lastLine] + wordWidth;
                // For the last word the end is one past it, so its final character stays in the
                // substring.
                lineStarts[lastLine + 1] = pos == length - 1 ? pos + 1 : pos;
                wordWidth = 0;
                // A forced break puts the next word on a fresh line; the '^' is dropped because
                // line text starts after the separator.
                if (chars[pos] == '^') {
                    chars[pos] = ' ';
                    lastLine++;
                }
            }
        }
        StringBuffer rowText = new StringBuffer(0);
        if (cursor < 0) {
            cursor = 0;
        }
        // cursor is clamped to 0..lastLine - visibleRows; 10 lines with 4 visible rows allow a top
        // line of at most 6, showing lines 6 to 9.
        if (lastLine > visibleRows) {
            if (cursor >= lastLine - visibleRows) {
                cursor = lastLine - visibleRows;
            }
        } else {
            cursor = 0;
        }
        for (int line = cursor; line <= cursor + visibleRows; line++) {
            int color = 0x666666;
            if (line < lastLine + 1 && line > -1) {
                rowText.setLength(0);
                rowText.insert(0, text.substring(lineStarts[line] + 1, lineStarts[line + 1]));
                if (rowText.length() > 0) {
                    if (gameState == 22) {
                        style = 1;
                    }
                    if (rowText.charAt(0) == '~') {
                        rowText = rowText.deleteCharAt(0);
                        color = 0xBBBBBB;
                        if (gameState == 22) {
                            style = 1;
                        }
                    }
                    if (rowText.charAt(0) == '`') {
                        rowText = rowText.deleteCharAt(0);
                    }
                    if (gameState == 13) {
                        drawText(graphics, rowText.toString().trim(), 65, y + ((line - cursor) * 14), Graphics.TOP | Graphics.LEFT, color, style);
                    } else {
                        drawText(graphics, rowText.toString().trim(), screenWidth >> 1, y + ((line - cursor) * 14), Graphics.TOP | Graphics.HCENTER, color, style);
                    }
                }
            }
        }
        // Frame 13 marks more lines below and frame 12 earlier lines; on screens not listed they
        // blink with timeMillis().
        if (cursor < lastLine - visibleRows) {
            if (gameState == 13) {
                this.map.drawEffectSprite(graphics, screenWidth - 70, screenHeight - 63, 4, 13, 100);
            } else if (gameState == 18 || gameState == 8 || gameState == -9 || gameState == 21 || gameState == 22 || ((gameState == 37 && resultId == 25 && gameMode == 0) || gameState == 7)) {
                this.map.drawEffectSprite(graphics, (screenWidth >> 1) - 6, (screenHeight - 14) + 4, 4, 13, 100);
            } else if (timeMillis() / 2 % 2 == 0) {
                this.map.drawEffectSprite(graphics, (screenWidth >> 1) - 6, screenHeight - 14, 4, 13, 100);
            }
        }
        if (cursor > 0) {
            if (gameState == 13) {
                this.map.drawEffectSprite(graphics, screenWidth - 63, screenHeight - 63, 4, 12, 100);
            } else if (gameState == 18 || gameState == 8 || gameState == -9 || gameState == 21 || gameState == 22 || ((gameState == 37 && resultId == 25 && gameMode == 0) || gameState == 7)) {
                this.map.drawEffectSprite(graphics, (screenWidth >> 1) + 1, (screenHeight - 7) - 4, 4, 12, 100);
            } else if (timeMillis() / 2 % 2 == 0) {
                this.map.drawEffectSprite(graphics, (screenWidth >> 1) - 6, 16, 4, 12, 100);
            }
        }
    }

    private void readMapHeader(DataInputStream stream) throws IOException {
        // Each dimension is one unsigned byte giving a power of two; 6 gives 64 tiles, 512 pixels
        // at 8 pixels per tile. Exponents above 14 do not fit the short fields.
        this.map.tilesPerRow = (short) (1 << stream.readUnsignedByte());
        this.map.rowCount = (short) (1 << stream.readUnsignedByte());
        this.map.mapPixelWidth = this.map.tilesPerRow << 3;
        this.map.mapPixelHeight = this.map.rowCount << 3;
        // Read after the two size bytes, one big-endian short per tile.
        this.map.tileIndices = readShortArray(stream, this.map.tilesPerRow * this.map.rowCount);
        this.baseY = this.map.mapPixelHeight - 93;
        this.map.minScrollX = 0;
        this.map.maxScrollX = this.map.mapPixelWidth - 96;
    }

    private static short[] readShortArray(DataInputStream stream, int count) throws IOException {
        short[] values = new short[count];
        for (int index = 0; index < count; index++) {
            values[index] = stream.readShort();
        }
        return values;
    }

    private static byte[] readByteArray(DataInputStream stream, int count) throws IOException {
        byte[] bytes = new byte[count];
        stream.readFully(bytes);
        return bytes;
    }

    private void drawMenuItems(Graphics graphics, int first, int last, int top) {
        this.menuBlink = (this.menuBlink + 1) % 16;
        if (last - first > 1) {
            for (int idx = first; idx <= last; idx++) {
                // Rows are centred on top and the selected row sits 1 px lower; with first 0, last
                // 2 and top 100, rows land at 86, 100 and 114.
                int rowY = 14 + (top - 14 - (((last - first) * 14) >> 1)) + ((idx - first) * 14) + (this.menuSelection == idx - first ? 1 : 0);
                String label = getText(idx);
                if (gameState == 32) {
                    drawText(graphics, label, screenWidth >> 1, rowY + 15, Graphics.TOP | Graphics.HCENTER, this.menuSelection == idx - first ? 0xBBBBBB : 0x666666, 1);
                } else {
                    drawText(graphics, label, screenWidth >> 1, rowY, Graphics.TOP | Graphics.HCENTER, this.menuSelection == idx - first ? 0xBBBBBB : 0x666666, 1);
                }
            }
            return;
        }
        for (int idx = first; idx <= last; idx++) {
            int rowY = 14 + (top - 14 - (((last - first) * 14) >> 1)) + ((idx - first) * 14) + (this.menuSelection == idx - first ? 1 : 0);
            String label = getText(idx);
            // With one or two items the selected row blinks, drawn for 2 calls out of every 4.
            if (this.menuSelection != idx - first || (this.menuBlink / 2) % 2 == 0) {
                drawText(graphics, label, screenWidth >> 1, rowY, Graphics.TOP | Graphics.HCENTER, this.menuSelection == idx - first ? 0xBBBBBB : 0x666666, 1);
            }
        }
    }

    void clearScreen(Graphics graphics, int color) {
        // Resets the clip so the fill covers the whole screen whatever clip earlier drawing left.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

	public void paint(Graphics g) {
		try {
			// Per-screen state is reset once, on the first paint after gameState changes. The
			// screens listed here start with the second menu item selected.
			if (gameState != previousState) {
				previousState = gameState;
				menuSelection = 0;
				if (gameState == 14 || gameState == 6 || gameState == 36 || gameState == 25)
					menuSelection = 1;
				cursor = 0;
				phase = 0;
				messageTimer = 0;
				updateSoftKeys();
			}
			// Screens below 30 are menus. Screens 30 and above paint the map with the in-game
			// overlays.
			if (gameState < 30) {
				if (gameState > -3) {
					clearScreen(g, 3);
				} else {
					if (gameState == -8) {
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						drawText(g, "Loading ...", screenWidth >> 1, screenHeight - 45, Graphics.TOP | Graphics.HCENTER,
								0xBBBBBB, 0);
						g.setColor(0xff0000);
						// The progress bar grows one pixel per cursor step from a quarter of the
						// width.
						g.fillRect(screenWidth >> 2, screenHeight - 20, cursor, 10);
						// The loading screen returns early, so it skips the soft-key labels and
						// the flash at the end of paint.
						return;
					}
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}
				switch (gameState) {
				case -7:
					drawWrappedText(g, getText(128), screenWidth - 20, (screenWidth - 20) / 14,
							(screenHeight >> 1) - 50, 1);
					drawMenuItems(g, 136, 137, screenHeight >> 1);
					break;

				case -6:
					g.setColor(0);
					g.fillRect(0, 0, getWidth(), getHeight());
					g.drawImage(backdrop, (getWidth()) / 2, (getHeight()) / 2, Graphics.HCENTER | Graphics.VCENTER);
					g.setColor(0xffff00);
					g.fillRect(20 - 1, screenHeight - 20 - 1, 90, 7);
					try {
						// Sleeping inside paint holds each splash frame for at least 50 ms.
						Thread.sleep(50);
					} catch (Exception e) {
					}
					g.setColor(0xff0000);
					// The bar reaches its full 88 px when cursor is 34, inside the 90 px border.
					// For example, cursor 17 gives 44 px.
					g.fillRect(20, screenHeight - 20, cursor * 88 / 34, 5);
					break;
				case -9:
					drawWrappedText(g, getText(11), screenWidth - 20, 7, 10, 1);
					break;
				case -3:
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(backdrop, (getWidth()) >> 1, ((getHeight() - 15) >> 1), Graphics.HCENTER
							| Graphics.VCENTER);
					g.drawImage(brandImage, 1, 11, Graphics.TOP | Graphics.LEFT);
					drawWrappedText(g, "TM & (c) Example Studio.", screenWidth - 22, 2, screenHeight - 30, 0);
					// Blink idiom used throughout: the text shows only on paints where
					// timeMillis()/2 is even.
					if ((timeMillis() / 2) % 2 == 0)
						drawText(g, getText(129), screenWidth >> 1, screenHeight - 60, Graphics.TOP | Graphics.HCENTER,
								0xBBBBBB, 0);
					break;

				case 0:
					drawMenuItems(g, 0, 5, (screenHeight >> 1) - 10);
					break;

				case 2:
					if ((timeMillis() / 2) % 2 == 0) {
						// The arrows indicate that the list scrolls between cursor 0 and 80.
						if (cursor > 0)
							map.drawEffectSprite(g, (screenWidth >> 1) - 12, screenHeight - 14 + 6, 4, 12, 100);
						if (cursor < 80)
							map.drawEffectSprite(g, (screenWidth >> 1) - 4, screenHeight - 14 + 6, 4, 13, 100);
					}
					StringBuffer tmp = new StringBuffer(0);
					for (int i = 46; i <= 58; i++) {
						if (i < 58) {
							tmp.setLength(0);
							tmp.append(getKeyName(i - 46) + getText(i));
							// Rows sit 14 px apart and scroll up by cursor pixels. A row is drawn
							// only while its y is within 13..120. For example, row 48 with cursor
							// 20 sits at 36.
							if ((28 + (i - 46) * 14 - cursor >= 13 && 28 + (i - 46) * 14 - cursor <= 120)) {
								// Each string 46..58 is split at its '-': the key part goes left
								// and the text from '-' onward goes right.
								int c = tmp.toString().indexOf('-');
								drawText(g, tmp.toString().substring(0, c), (screenWidth >> 3) - 10, 28 + (i - 46) * 14
										- cursor + 5, Graphics.TOP | Graphics.LEFT, 0x666666, 1);
								drawText(g, tmp.toString().substring(c), (screenWidth >> 1) - (i >= 50 ? 30 : 17),
										28 + (i - 46) * 14 - cursor + 5, Graphics.TOP | Graphics.LEFT, 0x666666, 1);
							}
						} else {
							// The last entry puts its second half one row lower, so its visibility
							// starts at 23 instead of 13.
							if (28 + (i - 46) * 14 - cursor >= 23 && 28 + (i - 46) * 14 - cursor <= 120) {
								String str = getText(i);
								int d = str.indexOf('-');
								drawText(g, str.substring(0, d), (screenWidth >> 3) - 10, 28 + (i - 46) * 14 - cursor
										+ 5, Graphics.TOP | Graphics.LEFT, 0x666666, 1);
								drawText(g, str.substring(d), (screenWidth >> 1) - (i >= 50 ? 30 : 17), 28
										+ (i - 46 + 1) * 14 - cursor + 5, Graphics.TOP | Graphics.LEFT, 0x666666, 1);
							}
						}
					}
					// screenHeight >> 7 is 1 for heights 128..255, so the title sits on the top
					// line.
					drawText(g, getText(1), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
					break;

				case 3:
					// cursor selects table 0 or 1 here. Table 1 appends the unit text 132 to every
					// score.
					drawText(g, getText(cursor + 33), screenWidth >> 1, 19, Graphics.TOP | Graphics.HCENTER,
							0x666666, 1);
					for (int row = 0; row < highScoreNames[0].length; row++) {
						int j = 28 + row * (images[2].getHeight() + 2);
						drawText(g, highScoreNames[cursor][row], 35, j + 10, Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
						drawText(g, "" + highScores[cursor][row] + (cursor == 1 ? " " + getText(132) : ""), 75, j + 10,
								Graphics.TOP | Graphics.LEFT, 0x666666, 1);
						int q = images[2].getWidth() / 6;
						g.setClip(8, j + 8, q - 1, images[2].getHeight());
						// images[2] is a strip of six equal cells. Clipping to one cell and
						// shifting left by slot * cell width picks the icon. With width 180, slot
						// 2 draws at 8 - 60.
						g.drawImage(images[2], 8 - highScoreChars[cursor][row] * q, j + 8, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, screenWidth, screenHeight);
					}
					if ((timeMillis() / 2) % 2 == 0) {
						if (cursor == 1)
							drawText(g, "<", (screenWidth >> 1) - 35, 19, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
						else if (cursor == 0)
							drawText(g, ">", (screenWidth >> 1) + 45, 19, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
					}
					drawText(g, getText(2), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
					break;

				case 4: {
					drawMenuItems(g, 17, 19, (screenHeight - 20) >> 1);
					g.setColor(menuSelection != 3 ? 0xffcc00 : 0xffffff);
					drawText(g, getText(3), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
					break;
				}

				case 5:
					drawMenuItems(g, 6, 7, screenHeight >> 1);
					break;

				case 6:
				case 14:
					drawText(g, getText(14), screenWidth >> 1, (screenHeight >> 2) + 14,
							Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
					drawMenuItems(g, 136, 137, screenHeight - screenHeight / 3 - 10);
					break;

				case 7:
					drawText(g, getText(8), (screenWidth >> 1), 0, Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
					drawWrappedText(g, getText(12), screenWidth - 20, 6, 24, 0);
					break;

				case 8:
					int imgWidth = images[2].getWidth() / 6 - 2;
					int xOffset = (screenWidth >> 1) - (imgWidth >> 1) - 10;
					g.setClip(xOffset + 10, 16, imgWidth + 2, imgWidth + 4);
					g.drawImage(images[2], xOffset + 10, 16,
							Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, screenWidth, screenHeight);

					drawText(g, getText(40), screenWidth >> 1, 32, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
					drawWrappedText(g, getText(75 + menuSelection), screenWidth - 20, 6, 46, 0);
					drawText(g, getText(91), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
					break;

				case 12:
					drawMenuItems(g, records[0] < 0 ? 33 : 32, 36, screenHeight >> 1);
					if (messageTimer > 0) {
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						drawWrappedText(g, getText(messageId), screenWidth - 24, (screenWidth - 42) / 14,
								(screenHeight >> 1) - 28, 1);
						messageTimer--;
					}
					break;

				case 13:
					// cursor cycles 0..5 on every paint of this screen. replayStart steps 0, 1, 2
					// once every 10 paints.
					cursor = (cursor + 1) % 6;
					if ((transitionTicks++) % 10 == 0)
						replayStart = replayStart < 2 ? ++replayStart : 0;
					int offset2 = 5;
					// draw characters
					xOffset = offset2;
					int imgWidth2 = images[2].getWidth() / 6 - 2;
					for (int i = 0; i < 5; i++) {

						// Entries up to maxFighterIndex show their own cell. Locked entries show cell 5
						// instead, with no highlight.
						if (i <= maxFighterIndex) {
							g.setClip(xOffset, 39 + (imgWidth2 + offset2) * i, imgWidth2 + 1, imgWidth2 + 4);
							g.drawImage(images[2], xOffset - i * (images[2].getWidth() / 6), 39 + (imgWidth2 + offset2)
									* i, Graphics.TOP | Graphics.LEFT);
							g.setClip(0, 0, screenWidth, screenHeight);
							if (i == menuSelection) {
								g.setColor(255, 255, 0);
								g.drawRect(xOffset - 1, 39 + (imgWidth2 + offset2) * i - 1, imgWidth2 + 2,
										imgWidth2 + 4);
							}
						}
						if (i > maxFighterIndex) {
							g.setClip(xOffset, 39 + (imgWidth2 + offset2) * i, imgWidth2 + 1, imgWidth2 + 4);
							g.drawImage(images[2], xOffset - 5 * (images[2].getWidth() / 6), 39 + (imgWidth2 + offset2)
									* i, Graphics.TOP | Graphics.LEFT);
						}
					}
					drawText(g, getText(40 + menuSelection), screenWidth >> 1, 27, Graphics.TOP | Graphics.HCENTER,
							0x666666, 1);
					// draw data bar
					g.setColor(0xffff00);
					// Each stat is out of 5 and is drawn as a fraction of a quarter of the width.
					// With width 176, a value of 3 gives 3 * 44 / 5 = 26 px.
					g.fillRect((screenWidth - 20) >> 1, 59, (powerRatings[menuSelection] * (screenWidth >> 2)) / 5, 3);
					g.fillRect((screenWidth - 20) >> 1, 77, (defenseRatings[menuSelection] * (screenWidth >> 2)) / 5, 3);
					g.fillRect((screenWidth - 20) >> 1, 96, (speedRatings[menuSelection] * (screenWidth >> 2)) / 5, 3);
					g.fillRect((screenWidth - 20) >> 1, 115, (skillRatings[menuSelection] * (screenWidth >> 2)) / 5, 3);
					for (int i = 0; i < 4; i++) {
						byte l = powerRatings[menuSelection];
						if (i == 1)
							l = defenseRatings[menuSelection];
						if (i == 2)
							l = speedRatings[menuSelection];
						if (i == 3)
							l = skillRatings[menuSelection];
						drawText(g, getText(80 + i), (screenWidth - 20) >> 1, 45 + i * 19,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
						if (l != 5)
							g.setColor(0x660000);
					}
					// show the first selected character
					int w = images[2].getWidth() / 6;
					// The first pick is shown only in gameMode 3 and above, once fighterIds[0] is
					// no longer -1.
					if (fighterIds[0] != -1 && gameMode >= 3) {
						g.setClip(30, 60, w - 1, 40);
						g.drawImage(images[2], 30 - (fighterIds[0]) * w, 60, Graphics.TOP | Graphics.LEFT);
					}
					if (gameMode >= 3) {
						if (phase < 2)
							drawText(g, getText(59 + phase), screenWidth >> 1, 4, Graphics.TOP | Graphics.HCENTER,
									0xBBBBBB, 1);
					} else
						drawText(g, getText(59), screenWidth >> 1, 4, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
					break;
				case 15:
					int x = (screenWidth >> 3) + 30;
					int y = 5;
					for (int i = 0; i < 26; i++) {
						// The letters A..Z are laid out nine per row, with rows at y 19, 33 and
						// 47. Each row restarts at an eighth of the width.
						if (i % 9 == 0) {
							y += 14;
							x = (screenWidth >> 3);
						} else {
							x += ((screenWidth * 6 / 8) / 9);
						}
						// The selected letter is hidden on the even blink phase.
						if (menuSelection != i || (timeMillis() / 2) % 2 != 0)
							drawText(g, "" + (char) (i + 65), x, y, Graphics.TOP | Graphics.LEFT,
									menuSelection == i ? 0xBBBBBB : 0x666666, 1);
					}
					g.setColor(0xfffff);
					g.drawRect((screenWidth >> 1) - 20 - 2, (screenHeight >> 1) - 2 + 30, 40, 15);
					// The underscore appears only on paints where the millisecond clock is a
					// multiple of 4.
					drawText(g, inputText + (System.currentTimeMillis() % 4 == 0 ? "_" : ""), (screenWidth >> 1) - 20,
							(screenHeight >> 1) + 30, Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
					break;

				case 16:
					drawMenuItems(g, 37, 39, screenHeight >> 1);
					break;

				case 17:
					drawMenuItems(g, 85, 86, screenHeight >> 1);
					break;

				case 18:
					int imgWidth3 = images[2].getWidth() / 6 - 2;
					int xOffset3 = (screenWidth >> 1) - (imgWidth3 >> 1) - 10;
					if ((transitionTicks++) % 10 == 0)
						replayStart = replayStart < 2 ? ++replayStart : 0;
					for (int i = 0; i < 5; i++) {

						if (i == fighterIds[1]) {
							g.setClip(xOffset3 + 10, 16, imgWidth3 + 2, imgWidth3 + 4);
							g.drawImage(images[2], xOffset3 + 10 - i * (images[2].getWidth() / 6), 16, Graphics.TOP
									| Graphics.LEFT);
						}
					}
					drawText(g, getText(92), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
					drawText(g, getText(40 + fighterIds[1]), screenWidth >> 1, 36, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
					drawWrappedText(g, getText(75 + fighterIds[1]), screenWidth - 30, 6, 54, 0);
					break;

				case 19:
					int rowHeight = 14;
					// The selection is held at 3 or more while this screen shows.
					if (menuSelection < 3)
						menuSelection = 3;
					if (menuSelection < 10) {
						if ((timeMillis() / 2) % 2 == 0 && cursor < 11)
							map.drawEffectSprite(g, (screenWidth >> 1) - 6, screenHeight - 14 + 4, 4, 13, 100);
						for (int i = 46; i <= 57; i++) {
							// Rows scroll half a row (7 px) per cursor step. Entries beyond cursor
							// show "?" in place of the key name.
							if (28 + (i - 46) * rowHeight - cursor * rowHeight / 2 >= rowHeight
									&& 28 + (i - 46) * rowHeight - cursor * rowHeight / 2 <= screenHeight - rowHeight) {
								if ((timeMillis() / 2) % 2 == 0 && cursor == i - 46 || cursor != i - 46)
									drawText(g, i - 46 > cursor ? "?" : getKeyName(i - 46), screenWidth >> 3, rowHeight + (i - 46)
											* rowHeight - cursor * rowHeight / 2, Graphics.TOP | Graphics.LEFT, cursor == i - 46 ? 0xBBBBBB
											: 0x666666, 1);
								drawText(g, getText(i), (screenWidth >> 2) + 5, rowHeight + (i - 46) * rowHeight - cursor * rowHeight
										/ 2, Graphics.TOP | Graphics.LEFT, 0x666666, 1);
							}
						}
						if (messageTimer > 0) {
							messageTimer--;
							g.setColor(0);
							g.fillRect(0, screenHeight >> 1, screenWidth, rowHeight - 1);
							drawText(g, getText(messageId), screenWidth >> 1, screenHeight >> 1,
									Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
						}
						// The left soft-key label changes once the last entry, 11, is reached.
						if (cursor == 11)
							leftLabel = "save";
					}
					break;

				case 20:
					drawWrappedText(g, getText(127), screenWidth - 40, (screenWidth - 10) / 14, (screenHeight >> 1)
							- 45, 1);
					drawMenuItems(g, 136, 137, screenHeight - 42 - 10);
					break;

				case 21:
					drawWrappedText(g, getText(13), screenWidth - 24, (screenWidth - 42) / 14 - 1 + 3, 28, 0);
					drawText(g, getText(6), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
					break;

				case 22:
					drawWrappedText(g, getText(9), screenWidth - 14, (screenWidth - 42) / 14 - 1 + 1, 28, 1);
					drawText(g, getText(7), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
					break;

				case 23:
					drawMenuItems(g, 20, 21, screenHeight >> 1);
					break;

				case 24:
					// The string index is offset by gameMode - 4, so this screen expects gameMode
					// 4 or more. gameMode 4 maps to strings 37 and 116.
					drawText(g, getText(37 + gameMode - 4), screenWidth >> 1, screenHeight >> 7,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
					drawWrappedText(g, getText(116 + gameMode - 4), screenWidth - 24, (screenWidth - 42) / 14, 28,
							1);
					if (gameMode == 6) {
						g.setColor(0xffffff);
						g.drawRect((screenWidth >> 1) - 15, (screenHeight >> 1) + 20, 30, 25);
						drawText(g, "" + customTimeLimit, (screenWidth >> 1), (screenHeight >> 1) + 25,
								Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
						if ((timeMillis() / 2) % 2 == 0) {
							// The arrows reflect the customTimeLimit range of 60..180.
							if (customTimeLimit > 60)
								map.drawEffectSprite(g, (screenWidth >> 1) - 2, (screenHeight >> 1) + 48, 4, 13, 100);
							if (customTimeLimit < 180)
								map.drawEffectSprite(g, (screenWidth >> 1) - 2, (screenHeight >> 1) + 13, 4, 12, 100);
						}
						drawText(g, getText(133), (screenWidth >> 1) + 20, (screenHeight >> 1) + 27,
								Graphics.TOP | Graphics.LEFT, 0x666666, 1);
					}
					break;

				case 25:
					drawWrappedText(g, getText(119), screenWidth - 24, (screenWidth - 42) / 14, (screenHeight >> 1)
							- 42, 1);
					drawMenuItems(g, 136, 137, (screenHeight >> 1) + 28);
					break;

				case 26:
					if (gameMode == 0) {
						for (int i = 0; i <= 3; i++) {
							String disp = getText(122 + i) + " ";
							switch (i) {
							case 0:
								// Points: matches won 1000, health and time bonus 10, perfect rounds 500.
								disp += matchesWon * 1000;
								break;
							case 1:
								disp += totalHealthBonus * 10;
								break;
							case 2:
								disp += totalTimeBonus * 10;
								break;
							case 3:
								disp += perfectRounds * 500;
								break;
							}
							// Each line is split at ':', and the value part starts at the
							// half-width column. Each of strings 122..125 must contain ':'.
							int t = disp.indexOf(':');
							if (i == 3) {
								// The perfect-rounds line is broken after its first 9 characters. Its
								// remainder and value go on a second line 10 px lower.
								drawText(g, disp.substring(0, 9), 5, 28 + i * 14, Graphics.TOP | Graphics.LEFT,
										0xBBBBBB, 0);
								drawText(g, disp.substring(9, t), 5, 28 + i * 14 + 10, Graphics.TOP | Graphics.LEFT,
										0xBBBBBB, 0);
								drawText(g, disp.substring(t), (screenWidth >> 1) + 20, 28 + i * 14 + 10,
										Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 0);
							} else
								drawText(g, disp.substring(0, t), 5, 28 + i * 14, Graphics.TOP | Graphics.LEFT,
										0xBBBBBB, 0);
							if (i != 3)
								drawText(g, disp.substring(t), (screenWidth >> 1)
										+ (i == 3 && perfectRounds * 500 == 0 ? 32 : 20), 28 + i * 14,
										Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
						}
						drawText(g, getText(130), (screenWidth >> 1) - 20, screenHeight - 28 - 15,
								Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 0);
						drawText(g, score + "", (screenWidth >> 1) + 15, screenHeight - 28 - 15,
								Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
					}
					if (gameMode == 2)
						drawText(g, score + "  " + getText(132), screenWidth >> 1, screenHeight >> 1,
								Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
					break;
				}
			} else {
				try {
					// Screens 31 and 35 scroll the map up by transitionTicks. The translate must be
					// undone before the HUD, or every overlay would be shifted too.
					if (gameState == 31 || gameState == 35)
						g.translate(0, -transitionTicks);
					map.paint(g, 0, 0);
					if (gameState == 31 || gameState == 35)
						g.translate(0, transitionTicks);
					if (gameState == 30 && gameMode == 1) {
						drawWrappedText(g, getText(61 + tutorialStep), screenWidth - 20, 4, 3, 0);
					}
					if (gameState != 31 && gameState != 35 && gameMode != 1) {
						if ((gameMode == 0 || gameMode == 5)) {
							for (int i = 0; i < roundWins[0]; i++)
								map.drawEffectSprite(g, 10 + i * 10, 10, 4, 14, 100);
							for (int i = 0; i < roundWins[1]; i++)
								map.drawEffectSprite(g, (screenWidth - 13) - i * 10, 10, 4, 14, 100);
						}
						g.setClip(0, 0, screenWidth, (screenHeight >> 2));
						// Worked example with width 176: c = 96 and d = 76. The right bar spans
						// 96..172, and the left bar mirrors it at 6..82. Both fills start from the
						// centre side.
						int c = (screenWidth >> 1) + 8, d = screenWidth - c - 4;
						g.setColor(0xffffff);
						g.drawRect(c - 1, 2, d + 1, 3);
						g.drawRect((screenWidth >> 1) - d - 6 - 1, 2, d + 1, 3);
						g.drawRect(c - 1, 9, (d >> 1) + 1, 3);
						g.drawRect((screenWidth >> 1) - (d >> 1) - 6 - 1, 9, (d >> 1) + 1, 3);
						g.setColor(0xff0099);
						boolean visible = true;
						// The bar is drawn steadily only when the displayed value equals [7] and
						// [7] is at least 30. While it drains, or below 30, it blinks on the even
						// timeMillis() phase.
						if (fighterData[1][12] != fighterData[1][7] || fighterData[1][7] < 30)
							visible = false;
						if ((timeMillis() / 2) % 2 == 0)
							visible = true;
						if (visible)
							g.fillRect(c, 3, (fighterData[1][12] * (d)) / 100, 2);
						visible = true;
						if (fighterData[0][12] != fighterData[0][7] || fighterData[0][7] < 30)
							visible = false;
						if ((timeMillis() / 2) % 2 == 0)
							visible = true;
						if (visible)
							g
									.fillRect(
											((screenWidth >> 1) - d - 6) + (d - (fighterData[0][12] * (d)) / 100),
											3, (fighterData[0][12] * (d)) / 100, 2);
						g.setColor(0xffff00);
						visible = true;
						// The [17] gauge uses half the bar width and blinks only when it is full
						// at exactly 100.
						if (fighterData[1][17] == 100)
							visible = false;
						if ((timeMillis() / 2) % 2 == 0)
							visible = true;
						if (visible)
							g.fillRect(c, 10, (fighterData[1][17] * (d >> 1)) / 100, 2);
						visible = true;
						if (fighterData[0][17] == 100)
							visible = false;
						if ((timeMillis() / 2) % 2 == 0)
							visible = true;
						if (visible)
							g.fillRect(((screenWidth >> 1) - (d >> 1) - 6)
									+ ((d >> 1) - (fighterData[0][17] * (d >> 1)) / 100), 10,
									(fighterData[0][17] * (d >> 1)) / 100, 2);
						// The displayed value in fighterData[n][12] trails the real value in [7].
						// A gap over 3 snaps straight to [7], and a gap of 1 to 3 drains one per
						// paint. Once it trails, the displayed value never goes below 2.
						if (fighterData[1][12] > fighterData[1][7]) {
							if ((fighterData[1][12] - fighterData[1][7]) > 3) {
								fighterData[1][12] = fighterData[1][7];
							} else
								fighterData[1][12]--;
							if (fighterData[1][12] < 2)
								fighterData[1][12] = 2;
						}
						if (fighterData[0][12] > fighterData[0][7]) {
							if ((fighterData[0][12] - fighterData[0][7]) > 3) {
								fighterData[0][12] = fighterData[0][7];
							} else {
								fighterData[0][12]--;
							}
							if (fighterData[0][12] < 2)
								fighterData[0][12] = 2;
						}
						// A marker is shown over fighter n when the opponent's [9] reaches 100 and
						// n's [5] is 1. It is raised by a per-character fighterHeights entry, so
						// fighterIds[n] must be 0..4.
						for (int n = 0; n < 2; n++)
							if (fighterData[1 - n][9] >= 100 && fighterData[n][5] == 1) {
								int e = fighterData[n][0];
								map.drawEffectSprite(g, e - 9, 155 - 10 - fighterHeights[fighterIds[n]], 4,
										9 + (timeMillis() / 17) % 2, 0);
							}
						if (gameMode == 0 || gameMode == 5)
							drawText(g, "" + roundNumber, screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB,
									1);
						if (gameMode == 2)
							drawText(g, "" + (opponentIndex + 1), screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER,
									0xBBBBBB, 1);
						if (gameMode != 1 && replayMode != 2) {
							// While paused (screen 32 or 36, or superHintState == 2), the time since
							// pauseStartTime is added to the start, so the paused span is not counted.
							long start = roundStartTime;
							if (gameState == 32 || gameState == 36 || superHintState == 2)
								start += System.currentTimeMillis() - pauseStartTime;
							// One displayed unit equals 2000 ms. With roundTimeout 60000, the
							// display starts at 60 and shows 50 after 20 s.
							int elapsed = ((int) (System.currentTimeMillis() - start) / 2000);
							int timeLeft = roundTimeout / 1000 - elapsed;
							// Below 11, a red box blinks behind the number. In gameMode 4 the box
							// still shows even though the number is hidden.
							if (timeLeft < 11 && (timeMillis() / 2) % 2 == 0) {
								byte boxWidth = (byte) stringWidth("" + timeLeft, 0);
								g.setColor(0xff0000);
								g.fillRect((screenWidth >> 1) - (boxWidth >> 1), 14, boxWidth, 12);
							}
							if (gameMode != 4)
								drawText(g, "" + timeLeft, screenWidth >> 1, 14, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 0);
						}
						if (messageTimer > 0) {
							messageTimer--;
							// While messageTimer counts down, the message shows on every second paint
							// only, so it flickers.
							if ((messageTimer & 1) == 0) {
								playBackgroundMusic(fighterIds[0]);
								// Message 114 is prefixed with the combo hit count.
								if (messageId == 114)
									drawWrappedText(g, comboHits + getText(messageId), screenWidth - 20, 7, 42, 2);
								else
									drawWrappedText(g, getText(messageId), screenWidth - 30, 7, 28, superHintState == 2 ? 1 : 2);
							}
						}
					}
					if (gameState == 31 || gameState == 35) {
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0);
						g.fillRect(0, screenHeight - (30), screenWidth, 72);
						if (replayMode == 2) {
							if (timeUp)
								drawText(g, getText(107), screenWidth >> 1, 14, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
							else
								drawText(g, getText(84), screenWidth >> 1, 14, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
						} else {
							if (resultId == 25 && replayMode != 2 && gameMode == 0)
								drawWrappedText(g, getText(93 + fighterIds[0]), screenWidth - 24, (screenWidth - 20) / 14, 4, 1);
							// The label slides in from the left as transitionPos grows. Strings 23
							// and 25 sit 5 px further right.
							if (resultId == 23 || resultId == 25)
								drawText(g, getText(resultId), (transitionPos - screenWidth) + 41, screenHeight - 28, Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 2);
							else
								drawText(g, getText(resultId), (transitionPos - screenWidth) + 36, screenHeight - 28, Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 2);

						}
					}
					if (gameState == 32) {
						clearScreen(g, 0);
						drawMenuItems(g, 26, 28, (screenHeight + 20) >> 2);
						g.setColor(menuSelection != 3 ? 0xffcc00 : 0xffffff);
					}
					if (gameState == 36) {
						clearScreen(g, 0);
						drawText(g, getText(14), screenWidth >> 1, (screenHeight >> 2) + 14, Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
						drawMenuItems(g, 136, 137, (screenHeight >> 1) + 20);
					}
					if (gameState == 33) {
						if (cursor == 0) {
							clearScreen(g, 0);
							// transitionTicks is capped at half the width, so the two lines slide in
							// from opposite edges and stop at the centre.
							transitionTicks = transitionTicks > screenWidth >> 1 ? screenWidth >> 1 : transitionTicks;
							drawText(g, getText(87), transitionTicks, (screenHeight >> 1)
									- 28, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
							drawText(g, getText(87 + roundNumber), screenWidth - transitionTicks, (screenHeight
									>> 1), Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
						} else if (cursor == 2) {
							// The slide is capped at 35 px.
							int slide = transitionPos > 35 ? 35 : transitionPos;
							drawText(g, getText(40 + fighterIds[0]), screenWidth >> 1, 14 + slide + 8, Graphics.TOP | Graphics.HCENTER,
									0x666666, 2);
							drawText(g, getText(134), screenWidth >> 1, (screenHeight >> 1) - 2, Graphics.TOP | Graphics.HCENTER,
									0xBBBBBB, 1);
							drawText(g, getText(40 + fighterIds[1]), screenWidth >> 1, screenHeight
									- (14 + slide), Graphics.TOP | Graphics.HCENTER, 0x666666, 2);
						} else if (cursor == 5 && transitionPos > screenWidth - 56 && gameMode != 1) {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
							}
							// Once transitionPos passes width - 56, the text moves 4 px per step,
							// with each paint held 100 ms.
							drawText(g, getText(30), (transitionPos - (screenWidth - 56)) << 2, (screenHeight >> 1) - 28, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
						}
						g.setClip(0, 0, screenWidth, screenHeight);
					}
					if (gameState == 34) {
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, 45);
						g.fillRect(0, screenHeight - 45, screenWidth, 45);
						drawText(g, getText(31), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
					}
					if (gameState == 37) {
						if (resultId == 23 && gameMode == 0) {
							map.reset();
							victoryFrame++;
							int anim = 1;
							int sprite = getAnimFrame(fighterIds[0], anim, victoryFrame / 4);
							int dx = getAnimOffsetX(fighterIds[0], anim, victoryFrame / 4, true);
							int xNudge = 0, yNudge = 0;
							if ((fighterIds[0] == 0 && anim == 15 && sprite == 39) || (anim == 9 && sprite == 59))
								xNudge = 4;
							if (fighterIds[0] == 2 && (sprite == 31 || sprite == 32))
								yNudge = 15;
							if (fighterIds[0] == 1 && sprite == 37)
								yNudge = 38;
							map.queueRequest((screenWidth >> 3) + dx + map.offsetX + 5, (screenHeight >> 1)
									+ yNudge + map.offsetY + 5, sprite, 0, xNudge);
							map.paint(g, 0, 0);
							// Each animation frame is held for 4 paints, and the counter wraps
							// after length * 4 paints.
							if (victoryFrame >= animFrames[fighterIds[0]][anim].length * 4)
								victoryFrame = 0;
						}
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						if (resultId == 25 && gameMode == 0)
							drawWrappedText(g, getText(109 + fighterIds[0]), screenWidth - 24, 7, 28, 1);
						else {
							if (gameMode == 0 || gameMode == 2)
								messageId = 126;
							drawText(g, getText(messageId), screenWidth >> 1, (screenHeight >> 1) - 14, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
						}
					} else if (gameState == 38) {
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						drawText(g, getText(135), screenWidth >> 1, (screenHeight >> 2) + 14, Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
						drawMenuItems(g, 136, 137, (screenHeight >> 1) + 20);
					}
				} catch (Exception e) {
				}
			}

			// Every path except the loading screen ends by drawing both soft-key labels.
			drawText(g, leftLabel, 0, screenHeight - 14, Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
			drawText(g, rightLabel, screenWidth, screenHeight - 14, Graphics.TOP | Graphics.RIGHT, 0xBBBBBB, 1);

			g.setColor(255, 255, 255);
			// guardBroken acts as a one-shot trigger. It produces a single full-white frame held 200 ms,
			// then clears itself and sets shakeFrames.
			if (guardBroken) {
				shakeFrames = 10;
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				guardBroken = false;
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			}
			// throwHit counts down once per paint and stops at 0.
			if (throwHit > 0)
				throwHit--;
		} catch (Exception e) {
		}
	}

    /**
     * Packs the pressed flags into bits. The bit order does not follow the index order (index 14
     * is bit 32, index 16 is bit 2048), and index 13 is not packed.
     */
    private int readInput() {
        return (upPressed() ? 1 : 0)
                | (rightPressed() ? 2 : 0)
                | (downPressed() ? 4 : 0)
                | (leftPressed() ? 8 : 0)
                | (firePressed() ? 16 : 0)
                | (hardPunchPressed() ? 128 : 0)
                | (powerPunchPressed() ? 256 : 0)
                | (hardKickPressed() ? 512 : 0)
                | (powerKickPressed() ? 1024 : 0)
                | (softRightPressed() ? 32 : 0)
                | (blockPressed() ? 64 : 0)
                | (kickPressed() ? 2048 : 0)
                | (superPressed() ? 4096 : 0);
    }

    private boolean hardPunchPressed() {
        return keyStates[18] == 1;
    }

    private boolean powerPunchPressed() {
        return keyStates[19] == 1;
    }

    private boolean hardKickPressed() {
        return keyStates[20] == 1;
    }

    private boolean powerKickPressed() {
        return keyStates[21] == 1;
    }

    private boolean softRightPressed() {
        return keyStates[14] == 1;
    }

    private boolean selectPressed() {
        return keyStates[13] == 1 || keyStates[FIRE] == 1;
    }

    private boolean upPressed() {
        return keyStates[UP] == 1;
    }

    private boolean rightPressed() {
        return keyStates[RIGHT] == 1;
    }

    private boolean downPressed() {
        return keyStates[DOWN] == 1;
    }

    private boolean leftPressed() {
        return keyStates[LEFT] == 1;
    }

    private boolean firePressed() {
        return keyStates[FIRE] == 1;
    }

    private boolean blockPressed() {
        return keyStates[15] == 1;
    }

    private boolean kickPressed() {
        return keyStates[16] == 1;
    }

    private boolean superPressed() {
        return keyStates[17] == 1;
    }

    /**
     * 2 means released. Every flag test checks for 1, so after a reset nothing reads as pressed.
     */
    private void clearKeys() {
        for (int i = 0; i < 23; i++) {
            keyStates[i] = 2;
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
        for (byte b = 0; b < 4; b++) {
            effectSlots[b][0] = -1;
        }
    }

    /**
     * Takes a free slot only while fewer than 4 are in use (head - tail < 4); a negative effType
     * is ignored. The & 3 wraps both counters over the 4-entry effectOrder ring.
     */
    private final void spawnHitEffect(int effType, int effX, int effY, int effDirection, int effFighter, int effOwner, int level) {
        if (effectHead < effectTail + 4 && effType >= 0) {
            // slot: [0] animation, [1] x, [2] y, [3] facing, [4] type, [5] frame counter, [6] owner
            int[] slot = effectSlots[effectOrder[effectHead++ & 3]];
            slot[0] = effType;
            slot[1] = effX;
            slot[2] = effY;
            slot[3] = effDirection;
            slot[4] = effFighter;
            slot[5] = 0;
            slot[6] = effOwner;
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

                    int frameIdx = getEffectFrame(slot[4], slot[0], slot[5]);
                    if (frameIdx > -1) {
                        try {
                            byte shiftX = anchorX[slot[4]];
                            byte shiftY = anchorY[slot[4]];
                            // Frame data row 0 belongs to the type in fighterIds[0]; every other
                            // type reads row 1.
                            int k = slot[4] == fighterIds[0] ? 0 : 1;

                            // Each frame is a run of triples: [i] sprite, [i+1] x offset, [i+2] y
                            // offset.
                            j = map.effectGroups[k][frameIdx].length;
                            for (i = 0; i < j; i += 3) {

                                // Facing 0 adds the x offset and draws unflipped. Any other facing
                                // mirrors it around the anchor and flips. With x 100, shift 48 and
                                // offset 5, that gives 57 and 143.
                                if (slot[3] == 0) { // ben trai
                                    map.addSprite(slot[1] - shiftX + map.effectGroups[k][frameIdx][i + 1],
                                            slot[2] + map.effectGroups[k][frameIdx][i + 2] - shiftY,
                                            map.effectGroups[k][frameIdx][i],
                                            4,
                                            0);
                                } else { // ben phai
                                    map.addSprite(slot[1] + shiftX - map.effectGroups[k][frameIdx][i + 1],
                                            slot[2] + map.effectGroups[k][frameIdx][i + 2] - shiftY,
                                            map.effectGroups[k][frameIdx][i],
                                            4,
                                            1);
                                }
                            }

                            if (replayMode == 1) {
                                recordFrame(2 + slot[6],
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
                        if (slot[5]++ == effectFrames[slot[4]][slot[0]].length - 1) {
                            releaseEffectSlot(ef);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Sent once per update, even when no slot is active.
            if (replayMode == 1) {
                recordFrame(-1, 0, 0, 0, 0, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * '2', '4', '6', '8' and '5' land on the MIDP game action values UP, LEFT, RIGHT, DOWN and
     * FIRE, so digits and direction keys share keyStates indices. Unknown keys go to index 22, the
     * last entry of keyStates.
     */
    private int mapKeyFixed(int keyCode) {
        if (keyCode == KEY_NUM2) {
            return UP;
        } else if (keyCode == KEY_NUM4) {
            return LEFT;
        } else if (keyCode == KEY_NUM6) {
            return RIGHT;
        } else if (keyCode == KEY_NUM8) {
            return DOWN;
        } else if (keyCode == KEY_NUM5) {
            return FIRE;
        } else if (keyCode == KEY_NUM7) {
            return 16;
        } else if (keyCode == KEY_NUM9) {
            return 15;
        } else if (keyCode == KEY_NUM0) {
            return 17;
        } else if (keyCode == KEY_NUM1) {
            return 18;
        } else if (keyCode == KEY_NUM3) {
            return 19;
        } else if (keyCode == KEY_STAR) {
            return 20;
        } else if (keyCode == KEY_POUND) {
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
            return UP;
        } else if (keyCode == keyCodes[1]) {
            return LEFT;
        } else if (keyCode == keyCodes[2]) {
            return RIGHT;
        } else if (keyCode == keyCodes[3]) {
            return DOWN;
        } else if (keyCode == keyCodes[4]) {
            return FIRE;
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
            keyStates[14] = state;
        } else if (keyCode == -6) {
            keyStates[13] = state;
        } else if (gameState == 30) {
            if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) {
                keyStates[mapKeyByTable(keyCode)] = state;
            } else if (gameAction < 23) {
                keyStates[gameAction] = state;
            }
        } else if (gameAction < 23 && !((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND)) {
            keyStates[gameAction] = state;
        }
    }

    /**
     * Setting softKeysScreen to the given id makes updateSoftKeys skip the rebuild while gameState equals
     * it, so "Exit" stays.
     */
    private final void showExitLabel(int screenId) {
        softKeysScreen = screenId;
        clearSoftKeys(screenId);
        rightLabel = "Exit";
    }

    private final void updateSoftKeys() {
        // Labels are rebuilt only when gameState differs from the last built screen. The -1000
        // start makes the first call build them.
        if (softKeysScreen == gameState) {
            return;
        }
        clearSoftKeys(softKeysScreen);
        switch (gameState) {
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
                rightLabel = "Menu";
                break;
            case 3:
                rightLabel = "Menu";
                break;
            case 4:
            case 5:
            case 12:
                leftLabel = "Select";
                rightLabel = "Menu";
                break;
            case 7:
            case 8:
            case 18:
            case 24:
                leftLabel = "Ok";
                rightLabel = "Back";
                break;
            case 13:
            case 16:
            case 17:
            case 23:
                leftLabel = "Select";
                rightLabel = "Back";
                break;
            case 15:
                leftLabel = "Save";
                break;
            case 19:
                rightLabel = "Reset";
                break;
            case 21:
                rightLabel = "Back";
                break;
            case 22:
                rightLabel = "Back";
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
                    rightLabel = "Exit";
                } else {
                    rightLabel = "Pause";
                }
                break;
            case 31:
                leftLabel = "Skip";
                break;
        }
        softKeysScreen = gameState;
    }

    /**
     * The argument is not used, and centerLabel is left untouched.
     */
    private final void clearSoftKeys(int screenId) {
        leftLabel = "";
        rightLabel = "";
    }

    protected void keyPressed(int keyCode) {
        // Only the press of '5' is ignored in superHintState 2. Its release still writes 2, which leaves
        // the flag released.
        if (superHintState == 2 && keyCode == KEY_NUM5) {
            return;
        }
        lastKeyCode = keyCode;
        setKeyState(keyCode, (byte) 1);

    }

    protected void keyReleased(int keyCode) {
        lastKeyCode = 0;
        setKeyState(keyCode, (byte) 2);

    }

    public void playTitleMusic() {
        // When soundSetting is 0, no music is started.
        if (soundSetting == 0) {
            return;
        }

        try {
            if (musicPlayer.getState() != Player.STARTED) {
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
            if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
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

    public void loadBackgroundMusic(int track) {
        if (bgMusic != null) {
            bgMusic.close();
            bgMusic = null;
        }
        // The old player is closed and unreferenced, and a collection is requested before the
        // next clip is loaded. track 3 loads "bg3.mid".
        System.gc();
        bgMusic = createPlayer("bg" + track + ".mid", "audio/midi");

    }

    public void playBackgroundMusic(int tag) {
        if (soundSetting == 0) {
            return;
        }

        try {
            if (bgMusic.getState() != Player.STARTED) {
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
}
