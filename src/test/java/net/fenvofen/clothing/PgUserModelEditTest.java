/*
 * Robolectric tests of the model editor, opened from the main screen's model tab for a user's own
 * model, or built straight from an intent for the preset, deleted and fitting-room cases.
 * openEditor records the opened ModelID in modelID, and model() reads that model's JSON back from
 * the fake server. Each change made on screen (head size, face, hair, body parts) is checked by
 * waiting until the server's copy shows it. The app must be open with a logged-in user who owns a
 * model before openEditor; newUserEditor arranges this for a new user.
 */
package net.fenvofen.clothing;

import static net.fenvofen.clothing.PgMain_UserModelTest.createModel;
import static net.fenvofen.clothing.PgMain_UserModelTest.item;
import static net.fenvofen.clothing.PgMain_UserModelTest.login;
import static net.fenvofen.clothing.PgMain_UserModelTest.next;
import static net.fenvofen.clothing.PgMain_UserModelTest.sheet;
import static net.fenvofen.clothing.PgMain_UserModelTest.withText;
import static net.fenvofen.clothing.PgUserModelAddTest.face;
import static net.fenvofen.clothing.PgUserModelAddTest.picture;
import static net.fenvofen.clothing.PgUserModelAddTest.returnResult;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvofen.clothing.Fitting.PgFittingRoom;
import net.fenvofen.clothing.User.PgUserCameraCrop;
import net.fenvofen.clothing.User.PgUserModelCamera;
import net.fenvofen.clothing.User.PgUserModelEdit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PgUserModelEditTest extends AppTest {
    /**
     * Set by openEditor from the intent the tab started; model() and several assertions use it.
     */
    int modelID;

    //the editor as the model tab's adjust button opens it for the user's first own model
    PgUserModelEdit openEditor() {
        // The wait for the tab matches the wizard helper. The item(tab, 0, 0) entry's btnChange
        // opens the editor.
        main.findViewById(R.id.btnModel).performClick();
        View tab = main.getSupportFragmentManager().getFragments().get(1).getView();
        waitFor(() -> withText(tab, "创建试衣形象") != null);
        item(tab, 0, 0).findViewById(R.id.btnChange).performClick();
        Intent intent = next(main);
        modelID = intent.getIntExtra("ModelID", 0);
        PgUserModelEdit edit = Robolectric.buildActivity(PgUserModelEdit.class, intent).setup().get();
        // The wait ends when both body and head images have drawables and the latest dialog is
        // closed, so each test starts after loading.
        waitFor(() -> ((ImageView) edit.findViewById(R.id.ivModelBody)).getDrawable() != null
                && ((ImageView) edit.findViewById(R.id.ivModelHead)).getDrawable() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        return edit;
    }

    PgUserModelEdit newUserEditor() throws Exception {
        // The order matters: the app opens, a new user registers and a model is created, and only
        // then does the tab list a model to adjust.
        openApp();
        newUser();
        createModel();
        return openEditor();
    }

    JSONObject model() {
        // This is the server's live copy, so a test waiting on it sees the editor's request
        // arrive.
        return server.models.get(modelID);
    }

    @Test
    public void showsTheModelWithItsHairAndHeadSize() throws Exception {
        PgUserModelEdit edit = newUserEditor();
        assertEquals(View.GONE, edit.findViewById(R.id.lblLoading).getVisibility());
        waitFor(() -> ((ImageView) edit.findViewById(R.id.ivModelHeadHairBack)).getDrawable() != null
                && ((ImageView) edit.findViewById(R.id.ivModelHeadHairFront)).getDrawable() != null);
        // A new model starts at head size 100.
        assertTrue(edit.findViewById(R.id.head100).isSelected());
        assertFalse(edit.findViewById(R.id.head110).isSelected());
        //no clothes are worn: the fitting answer draws nothing and says nothing
        assertNull(((ImageView) edit.findViewById(R.id.ivClothesMain)).getDrawable());
        assertEquals(View.GONE, edit.findViewById(R.id.btnPart).getVisibility());

        //a model deleted meanwhile (from another phone)
        int gone = createModel();
        assertEquals("T", Singleton.getApiResult("API_Model.ashx", "CustomModelDelete=yes&ModelID=" + gone));
        Robolectric.buildActivity(PgUserModelEdit.class, new Intent(edit, PgUserModelEdit.class).putExtra("ModelID", gone)).setup();
        waitFor(() -> "加载模特出错，请重新打开！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void placesTheFitWhateverPiecesItsHeaderComesIn() throws Exception {
        openApp();
        newUser();
        createModel();
        // Set before openEditor so the editor's fitting request gets the server's fitpush answer.
        server.split = "fitpush";
        PgUserModelEdit edit = openEditor();
        //the location header (no clothes: 0,0 0x0) sizes and places the clothes layer on the body
        View clothes = edit.findViewById(R.id.ivClothesMain), body = edit.findViewById(R.id.ivModelBody);
        // Width 0 comes from the 0x0 size in the header. A top margin equal to the body's shows
        // the header's position was applied relative to the body.
        waitFor(() -> clothes.getLayoutParams().width == 0);
        assertEquals(((ViewGroup.MarginLayoutParams) body.getLayoutParams()).topMargin, ((ViewGroup.MarginLayoutParams) clothes.getLayoutParams()).topMargin);
    }

    @Test
    public void asksForTheCameraOnlyWhenTheCameraIsRefused() throws Exception {
        openApp();
        newUser();
        createModel();
        //the camera granted before; storage refused, as recent Android always does
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PgUserModelEdit edit = openEditor();
        // With the camera granted, the editor asks only for storage, and refusing storage leaves
        // the editor open.
        ShadowActivity.PermissionsRequest asked = shadowOf(edit).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(edit.isFinishing());

        //the camera refused
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        PgUserModelEdit again = openEditor();
        // Now the request holds two permissions and gets two denials, and the editor closes with
        // the allow-camera toast.
        asked = shadowOf(again).getLastRequestedPermission();
        again.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(again.isFinishing());
        assertEquals("请允许使用相机！", toast());
    }

    @Test
    public void resizesTheHead() throws Exception {
        PgUserModelEdit edit = newUserEditor();
        // The head button hides the main buttons while the size choices show.
        edit.findViewById(R.id.btnHead).performClick();
        assertEquals(View.GONE, edit.findViewById(R.id.viewButtons).getVisibility());
        // The head's width before the change; a larger width once the server holds 110 shows the
        // head was redrawn.
        int width = edit.findViewById(R.id.ivModelHead).getLayoutParams().width;
        edit.findViewById(R.id.head110).performClick();
        // A progress dialog covers the change until the server answers.
        assertEquals("正在调整...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        waitFor(() -> model().getInt("HeadPercent") == 110 && edit.findViewById(R.id.ivModelHead).getLayoutParams().width > width);
        assertTrue(edit.findViewById(R.id.head110).isSelected());
        assertFalse(edit.findViewById(R.id.head100).isSelected());

        //the preset model an editor opens without a model id cannot be changed
        PgUserModelEdit preset = Robolectric.buildActivity(PgUserModelEdit.class, new Intent(edit, PgUserModelEdit.class)).setup().get();
        waitFor(() -> ((ImageView) preset.findViewById(R.id.ivModelBody)).getDrawable() != null);
        preset.findViewById(R.id.head90).performClick();
        waitFor(() -> "出错了：系统模特不能修改".equals(ShadowToast.getTextOfLatestToast()));
        // The refused change shows the server's error toast and the selection returns to 100,
        // while model 13 on the server keeps HeadPercent 100.
        waitFor(() -> preset.findViewById(R.id.head100).isSelected());
        assertEquals(100, server.models.get(13).getInt("HeadPercent"));
    }

    @Test
    public void replacesTheFaceFromTheAlbum() throws Exception {
        PgUserModelEdit edit = newUserEditor();
        // The head image name before the change, compared after the swap.
        String head = model().getString("HeadImage");
        edit.findViewById(R.id.btnHeadChange).performClick();
        // Picks the album entry of the action sheet; the editor then shows its camera alert before
        // starting the pick.
        sheet("相册");
        assertEquals(View.VISIBLE, edit.findViewById(R.id.viewCameraAlert).getVisibility());
        edit.findViewById(R.id.btnCameraAlert).performClick();
        Intent pick = next(edit);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture("newface.jpg", face())));
        Intent request = next(edit);
        // The album photo goes through the crop screen with face detection on, as in the wizard.
        assertTrue(request.getBooleanExtra("isEnableFaceDetector", false));
        PgUserCameraCrop crop = Robolectric.buildActivity(PgUserCameraCrop.class, request).setup().get();
        waitFor(() -> crop.findViewById(R.id.btnFinish).isEnabled());
        crop.findViewById(R.id.btnFinish).performClick();
        returnResult(crop, edit, request);
        waitFor(() -> "更换头像成功！".equals(ShadowToast.getTextOfLatestToast()));
        // A new HeadImage name that also exists in the server's files shows the cropped face was
        // uploaded and the model points at it.
        assertNotEquals(head, model().getString("HeadImage"));
        assertTrue(server.files.containsKey(model().getString("HeadImage")));

        //the camera, cancelled
        edit.findViewById(R.id.btnHeadChange).performClick();
        sheet("相机");
        edit.findViewById(R.id.btnCameraAlert).performClick();
        request = next(edit);
        // The camera entry starts the camera screen, and cancelling it gives the same toast as in
        // the wizard.
        assertEquals(PgUserModelCamera.class.getName(), request.getComponent().getClassName());
        PgUserModelCamera cam = Robolectric.buildActivity(PgUserModelCamera.class, request).setup().get();
        cam.findViewById(R.id.btnCameraCancel).performClick();
        returnResult(cam, edit, request);
        assertEquals("您取消了拍照！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changesTheHairStyle() throws Exception {
        PgUserModelEdit edit = newUserEditor();
        edit.findViewById(R.id.btnHairChange).performClick();
        // The hair button shows the hair frame in place of the head-size frame.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.viewHairFrame).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.viewHeadSizeFrame).getVisibility());
        ViewGroup sorts = edit.findViewById(R.id.viewHairSortLinear), styles = edit.findViewById(R.id.viewHairListLinear);
        // Sorts and styles load from the server; the wait needs three sorts, two styles, and the
        // first style child already an ImageView.
        waitFor(() -> sorts.getChildCount() == 3 && styles.getChildCount() == 2 && styles.getChildAt(0) instanceof ImageView);
        assertEquals("短发", ((TextView) sorts.getChildAt(0)).getText().toString());

        // Choosing the third sort moves the selection and reloads the styles. The wait needs the
        // second style's picture loaded before it is clicked, after which the server's hair id
        // becomes 26.
        sorts.getChildAt(2).performClick();
        assertTrue(sorts.getChildAt(2).isSelected());
        assertFalse(sorts.getChildAt(0).isSelected());
        waitFor(() -> styles.getChildCount() == 2 && styles.getChildAt(0) instanceof ImageView && ((ImageView) styles.getChildAt(1)).getDrawable() != null);
        styles.getChildAt(1).performClick();
        assertTrue(styles.getChildAt(1).isSelected());
        waitFor(() -> model().getInt("ModelHeadHairID") == 26);
    }

    @Test
    public void adminsFineTuneTheBodyParts() throws Exception {
        openApp();
        login("13800000001");
        // For this login the editor opens model 101 and shows the parts button, which stays hidden
        // for a new user.
        PgUserModelEdit edit = openEditor();
        assertEquals(101, modelID);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btnPart).getVisibility());
        edit.findViewById(R.id.btnPart).performClick();
        ViewGroup ring = edit.findViewById(R.id.linearPartBigSort), values = edit.findViewById(R.id.linearPartSmallSort);
        // The ring of part sorts loads from the server: four entries, with the first one's label
        // checked.
        waitFor(() -> ring.getChildCount() == 4);
        assertEquals("肩宽", ((TextView) ring.getChildAt(0)).getText().toString());

        // ModelDataIDs before the change, a comma-separated list of value ids that contains is
        // matched against.
        String before = model().getString("ModelDataIDs");
        ring.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, values.getVisibility());
        assertEquals(View.GONE, ring.getVisibility());
        View current = null, bigger = null;
        for (int i = 0; i < values.getChildCount(); i++) {
            Object tag = values.getChildAt(i).getTag();
            // Wrapping the tag in commas limits the regex to tags 11 to 15 and makes contains
            // match whole ids, so tag 1 is never found inside ,11,. A null tag becomes ,null, and
            // matches nothing. For example, a list containing ,12, makes the child tagged 12
            // current.
            if (("," + tag + ",").matches(",1[1-5],") && before.contains("," + tag + ",")) current = values.getChildAt(i);
            if ("15".equals(tag)) bigger = values.getChildAt(i);
        }
        assertNotNull(current);
        // The value already in the model is disabled; clicking 15 saves it, and the test waits for
        // it on the server.
        assertFalse(current.isEnabled());
        bigger.performClick();
        waitFor(() -> model().getString("ModelDataIDs").contains(",15,"));
        // Each press of txtPartReturn steps back one level: first from the values to the ring,
        // then from the ring to the main buttons.
        edit.findViewById(R.id.txtPartReturn).performClick();
        assertEquals(View.VISIBLE, ring.getVisibility());
        edit.findViewById(R.id.txtPartReturn).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.viewButtons).getVisibility());
    }

    @Test
    public void triesClothesOnAndFinishes() throws Exception {
        PgUserModelEdit edit = newUserEditor();
        // Fit starts the fitting room with Type ChangeModel and this model's id, and the editor
        // finishes.
        edit.findViewById(R.id.btnFit).performClick();
        Intent fit = next(edit);
        assertEquals(PgFittingRoom.class.getName(), fit.getComponent().getClassName());
        assertEquals("ChangeModel", fit.getStringExtra("Type"));
        assertEquals(modelID, fit.getIntExtra("ModelID", 0));
        assertTrue(edit.isFinishing());

        PgUserModelEdit fromTab = openEditor();
        // Opened from the tab, finish only closes the editor: next returns null because no screen
        // was started.
        fromTab.findViewById(R.id.btnFinish).performClick();
        assertTrue(fromTab.isFinishing());
        assertNull(next(fromTab));

        //from the fitting room's create (the finish button takes the model there)
        Intent fromRoom = new Intent(edit, PgUserModelEdit.class).putExtra("ModelID", modelID).putExtra("isDisEnableFinishButton", true);
        PgUserModelEdit room = Robolectric.buildActivity(PgUserModelEdit.class, fromRoom).setup().get();
        room.findViewById(R.id.btnFinish).performClick();
        // With isDisEnableFinishButton true, finish starts another screen with the same ModelID
        // and closes the editor.
        assertEquals(modelID, next(room).getIntExtra("ModelID", 0));
        assertTrue(room.isFinishing());
    }
}
