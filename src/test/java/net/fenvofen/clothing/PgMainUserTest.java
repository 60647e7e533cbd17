/*
 * Tests the Me tab of PgMain, PgMain_User, for guests and logged-in users. It covers the account
 * line, the gated links, an avatar from the album or camera through PgUserCameraCrop, nickname
 * rules, sharing, rating, cache clearing and account closing. Static helpers at the top read the
 * latest popup, dialog, SMS log line or image, and make photos and taps. Every test calls openApp
 * first and logs in with newUser when it needs a user. After any change the test calls meTab
 * again, so the me field holds the refreshed view.
 */
package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.fenvofen.clothing.Other.PgWebview;
import net.fenvofen.clothing.User.PgUserCameraCrop;
import net.fenvofen.clothing.User.PgUserFavor;
import net.fenvofen.clothing.User.PgUserFitting;
import net.fenvofen.clothing.User.PgUserForgetPwd;
import net.fenvofen.clothing.User.PgUserGuestbook;
import net.fenvofen.clothing.User.PgUserHistory;
import net.fenvofen.clothing.User.PgUserLogin;
import net.fenvofen.clothing.User.PgUserSendLink;
import net.fenvofen.clothing.User.PgUserShut;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The Me tab (PgMain_User, P1–P17), with small helpers the other screens' tests share. */
public class PgMainUserTest extends AppTest {

    //---------------------------------------------------------------- helpers

    static void later(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due in that span; no
        // real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    //the button of the action sheet showing now
    static Button sheetItem(String label) {
        // Only direct children of the latest popup's content view are searched, and only Buttons
        // whose text equals label exactly; a nested button or a different label ends in the
        // AssertionError below.
        ViewGroup sheet = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < sheet.getChildCount(); i++)
            if (sheet.getChildAt(i) instanceof Button && ((Button) sheet.getChildAt(i)).getText().toString().equals(label)) return (Button) sheet.getChildAt(i);
        throw new AssertionError("no " + label);
    }

