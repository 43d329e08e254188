/*
 * An ARCore scanning screen that turns live depth or feature points into a coloured point cloud,
 * records RGB-D frames and camera trajectory alongside it, and saves the result as a PLY file, a
 * ZIP bundle or a library entry. The UI thread builds the layout and handles dialogs, while
 * onDrawFrame on the GL thread owns the session, the capture budget and all writes to the point
 * store. Buttons and the export paths therefore hand their work to the GL thread with
 * surface.queueEvent, and exports take a snapshot there before writing on a background thread. The
 * exporting flag blocks new scans, camera changes and resets while a snapshot is open.
 */
package al.meshyandi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Image;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Config;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.NotYetAvailableException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as its own GLSurfaceView renderer, so the session, store and recorder are touched from both
 * the UI thread and the GL thread; the volatile flags below are the ones read across threads.
 */
public class MainActivity extends Activity implements GLSurfaceView.Renderer {
    /**
     * Column order of the RTK CSV; each row appended in onDrawFrame writes these 16 values in the
     * same order, and a reset writes this header back into the log.
     */
    private static final String RTK_HEADER = "ar_frame_ns,paired_wall_ms,gnss_received_ms,lat_deg,lon_deg,ellipsoid_h_m,quality,correction_age_s,reference,camera_x_m,camera_y_m,camera_z_m,qx,qy,qz,qw\n";

    /**
     * The depth flag records whether the session was configured with automatic depth, which picks
     * depth capture or feature-point capture per frame.
     */
    private boolean installRequested, resumed, depth, exportBundle, cameraDenied;
    /**
     * Written on one thread and read on another (UI, GL or export threads), hence volatile.
     */
    private volatile boolean exporting, scanning, destroyed;
    private PointStore store;
    private TextView status;
    private Button scan;
    private GLSurfaceView surface;
    private Session session;
    /**
     * Width and height start at 1 so the first setDisplayGeometry call has a non-zero size before
     * onSurfaceChanged runs.
     */
    private int background, dots, texture, width = 1, height = 1;
    private VisionOverlay visionOverlay;
    private final VisionAssociations visionAssociations = new VisionAssociations();
    private String cameraDescription = "";
    private volatile boolean cameraVisible = true;
    private final LiveAnchorMap liveMap = new LiveAnchorMap();
    private SensorMonitor sensors;
    private RgbdRecorder recorder;
    private final ScanBudget budget = new ScanBudget();
    private final MotionGate motion = new MotionGate();
    private String stopReason = "";
    private String captureHint = "Lëvize ngadalë për leximin e thellësisë";
    /**
     * Nanosecond frame timestamps for capture, depth and cloud de-duplication, the last logged
     * GNSS epoch in milliseconds, and millisecond throttles for the status text and vision
     * overlay.
     */
    private long lastCaptureNs, lastDepth, lastCloud, lastRtkEpoch, lastStatus, lastOverlay;
    /**
     * Volatile because configureRtk replaces the connection on the UI thread while currentRtk
     * reads it from the GL thread.
     */
    private volatile NmeaTcp tcp = new NmeaTcp();
    /**
     * Grows by one CSV row per new GNSS epoch while scanning, up to about 8 million characters.
     */
    private final StringBuilder rtkLog = new StringBuilder(RTK_HEADER);
    private final float[] view = new float[16], projection = new float[16], vp = new float[16];
    /**
     * Full-screen quad as a triangle strip in device coordinates, plus texture coordinates that
     * onDrawFrame overwrites each frame to match the camera image.
     */
    private final FloatBuffer quad = floats(-1,-1, 1,-1, -1,1, 1,1), uv = floats(0,0, 1,0, 0,1, 1,1);
    /**
     * Snapshot and RTK text held between launching the document picker and onActivityResult; the
     * snapshot must be closed on every path out of that flow.
     */
    private PointStore.Snapshot pendingExport;
    private String pendingRtk;
    private LiveVision vision;

    /**
     * Overridable hook; here it returns false, so the TCP NMEA receiver is the RTK source and its
     * dialog is shown.
     */
    protected boolean embeddedRtk() { return false; }
    protected RtkSample currentRtk() { return tcp.latest; }

