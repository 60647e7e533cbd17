/*
 * Tests the full-screen outfit preview, started with the intent the fitting room sends after 预览
 * with garment 1001 worn. The picture is a 1520x1600 cached file, and the intent's person box
 * (600,400, 320x800) decides the upright fit. The tests check the landscape fit after a
 * configuration change and going back when the box or file is missing. They also check toolbar
 * tap, pan and pinch zoom, saving to the camera album with and without storage permissions, and
 * the share dialog. `controller` keeps the last built activity so a test can push a configuration
 * change through it.
 */
package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.fenvofen.clothing.Fitting.PgFittingPreview;
import net.fenvofen.clothing.Fitting.PgFittingRoom;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

public class PgFittingPreviewTest extends FittingTest {

    /**
     * Set by `open()`. `configurationChange()` on it re-lays the same activity after the
     * qualifiers change.
     */
    private ActivityController<PgFittingPreview> controller;

    //预览 of the room with a garment on (scene 1: the person at 600,400 sized 320x800 in a 1520x1600 picture)
    private Intent previewIntent() {
        // Taps 预览 in a room wearing 1001 and captures the started intent. This also leaves
        // `fitting_preview.jpg` in the cache.
        PgFittingRoom room = openRoom();
        wear(room, 1001);
        tap(room.findViewById(R.id.btnPreview));
        return shadowOf(room).getNextStartedActivity();
    }

    private PgFittingPreview open(Intent intent) {
        // `setup()` runs the activity through create, start and resume, so the picture is laid out
        // when this returns.
        controller = Robolectric.buildActivity(PgFittingPreview.class, intent).setup();
        return controller.get();
    }

    private static RelativeLayout.LayoutParams picture(PgFittingPreview preview) {
        return (RelativeLayout.LayoutParams) preview.findViewById(R.id.ivPreview).getLayoutParams();
    }

