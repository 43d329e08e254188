/*
 * Collects scan points in per-anchor local coordinates. Each point is appended as a 20-byte
 * little-endian record to a temporary file, and a reservoir-sampled preview of up to 100,000
 * points is kept for drawing. Poses for up to 64 anchors, plus the identity world frame at index
 * 0, map local coordinates to world ones. The preview is rebuilt lazily after a pose or sample
 * changes, and exports transform every record with poses captured in a snapshot. A
 * reference-counted Backing keeps the file readable by snapshots after clear or close.
 */
package al.meshyandi;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

/** Scan points spooled to a temporary binary file, with a sampled in-memory preview. */
final class PointStore implements AutoCloseable {
    static final int LIMIT = 10_000_000, PREVIEW_LIMIT = 100_000, MAX_ANCHORS = 64;

    private Backing backing;
    private OutputStream output;
    /**
     * A direct-mapped table of recently stored centimetre cells, with 2^20 slots, used to drop
     * repeat points. recentAnchor holds each slot's anchor, or -1 when empty.
     */
    private final long[] recent = new long[1 << 20];
    private final byte[] recentAnchor = new byte[recent.length];
    /**
     * Anchor-local coordinates of the sampled points. preview holds the same points in world
     * space, recomputed from these while previewDirty is set.
     */
    private final float[] localPreview = new float[PREVIEW_LIMIT * 3];
    private final FloatBuffer colors = ByteBuffer.allocateDirect(PREVIEW_LIMIT * 12)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final byte[] previewAnchor = new byte[PREVIEW_LIMIT];
    private final FloatBuffer preview = ByteBuffer.allocateDirect(PREVIEW_LIMIT * 12)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * Holds records of 3 floats, the anchor id and the colour before they are written to the file.
     */
    private final ByteBuffer staging = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
    private final float[][] poses = new float[MAX_ANCHORS + 1][];
    private final int[] anchorCounts = new int[MAX_ANCHORS + 1];
    private final int[] tracking = new int[MAX_ANCHORS + 1];
    private final Random random = new Random(711);
    private int count, activeAnchor;
    private boolean previewDirty = true;
    private final File directory;

    PointStore(File directory) throws IOException { this.directory = directory; clear(); }
    int size() { return count; }
    int previewSize() { return Math.min(count, PREVIEW_LIMIT); }
    int activeAnchor() { return activeAnchor; }

    static float[] identity() {
        return new float[] {1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1};
    }

    /**
     * Accepts only a finite column-major rigid transform. Its bottom row must be 0,0,0,1, its
     * rotation columns orthonormal within 0.002, and its determinant at least 0.998, which rejects
     * reflections.
     */
    static void validatePose(float[] m) {
        if (m == null || m.length != 16) throw new IllegalArgumentException("Invalid anchor matrix");
        for (float value : m) if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite anchor pose");
        if (Math.abs(m[3]) + Math.abs(m[7]) + Math.abs(m[11]) + Math.abs(m[15]-1f) > .0001)
            throw new IllegalArgumentException("Non-rigid anchor pose");
        for (int a=0;a<3;a++) for (int b=0;b<3;b++) {
            double dot=0;
            for (int i=0;i<3;i++) dot+=m[a*4+i]*m[b*4+i];
            if (Math.abs(dot-(a==b?1:0))>.002) throw new IllegalArgumentException("Invalid anchor rotation");
        }
        double det=m[0]*(m[5]*m[10]-m[9]*m[6])-m[4]*(m[1]*m[10]-m[9]*m[2])+m[8]*(m[1]*m[6]-m[5]*m[2]);
        if (det<.998) throw new IllegalArgumentException("Reflected anchor pose");
    }

    void setAnchor(int id, float[] pose, int state) {
        if (id < 1 || id > MAX_ANCHORS || state < 1 || state > 3) throw new IllegalArgumentException("Invalid anchor id/state");
        validatePose(pose);
        // The pose is cloned so later edits to the caller's array leave stored points unchanged.
        // The preview is marked for rebuild only when the values differ.
        if (!Arrays.equals(poses[id], pose)) { poses[id] = pose.clone(); previewDirty = true; }
        tracking[id] = state;
    }

    void selectAnchor(int id) {
        // Id 0 passes because clear always installs the identity world pose there.
        if (id < 0 || id > MAX_ANCHORS || poses[id] == null) throw new IllegalArgumentException("Unknown anchor");
        activeAnchor = id;
    }

