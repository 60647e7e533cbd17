/*
 * Robolectric test that builds the album screen through its whole lifecycle and checks that its
 * window holds a view showing the album title text.
 */
package net.fenvofen.clothing;

import static net.fenvofen.clothing.PgMain_UserModelTest.withText;
import static org.junit.Assert.assertNotNull;

import net.fenvofen.clothing.User.PgUserModelAblum;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PgUserModelAblumTest extends AppTest {

    @Test
    public void showsItsLayout() {
        PgUserModelAblum album = Robolectric.buildActivity(PgUserModelAblum.class).setup().get();
        assertNotNull(withText(album.getWindow().getDecorView(), "形象相册"));
    }
}
