/*
 * Checks the in-app browser page, and the VIP purchase flow built on it, against the in-memory API
 * server. web() and loaded() read the page's WebView, and the last URL it was told to load,
 * through the Robolectric shadow, which records loads without rendering. callApp() plays the VIP
 * page's script by calling the Java object registered as window.app. The tests cover loading,
 * title updates, reloads, external schemes and an empty URL; a payment that creates an unpaid
 * order but leaves VIP unchanged; and the VIP page opened from a banner, first logged out and then
 * logged in.
 */
package net.fenvofen.clothing;

import static net.fenvofen.clothing.PgMainUserTest.meTab;
import static net.fenvofen.clothing.PgMainUserTest.next;
import static net.fenvofen.clothing.PgMainUserTest.text;
import static net.fenvofen.clothing.PgMainUserTest.toast;
import static net.fenvofen.clothing.PgMainUserTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import net.fenvofen.clothing.Controls.MyWebview;
import net.fenvofen.clothing.Other.PgWebview;
import net.fenvofen.clothing.User.PgUserLogin;
import net.fenvofen.clothing.User.PgUserVIP;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

/** PgWebview with MyWebview and its JavaScript bridge (X1–X3), and PgUserVIP. */
public class PgWebviewTest extends AppTest {

    static MyWebview web(PgWebview page) {
        return page.findViewById(R.id.webView);
    }

    /**
     * The shadow's record of the most recent loadUrl call, not what a browser would show.
     */
    static String loaded(PgWebview page) {
        return shadowOf(web(page)).getLastLoadedUrl();
    }

    //what the VIP page's buttons do: window.app.<name>(args)
    static void callApp(PgWebview page, String name, Object... args) throws Exception {
        // Every declared method with the given name is invoked with the same arguments. Each must
        // carry @JavascriptInterface, which a page script needs in order to reach it; reflection
        // unboxes the arguments to the parameter types.
        Object app = shadowOf(web(page)).getJavascriptInterface("app");
        for (Method m : app.getClass().getDeclaredMethods())
            if (m.getName().equals(name)) {
                assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
                // Lets reflection call the method even if the bridge class is not public.
                m.setAccessible(true);
                // A one-slot array carries a failure out of the lambda, where a plain local could
                // not be assigned.
                Throwable[] failed = new Throwable[1];
                Thread bridge = new Thread(() -> { //the page's script calls in on the WebView's bridge thread
                    try {
                        m.invoke(app, args);
                    } catch (Throwable t) {
                        failed[0] = t;
                    }
                });
                bridge.start();
                // The join makes the call synchronous; idle() then runs whatever the method posted
                // to the main looper, such as dialogs and toasts.
                bridge.join();
                if (failed[0] != null) throw new AssertionError(failed[0]);
                idle();
            }
    }

