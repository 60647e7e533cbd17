/*
 * Tests the photo crop screen. cropFromAlbum reaches it the way the model wizard does after an
 * album pick; drag and pinch feed it synthetic one- and two-finger touch events; remark and image
 * read back its hint text and image layout. After each move or zoom the screen re-checks the face
 * against the crop frame, setting the hint and enabling or disabling Finish. The tests also cover
 * the file Finish writes, a cancel that leaves the wizard untouched, and changing the photo from
 * the album or, with explicit extras, from the camera.
 */
package net.fenvofen.clothing;

import static net.fenvofen.clothing.PgMain_UserModelTest.photo;
import static net.fenvofen.clothing.PgUserModelAddTest.face;
import static net.fenvofen.clothing.PgUserModelAddTest.picture;
import static net.fenvofen.clothing.PgUserModelAddTest.returnResult;
import static net.fenvofen.clothing.PgUserModelAddTest.toHeadStep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fenvofen.clothing.User.PgUserCameraCrop;
import net.fenvofen.clothing.User.PgUserModelAdd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class PgUserCameraCropTest extends AppTest {
    PgUserModelAdd add;
    Intent request;

    //the crop screen as the wizard opens it for a photo picked from the album
    PgUserCameraCrop cropFromAlbum(byte[] jpeg) throws Exception {
        openApp();
        newUser();
        add = PgUserModelAddTest.wizard(main);
        toHeadStep(add, R.id.btnSexMan);
        add.findViewById(R.id.btnHeadPhoto).performClick();
        add.findViewById(R.id.btnCameraAlert).performClick();
        shadowOf(add).receiveResult(next(add), Activity.RESULT_OK, new Intent().setData(picture("album.jpg", jpeg)));
        request = next(add);
        return Robolectric.buildActivity(PgUserCameraCrop.class, request).setup().get();
    }

    static String remark(Activity crop) {
        return ((TextView) crop.findViewById(R.id.txtRemark)).getText().toString();
    }

    static LinearLayout.LayoutParams image(Activity crop) {
        return (LinearLayout.LayoutParams) crop.findViewById(R.id.ivImage).getLayoutParams();
    }

    //one finger: down, moves by (dx, dy), up
    static void drag(Activity crop, int dx, int dy) {
        // All three events share one timestamp and there is a single MOVE, so the whole offset
        // lands in one step. drag with 0, 0 is a plain tap that still sets off a check.
        View v = crop.findViewById(R.id.relativeImage);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    /**
     * Pointer ids 0 and 1 sit on y = 200, spaced spread apart around x = 160; spread 100 gives x =
     * 110 and 210, where pinch's first finger goes down. The obtain arguments after the
     * coordinates are metaState, buttonState, x and y precision, deviceId, edgeFlags, source and
     * flags.
     */
    static MotionEvent two(int action, float spread) {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pp[1].id = 1;
        pc[0].x = 160 - spread / 2;
        pc[1].x = 160 + spread / 2;
        pc[0].y = pc[1].y = 200;
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    //two fingers spread from 100px apart to spread px apart
    static void pinch(Activity crop, float spread) {
        // The second pointer's index is shifted into the action for its down and up events. The
        // spread goes from 100 to the given value, so 160 asks for 1.6 times the size, and 62.5
        // asks for 0.625, which undoes 1.6 when the zooms multiply.
        View v = crop.findViewById(R.id.relativeImage);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 110, 200, 0));
        v.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        v.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, spread));
        v.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), spread));
    }

    @Test
    public void placesTheFaceAndChecksEveryMoveAndZoom() throws Exception {
        PgUserCameraCrop crop = cropFromAlbum(face());
        assertEquals("重选照片", ((TextView) crop.findViewById(R.id.btnChange)).getText().toString());
        waitFor(() -> crop.findViewById(R.id.btnFinish).isEnabled());
        assertEquals("", remark(crop));
        // Baseline layout after the face has been placed, used to measure the later moves.
        int left = image(crop).leftMargin, width = image(crop).width;

        // Moving 60 px right leaves part of the crop frame empty, so the fill hint shows and
        // Finish is disabled; moving back restores both.
        drag(crop, 60, 0);
        assertEquals(left + 60, image(crop).leftMargin);
        assertEquals("请将图片充满裁剪框！", remark(crop));
        assertFalse(crop.findViewById(R.id.btnFinish).isEnabled());
        drag(crop, -60, 0);
        assertEquals("", remark(crop));
        assertTrue(crop.findViewById(R.id.btnFinish).isEnabled());

        pinch(crop, 160);
        // Zooming in by 1.6 makes the image more than 1.5 times its width, and the face-too-big
        // hint disables Finish.
        assertTrue(image(crop).width > width * 3 / 2);
        assertEquals("脸部太大，请缩小一点！", remark(crop));
        assertFalse(crop.findViewById(R.id.btnFinish).isEnabled());
        pinch(crop, 62.5f);
        assertTrue(crop.findViewById(R.id.btnFinish).isEnabled());

        crop.findViewById(R.id.btnFinish).performClick();
        // The crop returns result code 1, not RESULT_OK (-1).
        assertEquals(1, shadowOf(crop).getResultCode());
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // Decoding bounds only reads the size of the written temp.jpg without loading its pixels:
        // 375 by 500.
        BitmapFactory.decodeFile(Singleton.CachePath + "temp.jpg", o);
        assertEquals(375, o.outWidth);
        assertEquals(500, o.outHeight);
    }

    @Test
    public void findsNoFaceInAPlainPhoto() throws Exception {
        PgUserCameraCrop crop = cropFromAlbum(photo(375, 500, null));
        // Before any touch a plain photo shows the move-head hint. A tap then runs the check,
        // which reports that no face was found.
        waitFor(() -> "请移动头像到裁剪框内！".equals(remark(crop)));
        drag(crop, 0, 0);
        assertEquals("图中未找到人脸！", remark(crop));
        assertFalse(crop.findViewById(R.id.btnFinish).isEnabled());
    }

    @Test
    public void cancelLeavesTheWizardAsItWas() throws Exception {
        PgUserCameraCrop crop = cropFromAlbum(face());
        int models = server.models.size();
        // Toasts are reset first, so any toast seen afterwards must come from the cancel.
        ShadowToast.reset();
        crop.findViewById(R.id.btnCancel).performClick();
        assertTrue(crop.isFinishing());
        assertNull(shadowOf(crop).getResultIntent());
        // Hands the cancelled crop's result back to the wizard. The sleep and idle give delayed
        // work a chance to run before checking that no toast, page or model appeared.
        returnResult(crop, add, request);
        Thread.sleep(300);
        idle();
        assertNull(ShadowToast.getLatestToast());
        assertNull(next(add));
        assertFalse(add.isFinishing());
        assertEquals(models, server.models.size());
    }

    @Test
    public void takesAnotherPhoto() throws Exception {
        PgUserCameraCrop crop = cropFromAlbum(photo(375, 500, null));
        crop.findViewById(R.id.btnChange).performClick();
        Intent pick = next(crop);
        // For an album source the change button opens the picker with ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture("again.jpg", face())));
        waitFor(() -> crop.findViewById(R.id.btnFinish).isEnabled());
        //then a plain one: the first photo's crop is not kept
        crop.findViewById(R.id.btnChange).performClick();
        shadowOf(crop).receiveResult(next(crop), Activity.RESULT_OK, new Intent().setData(picture("plain.jpg", photo(375, 500, null))));
        waitFor(() -> "请移动头像到裁剪框内！".equals(remark(crop)));
        assertFalse(crop.findViewById(R.id.btnFinish).isEnabled());
        //a face again, then a picture that cannot be read: nor is the face's crop kept
        crop.findViewById(R.id.btnChange).performClick();
        shadowOf(crop).receiveResult(next(crop), Activity.RESULT_OK, new Intent().setData(picture("third.jpg", face())));
        waitFor(() -> crop.findViewById(R.id.btnFinish).isEnabled());
        crop.findViewById(R.id.btnChange).performClick();
        // The file at this uri is never written, so loading fails with a toast and Finish stays
        // disabled.
        shadowOf(crop).receiveResult(next(crop), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(Singleton.CachePath, "gone.jpg"))));
        assertEquals("加载图片失败，请重试！", ShadowToast.getTextOfLatestToast());
        assertFalse(crop.findViewById(R.id.btnFinish).isEnabled());

        //from the camera (as the Me tab's head photo opens it): the system camera's picture, a face, then a plain one
        Intent fromCamera = new Intent(main, PgUserCameraCrop.class).putExtra("photoSource", 2).putExtra("isEnableFaceDetector", false)
                .putExtra("sizeSelect-x", 256).putExtra("sizeSelect-y", 256).putExtra("input", picture("cam.jpg", face()))
                .putExtra("output", Uri.fromFile(new File(Singleton.CachePath + "temp.jpg")));
        PgUserCameraCrop cam = Robolectric.buildActivity(PgUserCameraCrop.class, fromCamera).setup().get();
        assertEquals("重新拍照", ((TextView) cam.findViewById(R.id.btnChange)).getText().toString());
        waitFor(() -> cam.findViewById(R.id.btnFinish).isEnabled());
        cam.findViewById(R.id.btnChange).performClick();
        Intent capture = next(cam);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(cam).receiveResult(capture, Activity.RESULT_CANCELED, null);
        // A cancelled capture only shows a toast.
        assertEquals("您取消了拍照！", ShadowToast.getTextOfLatestToast());

        cam.findViewById(R.id.btnChange).performClick();
        capture = next(cam);
        // Writes the picture the camera would have saved at .tempImport.jpg before returning
        // RESULT_OK with no data, so the screen loads it from that file.
        try (FileOutputStream out = new FileOutputStream(Singleton.CachePath + ".tempImport.jpg")) {
            out.write(photo(600, 800, null));
        }
        shadowOf(cam).receiveResult(capture, Activity.RESULT_OK, null);
        // The image is scaled to the screen width, keeping aspect: a 600 by 800 photo on a 480 px
        // wide screen gets height 480 * 800 / 600 = 640.
        assertEquals(Singleton.ScreenWidth * 800 / 600, image(cam).height);
        waitFor(() -> "请移动头像到裁剪框内！".equals(remark(cam)));
        assertFalse(cam.findViewById(R.id.btnFinish).isEnabled());
        drag(cam, 0, 0);
        // With face detection off, a tap gives the general move-the-area hint instead of a face
        // check.
        assertEquals("请移动要保留的区域到选择框内！", remark(cam));
        cam.findViewById(R.id.btnFinish).performClick();
        assertEquals(1, shadowOf(cam).getResultCode());
        // The centre of the 256 by 256 output is plain background, whose green of 230 is allowed 8
        // either way for JPEG loss.
        assertEquals(230, Color.green(BitmapFactory.decodeFile(Singleton.CachePath + "temp.jpg").getPixel(128, 128)), 8);
    }
}
