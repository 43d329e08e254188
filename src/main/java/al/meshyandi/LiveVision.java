/*
 * Runs a local MediaPipe object detector and a 2D edge pass on downscaled camera frames, one frame
 * at a time and throttled, and publishes the newest result in latest for other threads to read.
 * offer turns the ARCore camera image into a bitmap of at most 320 pixels on its long side,
 * oriented like the view, on the calling thread. It then hands the bitmap to a single worker
 * thread, which runs detection and stores a Result tagged with the frame timestamp and camera
 * pose. busy allows only one frame in flight, and generation lets clear discard results from
 * frames submitted before the call.
 */
package al.meshyandi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.Image;
import android.os.SystemClock;

import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class LiveVision implements AutoCloseable {
    static final class Box {
        /**
         * Box edges are fractions of the downscaled image, from 0 to 1.
         */
        final float left, top, right, bottom, score; final String label;
        Box(float a,float b,float c,float d,float s,String l){left=a;top=b;right=c;bottom=d;score=s;label=l;}
    }
    static final class Result {
        final long timestamp; final float[] pose; final int width, height;
        final List<Box> boxes; final List<float[]> edges;
        Result(long t,float[] p,int w,int h,List<Box> b,List<float[]> e){
            timestamp=t;pose=p;width=w;height=h;boxes=b;edges=e;
        }
    }

    private final Context context; private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicBoolean busy = new AtomicBoolean(); private ObjectDetector detector;
    private volatile boolean closed; private volatile int generation; private long lastSubmit;
    /**
     * intervalMs is the minimum gap between submissions and is adjusted by the worker.
     */
    private volatile long intervalMs = 400; volatile boolean enabled = true;
    volatile Result latest; volatile String status = "AI • duke përgatitur modelin lokal";
    LiveVision(Context context) { this.context = context.getApplicationContext(); }
    /**
     * The array holds the translation followed by the rotation quaternion as x, y, z, w.
     */
    static float[] pose(Pose p) { float[] t=p.getTranslation(), q=p.getRotationQuaternion(); return new float[]{t[0],t[1],t[2],q[0],q[1],q[2],q[3]}; }

    void offer(Frame frame, int width, int height) {
        long now = SystemClock.elapsedRealtime();
        // compareAndSet claims the single in-flight slot; every path after this point must release
        // busy.
        if (closed || !enabled || now - lastSubmit < intervalMs || !busy.compareAndSet(false, true)) return;
        lastSubmit = now; Bitmap bitmap = null;
        try (Image image = frame.acquireCameraImage()) {
            // Skips the frame when the camera image and the frame are more than 50 ms apart in
            // nanoseconds, so the pixels match the pose.
            if (Math.abs(image.getTimestamp() - frame.getTimestamp()) > 50_000_000) { busy.set(false); return; }
            // The long side becomes 320 and the short side is scaled to match, but never below 80;
            // a 1080 × 2400 view gives 144 × 320.
            int w = width>=height?320:Math.max(80,width*320/height), h = height>=width?320:Math.max(80,height*320/width);
            float[] mapping = new float[6];
            // Maps the view corners (0,0), (1,0) and (0,1) to image pixels, which gives an affine
            // map that includes the display rotation.
            frame.transformCoordinates2d(Coordinates2d.VIEW_NORMALIZED,
                    new float[]{0,0,1,0,0,1}, Coordinates2d.IMAGE_PIXELS, mapping);
            int[] pixels = new int[w*h]; Image.Plane[] planes = image.getPlanes();
            for (int y=0;y<h;y++) for (int x=0;x<w;x++) {
                float u=(x+.5f)/w, v=(y+.5f)/h;
                // Each output pixel centre maps to the origin plus u times the x axis plus v times
                // the y axis, clamped into the image.
                int sx=Math.max(0,Math.min(image.getWidth()-1,(int)(mapping[0]+(mapping[2]-mapping[0])*u+(mapping[4]-mapping[0])*v)));
                int sy=Math.max(0,Math.min(image.getHeight()-1,(int)(mapping[1]+(mapping[3]-mapping[1])*u+(mapping[5]-mapping[1])*v)));
                pixels[y*w+x]=CameraColor.sample(planes,sx,sy);
            }
            bitmap = Bitmap.createBitmap(pixels,w,h,Bitmap.Config.ARGB_8888);
            // The generation and frame data are captured now because the task runs later.
            int epoch = generation; Bitmap input = bitmap; long timestamp=frame.getTimestamp();
            float[] pose = pose(frame.getCamera().getPose());
            worker.execute(() -> {
                long start=SystemClock.elapsedRealtime();
                try {
                    // The detector is created lazily and only on the worker thread, so just that
                    // thread uses it.
                    if (detector==null) detector=ObjectDetector.createFromOptions(context, ObjectDetector.ObjectDetectorOptions.builder()
                            .setBaseOptions(BaseOptions.builder().setModelAssetPath("efficientdet_lite0.tflite").build())
                            .setRunningMode(RunningMode.IMAGE).setMaxResults(8).setScoreThreshold(.60f).build());
                    List<Box> found=new ArrayList<>();
                    try (MPImage mp=new BitmapImageBuilder(input).build()) {
                        for (Detection d:detector.detect(mp).detections()) {
                            if (d.categories().isEmpty()) continue; Category c=d.categories().get(0); RectF r=d.boundingBox();
                            found.add(new Box(r.left/w,r.top/h,r.right/w,r.bottom/h,c.score(),c.categoryName()));
                        }
                    }
                    // The result is dropped if the object was closed, disabled or cleared since
                    // this frame was submitted.
                    if (!closed && enabled && epoch==generation)
                        latest = new Result(timestamp,pose,width,height,found,VisionGeometry.edges(pixels,w,h));
                    long elapsed=SystemClock.elapsedRealtime()-start;
                    // The next interval is twice the processing time, kept between 400 and 2500
                    // ms; 300 ms of work gives 600 ms.
                    intervalMs=Math.max(400,Math.min(2500,elapsed*2));
                    status="AI: "+found.size()+" objekte • "+elapsed+" ms • konture 2D";
                } catch (Exception | LinkageError e) { latest=null; status="AI jo aktive: "+e.getClass().getSimpleName(); intervalMs=5000; }
                finally { input.recycle(); busy.set(false); }
            });
            return;
        } catch (Exception ignored) { if (bitmap!=null) bitmap.recycle(); busy.set(false); }
    }
    /**
     * The increment makes any in-flight result fail the generation check.
     */
    void clear() { generation++; latest=null; }
    /**
     * The detector is closed on the worker, after any queued detection, and shutdown still lets
     * queued tasks finish.
     */
    @Override public void close() { closed=true; latest=null; worker.execute(()->{ if(detector!=null) detector.close(); }); worker.shutdown(); }
}
