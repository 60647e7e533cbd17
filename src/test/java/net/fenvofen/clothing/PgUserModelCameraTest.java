/*
 * Robolectric tests of the head-photo camera screen as the create-model wizard opens it.
 * openCamera walks the wizard to its head step, registers a back camera 0, a front camera 1 and
 * two tilt sensors with the shadows, builds the screen and calls its surface callbacks by hand.
 * tilt, the preview callback and shoot then feed it sensor readings, NV21 preview frames and a
 * shot picture. Finishing sets a result code that returnResult hands back to the wizard, and the
 * wizard's upload is checked through the fake server's stored model.
 */
package net.fenvofen.clothing;

import static net.fenvofen.clothing.PgMain_UserModelTest.photo;
import static net.fenvofen.clothing.PgUserModelAddTest.returnResult;
import static net.fenvofen.clothing.PgUserModelAddTest.toHeadStep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import net.fenvofen.clothing.User.PgUserModelAdd;
import net.fenvofen.clothing.User.PgUserModelCamera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

public class PgUserModelCameraTest extends AppTest {
    /**
     * Set by openCamera: the wizard that started the camera and the intent it used, which
     * returnResult needs in order to match the result to its request.
     */
    PgUserModelAdd add;
    Intent request;
    /**
     * Registered with the shadow sensor manager in openCamera so the screen finds them when it
     * starts listening.
     */
    Sensor accelerometer, magnetometer;

    //a landscape frame as the sensor gives it, the face (wide here) in the middle unless moved by dx
    static byte[] frame(float dx) {
        // With dx 0 the rectangle's horizontal centre is (128 + 512) / 2 = 320, the middle of the
        // 640-wide frame. With dx -1000 both edges fall below zero (-872 and -488), off the
        // picture, which the tests use as a photo without a face.
        return photo(640, 480, new float[]{128 + dx, 128, 512 + dx, 352});
    }

