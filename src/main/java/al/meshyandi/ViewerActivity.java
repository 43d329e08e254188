/*
 * Opens one stored scan folder, named by the "scan" intent extra, and lets the user inspect and
 * analyse its point cloud in a CloudView. On a background thread it loads the trajectory, the
 * preview, the surface mesh, saved measurements and an optional DXF plan. Taps on the view add
 * local points to view.picked, and the mode string decides what the measure, polygon, crop,
 * section and align actions do with them. All slow work goes through job(), which sets the shared
 * busy flag, runs off the UI thread and applies its returned Runnable back on the UI thread; most
 * handlers return early while busy. Crops and sections write a new scan folder and open it in
 * another instance of this activity.
 */
package al.meshyandi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/** Renders a saved cloud. Distance/polygon measurements remain in parent local coordinates. */
public class ViewerActivity extends Activity {
    /**
     * Background work returns a Runnable, and job() runs that Runnable through runOnUiThread, so
     * results are assigned to the view there rather than on the worker thread.
     */
    interface Job { Runnable run() throws Exception; }

    /**
     * directory is the scan folder resolved from the intent extra; cloud is its cloud.ply, read
     * again in full by crop, section and surface.
     */
    private File directory, cloud;
    private ScanLibrary library;
    private CloudView view;
    private TextView status;
    /**
     * True from the start of job() until its result or error has been handled on the UI thread;
     * handlers check it so only one job runs at a time.
     */
    private boolean busy;
    /**
     * mode "" means plain rotation with picking off; the other values set by tool() are distance,
     * polygon, section and align.
     */
    private String mode = "", name = "Skanim";
    /**
     * Each saved measurement uses two keys, "m.<millis>" for its text and "m.<millis>.xyz" for its
     * points. The loading job replaces the whole object.
     */
    private java.util.Properties measurements = new java.util.Properties();

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        library = new ScanLibrary(getFilesDir());
        // If the folder or its info cannot be read, the error is shown and the activity finishes
        // before any UI is built.
        try {
            directory = library.resolve(getIntent().getStringExtra("scan"));
            cloud = new File(directory, "cloud.ply");
            name = ScanLibrary.info(directory).getProperty("name", "Skanim");
        } catch (Exception e) { Ui.error(this, e); finish(); return; }
        LinearLayout root = Ui.root(this, name);
        status = Ui.text(this, root, "Po hap skanimin…");
        LinearLayout top = Ui.toolbar(this, root);
        // view is assigned only further down, but this lambda and the other button lambdas
        // dereference it only when tapped, after onCreate has finished.
        Ui.button(this, top, "Pamja", () -> new AlertDialog.Builder(this)
            .setTitle("Pamjet e skanimit lokal").setSingleChoiceItems(new String[]{
              "RGB reale","Lartësi Y lokale","Terren (surface 2.5D)","Realistike (RGB, pika të dendura)"
            }, view.visualMode, (d,i) -> { selectVisual(i); d.dismiss(); }).show());
        Ui.button(this, top, "Trajektore / foto", () -> {
            view.showTrajectory = !view.showTrajectory; view.invalidate(); });
        Ui.button(this, top, "Rrotullo", () -> tool(""));
        Ui.button(this, top, "Sipër", () -> view.top());
        Ui.button(this, top, "Rikthe pamjen", () -> view.reset());
        Ui.button(this, top, "Distancë", () -> tool("distance"));
        Ui.button(this, top, "Poligon", () -> { tool("polygon"); view.top(); });
        // Undo drops the last picked point and reopens the polygon, so it must pass the
        // simple-polygon check again before a save or crop.
        Ui.button(this, top, "Zhbëj pikën", () -> { if (!busy && !view.picked.isEmpty()) {
            view.picked.remove(view.picked.size()-1); view.closed=false; selectionStatus(); view.invalidate(); }});

