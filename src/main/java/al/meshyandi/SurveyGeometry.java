/*
 * Does planar survey math on 3-element float points, where x and z form the ground plane and y is
 * height. It covers distances, polygon area and perimeter, point-in-polygon and self-intersection
 * tests, projection onto a profile line, and a two-point similarity fit from scan coordinates to
 * plan coordinates. Polygons are lists of vertices with an implied closing edge from the last back
 * to the first. All methods are static and share no state.
 */
package al.meshyandi;

import java.util.List;

final class SurveyGeometry {
    /**
     * Uses all three coordinates, so height differences count.
     */
    static double distance(float[] a, float[] b) {
        return Math.sqrt(sq(a[0] - b[0]) + sq(a[1] - b[1]) + sq(a[2] - b[2]));
    }

    /**
     * Ignores y; for example, (0,5,0) to (3,0,4) gives 5.
     */
    static double horizontal(float[] a, float[] b) {
        return Math.hypot(a[0] - b[0], a[2] - b[2]);
    }

    private static double sq(double value) {
        return value * value;
    }

    /**
     * Shoelace formula over x and z, made independent of vertex order by the absolute value. The
     * square (0,0),(2,0),(2,2),(0,2) in x/z sums to 8, giving area 4. Lists with fewer than three
     * points give 0.
     */
    static double area(List<float[]> points) {
        double sum = 0;
        for (int i = 0; i < points.size(); i++) {
            float[] a = points.get(i);
            float[] b = points.get((i + 1) % points.size());
            sum += (double) a[0] * b[2] - (double) b[0] * a[2];
        }
        return Math.abs(sum) * 0.5;
    }

    /**
     * Includes the closing edge, so two points give twice their horizontal distance.
     */
    static double perimeter(List<float[]> points) {
        double sum = 0;
        for (int i = 0; i < points.size(); i++) {
            sum += horizontal(points.get(i), points.get((i + 1) % points.size()));
        }
        return sum;
    }

