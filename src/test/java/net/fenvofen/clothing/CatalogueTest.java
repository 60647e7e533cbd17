package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.fenvofen.clothing.Controls.ADViewPager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Helpers of the home tab and catalogue tests: the tabs' views, action sheets, pull gestures, toasts and intents. */
public abstract class CatalogueTest extends AppTest {

    //the view of PgMain's tab fragment of that class
    protected View tab(Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError(type.getSimpleName());
    }

    //opens the app, leaving no started activity behind (the consent asks for permissions)
    protected PgMain opened() {
        openApp();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    //opens the app and waits for the home tab's outfits and first page of clothes
    protected View feed() {
        opened();
        final View v = tab(PgMain_Discovery.class);
        waitFor(() -> rows(v, R.id.linearClothesList) == 10 && ((ViewGroup) v.findViewById(R.id.linearFitting)).getChildAt(0).findViewById(R.id.ivPreview) != null);
        return v;
    }

    //taps the home tab's banner image of page i
    protected static void tapBanner(View feed, int i) {
        ADViewPager ad = feed.findViewById(R.id.vAD);
        idle(); //a turn the banner's timer has already asked for comes first
        ad.setCurrentItem(i, false);
        idle();
        for (int k = 0; k < ad.getChildCount(); k++) if (ad.getChildAt(k).getTag().equals(i)) ad.getChildAt(k).performClick();
    }

    //lets the slide animations end
    protected static void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    protected static int rows(View screen, int list) {
        return ((ViewGroup) screen.findViewById(list)).getChildCount();
    }

    protected static View row(View screen, int list, int i) {
        return ((ViewGroup) screen.findViewById(list)).getChildAt(i);
    }

    protected static View row(Activity a, int list, int i) {
        return row(a.getWindow().getDecorView(), list, i);
    }

    //the first text of a list's first child (a message label or a tile's title)
    protected static String first(View screen, int list) {
        return firstText(row(screen, list, 0));
    }

    protected static String first(Activity a, int list) {
        return first(a.getWindow().getDecorView(), list);
    }

    //the message label a list ends with
    protected static String last(Activity a, int list) {
        ViewGroup v = a.findViewById(list);
        return ((TextView) v.getChildAt(v.getChildCount() - 1)).getText().toString();
    }

    private static String firstText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = firstText(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }

    //the tile (vertical block) k of a two-column grid
    protected static ViewGroup tile(Activity a, int list, int k) {
        return (ViewGroup) ((ViewGroup) row(a, list, k / 2)).getChildAt(k % 2);
    }

    protected static void waitImage(final ImageView v) {
        waitFor(() -> v.getDrawable() != null);
    }

    //taps the item of the action sheet on show
    protected static void pick(String item) {
        ViewGroup sheet = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < sheet.getChildCount(); i++)
            if (sheet.getChildAt(i) instanceof Button && ((Button) sheet.getChildAt(i)).getText().toString().equals(item)) {
                sheet.getChildAt(i).performClick();
                idle();
                return;
            }
        throw new AssertionError("no item " + item);
    }

    protected static void assertFittingSingle(Intent i, int clothesID) throws Exception {
        assertEquals("FittingSingle", i.getStringExtra("Type"));
        assertEquals(clothesID, new JSONObject(i.getStringExtra("Data")).getInt("ClothesID"));
    }

    protected static void assertDetail(Intent i, int clothesID) {
        assertEquals(clothesID, i.getIntExtra("ClothesID", 0));
        assertEquals(true, i.getBooleanExtra("IsEnabledFitting", false));
    }

    //a server counter of a seed record (ClickNumber, UseNumber, BuyNumber)
    protected static int count(java.util.Map<Integer, JSONObject> map, int id, String key) {
        synchronized (server) {
            return map.get(id).optInt(key);
        }
    }

    protected static boolean visible(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    //what check reads while the server lists garment 1001 without its title
    protected static <T> T untitled(Callable<T> check) throws Exception {
        JSONObject kept = server.clothes.get(1001);
        synchronized (server) {
            server.clothes.put(1001, new JSONObject(kept.toString()));
            server.clothes.get(1001).remove("Title");
        }
        try {
            return check.call();
        } finally {
            synchronized (server) {
                server.clothes.put(1001, kept);
            }
        }
    }
}
