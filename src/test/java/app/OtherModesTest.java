/*
 * Converts small generated pictures through several other entries of the mode list and checks a
 * property of each output. The tests cover switching the mode list after a block mode, bit-depth
 * reduction and a colour limit, writing interlaced fields, groups of four pixels sharing two
 * colour components, and an output three times taller. Each test prepares a window with
 * Cli.window, changes controls on the event thread, and runs Converter on the calling thread.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class OtherModesTest {
    /**
     * Small enough to keep the exhaustive search in yjkGroupsShareOneJAndK fast; 24 is a multiple
     * of 4, so groups of four never cross a line.
     */
    private static final int W = 24, H = 12;

    private static int[] picture() throws Exception {
        return Cli.pixels(Cli.picture("p.png", W, H));
    }

    @Test
    public void aModeChosenAfterABlockModeConvertsAsItself() throws Exception {
        HAM_convert after = Cli.window(11);
        // The same window first set to index 11 and then 20 must convert exactly like a fresh
        // window at 20, so the earlier choice leaves no state that changes the output.
        SwingUtilities.invokeAndWait(() -> after.systemOptionComboBox.setSelectedIndex(20));
        assertArrayEquals(new Converter(Cli.window(20)).convert(picture(), W, H).rgb, new Converter(after).convert(picture(), W, H).rgb);
    }

    @Test
    public void reducerKeepsTheBitDepthAndCustomModeTheColourLimit() throws Exception {
        HAM_convert window = Cli.window(21);
        SwingUtilities.invokeAndWait(() -> {
            // Three bits per channel with dithering on; each channel of every output pixel must
            // then be unchanged by SystemPalettes.level(v, 3).
            window.bitsPerChannelControl.setValue(3);
            window.dithering = true;
            window.ditherComboBox.setSelectedIndex(1);
        });
        int[] reduced = new Converter(window).convert(picture(), W, H).rgb;
        for (int p : reduced) {
            for (int shift = 0; shift <= 16; shift += 8) {
                int v = p >> shift & 255;
                assertEquals(SystemPalettes.level(v, 3), v);
            }
        }
        assertTrue(Cli.colours(reduced) > 8);
        HAM_convert custom = Cli.window(23);
        // With the colour limit set to 5, the output may hold at most five distinct colours.
        SwingUtilities.invokeAndWait(() -> custom.colorLimitSpinner.setValue(5));
        assertTrue(Cli.colours(new Converter(custom).convert(picture(), W, H).rgb) <= 5);
    }

    @Test
    public void interlacedFieldsRebuildTheOriginal() throws Exception {
        // One extra line makes 13 lines, so the even field holds 7 lines and the odd field 6.
        File input = Cli.picture("p.png", W, H + 1);
        int[] px = Cli.pixels(input);
        Converter converter = new Converter(Cli.window(29));
        // write saves the two fields as ".even.png" and ".odd.png" and no plain ".png".
        converter.write(input, converter.convert(px, W, H + 1));
        int[] even = Cli.pixels(new File(input + ".even.png")), odd = Cli.pixels(new File(input + ".odd.png"));
        int[] rebuilt = new int[px.length];
        for (int y = 0; y <= H; y++) {
            System.arraycopy(y % 2 == 0 ? even : odd, y / 2 * W, rebuilt, y * W, W);
        }
        assertArrayEquals(px, rebuilt);
        assertTrue(!new File(input + ".png").exists());
    }

    @Test
    public void yjkGroupsShareOneJAndK() throws Exception {
        for (int mode : new int[]{31, 40}) {
            int[] rgb = new Converter(Cli.window(mode)).convert(picture(), W, H).rgb;
            // For each group of four pixels, search every j and k in -32..31 for which each pixel
            // equals the colour of some y: red y + j, green y + k, blue (5y - 2j - k + 2) / 4,
            // clamped to 0..31.
            for (int g = 0; g < rgb.length; g += 4) {
                boolean found = false;
                for (int j = -32; j < 32 && !found; j++) {
                    for (int k = -32; k < 32 && !found; k++) {
                        boolean all = true;
                        for (int i = g; i < g + 4 && all; i++) {
                            boolean one = false;
                            // Index 40 only accepts even y values, index 31 any y from 0 to 31.
                            for (int y = 0; y < 32 && !one; y += mode == 31 ? 1 : 2) {
                                int r = clamp(y + j), gr = clamp(y + k), b = clamp((5 * y - 2 * j - k + 2) / 4);
                                // Levels 0..31 scale to bytes by * 255 / 31 with integer division,
                                // e.g. y = 10, j = k = 0 gives red and green 10, blue 52 / 4 = 13,
                                // so 0x52526A.
                                one = rgb[i] == ((r * 255 / 31) << 16 | (gr * 255 / 31) << 8 | b * 255 / 31);
                            }
                            all = one;
                        }
                        found = all;
                    }
                }
                assertTrue("group " + g, found);
            }
            assertTrue(Cli.colours(rgb) > 16);
        }
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(31, v));
    }

    @Test
    public void fakemodeTripleHeightIsThreeTimesTallerInPureGuns() throws Exception {
        HAM_convert window = Cli.window(20);
        // With dither index 2 the result is 3H lines of W pixels, and each pixel lights at most
        // one of red, green and blue.
        SwingUtilities.invokeAndWait(() -> window.ditherComboBox.setSelectedIndex(2));
        Converter.Result r = new Converter(window).convert(picture(), W, H);
        assertEquals(3 * H, r.height);
        assertEquals(W, r.width);
        for (int p : r.rgb) {
            int guns = (p >> 16 & 255) == 0 ? 0 : 1;
            guns += (p >> 8 & 255) == 0 ? 0 : 1;
            guns += (p & 255) == 0 ? 0 : 1;
            assertTrue(guns <= 1);
        }
        assertEquals(3 * W * H, r.image.getWidth() * r.image.getHeight());
    }
}