    // Even-odd test in the x/z plane; points on an edge count as inside
    static boolean inside(List<float[]> polygon, double x, double z) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            float[] a = polygon.get(i);
            float[] b = polygon.get(j);
            // cross is near zero when (x, z) lies on the line through a and b; combined with the
            // padded bounding-box check, this catches points on the edge itself.
            double cross = (x - a[0]) * (b[2] - a[2]) - (z - a[2]) * (b[0] - a[0]);
            if (Math.abs(cross) < 1e-7
                    && x >= Math.min(a[0], b[0]) - 1e-7 && x <= Math.max(a[0], b[0]) + 1e-7
                    && z >= Math.min(a[2], b[2]) - 1e-7 && z <= Math.max(a[2], b[2]) + 1e-7) return true;
            // Toggles for each edge that straddles z and is crossed to the right of x. Because the
            // edge straddles z, b[2] - a[2] is never zero in the division.
            if (a[2] > z != b[2] > z
                    && x < (b[0] - a[0]) * (z - a[2]) / (b[2] - a[2]) + a[0]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Rejects fewer than three vertices, near-zero area, any edge shorter than 1e-5 in x/z, and
     * any pair of non-adjacent edges that touch or cross.
     */
    static boolean simple(List<float[]> polygon) {
        if (polygon.size() < 3 || area(polygon) < 1e-8) return false;
        for (int i = 0; i < polygon.size(); i++) {
            float[] a = polygon.get(i);
            float[] b = polygon.get((i + 1) % polygon.size());
            if (horizontal(a, b) < 1e-5) return false;
            for (int j = i + 1; j < polygon.size(); j++) {
                // Adjacent edge pairs, including the last edge with the first, share a vertex and
                // would always test as touching, so they are skipped.
                if (j == i + 1 || (i == 0 && j == polygon.size() - 1)) continue;
                float[] c = polygon.get(j);
                float[] d = polygon.get((j + 1) % polygon.size());
                double d1 = orient(a, b, c);
                double d2 = orient(a, b, d);
                double d3 = orient(c, d, a);
                double d4 = orient(c, d, b);
                // Opposite or zero orientations on both edges, together with overlapping bounding
                // boxes, mean the segments meet. The box check covers collinear segments, where
                // all four orientations are zero.
                if (d1 * d2 <= 0 && d3 * d4 <= 0
                        && Math.max(Math.min(a[0], b[0]), Math.min(c[0], d[0]))
                        <= Math.min(Math.max(a[0], b[0]), Math.max(c[0], d[0]))
                        && Math.max(Math.min(a[2], b[2]), Math.min(c[2], d[2]))
                        <= Math.min(Math.max(a[2], b[2]), Math.max(c[2], d[2]))) return false;
            }
        }
        return true;
    }

    /**
     * Twice the signed area of triangle a, b, c in x/z; the sign gives the turn direction, and
     * zero means collinear.
     */
    private static double orient(float[] a, float[] b, float[] c) {
        return (double) (b[0] - a[0]) * (c[2] - a[2]) - (double) (b[2] - a[2]) * (c[0] - a[0]);
    }

    /**
     * Returns the distance along the start-to-end line, the unchanged height, and the signed
     * perpendicular offset. With start (0,0,0), end (3,0,4) and point (3,1,4), the length is 5, ux
     * is 0.6 and uz is 0.8, giving (5, 1, 0).
     */
    static double[] section(float[] start, float[] end, float x, float y, float z) {
        double length = horizontal(start, end);
        if (length < 1e-6) throw new IllegalArgumentException("Pikat e profilit përkojnë");
        double ux = (end[0] - start[0]) / length;
        double uz = (end[2] - start[2]) / length;
        return new double[]{
                (x - start[0]) * ux + (z - start[2]) * uz,
                y,
                -(x - start[0]) * uz + (z - start[2]) * ux
        };
    }

    /**
     * A 2D similarity in x/z: a and b are scale times the cosine and sine of the rotation, tx and
     * tz are the translation, and every mapped point gets the fixed height y.
     */
    static final class Alignment {
        final double a;
        final double b;
        final double tx;
        final double tz;
        final double y;

        Alignment(double a, double b, double tx, double tz, double y) {
            this.a = a;
            this.b = b;
            this.tx = tx;
            this.tz = tz;
            this.y = y;
        }

        float[] apply(double u, double v) {
            return new float[]{(float) (a * u - b * v + tx),
                    (float) y,
                    (float) (b * u + a * v + tz)};
        }

        /**
         * Solves the similarity that maps (u1,v1) to designated1 and (u2,v2) to designated2
         * exactly, as a complex division of the plan difference by the scan difference. For
         * example, scan (0,0),(1,0) to plan x/z (10,0),(10,2) gives a=0, b=2, tx=10, tz=0: a
         * quarter turn with scale 2.
         */
        static Alignment fit(double u1, double v1, double u2, double v2,
                             float[] designated1, float[] designated2) {
            double du = u2 - u1;
            double dv = v2 - v1;
            double denom = du * du + dv * dv;
            // Coincident or non-finite scan points, or plan points closer than 1e-6 horizontally,
            // leave the scale undefined or degenerate, so they are rejected.
            if (!Double.isFinite(denom) || denom < 1e-12
                    || horizontal(designated1, designated2) < 1e-6) {
                throw new IllegalArgumentException("Duhen dy pika të ndryshme në plan dhe skanim");
            }
            double dx = designated2[0] - designated1[0];
            double dz = designated2[2] - designated1[2];
            double a = (dx * du + dz * dv) / denom;
            double b = (dz * du - dx * dv) / denom;
            double tx = designated1[0] - a * u1 + b * v1;
            double tz = designated1[2] - b * u1 - a * v1;
            // Height is the mean of the two designated heights, since the fit is only planar.
            return new Alignment(a, b, tx, tz,
                    (designated1[1] + designated2[1]) * 0.5);
        }
    }
}
