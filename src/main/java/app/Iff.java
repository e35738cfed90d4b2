/*
 * Writes one picture as an IFF ILBM file. The BMHD header, the CMAP palette and the CAMG mode go
 * first, then PCHG when per-line palettes are given, then the bitplane BODY. Every chunk is built
 * in memory, so each length is known before it is written. The FORM chunk wraps them all, and the
 * file is written in one call at the end.
 */
package app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * IFF ILBM writer: BMHD, CMAP, CAMG, an optional PCHG chunk with per-line palette changes, and BODY in
 * interleaved bitplanes, ByteRun1-packed or plain.
 */
final class Iff {
    /**
     * Mode bits written into the CAMG chunk; Ham sets CAMG_HAM on its result.
     */
    static final int CAMG_HAM = 0x800, CAMG_EHB = 0x80, CAMG_HIRES = 0x8000;

    private Iff() {
    }

    /**
     * Writes the picture. indices holds each pixel's bitplane value; linePalettes (or null) the palette of every
     * line, of which the changes from line to line go into PCHG as 12-bit small or 24-bit big changes.
     */
    static void write(File file, int w, int h, int[] indices, int planes, int[] cmap, int camg, boolean rle,
            int[][] linePalettes, boolean smallChanges) throws IOException {
        // The FORM body is collected here first because FORM's length must come before its
        // contents.
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(form);
        out.writeBytes("ILBM");
        ByteArrayOutputStream bmhd = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(bmhd);
        b.writeShort(w);
        b.writeShort(h);
        // Origin x and y, two zero 16-bit values.
        b.writeInt(0);
        b.writeByte(planes);
        b.writeByte(0);
        // Compression 1 is ByteRun1, 0 is none; then a pad byte and transparent colour 0.
        b.writeByte(rle ? 1 : 0);
        b.writeByte(0);
        b.writeShort(0);
        // Pixel aspect 10:11, then the page size, set to the picture's size.
        b.writeByte(10);
        b.writeByte(11);
        b.writeShort(w);
        b.writeShort(h);
        chunk(out, "BMHD", bmhd.toByteArray());
        // Three bytes per entry, red, green, blue; the top byte of each int is dropped.
        byte[] colors = new byte[cmap.length * 3];
        for (int i = 0; i < cmap.length; i++) {
            colors[i * 3] = (byte) (cmap[i] >> 16);
            colors[i * 3 + 1] = (byte) (cmap[i] >> 8);
            colors[i * 3 + 2] = (byte) cmap[i];
        }
        chunk(out, "CMAP", colors);
        chunk(out, "CAMG", new byte[]{(byte) (camg >> 24), (byte) (camg >> 16), (byte) (camg >> 8), (byte) camg});
        if (linePalettes != null) {
            chunk(out, "PCHG", pchg(linePalettes, smallChanges));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each plane row is padded to whole 16-bit words: 320 pixels give 40 bytes, 321 give 42.
        int rowBytes = (w + 15) / 16 * 2;
        // Interleaved layout: for each line, planes 0 up to planes-1 in turn. Bit p of a pixel's
        // value goes to plane p, and the leftmost pixel is the high bit of its byte.
        for (int y = 0; y < h; y++) {
            for (int p = 0; p < planes; p++) {
                byte[] row = new byte[rowBytes];
                for (int x = 0; x < w; x++) {
                    if ((indices[y * w + x] >> p & 1) != 0) {
                        row[x >> 3] |= (byte) (0x80 >> (x & 7));
                    }
                }
                // Rows are packed one at a time, so a run never crosses into the next plane or
                // line.
                byte[] packed = rle ? byteRun1(row) : row;
                body.write(packed, 0, packed.length);
            }
        }
        chunk(out, "BODY", body.toByteArray());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(all);
        chunk(f, "FORM", form.toByteArray());
        Files.write(file.toPath(), all.toByteArray());
    }

    private static void chunk(DataOutputStream out, String id, byte[] data) throws IOException {
        out.writeBytes(id);
        out.writeInt(data.length);
        out.write(data);
        // Odd-length data gets a pad byte, which is not counted in the stored length.
        if ((data.length & 1) != 0) {
            out.writeByte(0);
        }
    }

    /** PCHG: header, a mask of the lines that change, then each such line's register changes. */
    static byte[] pchg(int[][] lines, boolean small) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(data);
        int[] mask = new int[(lines.length + 31) / 32];
        int changedLines = 0, maxChanges = 0, total = 0, minReg = 0xFFFF, maxReg = 0;
        // Each line is compared with the line above. Changes to registers 0-15 and to 16 and up
        // are counted apart because the small form stores the two counts separately.
        for (int y = 1; y < lines.length; y++) {
            int count16 = 0, count32 = 0;
            for (int r = 0; r < lines[y].length; r++) {
                if (lines[y][r] != lines[y - 1][r]) {
                    minReg = Math.min(minReg, r);
                    maxReg = Math.max(maxReg, r);
                    if (r < 16) {
                        count16++;
                    } else {
                        count32++;
                    }
                }
            }
            int count = count16 + count32;
            // An unchanged line gets no mask bit and no data.
            if (count == 0) {
                continue;
            }
            mask[y / 32] |= 1 << (31 - y % 32);
            changedLines++;
            total += count;
            maxChanges = Math.max(maxChanges, count);
            if (small) {
                d.writeByte(count16);
                d.writeByte(count32);
            } else {
                d.writeShort(count);
            }
            for (int r = 0; r < lines[y].length; r++) {
                int c = lines[y][r];
                if (c != lines[y - 1][r]) {
                    if (small) {
                        // Register low 4 bits, then the top 4 bits of red, green and blue;
                        // register 3 set to 0xFF8000 gives 0x3F80. Changes are written in register
                        // order, so those below 16 come first, matching count16.
                        d.writeShort((r & 15) << 12 | (c >> 20 & 15) << 8 | (c >> 12 & 15) << 4 | c >> 4 & 15);
                    } else {
                        // Register as 16 bits, a zero byte, then red, blue and green in that
                        // order.
                        d.writeShort(r);
                        d.writeByte(0);
                        d.writeByte(c >> 16);
                        d.writeByte(c);
                        d.writeByte(c >> 8);
                    }
                }
            }
        }
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(chunk);
        h.writeShort(0);
        h.writeShort(small ? 1 : 2);
        h.writeShort(0);
        h.writeShort(lines.length);
        h.writeShort(changedLines);
        h.writeShort(changedLines == 0 ? 0 : minReg);
        h.writeShort(maxReg);
        h.writeShort(maxChanges);
        h.writeInt(total);
        for (int m : mask) {
            h.writeInt(m);
        }
        h.write(data.toByteArray());
        return chunk.toByteArray();
    }

    /** ByteRun1 (PackBits): runs of 3 or more equal bytes are packed, the rest copied literally. */
    static byte[] byteRun1(byte[] row) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < row.length) {
            int run = 1;
            // A run stops at 128 bytes, the most one control byte can repeat.
            while (i + run < row.length && run < 128 && row[i + run] == row[i]) {
                run++;
            }
            if (run >= 3) {
                // Repeat control -(n-1): five equal bytes give -4 and then the byte.
                out.write(-(run - 1));
                out.write(row[i]);
                i += run;
                continue;
            }
            int start = i;
            // A literal stretch stops before three equal bytes so that the next pass packs them as
            // a run; its control is its length minus 1.
            while (i < row.length && i - start < 128
                    && !(i + 2 < row.length && row[i] == row[i + 1] && row[i] == row[i + 2])) {
                i++;
            }
            out.write(i - start - 1);
            out.write(row, start, i - start);
        }
        return out.toByteArray();
    }
}
