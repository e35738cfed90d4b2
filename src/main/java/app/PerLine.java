/*
 * Gives every picture line its own palette and dithers the picture through them. For the Atari
 * modes each line's quantized colours are snapped to the Atari set and then greedily improved
 * against all of it. For Amiga the first line's palette comes from the palette source, and each
 * later line copies the line above and takes at most limit greedy replacements from its own
 * quantized colours. distances builds the pixel-by-slot error tables that improve reads, and
 * improve edits the palette and its table in place. The dither callback picks the nearest colour
 * of the current line's shown palette and records its index.
 */
package app;

import java.util.Arrays;

/**
 * Per-line targets. Dynamic HiRes: every line has a palette of the total size (12-bit, or 24-bit in the AGA
 * mode), the first line's from the chosen palette source, of which at most the "Colors per line" number of
 * entries change from the line above; the changes that lower the line's error most are taken. Atari 8-bit: every line picks 5 (or 4) colours of the Atari
 * 256-colour palette that fit it best.
 */
final class PerLine {
    private final Converter cv;
    private final HAM_convert c;
    private final ColorMetric metric;

    PerLine(Converter cv) {
        this.cv = cv;
        this.c = cv.c;
        this.metric = cv.metric();
    }

    /** Error of every pixel against every colour, per slot the lower of the colour and its half-bright copy. */
    private double[][] distances(int[] line, int[] colors, boolean ehb) {
        // Rows are pixels and columns are palette slots, so improve can swap a whole column when a
        // slot changes.
        double[][] d = new double[line.length][colors.length];
        int[] half = ehb ? Quantizer.withHalfBright(colors) : null;
        for (int p = 0; p < line.length; p++) {
            double[] v = metric.cached(line[p]);
            for (int j = 0; j < colors.length; j++) {
                d[p][j] = metric.dist(v, metric.cached(colors[j]));
                if (ehb) {
                    // withHalfBright appends the copies after the originals, so half[colors.length
                    // + j] is the half-bright copy of colors[j].
                    d[p][j] = Math.min(d[p][j], metric.dist(v, metric.cached(half[colors.length + j])));
                }
            }
        }
        return d;
    }

    /**
     * Replaces at most limit slots of palette by candidates (columns of candidate distances dc), each time the
     * replacement that lowers the line's error most; stops when none does.
     */
    private static void improve(int[] palette, double[][] dp, int[] candidates, double[][] dc, int limit) {
        int n = dp.length;
        for (int change = 0; change < limit; change++) {
            // best1 and best2 hold each pixel's lowest and second-lowest slot error, so the error
            // after replacing slot s needs no rescan: pixels whose best slot is s fall back to
            // best2.
            double[] best1 = new double[n], best2 = new double[n];
            int[] bestSlot = new int[n];
            double current = 0;
            for (int p = 0; p < n; p++) {
                best1[p] = best2[p] = Double.MAX_VALUE;
                for (int s = 0; s < palette.length; s++) {
                    double d = dp[p][s];
                    if (d < best1[p]) {
                        best2[p] = best1[p];
                        best1[p] = d;
                        bestSlot[p] = s;
                    } else if (d < best2[p]) {
                        best2[p] = d;
                    }
                }
                current += best1[p];
            }
            // The gain must exceed 1e-9, so a replacement that ties or wins only by rounding noise
            // is never taken and the loop ends.
            double bestGain = 1e-9;
            int slot = -1, candidate = -1;
            for (int s = 0; s < palette.length; s++) {
                for (int k = 0; k < candidates.length; k++) {
                    // A candidate equal to the slot's current colour would change nothing.
                    if (candidates[k] == palette[s]) {
                        continue;
                    }
                    double error = 0;
                    // error only grows, so once it leaves no more gain than the best found so far
                    // the candidate cannot win and the scan stops early.
                    for (int p = 0; p < n && current - error > bestGain; p++) {
                        // Example: a pixel with best1 2 in slot 0, best2 5 and candidate error 3
                        // costs min(5, 3) = 3 if slot 0 is replaced, min(2, 3) = 2 if any other
                        // slot is.
                        error += Math.min(bestSlot[p] == s ? best2[p] : best1[p], dc[p][k]);
                    }
                    if (current - error > bestGain) {
                        bestGain = current - error;
                        slot = s;
                        candidate = k;
                    }
                }
            }
            if (slot < 0) {
                return;
            }
            palette[slot] = candidates[candidate];
            // Swaps in the candidate's column so the next round's best1 and best2 see the new
            // colour.
            for (int p = 0; p < n; p++) {
                dp[p][slot] = dc[p][candidate];
            }
        }
    }