    @Test
    public void readAPageFollowLinksAndReload() {
        openApp();
        String url = Singleton.BaseUrl + "OtherInfo/Privacy.aspx";
        Intent open = new Intent(main, PgWebview.class).putExtra("title", "隐私政策").putExtra("url", url);
        ActivityController<PgWebview> c = Robolectric.buildActivity(PgWebview.class, open).setup();
        PgWebview page = c.get();
        assertEquals("隐私政策", text(page, R.id.lblTitle));
        assertEquals(url, loaded(page));
        WebSettings settings = web(page).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The page is fetched fresh each time rather than from the cache.
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        // Plays the page reporting its document title; the header label follows it.
        shadowOf(web(page)).getWebChromeClient().onReceivedTitle(web(page), "用户隐私政策");
        assertEquals("用户隐私政策", text(page, R.id.lblTitle));

        // Going somewhere else first shows that refresh, and then pause/resume, go back to the URL
        // from the intent rather than reloading the current one.
        web(page).loadUrl("about:blank");
        page.findViewById(R.id.btnRefresh).performClick();
        assertEquals(url, loaded(page));
        web(page).loadUrl("about:blank");
        c.pause().resume();
        assertEquals(url, loaded(page));

        // https links stay in the WebView (false). The weixin scheme is handed to the system as an
        // ACTION_VIEW intent, and the page finishes.
        assertFalse(shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), "https://shop.example.com/item/1"));
        assertTrue(shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), "weixin://dl/business"));
        Intent out = next(page, null);
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("weixin://dl/business", out.getDataString());
        assertTrue(page.isFinishing());

        // An empty url gives an error toast during setup, and the return button still closes the
        // page.
        PgWebview empty = Robolectric.buildActivity(PgWebview.class, new Intent(main, PgWebview.class).putExtra("title", "空").putExtra("url", "")).setup().get();
        assertEquals("没有传入网页地址！", toast());
        empty.findViewById(R.id.btnReturn).performClick();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void payingForVipStartsAnOrderButLeavesTheUserUnpaid() throws Exception {
        openApp();
        JSONObject user = newUser();
        int uid = user.getInt("UserID");
        meTab(main).findViewById(R.id.btnVIP).performClick();
        PgWebview page = Robolectric.buildActivity(PgWebview.class, next(main, PgWebview.class)).setup().get();
        assertTrue(loaded(page).contains("OtherInfo/VIP.aspx?UserID=" + uid));

        // Kept so that a call which shows nothing can be detected.
        Dialog before = ShadowDialog.getLatestDialog();
        // Plan 1 at 0.01 shows no new dialog; the order count below proves that it made no order
        // either.
        callApp(page, "PayVIP", 1, 0.01);
        assertSame(before, ShadowDialog.getLatestDialog());
        // Plan 2 at its listed price shows a progress dialog while the order request runs.
        callApp(page, "PayVIP", 2, 18.00);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog);
        waitFor(() -> !spinner.isShowing());
        // Exactly one order exists, for plan 2 and still in state 0, because the server's pay()
        // only records the order and returns a prepay id.
        assertEquals(1, server.orders.stream().filter(o -> o.optInt("UserID") == uid).count());
        JSONObject order = server.orders.stream().filter(o -> o.optInt("UserID") == uid).findFirst().get();
        assertEquals(2, order.getInt("PayID"));
        assertEquals(0, order.getInt("State"));
        // No payment ever completes, so VIPEndTime stays 0 both on the server and in the client's
        // UserInfo.
        waitFor(() -> server.userLog.toString().contains("唤起微信支付"));
        assertEquals(0, server.users.get(uid).getInt("VIPEndTime"));
        assertEquals(0, UserInfo.VIPEndTime);
        assertFalse(Singleton.IsVIP());

        // With the cached user cleared, a Pay call ends in the error toast.
        UserInfo.ClearInstonce();
        callApp(page, "Pay", 3);
        waitToast("出错了，请重试！");
    }

    @Test
    public void vipFromTheBanner() throws Exception {
        openApp();
        JSONObject banner = new JSONObject("{\"type\":\"vip\",\"data\":0}");
        // A vip banner needs a logged-in user: logged out, it asks the user to log in and opens
        // the login page.
        main.OpenAdUrl(banner);
        assertEquals("请先登录！", toast());
        next(main, PgUserLogin.class);

        JSONObject user = newUser();
        main.OpenAdUrl(banner);
        // Logged in, the same banner opens PgUserVIP. Its URL adds Platform and VersionCode to the
        // UserID and Phone query, and it registers the app bridge.
        PgUserVIP vip = Robolectric.buildActivity(PgUserVIP.class, next(main, PgUserVIP.class)).setup().get();
        assertEquals("购买VIP", text(vip, R.id.lblTitle));
        assertEquals(Singleton.BaseUrl + "OtherInfo/VIP.aspx?UserID=" + user.getInt("UserID") + "&Phone=" + user.getString("Phone") + "&Platform=1&VersionCode=1", loaded(vip));
        assertTrue(shadowOf(web(vip)).getJavascriptInterface("app") != null);
    }
}
