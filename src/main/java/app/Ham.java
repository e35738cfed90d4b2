package app;

import java.util.Arrays;

/**
 * HAM targets. Every pixel either takes a palette entry or repeats the previous pixel with one gun replaced;
 * each line starts from entry 0. HAM6: 16 entries, 4-bit guns; HAM5: the same with only blue modifiable
 * (5 planes); HAM8: 64 entries, the top 6 bits of a gun replaced; HAM10: 256 entries, a whole 8-bit gun.
 * The choice minimises the colour distance, with Dual also the next pixel's and with Triple the next two.
 */
final class Ham {
    private static final int PALETTE = 0, BLUE = 1, RED = 2, GREEN = 3;
    private static final int[][] PATTERNS = {{RED, GREEN, BLUE, GREEN}, {BLUE, GREEN, RED, GREEN}, {RED, GREEN, BLUE}};

    private final Converter cv;
    private final HAM_convert c;
    private final ColorMetric metric;
    final int dataBits, entries, planes, lookAhead;
    final boolean ham5;
    /** Source 4-6 of HAM6: a blank palette and a fixed operation per pixel (0 none). */
    final int pattern;

    Ham(Converter cv) {
        this.cv = cv;
        this.c = cv.c;
        this.metric = cv.metric();
        ham5 = c.ham6Mode && c.ham5Mode;
        dataBits = c.ham6Mode ? 4 : c.ham8Mode ? 6 : 8;
        entries = 1 << dataBits;
        planes = ham5 ? 5 : dataBits + 2;
        lookAhead = c.tripleCheckBox.isSelected() && c.tripleCheckBox.isEnabled() ? 2 : c.dualCheckBox.isSelected() ? 1 : 0;
        pattern = c.ham6Mode && !ham5 && cv.source() >= 4 ? cv.source() - 3 : 0;
    }

    /** The operation the pattern forces at a pixel, -1 for none; RGBG/BGRG draws RGBG on even lines, BGRG on odd ones. */
    private int forced(int x, int y) {
        int[] ops = pattern == 0 ? null : PATTERNS[pattern == 2 && y % 2 == 0 ? 0 : pattern - 1];
        return ops == null ? -1 : ops[x % ops.length];
    }

    /** The gun value that a modify operation sets for wanted value v over the previous value. */
    private int gun(int v, int previous) {
        if (dataBits == 4) {
            return Math.round(v / 17f) * 17;
        }
        return dataBits == 6 ? Math.min(63, Math.round(v / 4f)) << 2 | previous & 3 : v;
    }

    private int modify(int previous, int target, int op) {
        int shift = op == RED ? 16 : op == GREEN ? 8 : 0;
        return previous & ~(255 << shift) | gun(target >> shift & 255, previous >> shift & 255) << shift;
    }

    /** The code stored in the bitplanes for an operation on a colour. */
    private int code(int op, int color, int paletteIndex) {
        if (op == PALETTE) {
            return paletteIndex;
        }
        int shift = op == RED ? 16 : op == GREEN ? 8 : 0;
        int v = color >> shift & 255;
        return op << dataBits | (dataBits == 4 ? v / 17 : dataBits == 6 ? v >> 2 : v);
    }

    /** The encoder of one picture: per line palettes (one shared unless sliced), the chosen codes and the error. */
    final class Encoder implements Dither.Mapper {
        final int[] src, codes, previous;
        final int w;
        final int[][] palettes;
        final double[][][] vecs;

        Encoder(int[] src, int w, int h, int[][] palettes) {
            this.src = src;
            this.w = w;
            this.palettes = palettes;
            this.codes = new int[src.length];
            this.previous = new int[h];
            vecs = new double[palettes.length][][];
            for (int i = 0; i < palettes.length; i++) {
                vecs[i] = metric.vecs(palettes[i]);
            }
        }

