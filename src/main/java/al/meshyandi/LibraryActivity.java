/*
 * Lists the saved scans as buttons, opens one in ViewerActivity on a tap, and offers rename or
 * delete on a long press. It also imports a PLY file picked through the system document picker.
 * The list is rebuilt from ScanLibrary in onResume and after every rename, delete or import.
 * Import runs on a background thread, and busy stops a second import until the result is posted
 * back to the UI thread.
 */
package al.meshyandi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class LibraryActivity extends Activity {
    private ScanLibrary library;
    private LinearLayout list;
    private TextView status;
    /**
     * Set only on the UI thread while an import runs; the import button checks it.
     */
    private boolean busy;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        library = new ScanLibrary(getFilesDir());
        LinearLayout root = Ui.root(this, "Biblioteka e skanimeve");
        Ui.button(this, root, "Importo PLY ekzistues", () -> {
            if (busy) return;
            Intent intent = new Intent(
                    Intent.ACTION_OPEN_DOCUMENT)
                    .setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            // Request code 1 is the one onActivityResult accepts.
            startActivityForResult(intent, 1);
        });
        status = Ui.text(this, root, "Ruajtje lokale • prek një skanim për ta hapur");
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // A height of 0 with weight 1 lets the scroll view fill the space left under the button
        // and the status text.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here picks up changes made while this activity was not visible.
        refresh();
    }

    private void refresh() {
        // The views are rebuilt from scratch each time, so they match library.list().
        list.removeAllViews();
        List<File> scans = library.list();
        if (scans.isEmpty()) Ui.text(this, list,
                "Nuk ka skanime të ruajtura. Ruaj nga kamera ose importo një PLY.");
        for (File dir : scans) try {
            Properties p = ScanLibrary.info(dir);
            String name = p.getProperty("name", "Skanim");
            Button b = Ui.button(this, list, name + "\n" + p.getProperty("points")
                    + " pika • " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                    .format(new Date(Long.parseLong(p.getProperty("created", "0")))), () -> open(dir));
            b.setOnLongClickListener(view -> {
                new AlertDialog.Builder(this).setTitle(name)
                        .setItems(new String[]{"Riemërto", "Fshi skanimin"}, (dialog, which) -> {
                            // The index follows the item order: 0 renames and anything else
                            // deletes.
                            if (which == 0) Ui.input(this, "Emri", name, value -> {
                                try {
                                    // Changes the same Properties loaded for this row, then writes
                                    // it back to scan.properties before refreshing.
                                    p.setProperty("name", value);
                                    ScanLibrary.saveProperties(new File(dir, "scan.properties"), p);
                                    refresh();
                                } catch (Exception e) { Ui.error(this, e); }
                            });
                            else new AlertDialog.Builder(this).setMessage("Të fshihet skanimi dhe matjet e tij?")
                                    .setNegativeButton("Anulo", null)
                                    .setPositiveButton("Fshi", (d, i) -> {
                                        ScanLibrary.discard(dir); refresh();
                                    }).show();
                        }).show();
                return true;
            });
        } catch (Exception e) {
            // A failure reading one scan's info, or parsing its created time, shows this line
            // instead of stopping the whole list.
            Ui.text(this, list, "Skanim i palexueshëm: " + dir.getName());
        }
    }

    private void open(File dir) {
        // Only the directory name is passed, as the "scan" extra.
        startActivity(new Intent(this, ViewerActivity.class)
                .putExtra("scan", dir.getName()));
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other request codes, a cancelled picker and empty results.
        if (req != 1 || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        busy = true;
        status.setText("Po importoj dhe kontrolloj PLY…");
        new Thread(() -> {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("Skedari nuk u hap");
                // The new scan is named with the current day, month and time.
                File dir = library.importPly(in, "Import " + new SimpleDateFormat(
                        "dd-MM HH:mm", Locale.getDefault()).format(new Date()));
                // busy is reset and the views are updated on the UI thread; on success the new
                // scan opens at once.
                runOnUiThread(() -> {
                    busy = false; status.setText("Importi u ruajt"); refresh(); open(dir);
                });
            } catch (Exception e) {
                runOnUiThread(() -> { busy = false; status.setText("Importi dështoi"); Ui.error(this, e); });
            }
        }, "ply-import").start();
    }
}
