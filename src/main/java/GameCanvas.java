import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

	public byte[][][] animFrames = new byte[5][][];
	public byte[][][] boardData = new byte[5][][];
	public byte[][][] spriteBoxes = new byte[5][][];
	public int frame = 0;
	public int coinCount = 0;
	public int bonusTotal = 0;
	public int keyCount = 0;
	public int crownCount = 0;
	public byte mode2 = 0;
	public int frameDelay = 60;
	public int totalScore;
	public static byte[] thresholds;
	public static int[] attackCounts;
	public static int attackTotal;
	public static int roundTimeout = 0;
	public static int attackBurst = 0;
	public static int guardTimer = 0;
	boolean dirty = false;
	public static int animFrame = 0;
	public static Image[] images;
	public static int lastKey2 = -1;
	private byte level = 0;
	private byte currentLevel = -1;
	private byte[] stateBytes;
	public static byte[] channelIds = new byte[2];
	public static int comboCooldown = 0;
	private int[] positions;
	private byte chosen = 0;
	private Image backBuffer;
	private Midlet midlet;
	ScrollingMap tileMap;
	private int frameCounter2 = 0;
	public static Thread gameThread;
	public static boolean quitting = false;
	private static long startTime = 0L;
	private long lastTime = 0L;
	private long frameTime = 0L;
	private byte[] buffer;
	public static byte screenId = -6;
	public static byte gameMode;
	private byte initialState = screenId;
	public static int screenWidth;
	public static int screenHeight;
	private int menuSelection = 0;
	public static byte languageIndex = 2;
	private int delay = 0;
	private int[] slotValues;
	private byte[][] grid;
	private byte[] buffer2 = new byte[23];
	private int lastKey = 0;
	private static short[] keyCodes;
	private static int frameCount = 0;
	private static int clickCount = 0;
	public static int[][] fighterStats = new int[2][18];
	private byte[] code;
	private int flashTimer = 0;
	static boolean muted = false;
	private int animFrame2 = 0;
	private int frameCounter3 = 0;
	public byte difficulty = 1;
	public byte[] lifeCounts = new byte[] { 0, 0 };
	private int comboStage = 0;
	private int blink = 0;
	private int cursorY = 0;
	public static final int[] attackRanges = new int[] { 42, 37, 51, 42, 33 };
	public static final int[] barOffsets = new int[] { 60, 63, 58, 73, 63 };
	public int baseY;
	static int bestScore = 0;
	int cameraX = 0;
	int cameraY = 0;
	String leftLabel = "";
	String hint = "";
	static int[][] highScores;
	static String[][] highScoreNames;
	static int[][] highScoreChars;
	public static int listIndex = 0;
	String message = "";
	public int dodgeStart = 0;
	public int cursor2 = 0;
	public int blockUntil = 0;
	public int blockWidth = 0;
	public int statusValue = 0;
	public int[] slotFlags = new int[4];
	public int slotCount = 0;
	int[] candidates = new int[8];
	boolean toggled = false;
	Player musicPlayer;
	Player effectPlayer;
	// rank at which the last score was inserted into the table
	int newScoreRank = -1;
	// glyph widths of the bitmap font
	static final byte[] charWidths = { 0, 1, 3, 5, 4, 0, 5, 1, 2, 2, 5, 5, 2, 3, 1, 5, 4, 3, 4, 4, 5, 4, 4, 4, 4, 4, 1, 2, 4, 4,
			4, 4, 6, 5, 5, 5, 5, 5, 5, 5, 5, 3, 3, 5, 5, 7, 5, 5, 4, 5, 5, 4, 5, 5, 5, 7, 5, 5, 5, 2, 5, 2, 5, 4, 2, 5,
			4, 4, 4, 4, 4, 4, 4, 3, 4, 5, 3, 7, 4, 4, 5, 5, 4, 3, 4, 6, 4, 7, 5, 4, 4 };
	private byte subState = 0;
	byte lastChoice = -1;
	Image background;
	Image overlay;
	static int tickCount = 0;
	static short[][] effectTable = new short[100][6];
	static byte commandIndex = 0;
	static byte phase2 = 1;
	byte[] volumes = new byte[2];
	static byte animPhase = 0;
	byte dir = 0;
	byte effectId = 0;
	int stepCounter = 0;
	boolean choiceYes;
	byte cameraShift = 0;
	boolean visible = true;
	int counter = 0;
	byte mode = 0;
	byte frameClock = 0;
	byte lastCommandIndex = -1;
	static int forcedHit = 0;
	public String errorLog = "";
	private static int[][] rankTable;
	private static byte[] levelBytes;
	private static int dataOffset;
	private static int dataLength;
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
	int markValue = -1000;
	public static final byte[] baseOffsets = { 41, 48, 48, 48, 48 };
	public static final byte[] minOffsets = { 27, 42, 42, 42, 42 };
	public static final byte[] heightValues = { 70, 56, 66, 71, 81 };
	public static final byte[] effectSteps = { 3, 3, 2, 4, 5 };
	public static final byte[] costValues = { 4, 4, 5, 4, 3 };
	public static final byte[] powerValues = { 5, 3, 2, 5, 5 };
	public static final byte[] rateLevels = { 4, 3, 4, 3, 3 };
	public static final int[][] moveChoices = { { 9, 15 }, { 15, 8 }, { 15, 12, 9, 15 }, { 15, 12, 9, 15 }, { 15, 12, 9, 15 }, { 12, 9, 8 },
			{ 12, 9, 8 }, { 12, 9, 8 }, { 15, 12, 15 } };

	int findNearestSlot(int i) {
		int j = 0;
		for (int k = thresholds.length - 1; k >= 0; k--)
			if (i < thresholds[k] && thresholds[k] - i < 10 && j == 0) {
				candidates[j] = k;
				j++;
			}

		if (j == 0)
			return -1;
		else
			return candidates[timeMillis() % j] + 8;
	}

	void copyState(int i) {
		if (i == 0) {
			positions[0] = difficulty;
			positions[1] = currentLevel;
			positions[2] = channelIds[0];
			positions[3] = channelIds[1];
			positions[4] = fighterStats[0][7];
			positions[5] = fighterStats[1][7];
			positions[6] = bestScore;
			positions[7] = lifeCounts[0];
			positions[8] = lifeCounts[1];
			positions[9] = totalScore;
			positions[10] = coinCount;
			positions[11] = bonusTotal;
			positions[12] = keyCount;
			positions[14] = crownCount;
		}

		if (i == 1) {
			difficulty = (byte) positions[0];
			currentLevel = (byte) positions[1];
			channelIds[0] = (byte) positions[2];
			channelIds[1] = (byte) positions[3];
			fighterStats[0][7] = positions[4];
			fighterStats[1][7] = positions[5];
			bestScore = positions[6];
			lifeCounts = new byte[] { 0, 0 };
			lifeCounts[0] = (byte) positions[7];
			lifeCounts[1] = (byte) positions[8];
			totalScore = positions[9];
			coinCount = positions[10];
			bonusTotal = positions[11];
			keyCount = positions[12];
			crownCount = positions[14];
		}
	}

	void resetBonus() {
		coinCount = 0;
		bonusTotal = 0;
		keyCount = 0;
		crownCount = 0;
	}

	void addBonusScore() {
		if (gameMode == 0) {
			totalScore += coinCount * 10;
			totalScore += bonusTotal * 10;
			totalScore += keyCount * 500;
			totalScore += crownCount * 1000;
		}
	}

	void updateSlots(int i) {
		int j = 0;
		int k = 0;
		for (int l = 8; l < 16; l++)
			for (int col = 0; col < animFrames[channelIds[i]][l].length - 1; col++)
				if (animFrames[channelIds[i]][l][col] == animFrames[channelIds[i]][l][col + 1]) {
					int span = tileMap.getFrameSpan(i, animFrames[channelIds[i]][l][col]);
					thresholds[l - 8] = (byte) (boardData[channelIds[i]][l][col] + span / 2);
				}
	}

	void resetTimers() { dodgeStart = (int) (elapsedSeconds() + timeMillis() % 15); cursor2 = timeMillis() / 17 % 9; blockUntil = (int) elapsedSeconds() + dodgeStart + cursor2; blockWidth = 2; }

	static final int calcCost(int mode, int start, int step) {
		int factor = 0;
		switch (mode) {
		case 9:
		case 10:
			factor = 1;

		case 11:
		case 8:
		case 13:
			factor = 2;

		case 14:
			factor = 3;

		case 12:
		case 15:
			factor = 4;

		default:
			factor = 1;
			break;
		}

		return factor * rateLevels[start] - costValues[step] * (factor >> 1);
	}

	static final int timeMillis() { return Math.abs((int) System.currentTimeMillis()); }
	static final long elapsedSeconds() { return (System.currentTimeMillis() - startTime) / 2000L; }

	private int sampleQ(int channel, int row, int index, boolean positive) {
		int i = positive ? 1 : -1;
		try {
			if (index < 0)
				return 0;
			if (index > boardData[channel][row].length * 1 - 1)
				index = boardData[channel][row].length * 1 - 1;
			return boardData[channel][row][index / 1] * i;
		} catch (Exception exception) {
			return 0;
		}
	}

	private int pickDelay(int mode, int i1, int i2) {
		int j = timeMillis() / 17 % moveChoices[mode].length;
		int k = moveChoices[mode][j];
		int l = Math.abs(i1 - i2);
		if (l > thresholds[k - 8])
			k = findNearestSlot(l);
		return k;
	}

	private int findDuplicateIndex(int channel, int row) {
		for (int index = animFrames[channel][row].length - 1; index > 0; index--)
			if (animFrames[channel][row][index] == animFrames[channel][row][index - 1])
				return index;

		return 0;
	}

	private int findRepeatedValue(int channel, int value) {
		for (int row = 8; row < 16; row++)
			for (int col = 0; col < animFrames[channel][row].length - 2; col++)
				if (animFrames[channel][row][col] == animFrames[channel][row][col + 1] && animFrames[channel][row][col] == value)
					return row;

		return -1;
	}

	private int sampleAe(int channel, int row, int index) {
		if (index < 0)
			return 0;
		if (index > animFrames[channel][row].length * 1 - 1)
			index = animFrames[channel][row].length * 1 - 1;
		return animFrames[channel][row][index / 1];
	}

	private int sampleV(int channel, int state, int angle) {
		if (angle > spriteBoxes[channel][state].length * 1 - 1)
			angle = spriteBoxes[channel][state].length * 1 - 1;
		return spriteBoxes[channel][state][angle / 1];
	}

	private void initStateArray() { positions = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }; }

	public GameCanvas(Midlet midlet) {
		setFullScreenMode(true);
		initTables();
		initKeyCodes();
		images = new Image[3];
		thresholds = new byte[8];
		attackCounts = new int[9];
		initStateArray();
		this.midlet = midlet;
		screenWidth = 128;
		screenHeight = 160;
		gameThread = new Thread(this);
		tileMap = new ScrollingMap();
		tileMap.init(screenWidth >> 3, screenHeight >> 3);
		tileMap.reset();
		gameThread.start();
	}

	public int getWidth() {
		return 128;
	}

	public int getHeight() {
		return 119;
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
		keyCodes = new short[] { 50, 52, 54, 56, 53, 55, 57, 48, 49, 51, 42, 35 };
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
				newScoreRank = i;
				scores[i] = score;
				chars[i] = channelIds[0];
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
						languageIndex = input.readByte();
						level = input.readByte();
						for (byte i = 0; i < positions.length; i++)
							positions[i] = input.readInt();
						mode2 = input.readByte();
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
				output.writeByte(languageIndex);
				output.writeByte(level);
				for (byte i = 0; i < positions.length; i++)
					output.writeInt(positions[i]);
				output.writeByte(mode2);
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
		if (screenId == 30 && gameMode != 1 && mode2 != 2)
			screenId = 32;
		else
			suspendGame();
		resetInput();
	}

	public static void log(Object o) {
		System.out.println(new StringBuffer().append("").append(o).toString());
	}

	private void loadText(String path) {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
			int length = ((stream.read() & 0xff) << 8) + (stream.read() & 0xff) - 1;
			stream.read();
			buffer = new byte[length];
			stream.readFully(buffer);
			stream.close();
		} catch (Exception exception) {
		}
	}

	private String getText(int index) {
		int offset = ((buffer[2 * index] & 0xff) << 8) + (buffer[2 * index + 1] & 0xff) - 3;
		int length = ((buffer[offset] & 0xff) << 8) + (buffer[offset + 1] & 0xff);
		String text = new String(buffer, offset + 2, length);
		if (index != 17 && index != 27) {
			if (index == 28) {
				if (gameMode == 0)
					return text;
				return getText(29);
			}
			return text;
		}
		return new StringBuffer().append(text).append(" ").append(getText(15 + (languageIndex == 0 ? 1 : 0))).toString();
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
			c = (char) ((char) (c - 42) + 10);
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
		int imageIndex = color == 12303291 ? 0 : 1;
		int font = 0;
		imageIndex += 0;
		int width = stringWidth(text, font);
		if (anchor == 24)
			x -= width;
		else if (anchor == 17)
			x -= width >> 1;
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c > ' ') {
				c = mapChar(c, font);
				graphics.setClip(x, y, 8, 13);
				graphics.drawImage(images[imageIndex], x - c % 13 * 8, y - c / 13 * 13, 20);
			}
			x += charWidth(c, true, font);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

}
