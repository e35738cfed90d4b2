/*
 * Builds palettes of packed 0xRRGGBB colours. palette runs distinct, which quantizes, rounds to
 * gun depth and then either halves duplicates or merges near colours while asking for more boxes,
 * and then refine, which over three rounds moves each entry to the mean of the histogram bins
 * nearest to it. quantize dispatches to medianCut or wu; both work on a coarse histogram and
 * return exactly n entries, leaving black in any entry no box filled. withHalfBright and
 * rgbDistance are shared helpers, the former also used per line by PerLine.
 */
package app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Palette building: median cut and Wu's colour quantizer, rounding to the mode's gun depth, the palette
 * diversity levels (similar-colour removal) and a refinement of the entries under the chosen distance.
 */
final class Quantizer {
    private Quantizer() {
    }

    /**
     * Builds an n-entry palette for the pixels. diversity: 0 halves the brightness of duplicates, 1 re-quantizes
     * until there are n distinct colours, 2 and up also merge colours closer than the level's threshold.
     * With ehb the palette is refined against its half-bright copies too.
     */
    static int[] palette(int[] pixels, int n, boolean wu, int bits, int diversity, ColorMetric metric, boolean ehb) {
        int[] pal = distinct(pixels, n, wu, bits, diversity, ehb);
        pal = refine(pixels, pal, bits, metric, ehb);
        return Arrays.copyOf(pal, n);
    }

    /** RGB distance under which two entries count as similar at a diversity level (EHB has its own 0-6 scale). */
    static double threshold(int diversity, boolean ehb) {
        // Example: EHB level 3 gives 24; otherwise level 3 gives 12 and level 1 gives 0, which
        // merges only identical colours.
        return ehb ? diversity * 8 : Math.max(0, diversity - 1) * 6;
    }

    private static int[] distinct(int[] pixels, int n, boolean wu, int bits, int diversity, boolean ehb) {
        // Level 0 without EHB keeps all n entries and replaces a repeated colour by its
        // half-brightness version, checked once: 0x884422 becomes 0x442211, the mask clearing bits
        // shifted in from the next gun.
        if (diversity <= 0 && !ehb) {
            int[] pal = round(quantize(pixels, n, wu), bits);
            Set<Integer> seen = new LinkedHashSet<>();
            for (int i = 0; i < pal.length; i++) {
                if (!seen.add(pal[i])) {
                    pal[i] = SystemPalettes.round(pal[i] >> 1 & 0x7F7F7F, bits);
                    seen.add(pal[i]);
                }
            }
            return pal;
        }
        double threshold = threshold(diversity, ehb);
        // Distinct rounded colours, counted only up to 4n + 1, so the search below stops once the
        // picture has no further colours to offer.
        int unique = (int) Arrays.stream(pixels).map(p -> SystemPalettes.round(p, bits)).distinct().limit(4L * n + 1).count();
        List<Integer> kept = new ArrayList<>();
        // k grows by an eighth of n, at least 1: for n 32 it tries 32, 36, 40 and so on up to 128.
        for (int k = n; ; k += Math.max(1, n / 8)) {
            kept.clear();
            for (int c : round(quantize(pixels, k, wu), bits)) {
                boolean similar = false;
                for (int other : kept) {
                    // A colour is kept only if it is farther than threshold from every colour kept
                    // before it, so earlier quantizer entries win.
                    similar |= rgbDistance(c, other) <= threshold;
                }
                if (!similar) {
                    kept.add(c);
                }
            }
            if (kept.size() >= n || k >= unique || k >= 4 * n) {
                break;
            }
        }
        // With fewer than n kept colours the remaining entries stay 0 (black); with more, the copy
        // keeps the first n.
        int[] pal = new int[Math.max(n, kept.size())];
        for (int i = 0; i < kept.size(); i++) {
            pal[i] = kept.get(i);
        }
        return Arrays.copyOf(pal, n);
    }

