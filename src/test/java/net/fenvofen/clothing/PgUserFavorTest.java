/*
 * Tests the favourites page opened from the Me tab: the grid of favourited clothes, opening a
 * favourite's detail, and select mode with ticking, select-all and deleting. open creates a fresh
 * user, adds each favourite through the API before the page opens, and waits for the loading text
 * to go, so every check sees a finished list. untitled runs its body while the server lists a
 * favourite without its title.
 */
package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvofen.clothing.Fitting.PgFittingClothesDetail;
import net.fenvofen.clothing.User.PgUserFavor;

import org.junit.Test;

import java.util.List;

public class PgUserFavorTest extends CatalogueTest {

    /**
     * The user id open created, which the delete test uses to read that user's favourites on the
     * server.
     */
    private int uid;

    //a new user who favoured these clothes opens 我的收藏 from the Me tab
    private PgUserFavor open(int... clothes) throws Exception {
        opened();
        uid = newUser().getInt("UserID");
        for (int id : clothes) Singleton.getApiResult("API_User.ashx", "AddFavor=yes&ClothesID=" + id);
        main.findViewById(R.id.btnUser).performClick();
        tab(PgMain_User.class).findViewById(R.id.btnFavor).performClick();
        PgUserFavor f = started(main, PgUserFavor.class);
        // The wait ends once the first grid entry is no longer the loading placeholder, whether
        // the list loaded or failed.
        waitFor(() -> !"正在加载...".equals(first(f, R.id.linearFitting)));
        return f;
    }

    //the tick over favourite k (it takes the taps)
    private static View tick(PgUserFavor f, int k) {
        // Child 0 of a tile is the image, child 1 the tick, and child 2 the caption.
        return tile(f, R.id.linearFitting, k).getChildAt(1);
    }

    @Test
    public void favouritesShowAsGrid() throws Exception {
        PgUserFavor f = open(1001, 1035, 1020);
        assertEquals("共3件", text(f, R.id.lblTitle2));
        // Three favourites fill two grid rows.
        assertEquals(2, rows(f.getWindow().getDecorView(), R.id.linearFitting));
        assertEquals("红色短裙", first(f, R.id.linearFitting));
        // The caption is read only after the third tile's image has loaded.
        waitImage((ImageView) tile(f, R.id.linearFitting, 2).getChildAt(0));
        assertEquals("白色T恤", ((TextView) tile(f, R.id.linearFitting, 2).getChildAt(2)).getText().toString());

        f = open();
        assertEquals("没有收藏衣服！", first(f, R.id.linearFitting));
        assertEquals("共0件", text(f, R.id.lblTitle2));
        //a favourite the server lists without its title
        assertEquals("加载出错，点击重新加载！", untitled(() -> last(open(1001), R.id.linearFitting)));
    }

    @Test
    public void favouriteOpensTheDetail() throws Exception {
        PgUserFavor f = open(1001, 1035);
        // Outside select mode, tapping a tick opens that favourite's detail, here 1001.
        tick(f, 1).performClick();
        assertDetail(next(f, PgFittingClothesDetail.class), 1001);
    }

    @Test
    public void selectModeTicksCountsAndEnds() throws Exception {
        PgUserFavor f = open(1001, 1035, 1020);
        f.findViewById(R.id.btnSelect).performClick();
        assertEquals("取消", text(f, R.id.btnSelect));
        assertTrue(visible(f.findViewById(R.id.btnSelectAll)));
        // Select mode renames the button, shows select-all and brings the bottom bar to full
        // opacity. Leaving it clears every tick and restores the total count.
        assertEquals(1f, f.findViewById(R.id.viewBottom).getAlpha(), 0f);
        tick(f, 0).performClick();
        assertTrue(tick(f, 0).isSelected());
        assertEquals("已选择1件", text(f, R.id.lblTitle2));
        tick(f, 0).performClick();
        assertEquals("已选择0件", text(f, R.id.lblTitle2));
        f.findViewById(R.id.btnSelectAll).performClick();
        assertEquals("已选择3件", text(f, R.id.lblTitle2));
        assertTrue(tick(f, 2).isSelected());
        f.findViewById(R.id.btnSelect).performClick();
        assertEquals("选择", text(f, R.id.btnSelect));
        assertEquals("共3件", text(f, R.id.lblTitle2));
        assertFalse(tick(f, 2).isSelected());
        assertFalse(visible(f.findViewById(R.id.btnSelectAll)));
        assertEquals(0f, f.findViewById(R.id.viewBottom).getAlpha(), 0f);
    }

    //a list that stopped at a favourite listed without its title: what it drew is chosen as before
    @Test
    public void selectModeAfterAListThatStoppedPartway() throws Exception {
        // With the list stopped after its first tile, select-all picks only what was drawn, so the
        // count is 1 and the total afterwards is 1.
        PgUserFavor f = untitled(() -> open(1035, 1001));
        assertEquals("加载出错，点击重新加载！", last(f, R.id.linearFitting));
        f.findViewById(R.id.btnSelect).performClick();
        f.findViewById(R.id.btnSelectAll).performClick();
        assertEquals("已选择1件", text(f, R.id.lblTitle2));
        assertTrue(tick(f, 0).isSelected());
        tick(f, 0).performClick();
        assertEquals("已选择0件", text(f, R.id.lblTitle2));
        f.findViewById(R.id.btnDelete).performClick();
        assertEquals("至少应选择一个！", toast());
        f.findViewById(R.id.btnSelect).performClick();
        assertEquals("共1件", text(f, R.id.lblTitle2));
    }

    @Test
    public void deleteRemovesTheTickedFavourites() throws Exception {
        PgUserFavor f = open();
        f.findViewById(R.id.btnDelete).performClick();
        // With no favourites, delete gives a different toast from the none-ticked one.
        assertEquals("无法选择，因为还没有任何收藏！", toast());

        f = open(1001, 1035, 1020);
        f.findViewById(R.id.btnSelect).performClick();
        f.findViewById(R.id.btnDelete).performClick();
        assertEquals("至少应选择一个！", toast());
        tick(f, 0).performClick();
        // Ticks 1001 and 1020, so only 1035 should remain once the deletion is confirmed in the
        // sheet.
        tick(f, 2).performClick();
        f.findViewById(R.id.btnDelete).performClick();
        pick("删除收藏");
        // f is reassigned above, so the lambdas below capture this effectively final copy instead.
        PgUserFavor g = f;
        waitToast("已删除所选！");
        waitFor(() -> "共1件".equals(text(g, R.id.lblTitle2)));
        assertEquals(List.of(1035), server.favors.get(uid));
        assertEquals("选择", text(f, R.id.btnSelect));
        // After the reload the one remaining favourite leads the grid, and select mode has ended.
        assertEquals("男士白衬衫", first(f, R.id.linearFitting));
    }
}
