package al.meshyandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class ViewerToolsTest extends ViewerBase {
    /** The scan that the viewer opened for a derived result. */
    private File opened() throws Exception {
        Intent next = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), next.getComponent().getClassName());
        return new ScanLibrary(viewer.getFilesDir()).resolve(next.getStringExtra("scan"));
    }

    private String error() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    /** Answers the viewer's document picker with a file of this test's own. */
    private void pickFile(File file) {
        Intent picker = shadowOf(viewer).getNextStartedActivityForResult().intent;
        shadowOf(viewer).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    static File text(String content) throws Exception {
        File file = File.createTempFile("plan", ".dxf");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    @Test public void polygonCropKeepsEveryPointInside() throws Exception {
        File parent = grid("Oborr");
        Files.write(new File(parent, "rtk-camera.csv").toPath(), "ar_frame_ns\n".getBytes());
        open(parent);
        tap("Poligon");
        pick(2, 2); pick(6, 2); pick(6, 5); pick(2, 5);
        tap("Prerje poligoni");
        idle();
        File crop = opened();
        assertEquals("Oborr • prerje", ScanLibrary.info(crop).getProperty("name"));
        List<float[]> kept = new ArrayList<>();
        assertEquals(20, CloudIO.read(new File(crop, "cloud.ply"), (x, y, z) -> kept.add(new float[] {x, z})));
        for (float[] p : kept) assertTrue(p[0] >= .2f - 1e-6 && p[0] <= .6f + 1e-6 && p[1] >= .2f - 1e-6 && p[1] <= .5f + 1e-6);
        assertTrue(new File(crop, "rtk-camera.csv").isFile());
        assertEquals(parent.getName(), readProperties(new File(crop, "source.properties")).getProperty("parent"));
    }

    static java.util.Properties readProperties(File file) throws Exception {
        java.util.Properties p = new java.util.Properties();
        try (FileInputStream in = new FileInputStream(file)) { p.load(in); }
        return p;
    }

    @Test public void profileMakesASectionScanWithItsCsv() throws Exception {
        open(grid("Rrugë"));
        tap("Profil / seksion");
        pick(0, 5); pick(10, 5);
        tap("Krijo profilin");
        Live.answer("-1");
        assertEquals("Trashësi e pavlefshme", error());
        tap("Krijo profilin");
        Live.answer("0.10");
        idle();
        File section = opened();
        assertEquals("Rrugë • seksion", ScanLibrary.info(section).getProperty("name"));
        List<String> rows = Files.readAllLines(new File(section, "profile.csv").toPath());
        assertEquals("chainage_m,elevation_local_y_m,offset_m", rows.get(0));
        assertEquals(12, rows.size());
        for (String row : rows.subList(1, rows.size())) {
            String[] v = row.split(",");
            assertEquals(0.2 * Double.parseDouble(v[0]), Double.parseDouble(v[1]), 1e-5);
            assertEquals(0, Double.parseDouble(v[2]), 1e-5);
        }
        assertFalse(new File(section, "rtk-camera.csv").exists());
    }

    @Test public void surfaceFromACellSizeAndItsErrors() throws Exception {
        File scan = grid("Shesh");
        open(scan);
        tap("Krijo surface");
        Live.answer("0");
        idle();
        assertEquals("Madhësi qelize e pavlefshme", error());
        tap("Krijo surface");
        Live.answer("0.003");
        idle();
        assertEquals("Rrit qelizën: maksimumi 256 × 256", error());
        tap("Krijo surface");
        Live.answer("0.1");
        idle();
        assertEquals("Surface 2.5D u ruajt: 200 trekëndësha • OBJ në ZIP", status());
        assertEquals(200, GridSurface.load(new File(scan, "surface.obj")).triangles.size());
        tap("Surface ON/OFF");
        assertFalse(view().showMesh);
        tap("Surface ON/OFF");
        assertTrue(view().showMesh);
    }

    static final String PLAN = "0\nSECTION\n2\nENTITIES\n0\nLINE\n8\nMURI\n10\n0\n20\n0\n11\n10\n21\n0\n"
            + "0\nLWPOLYLINE\n90\n3\n70\n1\n10\n0\n20\n0\n10\n0\n20\n10\n10\n10\n20\n10\n0\nCIRCLE\n10\n5\n20\n5\n40\n1\n0\nENDSEC\n0\nEOF\n";

    @Test public void dxfImportAlignmentAndToggle() throws Exception {
        File scan = grid("Plan");
        open(scan);
        tap("Lidh DXF: 2 pika");
        assertEquals("Importo planimetrinë DXF më parë", status());
        tap("Importo DXF");
        pickFile(text(PLAN));
        assertEquals("DXF: 4 segmente; 1 entitete të pambështetura. Pamje paraprake: përdor Lidh DXF për pozicionim.", status());
        assertEquals(0.1, view().alignment.a, 1e-6);
        tap("Lidh DXF: 2 pika");
        pick(0, 0); pick(10, 0);
        tap("Apliko lidhjen");
        Live.answer("0 0 10 0");
        idle();
        assertEquals("DXF u lidh • shkalla 0.100000 • rotacioni 0.00° • vetëm plan XZ", status());
        assertTrue(view().planAligned);
        assertEquals("0.1", readProperties(new File(scan, "alignment.properties")).getProperty("a").substring(0, 3));
        String aligned = new String(Files.readAllBytes(new File(scan, "plan-aligned.dxf").toPath()), StandardCharsets.US_ASCII);
        assertTrue(aligned, aligned.startsWith("0\nSECTION\n2\nENTITIES\n0\nLINE\n8\nMESHYANDI\n10\n0.0\n20\n0.0\n30\n0.1\n11\n1.0\n21\n0.0\n31\n0.1\n"));
        tap("DXF ON/OFF");
        assertFalse(view().showPlan);

        tap("Importo DXF");
        pickFile(text("0\nSECTION\n2\nENTITIES\n0\nCIRCLE\n10\n5\n20\n5\n40\n1\n0\nENDSEC\n0\nEOF\n"));
        assertEquals("DXF nuk ka LINE/LWPOLYLINE të drejta", error());
        tap("Importo DXF");
        pickFile(text("AC1027 binary\n\u0001\u0002"));
        assertEquals("Kërkohet ASCII DXF", error());
        assertEquals(PLAN, new String(Files.readAllBytes(new File(scan, "plan.dxf").toPath()), StandardCharsets.US_ASCII));
        assertTrue(new File(scan, "alignment.properties").isFile());
        assertEquals(4, view().plan.lines.size());
    }

    @Test public void zipExportHoldsTheWholeScanFolder() throws Exception {
        File scan = grid("Arkiv");
        open(scan);
        tap("Distancë");
        pick(0, 0); pick(3, 3);
        tap("Ruaj matjen");
        tap("Krijo surface");
        Live.answer("0.1");
        idle();
        tap("Importo DXF");
        pickFile(text(PLAN));
        tap("Eksporto ZIP");
        File zip = File.createTempFile("scan", ".zip");
        pickFile(zip);
        assertEquals("ZIP u ruajt: cloud, matjet, surface, DXF dhe profilet e disponueshme", status());
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        names.sort(null);
        assertEquals(List.of("cloud.ply", "measurements.properties", "plan.dxf", "scan.properties", "surface.obj"), names);
    }
}
