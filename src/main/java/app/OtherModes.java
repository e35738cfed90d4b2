package app;

import java.util.LinkedHashMap;

/**
 * The remaining targets: VGA fakemode (every pixel's three guns on neighbouring pixels of a red, green and blue
 * 6-bit palette), the colour bit depth reducer, custom mode (reduced, then at most the colour limit), the
 * interlaced split into even and odd lines, and the MSX2+ YJK modes (screen 12, screen 10, screen 10 with
 * palette colours through the attribute bit).
 */
final class OtherModes {
    private final Converter cv;
    private final HAM_convert c;

    OtherModes(Converter cv) {
        this.cv = cv;
        this.c = cv.c;
    }

    Converter.Result convert(int[] px, int w, int h) {
        switch (c.mode) {
            case 20:
                return fakemode(px, w, h);
            case 21:
            case 23:
                return reduce(px, w, h);
            case 29:
                return interlace(px, w, h);
            default:
                return yjk(px, w, h);
        }
    }

    /** The fake 18-bit mode's palette: 64 levels each of pure red, green and blue (6 bits a gun). */
    static int[] fakemodePalette() {
        int[] pal = new int[256];
        for (int i = 0; i < 192; i++) {
            int v = (i & 63) << 2 | (i & 63) >> 4;
            pal[i] = v << (16 - 8 * (i / 64));
        }
        return pal;
    }

    /** One gun of a colour as the fakemode shows it: its 6-bit level on a pure red, green or blue pixel. */
    private static int gun(int rgb, int gun) {
        int shift = 16 - 8 * gun, v = (int) Math.round((rgb >> shift & 255) * 63 / 255.0);
        return (v << 2 | v >> 4) << shift;
    }

    private Converter.Result fakemode(int[] px, int w, int h) {
        int layout = Math.max(0, c.ditherComboBox.getSelectedIndex());
        Converter.Result r = new Converter.Result();
        r.width = layout == 4 ? w * 3 : w;
        r.height = layout == 2 ? h * 3 : h;
        r.rgb = new int[r.width * r.height];
        for (int y = 0; y < r.height; y++) {
            for (int x = 0; x < r.width; x++) {
                int sx = layout == 4 ? x / 3 : x, sy = layout == 2 ? y / 3 : y;
                int g = layout == 0 ? (x + y) % 3 : layout == 1 || layout == 2 ? y % 3 : x % 3;
                r.rgb[y * r.width + x] = gun(px[sy * w + sx], g);
            }
        }
        r.palette = fakemodePalette();
        return r;
    }

    /** Bit depth reducer (21) and custom mode (23): guns cut to bitsPerChannelControl bits, dithered; custom mode then limits the colours. */
    private Converter.Result reduce(int[] px, int w, int h) {
        int bits = ((Number) c.bitsPerChannelControl.getValue()).intValue();
        double depth = ((Number) c.ditherDepthControl.getValue()).intValue() / 100.0;
        int bayer = ((Number) c.bayerSizeControl.getValue()).intValue();
        Converter.Result r = new Converter.Result();
        if (c.customMode) {
            int limit = ((Number) c.colorLimitSpinner.getValue()).intValue();
            int[] pal = Quantizer.round(Quantizer.quantize(px, limit, c.quantizerComboBox.getSelectedIndex() == 1), bits);
            pal = java.util.Arrays.stream(pal).distinct().toArray();
            r.rgb = cv.map(px, w, h, pal, null, Converter.amplitude(pal) * depth);
            r.palette = pal;
            return r;
        }
        double amplitude = 255.0 / ((1 << bits) - 1) * depth;
        r.rgb = Dither.run(px, w, h, cv.ditherLabel(), cv.propagation(), amplitude, bayer, 0, false, cv.threads,
                (x, y, t) -> SystemPalettes.round(t, bits));
        return r;
    }

    private Converter.Result interlace(int[] px, int w, int h) {
        Converter.Result r = new Converter.Result();
        r.rgb = px;
        r.fields = new LinkedHashMap<>();
        for (int field = 0; field < 2; field++) {
            int lines = (h + 1 - field) / 2;
            int[] out = new int[w * Math.max(1, lines)];
            for (int y = 0; y < lines; y++) {
                System.arraycopy(px, (2 * y + field) * w, out, y * w, w);
            }
            r.fields.put(field == 0 ? ".even.png" : ".odd.png", Converter.image(out, w, Math.max(1, lines)));
        }
        return r;
    }

    /** The colour the V9958 shows for Y (0-31) with the group's J and K (-32..31). */
    static int yjkColor(int y, int j, int k) {
        int r = clamp31(y + j), g = clamp31(y + k), b = clamp31((5 * y - 2 * j - k + 2) / 4);
        return (r * 255 / 31) << 16 | (g * 255 / 31) << 8 | b * 255 / 31;
    }

    private static int clamp31(int v) {
        return Math.max(0, Math.min(31, v));
    }

    /**
     * Every 4 pixels of a line share J and K; each has its own Y (5 bits, or 4 in screen 10). In screen 10 with
     * palette (41) and YAE ticked a pixel may show one of 16 palette colours (9-bit RGB) instead.
     */
    private Converter.Result yjk(int[] px, int w, int h) {
        ColorMetric metric = cv.metric();
        int yStep = c.mode == 31 ? 1 : 2;
        int[] pal = c.mode == 41 && c.yaeControl.isSelected()
                ? Quantizer.round(Quantizer.quantize(px, 16, c.quantizerComboBox.getSelectedIndex() == 1), 3) : new int[0];
        double[][] palVecs = metric.vecs(pal);
        Converter.Result r = new Converter.Result();
        r.rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int gx = 0; gx < w; gx += 4) {
                int n = Math.min(4, w - gx);
                double sr = 0, sg = 0, sb = 0;
                for (int i = 0; i < n; i++) {
                    int p = px[y * w + gx + i];
                    sr += (p >> 16 & 255) * 31 / 255.0;
                    sg += (p >> 8 & 255) * 31 / 255.0;
                    sb += (p & 255) * 31 / 255.0;
                }
                double ay = (sb / 2 + sr / 4 + sg / 8) / n;
                int j0 = (int) Math.round(sr / n - ay), k0 = (int) Math.round(sg / n - ay);
                double bestError = Double.MAX_VALUE;
                int[] best = new int[n];
                for (int j = Math.max(-32, j0 - 2); j <= Math.min(31, j0 + 2); j++) {
                    for (int k = Math.max(-32, k0 - 2); k <= Math.min(31, k0 + 2); k++) {
                        double error = 0;
                        int[] chosen = new int[n];
                        for (int i = 0; i < n; i++) {
                            double[] v = metric.cached(px[y * w + gx + i]);
                            double pixelBest = Double.MAX_VALUE;
                            for (int yy = 0; yy < 32; yy += yStep) {
                                int color = yjkColor(yy, j, k);
                                double d = metric.dist(v, metric.cached(color));
                                if (d < pixelBest) {
                                    pixelBest = d;
                                    chosen[i] = color;
                                }
                            }
                            for (int e = 0; e < pal.length; e++) {
                                double d = metric.dist(v, palVecs[e]);
                                if (d < pixelBest) {
                                    pixelBest = d;
                                    chosen[i] = pal[e];
                                }
                            }
                            error += pixelBest;
                        }
                        if (error < bestError) {
                            bestError = error;
                            best = chosen;
                        }
                    }
                }
                System.arraycopy(best, 0, r.rgb, y * w + gx, n);
            }
        }
        r.palette = pal.length > 0 ? pal : null;
        return r;
    }
}
