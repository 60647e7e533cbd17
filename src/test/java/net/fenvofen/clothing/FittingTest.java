package net.fenvofen.clothing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvofen.clothing.Controls.FittingRoom_ClothesButton;
import net.fenvofen.clothing.Fitting.PgFittingRoom;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the fitting room tests: the room opened as a user does, its clothes buttons and layers, and waiting for
 * its spinner.
 */
public abstract class FittingTest extends AppTest {

    protected ActivityController<PgFittingRoom> roomController;

    //the app opened, then its fitting room button
    protected PgFittingRoom openRoom() {
        openApp();
        return enterRoom();
    }

    //the fitting room button of the open app
    protected PgFittingRoom enterRoom() {
        main.findViewById(R.id.btnFitting).performClick();
        return startRoom(shadowOf(main).getNextStartedActivity());
    }

    //the room started by an intent some screen sent, loaded
    protected PgFittingRoom startRoom(Intent intent) {
        roomController = Robolectric.buildActivity(PgFittingRoom.class, intent).setup();
        final PgFittingRoom room = roomController.get();
        waitFor(() -> bitmap(room, R.id.ivModelBody) != null && bitmap(room, R.id.ivModelHead) != null
                && bitmap(room, R.id.ivModelHeadHairFront) != null && bitmap(room, R.id.ivScene) != null
                && !buttons(room, R.id.svClothesListLinear).isEmpty() && !busy());
        while (shadowOf(room).getNextStartedActivity() != null) ;//what the app asked before, such as permissions
        return room;
    }

    //an intent another screen sent to the running room (singleTask)
    protected void deliver(Intent intent) {
        roomController.newIntent(intent);
        settle();
    }

    protected static boolean busy() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof ProgressDialog && d.isShowing();
    }

    //lets the spinner of a request the app started go away
    protected static void settle() {
        idle();
        waitFor(() -> !busy());
    }

    protected static void tap(View v) {
        assertNotNull(v);
        v.performClick();
        settle();
    }

    protected static Bitmap bitmap(Activity a, int id) {
        Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    protected static List<FittingRoom_ClothesButton> buttons(Activity a, int id) {
        List<FittingRoom_ClothesButton> list = new ArrayList<>();
        ViewGroup g = a.findViewById(id);
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i) instanceof FittingRoom_ClothesButton) list.add((FittingRoom_ClothesButton) g.getChildAt(i));
        return list;
    }

    protected static List<Integer> ids(Activity a, int id) {
        List<Integer> list = new ArrayList<>();
        for (FittingRoom_ClothesButton b : buttons(a, id)) list.add(b.clothesID);
        return list;
    }

    //the worn clothes, in layer order
    protected static List<Integer> worn(Activity a) {
        return ids(a, R.id.viewLeftCheckedClothes);
    }

    protected static FittingRoom_ClothesButton button(Activity a, int listID, int clothesID) {
        for (FittingRoom_ClothesButton b : buttons(a, listID)) if (b.clothesID == clothesID) return b;
        throw new AssertionError("no clothes " + clothesID + " in " + ids(a, listID));
    }

    //taps a garment of the strip and waits for the fit
    protected static void wear(Activity room, int clothesID) {
        tap(button(room, R.id.svClothesListLinear, clothesID));
    }

    protected static View child(Activity a, int id, String text) {
        ViewGroup g = a.findViewById(id);
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i) instanceof TextView && ((TextView) g.getChildAt(i)).getText().toString().equals(text))
                return g.getChildAt(i);
        throw new AssertionError("no " + text);
    }

    //whether the room shows the scene: its blurred background has the colour of the scene picture's corner
    protected static boolean showsScene(Activity room, int sceneID) {
        byte[] data = Singleton.getApiData("API_Download.ashx", "ClothesScene=" + server.scenes.get(sceneID).optString("BigPath"));
        int expected = BitmapFactory.decodeByteArray(data, 0, data.length).getPixel(2, 2), shown = bitmap(room, R.id.ivScene).getPixel(2, 2);
        return Math.abs(Color.red(expected) - Color.red(shown)) + Math.abs(Color.green(expected) - Color.green(shown))
                + Math.abs(Color.blue(expected) - Color.blue(shown)) < 30;
    }

    //a new model of the logged-in user, made by the server from a photo as the model screens send it
    protected static int createModel() {
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(230, 190, 160));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        String result = Singleton.postDataToNet("API_Model.ashx", "CreateModel=yes&sex=0&age=25&height=165&weight=52&source=1&parentModelID=13", out.toByteArray());
        assertTrue(result, result.startsWith("T:"));
        return Integer.parseInt(result.substring(2));
    }

    protected static String toast() {
        idle();
        return AppTest.toast();
    }
}
