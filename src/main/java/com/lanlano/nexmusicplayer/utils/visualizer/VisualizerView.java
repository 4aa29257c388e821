package com.lanlano.nexmusicplayer.utils.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import com.lanlano.nexmusicplayer.utils.visualizer.renderer.Renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Draws the FFT captures of a Visualizer with its renderers. The Visualizer belongs to the player
 * service and is shared, and a Visualizer keeps only one capture listener, so the view linked last
 * is the one that receives data; release() takes the listener off only if it is still this view's.
 */
public class VisualizerView extends View {
    /**
     * Used when the platform reports no capture size range.
     */
    private static final int DEFAULT_CAPTURE_SIZE = 256;
    /**
     * 20 Hz in milliHertz, the usual value of Visualizer.getMaxCaptureRate(), used when it
     * reports 0.
     */
    private static final int DEFAULT_MAX_CAPTURE_RATE = 20000;

    /**
     * This records which view set the listener on each visualizer. Keys are weak, so an entry goes
     * away with its visualizer.
     */
    private static final WeakHashMap<Visualizer, VisualizerView> LISTENING_VIEWS = new WeakHashMap<>();

    private final List<Renderer> renderers = new ArrayList<>();
    private final Rect rect = new Rect();
    private Visualizer visualizer;
    private byte[] fft;

    private final Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
        }

        @Override
        public void onFftDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
            // Captures from a visualizer this view is no longer linked to are dropped; after
            // release, visualizer is null and every capture is dropped.
            if (v != visualizer) {
                return;
            }
            // The buffer is reused while the capture size stays the same, and reallocated when it
            // changes.
            if (fft == null || fft.length != bytes.length) {
                fft = new byte[bytes.length];
            }
            // The data is copied, so onDraw reads this view's own buffer.
            System.arraycopy(bytes, 0, fft, 0, bytes.length);
            invalidate();
        }
    };

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Makes this view the receiver of the visualizer's FFT captures and enables it. The capture
     * size can only change while the visualizer is disabled, so an already enabled one keeps its
     * size. The player's own listeners are left alone: the service that owns both handles them.
     */
    public void link(Visualizer visualizer, MediaPlayer player) {
        this.visualizer = visualizer;
        if (!visualizer.getEnabled()) {
            int[] range = Visualizer.getCaptureSizeRange();
            // range[1] is the largest capture size the platform allows.
            visualizer.setCaptureSize(range != null ? range[1] : DEFAULT_CAPTURE_SIZE);
        }
        int maxRate = Visualizer.getMaxCaptureRate();
        // The two booleans ask for FFT data only and no waveform data.
        visualizer.setDataCaptureListener(captureListener,
                maxRate > 0 ? maxRate : DEFAULT_MAX_CAPTURE_RATE, false, true);
        visualizer.setEnabled(true);
        // This view now owns the listener; a view linked later replaces it here.
        LISTENING_VIEWS.put(visualizer, this);
    }

    public void addRenderer(Renderer renderer) {
        renderers.add(renderer);
    }

    /**
     * Stops drawing; the view stays linked.
     */
    public void clearRenderers() {
        renderers.clear();
        invalidate();
    }

    public boolean isLinked() {
        return visualizer != null;
    }

    /**
     * Unlinks the view and drops its renderers. The visualizer itself is not released, because
     * the player service owns it.
     */
    public void release() {
        // Another view linked later keeps its listener. On an unlinked view the lookup finds
        // nothing, so calling release twice is harmless.
        if (LISTENING_VIEWS.get(visualizer) == this) {
            visualizer.setDataCaptureListener(null, 0, false, false);
            LISTENING_VIEWS.remove(visualizer);
        }
        visualizer = null;
        fft = null;
        renderers.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until the first capture arrives.
        if (fft == null) {
            return;
        }
        rect.set(0, 0, getWidth(), getHeight());
        for (Renderer renderer : renderers) {
            renderer.render(canvas, fft, rect);
        }
    }
}
