/*
 * Converts a picture for screens whose blocks each hold only a few colours. The constructor reads
 * the mode flags and fixes the palette, the block size and, for some machines, the colour pairs a
 * block may use. convert() first chooses the colours the whole picture shares, then picks each
 * block's set, then dithers every pixel to the nearest colour of its block's set. globals() and
 * best() both score a candidate set through distances() and cost(). A block's error is the sum,
 * over its pixels, of the distance to the nearest colour in the set. When doubleWide is on, pixels
 * are averaged in horizontal pairs first and widened again at the end.
 */
package app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The block targets, driven by the mode: the machine's palette, the block size, the colours a block may hold
 * and those the whole picture shares. Each block takes the colour set that fits it best under the chosen
 * distance; then the pixels are mapped (and dithered) to their block's set. Multicolour modes work on
 * double-wide pixels.
 */
final class Blocks {
    private final Converter cv;
    private final HAM_convert c;
    private final ColorMetric metric;
    private int[] palette;
    /**
     * blockWidth counts source pixels, or halved pixels when doubleWide is on. perBlock is the
     * number of colours a block may show, and shared of them come from the picture-wide globals,
     * so a block chooses perBlock - shared colours itself (2, or 3 in multicolour).
     */
    private int blockWidth = 8, perBlock = 2, shared;
    private final int blockHeight;
    private boolean doubleWide;
    /** The pairs a two-colour block may take where the machine has rules (ZX brightness, KC85/4), else null. */
    private List<int[]> pairs;

    Blocks(Converter cv) {
        this.cv = cv;
        this.c = cv.c;
        this.metric = cv.metric();
        int m = c.mode;
        // Block height comes from the line flags: 1 for per-line blocks, 2 for the double-line
        // modes, else 8. The line-block flag wins over the other two.
        blockHeight = c.lineBlockMode ? 1 : c.doubleLineBlockMode || c.plus4DoubleLineMode ? 2 : 8;
        if (m >= 11 && m <= 13) {
            int choice = Math.max(0, c.diversityComboBox.getSelectedIndex());
            int[] dark = SystemPalettes.zx(false), bright = SystemPalettes.zx(true);
            // Diversity index 1 keeps only the dark set and index 2 only the bright set. Any other
            // index joins both sets but skips the bright set's first entry, so that entry appears
            // once.
            palette = choice == 1 ? dark : choice == 2 ? bright : concat(dark, Arrays.copyOfRange(bright, 1, 8));
            if (choice == 0) {
                //both colours of a block come from one brightness; black (entry 0) belongs to both
                pairs = new ArrayList<>();
                for (int a = 0; a < palette.length; a++) {
                    for (int b = a + 1; b < palette.length; b++) {
                        // Pairs are unordered (b > a). Index 0 pairs with every other index; any
                        // other pair must lie either both below 8 or both at 8 and above.
                        if (a == 0 || (a < 8) == (b < 8)) {
                            pairs.add(new int[]{a, b});
                        }
                    }
                }
            }
        } else if (m >= 14 && m <= 19) {
            palette = SystemPalettes.C64;
        } else if (m >= 24 && m <= 27) {
            palette = SystemPalettes.plus4();
        } else if (m == 28) {
            palette = SystemPalettes.MSX;
        } else if (m == 33) {
            //foreground from the 16 colours, background from the 8
            palette = concat(SystemPalettes.KC85_FOREGROUND, SystemPalettes.KC85_BACKGROUND);
            pairs = new ArrayList<>();
            // Each of the first 16 indices is paired with every later index, so a block always
            // gets one colour from each of the two joined lists.
            for (int a = 0; a < 16; a++) {
                for (int b = 16; b < palette.length; b++) {
                    pairs.add(new int[]{a, b});
                }
            }
        } else if (m == 36) {
            palette = SystemPalettes.ORIC;
            // Oric blocks are 6 pixels wide; the height stays as set above.
            blockWidth = 6;
        }
        // Multicolour overrides the width: 4 double-wide pixels and four colours per block. One
        // colour (multicolorBlocks) or two (plus4FourColorMode) are shared by the whole picture,
        // and multicolorBlocks decides when both flags are set.
        if (c.multicolorBlocks || c.plus4FourColorMode) {
            doubleWide = true;
            blockWidth = 4;
            perBlock = 4;
            shared = c.multicolorBlocks ? 1 : 2;
        }
    }

