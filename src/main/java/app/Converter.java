/*
 * Drives a batch. convertAll() reads each listed file through read() and passes its pixels to
 * convert(), which hands them to Ham, PerLine, Blocks, OtherModes or the indexed path here;
 * write() then stores the Result. Each success updates the window's lastResult and lastPalette.
 * Blocks, for one, takes metric(), ditherLabel(), propagation() and threads from this object.
 * frame advances once per listed file, and sharedPalette, when set, replaces the per-picture
 * palette in indexed(). A file that fails is reported and the batch goes on.
 */
package app;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * The conversion the worker runs: reads each file of inputFiles, resizes and normalizes it, converts it to the
 * target the mode flags name and writes the outputs beside the input. The target: HAM (ham6Mode/ham8Mode/
 * ham10Mode), per line (dynamicMode), the block and other modes by number, else indexed.
 */
final class Converter {
    /** The dither lists of ModeSelectionListener for the targets a command-line run can reach. */
    static final String[] HAM6_DITHERS = {"Atkinson", "Floyd\u2013Steinberg", "Jarvis, Judice, and Ninke", "Sierra Lite",
            "2-row Sierra", "3-row Sierra", "Checks (dots, discouraged)", "Checks (lines)", "Checks (lines-mixed, optimal)",
            "Bayer 8x8", "Ostromoukhov"};
    /**
     * Order matters here: ditherLabel() turns a combo index into a label by its position in these
     * lists.
     */
    static final String[] INDEXED_DITHERS = {"Atkinson", "Floyd\u2013Steinberg", "Jarvis, Judice, and Ninke", "Sierra Lite",
            "2-row Sierra", "3-row Sierra", "Checks (ordered)", "Bayer 2x2 (ordered)", "Bayer 8x8 (ordered)", "Checks (lines)",
            "Ostromoukhov"};
    static final String[] PER_LINE_DITHERS = {"Bayer (ordered)", "Floyd\u2013Steinberg", "Jarvis, Judice, and Ninke",
            "Sierra Lite", "Constrained Sierra Lite", "Bayer+Floyd\u2013Steinberg", "Checks", "Bayer 2x2", "Bayer 4x4",
            "Bayer 8x8", "Checks (lines)", "Ostromoukhov"};

    /** A converted picture and what its outputs need. */
    static final class Result {
        BufferedImage image;
        /**
         * rgb holds the shown colours row by row, and indices holds each pixel's palette entry for
         * IFF output. A width or height of 0 is filled in by convert().
         */
        int[] rgb, palette, indices;
        int width, height, planes, camg;
        /**
         * One palette per line, where the target has them; written into the IFF when per-line
         * export is selected.
         */
        int[][] linePalettes;
        /**
         * When set, these pictures replace the single PNG, each written under the input path plus
         * its key.
         */
        Map<String, BufferedImage> fields;
    }

    final HAM_convert c;
    final int threads;
    /**
     * Counts the files handled so far, including unreadable and failed ones.
     */
    int frame;
    /**
     * Set only for an indexed animation with an optimized palette; indexed() then uses it for
     * every frame.
     */
    int[] sharedPalette;

    Converter(HAM_convert c) {
        this.c = c;
        // List index 0 means one thread, and no selection still gives one.
        this.threads = Math.max(1, c.threadCountComboBox.getSelectedIndex() + 1);
    }