    void clear() throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create scan directory");
        // The new file and stream are created before the old ones are closed, so a failure here
        // leaves the current store intact.
        Backing next = new Backing(File.createTempFile("scan-", ".axyz", directory));
        OutputStream nextOutput = new FileOutputStream(next.file);
        close(); backing = next; output = nextOutput;
        count = 0; activeAnchor = 0; ((Buffer) staging).clear(); ((Buffer) preview).clear();
        Arrays.fill(recent, -1L); Arrays.fill(recentAnchor, (byte) -1); random.setSeed(711);
        Arrays.fill(poses, null); poses[0] = identity();
        Arrays.fill(anchorCounts, 0); Arrays.fill(tracking, 0);
        previewDirty = true;
    }

    void add(float x, float y, float z) throws IOException {
        float[] m = poses[activeAnchor];
        // Converts a world point into the active anchor's frame by subtracting the translation and
        // applying the transposed rotation, which inverts a rigid pose. For example, an identity
        // rotation at (1,0,0) maps world (1.5,0,0) to local (0.5,0,0).
        float lx = x - m[12], ly = y - m[13], lz = z - m[14];
        addLocal(m[0]*lx+m[1]*ly+m[2]*lz, m[4]*lx+m[5]*ly+m[6]*lz, m[8]*lx+m[9]*ly+m[10]*lz);
    }

    void addLocal(float x, float y, float z) throws IOException { addLocal(x, y, z, 0xff48d5ae); }

    void addLocal(float x, float y, float z, int rgb) throws IOException {
        // Anchored points are only kept while their anchor is actively tracking (state 1).
        if (activeAnchor != 0 && tracking[activeAnchor] != 1) return;
        // Anchored points more than 8 units from their anchor's origin (squared length above 64)
        // are dropped. World-frame points have no such limit.
        if (activeAnchor != 0 && ((double) x * x + (double) y * y + (double) z * z) > 64d) return;
        if (count >= LIMIT || !Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) return;
        // Quantises to 1 cm cells, so x = -0.004 gives cx = -1. Cells at or beyond 2^20 are
        // skipped so that each axis fits 21 bits after the offset.
        int cx = (int) Math.floor(x * 100.0), cy = (int) Math.floor(y * 100.0), cz = (int) Math.floor(z * 100.0);
        if (Math.abs((long) cx) >= 1 << 20 || Math.abs((long) cy) >= 1 << 20 || Math.abs((long) cz) >= 1 << 20) return;
        long packed = ((long) (cx + (1 << 20)) << 42) | ((long) (cy + (1 << 20)) << 21) | (cz + (1 << 20));
        // Mixing the anchor into the hash lets equal cells under different anchors fall in
        // different slots. A collision overwrites the slot, so a cell can be stored again later.
        long h = packed ^ (activeAnchor * 0x9E3779B97F4A7C15L);
        h ^= h >>> 33; h *= 0xff51afd7ed558ccdL; h ^= h >>> 33; h *= 0xc4ceb9fe1a85ec53L; h ^= h >>> 33;
        int slot = (int) h & (recent.length - 1);
        if (recent[slot] == packed && (recentAnchor[slot] & 0xff) == activeAnchor) return;
        // 65536 bytes hold 3276 records, so the buffer is flushed when the next 20 bytes would not
        // fit.
        if (staging.remaining() < 20) flush();
        staging.putFloat(x).putFloat(y).putFloat(z).putInt(activeAnchor).putInt(rgb);
        recent[slot] = packed; recentAnchor[slot] = (byte) activeAnchor;
        count++; anchorCounts[activeAnchor]++;
        // Reservoir sampling: the first 100,000 points fill the preview in order. After that, the
        // n-th point replaces a random slot with probability 100,000/n, so the 200,000th has a 1
        // in 2 chance.
        int target = count <= PREVIEW_LIMIT ? count - 1 : random.nextInt(count);
        if (target < PREVIEW_LIMIT) {
            localPreview[target*3] = x; localPreview[target*3+1] = y; localPreview[target*3+2] = z;
            previewAnchor[target] = (byte) activeAnchor;
            colors.put(target*3, ((rgb >> 16) & 255) / 255f);
            colors.put(target*3+1, ((rgb >> 8) & 255) / 255f);
            colors.put(target*3+2, (rgb & 255) / 255f);
            previewDirty = true;
        }
    }

    private void flush() throws IOException {
        if (staging.position() > 0) {
            // Writing stops with an error below 16 MiB free, and the staged records stay in the
            // buffer.
            if (directory.getUsableSpace() < 16 * 1024 * 1024L) throw new IOException("Phone storage almost full");
            output.write(staging.array(), 0, staging.position());
            ((Buffer) staging).clear();
        }
        output.flush();
    }

    FloatBuffer buffer() {
        if (previewDirty) {
            for (int i = 0; i < previewSize(); i++) {
                float[] m = poses[previewAnchor[i] & 255];
                float x = localPreview[i*3], y = localPreview[i*3+1], z = localPreview[i*3+2];
                preview.put(i*3, m[0]*x+m[4]*y+m[8]*z+m[12]);
                preview.put(i*3+1, m[1]*x+m[5]*y+m[9]*z+m[13]);
                preview.put(i*3+2, m[2]*x+m[6]*y+m[10]*z+m[14]);
            }
            previewDirty = false;
        }
        // Returns a view of the shared direct buffer, limited to the current preview count, so its
        // contents change on the next rebuild.
        FloatBuffer b = preview.duplicate(); ((Buffer) b).position(0); ((Buffer) b).limit(previewSize() * 3); return b;
    }
    FloatBuffer colorBuffer() {
        FloatBuffer b = colors.duplicate(); ((Buffer) b).position(0); ((Buffer) b).limit(previewSize() * 3); return b;
    }

    /**
     * Flushing first makes the file hold all count records. The snapshot copies poses and
     * counters, and reads only that many records even if more are appended later.
     */
    Snapshot snapshot() throws IOException { flush(); return new Snapshot(backing, count, poses, anchorCounts, tracking); }

    @Override public void close() throws IOException {
        try { if (output != null) output.close(); }
        finally { output = null; if (backing != null) { backing.release(); backing = null; } }
    }

    private static final class Backing {
        final File file; private int refs = 1;
        Backing(File f) { file = f; }
        synchronized void retain() { refs++; }
        /**
         * The file is deleted when the last holder releases it, and if deletion fails it is marked
         * for removal at JVM exit.
         */
        synchronized void release() { if (--refs == 0 && !file.delete()) file.deleteOnExit(); }
    }

    static final class Snapshot implements AutoCloseable {
        private final Backing backing; private final int[] counts, tracking; private final float[][] poses;
        private boolean closed; final int count;
        Snapshot(Backing b, int n, float[][] p, int[] c, int[] t) {
            backing = b; count = n; poses = new float[p.length][];
            counts = c.clone(); tracking = t.clone();
            for (int i = 0; i < poses.length; i++) if (p[i] != null) poses[i] = p[i].clone();
            b.retain();
        }
        void writePly(OutputStream out) throws IOException {
            checkOpen();
            out.write(("ply\nformat binary_little_endian 1.0\ncomment MeshyAndI local coordinates in metres, Y up\n"
                + "element vertex " + count + "\nproperty float x\nproperty float y\nproperty float z\n"
                + "property uchar red\nproperty uchar green\nproperty uchar blue\nend_header\n")
                .getBytes(StandardCharsets.US_ASCII));
            // Points are converted in batches of 4096, reading 20-byte stored records and writing
            // 15-byte PLY vertices of three floats and three colour bytes.
            ByteBuffer bin = ByteBuffer.allocate(4096 * 20).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer ply = ByteBuffer.allocate(4096 * 15).order(ByteOrder.LITTLE_ENDIAN);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(backing.file)))) {
                for (int left = count; left > 0; ) {
                    int batch = Math.min(4096, left);
                    in.readFully(bin.array(), 0, batch * 20); ((Buffer) bin).clear(); ((Buffer) ply).clear();
                    for (int i = 0; i < batch; i++) {
                        float lx = bin.getFloat(), ly = bin.getFloat(), lz = bin.getFloat();
                        int anchor = bin.getInt(), rgb = bin.getInt();
                        // Every stored anchor id needs a pose in the snapshot, or the export fails
                        // instead of writing untransformed points.
                        if (anchor < 0 || anchor >= poses.length || poses[anchor] == null)
                            throw new IOException("Unknown stored anchor");
                        float[] m = poses[anchor];
                        ply.putFloat(m[0]*lx+m[4]*ly+m[8]*lz+m[12]);
                        ply.putFloat(m[1]*lx+m[5]*ly+m[9]*lz+m[13]);
                        ply.putFloat(m[2]*lx+m[6]*ly+m[10]*lz+m[14]);
                        ply.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb);
                    }
                    out.write(ply.array(), 0, batch * 15);
                    left -= batch;
                }
            }
            out.flush();
        }
        void writeAnchors(OutputStream out) throws IOException {
            checkOpen();
            // Writes one CSV row per known anchor. The state column indexes names by tracking, so
            // anchor 0, whose state stays 0, reads WORLD.
            StringBuilder text = new StringBuilder("anchor_id,point_count,state,m0,m1,m2,m3,m4,m5,m6,m7,m8,m9,m10,m11,m12,m13,m14,m15\n");
            String[] names = {"WORLD", "TRACKING", "PAUSED_LAST_KNOWN", "STOPPED_LAST_KNOWN"};
            for (int id = 0; id < poses.length; id++) if (poses[id] != null) {
                text.append(id).append(',').append(counts[id]).append(',').append(names[tracking[id]]);
                for (float v : poses[id]) text.append(',').append(v);
                text.append('\n');
            }
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        private void checkOpen() throws IOException { if (closed) throw new IOException("Snapshot closed"); }
        /**
         * Releasing only on the first close keeps repeated calls from dropping the file reference
         * twice.
         */
        @Override public void close() { if (!closed) { closed = true; backing.release(); } }
    }
}
