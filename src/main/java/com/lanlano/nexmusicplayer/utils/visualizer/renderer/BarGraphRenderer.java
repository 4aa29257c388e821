package com.lanlano.nexmusicplayer.utils.visualizer.renderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the low half of the spectrum as vertical bars, as many as fit in the rect. Each bar is a
 * line of the paint's stroke width, with divisions pixels between bars. A bar's height follows the
 * loudest FFT bin of its band on a decibel scale, and never drops below 1 dp so silent bars stay
 * visible.
 */
public class BarGraphRenderer extends Renderer {
    /**
     * A bin with both 8-bit parts at full scale has a magnitude of about 181, roughly 45 dB.
     */
    private static final float FULL_SCALE_DB = 45f;

    private final int divisions;
    private final Paint paint;
    private final boolean top;
    private final float minBarHeight;

    /**
     * @param top bars hang from the top edge when true and stand on the bottom edge otherwise
     */
    public BarGraphRenderer(Context context, int divisions, Paint paint, boolean top) {
        this.divisions = divisions;
        this.paint = paint;
        this.top = top;
        this.minBarHeight = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void render(Canvas canvas, byte[] fft, Rect rect) {
        float barWidth = paint.getStrokeWidth();
        // n bars take n*w + (n-1)*d pixels. For example, width 300, stroke 8 and divisions 4 give
        // (300 + 4) / 12 = 25 bars.
        int bars = Math.max(1, (int) ((rect.width() + divisions) / (barWidth + divisions)));
        // Bins 1 .. n/2 - 1 hold the real and imaginary parts at 2k and 2k + 1; the bars share
        // the lower half of them, where most of the music's energy is.
        int usableBins = Math.max(bars, (fft.length / 2 - 1) / 2);
        // For example, a 1024-byte capture gives (511) / 2 = 255 usable bins, or 10.2 per bar with
        // 25 bars. The max(bars, ...) keeps at least one bin per bar.
        float binsPerBar = (float) usableBins / bars;

        for (int i = 0; i < bars; i++) {
            // Bin 0 is skipped; the first bar starts at bin 1.
            int firstBin = 1 + (int) (i * binsPerBar);
            int lastBin = Math.max(firstBin, (int) ((i + 1) * binsPerBar));
            double magnitude = 0;
            // This bound keeps the last bin's imaginary byte inside the array.
            for (int k = firstBin; k <= lastBin && 2 * k + 1 < fft.length; k++) {
                magnitude = Math.max(magnitude, Math.hypot(fft[2 * k], fft[2 * k + 1]));
            }
            // A magnitude of 10 gives 20 / 45 = 0.44, and 181 gives about 45.2 dB, clamped to 1. A
            // magnitude of 1 or less maps to 0, which keeps log10 from going negative.
            float level = magnitude > 1 ? (float) Math.min(1, 20 * Math.log10(magnitude) / FULL_SCALE_DB) : 0;
            float height = minBarHeight + level * (rect.height() - minBarHeight);

            // x is the bar's centre, since a line's stroke spreads evenly to both sides.
            float x = rect.left + barWidth / 2 + i * (barWidth + divisions);
            if (top) {
                canvas.drawLine(x, rect.top, x, rect.top + height, paint);
            } else {
                canvas.drawLine(x, rect.bottom, x, rect.bottom - height, paint);
            }
        }
    }
}
