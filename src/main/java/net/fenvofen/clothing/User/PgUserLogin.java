/*
 * Runs a combined login and registration screen, switching between the two panels in place. A
 * worker thread cycles five background images from assets, and a moving indicator sits under
 * whichever tab is active. Login checks the input, then LoginThread calls the user API off the
 * main thread and hands the reply to LoginHandler, which parses it as JSON. Registration has two
 * SMS steps. Sending a code starts a 60-second countdown, and submitting the code starts the
 * waiting RegisterThread only after SMSSDK confirms it. The shared pd dialog and isExit flag link
 * the listeners, the SMS callback and the threads, and onDestroy sets isExit to stop both loops.
 */
package net.fenvofen.clothing.User;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import net.fenvofen.clothing.Other.PgWebview;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;
import net.fenvofen.clothing.UserInfo;

import org.json.JSONObject;

/**
 * Fields below are shared between the click listeners, the SMS callback and the handlers of the
 * worker threads, all of which run on the main thread.
 */
public class PgUserLogin extends PgBaseActivity {
    // 布局
    ImageView imgBg, imgMove; //背景和移动图片
    /**
     * Each toggle sets one of viewLogin and viewRegister to VISIBLE and the other to GONE.
     */
    RelativeLayout viewBottom, viewLogin, viewRegister; //底部栏，登录视图，注册视图
    TextView btnViewLogin, btnViewRegister; //显示登录，显示注册
    Button btnRegisterCode; //发送验证码

    // 数据
    boolean isExit = false;
    /**
     * Each action that starts waiting replaces this dialog, and the callback that ends the wait
     * dismisses it and sets it to null, so later null checks skip a second dismiss.
     */
    ProgressDialog pd = null;
    /**
     * Built by the register button but started only from the SMS callback once the code is
     * confirmed, so it stays null until the first register tap that passes validation.
     */
    RegisterThread registerThread = null;

