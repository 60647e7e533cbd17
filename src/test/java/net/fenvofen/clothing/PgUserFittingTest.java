/*
 * Drives the 我的搭配 screen, PgUserFitting, against the test server. Each test makes a new user,
 * uploads saved outfits with the same call the fitting room makes, opens the screen from the Me
 * tab, then works its tile grid, large-picture pager, choosing mode, delete, try-on, share and
 * save to album. openOutfits must run first in every test, because it sets uid, which saved() and
 * the large-picture wait filter on. tiles() reads the grid in display order, and the tests match
 * it against the server's fitSaves records for that user.
 */
package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import net.fenvofen.clothing.Controls.ADViewPager;
import net.fenvofen.clothing.Fitting.PgFittingRoom;
import net.fenvofen.clothing.User.PgUserFitting;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PgUserFittingTest extends FittingTest {

    /**
     * Set by openOutfits; saved() and the wait for the cached large picture filter the server
     * records by it.
     */
    private int uid;

    //a new user with n outfits saved as the room saves them (top and trousers on model 13 in scene 2), then 我的搭配
    private PgUserFitting openOutfits(int n) throws Exception {
        openApp();
        uid = newUser().getInt("UserID");
        // One flat-coloured 300x750 picture, JPEG-encoded once and reused as the body of every
        // save; savesAnOutfitToThePhone later checks this 300 width in the album file.
        Bitmap picture = Bitmap.createBitmap(300, 750, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(120, 160, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 70, out);
        for (int i = 0; i < n; i++)
            assertEquals("T", Singleton.postDataToNet("API_User.ashx", "FitSave=yes&ClothesIDs=1012,1001&ModelID=13&ClothesSceneID=2", out.toByteArray()));
        main.findViewById(R.id.btnUser).performClick();
        idle();
        main.findViewById(R.id.btnMyFitting).performClick();
        final PgUserFitting outfits = started(main, PgUserFitting.class);
        // The first page holds at most 20 tiles, so this waits for min(n, 20): n = 21 waits for 20
        // tiles and n = 3 waits for 3.
        waitFor(() -> tiles(outfits).size() == Math.min(n, 20));
        return outfits;
    }

    //the tiles' selection marks, in order
    private static List<ImageView> tiles(PgUserFitting outfits) {
        List<ImageView> list = new ArrayList<>();
        LinearLayout rows = outfits.findViewById(R.id.linearFitting);
        // Children of the list that are not LinearLayout rows are skipped; each tile is a
        // ViewGroup whose child at index 1 is the mark, and walking row by row keeps outfit order.
        for (int r = 0; r < rows.getChildCount(); r++)
            if (rows.getChildAt(r) instanceof LinearLayout)
                for (int t = 0; t < ((LinearLayout) rows.getChildAt(r)).getChildCount(); t++)
                    list.add((ImageView) ((ViewGroup) ((LinearLayout) rows.getChildAt(r)).getChildAt(t)).getChildAt(1));
        return list;
    }

    private static List<Integer> saved(int uid) throws Exception {
        List<Integer> ids = new ArrayList<>();
        // Keeps the server's list order, which deletesTheChosenOutfits relies on when it compares
        // sublists.
        for (JSONObject f : server.fitSaves) if (f.getInt("UserID") == uid) ids.add(f.getInt("UserClothesFitSaveID"));
        return ids;
    }

    //the page of the large pictures showing outfit i
    private static ImageView page(ViewGroup pager, int i) {
        // Matches on the page's tag, not on its child position; the AssertionError makes the test
        // fail with the missing index.
        for (int c = 0; c < pager.getChildCount(); c++) if ((int) pager.getChildAt(c).getTag() == i) return (ImageView) pager.getChildAt(c);
        throw new AssertionError("no page " + i);
    }

    private static Bitmap bitmap(ImageView v) {
        // Gives null when no drawable is set or it is not a BitmapDrawable, so waits can poll
        // until a picture has arrived.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /**
     * Scrolls, then sends a single ACTION_UP at (10, 10) with no matching DOWN; a y of 100000 is
     * past any content height, and ScrollView clamps it to the bottom, while 0 is the top.
     */
    private static void release(ScrollView scroll, int y) {
        scroll.scrollTo(0, y);
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    //T1: my outfits two by two, 20 a page, more when released at the bottom, reloaded when released at the top
    @Test
    public void browsesMySavedOutfits() throws Exception {
        final PgUserFitting outfits = openOutfits(21);
        // 21 outfits are saved, but the title counts the 20 loaded; 20 tiles two to a row make 10
        // rows.
        assertEquals("共20个", text(outfits, R.id.lblTitle2));
        assertEquals(10, ((LinearLayout) outfits.findViewById(R.id.linearFitting)).getChildCount());
        ScrollView scroll = outfits.findViewById(R.id.scrollDefault);
        idle();
        release(scroll, 100000);
        waitFor(() -> tiles(outfits).size() == 21);
        assertEquals("共21个", text(outfits, R.id.lblTitle2));
        release(scroll, 100000);
        // The second bottom release finds no third page, so it shows a toast instead of adding
        // tiles.
        assertEquals("没有更多了！", toast());
        release(scroll, 0);
        // A release at the top reloads from the first page, so the list drops back to 20 tiles.
        waitFor(() -> tiles(outfits).size() == 20);
    }

    //T1: lifted twice at the bottom before the next page has come, the list gets that page once
    @Test
    public void liftsTwiceBeforeTheNextPage() throws Exception {
        final PgUserFitting outfits = openOutfits(21);
        ScrollView scroll = outfits.findViewById(R.id.scrollDefault);
        idle();
        // Hold is set to the page request's name before both releases, so the two lifts happen
        // before quiet() is called.
        server.hold = "MyFitSave";
        release(scroll, 100000);
        release(scroll, 100000);
        quiet();
        waitFor(() -> tiles(outfits).size() >= 21);
        idle();
        // The wait above accepts 21 or more, so a page added twice would show here as 22; the last
        // tile's tag 20 is the zero-based index of the 21st outfit.
        assertEquals(21, tiles(outfits).size());
        assertEquals("共21个", text(outfits, R.id.lblTitle2));
        assertEquals(20, (int) tiles(outfits).get(20).getTag());
        //a reload while the next page is on its way drops that page
        release(scroll, 0);
        quiet();
        idle();
        // Second round: a bottom release is followed by a top release before quiet(), so the page
        // that was asked for first must be dropped and the count must stay at 20.
        server.hold = "MyFitSave";
        release(scroll, 100000);
        release(scroll, 0);
        quiet();
        idle();
        assertEquals(20, tiles(outfits).size());
    }

    //T2: a tile opens the large pictures at its own, counted i/N; a tap on the picture closes them
    @Test
    public void viewsAnOutfitLarge() throws Exception {
        final PgUserFitting outfits = openOutfits(3);
        View pager = outfits.findViewById(R.id.viewPreview);
        ADViewPager svPreview = outfits.findViewById(R.id.svPreview);
        tap(tiles(outfits).get(0));
        assertEquals(View.VISIBLE, pager.getVisibility());
        // The counter is 1-based over the total: tile 0 of 3 reads "1/3".
        assertEquals("1/3", text(outfits, R.id.lblPreviewNumber));
        //its large picture is fetched (the small one, fetched at the same time for the page, may land after it)
        waitFor(() -> server.fitSaves.stream().filter(f -> f.optInt("UserID") == uid).anyMatch(f -> new File(Singleton.CachePath
                + "userclothesfitsave_" + f.optString("ImagePathBig").replace("/", "_")).isFile()));
        tap(page(svPreview, 0));
        assertEquals(View.GONE, pager.getVisibility());

        tap(tiles(outfits).get(2));
        assertEquals("3/3", text(outfits, R.id.lblPreviewNumber));
        // Tile 2 opens pager item 2 and reads "3/3".
        assertEquals(2, svPreview.getCurrentItem());
        // Back closes an open preview instead of finishing the screen.
        outfits.onBackPressed();
        assertEquals(View.GONE, pager.getVisibility());
        assertFalse(outfits.isFinishing());
    }

    //T3: 选择 toggles choosing: tiles are picked one by one or all, share and try-on only for one
    @Test
    public void choosesOutfits() throws Exception {
        PgUserFitting outfits = openOutfits(3);
        tap(outfits.findViewById(R.id.btnSelect));
        assertEquals("取消", text(outfits, R.id.btnSelect));
        assertEquals(View.VISIBLE, outfits.findViewById(R.id.btnSelectAll).getVisibility());
        assertEquals(1f, outfits.findViewById(R.id.viewBottom).getAlpha(), 0);
        tap(tiles(outfits).get(0));
        assertEquals("已选择1个", text(outfits, R.id.lblTitle2));
        // In choosing mode a tile tap toggles its mark and no longer opens the preview.
        assertEquals(View.GONE, outfits.findViewById(R.id.viewPreview).getVisibility());
        assertEquals(View.VISIBLE, outfits.findViewById(R.id.btnFit1).getVisibility());
        assertEquals(View.VISIBLE, outfits.findViewById(R.id.btnShare1).getVisibility());
        tap(tiles(outfits).get(2));
        assertEquals("已选择2个", text(outfits, R.id.lblTitle2));
        // Try-on and share are shown only while exactly one outfit is chosen.
        assertEquals(View.GONE, outfits.findViewById(R.id.btnFit1).getVisibility());
        tap(outfits.findViewById(R.id.btnSelectAll));
        assertEquals("已选择3个", text(outfits, R.id.lblTitle2));
        for (ImageView tile : tiles(outfits)) assertTrue(tile.isSelected());

        // Cancelling clears every mark and puts the title back to the total count.
        tap(outfits.findViewById(R.id.btnSelect));
        assertEquals("选择", text(outfits, R.id.btnSelect));
        assertEquals("共3个", text(outfits, R.id.lblTitle2));
        for (ImageView tile : tiles(outfits)) assertFalse(tile.isSelected());
    }

    //T4: 删除 asks, then deletes the chosen outfits; nothing chosen, nothing to delete
    @Test
    public void deletesTheChosenOutfits() throws Exception {
        final PgUserFitting outfits = openOutfits(3);
        List<Integer> before = saved(uid);
        tap(outfits.findViewById(R.id.btnSelect));
        // With nothing chosen, delete shows a toast and no confirmation sheet.
        tap(outfits.findViewById(R.id.btnDelete));
        assertEquals("至少应选择一个！", toast());
        tap(tiles(outfits).get(0));
        tap(tiles(outfits).get(1));
        tap(outfits.findViewById(R.id.btnDelete));
        // The sheet's child 0 holds the question and child 1 is the confirm item.
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        ViewGroup items = (ViewGroup) sheet.getContentView();
        assertEquals("确定删除所选吗？", ((TextView) items.getChildAt(0)).getText().toString());
        tap(items.getChildAt(1));
        waitFor(() -> tiles(outfits).size() == 1);
        assertEquals("已删除所选！", toast());
        // Tiles 0 and 1 were deleted, so only the third saved id, before.subList(2, 3), is left on
        // the server.
        assertEquals(before.subList(2, 3), saved(uid));
        assertEquals("选择", text(outfits, R.id.btnSelect));
        assertEquals("共1个", text(outfits, R.id.lblTitle2));
    }

    //T5: 试穿 of one chosen outfit, or of the large picture, puts it on again in the room
    @Test
    public void triesAnOutfitOnAgain() throws Exception {
        final PgUserFitting outfits = openOutfits(2);
        tap(outfits.findViewById(R.id.btnSelect));
        tap(tiles(outfits).get(1));
        tap(outfits.findViewById(R.id.btnFit1));
        Intent again = shadowOf(outfits).getNextStartedActivity();
        assertEquals("FittingMuti", again.getStringExtra("Type"));
        // The Data extra is JSON carrying the chosen outfit's save id; tile 1 maps to saved index
        // 1.
        assertEquals(saved(uid).get(1).intValue(), new JSONObject(again.getStringExtra("Data")).getInt("UserClothesFitSaveID"));
        final PgFittingRoom room = startRoom(again);
        // The started room must wear both garments in save order and show scene 2.
        waitFor(() -> worn(room).size() == 2 && !busy());
        assertEquals(Arrays.asList(1012, 1001), worn(room));
        waitFor(() -> showsScene(room, 2));

        tap(outfits.findViewById(R.id.btnSelect));
        tap(tiles(outfits).get(0));
        // The preview's own try-on button starts the room for the outfit it shows, here tile 0.
        tap(outfits.findViewById(R.id.btnPreviewFit));
        again = shadowOf(outfits).getNextStartedActivity();
        assertEquals(saved(uid).get(0).intValue(), new JSONObject(again.getStringExtra("Data")).getInt("UserClothesFitSaveID"));
    }

    //T6: 分享 of one chosen outfit fetches its large picture; 分享 of the large picture shares what it shows
    @Test
    public void sharesAnOutfit() throws Exception {
        final PgUserFitting outfits = openOutfits(2);
        tap(outfits.findViewById(R.id.btnSelect));
        tap(tiles(outfits).get(0));
        tap(outfits.findViewById(R.id.btnShare1));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("分享：虚拟试衣间搭配效果图", shadowOf(share).getTitle().toString());
        share.dismiss();

        tap(outfits.findViewById(R.id.btnSelect));
        // performClick opens the preview without waiting, so the share below is pressed before its
        // picture has loaded.
        tiles(outfits).get(1).performClick();
        //before its picture has come there is nothing to share
        outfits.findViewById(R.id.btnPreviewShare).performClick();
        assertEquals("获取图片失败，请重试！", toast());
        // The latest dialog is still the one from before, so the failed share opened no new
        // dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == share);
        ADViewPager svPreview = outfits.findViewById(R.id.svPreview);
        waitFor(() -> bitmap(page(svPreview, 1)) != null);
        tap(outfits.findViewById(R.id.btnPreviewShare));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != share);
        // Once the picture is there, share opens a new dialog whose list has 6 entries.
        assertEquals(6, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }

    //T7: 保存 of the large picture puts it in the phone's album, if the phone has one
    @Test
    public void savesAnOutfitToThePhone() throws Exception {
        PgUserFitting outfits = openOutfits(1);
        tap(tiles(outfits).get(0));
        // No DCIM/Camera folder exists yet, so the first save fails with the permission toast.
        tap(outfits.findViewById(R.id.btnPreviewDown));
        waitFor(() -> "保存失败，可能没有相册访问权限！".equals(toast()));

        File album = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        // mkdirs must create the folder here; if it already existed, the count below would not be
        // certain.
        assertTrue(album.mkdirs());
        tap(outfits.findViewById(R.id.btnPreviewDown));
        waitFor(() -> "已保存到相册！".equals(toast()));
        assertEquals(1, album.listFiles().length);
        // The saved file decodes to width 300, the width of the uploaded picture.
        assertEquals(300, BitmapFactory.decodeFile(album.listFiles()[0].getPath()).getWidth());
    }
}
