/*
 * Tests the topic screen, which shows a header and a two-column grid of garments, opened from home
 * banner page 3 or through OpenAdUrl with a topic id. The tests check the header, paging, the
 * detail, buy and try-on buttons, and empty or unknown topics. Some tests change a server record
 * under the server's lock and restore it in a finally block, so later tests still see the seed
 * data.
 */
package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ScrollView;

import net.fenvofen.clothing.Fitting.PgClothesArray;
import net.fenvofen.clothing.Fitting.PgFittingClothesDetail;
import net.fenvofen.clothing.Fitting.PgFittingRoom;
import net.fenvofen.clothing.Other.PgWebview;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PgClothesArrayTest extends CatalogueTest {

    //the topic of the home tab's banner page 3, loaded
    private PgClothesArray open() {
        tapBanner(feed(), 3);
        PgClothesArray a = started(main, PgClothesArray.class);
        // Ten rows of the two-column grid hold the first twenty tiles.
        waitFor(() -> rows(a.getWindow().getDecorView(), R.id.linearClothesList) == 10);
        return a;
    }

    //the topic of that id as its banner opens it
    private PgClothesArray open(int id) throws Exception {
        // This goes through the same banner handler as a tap, with the topic id as its data.
        main.OpenAdUrl(new JSONObject().put("type", "clothesarray").put("data", id));
        return started(main, PgClothesArray.class);
    }

    @Test
    public void headerShowsTheTopic() throws Exception {
        PgClothesArray a = open();
        assertEquals("夏日清凉", text(a, R.id.lblTitle));
        assertEquals("轻薄透气的夏季单品", text(a, R.id.lblTitle2));
        PgClothesArray none = open(99);
        // Topic 99 isn't on the server, so the header shows the error title once the reply
        // arrives.
        waitFor(() -> text(none, R.id.lblTitle).equals("错误"));
        assertEquals("没有该专题！", text(none, R.id.lblTitle2));
    }

    @Test
    public void collectionPagesToItsEnd() throws Exception {
        PgClothesArray a = open();
        assertEquals("白色T恤", first(a, R.id.linearClothesList));
        // Tile 19 is row 9, column 1 (19/2, 19%2), the last tile of the first page; once its image
        // is in, that page has loaded.
        waitImage((ImageView) tile(a, R.id.linearClothesList, 19).getChildAt(0));
        ScrollView sv = a.findViewById(R.id.scrollClothesList);
        // Lifting the finger at the bottom asks for the next page, which adds just one row here.
        release(sv, true);
        waitFor(() -> rows(a.getWindow().getDecorView(), R.id.linearClothesList) == 11);
        release(sv, true);
        // A second pull at the bottom finds no more garments and only shows this toast.
        assertEquals("没有了！", toast());
        // Releasing at the top reloads from the first page, so the grid drops back to ten rows.
        release(sv, false);
        waitFor(() -> rows(a.getWindow().getDecorView(), R.id.linearClothesList) == 10);
        //a topic without clothes says so
        synchronized (server) {
            // The server reads its data under this lock while it answers, so the empty topic is
            // added under the same lock.
            server.topics.put(97, new JSONObject().put("ClothesArraySortID", 97).put("Name", "空").put("Describe", "无").put("ClothesIDs", new JSONArray()));
        }
        try {
            PgClothesArray empty = open(97);
            waitFor(() -> "该专题还没有衣服！".equals(first(empty, R.id.linearClothesList)));
        } finally {
            synchronized (server) {
                server.topics.remove(97);
            }
        }
    }

    @Test
    public void pictureOpensTheDetail() {
        PgClothesArray a = open();
        // Tile 3 is row 1, column 1; its child 0 is the picture.
        tile(a, R.id.linearClothesList, 3).getChildAt(0).performClick();
        assertDetail(next(a, PgFittingClothesDetail.class), 1004);
    }

    @Test
    public void buyOpensTheShopPageAndCountsIt() {
        PgClothesArray a = open();
        // The counter is read before the tap, so the wait below can expect exactly one more.
        int bought = count(server.clothes, 1002, "BuyNumber");
        tile(a, R.id.linearClothesList, 1).getChildAt(2).performClick();
        Intent i = next(a, PgWebview.class);
        assertEquals("购买衣服", i.getStringExtra("title"));
        assertEquals("http://shop.example.com/item/1002", i.getStringExtra("url"));
        // The count may reach the server after the shop page has started, so it is polled.
        waitFor(() -> count(server.clothes, 1002, "BuyNumber") == bought + 1);
    }

    @Test
    public void tryOnFetchesTheGarmentForTheFittingRoom() throws Exception {
        PgClothesArray a = open();
        tile(a, R.id.linearClothesList, 2).getChildAt(3).performClick();
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("开始试穿，请稍后...", shadowOf(pd).getMessage());
        // The fitting room starts only after the garment has been fetched, and by then the spinner
        // has closed.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(false, pd.isShowing());
        assertFittingSingle(next(a, PgFittingRoom.class), 1003);
        //the server cannot answer for the garment
        JSONObject kept = server.clothes.get(1004);
        synchronized (server) {
            // A record holding only its id leaves the server unable to answer for the garment, so
            // the app shows its network error toast.
            server.clothes.put(1004, new JSONObject().put("ClothesID", 1004));
        }
        try {
            tile(a, R.id.linearClothesList, 3).getChildAt(3).performClick();
            waitToast("网络故障，请重试！");
        } finally {
            synchronized (server) {
                server.clothes.put(1004, kept);
            }
        }
    }
}
