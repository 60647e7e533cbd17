/*
 * Tests the built-in avatar page reached from the Me tab's avatar sheet. All 90 avatars load in a
 * grid of three per row. Tapping one stores its path on the server, closes the page and shows it
 * as the Me tab's head, while a guest's tap fails and leaves the page open.
 */
package net.fenvofen.clothing;

import static net.fenvofen.clothing.PgMainUserTest.bitmap;
import static net.fenvofen.clothing.PgMainUserTest.meTab;
import static net.fenvofen.clothing.PgMainUserTest.sheetItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.fenvofen.clothing.User.PgUseSystemHead;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** PgUseSystemHead (Y1–Y2), reached from the Me tab's avatar sheet. */
public class PgUseSystemHeadTest extends AppTest {

    PgUseSystemHead page;

    ImageView head(int n) {
        ViewGroup rows = page.findViewById(R.id.linearHead);
        // Avatars are numbered from 1, three to a row, so n = 5 sits at row (5 - 1) / 3 = 1, cell
        // (5 - 1) % 3 = 1.
        return (ImageView) ((ViewGroup) rows.getChildAt((n - 1) / 3)).getChildAt((n - 1) % 3);
    }

    PgUseSystemHead openHeads() {
        View me = meTab(main);
        me.findViewById(R.id.btnHead).performClick();
        sheetItem("系统自带头像").performClick();
        return page = Robolectric.buildActivity(PgUseSystemHead.class, next(main, PgUseSystemHead.class)).setup().get();
    }

    @Test
    public void pickABuiltInAvatar() throws Exception {
        openApp();
        JSONObject user = newUser();
        openHeads();
        assertEquals(30, ((ViewGroup) page.findViewById(R.id.linearHead)).getChildCount());
        waitFor(() -> {
            // 30 rows of three: the wait ends only when every one of the 90 images has a bitmap.
            for (int n = 1; n <= 90; n++) if (bitmap(head(n)) == null) return false;
            return true;
        });
        assertFalse(bitmap(head(5)).sameAs(bitmap(head(6))));

        head(5).performClick();
        waitToast("更换头像成功！");
        assertTrue(page.isFinishing());
        assertEquals("System/5.jpg", server.users.get(user.getInt("UserID")).getString("HeadPath"));
        ImageView shown = meTab(main).findViewById(R.id.btnHead);
        waitFor(() -> bitmap(shown) != null && bitmap(shown).sameAs(bitmap(head(5))));
    }

    @Test
    public void aGuestCannotChangeIt() throws Exception {
        openApp();
        newUser();
        openHeads();
        // The user is cleared only after the page opened, so the page is shown but the change
        // request is made as a guest.
        UserInfo.ClearInstonce();
        head(7).performClick();
        waitToast("更换头像失败！");
        assertFalse(page.isFinishing());
    }
}