    Converter.Result convert(int[] px, int w, int h) {
        boolean atari = c.atariMode;
        // Atari uses 4 colours in mode 35, else 5; batch mode takes paletteColorCount; otherwise
        // combo indices 0-4 give 4, 8, 16, 32, 32, index 4 being the half-bright case set on the
        // next line.
        int total = atari ? (c.mode == 35 ? 4 : 5)
                : c.batchMode ? c.paletteColorCount : new int[]{4, 8, 16, 32, 32}[Math.max(0, c.totalColorsComboBox.getSelectedIndex())];
        boolean ehb = !atari && !c.batchMode && c.totalColorsComboBox.getSelectedIndex() == 4;
        // 8 bits a gun leaves colours unchanged when rounded (AGA and Atari); 4 bits gives the
        // 12-bit OCS depth.
        int bits = c.agaDynamicMode || atari ? 8 : 4;
        // Atari may replace every slot; Amiga allows the diversity index plus one changes, capped
        // at total, so index 2 with 16 colours allows 3.
        int limit = atari ? total : Math.min(total, Math.max(0, c.diversityComboBox.getSelectedIndex()) + 1);
        int[] atariColors = SystemPalettes.atari();
        int[][] palettes = new int[h][];
        for (int y = 0; y < h; y++) {
            int[] line = Arrays.copyOfRange(px, y * w, y * w + w);
            // The line's own quantized colours at gun depth: the Atari seeds, and the candidates
            // from which Amiga lines take their changes.
            int[] wanted = Quantizer.round(Quantizer.quantize(line, total, c.quantizerComboBox.getSelectedIndex() == 1), bits);
            if (atari) {
                double[][] vecs = metric.vecs(atariColors);
                int[] palette = new int[total];
                for (int i = 0; i < total; i++) {
                    palette[i] = atariColors[metric.nearest(metric.vec(wanted[i]), vecs)];
                }
                double[][] dc = distances(line, atariColors, false);
                // Two passes, each with up to total changes; the palette's error table is rebuilt
                // for the second pass.
                for (int pass = 0; pass < 2; pass++) {
                    improve(palette, distances(line, palette, false), atariColors, dc, total);
                }
                palettes[y] = palette;
            } else if (y == 0) {
                // Source 1 refines the first line's own colours; any other source builds from the
                // whole picture px.
                palettes[y] = cv.source() == 1 ? Quantizer.refine(line, wanted, bits, metric, ehb) : cv.palette(px, total, bits, ehb);
                if (palettes[y] == null) {
                    throw new IllegalStateException("no palette");
                }
            } else {
                // Cloned so the line above keeps its palette while this one is edited.
                int[] palette = palettes[y - 1].clone();
                improve(palette, distances(line, palette, ehb), wanted, distances(line, wanted, ehb), limit);
                palettes[y] = palette;
            }
        }
        Converter.Result r = new Converter.Result();
        r.indices = new int[w * h];
        double[][][] vecs = new double[h][][];
        int[][] shown = new int[h][];
        for (int y = 0; y < h; y++) {
            // With EHB each shown palette is doubled, so indices past the base count select
            // half-bright copies.
            shown[y] = ehb ? Quantizer.withHalfBright(palettes[y]) : palettes[y];
            vecs[y] = metric.vecs(shown[y]);
        }
        // Dither strength derives from the middle line's palette, scaled by the dynamic dither
        // index over 12.
        double amplitude = Converter.amplitude(shown[h / 2]) * c.dynamicDitherComboBox.getSelectedIndex() / 12.0;
        r.rgb = Dither.run(px, w, h, cv.ditherLabel(), cv.propagation(), amplitude, 4, 0, false, cv.threads, (x, y, t) -> {
            int i = metric.nearest(metric.cached(t), vecs[y]);
            r.indices[y * w + x] = i;
            return shown[y][i];
        });
        r.palette = palettes[0];
        r.linePalettes = palettes;
        // Bits for the highest shown index: 64 entries give 63, hence 6 planes; 5 Atari entries
        // give 3.
        r.planes = 32 - Integer.numberOfLeadingZeros(Math.max(1, shown[0].length - 1));
        r.camg = (atari ? 0 : Iff.CAMG_HIRES) | (ehb ? Iff.CAMG_EHB : 0);
        return r;
    }
}
