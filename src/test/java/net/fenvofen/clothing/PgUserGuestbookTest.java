/*
 * Exercises the feedback screen PgUserGuestbook, reached from the Me tab. It covers sending text
 * with and without a picture, listing past entries with their replies, previewing a thumbnail and
 * deleting an entry. openGuestbook makes a new user, opens the screen and stores it in page, which
 * texts(), thumbnail() and send() all read, so it must run first. Results are checked against
 * server.guestbook, where index 0 holds the newest entry.
 */
package net.fenvofen.clothing;

import static net.fenvofen.clothing.PgMainUserTest.bitmap;
import static net.fenvofen.clothing.PgMainUserTest.dialog;
import static net.fenvofen.clothing.PgMainUserTest.later;
import static net.fenvofen.clothing.PgMainUserTest.meTab;
import static net.fenvofen.clothing.PgMainUserTest.photo;
import static net.fenvofen.clothing.PgMainUserTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fenvofen.clothing.User.PgUserGuestbook;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** PgUserGuestbook (G1–G6), reached from the Me tab. */
public class PgUserGuestbookTest extends AppTest {

    PgUserGuestbook page;
    int uid;

    PgUserGuestbook openGuestbook() throws Exception {
        openApp();
        uid = newUser().getInt("UserID");
        meTab(main).findViewById(R.id.btnGuestbook).performClick();
        // A click only records the intent under Robolectric, so the activity is built from the
        // intent main asked to start.
        return page = Robolectric.buildActivity(PgUserGuestbook.class, next(main, PgUserGuestbook.class)).setup().get();
    }

    //the texts of the list
    List<String> texts() {
        List<String> l = new ArrayList<>();
        ViewGroup list = page.findViewById(R.id.linearGuestbook);
        // Only TextView children are collected, so date rows and picture thumbnails do not appear
        // in the list of texts.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof TextView) l.add(((TextView) list.getChildAt(i)).getText().toString());
        return l;
    }

