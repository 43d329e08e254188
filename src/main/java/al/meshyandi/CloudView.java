/*
 * Draws a point-cloud preview as a 3D view that the user can orbit, with optional layers on top: a
 * surface mesh, the scan trajectory, an aligned DXF plan, saved annotations and the polyline being
 * picked. It also turns touches into camera moves or taps. Each draw or tap first calls
 * projection() to cache the rotation terms, the scale and the bounding-box centre, and project()
 * uses those for every vertex. So project() is only valid after projection() has run on a non-null
 * cloud. The owner sets the package fields and must call invalidate() to show changes.
 */
package al.meshyandi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

final class CloudView extends View {
    /**
     * Receives a new array with the coordinates of the cloud point nearest a tap, while picking is
     * on.
     */
    interface Pick { void picked(float[] point); }

    CloudIO.Preview cloud; GridSurface mesh; DxfPlan plan; SurveyGeometry.Alignment alignment;
    final List<float[]> picked = new ArrayList<>(); final List<List<float[]>> annotations = new ArrayList<>();
    boolean picking; boolean planAligned; boolean closed; Consumer<String> photoClick;
    /**
     * visualMode 0 keeps each point's own colour. 1 colours points by height, blue low to red
     * high. 2 shades mesh triangles by their normal and tints points green to red. 3 keeps own
     * colours but draws thicker points.
     */
    int visualMode; boolean showTrajectory=true; List<Trajectory.Node> trajectory=new ArrayList<>();
    boolean showMesh=true; boolean showPlan=true;
    private final Pick listener; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    /**
     * yaw and pitch are radians; cosYaw through cz are cached by projection() for project() and go
     * stale when the cloud or view size changes.
     */
    private float yaw=.6f, pitch=-.4f, zoom=1, panX, panY, cosYaw, sinYaw, cosPitch, sinPitch, factor, cx, cy, cz;
    /**
     * screen holds two screen coordinates per cloud point and is reallocated only when the point
     * count changes.
     */
    private float lastX, lastY, lastSpan, lastCx, lastCy, downX, downY; private boolean multi, moved; private float[] screen=new float[0];

    CloudView(Context context, Pick listener) {
        super(context); this.listener=listener; setBackgroundColor(0xff08121a);
        setContentDescription("Skanim 3D: tërhiq për rrotullim, dy gishta për zhvendosje dhe zoom");
    }
    /**
     * With pitch at -π/2, the screen's vertical axis follows Z, so this looks straight down onto
     * the X/Z plane.
     */
    void top(){ yaw=0; pitch=(float)-Math.PI/2; invalidate(); }
    void reset(){ yaw=.6f;pitch=-.4f;zoom=1;panX=panY=0; invalidate(); }
    /**
     * Fits the largest bounding-box extent into 75% of the shorter view side; for example a 1080
     * px wide view and a 4 m extent at zoom 1 give 1080*0.75/4 = 202.5 px per metre.
     */
    private float scale(){ if(cloud==null) return 1; float size=Math.max(.01f,Math.max(cloud.max[0]-cloud.min[0],Math.max(cloud.max[1]-cloud.min[1],cloud.max[2]-cloud.min[2]))); return Math.min(getWidth(),getHeight())*.75f/size*zoom; }
    /**
     * Centres on the box, rotates about the vertical axis by yaw and then tilts by pitch, flipping
     * Y so up is up on screen; returns depth along the view axis.
     */
    private float project(float x,float y,float z,float[]out,int offset){float dx=x-cx,dy=y-cy,dz=z-cz; float x1=cosYaw*dx+sinYaw*dz, z1=-sinYaw*dx+cosYaw*dz; float y1=cosPitch*dy-sinPitch*z1; out[offset]=getWidth()/2f+panX+x1*factor; out[offset+1]=getHeight()/2f+panY-y1*factor; return sinPitch*dy+cosPitch*z1;}
    private void projection(){cosYaw=(float)Math.cos(yaw);sinYaw=(float)Math.sin(yaw);cosPitch=(float)Math.cos(pitch);sinPitch=(float)Math.sin(pitch);factor=scale();cx=(cloud.min[0]+cloud.max[0])/2;cy=(cloud.min[1]+cloud.max[1])/2;cz=(cloud.min[2]+cloud.max[2])/2;}

