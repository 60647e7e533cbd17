/*
 * Robolectric tests drive the scene picker that the fitting room opens, and the room's handling of
 * the intent the picker sends back. Most tests open the room, tap through to the picker, wait for
 * the first page's rows, then check tabs, columns, the returned intent and the room after that
 * intent is delivered. Several tests change rows in the shared `server.scenes` map and put them
 * back in finally blocks, so later tests see the same data. Pages and tabs are found by child
 * index, so tab n controls page n.
 */
package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.fenvofen.clothing.Controls.FittingScene_PagerItem;
import net.fenvofen.clothing.Fitting.PgFittingRoom;
import net.fenvofen.clothing.Fitting.PgFittingScene;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class PgFittingSceneTest extends FittingTest {

    //场景 of the room
    private PgFittingScene openScenes(PgFittingRoom room) {
        tap(room.findViewById(R.id.btnChangeScene));
        final PgFittingScene scenes = started(room, PgFittingScene.class);
        // Rows arrive asynchronously, so callers can rely on page 0 existing and holding at least
        // one row before they index into it.
        waitFor(() -> page(scenes, 0) != null && page(scenes, 0).jsonData.size() > 0);
        return scenes;
    }

    private static FittingScene_PagerItem page(PgFittingScene scenes, int tab) {
        // Indexes line up with `tab()`, and the cast holds only while every child of `viewPager`
        // is a pager item.
        return (FittingScene_PagerItem) ((LinearLayout) scenes.findViewById(R.id.viewPager)).getChildAt(tab);
    }

    private static Button tab(PgFittingScene scenes, int tab) {
        return (Button) ((LinearLayout) scenes.findViewById(R.id.viewNavigate)).getChildAt(tab);
    }

    //S1: 全部 and one tab per scene sort; each tab shows its scenes in two columns
    @Test
    public void browsesTheScenesBySort() {
        final PgFittingScene scenes = openScenes(openRoom());
        // Four buttons: 全部 followed by the three scene sorts present in the test data.
        assertEquals(4, ((LinearLayout) scenes.findViewById(R.id.viewNavigate)).getChildCount());
        assertEquals("全部", tab(scenes, 0).getText().toString());
        assertTrue(tab(scenes, 0).isSelected());
        assertEquals(6, page(scenes, 0).jsonData.size());
        // Six rows split evenly give three image views per column.
        assertEquals(3, page(scenes, 0).leftLinear.getChildCount());
        assertEquals(3, page(scenes, 0).rightLinear.getChildCount());
        // Pictures load after the rows, so the test waits for the last view in each column to get
        // its drawable.
        waitFor(() -> ((ImageView) page(scenes, 0).leftLinear.getChildAt(2)).getDrawable() != null
                && ((ImageView) page(scenes, 0).rightLinear.getChildAt(2)).getDrawable() != null);

        assertEquals("户外", tab(scenes, 2).getText().toString());
        tap(tab(scenes, 2));
        // Opening a tab fills its own page; sort 户外 holds just scenes 3 and 4, in that order.
        waitFor(() -> page(scenes, 2).jsonData.size() == 2);
        // Only the selected tab's page is shown.
        assertEquals(View.GONE, page(scenes, 0).getVisibility());
        assertEquals(View.VISIBLE, page(scenes, 2).getVisibility());
        assertEquals(3, page(scenes, 2).jsonData.get(0).ClothesSceneID);
        assertEquals(4, page(scenes, 2).jsonData.get(1).ClothesSceneID);
    }

    //S2, F11: a picked scene is fetched, counted and sent to the running room, which shows it around the model
    @Test
    public void picksASceneForTheRoom() throws Exception {
        PgFittingRoom room = openRoom();
        wear(room, 1001);
        final PgFittingScene scenes = openScenes(room);
        tap(tab(scenes, 2));
        waitFor(() -> page(scenes, 2).jsonData.size() == 2);
        // The first left view of tab 2 belongs to scene 3, the first row of that page.
        tap(page(scenes, 2).leftLinear.getChildAt(0));
        waitFor(scenes::isFinishing);
        // The big picture is cached as clothesscene_sc_3.jpg before the picker finishes.
        assertTrue(new File(Singleton.CachePath + "clothesscene_sc_3.jpg").isFile());
        Intent change = shadowOf(scenes).getNextStartedActivity();
        assertEquals(PgFittingRoom.class.getName(), change.getComponent().getClassName());
        assertEquals("ChangeScene", change.getStringExtra("Type"));
        assertEquals(3, change.getIntExtra("SceneID", 0));
        // The pick is counted on the server, raising ClickNumber from 0 to 1.
        waitFor(() -> server.scenes.get(3).getInt("ClickNumber") == 1);

        deliver(change);
        waitFor(() -> showsScene(room, 3));
        // Changing the scene keeps the worn item 1001.
        assertEquals(Arrays.asList(1001), worn(room));
        tap(room.findViewById(R.id.btnPreview));
        // After the change, the preview intent carries a PersonHeight of 900.
        assertEquals(900, shadowOf(room).getNextStartedActivity().getIntExtra("PersonHeight", 0));
    }

    //S-nav: 返回 goes back to the room as it was
    @Test
    public void returnsToTheRoomUnchanged() {
        PgFittingRoom room = openRoom();
        wear(room, 1001);
        PgFittingScene scenes = openScenes(room);
        tap(scenes.findViewById(R.id.btnReturn));
        assertTrue(scenes.isFinishing());
        Intent back = shadowOf(scenes).getNextStartedActivity();
        // Without a Type extra the room takes the intent as a plain return, so scene 1 and the
        // worn item stay.
        assertEquals(null, back.getStringExtra("Type"));
        deliver(back);
        assertEquals(Arrays.asList(1001), worn(room));
        assertTrue(showsScene(room, 1));
    }

    //S2: a scene picked while the room is not running opens the room with the default model in that scene
    @Test
    public void picksASceneBeforeTheRoomRuns() {
        openApp();
        // Built straight from the main screen, so no room is running when the pick is made.
        PgFittingScene scenes = Robolectric.buildActivity(PgFittingScene.class, new Intent(main, PgFittingScene.class)).setup().get();
        waitFor(() -> page(scenes, 0) != null && page(scenes, 0).jsonData.size() > 0);
        tap(page(scenes, 0).rightLinear.getChildAt(0));
        waitFor(scenes::isFinishing);
        PgFittingRoom room = startRoom(shadowOf(scenes).getNextStartedActivity());
        assertTrue(showsScene(room, 2));
        // The room started by the pick lists 20 items, its default model's clothes.
        assertEquals(20, ids(room, R.id.svClothesListLinear).size());
    }

    //S2: a scene picture that can not be fetched is reported
    @Test
    public void reportsASceneThatCanNotBeFetched() throws Exception {
        JSONObject scene = server.scenes.get(6);
        String path = scene.getString("BigPath");
        try {
            // Points the last scene at a picture whose fetch fails, as the expected toast shows;
            // finally restores the path.
            scene.put("BigPath", "sc/0.jpg");
            final PgFittingScene scenes = openScenes(openRoom());
            tap(page(scenes, 0).rightLinear.getChildAt(2));
            waitFor(() -> "系统错误，请重试！".equals(toast()));
            // After a failed fetch the picker stays open so another scene can be picked.
            assertTrue(!scenes.isFinishing());
        } finally {
            scene.put("BigPath", path);
        }
    }

    //F11: a scene without room around the model for the screen is reported and the old one stays
    @Test
    public void reportsASceneTooSmallAroundTheModel() throws Exception {
        JSONObject scene = server.scenes.get(4);
        int x = scene.getInt("PersonX");
        try {
            // PersonX 10 leaves too little space around the model; the change intent is delivered
            // straight to the room, skipping the picker.
            scene.put("PersonX", 10);
            PgFittingRoom room = openRoom();
            deliver(new Intent(main, PgFittingRoom.class).putExtra("Type", "ChangeScene").putExtra("SceneID", 4));
            waitFor(() -> "场景图的参数错误！".equals(toast()));
            assertTrue(showsScene(room, 1));
        } finally {
            scene.put("PersonX", x);
            // Drops the cached picture so later tests fetch scene 4 again.
            server.cache.remove("sc/4.jpg");
        }
    }

    //S1: pulling a tab down reloads its scenes, once however often it is pulled; a next page that fails is asked again by the next pull up
    @Test
    public void reloadsAndPagesATab() throws Exception {
        synchronized (server) {
            // Twenty copies of scene 3 with IDs 101 to 120 make tab 0 and tab 2 longer than one
            // page of 20 rows.
            for (int id = 101; id <= 120; id++)
                server.scenes.put(id, new JSONObject(server.scenes.get(3).toString()).put("ClothesSceneID", id)
                        .put("BigPath", "sc/" + id + ".jpg").put("SmallPath", "sc/" + id + "_s.jpg"));
        }
        try {
            final PgFittingScene scenes = openScenes(openRoom());
            final int left = page(scenes, 0).leftLinear.getChildCount();
            // Holding ClothesScene replies keeps the first reload pending, so the second pull
            // lands while it runs and must not start another.
            server.hold = "ClothesScene";
            release(page(scenes, 0), false);
            release(page(scenes, 0), false);
            quiet();
            idle();
            // After the held reload the page still has exactly one page of rows.
            assertEquals(20, page(scenes, 0).jsonData.size());
            // The unchanged column count shows the reload replaced the rows instead of appending
            // them.
            assertEquals(left, page(scenes, 0).leftLinear.getChildCount());

            tap(tab(scenes, 2));
            waitFor(() -> page(scenes, 2).jsonData.size() == 20);
            idle();
            synchronized (server) {
                // Scene 200, with a sort ID of "x", makes the next-page request for tab 2 fail.
                server.scenes.put(200, new JSONObject().put("ClothesSceneID", 200).put("ClothesSceneSortID", "x"));
            }
            // This first pull up fails; scene 200 is then removed, so the second pull up asks for
            // the same page again.
            release(page(scenes, 2), true);
            quiet();
            idle();
            synchronized (server) {
                server.scenes.remove(200);
            }
            release(page(scenes, 2), true);
            waitFor(() -> page(scenes, 2).jsonData.size() == 22);
            // Tab 2 now holds 2 + 20 = 22 rows, the last of them, index 21, scene 120.
            assertEquals(120, page(scenes, 2).jsonData.get(21).ClothesSceneID);
        } finally {
            synchronized (server) {
                server.scenes.remove(200);
                for (int id = 101; id <= 120; id++) server.scenes.remove(id);
            }
        }
    }

    //S2: a scene whose row the reply could not fill is not opened, and the screen stays
    @Test
    public void ignoresASceneWithoutItsData() throws Exception {
        JSONObject scene = server.scenes.get(4);
        int height = scene.getInt("PersonHeight");
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler kept = Thread.getDefaultUncaughtExceptionHandler();
        try {
            final PgFittingScene scenes = openScenes(openRoom());
            synchronized (server) {
                // A non-numeric PersonHeight means scene 4's row can not be filled from the reply.
                scene.put("PersonHeight", "x");
            }
            tap(tab(scenes, 2));
            waitFor(() -> page(scenes, 2).rightLinear.getChildCount() == 1);
            // Only one row was filled, and the one view in the right column is the scene left
            // without data.
            assertEquals(1, page(scenes, 2).jsonData.size());
            // The click runs on a background thread, so a crash there would only reach the default
            // handler.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
            page(scenes, 2).rightLinear.getChildAt(0).performClick();
            // Waits until no `$btnImage_Click_Thread` is left, so any crash has already been
            // recorded before the assertion.
            waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("$btnImage_Click_Thread")));
            idle();
            assertEquals(null, crash.get());
            assertTrue(!scenes.isFinishing());
        } finally {
            // Restores the process-wide handler even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(kept);
            synchronized (server) {
                scene.put("PersonHeight", height);
            }
        }
    }
}