    /** Converts every file of inputFiles; returns the summary line. */
    String convertAll() {
        List<String> files = new ArrayList<>();
        for (int i = 0; i < c.inputFiles.size(); i++) {
            files.add(c.inputFiles.get(i));
        }
        // An indexed animation with an optimized palette (source 1) reads every frame first and
        // fits one palette to all their pixels together, so the frames share colours. The files
        // are read again in the loop below.
        if (isIndexed() && c.animationCheckBox.isSelected() && source() == 1) {
            List<int[]> frames = new ArrayList<>();
            for (String file : files) {
                BufferedImage image = read(file);
                if (image != null) {
                    frames.add(pixels(image));
                }
            }
            sharedPalette = indexedPalette(frames.stream().flatMapToInt(java.util.Arrays::stream).toArray());
        }
        int done = 0;
        for (String file : files) {
            BufferedImage image = read(file);
            if (image == null) {
                frame++;
                continue;
            }
            try {
                Result result = convert(pixels(image), image.getWidth(), image.getHeight());
                write(new File(file), result);
                c.lastResult = result.image;
                // With the EHB flag, the stored palette holds only the base entries, so the window
                // gets the expanded one.
                c.lastPalette = (result.camg & Iff.CAMG_EHB) != 0 ? Quantizer.withHalfBright(result.palette) : result.palette;
                done++;
            } catch (IOException | RuntimeException e) {
                report("Conversion of " + file + " failed: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
            frame++;
        }
        return "Converted " + done + " of " + files.size() + " file(s).";
    }

    void report(String message) {
        System.out.println(message);
        c.log(message);
    }

    /** Reads a picture, resized to widthField x heightField when customSizeButton is on, normalized when asked. */
    BufferedImage read(String file) {
        BufferedImage source;
        try {
            // ImageIO.read returns null for an unsupported format, and read errors are turned into
            // the same null.
            source = ImageIO.read(new File(file));
        } catch (IOException | RuntimeException e) {
            source = null;
        }
        if (source == null) {
            report("Cannot read " + file);
            return null;
        }
        int w = source.getWidth(), h = source.getHeight();
        if (c.customSizeButton.isSelected()) {
            try {
                w = Integer.parseInt(c.widthField.getText().trim());
                h = Integer.parseInt(c.heightField.getText().trim());
            } catch (NumberFormatException e) {
                report("Invalid size " + c.widthField.getText() + "x" + c.heightField.getText() + ", size kept");
            }
        }
        // Pixels are redrawn into an opaque RGB image with bilinear scaling. This drops alpha, so
        // transparent parts end up over the new image's initial black.
        BufferedImage image = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, image.getWidth(), image.getHeight(), null);
        g.dispose();
        if (c.normalizeCheckBox.isSelected()) {
            normalize(image);
        }
        return image;
    }

    /** Stretches the contrast so that the darkest gun becomes 0 and the brightest 255. */
    static void normalize(BufferedImage image) {
        int[] px = pixels(image);
        // A single min and max are taken over all three guns, so every gun gets the same stretch
        // and greys stay grey. Example: with min 20 and max 220, a gun of 120 becomes 100 * 255 /
        // 200 = 127.
        int min = 255, max = 0;
        for (int p : px) {
            for (int shift = 0; shift <= 16; shift += 8) {
                min = Math.min(min, p >> shift & 255);
                max = Math.max(max, p >> shift & 255);
            }
        }
        // A picture with a single level (max equal to min) is left unchanged, which also avoids
        // dividing by zero.
        if (max <= min) {
            return;
        }
        for (int i = 0; i < px.length; i++) {
            int out = 0;
            for (int shift = 16; shift >= 0; shift -= 8) {
                out |= ((px[i] >> shift & 255) - min) * 255 / (max - min) << shift;
            }
            px[i] = out;
        }
        image.setRGB(0, 0, image.getWidth(), image.getHeight(), px, 0, image.getWidth());
    }

    static int[] pixels(BufferedImage image) {
        int[] px = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        for (int i = 0; i < px.length; i++) {
            // Drops the alpha byte so pixels compare as plain 24-bit RGB values.
            px[i] &= 0xFFFFFF;
        }
        return px;
    }

    static BufferedImage image(int[] rgb, int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, rgb, 0, w);
        return image;
    }

    boolean isHam() {
        return c.ham6Mode || c.ham8Mode || c.ham10Mode;
    }

    boolean isIndexed() {
        return !isHam() && !c.dynamicMode && !byMode();
    }

    /** Modes 11-21, 23-29, 31, 33, 36, 39-41 are converted by their number. */
    boolean byMode() {
        int m = c.mode;
        // m >= 39 also takes every higher number.
        return m >= 11 && m <= 21 || m >= 23 && m <= 29 || m == 31 || m == 33 || m == 36 || m >= 39;
    }

    Result convert(int[] px, int w, int h) {
        Result r;
        int m = c.mode;
        // The order of checks matters: the HAM flags win, then dynamicMode, then mode numbers.
        // Blocks takes its listed modes before the rest of byMode() goes to OtherModes.
        if (isHam()) {
            r = new Ham(this).convert(px, w, h);
        } else if (c.dynamicMode) {
            r = new PerLine(this).convert(px, w, h);
        } else if (m >= 11 && m <= 19 || m >= 24 && m <= 28 || m == 33 || m == 36 || m == 39) {
            r = new Blocks(this).convert(px, w, h);
        } else if (byMode()) {
            r = new OtherModes(this).convert(px, w, h);
        } else {
            r = indexed(px, w, h);
        }
        // A converter may leave the size at 0, meaning the input size. A picture is built from rgb
        // only when the converter made none.
        r.width = r.width == 0 ? w : r.width;
        r.height = r.height == 0 ? h : r.height;
        if (r.image == null && r.rgb != null) {
            r.image = image(r.rgb, r.width, r.height);
        }
        return r;
    }

