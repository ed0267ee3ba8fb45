/*
 * A range picker for the cutter that keeps two values in milliseconds and turns them into pixels
 * with toX and toValue, which map 0 to maxValue onto the width minus one thumb radius at each end.
 * Callers set the max value first, because setLeftProgress and setRightProgress clamp to it and a
 * max of 0 pins both values to 0. Touch handling picks a thumb on the down event, clamps each move
 * against the other thumb and the minimum gap, and clears the choice on up. Every accepted change
 * redraws and goes to the listener, and videoPlayingProgress locks out touch.
 */
package allavio.videoringtone.incomingcall.VideoCutter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-thumb range bar of the cutter, in milliseconds from 0 to the max value. Thumb 1 is the left
 * (start) and thumb 2 the right (stop); a drag moves the nearer one, keeping the minimum gap, and
 * the listener hears of every change. While the video plays a mark shows its position and the slice
 * is blocked.
 */
public class ALLAVIO_VideoSliceSeekBarH extends View {

    /**
     * Called after each setter call and after each drag step that changes a value, with both
     * values in milliseconds.
     */
    public interface SeekBarChangeListener {
        void SeekBarValueChanged(int leftThumb, int rightThumb);
    }

    private static final int SELECT_THUMB_NONE = 0;
    private static final int SELECT_THUMB_LEFT = 1;
    private static final int SELECT_THUMB_RIGHT = 2;
    private int maxValue = 0;
    private int progressMinDiff = 0;
    private int leftProgress = 0;
    private int rightProgress = 0;
    private int selectedThumb = SELECT_THUMB_NONE;
    /**
     * Set by videoPlayingProgress and cleared only by setSliceBlocked(false);
     * removeVideoStatusThumb leaves it on, so dragging stays off until the caller unblocks.
     */
    private boolean sliceBlocked = false;
    private boolean isVideoStatusDisplay = false;
    private int videoProgress = 0;
    private SeekBarChangeListener listener;
    /**
     * The thumb radius is also the margin at both ends of the track, so a thumb at 0 or at
     * maxValue is drawn whole.
     */
    private final float thumbRadius;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ALLAVIO_VideoSliceSeekBarH(Context context, AttributeSet attrs) {
        super(context, attrs);
        // For example, density 3 gives a 30 px thumb radius, a 12 px track and an 18 px range
        // line.
        float d = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * d;
        trackPaint.setColor(0xFF9E9E9E);
        trackPaint.setStrokeWidth(4 * d);
        rangePaint.setColor(0xFFFF9800);
        rangePaint.setStrokeWidth(6 * d);
        thumbPaint.setColor(0xFFFFFFFF);
        playPaint.setColor(0xFFF44336);
        playPaint.setStrokeWidth(2 * d);
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Values already set are not clamped again here.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    /**
     * The gap is kept only during drags; the setters do not check it.
     */
    public void setProgressMinDiff(int progressMinDiff) {
        this.progressMinDiff = progressMinDiff;
    }

    /**
     * The value is clamped to 0..maxValue but not to the right thumb, and the listener is told
     * even when the value did not change.
     */
    public void setLeftProgress(int leftProgress) {
        this.leftProgress = Math.max(0, Math.min(maxValue, leftProgress));
        notifyChanged();
    }

    public void setRightProgress(int rightProgress) {
        this.rightProgress = Math.max(0, Math.min(maxValue, rightProgress));
        notifyChanged();
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    public int getRightProgress() {
        return rightProgress;
    }

    /** 1 while the left thumb is dragged, 2 for the right one, 0 otherwise. */
    public int getSelectedThumb() {
        return selectedThumb;
    }

    public void setSliceBlocked(boolean sliceBlocked) {
        this.sliceBlocked = sliceBlocked;
        invalidate();
    }

    /** Shows the playing mark at the given position and blocks the thumbs until playback stops. */
    public void videoPlayingProgress(int progress) {
        isVideoStatusDisplay = true;
        sliceBlocked = true;
        videoProgress = progress;
        invalidate();
    }

    public void removeVideoStatusThumb() {
        isVideoStatusDisplay = false;
        invalidate();
    }

    private void notifyChanged() {
        invalidate();
        if (listener != null) {
            listener.SeekBarValueChanged(leftProgress, rightProgress);
        }
    }

    /**
     * With width 300, radius 30 and max 10000, value 5000 gives 30 + 240 * 5000 / 10000 = 150 px.
     */
    private float toX(int value) {
        return thumbRadius + (getWidth() - 2 * thumbRadius) * value / maxValue;
    }

    /**
     * The inverse of toX with x held on the track, so x = 150 gives 120 * 10000 / 240 = 5000, and
     * any x past the right end gives maxValue.
     */
    private int toValue(float x) {
        float usable = getWidth() - 2 * thumbRadius;
        return Math.round(Math.max(0, Math.min(usable, x - thumbRadius)) * maxValue / usable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        canvas.drawLine(thumbRadius, cy, getWidth() - thumbRadius, cy, trackPaint);
        // toX divides by maxValue, so only the bare track is drawn until a max is set.
        if (maxValue <= 0) {
            return;
        }
        float xl = toX(leftProgress), xr = toX(rightProgress);
        canvas.drawLine(xl, cy, xr, cy, rangePaint);
        canvas.drawCircle(xl, cy, thumbRadius, selectedThumb == SELECT_THUMB_LEFT ? rangePaint : thumbPaint);
        canvas.drawCircle(xr, cy, thumbRadius, selectedThumb == SELECT_THUMB_RIGHT ? rangePaint : thumbPaint);
        if (isVideoStatusDisplay) {
            float xp = toX(videoProgress);
            canvas.drawLine(xp, 0, xp, getHeight(), playPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sliceBlocked || maxValue <= 0) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // With xl = 100 and xr = 200, x = 140 picks left and x = 160 picks right. With
                // both thumbs at 100, x = 90 picks left and x = 110 picks right.
                float xl = toX(leftProgress), xr = toX(rightProgress);
                // Thumbs lying on each other part to the side the finger is on.
                selectedThumb = x < xl || (x <= xr && x - xl <= xr - x)
                        ? SELECT_THUMB_LEFT : SELECT_THUMB_RIGHT;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                int value = toValue(x);
                if (selectedThumb == SELECT_THUMB_LEFT) {
                    // Left stays in 0..right − gap; with right 8000 and gap 1000 it stops at 7000.
                    value = Math.max(0, Math.min(value, rightProgress - progressMinDiff));
                    if (value != leftProgress) {
                        leftProgress = value;
                        notifyChanged();
                    }
                } else if (selectedThumb == SELECT_THUMB_RIGHT) {
                    // Min comes last, so maxValue caps the right thumb even when left + gap would
                    // exceed it.
                    value = Math.min(maxValue, Math.max(value, leftProgress + progressMinDiff));
                    if (value != rightProgress) {
                        rightProgress = value;
                        notifyChanged();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The thumb is redrawn white again.
                selectedThumb = SELECT_THUMB_NONE;
                invalidate();
                return true;
        }
        return true;
    }
}
