/*
 * Checks HAM conversions by running the program as its own process and by driving Converter
 * directly. The command-line tests compare the written PNG with the written IFF, read the plane
 * count from the IFF header, and compare the mean error of the fastest and slowest quality
 * settings. The direct tests rebuild each HAM5 pixel from its code and the previous pixel, compare
 * Dual against plain conversion, and check the operation order that one palette source choice
 * produces. error() is the shared measure, the mean of Quantizer.rgbDistance over matching pixels.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class HamTest {
    /** Mean RGB distance between a picture and its conversion. */
    private static double error(int[] a, int[] b) {
        // Both arrays must have the same length; an empty array gives 0.0 / 0, which is NaN.
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Quantizer.rgbDistance(a[i], b[i]);
        }
        return sum / a.length;
    }

    @Test
    public void ham6AndHam8IffsDecodeToThePng() throws Exception {
        for (String mode : new String[]{"ham6", "ham8"}) {
            File input = Cli.picture("photo.png", 48, 32);
            // The program writes its results next to the input with ".png" and ".iff" appended to
            // the input's full name.
            String out = Cli.run(input.getPath(), mode);
            assertTrue(out, out.contains("Converted 1 of 1"));
            int[] png = Cli.pixels(new File(input + ".png")), iff = Cli.pixels(new File(input + ".iff"));
            //the reader keeps the low nibble of a modified HAM6 gun; the 12-bit colours are the same
            int mask = mode.equals("ham6") ? 0xF0F0F0 : 0xFFFFFF;
            // The mask 0xF0F0F0 keeps only the top four bits of each channel for HAM6, so 0xA7 and
            // 0xA0 compare equal.
            assertArrayEquals(mode, Arrays.stream(png).map(p -> p & mask).toArray(), Arrays.stream(iff).map(p -> p & mask).toArray());
            assertTrue(Cli.colours(png) > (mode.equals("ham6") ? 16 : 64));
            byte[] bytes = Files.readAllBytes(new File(input + ".iff").toPath());
            // indexOf finds the chunk tag; skipping its four tag bytes and four length bytes lands
            // on the BMHD data, where byte 8 follows width, height, x and y and holds the plane
            // count.
            int bmhd = new String(bytes, "ISO-8859-1").indexOf("BMHD") + 8;
            assertEquals(mode.equals("ham6") ? 6 : 8, bytes[bmhd + 8]);
        }
    }

    @Test
    public void qualityLevelsNeverLoseToTheFastestOne() throws Exception {
        File input = Cli.picture("photo.png", 48, 32);
        int[] original = Cli.pixels(input);
        // Both runs write the same ".png", so each result is read right after its run, before the
        // next one overwrites it.
        Cli.run(input.getPath(), "ham6_q0");
        double fastest = error(original, Cli.pixels(new File(input + ".png")));
        Cli.run(input.getPath(), "ham6_q7", "color_rgb");
        double slowest = error(original, Cli.pixels(new File(input + ".png")));
        assertTrue(fastest + " " + slowest, slowest <= fastest);
    }

    /** The window in HAM5 (list index 30), or HAM6 with Dual, converting one picture through the worker. */
    private static int[][] window(int index, boolean dual, int[] picture, int w, int h) throws Exception {
        // A one-element array lets the event-thread lambda below reach the window.
        HAM_convert[] window = {Cli.window(index)};
        SwingUtilities.invokeAndWait(() -> {
            window[0].dualCheckBox.setSelected(dual);
            window[0].tripleCheckBox.setSelected(false);
            window[0].perceptualColorCheckBox.setSelected(false);
        });
        // convert runs on the calling thread, after the check boxes were set on the event thread.
        Converter converter = new Converter(window[0]);
        Converter.Result r = converter.convert(picture, w, h);
        return new int[][]{r.rgb, r.indices, r.palette};
    }

    @Test
    public void ham5UsesOnlyPaletteAndBlueAndDualIsNoWorse() throws Exception {
        int w = 48, h = 32;
        int[] picture = Cli.pixels(Cli.picture("p.png", w, h));
        int[][] ham5 = window(30, false, picture, w, h);
        for (int i = 0; i < picture.length; i++) {
            int code = ham5[1][i];
            // The bits above the low four select the operation, and HAM5 may only use 0 (palette)
            // or 1.
            assertTrue(code >> 4 == 0 || code >> 4 == 1);
            // A line starts from palette entry 0; any other pixel continues from the pixel shown
            // to its left.
            int previous = i % w == 0 ? ham5[2][0] : ham5[0][i - 1];
            // Operation 1 keeps red and green and sets blue to the low four bits times 17, e.g.
            // code 0x1A gives blue 10 * 17 = 170.
            int expected = code >> 4 == 0 ? ham5[2][code] : previous & 0xFFFF00 | (code & 15) * 17;
            assertEquals(expected, ham5[0][i]);
        }
        // List index 0 is converted without and with Dual; Dual's mean error must not be larger.
        double plain = error(picture, window(0, false, picture, w, h)[0]);
        double dual = error(picture, window(0, true, picture, w, h)[0]);
        assertTrue(plain + " " + dual, dual <= plain);
    }

    @Test
    public void rgbgBgrgPatternDrawsRgbgOnEvenLinesAndBgrgOnOddOnes() throws Exception {
        HAM_convert window = Cli.window(0);
        // Palette source index 5 on an 8 by 2 picture gives 16 codes, one line of eight per
        // expected run.
        SwingUtilities.invokeAndWait(() -> window.paletteSourceComboBox.setSelectedIndex(5));
        int[] codes = new Converter(window).convert(Cli.pixels(Cli.picture("p.png", 8, 2)), 8, 2).indices;
        //operations: 1 blue, 2 red, 3 green
        assertArrayEquals(new int[]{2, 3, 1, 3, 2, 3, 1, 3, 1, 3, 2, 3, 1, 3, 2, 3}, Arrays.stream(codes).map(code -> code >> 4).toArray());
    }
}
