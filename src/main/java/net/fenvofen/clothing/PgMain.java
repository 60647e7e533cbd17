/*
 * Hosts the app's main screen: a three-page pager driven by a bottom navigation bar, plus a fourth
 * button that opens the fitting room. On creation it starts background work: one thread copies and
 * loads a native face-detection model, and an update check runs. On every resume it shows the
 * privacy-policy dialog until the user agrees, and agreement gates the share SDK setup and the
 * permission request. An update runs CheckUpdate, then a prompt, then ShowApkDownload and
 * DownLoadThread, which reports progress through downloadHandler and ends in installApk. OpenAdUrl
 * turns a JSON link into navigation, and the static GetFacePoint and CheckError check a photo's
 * face with the native detector.
 */
package net.fenvofen.clothing;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.Controls.myViewPager;
import net.fenvofen.clothing.Fitting.PgClothesArray;
import net.fenvofen.clothing.Fitting.PgFittingClothesDetail;
import net.fenvofen.clothing.Fitting.PgFittingRoom;
import net.fenvofen.clothing.Other.PgWebview;
import net.fenvofen.clothing.User.PgUserGuestbook;
import net.fenvofen.clothing.User.PgUserLogin;
import net.fenvofen.clothing.User.PgUserModelAdd;
import net.fenvofen.clothing.User.PgUserVIP;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class PgMain extends PgBaseActivity {

    static {
        // Runs once when the class is loaded, so the native library is in place before
        // FaceDetectorInit, FaceDetectorJson or GetFacePoint can be called.
        System.loadLibrary("facedetector-lib");
    }

    myViewPager mViewPager;
    RelativeLayout btnDiscovery;
    RelativeLayout btnModel;
    RelativeLayout btnFitting;
    RelativeLayout btnUser;

    /**
     * Shared by both network branches of OpenAdUrl: it is created only when null and reset to null
     * in each callback, so at most one spinner exists at a time.
     */
    ProgressDialog pd = null;//进度条


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_main);

        btnDiscovery = this.findViewById(R.id.btnDiscovery);
        btnModel = this.findViewById(R.id.btnModel);
        btnFitting = this.findViewById(R.id.btnFitting);
        btnUser = this.findViewById(R.id.btnUser);

        mViewPager = this.findViewById(R.id.viewPager);


        // Singleton.Init is called before the pager is built and before any other Singleton call
        // in this method.
        Singleton.Init(this);
        LoadViewPager();//加载ViewPager
        Singleton.AddUserLog("启动APP");//添加启动日志

        // Model loading runs off the UI thread because it may first copy an asset file to the
        // cache directory.
        FaceDetectorInitThread FDThread = new FaceDetectorInitThread();
        FDThread.start();

        // The stored flag is 1 only after the user has pressed agree in showUserAgreement;
        // otherwise the share SDK is not initialized at startup.
        SharedPreferences sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        Singleton.IsLook = sp.getInt("User-IsLook", 0);

        if (Singleton.IsLook == 1) {
            Singleton.InitSDK(PgMain.this);
        }


        //-----------导航-------------
        btnDiscovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnNavigate_Click(0);
            }
        });
        // The four buttons map to indices 0 to 3, but only 0, 1 and 3 show pager pages; index 2
        // starts a separate activity.
        btnModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnNavigate_Click(1);
            }
        });
        btnFitting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnNavigate_Click(2);
            }
        });
        btnUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnNavigate_Click(3);
            }
        });

        // Started last, so the update dialog, if one appears, is built over a fully set-up screen.
        CheckUpdate();

    }


    //加载ViewPager
    private void LoadViewPager() {
        //添加页面
        mFragment.add(new PgMain_Discovery());
        // The list has three pages in order 0, 1 and 2, matching the pager indices used in
        // btnNavigate_Click.
        mFragment.add(new PgMain_UserModel());
        mFragment.add(new PgMain_User());

        mViewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        // The offscreen limit equals the page count (3), so every fragment stays alive while the
        // user moves between pages.
        mViewPager.setOffscreenPageLimit(mFragment.size());
    }

    /**
     * Filled at construction by the field initializer, so the list exists before onCreate calls
     * LoadViewPager; ViewPagerAdapter reads it directly.
     */
    private List<Fragment> mFragment = new ArrayList<>();

    //底部菜单单击事件
    public void btnNavigate_Click(int Index) {
        // The views are looked up again on each click rather than kept in fields.
        ImageView ivDiscovery = findViewById(R.id.ivDiscovery);
        ImageView ivModel = findViewById(R.id.ivModel);
        ImageView ivUser = findViewById(R.id.ivUser);
        TextView txtDiscovery = findViewById(R.id.txtDiscovery);
        TextView txtModel = findViewById(R.id.txtModel);
        TextView txtUser = findViewById(R.id.txtUser);

        // Each branch highlights one tab with the _3 icon and highlight color and resets the other
        // two to the _1 icon and gray. It then calls that fragment's onResume by hand to refresh
        // it, since switching pages does not resume pages already kept alive.
        if (Index == 0) {
            mViewPager.setCurrentItem(0);

            ivDiscovery.setImageResource(R.drawable.btn_discovery_3);
            ivModel.setImageResource(R.drawable.btn_usermodel_1);
            ivUser.setImageResource(R.drawable.btn_user_1);
            txtDiscovery.setTextColor(getResources().getColor(R.color.FontHighlightColor));
            txtModel.setTextColor(getResources().getColor(R.color.FontGrayColor));
            txtUser.setTextColor(getResources().getColor(R.color.FontGrayColor));

            mFragment.get(0).onResume();
        } else if (Index == 1) {
            mViewPager.setCurrentItem(1);

            ivModel.setImageResource(R.drawable.btn_usermodel_3);
            txtModel.setTextColor(getResources().getColor(R.color.FontHighlightColor));

            ivDiscovery.setImageResource(R.drawable.btn_discovery_1);
            ivUser.setImageResource(R.drawable.btn_user_1);
            txtDiscovery.setTextColor(getResources().getColor(R.color.FontGrayColor));
            txtUser.setTextColor(getResources().getColor(R.color.FontGrayColor));

            mFragment.get(1).onResume();
        } else if (Index == 2) {
            //跳转至试衣间
            Intent newActivity = new Intent(PgMain.this, PgFittingRoom.class);
            // The fitting room opens on top of this activity, so the pager page and tab highlight
            // stay unchanged.
            startActivity(newActivity);
        } else if (Index == 3) {
            // Button index 3 maps to pager page 2, because the fitting-room button has no page.
            mViewPager.setCurrentItem(2);

            ivUser.setImageResource(R.drawable.btn_user_3);
            txtUser.setTextColor(getResources().getColor(R.color.FontHighlightColor));

            ivDiscovery.setImageResource(R.drawable.btn_discovery_1);
            ivModel.setImageResource(R.drawable.btn_usermodel_1);
            txtDiscovery.setTextColor(getResources().getColor(R.color.FontGrayColor));
            txtModel.setTextColor(getResources().getColor(R.color.FontGrayColor));

            mFragment.get(2).onResume();
        }
    }

    //申请尚未授予的权限
    private void initPermission() {
        // Only permissions not yet granted are requested, so calling this again after a full grant
        // does nothing.
        String[] permissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        ArrayList<String> toApplyList = new ArrayList<>();

        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                toApplyList.add(perm);
                //进入到这里代表没有权限.
            }
        }
        // The array is sized to the missing permissions so toArray fills it directly. The request
        // uses code 123, and onRequestPermissionsResult below has an empty body, so the outcome is
        // not acted on.
        String[] tmpList = new String[toApplyList.size()];
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
        }
    }


    //打开广告链接
    public void OpenAdUrl(JSONObject json) {
        //处理json中广告的内容
        String Type;
        // Any JSON error, such as a missing "type" or "data" key or a non-integer data value,
        // lands in the catch below and shows a short toast instead of navigating.
        try {
            Type = json.getString("type");

            // This check is a standalone if, separate from the else-if chain below, so a "fitting"
            // link is handled here and then matches none of the later branches.
            if (Type.equalsIgnoreCase("fitting")) {//Fitting: ClothesID
                final int ClothesID = json.getInt("data");
                // A ClothesID of 0 means open the fitting room empty; any other ID is first
                // fetched from the server and passed in as "FittingSingle" data.
                if (ClothesID == 0) {
                    //跳转至试衣间
                    Intent newActivity = new Intent(PgMain.this, PgFittingRoom.class);
                    startActivity(newActivity);
                } else {
                    //显示等待窗口
                    if (pd == null) {
                        pd = new ProgressDialog(PgMain.this);
                        pd.setIndeterminate(false);
                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pd.setMessage("请稍候...");
                        pd.setCancelable(true);
                        pd.show();
                    }

                    // The callback handles three outcomes: a null or empty reply shows a network
                    // toast, a reply starting with "F" is an error with its "F:" prefix removed
                    // for the toast, and any other reply is passed on as the fitting data.
                    Singleton.downloadStringByApi("API_Clothes.ashx",
                            "ClothesDetail=yes&ClothesID=" + ClothesID, new CallBackString() {
                                @Override
                                public void getString(String value) {
                                    //执行操作
                                    if (pd != null) {
                                        pd.cancel();
                                        pd = null;
                                    }

                                    if (value == null || value.length() < 1) {
                                        Toast.makeText(PgMain.this, "网络故障，请重试！", Toast.LENGTH_LONG).show();
                                    } else {

                                        if (value.startsWith("F")) {
                                            Toast.makeText(PgMain.this, "出错了：" + value.replace("F:", ""), Toast.LENGTH_LONG).show();
                                        } else {
                                            //进入试衣间
                                            Intent newActivity = new Intent(PgMain.this, PgFittingRoom.class);
                                            newActivity.putExtra("Type", "FittingSingle");
                                            newActivity.putExtra("Data", value);

                                            startActivity(newActivity);
                                        }
                                    }
                                }
                            }
                    );
                }
            }

            //CommonFitting: CommonFittingID
            if (Type.equalsIgnoreCase("commonfitting")) {
                //显示等待窗口
                if (pd == null) {
                    // Same spinner guard as the fitting branch: if a dialog is already showing, it
                    // is reused and closed by whichever callback arrives first.
                    pd = new ProgressDialog(PgMain.this);
                    pd.setIndeterminate(false);
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.setMessage("请稍候...");
                    pd.setCancelable(true);
                    pd.show();
                }

                // Same reply handling as the single-item case, but it opens the fitting room with
                // type "FittingMuti" and the common-fitting record as data.
                Singleton.downloadStringByApi("API_Other.ashx",
                        "CommonFittingSingle=yes&CommonFittingID=" + json.getInt("data"), new CallBackString() {
                            @Override
                            public void getString(String value) {
                                //执行操作
                                if (pd != null) {
                                    pd.cancel();
                                    pd = null;
                                }

                                if (value == null || value.length() < 1) {
                                    Toast.makeText(PgMain.this, "网络故障，请重试！", Toast.LENGTH_LONG).show();
                                } else {

                                    if (value.startsWith("F")) {
                                        Toast.makeText(PgMain.this, "出错了：" + value.replace("F:", ""), Toast.LENGTH_LONG).show();
                                    } else {
                                        //进入试衣间
                                        Intent newActivity = new Intent(PgMain.this, PgFittingRoom.class);
                                        newActivity.putExtra("Type", "FittingMuti");
                                        newActivity.putExtra("Data", value);

                                        startActivity(newActivity);
                                    }
                                }
                            }
                        }
                );

            } else if (Type.equalsIgnoreCase("clothes")) {//clothes :
                //进入服装详情
                Intent newActivity = new Intent(PgMain.this, PgFittingClothesDetail.class);
                // The clothes ID is passed as an int extra, and detail is opened with fitting
                // enabled.
                newActivity.putExtra("ClothesID", json.getInt("data"));
                newActivity.putExtra("IsEnabledFitting", true);

                startActivity(newActivity);

            } else if (Type.equalsIgnoreCase("usermodel")) {//usermodel : 
                btnNavigate_Click(1);

            } else if (Type.equalsIgnoreCase("guestbook")) {//guestbook :
                // Guestbook, VIP and create-model links all require UserID > 0; otherwise they
                // show a toast and open the login screen instead.
                if (UserInfo.UserID > 0) {
                    startActivity(new Intent(this, PgUserGuestbook.class));
                } else {
                    Toast.makeText(this, "请先登录！", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(this, PgUserLogin.class));
                }
            } else if (Type.equalsIgnoreCase("help")) {//help :
                Intent newActivity = new Intent(this, PgWebview.class);
                newActivity.putExtra("title", "常见问题");
                newActivity.putExtra("url", Singleton.BaseUrl + "OtherInfo/CommonProblem.aspx");
                startActivity(newActivity);

            } else if (Type.equalsIgnoreCase("url")) {//url : www.baidu.com
                //内置浏览器打开链接

                Intent newActivity = new Intent(this, PgWebview.class);
                newActivity.putExtra("title", "查看网页");
                // "url" opens the address in the app's own web view, while "link" below hands the
                // parsed Uri to whatever system app handles ACTION_VIEW.
                newActivity.putExtra("url", json.getString("data"));
                startActivity(newActivity);

            } else if (Type.equalsIgnoreCase("link")) {//link : http:///www.baidu.com
                //跳转到系统默认浏览器打开链接
                Intent intent = new Intent();
                // If no app can handle the Uri, startActivity throws, and the catch turns that
                // into the failure toast.
                intent.setData(Uri.parse(json.getString("data")));
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);


            } else if (Type.equalsIgnoreCase("vip")) {//vip : 
                if (UserInfo.UserID > 0) {
                    startActivity(new Intent(this, PgUserVIP.class));
                } else {
                    Toast.makeText(this, "请先登录！", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(this, PgUserLogin.class));
                }
            } else if (Type.equalsIgnoreCase("createmodel")) {//createmodel : 
                if (UserInfo.UserID > 0) {
                    startActivity(new Intent(this, PgUserModelAdd.class));
                } else {
                    Toast.makeText(this, "请先登录！", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(this, PgUserLogin.class));
                }
            } else if (Type.equalsIgnoreCase("clothesarray")) {//clothesarray :
                int SortID = json.getInt("data");

                Intent newActivity = new Intent(this, PgClothesArray.class);
                newActivity.putExtra("ClothesArraySortID", SortID);
                startActivity(newActivity);
            }

        } catch (Exception e) {
            Toast.makeText(this, "未能打开指定的链接！", Toast.LENGTH_SHORT).show();
        }
    }

    //检查APP版本

    private void CheckUpdate() {
        //获取更新信息
        Singleton.downloadStringByApi("API_Other.ashx", "CheckUpdate=yes", new CallBackString() {
            @Override
            public void getString(String value) {
                //执行操作
                if (value.length() > 10) {

                    // If parsing fails partway, s keeps whatever lines were built and updateUrl
                    // keeps its previous value, and the dialog is still shown.
                    String s = "";
                    try {
                        // The reply is treated as a JSON object with CurrentVersionName, Pubtime,
                        // UpdateRemark and DownloadUrl. Any reply longer than 10 characters is
                        // taken to mean an update exists.
                        JSONObject json = new JSONObject(value);
                        s = "版本名称：" + json.getString("CurrentVersionName") + "\n";
                        s += "发布时间：" + json.getString("Pubtime") + "\n";
                        s += "更新说明：\n\n" + json.getString("UpdateRemark");

                        // Overwrites the default field so that DownLoadThread fetches the address
                        // given by the server.
                        updateUrl = json.getString("DownloadUrl");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Cancel does nothing; Update opens the download dialog and starts the
                    // transfer.
                    AlertDialog.Builder builder = new AlertDialog.Builder(PgMain.this);
                    builder.setTitle("检测到有新版本，是否更新？");
                    builder.setMessage(s);
                    //添加-取消按钮
                    builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //什么都不做
                        }
                    });

                    //添加-更新按钮
                    builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //开启更新
                            ShowApkDownload();
                        }
                    });
                    //使用构建器创建出对话框对象
                    AlertDialog dialog = builder.create();
                    dialog.show();//显示对话框

                }
            }
        });
    }

    /**
     * Read by DownLoadThread when it starts; CheckUpdate replaces it with the server-supplied
     * address.
     */
    String updateUrl = "http://www.app-download.example/DownloadApp.aspx";

    /**
     * Builds the progress dialog and binds the views that downloadHandler updates. The views are
     * assigned before the thread starts, so no progress message can reach an unbound view.
     */
    private void ShowApkDownload() {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_update, null);

        //更新进度
        sbApkDown = dialogView.findViewById(R.id.sbApkDown);
        lblApkDown = dialogView.findViewById(R.id.lblApkDown);
        btnApkInstall = dialogView.findViewById(R.id.btnApkInstall);
        btnApkCancel = dialogView.findViewById(R.id.btnApkCancel);

        // The bar is for display only and cannot be dragged by the user.
        sbApkDown.setEnabled(false);

        //创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setTitle("下载安装包");
        // Kept in a field because installApk and the cancel button both close it later.
        apkDialog = builder.create();
        apkDialog.show();

        //事件
        btnApkCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //取消
                apkDialog.cancel();
                // Clearing isDown makes the download loop exit after its current read, so
                // cancelling also stops the transfer.
                isDown = false;
            }
        });

        btnApkInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                installApk();
            }
        });


        // The transfer runs on its own thread; all UI changes go through downloadHandler on the
        // main thread.
        DownLoadThread downLoadThread = new DownLoadThread();
        downLoadThread.start();
    }

    AlertDialog apkDialog;
    SeekBar sbApkDown;
    TextView lblApkDown;
    Button btnApkInstall;
    Button btnApkCancel;

    /**
     * Written by the download thread and the cancel button, and read as the loop's continue
     * condition.
     */
    boolean isDown = false;//是否下载APK