    /**
     * Returns a new array holding a's entries followed by b's.
     */
    private static int[] concat(int[] a, int[] b) {
        int[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Distances of the block's pixels to every palette colour. */
    private double[][] distances(int[] src, int w, int h, int bx, int by, double[][] vecs) {
        List<double[]> rows = new ArrayList<>();
        // Rows and columns are clipped to the picture, so edge blocks yield fewer rows. Each row
        // holds one pixel's distance to every entry of vecs, in palette order.
        for (int y = by * blockHeight; y < Math.min(h, (by + 1) * blockHeight); y++) {
            for (int x = bx * blockWidth; x < Math.min(w, (bx + 1) * blockWidth); x++) {
                double[] v = metric.cached(src[y * w + x]);
                double[] row = new double[vecs.length];
                for (int j = 0; j < vecs.length; j++) {
                    row[j] = metric.dist(v, vecs[j]);
                }
                rows.add(row);
            }
        }
        return rows.toArray(new double[0][]);
    }

    /**
     * Scores a candidate set for one block. Each pixel adds its distance to the nearest of the
     * shared colours (base), a, b and, when k is not negative, k. Example: a pixel at distance 5
     * to a, 9 to b and 3 to base adds 3.
     */
    private static double cost(double[][] d, double[] base, int a, int b, int k) {
        double sum = 0;
        for (int p = 0; p < d.length; p++) {
            double v = Math.min(base[p], Math.min(d[p][a], d[p][b]));
            sum += k < 0 ? v : Math.min(v, d[p][k]);
        }
        return sum;
    }

    /** The block's colours: the shared ones and the set of the free ones with the lowest error (best cost in [0]). */
    private int[] best(double[][] d, int[] globals, double[] costOut) {
        // base holds, for each pixel, the distance to the nearest shared colour. With no globals
        // it stays at Double.MAX_VALUE, so only the free colours count.
        double[] base = new double[d.length];
        Arrays.fill(base, Double.MAX_VALUE);
        for (int p = 0; p < d.length; p++) {
            for (int g : globals) {
                base[p] = Math.min(base[p], d[p][g]);
            }
        }
        int[] candidates = candidates(d, globals);
        double bestCost = Double.MAX_VALUE;
        int[] best = null;
        // Machines with pair rules search only the allowed pairs; the candidate list is used only
        // by the other modes.
        if (pairs != null) {
            for (int[] pair : pairs) {
                double cost = cost(d, base, pair[0], pair[1], -1);
                if (cost < bestCost) {
                    bestCost = cost;
                    best = pair;
                }
            }
        } else {
            // With two free colours, k starts at -1, so each pair is scored once without a third
            // colour and the break then leaves the k loop. With three, k runs over every later
            // candidate, so each unordered triple is scored once.
            boolean three = perBlock - shared == 3;
            for (int i = 0; i < candidates.length; i++) {
                for (int j = i + 1; j < candidates.length; j++) {
                    for (int k = three ? j + 1 : -1; k < candidates.length; k++) {
                        int third = k < 0 ? -1 : candidates[k];
                        double cost = cost(d, base, candidates[i], candidates[j], third);
                        if (cost < bestCost) {
                            bestCost = cost;
                            best = three ? new int[]{candidates[i], candidates[j], third} : new int[]{candidates[i], candidates[j]};
                        }
                        if (!three) {
                            break;
                        }
                    }
                }
            }
        }
        costOut[0] = bestCost;
        // Globals come first in the result, then the chosen free colours. The two-entry fallback
        // applies only if no set scored below Double.MAX_VALUE.
        return concat(globals, best == null ? new int[]{globals.length > 0 ? globals[0] : 0, 0} : best);
    }

    /** Colours worth trying in a block: all of a small palette; of a large one the nearest to some pixel and the closest overall. */
    private int[] candidates(double[][] d, int[] globals) {
        List<Integer> out = new ArrayList<>();
        // n, the palette size, is read from the first row; with no rows it is 0 and the list is
        // only padded.
        int n = d.length == 0 ? 0 : d[0].length;
        boolean[] keep = new boolean[n];
        // Palettes of up to 16 entries are tried whole. Larger ones keep only each pixel's nearest
        // entry plus the 8 entries with the lowest summed distance over the block, which bounds
        // the triple search in best().
        if (n <= 16) {
            Arrays.fill(keep, true);
        } else {
            double[] sums = new double[n];
            for (double[] row : d) {
                int nearest = 0;
                for (int j = 0; j < n; j++) {
                    sums[j] += row[j];
                    nearest = row[j] < row[nearest] ? j : nearest;
                }
                keep[nearest] = true;
            }
            Integer[] order = new Integer[n];
            for (int j = 0; j < n; j++) {
                order[j] = j;
            }
            Arrays.sort(order, (a, b) -> Double.compare(sums[a], sums[b]));
            for (int j = 0; j < 8; j++) {
                keep[order[j]] = true;
            }
        }
        // Shared colours are removed so that a block never spends a free slot on a colour it
        // already has.
        for (int g : globals) {
            keep[g] = false;
        }
        for (int j = 0; j < n; j++) {
            if (keep[j]) {
                out.add(j);
            }
        }
        // If fewer candidates remain than the free count, the first one (or 0) is repeated so that
        // best() can still form a set.
        while (out.size() < perBlock - shared) {
            out.add(out.isEmpty() ? 0 : out.get(0));
        }
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    Converter.Result convert(int[] px, int w, int h) {
        // Modes without a machine palette fit 16 colours to this picture through Quantizer.
        if (palette == null) {
            palette = Quantizer.round(Quantizer.quantize(px, 16, c.quantizerComboBox.getSelectedIndex() == 1), 8);
        }
        int sw = doubleWide ? (w + 1) / 2 : w;
        int[] src = px;
        if (doubleWide) {
            src = new int[sw * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < sw; x++) {
                    // Each double-wide pixel averages a horizontal pair, and on an odd width the
                    // last pixel pairs with itself. Each gun is halved under the 0x7F7F7F mask
                    // before adding, so no sum carries into the next gun; for example, guns 255
                    // and 0 give 127.
                    int a = px[y * w + 2 * x], b = px[y * w + Math.min(w - 1, 2 * x + 1)];
                    src[y * sw + x] = ((a >> 1 & 0x7F7F7F) + (b >> 1 & 0x7F7F7F)) | (a & b & 0x010101);
                }
            }
        }
        double[][] vecs = metric.vecs(palette);
        // Block counts round up, so partial edge blocks count. A 320x200 picture in double-wide
        // mode has sw 160, giving 40 by 25 blocks of 4x8.
        int bw = (sw + blockWidth - 1) / blockWidth, bh = (h + blockHeight - 1) / blockHeight;
        // Globals are chosen before the blocks because every block's set is scored against them.
        int[] globals = globals(src, sw, h, bw, bh, vecs);
        int[][] sets = new int[bw * bh][];
        double[] cost = new double[1];
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                sets[by * bw + bx] = best(distances(src, sw, h, bx, by, vecs), globals, cost);
            }
        }
        // The callback gets each pixel's colour t as Dither.run supplies it and returns the
        // nearest colour of that pixel's block set, with ties going to the earlier set entry. x
        // and y are halved coordinates when doubleWide is on.
        int[] shown = Dither.run(src, sw, h, cv.ditherLabel(), cv.propagation(), 64, 4, 0, false, cv.threads, (x, y, t) -> {
            int[] set = sets[y / blockHeight * bw + x / blockWidth];
            double[] v = metric.cached(t);
            int best = set[0];
            for (int j : set) {
                best = metric.dist(v, vecs[j]) < metric.dist(v, vecs[best]) ? j : best;
            }
            return palette[best];
        });
        Converter.Result r = new Converter.Result();
        r.rgb = new int[w * h];
        for (int i = 0; i < r.rgb.length; i++) {
            // Each output pixel copies its double-wide source pixel: i gives row i / w and column
            // i % w, and the column is halved, so columns 6 and 7 both read column 3.
            r.rgb[i] = doubleWide ? shown[i / w * sw + i % w / 2] : shown[i];
        }
        r.palette = palette;
        return r;
    }

