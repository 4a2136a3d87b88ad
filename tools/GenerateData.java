import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the placeholder data files the game loads into src/main/resources, in the formats read by
 * GameCanvas (loadText, gameLoop, loadSprites, readSpriteLayer, readMapHeader, createPlayer).
 * Every image is one flat colour, padded with a tEXt chunk to the byte length its loader reads.
 * Run from the project root: java tools/GenerateData.java
 */
public class GenerateData {
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        write("english", textTable(new File("tools/english.txt")));
        // fonts (13 glyph cells of 8 x 13 a row), portraits, effects, tileset, title background, logo
        write("INTF", concat(png(104, 104, 0xeeeeee, 669), png(104, 104, 0x999999, 829), png(120, 20, 0x3366cc, 1703),
                png(32, 16, 0xffee00, 878), png(256, 8, 0x6b4a2b, 2758), png(128, 104, 0x223355, 1082),
                png(126, 30, 0xcc2222, 162)));
        write("ig", png(96, 64, 0x2255aa, 0));
        int[][] lengths = {{4541, 2382}, {4418, 3551}, {3828, 1635}, {4409, 3594}, {4027, 3374}};
        int[] colours = {0xd03030, 0x3050d0, 0x30a040, 0xe08020, 0x9040c0};
        for (int id = 0; id < 5; id++) {
            write("" + id, concat(png(64, 32, colours[id], lengths[id][0]), png(44, 18, (colours[id] >> 1) & 0x7f7f7f, lengths[id][1])));
            write("spr" + id, sprites(id));
        }
        write("effect_spr", effects());
        write("map", map());
        byte[] midi = silentMidi();
        write("title.mid", midi);
        for (int i = 0; i < 5; i++) {
            write("bg" + i + ".mid", midi);
        }
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** The text table: 2-byte size + 1, one spare byte, a 2-byte offset per entry, then each entry as length and ASCII bytes. */
    static byte[] textTable(File source) throws IOException {
        String[] texts = new String[138];
        for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            int tab = line.indexOf('\t');
            texts[Integer.parseInt(line.substring(0, tab).trim())] = line.substring(tab + 1);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream entries = new DataOutputStream(body);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream offsets = new DataOutputStream(table);
        for (String text : texts) {
            byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.US_ASCII);
            // offsets count from the start of the file, after the 3 header bytes and the table
            offsets.writeShort(3 + texts.length * 2 + entries.size());
            entries.writeShort(bytes.length);
            entries.write(bytes);
        }
        byte[] buffer = concat(table.toByteArray(), body.toByteArray());
        return concat(new byte[] {(byte) ((buffer.length + 1) >> 8), (byte) (buffer.length + 1), 0}, buffer);
    }

    /** A one-colour PNG of exactly size bytes (size 0: no padding). */
    static byte[] png(int width, int height, int rgb, int size) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            raw.write(new byte[(width + 7) / 8], 0, (width + 7) / 8);
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] packed = new byte[raw.size() + 64];
        packed = java.util.Arrays.copyOf(packed, deflater.deflate(packed));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(out, "IHDR", concat(int4(width), int4(height), new byte[] {1, 3, 0, 0, 0}));
        chunk(out, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        chunk(out, "IDAT", packed);
        if (size > 0) {
            int pad = size - out.size() - 12 - 12;
            if (pad < 8) {
                throw new IOException("image too large for " + size + " bytes");
            }
            byte[] text = new byte[pad];
            java.util.Arrays.fill(text, (byte) ' ');
            System.arraycopy("Comment\0".getBytes(StandardCharsets.US_ASCII), 0, text, 0, 8);
            chunk(out, "tEXt", text);
        }
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static byte[] int4(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeAndData = concat(type.getBytes(StandardCharsets.US_ASCII), data);
        CRC32 crc = new CRC32();
        crc.update(typeAndData);
        out.write(int4(data.length));
        out.write(typeAndData);
        out.write(int4((int) crc.getValue()));
    }

    // limb length, height and forward lunge of the contact frames of attacks 8..15 and the air
    // attack 16; the reach half the frame's span plus the lunge gives (35 to 47 px) decides which
    // attack the enemy picks at a distance
    static final int[] LIMB = {26, 28, 30, 32, 32, 30, 28, 26, 26};
    static final int[] LIMB_Y = {-28, -8, -48, -54, -44, -32, -38, -40, -30};
    static final int[] LUNGE = {14, 14, 18, 15, 13, 12, 11, 10, 4};

    /**
     * Frames, then the four layers readSpriteLayer reads: effect groups, animation rows, x-offset
     * rows and effect sequences. Pieces are rectangles of the first sheet (body) and the second
     * (limbs, source x with bit 7 set); x offsets are centred on offsetX[id], feet on the shadow line.
     */
    static byte[] sprites(int id) throws IOException {
        int c = new int[] {41, 48, 48, 48, 48}[id];
        int g = 52 + new int[] {27, 42, 42, 42, 42}[id];
        int[][] frames = new int[30][];
        frames[0] = stand(c, g, 0, 0);
        frames[1] = stand(c, g, 1, 0);
        frames[2] = stand(c, g, 0, 4);
        frames[3] = stand(c, g, 0, 1);
        frames[4] = stand(c, g, 0, -3);
        frames[5] = crouch(c, g, limb(c + 5, g - 40, 9, 5));
        frames[6] = body(c, g - 12, 0, new int[] {c - 8, g - 38, 16, 12}, limb(c + 5, g - 60, 9, 5));
        frames[7] = body(c, g, 0, new int[] {c - 9, g - 26, 6, 26, c + 3, g - 26, 6, 26}, limb(c + 5, g - 48, 9, 5));
        frames[8] = stand(c, g, 0, 0, limb(c + 7, g - 64, 5, 18));
        frames[9] = stand(c, g, 2, 0, limb(c + 5, g - 62, 5, 18));
        frames[10] = crouch(c, g, limb(c + 5, g - 30, 9, 5));
        frames[11] = crouch(c, g, limb(c + 7, g - 44, 5, 16));
        frames[12] = crouch(c, g, limb(c + 7, g - 30, 6, 5));
        frames[15] = stand(c, g, 0, 0, limb(c - 14, g - 48, 8, 5));
        frames[22] = stand(c, g, 0, 0, limb(c + 3, g - 34, 10, 6));
        for (int k = 0; k < 9; k++) {
            int[] tip = limb(c + 7, g + LIMB_Y[k], LIMB[k], k == 2 || k == 3 ? 5 : 6);
            int[] back = {c - 22, g - 24, 16, 24};
            int index = new int[] {13, 14, 16, 17, 18, 19, 20, 21, 23}[k];
            frames[index] = k < 2 ? crouch(c, g, tip) : body(c, g, 0, k == 8 ? new int[] {c - 8, g - 24, 14, 12} : back, tip);
        }
        frames[24] = stand(c, g, -4, 0, limb(c - 12, g - 50, 9, 5));
        frames[25] = stand(c, g, -6, 0, limb(c - 14, g - 46, 9, 5));
        frames[26] = body(c - 8, g, -8, new int[] {c - 4, g - 26, 14, 26}, limb(c - 24, g - 44, 9, 5));
        frames[27] = new int[] {0, 0, c - 30, g - 10, 44, 10, 0, 0, c + 14, g - 9, 10, 9};
        frames[28] = crouch(c, g, limb(c - 6, g - 16, 5, 14));
        frames[29] = stand(c, g, 0, 0, limb(c - 22, g - 56, 44, 5));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(frames.length);
        for (int[] pieces : frames) {
            out.writeByte(pieces.length / 6);
            for (int v : pieces) {
                out.writeByte(v);
            }
        }
        // effect groups (effect frame, dx, dy): 0..8 a small spark at the limb tip of attack 8 + k, 9..17 a large one
        int[][] groups = new int[18][];
        for (int k = 0; k < 9; k++) {
            groups[k] = new int[] {k % 4, c + 7 + LIMB[k] - 4, g + LIMB_Y[k] - 3};
            groups[9 + k] = new int[] {3, c + 7 + LIMB[k] - 8, g + LIMB_Y[k] - 5};
        }
        layer(out, groups);
        int[][] anims = {{0}, {0, 0, 1, 1}, {3, 2}, {2, 3, 4, 3}, {4, 3, 2, 3}, {5, 6, 7, 7, 6, 5}, {8, 9}, {10, 10},
            {10, 12, 13, 13}, {10, 12, 14, 14}, {0, 15, 16, 16}, {0, 15, 17, 17}, {0, 22, 18, 18}, {0, 22, 19, 19},
            {0, 22, 20, 20}, {0, 22, 21, 21}, {6, 23, 23}, {24, 25, 24}, {24}, {24, 26, 27, 27}, {27, 28, 28, 10},
            {11, 11}, {29, 15, 16, 16, 15, 21, 21}};
        layer(out, anims);
        int[][] offsets = new int[anims.length][];
        for (int a = 0; a < anims.length; a++) {
            offsets[a] = new int[anims[a].length];
            // attacks step in by half the lunge, then the whole lunge on their held contact frame
            for (int f = 1; a >= 8 && a <= 16 && f < anims[a].length; f++) {
                offsets[a][f] = anims[a][f] == anims[a][anims[a].length - 1] ? LUNGE[a - 8] : LUNGE[a - 8] / 2;
            }
        }
        layer(out, offsets);
        int[][] sequences = new int[9][];
        for (int k = 0; k < 9; k++) {
            sequences[k] = new int[] {k, 9 + k, 9 + k, k};
        }
        layer(out, sequences);
        return bytes.toByteArray();
    }

    static int[] limb(int x, int y, int w, int h) {
        return new int[] {128, 0, x, y, w, h};
    }

    /** Head and torso leaning by lean px, with the given legs and limb. */
    static int[] body(int c, int g, int lean, int[] legs, int[] limb) {
        int[] top = {0, 0, c - 5 + lean, g - 62, 10, 10, 0, 0, c - 7 + lean, g - 52, 14, 26};
        int[] pieces = new int[top.length + legs.length / 4 * 6 + limb.length];
        System.arraycopy(top, 0, pieces, 0, top.length);
        for (int i = 0; i < legs.length / 4; i++) {
            System.arraycopy(new int[] {0, 0, legs[4 * i], legs[4 * i + 1], legs[4 * i + 2], legs[4 * i + 3]}, 0, pieces, top.length + 6 * i, 6);
        }
        System.arraycopy(limb, 0, pieces, pieces.length - limb.length, limb.length);
        return pieces;
    }

    static int[] stand(int c, int g, int lean, int stride, int... limb) {
        return body(c, g, lean, new int[] {c - 7 - stride, g - 26, 6, 26, c + 1 + stride, g - 26, 6, 26},
                limb.length > 0 ? limb : limb(c + 5, g - 48, 9, 5));
    }

    static int[] crouch(int c, int g, int[] limb) {
        return body(c, g + 20, 0, new int[] {c - 9, g - 14, 18, 14}, limb);
    }

    static void layer(DataOutputStream out, int[][] rows) throws IOException {
        out.writeByte(rows.length);
        for (int[] row : rows) {
            out.writeByte(row.length);
            for (int v : row) {
                out.writeByte(v);
            }
        }
    }

    /** Frames of the effect image (x, y, width, height): sparks 0..3, stun marker 9 and 10, arrows 12 and 13, round icon 14. */
    static byte[] effects() {
        int[][] frames = {{0, 0, 6, 6}, {0, 0, 8, 8}, {0, 0, 10, 8}, {0, 0, 14, 12}, {0, 0, 6, 6}, {0, 0, 6, 6}, {0, 0, 6, 6},
            {0, 0, 6, 6}, {0, 0, 6, 6}, {0, 0, 8, 6}, {0, 0, 6, 4}, {0, 0, 6, 6}, {0, 0, 7, 5}, {0, 0, 7, 5}, {0, 0, 7, 7}};
        byte[] out = new byte[1 + frames.length * 4];
        out[0] = (byte) frames.length;
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 4; j++) {
                out[1 + 4 * i + j] = (byte) frames[i][j];
            }
        }
        return out;
    }

    /** 64 x 32 tiles of 8 px (512 x 256 px), every tile 0. */
    static byte[] map() {
        byte[] out = new byte[2 + 64 * 32 * 2];
        out[0] = 6;
        out[1] = 5;
        return out;
    }

    /** A format 0 MIDI file whose one track holds only its end. */
    static byte[] silentMidi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};
    }
}
