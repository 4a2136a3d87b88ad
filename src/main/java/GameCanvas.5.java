import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public int frame = 0;
    public static int guardTimer = 0;
    public static Image[] images;
    public static int lastKey2 = -1;
    public static byte[] channelIds = new byte[2];
    ScrollingMap tileMap;
    private int frameCounter2 = 0;
    public static byte screenId = -6;
    public static byte gameMode;
    public static int screenWidth;
    public static int screenHeight;
    private int menuSelection = 0;
    private static int frameCount = 0;
    public static int[][] fighterStats = new int[2][18];
    private int animFrame2 = 0;
    private int blink = 0;
    public static final int[] barOffsets = {60, 63, 58, 73, 63};
    public int baseY;
    int cameraX = 0;
    public static int cursor = 0;
    public int cursor2 = 0;
    public int blockUntil = 0;
    boolean dirty2 = false;
    /**
     * Each row holds type, x, y, group, a 0..4 index into offsetX and limitValues, and a mirror
     * flag.
     */
    static short[][] commands = new short[100][6];
    static byte commandIndex = 0;
    static byte phase2 = 1;
    byte dir = 0;
    byte cameraShift = 0;
    boolean active = true;
    byte mode = 0;
    byte lastCommandIndex = -1;
    public static final byte[] offsetX = {41, 48, 48, 48, 48};
    public static final byte[] limitValues = {27, 42, 42, 42, 42};
    public static final byte[] costValues = {4, 4, 5, 4, 3};
    public static final int[][] moveTable = {{9, 15}, {15, 8}, {15, 12, 9, 15}, {15, 12, 9, 15}, {15, 12, 9, 15}, {12, 9, 8}, {12, 9, 8}, {12, 9, 8}, {15, 12, 15}};

    // Walks the circular command queue, queueing requests and sprites until a command below type 1 is reached.
    private void runCommands() {
        try {
            this.frameCounter2 = 21;
            this.tileMap.reset();
            // Phase 3 marks a call that starts where the previous one did; phase 2 marks one that
            // moved on.
            phase2 = commandIndex == this.lastCommandIndex ? (byte) 3 : (byte) 2;
            this.lastCommandIndex = commandIndex;
            while (true) {
                // Type 1 queues a request, type 2 and up draws a sprite group, and anything lower
                // ends this call after one advance and a 150 ms pause.
                if (commands[commandIndex][0] == 1) {
                    this.tileMap.queueRequest(commands[commandIndex][1] + this.cameraShift, commands[commandIndex][2], commands[commandIndex][3], commands[commandIndex][4], commands[commandIndex][5]);
                } else {
                    if (commands[commandIndex][0] < 2) {
                        if (this.dir < commandIndex) {
                            commandIndex = commandIndex < 99 ? ++commandIndex : 0;
                        } else {
                            commandIndex = commandIndex < this.dir - 1 ? ++commandIndex : this.lastCommandIndex;
                        }
                        Thread.sleep(150L);
                        return;
                    }
                    byte halfW = offsetX[commands[commandIndex][4]];
                    byte halfH = limitValues[commands[commandIndex][4]];
                    short group = commands[commandIndex][3];
                    // Side 0 is used only when field 4 equals the first channel id.
                    int side = commands[commandIndex][4] == channelIds[0] ? 0 : 1;
                    // Each group is a flat list of triples: frame, x offset, y offset.
                    int count = tileMap.altFrameData[side][group].length;
                    for (int idx = 0; idx < count; idx += 3) {
                        // Field 5 mirrors the group about the command's x; with halfW 41 and an
                        // offset of 10, a part lands at x - 31 unmirrored and x + 31 mirrored.
                        if (commands[commandIndex][5] == 0) {
                            tileMap.addSprite(commands[commandIndex][1] - halfW + tileMap.altFrameData[side][group][idx + 1] + this.cameraShift, commands[commandIndex][2] + tileMap.altFrameData[side][group][idx + 2] - halfH, tileMap.altFrameData[side][group][idx + 0], 4, 0);
                        } else {
                            tileMap.addSprite(commands[commandIndex][1] + halfW - tileMap.altFrameData[side][group][idx + 1] + this.cameraShift, commands[commandIndex][2] + tileMap.altFrameData[side][group][idx + 2] - halfH, tileMap.altFrameData[side][group][idx + 0], 4, 0);
                        }
                    }
                }
                // Once the index is past dir the queue wraps from 99 to 0, matching the 100 rows
                // of commands.
                if (this.dir < commandIndex) {
                    commandIndex = commandIndex < 99 ? ++commandIndex : 0;
                    continue;
                } else {
                    // When dir is not behind the index, the walk runs to dir - 1 and then returns
                    // to the index this call started from; starting at 5 with dir 8 it visits 5,
                    // 6, 7, 5.
                    commandIndex = commandIndex < this.dir - 1 ? ++commandIndex : this.lastCommandIndex;
                    continue;
                }
            }
        } catch (Exception e) {
        }
    }

    private boolean isWithinRange(int value, int unusedA, int target, int unusedB) {
        // True when value and target differ by less than 35; a gap of exactly 35 is out of range.
        return Math.abs(value - target) < 35;
    }

    private void resetItemStates() {
        for (byte slot = 0; slot < 2; slot = (byte) (slot + 1)) {
            fighterStats[slot][7] = 100;
        }
    }

    private void resetLayout(int reset) {
        // A non-zero reset zeroes all 18 stats of both fighters, then sets stat 7 to 100.
        if (reset != 0) {
            fighterStats = new int[2][18];
        }
        fighterStats[0][1] = this.baseY - barOffsets[0];
        fighterStats[1][1] = this.baseY - barOffsets[0];
        // Fighters start 40 px either side of the map centre; a 512 px map gives 216 and 296.
        fighterStats[0][0] = (this.tileMap.mapPixelWidth >> 1) - 40;
        fighterStats[0][3] = 1;
        fighterStats[1][0] = (this.tileMap.mapPixelWidth >> 1) + 40;
        if (reset != 0) {
            resetItemStates();
        }
        for (byte slot = 0; slot < 2; slot = (byte) (slot + 1)) {
            fighterStats[slot][9] = 0;
            fighterStats[slot][10] = 0;
            fighterStats[slot][8] = 0;
            fighterStats[slot][13] = 1;
            fighterStats[slot][14] = (int) elapsedSeconds();
            fighterStats[slot][15] = 0;
            fighterStats[slot][17] = 0;
        }
        // Puts fighter 0 a quarter screen in from the view's left edge; a 240 px screen gives
        // cameraX 156.
        this.cameraX = fighterStats[0][0] - (screenWidth >> 2);
        this.tileMap.scrollTo(this.cameraX, 20);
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
        int i6 = 8;
        int i7 = 1;
        int wordWidth = 0;
        for (int pos = 0; pos < length; pos++) {
            int charW = charWidth(chars[pos], false, style);
            if (!(chars[pos] == ' ' || chars[pos] == '^')) {
                wordWidth += charW;
            }
            if (pos == length - 1 || chars[pos] == ' ' || chars[pos] == '^') {
                if (lastLine == -1 || lineWidths[lastLine] + wordWidth + charW > maxWidth) {
                    lastLine++;
                } else {
                    lineWidths[lastLine] = lineWidths[lastLine] + 0;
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
        Object o = null;
        StringBuffer buffer2 = new StringBuffer(0);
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
            int color = 6710886;
            if (line < lastLine + 1 && line > -1) {
                buffer2.setLength(0);
                buffer2.insert(0, text.substring(lineStarts[line] + 1, lineStarts[line + 1]));
                if (buffer2.length() > 0) {
                    if (screenId == 22) {
                        style = 1;
                    }
                    if (buffer2.charAt(0) == '~') {
                        buffer2 = buffer2.deleteCharAt(0);
                        color = 12303291;
                        if (screenId == 22) {
                            style = 1;
                        }
                    }
                    if (buffer2.charAt(0) == '`') {
                        buffer2 = buffer2.deleteCharAt(0);
                    }
                    if (screenId == 13) {
                        drawText(graphics, buffer2.toString().trim(), 65, y + ((line - cursor) * 14), 20, color, style);
                    } else {
                        drawText(graphics, buffer2.toString().trim(), screenWidth >> 1, y + ((line - cursor) * (i7 * 14)), 17, color, style);
                    }
                }
            }
        }
        // Frame 13 marks more lines below and frame 12 earlier lines; on screens not listed they
        // blink with timeMillis().
        if (cursor < lastLine - visibleRows) {
            if (screenId == 13) {
                this.tileMap.drawFrame(graphics, screenWidth - 70, screenHeight - 63, 4, 13, 100);
            } else if (screenId == 18 || screenId == 8 || screenId == -9 || screenId == 21 || screenId == 22 || ((screenId == 37 && lastKey2 == 25 && gameMode == 0) || screenId == 7)) {
                this.tileMap.drawFrame(graphics, (screenWidth >> 1) - 6, (screenHeight - 14) + 4, 4, 13, 100);
            } else if (timeMillis() / 2 % 2 == 0) {
                this.tileMap.drawFrame(graphics, (screenWidth >> 1) - 6, screenHeight - 14, 4, 13, 100);
            }
        }
        if (cursor > 0) {
            if (screenId == 13) {
                this.tileMap.drawFrame(graphics, screenWidth - 63, screenHeight - 63, 4, 12, 100);
            } else if (screenId == 18 || screenId == 8 || screenId == -9 || screenId == 21 || screenId == 22 || ((screenId == 37 && lastKey2 == 25 && gameMode == 0) || screenId == 7)) {
                this.tileMap.drawFrame(graphics, (screenWidth >> 1) + 1, (screenHeight - 7) - 4, 4, 12, 100);
            } else if (timeMillis() / 2 % 2 == 0) {
                this.tileMap.drawFrame(graphics, (screenWidth >> 1) - 6, 16, 4, 12, 100);
            }
        }
    }

    private void readMapHeader(DataInputStream stream) throws IOException {
        // Each dimension is one unsigned byte giving a power of two; 6 gives 64 tiles, 512 pixels
        // at 8 pixels per tile. Exponents above 14 do not fit the short fields.
        this.tileMap.tilesPerRow = (short) (1 << stream.readUnsignedByte());
        this.tileMap.colCount = (short) (1 << stream.readUnsignedByte());
        this.tileMap.mapPixelWidth = this.tileMap.tilesPerRow << 3;
        this.tileMap.mapPixelHeight = this.tileMap.colCount << 3;
        // Read after the two size bytes, one big-endian short per tile.
        this.tileMap.tileIndices = readShortArray(stream, this.tileMap.tilesPerRow * this.tileMap.colCount);
        this.baseY = this.tileMap.mapPixelHeight - 93;
        this.tileMap.minScrollX = 0;
        this.tileMap.maxScrollX = this.tileMap.mapPixelWidth - 96;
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
        this.frame = (this.frame + 1) % 16;
        if (last - first > 1) {
            for (int idx = first; idx <= last; idx++) {
                // Rows are centred on top and the selected row sits 1 px lower; with first 0, last
                // 2 and top 100, rows land at 86, 100 and 114.
                int rowY = 14 + (top - 14 - (((last - first) * 14) >> 1)) + ((idx - first) * 14) + (this.menuSelection == idx - first ? 1 : 0);
                String label = getString(idx);
                if (screenId == 32) {
                    drawText(graphics, label, screenWidth >> 1, rowY + 15, 17, this.menuSelection == idx - first ? 12303291 : 6710886, 1);
                } else {
                    drawText(graphics, label, screenWidth >> 1, rowY, 17, this.menuSelection == idx - first ? 12303291 : 6710886, 1);
                }
            }
            return;
        }
        for (int idx = first; idx <= last; idx++) {
            int rowY = 14 + (top - 14 - (((last - first) * 14) >> 1)) + ((idx - first) * 14) + (this.menuSelection == idx - first ? 1 : 0);
            String label = getString(idx);
            // With one or two items the selected row blinks, drawn for 2 calls out of every 4.
            if (this.menuSelection != idx - first || (this.frame / 2) % 2 == 0) {
                drawText(graphics, label, screenWidth >> 1, rowY, 17, this.menuSelection == idx - first ? 12303291 : 6710886, 1);
            }
        }
    }

    void clearScreen(Graphics graphics, int color) {
        // Resets the clip so the fill covers the whole screen whatever clip earlier drawing left.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }
}
