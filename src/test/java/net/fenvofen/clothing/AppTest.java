package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import stub.server.ApiServer;

/**
 * Base of the tests: the stub server on the port of R.string.base_url, the app opened as the launcher does, and waiting
 * for the app's background requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static ApiServer server;
    protected PgMain main;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(Uri.parse(System.getProperty("clothing.base_url", RuntimeEnvironment.getApplication().getString(R.string.base_url))).getPort());
        //the native graphics runtime sets up its class references (NIO, files) on first use; when the app's image threads
        //race to do that it can abort the JVM ("Class not found: java/nio/FloatBuffer"): do it on this thread first
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "first.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(f.getPath());
        //each test has its own data directory, but FileProvider keeps the first one's paths
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    //lets the app's requests and image decodes end before the next test
    @After
    public void quiet() {
        server.hold = null;
        server.split = null;
        waitForThreads(Singleton.class.getName() + "$");
    }

    //runs the main looper until no thread runs code of a class whose name starts so
    protected static void waitForThreads(String prefix) {
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(t -> Arrays.stream(t).anyMatch(f -> f.getClassName().startsWith(prefix))));
    }

    //opens PgMain and agrees to the privacy policy
    protected PgMain openApp() {
        ActivityController<PgMain> controller = Robolectric.buildActivity(PgMain.class).setup();
        main = controller.get();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        quiet(); //the app's first requests are in: a late reply can't overwrite what the test does next
        idle();
        return main;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    //runs the main looper until the condition holds
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!ready(condition)) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
                idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    //the server changes its data under its lock while it answers
    private static boolean ready(Callable<Boolean> condition) throws Exception {
        synchronized (server) {
            return condition.call();
        }
    }

    //a new user, registered and logged in through the app's own requests
    protected static JSONObject newUser() throws Exception {
        String phone = "139" + (10000000 + (int) (Math.random() * 89999999));
        Singleton.getApiResult("API_User.ashx", "UserAdd=yes&Phone=" + phone + "&Password=secret1&code=0000&PhoneModel=x&Token=" + Singleton.Token);
        String login = Singleton.getApiResult("API_User.ashx", "UserLogin=yes&Phone=" + phone + "&Password=secret1&PhoneModel=x&Token=" + Singleton.Token);
        UserInfo.setValueFromJson(login);
        return new JSONObject(login);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitToast(final String text) {
        waitFor(() -> text.equals(toast()));
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    //lifts the finger off a scroll view scrolled to its top or its bottom
    protected static void release(ScrollView sv, boolean bottom) {
        sv.scrollTo(0, bottom ? sv.getChildAt(0).getHeight() - sv.getHeight() : 0);
        touch(sv, MotionEvent.ACTION_UP);
    }

    protected static void touch(View v, int action) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    //the next activity the screen started, past the permission requests; null when none
    protected static Intent next(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        while (i != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) i = shadowOf(from).getNextStartedActivity();
        return i;
    }

    //the same, checked to be of that class (any class when null)
    protected static Intent next(Activity from, Class<?> type) {
        Intent i = next(from);
        assertNotNull("nothing started", i);
        if (type != null) assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }
}