//DownLoadThread线程类

    class DownLoadThread extends Thread {
        @Override
        public void run() {
            // The same path is used by installApk, so the file written here is the one that gets
            // installed.
            String apkName = Singleton.CachePath + "tempUpdate.apk";
            File tmpFile = new File(apkName);
            // Any old copy is removed so that leftover bytes from an earlier download are never
            // installed.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }

            try {
                tmpFile.createNewFile();
            } catch (Exception ex) {
                //数据准备
                Message msg = new Message();
                Bundle data = new Bundle();

                // -2 is the sentinel for a file that could not be created; the handler shows a
                // storage error for it.
                data.putInt("percent", -2);
                isDown = false;

                msg.setData(data);
                //向handler发出消息
                downloadHandler.sendMessage(msg);
                return;
            }

            // Set only after the file exists, so the cancel button's reset can stop a transfer in
            // progress.
            isDown = true;
            HttpGet request = new HttpGet(updateUrl);
            HttpClient httpClient = new DefaultHttpClient();
            try {
                //执行get请求
                HttpResponse httpResponse = httpClient.execute(request);

                // A non-200 status skips the body and ends the thread without sending a message,
                // so the dialog stays on its last text.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity he = httpResponse.getEntity();
                    InputStream is = he.getContent();
                    FileOutputStream fos = new FileOutputStream(tmpFile);
                    long count = 0;
                    // Without a known length no percentage can be computed, so a -1 length ends
                    // the thread quietly with an empty file.
                    final long fileSize = he.getContentLength();
                    if (fileSize == -1) {
                        fos.close();
                        is.close();
                        return;
                    }

                    // Each 512-byte read posts one progress message. For example, 2560 of 10240
                    // bytes gives 2560*100/10240 = 25.
                    byte[] buffer = new byte[512];
                    int len = 0;

                    while ((len = is.read(buffer)) > 0 && isDown) {
                        //写入本次读取的数据
                        fos.write(buffer, 0, len);
                        // The count is a long so that count * 100 does not overflow for files
                        // larger than about 21 MB.
                        count += len;

                        //通知
                        int p = (int) (count * 100 / fileSize);
                        //数据准备
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putInt("percent", p);

                        msg.setData(data);
                        //向handler发出消息
                        downloadHandler.sendMessage(msg);
                    }

                    // The loop may end because of a cancel, so the file can be partial; install is
                    // triggered only when a message reaches 100.
                    fos.flush();

                    fos.close();
                    is.close();
                    return;
                }
            } catch (Exception ex) {
                Message msg = new Message();
                Bundle data = new Bundle();

                // -1 is the network-error sentinel, distinct from the -2 used for storage errors.
                data.putInt("percent", -1);
                isDown = false;

                msg.setData(data);
                //向handler发出消息
                downloadHandler.sendMessage(msg);
            }
        }
    }