    //初始化并启动
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_user_login);

        //布局
        imgBg = findViewById(R.id.imgBg); //背景图
        imgMove = findViewById(R.id.imgMove); //移动图
        viewBottom = findViewById(R.id.viewBottom);

        viewLogin = findViewById(R.id.viewLogin); //登录视图
        viewRegister = findViewById(R.id.viewRegister); //注册视图

        btnViewLogin = findViewById(R.id.btnViewLogin);
        btnViewRegister = findViewById(R.id.btnViewRegister);
        btnRegisterCode = findViewById(R.id.btnRegisterCode); //发送验证码

        //初始化imgBg并定时切换图片
        Bitmap bitmap = Singleton.getImageFromAssetsFile("pagebg/pgbg_login_1.jpg");
        // The first image is shown at once; the slideshow thread starts at index 0 and advances
        // before posting, so the next image shown is the second file, 15 seconds later.
        imgBg.setImageBitmap(bitmap);
        // Runs until onDestroy sets isExit.
        new ChangeBgThread(PgUserLogin.this).start(); //定时切换图片

        //初始化imgMove
        RelativeLayout.LayoutParams rLayout = (RelativeLayout.LayoutParams) imgMove.getLayoutParams();
        // Places the indicator under the left tab, whose centre is at a quarter of the screen
        // width, shifted left by 12dp; with a 1080 px screen and dpTopx(12) giving 36, the left
        // margin is 270 - 36 = 234 px.
        rLayout.setMargins(Singleton.ScreenWidth / 4 - Singleton.dpTopx(12), 0, 0, 0);
        imgMove.setLayoutParams(rLayout);

        // 绑定事件
        // 1、关闭、切换显示
        //协议绑定
        TextView btnLoginAgree = findViewById(R.id.btnLoginAgree);
        // Html.fromHtml renders the label underlined, marking it as a link; its click handler is
        // bound further down in onCreate.
        btnLoginAgree.setText(Html.fromHtml("<u>用户协议</u>"));
        TextView btnLoginAgree2 = findViewById(R.id.btnLoginAgree2);
        btnLoginAgree2.setText(Html.fromHtml("<u>隐私政策</u>"));
        TextView btnRegisterAgree = findViewById(R.id.btnRegisterAgree);
        btnRegisterAgree.setText(Html.fromHtml("<u>用户协议</u>"));
        TextView btnRegisterAgree2 = findViewById(R.id.btnRegisterAgree2);
        btnRegisterAgree2.setText(Html.fromHtml("<u>隐私政策</u>"));
        // 关闭
        Singleton.AddUserLog("登录，打开"); //用户操作日志
        findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Singleton.AddUserLog("登录，关闭"); //用户操作日志
                finish();
            }
        });
        // 显示登录
        btnViewLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewLogin.setVisibility(View.VISIBLE);
                viewRegister.setVisibility(View.GONE);
                RelativeLayout.LayoutParams rLayout = (RelativeLayout.LayoutParams) imgMove.getLayoutParams();
                // Same margin as set in onCreate, moving the indicator back under the left tab.
                rLayout.setMargins(Singleton.ScreenWidth / 4 - Singleton.dpTopx(12), 0, 0, 0);
                imgMove.setLayoutParams(rLayout);
            }
        });

        // 显示注册
        btnViewRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewLogin.setVisibility(View.GONE);
                viewRegister.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams rLayout = (RelativeLayout.LayoutParams) imgMove.getLayoutParams();
                // Three quarters of the width puts the indicator under the right tab; with 1080 px
                // and 36 px this gives 810 - 36 = 774 px.
                rLayout.setMargins(Singleton.ScreenWidth * 3 / 4 - Singleton.dpTopx(12), 0, 0, 0);
                imgMove.setLayoutParams(rLayout);
            }
        });
        // 2、找回密码
        findViewById(R.id.btnForget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PgUserLogin.this, PgUserForgetPwd.class);
                startActivity(intent);
            }
        });
        // 3、登录
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 同意
                CheckBox rdoLoginAgree = findViewById(R.id.rdoLoginAgree);
                // Agreement is checked first, so returning here happens before any dialog is shown
                // or network call is made.
                if (!rdoLoginAgree.isChecked()) {
                    Toast.makeText(PgUserLogin.this, "您必须同意用户协议和隐私政策才可以登录！", Toast.LENGTH_LONG).show();
                    return;
                }
                // 鉴定为已阅读
                SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // The flag is stored in the "UserInfo" preferences as soon as the box is ticked,
                // before the format checks, so it is saved even when a later check rejects the
                // input.
                editor.putInt("User-IsLook", 1);
                editor.apply();

                // 获取变量
                EditText txtPhone = findViewById(R.id.txtPhone); //手机号
                EditText txtPwd = findViewById(R.id.txtPwd); //密码

                //检查手机号和密码格式
                if (txtPhone.getText().length() != 11) {
                    Toast.makeText(PgUserLogin.this, "请输入11位手机号！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (txtPwd.getText().length() < 6) {
                    Toast.makeText(PgUserLogin.this, "请输入6-20位密码！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 显示等待对话框
                pd = new ProgressDialog(PgUserLogin.this);    //动态实例化一个ProgressDialog对象
                pd.setIndeterminate(false); // 设置为true则对话框不会显示已完成的百分比也不会显示总量
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置对话框的风格，STYLE_HORIZONTAL水平进度条,STYLE_SPINNER圆形进度条
                pd.setMessage("正在登录...");  //设置要显示的信息
                // The dialog can be cancelled by the user; LoginHandler still finds pd non-null
                // and dismisses it, which does nothing further for a dialog already closed.
                pd.setCancelable(true);
                pd.show();
                // 调用登陆
                new LoginThread(txtPhone.getText().toString(), txtPwd.getText().toString()).start();
            }
        });
        // 4、注册-发送验证码
        btnRegisterCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //收回键盘
                InputMethodManager inputMethodManager = (InputMethodManager) PgUserLogin.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
                //判断手机号
                EditText txtRegisterPhone = findViewById(R.id.txtRegisterPhone);
                // Same 11-character rule as the login form; nothing is sent and the button stays
                // enabled if it fails.
                if (txtRegisterPhone.getText().toString().length() != 11) {
                    Toast.makeText(PgUserLogin.this, "请输入11位手机号", Toast.LENGTH_LONG).show();
                    return;
                }
                //发送短信
                SMSSDK.getVerificationCode("86", txtRegisterPhone.getText().toString());
                //禁用发送按钮
                btnRegisterCode.setText("发送中");
                // Kept disabled until the SMS callback decides, so repeated taps cannot request
                // several codes at once.
                btnRegisterCode.setEnabled(false);
                // 显示等待对话框
                pd = new ProgressDialog(PgUserLogin.this);    //动态实例化一个ProgressDialog对象
                pd.setIndeterminate(false); // 设置为true则对话框不会显示已完成的百分比也不会显示总量
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置对话框的风格，STYLE_HORIZONTAL水平进度条,STYLE_SPINNER圆形进度条
                pd.setMessage("正在发送...");  //设置要显示的信息
                pd.setCancelable(true);
                pd.show();
            }
        });
        // 5、注册
        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 同意
                CheckBox rdoRegisterAgree = findViewById(R.id.rdoRegisterAgree);
                if (!rdoRegisterAgree.isChecked()) {
                    Toast.makeText(PgUserLogin.this, "您必须同意用户协议和隐私政策才可以注册！", Toast.LENGTH_LONG).show();
                    return;
                }
                // 鉴定为已阅读
                SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("User-IsLook", 1);
                editor.apply();
                // 判断
                EditText txtRegisterPhone = findViewById(R.id.txtRegisterPhone);
                EditText txtRegisterPwd = findViewById(R.id.txtRegisterPwd);
                EditText txtRegisterCode = findViewById(R.id.txtRegisterCode);
                if (txtRegisterPhone.getText().length() != 11) {
                    Toast.makeText(PgUserLogin.this, "请输入11位手机号！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A code shorter than 4 characters is rejected here before SMSSDK is called.
                if (txtRegisterCode.getText().length() < 4) {
                    Toast.makeText(PgUserLogin.this, "请输入验证码！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (txtRegisterPwd.getText().length() < 6) {
                    Toast.makeText(PgUserLogin.this, "请输入6-20位密码！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 收键盘
                InputMethodManager inputMethodManager = (InputMethodManager) PgUserLogin.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
                // 转圈
                pd = new ProgressDialog(PgUserLogin.this);
                pd.setIndeterminate(false); // 设置为true则对话框不会显示已完成的百分比也不会显示总量
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置对话框的风格，STYLE_HORIZONTAL水平进度条,STYLE_SPINNER圆形进度条
                pd.setMessage("正在提交注册...");  //设置要显示的信息
                pd.setCancelable(true);
                pd.show();
                // 调用提交注册线程
                registerThread = new RegisterThread(txtRegisterPhone.getText().toString(), txtRegisterPwd.getText().toString());

                //验证码提交到短信验证，验证成功后才注册
                SMSSDK.submitVerificationCode("86", txtRegisterPhone.getText().toString(), txtRegisterCode.getText().toString());
            }
        });
        // 《用户协议》和《隐私政策》
        btnLoginAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PgUserLogin.this, PgWebview.class); //启动对应activity
                intent.putExtra("title", "注册协议");
                // The page address is Singleton.BaseUrl plus a fixed path, and the login and
                // register links open the same page.
                intent.putExtra("url", Singleton.BaseUrl + "OtherInfo/UserAgree.aspx"); //用户协议
                startActivity(intent);
            }
        });
        btnRegisterAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PgUserLogin.this, PgWebview.class); //启动对应activity
                intent.putExtra("title", "注册协议");
                intent.putExtra("url", Singleton.BaseUrl + "OtherInfo/UserAgree.aspx"); //用户协议
                startActivity(intent);
            }
        });
        btnLoginAgree2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PgUserLogin.this, PgWebview.class); //启动对应activity
                intent.putExtra("title", "隐私政策");
                // Both privacy links open the same page, titled 隐私政策, in PgWebview.
                intent.putExtra("url", Singleton.BaseUrl + "OtherInfo/Privacy.aspx"); //隐私政策
                startActivity(intent);
            }
        });
        btnRegisterAgree2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PgUserLogin.this, PgWebview.class); //启动对应activity
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", Singleton.BaseUrl + "OtherInfo/Privacy.aspx"); //隐私政策
                startActivity(intent);
            }
        });

        // 新建短信回调处理句柄
        smsHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // event, result and data travel in the message's arg1, arg2 and obj fields and are
                // read back inside the callback.
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        int event = msg.arg1;
                        int result = msg.arg2;
                        Object data = msg.obj;
                        if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                            // On success the waiting registerThread starts and pd is left open for
                            // RegisterHandler to close; on failure the dialog closes here and the
                            // register request is never sent.
                            if (result == SMSSDK.RESULT_COMPLETE) {
                                //验证码验证成功，进行注册请求
                                registerThread.start();
                                // 关闭等待对话框在Register开始回调的时候
                            } else {
                                if (pd != null) {
                                    pd.dismiss();
                                    pd = null;
                                }
                                Toast.makeText(PgUserLogin.this, "验证码不正确", Toast.LENGTH_LONG).show();
                            }
                        } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                            // The send dialog is closed for both outcomes before the button is
                            // updated.
                            if (pd != null) {
                                pd.dismiss();
                                pd = null;
                            }
                            if (result == SMSSDK.RESULT_COMPLETE) {
                                //验证码成功发送处理，启动一个60秒的倒计时
                                Toast.makeText(PgUserLogin.this, "验证码已发送到您的手机！", Toast.LENGTH_LONG).show();
                                btnRegisterCode.setText("已发送");
                                btnRegisterCode.setEnabled(false);
                                // Built here on the main looper, so its handler's countdown
                                // updates run on the main thread.
                                new CodeExitThread().start();
                            } else {
                                //验证码失败，取消启动倒计时
                                Toast.makeText(PgUserLogin.this, "获取验证码失败，请检查手机号！", Toast.LENGTH_LONG).show();
                                // On failure the button is re-enabled with retry text and no
                                // countdown runs.
                                btnRegisterCode.setText("重新获取");
                                btnRegisterCode.setEnabled(true);
                            }
                        }
                        // Returning false lets the Handler's own handleMessage run as well, which
                        // does nothing in the base Handler.
                        return false;
                    }
                }).sendMessage(msg);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // register
        SMSSDK.registerEventHandler(smsHandler);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregister
        SMSSDK.unregisterEventHandler(smsHandler);
    }

    // 释放资源
    @Override
    protected void onDestroy() {
        // Set first so both loop threads stop at their next check; ChangeBgHandler also checks
        // imgBg for null, which covers a message already queued when imgBg is cleared below.
        isExit = true; //结束切换线程
        Singleton.AddUserLog("登录，关闭");  //日志
        // 释放资源，分步骤执行
        imgBg.setImageBitmap(null);
        imgBg = null; //释放imgBg
        super.onDestroy();
    }

    // 短信验证码
    EventHandler smsHandler;
    // 发送验证码后等待Handler
    class CodeExitThread extends Thread {
        /**
         * Counts down once per second: the first post is 59 after one second and the last is 0
         * after sixty seconds, which restores the button.
         */
        int sec = 60; //倒计时总秒数
        CodeExitHandler handler = new CodeExitHandler();

        @Override
        public void run() {
            do {
                // If isExit is set or the count has reached 0, the thread returns without posting,
                // and an interrupted sleep also ends it silently.
                if (sec > 0 && !isExit) {
                    try {
                        sec--;
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        return;
                    }
                } else
                    return;
                //更新按钮状态
                Message msg = new Message();
                Bundle bundle = new Bundle();
                // Each message carries the remaining seconds, read back by CodeExitHandler.
                bundle.putInt("sec", sec); //打包sec
                msg.setData(bundle);
                handler.sendMessage(msg);
            } while (sec > 0);
        }

        private class CodeExitHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                int sec = msg.getData().getInt("sec");
                // With 59 the button reads "59秒后可重发"; with 0 it gets its send text back and is
                // enabled again.
                if (sec > 0) {
                    btnRegisterCode.setText(sec + "秒后可重发");
                } else {
                    btnRegisterCode.setText("发送验证码");
                    btnRegisterCode.setEnabled(true);
                }
            }
        }
    }

    //切换背景图片
    private static class ChangeBgHandler extends Handler {
        // WeakReference to the outer activity
        private final WeakReference<PgUserLogin> mActivity;

        /**
         * Holds the activity only through a WeakReference; handleMessage skips the message once
         * get() returns null.
         */
        private ChangeBgHandler(PgUserLogin activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        //回调handleMessage方法
        public void handleMessage(Message msg) {
            PgUserLogin activity = mActivity.get();
            if (activity != null) {
                // ...处理消息
                if (activity.imgBg != null) {
                    // The old bitmap is detached before the next one is decoded from assets.
                    activity.imgBg.setImageBitmap(null);
                    Bundle b = msg.getData();
                    Bitmap bitmap = Singleton.getImageFromAssetsFile(b.getString("path")); //图片
                    activity.imgBg.setImageBitmap(bitmap);
                    //设置动画
                    AnimationSet animationSet = new AnimationSet(true);
                    // Fades the new image from transparent to opaque over 1000 ms.
                    AlphaAnimation alphaAni = new AlphaAnimation(0f, 1f);
                    alphaAni.setDuration(1000);
                    animationSet.addAnimation(alphaAni);
                    activity.imgBg.startAnimation(animationSet);
                }
            }
        }
    }

    /**
     * Every 15 seconds advances to the next asset path, wrapping at the end, and posts it to
     * ChangeBgHandler; it stops when isExit is set or its sleep is interrupted.
     */
    class ChangeBgThread extends Thread {
        PgUserLogin activity = null;
        ChangeBgHandler handler = null;

        private ChangeBgThread(PgUserLogin _activity) {
            activity = _activity;
            // The handler is built in this constructor, called from onCreate on the main thread,
            // so switch messages are handled on the main thread.
            handler = new ChangeBgHandler(activity);
        }

        //定义背景图片文件夹
        String[] arrImages = {"pagebg/pgbg_login_1.jpg",
                "pagebg/pgbg_login_2.jpg",
                "pagebg/pgbg_login_3.jpg",
                "pagebg/pgbg_login_4.jpg",
                "pagebg/pgbg_login_5.jpg"};
        /**
         * Starts at 0 to match the image set directly in onCreate.
         */
        int index = 0; //当前的图片序号

        @Override
        public void run() {
            while (activity != null && !isExit) {
                try {
                    // Sleeping before each switch gives the first image its full 15 seconds.
                    Thread.sleep(15000);
                    // 更换index
                    index++;
                    // Wraps after the last entry: from index 4, 5 is not less than 5, so it goes
                    // back to 0, giving the order 1, 2, 3, 4, 0, 1 and so on.
                    if (index >= arrImages.length) {
                        index = 0;
                    }
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("path", arrImages[index]); //path值返回到msg参数中
                    msg.setData(bundle);
                    handler.sendMessage(msg); //发送Msg，进行UI更新
                } catch (InterruptedException e) {
                    // An interrupt breaks the loop and no further switch messages are posted.
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    //查询登陆线程
    class LoginThread extends Thread {
        //侧重于查询结果的解析
        LoginThread.LoginHandler handler = new LoginThread.LoginHandler();
        /**
         * Copies of the form text taken at tap time, so later edits to the fields do not affect
         * the request.
         */
        String phone, pwd; //临时存放手机号、密码

        private LoginThread(String _phone, String _pwd) {
            phone = _phone;
            pwd = _pwd;
        }

        @Override
        public void run() {
            //编码密码
            String pwdEncode;
            try {
                // Only the password is URL-encoded before being joined into the parameters; the
                // phone is joined as typed. If encoding throws, run returns without posting a
                // message.
                pwdEncode = URLEncoder.encode(pwd, "UTF-8");
            } catch (Exception ex) {
                return;
            }
            // Form-style parameters where UserLogin=yes selects login, with the device model and
            // Singleton.Token added; the raw reply string is what getApiResult returns.
            String url = "API_User.ashx", param = "UserLogin=yes&Phone=" + phone + "&Password=" + pwdEncode +
                    "&PhoneModel=" + Singleton.getPhoneModel() + "&Token=" + Singleton.Token;
            //url，param作为参数，传入网络请求
            String result = Singleton.getApiResult(url, param);

            //获取结果、返回handler处理句柄
            Message msg = new Message();
            Bundle bundle = new Bundle();
            // The reply is relayed in a Bundle so LoginHandler can parse it on the main thread.
            bundle.putString("result", result); //返回result
            msg.setData(bundle);
            handler.sendMessage(msg); //Msg触发UI事件
        }

        //处理查询结果
        private class LoginHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                // The dialog closes first so it goes away whatever the outcome.
                if (pd != null) {
                    pd.dismiss();
                    pd = null;
                }
                Bundle bundle = msg.getData();
                String result = bundle.getString("result");
                //解析result
                try {
                    //解析Json
                    JSONObject res = new JSONObject(result);
                    int UserID = res.getInt("UserID"); //获得UserID
                    if (UserID <= 0) {
                        Toast.makeText(PgUserLogin.this, "登录失败：" + res.getString("Message"), Toast.LENGTH_SHORT).show();
                        Singleton.AddUserLog("登录，失败，手机号=" + phone + "，原因=" + res.getString("Message")); //日志
                    } else {
                        Toast.makeText(PgUserLogin.this, "登录成功！", Toast.LENGTH_SHORT).show();
                        // The old UserInfo.UserID is logged before setValueFromJson overwrites it
                        // with the new user on the next line, so this order keeps both IDs in the
                        // log.
                        Singleton.AddUserLog("登录，成功，手机号=" + phone + "，未登录UserID=" + UserInfo.UserID + "，已登录UserID=" + UserID);
                        //设置为登录状态，并获取信息
                        UserInfo.setValueFromJson(result);
                        // On success the screen closes; on failure it stays open so the user can
                        // retry.
                        finish();
                    }
                } catch (Exception ex) {
                    Singleton.AddUserLog("登录，账号异常，手机号=" + phone + "，原因=" + ex.getMessage(), true);
                    Toast.makeText(PgUserLogin.this, "发生未知的错误！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    //查询注册线程
    class RegisterThread extends Thread {
        //侧重于查询结果的解析
        PgUserLogin.RegisterThread.RegisterHandler handler = new PgUserLogin.RegisterThread.RegisterHandler();
        /**
         * Copies of the register form taken when the register button is tapped, before SMS
         * verification finishes.
         */
        String phone, pwd; //临时存放手机号、密码

        private RegisterThread(String _phone, String _pwd) {
            phone = _phone;
            pwd = _pwd;
        }

        @Override
        public void run() {
            //编码密码
            String pwdEncode;
            try {
                // Only the password is URL-encoded. The parameters use UserAdd=yes to select
                // registration plus a fixed code field, and the request is sent only after SMSSDK
                // has confirmed the user's code.
                pwdEncode = URLEncoder.encode(pwd, "UTF-8");
            } catch (Exception ex) {
                return;
            }
            //构建url、Param
            String url = "API_User.ashx",
                    param = "UserAdd=yes&Phone=" + phone + "&Password=" + pwdEncode + "&code=0000" +
                            "&PhoneModel=" + Singleton.getPhoneModel() + "&Token=" + Singleton.Token;
            //url，param作为参数，传入网络请求
            String result = Singleton.getApiResult(url, param);

            //获取结果、返回handler处理句柄
            Message msg = new Message();
            // The reply string is passed to RegisterHandler on the main thread in a Bundle.
            Bundle bundle = new Bundle();
            bundle.putString("result", result); //返回result
            msg.setData(bundle);
            handler.sendMessage(msg); //Msg触发UI事件
        }

        //处理查询结果
        private class RegisterHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                // Also closes the dialog opened by the register button, which smsHandler left open
                // on success.
                if (pd != null) {
                    pd.dismiss();
                    pd = null;
                }
                // A reply of exactly "T" means success; anything else is shown as a failure with
                // "F:" removed, so "F:reason" is shown as "reason".
                Bundle bundle = msg.getData();
                String result = bundle.getString("result");
                //解析result
                if (result.equals("T")) {
                    //注册成功，清空输入框
                    Toast.makeText(PgUserLogin.this, "注册成功，请登录！", Toast.LENGTH_LONG).show();
                    Singleton.AddUserLog("注册，=" + phone);
                    // On success the inputs are cleared and the login panel is shown, with the
                    // indicator moved back under the left tab as btnViewLogin does.
                    EditText txtRegisterPhone = findViewById(R.id.txtRegisterPhone);
                    EditText txtRegisterPwd = findViewById(R.id.txtRegisterPwd);
                    EditText txtRegisterCode = findViewById(R.id.txtRegisterCode);
                    txtRegisterPhone.setText("");
                    txtRegisterPwd.setText("");
                    txtRegisterCode.setText("");
                    //显示登录视图
                    viewLogin.setVisibility(View.VISIBLE);
                    viewRegister.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams rLayout = (RelativeLayout.LayoutParams) imgMove.getLayoutParams();
                    rLayout.setMargins(Singleton.ScreenWidth / 4 - Singleton.dpTopx(12), 0, 0, 0);
                    imgMove.setLayoutParams(rLayout);
                } else {
                    // replace removes every occurrence of "F:", not only a leading one, both in
                    // the toast and in the log line below.
                    Toast.makeText(PgUserLogin.this, "注册失败：" + result.replace("F:", ""), Toast.LENGTH_SHORT).show();
                    Singleton.AddUserLog("注册，注册失败，phone=" + phone + "，原因=" + result.replace("F:", ""));
                }
            }
        }
    }

}
