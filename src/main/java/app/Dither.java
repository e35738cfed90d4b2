package app;

import java.util.concurrent.ForkJoinPool;
import java.util.stream.IntStream;

/**
 * Maps every pixel through a Mapper (which picks the colour the target can show there), with the dither method
 * named by a label of ModeSelectionListener's lists: error diffusion (Atkinson, Floyd-Steinberg, Jarvis-Judice-
 * Ninke, Sierra Lite, 2- and 3-row Sierra, Constrained Sierra Lite, Ostromoukhov), ordered (Bayer 2x2/4x4/8x8,
 * Checks dots/lines/lines-mixed) or Bayer+Floyd-Steinberg. Pixels are visited left to right, so a mapper may keep
 * the state of its line (HAM). Without error diffusion the lines are spread over the given threads.
 */
final class Dither {
    interface Mapper {
        int map(int x, int y, int target);
    }

    // kernels: dx, dy, weight ... ; the last value is the divisor
    private static final int[] FLOYD = {1, 0, 7, -1, 1, 3, 0, 1, 5, 1, 1, 1, 16};
    private static final int[] ATKINSON = {1, 0, 1, 2, 0, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 2, 1, 8};
    private static final int[] JARVIS = {1, 0, 7, 2, 0, 5, -2, 1, 3, -1, 1, 5, 0, 1, 7, 1, 1, 5, 2, 1, 3, -2, 2, 1, -1, 2, 3,
            0, 2, 5, 1, 2, 3, 2, 2, 1, 48};
    private static final int[] SIERRA_LITE = {1, 0, 2, -1, 1, 1, 0, 1, 1, 4};
    private static final int[] SIERRA2 = {1, 0, 4, 2, 0, 3, -2, 1, 1, -1, 1, 2, 0, 1, 3, 1, 1, 2, 2, 1, 1, 16};
    private static final int[] SIERRA3 = {1, 0, 5, 2, 0, 3, -2, 1, 2, -1, 1, 4, 0, 1, 5, 1, 1, 4, 2, 1, 2, -1, 2, 2, 0, 2, 3,
            1, 2, 2, 32};

    private Dither() {
    }

    /** The threshold matrix of a Bayer dither of size n (2, 4 or 8), values in [-0.5, 0.5). */
    static double bayer(int n, int x, int y) {
        int v = 0;
        for (int bit = 1; bit < n; bit <<= 1) {
            int bx = (x & bit) != 0 ? 1 : 0, by = (y & bit) != 0 ? 1 : 0;
            v = v << 2 | (bx ^ by) << 1 | by;
        }
        return (v + 0.5) / (n * n) - 0.5;
    }

    private static int[] kernel(String label) {
        if (label.startsWith("Atkinson")) {
            return ATKINSON;
        } else if (label.startsWith("Floyd") || label.startsWith("Bayer+")) {
            return FLOYD;
        } else if (label.startsWith("Jarvis")) {
            return JARVIS;
        } else if (label.startsWith("Sierra Lite") || label.startsWith("Constrained")) {
            return SIERRA_LITE;
        } else if (label.startsWith("2-row")) {
            return SIERRA2;
        } else if (label.startsWith("3-row")) {
            return SIERRA3;
        }
        return label.startsWith("Ostromoukhov") ? new int[0] : null;
    }

    /** The ordered offset of a label at a pixel, in [-0.5, 0.5); 0 where the method is not ordered. */
    static double ordered(String label, int bayerSize, int x, int y, int phase) {
        if (label.startsWith("Checks (lines-mixed")) {
            return ((y + (x >> 1) + phase) & 1) == 0 ? -0.25 : 0.25;
        } else if (label.startsWith("Checks (lines")) {
            return ((y + phase) & 1) == 0 ? -0.25 : 0.25;
        } else if (label.startsWith("Checks")) {
            return ((x + y + phase) & 1) == 0 ? -0.25 : 0.25;
        } else if (label.contains("2x2")) {
            return bayer(2, x, y);
        } else if (label.contains("4x4")) {
            return bayer(4, x, y);
        } else if (label.startsWith("Bayer")) {
            return bayer(label.contains("8x8") || label.startsWith("Bayer+") ? 8 : bayerSize, x, y);
        }
        return 0;
    }

