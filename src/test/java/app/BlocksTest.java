/*
 * Converts one generated gradient picture through windows set to different entries of the mode
 * list and checks per-block colour limits in the output. Each conversion goes through convert(),
 * which builds a Converter from a prepared window, and blocks(), which groups the output pixels
 * into one colour set per rectangular block. The first test checks a colour count per block for
 * many list entries. The others check one brightness per block, a shared colour across four-colour
 * blocks, and that a picture already within the limits comes back unchanged.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class BlocksTest {
    /**
     * 48 by 32 divides evenly by every block size used here (8, 6, 2 and 1), so no block is cut
     * off at the right or bottom edge.
     */
    private static final int W = 48, H = 32;

    private static int[] convert(HAM_convert window, int[] px) {
        return new Converter(window).convert(px, W, H).rgb;
    }

    /** The colours of each block of the given size (in screen pixels). */
    private static Set<Integer>[] blocks(int[] rgb, int bw, int bh) {
        @SuppressWarnings("unchecked")
        Set<Integer>[] out = new Set[((W + bw - 1) / bw) * ((H + bh - 1) / bh)];
        for (int i = 0; i < out.length; i++) {
            out[i] = new HashSet<>();
        }
        for (int i = 0; i < rgb.length; i++) {
            // Block row is the pixel row divided by bh, then column within the row is x / bw; e.g.
            // i = 500 with 8x8 blocks is row 10, x 20, so block 1 * 6 + 2 = 8.
            out[i / W / bh * ((W + bw - 1) / bw) + i % W / bw].add(rgb[i]);
        }
        return out;
    }

    @Test
    public void everyBlockHoldsNoMoreColoursThanItsModeAllows() throws Exception {
        int[] px = Cli.pixels(Cli.picture("p.png", W, H));
        // Each row holds the list index, block width, block height and the most colours a block
        // may hold.
        int[][] modes = {{11, 8, 8, 2}, {12, 8, 1, 2}, {13, 8, 2, 2}, {14, 8, 8, 2}, {15, 8, 1, 2}, {16, 8, 2, 2},
                {17, 8, 8, 4}, {18, 8, 1, 4}, {19, 8, 2, 4}, {24, 8, 8, 2}, {25, 8, 2, 2}, {26, 8, 8, 4}, {27, 8, 2, 4},
                {28, 8, 1, 2}, {33, 8, 1, 2}, {36, 6, 1, 2}, {39, 8, 8, 2}};
        for (int[] mode : modes) {
            int[] rgb = convert(Cli.window(mode[0]), px);
            for (Set<Integer> block : blocks(rgb, mode[1], mode[2])) {
                assertTrue("mode " + mode[0], block.size() <= mode[3]);
            }
            // More than two colours overall keeps a result that collapsed to one or two colours
            // from passing the per-block check.
            assertTrue("mode " + mode[0], Cli.colours(rgb) > 2);
        }
    }

    @Test
    public void zxBlocksKeepOneBrightnessAndBright1OnlyUsesNoBright0() throws Exception {
        int[] px = Cli.pixels(Cli.picture("p.png", W, H));
        for (Set<Integer> block : blocks(convert(Cli.window(11), px), 8, 8)) {
            // Ignoring black, the red, green and blue bytes are ORed into one value, and each
            // block may show at most one distinct such value.
            assertTrue(block.stream().filter(c -> c != 0).map(c -> (c | c >> 8 | c >> 16) & 255).distinct().count() <= 1);
        }
        HAM_convert window = Cli.window(12);
        // Combo boxes are changed on the event thread; afterwards every output pixel must be one
        // of the colours returned by SystemPalettes.zx(true).
        SwingUtilities.invokeAndWait(() -> window.diversityComboBox.setSelectedIndex(2));
        int[] bright = SystemPalettes.zx(true);
        assertTrue(Arrays.stream(convert(window, px)).allMatch(c -> Arrays.stream(bright).anyMatch(b -> b == c)));
    }

    @Test
    public void c64MulticolourSharesOneBackgroundAndAFittingPictureStaysTheSame() throws Exception {
        int[] px = Cli.pixels(Cli.picture("p.png", W, H));
        Set<Integer> common = null;
        for (Set<Integer> block : blocks(convert(Cli.window(17), px), 8, 8)) {
            // Only blocks with exactly four colours count: the first one seeds the set and each
            // later one narrows it with retainAll, so a null or empty set fails the assertion.
            if (block.size() == 4) {
                common = common == null ? new HashSet<>(block) : common;
                common.retainAll(block);
            }
        }
        assertTrue(common != null && !common.isEmpty());
        int[] fitting = new int[W * H];
        for (int i = 0; i < fitting.length; i++) {
            // Block number on the 6-wide grid of 8x8 blocks; pixels with i % 3 == 0 take C64 entry
            // block % 16 and the rest entry (block + 5) % 16, e.g. block 0 uses entries 0 and 5.
            int block = i / W / 8 * 6 + i % W / 8;
            fitting[i] = SystemPalettes.C64[(i % 3 == 0 ? block : block + 5) % 16];
        }
        // The 24 blocks cover every entry of block % 16, which is why the picture holds all 16
        // colours and still needs no change.
        assertArrayEquals(fitting, convert(Cli.window(14), fitting));
        assertEquals(16, Cli.colours(fitting));
    }
}