    /**
     * Opens storage first; if that fails the dialog is shown and the layout is never built,
     * leaving store null so startSession returns early.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); sensors = new SensorMonitor(this); vision = new LiveVision(this);
        try { store = new PointStore(new File(getCacheDir(), "scans")); recorder = new RgbdRecorder(getCacheDir()); }
        catch (IOException e) { new AlertDialog.Builder(this).setMessage("Ruajtja nuk u hap: " + e.getMessage()).setPositiveButton("Mbyll", (d,w)->finish()).show(); return; }
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(16, 16, 16, 12);
        root.setBackgroundColor(0xFF101923); int edge=(int)(12*getResources().getDisplayMetrics().density);
        // Pads the root by the system bar insets plus a fixed 12 dp edge; at density 3 the edge is
        // 36 px on each side.
        root.setOnApplyWindowInsetsListener((v,i)->{v.setPadding(i.getSystemWindowInsetLeft()+edge,i.getSystemWindowInsetTop()+edge,i.getSystemWindowInsetRight()+edge,i.getSystemWindowInsetBottom()+edge);return i.consumeSystemWindowInsets();});
        TextView title = new TextView(this); title.setText("MeshyAndI  /  LIVE 3D"); title.setTextSize(24); title.setTextColor(0xFF58E5BD); root.addView(title);
        status = new TextView(this); status.setText("Po kontrolloj kamerën…"); status.setTextColor(0xFFEEEEEE); status.setPadding(0, 12, 0, 12); root.addView(status);
        // Preserving the EGL context keeps the camera texture and shader programs alive across
        // pauses where the device allows it.
        surface = new GLSurfaceView(this); surface.setEGLContextClientVersion(2); surface.setPreserveEGLContextOnPause(true); surface.setRenderer(this);
        FrameLayout preview = new FrameLayout(this); preview.addView(surface, new FrameLayout.LayoutParams(-1,-1));
        visionOverlay = new VisionOverlay(this); preview.addView(visionOverlay, new FrameLayout.LayoutParams(-1,-1));
        root.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1f));
        TextView hint = new TextView(this); hint.setText("Lëviz ngadalë, me dritë të mirë. Pamja tregon deri në 100 mijë pika; eksporti i ruan të gjitha. Koordinata lokale, pa gjeoreferencim."); hint.setTextColor(0xFFB3C3CE); hint.setPadding(0,10,0,8); root.addView(hint);
        LinearLayout row = new LinearLayout(this); root.addView(row);
        // Runs on the GL thread so scanning and the budget change on the thread that reads them;
        // budget.start may refuse, for example when the point or time limit is already reached,
        // and scanning then stays off.
        scan = button(row, "Nis", () -> surface.queueEvent(() -> { if (exporting || session == null) return; if (scanning) pauseScan(); else if (budget.start(SystemClock.elapsedRealtime(), store.size())) { scanning = true; stopReason = ""; motion.reset(); } }));
        // Item 0 saves to the library; items 1 and 2 both export, with exportBundle choosing ZIP
        // over plain PLY.
        button(row, "Ruaj", () -> new AlertDialog.Builder(this).setTitle("Ruaj skanimin").setItems(new String[]{"Në bibliotekë + hap 3D","Point cloud PLY","Pakete ZIP: PLY LIVE + RGB-D + RTK"},(d,i)->{if(i==0)saveToLibrary(); else{exportBundle=(i==2);export();}}).show());
        // Hiding the camera view also stops vision requests and the overlay, since both check
        // cameraVisible.
        button(row, "Pamja", () -> cameraVisible^=true);
        // The button is created with an empty action and then given its own listener, because the
        // toggle needs a reference to the button to relabel it.
        LinearLayout aiRow=new LinearLayout(this); root.addView(aiRow); Button ai=button(aiRow,"AI LIVE: ON",()->{}); ai.setOnClickListener(v->{vision.enabled=!vision.enabled;vision.clear();ai.setText(vision.enabled?"AI LIVE: ON":"AI LIVE: OFF");});
        button(aiRow,"Kamerat / Wide", this::configureCamera);
        button(root, "Biblioteka • skanimet dhe mjetet 3D", () -> startActivity(new Intent(this, LibraryActivity.class)));
        button(root, embeddedRtk() ? "RTK nga TS GNSS" : "Lidh RTK / NMEA TCP", this::configureRtk);
        // Reset runs on the GL thread and is skipped during an export; it empties the store and
        // anchor map, replaces the recorder with a new one that keeps the camera description, and
        // rewinds every timer and the RTK log to just its header.
        button(root, "Skanim i ri", () -> new AlertDialog.Builder(this).setMessage("Të fshihen pikat e skanimit aktual?").setNegativeButton("Anulo", null).setPositiveButton("Fshi", (d,w)->surface.queueEvent(()->{ if(exporting)return; pauseScan(); try{store.clear();liveMap.close();vision.clear();visionAssociations.clear();recorder.close();recorder=new RgbdRecorder(getCacheDir());recorder.cameraConfiguration=cameraDescription;budget.reset();motion.reset();stopReason="";lastCaptureNs=0;lastDepth=0;lastCloud=0;lastRtkEpoch=0;rtkLog.setLength(0);rtkLog.append(RTK_HEADER);}catch(IOException e){stopReason="Ruajtja: "+e.getMessage();}})).show());
        setContentView(root);
    }

    /**
     * In a horizontal row, width 0 with weight 1 shares the row equally; in a vertical parent the
     * button fills the width (-1 is MATCH_PARENT, -2 WRAP_CONTENT).
     */
    private Button button(LinearLayout parent, String label, Runnable action) {
        Button b=new Button(this); b.setText(label); b.setAllCaps(false);
        parent.addView(b,new LinearLayout.LayoutParams(parent.getOrientation()==LinearLayout.HORIZONTAL?0:-1,-2,parent.getOrientation()==LinearLayout.HORIZONTAL?1:0)); b.setOnClickListener(v->action.run()); return b;
    }

    @Override protected void onResume() { super.onResume(); startSession(); }

