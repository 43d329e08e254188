/*
 * Tracks whether consecutive camera frames form one continuous run. A frame starts a new run when
 * it is the first, changes scan region, does not move time forward, or comes over one second late.
 * Frames must arrive in timestamp order.
 */
package al.meshyandi;

final class ContinuityTracker {
    static final class Sample { final long previousNs; final boolean linked, gap; final int matches;
        Sample(long previousNs, boolean linked, boolean gap, int matches){this.previousNs=previousNs;this.linked=linked;this.gap=gap;this.matches=matches;}
    }
    private PhotoLinkQuality matcher=new PhotoLinkQuality(); private long previous; private int segment=-1;
    Sample observe(byte[] frame,int width,int height,long timestamp,int scanRegion){
        long delta=timestamp-previous; boolean gap=previous==0||scanRegion!=segment||timestamp<=previous||delta>1_000_000_000L;
        long previousNs=gap?0:previous; if(gap) matcher=new PhotoLinkQuality();
        PhotoLinkQuality.Result result=matcher.check(frame,width,height);
        // When the match fails, a fresh matcher is primed with this frame, so the next frame is
        // compared against it.
        if(!result.linked){matcher=new PhotoLinkQuality(); matcher.check(frame,width,height);}
        previous=timestamp; segment=scanRegion;
        return new Sample(previousNs,!gap&&result.linked,gap,result.matches);
    }
}
