/*
 * Drives the shared-outfit list screen against the CatalogueTest server. Each test opens the
 * screen from the home feed's more button and waits for the first ten outfit rows. The tests then
 * check paging, an empty reply, the preview tap and a garment tap. In these tests `release(sv,
 * true)` asks for the next page and `release(sv, false)` reloads from the first page.
 * `server.fittings` is state that one test clears and then restores under the server's lock.
 */
package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ScrollView;

import net.fenvofen.clothing.Fitting.PgCommonFitting;
import net.fenvofen.clothing.Fitting.PgFittingClothesDetail;
import net.fenvofen.clothing.Fitting.PgFittingRoom;

import org.json.JSONObject;
import org.junit.Test;

public class PgCommonFittingTest extends CatalogueTest {

    /**
     * Waiting for exactly ten rows, the first page, makes row indexes 0 to 9 readable in every
     * test that calls this.
     */
    private PgCommonFitting open() {
        feed().findViewById(R.id.btnMoreFitting).performClick();
        PgCommonFitting c = started(main, PgCommonFitting.class);
        waitFor(() -> rows(c.getWindow().getDecorView(), R.id.linearFitting) == 10);
        return c;
    }

    @Test
    public void outfitsPageToTheirEnd() {
        PgCommonFitting c = open();
        assertEquals("清爽休闲", text(row(c, R.id.linearFitting, 0), R.id.lblRemark));
        // The tenth row's picture is waited for before paging, so the first page has fully drawn
        // when the scroll view is released.
        waitImage((ImageView) row(c, R.id.linearFitting, 9).findViewById(R.id.ivPreview));
        ScrollView sv = c.findViewById(R.id.scrollDefault);
        release(sv, true);
        // The second page adds two outfits, so the list holds 10 + 2 = 12 rows. A further pull-up
        // finds nothing and says so in a toast.
        waitFor(() -> rows(c.getWindow().getDecorView(), R.id.linearFitting) == 12);
        assertEquals("绅士风度", text(row(c, R.id.linearFitting, 11), R.id.lblRemark));
        release(sv, true);
        assertEquals("没有更多了！", toast());
        // Releasing at the top reloads from the first page, which drops the list back to ten rows.
        release(sv, false);
        waitFor(() -> rows(c.getWindow().getDecorView(), R.id.linearFitting) == 10);
    }

    //a second pull up before the page's reply is in lists the page once
    @Test
    public void aPageAskedTwiceIsListedOnce() {
        PgCommonFitting c = open();
        waitImage((ImageView) row(c, R.id.linearFitting, 9).findViewById(R.id.ivPreview));
        ScrollView sv = c.findViewById(R.id.scrollDefault);
        // Requests containing CommonFittingAll are held by the server, so both pull-ups ask for
        // the same page before either reply is in.
        server.hold = "CommonFittingAll";
        release(sv, true);
        release(sv, true);
        quiet();
        idle();
        // Twelve rows, not fourteen, shows the page asked twice was added once; the next pull-up
        // still reports the end.
        assertEquals(12, rows(c.getWindow().getDecorView(), R.id.linearFitting));
        assertEquals("绅士风度", text(row(c, R.id.linearFitting, 11), R.id.lblRemark));
        release(sv, true);
        assertEquals("没有更多了！", toast());
    }

    @Test
    public void noOutfitsShowARetryLabel() {
        PgCommonFitting c = open();
        // A copy of the outfits is kept so the finally block restores them even if the wait fails.
        // Both changes hold the server's monitor.
        java.util.Map<Integer, JSONObject> kept = new java.util.LinkedHashMap<>(server.fittings);
        synchronized (server) {
            server.fittings.clear();
        }
        try {
            release((ScrollView) c.findViewById(R.id.scrollDefault), false);
            // With no outfits, the first row of the list is the retry label instead of an outfit.
            waitFor(() -> "加载失败，请重试".equals(first(c, R.id.linearFitting)));
        } finally {
            synchronized (server) {
                server.fittings.putAll(kept);
            }
        }
        // With the outfits back, tapping the retry label loads the first page of ten again.
        row(c, R.id.linearFitting, 0).performClick();
        waitFor(() -> rows(c.getWindow().getDecorView(), R.id.linearFitting) == 10);
    }

    @Test
    public void previewTriesTheWholeOutfit() throws Exception {
        PgCommonFitting c = open();
        // Row index 4 is outfit 5. Its UseNumber is read before the tap so the increase can be
        // checked.
        int uses = count(server.fittings, 5, "UseNumber");
        row(c, R.id.linearFitting, 4).findViewById(R.id.ivPreview).performClick();
        Intent i = next(c, PgFittingRoom.class);
        // The fitting room gets type FittingMuti and a JSON Data extra with model 15 and the
        // outfit's clothes IDs in order.
        assertEquals("FittingMuti", i.getStringExtra("Type"));
        JSONObject data = new JSONObject(i.getStringExtra("Data"));
        assertEquals(15, data.getInt("ModelID"));
        assertEquals("1041,1038,1035,1037", data.getString("ClothesIDs"));
        // The use count rises through a separate server request, so it is waited for instead of
        // asserted at once.
        waitFor(() -> count(server.fittings, 5, "UseNumber") == uses + 1);
    }

    @Test
    public void pieceOpensTheDetail() {
        PgCommonFitting c = open();
        // The third piece picture of row 6 opens the detail screen for garment 1045.
        row(c, R.id.linearFitting, 6).findViewById(R.id.ivPic3).performClick();
        assertDetail(next(c, PgFittingClothesDetail.class), 1045);
    }
}