    /**
     * Builds one MotionEvent from coordinate pairs, with pointer i at xy[2i], xy[2i+1]; e.g. four
     * floats give a two-finger event. Pointer IDs equal their indexes, so successive events keep
     * tracking the same fingers.
     */
    private static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times, meta and button state, device, edge flags, source and flags are
        // all 0, and both precisions are 1.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    //V1: upright the person fills the screen height less 100dp, centred; turned, the picture fits the width, no toolbar
    @Test
    public void showsThePictureUprightAndTurned() {
        PgFittingPreview preview = open(previewIntent());
        ImageView iv = preview.findViewById(R.id.ivPreview);
        assertEquals(1520, bitmap(preview, R.id.ivPreview).getWidth());
        // The scale per picture pixel makes the 800-pixel person fill the screen height less
        // 100dp. E.g. if that height is 1600 px, per is 1600/800 = 2 and the picture is 3200 tall.
        float per = (Singleton.ScreenHeight - Singleton.dpTopx(100)) / 800f;
        RelativeLayout.LayoutParams p = picture(preview);
        assertEquals((int) (1600 * per), p.height);
        // The person's centre is 600+320/2 = 760 and 400+800/2 = 800 picture pixels. It lands on
        // the screen centre, within one pixel for rounding.
        assertEquals(Singleton.ScreenWidth / 2, p.leftMargin + (int) (760 * per), 1);
        assertEquals(Singleton.ScreenHeight / 2, p.topMargin + (int) (800 * per), 1);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.viewTop).getVisibility());

        // After turning, the assertion checks the activity instance is kept, not recreated.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(preview, controller.get());
        p = picture(preview);
        // Here ScreenHeight is the turned screen's long side. The picture fills it, the height
        // keeps the 1600:1520 ratio, and the picture is centred in ScreenWidth.
        assertEquals(Singleton.ScreenHeight, p.width);
        assertEquals(Singleton.ScreenHeight * 1600 / 1520, p.height);
        assertEquals((Singleton.ScreenWidth - p.height) / 2, p.topMargin);
        assertEquals(View.GONE, preview.findViewById(R.id.viewTop).getVisibility());
        // After layout, the view's measured width matches the new params.
        idle();
        assertEquals(Singleton.ScreenHeight, iv.getWidth());
    }

    //V1: without the person's place or the picture it goes back to the room, upright or turned
    @Test
    public void goesBackWithoutThePlaceOrThePicture() {
        Intent intent = previewIntent();
        // PersonX 0 is refused as a parameter error: the page finishes and starts the fitting
        // room.
        PgFittingPreview preview = open(new Intent(intent).putExtra("PersonX", 0));
        assertEquals("参数错误，请重试！", toast());
        assertTrue(preview.isFinishing());
        assertEquals(PgFittingRoom.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());

        // With the cached picture deleted, both the upright and the landscape opens report the
        // image error and finish.
        new File(Singleton.CachePath + "fitting_preview.jpg").delete();
        preview = open(intent);
        assertEquals("获取图片出错，请重试！", toast());
        assertTrue(preview.isFinishing());
        RuntimeEnvironment.setQualifiers("+land");
        preview = open(intent);
        assertEquals("获取图片出错，请重试！", toast());
        assertTrue(preview.isFinishing());
    }

    //V2: a tap toggles the toolbar, a drag pans within the edges, a pinch zooms up to twice the picture
    @Test
    public void pansAndZoomsThePicture() {
        PgFittingPreview preview = open(previewIntent());
        ImageView iv = preview.findViewById(R.id.ivPreview);
        View top = preview.findViewById(R.id.viewTop);
        // A down and up at one spot is a tap, which hides the toolbar that starts visible.
        touch(iv, MotionEvent.ACTION_DOWN, 100, 100);
        touch(iv, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(View.GONE, top.getVisibility());

        RelativeLayout.LayoutParams p = picture(preview);
        int left = p.leftMargin, topMargin = p.topMargin;
        // A drag of +30,-10 moves the margins by the same amounts and leaves the toolbar hidden.
        touch(iv, MotionEvent.ACTION_DOWN, 100, 100);
        touch(iv, MotionEvent.ACTION_MOVE, 130, 90);
        touch(iv, MotionEvent.ACTION_UP, 130, 90);
        assertEquals(left + 30, picture(preview).leftMargin);
        assertEquals(topMargin - 10, picture(preview).topMargin);
        assertEquals(View.GONE, top.getVisibility());
        // A far drag toward the bottom right is clamped, so the left and top margins stop at 0.
        touch(iv, MotionEvent.ACTION_DOWN, 0, 0);
        touch(iv, MotionEvent.ACTION_MOVE, 1000, 1000);
        assertEquals(0, picture(preview).leftMargin);
        assertEquals(0, picture(preview).topMargin);

        int width = picture(preview).width;
        touch(iv, MotionEvent.ACTION_DOWN, 100, 200);
        // The second finger goes down at pointer index 1. Spreading the fingers from 100 to 200
        // apart doubles the width, within 2 pixels.
        touch(iv, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
        touch(iv, MotionEvent.ACTION_MOVE, 50, 200, 250, 200);
        assertEquals(width * 2, picture(preview).width, 2);
        // Spreading to 1000 apart would be ten times the start, but the width stays at most twice
        // the picture's 1520 pixels.
        touch(iv, MotionEvent.ACTION_MOVE, 0, 200, 500, 200);
        touch(iv, MotionEvent.ACTION_MOVE, 0, 200, 1000, 200);
        touch(iv, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200, 1000, 200);
        touch(iv, MotionEvent.ACTION_UP, 0, 200);
        // A new one-finger drag after both fingers lift must still work. `idle()` lets layout
        // settle before the real width is read.
        touch(iv, MotionEvent.ACTION_DOWN, 100, 100);
        touch(iv, MotionEvent.ACTION_MOVE, 90, 100);
        idle();
        assertTrue(iv.getWidth() + " wide", iv.getWidth() <= 2 * 1520);
        assertTrue(iv.getWidth() > width * 2);
    }

    /**
     * Both permissions the save requests, as compared against the request below.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    //V3: 保存 reopens the room and puts the picture in the album, if the phone has one
    @Test
    public void savesThePictureToTheAlbum() {
        Intent intent = previewIntent();
        PgFittingPreview preview = open(intent);
        // Permissions are granted, but DCIM/Camera does not exist yet, so the save fails with the
        // album message and the page stays open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        File album = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        tap(preview.findViewById(R.id.btnDown));
        assertEquals("保存失败，可能没有相册访问权限！", toast());
        assertFalse(preview.isFinishing());

        // Once the album exists, saving writes one full-size 1520-wide picture, starts the fitting
        // room and finishes.
        assertTrue(album.mkdirs());
        tap(preview.findViewById(R.id.btnDown));
        assertEquals(PgFittingRoom.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        assertEquals("已保存到相册！", toast());
        assertTrue(preview.isFinishing());
        File[] saved = album.listFiles();
        assertEquals(1, saved.length);
        assertEquals(1520, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
    }

    //V3: without the album permission 保存 asks for it and saves once the answer is in
    @Test
    public void savesOnThePermissionAnswer() {
        PgFittingPreview preview = open(previewIntent());
        File album = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        assertTrue(album.mkdirs());
        // Without the permissions, 保存 only requests both of them and writes nothing yet.
        tap(preview.findViewById(R.id.btnDown));
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(preview).getLastRequestedPermission().requestedPermissions));
        assertFalse(preview.isFinishing());
        assertEquals(0, album.listFiles().length);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The answer is delivered by hand. Granting both saves once and starts the room once, as
        // the null from `next()` shows.
        preview.onRequestPermissionsResult(123, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("已保存到相册！", toast());
        assertTrue(preview.isFinishing());
        assertEquals(1, album.listFiles().length);
        next(preview, PgFittingRoom.class);
        assertNull("the fitting room opened twice", next(preview));
    }

    //V4: 分享 offers the platforms, upright and turned
    @Test
    public void sharesThePicture() {
        Intent intent = previewIntent();
        PgFittingPreview preview = open(intent);
        tap(preview.findViewById(R.id.btnShare));
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("分享：虚拟试衣间搭配效果图", shadowOf(share).getTitle().toString());
        // The share dialog lists six platforms.
        assertEquals(6, share.getListView().getAdapter().getCount());

        // Reopened in landscape, 分享 builds a new dialog instead of reusing the upright one.
        RuntimeEnvironment.setQualifiers("+land");
        preview = open(intent);
        tap(preview.findViewById(R.id.btnShare));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != share);
    }
}
