/*
 * Records synchronized ARCore color, depth and confidence frames into a private cache folder,
 * chooses which to keep as keyframes or bridge frames, and later copies or zips that folder.
 * capture runs on the caller's thread: it throttles, checks sync and image quality, builds an NV21
 * buffer and metadata, and forms a batch to save. File writes happen on a single worker thread,
 * which keeps saves, trajectory rows and exports in the order they were submitted. The queued
 * counter caps pending worker tasks at two, so capture and recordVision drop input rather than
 * build a backlog. reserved and reservedBytes grow when a frame is queued, while count and bytes
 * grow only after a save succeeds.
 */
package al.meshyandi;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RgbdRecorder {
    volatile int count;

    private final File directory;
    final Trajectory trajectory = new Trajectory();
    private final ContinuityTracker continuity = new ContinuityTracker();
    /**
     * Holds up to two recent non-key packets, at most 12,000,000 bytes in total, so that a later
     * visual gap can save them as bridge frames.
     */
    private final ArrayDeque<Packet> recent = new ArrayDeque<>();
    /**
     * Timestamp of the last frame placed in a save batch; keyframe and bridge intervals are
     * measured from it.
     */
    private long lastTime;
    /**
     * Timestamp of the last frame that passed the 200 ms spacing check, whether or not it was then
     * saved.
     */
    private long lastObserved;
    /**
     * Frames and bytes already promised to the worker, capped at 2,400 frames and 1,500,000,000
     * bytes; nothing in this class lowers them.
     */
    private int reserved;
    private long reservedBytes;
    private Pose lastPose;
    private int visionCount;
    volatile String linkStatus = "PRIT • po kërkohet lidhja e parë vizuale";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicInteger queued = new AtomicInteger();
    private volatile long bytes;
    /**
     * Id of the last saved photo, touched only on the worker thread, so each saved frame links to
     * the one saved just before it.
     */
    private String previousPhoto = "";
    private int weakSamples;
    volatile String status = "RGB-D gati";
    volatile String cameraConfiguration = "";

    RgbdRecorder(File cache) throws IOException {
        directory = new File(cache, "rgbd-" + UUID.randomUUID());
        if (!directory.mkdirs()) throw new IOException("RGB-D folder");
    }

    void recordVision(JSONObject observation) {
        // Stops after 10,000 observations and drops an observation when two worker tasks are
        // already pending; dropped ones are not counted.
        if (visionCount >= 10_000 || queued.get() >= 2) return;
        visionCount++;
        queued.incrementAndGet();
        worker.execute(() -> {
            // Opened in append mode, so each observation becomes one line of the JSON-lines file.
            try (OutputStream output = new FileOutputStream(new File(directory, "vision-observations.jsonl"), true)) {
                output.write((observation.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (Exception failure) {
                status = "AI ruajtja: " + failure.getMessage();
            } finally {
                queued.decrementAndGet();
            }
        });
    }

    void capture(Frame frame, Image depth, Image confidence, Image image, SensorMonitor sensorMonitor,
                 int anchorId, Pose anchorFromCamera) {
        long time = frame.getTimestamp();
        Pose currentPose = frame.getCamera().getPose();
        // ARCore timestamps are in nanoseconds, so frames closer than 200 ms to the last observed
        // one are skipped.
        if (time - lastObserved < 200_000_000L || queued.get() >= 2) return;
        lastObserved = time;
        // Once the frame or byte cap is reached, or the cache volume has under 100,000,000 bytes
        // free, no more photos are taken and buffered bridge candidates are discarded.
        if (reserved >= 2_400 || reservedBytes >= 1_500_000_000L || directory.getUsableSpace() < 100_000_000L) {
            status = "Fotot: kufiri i hapësirës; PLY vazhdon";
            recent.clear();
            return;
        }
        try {
            // The color image must lie within 50 ms of the frame and, when depth exists, within 50
            // ms of the depth image; otherwise nothing is saved for this frame.
            if (Math.abs(image.getTimestamp() - time) > 50_000_000L
                    || (depth != null && Math.abs(image.getTimestamp() - depth.getTimestamp()) > 50_000_000L)) {
                linkStatus = "PRIT • sinkronizimi foto/thellësi";
                status = linkStatus;
                return;
            }
            int width = image.getWidth(), height = image.getHeight();
            // NV21 layout: a full-resolution luma plane followed by interleaved chroma at quarter
            // resolution; for 640 by 480 that is 307,200 plus 153,600 bytes.
            byte[] yuv = new byte[width * height * 3 / 2];
            Image.Plane[] planes = image.getPlanes();
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    // Reads through row and pixel strides because the plane buffer may pad its
                    // rows.
                    yuv[y * width + x] = planes[0].getBuffer().get(
                            y * planes[0].getRowStride() + x * planes[0].getPixelStride());
                }
            // Rejects frames that are too dark, too bright or lack texture (Laplacian energy).
            long sum = 0, square = 0;
            int samples = 0;
            // Samples every fourth pixel and keeps a four-pixel border, so the neighbours two
            // pixels away stay inside the image.
            for (int y = 4; y < height - 4; y += 4)
                for (int x = 4; x < width - 4; x += 4) {
                    int value = yuv[y * width + x] & 255;
                    int laplacian = 4 * value - (yuv[y * width + x - 2] & 255)
                            - (yuv[y * width + x + 2] & 255)
                            - (yuv[(y - 2) * width + x] & 255)
                            - (yuv[(y + 2) * width + x] & 255);
                    sum += value;
                    square += (long) laplacian * laplacian;
                    samples++;
                }
            // Mean brightness must lie between 25 and 235 and the mean squared Laplacian must
            // reach 35; chroma is copied only after this check passes.
            if (samples == 0 || sum / (double) samples < 25 || sum / (double) samples > 235
                    || square / (double) samples < 35) {
                linkStatus = "PRIT • më shumë dritë/teksturë, stabilizo kamerën";
                status = linkStatus;
                return;
            }
            // Writes V and then U into each pair, as NV21 expects, taking them from planes 2 and 1
            // of the YUV_420_888 image; at 640 by 480 the first pair sits at offset 307,200.
            for (int y = 0; y < height / 2; y++)
                for (int x = 0; x < width / 2; x++) {
                    int offset = width * height + (y * width / 2 + x) * 2;
                    yuv[offset] = planes[2].getBuffer().get(
                            y * planes[2].getRowStride() + x * planes[2].getPixelStride());
                    yuv[offset + 1] = planes[1].getBuffer().get(
                            y * planes[1].getRowStride() + x * planes[1].getPixelStride());
                }
            // Depth takes two bytes per pixel and confidence one, matching the convention string
            // written below.
            byte[] depthBytes = depth == null ? null : packed(depth, 2);
            byte[] confidenceBytes = confidence == null ? null : packed(confidence, 1);
            JSONObject meta = new JSONObject();
            int segment = trajectory.segment();
            // Continuity is measured on every frame that reaches this point, including frames that
            // are not saved afterwards.
            ContinuityTracker.Sample link = continuity.observe(yuv, width, height, time, segment);
            if (!link.linked) weakSamples++;
            linkStatus = link.gap ? "PRIT • nisje/ndërprerje; afrohu te zona e fundit"
                    : link.linked ? "Vazhdimësi vizuale paraprake • " + link.matches
                    + " përputhje" : "PRIT • mbivendosje e dobët; ngadalëso dhe kthehu pak";
            meta.put("continuity_version", 1).put("preview_previous_ns", link.previousNs)
                    .put("preview_gap", link.gap);
            meta.put("depth_available", depth != null);
            meta.put("visual_link_preview", new JSONObject().put("linked", link.linked)
                    .put("matches", link.matches).put("method",
                            "thumbnail patch correlation; not metric registration"));
            meta.put("sensors", sensorMonitor.snapshot());
            meta.put("camera_configuration", cameraConfiguration)
                    .put("vision_observations_file", "vision-observations.jsonl");
            // Pose of the camera relative to the given anchor, stored as a 16-value column-major
            // matrix both in the metadata and for the trajectory file.
            float[] toAnchor = new float[16];
            anchorFromCamera.toMatrix(toAnchor, 0);
            JSONArray anchorTransform = new JSONArray();
            for (float value : toAnchor) anchorTransform.put(value);
            meta.put("anchor_id", anchorId).put("trajectory_frame_ns", time)
                    .put("trajectory_segment", segment)
                    .put("camera_to_anchor_column_major", anchorTransform)
                    .put("trajectory_version", 1);
            meta.put("version", 1).put("frame_ns", time).put("image_ns", image.getTimestamp())
                    .put("depth_ns", depth == null ? 0L : depth.getTimestamp())
                    .put("width", width).put("height", height);
            if (depth != null) meta.put("depth_width", depth.getWidth())
                    .put("depth_height", depth.getHeight());
            // Intrinsics are rescaled to the color and depth image sizes by intrinsics() below.
            meta.put("image_k", intrinsics(frame.getCamera().getImageIntrinsics(), width, height));
            if (depth != null) meta.put("depth_k", intrinsics(
                    frame.getCamera().getTextureIntrinsics(), depth.getWidth(), depth.getHeight()));
            float[] camera = new float[16];
            currentPose.toMatrix(camera, 0);
            JSONArray cameraTransform = new JSONArray();
            for (float value : camera) cameraTransform.put(value);
            meta.put("camera_to_world_column_major", cameraTransform);
            meta.put("convention", "ARCore camera x-right y-up z-back; depth axial millimetres uint16 little-endian; confidence uint8");
            Packet packet = new Packet();
            packet.id = Long.toString(time);
            packet.time = time;
            packet.w = width; packet.h = height; packet.rgb = yuv; packet.depth = depthBytes;
            packet.confidence = confidenceBytes; packet.meta = meta;
            packet.anchor = anchorId;
            packet.segment = segment;
            packet.matrix = toAnchor;
            // The first frame counts as changed; later frames compare translation and rotation
            // with the last saved pose.
            boolean changed = lastPose == null;
            if (lastPose != null) {
                float[] translation = currentPose.getTranslation();
                float[] lastTranslation = lastPose.getTranslation();
                float[] rotation = currentPose.getRotationQuaternion();
                float[] lastRotation = lastPose.getRotationQuaternion();
                double distance = 0.0;
                double dot = 0.0;
                for (int i = 0; i < 3; i++)
                    distance += (translation[i] - lastTranslation[i]) * (translation[i] - lastTranslation[i]);
                for (int i = 0; i < 4; i++)
                    dot += rotation[i] * lastRotation[i];
                // A squared distance of .0025 is 5 cm of movement, so 6 cm gives .0036 and counts.
                // An absolute dot product at or below .999 is a turn of about 5.1 degrees, and
                // taking the absolute value treats q and -q as the same rotation.
                changed = distance >= .0025 || Math.abs(dot) <= .999;
            }
            // A frame is a keyframe if it is the first, if 2 s have passed without a saved frame,
            // or if 0.5 s have passed and the pose changed; a 0.6 s gap with 6 cm of motion
            // qualifies.
            boolean keyframe = lastPose == null || time - lastTime >= 2_000_000_000L
                    || (time - lastTime >= 500_000_000L && changed);
            // A weak link, or fewer than 20 matches, at least 0.4 s after the last saved frame
            // makes this frame a bridge and flushes the buffered packets ahead of it.
            boolean explicitGap = !link.linked || link.matches < 20;
            boolean visualBridge = explicitGap && time - lastTime >= 400_000_000L;
            // A reported gap drops the buffered packets, so frames from before the break are not
            // saved as bridges.
            if (link.gap) recent.clear();
            ArrayList<Packet> batch = new ArrayList<>();
            if (keyframe || visualBridge) {
                if (visualBridge) {
                    while (!recent.isEmpty()) {
                        Packet previous = recent.removeFirst();
                        previous.meta.put("capture_role", "bridge");
                        batch.add(previous);
                    }
                } else recent.clear();
                // When both conditions hold, the role is keyframe.
                packet.meta.put("capture_role", keyframe ? "keyframe" : "bridge");
                batch.add(packet);
                // Only frames that go into a batch move the reference time and pose.
                lastTime = time; lastPose = currentPose;
            } else {
                recent.addLast(packet);
                long buffered = 0;
                for (Packet item : recent) buffered += item.size();
                // Trims the oldest packets first until at most two packets and 12,000,000 bytes
                // remain.
                while (recent.size() > 2 || buffered > 12_000_000L)
                    buffered -= recent.removeFirst().size();
            }
            java.util.Iterator<Packet> iterator = batch.iterator();
            while (iterator.hasNext()) {
                Packet item = iterator.next();
                // Packets that would exceed the frame or byte cap are removed from the batch; the
                // continuity event is still written.
                if (reserved >= 2_400 || reservedBytes + item.size() > 1_500_000_000L) iterator.remove();
                else { reserved++; reservedBytes += item.size(); }
            }
            JSONObject event = new JSONObject().put("version", 1).put("frame_ns", time)
                    .put("segment", segment).put("previous_ns", link.previousNs)
                    .put("linked", link.linked).put("gap", link.gap).put("matches", link.matches);
            // Counted before the task is queued, so the two-task limit sees it at once.
            queued.incrementAndGet();
            worker.execute(() -> {
                try {
                    try (OutputStream output = new FileOutputStream(new File(directory, "continuity.jsonl"), true)) {
                        output.write((event.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                    // The continuity line is appended first, then each packet in order; a failure
                    // stops the rest of the batch and shows up only in status.
                    for (Packet item : batch) save(item);
                } catch (Exception failure) {
                    status = "Ruajtja e fotove: " + failure.getMessage();
                } finally {
                    queued.decrementAndGet();
                }
            });
        } catch (Exception failure) {
            // Any failure while building a frame only sets status, and the frame is dropped.
            status = "RGB-D: " + failure.getClass().getSimpleName();
        }
    }

    /**
     * Runs on the worker: encodes the NV21 buffer as a JPEG at quality 92, writes image, depth,
     * confidence and metadata files named by the nanosecond timestamp, then updates the photo
     * chain, the trajectory and the counters.
     */
    private void save(Packet packet) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (!new YuvImage(packet.rgb, ImageFormat.NV21, packet.w, packet.h, null)
                .compressToJpeg(new Rect(0, 0, packet.w, packet.h), 92, jpeg))
            throw new IOException("JPEG");
        packet.meta.put("previous_photo_id", previousPhoto)
                .put("trajectory_file", "trajectory.csv");
        write(packet.id + ".jpg", jpeg.toByteArray());
        if (packet.depth != null) {
            write(packet.id + ".depth", packet.depth);
            write(packet.id + ".confidence", packet.confidence);
        }
        write(packet.id + ".json", packet.meta.toString().getBytes(StandardCharsets.UTF_8));
        previousPhoto = packet.id;
        trajectory.photo(packet.time, packet.segment, packet.anchor, packet.id, packet.matrix);
        // Counts the bytes written to disk, without metadata, whereas reservedBytes counts the raw
        // in-memory buffers.
        bytes += jpeg.size() + (packet.depth == null ? 0
                : packet.depth.length + packet.confidence.length);
        count++;
        status = "Kamera: " + count + " foto kyçe/lidhëse • " + weakSamples
                + " sinjale për kontroll";
    }

    /**
     * Scales focal length and principal point from the intrinsics' own image size to the target
     * size and returns fx, fy, cx, cy; with 1920-wide intrinsics and a 640-wide image, an fx of
     * 1500 becomes 500.
     */
    private static JSONArray intrinsics(CameraIntrinsics intrinsics, int width, int height)
            throws JSONException {
        float sx = width / (float) intrinsics.getImageDimensions()[0];
        float sy = height / (float) intrinsics.getImageDimensions()[1];
        return new JSONArray(new double[]{
                intrinsics.getFocalLength()[0] * sx,
                intrinsics.getFocalLength()[1] * sy,
                intrinsics.getPrincipalPoint()[0] * sx,
                intrinsics.getPrincipalPoint()[1] * sy});
    }

    /**
     * Copies plane 0 into a tight row-major array of pixelSize bytes per pixel, skipping row
     * padding and keeping each pixel's byte order from the buffer.
     */
    private static byte[] packed(Image image, int pixelSize) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        byte[] bytes = new byte[image.getWidth() * image.getHeight() * pixelSize];
        int output = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                for (int byteIndex = 0; byteIndex < pixelSize; byteIndex++)
                    bytes[output++] = buffer.get(y * plane.getRowStride()
                            + x * plane.getPixelStride() + byteIndex);
        return bytes;
    }

    private static final class Packet {
        int anchor;
        byte[] confidence, depth;

        int h, w;
        long time;
        int segment;
        float[] matrix;

        String id;
        JSONObject meta;

        byte[] rgb;

        /**
         * Raw bytes held in memory, used for both the buffer limit and the storage caps;
         * confidence is counted whenever depth is present.
         */
        long size() { return rgb.length + (depth == null ? 0 : depth.length + confidence.length); }
    }

    private void write(String name, byte[] data) throws IOException {
        try (OutputStream output = new FileOutputStream(new File(directory, name))) { output.write(data); }
    }

    void copyTo(File scan) throws Exception {
        // Runs on the worker after every task already queued, and get() blocks the caller until
        // the copy ends, rethrowing any failure wrapped in an ExecutionException.
        worker.submit(() -> {
            write("trajectory.csv", trajectory.bytes());
            File output = new File(scan, "rgbd");
            // mkdirs returns false when the folder already exists, so a given scan folder can
            // receive this copy only once.
            if (!output.mkdirs()) throw new IOException("RGB-D destination");
            File[] children = directory.listFiles();
            if (children != null) for (File child : children)
                Files.copy(child.toPath(), new File(output, child.getName()).toPath());
            return null;
        }).get();
    }

    void zipTo(ZipOutputStream output) throws Exception {
        worker.submit(() -> {
            // The trajectory is written first so that the archive includes it.
            write("trajectory.csv", trajectory.bytes());
            zipDirectory(directory, "rgbd/", output);
            return null;
        }).get();
    }

    static void zipDirectory(File source, String prefix, ZipOutputStream output) throws IOException {
        File[] children = source.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) zipDirectory(child, prefix + child.getName() + "/", output);
            else if (!child.getName().endsWith(".tmp")) {
                output.putNextEntry(new ZipEntry(prefix + child.getName()));
                try (InputStream input = new FileInputStream(child)) { CloudIO.copy(input, output); }
                output.closeEntry();
            }
        }
    }

    void close() {
        // Queued after the pending saves, so the folder is deleted once they finish; shutdown then
        // refuses new tasks but lets queued ones run.
        worker.execute(() -> ScanLibrary.discard(directory));
        worker.shutdown();
    }
}