    static AlertDialog dialog() {
        // The latest dialog of any kind, cast to AlertDialog; the cast fails if that dialog is of
        // another kind.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    //the code the SMS stand-in "sent" to the phone
    static String smsCode(String phone) {
        String code = null;
        // Every SMSSDK log line that mentions the phone is scanned, and the last match wins. The
        // greedy pattern drops everything up to the last full-width colon, so a line ending in
        // '：4821' gives 4821.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMSSDK"))
            if (item.msg.contains(phone)) code = item.msg.replaceAll(".*：", "");
        // No matching line fails the test instead of returning null.
        assertNotNull(code);
        return code;
    }

    //a photo as the camera or the album would give it
    static File photo(String name, int w, int h) throws Exception {
        // A w × h bitmap of one solid colour, written as JPEG at quality 90 under
        // Singleton.CachePath. The stream is closed before the file is returned, so readers see
        // the whole image.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawColor(Color.rgb(40, 120, 200));
        File f = new File(Singleton.CachePath + name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    static void tap(View v) {
        // A down and an up at (100, 100) dispatched straight to the view, so its touch handling
        // runs, unlike with performClick.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    static Bitmap bitmap(ImageView v) {
        // Null when the drawable is missing or is not a BitmapDrawable, so a test can wait until
        // an image has been set.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    //the Me tab as the user opens it: its state shows 1 s after it resumes, by when the refresh has come back
    static View meTab(PgMain main) {
        // The 500 ms wall-clock wait gives work off the main thread real time. later(1000) then
        // runs the main-looper tasks delayed by one second. The view returned comes from the
        // PgMain_User fragment, not from main.
        main.findViewById(R.id.btnUser).performClick();
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        later(1000);
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof PgMain_User) return f.getView();
        throw new AssertionError("no Me tab");
    }

    /**
     * Reassigned by every meTab call.
     */
    View me;

    void meTab() {
        me = meTab(main);
    }

    //---------------------------------------------------------------- jobs

    @Test
    public void accountStateLogInAndOut() throws Exception {
        openApp();
        meTab();
        assertEquals("未登录", text(me, R.id.btnPetName));
        assertEquals("登录 / 注册", text(me, R.id.btnLogin));
        // As a guest, the login button opens PgUserLogin.
        me.findViewById(R.id.btnLogin).performClick();
        next(main, PgUserLogin.class);

        JSONObject user = newUser();
        String phone = user.getString("Phone");
        // Reopening the tab after newUser shows the logged-in state.
        meTab();
        assertEquals("退出登录", text(me, R.id.btnLogin));
        // The phone is masked as 13*** plus phone.substring(8); for an 11-digit phone that keeps
        // the last three digits.
        assertEquals(user.getString("PetName") + "(13***" + phone.substring(8) + ")", text(me, R.id.btnPetName));
        waitFor(() -> bitmap(me.findViewById(R.id.btnHead)) != null);
        // A user without VIP gets a white VIP label.
        assertEquals(Color.WHITE, ((TextView) me.findViewById(R.id.btnVIP)).getCurrentTextColor());

        synchronized (server) {
            // With a VIPEndTime now on the server, the first reopen fetches it into UserInfo and
            // the second reopen draws the label with it, in opaque yellow 0xFFFFFF00.
            server.users.get(user.getInt("UserID")).put("VIPEndTime", 20991231);
        }
        meTab();
        waitFor(() -> UserInfo.VIPEndTime == 20991231);
        meTab();
        assertEquals(0xFFFFFF00, ((TextView) me.findViewById(R.id.btnVIP)).getCurrentTextColor());

        // Logging out goes through the action sheet; UserID falls back to 0 and both labels return
        // to their guest texts.
        me.findViewById(R.id.btnLogin).performClick();
        sheetItem("退出").performClick();
        assertEquals(0, UserInfo.UserID);
        assertEquals("您已退出登录！", toast());
        assertEquals("未登录", text(me, R.id.btnPetName));
        assertEquals("登录 / 注册", text(me, R.id.btnLogin));
    }

    @Test
    public void loggedOutGatesOpenTheLogin() {
        openApp();
        meTab();
        for (int id : new int[]{R.id.btnHead, R.id.btnPetName, R.id.btnMyFitting, R.id.btnFavor, R.id.btnHistory, R.id.btnGuestbook,
                R.id.btnSubmitClothes, R.id.btnPwd, R.id.btnVIP, R.id.btnMore}) {
            // Clearing the shadow toasts makes the check read this button's toast, not one left
            // from an earlier pass of the loop.
            ShadowToast.reset();
            me.findViewById(id).performClick();
            assertEquals("请先登录！", toast());
            next(main, PgUserLogin.class);
        }
        // The close-account entry stays hidden for a guest.
        assertEquals(View.GONE, me.findViewById(R.id.btnMoreShut).getVisibility());
    }

    @Test
    public void linksOfTheTab() throws Exception {
        openApp();
        JSONObject user = newUser();
        meTab();
        // Each pair maps a button to the activity it must start for a logged-in user.
        Object[][] links = {{R.id.btnMyFitting, PgUserFitting.class}, {R.id.btnFavor, PgUserFavor.class}, {R.id.btnHistory, PgUserHistory.class},
                {R.id.btnGuestbook, PgUserGuestbook.class}, {R.id.btnSubmitClothes, PgUserSendLink.class}, {R.id.btnPwd, PgUserForgetPwd.class}};
        for (Object[] l : links) {
            me.findViewById((Integer) l[0]).performClick();
            next(main, (Class<?>) l[1]);
        }
        me.findViewById(R.id.btnQuestion).performClick();
        Intent faq = next(main, PgWebview.class);
        assertEquals("常见问题", faq.getStringExtra("title"));
        // The FAQ URL carries Platform, VersionCode and SN query values, unlike the bare help URL
        // that the discovery ads open.
        assertEquals(Singleton.BaseUrl + "OtherInfo/CommonProblem.aspx?Platform=1&VersionCode=1&SN=" + Singleton.SN, faq.getStringExtra("url"));
        me.findViewById(R.id.btnPerson).performClick();
        Intent privacy = next(main, PgWebview.class);
        assertEquals("个人隐私政策", privacy.getStringExtra("title"));
        assertEquals(Singleton.BaseUrl + "OtherInfo/Privacy.aspx", privacy.getStringExtra("url"));

        me.findViewById(R.id.btnVIP).performClick();
        Intent vip = next(main, PgWebview.class);
        assertEquals("购买VIP", vip.getStringExtra("title"));
        // The VIP page URL carries the logged-in UserID and phone. The click is also logged to the
        // server as an important entry, which arrives later, so the test waits for it.
        assertEquals(Singleton.BaseUrl + "OtherInfo/VIP.aspx?UserID=" + UserInfo.UserID + "&Phone=" + user.getString("Phone") + "&Platform=1&VersionCode=1",
                vip.getStringExtra("url"));
        waitFor(() -> server.userLog.toString().contains("我的，购买VIP，打开\",\"Important\":1"));
    }

    @Test
    public void avatarFromTheAlbumThroughTheCrop() throws Exception {
        openApp();
        JSONObject user = newUser();
        meTab();
        me.findViewById(R.id.btnHead).performClick();
        sheetItem("从相册选择").performClick();
        Intent pick = next(main, null);
        // The album pick is a system intent asking for JPEG images.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/jpeg", pick.getType());
        Uri picked = Uri.fromFile(photo("album.jpg", 600, 600));
        // The result is delivered by hand with a 600 × 600 photo, as the picker would return it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        Intent cropIntent = next(main, PgUserCameraCrop.class);
        // The crop request marks the source as 1, turns face detection off and asks for 256 px in
        // x.
        assertEquals(1, cropIntent.getIntExtra("photoSource", 0));
        assertFalse(cropIntent.getBooleanExtra("isEnableFaceDetector", true));
        assertEquals(256, cropIntent.getIntExtra("sizeSelect-x", 0));
        // The crop activity is built on its own from the intent main started, and its result is
        // passed back to main by hand below.
        PgUserCameraCrop crop = Robolectric.buildActivity(PgUserCameraCrop.class, cropIntent).setup().get();
        waitFor(() -> text(crop, R.id.txtRemark).length() > 0);
        assertEquals("请移动头像到裁剪框内！", text(crop, R.id.txtRemark));
        // A tap on the image area changes the hint text.
        tap(crop.findViewById(R.id.relativeImage));
        assertEquals("请移动要保留的区域到选择框内！", text(crop, R.id.txtRemark));
        crop.findViewById(R.id.btnFinish).performClick();
        assertTrue(crop.isFinishing());
        shadowOf(main).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        // The upload ends with a success toast. The server stores the file under a u/ path,
        // UserInfo takes the same path, and the stored image decodes to 256 × 256.
        waitToast("更换头像成功！");
        String head = server.users.get(user.getInt("UserID")).getString("HeadPath");
        assertTrue(head.startsWith("u/"));
        assertEquals(head, UserInfo.HeadPath);
        Bitmap sent = android.graphics.BitmapFactory.decodeByteArray(server.files.get(head), 0, server.files.get(head).length);
        assertEquals(256, sent.getWidth());
        assertEquals(256, sent.getHeight());
    }

    @Test
    public void avatarFromTheCamera() throws Exception {
        openApp();
        newUser();
        meTab();
        me.findViewById(R.id.btnHead).performClick();
        sheetItem("用相机拍照").performClick();
        // Without the CAMERA permission, choosing the camera shows a toast asking for it.
        assertEquals("请打开相机权限！", toast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        me.findViewById(R.id.btnHead).performClick();
        sheetItem("用相机拍照").performClick();
        // Once the permission is granted, an image-capture intent with an EXTRA_OUTPUT target is
        // started, and a cancelled result gives a toast.
        Intent camera = next(main, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals("您取消了拍照！", toast());

        me.findViewById(R.id.btnHead).performClick();
        sheetItem("用相机拍照").performClick();
        camera = next(main, null);
        // The photo is written to tempImport.jpg before the OK result, which carries no data
        // intent; the crop then gets source 2 and the camera's output URI as its input.
        photo("tempImport.jpg", 480, 640);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = next(main, PgUserCameraCrop.class);
        assertEquals(2, crop.getIntExtra("photoSource", 0));
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getParcelableExtra("input"));
    }

    @Test
    public void nicknameRules() throws Exception {
        openApp();
        JSONObject user = newUser();
        meTab();
        // One character and eleven characters both fall outside the allowed 2 to 10. Each time,
        // the dialog opens holding the current nickname and the save is refused with the range
        // toast.
        for (String bad : new String[]{"小", "一二三四五六七八九十一"}) {
            me.findViewById(R.id.btnPetName).performClick();
            AlertDialog d = dialog();
            assertEquals(user.getString("PetName"), ((EditText) shadowOf(d).getView()).getText().toString());
            ((EditText) shadowOf(d).getView()).setText(bad);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("请输入2～10字的昵称！", toast());
        }
        me.findViewById(R.id.btnHead).performClick();
        // The head sheet opens the same rename dialog. A name with spaces and an ampersand passes
        // and reaches the label and the server unchanged.
        sheetItem("更改昵称").performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("小明 & 小红");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast("昵称已修改！");
        assertEquals("小明 & 小红", text(me, R.id.btnPetName));
        assertEquals("小明 & 小红", server.users.get(user.getInt("UserID")).getString("PetName"));
    }

    @Test
    public void shareTheApp() {
        openApp();
        meTab();
        me.findViewById(R.id.btnShare).performClick();
        AlertDialog board = dialog();
        ListView list = board.getListView();
        // The share board lists six targets and its title carries the download page address;
        // choosing item 2 closes it.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("微信", list.getAdapter().getItem(0));
        assertEquals("新浪微博", list.getAdapter().getItem(5));
        assertTrue(shadowOf(board).getTitle().toString().contains("http://www.fitroom-download.example/DownloadApp.aspx"));
        shadowOf(board).clickOnItem(2);
        assertFalse(board.isShowing());
    }

    @Test
    public void rateTheApp() {
        openApp();
        meTab();
        me.findViewById(R.id.btnRatting).performClick();
        // With no app handling the market URI, the tap shows a toast. After a resolver entry is
        // registered for that exact intent, the same tap starts it.
        assertEquals("请在应用市场中给虚拟试衣间发个好评！", toast());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.fenvofen.clothing"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "app.store";
        store.activityInfo.name = "Store";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(market, store);
        me.findViewById(R.id.btnRatting).performClick();
        assertEquals(market.getData(), next(main, null).getData());
    }

    @Test
    public void clearTheCache() throws Exception {
        openApp();
        meTab();
        // Two files are made under the cache path; after the cleared label shows, neither file
        // exists.
        File a = photo("a.jpg", 10, 10), b = photo("b.jpg", 10, 10);
        me.findViewById(R.id.btnCache).performClick();
        waitFor(() -> "已清除".equals(text(me, R.id.txtClearState)));
        assertFalse(a.exists() || b.exists());
    }

    @Test
    public void closeTheAccount() throws Exception {
        openApp();
        JSONObject user = newUser();
        int id = user.getInt("UserID");
        meTab();
        View more = me.findViewById(R.id.btnMore), shut = me.findViewById(R.id.btnMoreShut);
        // btnMore toggles the close-account entry; tapping that entry hides it again, deselects
        // btnMore and opens PgUserShut.
        more.performClick();
        assertEquals(View.VISIBLE, shut.getVisibility());
        more.performClick();
        assertEquals(View.GONE, shut.getVisibility());
        more.performClick();
        shut.performClick();
        assertEquals(View.GONE, shut.getVisibility());
        assertFalse(more.isSelected());

        // The close page is built from the started intent. Cancelling its confirm dialog keeps the
        // user on the server. Confirming removes the user, finishes the page and logs out.
        PgUserShut page = Robolectric.buildActivity(PgUserShut.class, next(main, PgUserShut.class)).setup().get();
        page.findViewById(R.id.btnShut).performClick();
        assertEquals("确定要注销账号吗？", shadowOf(dialog()).getTitle());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(server.users.containsKey(id));
        page.findViewById(R.id.btnShut).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast("账号已注销！");
        assertTrue(page.isFinishing());
        assertFalse(server.users.containsKey(id));
        assertEquals(0, UserInfo.UserID);
        meTab();
        assertEquals("未登录", text(me, R.id.btnPetName));
    }
}