    @Override protected void onDraw(Canvas canvas){
        super.onDraw(canvas); if(cloud==null) return; projection(); int count=cloud.xyz.length/3; if(screen.length!=count*2) screen=new float[count*2];
        for(int i=0;i<count;i++) project(cloud.xyz[i*3],cloud.xyz[i*3+1],cloud.xyz[i*3+2],screen,i*2);
        if(mesh!=null&&showMesh){paint.setColor(0x554b9be3);paint.setStyle(Paint.Style.FILL);float[]p=new float[6];Path path=new Path();
            // Integer ceil(n/12000) caps the drawn triangles near 12000; 30000 triangles give step
            // 3 and 10000 drawn.
            int step=Math.max(1,(mesh.triangles.size()+11999)/12000);
            for(int i=0;i<mesh.triangles.size();i+=step){float[]t=mesh.triangles.get(i);for(int k=0;k<3;k++)project(t[k*3],t[k*3+1],t[k*3+2],p,k*2);
                path.reset();path.moveTo(p[0],p[1]);path.lineTo(p[2],p[3]);path.lineTo(p[4],p[5]);path.close();
                if(visualMode==2){float ux=t[3]-t[0],uy=t[4]-t[1],uz=t[5]-t[2],vx=t[6]-t[0],vy=t[7]-t[1],vz=t[8]-t[2];
                    float nx=uy*vz-uz*vy,ny=uz*vx-ux*vz,nz=ux*vy-uy*vx,len=(float)Math.sqrt(nx*nx+ny*ny+nz*nz);
                    // Light comes from a fixed direction and abs() lights both faces alike, so
                    // shade runs from 0.35 for edge-on triangles to 1 for facing ones.
                    float shade=0.35f+0.65f*Math.abs((nx*.30f+ny*.85f+nz*.43f)/Math.max(1e-5f,len));
                    paint.setColor(Color.HSVToColor(new float[]{85f,.45f,Math.min(1f,shade)}));}
                canvas.drawPath(path,paint);}}
        paint.setStrokeWidth(visualMode==3?4:2);
        // In mode 2 a visible mesh replaces the points, so points are not drawn.
        for(int i=0;i<count;i++){if(visualMode==2&&mesh!=null&&showMesh)continue; int color=cloud.rgb[i];
            // amount is the point's fraction of the Y range; for example at mid-height 0.5 gives
            // hue 120 (green) in mode 1 and 55 in mode 2.
            if(visualMode==1||visualMode==2){float amount=(cloud.xyz[i*3+1]-cloud.min[1])/Math.max(.001f,cloud.max[1]-cloud.min[1]);float hue=(1f-amount)*(visualMode==1?240f:110f);color=Color.HSVToColor(new float[]{hue,.8f,.9f});}
            paint.setColor(color); canvas.drawPoint(screen[i*2],screen[i*2+1],paint);} 
        // Path nodes without a photo are joined only to the previous path node of the same
        // segment; photo nodes become orange circles and do not break the chain.
        if(showTrajectory){float[]previous=null,a=new float[2],b=new float[2];int segment=-1;for(Trajectory.Node node:trajectory){project(node.xyz[0],node.xyz[1],node.xyz[2],b,0);paint.setColor(node.photo.isEmpty()?0xff00dfff:0xffff8a30);paint.setStrokeWidth(3);if(node.photo.isEmpty()){if(previous!=null&&segment==node.segment){project(previous[0],previous[1],previous[2],a,0);canvas.drawLine(a[0],a[1],b[0],b[1],paint);}previous=node.xyz;segment=node.segment;}else canvas.drawCircle(b[0],b[1],6,paint);}}
        // Each 2D plan segment is lifted into the cloud's frame by the alignment before
        // projection.
        if(plan!=null&&alignment!=null&&showPlan){paint.setColor(0xffffa64c);paint.setStrokeWidth(2);float[]q=new float[4];for(double[]line:plan.lines){float[]a=alignment.apply(line[0],line[1]),b=alignment.apply(line[2],line[3]);project(a[0],a[1],a[2],q,0);project(b[0],b[1],b[2],q,2);canvas.drawLine(q[0],q[1],q[2],q[3],paint);}}
        for(List<float[]> line:annotations)drawLine(canvas,line,true,0xffa4a8ff,false);
        drawLine(canvas,picked,closed,0xffffe76a,true); paint.setTextSize(27); paint.setColor(0xffeeeeee);
        canvas.drawText(visualMode==1?String.format(Locale.US,"Y lokale %.2f – %.2f m (blu → kuqe)",cloud.min[1],cloud.max[1]):visualMode==2?"Terren: surface 2.5D, jo DTM i klasifikuar":"X/Z horizontal • Y lartësi • m",12,getHeight()-16,paint);
        if(plan!=null&&showPlan){paint.setColor(0xffffa64c);canvas.drawText(planAligned?"DXF i lidhur në planin lokal":"DXF parapamje: përdor Lidh DXF",12,34,paint);}
    }
    /**
     * Draws numbered vertices joined in order; the closing edge is added only for three or more
     * points, so first is never null when used.
     */
    private void drawLine(Canvas canvas,List<float[]> points,boolean close,int color,boolean labels){paint.setColor(color);paint.setStrokeWidth(3);paint.setStyle(Paint.Style.FILL);float[]a=new float[2],b=new float[2],first=null;int index=0;for(float[]point:points){project(point[0],point[1],point[2],a,0);if(index>0)canvas.drawLine(b[0],b[1],a[0],a[1],paint);else first=a.clone();canvas.drawCircle(a[0],a[1],5,paint);if(labels){paint.setTextSize(26);canvas.drawText(Integer.toString(index+1),a[0]+7,a[1]-7,paint);}b=a.clone();index++;}if(close&&points.size()>2)canvas.drawLine(b[0],b[1],first[0],first[1],paint);}