    ImageView thumbnail() {
        ViewGroup list = page.findViewById(R.id.linearGuestbook);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).hasOnClickListeners() && bitmap((ImageView) list.getChildAt(i)) != null) return (ImageView) list.getChildAt(i);
        return null;
    }

    void send(String text) {
        type(page, R.id.txtMsg, text);
        page.findViewById(R.id.btnSendMsg).performClick();
    }

    @Test
    public void sendFeedbackWithAndWithoutAPicture() throws Exception {
        openGuestbook();
        waitFor(() -> texts().contains("你未发送过意见反馈！"));
        View box = page.findViewById(R.id.linearMsg);
        page.findViewById(R.id.btnWrite).performClick();
        assertEquals(View.VISIBLE, box.getVisibility());
        page.findViewById(R.id.btnCancelMsg).performClick();
        assertEquals(View.GONE, box.getVisibility());
        page.findViewById(R.id.btnWrite).performClick();

        // Empty text gets one toast, and text as short as "好用吗" gets another; neither is sent.
        send("");
        assertEquals("请输入您想对我们说的话！", toast());
        send("好用吗");
        assertEquals("再多说几个字吧！", toast());
        send("衣服的种类 & 款式再多一些");
        waitToast("发送成功！");
        assertEquals(View.GONE, box.getVisibility());
        waitFor(() -> texts().contains("衣服的种类 & 款式再多一些") && texts().contains("管理员未回复"));
        // The exact text just sent is refused as a repeat.
        send("衣服的种类 & 款式再多一些");
        assertEquals("请不要发送重复的内容！", toast());

        page.findViewById(R.id.ivImage).performClick();
        Intent pick = next(page, null);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked 1600x1000 photo is shown 800 wide, half its width.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("feedback.jpg", 1600, 1000))));
        assertEquals(800, bitmap(page.findViewById(R.id.ivImage)).getWidth());
        send("裤子的尺码不全");
        waitToast("发送成功！");
        JSONObject sent = server.guestbook.get(0);
        assertEquals("裤子的尺码不全", sent.getString("Content"));
        // An ImagePath longer than two characters shows that a picture path was stored with the
        // entry.
        assertTrue(sent.getString("ImagePath").length() > 2);
        assertEquals(uid, sent.getInt("UserID"));

        waitFor(() -> thumbnail() != null);
        ImageView preview = page.findViewById(R.id.ivPreview);
        thumbnail().performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The preview shows the same bitmap as the thumbnail; later(400) gives its hiding time to
        // finish before visibility is checked.
        assertTrue(bitmap(preview).sameAs(bitmap(thumbnail())));
        preview.performClick();
        later(400);
        assertEquals(View.GONE, preview.getVisibility());
    }

    //a picked file that is no picture leaves no picture picked: the feedback goes without one
    @Test
    public void pickAFileThatIsNoPicture() throws Exception {
        openGuestbook();
        page.findViewById(R.id.btnWrite).performClick();
        page.findViewById(R.id.ivImage).performClick();
        // A valid photo is picked first and shown 800 wide, so the check below proves that the bad
        // pick also clears it.
        shadowOf(page).receiveResult(next(page, null), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("feedback.jpg", 1600, 1000))));
        assertEquals(800, bitmap(page.findViewById(R.id.ivImage)).getWidth());
        File notes = new File(Singleton.CachePath + "notes.jpg");
        // Text bytes under a .jpg name make a file that cannot be decoded as a picture.
        Files.write(notes.toPath(), "不是图片".getBytes(StandardCharsets.UTF_8));
        page.findViewById(R.id.ivImage).performClick();
        shadowOf(page).receiveResult(next(page, null), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        send("裤子的尺码不全");
        waitToast("发送成功！");
        assertEquals("裤子的尺码不全", server.guestbook.get(0).getString("Content"));
        // An empty ImagePath shows that the entry went without any picture.
        assertEquals("", server.guestbook.get(0).getString("ImagePath"));
    }

    //a thumbnail tapped as soon as it shows, before its picture has come, opens no preview; once it has, it does
    @Test
    public void tapAThumbnailBeforeItsPicture() throws Exception {
        openGuestbook();
        ImageView preview = page.findViewById(R.id.ivPreview);
        ((ViewGroup) page.findViewById(R.id.linearGuestbook)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof ImageView && child.hasOnClickListeners()) child.performClick(); //its picture can't have come yet
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        page.findViewById(R.id.btnWrite).performClick();
        page.findViewById(R.id.ivImage).performClick();
        shadowOf(page).receiveResult(next(page, null), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("feedback.jpg", 600, 400))));
        send("裤子的尺码不全");
        waitToast("发送成功！");
        waitFor(() -> thumbnail() != null);
        // The early click opened nothing; the click after the picture arrives must open the
        // preview.
        assertEquals(View.GONE, preview.getVisibility());
        thumbnail().performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
    }

    @Test
    public void readRepliesAndDeleteAnEntry() throws Exception {
        openGuestbook();
        // Entries are added under the server's lock; adding both at index 0 leaves 90002 ahead of
        // 90001.
        synchronized (server) {
            server.guestbook.add(0, new JSONObject().put("OtherGuestBookID", 90001).put("UserID", uid).put("Content", "能加点童装吗")
                    .put("ImagePath", "").put("Pubtime", "2024-05-01 10:00:00").put("AnswerContent", "已经在加了"));
            server.guestbook.add(0, new JSONObject().put("OtherGuestBookID", 90002).put("UserID", uid).put("Content", "闪退了")
                    .put("ImagePath", "").put("Pubtime", "2024-05-02 10:00:00").put("AnswerContent", ""));
        }
        page.findViewById(R.id.btnWrite).performClick();
        // Sending a new entry reloads the list, which brings in the two added entries.
        send("刷新一下列表吧");
        waitFor(() -> texts().contains("已经在加了"));
        // Newest first, each entry's text is followed by its reply, or by "管理员未回复" when the reply
        // is empty.
        assertEquals(List.of("刷新一下列表吧", "管理员未回复", "闪退了", "管理员未回复", "能加点童装吗", "已经在加了"), texts());

        // Child 4 is the second entry's date row: index 0 is its time and index 1 its delete
        // control.
        LinearLayout secondDate = (LinearLayout) ((ViewGroup) page.findViewById(R.id.linearGuestbook)).getChildAt(4);
        assertEquals("2024-05-02 10:00:00", ((TextView) secondDate.getChildAt(0)).getText().toString());
        secondDate.getChildAt(1).performClick();
        assertEquals("确定要删除吗？", shadowOf(dialog()).getTitle());
        // The neutral button is the one that confirms the delete.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitToast("删除成功！");
        waitFor(() -> !texts().contains("闪退了"));
        // Only the chosen entry leaves the server; the other one stays.
        assertTrue(server.guestbook.toString().contains("能加点童装吗"));
        assertTrue(!server.guestbook.toString().contains("闪退了"));
    }
}
