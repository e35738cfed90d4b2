/*
 * Turns 24-bit RGB colours into vectors in the chosen space and measures the distances between
 * them. A hashed slot cache lets a repeated pixel colour be converted only once. Callers build the
 * palette's vectors with vecs(), convert pixels with cached() or vec(), then compare with dist()
 * or nearest(). The kind fixed at construction decides both the vector space and the distance
 * formula.
 */
package app;

/**
 * Colour distances: plain RGB, ICtCp with the ITP distance (BT.2100 PQ, white at 100 cd/m2), CIELAB with
 * CIE76, CIE94 (graphic arts) and CIEDE2000. vec() maps a colour into the metric's space once, so that
 * palettes and pixels are converted a single time and dist() compares the vectors.
 */
final class ColorMetric {
    static final int RGB = 0, ITP = 1, CIE76 = 2, CIE94 = 3, CIEDE2000 = 4;
    /**
     * sRGB decoding table: maps each 8-bit gun value to linear light, filled once when the class
     * loads.
     */
    private static final double[] LINEAR = new double[256];

    static {
        for (int i = 0; i < 256; i++) {
            double v = i / 255.0;
            LINEAR[i] = v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
        }
    }

    final int kind;
    /**
     * 65536 direct-mapped slots; a colour that hashes to an occupied slot replaces what is there.
     */
    private final Slot[] cache = new Slot[1 << 16];

    /** One remembered colour and its vector (direct-mapped, safe to share between threads). */
    private static final class Slot {
        final int rgb;
        final double[] vec;

        Slot(int rgb, double[] vec) {
            this.rgb = rgb;
            this.vec = vec;
        }
    }

    ColorMetric(int kind) {
        this.kind = kind;
    }

    /** The metric the window or command line chose: "CIEDE" outside HAM, else RGB or the perceptual list's entry. */
    static ColorMetric of(HAM_convert c, boolean ham) {
        // Outside HAM, a selected and enabled dual checkbox overrides the perceptual choice;
        // otherwise an unselected perceptual box means plain RGB.
        if (!ham && c.dualCheckBox.isSelected() && c.dualCheckBox.isEnabled()) {
            return new ColorMetric(CIEDE2000);
        }
        if (!c.perceptualColorCheckBox.isSelected()) {
            return new ColorMetric(RGB);
        }
        // List index 0, 1 and 2 give ITP, CIE76 and CIE94; no selection (-1) counts as 0.
        return new ColorMetric(new int[]{ITP, CIE76, CIE94}[Math.max(0, c.colorDistanceComboBox.getSelectedIndex())]);
    }

    /** vec(rgb), remembered for colours met again. */
    double[] cached(int rgb) {
        // The colour is multiplied by an odd constant, and the top 16 bits of the 32-bit product
        // pick the slot. The stored rgb is compared, so a collision recomputes the vector instead
        // of returning another colour's.
        int index = (rgb * 0x9E3779B1) >>> 16;
        Slot slot = cache[index];
        if (slot == null || slot.rgb != rgb) {
            slot = new Slot(rgb, vec(rgb));
            cache[index] = slot;
        }
        return slot.vec;
    }

    double[] vec(int rgb) {
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        if (kind == RGB) {
            // RGB keeps the raw gun values 0-255, so distances in that space reach about 441.
            return new double[]{r, g, b};
        }
        double lr = LINEAR[r], lg = LINEAR[g], lb = LINEAR[b];
        if (kind == ITP) {
            // Linear RGB is mixed into another RGB basis, then into LMS with integer weights over
            // 4096, and each signal goes through pq(). The returned values are I, half of Ct and
            // Cp, each times 720, so plain Euclidean distance yields the ITP distance.
            double r2 = 0.6274 * lr + 0.3293 * lg + 0.0433 * lb;
            double g2 = 0.0691 * lr + 0.9195 * lg + 0.0114 * lb;
            double b2 = 0.0164 * lr + 0.0880 * lg + 0.8956 * lb;
            double l = pq((1688 * r2 + 2146 * g2 + 262 * b2) / 4096 * 0.01);
            double m = pq((683 * r2 + 2951 * g2 + 462 * b2) / 4096 * 0.01);
            double s = pq((99 * r2 + 309 * g2 + 3688 * b2) / 4096 * 0.01);
            return new double[]{720 * (0.5 * l + 0.5 * m), 720 * 0.5 * (6610 * l - 13613 * m + 7003 * s) / 4096,
                    720 * (17933 * l - 17390 * m - 543 * s) / 4096};
        }
        // CIELAB: linear RGB is converted to XYZ, X and Z are divided by the white point's values
        // (Y is already 1), and each goes through f(). L then runs from 0 for black to 100 for
        // white.
        double x = f((0.4124564 * lr + 0.3575761 * lg + 0.1804375 * lb) / 0.95047);
        double y = f(0.2126729 * lr + 0.7151522 * lg + 0.0721750 * lb);
        double z = f((0.0193339 * lr + 0.1191920 * lg + 0.9503041 * lb) / 1.08883);
        return new double[]{116 * y - 16, 500 * (x - y), 200 * (y - z)};
    }

