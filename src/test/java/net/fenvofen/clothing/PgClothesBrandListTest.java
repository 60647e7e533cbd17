/*
 * Tests the brand picker, opened from the brand button of the home tab's first garment. Brands
 * appear as image tiles, three to a row, with five brands in two rows. Picking one selects its
 * tile, shows its name and garment count and enables the select button. Select slides in that
 * brand's two-column grid of clothes. Back slides the grid out again, and the return button
 * finishes the screen.
 */
package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

import net.fenvofen.clothing.Fitting.PgClothesBrandList;
import net.fenvofen.clothing.Fitting.PgFittingClothesDetail;

import org.junit.Test;

public class PgClothesBrandListTest extends CatalogueTest {

    private PgClothesBrandList open() {
        row(feed(), R.id.linearClothesList, 0).findViewById(R.id.btnBrand).performClick();
        PgClothesBrandList b = started(main, PgClothesBrandList.class);
        waitFor(() -> rows(b.getWindow().getDecorView(), R.id.linearBrand) == 2);
        return b;
    }

    private static ImageView brand(PgClothesBrandList b, int i) {
        // Brand i is at row i/3, column i%3; for example, brand 4 is row 1, column 1, the last of
        // the five tiles.
        return (ImageView) ((ViewGroup) row(b, R.id.linearBrand, i / 3)).getChildAt(i % 3);
    }

    @Test
    public void allBrandsShowAsTiles() {
        PgClothesBrandList b = open();
        assertEquals("请选择一个品牌", text(b, R.id.lblTitle2));
        assertEquals(3, ((ViewGroup) row(b, R.id.linearBrand, 0)).getChildCount());
        assertEquals(2, ((ViewGroup) row(b, R.id.linearBrand, 1)).getChildCount());
        waitImage(brand(b, 4));
        // Until a brand is picked, there is nothing to select.
        assertFalse(b.findViewById(R.id.btnSelect).isEnabled());
    }

    @Test
    public void pickingABrandShowsItsNameAndCount() {
        PgClothesBrandList b = open();
        brand(b, 1).performClick();
        assertTrue(brand(b, 1).isSelected());
        assertEquals("都市丽人", text(b, R.id.lblTitle));
        assertEquals("共 18 件", text(b, R.id.lblTitle2));
        assertTrue(b.findViewById(R.id.btnSelect).isEnabled());
        brand(b, 4).performClick();
        assertEquals("绅士堂", text(b, R.id.lblTitle));
        assertEquals("共 8 件", text(b, R.id.lblTitle2));
    }

    @Test
    public void brandClothesSlideInAndBack() {
        PgClothesBrandList b = open();
        brand(b, 1).performClick();
        b.findViewById(R.id.btnSelect).performClick();
        animate();
        // Nine rows of two tiles hold the brand's eighteen garments, matching the count shown for
        // this brand.
        waitFor(() -> rows(b.getWindow().getDecorView(), R.id.linearClothesList) == 9);
        assertEquals("粉色T恤", first(b, R.id.linearClothesList));
        // Tile 17 is row 8, column 1, the last garment, so its image arrives only after the whole
        // grid has loaded.
        waitImage((ImageView) tile(b, R.id.linearClothesList, 17).getChildAt(0));
        assertFalse(visible(b.findViewById(R.id.btnSelect)));
        // While the brand's clothes are showing, back only slides them away and the screen stays
        // open.
        b.onBackPressed();
        animate();
        assertTrue(visible(b.findViewById(R.id.btnSelect)));
        assertFalse(b.isFinishing());
        b.findViewById(R.id.btnReturn).performClick();
        assertTrue(b.isFinishing());
    }

    @Test
    public void brandGarmentOpensTheDetail() {
        PgClothesBrandList b = open();
        brand(b, 2).performClick();
        b.findViewById(R.id.btnSelect).performClick();
        waitFor(() -> rows(b.getWindow().getDecorView(), R.id.linearClothesList) == 4);
        // Tile 1 is row 0, column 1; child 0 is its picture.
        tile(b, R.id.linearClothesList, 1).getChildAt(0).performClick();
        assertDetail(next(b, PgFittingClothesDetail.class), 1007);
    }
}