        private double bestPaletteDistance(double[] target, int line, int[] chosen) {
            double best = Double.MAX_VALUE;
            double[][] v = vecs[line];
            for (int i = 0; i < v.length; i++) {
                double d = metric.dist(target, v[i]);
                if (d < best) {
                    best = d;
                    chosen[0] = i;
                }
            }
            return best;
        }

        /** The lowest error of the next steps pixels after a pixel shown as color. */
        private double ahead(int color, int x, int y, int steps) {
            if (steps == 0 || x >= w) {
                return 0;
            }
            int target = src[y * w + x];
            double[] t = metric.cached(target);
            int line = palettes.length == 1 ? 0 : y;
            int forced = forced(x, y);
            double best = Double.MAX_VALUE;
            if (forced < 0) {
                int[] chosen = new int[1];
                best = bestPaletteDistance(t, line, chosen) + ahead(palettes[line][chosen[0]], x + 1, y, steps - 1);
            }
            for (int op = BLUE; op <= GREEN; op++) {
                if (forced >= 0 && op != forced || ham5 && op != BLUE) {
                    continue;
                }
                int next = modify(color, target, op);
                best = Math.min(best, metric.dist(t, metric.cached(next)) + ahead(next, x + 1, y, steps - 1));
            }
            return best;
        }

        @Override
        public int map(int x, int y, int target) {
            int line = palettes.length == 1 ? 0 : y;
            int prev = x == 0 ? palettes[line][0] : previous[y];
            double[] t = metric.vec(target);
            int forced = forced(x, y);
            double best = Double.MAX_VALUE;
            int bestColor = prev, bestCode = 0;
            if (forced < 0) {
                int[] chosen = new int[1];
                double d = bestPaletteDistance(t, line, chosen);
                int color = palettes[line][chosen[0]];
                best = d + ahead(color, x + 1, y, lookAhead);
                bestColor = color;
                bestCode = chosen[0];
            }
            for (int op = BLUE; op <= GREEN; op++) {
                if (forced >= 0 && op != forced || ham5 && op != BLUE) {
                    continue;
                }
                int color = modify(prev, target, op);
                double d = metric.dist(t, metric.cached(color)) + ahead(color, x + 1, y, lookAhead);
                if (d < best) {
                    best = d;
                    bestColor = color;
                    bestCode = code(op, color, 0);
                }
            }
            previous[y] = bestColor;
            codes[y * w + x] = bestCode;
            return bestColor;
        }
    }

    /** The mean distance of a plain encoding of every step-th line (the optimizers' measure). */
    double error(int[] px, int w, int h, int[] palette, int step) {
        int lines = (h + step - 1) / step;
        int[] sample = new int[lines * w];
        for (int i = 0; i < lines; i++) {
            System.arraycopy(px, i * step * w, sample, i * w, w);
        }
        Encoder e = new Encoder(sample, w, lines, new int[][]{palette});
        double sum = 0;
        for (int y = 0; y < lines; y++) {
            for (int x = 0; x < w; x++) {
                int p = sample[y * w + x];
                sum += metric.dist(metric.cached(p), metric.cached(e.map(x, y, p)));
            }
        }
        return sum / sample.length;
    }