        view = new CloudView(this, this::picked);
        view.photoClick = this::showPathPhoto;
        // Width -1 (match parent) with height 0 and weight 1 makes the view take all vertical
        // space left between the toolbars.
        root.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout tools = Ui.toolbar(this, root);
        Ui.button(this, tools, "Ruaj matjen", this::saveMeasurement);
        Ui.button(this, tools, "Matjet", this::listMeasurements);
        Ui.button(this, tools, "Prerje poligoni", this::crop);
        Ui.button(this, tools, "Profil / seksion", () -> { tool("section"); view.top(); });
        Ui.button(this, tools, "Krijo profilin", this::section);
        Ui.button(this, tools, "Krijo surface", this::surface);
        Ui.button(this, tools, "Surface ON/OFF", () -> {
            view.showMesh = !view.showMesh; view.invalidate(); });
        LinearLayout plan = Ui.toolbar(this, root);
        Ui.button(this, plan, "Importo DXF", () -> { if (busy) return;
            // Request code 2 is handled in onActivityResult as a DXF import, and request code 3 as
            // the ZIP export.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), 2); });
        Ui.button(this, plan, "Lidh DXF: 2 pika", () -> {
            if (view.plan == null) { message("Importo planimetrinë DXF më parë"); return; }
            tool("align"); view.top(); });
        Ui.button(this, plan, "Apliko lidhjen", this::align);
        Ui.button(this, plan, "DXF ON/OFF", () -> { view.showPlan = !view.showPlan; view.invalidate(); });
        Ui.button(this, plan, "Eksporto ZIP", () -> { if (busy) return;
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/zip")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, "MeshyAndI-analysis-" + System.currentTimeMillis() + ".zip"), 3); });

        Ui.text(this, root, "Tërhiq: rrotullim • 2 gishta: zoom/zhvendosje. Trajektore blu; prek shenjat portokalli për fotot. Matjet kapen te pikat e pamjes (deri 30 mijë); prerjet/surface përdorin të gjitha pikat.");
        setContentView(root);
        // Until this job's Runnable runs, view.cloud is null, so tool(), selectVisual() and
        // surface() return early.
        job("Po ngarkoj skanimin…", () -> {
            java.util.List<Trajectory.Node> path = Trajectory.load(directory);
            CloudIO.Preview preview = new CloudIO.Preview(cloud);
            GridSurface mesh = GridSurface.load(new File(directory, "surface.obj"));
            File propertiesFile = new File(directory, "measurements.properties");
            java.util.Properties loadedMeasurements = new java.util.Properties();
            // A missing measurements file leaves the set empty rather than failing the load.
            if (propertiesFile.isFile()) try (java.io.InputStream in = new java.io.FileInputStream(propertiesFile)) { loadedMeasurements.load(in); }
            DxfPlan loadedPlan = new File(directory, "plan.dxf").isFile()
                ? DxfPlan.read(new File(directory, "plan.dxf")) : null;
            // The alignment is either the saved one or a bounding-box guess from loadAlignment; no
            // alignment is made without a plan.
            SurveyGeometry.Alignment alignment = loadedPlan == null ? null : loadAlignment(loadedPlan, preview);
            return () -> {
                view.trajectory = path; view.cloud = preview;
                // An empty mesh is stored as null, so choosing terrain mode builds a new one.
                view.mesh = mesh.triangles.isEmpty() ? null : mesh; view.plan = loadedPlan; view.alignment = alignment;
                // planAligned is true only when a saved alignment file exists; otherwise the
                // alignment is just the automatic fit.
                view.planAligned = new File(directory, "alignment.properties").isFile();
                measurements = loadedMeasurements; loadMeasurementLines(); view.invalidate();
                // xyz holds three coordinates per point, so length / 3 is the number of preview
                // points shown next to preview.total.
                message(preview.total + " pika • " + (preview.xyz.length / 3) +
                    " në pamje • koordinata lokale në metra");
            };
        });
    }

    /** Switches the cloud's visual mode; the terrain mode builds and saves the surface when missing. */
    private void selectVisual(int selected) {
        // Ignored during a job or before the cloud has loaded.
        if (busy || view.cloud == null) return;
        view.visualMode = selected;
        // Only the terrain choice, index 2, turns the mesh on; every other mode hides it.
        view.showMesh = selected == 2;
        if (selected == 2) {
            view.top();
            if (view.mesh == null) {
                // The cell size is the larger horizontal extent (X or Z) divided by 160, never
                // below 0.02 m. For example, a 40 m extent gives 0.25 m, while a 2 m extent gives
                // 0.0125, which is raised to 0.02.
                double step = Math.max(0.02, Math.max(view.cloud.max[0]-view.cloud.min[0], view.cloud.max[2]-view.cloud.min[2]) / 160f);
                job("Po krijoj pamjen e terrenit…", () -> {
                    GridSurface mesh = GridSurface.build(cloud, view.cloud, step);
                    mesh.save(new File(directory, "surface.obj"));
                    return () -> { view.mesh = mesh; view.invalidate();
                        message("Surface 2.5D lokale; përfshin objektet mbi terren"); };
                });
            }
        }
        // The redraw happens at once in the new mode, even while the mesh is still being built in
        // the background.
        view.invalidate();
    }

    private void showPathPhoto(String frame) {
        // The frame id comes from the photo marker the view reports; photos are looked up under
        // rgbd/.
        File jpeg = new File(directory, "rgbd/" + frame + ".jpg");
        if (!jpeg.isFile()) { message("Fotoja mungon"); return; }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds only the size is read and no bitmap is allocated.
        bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(jpeg.getPath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
        // Halves the decode size until both sides are at most 1600. For example, 4000×3000 goes
        // through sample sizes 1 and 2 and stops at 4, so it decodes at 1000×750.
        while (bounds.outWidth / options.inSampleSize > 1600 ||
                bounds.outHeight / options.inSampleSize > 1600) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(jpeg.getPath(), options);
        ImageView image = new ImageView(this); image.setAdjustViewBounds(true); image.setImageBitmap(bitmap);
        new AlertDialog.Builder(this).setTitle("Foto në trajektore • " + frame).setView(image)
            .setPositiveButton("Mbyll", null).show();
    }

    private void message(String text) { status.setText(text); }

    private void job(String start, Job work) {
        // A second call while a job runs is dropped silently, with no status change.
        if (busy) return;
        busy = true; message(start);
        new Thread(() -> {
            // busy is cleared on the UI thread before done runs. If the activity is finishing or
            // destroyed, the result is discarded but busy is still reset.
            try { Runnable done = work.run(); runOnUiThread(() -> { busy=false;
                if (!isDestroyed() && !isFinishing()) done.run(); }); }
            catch (Exception e) { runOnUiThread(() -> { busy=false; if (!isDestroyed()) {
                message("Veprimi dështoi"); Ui.error(this, e); } }); }
        }, "scan-analysis").start();
    }

    private void tool(String newMode) {
        if (busy || view.cloud == null) return;
        // Switching tools always clears the selection. An empty mode turns picking off, so
        // single-finger drags rotate instead of picking.
        mode = newMode; view.picked.clear(); view.closed=false; view.picking = !newMode.isEmpty(); view.invalidate();
        message(switch(newMode){
            case "distance" -> "Prek 2 pika për distancën 3D";
            case "polygon" -> "Prek kulmet me radhë; Ruaj matjen ose Prerje poligoni";
            case "section" -> "Prek 2 pika për vijën e profilit, pastaj Krijo profilin";
            case "align" -> "Prek 2 pika në skanim që i njeh edhe në DXF";
            default -> "Rrotullo me një gisht; zoom dhe zhvendosje me dy"; }); }

    /**
     * Called by the view with a picked point in the scan's local XYZ.
     */
    private void picked(float[] local) {
        if (busy) return;
        // Polygons accept up to 200 vertices and every other mode accepts 2; further taps are
        // ignored.
        int max = mode.equals("polygon") ? 200 : 2;
        if (view.picked.size() >= max) return;
        view.picked.add(local); selectionStatus(); view.invalidate();
    }

    /**
     * Two points outside polygon mode give the 3D distance, the horizontal distance and ΔY as
     * second Y minus first Y. For example, Y values 1.2 then 0.7 give ΔY -0.500. Locale.US keeps a
     * dot as the decimal separator.
     */
    private String result() {
        java.util.List<float[]> p = view.picked;
        if (p.size() == 2 && !mode.equals("polygon"))
            return String.format(Locale.US, "3D %.3f m • horizontal %.3f m • ΔY %.3f m",
                SurveyGeometry.distance(p.get(0),p.get(1)), SurveyGeometry.horizontal(p.get(0),p.get(1)),
                p.get(1)[1]-p.get(0)[1]);
        // Three or more points give area and perimeter whatever the mode; a polygon with only two
        // points falls through to the count.
        if (p.size() >= 3)
            return String.format(Locale.US, "Sipërfaqe XZ %.3f m² • perimetër horizontal %.3f m",
                SurveyGeometry.area(p), SurveyGeometry.perimeter(p));
        return p.size() + " pika të zgjedhura";
    }

    private void selectionStatus() { message(result()); }

    /**
     * Clones each array, so later undo or tool changes to view.picked cannot alter a polygon a
     * background job is still using.
     */
    private static java.util.List<float[]> copy(java.util.List<float[]> points) {
        java.util.List<float[]> copied = new java.util.ArrayList<>();
        for (float[] point : points) copied.add(point.clone());
        return copied;
    }

    private boolean polygon() {
        // view.closed is set only after the vertices pass SurveyGeometry.simple.
        if (!SurveyGeometry.simple(view.picked)) {
            message("Zgjidh ≥3 kulme pa kryqëzim dhe me sipërfaqe jo zero"); return false; }
        view.closed=true; view.invalidate(); return true;
    }

    private void saveMeasurement() {
        if (busy) return;
        // Polygons must pass the simple check and distances need exactly 2 points; every other
        // mode is refused with a hint.
        if (mode.equals("polygon")) { if (!polygon()) return; }
        else if (!mode.equals("distance") || view.picked.size() != 2) {
            message("Zgjidh Distancë (2 pika) ose Poligon (≥3 pika)"); return; }
        // Keys are unique per millisecond, so a second save in the same millisecond replaces the
        // first.
        String id = "m." + System.currentTimeMillis();
        String text = (mode.equals("polygon") ? "Poligon: " : "Distancë: ") + result();
        StringBuilder sb = new StringBuilder();
        // Each point is written as "x,y,z;". For example, two points give
        // "1.0,2.0,3.0;4.0,5.0,6.0;". split(";") drops the trailing empty piece when the text is
        // read back.
        for (float[] p : view.picked) sb.append(p[0]).append(',').append(p[1]).append(',').append(p[2]).append(';');
        measurements.setProperty(id, text);
        measurements.setProperty(id + ".xyz", sb.toString());
        // The in-memory set is updated before the write. If saving fails, the entry stays in
        // memory but the annotation lines are not rebuilt.
        try { ScanLibrary.saveProperties(new File(directory, "measurements.properties"), measurements);
              loadMeasurementLines(); message("Matja u ruajt • " + result());
        } catch (Exception e) { Ui.error(this, e); }
        view.invalidate();
    }

    /**
     * Rebuilds every annotation polyline from the .xyz keys. A row with a bad number, fewer than
     * three fields or an empty value throws and is skipped as a whole.
     */
    private void loadMeasurementLines() {
        view.annotations.clear();
        for (String key : measurements.stringPropertyNames()) {
            if (!key.endsWith(".xyz")) continue;
            java.util.List<float[]> points = new java.util.ArrayList<>();
            try { for (String text : measurements.getProperty(key).split(";")) {
                String[] p = text.split(","); points.add(new float[]{Float.parseFloat(p[0]),Float.parseFloat(p[1]),Float.parseFloat(p[2])}); }
              view.annotations.add(points); } catch (RuntimeException ignored) { /* skip corrupt rows */ }
        }
    }

    private void listMeasurements() {
        java.util.List<String> rows = new java.util.ArrayList<>();
        // Only the text rows are listed, in the order the Properties key set returns them, not in
        // save order.
        for (String key : measurements.stringPropertyNames()) if (!key.endsWith(".xyz")) rows.add(measurements.getProperty(key));
        new AlertDialog.Builder(this).setTitle("Matjet e ruajtura")
            .setMessage(rows.isEmpty() ? "Nuk ka matje" : String.join("\n\n", rows))
            .setPositiveButton("OK", null).show();
    }

    private void crop() {
        // Cropping needs a valid polygon; the vertices are copied before the job starts.
        if (busy || !polygon()) return;
        java.util.List<float[]> polygon = copy(view.picked);
        job("Po pres të gjitha pikat sipas poligonit XZ…", () -> {
            File target = library.create();
            try {
                // Keeps every full-cloud point whose X and Z fall inside the polygon, whatever its
                // Y, and returns the number kept.
                int kept = CloudIO.filter(cloud, new File(target, "cloud.ply"),
                    (x,y,z) -> SurveyGeometry.inside(polygon, x, z));
                inheritRtk(target); ScanLibrary.finish(target, name + " • prerje", kept);
            } catch (Exception e) { ScanLibrary.discard(target); throw e; }
            // The derived scan opens in a new viewer, and this one stays underneath it.
            return () -> open(target);
        });
    }

    private void section() {
        if (busy || !mode.equals("section") || view.picked.size() != 2) {
            message("Zgjidh Profil / seksion dhe 2 pika"); return; }
        // The line ends are cloned so the job keeps them after the selection changes.
        float[] a = view.picked.get(0).clone(); float[] b = view.picked.get(1).clone();
        double length = SurveyGeometry.horizontal(a, b);
        // Lines shorter than 1 mm horizontally are rejected, because the chainage range 0..length
        // would be almost empty.
        if (length < 0.001) { message("Vija e profilit është tepër e shkurtër"); return; }
        Ui.input(this, "Trashësia totale e seksionit (m)", "0.10", text -> {
            try { double width = Double.parseDouble(text);
                // Non-finite or non-positive widths throw, and so does unparsable text; the catch
                // below shows the error.
                if (!Double.isFinite(width) || width <= 0) throw new IllegalArgumentException("Trashësi e pavlefshme");
                job("Po krijoj seksionin dhe CSV…", () -> {
                    File target = library.create();
                    try {
                        File filtered = new File(target, "cloud.ply");
                        int kept = CloudIO.filter(cloud, filtered, (x,y,z) -> {
                            double[] s = SurveyGeometry.section(a, b, x, y, z);
                            // section() yields chainage, elevation and offset, as the CSV header
                            // names them. A point is kept when its chainage lies in [0, length]
                            // and its absolute offset is at most half the width. For example, 0.10
                            // keeps offsets within ±0.05 m.
                            return s[0] >= 0 && s[0] <= length && Math.abs(s[2]) <= width / 2;
                        });
                        try (java.io.BufferedWriter csv = new java.io.BufferedWriter(
                                new java.io.FileWriter(new File(target, "profile.csv")))) {
                            csv.write("chainage_m,elevation_local_y_m,offset_m\n");
                            // A second pass over the filtered file writes one CSV row per kept
                            // point.
                            CloudIO.read(filtered, (x,y,z) -> { double[] s = SurveyGeometry.section(a,b,x,y,z);
                                csv.write(s[0] + "," + s[1] + "," + s[2] + "\n"); });
                        }
                        inheritRtk(target); ScanLibrary.finish(target, name + " • seksion", kept);
                    } catch (Exception e) { ScanLibrary.discard(target); throw e; }
                    return () -> open(target); });
            } catch (Exception e) { Ui.error(this, e); }
        });
    }

    /**
     * Copies the RTK file if present and records the parent folder name, with a note that
     * coordinates stay in the parent's local frame.
     */
    private void inheritRtk(File destination) throws java.io.IOException {
        File rtk = new File(directory, "rtk-camera.csv");
        // Files.copy without REPLACE_EXISTING would fail on an existing file; the target here is
        // newly created.
        if (rtk.isFile()) Files.copy(rtk.toPath(), new File(destination, "rtk-camera.csv").toPath());
        java.util.Properties source = new java.util.Properties(); source.setProperty("parent", directory.getName());
        source.setProperty("coordinates", "Parent local XYZ, no georeferencing");
        ScanLibrary.saveProperties(new File(destination, "source.properties"), source);
    }

    private void open(File derived) {
        startActivity(new Intent(this, ViewerActivity.class).putExtra("scan", derived.getName()));
    }

    private void surface() {
        if (busy || view.cloud == null) return;
        // The suggested cell is the larger horizontal extent divided by 80, coarser than the /160
        // used by terrain mode, and at least 0.02 m.
        double suggestion = Math.max(0.02, Math.max(view.cloud.max[0]-view.cloud.min[0],
            view.cloud.max[2]-view.cloud.min[2]) / 80f);
        Ui.input(this, "Surface 2.5D: qeliza (m), Y mesatare",
            String.format(Locale.US, "%.3f", suggestion), text -> {
            try { double step = Double.parseDouble(text);
                job("Po krijoj surface nga të gjitha pikat…", () -> {
                    GridSurface mesh = GridSurface.build(cloud, view.cloud, step);
                    mesh.save(new File(directory, "surface.obj"));
                    return () -> { view.mesh = mesh; view.showMesh = true; view.invalidate();
                        message("Surface 2.5D u ruajt: " + mesh.triangles.size() + " trekëndësha • OBJ në ZIP"); };
                });
            } catch (Exception e) { Ui.error(this, e); }
        });
    }

    private SurveyGeometry.Alignment loadAlignment(DxfPlan plan, CloudIO.Preview preview) throws java.io.IOException {
        File file = new File(directory, "alignment.properties");
        // A saved alignment is returned as stored, and the automatic fit below is skipped.
        if (file.isFile()) { java.util.Properties p = new java.util.Properties();
            try (java.io.InputStream in = new java.io.FileInputStream(file)) { p.load(in); }
            return new SurveyGeometry.Alignment(Double.parseDouble(p.getProperty("a")), Double.parseDouble(p.getProperty("b")),
                Double.parseDouble(p.getProperty("tx")), Double.parseDouble(p.getProperty("tz")),
                Double.parseDouble(p.getProperty("y"))); }
        // Bounding box of all plan segments, each held as x1, y1, x2, y2, with plan Y compared
        // against the cloud's Z.
        double minx=Double.POSITIVE_INFINITY,minz=minx,maxx=Double.NEGATIVE_INFINITY,maxz=maxx;
        for (double[] l : plan.lines) { minx=Math.min(minx,Math.min(l[0],l[2])); maxx=Math.max(maxx,Math.max(l[0],l[2]));
            minz=Math.min(minz,Math.min(l[1],l[3])); maxz=Math.max(maxz,Math.max(l[1],l[3])); }
        // The scale is the cloud's larger horizontal extent over the plan's larger extent, both
        // floored against zero. For example, a 20 m cloud and a plan 200 units wide give 0.1.
        double scale = Math.max(0.01, Math.max(preview.max[0]-preview.min[0], preview.max[2]-preview.min[2])) /
            Math.max(0.001, Math.max(maxx-minx, maxz-minz));
        // There is no rotation (b = 0). tx is chosen so that scale × plan centre + tx equals the
        // cloud centre. For example, plan X 0..200 and cloud X -10..10 give tx = 0 - 200 × 0.1 / 2
        // = -10. Height is the cloud's minimum Y.
        return new SurveyGeometry.Alignment(scale, 0,
            (preview.min[0]+preview.max[0])/2 - (minx+maxx)*scale/2,
            (preview.min[2]+preview.max[2])/2 - (minz+maxz)*scale/2, preview.min[1]);
    }

    private void align() {
        if (busy || view.plan == null || !mode.equals("align") || view.picked.size() != 2) {
            message("Importo DXF, zgjidh Lidh DXF dhe prek 2 pika"); return; }
        // The first plan segment's ends prefill the input as a starting value.
        double[] first = view.plan.lines.get(0);
        float[] a = view.picked.get(0).clone(); float[] b = view.picked.get(1).clone();
        Ui.input(this, "Koordinatat DXF: X1 Y1 X2 Y2",
            first[0]+" "+first[1]+" "+first[2]+" "+first[3], text -> {
            // Numbers may be separated by spaces, commas or semicolons.
            try { String[] p = text.trim().split("[\\s,;]+");
                if (p.length != 4) throw new IllegalArgumentException("Shkruaj 4 numra: X1 Y1 X2 Y2");
                // Fits the two typed plan coordinates to the two picked local points a and b.
                SurveyGeometry.Alignment result = SurveyGeometry.Alignment.fit(Double.parseDouble(p[0]), Double.parseDouble(p[1]),
                    Double.parseDouble(p[2]), Double.parseDouble(p[3]), a, b);
                job("Po ruaj lidhjen DXF…", () -> {
                    java.util.Properties props = new java.util.Properties();
                    props.setProperty("a", result.a + ""); props.setProperty("b", result.b + "");
                    props.setProperty("tx", result.tx + ""); props.setProperty("tz", result.tz + "");
                    props.setProperty("y", result.y + "");
                    ScanLibrary.saveProperties(new File(directory, "alignment.properties"), props);
                    // An aligned copy of the plan is written next to the saved parameters.
                    view.plan.writeAligned(new File(directory, "plan-aligned.dxf"), result);
                    return () -> { view.alignment = result; view.planAligned = true; view.invalidate();
                        // a and b act as scale×cos and scale×sin, so hypot gives the scale and
                        // atan2 the rotation. For example, a = 0 and b = 2 give scale 2 and 90°.
                        message(String.format(Locale.US, "DXF u lidh • shkalla %.6f • rotacioni %.2f° • vetëm plan XZ",
                            Math.hypot(result.a, result.b), Math.toDegrees(Math.atan2(result.b, result.a)))); };
                });
            } catch (Exception e) { Ui.error(this, e); }
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or a missing URI is ignored.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // The file is copied to a temporary file and parsed first, so plan.dxf is replaced only
        // once parsing succeeds.
        if (request == 2) job("Po lexoj planimetrinë DXF…", () -> {
            File temporary = new File(directory, "plan-import.tmp");
            try {
                try (InputStream in = getContentResolver().openInputStream(uri);
                     FileOutputStream out = new FileOutputStream(temporary)) {
                    if (in == null) throw new java.io.IOException("DXF nuk u hap");
                    byte[] buffer = new byte[65536]; int read; long total=0;
                    while ((read = in.read(buffer)) != -1) {
                        // The import aborts once more than 20,000,000 bytes have been read; the
                        // temporary file is removed in finally.
                        total += read; if (total > 20_000_000) throw new java.io.IOException("DXF mbi 20 MB");
                        out.write(buffer, 0, read);
                    }
                }
                DxfPlan plan = DxfPlan.read(temporary);
                Files.move(temporary.toPath(), new File(directory, "plan.dxf").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                // The old alignment and aligned copy belonged to the previous plan, so both are
                // deleted and a fresh automatic fit is made.
                new File(directory, "alignment.properties").delete();
                new File(directory, "plan-aligned.dxf").delete();
                SurveyGeometry.Alignment alignment = loadAlignment(plan, view.cloud);
                return () -> { view.plan = plan; view.alignment = alignment; view.planAligned = false;
                    view.showPlan=true; view.invalidate();
                    message("DXF: " + plan.lines.size() + " segmente; " + plan.ignored +
                        " entitete të pambështetura. Pamje paraprake: përdor Lidh DXF për pozicionim."); };
            } finally { temporary.delete(); }
        });
        // Zips the whole scan folder, with an empty path prefix, into the chosen document.
        if (request == 3) job("Po eksportoj skanimin dhe analizat…", () -> {
            try (java.io.OutputStream out = getContentResolver().openOutputStream(uri)) {
                if (out == null) throw new java.io.IOException("ZIP nuk u hap");
                try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
                    RgbdRecorder.zipDirectory(directory, "", zip); }
            }
            return () -> message("ZIP u ruajt: cloud, matjet, surface, DXF dhe profilet e disponueshme"); });
    }
}
