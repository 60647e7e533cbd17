package net.fenvofen.clothing;

import android.hardware.Camera;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's parts that hand the app a photo, for every test (robolectric.properties): the camera gives the picture
 * a test set, and the media store reads the picture file a Uri names (the framework's own code, unshadowed).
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
}