    /** Moves every entry used by the palette operation to the mean of the pixels it stands for. */
    int[] refinement(int[] px, int w, int h, int[] palette, int step) {
        Encoder e = new Encoder(px, w, h, new int[][]{palette});
        long[][] sums = new long[palette.length][4];
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x++) {
                e.map(x, y, px[y * w + x]);
                int code = e.codes[y * w + x];
                if (code >> dataBits == PALETTE) {
                    for (int ch = 0; ch < 3; ch++) {
                        sums[code][ch] += px[y * w + x] >> (16 - 8 * ch) & 255;
                    }
                    sums[code][3]++;
                }
            }
        }
        int[] out = palette.clone();
        for (int i = first(); i < out.length; i++) {
            long n = sums[i][3];
            if (n > 0) {
                out[i] = round((int) (sums[i][0] / n) << 16 | (int) (sums[i][1] / n) << 8 | (int) (sums[i][2] / n));
            }
        }
        return out;
    }

    /** The first entry the optimizers may move: entry 0 stays black when the background is forced black. */
    private int first() {
        return c.blackBackgroundCheckBox.isSelected() ? 1 : 0;
    }

    private int round(int rgb) {
        return SystemPalettes.round(rgb, dataBits == 4 ? 4 : 8);
    }

    /** The quality options: secondary (one refinement), primary (until the error stops falling), palette optimizer. */
    int[] optimize(int[] px, int w, int h, int[] palette) {
        int step = c.turboCheckBox.isSelected() ? 4 : 1;
        double error = error(px, w, h, palette, step);
        int passes = c.primaryOptimizerCheckBox.isSelected() ? 20 : c.secondaryOptimizer || c.secondaryOptimizerCheckBox.isSelected() ? 1 : 0;
        for (int pass = 0; pass < passes; pass++) {
            int[] candidate = refinement(px, w, h, palette, step);
            double e = error(px, w, h, candidate, step);
            if (e >= error) {
                break;
            }
            palette = candidate;
            error = e;
        }
        int rounds = c.optimizerLevelComboBox.getSelectedIndex() + 1;
        if (c.paletteOptimizer || rounds > 1) {
            int delta = dataBits == 4 ? 17 : 4;
            error = error(px, w, h, palette, 4);
            for (int round = 0; round < rounds; round++) {
                boolean better = false;
                for (int i = first(); i < palette.length; i++) {
                    for (int shift = 0; shift <= 16; shift += 8) {
                        for (int sign = -1; sign <= 1; sign += 2) {
                            int v = (palette[i] >> shift & 255) + sign * delta;
                            if (v < 0 || v > 255) {
                                continue;
                            }
                            int[] candidate = palette.clone();
                            candidate[i] = palette[i] & ~(255 << shift) | v << shift;
                            double e = error(px, w, h, candidate, 4);
                            if (e < error) {
                                palette = candidate;
                                error = e;
                                better = true;
                            }
                        }
                    }
                }
                if (!better) {
                    break;
                }
            }
        }
        return palette;
    }

    int[] palette(int[] px, int w, int h) {
        int source = cv.source();
        if (pattern > 0) {
            return new int[entries];
        }
        if (c.ham8Mode && source == 4) {
            int[] greys = new int[64];
            for (int i = 0; i < 64; i++) {
                int v = i << 2 | i >> 4;
                greys[i] = v << 16 | v << 8 | v;
            }
            return greys;
        }
        int[] palette = cv.palette(px, entries, dataBits == 4 ? 4 : 8, false);
        return palette != null && source == 1 ? optimize(px, w, h, palette) : palette;
    }

    Converter.Result convert(int[] px, int w, int h) {
        int[][] palettes;
        if ((c.slicedHam || c.slicedCheckBox.isSelected() && c.ham6Mode) && cv.source() == 1) {
            palettes = new int[h][];
            for (int y = 0; y < h; y++) {
                palettes[y] = palette(Arrays.copyOfRange(px, y * w, y * w + w), w, 1);
            }
        } else {
            int[] palette = palette(px, w, h);
            if (palette == null) {
                throw new IllegalStateException("no palette");
            }
            palettes = new int[][]{palette};
        }
        Encoder e = new Encoder(px, w, h, palettes);
        String label = cv.ditherLabel();
        double amplitude = dataBits == 4 ? 34 : dataBits == 6 ? 8 : 4;
        Converter.Result r = new Converter.Result();
        r.rgb = Dither.run(px, w, h, label, cv.propagation(), amplitude, 8, c.temporalDither ? cv.frame : 0, c.maskedDither,
                cv.threads, e);
        r.indices = e.codes;
        r.palette = palettes[0];
        r.planes = planes;
        r.camg = Iff.CAMG_HAM;
        r.linePalettes = palettes.length > 1 ? palettes : null;
        return r;
    }
}
