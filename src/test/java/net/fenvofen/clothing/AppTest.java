package net.fenvofen.clothing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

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
    public void startServer() {
        server = ApiServer.start(Uri.parse(System.getProperty("clothing.base_url", RuntimeEnvironment.getApplication().getString(R.string.base_url))).getPort());
    }

    //opens PgMain and agrees to the privacy policy
    protected PgMain openApp() {
        ActivityController<PgMain> controller = Robolectric.buildActivity(PgMain.class).setup();
        main = controller.get();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
                idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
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

    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }
}
