package com.lanlano.nexmusicplayer.utils.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A SeekBar turned upright: the bottom is 0 and the top is max. The bar is laid out and drawn as a
 * horizontal SeekBar whose width is this view's height, on a canvas rotated by -90 degrees.
 * Dragging reports onStartTrackingTouch, onProgressChanged and onStopTrackingTouch to the
 * listener like a normal SeekBar.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The width and height are swapped, so the superclass lays out its track along this view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass is measured with the specs swapped, and its result is swapped back into
        // this view's dimensions.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.save();
        // rotate(-90) followed by translate(-height, 0) maps the bar's left end to the bottom edge
        // and its right end to the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
        // The listener is kept here as well, because onTouchEvent below calls its tracking
        // callbacks itself.
        super.setOnSeekBarChangeListener(listener);
    }

    /**
     * Also used by ObjectAnimator for the "progress" property.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The SeekBar places its thumb along getWidth(); lay it out again along the height.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes no touches, so they reach its parent.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                // The lifting point is applied too, before tracking stops.
                trackTouch(event);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        // Every touch is consumed while enabled, whatever the action.
        return true;
    }

    private void trackTouch(MotionEvent event) {
        // In the rotated bar the track runs from paddingLeft to (height - paddingRight), measured
        // upwards from the bottom edge.
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        // For example, with a height of 300 and padding of 20 at each end, available is 260: y =
        // 280 gives 0 (progress 0), and y = 20 gives 260 (progress max).
        float position = getHeight() - event.getY() - getPaddingLeft();
        float fraction = Math.max(0f, Math.min(1f, position / available));
        // This goes through setProgress, so the thumb is laid out along the height again.
        setProgress(Math.round(fraction * getMax()));
    }
}
