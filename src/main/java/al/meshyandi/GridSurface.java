/*
 * Builds a 2.5D surface by sorting survey points into square cells on the XZ plane, averaging each
 * cell's points into one vertex, and joining the vertices of neighbouring cells into triangles.
 * build reads the point file once through CloudIO.read and keeps running sums per cell. It then
 * tries two triangles for each grid square. save writes every triangle as three unshared OBJ
 * vertices plus one face, and load rebuilds the triangles by grouping every three "v" lines.
 */
package al.meshyandi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** 2.5D mean-height surface built from survey points on a regular XZ grid. */
final class GridSurface {
    /**
     * Each entry holds nine floats: the x, y, z of three corners in order.
     */
    final List<float[]> triangles = new ArrayList<>();

    static GridSurface build(File source, CloudIO.Preview bounds, double cell)
            throws IOException {
        // Rejects NaN, infinity, zero and negative cell sizes.
        if (!Double.isFinite(cell) || cell <= 0.0)
            throw new IOException("Madhësi qelize e pavlefshme");
        double spanX = bounds.max[0] - bounds.min[0];
        double spanZ = bounds.max[2] - bounds.min[2];
        // Allows at most 255 cell widths per axis, which gives 256 cells; the small tolerance lets
        // an exact span such as 25.5 with cell 0.1 pass despite rounding.
        if (spanX / cell > 255.000001 || spanZ / cell > 255.000001)
            throw new IOException("Rrit qelizën: maksimumi 256 × 256");
        // The +1 adds the cell that holds the max edge, and +1e-6 absorbs floating error. For
        // example, spanX 10 with cell 1 gives 11 columns.
        int cols = (int) Math.floor(spanX / cell + 1e-6) + 1;
        int rows = (int) Math.floor(spanZ / cell + 1e-6) + 1;
        int count = cols * rows;
        double[] sx = new double[count];
        double[] sy = new double[count];
        double[] sz = new double[count];
        int[] n = new int[count];
        CloudIO.read(source, (x, y, z) -> {
            // Math.min folds points that lie exactly on the max edge into the last column or row.
            int c = Math.min(cols - 1, (int) Math.floor((x - bounds.min[0]) / cell + 1e-6));
            int r = Math.min(rows - 1, (int) Math.floor((z - bounds.min[2]) / cell + 1e-6));
            int i = r * cols + c;
            sx[i] += x; sy[i] += y; sz[i] += z; n[i]++;
        });
        float[][] vertices = new float[count][];
        // Cells with no points keep a null vertex, and add treats a null as a hole.
        for (int i = 0; i < count; i++) if (n[i] > 0)
            vertices[i] = new float[]{(float)(sx[i]/n[i]), (float)(sy[i]/n[i]), (float)(sz[i]/n[i])};
        GridSurface surface = new GridSurface();
        for (int r = 0; r < rows - 1; r++) for (int c = 0; c < cols - 1; c++) {
            // a is the cell, b its right neighbour, c0 the cell in the next row and d the
            // diagonal; the square is split along the b–c0 diagonal.
            int a = r * cols + c, b = a + 1, c0 = a + cols, d = c0 + 1;
            surface.add(vertices[a], vertices[c0], vertices[b], cell);
            surface.add(vertices[b], vertices[c0], vertices[d], cell);
        }
        // This is always the case when cols or rows is 1, because the loop above never runs.
        if (surface.triangles.isEmpty())
            throw new IOException("Nuk ka qeliza fqinje; provo qelizë më të madhe");
        return surface;
    }

    private void add(float[] a, float[] b, float[] c, double cell) {
        // Drops the triangle if a corner is empty or any edge is longer than three cells; with
        // cell 0.5, any edge over 1.5 is rejected.
        if (a == null || b == null || c == null
                || SurveyGeometry.distance(a, b) > 3.0 * cell
                || SurveyGeometry.distance(a, c) > 3.0 * cell
                || SurveyGeometry.distance(b, c) > 3.0 * cell) return;
        triangles.add(new float[]{a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2]});
    }

    void save(File target) throws IOException {
        // The target is replaced only after the whole temporary file is written without a writer
        // error.
        File tmp = new File(target.getPath() + ".tmp");
        try (PrintWriter w = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(tmp), StandardCharsets.US_ASCII))) {
            w.println("# MeshyAndI 2.5D mean-height surface; local metres, Y up");
            int vertex = 1;
            for (float[] t : triangles) {
                // Vertices are not shared, so the 1-based face indices advance by 3 per triangle.
                for (int i = 0; i < 9; i += 3)
                    w.println("v " + t[i] + " " + t[i + 1] + " " + t[i + 2]);
                w.println("f " + vertex + " " + (vertex + 1) + " " + (vertex + 2));
                vertex += 3;
            }
            // PrintWriter swallows IOExceptions; checkError flushes and reports them.
            if (w.checkError()) throw new IOException("Surface nuk u ruajt");
        }
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static GridSurface load(File source) throws IOException {
        GridSurface surface = new GridSurface();
        // A missing file gives an empty surface, not an error.
        if (!source.isFile()) return surface;
        try (BufferedReader reader = new BufferedReader(new FileReader(source))) {
            String line;
            float[] t = new float[9];
            int filled = 0;
            // Only "v " lines are read and faces are ignored, because save writes vertices in
            // triangle order; a trailing incomplete group is dropped.
            while ((line = reader.readLine()) != null) if (line.startsWith("v ")) {
                String[] p = line.split("\\s+");
                for (int i = 1; i <= 3; i++) t[filled++] = Float.parseFloat(p[i]);
                if (filled == 9) {
                    surface.triangles.add(t); t = new float[9]; filled = 0;
                    // A grid of 256 × 256 cells gives at most 255 × 255 × 2 = 130,050 triangles,
                    // which is under this cap.
                    if (surface.triangles.size() > 131_072)
                        throw new IOException("Surface tepër e madhe");
                }
            }
        }
        return surface;
    }
}
