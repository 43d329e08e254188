/*
 * Lists the back-facing 30 fps camera configurations ARCore offers for a session, picks one and
 * describes it for display. `key` makes a text identity from camera id, stereo usage and depth
 * usage, which `choose` compares against a stored key to restore an earlier pick. `label` and
 * `inventory` query the platform camera service for display text, and on any failure they fall
 * back to shorter text instead of throwing.
 */
package al.meshyandi;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.SizeF;

import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.Session;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class CameraCapabilities {
    static List<CameraConfig> configurations(Session s) {
        return s.getSupportedCameraConfigs(new CameraConfigFilter(s)
                .setFacingDirection(CameraConfig.FacingDirection.BACK)
                .setTargetFps(EnumSet.of(CameraConfig.TargetFps.TARGET_FPS_30)));
    }
    /**
     * Two configurations with the same camera id but different stereo or depth usage get different
     * keys, so a stored key restores the exact variant.
     */
    static String key(CameraConfig c) {
        return c.getCameraId() + ":" + c.getStereoCameraUsage() + ":" + c.getDepthSensorUsage();
    }
    /**
     * Scores each configuration: 100 for matching the saved key, plus 10 for required stereo and 5
     * for a required depth sensor. A saved match always wins, since a mono, no-depth match scores
     * 100 against at most 15 for any other. Strict `>` keeps the earliest of tied entries, and an
     * empty list returns null.
     */
    static CameraConfig choose(List<CameraConfig> all, String saved) {
        CameraConfig best = null; int bestScore = -1;
        for (CameraConfig c : all) {
            int score = (key(c).equals(saved) ? 100 : 0)
                    + (c.getStereoCameraUsage() == CameraConfig.StereoCameraUsage.REQUIRE_AND_USE ? 10 : 0)
                    + (c.getDepthSensorUsage() == CameraConfig.DepthSensorUsage.REQUIRE_AND_USE ? 5 : 0);
            if (score > bestScore) { best = c; bestScore = score; }
        }
        return best;
    }
    static String label(Context ctx, CameraConfig c) {
        String base = "Kamera " + c.getCameraId();
        try {
            CameraCharacteristics ch = ((CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE))
                    .getCameraCharacteristics(c.getCameraId());
            float[] focal = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            SizeF sensor = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            // Nominal horizontal FOV is 2·atan(width / (2·focal)), using only the first listed
            // focal length. Example: 6.4 mm width and 4.0 mm focal length give 2·atan(0.8) ≈
            // 77.3°, printed as "77°".
            if (sensor != null && focal != null && focal.length > 0 && focal[0] > 0)
                base += String.format(Locale.US, " • FOV nominal %.0f°",
                        Math.toDegrees(2 * Math.atan(sensor.getWidth() / (2 * focal[0]))));
        } catch (Exception ignored) { }
        return base
                + (c.getStereoCameraUsage() == CameraConfig.StereoCameraUsage.REQUIRE_AND_USE ? " • Stereo" : " • Mono")
                + (c.getDepthSensorUsage() == CameraConfig.DepthSensorUsage.REQUIRE_AND_USE ? " • sensor thellësie" : "");
    }
    /**
     * Lists only back-facing cameras, together with their physical lens ids on API 28 and later.
     * An exception part-way through keeps the lines already built, then adds a fallback line. A
     * fixed explanatory note is always appended.
     */
    static String inventory(Context ctx) {
        StringBuilder d = new StringBuilder();
        try {
            CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                Integer f = c.get(CameraCharacteristics.LENS_FACING);
                // Checking for null first avoids unboxing a missing facing value.
                if (f == null || f != CameraCharacteristics.LENS_FACING_BACK) continue;
                d.append("Kamera ").append(id);
                if (Build.VERSION.SDK_INT >= 28) {
                    Set<String> phys = c.getPhysicalCameraIds();
                    if (!phys.isEmpty()) d.append(" • lente fizike ").append(phys)
                            .append(" • sync ").append(c.get(CameraCharacteristics.LOGICAL_MULTI_CAMERA_SENSOR_SYNC_TYPE));
                }
                d.append('\n');
            }
        } catch (Exception e) { d.append("Inventari nuk është i disponueshëm\n"); }
        return d
                + "\nLista e zgjedhjes përmban vetëm kamera të mbështetura nga ARCore. Wide mund të mungojë edhe kur telefoni e ka. Stereo përdoret vetëm kur ARCore raporton mbështetje. FOV nominal nuk përfshin prerjen e pamjes. Ndryshimi kërkon skanim bosh.";
    }
}
