package com.lanlano.nexmusicplayer.utils.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws audio data for a VisualizerView.
 */
public abstract class Renderer {

    /**
     * Draws one FFT capture, laid out as Visualizer.getFft returns it, into rect on canvas.
     */
    public abstract void render(Canvas canvas, byte[] fft, Rect rect);
}
