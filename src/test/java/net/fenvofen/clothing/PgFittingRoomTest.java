/*
 * Exercises the fitting room against the test server. It checks which model, clothes strip and
 * scene the room opens with for each intent Type (none, ChangeModel, FittingSingle, FittingMuti),
 * and how it takes intents delivered while running. It also covers browsing sorts page by page,
 * putting garments on and off under the body-part and layer rules, shoes, changing and creating
 * models within login and VIP limits, favourites, try-on record, preview, save and share.
 * `server.hold` delays replies whose request contains a given text, so a test can force the order
 * in which replies land. Garment facts such as Sex are read from the server's clothes map, so
 * assertions compare the screen against the catalogue.
 */
package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fenvofen.clothing.Controls.FittingRoom_ClothesButton;
import net.fenvofen.clothing.Fitting.PgFittingClothesDetail;
import net.fenvofen.clothing.Fitting.PgFittingPreview;
import net.fenvofen.clothing.Fitting.PgFittingRoom;
import net.fenvofen.clothing.Other.PgWebview;
import net.fenvofen.clothing.User.PgUserLogin;
import net.fenvofen.clothing.User.PgUserModelAdd;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class PgFittingRoomTest extends FittingTest {

    /**
     * The server's own record of a garment, read for its Sex, age range and sort.
     */
    private static JSONObject clothes(int id) throws Exception {
        return server.clothes.get(id);
    }

    //the sex of the clothes in the strip, -1 while it has none
    private static int sex(PgFittingRoom room) throws Exception {
        // Only the first strip garment is read. The tests elsewhere assert the strip holds one sex
        // at a time.
        List<Integer> strip = ids(room, R.id.svClothesListLinear);
        return strip.isEmpty() ? -1 : clothes(strip.get(0)).getInt("Sex");
    }

    //the garment as the catalogue screens hand it to the room (FittingSingle)
    private static Intent single(int clothesID) {
        // The Data extra is the server's detail reply for the garment, fetched directly through
        // Singleton.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PgFittingRoom.class);
        i.putExtra("Type", "FittingSingle");
        i.putExtra("Data", Singleton.getApiResult("API_Clothes.ashx", "ClothesDetail=yes&ClothesID=" + clothesID));
        return i;
    }

    //F1: opened with no extras: the default model, its clothes by the first category, scene 1
    @Test
    public void opensWithTheDefaultModelItsClothesAndTheFirstScene() throws Exception {
        PgFittingRoom room = openRoom();
        LinearLayout first = room.findViewById(R.id.svFirstLevelLinear), second = room.findViewById(R.id.svSecondLevelLinear);
        // Default room: four first-level sorts with 全部 selected, and ten second-level sorts with
        // the first one selected.
        assertEquals(4, first.getChildCount());
        assertEquals("全部", ((Button) first.getChildAt(0)).getText().toString());
        assertTrue(first.getChildAt(0).isSelected());
        assertEquals(10, second.getChildCount());
        assertTrue(second.getChildAt(0).isSelected());
        List<Integer> strip = ids(room, R.id.svClothesListLinear);
        // The first strip page holds 20 garments. Each suits the default model: sex 0, an age
        // range overlapping 19 to 35, and not in big sort 121.
        assertEquals(20, strip.size());
        for (int id : strip) {
            JSONObject c = clothes(id);
            assertEquals(0, c.getInt("Sex"));
            assertTrue(c.getInt("AgeBegin") <= 35 && c.getInt("AgeEnd") >= 19 && c.getInt("ClothesSortBigLevelID") != 121);
        }
        // The model body picture is 1500 pixels tall, the height that the layer scales below
        // divide by.
        assertEquals(1500, bitmap(room, R.id.ivModelBody).getHeight());
        assertTrue(showsScene(room, 1));
        Bitmap scene = bitmap(room, R.id.ivScene);
        // Samples the scene's middle row. Red at x=2 is the surroundings and red at the centre is
        // the person. Pixels more than 8 from both count as blurred edge, and at least 10 must
        // exist.
        int around = Color.red(scene.getPixel(2, scene.getHeight() / 2)), person = Color.red(scene.getPixel(scene.getWidth() / 2, scene.getHeight() / 2)), blurred = 0;
        for (int x = 0; x < scene.getWidth(); x++) {
            int red = Color.red(scene.getPixel(x, scene.getHeight() / 2));
            if (Math.abs(red - around) > 8 && Math.abs(red - person) > 8) blurred++;
        }
        assertTrue(blurred + " blurred", blurred >= 10);
        // Save stays disabled while nothing is worn.
        assertFalse(room.findViewById(R.id.btnSave).isEnabled());
        // The shoe sorts load separately, so they are waited for before reading the first one.
        waitFor(() -> ((LinearLayout) room.findViewById(R.id.viewShoeSortLinear)).getChildCount() == 3);
        assertEquals("运动鞋", ((Button) ((LinearLayout) room.findViewById(R.id.viewShoeSortLinear)).getChildAt(0)).getText().toString());
    }

    //F1: opened by another screen with a model (ChangeModel), a garment (FittingSingle) or an outfit (FittingMuti)
    @Test
    public void opensWithTheModelGarmentOrOutfitAnotherScreenSends() throws Exception {
        openApp();
        Intent model = new Intent(main, PgFittingRoom.class).putExtra("Type", "ChangeModel").putExtra("ModelID", 15);
        PgFittingRoom room = startRoom(model);
        // ChangeModel with model 15 gives a strip of sex-1 clothes only.
        for (int id : ids(room, R.id.svClothesListLinear)) assertEquals(1, clothes(id).getInt("Sex"));

        server.hold = "ClothesIDs="; //the new model's bare fit answers after the garment's
        // Garment 1034 needs a sex-1 model, so the room switches models. The held bare fit lands
        // after the garment's fit, and the garment must stay drawn.
        final PgFittingRoom garment = startRoom(single(1034));
        waitFor(() -> worn(garment).size() == 1 && bitmap(garment, R.id.ivClothesMain) != null);
        server.hold = null;
        // Waits until every fitting thread has ended and the looper has drained before checking
        // that the garment is still shown.
        waitForThreads(PgFittingRoom.class.getName() + "$FittingThread");
        idle();
        assertNotNull(bitmap(garment, R.id.ivClothesMain));
        assertEquals(Arrays.asList(1034), worn(garment));
        assertEquals(1, sex(garment));

        Intent outfit = new Intent(main, PgFittingRoom.class).putExtra("Type", "FittingMuti")
                .putExtra("Data", Singleton.getApiResult("API_Other.ashx", "CommonFittingSingle=yes&CommonFittingID=2"));
        server.hold = "GetClothesScene"; //the scene's reply comes after the fit
        final PgFittingRoom r = Robolectric.buildActivity(PgFittingRoom.class, outfit).setup().get();
        // With the scene reply held, the three outfit garments are worn and drawn, but save stays
        // off until the scene arrives.
        waitFor(() -> worn(r).size() == 3 && bitmap(r, R.id.ivClothesMain) != null && !busy());
        assertEquals(Arrays.asList(1025, 1016, 1005), worn(r));
        assertFalse(r.findViewById(R.id.btnSave).isEnabled());
        server.hold = null;
        // Once the scene reply lands, scene 5 shows and save and share turn on.
        waitFor(() -> bitmap(r, R.id.ivScene) != null && showsScene(r, 5));
        assertTrue(r.findViewById(R.id.btnSave).isEnabled());
        assertTrue(r.findViewById(R.id.btnShare).isEnabled());
    }

    //F1: a model, garment or outfit sent to the running room; a garment for another model switches to that model
    @Test
    public void takesWhatOtherScreensSendToTheRunningRoom() throws Exception {
        final PgFittingRoom room = openRoom();
        // Each ChangeModel delivery switches the strip's sex and is waited out until the room is
        // no longer busy.
        deliver(new Intent(main, PgFittingRoom.class).putExtra("Type", "ChangeModel").putExtra("ModelID", 15));
        waitFor(() -> sex(room) == 1 && !busy());
        deliver(new Intent(main, PgFittingRoom.class).putExtra("Type", "ChangeModel").putExtra("ModelID", 13));
        waitFor(() -> sex(room) == 0 && !busy());
        wear(room, 1001);
        // A garment for the current model joins what is worn and is listed before 1001.
        deliver(single(1012));
        waitFor(() -> worn(room).size() == 2);
        assertEquals(Arrays.asList(1012, 1001), worn(room));

        // 1034 needs another model, so the room switches to it and keeps only that garment.
        deliver(single(1034));
        waitFor(() -> worn(room).equals(Arrays.asList(1034)) && sex(room) == 1);

        Intent outfit = new Intent(main, PgFittingRoom.class).putExtra("Type", "FittingMuti")
                .putExtra("Data", Singleton.getApiResult("API_Other.ashx", "CommonFittingSingle=yes&CommonFittingID=1"));
        // Outfit 1 switches back to a sex-0 model and replaces everything worn with its three
        // garments.
        deliver(outfit);
        waitFor(() -> worn(room).size() == 3 && sex(room) == 0);
        assertEquals(Arrays.asList(1024, 1012, 1001), worn(room));
    }

    //F2: a first level sort lists its own children and clothes, a second level sort only its clothes, more at the end
    @Test
    public void browsesClothesBySortPageByPage() throws Exception {
        final PgFittingRoom room = openRoom();
        // 下装 shows its four child sorts, and only clothes of big sort 79.
        tap(child(room, R.id.svFirstLevelLinear, "下装"));
        waitFor(() -> !buttons(room, R.id.svClothesListLinear).isEmpty());
        LinearLayout second = room.findViewById(R.id.svSecondLevelLinear);
        assertEquals(4, second.getChildCount());
        for (int id : ids(room, R.id.svClothesListLinear)) assertEquals(79, clothes(id).getInt("ClothesSortBigLevelID"));
        // A child sort lists only its own clothes, here 1014 and 1015.
        tap(child(room, R.id.svSecondLevelLinear, "短裤"));
        waitFor(() -> !buttons(room, R.id.svClothesListLinear).isEmpty());
        assertEquals(Arrays.asList(1014, 1015), ids(room, R.id.svClothesListLinear));

        tap(child(room, R.id.svFirstLevelLinear, "全部"));
        waitFor(() -> buttons(room, R.id.svClothesListLinear).size() == 20);
        HorizontalScrollView strip = room.findViewById(R.id.svClothesList);
        idle();
        // Scrolling the strip to its far end and releasing loads the next page, growing it from 20
        // to 24.
        strip.scrollTo(100000, 0);
        touch(strip, MotionEvent.ACTION_UP);
        waitFor(() -> buttons(room, R.id.svClothesListLinear).size() == 24);
    }

    //lets the strip's held page requests answer, and their replies land
    private static void answerHeldPages() {
        server.hold = null;
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("List_Thread")));
        idle();
    }

    //F1: a page asked again before its reply is in is listed once
    @Test
    public void listsAPageAskedTwiceOnce() throws Exception {
        final PgFittingRoom room = openRoom();
        tap(child(room, R.id.svFirstLevelLinear, "全部"));
        waitFor(() -> buttons(room, R.id.svClothesListLinear).size() == 20);
        HorizontalScrollView strip = room.findViewById(R.id.svClothesList);
        idle();
        strip.scrollTo(100000, 0);
        // Both releases ask for the second page while its reply is held. 24, not 28, shows the
        // page is added once.
        server.hold = "ClothesFittingRoomSearch";
        touch(strip, MotionEvent.ACTION_UP);
        touch(strip, MotionEvent.ACTION_UP);
        answerHeldPages();
        assertEquals(24, buttons(room, R.id.svClothesListLinear).size());
    }

    //F2: a sort without clothes for the model says so
    @Test
    public void saysWhenASortHasNoClothesForTheModel() throws Exception {
        openApp();
        // Model 17 has no dresses, so 连衣裙 puts a single text row, 没有找到衣服, in the strip.
        final PgFittingRoom room = startRoom(new Intent(main, PgFittingRoom.class).putExtra("Type", "ChangeModel").putExtra("ModelID", 17));
        tap(child(room, R.id.svFirstLevelLinear, "连衣裙"));
        waitFor(() -> ((LinearLayout) room.findViewById(R.id.svClothesListLinear)).getChildAt(0) instanceof TextView
                && ((TextView) ((LinearLayout) room.findViewById(R.id.svClothesListLinear)).getChildAt(0)).getText().toString().equals("没有找到衣服"));
    }

    //F3: a garment put on: listed on the left, marked in the strip, composed by the server and shown in its frame
    @Test
    public void putsOnAGarmentTheServerComposes() throws Exception {
        PgFittingRoom room = openRoom();
        // Logging in makes the try-on recorded in the server's history for that user.
        JSONObject user = newUser();
        wear(room, 1009);
        assertEquals(Arrays.asList(1009), worn(room));
        assertTrue(button(room, R.id.svClothesListLinear, 1009).isSelected());
        Bitmap main = bitmap(room, R.id.ivClothesMain);
        assertNotNull(main);
        // The composed picture shows in `ivClothesMain` at once. The front and back layers arrive
        // later.
        waitFor(() -> bitmap(room, R.id.ivClothesFront) != null && bitmap(room, R.id.ivClothesBack) != null);
        RelativeLayout.LayoutParams body = (RelativeLayout.LayoutParams) room.findViewById(R.id.ivModelBody).getLayoutParams();
        RelativeLayout.LayoutParams layer = (RelativeLayout.LayoutParams) room.findViewById(R.id.ivClothesMain).getLayoutParams();
        // Layers are scaled by the body's shown height over its 1500-pixel picture height. E.g. a
        // 600-wide layer on a body shown 750 tall is 300 wide.
        assertEquals((int) (main.getWidth() * body.height / 1500f), layer.width);
        assertEquals((int) (main.getHeight() * body.height / 1500f), layer.height);
        // The layer sits below and to the right of the body's top-left corner.
        assertTrue(layer.topMargin > body.topMargin && layer.leftMargin > body.leftMargin);
        assertTrue(room.findViewById(R.id.btnSave).isEnabled() && room.findViewById(R.id.btnShare).isEnabled());
        assertEquals(Arrays.asList(1009), server.history.get(user.getInt("UserID")));

        // Wearing the same garment again leaves it worn once, not taken off.
        wear(room, 1009);
        assertEquals(Arrays.asList(1009), worn(room));
    }

    //F3: a garment takes off one worn garment per body part it covers; the worn list is in fitLevel (layer) order
    @Test
    public void rejectsGarmentsOnTheSameBodyPartAndLayersByFitLevel() throws Exception {
        PgFittingRoom room = openRoom();
        int uid = newUser().getInt("UserID");
        wear(room, 1001);
        // 1005 covers 1001's body part, so it takes 1001 off.
        wear(room, 1005);
        assertEquals(Arrays.asList(1005), worn(room));
        wear(room, 1009);
        wear(room, 1012);
        // The worn list follows fit level, not wearing order: 1012, then 1005, then 1009.
        assertEquals(Arrays.asList(1012, 1005, 1009), worn(room));
        assertFalse(button(room, R.id.svClothesListLinear, 1001).isSelected());
        // 1018 covers the parts of both 1012 and 1005 and takes both off.
        wear(room, 1018);
        assertEquals(Arrays.asList(1018, 1009), worn(room));
        assertEquals(Arrays.asList(1009, 1018), server.history.get(uid).subList(0, 2));
    }

    //F4, F5: the delete mark takes one garment off, 清空 all of them
    @Test
    public void takesOffOneGarmentOrAll() {
        PgFittingRoom room = openRoom();
        wear(room, 1001);
        wear(room, 1012);
        LinearLayout left = room.findViewById(R.id.viewLeftCheckedClothes);
        // Two worn garments give four children in the left list. Child 3 takes off 1001, and the
        // remaining garment is still drawn.
        assertEquals(4, left.getChildCount());
        tap(left.getChildAt(3));
        assertEquals(Arrays.asList(1012), worn(room));
        assertNotNull(bitmap(room, R.id.ivClothesMain));

        // 清空 takes everything off: the composed picture goes, the left list hides, the strip mark
        // clears and save turns off.
        tap(room.findViewById(R.id.btnClearAll));
        waitFor(() -> bitmap(room, R.id.ivClothesMain) == null);
        assertTrue(worn(room).isEmpty());
        assertEquals(View.GONE, room.findViewById(R.id.viewLeftCheckedClothesFrame).getVisibility());
        assertFalse(button(room, R.id.svClothesListLinear, 1012).isSelected());
        assertFalse(room.findViewById(R.id.btnSave).isEnabled());
    }

    //F6: with a top and trousers on, 换穿 swaps their layers and back
    @Test
    public void swapsTheLayersOfTopAndTrousers() throws Exception {
        PgFittingRoom room = openRoom();
        int uid = newUser().getInt("UserID");
        View swap = room.findViewById(R.id.btnChangeLevel);
        wear(room, 1001);
        // The swap button only shows with both a top and trousers on.
        assertEquals(View.GONE, swap.getVisibility());
        wear(room, 1012);
        assertEquals(View.VISIBLE, swap.getVisibility());
        // Each tap swaps their order in the worn list, and a second tap restores it.
        tap(swap);
        assertEquals(Arrays.asList(1001, 1012), worn(room));
        assertEquals(Arrays.asList(1012, 1001), server.history.get(uid).subList(0, 2));
        tap(swap);
        assertEquals(Arrays.asList(1012, 1001), worn(room));
    }

    //F7: a worn garment opens its page in buy mode; a worn shoe does not
    @Test
    public void opensAWornGarmentToBuyItButNotAShoe() {
        final PgFittingRoom room = openRoom();
        wear(room, 1001);
        // Tapping a worn garment in the left list opens its detail with IsEnabledFitting false,
        // which is buy mode.
        tap(button(room, R.id.viewLeftCheckedClothes, 1001));
        Intent detail = shadowOf(room).getNextStartedActivity();
        assertEquals(PgFittingClothesDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(1001, detail.getIntExtra("ClothesID", 0));
        assertFalse(detail.getBooleanExtra("IsEnabledFitting", true));

        tap(room.findViewById(R.id.btnShoe));
        waitFor(() -> !buttons(room, R.id.viewShoeListLinear).isEmpty());
        tap(button(room, R.id.viewShoeListLinear, 1023));
        // A worn shoe, unlike a garment, starts nothing when tapped.
        tap(button(room, R.id.viewLeftCheckedClothes, 1023));
        assertNull(shadowOf(room).getNextStartedActivity());
    }

    //F10: the shoe panel lists the shoes of a shoe sort; a shoe is put on like a garment
    @Test
    public void triesOnShoesFromTheShoePanel() throws Exception {
        final PgFittingRoom room = openRoom();
        tap(room.findViewById(R.id.btnShoe));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After 300 ms the shoe panel is in, set by a 120dp right margin on `rightShoeSpace`;
        // tapping `viewBase` slides it back to 0.
        assertEquals(Singleton.dpTopx(120), ((ViewGroup.MarginLayoutParams) room.findViewById(R.id.rightShoeSpace).getLayoutParams()).rightMargin);
        // The first shoe sort lists 1023 and 1024, and 皮鞋 lists 1025, 1026 and 1033.
        waitFor(() -> ids(room, R.id.viewShoeListLinear).equals(Arrays.asList(1023, 1024)));
        tap(child(room, R.id.viewShoeSortLinear, "皮鞋"));
        waitFor(() -> ids(room, R.id.viewShoeListLinear).equals(Arrays.asList(1025, 1026, 1033)));
        tap(button(room, R.id.viewShoeListLinear, 1026));
        assertEquals(Arrays.asList(1026), worn(room));
        assertTrue(button(room, R.id.viewShoeListLinear, 1026).isSelected());
        assertNotNull(bitmap(room, R.id.ivClothesMain));
        tap(room.findViewById(R.id.viewBase));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, ((ViewGroup.MarginLayoutParams) room.findViewById(R.id.rightShoeSpace).getLayoutParams()).rightMargin);
    }

    private static View model(PgFittingRoom room, int modelID) {
        LinearLayout list = room.findViewById(R.id.svModelLinear);
        // Model cells carry their model ID as an Integer tag. A missing ID fails the test.
        for (int i = 0; i < list.getChildCount(); i++) if (Integer.valueOf(modelID).equals(list.getChildAt(i).getTag())) return list.getChildAt(i);
        throw new AssertionError("no model " + modelID);
    }

    private static void openModels(final PgFittingRoom room) {
        tap(room.findViewById(R.id.btnChangeModel));
        // The list counts as loaded once its first child is the 创建模特 text cell.
        waitFor(() -> ((LinearLayout) room.findViewById(R.id.svModelLinear)).getChildAt(0) instanceof TextView
                && ((TextView) ((LinearLayout) room.findViewById(R.id.svModelLinear)).getChildAt(0)).getText().toString().equals("创建模特"));
    }

    //F8: the model panel lists the presets and my models; a model of the same sex and ages keeps the outfit, another clears it
    @Test
    public void changesTheModelKeepingTheOutfitOnlyWhereItFits() throws Exception {
        openApp();
        newUser();
        int own = createModel();
        final PgFittingRoom room = enterRoom();
        wear(room, 1001);
        openModels(room);
        // The panel holds nine cells, including the create cell and the user's model. Model 13
        // starts selected.
        assertEquals(9, ((LinearLayout) room.findViewById(R.id.svModelLinear)).getChildCount());
        assertTrue(model(room, 13).isSelected());
        // The user's model keeps garment 1001 on. Model 15, of sex 1, clears everything worn.
        tap(model(room, own));
        waitFor(() -> model(room, own).isSelected() && bitmap(room, R.id.ivClothesMain) != null);
        assertEquals(Arrays.asList(1001), worn(room));

        tap(model(room, 15));
        waitFor(() -> worn(room).isEmpty() && sex(room) == 1 && bitmap(room, R.id.ivClothesMain) == null);
    }

    //F9: 创建模特 needs a login; a user who is not VIP may make 2 models, a VIP 20
    @Test
    public void createsAModelWithinTheLoginAndVipLimits() throws Exception {
        openApp();
        int uid = newUser().getInt("UserID");
        // Two models is the limit without VIP, so the next 创建模特 shows a dialog instead of the
        // editor.
        createModel();
        createModel();
        PgFittingRoom room = enterRoom();
        openModels(room);
        tap(child(room, R.id.svModelLinear, "创建模特"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("非VIP用户最多只能创建2个！", shadowOf(dialog).getTitle().toString());
        // The dialog's positive button opens the VIP web page for this user ID.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent vip = shadowOf(room).getNextStartedActivity();
        assertEquals(PgWebview.class.getName(), vip.getComponent().getClassName());
        assertTrue(vip.getStringExtra("url").contains("OtherInfo/VIP.aspx?UserID=" + uid));

        // A far VIPEndTime on the server, refreshed into UserInfo, lifts the limit. 创建模特 then
        // opens the model editor with isDisEnableFinishButton true.
        server.users.get(uid).put("VIPEndTime", 20991231);
        Singleton.RefreshUserInfo();
        waitFor(() -> UserInfo.VIPEndTime == 20991231);
        tap(child(room, R.id.svModelLinear, "创建模特"));
        Intent add = shadowOf(room).getNextStartedActivity();
        assertEquals(PgUserModelAdd.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("isDisEnableFinishButton", false));

        // The loop adds 18 models, making 20. The next tap only shows the 20-model dialog and
        // starts nothing.
        for (int i = 2; i < 20; i++) createModel();
        openModels(room);
        tap(child(room, R.id.svModelLinear, "创建模特"));
        assertEquals("最多只能创建20个！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(room).getNextStartedActivity());

        // With the user info cleared, the tap asks for a login and opens the login page.
        UserInfo.ClearInstonce();
        tap(child(room, R.id.svModelLinear, "创建模特"));
        assertEquals("请先登录！", toast());
        assertEquals(PgUserLogin.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
    }

    //F12: 收藏 shows my favourites that suit the model; it needs a login
    @Test
    public void showsMyFavouritesInTheStrip() throws Exception {
        final PgFittingRoom room = openRoom();
        tap(room.findViewById(R.id.btnFavor));
        assertEquals("请先登录！", toast());
        assertEquals(PgUserLogin.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());

        newUser();
        // The favourite API answers T when a favourite is added.
        assertEquals("T", Singleton.getApiResult("API_User.ashx", "AddFavor=yes&ClothesID=1034"));
        assertEquals("T", Singleton.getApiResult("API_User.ashx", "AddFavor=yes&ClothesID=1018"));
        tap(room.findViewById(R.id.btnFavor));
        // Of favourites 1034 and 1018, only 1018 suits the default model. The strip shows just it,
        // with no second-level sorts.
        waitFor(() -> ids(room, R.id.svClothesListLinear).equals(Arrays.asList(1018)));
        assertTrue(room.findViewById(R.id.btnFavor).isSelected());
        assertEquals(0, ((LinearLayout) room.findViewById(R.id.svSecondLevelLinear)).getChildCount());
        wear(room, 1018);
        assertEquals(Arrays.asList(1018), worn(room));
    }

    //F13: 记录 shows the clothes I tried on; it needs a login
    @Test
    public void showsMyTryOnRecordInTheStrip() throws Exception {
        final PgFittingRoom room = openRoom();
        tap(room.findViewById(R.id.btnFittingRecord));
        // This prompt has no exclamation mark, unlike the other login prompts.
        assertEquals("请先登录", toast());
        assertEquals(PgUserLogin.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());

        newUser();
        wear(room, 1001);
        wear(room, 1012);
        tap(room.findViewById(R.id.btnFittingRecord));
        // The record shows both try-ons, in any order. The selected mark is checked for 1012 only.
        waitFor(() -> ids(room, R.id.svClothesListLinear).size() == 2);
        assertTrue(ids(room, R.id.svClothesListLinear).containsAll(Arrays.asList(1001, 1012)));
        assertTrue(button(room, R.id.svClothesListLinear, 1012).isSelected());
    }

    //F14: 预览 draws the outfit on the scene picture and opens it full screen; nothing worn, no preview
    @Test
    public void previewsTheOutfitOnTheScene() {
        PgFittingRoom room = openRoom();
        tap(room.findViewById(R.id.btnPreview));
        // With nothing worn, 预览 only toasts and starts nothing.
        assertEquals("请先试穿！", toast());
        assertNull(shadowOf(room).getNextStartedActivity());

        wear(room, 1001);
        tap(room.findViewById(R.id.btnPreview));
        Intent preview = shadowOf(room).getNextStartedActivity();
        assertEquals(PgFittingPreview.class.getName(), preview.getComponent().getClassName());
        // The intent carries scene 1's person box, and the composed picture is cached at
        // 1520x1600.
        assertEquals(600, preview.getIntExtra("PersonX", 0));
        assertEquals(400, preview.getIntExtra("PersonY", 0));
        assertEquals(320, preview.getIntExtra("PersonWidth", 0));
        assertEquals(800, preview.getIntExtra("PersonHeight", 0));
        Bitmap picture = BitmapFactory.decodeFile(Singleton.CachePath + "fitting_preview.jpg");
        assertEquals(1520, picture.getWidth());
        assertEquals(1600, picture.getHeight());
    }

    //F15: 保存 sends the outfit picture to my account; logged out it only asks to log in
    @Test
    public void savesTheOutfitToMyAccount() throws Exception {
        PgFittingRoom room = openRoom();
        wear(room, 1001);
        tap(room.findViewById(R.id.btnSave));
        // Logged out, 保存 only toasts a login prompt and starts nothing.
        assertEquals("请先登录！", toast());
        assertNull(shadowOf(room).getNextStartedActivity());

        int uid = newUser().getInt("UserID");
        wear(room, 1012);
        tap(room.findViewById(R.id.btnSave));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("保存成功，您可以在个人中心的我的搭配中查看！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The first saved outfit holds the user, the clothes IDs in worn order, model 13 and scene
        // 1.
        JSONObject saved = server.fitSaves.get(0);
        assertEquals(uid, saved.getInt("UserID"));
        assertEquals("1012,1001", saved.getString("ClothesIDs"));
        assertEquals(13, saved.getInt("ModelID"));
        assertEquals(1, saved.getInt("ClothesSceneID"));
    }

    //F16: 分享 offers the platforms; the first share ever asks for a rating, whose 吐槽一下 needs a login
    @Test
    public void sharesTheOutfitPictureAndAsksForARatingOnce() {
        PgFittingRoom room = openRoom();
        wear(room, 1001);
        tap(room.findViewById(R.id.btnShare));
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("分享：虚拟试衣间搭配效果图", shadowOf(share).getTitle().toString());
        assertEquals(6, share.getListView().getAdapter().getCount());
        // Picking the first platform is the first share ever, so a rating dialog follows. Its
        // neutral button needs a login.
        shadowOf(share).clickOnItem(0);
        idle();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您觉得虚拟试衣间怎么样？", shadowOf(rating).getTitle().toString());
        rating.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("请先登录，然后再到建议反馈来吐槽吧！", toast());
        assertEquals(PgUserLogin.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());

        tap(room.findViewById(R.id.btnShare));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // On a later share, item 2 leaves the share dialog as the latest, so no rating dialog
        // appears.
        shadowOf(again).clickOnItem(2);
        idle();
        assertEquals(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    //F3: a garment the server can not compose is reported
    @Test
    public void reportsAFailedFit() throws Exception {
        PgFittingRoom room = openRoom();
        Intent gone = single(1001);
        // ID 9999 is unknown to the server. The fit reports code -2, but the garment stays in the
        // worn list.
        gone.putExtra("Data", new JSONObject(gone.getStringExtra("Data")).put("ClothesID", 9999).toString());
        deliver(gone);
        waitFor(() -> "变形计算出错，代号：-2".equals(toast()));
        assertEquals(Arrays.asList(9999), worn(room));
    }

    //F1: a model the server does not have is reported
    @Test
    public void saysWhenTheModelCanNotBeLoaded() {
        openApp();
        // Model 4999 does not exist on the server.
        Robolectric.buildActivity(PgFittingRoom.class, new Intent(main, PgFittingRoom.class).putExtra("Type", "ChangeModel").putExtra("ModelID", 4999)).setup();
        waitFor(() -> ShadowToast.showedToast("加载模特出错，请重新打开！"));
    }

    //F3: on a small screen the worn list moves up as it grows, so every worn garment stays above the clothes strip
    @Test
    public void keepsTheWornListAboveTheStripOnASmallScreen() {
        final PgFittingRoom room = openRoom();
        // A shoe and three garments make four worn entries. After layout, each worn button's
        // bottom must be at or above the strip's top.
        tap(room.findViewById(R.id.btnShoe));
        waitFor(() -> !buttons(room, R.id.viewShoeListLinear).isEmpty());
        tap(button(room, R.id.viewShoeListLinear, 1023));
        tap(room.findViewById(R.id.viewBase));
        wear(room, 1001);
        wear(room, 1012);
        wear(room, 1009);
        idle();
        int strip = room.findViewById(R.id.svClothesList).getTop();
        for (FittingRoom_ClothesButton worn : buttons(room, R.id.viewLeftCheckedClothes)) {
            int[] at = new int[2];
            worn.getLocationInWindow(at);
            assertTrue(at[1] + worn.getHeight() + " below " + strip, at[1] + worn.getHeight() <= strip);
        }
    }
}