    //the wizard's camera step: a phone with a back camera 0 and a front camera 1 and its tilt sensors
    PgUserModelCamera openCamera() throws Exception {
        openApp();
        newUser();
        add = PgUserModelAddTest.wizard(main);
        toHeadStep(add, R.id.btnSexWoman);
        add.findViewById(R.id.btnHeadCamera).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.viewCameraAlert).getVisibility());
        add.findViewById(R.id.btnCameraAlert).performClick();
        request = next(add);
        assertEquals(PgUserModelCamera.class.getName(), request.getComponent().getClassName());

        // Registered before the screen is built; the first test shows the screen opens id 1, the
        // front camera, by default.
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(accelerometer);
        shadowOf(sm).addSensor(magnetometer);

        PgUserModelCamera cam = Robolectric.buildActivity(PgUserModelCamera.class, request).setup().get();
        SurfaceView surface = cam.findViewById(R.id.surfaceView);
        // surfaceCreated is called by hand on each callback the screen registered on the fake
        // holder, standing for the surface appearing.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(surface.getHolder());
        return cam;
    }

    //the phone's tilt: gravity along the screen's y (upright) or z (flat)
    void tilt(float gy, float gz) throws InterruptedException {
        // Waits 320 ms of real time, not looper time. It then sends a fixed magnetic reading
        // followed by gravity {0, gy, gz}: tilt(0, 9.8) stands for a refused pose and tilt(9.5,
        // 2.5) for an accepted one.
        Thread.sleep(320);
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[]{0, 5, -40}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, gy, gz}).build());
    }

    //the camera the screen has open
    static Camera camera(PgUserModelCamera cam) throws Exception {
        // Reads the screen's private camera field by reflection, so a test reaches the camera
        // actually held, including the new one opened after the surface returns. Renaming the
        // field makes getDeclaredField throw NoSuchFieldException.
        Field f = PgUserModelCamera.class.getDeclaredField("camera");
        f.setAccessible(true);
        return (Camera) f.get(cam);
    }

    //a preview frame as the camera hands it over (NV21: the Y plane, then V and U interleaved at half size)
    static byte[] nv21(byte[] jpeg) {
        // Decodes the JPEG, then writes one Y byte per pixel followed by a chroma plane a quarter
        // that size, with one V,U pair for each 2x2 block. A 640x480 frame gives 307200 Y bytes
        // and 153600 chroma bytes, 460800 in all.
        Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] yuv = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x], r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // Integer conversion in 8-bit fixed point, where the +128 rounds before the >>8. A
                // white pixel gives (220 * 255 + 128) >> 8 = 219, plus 16 = 235. Its chroma
                // weights cancel to 0, so V and U are both 128. Values above 127 are stored as
                // negative bytes, which stand for unsigned values.
                yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Only pixels with both coordinates even set chroma, so the top-left pixel of each
                // 2x2 block gives the block's colour. Row y/2 of the chroma plane starts at w*h +
                // (y/2)*w. Because x is even, V lands on an even offset and U on the byte after
                // it. Example: pixel (2,4) of a 640x480 frame writes bytes 307200 + 1280 + 2 =
                // 308482 and 308483.
                if (y % 2 == 0 && x % 2 == 0) {
                    int i = w * h + y / 2 * w + x;
                    yuv[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    yuv[i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        return yuv;
    }

    //the surface goes (the user leaves the app or turns the screen off) or comes back
    static void surface(PgUserModelCamera cam, boolean created) {
        // Calls surfaceCreated or surfaceDestroyed on every callback on the fake holder. The
        // release test shows that destroying releases the open camera and creating brings a camera
        // that previews again.
        SurfaceView surface = cam.findViewById(R.id.surfaceView);
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            if (created) cb.surfaceCreated(surface.getHolder());
            else cb.surfaceDestroyed(surface.getHolder());
    }

    static String remark(PgUserModelCamera cam) {
        return ((TextView) cam.findViewById(R.id.txtRemark)).getText().toString();
    }

    void shoot(PgUserModelCamera cam, byte[] picture) {
        // DeviceShadows.PhotoCamera.picture is set before the shutter click that takes the photo.
        // Afterwards viewBottom2 shows and imgCircle hides, which the retake test reverses.
        DeviceShadows.PhotoCamera.picture = picture;
        cam.findViewById(R.id.btnCamera).performClick();
        assertEquals(View.VISIBLE, cam.findViewById(R.id.viewBottom2).getVisibility());
        assertEquals(View.GONE, cam.findViewById(R.id.imgCircle).getVisibility());
    }

    @Test
    public void takesTheHeadPhotoWithTheFrontCamera() throws Exception {
        PgUserModelCamera cam = openCamera();
        // The screen opens camera 1, the front camera, first.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Lying flat disables the shutter with the hold-upright remark; held upright, the shutter
        // is enabled with the posing hints.
        tilt(0, 9.8f);
        assertEquals("竖直摆正手机才能拍照！", remark(cam));
        assertFalse(cam.findViewById(R.id.btnCamera).isEnabled());
        tilt(9.5f, 2.5f);
        assertEquals("保持眼睛对正、撸起刘海、光线均匀", remark(cam));
        assertTrue(cam.findViewById(R.id.btnCamera).isEnabled());

        shoot(cam, frame(0));
        cam.findViewById(R.id.btnPhotoFinish).performClick();
        assertTrue(cam.isFinishing());
        // Code 2 marks a front-camera photo; the back camera gives 3 in the switch test, and the
        // wizard saves the code as the model's Source.
        assertEquals(2, shadowOf(cam).getResultCode());
        // More than 100 bytes shows an encoded photo was written to temp.jpg, not an empty file.
        assertTrue(new File(Singleton.CachePath + "temp.jpg").length() > 100);
        returnResult(cam, add, request);
        waitFor(() -> "创建个人形象成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, server.models.get(next(add).getIntExtra("ModelID", 0)).getInt("Source"));
    }

    @Test
    public void checksTheFaceOnThePreview() throws Exception {
        PgUserModelCamera cam = openCamera();
        tilt(9.5f, 2.5f);
        assertTrue(cam.findViewById(R.id.btnCamera).isEnabled());
        // A frame with the face moved off the picture disables the shutter, and a centred frame
        // enables it again. The remark changes after the callback, so the test waits for it
        // instead of asserting at once.
        shadowOf(camera(cam)).invokePreviewCallback(nv21(frame(-1000)));
        waitFor(() -> "未找到人脸，可能光照不均匀！".equals(remark(cam)));
        assertFalse(cam.findViewById(R.id.btnCamera).isEnabled());
        shadowOf(camera(cam)).invokePreviewCallback(nv21(frame(0)));
        waitFor(() -> "姿态良好，请点击拍照！".equals(remark(cam)));
        assertTrue(cam.findViewById(R.id.btnCamera).isEnabled());
    }

    @Test
    public void releasesTheCameraWhenLeftAfterAPhoto() throws Exception {
        PgUserModelCamera cam = openCamera();
        tilt(9.5f, 2.5f);
        shoot(cam, frame(0));
        // first keeps the camera from before the surface goes, because camera(cam) reads the field
        // anew after the surface comes back.
        Camera first = camera(cam);
        surface(cam, false);
        assertTrue(shadowOf(first).isReleased());
        //back again: the camera is open and previewing, and the photo taken is still the one kept
        surface(cam, true);
        assertTrue(shadowOf(camera(cam)).isPreviewing());
        cam.findViewById(R.id.btnPhotoFinish).performClick();
        // The finish still returns code 2, the front camera's code.
        assertEquals(2, shadowOf(cam).getResultCode());
    }

    @Test
    public void switchesToTheBackCameraAndRetakes() throws Exception {
        PgUserModelCamera cam = openCamera();
        tilt(9.5f, 2.5f);
        // The change button reopens with camera 0, the back camera.
        cam.findViewById(R.id.btnCameraChange).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        shoot(cam, frame(0));
        // Retake reverses what shoot checks, so the shutter can be pressed again for the second
        // shot.
        cam.findViewById(R.id.btnPhotoRetake).performClick();
        assertEquals(View.GONE, cam.findViewById(R.id.viewBottom2).getVisibility());
        assertEquals(View.VISIBLE, cam.findViewById(R.id.imgCircle).getVisibility());

        shoot(cam, frame(0));
        cam.findViewById(R.id.btnPhotoFinish).performClick();
        // A back-camera photo ends with code 3, stored as Source 3.
        assertEquals(3, shadowOf(cam).getResultCode());
        returnResult(cam, add, request);
        waitFor(() -> "创建个人形象成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, server.models.get(next(add).getIntExtra("ModelID", 0)).getInt("Source"));
    }

    @Test
    public void rejectsAPhotoWithoutAFaceOrWithTheFaceNearAnEdge() throws Exception {
        PgUserModelCamera cam = openCamera();
        tilt(9.5f, 2.5f);
        // The face-less photo is refused at finish, not at the shutter. The alert's negative
        // button returns to shooting, and the screen stays open.
        shoot(cam, frame(-1000));
        cam.findViewById(R.id.btnPhotoFinish).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("图中未找到人脸，可能是光照不均匀，请重新拍照！", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(View.GONE, cam.findViewById(R.id.viewBottom2).getVisibility());
        assertFalse(cam.isFinishing());

        //the face 40px of the final 375 from the left edge: the frame is turned, so it moves along y there
        shoot(cam, photo(640, 480, new float[]{128, 60, 512, 284}));
        cam.findViewById(R.id.btnPhotoFinish).performClick();
        // This refusal also keeps the screen open for another shot.
        assertEquals("脸部离左右边框太近，请对准提示框重新拍照！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(cam.isFinishing());
    }

    @Test
    public void cancellingComesBackAsCancelled() throws Exception {
        PgUserModelCamera cam = openCamera();
        // Cancel finishes the screen, and the wizard turns its result into the cancelled toast.
        cam.findViewById(R.id.btnCameraCancel).performClick();
        assertTrue(cam.isFinishing());
        returnResult(cam, add, request);
        assertEquals("您取消了拍照！", ShadowToast.getTextOfLatestToast());

        // Resetting the toasts makes the second assertion depend on the back-key path's own toast,
        // not on the first one.
        ShadowToast.reset();
        add.findViewById(R.id.btnHeadCamera).performClick();
        add.findViewById(R.id.btnCameraAlert).performClick();
        Intent second = next(add);
        PgUserModelCamera again = Robolectric.buildActivity(PgUserModelCamera.class, second).setup().get();
        // The back key ends the same way as the cancel button.
        again.onBackPressed();
        assertTrue(again.isFinishing());
        returnResult(again, add, second);
        assertEquals("您取消了拍照！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsPhotoAndServerErrors() throws Exception {
        PgUserModelCamera cam = openCamera();
        tilt(9.5f, 2.5f);
        //the photo cannot be stored
        File temp = new File(Singleton.CachePath + "temp.jpg");
        temp.mkdir();
        new File(temp, "x").createNewFile();
        shoot(cam, frame(0));
        cam.findViewById(R.id.btnPhotoFinish).performClick();
        assertEquals(-2, shadowOf(cam).getResultCode());
        returnResult(cam, add, request);
        assertEquals("拍照出现错误，请重试！", ShadowToast.getTextOfLatestToast());
        new File(temp, "x").delete();
        temp.delete();

        //the account was logged in elsewhere meanwhile
        synchronized (server) {
            server.users.get(UserInfo.UserID).put("Token", "another");
        }
        add.findViewById(R.id.btnHeadCamera).performClick();
        add.findViewById(R.id.btnCameraAlert).performClick();
        Intent second = next(add);
        cam = Robolectric.buildActivity(PgUserModelCamera.class, second).setup().get();
        // This second camera screen needs its surface callbacks run by hand, as openCamera does;
        // no tilt reading is sent here.
        SurfaceView surface = cam.findViewById(R.id.surfaceView);
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(surface.getHolder());
        shoot(cam, frame(0));
        cam.findViewById(R.id.btnPhotoFinish).performClick();
        returnResult(cam, add, second);
        // The error dialog comes from the wizard's upload after the returned result, so the test
        // waits for its title; the wizard does not finish.
        waitFor(() -> "错误：".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("请先登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(add.isFinishing());
    }
}
