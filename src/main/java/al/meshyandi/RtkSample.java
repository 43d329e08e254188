/*
 * Holds one receiver position parsed from an NMEA GGA sentence, together with its fix quality,
 * receipt time and correction age. parseGga checks the checksum and the fields and returns null on
 * any problem, and fresh decides whether a sample is recent and plausible enough to use.
 */
package al.meshyandi;

public final class RtkSample {
    public final double latitude;
    public final double longitude;
    public final double ellipsoidHeight;
    public final String quality;
    public final long receivedAtMs;
    public final double correctionAge;
    public final String reference;

    public RtkSample(double latitude, double longitude, double ellipsoidHeight, String quality,
                     long receivedAtMs, double correctionAge, String reference) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.ellipsoidHeight = ellipsoidHeight;
        this.quality = quality;
        this.receivedAtMs = receivedAtMs;
        this.correctionAge = correctionAge;
        this.reference = reference;
    }

    public boolean fresh(long nowMs) {
        long age = nowMs - receivedAtMs;
        // Accepts samples at most 2,000 ms old and not from the future, with coordinates in range
        // and some fix; ellipsoid height and correction age may still be NaN.
        return receivedAtMs > 0 && age >= 0 && age <= 2_000
                && Double.isFinite(latitude) && Math.abs(latitude) <= 90
                && Double.isFinite(longitude) && Math.abs(longitude) <= 180
                && !quality.equals("NONE");
    }

    /// Parses only the standard NMEA fields needed here; malformed input is rejected.
    public static RtkSample parseGga(String sentence, long receivedAtMs) {
        try {
            if (!sentence.startsWith("$") || sentence.length() > 256) return null;
            int asterisk = sentence.indexOf('*');
            // The checksum must be exactly two hex digits at the end of the string.
            if (asterisk < 0 || asterisk + 3 != sentence.length()) return null;
            int expected = 0;
            // XOR of every character between the dollar sign and the asterisk, as NMEA defines it.
            for (int i = 1; i < asterisk; i++) expected ^= sentence.charAt(i);
            if (expected != Integer.parseInt(sentence.substring(asterisk + 1), 16)) return null;
            // Limit -1 keeps trailing empty fields, so fields 13 and 14 exist even when they are
            // blank.
            String[] fields = sentence.substring(1, asterisk).split(",", -1);
            if (fields.length < 15 || !fields[0].matches("[A-Z]{2}GGA")) return null;
            if ((!fields[3].equals("N") && !fields[3].equals("S"))
                    || (!fields[5].equals("E") && !fields[5].equals("W"))) return null;
            double latitude = coordinate(fields[2]);
            double longitude = coordinate(fields[4]);
            if (fields[3].equals("S")) latitude = -latitude;
            if (fields[5].equals("W")) longitude = -longitude;
            String quality;
            switch (fields[6]) {
                // GGA quality codes: 4 is RTK fixed, 5 RTK float, 2 differential and 1 standalone;
                // any other value, including 0, becomes NONE.
                case "4": quality = "FIXED"; break;
                case "5": quality = "FLOAT"; break;
                case "2": quality = "DGPS"; break;
                case "1": quality = "SINGLE"; break;
                default: quality = "NONE"; break;
            }
            double ellipsoid = Double.NaN;
            if (fields[10].equals("M") && fields[12].equals("M")
                    && !fields[9].isEmpty() && !fields[11].isEmpty()) {
                // Ellipsoid height is the altitude above mean sea level plus the geoid separation,
                // and both must be in metres; otherwise it stays NaN.
                ellipsoid = Double.parseDouble(fields[9]) + Double.parseDouble(fields[11]);
            }
            return new RtkSample(latitude, longitude, ellipsoid, quality, receivedAtMs,
                    fields[13].isEmpty() ? Double.NaN : Double.parseDouble(fields[13]),
                    "NMEA_RECEIVER_REFERENCE");
        } catch (RuntimeException rejected) {
            // Empty or non-numeric fields, a null sentence and invalid coordinates all end here as
            // null.
            return null;
        }
    }

    private static double coordinate(String value) {
        double raw = Double.parseDouble(value);
        // NMEA packs a coordinate as ddmm.mmmm, so 4807.038 gives 48 degrees plus 7.038 minutes,
        // about 48.1173.
        double degrees = Math.floor(raw / 100.0);
        double minutes = raw - degrees * 100.0;
        if (raw < 0 || minutes >= 60) throw new IllegalArgumentException("Invalid NMEA coordinate");
        return degrees + minutes / 60.0;
    }
}
