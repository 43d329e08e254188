/*
 * Unit tests of RtkSample.parseGga and RtkSample.fresh. They feed GGA sentences whose checksums
 * sentence() computes, so any rejection comes from the field under test.
 */
package al.meshyandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RtkSampleTest {
    /**
     * XORs every character of the body and appends the result as two uppercase hex digits after
     * "*", with "$" in front. For example, body "A" gives "$A*41".
     */
    private static String sentence(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("$%s*%02X", body, sum);
    }

    @Test public void ggaGivesSignedDegreesQualityAndEllipsoidHeight() {
        // 4807.0380 S gives -(48 + 7.038/60) = -48.1173. 01131.0000 W gives -(11 + 31/60). The
        // height is 545.4 + 46.9 = 592.3. Quality 5 maps to FLOAT.
        RtkSample s = RtkSample.parseGga(sentence("GNGGA,101010,4807.0380,S,01131.0000,W,5,20,0.7,545.4,M,46.9,M,2.5,0007"), 1000);
        assertEquals(-48.1173, s.latitude, 1e-9);
        assertEquals(-11.516666666, s.longitude, 1e-8);
        assertEquals(592.3, s.ellipsoidHeight, 1e-9);
        assertEquals("FLOAT", s.quality);
        assertEquals(2.5, s.correctionAge, 0);
        // An altitude given in F, not M, gives a NaN height. An empty correction-age field gives a
        // NaN age.
        RtkSample feet = RtkSample.parseGga(sentence("GPGGA,101010,4807.0380,N,01131.0000,E,4,20,0.7,545.4,F,46.9,M,,"), 1000);
        assertTrue(Double.isNaN(feet.ellipsoidHeight));
        assertTrue(Double.isNaN(feet.correctionAge));
    }

    @Test public void malformedSentencesAreRejected() {
        String good = sentence("GPGGA,101010,4807.0380,N,01131.0000,E,4,20,0.7,545.4,M,46.9,M,,");
        // Swaps the final checksum digit for a different one.
        assertNull(RtkSample.parseGga(good.substring(0, good.length() - 1) + (good.endsWith("0") ? "1" : "0"), 1));
        // Cuts off "*XX", so the checksum is missing.
        assertNull(RtkSample.parseGga(good.substring(0, good.length() - 3), 1));
        assertNull(RtkSample.parseGga(sentence("GPRMC,101010,A,4807.0380,N,01131.0000,E,0,0,010126,,"), 1));
        // 60 minutes of latitude is out of range.
        assertNull(RtkSample.parseGga(sentence("GPGGA,101010,4860.0000,N,01131.0000,E,4,20,0.7,545.4,M,46.9,M,,"), 1));
        assertNull(RtkSample.parseGga(sentence("GPGGA,101010,4807.0380,X,01131.0000,E,4,20,0.7,545.4,M,46.9,M,,"), 1));
        assertNull(RtkSample.parseGga(sentence("GPGGA,101010,,N,01131.0000,E,4,20,0.7,545.4,M,46.9,M,,"), 1));
    }

    @Test public void onlyRecentFixesCountAsFresh() {
        // Received at 10 000 ms, the sample is fresh at 12 000 but not at 12 001 (a 2000 ms
        // window). It is also not fresh at 9 999, before it was received.
        RtkSample fixed = RtkSample.parseGga(sentence("GPGGA,1,4807.0380,N,01131.0000,E,1,20,0.7,545.4,M,46.9,M,,"), 10_000);
        assertEquals("SINGLE", fixed.quality);
        assertTrue(fixed.fresh(12_000));
        assertFalse(fixed.fresh(12_001));
        assertFalse(fixed.fresh(9_999));
        RtkSample none = RtkSample.parseGga(sentence("GPGGA,1,4807.0380,N,01131.0000,E,6,20,0.7,545.4,M,46.9,M,,"), 10_000);
        assertEquals("NONE", none.quality);
        assertFalse(none.fresh(10_000));
        // A directly built FIXED sample with time 0 and source "x" is expected to be stale at 1000
        // ms.
        assertFalse(new RtkSample(48, 11, 0, "FIXED", 0, 0, "x").fresh(1000));
    }
}