    /** The palette source chosen (0 fixed, 1 optimized, 2 external, 3 editor, 4-6 HAM patterns). */
    int source() {
        return Math.max(0, c.paletteSourceComboBox.getSelectedIndex());
    }

    ColorMetric metric() {
        return ColorMetric.of(c, isHam());
    }

    /** The dither method's label for the target, read against the list the listener sets for the target's mode. */
    String ditherLabel() {
        // Returns no label (null) when dithering is off or its checkbox is disabled.
        if (!c.dithering || !c.ditheringCheckBox.isEnabled()) {
            return null;
        }
        int index = c.ditherComboBox.getSelectedIndex();
        // list is the target's own dither list, and shown is the list the combo holds for c.mode.
        // If they are the same array, or the target has no list, the selected text is used;
        // otherwise the index is read against the target's list. Example: index 6 with
        // HAM6_DITHERS shown but an indexed target gives Checks (ordered).
        String[] list = c.ham6Mode ? HAM6_DITHERS : c.dynamicMode ? PER_LINE_DITHERS : isIndexed() || isHam() ? INDEXED_DITHERS : null;
        String[] shown = c.mode == 0 ? HAM6_DITHERS : c.mode <= 10 || c.mode == 32 || c.mode == 38 ? INDEXED_DITHERS
                : c.mode == 22 || c.mode == 37 || c.mode == 34 || c.mode == 35 ? PER_LINE_DITHERS : null;
        if (list == null || list == shown) {
            Object item = c.ditherComboBox.getSelectedItem();
            return item == null ? null : item.toString();
        }
        // An index out of range, including no selection (-1), gives null.
        return index >= 0 && index < list.length ? list[index] : null;
    }

    double propagation() {
        // The spinner holds a percentage, so 75 becomes 0.75.
        return ((Number) c.propagationSpinner.getValue()).intValue() / 100.0;
    }

    /** Maps the pixels to the nearest of the colours (with dithering); fills indices with the chosen entries. */
    int[] map(int[] px, int w, int h, int[] colors, int[] indices, double amplitude) {
        ColorMetric metric = metric();
        double[][] vecs = metric.vecs(colors);
        // The nearest entry is remembered for each distinct colour the callback receives, in a
        // concurrent map, because Dither.run is given the thread count.
        Map<Integer, Integer> cache = new ConcurrentHashMap<>();
        return Dither.run(px, w, h, ditherLabel(), propagation(), amplitude, 4, 0, false, threads, (x, y, t) -> {
            int i = cache.computeIfAbsent(t, k -> metric.nearest(metric.vec(k), vecs));
            if (indices != null) {
                indices[y * w + x] = i;
            }
            return colors[i];
        });
    }

    /** The ordered dither's strength for a set of colours: the mean gun step from each colour to its nearest other. */
    static double amplitude(int[] colors) {
        double sum = 0;
        for (int a : colors) {
            // The start value caps the step for a lone colour: one colour gives 255√3 / √3 = 255.
            // Equal values are skipped, so duplicate entries do not produce a zero step.
            double nearest = 255 * Math.sqrt(3);
            for (int b : colors) {
                nearest = a == b ? nearest : Math.min(nearest, Quantizer.rgbDistance(a, b));
            }
            sum += nearest;
        }
        // Dividing by √3 turns a distance across three guns into a per-gun step; an empty set
        // gives 0.
        return colors.length == 0 ? 0 : sum / colors.length / Math.sqrt(3);
    }

    int bitsPerGun() {
        // 8 bits per gun only above 32 colours without EHB, otherwise 4.
        return c.paletteColorCount > 32 && !c.ehbMode ? 8 : 4;
    }

    boolean halfBrite() {
        // && binds tighter than ||: EHB mode alone is enough, while the checkbox must be selected
        // and enabled with at most 32 colours.
        return c.ehbMode || c.halfbriteCheckBox.isSelected() && c.halfbriteCheckBox.isEnabled() && c.paletteColorCount <= 32;
    }

