/*
 * A transparent, non-clickable view that paints the latest vision result over the camera preview.
 * show() swaps in a new result and caption and invalidates, and onDraw then scales the normalized
 * coordinates of edges and boxes by the view size, with the caption drawn along the bottom.
 */
package al.meshyandi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class VisionOverlay extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LiveVision.Result result;
    private String associations = "";

    VisionOverlay(Context context) {
        super(context);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void show(LiveVision.Result next, String associationText) {
        result = next;
        associations = associationText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until show() has supplied a result.
        if (result == null) return;
        float width = getWidth(), height = getHeight();
        paint.setStrokeWidth(2);
        paint.setColor(0xbb58e5bd);
        for (float[] edge : result.edges)
            canvas.drawLine(edge[0] * width, edge[1] * height, edge[2] * width, edge[3] * height, paint);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        // Movable labels are amber and the rest teal; the one paint is switched between stroke and
        // fill for each box.
        for (LiveVision.Box box : result.boxes) {
            paint.setColor(VisionGeometry.movable(box.label) ? 0xffffc04d : 0xff58e5bd);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(box.left * width, box.top * height, box.right * width,
                    box.bottom * height, paint);
            paint.setStyle(Paint.Style.FILL);
            // A score of 0.873 is shown as 87%, and the text is clamped at 4 px from the left and
            // 24 px from the top so it stays on screen.
            canvas.drawText(box.label + " " + Math.round(box.score * 100) + "%",
                    Math.max(4, box.left * width), Math.max(24, box.top * height), paint);
        }
        paint.setColor(0xffffffff);
        canvas.drawText(associations, 10, height - 16, paint);
    }
}