//处理下载进度的消息

    private Handler downloadHandler = new Handler() {
        //处理消息
        @Override
        public void handleMessage(Message msg) {
            // Every message carries one "percent" int; negative values are error codes, and 100 or
            // more means done.
            Bundle data = msg.getData();
            int percent = data.getInt("percent");

            // Error branches only update the label and toast; the dialog stays open for the user
            // to cancel.
            if (percent == -1) {
                Toast.makeText(PgMain.this, "网络故障！\n请检查手机是否联网！", Toast.LENGTH_SHORT).show();
                lblApkDown.setText("网络故障！");
                return;
            }

            if (percent == -2) {
                Toast.makeText(PgMain.this, "存储卡故障或空间不足！", Toast.LENGTH_SHORT).show();
                lblApkDown.setText("存储卡空间不足！");
                return;
            }

            // Values 0 to 99 move the bar. The last chunk brings the count to the full length,
            // making percent exactly 100, which takes the else branch.
            if (percent < 100) {
                lblApkDown.setText("正在下载： " + percent + "%...");
                sbApkDown.setProgress(percent);

            } else {
                // Install starts on its own here; the enabled button lets the user start it again
                // if the installer was dismissed.
                lblApkDown.setText("已下载");
                btnApkInstall.setEnabled(true);
                Toast.makeText(PgMain.this, "下载完成，请安装！", Toast.LENGTH_SHORT).show();
                installApk();
            }
        }
    };

    //安装下载好的APK：下载完成时，以及点安装按钮时
    private void installApk() {
        //准备安装文件
        File apkFile = new File(Singleton.CachePath + "tempUpdate.apk");
        //安装APK
        Intent intent = new Intent();

        // From Android N (API 24), a file URI cannot be shared with another app, so a FileProvider
        // content URI with a read grant is used. The authority string has to match the provider
        // the app declares.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(PgMain.this, "net.fenvofen.clothing.fileprovider", apkFile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.setAction(Intent.ACTION_VIEW);
        } else {
            // Older versions accept a plain file URI, and this branch sets the new-task flag
            // instead of the read grant.
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
        }
        startActivity(intent);
        // The progress dialog closes once the installer has been launched.
        apkDialog.cancel();
    }