    private void startSession() {
        // The resumed flag keeps a second onResume or permission callback from resuming the
        // session twice.
        if (store == null || resumed) return;
        // Request code 10 is the one checked in onRequestPermissionsResult. After a denial the
        // prompt is not shown again; the camera is then granted in the app's settings.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { if(!cameraDenied)requestPermissions(new String[]{Manifest.permission.CAMERA}, 10); return; }
        try {
            if (session == null) {
                // The first call may trigger the ARCore install flow; the method then returns and
                // the next onResume retries with the flag set, so the user is not prompted again.
                if (ArCoreApk.getInstance().requestInstall(this, !installRequested) == ArCoreApk.InstallStatus.INSTALL_REQUESTED) { installRequested=true; return; }
                session=new Session(this); List<CameraConfig> cameras=CameraCapabilities.configurations(session);
                // Uses the camera key saved by configureCamera; choose is given an empty string
                // when nothing was saved.
                CameraConfig selected=CameraCapabilities.choose(cameras,getPreferences(MODE_PRIVATE).getString("scan_camera",""));
                if(selected!=null)session.setCameraConfig(selected); cameraDescription=CameraCapabilities.label(this,session.getCameraConfig()); recorder.cameraConfiguration=cameraDescription;
                // Depth is requested only when the device supports it; otherwise the per-frame
                // capture falls back to tracked feature points.
                Config config=new Config(session); depth=session.isDepthModeSupported(Config.DepthMode.AUTOMATIC);
                if(depth)config.setDepthMode(Config.DepthMode.AUTOMATIC);
                config.setFocusMode(Config.FocusMode.AUTO); session.configure(config);
            }
            // Runs for a new or an existing session, so resuming after onPause reuses the
            // configured session.
            session.resume(); sensors.start(); surface.onResume(); resumed=true;
        } catch (Exception e) { status.setText("Skanimi nuk u nis: "+e.getClass().getSimpleName()+"\nKontrollo mbështetjen ARCore dhe Google Play Services for AR."); }
    }

    /**
     * Any result other than a grant for request 10 is treated as a denial, which stops
     * startSession from asking again.
     */
    @Override public void onRequestPermissionsResult(int code,String[] p,int[] g) { super.onRequestPermissionsResult(code,p,g); if(code==10&&g.length>0&&g[0]==PackageManager.PERMISSION_GRANTED)startSession(); else { cameraDenied=true; status.setText("Lejo kamerën te cilësimet e aplikacionit për të skanuar."); } }

    @Override protected void onPause() {
        // The pause time is taken on the UI thread and applied on the GL thread so the budget
        // stops counting at the moment of pausing; surface.onPause comes before session.pause so
        // drawing stops before the session does.
        if (resumed) { long now=SystemClock.elapsedRealtime(); surface.queueEvent(() -> { scanning=false; budget.pause(now); motion.reset(); }); surface.onPause(); session.pause(); resumed=false; }
        if(sensors!=null)sensors.stop(); if(vision!=null)vision.clear(); if(visionOverlay!=null)visionOverlay.show(null,"");
        super.onPause();
    }
    /**
     * When an export thread is still writing, the recorder is left open here and that thread
     * closes it in its finally block because destroyed is set.
     */
    @Override protected void onDestroy() { destroyed=true; if(vision!=null)vision.close(); if(sensors!=null)sensors.close(); tcp.close(); liveMap.close(); if(session!=null)session.close(); if(pendingExport!=null){pendingExport.close();pendingExport=null;exporting=false;} if(recorder!=null&&!exporting)recorder.close(); if(store!=null) try{store.close();}catch(IOException ignored){} super.onDestroy(); }

    /**
     * Must run on the GL thread or with scanning already stopped, since it changes state
     * onDrawFrame reads.
     */
    private void pauseScan() { scanning=false; budget.pause(SystemClock.elapsedRealtime()); }
    /**
     * The message names the point limit when the store reached PointStore.LIMIT, otherwise the
     * time limit.
     */
    private void enforceLimit() { if (budget.exhausted(SystemClock.elapsedRealtime(), store.size())) { pauseScan(); stopReason=store.size()>=PointStore.LIMIT?"U arritën 10 milion pika • ruaj skanimin":"U arritën 15 minuta • ruaj skanimin"; } }