    static double rgbDistance(int a, int b) {
        int dr = (a >> 16 & 255) - (b >> 16 & 255), dg = (a >> 8 & 255) - (b >> 8 & 255), db = (a & 255) - (b & 255);
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    static int[] quantize(int[] pixels, int n, boolean wu) {
        return wu ? wu(pixels, n) : medianCut(pixels, n);
    }

    static int[] round(int[] pal, int bits) {
        int[] out = new int[pal.length];
        for (int i = 0; i < pal.length; i++) {
            out[i] = SystemPalettes.round(pal[i], bits);
        }
        return out;
    }

    /** Moves each entry to the mean of the colours nearest to it under the metric (3 rounds, on a 12-bit histogram). */
    static int[] refine(int[] pixels, int[] pal, int bits, ColorMetric metric, boolean ehb) {
        // 4 bits a gun gives 4096 bins, each holding channel sums and a count.
        long[][] sums = histogram(pixels, 4);
        int used = pal.length;
        pal = pal.clone();
        for (int round = 0; round < 3; round++) {
            int[] shown = ehb ? withHalfBright(pal) : pal;
            double[][] vecs = metric.vecs(shown);
            long[][] acc = new long[used][4];
            for (long[] bin : sums) {
                if (bin[3] == 0) {
                    continue;
                }
                int mean = (int) (bin[0] / bin[3]) << 16 | (int) (bin[1] / bin[3]) << 8 | (int) (bin[2] / bin[3]);
                int i = metric.nearest(metric.vec(mean), vecs);
                // An index past used is the half-bright copy of entry i - used; doubling the bin
                // sums (capped at 255 a pixel) estimates the full colour that halves to it,
                // credited to that entry.
                int scale = i >= used ? 2 : 1;
                for (int ch = 0; ch < 3; ch++) {
                    acc[i % used][ch] += Math.min(255 * bin[3], bin[ch] * scale);
                }
                acc[i % used][3] += bin[3];
            }
            for (int i = 0; i < used; i++) {
                if (acc[i][3] > 0) {
                    // Entries that no bin chose keep their previous colour.
                    pal[i] = SystemPalettes.round((int) (acc[i][0] / acc[i][3]) << 16 | (int) (acc[i][1] / acc[i][3]) << 8
                            | (int) (acc[i][2] / acc[i][3]), bits);
                }
            }
        }
        return pal;
    }

    /** The palette followed by its half-bright copies (Amiga EHB: every gun halved). */
    static int[] withHalfBright(int[] pal) {
        int[] out = Arrays.copyOf(pal, pal.length * 2);
        for (int i = 0; i < pal.length; i++) {
            // Bits 21-23 are red's top three bits, i.e. half of its top four, and 17 scales a
            // 4-bit gun to 8 bits: red 0xFF gives 7 * 17 = 0x77.
            out[pal.length + i] = (pal[i] >> 21 & 7) * 17 << 16 | (pal[i] >> 13 & 7) * 17 << 8 | (pal[i] >> 5 & 7) * 17;
        }
        return out;
    }

    /** Per-bin sums of r, g, b and the count, bins of the given bits a gun. */
    private static long[][] histogram(int[] pixels, int bits) {
        int shift = 8 - bits;
        long[][] bins = new long[1 << 3 * bits][4];
        for (int p : pixels) {
            int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
            // The index packs the top bits of each gun; 5 bits a gun give 32768 bins.
            long[] bin = bins[(r >> shift) << 2 * bits | (g >> shift) << bits | b >> shift];
            bin[0] += r;
            bin[1] += g;
            bin[2] += b;
            bin[3]++;
        }
        return bins;
    }

    /** Median cut on a 15-bit histogram: the box with the largest spread is split at its weighted median. */
    static int[] medianCut(int[] pixels, int n) {
        long[][] bins = histogram(pixels, 5);
        List<long[]> colors = new ArrayList<>();
        for (long[] bin : bins) {
            if (bin[3] > 0) {
                // Each non-empty bin becomes one colour: its mean and its pixel count.
                colors.add(new long[]{bin[0] / bin[3], bin[1] / bin[3], bin[2] / bin[3], bin[3]});
            }
        }
        List<List<long[]>> boxes = new ArrayList<>();
        boxes.add(colors);
        while (boxes.size() < n) {
            int best = -1, axis = 0;
            double bestScore = 0;
            for (int i = 0; i < boxes.size(); i++) {
                List<long[]> box = boxes.get(i);
                if (box.size() < 2) {
                    continue;
                }
                long count = 0;
                for (long[] c : box) {
                    count += c[3];
                }
                for (int ch = 0; ch < 3; ch++) {
                    long min = 255, max = 0;
                    for (long[] c : box) {
                        min = Math.min(min, c[ch]);
                        max = Math.max(max, c[ch]);
                    }
                    // Squared range times pixel count, so a wide, heavily used box is split first.
                    double score = (double) (max - min) * (max - min) * count;
                    if (score > bestScore) {
                        bestScore = score;
                        best = i;
                        axis = ch;
                    }
                }
            }
            // Every box holds one colour: fewer than n boxes remain and the unfilled entries stay
            // black.
            if (best < 0) {
                break;
            }
            List<long[]> box = boxes.remove(best);
            final int ch = axis;
            box.sort((a, b) -> Long.compare(a[ch], b[ch]));
            long total = 0, half = 0;
            for (long[] c : box) {
                total += c[3];
            }
            int cut = 1;
            // cut stops at box.size() - 1, so both halves are non-empty: counts 1, 1, 6 split as
            // {1, 1} and {6}.
            for (int i = 0; i < box.size() - 1; i++) {
                half += box.get(i)[3];
                cut = i + 1;
                if (half * 2 >= total) {
                    break;
                }
            }
            boxes.add(new ArrayList<>(box.subList(0, cut)));
            boxes.add(new ArrayList<>(box.subList(cut, box.size())));
        }
        int[] pal = new int[n];
        for (int i = 0; i < boxes.size(); i++) {
            long r = 0, g = 0, b = 0, w = 0;
            for (long[] c : boxes.get(i)) {
                r += c[0] * c[3];
                g += c[1] * c[3];
                b += c[2] * c[3];
                w += c[3];
            }
            pal[i] = w == 0 ? 0 : (int) (r / w) << 16 | (int) (g / w) << 8 | (int) (b / w);
        }
        return pal;
    }

    /** Wu's colour quantizer: boxes in a 32x32x32 histogram are cut where the variance falls most. */
    static int[] wu(int[] pixels, int n) {
        // Coordinate 0 on each axis stays zero, so prefix sums and box volumes can read the slice
        // below coordinate 1 without bounds checks.
        final int side = 33;
        long[] wt = new long[side * side * side], mr = new long[wt.length], mg = new long[wt.length], mb = new long[wt.length];
        double[] m2 = new double[wt.length];
        for (int p : pixels) {
            int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
            // Each gun's top five bits plus one give a cell coordinate in 1-32.
            int i = ((r >> 3) + 1) * side * side + ((g >> 3) + 1) * side + (b >> 3) + 1;
            wt[i]++;
            mr[i] += r;
            mg[i] += g;
            mb[i] += b;
            m2[i] += r * r + g * g + b * b;
        }
        // Prefix sums along red, then green, then blue make every array cumulative, so any box
        // total comes from eight corner reads in vol.
        for (int axis = 0; axis < 3; axis++) {
            int step = axis == 0 ? side * side : axis == 1 ? side : 1;
            for (int i = 0; i < wt.length; i++) {
                int coordinate = axis == 0 ? i / (side * side) : axis == 1 ? i / side % side : i % side;
                if (coordinate > 0) {
                    wt[i] += wt[i - step];
                    mr[i] += mr[i - step];
                    mg[i] += mg[i - step];
                    mb[i] += mb[i - step];
                    m2[i] += m2[i - step];
                }
            }
        }
        Wu w = new Wu(wt, mr, mg, mb, m2);
        List<int[]> cubes = new ArrayList<>();
        // Lower bounds are exclusive and upper bounds inclusive, so 0-32 on each axis covers cells
        // 1-32.
        cubes.add(new int[]{0, 32, 0, 32, 0, 32});
        List<Double> variance = new ArrayList<>();
        variance.add(w.variance(cubes.get(0)));
        while (cubes.size() < n) {
            int next = 0;
            for (int i = 1; i < cubes.size(); i++) {
                if (variance.get(i) > variance.get(next)) {
                    next = i;
                }
            }
            if (variance.get(next) <= 0) {
                break;
            }
            int[] second = w.cut(cubes.get(next));
            if (second == null) {
                // A box that cannot be cut gets variance 0 so it is never chosen again.
                variance.set(next, 0.0);
                continue;
            }
            cubes.add(second);
            // cut shrank the chosen box in place, so its variance is recomputed.
            variance.set(next, w.variance(cubes.get(next)));
            variance.add(w.variance(second));
        }
        int[] pal = new int[n];
        for (int i = 0; i < cubes.size(); i++) {
            int[] c = cubes.get(i);
            long weight = w.vol(c, wt);
            pal[i] = weight == 0 ? 0 : (int) (w.vol(c, mr) / weight) << 16 | (int) (w.vol(c, mg) / weight) << 8
                    | (int) (w.vol(c, mb) / weight);
        }
        return pal;
    }

    /** The cumulative moments of Wu's quantizer and its box operations (cube = r0, r1, g0, g1, b0, b1). */
    private static final class Wu {
        final long[] wt, mr, mg, mb;
        final double[] m2;

        Wu(long[] wt, long[] mr, long[] mg, long[] mb, double[] m2) {
            this.wt = wt;
            this.mr = mr;
            this.mg = mg;
            this.mb = mb;
            this.m2 = m2;
        }

        static int at(int r, int g, int b) {
            return r * 33 * 33 + g * 33 + b;
        }

        long vol(int[] c, long[] m) {
            // Inclusion-exclusion over the box's eight corners of a cumulative array gives the sum
            // over r0 < r <= r1, g0 < g <= g1, b0 < b <= b1.
            return m[at(c[1], c[3], c[5])] - m[at(c[1], c[3], c[4])] - m[at(c[1], c[2], c[5])] + m[at(c[1], c[2], c[4])]
                    - m[at(c[0], c[3], c[5])] + m[at(c[0], c[3], c[4])] + m[at(c[0], c[2], c[5])] - m[at(c[0], c[2], c[4])];
        }

        double vol(int[] c, double[] m) {
            return m[at(c[1], c[3], c[5])] - m[at(c[1], c[3], c[4])] - m[at(c[1], c[2], c[5])] + m[at(c[1], c[2], c[4])]
                    - m[at(c[0], c[3], c[5])] + m[at(c[0], c[3], c[4])] + m[at(c[0], c[2], c[5])] - m[at(c[0], c[2], c[4])];
        }

        double variance(int[] c) {
            double r = vol(c, mr), g = vol(c, mg), b = vol(c, mb);
            long weight = vol(c, wt);
            // Sum of squares minus squared sum over weight: the box's weight times the variance of
            // its colours.
            return weight == 0 ? 0 : vol(c, m2) - (r * r + g * g + b * b) / weight;
        }

        /** The part of the box below position pos on an axis. */
        private long[] part(int[] c, int axis, int pos) {
            int[] lower = c.clone();
            lower[axis * 2 + 1] = pos;
            return new long[]{vol(lower, mr), vol(lower, mg), vol(lower, mb), vol(lower, wt)};
        }

        /** Cuts the box in place where the between-part variance is largest; returns the upper part, or null. */
        int[] cut(int[] c) {
            long[] whole = {vol(c, mr), vol(c, mg), vol(c, mb), vol(c, wt)};
            double best = 0;
            int bestAxis = -1, bestPos = 0;
            for (int axis = 0; axis < 3; axis++) {
                // pos stays strictly inside the bounds, so both parts have at least one cell.
                for (int pos = c[axis * 2] + 1; pos < c[axis * 2 + 1]; pos++) {
                    long[] half = part(c, axis, pos);
                    long rest = whole[3] - half[3];
                    if (half[3] == 0 || rest == 0) {
                        continue;
                    }
                    double score = 0;
                    for (int ch = 0; ch < 3; ch++) {
                        // The sum over both parts of squared sums divided by weight; the total sum
                        // of squares is fixed, so the highest score leaves the least variance in
                        // the two parts.
                        score += (double) half[ch] * half[ch] / half[3]
                                + (double) (whole[ch] - half[ch]) * (whole[ch] - half[ch]) / rest;
                    }
                    if (score > best) {
                        best = score;
                        bestAxis = axis;
                        bestPos = pos;
                    }
                }
            }
            if (bestAxis < 0) {
                return null;
            }
            int[] upper = c.clone();
            upper[bestAxis * 2] = bestPos;
            // The lower part is the caller's own array, which the caller keeps in its list.
            c[bestAxis * 2 + 1] = bestPos;
            return upper;
        }
    }
}