//--------------------------------------人脸识别相关代码------------------------------------

    //加载人脸识别模型

    class FaceDetectorInitThread extends Thread {
        @Override
        public void run() {
            // Only an IOException is caught and logged; in that case the native model is never
            // initialized.
            try {
                File cacheDir = getCacheDir();
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                String modelName = "sms_20220_300_0.2_1.aar";
                String modelPath = cacheDir + "/" + modelName;
                File cacheFile = new File(modelPath);
                // A missing file is created empty and then filled from the asset below. If
                // creation returns false, the thread gives up without loading.
                if (!cacheFile.exists()) {
                    if (!cacheFile.createNewFile()) {
                        return;
                    }
                } else {
                    // An existing cached file longer than 10 bytes is taken as already copied and
                    // loaded directly; an empty or shorter file is copied over again.
                    if (cacheFile.length() > 10) {
                        FaceDetectorInit(modelPath);
                        return;
                    }
                }

                // Streams the asset into the cache file in 1 KB chunks, because the native loader
                // takes a file path.
                InputStream modelIs = getAssets().open(modelName);
                FileOutputStream modelOs = new FileOutputStream(cacheFile);
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = modelIs.read(buffer)) != -1) {
                    modelOs.write(buffer, 0, len);
                }
                modelOs.flush();
                modelIs.close();
                modelOs.close();
                FaceDetectorInit(modelPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * The empty body means the permission result from initPermission is not acted on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }


    //人脸识别初始化
    private native void FaceDetectorInit(String model);

    //人脸识别
    private static native String FaceDetectorJson(int[] pixels, int height, int width);

    //人脸识别
    public static String GetFacePoint(Bitmap origin_image) {
        // The bitmap is read into one int array of w*h packed ARGB pixels, row by row with stride
        // w.
        int w = origin_image.getWidth();
        int h = origin_image.getHeight();
        // A 1000x1000 bitmap needs an array of 1,000,000 ints; w*h is computed as an int.
        int[] pixels = new int[w * h];
        origin_image.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            // The native call takes height before width, in the reverse order of getPixels. An
            // exception yields null, which CheckError reports as a recognition error.
            return FaceDetectorJson(pixels, h, w);
        } catch (Exception ex) {
            return null;
        }
    }

    //检查照片中的人脸有无问题

    public static String CheckError(Bitmap bmp) {
        // Returns null when the photo passes every check, or a message for the first failed check:
        // no face, side face, too small, too large, or too close to an edge.
        String json = GetFacePoint(bmp);
        if (json == null || json.length() < 10) {
            return "脸部识别出错！";
        }


        try {
            JSONObject jsonMain = new JSONObject(json);
            // A negative ResultCode means the detector found no face; otherwise Points is read as
            // an array of [x, y] pairs.
            if (jsonMain.getInt("ResultCode") < 0) {
                return "图中未找到人脸！";
            } else {
                //是人脸
                //检查是否是侧脸
                //识别到人脸，检查人脸的角度
                JSONArray pointJson = jsonMain.getJSONArray("Points");
                // These sums collect the six points at indices 36 to 41 and 42 to 47; dividing
                // each by 6 below gives two mean positions.
                int x1 = 0;
                int y1 = 0;
                int x2 = 0;
                int y2 = 0;

                // Points must hold at least 48 entries, or getJSONArray throws and the catch
                // returns the general error message.
                for (int i = 36; i < 42; i++) {
                    JSONArray item = pointJson.getJSONArray(i);
                    x1 += item.getInt(0);
                    y1 += item.getInt(1);
                }

                for (int i = 42; i < 48; i++) {
                    JSONArray item = pointJson.getJSONArray(i);
                    x2 += item.getInt(0);
                    y2 += item.getInt(1);
                }


                // Points 0 and 16 are each paired with one mean: a is the distance from point 0 to
                // the first mean, and b from point 16 to the second.
                JSONArray item = pointJson.getJSONArray(0);
                JSONArray item2 = pointJson.getJSONArray(16);

                // Dividing by 6F makes the mean a float, so sub-pixel positions are kept before
                // squaring.
                double a = Math.sqrt(Math.pow(item.getInt(0) - x1 / 6F, 2) + Math.pow(item.getInt(1) - y1 / 6F, 2));
                double b = Math.sqrt(Math.pow(item2.getInt(0) - x2 / 6F, 2) + Math.pow(item2.getInt(1) - y2 / 6F, 2));

                //检查偏头程度是否过大
                float MaxScale = 1.4F;
                // The photo is rejected if either distance is more than 1.4 times the other. For
                // example, a = 60 and b = 40 gives 1.5, a side face; a = 50 and b = 40 gives 1.25,
                // which passes. If a or b is 0, the division yields infinity and is rejected.
                if (a / b > MaxScale || b / a > MaxScale) {
                    //如果偏头过大，返回错误信息
                    return "侧脸了，此照片无法合成试衣模特！";
                }

                //不是侧脸继续检查人脸大小位置
                int imgWidth = bmp.getWidth();
                int imgHeight = bmp.getHeight();

                //设置默认最大最小边界
                int fmaxx = 0;
                // Minimums start at the image size and maximums at 0, so the first point always
                // replaces them.
                int fminx = imgWidth;
                int fmaxy = 0;
                int fminy = imgHeight;

                // The bounding box spans every point, not only the 48 used above.
                JSONArray points = jsonMain.getJSONArray("Points");
                for (int i = 0; i < points.length(); i++) {
                    JSONArray st = points.getJSONArray(i);
                    int x = st.getInt(0);
                    int y = st.getInt(1);

                    if (x < fminx) {
                        fminx = x;
                    }
                    if (y < fminy) {
                        fminy = y;
                    }
                    if (x > fmaxx) {
                        fmaxx = x;
                    }
                    if (y > fmaxy) {
                        fmaxy = y;
                    }
                }

                //判断人脸框是否太小
                if (fmaxx - fminx < 150 || fmaxy - fminy < 150) {
                    // Both width and height of the box must be at least 150 pixels; a box 140 wide
                    // fails even if it is tall enough.
                    return "脸部太小，请放大一点！";
                }

                //检查四边人脸和边框距离
                if ((fminx < 50 && fmaxx > 325) || (fminy < 100 && fmaxy > 450)) {
                    // Exceeding both bounds on one axis counts as too large, before the
                    // single-edge checks. For example, an x range of 40 to 330 is too large, while
                    // 40 to 300 is too close to the left.
                    return "脸部太大，请缩小一点！";
                }
                // The limits are fixed pixel values (50 and 325 on x, 100 and 450 on y), measured
                // in the bitmap's coordinates whatever its size.
                if (fminx < 50) {
                    return "脸部离左边框太近！";
                }
                if (fmaxx > 325) {
                    return "脸部离右边框太近！";
                }
                if (fminy < 100) {
                    return "脸部离上边框太近！";
                }
                if (fmaxy > 450) {
                    return "脸部离下边框太近！";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "检查图片时出错！";
        }

        return null;
    }


//--------------------------------隐私政策------------------------------

    private void showUserAgreement() {
        // Runs on every resume, but returns at once once the stored flag is 1, so the dialog only
        // appears until the user agrees.
        final SharedPreferences sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        int IsLook = sp.getInt("User-IsLook", 0);

        if (IsLook == 1) {
            return;
        }

        // The three buttons are agree, view and refuse. View and refuse do not save anything, so
        // the dialog comes back on the next resume.
        new AlertDialog.Builder(this)
                .setTitle("用户隐私政策")
                .setMessage("　　用户隐私政策的具体内容请点击下方的查看按扭。")
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The flag is saved before the SDK is initialized, so a later onCreate or
                        // onActivityResult sees 1 and initializes or forwards to it.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("User-IsLook", 1);
                        editor.apply();
                        Singleton.IsLook = 1;
                        Toast.makeText(PgMain.this, "您已同意，欢迎使用！", Toast.LENGTH_SHORT).show();

                        // The share SDK is initialized and permissions are requested only after
                        // agreement.
                        Singleton.InitSDK(PgMain.this);//初始化分享
                        initPermission();//读取权限
                    }
                })
                .setNeutralButton("查看", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent newActivity = new Intent(PgMain.this, PgWebview.class);
                        newActivity.putExtra("title", "隐私政策");
                        newActivity.putExtra("url", Singleton.BaseUrl + "OtherInfo/Privacy.aspx");
                        startActivity(newActivity);
                    }
                })

                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Refusing sets only the in-memory flag, which keeps onActivityResult from
                        // reaching the share SDK for this session.
                        Singleton.IsLook = 0;
                        Toast.makeText(PgMain.this, "您拒绝了隐私政策，只可以使用本软件的基本功能！", Toast.LENGTH_LONG).show();
                    }
                })
                .create()
                .show();

    }


    //------------------------------ 页面效果 ----------------------------------------

    private class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Uses the two-argument-free FragmentPagerAdapter constructor, which keeps each fragment
         * instance from mFragment attached.
         */
        ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the prebuilt instance instead of creating a new one, so the fragments called in
         * btnNavigate_Click are the ones shown.
         */
        @Override
        public Fragment getItem(int position) {
            return mFragment.get(position);
        }

        @Override
        public int getCount() {
            return mFragment.size();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results reach the share SDK only when the user has agreed, because the SDK is
        // initialized only in that case.
        if (Singleton.IsLook == 1) {
            UMShareAPI umShareAPI = UMShareAPI.get(this);
            umShareAPI.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called after the base onResume, so the dialog can reappear each time the activity
        // returns to the front while agreement is missing.
        showUserAgreement();
    }
}
