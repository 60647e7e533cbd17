/*
 * Blurs a bitmap by running three rounds of sliding box averages over its pixel array. Each round
 * does a horizontal pass and then a vertical pass. Edge pixels are repeated past the borders.
 */
package net.fenvofen.clothing.Controls;

import android.graphics.Bitmap;

/**
 * 模糊图片：横向、纵向各做三次半径为 radius 的均值模糊，接近高斯模糊。
 */
public class FastBlurUtil {

    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        // When reuse is off or the source is immutable, the blur works on a mutable ARGB_8888
        // copy. The caller's bitmap then stays unchanged, and the returned object is a different
        // one.
        Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable() ? sentBitmap : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // A radius of 0 or less returns the bitmap, or its copy, without blurring.
        if (radius < 1) return bitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            // The horizontal pass reads pixels into temp, and the vertical pass writes temp back
            // into pixels. After each round the data is in pixels again, which the setPixels call
            // after the loop relies on.
            blur(pixels, temp, w, h, radius, 1, w);//横向
            blur(temp, pixels, h, w, radius, w, 1);//纵向
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    //沿一个方向求滑动平均：每条线 length 个点，点间距 step，线间距 lineStep
    private static void blur(int[] in, int[] out, int length, int lines, int r, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            long[] sum = new long[4];
            // Primes the window for position 0. With r = 2 it reads indices -2 to 2, clamped to 0,
            // 0, 0, 1, 2, so the edge pixel counts three times.
            for (int i = -r; i <= r; i++) add(sum, in[start + clamp(i, length) * step], 1);
            for (int i = 0; i < length; i++) {
                int n = 2 * r + 1;
                // Each channel is the window sum divided by 2r+1 with integer truncation, then
                // repacked as ARGB. Alpha is averaged like the colour channels.
                out[start + i * step] = (int) (sum[0] / n) << 24 | (int) (sum[1] / n) << 16 | (int) (sum[2] / n) << 8 | (int) (sum[3] / n);
                // Slides the window by one: it adds the sample entering at i+r+1 and removes the
                // one leaving at i-r, both clamped. The sum therefore always holds 2r+1 samples.
                add(sum, in[start + clamp(i + r + 1, length) * step], 1);
                add(sum, in[start + clamp(i - r, length) * step], -1);
            }
        }
    }

    private static int clamp(int i, int length) {
        // Repeats the first or last pixel for any index outside 0 to length-1.
        return i < 0 ? 0 : i >= length ? length - 1 : i;
    }

    private static void add(long[] sum, int c, int sign) {
        // The unsigned shift keeps alpha in 0 to 255 even when the top bit is set. The sign of 1
        // or -1 lets one routine both add and remove a pixel.
        sum[0] += sign * (c >>> 24);
        sum[1] += sign * ((c >> 16) & 0xFF);
        sum[2] += sign * ((c >> 8) & 0xFF);
        sum[3] += sign * (c & 0xFF);
    }
}
