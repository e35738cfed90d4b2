package app;

/** The fixed palettes of the target machines and the helpers that round colours to a gun depth. */
final class SystemPalettes {
    static final int[] C64 = {0x000000, 0xFFFFFF, 0x68372B, 0x70A4B2, 0x6F3D86, 0x588D43, 0x352879, 0xB8C76F, 0x6F4F25,
            0x433900, 0x9A6759, 0x444444, 0x6C6C6C, 0x9AD284, 0x6C5EB5, 0x959595};
    /** TMS9918 colours 1-15 (0 is transparent). */
    static final int[] MSX = {0x000000, 0x21C842, 0x5EDC78, 0x5455ED, 0x7D76FC, 0xD4524D, 0x42EBF5, 0xFC5554, 0xFF7978,
            0xD4C154, 0xE6CE80, 0x21B03B, 0xC95BBA, 0xCCCCCC, 0xFFFFFF};
    static final int[] KC85_FOREGROUND = {0x000000, 0x0000FF, 0xFF0000, 0xFF00FF, 0x00FF00, 0x00FFFF, 0xFFFF00, 0xFFFFFF,
            0x000000, 0xA000FF, 0xFFA000, 0xFF00A0, 0x00FFA0, 0x00A0FF, 0xA0FF00, 0xFFFFFF};
    static final int[] KC85_BACKGROUND = {0x000000, 0x0000A0, 0xA00000, 0xA000A0, 0x00A000, 0x00A0A0, 0xA0A000, 0xA0A0A0};
    static final int[] ORIC = {0x000000, 0xFF0000, 0x00FF00, 0xFFFF00, 0x0000FF, 0xFF00FF, 0x00FFFF, 0xFFFFFF};

    private SystemPalettes() {
    }

    /** ZX Spectrum: black, blue, red, magenta, green, cyan, yellow, white at one brightness. */
    static int[] zx(boolean bright) {
        int level = bright ? 0xFF : 0xD7;
        int[] out = new int[8];
        for (int i = 0; i < 8; i++) {
            out[i] = ((i & 2) != 0 ? level << 16 : 0) | ((i & 4) != 0 ? level << 8 : 0) | ((i & 1) != 0 ? level : 0);
        }
        return out;
    }

    /**
     * Commodore Plus/4 TED: black plus 15 colours at 8 luminances (121 colours), built from YUV with the measured
     * chroma angles (phase -4.5 degrees, saturation 48/256) and luminance levels.
     */
    static int[] plus4() {
        int[] out = new int[121];
        int n = 1;
        double[] angles = {0, 112.5, 292.5, 45, 225, 0, 180, 135, 157.5, -168.75, 78.75, -101.25, -22.5, 11.25, -157.5};
        double[] luminances = {40, 56, 64, 80, 128, 160, 192, 256};
        for (int hue = 0; hue < 15; hue++) {
            for (int lum = 0; lum < 8; lum++) {
                double y = luminances[lum] * 0.867 / 256, s = hue == 0 ? 0 : 48 / 256.0, angle = Math.toRadians(angles[hue] - 4.5);
                out[n++] = yuv(y, s * Math.cos(angle), s * Math.sin(angle));
            }
        }
        return out;
    }

    /** Atari 8-bit GTIA: 16 hues x 16 luminances; hue 0 is grey. */
    static int[] atari() {
        int[] out = new int[256];
        for (int hue = 0; hue < 16; hue++) {
            for (int lum = 0; lum < 16; lum++) {
                double y = 0.05 + 0.9 * lum / 15, s = hue == 0 ? 0 : 0.3;
                double angle = Math.toRadians(180 - (hue - 1) * 24);
                out[hue * 16 + lum] = yuv(y, s * Math.cos(angle), s * Math.sin(angle));
            }
        }
        return out;
    }

    private static int yuv(double y, double u, double v) {
        return rgb(y + 1.140 * v, y - 0.395 * u - 0.581 * v, y + 2.032 * u);
    }

    private static int rgb(double r, double g, double b) {
        return clamp(r * 255) << 16 | clamp(g * 255) << 8 | clamp(b * 255);
    }

    static int clamp(double v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) Math.round(v);
    }

    /** n grey levels spread over the gun range, on the given gun depth. */
    static int[] greys(int n, int bits) {
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            int v = n == 1 ? 0 : i * 255 / (n - 1);
            out[i] = round(v << 16 | v << 8 | v, bits);
        }
        return out;
    }

    /** The fixed palette of an indexed or HAM mode: 16 greys at OCS depth, RGB 4x5x3 levels at AGA depth. */
    static int[] fixed(int n, int bits) {
        if (bits <= 4) {
            int[] g = greys(Math.min(n, 16), 4);
            int[] out = new int[n];
            System.arraycopy(g, 0, out, 0, g.length);
            return out;
        }
        int[] out = new int[n];
        int i = 0;
        for (int r = 0; r < 4 && i < n; r++) {
            for (int g = 0; g < 5 && i < n; g++) {
                for (int b = 0; b < 3 && i < n; b++) {
                    out[i++] = (r * 255 / 3) << 16 | (g * 255 / 4) << 8 | b * 255 / 2;
                }
            }
        }
        return out;
    }

    /** Rounds every gun of a colour to the given number of bits, scaled back to 0-255. */
    static int round(int rgb, int bits) {
        if (bits >= 8) {
            return rgb & 0xFFFFFF;
        }
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            out |= level((rgb >> shift) & 255, bits) << shift;
        }
        return out;
    }

    static int level(int v, int bits) {
        int max = (1 << bits) - 1;
        return (int) Math.round(Math.round(v * max / 255.0) * 255.0 / max);
    }

    /**
     * Archimedes VIDC1 256-colour mode: the pixel's low 4 bits pick one of the 16 palette registers, and
     * bits 4-7 drive red bit 3, green bit 2, green bit 3 and blue bit 3 directly (4 bits a gun).
     */
    static int[] vidc(int[] registers) {
        int[] out = new int[256];
        for (int p = 0; p < 256; p++) {
            int reg = registers[p & 15];
            int r = (reg >> 20 & 7) | (p >> 4 & 1) << 3;
            int g = (reg >> 12 & 3) | (p >> 5 & 1) << 2 | (p >> 6 & 1) << 3;
            int b = (reg >> 4 & 7) | (p >> 7 & 1) << 3;
            out[p] = r * 17 << 16 | g * 17 << 8 | b * 17;
        }
        return out;
    }

    /** The default VIDC registers: bit 2 to red bit 2, bit 3 to blue bit 2, bits 0-1 tint every gun. */
    static int[] vidcDefaultRegisters() {
        int[] regs = new int[16];
        for (int i = 0; i < 16; i++) {
            int tint = i & 3, r = (i >> 2 & 1) << 2 | tint, g = tint, b = (i >> 3 & 1) << 2 | tint;
            regs[i] = r * 17 << 16 | g * 17 << 8 | b * 17;
        }
        return regs;
    }
}
