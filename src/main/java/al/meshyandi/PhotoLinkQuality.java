/*
 * Shrinks a luminance plane to 160x120 by picking the nearest row and column, then block-matches
 * it against a stored reference. Each 5x5 patch on a grid is searched over a ±12-pixel window for
 * normalised cross-correlation of at least 0.88. A frame is linked when at least 12 patches match
 * across 3 or more quadrants, and only a linked frame, or the first, becomes the new reference.
 */
package al.meshyandi;

/** Measures visual overlap between the current frame and the last linked reference frame. */
final class PhotoLinkQuality {
    static final class Result {
        final boolean linked;
        final int matches;
        final String message;
        Result(boolean linked, int matches, String message) {
            this.linked = linked; this.matches = matches; this.message = message;
        }
    }

    private static final int W = 160, H = 120;
    private byte[] reference;

    Result check(byte[] luminance, int width, int height) {
        byte[] current = new byte[W * H];
        for (int y = 0; y < H; y++) {
            int row = y * height / H;
            for (int x = 0; x < W; x++) current[y * W + x] = luminance[row * width + x * width / W];
        }
        if (reference == null) {
            reference = current;
            return new Result(false, 0, "PRIT • po krijohet referenca vizuale; lëviz pak anash");
        }
        int matches = 0, quadrants = 0;
        // Centres run 20 to 84 in y and 20 to 132 in x, which gives 40 patches. With shifts up to
        // ±12 and the ±2 patch, rows stay within 6..98 and columns within 6..146.
        for (int y = 20; y < H - 20; y += 16) {
            for (int x = 20; x < W - 20; x += 16) {
                double best = 0;
                for (int dy = -12; dy <= 12; dy += 2)
                    for (int dx = -12; dx <= 12; dx += 2)
                        best = Math.max(best, correlation(reference, current, x, y, x + dx, y + dy));
                if (best >= 0.88) {
                    matches++;
                    // Shift precedence is lower than +, so each match sets bit 0 to 3 by its
                    // quadrant.
                    quadrants |= 1 << (x >= W / 2 ? 1 : 0) + (y >= H / 2 ? 2 : 0);
                }
            }
        }
        boolean linked = matches >= 12 && Integer.bitCount(quadrants) >= 3;
        if (linked) reference = current;
        return new Result(linked, matches, linked
                ? "Mbivendosje vizuale paraprake OK"
                : "PRIT • lidhje vizuale e dobët; kthehu pak te pamja e fundit, lëviz ngadalë");
    }

    private static double correlation(byte[] a, byte[] b, int ax, int ay, int bx, int by) {
        double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
        for (int y = -2; y <= 2; y++) for (int x = -2; x <= 2; x++) {
            int va = a[(ay+y)*W + ax+x] & 255, vb = b[(by+y)*W + bx+x] & 255;
            sa += va; sb += vb; saa += va*va; sbb += vb*vb; sab += va*vb;
        }
        saa -= sa*sa/25; sbb -= sb*sb/25;
        // A patch whose squared deviations sum under 625, a standard deviation below 5 grey
        // levels, scores 0, so flat areas never match.
        if (saa < 625 || sbb < 625) return 0;
        return (sab - sa*sb/25) / Math.sqrt(saa*sbb);
    }
}
