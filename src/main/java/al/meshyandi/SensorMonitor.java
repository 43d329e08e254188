/*
 * Collects the most recent reading of each of nine Android motion and environment sensors on a
 * dedicated background thread. It exposes them as a JSON snapshot, a short status line and a
 * steadiness check. The constructor fixes the sensor list and starts the handler thread. start
 * registers the listeners and stop unregisters them, and close must come last because it also
 * quits the thread. Every method that touches the shared maps is synchronized, since sensor
 * callbacks arrive on the background thread while callers read from other threads.
 */
package al.meshyandi;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SensorMonitor implements SensorEventListener {
    private final SensorManager manager;
    private final HandlerThread thread = new HandlerThread("scan-sensors");
    /**
     * Holds only the newest reading per sensor type; each new event overwrites the previous one.
     */
    private final Map<Integer, Reading> latest = new HashMap<>();
    /**
     * Insertion order is kept, so start registers and snapshot reports the sensors in the order
     * listed in the constructor.
     */
    private final Map<Integer, String> names = new LinkedHashMap<>();
    private final Set<Integer> available = new HashSet<>();
    private boolean running;

    SensorMonitor(Context context) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        names.put(Sensor.TYPE_ACCELEROMETER, "accelerometer");
        names.put(Sensor.TYPE_GYROSCOPE, "gyroscope");
        names.put(Sensor.TYPE_MAGNETIC_FIELD, "magnetometer");
        names.put(Sensor.TYPE_GRAVITY, "gravity");
        names.put(Sensor.TYPE_LINEAR_ACCELERATION, "linear_acceleration");
        names.put(Sensor.TYPE_ROTATION_VECTOR, "rotation_vector");
        names.put(Sensor.TYPE_GAME_ROTATION_VECTOR, "game_rotation_vector");
        names.put(Sensor.TYPE_PRESSURE, "pressure");
        names.put(Sensor.TYPE_LIGHT, "light");
        // The thread starts here, so its looper exists before start asks for it.
        thread.start();
    }

    synchronized void start() {
        // Repeated start calls are ignored while running, and a null manager means there is no
        // sensor service, so nothing registers.
        if (running || manager == null) return;
        running = true;
        latest.clear();
        available.clear();
        for (int type : names.keySet()) {
            Sensor sensor = manager.getDefaultSensor(type);
            if (sensor != null && manager.registerListener(
                    this, sensor, 20000, new Handler(thread.getLooper()))) {
                // Only sensors that exist and accepted registration are recorded as available.
                available.add(type);
            }
        }
    }

    synchronized void stop() {
        if (manager != null) {
            // Unregistering with only the listener removes it from every sensor. available is not
            // cleared, so summary and snapshot still report the sensors from the last start.
            manager.unregisterListener(this);
        }
        running = false;
        latest.clear();
    }

    void close() {
        stop();
        thread.quitSafely();
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Events already queued before stop can still arrive, and this check drops them.
        if (!running) return;
        Reading reading = new Reading();
        reading.time = event.timestamp;
        reading.accuracy = event.accuracy;
        // Cloned so the stored reading does not share the event's array.
        reading.values = event.values.clone();
        latest.put(event.sensor.getType(), reading);
    }

    @Override
    public synchronized void onAccuracyChanged(Sensor sensor, int accuracy) {
        Reading reading = latest.get(sensor.getType());
        if (reading != null) reading.accuracy = accuracy;
    }

    synchronized JSONObject snapshot() throws JSONException {
        // age_ms subtracts each reading's timestamp from this value; for example, a reading
        // stamped 40,000,000 ns earlier gives 40.0.
        long now = SystemClock.elapsedRealtimeNanos();
        JSONObject root = new JSONObject();
        root.put("sample_elapsed_ns", now)
                .put("axes", "Android device axes; not camera axes");
        for (Map.Entry<Integer, String> item : names.entrySet()) {
            JSONObject state = new JSONObject();
            state.put("available", available.contains(item.getKey()));
            Reading reading = latest.get(item.getKey());
            if (reading != null) {
                state.put("timestamp_ns", reading.time)
                        .put("age_ms", (now - reading.time) / 1_000_000.0)
                        .put("accuracy", reading.accuracy);
                JSONArray values = new JSONArray();
                for (float value : reading.values) {
                    // Non-finite floats are written as JSON null, so the array holds only numbers
                    // that JSON can represent.
                    values.put(Float.isFinite(value) ? Float.valueOf(value) : JSONObject.NULL);
                }
                state.put("values", values);
            }
            root.put(item.getValue(), state);
        }
        return root;
    }

    synchronized String summary() {
        return "Sensorë aktivë: " + available.size() + " • IMU përmes ARCore";
    }

    // True unless a recent gyroscope reading shows rotation of at least pi/2 rad/s
    synchronized boolean steady() {
        Reading gyro = latest.get(Sensor.TYPE_GYROSCOPE);
        long now = SystemClock.elapsedRealtimeNanos();
        // A missing gyroscope reading, or one older than 100 ms, counts as steady.
        if (gyro == null || now - gyro.time > 100_000_000L) return true;
        double sum = 0;
        // Compares squared angular speed with (pi/2)^2, about 2.467, so no square root is needed.
        // For example, values (1.5, 0, 0) give 2.25 and count as steady, while (1.6, 0, 0) give
        // 2.56 and do not. A NaN sum also fails.
        for (float value : gyro.values) sum += value * value;
        return Double.isFinite(sum) && sum < Math.pow(Math.PI / 2, 2);
    }

    /**
     * Mutable so that onAccuracyChanged can update the accuracy of a stored reading in place.
     */
    private static final class Reading {
        long time;
        int accuracy;
        float[] values;
    }
}
