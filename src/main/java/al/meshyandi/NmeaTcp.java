/*
 * Reads newline-terminated lines from a TCP source on a background thread and publishes each line
 * that RtkSample.parseGga accepts as latest. status is set to a text at each stage, or to the
 * exception's class name on failure, for other threads to poll. close sets the flag and closes the
 * socket, which ends a blocked read, and latest is cleared whenever the reader stops.
 */
package al.meshyandi;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Reads NMEA GGA sentences from an RTK source over TCP. */
final class NmeaTcp implements AutoCloseable {
    volatile RtkSample latest;
    volatile String status = "RTK TCP i shkëputur";
    private volatile Socket socket;
    private volatile boolean closed;

    void connect(String host, int port) {
        new Thread(() -> {
            try (Socket s = new Socket()) {
                socket = s;
                // The socket is published before this check, so a close racing with startup either
                // sees the socket or stops the thread here.
                if (closed) return;
                status = "Po lidhem me RTK…";
                s.connect(new InetSocketAddress(host, port), 5000);
                // A read that waits more than 5 s throws, which ends the thread through the catch.
                s.setSoTimeout(5000);
                status = "RTK TCP • duke pritur NMEA GGA";
                InputStream in = s.getInputStream();
                StringBuilder line = new StringBuilder();
                while (!closed) {
                    int b = in.read();
                    if (b < 0) break;
                    if (b == '\n') {
                        RtkSample sample = RtkSample.parseGga(line.toString().trim(), System.currentTimeMillis());
                        if (sample != null) latest = sample;
                        line.setLength(0);
                    } else {
                        // Lines are capped at 256 characters, and a longer one ends the
                        // connection.
                        if (line.length() >= 256) throw new IOException("NMEA line too long");
                        line.append((char) b);
                    }
                }
                status = "RTK TCP u shkëput";
            } catch (Exception e) {
                status = "RTK TCP: " + e.getClass().getSimpleName();
            } finally { latest = null; }
        }, "rtk-nmea").start();
    }

    @Override public void close() {
        closed = true; latest = null; Socket s = socket; if (s != null) try { s.close(); } catch (IOException ignored) {}
    }
}
