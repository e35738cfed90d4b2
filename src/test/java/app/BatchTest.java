/*
 * Drives the command-line tool through Cli with a text list of pictures and checks the batch
 * behaviour: an EHB animation converts every readable frame with one shared palette, temporal
 * dither changes the output between identical frames, and each invalid argument prints its message
 * without converting. Outputs land beside each input under its full name plus a further extension,
 * such as first.png.png.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class BatchTest {
    /** A list of the pictures (the second with a relative path) and a blank line, in the first picture's folder. */
    private static File list(File first, File second, String... more) throws Exception {
        // Copied into the first picture's folder so the relative entry second.png resolves there.
        Files.copy(second.toPath(), new File(first.getParentFile(), "second.png").toPath());
        File list = new File(first.getParentFile(), "frames.txt");
        // The blank line and the extra names let tests check that empty lines are skipped and
        // unreadable entries reported.
        String text = first.getPath() + "\n\nsecond.png\n" + String.join("\n", more) + "\n";
        Files.write(list.toPath(), text.getBytes("UTF-8"));
        return list;
    }

    @Test
    public void animationListConvertsEveryFrameWithOneSharedPalette() throws Exception {
        File first = Cli.picture("first.png", 32, 24);
        File second = Cli.picture("other.png", 24, 32);
        File list = list(first, second, "missing.png");
        String out = Cli.run(list.getPath(), "ehb_animation", "write_pal");
        // missing.png counts as an entry but fails to read; the blank line does not count.
        assertTrue(out, out.contains("Cannot read") && out.contains("Converted 2 of 3"));
        File secondOut = new File(first.getParentFile(), "second.png");
        for (File frame : new File[]{first, secondOut}) {
            assertTrue(new File(frame + ".png").exists() && new File(frame + ".iff").exists());
        }
        // read throws on a missing or colourless file, so this also proves both palette files were
        // written with colours.
        assertArrayEquals(PaletteFiles.read(new File(first + ".pal")), PaletteFiles.read(new File(secondOut + ".pal")));
    }

    @Test
    public void temporalDitherShiftsThePatternBetweenIdenticalFrames() throws Exception {
        File first = Cli.picture("first.png", 32, 24);
        // The same picture twice, so any difference between the two outputs comes from the dither
        // pattern's shift between frames.
        File list = list(first, first);
        Cli.run(list.getPath(), "ham6", "dither_temporal");
        int[] a = Cli.pixels(new File(first + ".png"));
        // The second frame's output is named after its copy, second.png, plus the extension.
        int[] b = Cli.pixels(new File(first.getParentFile(), "second.png.png"));
        assertFalse(Arrays.equals(a, b));
        Cli.run(list.getPath(), "ham6", "dither_masked");
        assertTrue(new File(first + ".png").exists());
    }

    @Test
    public void rejectionsPrintTheirMessageAndStop() throws Exception {
        File picture = Cli.picture("photo.png", 8, 8);
        String path = picture.getPath();
        String[][] cases = {
                {"Incorrect input file. Supported types are", path.replace(".png", ".xyz"), "ham6"},
                {"not found.", path.replace("photo", "absent"), "ham6"},
                {"Mode parameter missing", path},
                {"Unrecognized mode: foo", path, "foo"},
                {"Unrecognized parameter: bar", path, "ham6", "bar"},
                {"Supported CPU threads: 1-", path, "ham6", "threads_99"},
                {"Supported propagation values: 0-100", path, "ham6", "propagation_101"},
                {"Supported enabled palette colors values for this screen mode: 1-4", path, "ocs4", "enabled_colors_9"},
                {"Valid format is resize_width_height", path, "ham6", "resize_3"},
                {"Temporal dithering only available in HAM6 batch mode.", path, "ham6", "dither_temporal"},
                {"Reduced visibility dithering only available in HAM6 batch mode.", path, "ocs16", "dither_masked"},
                {"Cannot read batch file", path.replace("photo.png", "none.txt"), "ham6"}};
        for (String[] c : cases) {
            String out = Cli.run(Arrays.copyOfRange(c, 1, c.length));
            assertTrue(out, out.contains(c[0]));
            // A rejection must neither show a stack trace nor report a conversion.
            assertFalse(out, out.contains("Exception") || out.contains("Converted"));
        }
        // Only photo.png is left in its folder, so no rejected run wrote an output file.
        assertEquals(1, picture.getParentFile().list().length);
    }
}
