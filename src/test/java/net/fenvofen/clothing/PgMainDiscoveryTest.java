/*
 * Drives the discovery feed of PgMain through Robolectric against the shared test server. Each
 * test opens the feed and acts on one part of it: the banner, a promotion, an outfit row, a
 * clothes row, a filter or the scroll view. It then checks the activity started, the toast shown,
 * the rows rebuilt, or the counters and favourites the server recorded. Tests that seed odd
 * entries into the server maps do so while holding the server's lock and take them out again in a
 * finally block. Two tests set PgMain_Discovery's banner timer, task, lastChangeAd and
 * lastRefreshTime directly to control timing instead of waiting for it.
 */
package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import net.fenvofen.clothing.Controls.ADViewPager;
import net.fenvofen.clothing.Controls.myViewPager;
import net.fenvofen.clothing.Fitting.PgClothesArray;
import net.fenvofen.clothing.Fitting.PgClothesBrandList;
import net.fenvofen.clothing.Fitting.PgCommonFitting;
import net.fenvofen.clothing.Fitting.PgFittingClothesDetail;
import net.fenvofen.clothing.Fitting.PgFittingClothesSearch;
import net.fenvofen.clothing.Fitting.PgFittingRoom;
import net.fenvofen.clothing.Other.PgWebview;
import net.fenvofen.clothing.User.PgUserGuestbook;
import net.fenvofen.clothing.User.PgUserLogin;
import net.fenvofen.clothing.User.PgUserModelAdd;
import net.fenvofen.clothing.User.PgUserVIP;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PgMainDiscoveryTest extends CatalogueTest {

    /**
     * Finds the discovery fragment among those held by PgMain's fragment manager. It fails the
     * test with an AssertionError when none is attached, so callers never touch fields of null.
     */
    private PgMain_Discovery discovery() {
        for (Object f : main.getSupportFragmentManager().getFragments()) if (f instanceof PgMain_Discovery) return (PgMain_Discovery) f;
        throw new AssertionError();
    }

    /**
     * Width of the i-th indicator dot under the banner; the tests expect 18 dp for the dot of the
     * current page and 6 dp for every other dot.
     */
    private int dotWidth(View feed, int i) {
        return ((ViewGroup) feed.findViewById(R.id.linearPoints)).getChildAt(i).getLayoutParams().width;
    }

    @Test
    public void feedShowsBannerPromotionsOutfitsAndClothes() {
        View feed = feed();
        ADViewPager ad = feed.findViewById(R.id.vAD);
        // Seven banner pages and seven dots, one dot per page.
        assertEquals(7, ad.getAdapter().getCount());
        // The banner height keeps an 830:750 ratio to the screen width using integer division: a
        // 1080 px wide screen gives 1080 * 830 / 750 = 1195 px.
        assertEquals(Singleton.ScreenWidth * 830 / 750, ad.getLayoutParams().height);
        assertEquals(7, ((ViewGroup) feed.findViewById(R.id.linearPoints)).getChildCount());
        // Both promotion images must finish loading, as must the outfit and garment pictures
        // checked below.
        waitImage((ImageView) feed.findViewById(R.id.btnSvLeft));
        waitImage((ImageView) feed.findViewById(R.id.btnSvRight));
        assertEquals(4, rows(feed, R.id.linearFitting));
        assertEquals("清爽休闲", text(row(feed, R.id.linearFitting, 0), R.id.lblRemark));
        waitImage((ImageView) row(feed, R.id.linearFitting, 0).findViewById(R.id.ivPic3));
        // The first garment row carries the title and brand of the first clothes entry.
        View first = row(feed, R.id.linearClothesList, 0);
        assertEquals("白色T恤", text(first, R.id.lblTitle));
        assertEquals("简约风尚", text(first, R.id.btnBrand));
        waitImage((ImageView) first.findViewById(R.id.ivMain));
        waitImage((ImageView) first.findViewById(R.id.ivCompare));
        //the banner turns to the next page after 5 s and its dot widens
        waitFor(() -> ad.getCurrentItem() == 1);
        // After the first turn, dot 1 is wide and dot 0 is back to narrow, so only the current
        // page's dot is widened.
        assertEquals(Singleton.dpTopx(18), dotWidth(feed, 1));
        assertEquals(Singleton.dpTopx(6), dotWidth(feed, 0));
    }

    @Test
    public void bannerRotationWrapsAndWaitsAfterAManualSwipe() {
        View feed = feed();
        ADViewPager ad = feed.findViewById(R.id.vAD);
        PgMain_Discovery d = discovery();
        d.timerAD.cancel(); //the test runs the rotation task itself
        idle();
        // Page 6 is the last of the seven; moving there by hand counts as a recent change.
        ad.setCurrentItem(6);
        // Run right after the move, the task leaves page 6 in place.
        d.task.run();
        idle();
        assertEquals(6, ad.getCurrentItem());
        // Backdating lastChangeAd by 3001 ms puts the last change more than 3 s in the past, so
        // the next run turns the page, and from page 6 it wraps to 0 instead of running past the
        // end.
        d.lastChangeAd -= 3001;
        d.task.run();
        idle();
        assertEquals(0, ad.getCurrentItem());
        // The wrapped-to page 0 now has the wide dot.
        assertEquals(Singleton.dpTopx(18), dotWidth(feed, 0));
    }

    @Test
    public void bannerOpensTheAdOfItsCurrentPage() throws Exception {
        View feed = feed();
        // Click counter of ad 1 read before the tap; the test later waits for it to grow by
        // exactly one.
        int clicks = count(server.ads, 1, "ClickNumber");
        tapBanner(feed, 0);
        // While the banner target is being fetched, a progress dialog with the wait message is
        // showing; it is closed by the time the next activity starts.
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(pd.isShowing());
        assertEquals("请稍候...", shadowOf(pd).getMessage());
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertFalse(pd.isShowing());
        // Page 0 opens a single-garment fitting for clothes 1018.
        assertFittingSingle(next(main, PgFittingRoom.class), 1018);
        waitFor(() -> count(server.ads, 1, "ClickNumber") == clicks + 1);

        // Page 1 opens a multi-garment fitting whose Data JSON lists three clothes IDs in order.
        tapBanner(feed, 1);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent i = next(main, PgFittingRoom.class);
        assertEquals("FittingMuti", i.getStringExtra("Type"));
        assertEquals("1018,1027,1009", new JSONObject(i.getStringExtra("Data")).getString("ClothesIDs"));

        // Page 2 opens the detail of 1009, page 3 the clothes array of sort 1, and page 6 a web
        // view of the common-problem page.
        tapBanner(feed, 2);
        assertDetail(next(main, PgFittingClothesDetail.class), 1009);
        tapBanner(feed, 3);
        assertEquals(1, next(main, PgClothesArray.class).getIntExtra("ClothesArraySortID", 0));
        tapBanner(feed, 6);
        i = next(main, PgWebview.class);
        assertEquals("查看网页", i.getStringExtra("title"));
        assertEquals(Singleton.BaseUrl + "OtherInfo/CommonProblem.aspx", i.getStringExtra("url"));
        //createmodel and vip ask a guest to log in
        tapBanner(feed, 4);
        assertEquals("请先登录！", toast());
        next(main, PgUserLogin.class);
        tapBanner(feed, 5);
        next(main, PgUserLogin.class);
    }

    @Test
    public void everyAdTypeOpensItsTarget() throws Exception {
        // Calls OpenAdUrl directly with one hand-built JSON ad per type: the guest cases come
        // first, then newUser logs a user in for the gated types.
        opened();
        main.OpenAdUrl(new JSONObject("{type:'fitting',data:0}"));
        // A fitting ad with data 0 opens an empty fitting room without extras.
        assertNull(next(main, PgFittingRoom.class).getExtras());
        main.OpenAdUrl(new JSONObject("{type:'usermodel',data:0}"));
        // usermodel starts no activity; it turns the main pager to the model tab, index 1.
        assertEquals(1, ((myViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        main.OpenAdUrl(new JSONObject("{type:'help',data:0}"));
        Intent i = next(main, PgWebview.class);
        assertEquals("常见问题", i.getStringExtra("title"));
        assertEquals(Singleton.BaseUrl + "OtherInfo/CommonProblem.aspx", i.getStringExtra("url"));
        // A link ad hands its URL to the system with ACTION_VIEW, so the test reads the raw next
        // started activity rather than one of the app's classes.
        main.OpenAdUrl(new JSONObject("{type:'link',data:'http://shop.example.com/a'}"));
        i = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://shop.example.com/a", i.getDataString());
        // guestbook is gated while no one is logged in.
        main.OpenAdUrl(new JSONObject("{type:'guestbook',data:0}"));
        assertEquals("请先登录！", toast());
        next(main, PgUserLogin.class);

        // From here a user is logged in, so guestbook, vip and createmodel open their pages
        // directly.
        newUser();
        main.OpenAdUrl(new JSONObject("{type:'guestbook',data:0}"));
        next(main, PgUserGuestbook.class);
        main.OpenAdUrl(new JSONObject("{type:'vip',data:0}"));
        next(main, PgUserVIP.class);
        main.OpenAdUrl(new JSONObject("{type:'createmodel',data:0}"));
        assertNull(next(main, PgUserModelAdd.class).getExtras());
        // The data value of a clothesarray ad becomes the ClothesArraySortID extra.
        main.OpenAdUrl(new JSONObject("{type:'clothesarray',data:2}"));
        assertEquals(2, next(main, PgClothesArray.class).getIntExtra("ClothesArraySortID", 0));
    }

    @Test
    public void adErrorsKeepTheirTexts() throws Exception {
        // Each failing ad ends in its own toast text, and the last check shows that none of them
        // started an activity.
        opened();
        // Garment 9999 and outfit 99 are not on the server; their toasts come after a reply, so
        // the test waits for them.
        main.OpenAdUrl(new JSONObject("{type:'fitting',data:9999}"));
        waitToast("出错了：没有该衣服");
        main.OpenAdUrl(new JSONObject("{type:'commonfitting',data:99}"));
        waitToast("出错了：没有该搭配");
        // A clothes ad whose data is not a number has its toast up by the time the test reads it,
        // with no waiting.
        main.OpenAdUrl(new JSONObject("{type:'clothes',data:'x'}"));
        assertEquals("未能打开指定的链接！", toast());
        //an entry the server cannot answer for gives an empty reply
        synchronized (server) {
            server.clothes.put(9001, new JSONObject().put("ClothesID", 9001));
        }
        try {
            main.OpenAdUrl(new JSONObject("{type:'fitting',data:9001}"));
            waitToast("网络故障，请重试！");
        } finally {
            synchronized (server) {
                server.clothes.remove(9001);
            }
        }
        // None of the four failures, 9999, 99, 'x' and 9001, left a started activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void searchOpensFromTheBarAndTheIcon() {
        View feed = feed();
        // The search bar opens the search page without extras; the icon at the right opens the
        // same page.
        feed.findViewById(R.id.btnSearchBar).performClick();
        assertNull(next(main, PgFittingClothesSearch.class).getExtras());
        feed.findViewById(R.id.btnSearchRight).performClick();
        next(main, PgFittingClothesSearch.class);
    }

    @Test
    public void leftPromotionOpensTheFittingRoom() {
        // The left promotion opens an empty fitting room.
        feed().findViewById(R.id.btnSvLeft).performClick();
        assertNull(next(main, PgFittingRoom.class).getExtras());
    }

    @Test
    public void rightPromotionShowsTheModelTab() {
        // The right promotion starts no activity; it turns the main pager to the model tab.
        feed().findViewById(R.id.btnSvRight).performClick();
        assertEquals(1, ((myViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void moreAndTheOutfitsTitleOpenAllOutfits() {
        View feed = feed();
        // Both the more button and the outfits title image open PgCommonFitting.
        feed.findViewById(R.id.btnMoreFitting).performClick();
        assertNull(next(main, PgCommonFitting.class).getExtras());
        feed.findViewById(R.id.imgShowing).performClick();
        next(main, PgCommonFitting.class);
    }

    @Test
    public void featuredOutfitPreviewTriesTheWholeOutfit() throws Exception {
        View feed = feed();
        // Use counter of outfit 1, the first featured outfit, read before the preview tap.
        int uses = count(server.fittings, 1, "UseNumber");
        // The preview opens a multi fitting that carries the outfit ID as well as its garment IDs,
        // and the server then counts one more use.
        row(feed, R.id.linearFitting, 0).findViewById(R.id.ivPreview).performClick();
        Intent i = next(main, PgFittingRoom.class);
        assertEquals("FittingMuti", i.getStringExtra("Type"));
        JSONObject data = new JSONObject(i.getStringExtra("Data"));
        assertEquals(1, data.getInt("CommonFittingID"));
        assertEquals("1024,1012,1001", data.getString("ClothesIDs"));
        waitFor(() -> count(server.fittings, 1, "UseNumber") == uses + 1);
    }

    @Test
    public void outfitPieceAndComparisonPictureOpenTheDetail() {
        View feed = feed();
        // In outfit row 1 the second piece is garment 1016; in clothes row 1 the comparison
        // picture belongs to garment 1002.
        row(feed, R.id.linearFitting, 1).findViewById(R.id.ivPic2).performClick();
        assertDetail(next(main, PgFittingClothesDetail.class), 1016);
        row(feed, R.id.linearClothesList, 1).findViewById(R.id.ivCompare).performClick();
        assertDetail(next(main, PgFittingClothesDetail.class), 1002);
    }

    @Test
    public void sexFilterReloadsTheList() throws Exception {
        View feed = feed();
        feed.findViewById(R.id.btnSelectedSex).performClick();
        pick("男性");
        // The label changes at once, while the rows change only after a reload, which the test
        // waits for.
        assertEquals("男性", text(feed, R.id.lblSelectedSex));
        waitFor(() -> rows(feed, R.id.linearClothesList) == 10 && "黑色T恤".equals(first(feed, R.id.linearClothesList)));
        feed.findViewById(R.id.btnSelectedSex).performClick();
        // 不限 clears the filter: the label returns to its placeholder 性别 and the unfiltered list
        // again starts with 白色T恤.
        pick("不限");
        assertEquals("性别", text(feed, R.id.lblSelectedSex));
        waitFor(() -> "白色T恤".equals(first(feed, R.id.linearClothesList)));
    }

    @Test
    public void occasionFilterReloadsTheList() {
        View feed = feed();
        feed.findViewById(R.id.btnSelectedPlace).performClick();
        pick("居家");
        assertEquals("居家", text(feed, R.id.lblSelectedPlace));
        //1004, 1008, 1029, 1033 and 1054 are for home
        waitFor(() -> rows(feed, R.id.linearClothesList) == 5);
        assertEquals("粉色T恤", text(row(feed, R.id.linearClothesList, 0), R.id.lblTitle));
        assertEquals("居家卫衣", text(row(feed, R.id.linearClothesList, 4), R.id.lblTitle));
    }

    @Test
    public void filtersWithoutClothesAndBadRepliesShowRetryLabels() throws Exception {
        // Two labels are checked. A filter pair with no matching clothes leaves a single label
        // row. Tapping that row retries the load, and with a broken entry on the server the retry
        // yields the other label.
        View feed = feed();
        feed.findViewById(R.id.btnSelectedSex).performClick();
        pick("男性");
        waitFor(() -> "黑色T恤".equals(first(feed, R.id.linearClothesList)));
        feed.findViewById(R.id.btnSelectedPlace).performClick();
        pick("聚会");
        // With 男性 and 聚会 together the list becomes a single row holding the load-failed label.
        waitFor(() -> "加载失败，请重试".equals(first(feed, R.id.linearClothesList)));
        //a garment whose entry lacks its brand makes the reply unreadable
        synchronized (server) {
            // 9002 is copied from 1034 through toString and a re-parse, so removing its brand
            // below leaves 1034 itself untouched.
            server.clothes.put(9002, new JSONObject(server.clothes.get(1034).toString()).put("ClothesID", 9002).put("ClothesPlaceID", 5));
            server.clothes.get(9002).remove("ClothesBrandID");
        }
        try {
            // Tapping the label row retries the load; the label is matched by prefix, so text
            // after it is allowed.
            row(feed, R.id.linearClothesList, 0).performClick();
            waitFor(() -> first(feed, R.id.linearClothesList).startsWith("加载出错，请重试"));
        } finally {
            synchronized (server) {
                server.clothes.remove(9002);
            }
        }
    }

    @Test
    public void aPageOnItsWayIsAskedForOnceAndDroppedByAFilterChange() {
        View feed = feed();
        ScrollView sv = feed.findViewById(R.id.scrollDefault);
        // Setting hold to DefaultSearch keeps those replies back until quiet lets them through, so
        // the second pull comes while the first page is still on its way.
        server.hold = "DefaultSearch";
        release(sv, true);
        release(sv, true);
        quiet(); //lets the held replies through
        idle();
        // The pending page was asked for once: after it lands there are 20 rows, one page of ten
        // more, not 30.
        assertEquals(20, rows(feed, R.id.linearClothesList));
        server.hold = "DefaultSearch";
        // A held page is pending when the sex filter changes; once everything lands only the ten
        // male rows remain, so the stale page was not appended.
        release(sv, true);
        feed.findViewById(R.id.btnSelectedSex).performClick();
        pick("男性");
        quiet();
        idle();
        assertEquals(10, rows(feed, R.id.linearClothesList));
        assertEquals("黑色T恤", first(feed, R.id.linearClothesList));
    }

    @Test
    public void unreadableOutfitsShowARetryLabel() throws Exception {
        View feed = feed();
        synchronized (server) {
            // Outfit 99 is marked default but holds nothing else, and the feed cannot read it.
            server.fittings.put(99, new JSONObject().put("CommonFittingID", 99).put("IsDefault", 1));
        }
        try {
            // In these tests release with false reloads from the start; here the outfit section
            // becomes a single row with the error label.
            release((ScrollView) feed.findViewById(R.id.scrollDefault), false);
            waitFor(() -> "加载出错，请重试".equals(first(feed, R.id.linearFitting)));
        } finally {
            synchronized (server) {
                server.fittings.remove(99);
            }
        }
        // With 99 gone, tapping the label row reloads the four featured outfits.
        row(feed, R.id.linearFitting, 0).performClick();
        waitFor(() -> rows(feed, R.id.linearFitting) == 4);
    }

    @Test
    public void brandButtonOpensTheBrandList() {
        View feed = feed();
        // Row 2 is a garment of brand 3, and the brand button passes that ID to
        // PgClothesBrandList.
        row(feed, R.id.linearClothesList, 2).findViewById(R.id.btnBrand).performClick();
        assertEquals(3, next(main, PgClothesBrandList.class).getIntExtra("ClothesBrandID", 0));
    }

    @Test
    public void mainPictureAndTryOnButtonTryTheGarment() throws Exception {
        View feed = feed();
        // The main picture and the try-on button both open a single-garment fitting, and the Data
        // JSON also carries the garment's buy link.
        row(feed, R.id.linearClothesList, 0).findViewById(R.id.ivMain).performClick();
        assertFittingSingle(next(main, PgFittingRoom.class), 1001);
        row(feed, R.id.linearClothesList, 1).findViewById(R.id.btnFitting).performClick();
        Intent i = next(main, PgFittingRoom.class);
        assertFittingSingle(i, 1002);
        assertEquals("http://shop.example.com/item/1002", new JSONObject(i.getStringExtra("Data")).getString("BuyUrl"));
    }

    @Test
    public void favourButtonAddsAndRemovesAFavourite() throws Exception {
        View feed = feed();
        // The star of the first row, garment 1001, is tried first as a guest and then as a
        // logged-in user.
        ImageView star = row(feed, R.id.linearClothesList, 0).findViewById(R.id.btnFavor);
        star.performClick();
        assertEquals("请先登录！", toast());
        next(main, PgUserLogin.class);

        int uid = newUser().getInt("UserID");
        // The request shows a progress dialog the user cannot cancel; it is closed by the time the
        // success toast shows.
        star.performClick();
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(pd.isShowing());
        assertFalse(shadowOf(pd).isCancelable());
        waitToast("收藏成功！");
        assertTrue(star.isSelected());
        assertFalse(pd.isShowing());
        // The server's favourite list is checked as well as the star's selected state.
        assertTrue(server.favors.get(uid).contains(1001));
        // A second tap on a selected star removes the favourite.
        star.performClick();
        waitToast("取消收藏成功！");
        assertFalse(star.isSelected());
        assertFalse(server.favors.get(uid).contains(1001));
    }

    @Test
    public void favourStateComesFromTheServerAndStaysWhenRefused() throws Exception {
        View feed = feed();
        int uid = newUser().getInt("UserID");
        synchronized (server) {
            // Garment 1002 is a favourite on the server before the list reloads.
            server.favors.put(uid, new ArrayList<>(List.of(1002)));
        }
        // The reload builds the rows for the logged-in user, so row 1's star comes back selected
        // from the server's data.
        release((ScrollView) feed.findViewById(R.id.scrollDefault), false);
        waitFor(() -> rows(feed, R.id.linearClothesList) == 10 && row(feed, R.id.linearClothesList, 1).findViewById(R.id.btnFavor).isSelected());
        ImageView star = row(feed, R.id.linearClothesList, 0).findViewById(R.id.btnFavor), starred = row(feed, R.id.linearClothesList, 1).findViewById(R.id.btnFavor);
        assertFalse(star.isSelected());
        //the server has forgotten the session: it refuses both ways and the stars stay
        synchronized (server) {
            server.users.get(uid).put("Token", "");
        }
        // Each refused request shows its failure toast and leaves the star as it was: unselected
        // after a failed add, selected after a failed removal.
        star.performClick();
        waitToast("收藏失败！");
        assertFalse(star.isSelected());
        starred.performClick();
        waitToast("取消收藏失败！");
        assertTrue(starred.isSelected());
    }

    @Test
    public void pagingPullToRefreshAndTheSearchIconFade() {
        View feed = feed();
        ScrollView sv = feed.findViewById(R.id.scrollDefault);
        // Each pull up adds a page of ten, giving 20, 30, 40 and 50, then the last four for 54
        // garments in all; a further pull shows the no-more toast and adds nothing.
        for (int n = 20; n <= 50; n += 10) {
            release(sv, true);
            final int want = n;
            waitFor(() -> rows(feed, R.id.linearClothesList) == want);
        }
        release(sv, true);
        waitFor(() -> rows(feed, R.id.linearClothesList) == 54);
        release(sv, true);
        assertEquals("没有更多了！", toast());
        assertEquals(54, rows(feed, R.id.linearClothesList));

        // Each scroll is followed by a move event, after which the search icon's alpha is read:
        // 0.35 at 65 dp, 1 at 150 dp and 0 at 10 dp.
        sv.scrollTo(0, Singleton.dpTopx(65));
        touch(sv, MotionEvent.ACTION_MOVE);
        assertEquals(0.35f, feed.findViewById(R.id.btnSearchRight).getAlpha(), 0.01f);
        sv.scrollTo(0, Singleton.dpTopx(150));
        touch(sv, MotionEvent.ACTION_MOVE);
        assertEquals(1f, feed.findViewById(R.id.btnSearchRight).getAlpha(), 0f);
        sv.scrollTo(0, Singleton.dpTopx(10));
        touch(sv, MotionEvent.ACTION_MOVE);
        assertEquals(0f, feed.findViewById(R.id.btnSearchRight).getAlpha(), 0f);

        // A pull down goes back to the first ten rows.
        release(sv, false);
        waitFor(() -> rows(feed, R.id.linearClothesList) == 10);
        //coming back to the tab reloads only after 3 hours
        release(sv, true);
        waitFor(() -> rows(feed, R.id.linearClothesList) == 20);
        // Tapping the discovery button right after a load keeps the 20 rows.
        main.findViewById(R.id.btnDiscovery).performClick();
        assertEquals(20, rows(feed, R.id.linearClothesList));
        // Backdating lastRefreshTime by 181 minutes, one past the 180 of three hours, makes the
        // next tap reload the list down to ten rows.
        discovery().lastRefreshTime = new Date(System.currentTimeMillis() - 181 * 60000L);
        main.findViewById(R.id.btnDiscovery).performClick();
        waitFor(() -> rows(feed, R.id.linearClothesList) == 10);
    }
}
