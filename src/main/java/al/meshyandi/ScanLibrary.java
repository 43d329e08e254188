/*
 * Keeps each scan as a directory named by a random UUID under a scan-library folder, holding
 * cloud.ply, optional CSV side files and a scan.properties file with name, point count and
 * creation time. A scan directory counts as complete only once scan.properties exists. save and
 * importPly write their data files first and call finish last, and on any IOException they delete
 * the half-built directory with discard. resolve and list return only directories that already
 * have scan.properties, so scans still being written stay hidden. Properties writes go through a
 * temporary file that is moved into place.
 */
package al.meshyandi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

final class ScanLibrary {
    final File root;
    ScanLibrary(File base) {
        root = new File(base, "scan-library");
        // mkdirs returns false when the folder already exists, so its result is not checked here.
        root.mkdirs();
    }

    File create() throws IOException {
        // A random UUID string is 36 characters of lowercase hex digits and hyphens, which is
        // exactly the form resolve accepts.
        File item = new File(root, UUID.randomUUID().toString());
        // A false result means the directory could not be made or a same-named entry already
        // exists; either way the scan is refused.
        if (!item.mkdirs()) throw new IOException("Biblioteka nuk u hap");
        return item;
    }

    File resolve(String id) throws IOException {
        // The pattern limits ids to 36 hex digits and hyphens, so an id cannot contain a path
        // separator or a dot.
        if (id == null || !id.matches("[0-9a-f-]{36}")) throw new IOException("Skanim i pavlefshëm");
        File item = new File(root, id);
        // A directory without scan.properties is treated as missing, which also hides scans that
        // are still being written.
        if (!new File(item, "scan.properties").isFile()) throw new IOException("Skanimi nuk u gjet");
        return item;
    }

    List<File> list() {
        File[] items = root.listFiles(item -> item.isDirectory()
                && new File(item, "scan.properties").isFile());
        List<File> result = new ArrayList<>();
        if (items != null) Collections.addAll(result, items);
        // Sorted newest first by the modification time of scan.properties; right is compared
        // before left to reverse the order.
        result.sort((left, right) -> Long.compare(
                new File(right, "scan.properties").lastModified(),
                new File(left, "scan.properties").lastModified()));
        return result;
    }

    /**
     * A missing scan.properties surfaces as the FileNotFoundException from FileInputStream, which
     * is an IOException.
     */
    static Properties info(File item) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = new FileInputStream(
                new File(item, "scan.properties"))) {
            properties.load(input);
        }
        return properties;
    }

    static void finish(File item, String name, int points) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("name", name);
        properties.setProperty("points", Integer.toString(points));
        // created is wall-clock milliseconds since the epoch, taken when the scan is completed.
        properties.setProperty("created", Long.toString(System.currentTimeMillis()));
        saveProperties(new File(item, "scan.properties"), properties);
    }

    static void saveProperties(File file, Properties properties)
            throws IOException {
        // The properties go to a sibling .tmp file and are moved over the target only after store
        // and close succeed, so a failed write leaves the existing file unchanged.
        File next = new File(file.getPath() + ".tmp");
        try (OutputStream output = new FileOutputStream(next)) {
            properties.store(output, "MeshyAndI");
        }
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes the point cloud, the RTK camera text and the anchor CSV in that order, then records
     * snapshot.count as the point total.
     */
    File save(PointStore.Snapshot snapshot,
              String rtk, String name) throws IOException {
        File item = create();
        try {
            try (OutputStream output = new BufferedOutputStream(
                    new FileOutputStream(new File(item, "cloud.ply")))) {
                snapshot.writePly(output);
            }
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(item, "rtk-camera.csv")), StandardCharsets.UTF_8)) {
                writer.write(rtk);
            }
            try (OutputStream output = new FileOutputStream(
                    new File(item, "live-anchors.csv"))) {
                snapshot.writeAnchors(output);
            }
            // finish runs last, so scan.properties appears only after all three data files were
            // closed without error.
            finish(item, name, snapshot.count);
            return item;
        } catch (IOException error) {
            // Any failure removes the whole directory before rethrowing.
            discard(item);
            throw error;
        }
    }

    File importPly(InputStream input, String name) throws IOException {
        File item = create();
        try {
            File cloud = new File(item, "cloud.ply");
            try (OutputStream output = new BufferedOutputStream(new FileOutputStream(cloud))) {
                // Copies in 64 KiB chunks and stops once the running total passes 800,000,000
                // bytes; with full reads, the 12,208th chunk brings the total to 800,063,488 and
                // throws before it is written.
                byte[] buffer = new byte[64 * 1024];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    if (total > 800_000_000L) throw new IOException("PLY mbi 800 MB");
                    output.write(buffer, 0, read);
                }
            }
            // Parse once to validate the file and count its points
            int points = CloudIO.read(cloud, (x, y, z) -> {
            });
            finish(item, name, points);
            return item;
        } catch (IOException error) {
            discard(item);
            throw error;
        }
    }

    /**
     * Deletes depth-first, so each directory is emptied before its own delete; delete results are
     * ignored, so anything that cannot be removed stays.
     */
    static void discard(File item) {
        File[] children = item.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) discard(child);
                else child.delete();
            }
        }
        item.delete();
    }
}