    @Override public boolean onTouchEvent(MotionEvent e){
        if(cloud==null) return true;
        switch(e.getActionMasked()){
            case MotionEvent.ACTION_DOWN: downX=lastX=e.getX();downY=lastY=e.getY();multi=false;moved=false;break;
            // A second finger marks the gesture as moved, so its release is not taken as a tap,
            // and stops rotation until the next ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_DOWN:moved=true;multi=true;lastSpan=span(e);lastCx=(e.getX(0)+e.getX(1))/2;lastCy=(e.getY(0)+e.getY(1))/2;break;
            case MotionEvent.ACTION_MOVE:
                // Pinch zoom is clamped to 0.05..100 and pans follow the finger midpoint. One
                // finger rotates only after leaving an 8 px circle around touch-down, at 0.008 rad
                // per pixel, with pitch held within ±π/2.
                if(e.getPointerCount()>1){float span=span(e),cx=(e.getX(0)+e.getX(1))/2,cy=(e.getY(0)+e.getY(1))/2;if(lastSpan>0)zoom=Math.max(.05f,Math.min(100,zoom*span/lastSpan));panX+=cx-lastCx;panY+=cy-lastCy;lastSpan=span;lastCx=cx;lastCy=cy;}
                else if(!multi){float dx=e.getX()-lastX,dy=e.getY()-lastY;if(Math.hypot(e.getX()-downX,e.getY()-downY)>8)moved=true;if(moved){yaw+=dx*.008f;pitch=Math.max(-1.5707964f,Math.min(1.5707964f,pitch+dy*.008f));}lastX=e.getX();lastY=e.getY();}
                invalidate();break;
            // A touch that never moved is a tap: in picking mode it selects a cloud point,
            // otherwise a photo node.
            case MotionEvent.ACTION_UP:if(!moved){if(picking)pick(e.getX(),e.getY());else pickPhoto(e.getX(),e.getY());performClick();}break;
        } return true;
    }
    /**
     * Chooses the photo node nearest the tap within 24 dp; comparing squared distances avoids
     * square roots.
     */
    private void pickPhoto(float x,float y){if(!showTrajectory||photoClick==null)return;projection();float best=24*getResources().getDisplayMetrics().density;best*=best;String id=null;float[]p=new float[2];for(Trajectory.Node node:trajectory){if(node.photo.isEmpty())continue;project(node.xyz[0],node.xyz[1],node.xyz[2],p,0);float d=(p[0]-x)*(p[0]-x)+(p[1]-y)*(p[1]-y);if(d<best){best=d;id=node.photo;}}if(id!=null)photoClick.accept(id);}
    private static float span(MotionEvent e){return (float)Math.hypot(e.getX(1)-e.getX(0),e.getY(1)-e.getY(0));}
    @Override public boolean performClick(){super.performClick();return true;}
    /**
     * Checks every cloud point and keeps the nearest within 28 dp; hit is the index of X in the
     * flat xyz array.
     */
    private void pick(float x,float y){projection();float best=28*getResources().getDisplayMetrics().density;best*=best;int hit=-1;float[]p=new float[2];for(int i=0;i<cloud.xyz.length;i+=3){project(cloud.xyz[i],cloud.xyz[i+1],cloud.xyz[i+2],p,0);float d=(p[0]-x)*(p[0]-x)+(p[1]-y)*(p[1]-y);if(d<best){best=d;hit=i;}}if(hit>=0)listener.picked(new float[]{cloud.xyz[hit],cloud.xyz[hit+1],cloud.xyz[hit+2]});}
}
