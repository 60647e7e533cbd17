/*
 * Drives the clothes-link submission page end to end against the in-memory API server. Each test
 * logs in a fresh user, seeds or submits entries in server.wants, opens the page from the Me tab
 * and reads the list back through rows() and texts(). The first test checks how each stored state
 * is shown, that the try-on button opens the fitting room, and that a delete removes the entry on
 * the server and then from the list. The second checks the rules overlay, the VIP gate on writing,
 * and the link checks before and after a successful submission. want() reads uid, so uid is set
 * first, and entries are seeded before openPage so that the page's first load includes them.
 */
package net.fenvofen.clothing;

import static net.fenvofen.clothing.PgMainUserTest.dialog;
import static net.fenvofen.clothing.PgMainUserTest.meTab;
import static net.fenvofen.clothing.PgMainUserTest.next;
import static net.fenvofen.clothing.PgMainUserTest.text;
import static net.fenvofen.clothing.PgMainUserTest.toast;
import static net.fenvofen.clothing.PgMainUserTest.type;
import static net.fenvofen.clothing.PgMainUserTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fenvofen.clothing.Fitting.PgFittingRoom;
import net.fenvofen.clothing.Other.PgWebview;
import net.fenvofen.clothing.User.PgUserSendLink;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** PgUserSendLink (N1–N7), reached from the Me tab. */
public class PgUserSendLinkTest extends AppTest {

    /**
     * Replaced on each openPage call, so views taken from an earlier page must be looked up again
     * on the new one.
     */
    PgUserSendLink page;
    /**
     * The logged-in user's id, stamped by want() on each seeded submission.
     */
    int uid;

    /**
     * Uses the intent that the Me tab button really starts, then builds and sets up the activity
     * from it.
     */
    PgUserSendLink openPage() {
        meTab(main).findViewById(R.id.btnSubmitClothes).performClick();
        return page = Robolectric.buildActivity(PgUserSendLink.class, next(main, PgUserSendLink.class)).setup().get();
    }

    /**
     * A snapshot of the list container's direct children in display order; one submission spans
     * several rows, because its url and its answer are separate TextViews.
     */
    List<View> rows() {
        List<View> l = new ArrayList<>();
        ViewGroup list = page.findViewById(R.id.linearGuestbook);
        for (int i = 0; i < list.getChildCount(); i++) l.add(list.getChildAt(i));
        return l;
    }

    String texts() {
        StringBuilder b = new StringBuilder();
        // Button extends TextView, so the try-on button's label is picked up too, which is why it
        // appears in the expected string; ImageView and LinearLayout rows add nothing.
        for (View v : rows()) if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        return b.toString();
    }

    /**
     * Adds the entry under the server lock because request threads read the same list. The AddTime
     * day digit follows state, so each entry differs there, while UpdateTime is shared and is the
     * time the page prints under each answer.
     */
    void want(int id, int state, String answer, int clothesID) throws Exception {
        synchronized (server) {
            server.wants.add(new JSONObject().put("ClothesWantID", id).put("UserID", uid).put("Url", "https://shop.example.com/w/" + id).put("State", state)
                    .put("Answer", answer).put("AddTime", "2024-06-0" + state + " 09:00:00").put("UpdateTime", "2024-06-09 10:00:00").put("ClothesID", clothesID));
        }
    }

    @Test
    public void mySubmissionsTheirStatesDeleteAndTryOn() throws Exception {
        openApp();
        uid = newUser().getInt("UserID");
        // Any seeded clothes id will do; only the state-3 entry carries it, and the try-on intent
        // must hand it back.
        int clothesID = server.clothes.keySet().iterator().next();
        want(80000, 0, "", 0);
        want(80001, 1, "", 0);
        want(80002, 2, "已有同款", 0);
        want(80003, 3, "已录入", clothesID);
        want(80004, 4, "", 0);
        openPage();
        // Waits for the last seeded entry so that all five are built before the exact comparison.
        waitFor(() -> texts().contains("https://shop.example.com/w/80004"));
        // Empty answers in states 0 and 1 are replaced by the waiting message, while state 4 shows
        // its empty answer as it is; only state 3, the one with a ClothesID, gets the try-on
        // button.
        assertEquals("https://shop.example.com/w/80000|请耐心等待处理结果！\n2024-06-09 10:00:00|https://shop.example.com/w/80001|请耐心等待处理结果！\n2024-06-09 10:00:00|"
                + "https://shop.example.com/w/80002|已有同款\n2024-06-09 10:00:00|https://shop.example.com/w/80003|已录入\n2024-06-09 10:00:00|试穿|"
                + "https://shop.example.com/w/80004|\n2024-06-09 10:00:00|", texts());
        int deletes = 0, states = 0;
        for (View v : rows()) {
            // Children after the first in each LinearLayout row are counted as delete controls;
            // the first row's second child is the one clicked below to delete entry 80000.
            if (v instanceof LinearLayout) deletes += ((LinearLayout) v).getChildCount() - 1;
            // ImageViews without a drawable are skipped, so 5 matches the five seeded submissions.
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) states++;
        }
        assertEquals(2, deletes);
        assertEquals(5, states);

