/*
 * Checks CloudIO's PLY reader against hand-built files: headers and vertex records it must refuse,
 * each with its own message; binary field types it must widen to float; and filter, which copies
 * kept points into a new file. The helpers write a US-ASCII header followed by raw body bytes to a
 * temporary file. error() runs readColor with a consumer that does nothing and returns the
 * IOException message, so each case pins the exact refusal text.
 */
package al.meshyandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class CloudIOTest {
    /**
     * The header and body are concatenated unchanged, so the body may be binary and CRLF headers
     * stay as written.
     */
    private static File file(String header, byte[] body) throws IOException {
        File f = File.createTempFile("cloud", ".ply");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    /**
     * Adds the magic line, the ASCII format line and end_header around the given header lines.
     */
    private static File ascii(String header, String body) throws IOException {
        return file("ply\nformat ascii 1.0\n" + header + "end_header\n", body.getBytes(StandardCharsets.US_ASCII));
    }

    private static String error(File f) {
        return assertThrows(IOException.class, () -> CloudIO.readColor(f, (x, y, z, c) -> { })).getMessage();
    }

    @Test public void headersThatCannotBeReadAreRefused() throws IOException {
        String xyz = "property float x\nproperty float y\nproperty float z\n";
        // The magic line is compared case-sensitively: "PLY" fails.
        assertEquals("Skedari nuk është PLY", error(file("PLY\n", new byte[0])));
        // A face element before vertex is refused even when vertex follows.
        assertEquals("PLY duhet të fillojë me vertex", error(ascii("element face 1\nelement vertex 1\n" + xyz, "")));
        assertEquals("Vertex list nuk mbështetet", error(ascii("element vertex 1\nproperty list uchar int i\n", "")));
        // Zero vertices is outside the accepted range of 1 to 10 million.
        assertEquals("PLY: duhen 1–10 milion pika", error(ascii("element vertex 0\n" + xyz, "")));
        assertEquals("Mungojnë koordinatat XYZ", error(ascii("element vertex 1\nproperty float x\nproperty float y\n", "1 2\n")));
        // A header that never reaches end_header is refused.
        assertEquals("Header PLY i paplotë", error(file("ply\nformat ascii 1.0\nelement vertex 1\n", new byte[0])));
        assertEquals("Tip PLY i pambështetur: half", error(ascii("element vertex 1\nproperty half x\n" + xyz, "")));
        // Big-endian files are refused even with a complete 12-byte body.
        assertEquals("Mbështeten PLY ASCII dhe binary little endian", error(file("ply\nformat binary_big_endian 1.0\nelement vertex 1\n" + xyz + "end_header\n", new byte[12])));
    }

    @Test public void verticesThatCannotBeReadAreRefused() throws IOException {
        String xyzrgb = "element vertex 1\nproperty float x\nproperty float y\nproperty float z\nproperty uchar red\nproperty uchar green\nproperty uchar blue\n";
        // 256 does not fit in a uchar colour.
        assertEquals("RGB jashtë 0–255", error(ascii(xyzrgb, "1 2 3 256 0 0\n")));
        assertEquals("Koordinatë PLY e pavlefshme", error(ascii(xyzrgb, "1 x 3 1 0 0\n")));
        assertEquals("PLY ka koordinata jo të fundme", error(ascii(xyzrgb, "1 NaN 3 1 0 0\n")));
        // 14 bytes is one short of a 15-byte record (three floats plus three uchars).
        assertEquals("PLY i ndërprerë", error(file("ply\nformat binary_little_endian 1.0\n" + xyzrgb + "end_header\n", new byte[14])));
    }

    @Test public void binaryTypesAndCrlfHeadersAreRead() throws IOException {
        // One 17-byte record: double x, ushort y, int z, then three colour bytes.
        ByteBuffer b = ByteBuffer.allocate(8 + 2 + 4 + 3).order(ByteOrder.LITTLE_ENDIAN);
        b.putDouble(-1.5).putShort((short) 65535).putInt(-7).put((byte) 255).put((byte) 128).put((byte) 0);
        // CRLF line endings in the header are accepted.
        File f = file("ply\r\nformat binary_little_endian 1.0\r\nelement vertex 1\r\nproperty double x\r\nproperty ushort y\r\n"
                + "property int z\r\nproperty uchar red\r\nproperty uchar green\r\nproperty uchar blue\r\nend_header\r\n", b.array());
        float[] p = new float[4];
        CloudIO.readColor(f, (x, y, z, c) -> { p[0] = x; p[1] = y; p[2] = z; p[3] = c; });
        assertEquals(-1.5f, p[0], 0);
        // 65535 comes back positive, so ushort is read unsigned; int −7 stays signed.
        assertEquals(65535f, p[1], 0);
        assertEquals(-7f, p[2], 0);
        // Colour is packed as 0xAARRGGBB with alpha 0xff, red 255, green 128, blue 0; p holds it
        // as a float, so it is compared through the same conversion.
        assertEquals((float) 0xffff8000, p[3], 0);
    }

    @Test public void filterWritesOnlyKeptPointsAndRefusesAnEmptyCrop() throws IOException {
        // A binary coloured 4 × 4 grid; x == 0 holds for the first row of four points.
        File source = LibraryTest.ply(false, true, 4), target = File.createTempFile("crop", ".ply");
        // Deleting the temporary file makes filter create the target itself.
        target.delete();
        assertEquals(4, CloudIO.filter(source, target, (x, y, z) -> x == 0));
        int[] seen = {0};
        assertEquals(4, CloudIO.read(target, (x, y, z) -> { if (x == 0) seen[0]++; }));
        assertEquals(4, seen[0]);
        File none = new File(target.getParentFile(), "none-" + target.getName());
        assertEquals("Prerja nuk përmban pika", assertThrows(IOException.class, () -> CloudIO.filter(source, none, (x, y, z) -> false)).getMessage());
        // The empty crop must leave no target file behind.
        assertFalse(none.exists());
    }
}
