/*
 * Streams points out of PLY files and writes cropped copies of them. `readColor` parses the
 * header, then sends every vertex's coordinates and colour to a visitor without holding the whole
 * cloud in memory. `read`, `filter` and `Preview` are all built on it. `filter` writes kept points
 * to a temporary file first, because the output header needs the final count. `Preview` keeps the
 * bounds and a random sample small enough to draw.
 */
package al.meshyandi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

final class CloudIO {
    interface Visitor { void point(float x, float y, float z) throws IOException; }
    interface ColorVisitor { void point(float x, float y, float z, int rgb) throws IOException; }
    interface Filter { boolean keep(float x, float y, float z); }

    static int read(File f, Visitor v) throws IOException {
        return readColor(f, (x, y, z, color) -> v.point(x, y, z));
    }

    static int readColor(File f, ColorVisitor v) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(f), 65536)) {
            // The first line must be exactly "ply". The `line` helper has already removed any
            // carriage return.
            if (!"ply".equals(line(in))) throw new IOException("Skedari nuk është PLY");
            int count = -1, headerLines = 0; String format = "", element = "";
            List<String> names = new ArrayList<>(), types = new ArrayList<>();
            boolean ended = false;
            for (String head; (head = line(in)) != null;) {
                // A cap on header lines stops a file with no end_header from being read forever.
                if (++headerLines > 10000) throw new IOException("Header PLY i paplotë");
                if (head.equals("end_header")) { ended = true; break; }
                String[] p = head.trim().split("\\s+");
                if (p[0].equals("format")) format = p[1];
                if (p[0].equals("element")) {
                    // The first element must be vertex, so vertex data starts right after the
                    // header. Properties of later elements are ignored, because only vertex
                    // properties are recorded.
                    if (count < 0 && !p[1].equals("vertex")) throw new IOException("PLY duhet të fillojë me vertex");
                    element = p[1];
                    if (element.equals("vertex")) count = Integer.parseInt(p[2]);
                }
                if (p[0].equals("property") && element.equals("vertex")) {
                    if (p[1].equals("list")) throw new IOException("Vertex list nuk mbështetet");
                    types.add(p[1]); names.add(p[2]);
                }
            }
            if (!ended) throw new IOException("Header PLY i paplotë");
            // Only 1 to 10,000,000 points are allowed. A malformed number or a missing header
            // token throws a runtime exception, which is caught at the end and reported as an
            // invalid header.
            if (count < 1 || count > 10_000_000) throw new IOException("PLY: duhen 1–10 milion pika");
            // Colour is used only when all three channels exist. Otherwise every point gets the
            // fixed default colour.
            int ir = names.indexOf("red"), ig = names.indexOf("green"), ib = names.indexOf("blue");
            int ix = names.indexOf("x"), iy = names.indexOf("y"), iz = names.indexOf("z");
            if (ix < 0 || iy < 0 || iz < 0 || names.size() > 64) throw new IOException("Mungojnë koordinatat XYZ");
            int[] offsets = new int[types.size()]; int stride = 0;
            // Byte offsets add up the property sizes in header order. Example: float x, y, z and
            // uchar red, green, blue give offsets 0, 4, 8, 12, 13, 14 and a 15-byte stride.
            for (int i = 0; i < types.size(); i++) { offsets[i] = stride; stride += bytes(types.get(i)); }
            // One record array is reused for every vertex. The buffer wraps that array and reads
            // at absolute offsets, so each fill is seen without resetting the position.
            byte[] record = new byte[stride]; ByteBuffer b = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
            for (int n = 0; n < count; n++) {
                float x, y, z; int rgb = 0xff48d5ae;
                // The format is only checked here, so an unsupported format is reported at the
                // first vertex rather than in the header.
                if (format.equals("ascii")) {
                    String row = line(in); if (row == null) throw new EOFException("PLY i ndërprerë");
                    String[] p = row.trim().split("\\s+");
                    if (p.length < names.size()) throw new IOException("Vertex PLY i paplotë");
                    try {
                        x = Float.parseFloat(p[ix]); y = Float.parseFloat(p[iy]); z = Float.parseFloat(p[iz]);
                        if (ir >= 0 && ig >= 0 && ib >= 0) rgb = color(Float.parseFloat(p[ir]), Float.parseFloat(p[ig]), Float.parseFloat(p[ib]));
                    } catch (NumberFormatException e) { throw new IOException("Koordinatë PLY e pavlefshme", e); }
                } else if (format.equals("binary_little_endian")) {
                    // `read` may return fewer bytes than asked for, so the loop continues until
                    // the full stride is in.
                    for (int off = 0; off < stride; ) {
                        int got = in.read(record, off, stride - off); if (got < 0) throw new EOFException("PLY i ndërprerë"); off += got;
                    }
                    x = value(b, offsets[ix], types.get(ix)); y = value(b, offsets[iy], types.get(iy)); z = value(b, offsets[iz], types.get(iz));
                    if (ir >= 0 && ig >= 0 && ib >= 0) rgb = color(value(b, offsets[ir], types.get(ir)), value(b, offsets[ig], types.get(ig)), value(b, offsets[ib], types.get(ib)));
                } else throw new IOException("Mbështeten PLY ASCII dhe binary little endian");
                // Any NaN or infinite coordinate rejects the whole file. A thrown visitor
                // exception also stops reading, so the returned count always matches the points
                // delivered.
                if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) throw new IOException("PLY ka koordinata jo të fundme");
                v.point(x, y, z, rgb);
            }
            return count;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) { throw new IOException("Header PLY i pavlefshëm", e); }
    }

    /**
     * Channels must lie within 0–255, and fractions are cut off. Example: 200.7 becomes 200.
     */
    private static int color(float r, float g, float b) throws IOException {
        if (!Float.isFinite(r) || !Float.isFinite(g) || !Float.isFinite(b)
                || r < 0 || g < 0 || b < 0 || r > 255 || g > 255 || b > 255) {
            throw new IOException("RGB jashtë 0–255");
        }
        return 0xff000000 | ((int) r << 16) | ((int) g << 8) | (int) b;
    }

    private static int bytes(String t) throws IOException {
        switch(t) {
            case "char": case "uchar": case "int8": case "uint8": return 1;
            case "short": case "ushort": case "int16": case "uint16": return 2;
            case "int": case "uint": case "float": case "int32": case "uint32": case "float32": return 4;
            case "double": case "float64": return 8;
            default: throw new IOException("Tip PLY i pambështetur: " + t);
        }
    }
    private static float value(ByteBuffer b, int o, String t) {
        switch(t) { case "double": case "float64": return (float) b.getDouble(o); case "float": case "float32": return b.getFloat(o);
            case "char": case "int8": return b.get(o); case "uchar": case "uint8": return b.get(o) & 255;
            case "short": case "int16": return b.getShort(o); case "ushort": case "uint16": return b.getShort(o) & 65535;
            // Unsigned 32-bit values go through a long mask before widening to float. The default
            // case covers int and int32, since `bytes` has already rejected unknown types.
            case "uint": case "uint32": return b.getInt(o) & 0xffffffffL; default: return b.getInt(o); }
    }

    /**
     * Each byte becomes one char. Carriage returns are dropped and lines are capped at 16384
     * chars. Null comes back only at end of stream with nothing read, so a last line without a
     * newline is still returned.
     */
    static String line(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder(); int c;
        while ((c = in.read()) != -1 && c != '\n') { if (c != '\r') s.append((char) c); if (s.length() > 16384) throw new IOException("Rresht tepër i gjatë"); }
        return c == -1 && s.length() == 0 ? null : s.toString();
    }

    static int filter(File source, File target, Filter keep) throws IOException {
        // The temporary file sits in the target's directory, and the finally block deletes it on
        // success and on failure.
        File tmp = File.createTempFile("crop-", ".xyz", target.getParentFile());
        int[] kept = {0};
        try {
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
                // Each kept point becomes a 15-byte record of three little-endian floats and three
                // colour bytes, matching the header written later. The cast makes `clear` resolve
                // to the `Buffer` method.
                ByteBuffer row = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
                readColor(source, (x, y, z, color) -> { if (keep.keep(x, y, z)) {
                    ((Buffer) row).clear(); row.putFloat(x).putFloat(y).putFloat(z)
                            .put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color);
                    out.write(row.array()); kept[0]++; } });
            }
            // An empty crop throws before the target is opened, so no target file is created.
            if (kept[0] == 0) throw new IOException("Prerja nuk përmban pika");
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                 InputStream in = new FileInputStream(tmp)) {
                out.write(("ply\nformat binary_little_endian 1.0\nelement vertex " + kept[0]
                        + "\nproperty float x\nproperty float y\nproperty float z\nproperty uchar red\nproperty uchar green\nproperty uchar blue\nend_header\n")
                        .getBytes(StandardCharsets.US_ASCII));
                copy(in, out);
            }
            return kept[0];
        } finally { tmp.delete(); }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[65536]; int n; while ((n = in.read(b)) != -1) out.write(b, 0, n);
    }

    static final class Preview {
        /**
         * The bounds start at opposite infinities, so the first point sets both min and max.
         */
        final float[] xyz; final int[] rgb; final float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        final float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY}; final int total;
        Preview(File f) throws IOException {
            final int limit = 30_000; float[] p = new float[limit * 3]; int[] c = new int[limit];
            // The fixed seed gives the same sample each time the same file is read.
            int[] seen = {0}; Random r = new Random(81);
            total = readColor(f, (x, y, z, color) -> {
                min[0] = Math.min(min[0], x); min[1] = Math.min(min[1], y); min[2] = Math.min(min[2], z);
                max[0] = Math.max(max[0], x); max[1] = Math.max(max[1], y); max[2] = Math.max(max[2], z);
                // reservoir sampling keeps a uniform subset of at most limit points
                int slot = ++seen[0] <= limit ? seen[0] - 1 : r.nextInt(seen[0]);
                if (slot < limit) { p[slot * 3] = x; p[slot * 3 + 1] = y; p[slot * 3 + 2] = z; c[slot] = color; } });
            // The arrays are trimmed when the file has fewer points than the limit. The bounds
            // still cover every point, not just the sample.
            xyz = Arrays.copyOf(p, Math.min(limit, total) * 3); rgb = Arrays.copyOf(c, Math.min(limit, total));
        }
    }
}
