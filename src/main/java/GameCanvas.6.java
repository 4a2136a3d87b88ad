import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public byte[][][] animFrames = new byte[5][][];
	public int coinCount = 0;
	public int bonusTotal = 0;
	public int keyCount = 0;

	public int crownCount = 0;
	public byte mode2 = 0;
	public int frameDelay = 60;
	public int totalScore;
	public static int roundTimeout = 0;

	public static Image[] images;

	public static int lastKey2 = -1;
	private byte level = 0;
	private byte currentLevel = -1;
	public static byte[] channelIds = new byte[2];

	private int[] positions;

	private Image backBuffer;

	ScrollingMap map;

	private int frameCounter2 = 0;

	public static Thread gameThread;
	private static long startTime = 0; // for countdown
	private long frameTime = 0;

	public static byte screenId = -6;

	public static byte gameMode;
	private byte initialState = screenId;
	public static int screenWidth;
	public static int screenHeight;
	private int menuSelection = 0;
	private int delay = 0;
	private static int frameCount = 0;
	public static int[][] fighterStats = new int[2][18];
	private int flashTimer = 0;
	static boolean muted = false;
	private int animFrame2 = 0;
	private int frameCounter3 = 0;
	public byte difficulty = 1;
	public byte[] lifeCounts = { 0, 0 };
	private int comboStage = 0;
	public static final int[] barOffsets = { 60, 63, 58, 73, 63 };
	String leftLabel = "";
	String hint = "";
	static int[][] scores, highSlots;
	static String[][] highNames;
	public static int cursor = 0;
	String inputText = "";
	public int phase = 0;
	boolean dirty2 = false;
	Image brandImage;
	static byte phase2 = 1;
	byte[] volumes = new byte[2];
	static byte animPhase = 0;
	byte effectId = 0;
	int frameCounter = 0;
	boolean choiceYes;

	byte mode = 0;
	static int forcedHit = 0;
	public static final byte[] limitValues = { 27, 42, 42, 42, 42 };
	public static final byte[] effectSteps = { 3, 3, 2, 4, 5 };
	public static final byte[] costValues = { 4, 4, 5, 4, 3 };
	public static final byte[] powerValues = { 5, 3, 2, 5, 5 };
	public static final byte[] rateLevels = { 4, 3, 4, 3, 3 };

	public void paint(Graphics g) {
		try {
			// Per-screen state is reset once, on the first paint after screenId changes. The
			// screens listed here start with the second menu item selected.
			if (screenId != initialState) {
				initialState = screenId;
				menuSelection = 0;
				if (screenId == 14 || screenId == 6 || screenId == 36 || screenId == 25)
					menuSelection = 1;
				cursor = 0;
				phase = 0;
				effectId = 0;
				updateSoftKeys();
			}
			// Screens below 30 are menus. Screens 30 and above paint the map with the in-game
			// overlays.
			if (screenId < 30) {
				if (screenId > -3) {
					clearScreen(g, 3);
				} else {
					if (screenId == -8) {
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
				switch (screenId) {
				case -7:
					drawWrappedText(g, getString(128), screenWidth - 20, (screenWidth - 20) / 14,
							(screenHeight >> 1) - 50, Graphics.HCENTER);
					drawMenuItems(g, 136, 137, screenHeight >> 1);
					break;

				case -6:
					g.setColor(0);
					g.fillRect(0, 0, getWidth(), getHeight());
					g.drawImage(backBuffer, (getWidth()) / 2, (getHeight()) / 2, Graphics.HCENTER | Graphics.VCENTER);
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
					drawWrappedText(g, getString(11), screenWidth - 20, 7, 10, Graphics.HCENTER);
					break;
				case -3:
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(backBuffer, (getWidth()) >> 1, ((getHeight() - 15) >> 1), Graphics.HCENTER
							| Graphics.VCENTER);
					g.drawImage(brandImage, 1, 11, Graphics.TOP | Graphics.LEFT);
					drawWrappedText(g, "TM & (c) Example Studio.", screenWidth - 22, 2, screenHeight - 30, 0);
					// Blink idiom used throughout: the text shows only on paints where
					// timeMillis()/2 is even.
					if ((timeMillis() / 2) % 2 == 0)
						drawText(g, getString(129), screenWidth >> 1, screenHeight - 60, Graphics.TOP | Graphics.HCENTER,
								0xBBBBBB, 0);
					break;

				case 0:
					drawMenuItems(g, 0, 5, (screenHeight >> 1) - 10);
					break;

				case 2:
					if ((timeMillis() / 2) % 2 == 0) {
						// The arrows indicate that the list scrolls between cursor 0 and 80.
						if (cursor > 0)
							map.drawSprite(g, (screenWidth >> 1) - 12, screenHeight - 14 + 6, 4, 12, 100);
						if (cursor < 80)
							map.drawSprite(g, (screenWidth >> 1) - 4, screenHeight - 14 + 6, 4, 13, 100);
					}
					StringBuffer tmp = new StringBuffer(0);
					for (int i = 46; i <= 58; i++) {
						if (i < 58) {
							tmp.setLength(0);
							tmp.append(getKeyName(i - 46) + getString(i));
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
								String str = getString(i);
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
					drawText(g, getString(1), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
					break;

				case 3:
					// cursor selects table 0 or 1 here. Table 1 appends the unit text 132 to every
					// score.
					drawText(g, getString(cursor + 33), screenWidth >> 1, 19, Graphics.TOP | Graphics.HCENTER,
							0x666666, 1);
					for (int r2 = 0; r2 < highNames[0].length; r2++) {
						int j = 28 + r2 * (images[2].getHeight() + 2);
						drawText(g, highNames[cursor][r2], 35, j + 10, Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
						drawText(g, "" + scores[cursor][r2] + (cursor == 1 ? " " + getString(132) : ""), 75, j + 10,
								Graphics.TOP | Graphics.LEFT, 0x666666, 1);
						int q = images[2].getWidth() / 6;
						g.setClip(8, j + 8, q - 1, images[2].getHeight());
						// images[2] is a strip of six equal cells. Clipping to one cell and
						// shifting left by slot * cell width picks the icon. With width 180, slot
						// 2 draws at 8 - 60.
						g.drawImage(images[2], 8 - highSlots[cursor][r2] * q, j + 8, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, screenWidth, screenHeight);
					}
					if ((timeMillis() / 2) % 2 == 0) {
						if (cursor == 1)
							drawText(g, "<", (screenWidth >> 1) - 35, 19, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
						else if (cursor == 0)
							drawText(g, ">", (screenWidth >> 1) + 45, 19, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
					}
					drawText(g, getString(2), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
					break;

				case 4: {
					drawMenuItems(g, 17, 19, (screenHeight - 20) >> 1);
					g.setColor(menuSelection != 3 ? 0xffcc00 : 0xffffff);
					int w = 50;
					drawText(g, getString(3), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
					break;
				}

				case 5:
					drawMenuItems(g, 6, 7, screenHeight >> 1);
					break;

				case 6:
				case 14:
					drawText(g, getString(14), screenWidth >> 1, (screenHeight >> 2) + 14,
							Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
					drawMenuItems(g, 136, 137, screenHeight - screenHeight / 3 - 10);
					break;

				case 7:
					drawText(g, getString(8), (screenWidth >> 1), 0, Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
					drawWrappedText(g, getString(12), screenWidth - 20, 6, 24, 0);
					break;

				case 8:
					int imgWidth = images[2].getWidth() / 6 - 2;
					int offset = 6;
					int xOffset = (screenWidth >> 1) - (imgWidth >> 1) - 10;
					g.setClip(xOffset + 10, 16, imgWidth + 2, imgWidth + 4);
					g.drawImage(images[2], xOffset + 10 - 0 * (images[2].getWidth() / 6), 16,
							Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, screenWidth, screenHeight);

					drawText(g, getString(40), screenWidth >> 1, 32, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
					drawWrappedText(g, getString(75 + menuSelection), screenWidth - 20, 6, 46, 0);
					drawText(g, getString(91), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
					break;

				case 12:
					drawMenuItems(g, positions[0] < 0 ? 33 : 32, 36, screenHeight >> 1);
					if (effectId > 0) {
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						drawWrappedText(g, getString(frameCounter), screenWidth - 24, (screenWidth - 42) / 14,
								(screenHeight >> 1) - 28, Graphics.HCENTER);
						effectId--;
					}
					break;

				case 13:
					// cursor cycles 0..5 on every paint of this screen. animPhase steps 0, 1, 2
					// once every 10 paints.
					cursor = (cursor + 1) % 6;
					if ((frameCounter2++) % 10 == 0)
						animPhase = animPhase < 2 ? ++animPhase : 0;
					int xOffset2 = 0, offset2 = 5;
					// draw characters
					xOffset = offset2;
					int imgWidth2 = images[2].getWidth() / 6 - 2;
					offset = 6;
					for (int i = 0; i < 5; i++) {

						// Entries up to level show their own cell. Locked entries show cell 5
						// instead, with no highlight.
						if (i <= level) {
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
						if (i > level) {
							g.setClip(xOffset, 39 + (imgWidth2 + offset2) * i, imgWidth2 + 1, imgWidth2 + 4);
							g.drawImage(images[2], xOffset - 5 * (images[2].getWidth() / 6), 39 + (imgWidth2 + offset2)
									* i, Graphics.TOP | Graphics.LEFT);
						}
					}
					drawText(g, getString(40 + menuSelection), screenWidth >> 1, 27, Graphics.TOP | Graphics.HCENTER,
							0x666666, 1);
					// draw data bar
					g.setColor(0xffff00);
					// Each stat is out of 5 and is drawn as a fraction of a quarter of the width.
					// With width 176, a value of 3 gives 3 * 44 / 5 = 26 px.
					g.fillRect((screenWidth - 20) >> 1, 59, (effectSteps[menuSelection] * (screenWidth >> 2)) / 5, 3);
					g.fillRect((screenWidth - 20) >> 1, 77, (costValues[menuSelection] * (screenWidth >> 2)) / 5, 3);
					g.fillRect((screenWidth - 20) >> 1, 96, (powerValues[menuSelection] * (screenWidth >> 2)) / 5, 3);
					g.fillRect((screenWidth - 20) >> 1, 115, (rateLevels[menuSelection] * (screenWidth >> 2)) / 5, 3);
					for (int i = 0; i < 4; i++) {
						byte l = effectSteps[menuSelection];
						if (i == 1)
							l = costValues[menuSelection];
						if (i == 2)
							l = powerValues[menuSelection];
						if (i == 3)
							l = rateLevels[menuSelection];
						drawText(g, getString(80 + i), (screenWidth - 20) >> 1, 45 + i * 19,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
						if (l != 5)
							g.setColor(0x660000);
					}
					// show the first selected character
					int w = images[2].getWidth() / 6;
					// The first pick is shown only in gameMode 3 and above, once channelIds[0] is
					// no longer -1.
					if (channelIds[0] != -1 && gameMode >= 3) {
						g.setClip(30, 60, w - 1, 40);
						g.drawImage(images[2], 30 - (channelIds[0]) * w, 60, Graphics.TOP | Graphics.LEFT);
					}
					if (gameMode >= 3) {
						if (phase < 2)
							drawText(g, getString(59 + phase), screenWidth >> 1, 4, Graphics.TOP | Graphics.HCENTER,
									0xBBBBBB, 1);
					} else
						drawText(g, getString(59), screenWidth >> 1, 4, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
					if ((timeMillis() / 2) % 2 == 0) {
					}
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
					int offset3 = 6;
					if ((frameCounter2++) % 10 == 0)
						animPhase = animPhase < 2 ? ++animPhase : 0;
					for (int i = 0; i < 5; i++) {

						if (i == channelIds[1]) {
							g.setClip(xOffset3 + 10, 16, imgWidth3 + 2, imgWidth3 + 4);
							g.drawImage(images[2], xOffset3 + 10 - i * (images[2].getWidth() / 6), 16, Graphics.TOP
									| Graphics.LEFT);
						}
					}
					drawText(g, getString(92), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
					drawText(g, getString(40 + channelIds[1]), screenWidth >> 1, 36, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
					drawWrappedText(g, getString(75 + channelIds[1]), screenWidth - 30, 6, 54, 0);
					break;

				case 19:
					int len = 11;
					int r2 = 14;
					// The selection is held at 3 or more while this screen shows.
					if (menuSelection < 3)
						menuSelection = 3;
					if (menuSelection < 10) {
						if ((timeMillis() / 2) % 2 == 0 && cursor < 11)
							map.drawSprite(g, (screenWidth >> 1) - 6, screenHeight - 14 + 4, 4, 13, 100);
						for (int i = 46; i <= 57; i++) {
							// Rows scroll half a row (7 px) per cursor step. Entries beyond cursor
							// show "?" in place of the key name.
							if (28 + (i - 46) * r2 - cursor * r2 / 2 >= r2
									&& 28 + (i - 46) * r2 - cursor * r2 / 2 <= screenHeight - r2) {
								if ((timeMillis() / 2) % 2 == 0 && cursor == i - 46 || cursor != i - 46)
									drawText(g, i - 46 > cursor ? "?" : getKeyName(i - 46), screenWidth >> 3, r2 + 0 + (i - 46)
											* r2 - cursor * r2 / 2, Graphics.TOP | Graphics.LEFT, cursor == i - 46 ? 0xBBBBBB
											: 0x666666, 1);
								drawText(g, getString(i), (screenWidth >> 2) + 5, r2 + 0 + (i - 46) * r2 - cursor * r2
										/ 2, Graphics.TOP | Graphics.LEFT, 0x666666, 1);
							}
						}
						if (effectId > 0) {
							effectId--;
							g.setColor(0);
							g.fillRect(0, screenHeight >> 1, screenWidth, r2 - 1);
							drawText(g, getString(frameCounter), screenWidth >> 1, screenHeight >> 1,
									Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
						}
						// The left soft-key label changes once the last entry, 11, is reached.
						if (cursor == 11)
							leftLabel = "save";
					}
					break;

				case 20:
					drawWrappedText(g, getString(127), screenWidth - 40, (screenWidth - 10) / 14, (screenHeight >> 1)
							- 45, Graphics.HCENTER);
					drawMenuItems(g, 136, 137, screenHeight - 42 - 10);
					break;

				case 21:
					drawWrappedText(g, getString(13), screenWidth - 24, (screenWidth - 42) / 14 - 1 + 3, 28, 0);
					drawText(g, getString(6), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
					break;

				case 22:
					drawWrappedText(g, getString(9), screenWidth - 14, (screenWidth - 42) / 14 - 1 + 1, 28, Graphics.HCENTER);
					drawText(g, getString(7), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
					break;

				case 23:
					drawMenuItems(g, 20, 21, screenHeight >> 1);
					break;

				case 24:
					// The string index is offset by gameMode - 4, so this screen expects gameMode
					// 4 or more. gameMode 4 maps to strings 37 and 116.
					drawText(g, getString(37 + gameMode - 4), screenWidth >> 1, screenHeight >> 7,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
					drawWrappedText(g, getString(116 + gameMode - 4), screenWidth - 24, (screenWidth - 42) / 14, 28,
							Graphics.HCENTER);
					if (gameMode == 6) {
						g.setColor(0xffffff);
						g.drawRect((screenWidth >> 1) - 15, (screenHeight >> 1) + 20, 30, 25);
						drawText(g, "" + frameDelay, (screenWidth >> 1), (screenHeight >> 1) + 25,
								Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
						if ((timeMillis() / 2) % 2 == 0) {
							// The arrows reflect the frameDelay range of 60..180.
							if (frameDelay > 60)
								map.drawSprite(g, (screenWidth >> 1) - 2, (screenHeight >> 1) + 48, 4, 13, 100);
							if (frameDelay < 180)
								map.drawSprite(g, (screenWidth >> 1) - 2, (screenHeight >> 1) + 13, 4, 12, 100);
						}
						drawText(g, getString(133), (screenWidth >> 1) + 20, (screenHeight >> 1) + 27,
								Graphics.TOP | Graphics.LEFT, 0x666666, 1);
					}
					break;

				case 25:
					drawWrappedText(g, getString(119), screenWidth - 24, (screenWidth - 42) / 14, (screenHeight >> 1)
							- 42, Graphics.HCENTER);
					drawMenuItems(g, 136, 137, (screenHeight >> 1) + 28);
					break;

				case 26:
					if (gameMode == 0) {
						for (int i = 0; i <= 3; i++) {
							String disp = getString(122 + i) + " ";
							switch (i) {
							case 0:
								// Points per item: crowns 1000, coins 10, bonus 10, keys 500.
								disp += crownCount * 1000;
								break;
							case 1:
								disp += coinCount * 10;
								break;
							case 2:
								disp += bonusTotal * 10;
								break;
							case 3:
								disp += keyCount * 500;
								break;
							}
							// Each line is split at ':', and the value part starts at the
							// half-width column. Each of strings 122..125 must contain ':'.
							int t = disp.indexOf(':');
							if (i == 3) {
								// The key line is broken after its first 9 characters. Its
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
										+ (i == 3 && keyCount * 500 == 0 ? 32 : 20), 28 + i * 14,
										Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
						}
						drawText(g, getString(130), (screenWidth >> 1) - 20, screenHeight - 28 - 15,
								Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 0);
						drawText(g, totalScore + "", (screenWidth >> 1) + 15, screenHeight - 28 - 15,
								Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
					}
					if (gameMode == 2)
						drawText(g, totalScore + "  " + getString(132), screenWidth >> 1, screenHeight >> 1,
								Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
					break;
				}
			} else {
				try {
					// Screens 31 and 35 scroll the map up by frameCounter2. The translate must be
					// undone before the HUD, or every overlay would be shifted too.
					if (screenId == 31 || screenId == 35)
						g.translate(0, -1 * frameCounter2);
					map.paint(g, 0, 0);
					if (screenId == 31 || screenId == 35)
						g.translate(0, frameCounter2);
					if (screenId == 30 && gameMode == 1) {
						drawWrappedText(g, getString(61 + comboStage), screenWidth - 20, 4, 3, 0);
					}
					if (screenId != 31 && screenId != 35 && gameMode != 1) {
						if ((gameMode == 0 || gameMode == 5)) {
							for (int i = 0; i < lifeCounts[0]; i++)
								map.drawSprite(g, 10 + i * 10, 10, 4, 14, 100);
							for (int i = 0; i < lifeCounts[1]; i++)
								map.drawSprite(g, (screenWidth - 13) - i * 10, 10, 4, 14, 100);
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
						boolean byteSeen = true;
						// The bar is drawn steadily only when the displayed value equals [7] and
						// [7] is at least 30. While it drains, or below 30, it blinks on the even
						// timeMillis() phase.
						if (fighterStats[1][12] != fighterStats[1][7] || fighterStats[1][7] < 30)
							byteSeen = false;
						if ((timeMillis() / 2) % 2 == 0)
							byteSeen = true;
						if (byteSeen)
							g.fillRect(c, 3, (fighterStats[1][12] * (d)) / 100, 2);
						byteSeen = true;
						if (fighterStats[0][12] != fighterStats[0][7] || fighterStats[0][7] < 30)
							byteSeen = false;
						if ((timeMillis() / 2) % 2 == 0)
							byteSeen = true;
						if (byteSeen)
							g
									.fillRect(
											((screenWidth >> 1) - d - 6) + (d - (fighterStats[0][12] * (d)) / 100),
											3, (fighterStats[0][12] * (d)) / 100, 2);
						g.setColor(0xffff00);
						byteSeen = true;
						// The [17] gauge uses half the bar width and blinks only when it is full
						// at exactly 100.
						if (fighterStats[1][17] == 100)
							byteSeen = false;
						if ((timeMillis() / 2) % 2 == 0)
							byteSeen = true;
						if (byteSeen)
							g.fillRect(c, 10, (fighterStats[1][17] * (d >> 1)) / 100, 2);
						byteSeen = true;
						if (fighterStats[0][17] == 100)
							byteSeen = false;
						if ((timeMillis() / 2) % 2 == 0)
							byteSeen = true;
						if (byteSeen)
							g.fillRect(((screenWidth >> 1) - (d >> 1) - 6)
									+ ((d >> 1) - (fighterStats[0][17] * (d >> 1)) / 100), 10,
									(fighterStats[0][17] * (d >> 1)) / 100, 2);
						// The displayed value in fighterStats[n][12] trails the real value in [7].
						// A gap over 3 snaps straight to [7], and a gap of 1 to 3 drains one per
						// paint. Once it trails, the displayed value never goes below 2.
						if (fighterStats[1][12] > fighterStats[1][7]) {
							if ((fighterStats[1][12] - fighterStats[1][7]) > 3) {
								fighterStats[1][12] = fighterStats[1][7];
							} else
								fighterStats[1][12]--;
							if (fighterStats[1][12] < 2)
								fighterStats[1][12] = 2;
						}
						if (fighterStats[0][12] > fighterStats[0][7]) {
							if ((fighterStats[0][12] - fighterStats[0][7]) > 3) {
								fighterStats[0][12] = fighterStats[0][7];
							} else {
								fighterStats[0][12]--;
							}
							if (fighterStats[0][12] < 2)
								fighterStats[0][12] = 2;
						}
						// A marker is shown over fighter n when the opponent's [9] reaches 100 and
						// n's [5] is 1. It is raised by a per-character barOffsets entry, so
						// channelIds[n] must be 0..4.
						for (int n = 0; n < 2; n++)
							if (fighterStats[1 - n][9] >= 100 && fighterStats[n][5] == 1) {
								int e = fighterStats[n][0];
								map.drawSprite(g, e - 9, 155 - 10 - barOffsets[channelIds[n]], 4,
										9 + (timeMillis() / 17) % 2, 0);
							}
						if (gameMode == 0 || gameMode == 5)
							drawText(g, "" + difficulty, screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB,
									1);
						if (gameMode == 2)
							drawText(g, "" + (currentLevel + 1), screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER,
									0xBBBBBB, 1);
						if (gameMode != 1 && phase2 != 2) {
							// While paused (screen 32 or 36, or mode2 == 2), the time since
							// frameTime is added to the start, so the paused span is not counted.
							long f = startTime;
							if (screenId == 32 || screenId == 36 || mode2 == 2)
								f += System.currentTimeMillis() - frameTime;
							// One displayed unit equals 2000 ms. With roundTimeout 60000, the
							// display starts at 60 and shows 50 after 20 s.
							int g2 = ((int) (System.currentTimeMillis() - f) / 2000);
							int h = roundTimeout / 1000 - g2;
							// Below 11, a red box blinks behind the number. In gameMode 4 the box
							// still shows even though the number is hidden.
							if (h < 11 && (timeMillis() / 2) % 2 == 0) {
								byte d2 = (byte) stringWidth("" + h, 0);
								g.setColor(0xff0000);
								g.fillRect((screenWidth >> 1) - (d2 >> 1), 14, d2, 12);
							}
							if (gameMode != 4)
								drawText(g, "" + h, screenWidth >> 1, 14, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 0);
						}
						if (effectId > 0) {
							effectId--;
							// While effectId counts down, the message shows on every second paint
							// only, so it flickers.
							if ((effectId & 1) == 0) {
								playBackgroundMusic(channelIds[0]);
								// Message 114 is prefixed with the delay value.
								if (frameCounter == 114)
									drawWrappedText(g, delay + getString(frameCounter), screenWidth - 20, 7, 42, 2);
								else
									drawWrappedText(g, getString(frameCounter), screenWidth - 30, 7, 28, mode2 == 2 ? Graphics.HCENTER : 2);
							}
						}
					}
					if (screenId == 31 || screenId == 35) {
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0);
						g.fillRect(0, screenHeight - (30), screenWidth, 72);
						if (phase2 == 2) {
							if (choiceYes)
								drawText(g, getString(107), screenWidth >> 1, 14, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
							else
								drawText(g, getString(84), screenWidth >> 1, 14, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
						} else {
							if (lastKey2 == 25 && phase2 != 2 && gameMode == 0)
								drawWrappedText(g, getString(93 + channelIds[0]), screenWidth - 24, (screenWidth - 20) / 14, 4, Graphics.HCENTER);
							// The label slides in from the left as frameCounter3 grows. Strings 23
							// and 25 sit 5 px further right.
							if (lastKey2 == 23 || lastKey2 == 25)
								drawText(g, getString(lastKey2), (-1 * (screenWidth) + frameCounter3) + 41, screenHeight - 28, Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 2);
							else
								drawText(g, getString(lastKey2), (-1 * (screenWidth) + frameCounter3) + 36, screenHeight - 28, Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 2);

						}
					}
					if (screenId == 32) {
						clearScreen(g, 0);
						drawMenuItems(g, 26, 28, (screenHeight + 20) >> 2);
						g.setColor(menuSelection != 3 ? 0xffcc00 : 0xffffff);
					}
					if (screenId == 36) {
						clearScreen(g, 0);
						drawText(g, getString(14), screenWidth >> 1, (screenHeight >> 2) + 14, Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
						drawMenuItems(g, 136, 137, (screenHeight >> 1) + 20);
					}
					if (screenId == 33) {
						if (cursor == 0) {
							clearScreen(g, 0);
							// frameCounter2 is capped at half the width, so the two lines slide in
							// from opposite edges and stop at the centre.
							frameCounter2 = frameCounter2 > screenWidth >> 1 ? screenWidth >> 1 : frameCounter2;
							drawText(g, getString(87), frameCounter2, (screenHeight >> 1)
									- 28, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
							drawText(g, getString(87 + difficulty), screenWidth - frameCounter2, (screenHeight
									>> 1), Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
						} else if (cursor == 2) {
							// The slide is capped at 35 px.
							int r2 = frameCounter3 > 35 ? 35 : frameCounter3;
							drawText(g, getString(40 + channelIds[0]), screenWidth >> 1, 14 + r2 + 8, Graphics.TOP | Graphics.HCENTER,
									0x666666, 2);
							drawText(g, getString(134), screenWidth >> 1, (screenHeight >> 1) - 2, Graphics.TOP | Graphics.HCENTER,
									0xBBBBBB, 1);
							drawText(g, getString(40 + channelIds[1]), screenWidth >> 1, screenHeight
									- (14 + r2), Graphics.TOP | Graphics.HCENTER, 0x666666, 2);
						} else if (cursor == 5 && frameCounter3 > screenWidth - 56 && gameMode != 1) {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
							}
							// Once frameCounter3 passes width - 56, the text moves 4 px per step,
							// with each paint held 100 ms.
							drawText(g, getString(30), (frameCounter3 - (screenWidth - 56)) << 2, (screenHeight >> 1) - 28, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
						}
						g.setClip(0, 0, screenWidth, screenHeight);
					}
					if (screenId == 34) {
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, 45);
						g.fillRect(0, screenHeight - 45, screenWidth, 45);
						drawText(g, getString(31), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
					}
					if (screenId == 37) {
						if (lastKey2 == 23 && gameMode == 0) {
							map.reset();
							animFrame2++;
							int y = 1;
							int z = getAnimFrame(channelIds[0], y, animFrame2 / 4);
							int dodx = getAnimOffsetX(channelIds[0], y, animFrame2 / 4, true);
							int xNudge = 0, yNudge = 0;
							if ((channelIds[0] == 0 && y == 15 && z == 39) || (y == 9 && z == 59))
								xNudge = 4;
							if (channelIds[0] == 2 && (z == 31 || z == 32))
								yNudge = 15;
							if (channelIds[0] == 1 && z == 37)
								yNudge = 38;
							map.queueRequest((screenWidth >> 3) + dodx + map.offsetX + 5, (screenHeight >> 1)
									+ yNudge + map.offsetY + 5, z, 0, xNudge);
							map.paint(g, 0, 0);
							// Each animation frame is held for 4 paints, and the counter wraps
							// after length * 4 paints.
							if (animFrame2 >= animFrames[channelIds[0]][y].length * 1 * 4)
								animFrame2 = 0;
						}
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						if (lastKey2 == 25 && gameMode == 0)
							drawWrappedText(g, getString(109 + channelIds[0]), screenWidth - 24, 7, 28, 1);
						else {
							if (gameMode == 0 || gameMode == 2)
								frameCounter = 126;
							drawText(g, getString(frameCounter), screenWidth >> 1, (screenHeight >> 1) - 14, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
						}
					} else if (screenId == 38) {
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						drawText(g, getString(135), screenWidth >> 1, (screenHeight >> 2) + 14, Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
						drawMenuItems(g, 136, 137, (screenHeight >> 1) + 20);
					}
				} catch (Exception e) {
				}
			}

			// Every path except the loading screen ends by drawing both soft-key labels.
			drawText(g, leftLabel, 0, screenHeight - 14, Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
			drawText(g, hint, screenWidth, screenHeight - 14, Graphics.TOP | Graphics.RIGHT, 0xBBBBBB, 1);

			g.setColor(255, 255, 255);
			// muted acts as a one-shot trigger. It produces a single full-white frame held 200 ms,
			// then clears itself and sets flashTimer.
			if (muted) {
				flashTimer = 10;
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				muted = false;
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			}
			// forcedHit counts down once per paint and stops at 0.
			if (forcedHit > 0)
				forcedHit--;
		} catch (Exception e) {
		}
	}
}