    /**
     * Creates the external OES texture that ARCore fills with the camera image, with linear
     * filtering and edge clamping.
     */
    @Override public void onSurfaceCreated(GL10 g, EGLConfig c) {
        int[] t=new int[1]; GLES20.glGenTextures(1,t,0); texture=t[0]; GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR); GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR); GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE); GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);
        // Background program: passes positions straight through and samples the external camera
        // texture with the per-frame coordinates.
        background=program("attribute vec2 p; attribute vec2 u; varying vec2 v; void main(){v=u;gl_Position=vec4(p,0.,1.);}","#extension GL_OES_EGL_image_external : require\nprecision mediump float; uniform samplerExternalOES tex; varying vec2 v; void main(){gl_FragColor=texture2D(tex,v);}");
        // Point program: transforms each point by the view-projection matrix m and draws it as a
        // 3-pixel square in its own colour.
        dots=program("attribute vec3 p; attribute vec3 color; varying vec3 rgb; uniform mat4 m; void main(){rgb=color;gl_Position=m*vec4(p,1.);gl_PointSize=3.;}","precision mediump float; varying vec3 rgb; void main(){gl_FragColor=vec4(rgb,1.);}");
    }
    /**
     * The surface size is kept for setDisplayGeometry and for matching vision results; each frame
     * then clears, updates the session, captures, draws and reports status.
     */
    @Override public void onSurfaceChanged(GL10 g,int w,int h){width=w;height=h;GLES20.glViewport(0,0,w,h);}    @Override public void onDrawFrame(GL10 g) {
        // Without a session only the clear colour is drawn.
        GLES20.glClearColor(.03f,.06f,.09f,1f); GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT|GLES20.GL_DEPTH_BUFFER_BIT); if(session==null)return;
        try {
            // The texture and display geometry must be set before session.update; a zero timestamp
            // means no camera image yet, so the frame is skipped.
            enforceLimit(); session.setCameraTextureName(texture); session.setDisplayGeometry(getWindowManager().getDefaultDisplay().getRotation(),width,height); Frame frame=session.update(); if(frame.getTimestamp()==0)return;
            // Vision results are tied to the old display size, so they are dropped when the
            // geometry changes.
            if(frame.hasDisplayGeometryChanged())vision.clear(); liveMap.update(store,frame.getTimestamp());
            // Maps the screen quad corners into camera texture coordinates so the image follows
            // rotation and cropping; depth testing is off so the background never hides the
            // points.
            if(cameraVisible){ quad.position(0);uv.position(0); frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,quad,Coordinates2d.TEXTURE_NORMALIZED,uv); GLES20.glDisable(GLES20.GL_DEPTH_TEST); GLES20.glUseProgram(background); GLES20.glActiveTexture(GLES20.GL_TEXTURE0); GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,texture); GLES20.glUniform1i(GLES20.glGetUniformLocation(background,"tex"),0); attribute(background,"p",quad,2); attribute(background,"u",uv,2); GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4); }
            // Short-circuiting means motion.accept only sees frames that are tracking with steady
            // sensors; losing tracking resets the motion gate.
            Camera camera=frame.getCamera(); boolean tracking=camera.getTrackingState()==TrackingState.TRACKING; Pose currentPose=camera.getPose(); boolean steady=tracking&&sensors.steady()&&motion.accept(frame.getTimestamp(),currentPose.tx(),currentPose.ty(),currentPose.tz(),currentPose.getRotationQuaternion()); if(!tracking)motion.reset();
            // A trajectory sample stores the camera pose relative to the active anchor as a 4x4
            // matrix; any frame that cannot be sampled records a gap instead.
            if (scanning && tracking&&liveMap.prepare(session,currentPose,store)) { float[] tm=new float[16];liveMap.cameraToAnchor(currentPose).toMatrix(tm,0); recorder.trajectory.sample(frame.getTimestamp(),liveMap.activeId(),tm); } else recorder.trajectory.gap();
            if(tracking&&steady&&cameraVisible)vision.offer(frame,width,height); LiveVision.Result visual=vision.latest;
            // A vision result is shown only when its size matches the current viewport and
            // VisionGeometry.fresh accepts its timestamp and pose against the current frame.
            boolean visible=vision.enabled&&cameraVisible&&tracking&&steady&&visual!=null&&visual.width==width&&visual.height==height&&VisionGeometry.fresh(visual.timestamp,frame.getTimestamp(),visual.pose,LiveVision.pose(currentPose));
            // Associations are updated only for a visible result while scanning, outside an export
            // and with an anchor ready.
            if(visible&&scanning&&!exporting)if(liveMap.prepare(session,currentPose,store))visionAssociations.update(visual,frame,liveMap,recorder,width,height);
            // The overlay refresh is throttled to once per 100 ms and posted to the UI thread,
            // skipped once the activity is destroyed.
            long nowStatus=SystemClock.elapsedRealtime(); if(nowStatus-lastOverlay>=100){lastOverlay=nowStatus;LiveVision.Result shown=visible?visual:null;String trace=visionAssociations.hint;runOnUiThread(()->{if(!destroyed)visionOverlay.show(resumed&&vision.enabled&&cameraVisible?shown:null,trace);});}
            RtkSample rtk=currentRtk(); boolean rtkFresh=rtk!=null&&rtk.fresh(System.currentTimeMillis());
            if (tracking) {
                // Each GNSS epoch is logged once, checked by receivedAtMs, pairing the receiver
                // fix with the current ARCore camera pose and wall clock time.
                if (scanning&&rtkFresh&&rtk.receivedAtMs!=lastRtkEpoch&&rtkLog.length()<8_000_000) { lastRtkEpoch=rtk.receivedAtMs; Pose pose=camera.getPose(); float[] q=pose.getRotationQuaternion(); rtkLog.append(frame.getTimestamp()).append(',').append(System.currentTimeMillis()).append(',').append(rtk.receivedAtMs).append(',').append(rtk.latitude).append(',').append(rtk.longitude).append(',').append(rtk.ellipsoidHeight).append(',').append(rtk.quality).append(',').append(rtk.correctionAge).append(',').append(rtk.reference).append(',').append(pose.tx()).append(',').append(pose.ty()).append(',').append(pose.tz()).append(',').append(q[0]).append(',').append(q[1]).append(',').append(q[2]).append(',').append(q[3]).append('\n'); }
                // Captures at most once per 66 ms of frame time, about 15 per second; the point
                // count before and after picks the hint, and the limit is rechecked right after
                // adding points.
                if (scanning&&steady&&frame.getTimestamp()-lastCaptureNs>=66_000_000L) { lastCaptureNs=frame.getTimestamp();int before=store.size(); if(liveMap.prepare(session,camera.getPose(),store)){ if(depth)captureDepth(frame); else{captureFeatures(frame);try(Image rgb=frame.acquireCameraImage()){recorder.capture(frame,null,null,rgb,sensors,liveMap.activeId(),liveMap.cameraToAnchor(frame.getCamera().getPose()));}catch(NotYetAvailableException ignored){}} } captureHint=store.size()>before?"Lexim i qëndrueshëm":"Lëviz pak anash; kërko teksturë dhe dritë";enforceLimit(); }
                // Near and far planes are 0.05 m and 100 m; vp is projection times view, and only
                // the first previewSize points of the preview buffers are drawn.
                camera.getViewMatrix(view,0); camera.getProjectionMatrix(projection,0,.05f,100f); Matrix.multiplyMM(vp,0,projection,0,view,0); GLES20.glEnable(GLES20.GL_DEPTH_TEST); GLES20.glUseProgram(dots); GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(dots,"m"),1,false,vp,0); if(store.previewSize()>0){attribute(dots,"p",store.buffer(),3); attribute(dots,"color",store.colorBuffer(),3); GLES20.glDrawArrays(GLES20.GL_POINTS,0,store.previewSize());}
            }
            // Elapsed time is capped at 900 s for display; 125 000 ms gives 125 s, shown as 02:05.
            // The status line shows the first that applies: stop reason, export, lost tracking,
            // pause, unsteady camera, then capture hints.
            long seconds=Math.min(900,budget.elapsed(SystemClock.elapsedRealtime())/1000); String text=(depth?"Thellësi":"Pika karakteristike • pa Depth API")+" | "+store.size()+" / 10 000 000\n"+String.format(Locale.US,"%02d:%02d / 15:00 • ",seconds/60,seconds%60)+(!stopReason.isEmpty()?stopReason:exporting?"Duke eksportuar…":!tracking?"PRIT • gjurmimi: "+camera.getTrackingFailureReason():!scanning?"Gati / pauzë":!steady?"PRIT • lëvize më ngadalë; stabilizo kamerën":recorder.linkStatus+" • "+captureHint)+"\n"+(vision.enabled?vision.status:"AI jo aktive")+"\n"+liveMap.status(frame.getTimestamp())+"\n"+recorder.status+" / "+sensors.summary()+"\n"+(rtkFresh?"GNSS "+rtk.quality+" • "+String.format(Locale.US,"%.7f, %.7f",rtk.latitude,rtk.longitude):embeddedRtk()?"RTK: pa pozicion të freskët nga TS GNSS":tcp.status+" • pa pozicion të freskët");
            report(text);
        } catch (Exception e) { pauseScan(); stopReason = "Skanimi u ndal: "+e.getClass().getSimpleName()+" "+e.getMessage(); report(stopReason); }
    }

    /**
     * Each cloud point is four floats, x, y, z and confidence; points below 0.5 confidence are
     * dropped, and a repeated cloud timestamp adds nothing.
     */
    private void captureFeatures(Frame frame) throws IOException { try (PointCloud cloud=frame.acquirePointCloud()) { if(cloud.getTimestamp()==lastCloud)return;lastCloud=cloud.getTimestamp(); FloatBuffer p=cloud.getPoints(); while(p.remaining()>=4){float x=p.get(), y=p.get(), z=p.get(), c=p.get(); if(c>=.5f)store.add(x,y,z);} } }

    /**
     * Acquires raw depth, confidence and camera images together; if any is not ready the catch
     * below falls back to an RGB-only capture.
     */
    private void captureDepth(Frame frame) throws IOException {
        try (Image depth=frame.acquireRawDepthImage16Bits(); Image confidence=frame.acquireRawDepthConfidenceImage(); Image rgb=frame.acquireCameraImage()) {
            // When the RGB and depth images are more than 50 ms apart, only the RGB image is
            // recorded and no points are added.
            if(Math.abs(rgb.getTimestamp()-depth.getTimestamp())>50_000_000L){recorder.capture(frame,null,null,rgb,sensors,liveMap.activeId(),liveMap.cameraToAnchor(frame.getCamera().getPose()));return;}
            // Depth samples are 16-bit little-endian values, read with the plane strides.
            Image.Plane dp=depth.getPlanes()[0],cp=confidence.getPlanes()[0]; ByteBuffer db=dp.getBuffer().order(ByteOrder.LITTLE_ENDIAN),cb=cp.getBuffer();
            recorder.capture(frame,depth,confidence,rgb,sensors,liveMap.activeId(),liveMap.cameraToAnchor(frame.getCamera().getPose()));
            // The recorder still sees a repeated depth image, but its points are added only once
            // per new depth timestamp.
            if(depth.getTimestamp()==lastDepth)return;lastDepth=depth.getTimestamp();
            // Scales the camera texture intrinsics to the depth image; if the texture is 640 wide
            // and depth is 160 wide, sx is 0.25 and a focal length of 500 becomes 125.
            CameraIntrinsics k=frame.getCamera().getTextureIntrinsics(); float sx=(float)depth.getWidth()/k.getImageDimensions()[0],sy=(float)depth.getHeight()/k.getImageDimensions()[1];
            // The pose maps camera coordinates into the active anchor's frame, so stored points
            // are anchor-local.
            float fx=k.getFocalLength()[0]*sx,fy=k.getFocalLength()[1]*sy,cx=k.getPrincipalPoint()[0]*sx,cy=k.getPrincipalPoint()[1]*sy; Pose pose=liveMap.cameraToAnchor(frame.getCamera().getPose()); float[] local=new float[3],world=new float[3]; float[] tex=new float[depth.getWidth()*depth.getHeight()*2], pixels=new float[tex.length];
            // Builds normalised coordinates for every depth pixel, e.g. (40, 30) in a 160x120
            // image gives (0.25, 0.25), then converts them all in one call to camera-image pixels
            // for colour lookup.
            for(int y=0;y<depth.getHeight();y++)for(int x=0;x<depth.getWidth();x++){int i=(depth.getWidth()*y+x)*2;tex[i]=(float)x/depth.getWidth();tex[i+1]=(float)y/depth.getHeight();}frame.transformCoordinates2d(Coordinates2d.TEXTURE_NORMALIZED,tex,Coordinates2d.IMAGE_PIXELS,pixels);
            // Depth is in millimetres, so a raw 1500 becomes 1.5 m and only 0.25–5 m is kept; the
            // pixel is back-projected with the camera looking down -Z and Y up, then coloured from
            // the matching RGB pixel.
            for(int y=0;y<depth.getHeight();y++)for(int x=0;x<depth.getWidth();x++){if(store.size()>=PointStore.LIMIT)return;if(!DepthQuality.accept(db,cb,x,y,depth.getWidth(),depth.getHeight(),dp.getRowStride(),dp.getPixelStride(),cp.getRowStride(),cp.getPixelStride()))continue;float z=(db.getShort(dp.getRowStride()*y+dp.getPixelStride()*x)&0xFFFF)*.001f;if(z<.25f||z>5f)continue;local[0]=(x-cx)*z/fx;local[1]=-(y-cy)*z/fy;local[2]=-z;pose.transformPoint(local,0,world,0);int pi=(depth.getWidth()*y+x)*2;store.addLocal(world[0],world[1],world[2],CameraColor.sample(rgb,(int)pixels[pi],(int)pixels[pi+1]));}
            return;
        } catch (NotYetAvailableException e) {
            // Depth or camera image not ready yet: fall back to an RGB-only capture.
        }
        // Fallback when a depth or camera image was not available; if even the RGB image is
        // missing, only the link status changes.
        try(Image rgb=frame.acquireCameraImage()){recorder.capture(frame,null,null,rgb,sensors,liveMap.activeId(),liveMap.cameraToAnchor(frame.getCamera().getPose()));}catch(NotYetAvailableException e){recorder.linkStatus="PRIT • kamera nuk është gati";}
    }

    /**
     * Status updates are throttled to one per 400 ms of uptime; text containing the wait marker is
     * shown in amber.
     */
    private void report(String text) { long now=SystemClock.uptimeMillis(); if(now-lastStatus<400)return; lastStatus=now; runOnUiThread(()->{status.setText(text); status.setTextColor(text.contains("PRIT")?0xFFFFC04D:0xFFEEEEEE); scan.setText(scanning?"Pauzë":"Vazhdo"); scan.setEnabled(!exporting);}); }

    /**
     * The snapshot is taken on the GL thread after pausing so no capture runs during it; the
     * document picker is opened from the UI thread with request 20, and an empty or finishing
     * state closes the snapshot and clears exporting.
     */
    private void export() { if(exporting)return; exporting=true; surface.queueEvent(()->{pauseScan(); PointStore.Snapshot snapshot; try{snapshot=store.snapshot();}catch(IOException e){exporting=false;runOnUiThread(()->Toast.makeText(this,"Eksporti: "+e.getMessage(),Toast.LENGTH_LONG).show());return;}String log=rtkLog.toString(); runOnUiThread(()->{if(isFinishing()||isDestroyed()){snapshot.close();exporting=false;return;}if(snapshot.count==0){snapshot.close();exporting=false;Toast.makeText(this,"Nuk ka pika për eksport.",Toast.LENGTH_SHORT).show();return;}pendingExport=snapshot;pendingRtk=log;Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.setType(exportBundle?"application/zip":"application/octet-stream");i.addCategory(Intent.CATEGORY_OPENABLE);i.putExtra(Intent.EXTRA_TITLE,"MeshyAndI-"+System.currentTimeMillis()+(exportBundle?".zip":".ply"));startActivityForResult(i,20);});}); }

    /**
     * The pending snapshot and log are taken and cleared first so no other path closes them twice.
     * The ZIP holds the PLY, RTK CSV, anchor CSV, recorder files and a README; writing runs off
     * the UI thread and always closes the snapshot and clears exporting.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request!=20)return;PointStore.Snapshot snapshot=pendingExport;pendingExport=null;String log=pendingRtk;pendingRtk=null;boolean bundle=exportBundle;if(result!=RESULT_OK||data==null||data.getData()==null||snapshot==null){if(snapshot!=null)snapshot.close();exporting=false;return;}Uri uri=data.getData();new Thread(()->{try(OutputStream o=getContentResolver().openOutputStream(uri)){if(o==null)throw new IOException("Skedari nuk u hap");if(bundle)try(ZipOutputStream z=new ZipOutputStream(o)){z.putNextEntry(new ZipEntry("cloud-local.ply"));snapshot.writePly(z);z.closeEntry();z.putNextEntry(new ZipEntry("rtk-camera.csv"));z.write(log.getBytes(StandardCharsets.UTF_8));z.closeEntry();z.putNextEntry(new ZipEntry("live-anchors.csv"));snapshot.writeAnchors(z);z.closeEntry();recorder.zipTo(z);z.putNextEntry(new ZipEntry("README.txt"));z.write("MeshyAndI 0.10\nCamera stream sampled up to 5 Hz; adaptive keyframes and bridge photos. rgbd/continuity.jsonl contains preview links and gaps, not metric constraints. RGB-only photos have depth_available=false and are available for ODM. No full MP4 recording.\nAI observations in rgbd/vision-observations.jsonl are provisional surface contacts, not object geometry, camera pose corrections or survey measurements. Movable categories are excluded from associations.\nRGB-D keyframes: see rgbd/*.json, JPEG, raw depth and confidence. Live PLY already uses the latest tracked anchor poses; no PC is required for anchor correction. Optional PC RGB-D refinement is separate.\nPoint cloud: binary little endian XYZ RGB, local ARCore metres, Y up; NOT georeferenced.\nLimit: 10 million accepted points or 15 minutes active scanning. Preview is a 100,000-point reservoir; export includes every accepted point.\nRecent 1 cm voxel cache is per anchor and bounded; overlap across anchors can contain repeated points. live-anchors.csv records frozen export transforms and tracking states. Paused anchors use their last tracked pose. RGB-D stores capture-time world and anchor-local camera poses. rgbd/trajectory.csv links photo IDs and timestamped camera poses to live-anchors.csv; apply frozen anchor transforms for corrected positions. RTK poses remain capture-time ARCore poses.\nRTK CSV: receiver/survey reference and camera pose paired at observation time, not hardware synchronised.\nGNSS height is ellipsoidal where available (NaN = unavailable).\nAntenna-to-camera lever arm, orientation, time offset and control-point validation are required before georeferencing. RTK FIX does not imply centimetre cloud accuracy.\n".getBytes(StandardCharsets.UTF_8));z.closeEntry();} else snapshot.writePly(o);runOnUiThread(()->Toast.makeText(this,"U ruajt: "+snapshot.count+" pika",Toast.LENGTH_LONG).show());}catch(Exception e){runOnUiThread(()->new AlertDialog.Builder(this).setMessage("Eksporti dështoi: "+e.getMessage()).setPositiveButton("OK",null).show());}finally{snapshot.close();exporting=false; if(destroyed)recorder.close();}},"ply-export").start();}

    /**
     * Configurations are de-duplicated by key, keeping the first per key in order. A choice is
     * refused on the GL thread if scanning, exporting or points exist; otherwise the key is saved
     * and the activity recreated so startSession applies it.
     */
    private void configureCamera(){if(session==null){Toast.makeText(this,"Nis kamerën për të parë mbështetjen",Toast.LENGTH_LONG).show();return;}LinkedHashMap<String,CameraConfig>unique=new LinkedHashMap<>();for(CameraConfig c:CameraCapabilities.configurations(session))unique.putIfAbsent(CameraCapabilities.key(c),c);List<CameraConfig>choices=new ArrayList<>(unique.values());String[]labels=new String[choices.size()];for(int i=0;i<labels.length;i++)labels[i]=CameraCapabilities.label(this,choices.get(i));new AlertDialog.Builder(this).setTitle(cameraDescription).setItems(labels,(d,i)->surface.queueEvent(()->{if(scanning||exporting||store.size()>0){runOnUiThread(()->Toast.makeText(this,"Ruaj skanimin dhe përdor Skanim i ri para ndryshimit të kamerës",Toast.LENGTH_LONG).show());return;}String key=CameraCapabilities.key(choices.get(i));runOnUiThread(()->{getPreferences(MODE_PRIVATE).edit().putString("scan_camera",key).apply();recreate();});})).setNeutralButton("Aftësitë",(d,w)->new AlertDialog.Builder(this).setTitle("Kamerat e telefonit").setMessage(CameraCapabilities.inventory(this)).setPositiveButton("OK",null).show()).setNegativeButton("Anulo",null).show();}

    /**
     * A blank or non-numeric port makes parseInt throw, and out-of-range ports or an empty host
     * are rejected the same way; a valid entry closes the old connection and replaces it before
     * connecting.
     */
    private void configureRtk(){if(embeddedRtk()){new AlertDialog.Builder(this).setTitle("RTK nga TS GNSS").setMessage("Përdoret marrësi aktiv dhe korrigjimet ekzistuese. Lidhe marrësin te Pajisjet / Base-Rover në TS GNSS. Paketa ZIP ruan pozicionin dhe pozën e kamerës. Kalibrimi antenë–kamerë kërkohet për gjeoreferencim.").setPositiveButton("OK",null).show();return;}LinearLayout b=new LinearLayout(this);b.setOrientation(LinearLayout.VERTICAL);EditText host=new EditText(this);host.setHint("IP e marrësit / serverit NMEA");host.setSingleLine(true);b.addView(host);EditText port=new EditText(this);port.setHint("Porta TCP");port.setInputType(InputType.TYPE_CLASS_NUMBER);b.addView(port);new AlertDialog.Builder(this).setTitle("NMEA GGA nga marrësi RTK").setView(b).setMessage("Marrësi duhet të japë NMEA GGA në TCP. Korrigjimet RTK konfigurohen te marrësi ose TS GNSS.").setNegativeButton("Anulo",null).setNeutralButton("Shkëput",(d,w)->{tcp.close();tcp=new NmeaTcp();}).setPositiveButton("Lidh",(d,w)->{try{int p=Integer.parseInt(port.getText().toString());String h=host.getText().toString().trim();if(p<1||p>65_535||h.isEmpty())throw new IllegalArgumentException();tcp.close();tcp=new NmeaTcp();tcp.connect(h,p);}catch(RuntimeException e){Toast.makeText(this,"Vendos IP dhe portë të vlefshme.",Toast.LENGTH_LONG).show();}}).show();}

    /**
     * Same snapshot pattern as export, but writes straight into the library and then copies the
     * recorder files; if the copy fails the partial entry is discarded before the error is
     * reported.
     */
    private void saveToLibrary(){if(exporting)return;String suggested="Skanim "+new SimpleDateFormat("dd-MM HH:mm",Locale.getDefault()).format(new Date());Ui.input(this,"Emri i skanimit",suggested,name->{if(exporting)return;exporting=true;surface.queueEvent(()->{pauseScan();PointStore.Snapshot snapshot;try{snapshot=store.snapshot();if(snapshot.count==0){snapshot.close();throw new IOException("Nuk ka pika për ruajtje");}}catch(Exception e){exporting=false;runOnUiThread(()->Ui.error(this,e));return;}String log=rtkLog.toString();new Thread(()->{try{ScanLibrary library=new ScanLibrary(getFilesDir());File output=library.save(snapshot,log,name.isEmpty()?suggested:name);try{recorder.copyTo(output);}catch(Exception e){ScanLibrary.discard(output);throw e;}runOnUiThread(()->{if(!isDestroyed()&&!isFinishing())startActivity(new Intent(this,ViewerActivity.class).putExtra("scan",output.getName()));});}catch(Exception e){runOnUiThread(()->Ui.error(this,e));}finally{snapshot.close();exporting=false; if(destroyed)recorder.close();}},"library-save").start();});});}

    /**
     * Direct native-order buffer of 4 bytes per float, rewound so GL reads from the start.
     */
    private static FloatBuffer floats(float... v){FloatBuffer b=ByteBuffer.allocateDirect(v.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();b.put(v).rewind();return b;}
    /**
     * Resets the buffer position because GL reads from the current position.
     */
    private static void attribute(int p,String n,FloatBuffer b,int s){int a=GLES20.glGetAttribLocation(p,n);b.position(0);GLES20.glEnableVertexAttribArray(a);GLES20.glVertexAttribPointer(a,s,GLES20.GL_FLOAT,false,0,b);}
    /**
     * Throws with the link log on failure, which aborts onSurfaceCreated.
     */
    private static int program(String vs,String fs){int p=GLES20.glCreateProgram();GLES20.glAttachShader(p,shader(GLES20.GL_VERTEX_SHADER,vs));GLES20.glAttachShader(p,shader(GLES20.GL_FRAGMENT_SHADER,fs));GLES20.glLinkProgram(p);int[]ok=new int[1];GLES20.glGetProgramiv(p,GLES20.GL_LINK_STATUS,ok,0);if(ok[0]==0)throw new IllegalStateException(GLES20.glGetProgramInfoLog(p));return p;}
    /**
     * Throws with the compile log if the shader source does not compile.
     */
    private static int shader(int type,String s){int id=GLES20.glCreateShader(type);GLES20.glShaderSource(id,s);GLES20.glCompileShader(id);int[]ok=new int[1];GLES20.glGetShaderiv(id,GLES20.GL_COMPILE_STATUS,ok,0);if(ok[0]==0)throw new IllegalStateException(GLES20.glGetShaderInfoLog(id));return id;}
}
