/*
 * Deletes the account after a confirmation dialog. The positive button disables the shut button
 * and calls the server asynchronously. On a T reply it logs the event, clears the local profile
 * and closes the screen. Any other reply, including "" on a network error, enables the button
 * again and shows the reason.
 */
package net.fenvofen.clothing.User;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;
import net.fenvofen.clothing.UserInfo;

/**
 * 注销账号：确认后删除服务器上的账号及其数据，然后退出登录。
 */
public class PgUserShut extends PgBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_user_shut);
        Singleton.AddUserLog("注销，打开");

        findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btnShut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                new AlertDialog.Builder(PgUserShut.this).setTitle("确定要注销账号吗？")
                        .setMessage("注销后账号及其模特、收藏、搭配等数据都将被删除，且无法恢复。")
                        .setPositiveButton("注销", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Disabled before the request so that a second tap cannot send
                                // another deletion while one is pending.
                                view.setEnabled(false);
                                // The callback runs on the UI thread, so it changes views and
                                // shows toasts directly.
                                Singleton.downloadStringByApi("API_User.ashx", "UserShut=yes", new CallBackString() {
                                    @Override
                                    public void getString(String result) {
                                        if (result.equals("T")) {
                                            // This is logged before the profile is cleared, and
                                            // the log URL is built right away, so it still carries
                                            // this UserID.
                                            Singleton.AddUserLog("注销，已注销", true);
                                            // Resets the user fields to logged-out defaults and
                                            // saves them. The install SN and Token keys in the
                                            // same prefs file stay.
                                            UserInfo.ClearInstonce();
                                            Toast.makeText(PgUserShut.this, "账号已注销！", Toast.LENGTH_LONG).show();
                                            finish();
                                        } else {
                                            view.setEnabled(true);
                                            Toast.makeText(PgUserShut.this, "注销失败，原因：" + result.replace("F:", ""), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });
    }
}
