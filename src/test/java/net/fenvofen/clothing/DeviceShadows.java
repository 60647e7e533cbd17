package net.fenvofen.clothing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.OutputStream;

/**
 * The device's parts that hand the app a photo, for every test (robolectric.properties): the camera gives the picture
 * a test set, the media store reads the picture file a Uri names (the framework's own code, unshadowed), and the
 * preview frames (NV21) compress to JPEG.
 */
public class DeviceShadows {

    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /** The JPEG the next takePicture delivers; null = an empty picture, as Robolectric's camera gives. */
        public static byte[] picture;
        @RealObject
        private Camera real;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (picture == null) super.takePicture(shutter, raw, jpeg);
            else if (jpeg != null) jpeg.onPictureTaken(picture, real);
        }
    }

    @Implements(MediaStore.Images.Media.class)
    public static class MediaPictures {
    }

    @Implements(YuvImage.class)
    public static class PreviewFrames {
        @RealObject
        private YuvImage real;

        //the whole frame, as the app asks for it
        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
            int w = real.getWidth(), h = real.getHeight();
            byte[] d = real.getYuvData();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int i = w * h + y / 2 * w + (x & ~1), l = 298 * ((d[y * w + x] & 255) - 16) + 128;
                    int v = (d[i] & 255) - 128, u = (d[i + 1] & 255) - 128;
                    px[y * w + x] = Color.rgb(Math.max(0, Math.min(255, (l + 409 * v) >> 8)),
                            Math.max(0, Math.min(255, (l - 100 * u - 208 * v) >> 8)), Math.max(0, Math.min(255, (l + 516 * u) >> 8)));
                }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }
}
