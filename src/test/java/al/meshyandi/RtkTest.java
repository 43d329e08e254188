/*
 * Robolectric tests of the RTK input. A loopback ServerSocket thread stands in for a receiver and
 * writes the volatile sending line every 50 ms. connect fills MainActivity's TCP dialog. Each test
 * checks the last line of the status and the activity's rtkLog. A MainActivity subclass replaces
 * TCP with samples the test hands over directly.
 */
package al.meshyandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RtkTest {
    private Live live;
    private ServerSocket server;
    /** What the local receiver sends every 50 ms; null sends nothing. */
    private volatile String sending;

    /**
     * Closes the activity first and then the listening socket, so the port is freed for the next
     * test.
     */
    @After public void close() throws Exception {
        if (live != null) live.close();
        if (server != null) server.close();
    }

    /**
     * Builds a GGA sentence with N and E hemispheres, altitude 110.0 M and geoid 45.0 M, so the
     * ellipsoid height is 155.0. The correction age is 1.0. The checksum is computed as in
     * RtkSampleTest.
     */
    static String gga(String latitude, String longitude, int fix) {
        String body = "GPGGA,123519," + latitude + ",N," + longitude + ",E," + fix + ",12,0.6,110.0,M,45.0,M,1.0,0001";
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("$%s*%02X", body, sum);
    }

    /** A receiver on this machine's loopback that serves one connection. */
    private int receiver() throws Exception {
        // Port 0 picks a free port. The backlog is 1 and the socket is bound to loopback only.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                // At most 2000 rounds of 50 ms, about 100 s. sending is re-read every round, so a
                // change made by the test goes out on the next write.
                for (int i = 0; i < 2000 && !s.isClosed(); i++) {
                    String line = sending;
                    if (line != null) out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    Thread.sleep(50);
                }
            } catch (Exception ignored) { }
        });
        // A daemon thread does not keep the JVM alive after the tests finish.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /**
     * Opens the connect dialog, writes the host into the first field and the port into the second,
     * then confirms with the positive button.
     */
    private void connect(String host, String port) {
        live.tap("Lidh RTK / NMEA TCP");
        LinearLayout fields = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) fields.getChildAt(0)).setText(host);
        ((EditText) fields.getChildAt(1)).setText(port);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Live.await(() -> true);
    }

    @Test public void nmeaOverTcpFillsStatusAndLogUntilDisconnected() throws Exception {
        live = Live.start(MainActivity.class, true);
        // Port 0 and an empty host are both rejected with the same toast.
        connect("127.0.0.1", "0");
        assertEquals("Vendos IP dhe portë të vlefshme.", ShadowToast.getTextOfLatestToast().toString());
        connect("", "2101");
        assertEquals("Vendos IP dhe portë të vlefshme.", ShadowToast.getTextOfLatestToast().toString());

        // 4119.6500 gives 41 + 19.65/60 = 41.3275, and 01949.1220 gives 19 + 49.122/60 = 19.8187.
        // Fix 4 shows as FIXED.
        String fixed = gga("4119.6500", "01949.1220", 4);
        sending = fixed;
        // sending is set before connecting, so the first line arrives without delay.
        connect("127.0.0.1", Integer.toString(receiver()));
        LiveScanTest.scanned(live);
        live.framesUntil(300, () -> live.status().endsWith("\nGNSS FIXED • 41.3275000, 19.8187000"));
        // A sentence whose checksum is wrong is dropped: its position never shows.
        String wrong = gga("4200.0000", "01949.1220", 4);
        // Replaces the two checksum digits with "00", or with "01" if they were "00", so the
        // checksum is always wrong.
        sending = wrong.substring(0, wrong.length() - 2) + (wrong.endsWith("00") ? "01" : "00");
        live.frames(40);
        // 4119.6600 gives 41 + 19.66/60 = 41.3276667 to seven places. Fix 5 shows as FLOAT.
        sending = gga("4119.6600", "01949.1220", 5);
        live.framesUntil(300, () -> live.status().endsWith("\nGNSS FLOAT • 41.3276667, 19.8187000"));
        String log = Live.field(live.activity, "rtkLog").toString();
        // The latitude may appear as 41.3275 or 41.327499999… because of double rounding. The
        // 155.0 is 110.0 + 45.0, and 1.0 is the correction age.
        assertTrue(log, log.matches("(?s).*,41\\.327(5|49999)\\d*,19\\.8187,155\\.0,FIXED,1\\.0,NMEA_RECEIVER_REFERENCE,.*"));
        assertTrue(log, log.contains(",FLOAT,"));
        // No ",42.0," in the log proves the line with the bad checksum never reached it.
        assertFalse(log, log.contains(",42.0,"));

        live.tap("Lidh RTK / NMEA TCP");
        // The neutral button of the same dialog disconnects.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        live.framesUntil(60, () -> live.status().endsWith("\nRTK TCP i shkëputur • pa pozicion të freskët"));
    }

    @Test public void aSilentReceiverEndsTheConnection() throws Exception {
        live = Live.start(MainActivity.class, true);
        // sending stays null, so the receiver accepts the connection but writes nothing.
        connect("127.0.0.1", Integer.toString(receiver()));
        live.framesUntil(100, () -> live.status().endsWith("\nRTK TCP • duke pritur NMEA GGA • pa pozicion të freskët"));
        long end = System.currentTimeMillis() + 8000;
        while (!live.status().endsWith("\nRTK TCP: SocketTimeoutException • pa pozicion të freskët") && System.currentTimeMillis() < end) live.frames(15);
        // Polls for up to 8 s of real time, 15 frames per round, for the read timeout to appear in
        // the status.
        assertTrue(live.status(), live.status().endsWith("\nRTK TCP: SocketTimeoutException • pa pozicion të freskët"));
    }

    /** A build for a receiver app that hands RTK samples to the scanner itself. */
    public static class EmbeddedRtkActivity extends MainActivity {
        /**
         * Volatile because the test writes it and the activity reads it through currentRtk.
         */
        static volatile RtkSample sample;
        @Override protected boolean embeddedRtk() { return true; }
        @Override protected RtkSample currentRtk() { return sample; }
    }

    @Test public void aSubclassSuppliesRtkInsteadOfTcp() {
        live = Live.start(EmbeddedRtkActivity.class, true);
        // In embedded mode the RTK button carries this label and opens a dialog with the same
        // title.
        live.tap("RTK nga TS GNSS");
        assertEquals("RTK nga TS GNSS", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // With no sample handed over yet, the status reports no fresh position.
        live.framesUntil(30, () -> live.status().endsWith("\nRTK: pa pozicion të freskët nga TS GNSS"));
        LiveScanTest.scanned(live);
        // The receiver app hands a fresh sample before every frame.
        live.framesUntil(90, () -> {
            // A new sample with the current time is supplied on every check, so it stays fresh.
            // The wait also needs more than five log lines.
            EmbeddedRtkActivity.sample = new RtkSample(41.5, 19.5, 150.25, "FIXED", System.currentTimeMillis(), 0.5, "TS_GNSS");
            return live.status().endsWith("\nGNSS FIXED • 41.5000000, 19.5000000")
                    && Live.field(live.activity, "rtkLog").toString().split("\n").length > 5;
        });
        String[] rows = Live.field(live.activity, "rtkLog").toString().split("\n");
        // The newest log row carries the sample's height, quality, age and source unchanged.
        assertTrue(rows[rows.length - 1], rows[rows.length - 1].contains(",41.5,19.5,150.25,FIXED,0.5,TS_GNSS,"));
    }
}