    /** The colours the whole picture shares: of the 4 most used (as nearest colour), the set that fits sampled blocks best. */
    private int[] globals(int[] src, int w, int h, int bw, int bh, double[][] vecs) {
        // Without shared colours, every block picks all of its colours itself.
        if (shared == 0) {
            return new int[0];
        }
        long[] counts = new long[palette.length];
        // Pixels are counted by their nearest palette entry, and entries are sorted by falling
        // count. Only the top four are tried as shared colours, so the palette must hold at least
        // four entries.
        for (int p : src) {
            counts[metric.nearest(metric.cached(p), vecs)]++;
        }
        Integer[] order = new Integer[palette.length];
        for (int j = 0; j < order.length; j++) {
            order[j] = j;
        }
        Arrays.sort(order, (a, b) -> Long.compare(counts[b], counts[a]));
        double bestCost = Double.MAX_VALUE;
        int[] best = null;
        double[] blockCost = new double[1];
        for (int i = 0; i < 4; i++) {
            // For one shared colour, j starts at -1 and the break ends the inner loop after one
            // pass, so each of the four is tried alone. For two, each of the six unordered pairs
            // is tried.
            for (int j = shared == 1 ? -1 : i + 1; j < 4; j++) {
                int[] candidate = shared == 1 ? new int[]{order[i]} : new int[]{order[i], order[j]};
                double total = 0;
                // Only every fourth block in raster order is scored, e.g. 250 of 1000 blocks.
                // best() picks that block's free colours under the candidate globals and reports
                // their cost through blockCost.
                for (int b = 0; b < bw * bh; b += 4) {
                    best(distances(src, w, h, b % bw, b / bw, vecs), candidate, blockCost);
                    total += blockCost[0];
                }
                if (total < bestCost) {
                    bestCost = total;
                    best = candidate;
                }
                if (shared == 1) {
                    break;
                }
            }
        }
        return best;
    }
}
