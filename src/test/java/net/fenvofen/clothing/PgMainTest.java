/*
 * Checks PgMain's own behaviour. Its bottom bar switches the pager among three tabs and starts the
 * fitting room, and its update offer downloads a newer build and hands it to the installer.
 */
package net.fenvofen.clothing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import net.fenvofen.clothing.Controls.myViewPager;
import net.fenvofen.clothing.Fitting.PgFittingRoom;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PgMainTest extends AppTest {

    @Test
    public void bottomButtonsSwitchTheThreeTabs() {
        openApp();
        myViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // The highlight colour is read once; each tab button must give its own label that colour.
        int highlight = main.getColor(R.color.FontHighlightColor);

        main.findViewById(R.id.btnUser).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(highlight, ((TextView) main.findViewById(R.id.txtUser)).getCurrentTextColor());

        main.findViewById(R.id.btnModel).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(highlight, ((TextView) main.findViewById(R.id.txtModel)).getCurrentTextColor());

        main.findViewById(R.id.btnDiscovery).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(highlight, ((TextView) main.findViewById(R.id.txtDiscovery)).getCurrentTextColor());

        // The fitting button starts PgFittingRoom and leaves the pager on the tab it was on.
        main.findViewById(R.id.btnFitting).performClick();
        assertEquals(PgFittingRoom.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void offersANewerVersionDownloadsAndInstallsIt() throws Exception {
        int current = server.appVersion.getInt("VersionCode");
        // A VersionCode one above the current one makes the server offer an update; a fresh PgMain
        // is built so that its start-up check sees it. The old value is put back in finally.
        server.appVersion.put("VersionCode", current + 1);
        try {
            main = Robolectric.buildActivity(PgMain.class).setup().get();
            waitFor(() -> "检测到有新版本，是否更新？".equals(shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle()));
            AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            waitFor(() -> main.lblApkDown.getText().toString().equals("已下载"));
            Intent started = next(main); //the finished download opens the installer
            // The install button then starts the installer again. Both intents must carry the APK
            // type, a content URI and a read grant, since a granted content URI is how another app
            // is let read the file.
            main.btnApkInstall.performClick();
            for (Intent install : new Intent[]{started, next(main)}) {
                assertEquals("application/vnd.android.package-archive", install.getType());
                assertEquals("content", install.getData().getScheme());
                assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } finally {
            server.appVersion.put("VersionCode", current); //the server is shared by the tests
        }
    }
}
