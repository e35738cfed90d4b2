package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class PerLineTest {
    private static final int W = 40, H = 24;

    /** Every line a different colour, with a second colour on its right half. */
    private static int[] picture() {
        int[] px = new int[W * H];
        for (int i = 0; i < px.length; i++) {
            int y = i / W;
            // Left half: red y * 10, green 255 - y * 10, blue 128; right half: green y * 7, blue
            // 200; with 24 lines every value stays within 0..255.
            px[i] = i % W < W / 2 ? (y * 10) << 16 | (255 - y * 10) << 8 | 128 : (y * 7) << 8 | 200;
        }
        return px;
    }

    /** Reads a PCHG chunk back into per-line palettes, starting from the first line's palette. */
    private static int[][] readPchg(byte[] chunk, int[] first, boolean small) {
        // The line count is an unsigned short at offset 6 and the change mask starts at offset 20,
        // one bit per line in big-endian 32-bit words.
        ByteBuffer b = ByteBuffer.wrap(chunk);
        b.position(6);
        int lines = b.getShort() & 0xFFFF;
        b.position(20);
        // Ceiling division gives one mask word per 32 lines, e.g. 24 lines need one word.
        int[] mask = new int[(lines + 31) / 32];
        for (int i = 0; i < mask.length; i++) {
            mask[i] = b.getInt();
        }
        int[][] out = new int[lines][];
        out[0] = first.clone();
        for (int y = 1; y < lines; y++) {
            out[y] = out[y - 1].clone();
            if ((mask[y / 32] >>> (31 - y % 32) & 1) == 0) {
                continue;
            }
            // The small form holds two count bytes, changes to registers 0–15 first and then
            // 16–31; the large form holds one short count.
            int count16 = small ? b.get() & 255 : 0, count = small ? count16 + (b.get() & 255) : b.getShort();
            for (int k = 0; k < count; k++) {
                if (small) {
                    // A small change is one short: register in the top four bits, then 4-bit red,
                    // green and blue scaled by 0x11, e.g. 0x3F80 sets register 3 to 0xFF8800.
                    int v = b.getShort() & 0xFFFF, reg = (v >> 12) + (k < count16 ? 0 : 16);
                    out[y][reg] = (v >> 8 & 15) * 0x110000 | (v >> 4 & 15) * 0x1100 | (v & 15) * 0x11;
                } else {
                    // A large change is a register short, one skipped byte, then red, blue and
                    // green bytes in that order.
                    int reg = b.getShort();
                    b.get();
                    int r = b.get() & 255, blue = b.get() & 255, g = b.get() & 255;
                    out[y][reg] = r << 16 | g << 8 | blue;
                }
            }
        }
        return out;
    }

    @Test
    public void dynamicHiresLinesKeepTheirLimitsAndPchgReadsBack() throws Exception {
        HAM_convert window = Cli.window(22);
        SwingUtilities.invokeAndWait(() -> {
            // Total colours index 1 and diversity index 2: every line palette has 8 entries and at
            // most 3 may differ from the line above.
            window.totalColorsComboBox.setSelectedIndex(1);
            window.diversityComboBox.setSelectedIndex(2);
        });
        Converter.Result r = new Converter(window).convert(picture(), W, H);
        assertEquals(H, r.linePalettes.length);
        for (int y = 0; y < H; y++) {
            assertEquals(8, r.linePalettes[y].length);
            int[] line = Arrays.copyOfRange(r.rgb, y * W, y * W + W);
            for (int p : line) {
                assertTrue(Arrays.stream(r.linePalettes[y]).anyMatch(c -> c == p));
            }
            if (y > 0) {
                int changed = 0;
                for (int i = 0; i < 8; i++) {
                    changed += r.linePalettes[y][i] != r.linePalettes[y - 1][i] ? 1 : 0;
                }
                assertTrue(changed <= 3);
            }
        }
        assertTrue(Cli.colours(r.rgb) > 8);
        for (boolean small : new boolean[]{true, false}) {
            // Encoding the line palettes in each form and decoding them must give back the same
            // palettes.
            assertArrayEquals(r.linePalettes, readPchg(Iff.pchg(r.linePalettes, small), r.linePalettes[0], small));
        }
    }

    @Test
    public void dynamicHiresTakesEhbFromTheTotalListAndTheFirstPaletteFromTheEditor() throws Exception {
        HAM_convert window = Cli.window(22);
        // Total colours index 4 yields six planes with the half-bright flag, so each line shows 64
        // colours, its palette plus half-bright copies.
        SwingUtilities.invokeAndWait(() -> window.totalColorsComboBox.setSelectedIndex(4));
        Converter.Result r = new Converter(window).convert(picture(), W, H);
        assertEquals(6, r.planes);
        assertEquals(Iff.CAMG_EHB, r.camg & Iff.CAMG_EHB);
        for (int y = 0; y < H; y++) {
            int[] shown = Quantizer.withHalfBright(r.linePalettes[y]);
            assertEquals(64, shown.length);
            for (int x = 0; x < W; x++) {
                int p = r.rgb[y * W + x];
                assertTrue(Arrays.stream(shown).anyMatch(c -> c == p));
            }
        }
        // The editor palette is changed directly and the window refreshed on the event thread;
        // entry 3 of the first line's palette must then follow it.
        window.editorPalette[3] = 0xFF0000;
        SwingUtilities.invokeAndWait(window::refresh);
        assertEquals(0xFF0000, new Converter(window).convert(picture(), W, H).linePalettes[0][3]);
    }

    @Test
    public void atariLinesUseAtMostFiveAtariColours() throws Exception {
        // Under index 34 every line uses at most five colours, all from SystemPalettes.atari(),
        // while the whole picture uses more than five.
        HAM_convert window = Cli.window(34);
        int[] atari = SystemPalettes.atari();
        Converter.Result r = new Converter(window).convert(picture(), W, H);
        for (int y = 0; y < H; y++) {
            int[] line = Arrays.copyOfRange(r.rgb, y * W, y * W + W);
            assertTrue(Cli.colours(line) <= 5);
            for (int p : line) {
                assertTrue(Arrays.stream(atari).anyMatch(c -> c == p));
            }
        }
        assertTrue(Cli.colours(r.rgb) > 5);
    }
}