    private static double pq(double y) {
        double p = Math.pow(y, 0.1593017578125);
        return Math.pow((0.8359375 + 18.8515625 * p) / (1 + 18.6875 * p), 78.84375);
    }

    private static double f(double t) {
        // Cube root above (6/29)^3, with a linear segment below it that meets the cube root at
        // that point, so very dark values avoid the cube root's steep slope near zero.
        return t > 216.0 / 24389 ? Math.cbrt(t) : t * 24389 / 3132 + 4.0 / 29;
    }

    double dist(int a, int b) {
        // Converts both colours afresh, without the cache.
        return dist(vec(a), vec(b));
    }

    double dist(double[] p, double[] q) {
        if (kind == CIE94) {
            return cie94(p, q);
        }
        if (kind == CIEDE2000) {
            return ciede2000(p, q);
        }
        // RGB, ITP and CIE76 all use the Euclidean distance between the vectors.
        double d0 = p[0] - q[0], d1 = p[1] - q[1], d2 = p[2] - q[2];
        return Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);
    }

    /**
     * The weights come from the first argument's chroma c1, so swapping p and q can change the
     * result. dh2, the squared hue difference, is clamped at 0 because rounding can make it
     * slightly negative.
     */
    static double cie94(double[] p, double[] q) {
        double c1 = Math.hypot(p[1], p[2]), c2 = Math.hypot(q[1], q[2]);
        double dl = p[0] - q[0], dc = c1 - c2, da = p[1] - q[1], db = p[2] - q[2];
        double dh2 = Math.max(0, da * da + db * db - dc * dc);
        double sc = 1 + 0.045 * c1, sh = 1 + 0.015 * c1;
        return Math.sqrt(dl * dl + dc * dc / (sc * sc) + dh2 / (sh * sh));
    }

    static double ciede2000(double[] p, double[] q) {
        double c1 = Math.hypot(p[1], p[2]), c2 = Math.hypot(q[1], q[2]);
        double cm7 = Math.pow((c1 + c2) / 2, 7);
        // g scales a* up for low mean chroma: it is 0.5 when both chromas are 0 and shrinks toward
        // 0 as chroma grows.
        double g = 0.5 * (1 - Math.sqrt(cm7 / (cm7 + 6103515625.0)));
        double a1 = p[1] * (1 + g), a2 = q[1] * (1 + g);
        double cp1 = Math.hypot(a1, p[2]), cp2 = Math.hypot(a2, q[2]);
        double h1 = cp1 == 0 ? 0 : (Math.toDegrees(Math.atan2(p[2], a1)) + 360) % 360;
        double h2 = cp2 == 0 ? 0 : (Math.toDegrees(Math.atan2(q[2], a2)) + 360) % 360;
        double dL = q[0] - p[0], dC = cp2 - cp1, dh = 0;
        // The hue difference counts only when both chromas are non-zero, and it is folded into
        // -180..180; hues 350 and 10 give 20.
        if (cp1 * cp2 != 0) {
            dh = h2 - h1;
            dh = dh > 180 ? dh - 360 : dh < -180 ? dh + 360 : dh;
        }
        double dH = 2 * Math.sqrt(cp1 * cp2) * Math.sin(Math.toRadians(dh / 2));
        double lm = (p[0] + q[0]) / 2, cm = (cp1 + cp2) / 2, hm = h1 + h2;
        if (cp1 * cp2 != 0) {
            // The mean hue goes the short way round. Hues 350 and 10 sum to 360 and differ by more
            // than 180, and the sum is not below 360, so the mean is (360 - 360) / 2 = 0. If a
            // chroma is zero, hm stays the plain sum.
            hm = Math.abs(h1 - h2) <= 180 ? hm / 2 : hm < 360 ? (hm + 360) / 2 : (hm - 360) / 2;
        }
        double t = 1 - 0.17 * Math.cos(Math.toRadians(hm - 30)) + 0.24 * Math.cos(Math.toRadians(2 * hm))
                + 0.32 * Math.cos(Math.toRadians(3 * hm + 6)) - 0.20 * Math.cos(Math.toRadians(4 * hm - 63));
        double l50 = (lm - 50) * (lm - 50);
        double sl = 1 + 0.015 * l50 / Math.sqrt(20 + l50), sc = 1 + 0.045 * cm, sh = 1 + 0.015 * cm * t;
        double cm7b = Math.pow(cm, 7);
        // rt is the rotation term for blue hues; it is strongest near a mean hue of 275.
        double rt = -2 * Math.sqrt(cm7b / (cm7b + 6103515625.0))
                * Math.sin(Math.toRadians(60 * Math.exp(-Math.pow((hm - 275) / 25, 2))));
        double x = dL / sl, y = dC / sc, z = dH / sh;
        return Math.sqrt(x * x + y * y + z * z + rt * y * z);
    }

    /** Index of the entry of vecs nearest to v. */
    int nearest(double[] v, double[][] vecs) {
        // Ties keep the lowest index, and an empty vecs gives 0.
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < vecs.length; i++) {
            double d = dist(v, vecs[i]);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    double[][] vecs(int[] colors) {
        double[][] out = new double[colors.length][];
        for (int i = 0; i < colors.length; i++) {
            out[i] = vec(colors[i]);
        }
        return out;
    }
}
