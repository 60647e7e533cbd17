/*
 * Runs the user's profile tab. It binds the profile, account, share, help and cache buttons, and
 * many of them first check UserInfo.UserID and send a signed-out user to the login screen.
 * Changing the avatar is a chain through onActivityResult: the camera (request 0) or the gallery
 * (request 1) hands a picture to the crop screen, and the crop result (request 2) is read from the
 * cache file temp.jpg and uploaded, after which the new head path is saved and the header redrawn.
 * ShowUserState repaints the header from UserInfo after logout, after an avatar upload and one
 * second after each resume. Cache clearing runs on a worker thread that reports percent progress
 * through clearCacheHandler to txtClearState.
 */
package net.fenvofen.clothing;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;

import net.fenvofen.clothing.Controls.ActionSheet;
import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.Other.PgWebview;
import net.fenvofen.clothing.User.PgUseSystemHead;
import net.fenvofen.clothing.User.PgUserCameraCrop;
import net.fenvofen.clothing.User.PgUserFavor;
import net.fenvofen.clothing.User.PgUserFitting;
import net.fenvofen.clothing.User.PgUserForgetPwd;
import net.fenvofen.clothing.User.PgUserGuestbook;
import net.fenvofen.clothing.User.PgUserHistory;
import net.fenvofen.clothing.User.PgUserLogin;
import net.fenvofen.clothing.User.PgUserSendLink;
import net.fenvofen.clothing.User.PgUserShut;

public class PgMain_User extends Fragment {

    /**
     * Set in onAttach and used by every listener for toasts, intents and dialogs; it is null until
     * the fragment is attached.
     */
    Context context;
    /**
     * Header views bound in onViewCreated; ShowUserState reads them and returns early while
     * btnPetName is still null.
     */
    ImageView btnHead;
    TextView btnPetName;
    Button btnLogin;
    TextView txtClearState;
    /**
     * Text turns opaque yellow for a VIP account and white otherwise, see ShowUserState.
     */
    TextView btnVIP;
    /**
     * Shown or hidden by the More button's selected-state toggle, and hidden again after it opens
     * the account-closing screen.
     */
    TextView btnMoreShut;


    /**
     * Empty public constructor, which the fragment framework needs to recreate the fragment.
     */
    public PgMain_User() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent leaves attaching the view to the fragment manager, so
        // layout_ attributes on the layout's root are not applied against the container.
        return inflater.inflate(R.layout.activity_pg_main__user, null);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Binds views and listeners once per view creation; the header text is not set here but by
        // ShowUserState from onResume.
        super.onViewCreated(view, savedInstanceState);

        //region 初始化部分
        btnHead = view.findViewById(R.id.btnHead);
        btnPetName = view.findViewById(R.id.btnPetName);
        btnLogin = view.findViewById(R.id.btnLogin);
        txtClearState = view.findViewById(R.id.txtClearState);
        btnVIP = view.findViewById(R.id.btnVIP);
        btnMoreShut = view.findViewById(R.id.btnMoreShut);
        //endregion

        //region 绑定事件部分：

