/*
 * Robolectric tests of the create-model wizard, driven from the main screen's model tab through
 * the sex, age, height and weight, skin colour and head photo steps. The static helpers are shared
 * with the camera and editor tests: wizard opens the screen, toHeadStep runs the first four steps
 * on their defaults, drag and chosen move and read the scroll wheels, picture and face make an
 * album photo, and returnResult hands a finished screen's result back. After each click, the main
 * looper's clock is advanced so work the wizard posts runs before the next check. The created
 * model is checked on the fake server's stored JSON.
 */
package net.fenvofen.clothing;

import static net.fenvofen.clothing.PgMain_UserModelTest.photo;
import static net.fenvofen.clothing.PgMain_UserModelTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.fenvofen.clothing.User.PgUserCameraCrop;
import net.fenvofen.clothing.User.PgUserModelAdd;
import net.fenvofen.clothing.User.PgUserModelEdit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

public class PgUserModelAddTest extends AppTest {

    /**
     * Advances the main looper's clock by ms and runs any work posted with a delay inside that
     * span, with no real waiting.
     */
    static void later(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    //the wizard as the model tab's create button opens it, for a new user
    PgUserModelAdd openWizard() throws Exception {
        openApp();
        newUser();
        return wizard(main);
    }

    /**
     * Needs an open app with a logged-in user. The model tab is fragment index 1 of the main
     * screen, and its create entry is found by its text once the tab's content has loaded. The
     * wizard is built from the intent that click started, so it gets the extras the app sends.
     */
    static PgUserModelAdd wizard(PgMain main) {
        main.findViewById(R.id.btnModel).performClick();
        View tab = main.getSupportFragmentManager().getFragments().get(1).getView();
        waitFor(() -> withText(tab, "创建试衣形象") != null);
        withText(tab, "创建试衣形象").performClick();
        return Robolectric.buildActivity(PgUserModelAdd.class, next(main)).setup().get();
    }

    //the wizard's steps with their defaults, up to the head photo
    static void toHeadStep(PgUserModelAdd add, int sexButton) {
        // sexButton is a view id such as R.id.btnSexMan or R.id.btnSexWoman. After each click, 400
        // ms of looper time lets the work that step posts run before the next button is pressed,
        // which leaves the wizard on the head step.
        add.findViewById(sexButton).performClick();
        later(400);
        add.findViewById(R.id.btnAgeOK).performClick();
        later(400);
        add.findViewById(R.id.btnHeightWeightOK).performClick();
        later(400);
        add.findViewById(R.id.btnColorOK).performClick();
        later(400);
    }

    //the highlighted (chosen) row of a wheel
    static String chosen(LinearLayout wheel) {
        // Returns the text of the first row drawn in the highlight colour, or null when no row has
        // it. Every child is cast to TextView, so a wheel holding any other view throws
        // ClassCastException.
        for (int i = 0; i < wheel.getChildCount(); i++) {
            TextView t = (TextView) wheel.getChildAt(i);
            if (t.getCurrentTextColor() == t.getContext().getColor(R.color.FontHighlightColor)) return t.getText().toString();
        }
        return null;
    }

    //drags a wheel to a row offset and lets it go
    static void drag(ScrollView wheel, int rows) {
        // The scroll is absolute: rows are 30 dp each, plus 10 dp, a third of a row. In the test,
        // 12 rows on the age wheel give 28 and 0 rows on the colour wheel pick its first entry, so
        // rows counts from the wheel's top, not from the current choice.
        wheel.scrollTo(0, Singleton.dpTopx(30) * rows + Singleton.dpTopx(10));
        long t = SystemClock.uptimeMillis();
        // A lone ACTION_UP, with the same down time and event time, stands for the finger lifting.
        // The wheel reacts to it, and the following 400 ms of looper time let that run before
        // chosen is read.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        later(400);
    }

    //a picture file handed over as the album's pick
    static Uri picture(String name, byte[] jpeg) throws Exception {
        // Writes into the app's cache directory and overwrites any file of that name, so several
        // tests can reuse pick.jpg.
        File f = new File(Singleton.CachePath, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(jpeg);
        }
        return Uri.fromFile(f);
    }

    //a 375x500 photo with the face in the middle
    static byte[] face() {
        // The 375x500 size is what the crop request later carries as sizeSelect-x and
        // sizeSelect-y.
        return photo(375, 500, new float[]{100, 100, 275, 400});
    }

    //returns what the started screen set as its result to the screen that started it
    static void returnResult(Activity from, Activity to, Intent request) {
        // Passes the code and intent the started screen set for its result to the starter's result
        // handling. request must be the intent the starter launched so the result matches that
        // pending request. idle then runs the follow-up work the starter posts, such as uploads
        // and toasts.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    @Test
    public void createsAModelFromAnAlbumPhoto() throws Exception {
        PgUserModelAdd add = openWizard();
        assertEquals(View.VISIBLE, add.findViewById(R.id.viewSex).getVisibility());
        // Each click hides the current step's view and shows the next one at once; the wheels'
        // highlight is read only after 400 ms of looper time.
        add.findViewById(R.id.btnSexWoman).performClick();
        assertEquals(View.GONE, add.findViewById(R.id.viewSex).getVisibility());
        assertEquals(View.VISIBLE, add.findViewById(R.id.viewAge).getVisibility());
        later(400);
        // The age wheel starts on 25, and dragging it to row 12 selects 28.
        assertEquals("25", chosen(add.findViewById(R.id.svAgeLinear)));
        drag(add.findViewById(R.id.svAge), 12);
        assertEquals("28", chosen(add.findViewById(R.id.svAgeLinear)));

        add.findViewById(R.id.btnAgeOK).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.viewHeightWeight).getVisibility());
        later(400);
        assertEquals("165", chosen(add.findViewById(R.id.svHeightLinear)));
        assertEquals("52", chosen(add.findViewById(R.id.svWeightLinear)));
        // The weight wheel starts on 52, and row 20 selects 60; height stays on its default of
        // 165.
        drag(add.findViewById(R.id.svWeight), 20);
        assertEquals("60", chosen(add.findViewById(R.id.svWeightLinear)));

        add.findViewById(R.id.btnHeightWeightOK).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.viewColor).getVisibility());
        later(400);
        assertEquals("标准", chosen(add.findViewById(R.id.svColorLinear)));
        // Row 0 is the colour wheel's first entry, which is saved below as SkinColorID 1.
        drag(add.findViewById(R.id.svColor), 0);
        assertEquals("偏白", chosen(add.findViewById(R.id.svColorLinear)));

        add.findViewById(R.id.btnColorOK).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.viewHead).getVisibility());
        // The head step's picture follows the sex chosen: img_woman after btnSexWoman.
        assertEquals(R.drawable.img_woman, shadowOf(((android.widget.ImageView) add.findViewById(R.id.ivHeadSex)).getDrawable()).getCreatedFromResId());

        add.findViewById(R.id.btnHeadPhoto).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.viewCameraAlert).getVisibility());
        add.findViewById(R.id.btnCameraAlert).performClick();
        // next returns the last intent the wizard started, here the album pick for JPEG images.
        Intent pick = next(add);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/jpeg", pick.getType());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The pick comes back as a file URI of a 375x500 photo, and the wizard answers by starting
        // the crop screen.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture("pick.jpg", face())));

        Intent cropIntent = next(add);
        assertEquals(PgUserCameraCrop.class.getName(), cropIntent.getComponent().getClassName());
        // photoSource 1 marks the album path; the same value comes back as the saved model's
        // Source.
        assertEquals(1, cropIntent.getIntExtra("photoSource", 0));
        assertTrue(cropIntent.getBooleanExtra("isEnableFaceDetector", false));
        assertEquals(375, cropIntent.getIntExtra("sizeSelect-x", 0));
        assertEquals(500, cropIntent.getIntExtra("sizeSelect-y", 0));
        PgUserCameraCrop crop = Robolectric.buildActivity(PgUserCameraCrop.class, cropIntent).setup().get();
        // The test waits until the crop screen's finish button is enabled before pressing it.
        waitFor(() -> crop.findViewById(R.id.btnFinish).isEnabled());
        crop.findViewById(R.id.btnFinish).performClick();
        assertTrue(crop.isFinishing());
        returnResult(crop, add, cropIntent);

        // The success toast marks the end of saving, which runs after the result is handed back;
        // by then the wizard has started the editor and finished itself.
        waitFor(() -> "创建个人形象成功！".equals(ShadowToast.getTextOfLatestToast()));
        Intent edit = next(add);
        assertEquals(PgUserModelEdit.class.getName(), edit.getComponent().getClassName());
        // The wizard passes false. The editor tests show that with true, finish starts another
        // screen instead of just closing.
        assertFalse(edit.getBooleanExtra("isDisEnableFinishButton", true));
        assertTrue(add.isFinishing());
        // The editor's ModelID is the key of the model stored on the fake server, and Sex 0 is
        // what the woman button sends.
        JSONObject model = server.models.get(edit.getIntExtra("ModelID", 0));
        assertEquals(UserInfo.UserID, model.getInt("UserID"));
        assertEquals(0, model.getInt("Sex"));
        assertEquals(28, model.getInt("Age"));
        assertEquals(165, model.getInt("Height"));
        assertEquals(60, model.getInt("Weight"));
        assertEquals(1, model.getInt("SkinColorID"));
        assertEquals(1, model.getInt("Source"));
    }

    @Test
    public void aPhotoTooSmallToUseLeavesTheWizardUsable() throws Exception {
        // The crop screen is never run. The test writes 50 zero bytes to temp.jpg in the cache
        // directory itself and delivers result code 1 with an empty intent, as if the crop had
        // produced that file.
        PgUserModelAdd add = openWizard();
        toHeadStep(add, R.id.btnSexMan);
        add.findViewById(R.id.btnHeadPhoto).performClick();
        add.findViewById(R.id.btnCameraAlert).performClick();
        shadowOf(add).receiveResult(next(add), Activity.RESULT_OK, new Intent().setData(picture("pick.jpg", face())));
        Intent cropIntent = next(add);
        //the crop screen hands back a file of a few bytes
        try (FileOutputStream out = new FileOutputStream(Singleton.CachePath + "temp.jpg")) {
            out.write(new byte[50]);
        }
        shadowOf(add).receiveResult(cropIntent, 1, new Intent());
        idle();
        // The too-small file raises the photo-format alert.
        assertEquals("照片格式错误，请重新拍照！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Every shown dialog is checked, and no progress dialog may still be showing after the
        // alert, so the wizard stays usable.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
    }
}
