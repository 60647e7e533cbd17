/*
 * Resets a password in two phases, driven by the SMS SDK's event callback. The code button checks
 * that the phone field has 11 characters and asks the SDK to send a code. Submit checks all three
 * fields, shows a progress dialog and asks the SDK to verify the code. smsHandler is registered
 * only while the activity is resumed and handles both results on the main thread. A successful
 * check starts ResetThread, which calls the server and closes the screen when the reply is T.
 */
package net.fenvofen.clothing.User;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import java.net.URLEncoder;

import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;
import net.fenvofen.clothing.UserInfo;

/**
 * 找回（重置）密码：手机号收短信验证码，验证通过后设置新密码。
 */
public class PgUserForgetPwd extends PgBaseActivity {

    EditText txtPhone, txtCode, txtPwd;
    Button btnCode;
    ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_user_forgetpwd);
        Singleton.AddUserLog("找回密码，打开");

        txtPhone = findViewById(R.id.txtPhone);
        txtCode = findViewById(R.id.txtCode);
        txtPwd = findViewById(R.id.txtPwd);
        btnCode = findViewById(R.id.btnCode);
        // Filled in from the saved profile, so it is empty when logged out.
        txtPhone.setText(UserInfo.Phone);

        findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 发送验证码
        btnCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the length is checked here.
                if (txtPhone.getText().length() != 11) {
                    Toast.makeText(PgUserForgetPwd.this, "请输入11位手机号！", Toast.LENGTH_LONG).show();
                    return;
                }
                btnCode.setText("发送中");
                // The button stays disabled until the SDK reports back, which blocks repeat sends.
                // The failure branch enables it again.
                btnCode.setEnabled(false);
                // The country code 86 is fixed. The outcome arrives in smsHandler, not here.
                SMSSDK.getVerificationCode("86", txtPhone.getText().toString());
            }
        });

        // 提交：先验证短信验证码，通过后重置密码
        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (txtPhone.getText().length() != 11) {
                    Toast.makeText(PgUserForgetPwd.this, "请输入11位手机号！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (txtCode.getText().length() < 4) {
                    Toast.makeText(PgUserForgetPwd.this, "请输入验证码！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (txtPwd.getText().length() < 6 || txtPwd.getText().length() > 20) {
                    Toast.makeText(PgUserForgetPwd.this, "请输入6-20位密码！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is cancelable. It is dismissed either when the code check fails or
                // after the reset reply.
                pd = ProgressDialog.show(PgUserForgetPwd.this, null, "正在提交...", true, true);
                SMSSDK.submitVerificationCode("86", txtPhone.getText().toString(), txtCode.getText().toString());
            }
        });
    }

    // 短信回调，转到UI线程处理
    EventHandler smsHandler = new EventHandler() {
        @Override
        public void afterEvent(final int event, final int result, Object data) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only these two events are handled, and the data argument is not used.
                    if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            Toast.makeText(PgUserForgetPwd.this, "验证码已发送到您的手机！", Toast.LENGTH_LONG).show();
                            btnCode.setText("已发送");
                            // After a successful send, the button stays disabled for 60 s before
                            // another code can be requested.
                            btnCode.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    btnCode.setText("发送验证码");
                                    btnCode.setEnabled(true);
                                }
                            }, 60000);
                        } else {
                            Toast.makeText(PgUserForgetPwd.this, "获取验证码失败，请检查手机号！", Toast.LENGTH_LONG).show();
                            // On failure the button is enabled at once so the user can retry.
                            btnCode.setText("重新获取");
                            btnCode.setEnabled(true);
                        }
                    } else if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            // The phone and password are read from the fields at this moment, not
                            // at the time submit was tapped.
                            new ResetThread(txtPhone.getText().toString(), txtPwd.getText().toString()).start();
                        } else {
                            // The null check covers a result that arrives before this screen has
                            // shown the dialog.
                            if (pd != null) pd.dismiss();
                            Toast.makeText(PgUserForgetPwd.this, "验证码不正确", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    };

    // 重置密码的线程
    class ResetThread extends Thread {
        String phone, pwd;

        ResetThread(String phone, String pwd) {
            // The values are passed in so the worker thread never reads the views.
            this.phone = phone;
            this.pwd = pwd;
        }

        @Override
        public void run() {
            String urlPwd = pwd;
            // If encoding fails, the password is sent as typed.
            try { urlPwd = URLEncoder.encode(pwd, "UTF-8"); } catch (Exception e) {}
            // A blocking call on this worker thread. A network error yields "", which goes to the
            // failure branch.
            final String result = Singleton.getApiResult("API_User.ashx", "ForgetPwd=yes&Phone=" + phone + "&Password=" + urlPwd
                    + "&code=0000&PhoneModel=" + Singleton.getPhoneModel() + "&Token=" + Singleton.Token);
            // The dialog, toasts and finish must run on the UI thread, so the result is posted
            // through the enclosing activity.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pd != null) pd.dismiss();
                    // T means success. Any other reply is shown with its F: prefix removed, and ""
                    // after a network error shows only the prefix text.
                    if (result.equals("T")) {
                        Singleton.AddUserLog("找回密码，已重置");
                        Toast.makeText(PgUserForgetPwd.this, "密码已重置，请用新密码登录！", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(PgUserForgetPwd.this, "重置失败：" + result.replace("F:", ""), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister call in onPause, so SDK results that arrive while the screen
        // is paused do not reach this handler.
        SMSSDK.registerEventHandler(smsHandler);
    }

    @Override
    public void onPause() {
        super.onPause();
        SMSSDK.unregisterEventHandler(smsHandler);
    }
}