    /** How many entries the optimizer may fill: enabledColorsSpinner where the mode or the command line set it. */
    int enabledColors(int n) {
        int enabled = c.enabledColorsSet || !c.batchMode ? ((Number) c.enabledColorsSpinner.getValue()).intValue() : n;
        // Batch runs without an explicit setting use all n entries, and values outside 1..n also
        // mean n.
        return enabled < 1 || enabled > n ? n : enabled;
    }

    /** The palette diversity level, where the target offers it (HAM6, indexed up to 32 colours and EHB). */
    int diversity() {
        // Mode 38 and indexed targets above 32 colours get level 0.
        boolean offered = c.ham6Mode || isIndexed() && c.paletteColorCount <= 32 && c.mode != 38;
        return offered ? Math.max(0, c.diversityComboBox.getSelectedIndex()) : 0;
    }

    /** The n-entry palette of the chosen source, rounded to the gun depth; null when an external file fails. */
    int[] palette(int[] px, int n, int bits, boolean ehb) {
        int source = source();
        int[] pal;
        if (source == 0) {
            pal = SystemPalettes.fixed(n, bits);
        } else if (source == 2 || source == 3) {
            int[] loaded = given();
            if (loaded == null) {
                return null;
            }
            pal = Quantizer.round(java.util.Arrays.copyOf(loaded, n), bits);
        } else {
            boolean black = c.blackBackgroundCheckBox.isSelected();
            // With a black background, one entry is reserved: the optimizer fills enabled - 1
            // entries from index 1 on, and any entries beyond what it built stay 0.
            int enabled = enabledColors(n) - (black ? 1 : 0);
            int[] built = enabled < 1 ? new int[0]
                    : Quantizer.palette(px, enabled, c.quantizerComboBox.getSelectedIndex() == 1, bits, diversity(), metric(), ehb);
            pal = new int[n];
            System.arraycopy(built, 0, pal, black ? 1 : 0, built.length);
        }
        // Entry 0 is forced to black for every source, replacing a fixed or loaded first colour as
        // well.
        if (c.blackBackgroundCheckBox.isSelected()) {
            pal[0] = 0;
        }
        return pal;
    }

    /** The palette of source 2 (the external file, null when it fails) or 3 (the editor's). */
    private int[] given() {
        return source() == 2 ? c.loadCustomPalette(c.externalPaletteField.getText()) : c.editorPalette;
    }

    int[] indexedPalette(int[] px) {
        if (c.mode == 38) {
            return archimedesRegisters(px);
        }
        return palette(px, c.paletteColorCount, bitsPerGun(), halfBrite());
    }

    /** Indexed targets: OCS 2-32 colours, EHB, AGA 64-256 and the Archimedes VIDC1 256-colour mode. */
    Result indexed(int[] px, int w, int h) {
        int n = c.paletteColorCount;
        int[] pal = sharedPalette != null ? sharedPalette : indexedPalette(px);
        if (pal == null) {
            // A failed external palette ends this file's conversion; convertAll() reports the
            // exception and goes on.
            throw new IllegalStateException("no palette");
        }
        boolean ehb = halfBrite() && c.mode != 38;
        // The Archimedes mode expands its registers through vidc(), EHB appends the half-bright
        // copies, and other targets show the palette as it is.
        int[] shown = c.mode == 38 ? SystemPalettes.vidc(pal) : ehb ? Quantizer.withHalfBright(pal) : pal;
        Result r = new Result();
        r.indices = new int[w * h];
        r.rgb = map(px, w, h, shown, r.indices, amplitude(shown));
        // The full shown set is stored for the Archimedes and for EHB below 32 colours. With 32
        // EHB colours only the base 32 are stored, and r.camg carries CAMG_EHB.
        r.palette = c.mode == 38 || ehb && n < 32 ? shown : pal;
        // Planes are the bits needed for the highest index: 64 shown colours give 63 and 6 planes,
        // and a single colour still gets 1.
        r.planes = 32 - Integer.numberOfLeadingZeros(Math.max(1, shown.length - 1));
        r.camg = ehb && n == 32 ? Iff.CAMG_EHB : 0;
        return r;
    }

