/*
 * Records a camera path as CSV rows of timestamp, segment number, anchor id, optional photo number
 * and a 16-float pose, and reloads a saved path as positions. sample throttles automatic rows and
 * opens a new segment after gap is called. Photo rows skip the throttle and use the caller's
 * segment. bytes returns the accumulated CSV. load reads a scan directory's trajectory together
 * with live-anchors.csv, takes each row's m12 to m14 as a position and maps it through the
 * referenced anchor pose.
 */
package al.meshyandi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Trajectory {
    static final class Node {
        final float[] xyz;
        final String photo;
        final int segment;

        Node(float[] xyz, String photo, int segment) {
            this.xyz = xyz;
            this.photo = photo;
            this.segment = segment;
        }
    }

    /**
     * load reads m12, m13 and m14 from fields 16 to 18 as the anchor-local position.
     */
    private final StringBuilder rows = new StringBuilder("frame_ns,segment,anchor_id,photo,m0,m1,m2,m3,m4,m5,m6,m7,m8,m9,m10,m11,m12,m13,m14,m15\n");
    private long last;
    private int count;
    private int segment;
    /**
     * Starts true, so the first kept sample opens segment 1.
     */
    private boolean gap = true;

    synchronized void gap() {
        gap = true;
    }

    synchronized int segment() {
        return segment;
    }

    synchronized void sample(long timestamp, int anchor, float[] xyz) {
        // Drops samples that are not newer than the last kept one, come less than 200 ms after it,
        // or exceed 9,000 kept rows. After a row at 1.0 s, one at 1.15 s is dropped and one at 1.2
        // s is kept. Since last starts at 0, timestamps below 200,000,000 ns are dropped too.
        if (timestamp <= last || timestamp - last < 200_000_000L || count >= 9_000) return;
        if (gap) {
            segment++;
            gap = false;
        }
        append(timestamp, segment, anchor, "", xyz);
        last = timestamp;
        count++;
    }

    /**
     * Photo rows do not change last or count, so they neither delay samples nor use up the
     * 9,000-row limit.
     */
    synchronized void photo(long timestamp, int segment, int anchor,
                            String photo, float[] xyz) {
        append(timestamp, segment, anchor, photo, xyz);
    }

    private void append(long timestamp, int segment, int anchor,
                        String photo, float[] xyz) {
        // Checks run before anything is appended, so a rejected row leaves rows unchanged.
        PointStore.validatePose(xyz);
        // photo must be digits only, or empty for plain samples, which keeps commas and line
        // breaks out of the CSV.
        if (anchor < 1 || anchor > PointStore.MAX_ANCHORS || !photo.matches("[0-9]*")) {
            throw new IllegalArgumentException("Invalid trajectory reference");
        }
        rows.append(timestamp).append(',').append(segment).append(',')
                .append(anchor).append(',').append(photo);
        for (float value : xyz) rows.append(',').append(value);
        rows.append('\n');
    }

    synchronized byte[] bytes() {
        return rows.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns an empty list when either file is missing. One malformed anchor or trajectory row
     * fails the whole load with an IOException.
     */
    static List<Node> load(File item) throws IOException {
        File trajectoryFile = new File(item, "rgbd/trajectory.csv");
        File anchorFile = new File(item, "live-anchors.csv");
        List<Node> result = new ArrayList<>();
        if (!trajectoryFile.isFile() || !anchorFile.isFile()) return result;
        Map<Integer, float[]> anchors = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(
                new FileReader(anchorFile))) {
            // Skips the header line.
            reader.readLine();
            for (String line; (line = reader.readLine()) != null;) {
                String[] fields = line.split(",");
                float[] pose = new float[16];
                // Anchor rows hold the id in field 0 and the 16 pose values from field 3 onward.
                for (int i = 0; i < 16; i++) pose[i] = Float.parseFloat(fields[i + 3]);
                PointStore.validatePose(pose);
                // A repeated anchor id keeps the pose from its last row.
                anchors.put(Integer.parseInt(fields[0]), pose);
            }
        } catch (RuntimeException error) {
            // Parse errors and short rows raise runtime exceptions, which are rewrapped so callers
            // handle a single IOException type.
            throw new IOException("Invalid trajectory", error);
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(trajectoryFile))) {
            reader.readLine();
            for (String line; (line = reader.readLine()) != null;) {
                // Loading fails once the list reaches 12,000 nodes rather than truncating.
                if (result.size() >= 12_000) throw new IOException("Trajectory limit");
                String[] fields = line.split(",");
                // Field 2 is the anchor id; every row must reference an anchor from
                // live-anchors.csv.
                float[] anchor = anchors.get(Integer.parseInt(fields[2]));
                if (anchor == null) throw new IOException("Missing trajectory anchor");
                float x = Float.parseFloat(fields[16]), y = Float.parseFloat(fields[17]),
                        z = Float.parseFloat(fields[18]);
                if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)
                        || !fields[3].matches("[0-9]*")) throw new IOException("Invalid trajectory point");
                // Transform the anchor-local position by the column-major anchor pose
                float[] local = {
                        anchor[0] * x + anchor[4] * y + anchor[8] * z + anchor[12],
                        anchor[1] * x + anchor[5] * y + anchor[9] * z + anchor[13],
                        anchor[2] * x + anchor[6] * y + anchor[10] * z + anchor[14]
                };
                // Nodes keep file order, and photo is empty for plain samples.
                result.add(new Node(local, fields[3], Integer.parseInt(fields[1])));
            }
        } catch (RuntimeException error) {
            throw new IOException("Invalid trajectory", error);
        }
        return result;
    }
}
