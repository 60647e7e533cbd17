/*
 * Robolectric tests of the main screen's model tab. They cover own models listed ahead of seven
 * preset models, the buttons that open the fitting room or the model editor, choosing a default
 * model, deleting, and who may create how many models. Each test calls openApp and then newUser or
 * login, then createModel to store models through the app's own upload request, and only then
 * modelTab, so the list it loads already holds them. withText finds a view by its exact visible
 * text, and item finds one by row and cell; both read the tab's live view tree.
 */
package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fenvofen.clothing.Fitting.PgFittingRoom;
import net.fenvofen.clothing.Other.PgWebview;
import net.fenvofen.clothing.User.PgUserLogin;
import net.fenvofen.clothing.User.PgUserModelAdd;
import net.fenvofen.clothing.User.PgUserModelEdit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PgMain_UserModelTest extends AppTest {

    //the model tab, opened by its bottom button, once its list has loaded
    View modelTab() {
        // Clicking the bottom button shows the tab, and the fragment at index 1 is taken to be it.
        // The wait accepts either the create text or the load-error text, so the tab is returned
        // once loading ends either way, and the caller's asserts tell which case happened.
        main.findViewById(R.id.btnModel).performClick();
        View tab = main.getSupportFragmentManager().getFragments().get(1).getView();
        waitFor(() -> withText(tab, "创建试衣形象") != null || withText(tab, "加载出错，点击重新加载！") != null);
        return tab;
    }

    static View withText(View v, String text) {
        // Depth-first, pre-order search. The first TextView, buttons included, whose text equals
        // the string exactly and whose own visibility is VISIBLE wins; a parent's visibility is
        // not checked. On no match it returns null, so a caller that clicks the result directly
        // fails with a NullPointerException.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.getVisibility() == View.VISIBLE) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = withText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    //picks an entry of the ActionSheet last shown
    static void sheet(String item) {
        // Searches the content of the latest popup window the application showed and clicks the
        // matching entry. idle then runs the work that click posted before the test goes on.
        withText(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item).performClick();
        idle();
    }

    //a photo: light background, with a filled oval "face" at the given box when box is not null
    static byte[] photo(int w, int h, float[] box) {
        // box holds left, top, right, bottom. createModel's box 100,120,275,420 draws a 175 by 300
        // oval on a 375 by 500 picture, and the bitmap comes back as JPEG bytes at quality 90.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.rgb(230, 230, 235));
        Paint p = new Paint();
        p.setColor(Color.rgb(200, 150, 120));
        if (box != null) c.drawOval(box[0], box[1], box[2], box[3], p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    //creates a model of the logged-in user through the app's upload request
    static int createModel() {
        // The form fixes age, sex, height, weight and skin colour with parentModelID -1, and the
        // generated face photo is passed along with it.
        String r = Singleton.postDataToNet("API_Model.ashx", "CreateModel=yes&parentModelID=-1&age=25&sex=0&height=165&weight=52&skinColorID=0&source=1",
                photo(375, 500, new float[]{100, 120, 275, 420}));
        // A success reply is "T:" followed by the new id, so "T:42" gives 42. The reply is also
        // the assert message, so a refused upload shows the server's text.
        assertTrue(r, r.startsWith("T:"));
        return Integer.parseInt(r.substring(2));
    }

    static void login(String phone) throws Exception {
        // Logs in an existing account with the fixed test password and loads the reply into
        // UserInfo, replacing the current user.
        UserInfo.setValueFromJson(Singleton.getApiResult("API_User.ashx", "UserLogin=yes&Phone=" + phone + "&Password=123456&PhoneModel=x&Token=" + Singleton.Token));
    }

    @Test
    public void showsOwnModelsFirstThenThePresets() throws Exception {
        openApp();
        newUser();
        int mine = createModel();
        createModel();
        View tab = modelTab();
        LinearLayout list = tab.findViewById(R.id.svLinear);
        // Row 0 holds the own models, and its first cell is expected to be the model created
        // first.
        View first = item(tab, 0, 0);
        first.findViewById(R.id.btnFit).performClick();
        // The fit button starts the fitting room with Type ChangeModel and that model's id.
        Intent fit = next(main);
        assertEquals(PgFittingRoom.class.getName(), fit.getComponent().getClassName());
        assertEquals("ChangeModel", fit.getStringExtra("Type"));
        assertEquals(mine, fit.getIntExtra("ModelID", 0));
        assertEquals(View.VISIBLE, first.findViewById(R.id.btnChange).getVisibility());
        //the divider line between the two cells of a row
        assertEquals(View.VISIBLE, first.findViewById(R.id.txtLineVertical).getVisibility());
        // Only the left cell of a row shows the vertical divider.
        assertEquals(View.GONE, item(tab, 0, 1).findViewById(R.id.txtLineVertical).getVisibility());
        assertEquals("小提示：点击模特旁边的“调整”按扭，就可以更换这个模特的头像和发型哦！", ((TextView) tab.findViewById(R.id.lblSay)).getText().toString());
        //own row, divider, four rows of the seven presets, the create button
        assertEquals(7, list.getChildCount());
        // Row indices count every child of the list: 0 own models, 1 divider, 2 to 5 presets, 6
        // create button. Row 4 is a preset row, which has no adjust or delete button.
        View preset = item(tab, 4, 0);
        assertEquals(View.GONE, preset.findViewById(R.id.btnChange).getVisibility());
        assertEquals(View.GONE, preset.findViewById(R.id.btnDelete).getVisibility());
        // Row 3 starts with preset 13, and its default button is expected to be selected for a new
        // user.
        assertTrue(item(tab, 3, 0).findViewById(R.id.btnDefault).isSelected());
        waitFor(() -> ((ImageView) first.findViewById(R.id.btnModel)).getDrawable() != null);

        // With the user cleared, the tab reloads as a guest. It has 5 rows, the four preset rows
        // plus the create button, with no own row or divider, and the tip text changes.
        UserInfo.ClearInstonce();
        View guest = modelTab();
        assertEquals(5, ((ViewGroup) guest.findViewById(R.id.svLinear)).getChildCount());
        assertEquals("以下是标准试衣模特，您可以创建多个自己的形象，这样就可以更换肤色、头像和发型了！", ((TextView) guest.findViewById(R.id.lblSay)).getText().toString());
    }

    //the grid item of the i-th row's j-th cell
    static View item(View tab, int row, int col) {
        // Rows are counted as children of the list, so the divider and the create button take
        // indices too. getChildAt gives null for a missing row or cell.
        return ((ViewGroup) ((ViewGroup) tab.findViewById(R.id.svLinear)).getChildAt(row)).getChildAt(col);
    }

    @Test
    public void pictureTriesOnAndAdjustOpensTheEditor() throws Exception {
        openApp();
        newUser();
        int mine = createModel();
        View tab = modelTab();
        // Tapping the model picture itself also opens the fitting room for that model.
        item(tab, 0, 0).findViewById(R.id.btnModel).performClick();
        Intent fit = next(main);
        assertEquals(PgFittingRoom.class.getName(), fit.getComponent().getClassName());
        assertEquals(mine, fit.getIntExtra("ModelID", 0));

        item(tab, 0, 0).findViewById(R.id.btnChange).performClick();
        Intent edit = next(main);
        assertEquals(PgUserModelEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(mine, edit.getIntExtra("ModelID", 0));
        // The default of true makes this fail unless the extra is present and false.
        assertFalse(edit.getBooleanExtra("isDisEnableFinishButton", true));
    }

    @Test
    public void setsTheDefaultModel() throws Exception {
        openApp();
        UserInfo.ClearInstonce();
        View guestTab = modelTab();
        // For a guest, row 1 cell 0 is preset 13. Setting it fails with the error toast and the
        // default stays 13.
        item(guestTab, 1, 0).findViewById(R.id.btnDefault).performClick();
        waitFor(() -> "出错了，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(13, UserInfo.DefaultModelID);

        JSONObject user = newUser();
        View tab = modelTab();
        //presets 11..17 in rows of two: 15 leads the third row
        item(tab, 2, 0).findViewById(R.id.btnDefault).performClick();
        waitFor(() -> "已设为默认模特！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(15, UserInfo.DefaultModelID);
        // The choice is kept both in UserInfo and in this user's record on server.
        assertEquals(15, server.users.get(user.getInt("UserID")).getInt("DefaultModelID"));
        // The tab reloads after the change. The wait ends once the selection has moved to preset
        // 15, after which 13 must no longer be selected.
        waitFor(() -> withText(tab, "创建试衣形象") != null && item(tab, 2, 0).findViewById(R.id.btnDefault).isSelected());
        assertFalse(item(tab, 1, 0).findViewById(R.id.btnDefault).isSelected());
    }

    @Test
    public void deletesOwnModelsButNotTheDefault() throws Exception {
        openApp();
        newUser();
        int first = createModel(), second = createModel();
        View tab = modelTab();
        // Makes the first own model the default, so that its delete button must refuse.
        item(tab, 0, 0).findViewById(R.id.btnDefault).performClick();
        waitFor(() -> "已设为默认模特！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(first, UserInfo.DefaultModelID);
        waitFor(() -> withText(tab, "创建试衣形象") != null);

        // Deleting the default model is refused at once with a toast, with no confirmation sheet,
        // and the model stays on the server.
        item(tab, 0, 0).findViewById(R.id.btnDelete).performClick();
        assertEquals("不能删除默认模特\n\n请先将其它模特设为默认后再删除", ShadowToast.getTextOfLatestToast());
        assertTrue(server.models.containsKey(first));

        item(tab, 0, 1).findViewById(R.id.btnDelete).performClick();
        // Deleting any other own model goes through the action sheet's confirm entry.
        sheet("删除");
        waitFor(() -> "已删除！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.models.containsKey(second));
        waitFor(() -> withText(tab, "创建试衣形象") != null);
        // After the reload, the second cell of row 0 is no longer a model cell, since it has no
        // fit button.
        assertNull(item(tab, 0, 1).findViewById(R.id.btnFit));
    }

    @Test
    public void createNeedsLoginAndKeepsTheModelLimits() throws Exception {
        openApp();
        UserInfo.ClearInstonce();
        View tab = modelTab();
        // A guest's add button shows the login toast and opens the login page instead of the
        // wizard.
        tab.findViewById(R.id.btnAdd).performClick();
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        assertEquals(PgUserLogin.class.getName(), next(main).getComponent().getClassName());

        JSONObject user = newUser();
        tab = modelTab();
        withText(tab, "创建试衣形象").performClick();
        Intent add = next(main);
        assertEquals(PgUserModelAdd.class.getName(), add.getComponent().getClassName());
        assertFalse(add.getBooleanExtra("isDisEnableFinishButton", true));

        //an ordinary member with one model is offered VIP
        createModel();
        View tab1 = modelTab();
        // The wait holds until the list has 7 rows, meaning the own row is back, so the limit
        // check counts the new model.
        waitFor(() -> withText(tab1, "创建试衣形象") != null && ((ViewGroup) tab1.findViewById(R.id.svLinear)).getChildCount() == 7);
        tab1.findViewById(R.id.btnAdd).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("普通会员只能创建1个试衣形象！", shadowOf(dialog).getTitle().toString());
        // The dialog's positive button opens the VIP page in a web view. Its URL carries the user
        // id, phone, Platform=1 and VersionCode=1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent vip = next(main);
        assertEquals(PgWebview.class.getName(), vip.getComponent().getClassName());
        assertEquals(Singleton.BaseUrl + "OtherInfo/VIP.aspx?UserID=" + UserInfo.UserID + "&Phone=" + UserInfo.Phone + "&Platform=1&VersionCode=1", vip.getStringExtra("url"));

        //a VIP may have up to four
        int uid = user.getInt("UserID");
        // Tomorrow's date as a yyyyMMdd number; stored as VIPEndTime, it makes the membership
        // current.
        String until = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 86400000L));
        synchronized (server) {
            server.users.get(uid).put("VIPEndTime", Integer.parseInt(until));
        }
        // The app sees the change only after RefreshUserInfo, and the wait ends once UserInfo
        // holds a VIPEndTime.
        Singleton.RefreshUserInfo();
        waitFor(() -> UserInfo.VIPEndTime > 0);
        withText(tab1, "创建试衣形象").performClick();
        assertEquals(PgUserModelAdd.class.getName(), next(main).getComponent().getClassName());
        createModel();
        createModel();
        createModel();
        // The test leaves for the discovery tab before opening the model tab again. The wait then
        // holds until row 1 shows two cells, the four own models filling rows 0 and 1.
        main.findViewById(R.id.btnDiscovery).performClick();
        View tab4 = modelTab();
        waitFor(() -> ((ViewGroup) ((ViewGroup) tab4.findViewById(R.id.svLinear)).getChildAt(1)).getChildCount() == 2);
        withText(tab4, "创建试衣形象").performClick();
        assertEquals("最多只能创建4个！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // At the limit no page is started, only the dialog.
        assertNull(next(main));

        //the admins are not held to four
        login("13800000001");
        createModel();
        createModel();
        createModel();
        View admin = modelTab();
        withText(admin, "创建试衣形象").performClick();
        assertEquals(PgUserModelAdd.class.getName(), next(main).getComponent().getClassName());
    }
}
