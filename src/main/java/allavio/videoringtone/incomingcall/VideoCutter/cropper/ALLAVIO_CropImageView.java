/*
 * Keeps a crop box, in view pixels, over an image. resetBox rebuilds the box whenever the size,
 * ratio or fixed flag changes, which throws away any box the user dragged. onDraw dims the four
 * areas outside it. A touch-down sets a mode, either move or one of four corners, that the
 * following moves use. Moves translate the box inside the view, and resizes keep the opposite
 * corner fixed through resize. The edges are static, so every instance shares one box and the last
 * reset or drag wins.
 */
package allavio.videoringtone.incomingcall.VideoCutter.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView with a crop box over it. The box starts as the largest one of the aspect ratio centred
 * in the view; a drag inside moves it and a drag near a corner resizes it (keeping the ratio when
 * fixed), always inside the view. Its edges, in view pixels, are kept in the static left, top, right
 * and bottom that the cutter reads.
 */
public class ALLAVIO_CropImageView extends ImageView {
    public static float left, top, right, bottom;
    /**
     * Kept above the corner codes 1 to 4 so mode − 1 never reads MOVE as a corner.
     */
    private static final int MOVE = 5;
    private boolean fixedAspectRatio = false;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    // 0 for none, MOVE, or 1 + the dragged corner (bit 1 right side, bit 2 bottom side).
    private int mode = 0;
    private float lastX, lastY;
    /**
     * 24 dp is the grab distance for a corner. resize uses twice this as the smallest box side,
     * and the border is an eighth of it.
     */
    private final float handle;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint();

    public ALLAVIO_CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handle = 24 * getResources().getDisplayMetrics().density;
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(handle / 8);
        dimPaint.setColor(0x99000000);
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        resetBox();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        resetBox();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetBox();
    }

    private void resetBox() {
        float w = getWidth(), h = getHeight();
        // Before layout the size is 0. onSizeChanged calls this again once the view is measured.
        if (w <= 0 || h <= 0) {
            return;
        }
        float bw = w, bh = h;
        if (fixedAspectRatio) {
            // Compares w/h with the ratio by cross-multiplying. A 1080×1920 view at 1:1 gives bh =
            // 1080 and top = 420; at 16:9 it gives bh = 607.5.
            if (w * aspectRatioY > h * aspectRatioX) {
                bw = h * aspectRatioX / aspectRatioY;
            } else {
                bh = w * aspectRatioY / aspectRatioX;
            }
        }
        left = (w - bw) / 2;
        top = (h - bh) / 2;
        right = left + bw;
        bottom = top + bh;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // The side strips span only top to bottom, so no area is dimmed twice.
        canvas.drawRect(0, 0, w, top, dimPaint);
        canvas.drawRect(0, bottom, w, h, dimPaint);
        canvas.drawRect(0, top, left, bottom, dimPaint);
        canvas.drawRect(right, top, w, bottom, dimPaint);
        canvas.drawRect(left, top, right, bottom, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A corner needs the finger within handle of a vertical edge and of a horizontal
                // edge at once. Near just one edge it falls through to move when inside.
                boolean nearX = Math.abs(x - left) < handle || Math.abs(x - right) < handle;
                boolean nearY = Math.abs(y - top) < handle || Math.abs(y - bottom) < handle;
                if (nearX && nearY) {
                    // Bit 1 means the right side and bit 2 the bottom side, so bottom-right gives
                    // 1 + 1 + 2 = 4 and top-left gives 1.
                    mode = 1 + (Math.abs(x - right) < Math.abs(x - left) ? 1 : 0)
                            + (Math.abs(y - bottom) < Math.abs(y - top) ? 2 : 0);
                } else if (x > left && x < right && y > top && y < bottom) {
                    mode = MOVE;
                } else {
                    mode = 0;
                }
                lastX = x;
                lastY = y;
                // Returning false for a down outside the box means the rest of that gesture is not
                // delivered here.
                return mode != 0;
            case MotionEvent.ACTION_MOVE:
                if (mode == MOVE) {
                    // With left at 10, a drag of −30 is cut to dx = −10, so the box stops at the
                    // view edge.
                    float dx = Math.max(-left, Math.min(getWidth() - right, x - lastX));
                    float dy = Math.max(-top, Math.min(getHeight() - bottom, y - lastY));
                    left += dx;
                    right += dx;
                    top += dy;
                    bottom += dy;
                } else if (mode != 0) {
                    // Subtraction binds tighter than &, so this reads (mode − 1) & 1 and (mode −
                    // 1) & 2.
                    resize((mode - 1 & 1) != 0, (mode - 1 & 2) != 0, x, y);
                }
                // Positions are updated on each move, so each move applies only the delta since
                // the last one.
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = 0;
                return true;
        }
        return true;
    }

    /** Moves the dragged corner to the finger, the opposite corner staying where it is. */
    private void resize(boolean rightSide, boolean bottomSide, float x, float y) {
        // The anchor is the fixed opposite corner. maxW and maxH are the room from it to the view
        // edge in the drag direction.
        float ax = rightSide ? left : right, ay = bottomSide ? top : bottom;
        float maxW = rightSide ? getWidth() - ax : ax, maxH = bottomSide ? getHeight() - ay : ay;
        // A finger that crosses the anchor gives a negative size, which clamps to the minimum, so
        // the box never flips.
        float bw = Math.max(2 * handle, rightSide ? x - ax : ax - x);
        float bh = Math.max(2 * handle, bottomSide ? y - ay : ay - y);
        if (fixedAspectRatio) {
            // The axis the finger moved further along decides the size.
            float cw = right - left, byH = bh * aspectRatioX / aspectRatioY;
            bw = Math.min(maxW, Math.abs(byH - cw) > Math.abs(bw - cw) ? byH : bw);
            bh = bw * aspectRatioY / aspectRatioX;
            // Shrinking the height then gives a smaller width, which still fits in maxW.
            if (bh > maxH) {
                bh = maxH;
                bw = bh * aspectRatioX / aspectRatioY;
            }
        } else {
            // Free boxes clamp each axis on its own.
            bw = Math.min(maxW, bw);
            bh = Math.min(maxH, bh);
        }
        // The edges are rebuilt outward from the anchor on the dragged sides.
        left = rightSide ? ax : ax - bw;
        right = rightSide ? ax + bw : ax;
        top = bottomSide ? ay : ay - bh;
        bottom = bottomSide ? ay + bh : ay;
    }
}
