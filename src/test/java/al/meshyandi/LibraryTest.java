/*
 * Tests LibraryActivity the way a user reaches it: open() taps the launcher button in MainActivity
 * and builds the library from the intent it started, and importPly() goes through the document
 * picker by feeding a file Uri back as its result. ply() writes square point grids in ASCII or
 * little-endian binary with optional colour, and other test classes reuse it. The tests check
 * listing order, opening a scan, import of each PLY variant, refusal of a bad file, and rename and
 * delete from the long-press menu.
 */
package al.meshyandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private ActivityController<LibraryActivity> controller;

    @After public void close() { if (controller != null) controller.pause().stop().destroy(); }

    /** The library as the launcher's "Biblioteka" button opens it. */
    private LibraryActivity open() {
        Live live = Live.start(MainActivity.class, false);
        live.tap("Biblioteka • skanimet dhe mjetet 3D");
        // The intent is taken before closing the launcher, then replayed to build the library.
        Intent intent = shadowOf(live.activity).getNextStartedActivity();
        live.close();
        controller = Robolectric.buildActivity(LibraryActivity.class, intent).setup();
        return controller.get();
    }

    /** An n × n grid of points over 1 m × 1 m of XZ, Y rising with X. */
    static File ply(boolean ascii, boolean color, int n) throws IOException {
        // With n = 4, x and z step through 0, 1/3, 2/3 and 1, and y = 0.2x. An empty face element
        // follows the vertices, so readers must skip it.
        File file = File.createTempFile("grid", ".ply");
        String header = "ply\nformat " + (ascii ? "ascii" : "binary_little_endian") + " 1.0\nelement vertex " + n * n
                + "\nproperty float x\nproperty float y\nproperty float z\n"
                + (color ? "property uchar red\nproperty uchar green\nproperty uchar blue\n" : "") + "element face 0\nproperty list uchar int vertex_indices\nend_header\n";
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.getBytes(StandardCharsets.US_ASCII));
            // Shares the stream with the binary writes; in ASCII mode the text stays buffered
            // until the flush before close.
            PrintWriter text = new PrintWriter(out);
            ByteBuffer record = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < n; i++) for (int k = 0; k < n; k++) {
                float x = i / (float) (n - 1), y = 0.2f * x, z = k / (float) (n - 1);
                if (ascii) text.print(x + " " + y + " " + z + (color ? " 200 100 50" : "") + "\n");
                else {
                    record.clear(); record.putFloat(x).putFloat(y).putFloat(z);
                    if (color) record.put((byte) 200).put((byte) 100).put((byte) 50);
                    // Only position() bytes are written: 12 without colour, 15 with it.
                    out.write(record.array(), 0, record.position());
                }
            }
            text.flush();
        }
        return file;
    }

    /** Imports through the picker as the user would and returns the intent that opens the viewer. */
    static Intent importPly(Activity library, File file) {
        Live.tap(library.getWindow().getDecorView(), "Importo PLY ekzistues");
        Intent picker = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(library).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Polls the status field until it leaves the "importing" text, running the main looper
        // meanwhile.
        Live.await(() -> !"Po importoj dhe kontrolloj PLY…".equals(((android.widget.TextView) Live.field(library, "status")).getText().toString()));
        // Drains every started activity and returns the first one aimed at ViewerActivity, or null
        // when the import ended without one.
        for (Intent next; (next = shadowOf(library).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(ViewerActivity.class.getName())) return next;
        return null;
    }

    private LinearLayout list() { return (LinearLayout) Live.field(controller.get(), "list"); }
    private String row(int i) { return ((Button) list().getChildAt(i)).getText().toString(); }

    @Test public void listsScansNewestFirstAndOpensTheTappedOne() throws Exception {
        LibraryActivity library = open();
        assertEquals("Nuk ka skanime të ruajtura. Ruaj nga kamera ose importo një PLY.",
                ((android.widget.TextView) list().getChildAt(0)).getText().toString());
        // 25 points are imported first; their properties are then dated 60 s back so the later
        // 16-point import sorts ahead.
        importPly(library, ply(true, false, 5));
        File older = new ScanLibrary(library.getFilesDir()).list().get(0);
        new File(older, "scan.properties").setLastModified(System.currentTimeMillis() - 60_000);
        importPly(library, ply(true, false, 4));
        // A folder whose properties hold an unparsable date, with its times set to 0, must show as
        // an unreadable row at the end.
        File unreadable = new File(new ScanLibrary(library.getFilesDir()).root, "00000000-0000-0000-0000-000000000000");
        unreadable.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(unreadable, "scan.properties"))) { out.write("created=gestern\n".getBytes()); }
        unreadable.setLastModified(0);
        new File(unreadable, "scan.properties").setLastModified(0);
        // Pausing and resuming makes the library rebuild its list.
        controller.pause().resume();

        // Matches dd.MM.20yy HH:mm.
        String date = "\\d\\d\\.\\d\\d\\.20\\d\\d \\d\\d:\\d\\d";
        assertTrue(row(0), row(0).matches("Import \\d\\d-\\d\\d \\d\\d:\\d\\d\\n16 pika • " + date));
        assertTrue(row(1), row(1).matches("Import .*\\n25 pika • " + date));
        assertEquals("Skanim i palexueshëm: 00000000-0000-0000-0000-000000000000",
                ((android.widget.TextView) list().getChildAt(2)).getText().toString());
        list().getChildAt(1).performClick();
        Intent viewer = shadowOf(library).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // Row 1 is the older 25-point scan, so the viewer receives its folder name.
        assertEquals(older.getName(), viewer.getStringExtra("scan"));
    }

    @Test public void importsAsciiAndBinaryPlyAndRefusesABadFile() throws Exception {
        LibraryActivity library = open();
        // Four imports of a 6 × 6 grid, one for each mix of ASCII or binary and colour or none.
        for (boolean ascii : new boolean[] {true, false}) for (boolean color : new boolean[] {true, false}) {
            Intent viewer = importPly(library, ply(ascii, color, 6));
            assertNotNull(viewer);
            File scan = new ScanLibrary(library.getFilesDir()).resolve(viewer.getStringExtra("scan"));
            int[] red = {0};
            // Colour 200, 100, 50 packs to 0xffc86432; uncoloured imports match it 0 times.
            assertEquals(36, CloudIO.readColor(new File(scan, "cloud.ply"), (x, y, z, rgb) -> { if (rgb == 0xffc86432) red[0]++; }));
            assertEquals(color ? 36 : 0, red[0]);
        }
        assertEquals(4, new ScanLibrary(library.getFilesDir()).list().size());

        File bad = File.createTempFile("bad", ".ply");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(bad))) { out.writeBytes("ply\nformat ascii 1.0\nelement vertex 3\nproperty float x\nend_header\n1\n2\n3\n"); }
        // This file declares only x, so no viewer opens and an alert shows the refusal.
        assertNull(importPly(library, bad));
        assertEquals("Mungojnë koordinatat XYZ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(4, new ScanLibrary(library.getFilesDir()).list().size());
        // Neither the scan list nor the root folder grows, so the failed import leaves nothing on
        // disk.
        assertEquals(4, new ScanLibrary(library.getFilesDir()).root.list().length);
    }

    @Test public void longPressRenamesAndDeletes() throws Exception {
        LibraryActivity library = open();
        importPly(library, ply(true, false, 3));
        list().getChildAt(0).performLongClick();
        // Item 0 of the long-press menu renames through a text dialog.
        Live.choose(0);
        Live.answer("Fasada veriore");
        assertTrue(row(0), row(0).startsWith("Fasada veriore\n9 pika • "));
        list().getChildAt(0).performLongClick();
        // Item 1 deletes after the positive button confirms.
        Live.choose(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper once before the library is checked.
        Live.await(() -> true);
        assertTrue(new ScanLibrary(library.getFilesDir()).list().isEmpty());
        assertEquals("Nuk ka skanime të ruajtura. Ruaj nga kamera ose importo një PLY.",
                ((android.widget.TextView) list().getChildAt(0)).getText().toString());
    }
}
