/*
 * Reads straight segments from an ASCII DXF and can write them back aligned into the scan's frame.
 * The reader consumes group-code/value line pairs. It collects each entity's groups and turns them
 * into segments when the next code-0 record begins, but only inside the ENTITIES section. LINE
 * gives one segment and LWPOLYLINE gives one per edge; other types are only counted. Sizes are
 * capped at 20 MB per file, 200000 groups per entity and 20000 segments, and a file with no
 * segments is rejected.
 */
package al.meshyandi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

final class DxfPlan {
    /**
     * Each entry is x1, y1, x2, y2 in the drawing's plan coordinates.
     */
    final List<double[]> lines = new ArrayList<>();
    /**
     * Counts entities of types other than LINE and LWPOLYLINE, skipping section markers.
     */
    int ignored;

    static DxfPlan read(File file) throws IOException {
        if (file.length() > 20_000_000L) throw new IOException("DXF mbi 20 MB");
        DxfPlan out = new DxfPlan();
        String section = "", type = "";
        List<Integer> codes = new ArrayList<>();
        List<String> values = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String codeLine;
            boolean nextIsSection = false;
            while ((codeLine = reader.readLine()) != null) {
                String valueLine = reader.readLine();
                if (valueLine == null) throw new IOException("DXF i paplotë");
                int code;
                try { code = Integer.parseInt(codeLine.trim()); }
                catch (NumberFormatException e) { throw new IOException("Kërkohet ASCII DXF", e); }
                String value = valueLine.trim();
                if (code == 0) {
                    // The pending entity is flushed before section is reset, so the last entity
                    // before ENDSEC is kept. An entity still pending at end of file without ENDSEC
                    // is dropped.
                    if (section.equals("ENTITIES")) out.entity(type, codes, values);
                    codes.clear(); values.clear();
                    type = value;
                    if (type.equals("SECTION")) { nextIsSection = true; section = ""; }
                    else if (type.equals("ENDSEC")) { section = ""; }
                } else if (nextIsSection && code == 2) {
                    section = value; nextIsSection = false;
                } else {
                    codes.add(code); values.add(value);
                    if (codes.size() > 200_000) throw new IOException("Entitet DXF tepër i madh");
                }
            }
        }
        if (out.lines.isEmpty()) throw new IOException("DXF nuk ka LINE/LWPOLYLINE të drejta");
        return out;
    }

    private void entity(String type, List<Integer> codes, List<String> values) throws IOException {
        try {
            if (type.equals("LINE")) add(number(codes, values, 10), number(codes, values, 20),
                    number(codes, values, 11), number(codes, values, 21));
            else if (type.equals("LWPOLYLINE")) {
                List<double[]> vertices = new ArrayList<>(); double x = Double.NaN; boolean close = false;
                for (int i = 0; i < codes.size(); i++) {
                    int code = codes.get(i);
                    // Bit 1 of flag 70 closes the polyline; a nonzero bulge (42) means an arc
                    // segment, which is refused rather than drawn straight.
                    if (code == 70) close = (Integer.parseInt(values.get(i)) & 1) != 0;
                    else if (code == 42 && Double.parseDouble(values.get(i)) != 0) throw new IOException("LWPOLYLINE me harqe: konverto harqet në segmente");
                    else if (code == 10) x = Double.parseDouble(values.get(i));
                    else if (code == 20) {
                        // Each Y must follow an X; a later X without a Y is overwritten by the
                        // next X.
                        if (!Double.isFinite(x)) throw new IOException("DXF vertex pa X");
                        vertices.add(new double[]{x, Double.parseDouble(values.get(i))}); x = Double.NaN;
                    }
                }
                for (int i = 1; i < vertices.size(); i++) add(vertices.get(i - 1)[0], vertices.get(i - 1)[1], vertices.get(i)[0], vertices.get(i)[1]);
                // The closing edge needs at least three vertices, so a two-vertex closed polyline
                // yields a single segment.
                if (close && vertices.size() > 2) add(vertices.get(vertices.size()-1)[0], vertices.get(vertices.size()-1)[1], vertices.get(0)[0], vertices.get(0)[1]);
            } else if (!type.equals("ENDSEC") && !type.equals("SECTION") && !type.isEmpty()) ignored++;
        } catch (NumberFormatException e) { throw new IOException("Koordinata DXF të pavlefshme", e); }
    }
    private static double number(List<Integer> codes, List<String> values, int code) throws IOException {
        // Uses the first group with this code, so duplicates after it are ignored.
        int index = codes.indexOf(code); if (index < 0) throw new IOException("Koordinatë DXF që mungon");
        return Double.parseDouble(values.get(index));
    }
    private void add(double x1, double y1, double x2, double y2) throws IOException {
        if (!Double.isFinite(x1) || !Double.isFinite(y1) || !Double.isFinite(x2) || !Double.isFinite(y2)) throw new IOException("DXF jo i fundëm");
        if (lines.size() >= 20_000) throw new IOException("DXF mbi 20 mijë segmente");
        lines.add(new double[]{x1,y1,x2,y2});
    }
    /**
     * Writes a DXF holding only an ENTITIES section of LINE records on layer MESHYANDI. The
     * frame's second coordinate becomes DXF elevation (30) and its third becomes DXF Y (20).
     */
    void writeAligned(File file, SurveyGeometry.Alignment alignment) throws IOException {
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            out.print("0\nSECTION\n2\nENTITIES\n");
            for (double[] line : lines) {
                float[] a = alignment.apply(line[0], line[1]), b = alignment.apply(line[2], line[3]);
                out.print("0\nLINE\n8\nMESHYANDI\n10\n" + a[0] + "\n20\n" + a[2] + "\n30\n" + a[1] +
                        "\n11\n" + b[0] + "\n21\n" + b[2] + "\n31\n" + b[1] + "\n");
            }
            out.print("0\nENDSEC\n0\nEOF\n");
            // PrintWriter does not throw on write errors, so checkError is the only way a failed
            // save is reported.
            if (out.checkError()) throw new IOException("DXF nuk u ruajt");
        }
    }
}