    /** Archimedes: the 16 VIDC registers, fixed (source 0), given (2, 3) or fitted to the picture's colours. */
    int[] archimedesRegisters(int[] px) {
        int source = source();
        if (source == 2 || source == 3) {
            int[] given = given();
            return given == null ? null : Quantizer.round(java.util.Arrays.copyOf(given, 16), 4);
        }
        int[] regs = SystemPalettes.vidcDefaultRegisters();
        if (source == 0) {
            return regs;
        }
        ColorMetric metric = metric();
        // Takes at most 20000 pixels, spread evenly as i * length / size; the product is computed
        // in long so large pictures do not overflow.
        int[] sample = new int[Math.min(px.length, 20000)];
        for (int i = 0; i < sample.length; i++) {
            sample[i] = px[(int) ((long) i * px.length / sample.length)];
        }
        // Four rounds of fitting: map the sample to the nearest of the colours the registers
        // expand to, then move each register to the mean of the pixels it received.
        for (int round = 0; round < 4; round++) {
            int[] all = SystemPalettes.vidc(regs);
            double[][] vecs = metric.vecs(all);
            long[][] sums = new long[16][4];
            Map<Integer, Integer> cache = new LinkedHashMap<>();
            for (int p : sample) {
                int index = cache.computeIfAbsent(p, k -> metric.nearest(metric.vec(k), vecs));
                // The low 4 bits of the expanded index pick the register. Bits 4 to 7 add fixed
                // high bits to the guns, so these are subtracted before averaging: bit 4 adds 8 to
                // red, bits 5 and 6 add 4 and 8 to green, and bit 7 adds 8 to blue. Example: red
                // 255 is 15 in 4-bit units, and with bit 4 set the register's share is 7.
                long[] s = sums[index & 15];
                s[0] += Math.max(0, Math.min(7, Math.round((p >> 16 & 255) / 17.0) - ((index >> 4 & 1) << 3)));
                s[1] += Math.max(0, Math.min(3, Math.round((p >> 8 & 255) / 17.0) - ((index >> 5 & 1) << 2 | (index >> 6 & 1) << 3)));
                s[2] += Math.max(0, Math.min(7, Math.round((p & 255) / 17.0) - ((index >> 7 & 1) << 3)));
                s[3]++;
            }
            for (int i = 0; i < 16; i++) {
                if (sums[i][3] > 0) {
                    long n = sums[i][3];
                    // Means are rounded as (sum + n/2) / n and scaled back to 8 bits by 17, since
                    // 15 * 17 = 255. Registers that no sample pixel chose keep their value.
                    regs[i] = (int) ((sums[i][0] + n / 2) / n) * 17 << 16 | (int) ((sums[i][1] + n / 2) / n) * 17 << 8
                            | (int) ((sums[i][2] + n / 2) / n) * 17;
                }
            }
        }
        return regs;
    }

    /** Writes <input>.png (unless skipPng), <input>.iff when asked and possible, <input>.pal when asked. */
    void write(File input, Result r) throws IOException {
        // Output names append to the full input path, so pic.jpg gives pic.jpg.png.
        String base = input.getPath();
        if (r.fields != null) {
            for (Map.Entry<String, BufferedImage> field : r.fields.entrySet()) {
                ImageIO.write(field.getValue(), "png", new File(base + field.getKey()));
                report("Wrote " + base + field.getKey());
            }
        } else if (!c.skipPng) {
            ImageIO.write(r.image, "png", new File(base + ".png"));
            report("Wrote " + base + ".png");
        }
        // IFF needs indices, so only converters that fill them can write one.
        if (r.indices != null && c.iffExportCheckBox.isSelected() && c.iffExportCheckBox.isEnabled()) {
            boolean perLine = r.linePalettes != null && c.iffPerLineCheckBox.isSelected();
            // Per-line export uses the first line's palette as the main colour map and passes all
            // the line palettes along.
            int[] cmap = perLine ? r.linePalettes[0] : r.palette;
            Iff.write(new File(base + ".iff"), r.width, r.height, r.indices, r.planes, cmap, r.camg, c.rleCompression,
                    perLine ? r.linePalettes : null, c.iffLowColorCheckBox.isSelected());
            report("Wrote " + base + ".iff");
        }
        if (r.palette != null && c.writePaletteCheckBox.isSelected()) {
            PaletteFiles.writeJasc(new File(base + ".pal"), r.palette);
            report("Wrote " + base + ".pal");
        }
    }
}
