/*
 * Exercises SurveyGeometry, GridSurface and DxfPlan on small shapes whose expected values can be
 * checked by hand. xz() places each (x, z) pair on the Y = 0 plane as (x, 0, z), so the polygon
 * routines see plan coordinates. The surface test reuses LibraryTest.ply for its grid, and dxf()
 * wraps entity text in a minimal ENTITIES section before reading it back.
 */
package al.meshyandi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GeometryTest {
    /**
     * Consecutive pairs become (x, 0, z); an odd trailing value is dropped.
     */
    private static List<float[]> xz(float... v) {
        float[][] points = new float[v.length / 2][];
        for (int i = 0; i < points.length; i++) points[i] = new float[] {v[2 * i], 0, v[2 * i + 1]};
        return Arrays.asList(points);
    }

    @Test public void polygonsMustBeSimple() {
        // A 2 × 3 rectangle: area 6 and perimeter 2 + 3 + 2 + 3 = 10. The area case lists the
        // corners in the opposite order, so area is unsigned.
        assertTrue(SurveyGeometry.simple(xz(0, 0, 2, 0, 2, 3, 0, 3)));
        assertEquals(6, SurveyGeometry.area(xz(0, 0, 0, 3, 2, 3, 2, 0)), 1e-9);
        assertEquals(10, SurveyGeometry.perimeter(xz(0, 0, 2, 0, 2, 3, 0, 3)), 1e-9);
        // Edges (0,0)–(2,2) and (2,0)–(0,2) cross.
        assertFalse("bow tie", SurveyGeometry.simple(xz(0, 0, 2, 2, 2, 0, 0, 2)));
        assertFalse("repeated vertex", SurveyGeometry.simple(xz(0, 0, 2, 0, 2, 0, 0, 2)));
        assertFalse("flat", SurveyGeometry.simple(xz(0, 0, 1, 0, 2, 0)));
        // The vertex (2, 0) lies on the edge from (0, 0) to (4, 0).
        assertFalse("touching", SurveyGeometry.simple(xz(0, 0, 4, 0, 4, 4, 2, 0, 0, 4)));
        assertFalse("two points", SurveyGeometry.simple(xz(0, 0, 1, 1)));
    }

    @Test public void insideCountsEdgesAndHonoursNotches() {
        // A square with a V cut down from the top edge to (2, 2).
        List<float[]> notch = xz(0, 0, 4, 0, 4, 4, 2, 2, 0, 4);
        assertTrue(SurveyGeometry.inside(notch, 1, 1));
        // (4, 2) lies on the right edge and (0, 0) is a vertex; both count as inside.
        assertTrue(SurveyGeometry.inside(notch, 4, 2));
        assertTrue(SurveyGeometry.inside(notch, 0, 0));
        // (2, 3) lies in the cut, above the notch point.
        assertFalse(SurveyGeometry.inside(notch, 2, 3));
        assertFalse(SurveyGeometry.inside(notch, 5, 1));
    }

    @Test public void sectionMeasuresAlongAndAcrossTheLine() {
        // The results are {along, y, across}; both cases fit across = dx·oz − dz·ox for the unit
        // XZ direction d and offset o, giving +2 for the first and −1 for the second.
        assertArrayEquals(new double[] {3, 1, 2}, SurveyGeometry.section(new float[] {0, 0, 0}, new float[] {10, 0, 0}, 3, 1, 2), 1e-9);
        assertArrayEquals(new double[] {2, 5, -1}, SurveyGeometry.section(new float[] {1, 0, 1}, new float[] {1, 0, 9}, 2, 5, 3), 1e-9);
        // The line only changes Y, so it has no horizontal direction.
        assertThrows(IllegalArgumentException.class, () -> SurveyGeometry.section(new float[] {1, 0, 1}, new float[] {1, 7, 1}, 0, 0, 0));
    }

    @Test public void alignmentMapsBothPlanPointsOntoTheScan() {
        float[] p = {5, 1, 5}, q = {5, 3, 7};
        // Plan (0, 0) maps to p and (1, 0) to q; the output y is 2, the mean of p.y and q.y.
        SurveyGeometry.Alignment a = SurveyGeometry.Alignment.fit(0, 0, 1, 0, p, q);
        assertArrayEquals(new float[] {5, 2, 5}, a.apply(0, 0), 1e-6f);
        assertArrayEquals(new float[] {5, 2, 7}, a.apply(1, 0), 1e-6f);
        // Plan x runs along scan +z with scale 2, so plan y runs along scan −x: (0, 1) goes to (5
        // − 2, 2, 5).
        assertArrayEquals(new float[] {3, 2, 5}, a.apply(0, 1), 1e-6f);
        // Two equal plan points give no direction.
        assertThrows(IllegalArgumentException.class, () -> SurveyGeometry.Alignment.fit(1, 1, 1, 1, p, q));
    }

    @Test public void surfaceJoinsNeighbouringCellsOnly() throws IOException {
        File ply = LibraryTest.ply(true, false, 5);
        CloudIO.Preview bounds = new CloudIO.Preview(ply);
        GridSurface surface = GridSurface.build(ply, bounds, 0.25);
        // A 5 × 5 grid spaced 0.25 m with 0.25 m cells makes 4 × 4 cells of two triangles each, 32
        // in all.
        assertEquals(2 * 4 * 4, surface.triangles.size());
        File obj = File.createTempFile("surface", ".obj");
        surface.save(obj);
        // Saving to OBJ and loading it back keeps the triangle count.
        assertEquals(surface.triangles.size(), GridSurface.load(obj).triangles.size());
        assertThrows(IOException.class, () -> GridSurface.build(ply, bounds, 2.0 / 600));
        assertThrows(IOException.class, () -> GridSurface.build(ply, bounds, 0.1));
    }

    /**
     * Group-code and value lines, each on its own line, in the DXF text layout.
     */
    private static DxfPlan dxf(String entities) throws IOException {
        File file = File.createTempFile("plan", ".dxf");
        Files.write(file.toPath(), ("0\nSECTION\n2\nENTITIES\n" + entities + "0\nENDSEC\n0\nEOF\n").getBytes(StandardCharsets.US_ASCII));
        return DxfPlan.read(file);
    }

    @Test public void dxfPolylinesCloseOnlyWhenFlagged() throws IOException {
        // An LWPOLYLINE with flag 70 = 0 and three vertices gives two segments; flag 1 closes it
        // into three.
        String open = "0\nLWPOLYLINE\n70\n0\n10\n0\n20\n0\n10\n1\n20\n0\n10\n1\n20\n1\n";
        assertEquals(2, dxf(open).lines.size());
        assertEquals(3, dxf(open.replace("70\n0\n", "70\n1\n")).lines.size());
        // A bulge (group 42) makes an arc segment, which is refused.
        assertThrows(IOException.class, () -> dxf(open.replace("10\n1\n20\n1\n", "10\n1\n20\n1\n42\n0.5\n")));
        // A LINE missing its end Y (group 21) is refused, and so is a 21 with no value.
        assertThrows(IOException.class, () -> dxf("0\nLINE\n10\n0\n20\n0\n11\n5\n"));
        assertThrows(IOException.class, () -> dxf("0\nLINE\n10\n0\n20\n0\n11\n5\n21\n"));
    }
}