    /**
     * Dithers src (w x h, RGB) through the mapper. label null: plain mapping. propagation scales the diffused
     * error (0-1); amplitude is the ordered dither's strength in gun levels; phase shifts the Checks patterns;
     * masked applies an ordered pattern only where it works against the error the line has built up.
     */
    static int[] run(int[] src, int w, int h, String label, double propagation, double amplitude, int bayerSize, int phase,
            boolean masked, int threads, Mapper mapper) {
        int[] out = new int[w * h];
        int[] kernel = label == null ? null : kernel(label);
        if (kernel == null || label.startsWith("Bayer+")) {
            String ordered = label;
            double amp = label != null && label.startsWith("Bayer+") ? amplitude / 2 : amplitude;
            if (kernel == null) {
                ForkJoinPool pool = new ForkJoinPool(Math.max(1, threads));
                try {
                    pool.submit(() -> IntStream.range(0, h).parallel().forEach(
                            y -> orderedLine(src, out, w, y, ordered, amp, bayerSize, phase, masked, mapper))).get();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                } finally {
                    pool.shutdown();
                }
                return out;
            }
        }
        float[][] err = new float[3][w * h];
        double clamp = label.startsWith("Constrained") ? amplitude / 2 : Double.MAX_VALUE;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x, p = src[i];
                double offset = label.startsWith("Bayer+") ? ordered(label, bayerSize, x, y, phase) * amplitude / 2 : 0;
                double[] target = new double[3];
                int t = 0;
                for (int ch = 0; ch < 3; ch++) {
                    target[ch] = Math.max(0, Math.min(255, (p >> (16 - 8 * ch) & 255) + err[ch][i] + offset));
                    t = t << 8 | SystemPalettes.clamp(target[ch]);
                }
                int shown = mapper.map(x, y, t);
                out[i] = shown;
                int[] k = kernel.length == 0 ? ostromoukhov(p) : kernel;
                for (int ch = 0; ch < 3; ch++) {
                    double e = (target[ch] - (shown >> (16 - 8 * ch) & 255)) * propagation;
                    e = Math.max(-clamp, Math.min(clamp, e));
                    for (int j = 0; j + 2 < k.length; j += 3) {
                        int nx = x + k[j], ny = y + k[j + 1];
                        if (nx >= 0 && nx < w && ny < h) {
                            err[ch][ny * w + nx] += (float) (e * k[j + 2] / k[k.length - 1]);
                        }
                    }
                }
            }
        }
        return out;
    }

    private static void orderedLine(int[] src, int[] out, int w, int y, String label, double amplitude, int bayerSize,
            int phase, boolean masked, Dither.Mapper mapper) {
        double lineError = 0;
        for (int x = 0; x < w; x++) {
            int p = src[y * w + x];
            double offset = label == null ? 0 : ordered(label, bayerSize, x, y, phase) * amplitude;
            if (masked && offset * lineError <= 0) {
                offset = 0;
            }
            int t = 0;
            for (int ch = 0; ch < 3; ch++) {
                t = t << 8 | SystemPalettes.clamp((p >> (16 - 8 * ch) & 255) + offset);
            }
            int shown = mapper.map(x, y, t);
            out[y * w + x] = shown;
            lineError += luma(p) - luma(shown);
        }
    }

    static double luma(int rgb) {
        return 0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255);
    }

    /** Ostromoukhov's variable coefficients: right, down-left and down weights that change with the intensity. */
    private static int[] ostromoukhov(int rgb) {
        double v = Math.min(luma(rgb), 255 - luma(rgb)) / 127.5, s = Math.sin(Math.PI * v);
        int right = (int) Math.round(100 * (0.70 - 0.30 * s)), downLeft = (int) Math.round(100 * (0.10 + 0.30 * s));
        return new int[]{1, 0, right, -1, 1, downLeft, 0, 1, 100 - right - downLeft, 100};
    }
}
