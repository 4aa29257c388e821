package com.lanlano.nexmusicplayer.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurring for the player backgrounds, done in plain Java so it needs no RenderScript.
 */
public class BlurUtils {

    public static class BlurBuilder {
        /**
         * The copy is blurred at a fifth of the source size; the views scale it back up, which
         * softens it further.
         */
        private static final float BITMAP_SCALE = 0.2f;
        /**
         * The window is 2 * 6 + 1 = 13 pixels of the scaled copy, about 65 pixels of the source.
         */
        private static final int BLUR_RADIUS = 6;
        /**
         * Three box blur passes come close to a Gaussian blur.
         */
        private static final int PASSES = 3;

        /**
         * Returns a blurred, scaled-down ARGB_8888 copy; the source bitmap is left unchanged.
         */
        public static Bitmap blur(Context context, Bitmap image) {
            // max(1) prevents a zero size for tiny sources. For example, a 4x4 image gives
            // round(0.8) = 1.
            int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
            int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));

            Bitmap small = Bitmap.createScaledBitmap(image, width, height, true);
            int[] pixels = new int[width * height];
            small.getPixels(pixels, 0, width, 0, 0, width, height);
            // createScaledBitmap returns the source itself when the size is unchanged. That bitmap
            // belongs to the caller and must not be recycled.
            if (small != image) {
                small.recycle();
            }

            // The same scratch buffer is reused for every pass.
            int[] buffer = new int[pixels.length];
            for (int i = 0; i < PASSES; i++) {
                // Horizontal pass from pixels into buffer, then vertical pass back into pixels.
                boxBlur(pixels, buffer, width, height, 1, width);
                // For the vertical pass, lines are columns: length is height, step is width, and
                // each column starts 1 apart.
                boxBlur(buffer, pixels, height, width, width, 1);
            }

            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            output.setPixels(pixels, 0, width, 0, 0, width, height);
            return output;
        }

        /**
         * Averages each channel over a window of 2 * BLUR_RADIUS + 1 pixels along every line, with
         * the edge pixels repeated past the ends. step is the index distance between neighbours on a
         * line and lineStep the distance between the starts of two lines.
         */
        private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
            int window = 2 * BLUR_RADIUS + 1;
            for (int line = 0; line < lines; line++) {
                int start = line * lineStep;
                int a = 0, r = 0, g = 0, b = 0;
                for (int i = -BLUR_RADIUS; i <= BLUR_RADIUS; i++) {
                    int p = in[start + clamp(i, length) * step];
                    // >>> keeps alpha from sign-extending. The largest channel sum, 13 * 255 =
                    // 3315, fits easily in an int.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                for (int i = 0; i < length; i++) {
                    // Integer division truncates; for example, a sum of 3314 gives 254, not 254.9.
                    // Each pass can therefore lower a channel slightly.
                    out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                    // Sliding window: the pixel entering at i + R + 1 is added and the one leaving
                    // at i - R is removed, so each output costs the same whatever the radius.
                    int added = in[start + clamp(i + BLUR_RADIUS + 1, length) * step];
                    int removed = in[start + clamp(i - BLUR_RADIUS, length) * step];
                    a += (added >>> 24) - (removed >>> 24);
                    r += ((added >> 16) & 0xff) - ((removed >> 16) & 0xff);
                    g += ((added >> 8) & 0xff) - ((removed >> 8) & 0xff);
                    b += (added & 0xff) - (removed & 0xff);
                }
            }
        }

        /**
         * Clamping repeats the edge pixel for indexes past either end of the line.
         */
        private static int clamp(int index, int length) {
            return Math.max(0, Math.min(length - 1, index));
        }
    }
}
