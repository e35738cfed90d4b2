/*
 * Tests the building blocks of conversion in isolation: colour quantizers, palette diversity,
 * colour distance formulas, dither methods and palette file formats. Most tests make synthetic
 * pictures, either flat runs of known colours from picture() or flat grey, and compare the result
 * with nearest() or minimumGap(). The dither tests pass a Dither.Mapper that picks the shown
 * colour for each position and target, so which colours a block can show is decided by the test.
 * The last test also runs the command line with a missing palette file and with a GIMP palette.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;

public class OptionsTest {
    /**
     * Eight colours far apart from each other, so a good quantizer can match each one closely.
     */
    private static final int[] COLOURS = {0x000000, 0xFFFFFF, 0xC02020, 0x20C020, 0x2020C0, 0xC0C020, 0x808080, 0x20C0C0};
    /**
     * Chooses black or white by luma against 128 and ignores position, so any dither has exactly
     * two outcomes.
     */
    private static final Dither.Mapper BLACK_OR_WHITE = (x, y, t) -> Dither.luma(t) < 128 ? 0 : 0xFFFFFF;

    /** A picture of flat areas, colour i filling weights[i] pixels. */
    private static int[] picture(int[] colours, int[] weights) {
        // Concatenates one run per colour, so the length is the sum of the weights, e.g. 4400
        // pixels for the weights below.
        return java.util.stream.IntStream.range(0, colours.length)
                .flatMap(i -> java.util.stream.IntStream.generate(() -> colours[i]).limit(weights[i])).toArray();
    }

    private static double nearest(int c, int[] palette) {
        // getAsDouble throws if the palette is empty, as min() then has no value.
        return Arrays.stream(palette).mapToDouble(p -> Quantizer.rgbDistance(c, p)).min().getAsDouble();
    }

    @Test
    public void medianCutAndWuFindThePicturesColours() {
        int[] weights = {900, 800, 700, 600, 500, 400, 300, 200};
        int[] px = picture(COLOURS, weights);
        for (boolean wu : new boolean[]{false, true}) {
            // Both quantizer choices must return eight entries, each of the picture's colours
            // within distance 12 of one of them.
            int[] pal = Quantizer.quantize(px, 8, wu);
            assertEquals(8, pal.length);
            for (int c : COLOURS) {
                assertTrue(Integer.toHexString(c) + " wu=" + wu, nearest(c, pal) < 12);
            }
            int[] four = Quantizer.quantize(px, 4, wu);
            // With four entries asked for, repeated entries are allowed but no more than four
            // distinct colours.
            assertTrue(Arrays.stream(four).distinct().count() <= 4);
        }
    }

    @Test
    public void diversityRemovesANearDuplicateThatLevelZeroKeeps() {
        int[] colours = new int[34], weights = new int[34];
        for (int i = 0; i < 32; i++) {
            // 32 near-identical browns, neighbours one step apart per channel (distance about
            // 1.73), plus two clearly different colours weighted 200.
            colours[i] = 0x604020 + i * 0x010101;
            weights[i] = 150;
        }
        colours[32] = 0x20A020;
        colours[33] = 0x2040C0;
        weights[32] = weights[33] = 200;
        int[] px = picture(colours, weights);
        ColorMetric rgb = new ColorMetric(ColorMetric.RGB);
        // The two calls differ only in the diversity level, 0 against 9.
        int[] plain = Quantizer.palette(px, 4, false, 8, 0, rgb, false);
        int[] diverse = Quantizer.palette(px, 4, false, 8, 9, rgb, false);
        // Without diversity, two of the four entries are less than 30 apart.
        assertTrue(Arrays.toString(plain), minimumGap(plain) < 30);
        // At level 9 every pair of entries must be further apart than Quantizer.threshold(9,
        // false), and the green must still have a close entry.
        assertTrue(minimumGap(diverse) > Quantizer.threshold(9, false));
        assertTrue(nearest(0x20A020, diverse) < 12);
    }

    private static double minimumGap(int[] pal) {
        // With fewer than two entries no pair exists and Double.MAX_VALUE is returned.
        double gap = Double.MAX_VALUE;
        for (int i = 0; i < pal.length; i++) {
            for (int j = i + 1; j < pal.length; j++) {
                gap = Math.min(gap, Quantizer.rgbDistance(pal[i], pal[j]));
            }
        }
        return gap;
    }

    @Test
    public void distancesMatchTheirFormulasReferenceValues() {
        // Fixed Lab pairs with expected differences checked to within 1e-4.
        double[] lab1 = {50, 2.6772, -79.7751}, lab2 = {50, 0, -82.7485};
        assertEquals(2.0425, ColorMetric.ciede2000(lab1, lab2), 1e-4);
        assertEquals(1.3950, ColorMetric.cie94(lab1, lab2), 1e-4);
        assertEquals(365.816, new ColorMetric(ColorMetric.ITP).dist(0xFFFFFF, 0), 0.01);
        // CIE76 from white to black is the lightness difference, 100; plain RGB is the diagonal,
        // sqrt(3) * 255 ≈ 441.67.
        assertEquals(100, new ColorMetric(ColorMetric.CIE76).dist(0xFFFFFF, 0), 0.01);
        assertEquals(Math.sqrt(3) * 255, new ColorMetric(ColorMetric.RGB).dist(0xFFFFFF, 0), 1e-9);
    }

    @Test
    public void everyDitherMethodAveragesFlatGreyBetweenTwoColours() {
        int w = 64, h = 64;
        int[] grey = new int[w * h];
        Arrays.fill(grey, 0x808080);
        int[] palette = {0, 0xFFFFFF};
        Dither.Mapper nearest = BLACK_OR_WHITE;
        // The amplitude for a black and white palette is 255.
        double amplitude = Converter.amplitude(palette);
        assertEquals(255, amplitude, 1e-9);
        // Every dither label from the three lists is tested once, duplicates removed.
        String[] labels = Stream.of(Converter.HAM6_DITHERS, Converter.INDEXED_DITHERS, Converter.PER_LINE_DITHERS)
                .flatMap(Arrays::stream).distinct().toArray(String[]::new);
        for (String label : labels) {
            int[] out = Dither.run(grey, w, h, label, 1, amplitude, 4, 0, false, 2, nearest);
            double mean = Arrays.stream(out).mapToDouble(p -> p & 255).average().getAsDouble();
            // The blue byte of each output is 0 or 255, so a mean near 128 (within 12) means about
            // half the pixels are white.
            assertEquals(label, 128, mean, 12);
        }
        // A null label turns dithering off, so flat grey maps to one colour everywhere.
        int[] plain = Dither.run(grey, w, h, null, 1, amplitude, 4, 0, false, 2, nearest);
        assertEquals(1, Arrays.stream(plain).distinct().count());
        int[] half = Dither.run(grey, w, h, "Floyd\u2013Steinberg", 0.5, amplitude, 4, 0, false, 1, nearest);
        // Strength 0.5 and strength 1 must give different outputs, compared through their array
        // hashes.
        assertNotEquals(Arrays.hashCode(half), Arrays.hashCode(Dither.run(grey, w, h, "Floyd\u2013Steinberg", 1, amplitude, 4, 0, false, 1, nearest)));
    }

    @Test
    public void bayerPatternsAlternateEveryNeighbourOnFlatHalfGrey() {
        int w = 16;
        int[] grey = new int[w * w];
        Arrays.fill(grey, 0x808080);
        for (String label : new String[]{"Bayer 2x2", "Bayer 4x4", "Bayer 8x8"}) {
            int[] out = Dither.run(grey, w, w, label, 1, 255, 4, 0, false, 1, BLACK_OR_WHITE);
            for (int i = 0; i + 1 < out.length; i++) {
                // Each pixel must differ from its right neighbour, except at the last column where
                // the next pixel starts a new line.
                assertTrue(label + " at " + i, i % w == w - 1 || out[i] != out[i + 1]);
            }
        }
    }

    @Test
    public void diffusedErrorStaysBoundedWhereAColourCannotBeShown() {
        //the left half shows only black and green, as a block without red; the right half black or white by red
        int w = 64, h = 32;
        int[] grey = new int[w * h];
        Arrays.fill(grey, 0x808080);
        // Left of the middle only black or green can show, so red error can't be paid off there;
        // right of it red decides between black and white.
        Dither.Mapper blocks = (x, y, t) -> x < w / 2 ? ((t >> 8 & 255) < 128 ? 0 : 0x00FF00) : (t >> 16 & 255) < 128 ? 0 : 0xFFFFFF;
        for (String label : new String[]{"Floyd\u2013Steinberg", "Sierra Lite", "Ostromoukhov"}) {
            int[] out = Dither.run(grey, w, h, label, 1, 255, 4, 0, false, 1, blocks);
            // The first four columns of the right half are left out so error carried over the
            // boundary has room to settle before the mean of red is taken.
            double right = java.util.stream.IntStream.range(0, out.length).filter(i -> i % w >= w / 2 + 4)
                    .map(i -> out[i] >> 16 & 255).average().getAsDouble();
            assertEquals(label, 128, right, 4);
        }
    }

    @Test
    public void jascGplAndIffPalettesLoadAlikeAndABadFileIsReported() throws Exception {
        File dir = Files.createTempDirectory("pal").toFile();
        File jasc = new File(dir, "a.pal"), gpl = new File(dir, "a.gpl"), iff = new File(dir, "a.iff");
        PaletteFiles.writeJasc(jasc, COLOURS);
        StringBuilder text = new StringBuilder("GIMP Palette\nName: test\nColumns: 4\n#\n");
        for (int c : COLOURS) {
            text.append(c >> 16 & 255).append(' ').append(c >> 8 & 255).append(' ').append(c & 255).append("\tname\n");
        }
        Files.write(gpl.toPath(), text.toString().getBytes("US-ASCII"));
        // Writes an IFF file holding COLOURS, so all three formats are read back from the same
        // colours.
        Iff.write(iff, 16, 1, new int[16], 3, COLOURS, 0, true, null, false);
        assertArrayEquals(COLOURS, PaletteFiles.read(jasc));
        assertArrayEquals(COLOURS, PaletteFiles.read(gpl));
        assertArrayEquals(COLOURS, PaletteFiles.read(iff));
        try {
            // Reading a missing file must throw IOException; reaching the next line means nothing
            // was thrown.
            PaletteFiles.read(new File(dir, "missing.pal"));
            throw new AssertionError("no error for a missing file");
        } catch (IOException expected) {
            // reported by loadCustomPalette
        }
        String out = Cli.run(Cli.picture("p.png", 16, 16).getPath(), "ocs8", "custom_pal=" + new File(dir, "missing.pal"));
        // The command line must print its own message for the missing palette and no exception
        // text.
        assertTrue(out, out.contains("Cannot read palette") && !out.contains("Exception"));
        File input = Cli.picture("p.png", 32, 16);
        Cli.run(input.getPath(), "ocs8", "custom_pal=" + gpl, "write_pal");
        // The palette written after loading the GIMP file equals COLOURS as rounded by
        // Quantizer.round(…, 4).
        assertArrayEquals(Quantizer.round(COLOURS, 4), PaletteFiles.read(new File(input + ".pal")));
    }
}
