/*
 * Checks the garment detail screen in its two entry modes. Opened from the home feed's comparison
 * picture, its main button tries the garment on; built directly with ClothesID and
 * IsEnabledFitting extras, false puts it in buy mode. The tests cover what a loaded page shows,
 * how a bad ID, an unknown ID or an incomplete server record is reported, and the buy flow with
 * its counter. They also cover buy links that open an installed shop app, the more menu and the
 * favourite star. Tests that add records to `server.clothes` remove them in a finally block under
 * the server's lock, so later tests see the stock catalogue.
 */
package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ImageView;

import net.fenvofen.clothing.Controls.ADViewPager;
import net.fenvofen.clothing.Fitting.PgFittingClothesDetail;
import net.fenvofen.clothing.Fitting.PgFittingRoom;
import net.fenvofen.clothing.Other.PgWebview;
import net.fenvofen.clothing.User.PgUserLogin;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PgFittingClothesDetailTest extends CatalogueTest {

    //the detail of the home tab's clothes row i, opened by its comparison picture
    private PgFittingClothesDetail open(int i) {
        row(feed(), R.id.linearClothesList, i).findViewById(R.id.ivCompare).performClick();
        return loaded(started(main, PgFittingClothesDetail.class));
    }

    //the detail as the fitting room opens it for a worn garment (buy mode), or another caller with fitting on
    private PgFittingClothesDetail open(int clothesID, boolean fitting) {
        return Robolectric.buildActivity(PgFittingClothesDetail.class, new Intent(main, PgFittingClothesDetail.class)
                .putExtra("ClothesID", clothesID).putExtra("IsEnabledFitting", fitting)).setup().get();
    }

    /**
     * The title starts as the placeholder 衣服详情 and changes once the detail reply is shown; that
     * change is how loading is detected.
     */
    private static PgFittingClothesDetail loaded(PgFittingClothesDetail d) {
        waitFor(() -> !text(d, R.id.lblTitle).equals("衣服详情"));
        return d;
    }

    @Test
    public void detailShowsTheGarment() {
        PgFittingClothesDetail d = open(0);
        // The latest dialog is the cancelable loading dialog, already closed by the time the title
        // has loaded.
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在加载...", shadowOf(pd).getMessage());
        assertTrue(shadowOf(pd).isCancelable());
        assertFalse(pd.isShowing());
        assertEquals("白色T恤", text(d, R.id.lblTitle));
        assertEquals("试穿", text(d, R.id.btnFit));
        waitImage((ImageView) d.findViewById(R.id.ivMain));
        ADViewPager pictures = d.findViewById(R.id.vAD);
        // Garment 0's picture pager has three pages, and its first page's image is waited for like
        // the main image.
        assertEquals(3, pictures.getAdapter().getCount());
        waitImage((ImageView) pictures.getChildAt(0));
        assertFalse(d.findViewById(R.id.btnFavor).isSelected());
        assertTrue(d.findViewById(R.id.btnMoreBuy).isEnabled());
    }

    @Test
    public void buyModeAndLoadErrors() throws Exception {
        opened();
        // With IsEnabledFitting false, the main button reads 购买 and is selected but disabled. The
        // extra buy button is disabled too.
        PgFittingClothesDetail d = loaded(open(1022, false));
        assertEquals("条纹连衣裙", text(d, R.id.lblTitle));
        assertEquals("购买", text(d, R.id.btnFit));
        assertTrue(d.findViewById(R.id.btnFit).isSelected());
        assertFalse(d.findViewById(R.id.btnFit).isEnabled());
        assertFalse(d.findViewById(R.id.btnMoreBuy).isEnabled());
        // In buy mode, returning finishes the page and starts the fitting room with no extras at
        // all.
        d.findViewById(R.id.btnReturn).performClick();
        assertTrue(d.isFinishing());
        assertEquals(null, next(d, PgFittingRoom.class).getExtras());

        // ClothesID 0 is refused with a parameter error. 9999 is unknown to the server and is
        // reported as a network fault.
        open(0, true);
        assertEquals("参数错误，请重试！", toast());
        open(9999, true);
        waitToast("网络故障，请重试！");
        synchronized (server) {
            // 9004 copies garment 1001 but drops CheckUrlState, and a reply without that field is
            // reported as the general error 出现错误.
            server.clothes.put(9004, new JSONObject(server.clothes.get(1001).toString()).put("ClothesID", 9004));
            server.clothes.get(9004).remove("CheckUrlState");
        }
        try {
            open(9004, true);
            waitToast("出现错误，请重试！");
        } finally {
            synchronized (server) {
                server.clothes.remove(9004);
            }
        }
    }

    @Test
    public void tryOnSendsTheDetailToTheFittingRoom() throws Exception {
        PgFittingClothesDetail d = open(1);
        // The try-on button starts the fitting room with a FittingSingle payload. Its Data extra
        // carries the detail's title and model ID 13.
        d.findViewById(R.id.btnFit).performClick();
        Intent i = next(d, PgFittingRoom.class);
        assertFittingSingle(i, 1002);
        JSONObject data = new JSONObject(i.getStringExtra("Data"));
        assertEquals("条纹T恤", data.getString("Title"));
        assertEquals(13, data.getInt("ModelID"));
    }

    @Test
    public void buyOpensTheShopPageAndCountsIt() {
        PgFittingClothesDetail d = open(2);
        // BuyNumber is read first, so the two buys below can be checked as +1 and then +2.
        int bought = count(server.clothes, 1003, "BuyNumber");
        d.findViewById(R.id.btnMore).performClick();
        // The extra buy button only shows after 更多. Pressing it opens the web page titled 衣服详情
        // with the shop address, hides itself and unselects 更多.
        d.findViewById(R.id.btnMoreBuy).performClick();
        Intent i = next(d, PgWebview.class);
        assertEquals("衣服详情", i.getStringExtra("title"));
        assertEquals("http://shop.example.com/item/1003", i.getStringExtra("url"));
        assertFalse(visible(d.findViewById(R.id.btnMoreBuy)));
        assertFalse(d.findViewById(R.id.btnMore).isSelected());
        waitFor(() -> count(server.clothes, 1003, "BuyNumber") == bought + 1);

        // Reopened in buy mode, the main button opens the same shop address and counts a second
        // buy.
        d = loaded(open(1003, false));
        d.findViewById(R.id.btnFit).performClick();
        assertEquals("http://shop.example.com/item/1003", next(d, PgWebview.class).getStringExtra("url"));
        waitFor(() -> count(server.clothes, 1003, "BuyNumber") == bought + 2);
    }

    @Test
    public void taobaoLinksOpenTheTaobaoAppWhenItIsInstalled() throws Exception {
        opened();
        // A fake installed package with this name lets the shop's buy links open its app instead
        // of the in-app web page.
        PackageInfo taobao = new PackageInfo();
        taobao.packageName = "com.taobao.taobao";
        taobao.applicationInfo = new ApplicationInfo();
        taobao.applicationInfo.packageName = taobao.packageName;
        shadowOf(main.getPackageManager()).installPackage(taobao);
        // Two copies of garment 1001 get the two link forms: 9005 the first link and 9006 the
        // second.
        String[] urls = {"https://item.taobao.com/item.htm?id=1", "https://s.click.taobao.com/t?e=1"};
        synchronized (server) {
            for (int k = 0; k < 2; k++) server.clothes.put(9005 + k, new JSONObject(server.clothes.get(1001).toString()).put("ClothesID", 9005 + k).put("BuyUrl", urls[k]));
        }
        try {
            PgFittingClothesDetail d = loaded(open(9005, false));
            // In buy mode, the first link starts the app's detail activity with the link as the
            // intent data.
            d.findViewById(R.id.btnFit).performClick();
            Intent i = shadowOf(d).getNextStartedActivity();
            assertEquals("com.taobao.tao.detail.activity.DetailActivity", i.getComponent().getClassName());
            assertEquals(urls[0], i.getDataString());
            // Bought through the more menu of a fitting-mode page, the second link still opens the
            // in-app web page.
            d = loaded(open(9006, true));
            d.findViewById(R.id.btnMore).performClick();
            d.findViewById(R.id.btnMoreBuy).performClick();
            assertEquals(urls[1], next(d, PgWebview.class).getStringExtra("url"));
        } finally {
            synchronized (server) {
                server.clothes.remove(9005);
                server.clothes.remove(9006);
            }
        }
    }

    @Test
    public void moreTogglesTheExtraBuyButton() {
        // The extra buy button starts hidden. Each 更多 tap flips its visibility and the more
        // button's selected state together.
        PgFittingClothesDetail d = open(0);
        assertFalse(visible(d.findViewById(R.id.btnMoreBuy)));
        d.findViewById(R.id.btnMore).performClick();
        assertTrue(visible(d.findViewById(R.id.btnMoreBuy)));
        assertTrue(d.findViewById(R.id.btnMore).isSelected());
        d.findViewById(R.id.btnMore).performClick();
        assertFalse(visible(d.findViewById(R.id.btnMoreBuy)));
        assertFalse(d.findViewById(R.id.btnMore).isSelected());
    }

    @Test
    public void favourButtonAddsAndRemovesAFavourite() throws Exception {
        PgFittingClothesDetail d = open(3);
        ImageView star = d.findViewById(R.id.btnFavor);
        // Logged out, the star only toasts a login prompt and opens the login page.
        star.performClick();
        assertEquals("请先登录！", toast());
        next(d, PgUserLogin.class);

        // After `newUser()` logs in, the star adds garment 1004 to that user's server favourites
        // behind a 请稍后 dialog and is selected. A second tap removes it and unselects.
        int uid = newUser().getInt("UserID");
        star.performClick();
        assertEquals("请稍后...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        waitToast("收藏成功！");
        assertTrue(star.isSelected());
        assertEquals(1004, (int) server.favors.get(uid).get(0));
        star.performClick();
        waitToast("取消收藏成功！");
        assertFalse(star.isSelected());
        assertTrue(server.favors.get(uid).isEmpty());
        //a favourite shows selected when the page opens
        Singleton.getApiResult("API_User.ashx", "AddFavor=yes&ClothesID=1004");
        assertTrue(loaded(open(1004, true)).findViewById(R.id.btnFavor).isSelected());
    }
}
