/*
 * The single percentage field is the knob's whole state: setRotorPercentage and drags write it,
 * onDraw turns it into a pointer angle and getRotorPercentage reads it back. A drag is turned into
 * an angle about the view's centre and from there into a percentage, and the listener hears each
 * change. For the length of a drag the view asks its parent not to intercept touches.
 */
package com.lanlano.nexmusicplayer.utils.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A rotary knob. Its pointer sweeps SWEEP degrees, centred on the top, and the position is a
 * percentage: 0 at the lower left end, 100 at the lower right end. Dragging around the centre
 * turns it while the view is enabled; the gap at the bottom is ignored so the pointer cannot
 * jump from one end to the other.
 */
public class RoundKnob extends View {

    /**
     * Called with the view and the new position, 0..100, from setRotorPercentage and from drags
     * that change the position.
     */
    public interface RoundKnobButtonListener {
        void onRotate(View view, int percentage);
    }

    /**
     * Degrees of travel; the remaining 60 degrees at the bottom form the dead gap.
     */
    private static final float SWEEP = 300f;
    /**
     * Size used when the parent leaves the size open.
     */
    private static final int DEFAULT_SIZE_DP = 64;

    private final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RoundKnobButtonListener listener;
    private int percentage;

    public RoundKnob(Context context) {
        this(context, null);
    }

    public RoundKnob(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths are given in dp and scaled to pixels by the screen density.
        float density = getResources().getDisplayMetrics().density;

        bodyPaint.setColor(Color.rgb(48, 48, 48));
        ringPaint.setColor(Color.LTGRAY);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2f * density);
        pointerPaint.setColor(Color.WHITE);
        pointerPaint.setStrokeWidth(3f * density);
        pointerPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setListener(RoundKnobButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the pointer and tells the listener, as turning the knob does.
     */
    public void setRotorPercentage(int percentage) {
        // Out-of-range values are clamped, so 130 becomes 100 and -5 becomes 0.
        this.percentage = Math.max(0, Math.min(100, percentage));
        invalidate();
        // Unlike a drag, this notifies the listener even when the value did not change.
        if (listener != null) {
            listener.onRotate(this, this.percentage);
        }
    }

    public int getRotorPercentage() {
        return percentage;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Redraws so the alpha picked in onDraw follows the new enabled state.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        // resolveSize keeps an exact size from the parent and caps the default at an AT_MOST
        // limit; at density 2 the default is 128 px.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The ring's stroke width is taken off the radius so the ring stays inside the view.
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();

        // A disabled knob is drawn at about 40 percent opacity.
        int alpha = isEnabled() ? 255 : 100;
        bodyPaint.setAlpha(alpha);
        ringPaint.setAlpha(alpha);
        pointerPaint.setAlpha(alpha);

        canvas.drawCircle(cx, cy, radius, bodyPaint);
        canvas.drawCircle(cx, cy, radius, ringPaint);

        // Angle from the top, clockwise.
        double angle = Math.toRadians(percentage / 100f * SWEEP - SWEEP / 2f);
        // The pointer runs from a quarter to four fifths of the radius; at percentage 0 the angle
        // is -150 degrees, at 50 it is 0 (straight up) and at 100 it is 150.
        float inner = radius * 0.25f;
        float outer = radius * 0.8f;
        float sin = (float) Math.sin(angle);
        float cos = (float) Math.cos(angle);
        // Screen y grows downward, so the cosine is subtracted to point up at angle 0.
        canvas.drawLine(cx + inner * sin, cy - inner * cos, cx + outer * sin, cy - outer * cos, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false lets the touch go to other views.
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag; undone on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                // ACTION_DOWN falls through to here, so a tap alone also sets the position.
                float dx = event.getX() - getWidth() / 2f;
                float dy = event.getY() - getHeight() / 2f;
                // Degrees from the top, clockwise, in -180..180.
                float angle = (float) Math.toDegrees(Math.atan2(dx, -dy));
                // Touches in the bottom gap, beyond 150 degrees either way, change nothing; a
                // touch straight right of centre is 90 degrees and gives round(240 / 300 * 100) =
                // 80.
                if (Math.abs(angle) <= SWEEP / 2f) {
                    int newPercentage = Math.round((angle + SWEEP / 2f) / SWEEP * 100f);
                    if (newPercentage != percentage) {
                        percentage = newPercentage;
                        invalidate();
                        if (listener != null) {
                            listener.onRotate(this, percentage);
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