        //region 登录 或 退出！
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A positive UserID marks a signed-in user, who is asked to confirm logout in a
                // bottom action sheet; otherwise the tap simply opens the login screen.
                if (UserInfo.UserID > 0) {
                    ActionSheet sheet = new ActionSheet(Singleton.ctx, "确定要退出吗？", new String[]{"退出"}, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The sheet reports the pressed button, so the case is matched on its
                            // label text; changing a label in the array requires changing the case
                            // too.
                            switch (((Button) view).getText().toString()) {
                                case "退出":
                                    Singleton.AddUserLog("我的，退出登录");
                                    // Clears the stored user, so UserID is no longer positive and
                                    // the following ShowUserState paints the signed-out header.
                                    UserInfo.ClearInstonce();
                                    ShowUserState();
                                    Toast.makeText(context, "您已退出登录！", Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }
                    });
                    // The anchor only supplies a window token; the gravity places the sheet at the
                    // bottom centre of the screen.
                    sheet.showAtLocation(btnLogin, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

                } else

                    startActivity(new Intent(context, PgUserLogin.class));
            }
        });
        //endregion



        //region 头像相关操作，修改昵称、设置头像！！
        // 底部弹出修改头像对话框，是从相册选择，拍照 还是 使用默认头像
        view.findViewById(R.id.btnHead).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserInfo.UserID > 0) {
                    // Four entries, each dispatched below by its label text, so the array and the
                    // cases must stay in step.
                    ActionSheet sheet = new ActionSheet(Singleton.ctx, "请选择头像来源：", new String[]{"系统自带头像", "用相机拍照", "从相册选择", "更改昵称"}, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            switch (((Button) view).getText().toString()) {
                                case "从相册选择":
                                    // 只选 jpeg 图片
                                    Intent picIntent = new Intent(Intent.ACTION_PICK, null);
                                    // Restricts the picker to JPEG images; the chosen URI returns
                                    // through onActivityResult with request code 1.
                                    picIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
                                    // 来源相册
                                    startActivityForResult(picIntent, 1);
                                    break;
                                case "用相机拍照":
                                    // Returns false after asking for the permission, so the
                                    // capture does not start on this tap and the user has to tap
                                    // the option again.
                                    if (checkCameraPermission()) {
                                        File picFile = new File(Singleton.CachePath + "tempImport.jpg");
                                        // Deleting any earlier temp file means onActivityResult
                                        // can treat the file's presence as proof that the camera
                                        // saved a new picture.
                                        if (picFile.exists()) picFile.delete();
                                        Uri picUri;
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                            //如果在Android7.0以上,使用FileProvider获取Uri
                                            picUri = FileProvider.getUriForFile(context, "net.fenvofen.clothing.fileprovider", picFile);
                                        } else {
                                            picUri = Uri.fromFile(picFile);
                                        }
                                        // 来源相机
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                        // The camera app writes the full-size photo to this URI
                                        // rather than returning a thumbnail in the result intent.
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
                                        // Request code 0 sends the result to the camera branch of
                                        // onActivityResult.
                                        startActivityForResult(intent, 0);
                                    }
                                    break;
                                case "更改昵称":
                                    ChangPetname();
                                    break;
                                case "系统自带头像":
                                    startActivity(new Intent(context, PgUseSystemHead.class));
                                    break;
                            }
                        }
                    });
                    sheet.showAtLocation(btnLogin, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                } else {
                    // A signed-out user gets a toast and the login screen instead, the same
                    // fallback the later account entries use.
                    Toast.makeText(context, "请先登录！", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(context, PgUserLogin.class));
                }

            }
        });

        // 修改用户的昵称
        btnPetName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserInfo.UserID > 0) {
                    ChangPetname();
                } else {
                    Toast.makeText(context, "请先登录！", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(context, PgUserLogin.class));
                }

            }
        });
        //endregion



        // 查看自己的一些数据，试衣照片、收藏、历史记录。
        view.findViewById(R.id.btnMyFitting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fitting photos, favourites and history each open their own screen only for a
                // signed-in user.
                if (UserInfo.UserID > 0) startActivity(new Intent(context, PgUserFitting.class));
                else {
                    Toast.makeText(context, "请先登录！", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(context, PgUserLogin.class));
                }
            }
        });
        view.findViewById(R.id.btnFavor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserInfo.UserID > 0) startActivity(new Intent(context, PgUserFavor.class));
                else {
                    Toast.makeText(context, "请先登录！", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(context, PgUserLogin.class));
                }
            }
        });
        view.findViewById(R.id.btnHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserInfo.UserID > 0) startActivity(new Intent(context, PgUserHistory.class));
                else {
                    Toast.makeText(context, "请先登录！", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(context, PgUserLogin.class));
                }
            }
        });



        // 推荐APP，分享到微信、朋友圈、QQ、微信、微信收藏、新浪微博
        view.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The download page is shared as a web card; the title, thumbnail and description
                // set below are what recipients see.
                String url = "http://www.fitroom-download.example/DownloadApp.aspx";
                UMWeb web = new UMWeb(url);
                web.setTitle("虚拟试衣间");                                              //标题
                web.setThumb(new UMImage(getActivity(), R.drawable.logo_180));   //缩略图
                web.setDescription("试穿各种衣服，搭配全新自我");//描述
                // Opens the share library's panel limited to these six targets, with the same web
                // card for each.
                new ShareAction(getActivity())
                        .setDisplayList(
                                SHARE_MEDIA.WEIXIN,             // 微信好友
                                SHARE_MEDIA.WEIXIN_FAVORITE,    // 微信收藏
                                SHARE_MEDIA.WEIXIN_CIRCLE,      // 微信朋友圈
                                SHARE_MEDIA.QQ,                 // QQ好友
                                SHARE_MEDIA.QZONE,              // QQ空间
                                SHARE_MEDIA.SINA                //新浪微博
                        )
                        .withMedia(web).open();
            }
        });
        // 去应用市场给个好评
        view.findViewById(R.id.btnRatting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a market: URI from this app's package name so a store app can open its
                // listing.
                Uri uri = Uri.parse(String.format("market://details?id=%s", getActivity().getPackageName()));
                Intent in = new Intent(Intent.ACTION_VIEW, uri);
                // Only launches when at least one installed activity can handle the market: URI,
                // which avoids ActivityNotFoundException; otherwise a toast asks the user to rate
                // the app in a store by hand.
                if (getActivity().getPackageManager().queryIntentActivities(in, 0).size() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                } else {
                    Toast.makeText(context, "请在应用市场中给虚拟试衣间发个好评！", Toast.LENGTH_LONG).show();
                }
            }
        });



        // 留言本、投稿说明、常见问题、个人隐私政策
        view.findViewById(R.id.btnGuestbook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserInfo.UserID > 0) startActivity(new Intent(context, PgUserGuestbook.class));
                else {
                    Toast.makeText(context, "请先登录！", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(context, PgUserLogin.class));
                }
            }
        });
        view.findViewById(R.id.btnSubmitClothes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserInfo.UserID > 0) startActivity(new Intent(context, PgUserSendLink.class));
                else {
                    Toast.makeText(context, "请先登录！", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(context, PgUserLogin.class));
                }
            }
        });



        // 清除缓存按钮：  缓存目录 Singleton.CachePath
        view.findViewById(R.id.btnCache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a new deleting thread; progress reaches the UI through
                // clearCacheHandler.
                new ClearCacheThread().start();
            }
        });
        // 打开网页 常见问题！
        view.findViewById(R.id.btnQuestion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PgWebview.class);
                intent.putExtra("title", "常见问题");
                // The query string carries Platform=1, the app version code and Singleton.SN; this
                // page opens without a login check.
                intent.putExtra("url", Singleton.BaseUrl + "OtherInfo/CommonProblem.aspx?Platform=1&VersionCode=" + Singleton.VersionCode + "&SN=" + Singleton.SN);
                startActivity(intent);
            }
        });
        // 打开网页 个人隐私政策
        view.findViewById(R.id.btnPerson).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PgWebview.class);
                intent.putExtra("title", "个人隐私政策");
                intent.putExtra("url", Singleton.BaseUrl + "OtherInfo/Privacy.aspx");
                startActivity(intent);
            }
        });

        // 重置密码
        view.findViewById(R.id.btnPwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (UserInfo.UserID > 0) startActivity(new Intent(context, PgUserForgetPwd.class));
                else {
                    Toast.makeText(context, "请先登录！", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(context, PgUserLogin.class));
                }

            }
        });
        //购买VIP
        view.findViewById(R.id.btnVIP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserInfo.UserID > 0) {
                    // Logs the VIP page visit before opening it; the page URL carries the user's
                    // ID and phone number along with Platform=1 and the version code.
                    Singleton.AddUserLog("我的，购买VIP，打开", true);
                    Intent intent = new Intent(context, PgWebview.class);
                    intent.putExtra("title", "购买VIP");
                    intent.putExtra("url", Singleton.BaseUrl + "OtherInfo/VIP.aspx?UserID=" + UserInfo.UserID + "&Phone=" + UserInfo.Phone + "&Platform=1&VersionCode=" + Singleton.VersionCode);
                    startActivity(intent);
                } else {
                    Toast.makeText(context, "请先登录！", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(context, PgUserLogin.class));
                }
            }
        });
        //更多，
        view.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserInfo.UserID > 0) {
                    // Toggle driven by the button's selected flag: when unselected it shows
                    // btnMoreShut, when selected it hides it, and the flag is then flipped, so
                    // taps alternate between show and hide.
                    btnMoreShut.setVisibility(View.VISIBLE);
                    if (view.isSelected()) {
                        btnMoreShut.setVisibility(View.GONE);
                    } else {
                        btnMoreShut.setVisibility(View.VISIBLE);
                    }
                    view.setSelected(!view.isSelected());
                } else {
                    Toast.makeText(context, "请先登录！", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(context, PgUserLogin.class));
                }
            }
        });
        //更多，注销
        view.findViewById(R.id.btnMoreShut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                if (UserInfo.UserID > 0) {
                    startActivity(new Intent(context, PgUserShut.class));
                    btnMoreShut.setVisibility(View.GONE);
                    // Clearing the selected flag keeps the More toggle in step with the now hidden
                    // btnMoreShut, so its next tap shows it again.
                    view.findViewById(R.id.btnMore).setSelected(false);

                } else {
                    Toast.makeText(context, "请先登录！", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(context, PgUserLogin.class));
                }
            }
        });
        //endregion


    }


    //显示用户的昵称，没登录的时候显示默认头像，登录后显示用户头像
    private void ShowUserState() {
        // Guards calls that come before onViewCreated has bound the views.
        if (btnPetName == null) return;
        if (UserInfo.UserID > 0) {
            btnLogin.setText("退出登录");
            // The avatar is loaded from UserInfo.HeadPath by Singleton's helper.
            Singleton.ShowHeadImageThread(btnHead, UserInfo.HeadPath);
            if (Singleton.IsVIP()) btnVIP.setTextColor(0xFFFFFF00);
            else btnVIP.setTextColor(0xFFFFFFFF);
            // If the nickname or the phone is shorter than two characters, the label keeps its
            // previous text.
            if (UserInfo.Phone.length() > 1 && UserInfo.PetName.length() > 1) {
                String sub = UserInfo.Phone.substring(0, 2); // 昵称与手机号开头相同时不再附加手机号
                if (sub.equalsIgnoreCase(UserInfo.PetName.substring(0, 2))) {
                    btnPetName.setText(UserInfo.PetName);
                } else {
                    // Example: PetName "Tom" and Phone "13812345678" give sub "13", and since "To"
                    // differs, the label reads "Tom(13***678)", the tail being Phone from index 8.
                    btnPetName.setText(UserInfo.PetName + "(" + sub + "***" + UserInfo.Phone.substring(8) + ")");
                }
            }
        } else {
            // The signed-out state resets all four header views to their defaults.
            btnLogin.setText("登录 / 注册");
            btnHead.setImageResource(R.drawable.btn_userhead_default);
            btnVIP.setTextColor(0xFFFFFFFF);
            btnPetName.setText("未登录");
        }
    }


    //region 关于摄像机拍照、从相册取得照片、调用裁减程序裁成正方形的缩略图上传到服务器

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes are 0 for camera, 1 for gallery, 3 for a re-crop of temp.jpg and 2 for the
        // crop result; resultCode is not checked, so each branch decides by the file or data it
        // finds.
        if (requestCode == 0 /*相机*/) {

            File picFile = new File(Singleton.CachePath + "tempImport.jpg");
            // The capture target was deleted before launch, so its existence here means a new
            // photo was saved; otherwise the capture is reported as cancelled.
            if (picFile.exists()) {
                Uri picUri;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    //如果在Android7.0以上,使用FileProvider获取Uri
                    picUri = FileProvider.getUriForFile(context, "net.fenvofen.clothing.fileprovider", picFile);
                } else {
                    picUri = Uri.fromFile(picFile);
                }
                // 裁切
                Uri outPutUri = Uri.fromFile(new File(Singleton.CachePath + "temp.jpg"));
                // Source 2 tells the crop screen the picture came from the camera.
                cameraCropImageUri(picUri, outPutUri, 2);
            } else Toast.makeText(context, "您取消了拍照！", Toast.LENGTH_LONG).show();
        } else if (requestCode == 1 /*相册*/) {
            // A cancelled pick returns null data and is ignored without a message.
            if (data != null) {
                Uri outPutUri = Uri.fromFile(new File(Singleton.CachePath + "temp.jpg"));
                // Source 1 marks a gallery picture; the picked content URI is cropped into
                // temp.jpg.
                cameraCropImageUri(data.getData(), outPutUri, 1);
            }
        } else if (requestCode == 3) {
            Uri outPutUri = Uri.fromFile(new File(Singleton.CachePath + "temp.jpg"));
            // Feeds temp.jpg back as both input and output, flagged as camera source 2.
            cameraCropImageUri(outPutUri, outPutUri, 2);

        } else if (requestCode == 2 /*裁切回来*/) {
            // Data is null when the crop screen finishes without a result, in which case nothing
            // happens.
            if (data != null) {
                // 第三步，上传裁切后的图片！！
                File cropFile = new File(Singleton.CachePath + "temp.jpg");
                if (cropFile.exists() && cropFile.isFile()) {
                    try {
                        FileInputStream fileInputStream = new FileInputStream(cropFile);
                        // Reads the whole cropped file into memory in 1024-byte chunks; the stream
                        // is closed only after a complete read.
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        while ((len = fileInputStream.read(buffer)) != -1) {
                            byteArrayOutputStream.write(buffer, 0, len);
                        }
                        fileInputStream.close();
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        // Fewer than 10 bytes is treated as no picture, so no upload is sent.
                        if (byteArray.length < 10) {
                            Toast.makeText(context, "更换头像失败，未能获得图片数据！", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Posts the bytes to the user API with ChangeHeadCustom=yes; the reply is
                        // a string beginning with T on success, or with F: and a reason on
                        // failure.
                        Singleton.uploadImageToApi("API_User.ashx", "ChangeHeadCustom=yes", byteArray, new CallBackString() {
                            @Override
                            public void getString(String result) {
                                if (result.startsWith("T")) {
                                    // The text after "T:" is the new avatar path; it is saved, and
                                    // then ShowUserState reloads the header image from it.
                                    UserInfo.HeadPath = result.replace("T:", "");
                                    UserInfo.SaveInstonce();
                                    ShowUserState();
                                    Toast.makeText(context, "更换头像成功！", Toast.LENGTH_LONG).show();
                                } else Toast.makeText(context, "更换头像失败，原因：" + result.replace("F:", ""), Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (IOException e) {
                        // A read error is only reported, and temp.jpg stays in the cache.
                        Toast.makeText(context, "更换头像异常，请重试！", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                } else Toast.makeText(context, "裁剪图片失败！", Toast.LENGTH_LONG).show();
            }
        }
    }

    // 第二步，裁切图像！！
    private void cameraCropImageUri(Uri uri, Uri outPutUri, int requestCode) {
        // 改用自定义的裁切程序！
        Intent intent = new Intent(context, PgUserCameraCrop.class);
        // Carries the request code of the source, 2 for camera or 1 for gallery, not the code this
        // launch uses.
        intent.putExtra("photoSource", requestCode);            // 从拍照、相册选择后调转至裁切程序，并且给出它来自哪儿！
        intent.putExtra("isEnableFaceDetector", false);         // 是否启用人脸识别
        // A 256 by 256 selection box gives a square avatar.
        intent.putExtra("sizeSelect-x", 256);                    // 裁剪时选择框的宽
        intent.putExtra("sizeSelect-y", 256);                    // 裁剪时选择框的高
        intent.putExtra("input", uri);               // 输入图片
        intent.putExtra("output", outPutUri);        // 输出图片
        // The crop result returns to onActivityResult as request code 2, which uploads temp.jpg.
        startActivityForResult(intent, 2);

    }

    //endregion


    //修改昵称
    void ChangPetname() {
        // The field starts with the current nickname so the user edits it rather than retyping it.
        final EditText et = new EditText(context);
        et.setText(UserInfo.PetName);// 默认显示自己的昵称
        new AlertDialog.Builder(context).setTitle("新的昵称：").setView(et)
                .setPositiveButton("修改", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //region 0.收起键盘
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Uses the activity's decor view token to close the soft keyboard before
                        // any toast or request.
                        if (imm != null) imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                        //endregion

                        //region 1.昵称是否符合要求
                        final String text = et.getText().toString();
                        // 长度(2~10)
                        if (text.length() >= 2 && text.length() <= 10) {
                        } else {
                            // Lengths outside 2 to 10 characters stop here; the dialog has already
                            // closed, so the user must reopen it to try again.
                            Toast.makeText(context, "请输入2～10字的昵称！", Toast.LENGTH_LONG).show();
                            return;
                        }
                        //endregion

                        //添加到服务器
                        String urlText = text;
                        // Encodes the name for the query string, for example a space becomes +; if
                        // encoding throws, the raw text is sent.
                        try { urlText = URLEncoder.encode(text, "UTF-8"); } catch (Exception e) {}
                        // The server confirms with a reply starting with T; only then are the
                        // label, UserInfo.PetName and the saved copy updated.
                        Singleton.downloadStringByApi("API_User.ashx", "UserPetName=" + urlText, new CallBackString() {
                            @Override
                            public void getString(String result) {
                                if (result.startsWith("T")) {
                                    // 修改屏幕上的数据！
                                    btnPetName.setText(text);
                                    UserInfo.PetName = text;
                                    UserInfo.SaveInstonce();
                                    Toast.makeText(context, "昵称已修改！", Toast.LENGTH_LONG).show();

                                } else Toast.makeText(context, "修改失败，原因：" + result.replace("F:", ""), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }).setNegativeButton("取消", null).show();
    }


    //region 检查 打开相机的权限

    /**
     * 功能：检查打开相机的权限
     *
     * @return 是否已有相机权限
     */
    private boolean checkCameraPermission() {
        // With no activity attached the check fails outright and nothing is requested.
        if (getActivity() != null) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {//         检查是否有权限调用摄像机权限
                Toast.makeText(getActivity(), "请打开相机权限！", Toast.LENGTH_LONG).show();
                // Request code 99; this class has no permission-result handler, so the tap that
                // triggered the request is not resumed.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 99);
                return false;
            } else return true;
        } else return false;
    }
    //endregion

    //region 把context转为自己用的好点
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Stores the hosting activity passed in here for the listeners and dialogs.
        context = activity;
    }
    //endregion

    @Override
    public void onResume() {
        super.onResume();
        //region 重新做一遍刷新用户数据
        Singleton.RefreshUserInfo();

        // 显示用户状态！
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ShowUserState();
            }
        }, 1000);
        //endregion
    }


    //region 清除缓存的线程
    private Handler clearCacheHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // The handler is bound to the looper of the thread that created the fragment, so
            // txtClearState is updated there rather than on ClearCacheThread; how is a percent
            // from 0 to 100, or -1 when the cache directory is missing.
            int how = message.getData().getInt("how"); //0~100 %，出错为 -1
            if (how < 0) {
                txtClearState.setText("出错了");
            } else if (how >= 100) {
                txtClearState.setText("已清除");
            } else txtClearState.setText(how + " % ...");

        }
    };
    /**
     * Deletes each entry directly inside the cache directory and sends one progress message per
     * entry, plus a final 100.
     */
    class ClearCacheThread extends Thread {
        @Override
        public void run() {
            // A cache path that is missing or is not a directory reports -1.
            File cache = new File(Singleton.CachePath);
            if (cache.exists() && cache.isDirectory()) {
                try {
                    // 开始删除。
                    File[] files = cache.listFiles();
                    // Example: with 3 entries the messages carry 33, 66 and 100, followed by the
                    // extra final 100 below.
                    int lenFiles = files.length;
                    int fileIndex = 0;
                    for (int i = 0; i < files.length; i++) {
                        // File.delete removes only files and empty directories, and its boolean
                        // result is not checked, so progress counts attempts.
                        files[i].delete();
                        fileIndex++;

                        // 更新进度条
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putInt("how", fileIndex * 100 / lenFiles);
                        msg.setData(data);
                        clearCacheHandler.sendMessage(msg);
                    }
                }catch (Exception e){

                }
                // 更新进度条
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("how", 100);
                msg.setData(data);
                clearCacheHandler.sendMessage(msg);
            } else {
                // 删除失败 -1
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("how", -1);
                msg.setData(data);
                clearCacheHandler.sendMessage(msg);
            }

        }
    }
    //endregion

}
