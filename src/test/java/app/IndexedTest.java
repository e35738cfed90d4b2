/*
 * Runs the command line in indexed modes and checks that the files it writes agree. The first test
 * requires the IFF to decode to the same pixels as the PNG, with 8 to 16 colours and a palette
 * file of the given length. The second reads the 32-entry palette back, recomputes the half-bright
 * copies, checks the PNG uses them, and reads the plane count, compression and CAMG flag from the
 * IFF bytes.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class IndexedTest {
    @Test
    public void ocs16WritesAnIffThatDecodesToThePng() throws Exception {
        File input = Cli.picture("photo.png", 64, 48);
        String out = Cli.run(input.getPath(), "ocs16", "write_pal");
        assertTrue(out, out.contains("Converted 1 of 1"));
        int[] png = Cli.pixels(new File(input + ".png"));
        assertArrayEquals(png, Cli.pixels(new File(input + ".iff")));
        assertTrue(Cli.colours(png) <= 16 && Cli.colours(png) >= 8);
        assertEquals(19, Files.readAllLines(new File(input + ".pal").toPath()).size());
        // Integer division yields 1 only when the output has more than half as many pixels as the
        // input and no more than all of them.
        assertEquals(1, Cli.pixels(input).length / png.length);
    }

    @Test
    public void ehbShowsHalfBrightCopiesAndNorleStoresPlainBitplanes() throws Exception {
        File input = Cli.picture("photo.png", 64, 48);
        Cli.run(input.getPath(), "ehb", "norle", "write_pal");
        int[] pal = PaletteFiles.read(new File(input + ".pal"));
        assertEquals(32, pal.length);
        int[] shown = Quantizer.withHalfBright(pal);
        for (int i = 0; i < 32; i++) {
            for (int shift = 0; shift <= 16; shift += 8) {
                // A half-bright channel is the 4-bit level (value / 17) halved and scaled back by
                // 17, e.g. 0xCC = 204 becomes 12, then 6, then 102.
                assertEquals((pal[i] >> shift & 255) / 17 / 2 * 17, shown[32 + i] >> shift & 255);
            }
        }
        int[] png = Cli.pixels(new File(input + ".png"));
        int[] all = sorted(shown);
        assertTrue(java.util.Arrays.stream(png).allMatch(p -> java.util.Arrays.binarySearch(all, p) >= 0));
        // At least one pixel lies outside the base 32 entries, so the half-bright copies are
        // really drawn.
        assertTrue(java.util.Arrays.stream(png).anyMatch(p -> java.util.Arrays.binarySearch(sorted(pal), p) < 0));
        byte[] iff = Files.readAllBytes(new File(input + ".iff").toPath());
        String text = new String(iff, "ISO-8859-1");
        int bmhd = text.indexOf("BMHD") + 8;
        // BMHD data byte 8 is the plane count and byte 10 the compression, 0 meaning the planes
        // are stored uncompressed.
        assertEquals(6, iff[bmhd + 8]);
        assertEquals(0, iff[bmhd + 10]);
        assertTrue(text.contains("CAMG"));
        // Eight bytes past the tag start the big-endian CAMG value, so byte 11 is its lowest byte.
        assertEquals(Iff.CAMG_EHB, iff[text.indexOf("CAMG") + 11] & 255);
    }

    private static int[] sorted(int[] a) {
        int[] s = a.clone();
        java.util.Arrays.sort(s);
        return s;
    }
}
