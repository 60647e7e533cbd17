/*
 * Tests the clothes search screen reached from the home feed's search bar. The server sends
 * criteria groups, which are drawn in `linearSort` as rows of cells: child 0 is the icon, child 1
 * the label. Tapping criteria builds a title from their labels and asks the server for a match
 * count. The select button then slides in a paged result list. The helpers find cells by label and
 * wait out the 正在计算... placeholder after each tap, so the assertions read a settled count.
 */
package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fenvofen.clothing.Fitting.PgFittingClothesDetail;
import net.fenvofen.clothing.Fitting.PgFittingClothesSearch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PgFittingClothesSearchTest extends CatalogueTest {

    /**
     * Seven criteria rows is the fully loaded grid that the tests below index into.
     */
    private PgFittingClothesSearch open() {
        PgFittingClothesSearch s = open(null);
        waitFor(() -> rows(s.getWindow().getDecorView(), R.id.linearSort) == 7);
        return s;
    }

    //the search opened from the home tab, waited for until it shows that message
    private PgFittingClothesSearch open(String message) {
        feed().findViewById(R.id.btnSearchBar).performClick();
        PgFittingClothesSearch s = started(main, PgFittingClothesSearch.class);
        // With a message, the wait is for the first row to show that text instead of the grid,
        // which the error test needs.
        if (message != null) waitFor(() -> message.equals(first(s, R.id.linearSort)));
        return s;
    }

    //the icon of the criterion with that label
    private static View item(PgFittingClothesSearch s, String name) {
        // Scans every cell of every row. An unknown label fails the test with the label as its
        // message.
        ViewGroup sort = s.findViewById(R.id.linearSort);
        for (int r = 0; r < sort.getChildCount(); r++)
            for (int c = 0; c < ((ViewGroup) sort.getChildAt(r)).getChildCount(); c++) {
                ViewGroup v = (ViewGroup) ((ViewGroup) sort.getChildAt(r)).getChildAt(c);
                if (((TextView) v.getChildAt(1)).getText().toString().equals(name)) return v.getChildAt(0);
            }
        throw new AssertionError(name);
    }

    /**
     * The label text of cell c in criteria row r.
     */
    private static String label(PgFittingClothesSearch s, int r, int c) {
        return ((TextView) ((ViewGroup) ((ViewGroup) row(s, R.id.linearSort, r)).getChildAt(c)).getChildAt(1)).getText().toString();
    }

    //taps criteria and waits for the count
    private static void tap(PgFittingClothesSearch s, String... names) {
        for (String n : names) {
            item(s, n).performClick();
            waitFor(() -> !text(s, R.id.lblTitle2).equals("正在计算..."));
        }
    }

    /**
     * The slide animation moves `rightSpace`'s right margin: screen width once the results are in,
     * 0 once they are back.
     */
    private static int margin(View v) {
        return ((ConstraintLayout.LayoutParams) v.getLayoutParams()).rightMargin;
    }

    @Test
    public void criteriaShowAsIconGrid() {
        PgFittingClothesSearch s = open();
        // With nothing picked, the hint asks for a category and the select button is disabled.
        assertEquals("请选择分类", text(s, R.id.lblTitle2));
        assertEquals("男", label(s, 0, 0));
        assertEquals("外套", label(s, 3, 1));
        assertEquals("靴子", label(s, 6, 0));
        waitImage((ImageView) item(s, "男"));
        assertFalse(s.findViewById(R.id.btnSelect).isEnabled());
    }

    @Test
    public void missingOrUnreadableCriteriaShowRetryLabels() throws Exception {
        // The groups are swapped out and restored in finally. An empty array shows 没有分类数据！ in the
        // first row.
        JSONArray groups = server.searchGroups;
        server.searchGroups = new JSONArray();
        try {
            PgFittingClothesSearch s = open("没有分类数据！");
            // A group holding only its name and sort ID cannot be read as criteria. Tapping the
            // message reloads and shows the error label.
            server.searchGroups = new JSONArray().put(new JSONObject().put("Group", "性别").put("ClothesSortID", 901));
            row(s, R.id.linearSort, 0).performClick();
            waitFor(() -> "加载出错，点击重新加载！".equals(first(s, R.id.linearSort)));
        } finally {
            server.searchGroups = groups;
        }
    }

    @Test
    public void pickingCriteriaCountsTheClothes() {
        PgFittingClothesSearch s = open();
        // The title joins the picked labels with +, and women's T-shirts match five garments.
        tap(s, "女", "T恤");
        assertEquals("女+T恤", text(s, R.id.lblTitle));
        assertEquals("共 5 件", text(s, R.id.lblTitle2));
        assertTrue(s.findViewById(R.id.btnSelect).isEnabled());
    }

    @Test
    public void oneChoicePerGroupRejectedGroupsAndNoChoice() {
        PgFittingClothesSearch s = open();
        // Picking 男 after 女 replaces it, because one choice per group stays selected; the count
        // drops to 3.
        tap(s, "女", "T恤", "男");
        assertFalse(item(s, "女").isSelected());
        assertEquals("男+T恤", text(s, R.id.lblTitle));
        assertEquals("共 3 件", text(s, R.id.lblTitle2));
        tap(s, "19-35岁");
        assertEquals("共 1 件", text(s, R.id.lblTitle2));
        //a dress rules out tops and bottoms
        tap(s, "长裙");
        assertFalse(item(s, "T恤").isSelected());
        assertEquals("男+19-35岁+长裙", text(s, R.id.lblTitle));
        assertEquals("共 0 件", text(s, R.id.lblTitle2));
        // Zero matches leave the select button disabled.
        assertFalse(s.findViewById(R.id.btnSelect).isEnabled());
        // Tapping each chosen criterion again clears it. With none left, the title and hint return
        // to their defaults and select is disabled.
        tap(s, "长裙", "19-35岁", "男");
        assertEquals("衣服搜索", text(s, R.id.lblTitle));
        assertEquals("请选择搜索条件", text(s, R.id.lblTitle2));
        assertFalse(s.findViewById(R.id.btnSelect).isEnabled());
    }

    @Test
    public void resultsSlideInPageAndSlideBack() {
        PgFittingClothesSearch s = open();
        tap(s, "女");
        // 女 alone matches 40 garments. After select, the results slide in to the full screen width
        // and the select button hides.
        assertEquals("共 40 件", text(s, R.id.lblTitle2));
        s.findViewById(R.id.btnSelect).performClick();
        animate();
        assertEquals(Singleton.ScreenWidth, margin(s.findViewById(R.id.rightSpace)));
        assertFalse(visible(s.findViewById(R.id.btnSelect)));
        waitFor(() -> rows(s.getWindow().getDecorView(), R.id.linearClothesList) == 10);
        assertEquals("白色T恤", first(s, R.id.linearClothesList));
        ScrollView list = s.findViewById(R.id.scrollClothesList);
        // A pull-up at the bottom adds the next ten results.
        release(list, true);
        waitFor(() -> rows(s.getWindow().getDecorView(), R.id.linearClothesList) == 20);
        release(list, true);
        assertEquals(20, rows(s.getWindow().getDecorView(), R.id.linearClothesList));
        // Releasing at the top reloads from the first page of ten.
        release(list, false);
        waitFor(() -> rows(s.getWindow().getDecorView(), R.id.linearClothesList) == 10);

        // The first return only slides the results back and shows select again. The second return
        // finishes the screen.
        s.findViewById(R.id.btnReturn).performClick();
        animate();
        assertEquals(0, margin(s.findViewById(R.id.rightSpace)));
        assertTrue(visible(s.findViewById(R.id.btnSelect)));
        assertFalse(s.isFinishing());
        s.findViewById(R.id.btnReturn).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void resultOpensTheDetail() {
        PgFittingClothesSearch s = open();
        tap(s, "男", "外套");
        s.findViewById(R.id.btnSelect).performClick();
        // The men's coat results start with 夹克, and the icon of tile 1 opens garment 1043's
        // detail.
        waitFor(() -> "夹克".equals(first(s, R.id.linearClothesList)));
        tile(s, R.id.linearClothesList, 1).getChildAt(0).performClick();
        assertDetail(next(s, PgFittingClothesDetail.class), 1043);
    }
}
