/*
 * Tests the 试穿记录 screen, PgUserHistory. open() makes a new user, records a fitting of the given
 * clothes through the same API_Fitting call the room uses, opens the screen from the Me tab and
 * waits until the loading text is gone. The tests check the grid, trying a garment on again, and
 * clearing the history.
 */
package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import net.fenvofen.clothing.Fitting.PgFittingRoom;
import net.fenvofen.clothing.User.PgUserHistory;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;

public class PgUserHistoryTest extends CatalogueTest {

    private int uid;

    //a new user who tried these clothes on (as the fitting room asks the server) opens 试穿记录 from the Me tab
    private PgUserHistory open(String clothes) throws Exception {
        opened();
        uid = newUser().getInt("UserID");
        // An empty string skips the server call, so the user starts with no history.
        if (!clothes.isEmpty())
            try (InputStream in = new URL(Singleton.getApiUrl("API_Fitting.aspx", "fitpush=yes&ModelID=13&ClothesIDs=" + clothes)).openStream()) {
                // The whole reply is read so the record exists before the screen loads.
                in.readAllBytes();
            }
        main.findViewById(R.id.btnUser).performClick();
        tab(PgMain_User.class).findViewById(R.id.btnHistory).performClick();
        PgUserHistory h = started(main, PgUserHistory.class);
        waitFor(() -> !"正在加载...".equals(first(h, R.id.linearFitting)));
        return h;
    }

    @Test
    public void triedClothesShowAsGrid() throws Exception {
        PgUserHistory h = open("1012,1001,1024");
        assertEquals("共3件", text(h, R.id.lblTitle2));
        // Three garments two to a row take 2 rows.
        assertEquals(2, rows(h.getWindow().getDecorView(), R.id.linearFitting));
        assertEquals("小白鞋", first(h, R.id.linearFitting));
        waitImage((ImageView) tile(h, R.id.linearFitting, 2).getChildAt(0));

        h = open("");
        assertEquals("没有试穿记录！", first(h, R.id.linearFitting));
        //a record the server lists without its title
        assertEquals("加载出错，点击重新加载！", untitled(() -> last(open("1001"), R.id.linearFitting)));
    }

    @Test
    public void tappingAGarmentTriesItAgain() throws Exception {
        PgUserHistory h = open("1012,1001");
        // Tapping a tile's picture starts the room for that one garment, here 1012.
        tile(h, R.id.linearFitting, 1).getChildAt(0).performClick();
        assertFittingSingle(next(h, PgFittingRoom.class), 1012);
    }

    @Test
    public void clearEmptiesTheScreenAndTheServer() throws Exception {
        PgUserHistory h = open("1012,1001");
        h.findViewById(R.id.btnClear).performClick();
        pick("清除");
        waitToast("清除成功！");
        assertEquals("共0件", text(h, R.id.lblTitle2));
        assertEquals(0, rows(h.getWindow().getDecorView(), R.id.linearFitting));
        waitFor(() -> server.history.get(uid).isEmpty());
        // The user's entry stays on the server but with an empty list.
        assertTrue(server.history.containsKey(uid));
    }
}