        while (shadowOf(page).getNextStartedActivity() != null) ;
        // The started-activity queue was drained on the line above, so the activity awaited next
        // can only come from the button clicked here.
        for (View v : rows()) if (v instanceof Button) v.performClick();
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent fit = next(page, PgFittingRoom.class);
        // The fitting room gets single mode, with the entry's ClothesID inside the Data JSON.
        assertEquals("FittingSingle", fit.getStringExtra("Type"));
        assertEquals(clothesID, new JSONObject(fit.getStringExtra("Data")).getInt("ClothesID"));

        ((LinearLayout) rows().get(0)).getChildAt(1).performClick();
        // The delete is confirmed with the dialog's neutral button, not its positive one.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitToast("删除成功！");
        // The server copy goes first; the list is rebuilt afterwards, hence the wait.
        assertFalse(server.wants.toString().contains("\"ClothesWantID\":80000"));
        waitFor(() -> !texts().contains("/w/80000"));
    }

    @Test
    public void onlyVipMayWriteAndTheLinkRules() throws Exception {
        openApp();
        JSONObject user = newUser();
        uid = user.getInt("UserID");
        openPage();
        // A brand-new user has no submissions, so the list holds only the empty-list message.
        waitFor(() -> texts().contains("你未提交过衣服链接！"));
        View rules = page.findViewById(R.id.viewAddAlert), box = page.findViewById(R.id.linearMsg);
        // Opens the rules overlay, whose WebView loads the SendLinkAlert page built from the API
        // base.
        page.findViewById(R.id.lblSay).performClick();
        assertEquals(View.VISIBLE, rules.getVisibility());
        assertEquals(Singleton.getApiUrl("OtherInfo/SendLinkAlert.aspx", ""), shadowOf((WebView) page.findViewById(R.id.wvAlert)).getLastLoadedUrl());
        // Back closes the overlay instead of finishing the activity.
        page.onBackPressed();
        assertEquals(View.GONE, rules.getVisibility());
        assertFalse(page.isFinishing());

        // For a user who is not VIP, confirming in the overlay shows a VIP-only dialog instead of
        // the message box.
        page.findViewById(R.id.btnWrite).performClick();
        page.findViewById(R.id.btnAddAlert).performClick();
        assertEquals("此功能仅向VIP用户开放！", shadowOf(dialog()).getTitle());
        assertEquals(View.GONE, box.getVisibility());
        // The positive choice opens the VIP purchase page with the user's id and phone in the
        // query, and the rules overlay is closed on the way.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PgMainUserTest.later(0);
        Intent vip = next(page, PgWebview.class);
        assertEquals("购买VIP", vip.getStringExtra("title"));
        assertTrue(vip.getStringExtra("url").startsWith(Singleton.BaseUrl + "OtherInfo/VIP.aspx?UserID=" + uid + "&Phone=" + user.getString("Phone")));
        assertEquals(View.GONE, rules.getVisibility());
        // The box stays hidden, yet typing and sending still run for a non-VIP and end in the
        // failure toast.
        type(page, R.id.txtMsg, "https://shop.example.com/item/42");
        page.findViewById(R.id.btnSendMsg).performClick();
        waitToast("提交失败，请重试！");

        // The server's vip() compares VIPEndTime with today's yyyyMMdd number, so this far-future
        // value makes the user VIP.
        synchronized (server) {
            server.users.get(uid).put("VIPEndTime", 20991231);
        }
        // The new page reloads the user, and box is fetched again from it.
        openPage();
        waitFor(Singleton::IsVIP);
        box = page.findViewById(R.id.linearMsg);
        page.findViewById(R.id.btnWrite).performClick();
        page.findViewById(R.id.btnAddAlert).performClick();
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.viewAddAlert).getVisibility());
        page.findViewById(R.id.btnCancelMsg).performClick();
        assertEquals(View.GONE, box.getVisibility());

        // Each case is rejected before any request, so toast() can be read at once: a link that is
        // too short, one of 351 characters (7 + 344), and text with no link in it.
        String[][] rulesOfLinks = {{"http://a", "请输入完整的链接！"}, {"http://" + "a".repeat(344), "提交不了！这个链接也太长了点吧？"},
                {"just some words here", "错误：没有发现有效的链接！"}};
        for (String[] r : rulesOfLinks) {
            type(page, R.id.txtMsg, r[0]);
            page.findViewById(R.id.btnSendMsg).performClick();
            assertEquals(r[1], toast());
        }
        // Only the outer spaces are trimmed; the words around the link are kept, so the stored Url
        // is the whole trimmed text.
        type(page, R.id.txtMsg, "  这件不错 https://shop.example.com/item/42?a=1&b=2  ");
        page.findViewById(R.id.btnSendMsg).performClick();
        waitToast("提交成功！");
        assertEquals("这件不错 https://shop.example.com/item/42?a=1&b=2", server.wants.get(0).getString("Url"));
        waitFor(() -> texts().contains("这件不错 https://shop.example.com/item/42?a=1&b=2|请耐心等待处理结果！"));
        // Resending the same text is caught on the client as a duplicate, and the input is
        // cleared.
        type(page, R.id.txtMsg, "这件不错 https://shop.example.com/item/42?a=1&b=2");
        page.findViewById(R.id.btnSendMsg).performClick();
        assertEquals("提示：这个链接您已提交过了，无需重复提交！", toast());
        assertEquals("", text(page, R.id.txtMsg));
    }
}
