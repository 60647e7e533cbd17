/*
 * Builds a screen for editing a user's fitting model: it loads the model record from the server
 * and stacks body, head, back hair, front hair and three clothes layers inside viewBase, scaling
 * every coordinate from a 600 by 1500 design space. From the main button bar the user opens side
 * panels for head size, hair style, a new head photo, or a ring of part buttons. Each change is
 * sent to the server; successful head photo and part changes, and every head-size change, are
 * followed by LoadModel to redraw. Shared fields carry state between steps: jsonModelData, the
 * current hair ID, the progress dialog pd and the ring's start angle. Each LoadModel ends with
 * ShowClothesToModel, which streams the clothes layers on a FittingThread whose handlers update
 * the views.
 */
package net.fenvofen.clothing.User;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fenvofen.clothing.Controls.ActionSheet;
import net.fenvofen.clothing.Controls.CallBackImage;
import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.Controls.UserModelEdit_Circle;
import net.fenvofen.clothing.Fitting.PgFittingRoom;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;
import net.fenvofen.clothing.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate must bind every view field before any listener or LoadModel runs, because the handlers
 * and callbacks below dereference those fields directly.
 */
public class PgUserModelEdit extends PgBaseActivity {
    /**
     * Sent with every API request in this activity and passed on when the fitting room is opened.
     */
    private int modelID;//当前模特ID
    private RelativeLayout viewBase;
    private RelativeLayout linearPartBigSort;//模特部件的一级导航条
    private RelativeLayout linearPartSmallSort;//模特部件的二级修改条
    private RelativeLayout viewPartFrame;//随手指移动的布局
    private TextView btnSmallName;
    /**
     * Filled once by LoadPartData with one button per top-level part entry, in JSON order. Its
     * current size decides the ring slot of each new button, and the drag handler repositions the
     * buttons by list index.
     */
    private List<TextView> btnsPartEdit = new ArrayList<>();//模特部件的按钮列表
    /**
     * Holds the five value buttons built by LoadPartData. btnPartEditButton_Click retags them with
     * child sort IDs as strings, and btnPartEditValue_Click sends the tapped tag to the server.
     */
    private List<ImageView> btnsPartValue = new ArrayList<>();//部件值的按钮列表
    /**
     * Each button's text must parse as an integer once "%" is removed, for example "105%" gives
     * 105. The label is therefore both the value sent to the server and the value matched against
     * HeadPercent.
     */
    private List<TextView> btnsHeadSize = new ArrayList<>();//模特头像的大小调整按钮列表
    /**
     * Angle in radians of the first ring button. Positions use x = center + r·cos and y = center −
     * r·sin, so the angle runs counterclockwise on screen. LoadPartData sets it, and dragging
     * viewPartFrame changes it.
     */
    private double startPostion;//起始角度
    /**
     * Replaced on every successful LoadModel. LoadHairSort reads ModelHeadID from it and
     * btnPartEditButton_Click reads ModelDataIDs, so both depend on a model having loaded first.
     */
    private JSONObject jsonModelData;//显示在上面的模特数据
    /**
     * Binds views, sizes the frame, starts LoadModel, then wires listeners. Head-size buttons and
     * the drag frame get their listeners last.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_user_model_edit);
        // Requests camera and storage access up front; if the camera is refused,
        // onRequestPermissionsResult closes the screen.
        initPermission();
        viewButtons = findViewById(R.id.viewButtons);
        viewCameraAlert = findViewById(R.id.viewCameraAlert);
        viewBase = findViewById(R.id.viewBase);
        viewPartFrame = findViewById(R.id.viewPartFrame);
        viewHairFrame =findViewById(R.id.viewHairFrame);
        viewHairSortLinear =findViewById(R.id.viewHairSortLinear);
        viewHairListLinear =findViewById(R.id.viewHairListLinear);

        lblLoading = findViewById(R.id.lblLoading);
        ivModelBody = findViewById(R.id.ivModelBody);
        ivModelHead = findViewById(R.id.ivModelHead);
        ivModelHeadHairBack = findViewById(R.id.ivModelHeadHairBack);
        ivModelHeadHairFront = findViewById(R.id.ivModelHeadHairFront);
        leftSpace = findViewById(R.id.leftSpace);
        rightSpace = findViewById(R.id.rightSpace);
        linearPartBigSort =findViewById(R.id.linearPartBigSort);
        linearPartSmallSort =findViewById(R.id.linearPartSmallSort);

        viewHeadSizeFrame  = findViewById(R.id.viewHeadSizeFrame);
        // LoadModel selects every button whose value equals HeadPercent. HeadSize_Click clears all
        // of them and selects only the tapped one.
        btnsHeadSize.add(findViewById(R.id.head110));
        btnsHeadSize.add(findViewById(R.id.head105));
        btnsHeadSize.add(findViewById(R.id.head100));
        btnsHeadSize.add(findViewById(R.id.head95));
        btnsHeadSize.add(findViewById(R.id.head90));

        // Without a ModelID extra, the screen edits model 13.
        modelID = getIntent().getIntExtra("ModelID",13);//获取当前模特的ID

        Singleton.AddUserLog("模特调整，打开");

        // 按屏幕高度设置背景框的大小
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) viewBase.getLayoutParams();
        // The frame keeps the 600:1500 ratio that all server coordinates use. Example: a 2000 px
        // screen with 100 dp = 300 px gives height 1700 and width 1700*600/1500 = 680, computed in
        // integer arithmetic.
        layoutParams.height = Singleton.ScreenHeight - Singleton.dpTopx(100);
        layoutParams.width = layoutParams.height * 600 / 1500;
        viewBase.setLayoutParams(layoutParams);

        // 根据背景框的实际宽度而设置模特图的实际宽度
        RelativeLayout.LayoutParams modelParams = (RelativeLayout.LayoutParams) ivModelBody.getLayoutParams();
        // LoadModel, the hair click handler and the FittingThread handlers all scale from these
        // body params, so they must be set before LoadModel is called below.
        modelParams.height = layoutParams.height;
        modelParams.width = layoutParams.width;
        ivModelBody.setLayoutParams(modelParams);

        // Runs asynchronously, so the listeners wired below can fire before jsonModelData exists.
        LoadModel();//加载当前模特数据，显示在面前

        findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {//返回按钮
                finish();
            }
        });

        RelativeLayout btnPart = findViewById(R.id.btnPart);
        //趣味调整按钮
        if (UserInfo.UserID ==1||UserInfo.UserID==141914) {
            btnPart.setVisibility(View.VISIBLE);
        }

        btnPart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {//强制使用模特部件的调整

                // Fades out the main bar and slides rightSpace by 120 dp to reveal the part ring.
                // txtPartReturn and showMain slide it back to 0.
                viewButtons.setVisibility(View.GONE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0);
                alphaAnimation.setDuration(500);
                viewButtons.startAnimation(alphaAnimation);
                Singleton.startTranslateAnimation(rightSpace, 3, Singleton.dpTopx(120), 200);

                // Fetches and builds the ring only on the first open; later opens reuse the
                // buttons already built.
                LoadPartData();//获取模特部件的一级导航数据并显示出来
            }
        });

        findViewById(R.id.btnHead).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {//头部调整按钮
                viewButtons.setVisibility(View.GONE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0);
                alphaAnimation.setDuration(500);
                viewButtons.startAnimation(alphaAnimation);

                // Slides leftSpace by 120 dp to open the head panel. btnHairChange_Click uses the
                // same slide, and showMain returns it to 0.
                Singleton.startTranslateAnimation(leftSpace, 1, Singleton.dpTopx(120), 200);
            }
        });
        findViewById(R.id.btnHeadChange).setOnClickListener(new btnHeadChange_Click());
        findViewById(R.id.btnCameraAlert).setOnClickListener(new btnCameraAlert_Click());
        //“换发型”按钮点击事件
        findViewById(R.id.btnHairChange).setOnClickListener(new btnHairChange_Click());
        // Tapping the model area closes any open panel through showMain.
        findViewById(R.id.viewBase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showMain();
            }
        });

        findViewById(R.id.btnFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With the isDisEnableFinishButton extra set, Finish behaves like btnFit and opens
                // the fitting room on this model; otherwise it only closes the editor.
                if(getIntent().getBooleanExtra("isDisEnableFinishButton",false)) {//如果设置了该标志，那么就直接返回到试衣间了。
                    Intent intentFittingRoom = new Intent(PgUserModelEdit.this, PgFittingRoom.class);
                    intentFittingRoom.putExtra("Type", "ChangeModel");
                    intentFittingRoom.putExtra("ModelID", modelID);
                    startActivity(intentFittingRoom);
                    finish();
                }else{
                    finish();
                }
            }
        });

        // Opens the fitting room with Type ChangeModel and this model's ID, then closes the editor
        // so it is not left on the back stack.
        findViewById(R.id.btnFit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intentFittingRoom = new Intent(PgUserModelEdit.this,PgFittingRoom.class);
                intentFittingRoom.putExtra("Type","ChangeModel");
                intentFittingRoom.putExtra("ModelID",modelID);
                startActivity(intentFittingRoom);
                finish();
            }
        });

        findViewById(R.id.txtPartReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Return steps back one level: from the value ring to the category ring, and from
                // the category ring to the main buttons.
                if(linearPartSmallSort.getVisibility() == View.VISIBLE) {//如果在小图片上，返回到大图标上
                    linearPartBigSort.setVisibility(View.VISIBLE);
                    linearPartSmallSort.setVisibility(View.GONE);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0);
                    alphaAnimation.setDuration(300);
                    linearPartSmallSort.startAnimation(alphaAnimation);
                }else{
                    viewButtons.setVisibility(View.VISIBLE);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1.0f);
                    alphaAnimation.setDuration(500);
                    viewButtons.startAnimation(alphaAnimation);
                    Singleton.startTranslateAnimation(rightSpace, 3, Singleton.dpTopx(0), 200);
                }
            }
        });
        // Vertical drags anywhere in this frame rotate the category buttons around the ring.
        viewPartFrame.setOnTouchListener(new viewPartEdit_Move());
//头部大小的调整
findViewById(R.id.head105).setOnClickListener(new HeadSize_Click());
// All five size buttons share one listener class; the percent comes from the tapped button's own
// text.
findViewById(R.id.head110).setOnClickListener(new HeadSize_Click());
findViewById(R.id.head100).setOnClickListener(new HeadSize_Click());
findViewById(R.id.head90).setOnClickListener(new HeadSize_Click());
findViewById(R.id.head95).setOnClickListener(new HeadSize_Click());
    }

    /*** 重新显示，并关闭所有子窗口 ***/
    void showMain(){
        // Does nothing while the main bar is already visible. Otherwise it fades the bar in and
        // slides both side spaces back to 0, closing whichever head, hair or part panel was open.
        if (viewButtons.getVisibility() == View.GONE) {
            viewButtons.setVisibility(View.VISIBLE);

            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1.0f);
            alphaAnimation.setDuration(500);
            viewButtons.startAnimation(alphaAnimation);

            Singleton.startTranslateAnimation(rightSpace, 3, Singleton.dpTopx(0), 200);
            Singleton.startTranslateAnimation(leftSpace, 1, Singleton.dpTopx(0), 200);
        }
    }

    /*** 获取模特数据并显示在屏幕上 ***/
    private Space leftSpace;//头部调整选中框动画的占位对象
    private Space rightSpace; //部件调整选中框与小按钮排列的动画
    private ImageView ivModelBody;//模特身体
    private ImageView ivModelHead;//模特头部
    private ImageView ivModelHeadHairBack;//头发后片
    private ImageView ivModelHeadHairFront;//头发前片
    private TextView lblLoading;

    /**
     * Fetches the model record, then starts four image downloads. Head and hair views are laid out
     * immediately from the record's coordinates, so positions are set before the images arrive.
     * Called from onCreate and again after head photo, head size and part changes; every
     * successful parse ends with ShowClothesToModel.
     */
    private void LoadModel(){
        lblLoading.setVisibility(View.VISIBLE);
        Singleton.downloadStringByApi("API_Model.ashx", "GetModelInfo=yes&ModelID=" + modelID, new CallBackString() {
            @Override
            public void getString(String data) {
                lblLoading.setVisibility(View.GONE);
                // A reply shorter than 20 characters is treated as an error and leaves the
                // previous model on screen.
                if (data.length() < 20) {
                    Toast.makeText(PgUserModelEdit.this,"加载模特出错，请重新打开！",Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // Stored before the downloads start, so later panels read the newest record
                    // even while older image callbacks are still pending.
                    jsonModelData = new JSONObject(data);
                    //身体部分
                    Singleton.downloadImage(jsonModelData.getString("BigPath_Decode"), "Model", new CallBackImage() {//加载模特图
                        @Override
                        public void getImage(Bitmap bmp) {
                            lblLoading.setVisibility(View.GONE);
                            ivModelBody.setImageBitmap(bmp);
                        }
                    });
                    //头部，只是加载，显示由后面的转换完成
                    Singleton.downloadImage(jsonModelData.getString("BigPath_Head"), "Model", new CallBackImage() {//加载模特头部图
                        @Override
                        public void getImage(Bitmap bmp) {
                            lblLoading.setVisibility(View.GONE);
                            ivModelHead.setImageBitmap(bmp);
                        }
                    });

                    //按照位置进行大小调整
                    RelativeLayout.LayoutParams modelBodyParam = (RelativeLayout.LayoutParams)ivModelBody.getLayoutParams();
                    RelativeLayout.LayoutParams modelHeadParam = (RelativeLayout.LayoutParams)ivModelHead.getLayoutParams();
                    // Used only to pick the selected size button below; head dimensions come from
                    // the HeadLocation fields.
                    int headSize = jsonModelData.getInt("HeadPercent");
                    float percentX = modelBodyParam.height/1500F;
                    float percentY = modelBodyParam.width/600F;
                    // Scales from the 600x1500 design space to pixels using the smaller axis
                    // ratio, so a layer fits both ways. Example: a 680x1700 body gives 1700/1500
                    // and 680/600, both 1.133, so a HeadLocation_W of 200 becomes 226 px.
                    float percentFinal=percentX>percentY?percentY:percentX;
                    modelHeadParam.width = (int)(jsonModelData.getInt("HeadLocation_W") *percentFinal);
                    modelHeadParam.height = (int)(jsonModelData.getInt("HeadLocation_H") *percentFinal);
                    // Server coordinates are relative to the body image, so the body's own margins
                    // are added after scaling.
                    modelHeadParam.topMargin = (int)( jsonModelData.getInt("HeadLocation_Y") * percentFinal+modelBodyParam.topMargin);
                    modelHeadParam.leftMargin = (int)( jsonModelData.getInt("HeadLocation_X") * percentFinal+modelBodyParam.leftMargin);
                    ivModelHead.setLayoutParams(modelHeadParam);
                    //加载头发后片
                    Singleton.downloadImage(jsonModelData.getString("Path_Back"), "Model", new CallBackImage() {
                        @Override
                        public void getImage(Bitmap bmp) {
                            lblLoading.setVisibility(View.GONE);
                            ivModelHeadHairBack.setImageBitmap(bmp);
                        }
                    });
                    //按照位置进行头发的大小调整

                    RelativeLayout.LayoutParams modelHairParam =   (RelativeLayout.LayoutParams)ivModelHeadHairBack.getLayoutParams();
                    modelHairParam.width = (int)( jsonModelData.getInt("HairLocation_W") *percentFinal);
                    modelHairParam.height = (int)(jsonModelData.getInt("HairLocation_H") *percentFinal);
                    modelHairParam.topMargin = (int)(jsonModelData.getInt("HairLocation_Y") *percentFinal+modelBodyParam.topMargin);
                    modelHairParam.leftMargin = (int)(jsonModelData.getInt("HairLocation_X") *percentFinal+modelBodyParam.leftMargin);
                    ivModelHeadHairBack.setLayoutParams(modelHairParam);
                    Singleton.downloadImage(jsonModelData.getString("Path_Front"), "Model", new CallBackImage() {
                        @Override
                        public void getImage(Bitmap bmp) {
                            lblLoading.setVisibility(View.GONE);
                            ivModelHeadHairFront.setImageBitmap(bmp);
                        }
                    });
                    // Front hair reuses the back hair's LayoutParams object, so a change to one
                    // instance moves both layers together. The current style ID is stored next, so
                    // the hair panel can highlight that style and preselect its category.
                    ivModelHeadHairFront.setLayoutParams(modelHairParam);
                    //当前发型
                    selectedModelHeadHairID=jsonModelData.getInt("ModelHeadHairID");

                    for(int i=0;i<btnsHeadSize.size();i++){//选择对应模特头部大小按钮
                        // Strips "%" from each label and compares the number with HeadPercent, so
                        // "105%" matches 105. A label that does not parse throws into the catch
                        // below, which skips the clothes load.
                        if(Integer.parseInt(btnsHeadSize.get(i).getText().toString().replace("%",""))==headSize){
                            btnsHeadSize.get(i).setSelected(true);
                        }else{
                            btnsHeadSize.get(i).setSelected(false);
                        }
                    }
                    // Only Sex 1 swaps the camera hint picture; any other value keeps the layout's
                    // default image.
                    if(jsonModelData.getInt("Sex")==1){
                        ((ImageView)findViewById(R.id.imgCameraAlert)).setImageResource(R.drawable.img_camera_alert_man);
                    }
                    // Clothes are refetched on every load so they follow the model's new shape.
                    ShowClothesToModel();
                }catch (Exception e){
                    // Missing keys or bad JSON end up here. Views already updated above keep their
                    // new values.
                    Toast.makeText(PgUserModelEdit.this,"加载模特出错，请重新打开！",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Shows a non-cancelable spinner unless one is already up, then starts a FittingThread with an
     * empty ClothesIDs value. The thread's handlers dismiss pd when the first image or an error
     * arrives.
     */
    void ShowClothesToModel(){//将服饰搭配到模特身上
        if (pd ==null) {//提示正在调整位置和大小
            pd = new ProgressDialog(this);
            pd.setIndeterminate(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage("请稍后...");
            pd.setCancelable(false);
            pd.show();
        }
        //先读取服饰的位置等信息，然后读取主图、背图、前图
        (new FittingThread("")).start();
    }



    /**
     * Callback-based variant of the clothes load. One JSON reply gives Main, Front and Back image
     * paths plus x and y, and each layer is downloaded separately.
     */
    void ShowClothesToModel_old(){//将服饰搭配到模特身上
        if (pd ==null) {//提示正在调整位置和大小
            pd = new ProgressDialog(this);
            pd.setIndeterminate(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage("请稍后...");
            pd.setCancelable(false);
            pd.show();
        }
        // Every early exit below dismisses the spinner first, so the non-cancelable dialog does
        // not stay up.
        Singleton.downloadStringByApi("API_Clothes.ashx", "fit=yes&ModelID=" + modelID + "&ClothesIDs=", 0, 20000, new CallBackString() {
            @Override
            public void getString(String data) {
                // Null, near-empty or "F"-prefixed replies count as failure.
                if (data == null || data.length() < 2 || data.startsWith("F")) {
                    if (pd != null) {//关掉正在搭配的对象显示
                        pd.dismiss();
                        pd = null;
                    }
                    return;
                }
                final ImageView ivClothesBack = findViewById(R.id.ivClothesBack);
                final ImageView ivClothesFront = findViewById(R.id.ivClothesFront);
                final ImageView ivClothesMain = findViewById(R.id.ivClothesMain);
                try {
                    final JSONObject json = new JSONObject(data);
                    if (json.getInt("return") < 0) {
                        if (pd != null) {//关掉正在搭配的对象显示
                            pd.dismiss();
                            pd = null;
                        }
                        return;
                    }
                    String path = json.getString("Main");
                    // An empty Main path means no clothes, so all three layers are cleared.
                    if (path.length() == 0) {
                        if (pd != null) {//关掉正在搭配的对象显示
                            pd.dismiss();
                            pd = null;
                        }
                        ivClothesBack.setImageBitmap(null);
                        ivClothesFront.setImageBitmap(null);
                        ivClothesMain.setImageBitmap(null);
                        return;
                    }
                    Singleton.downloadImageWithNoCache("API_Download.ashx", "Clothes=" + path, new CallBackImage() {//加载服饰基础图像
                        @Override
                        public void getImage(Bitmap bmp) {
                            if (pd != null) {//关掉正在搭配的对象显示
                                pd.dismiss();
                                pd = null;
                            }
                            if (bmp != null) {
                                try {
                                    // 通过当前模特按照高度计算真实占比，然后按照坐标显示图片
                                    RelativeLayout.LayoutParams modelParams = (RelativeLayout.LayoutParams) ivModelBody.getLayoutParams();
                                    // Unlike head and hair, clothes scale by height alone, using
                                    // height/1500.
                                    float percentX = modelParams.height / 1500f;

                                    RelativeLayout.LayoutParams mClothesParams = (RelativeLayout.LayoutParams) ivClothesMain.getLayoutParams();
                                    int clothesLeft = json.getInt("x");
                                    int clothesTop = json.getInt("y");
                                    mClothesParams.width = (int) (bmp.getWidth() * percentX);
                                    mClothesParams.height = (int) (bmp.getHeight() * percentX);
                                    // Right and bottom margins of -200 are passed as written.
                                    // Front and back then reuse this same params object, so all
                                    // three layers line up.
                                    mClothesParams.setMargins((int) (clothesLeft * percentX) + modelParams.leftMargin, (int) (clothesTop * percentX) + modelParams.topMargin, -200, -200);

                                    ivClothesMain.setLayoutParams(mClothesParams);
                                    ivClothesMain.setImageBitmap(bmp);
                                    //加载前片
                                    String pathFront = json.getString("Front");
                                    if (pathFront.length() > 0) {
                                        ivClothesFront.setLayoutParams(mClothesParams);
                                        Singleton.downloadImageWithNoCache(pathFront, "Clothes", new CallBackImage() {
                                            @Override
                                            public void getImage(Bitmap bmp) {
                                                ivClothesFront.setImageBitmap(bmp);
                                            }
                                        });
                                    } else {
                                        ivClothesFront.setImageBitmap(null);
                                    }
                                    //加载后片
                                    String pathBack = json.getString("Back");
                                    if (pathBack.length() > 0) {
                                        ivClothesBack.setLayoutParams(mClothesParams);
                                        Singleton.downloadImageWithNoCache(pathBack, "Clothes", new CallBackImage() {
                                            @Override
                                            public void getImage(Bitmap bmp) {
                                                ivClothesBack.setImageBitmap(bmp);
                                            }
                                        });
                                    } else {
                                        ivClothesBack.setImageBitmap(null);
                                    }
                                } catch (Exception ignored) {}
                            }
                        }
                    });
                } catch (Exception ignored) {}
            }
        });
    }

    /*** 获取模特部件数据并显示一级圆环导航 ***/

    private JSONArray jsonPartEdit;
    /** 获取模特部件的一级导航
     */
    private void LoadPartData(){
        // Builds the ring only while nothing is cached. Once any category button exists, later
        // calls return without a request.
        if(jsonPartEdit == null || btnsPartEdit.size() ==0){
            Singleton.downloadStringByApi("API_Model.ashx", "ModelChangeDataSortList=yes", new CallBackString() {
                @Override
                public void getString(String data) {
                    //圆心为（240dp,240dp），按钮所在圆的半径为210dp
                    double center=Singleton.dpTopx(240);
                    double angle=Math.PI/10;
                    // The ratio is density independent: acos(-(30+240-120)/(240-30)) =
                    // acos(-150/210) ≈ 2.366 rad. This places the first button's left and top at
                    // about 65 dp and 68 dp.
                    startPostion = Math.acos(-(Singleton.dpTopx(30)+center-Singleton.dpTopx(120))/(center-Singleton.dpTopx(30)));
                    try{
                        jsonPartEdit = new JSONArray(data);
                        for(int i =0;i<jsonPartEdit.length();i++){
                            JSONObject json =jsonPartEdit.getJSONObject(i);
                            // Only ParentID 0 entries become ring buttons; the other entries are
                            // the child values that btnPartEditButton_Click looks up later.
                            if(json.getInt("ParentID")==0) {//如果是一级部分数据
                                //按已生成的按钮数量依次排列在圆环上
                                int btnLeft= (int)((center-Singleton.dpTopx(30))*Math.cos(startPostion+btnsPartEdit.size()*angle)+center-Singleton.dpTopx(25));
                                // Each new button sits π/10 (18°) further around the ring than the
                                // last. The 25 dp offset centers the 50 dp button on the circle.
                                int btnTop= (int)(center-(center-Singleton.dpTopx(30))*Math.sin(startPostion+btnsPartEdit.size()*angle)-Singleton.dpTopx(25));
                                //动态生成按钮
                                String name=json.getString("Name");
                                // Names longer than two characters wrap after the second
                                // character, so a four-character name shows as two lines of two.
                                if(name.length()>2) name=name.substring(0,2)+"\n"+name.substring(2);
                                TextView btn = new TextView(PgUserModelEdit.this);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Singleton.dpTopx(50), Singleton.dpTopx(50));
                                params.setMargins(btnLeft, btnTop, 0, 0);
                                btn.setLayoutParams(params);
                                btn.setBackground(getResources().getDrawable(R.drawable.bg_button_round_corner_25));
                                btn.setTextColor(getResources().getColor(R.color.FontHighlightColor));
                                btn.setText(name);
                                btn.setGravity(Gravity.CENTER);
                                btn.setTextSize(12);
                                // The tag is the index into jsonPartEdit, not into btnsPartEdit,
                                // so the click handler can read this entry's sort ID.
                                btn.setTag(i);
                                linearPartBigSort.addView(btn);
                                //添加到列表
                                btnsPartEdit.add(btn);
                                btn.setOnClickListener(new btnPartEditButton_Click());
                            }
                        }
                    }catch (Exception e){
                        // A parse failure still lets the code below build the value ring; only the
                        // category buttons are missing.
                        e.printStackTrace();
                    }

                    //生成二级导航上的按钮
                    int btnSmallLeft= (int)((center-Singleton.dpTopx(30))*Math.cos(startPostion)+center-Singleton.dpTopx(25));
                    int btnSmallTop= (int)(center-(center-Singleton.dpTopx(30))*Math.sin(startPostion)-Singleton.dpTopx(25));
                    btnSmallName = new TextView(PgUserModelEdit.this);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Singleton.dpTopx(50), Singleton.dpTopx(50));
                    params.setMargins(btnSmallLeft, btnSmallTop, 0, 0);
                    btnSmallName.setLayoutParams(params);
                    btnSmallName.setBackground(getResources().getDrawable(R.drawable.bg_button_round_corner_25_2));
                    btnSmallName.setTextColor(Color.WHITE);
                    btnSmallName.setText("子类");
                    btnSmallName.setGravity(Gravity.CENTER);
                    btnSmallName.setTextSize(12);
                    linearPartSmallSort.addView(btnSmallName);
                    //下面开始生成刻度值
                    double sPos =Math.PI*2-startPostion;
                    int btnMinLeft= (int)((center-Singleton.dpTopx(30))*Math.cos(sPos)+center-Singleton.dpTopx(15));
                    int btnMinTop= (int)(center-(center-Singleton.dpTopx(30))*Math.sin(sPos)-Singleton.dpTopx(10));
                    //Min的文字
                    TextView txtMin = new TextView(PgUserModelEdit.this);
                    RelativeLayout.LayoutParams paramsMin = new RelativeLayout.LayoutParams(Singleton.dpTopx(30), Singleton.dpTopx(20));
                    paramsMin.setMargins(btnMinLeft, btnMinTop, 0, 0) ;
                    txtMin.setLayoutParams(paramsMin);
                    txtMin.setGravity(Gravity.CENTER);
                    txtMin.setTextColor(getResources().getColor(R.color.FontHighlightColor));
                    txtMin.setText("Min");
                    txtMin.setTextSize(12);
                    linearPartSmallSort.addView(txtMin);
                    //Max的文字
                    double rPos =startPostion+0.25132741228718347;
                    int btnMaxLeft= (int)((center-Singleton.dpTopx(30))*Math.cos(rPos)+center-Singleton.dpTopx(15));
                    int btnMaxTop= (int)(center-(center-Singleton.dpTopx(30))*Math.sin(rPos)-Singleton.dpTopx(10));
                    TextView txtMax = new TextView(PgUserModelEdit.this);
                    RelativeLayout.LayoutParams paramsMax = new RelativeLayout.LayoutParams(Singleton.dpTopx(30), Singleton.dpTopx(20));
                    paramsMax.setMargins(btnMaxLeft, btnMaxTop, 0, 0) ;
                    txtMax.setLayoutParams(paramsMax);
                    txtMax.setGravity(Gravity.CENTER);
                    txtMax.setTextColor(getResources().getColor(R.color.FontHighlightColor));
                    txtMax.setText("Max");
                    txtMax.setTextSize(12);
                    linearPartSmallSort.addView(txtMax);
                    //刻度分布在Max和Min之间
                    double valuePosStart = rPos+Math.PI/20;
                    double valuePosEnd = sPos-Math.PI/20;
                    double angleValue =(valuePosEnd-valuePosStart)/4;

                    // lineTopTop is the screen y of the arc's first point, and center minus
                    // lineTopBottom is the y of its last point, so the view's height covers the
                    // arc's vertical span. lineTop.y then gives the circle center relative to that
                    // view's top.
                    double lineTopTop =center-(center-Singleton.dpTopx(30))*Math.sin(valuePosStart);
                    double lineTopBottom=(center-Singleton.dpTopx(30))*Math.sin(valuePosStart+4*angleValue);
                    UserModelEdit_Circle  lineTop = new UserModelEdit_Circle(PgUserModelEdit.this);
                    lineTop.width =Singleton.dpTopx(3);
                    lineTop.r =center-Singleton.dpTopx(30);
                    lineTop.x =center;
                    lineTop.y = center-lineTopTop;
                    lineTop.color =Color.WHITE;
                    RelativeLayout.LayoutParams paramsLineTop = new RelativeLayout.LayoutParams(Singleton.dpTopx(80), (int)(center-lineTopBottom-lineTopTop));
                    paramsLineTop.setMargins(0, (int)lineTopTop, 0, 0) ;
                    lineTop.setLayoutParams(paramsLineTop);
                    linearPartSmallSort.addView(lineTop);


                    // Tags start as 0 to 4 and are replaced with child sort IDs each time a
                    // category is opened.
                    for (int index =0;index <5;index ++){//生成数值刻度的按钮
                        //生成按钮的位置
                        int btnValueLeft= (int)((center-Singleton.dpTopx(30))*Math.cos(valuePosStart+index*angleValue)+center-Singleton.dpTopx(11));
                        int btnValueTop= (int)(center-(center-Singleton.dpTopx(30))*Math.sin(valuePosStart+index*angleValue)-Singleton.dpTopx(11));
                        ImageView btnValue = new ImageView(PgUserModelEdit.this);
                        RelativeLayout.LayoutParams paramsValue = new RelativeLayout.LayoutParams(Singleton.dpTopx(22), Singleton.dpTopx(22));
                        paramsValue.setMargins(btnValueLeft, btnValueTop, 0, 0) ;
                        btnValue.setLayoutParams(paramsValue);
                        btnValue.setImageDrawable(getResources().getDrawable(R.drawable.click_btn_circle));
                        btnValue.setPadding(4,4,4,4);
                        linearPartSmallSort.addView(btnValue);
                        btnValue.setTag(index);
                        btnValue.setOnClickListener(new btnPartEditValue_Click());
                        btnsPartValue.add(btnValue);
                    }
                }
            });
        }
    }

    /**
     * Collects only the permissions not yet granted and makes a single request with code 123. When
     * all are already granted, nothing is requested and no result callback follows.
     */
    private void initPermission() {
        String permissions[] = {Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        ArrayList<String> toApplyList = new ArrayList<String>();

        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                toApplyList.add(perm);
                //进入到这里代表没有权限.

            }
        }
        String tmpList[] = new String[toApplyList.size()];
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked. Whichever result contains a CAMERA entry is judged
        // here, and a result without one changes nothing.
        int camera = Arrays.asList(permissions).indexOf(Manifest.permission.CAMERA);
        if (camera >= 0) {
            // Only the camera's own answer is checked; if it is denied, the screen closes.
            if (grantResults[camera] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "请允许使用相机！", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three request codes form the head-photo pipeline. Code 1 (gallery pick) and code 0 (a
        // photo in tempImport.jpg) are sent to the crop screen. Code 2 (crop or camera screen
        // result) uploads temp.jpg.
        super.onActivityResult(requestCode, resultCode, data);
        //处理统一的图片裁剪
        if (requestCode == 0) {
            //拍照回来
            File tempPicFile = new File(Singleton.CachePath, "tempImport.jpg");
            Uri input = Uri.fromFile(tempPicFile);
            // Cropped output goes to CachePath + "temp.jpg", the file the request-2 branch reads
            // and btnHeadChange_Click deletes before a new pick.
            Uri output = Uri.fromFile(new File(Singleton.CachePath+"temp.jpg"));
            cameraCropImageUri(input, output);
        } else if (requestCode == 1) {
            //相册回来
            if (data != null) {
                Uri output = Uri.fromFile(new File(Singleton.CachePath+"temp.jpg"));
                cameraCropImageUri(data.getData(), output);
            }
        } else if (requestCode == 2) {
            // The returning screen uses -3 for a canceled photo and -2 for a failed one; each is
            // shown as a toast and stops the upload.
            if(resultCode==-3){
                Toast.makeText(this,"您取消了拍照！",Toast.LENGTH_LONG).show();
                return;
            }
            if(resultCode==-2){
                Toast.makeText(this,"拍照出现错误，请重试！",Toast.LENGTH_LONG).show();
                return;
            }
            // RESULT_OK is sent as Source=1; any other code that passes the checks above reaches
            // the server unchanged.
            if(resultCode==RESULT_OK){
                resultCode=1;
            }

            //裁剪回来
            if (data != null) {
                File img=new File(Singleton.CachePath+"temp.jpg");
                // Nothing happens if no cropped file exists. The stale file is deleted before each
                // new pick so that an old picture is not reused.
                if(img.exists()&&img.isFile()){
                    if (pd ==null) {
                        pd = new ProgressDialog(this);
                        pd.setIndeterminate(false);
                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pd.setMessage("请稍候...");
                        pd.setCancelable(false);
                        pd.show();
                    }
                    try {
                        FileInputStream inputFile = new FileInputStream(img);
                        byte[] buffer = new byte[1024];
                        int length;
                        ByteArrayOutputStream fs = new ByteArrayOutputStream();
                        // Reads the whole cropped file into memory so it can be uploaded in one
                        // request, then closes the input stream.
                        while ((length = inputFile.read(buffer)) != -1)
                        {
                            fs.write(buffer, 0, length);
                        }
                        inputFile.close();
                        byte[] imageByte=fs.toByteArray();
                        // Copied into a final local because resultCode is reassigned above and the
                        // anonymous callback below can only capture effectively final values.
                        final int source =resultCode;
                        Singleton.uploadImageToApi("API_Model.ashx", "ChangeModelHead=yes&Source="+source+"&ModelID="+modelID, imageByte, new CallBackString() {
                            @Override
                            public void getString(String returnStr) {
                                if (pd !=null) {//关掉正在上传的提示
                                    pd.dismiss();
                                    pd =null;
                                }
                                // A reply starting with "T" means success; anything else is shown
                                // in an alert with an "F:" prefix removed.
                                if (returnStr.startsWith("T")) {
                                    Toast.makeText(PgUserModelEdit.this, "更换头像成功！", Toast.LENGTH_LONG).show();
                                    Singleton.AddUserLog("模特调整，更换头像，成功，ID="+modelID,true);
                                    // Reloading fetches the new head image and repositions every
                                    // layer.
                                    LoadModel();
                                }else{
                                    AlertDialog.Builder builder = new AlertDialog.Builder(PgUserModelEdit.this);
                                    builder.setTitle("错误：");
                                    builder.setMessage(returnStr.replace("F:","") );
                                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).create().show();
                                    Singleton.AddUserLog("模特调整，更换头像，失败，ID="+modelID+"，原因："+returnStr,true);
                                }

                            }
                        });
                    } catch (IOException e) {
                        // Reached when reading the cropped file fails; the dialog is closed before
                        // the alert is shown.
                        pd.dismiss();
                        pd = null;
                        AlertDialog.Builder builder  = new AlertDialog.Builder(this);
                        builder.setTitle("错误：");
                        builder.setMessage("更换头像失败，请重试！");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Opens PgUserCameraCrop with the source and target files and fixed options. Request 2 routes
     * its result into the upload branch of onActivityResult.
     */
    private void cameraCropImageUri(Uri input, Uri output) {
        Intent intent = new Intent(this, PgUserCameraCrop.class);
        intent.putExtra("photoSource",1);
        intent.putExtra("isEnableFaceDetector",true);
        intent.putExtra("sizeSelect-x",375);
        intent.putExtra("sizeSelect-y",500);
        intent.putExtra("input", input);//输入文件URI
        intent.putExtra("output", output);//输出文件的URI
        startActivityForResult(intent, 2);

    }

    /**
     * Main button bar. showMain and onBackPressed use its visibility to tell whether a side panel
     * is open.
     */
    private ConstraintLayout viewButtons;

    private LinearLayout viewHairSortLinear;
    private LinearLayout viewHairListLinear;
    /**
     * Set only after a successful category load, so btnHairChange_Click keeps refetching until one
     * succeeds.
     */
    private JSONArray jsonHairSort;
    /**
     * Latest style list for the chosen category. Hair tiles store indexes into it, so it must
     * match the tiles currently shown.
     */
    private JSONArray jsonHairList;
    private ConstraintLayout viewHairFrame;
    /**
     * Stays -1 until LoadModel reads ModelHeadHairID.
     */
    private int selectedModelHeadHairID=-1;//记录当前选择的发型ID

    /**
     * Shared by every load and change. Whichever callback finishes first dismisses it and sets it
     * to null. ShowClothesToModel and onActivityResult reuse an existing dialog; the size and part
     * handlers always create a new one.
     */
    private ProgressDialog pd =null;//显示加载数据的进度条

    /**
     * Replaces the category row with a placeholder, fetches the categories for the model's head,
     * then either builds buttons or leaves a tap-to-retry label.
     */
    void LoadHairSort(){//获取发型的分类
        viewHairSortLinear.removeAllViews();
        final TextView txt = new TextView(this);
        txt.setText("加载中");
        txt.setTextSize(11);
        txt.setLayoutParams(Singleton.getLayoutParams(0, 0, 1, 20, 1, 20));
        txt.setTextColor(Color.GRAY);
        txt.setGravity(Gravity.CENTER);
        viewHairSortLinear.addView(txt);
        try {
            // jsonModelData is read here, so a call before the model loads throws and falls into
            // the retry label below.
            Singleton.downloadStringByApi("API_Model.ashx", "HairSort=yes&ModelHeadID=" + jsonModelData.getInt("ModelHeadID"), new CallBackString() {//获取发型分类并显示
                @Override
                public void getString(String data) {
                    viewHairSortLinear.removeAllViews();
                    // Replies shorter than 20 characters count as empty and show the retry label.
                    if (data != null && data.length() >= 20) {
                        try {
                            jsonHairSort = new JSONArray(data);
                            // Shares a 240-unit row among n buttons of 20 units each, using
                            // integer arithmetic. n = 4 gives (240 - 80) / 8 = 20 and n = 6 gives
                            // 10; n = 12 or 13 gives 0, and more gives negative values.
                            int margin =(240-jsonHairSort.length()*20)/(jsonHairSort.length()*2);
                            viewHairSortLinear.setPadding(0,Singleton.dpTopx(15),0,0);
                            int sortID=-1;
                            for(int i=0;i<jsonHairSort.length();i++) {
                                final Button btn=new Button(PgUserModelEdit.this);
                                // The tag is the entry's ModelHeadHairID, which btnHairSort_Click
                                // later sends as the ParentID of the style list.
                                btn.setTag(jsonHairSort.getJSONObject(i).getInt("ModelHeadHairID"));
                                btn.setText(jsonHairSort.getJSONObject(i).getString("Name"));
                                btn.setTextSize(11);
                                btn.setLayoutParams(Singleton.getLayoutParams(43, 20, 4, margin, 0, margin));
                                btn.setPadding(0, 0, 0, 0);
                                btn.setBackground(getResources().getDrawable(R.drawable.bg_button_round_corner_5));
                                btn.setTextColor(getResources().getColorStateList(R.color.click_highlight_to_white));
                                viewHairSortLinear.addView(btn);
                                btn.setOnClickListener(new btnHairSort_Click());
                                //如果与当前发型ID一致，那么首先选择它，否则选第一个
                                if(jsonHairSort.getJSONObject(i).getInt("ModelHeadHairID")==selectedModelHeadHairID){
                                    // Preselects the category whose ID equals the current hair ID,
                                    // clicking it as soon as it is added; buttons added after it
                                    // stay unselected.
                                    btn.performClick();
                                    sortID=i;
                                }
                            }
                            // With no match, the first category is opened.
                            if(sortID==-1) {
                                viewHairSortLinear.getChildAt(0).performClick();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {//如果返回内容为空，那么就显示刷新按钮
                        TextView txt = new TextView(PgUserModelEdit.this);
                        txt.setText("刷新");
                        txt.setTextSize(11);
                        txt.setLayoutParams(Singleton.getLayoutParams(0, 0, 1, 20, 1, 20));
                        txt.setTextColor(Color.GRAY);
                        txt.setGravity(Gravity.CENTER);
                        viewHairSortLinear.addView(txt);
                        txt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {//重新获取发型分类
                                LoadHairSort();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {//如果出现错误，默认给TextView填写上刷新
            TextView txtRefresh = new TextView(PgUserModelEdit.this);
            txtRefresh.setText("刷新");
            txtRefresh.setTextSize(11);
            txtRefresh.setLayoutParams(Singleton.getLayoutParams(0, 0, 1, 20, 1, 20));
            txtRefresh.setTextColor(Color.GRAY);
            txtRefresh.setGravity(Gravity.CENTER);
            viewHairSortLinear.addView(txtRefresh);
            txtRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {//重新获取发型分类
                    LoadHairSort();
                }
            });
            e.printStackTrace();
        }
    }

    /**
     * Highlights the category with the tapped tag and loads its styles. It casts every row child
     * to Button, which holds while the row contains only category buttons.
     */
    class btnHairSort_Click implements View.OnClickListener {//点击发型分类的事件

        @Override
        public void onClick(View v) {
            int sortID=(int)v.getTag();
            Button btn;
            for(int i=0;i<viewHairSortLinear.getChildCount();i++) {
                btn=(Button) viewHairSortLinear.getChildAt(i);
                if((int)btn.getTag()==sortID){
                    btn.setSelected(true);
                }else{
                    btn.setSelected(false);
                }
            }
            LoadHairList(sortID);
        }
    }

    /*** 点击加载指定发型 ***/
    void LoadHairList(final int sortID){
        // Fetches one category's styles with HeadPercent fixed at 100 and shows one preview tile
        // per style.
        viewHairListLinear.removeAllViews();
        final TextView txt = new TextView(this);
        txt.setText("正在加载");
        txt.setTextSize(11);
        txt.setLayoutParams(Singleton.getLayoutParams(0, 0, 1, 20, 1, 20));
        txt.setTextColor(Color.GRAY);
        txt.setGravity(Gravity.CENTER);
        viewHairListLinear.addView(txt);
        try {
            jsonModelData.getInt("HeadPercent");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Singleton.downloadStringByApi("API_Model.ashx", "HairList=yes&ParentID=" + sortID + "&HeadPercent=100", new CallBackString() {//获取发型列表并显示
            @Override
            public void getString(String data) {
                viewHairListLinear.removeAllViews();

                if (data != null && data.length() >= 20) {
                    try {
                        jsonHairList = new JSONArray(data);
                        // Tiles are added in JSON order and tagged with their index, matching
                        // jsonHairList positions for the click and highlight code.
                        for (int i = 0; i < jsonHairList.length(); i++) {
                            final ImageView btn = new ImageView(PgUserModelEdit.this);
                            btn.setLayoutParams(Singleton.getLayoutParams(60, 60, 7, 5, 0, 0));
                            btn.setBackground(getResources().getDrawable(R.drawable.bg_button_round_corner_5_2));
                            viewHairListLinear.addView(btn);
                            btn.setOnClickListener(new btnHairList_Click());
                            btn.setTag(i);
                            //下载图像
                            Singleton.downloadImage(jsonHairList.getJSONObject(i).getString("Path_Preview"), "Model", new CallBackImage() {
                                @Override
                                public void getImage(Bitmap bmp) {
                                    // Previews load asynchronously; each callback writes only to
                                    // its own tile, captured as a final local.
                                    btn.setImageBitmap(bmp);
                                }
                            });
                        }
                        // Runs once all tiles exist, so the current style is highlighted while
                        // previews may still be loading.
                        RefreshHairSelectState();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {//如果返回内容为空，那么就显示刷新按钮
                    TextView txt = new TextView(PgUserModelEdit.this);
                    txt.setText("刷新");
                    txt.setTextSize(11);
                    txt.setLayoutParams(Singleton.getLayoutParams(0, 0, 1, 20, 1, 20));
                    txt.setTextColor(Color.GRAY);
                    txt.setGravity(Gravity.CENTER);
                    viewHairListLinear.addView(txt);
                    txt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {//重新获取发型列表
                            // Retries the same category.
                            LoadHairList(sortID);
                        }
                    });
                }
            }
        });
    }

 /*** 用于显示当前发型：与当前选择的发型ID一致的显示为选中状态 ***/

    void RefreshHairSelectState(){
        // Marks only the tile whose style ID equals selectedModelHeadHairID. Children that are not
        // exactly ImageView, such as the text labels, are skipped.
        try{
            for(int i=0;i<viewHairListLinear.getChildCount();i++){//按照当前的ID显示不同的发型
                if(viewHairListLinear.getChildAt(i).getClass()==ImageView.class){
                    ImageView iv =(ImageView) viewHairListLinear.getChildAt(i);
                    int index = (int)iv.getTag();
                    if(jsonHairList.getJSONObject(index).getInt("ModelHeadHairID")==selectedModelHeadHairID){
                        iv.setSelected(true);
                    }else {
                        iv.setSelected(false);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    class btnHairList_Click implements View.OnClickListener {//点击头发

        @Override
        public void onClick(View v) {
            int hairOrder=(int)v.getTag();
            try{
                // The new ID is set before the highlight refresh and the save, because both read
                // it.
                selectedModelHeadHairID=jsonHairList.getJSONObject(hairOrder).getInt("ModelHeadHairID");
                RefreshHairSelectState();

                // 通过当前模特计算真实占比，然后按照坐标显示图片
                RelativeLayout.LayoutParams modelParams = (RelativeLayout.LayoutParams) ivModelBody.getLayoutParams();
                float percentX=modelParams.height/1500f;
                float percentY=modelParams.width/600f;
                // Uses the same smaller-ratio scaling as LoadModel. With a 680x1700 body, a
                // HairLocation_X of 100 becomes 113 px plus the body's left margin.
                float percentFinal=percentX>percentY?percentY:percentX;
                RelativeLayout.LayoutParams hairPararms = (RelativeLayout.LayoutParams) ivModelHeadHairBack.getLayoutParams();

                hairPararms.width = (int) (jsonHairList.getJSONObject(hairOrder).getInt("HairLocation_W") * percentFinal);
                hairPararms.height = (int) (jsonHairList.getJSONObject(hairOrder).getInt("HairLocation_H") * percentFinal);
                hairPararms.topMargin = (int) (jsonHairList.getJSONObject(hairOrder).getInt("HairLocation_Y") * percentFinal+modelParams.topMargin);
                hairPararms.leftMargin =(int) (jsonHairList.getJSONObject(hairOrder).getInt("HairLocation_X") * percentFinal+modelParams.leftMargin);
                // Both hair layers get the same params object, keeping front and back aligned.
                ivModelHeadHairBack.setLayoutParams(hairPararms);
                ivModelHeadHairFront.setLayoutParams(hairPararms);
                //加载发型
                Singleton.downloadImage(jsonHairList.getJSONObject(hairOrder).getString("Path_Back"), "Model", new CallBackImage() {
                    @Override
                    public void getImage(Bitmap bmp) {
                        ivModelHeadHairBack.setImageBitmap(bmp);
                    }
                });
                Singleton.downloadImage(jsonHairList.getJSONObject(hairOrder).getString("Path_Front"), "Model", new CallBackImage() {
                    @Override
                    public void getImage(Bitmap bmp) {
                        ivModelHeadHairFront.setImageBitmap(bmp);
                    }
                });
                // The choice is saved as soon as it is made, without waiting for the images. A
                // failed save only shows a toast and leaves the new style on screen.
                SaveSelectedHair();//保存发型
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * 保存选择的发型
     */
    void SaveSelectedHair(){
        // Sends the selected style ID for this model. Only a reply starting with "F" is treated as
        // failure.
        try{
            Singleton.downloadStringByApi("API_Model.ashx", "ChangeHair=yes&ModelHeadHairID="+selectedModelHeadHairID+"&ModelID="+modelID, new CallBackString() {
                @Override
                public void getString(String returnStr) {
                    if (returnStr.startsWith("F")) {
                        Toast.makeText(PgUserModelEdit.this,"更换发型失败！", Toast.LENGTH_LONG).show();
                    }

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }
 /*** 头像大小调整 ***/

    private ConstraintLayout viewHeadSizeFrame;

    class HeadSize_Click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final TextView btn =(TextView)v;
            // Selection updates immediately; the LoadModel call below later resets it from the
            // server's HeadPercent.
            for(int i=0;i<btnsHeadSize.size();i++) {//所有变为非选项
                btnsHeadSize.get(i).setSelected(false);
            }
            btn.setSelected(true);
            // A new cancelable dialog replaces any reference held in pd.
            pd = new ProgressDialog(PgUserModelEdit.this);
            pd.setIndeterminate(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage("正在调整...");
            pd.setCancelable(true);
            pd.show();
            // The percent comes from the button label, so "95%" gives 95.
            final int percent=Integer.parseInt(btn.getText().toString().replace("%",""));
            Singleton.downloadStringByApi("API_Model.ashx","ModelHeadSize=yes&Percent="+percent+"&ModelID="+modelID,200,5000,new CallBackString() {
                @Override
                public void getString(String returnStr) {
                    if (pd !=null) {
                        pd.dismiss();
                        pd =null;
                    }
                    if(returnStr.startsWith("T")){
                        Singleton.AddUserLog("模特调整，ID="+modelID+"，调整头像大小="+percent+"%");
                        LoadModel();
                    }else{
                        // The model is reloaded even on failure, so the buttons snap back to the
                        // size the server still has.
                        LoadModel();
                        Toast.makeText(PgUserModelEdit.this, "出错了：" + returnStr.replace("F:", ""), Toast.LENGTH_LONG).show();
                    }
                }
            });

        }
    }

    //“换发型”按钮：显示发型框
    class btnHairChange_Click implements View.OnClickListener {
        /**
         * Hides the head-size panel and shows the hair panel inside the same leftSpace slide that
         * the head button uses. Categories are fetched only while none have loaded.
         */
        @Override
        public void onClick(View v) {
            viewButtons.setVisibility(View.GONE);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0);
            alphaAnimation.setDuration(500);
            viewButtons.startAnimation(alphaAnimation);
            viewHeadSizeFrame.setVisibility(View.GONE);
            viewHairFrame.setVisibility(View.VISIBLE);
            Singleton.startTranslateAnimation(leftSpace, 1, Singleton.dpTopx(120), 200);
            if (jsonHairSort == null) {
                LoadHairSort();
            }
        }
    }


   /*** 更换人物照片 ***/
   private ConstraintLayout viewCameraAlert;
   /**
    * Set by the photo-source menu to 1 for camera or 2 for gallery; btnCameraAlert_Click reads it
    * after the hint is shown.
    */
   private int what_camera =1;
   //显示头像来源的菜单
   class btnHeadChange_Click implements View.OnClickListener {
       @Override
       public void onClick(View v) {
           //显示菜单
           final ActionSheet actionSheet = new ActionSheet(PgUserModelEdit.this, "请选择头像来源：", new String[]{"相机", "相册"}, new View.OnClickListener() {
               @Override
               public void onClick(View v2) {
                   // Deletes any earlier crop so that a canceled pick cannot upload an old
                   // picture.
                   File img=new File(Singleton.CachePath+"temp.jpg");
                   if(img.exists()&&img.isFile()){
                       img.delete();
                   }
                   String txt = ((Button)v2).getText().toString();
                   // The choice is matched by button text, so these cases must equal the menu
                   // strings above.
                   switch (txt) {
                       case "相机":
                           what_camera=1;
                           viewCameraAlert.setVisibility(View.VISIBLE);
                           break;
                       case "相册":
                           what_camera =2;
                           viewCameraAlert.setVisibility(View.VISIBLE);
                           break;
                   }
               }
           });
           // btnFit serves only as the anchor view for the sheet.
           actionSheet.showAtLocation((View) findViewById(R.id.btnFit), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
       }
   }
    //相机拍照的提示窗口
    class  btnCameraAlert_Click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Camera goes straight to PgUserModelCamera under request 2, skipping the crop step.
            // Gallery uses request 1, whose result onActivityResult sends through the crop screen.
            if (what_camera==1) {//拍照
                viewCameraAlert.setVisibility(View.GONE);
                Intent intent = new Intent(PgUserModelEdit.this, PgUserModelCamera.class);
                startActivityForResult(intent, 2);
            } else {//相册
                viewCameraAlert.setVisibility(View.GONE);
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
                startActivityForResult(intent, 1);
            }
        }
    }

    /*** 下面是模特部件编辑的相关 ***/
    class btnPartEditButton_Click implements View.OnClickListener {//点击修改
        /**
         * Switches to the value ring for the tapped category and binds the five value buttons to
         * that category's child entries.
         */
        @Override
        public void onClick(View v) {
            linearPartBigSort.setVisibility(View.GONE);
            linearPartSmallSort.setVisibility(View.VISIBLE);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1.0f);
            alphaAnimation.setDuration(300);
            linearPartSmallSort.startAnimation(alphaAnimation);

            TextView btnParent=(TextView)v;
            btnSmallName.setText(btnParent.getText().toString());//更换导航条上的选中按钮标题
            try{
                // The tag is the JSON index set in LoadPartData, which gives this category's sort
                // ID.
                int smallPartID = jsonPartEdit.getJSONObject((int)btnParent.getTag()).getInt("ModelChangeDataSortID");
                List<String> listID =new ArrayList<>();
                // Children are collected in JSON order, and value button i is bound to child i. A
                // category with fewer than five children throws inside the loop below and leaves
                // the remaining buttons with their old tags.
                for(int i=0;i<jsonPartEdit.length();i++){
                    if(jsonPartEdit.getJSONObject(i).getInt("ParentID")==smallPartID)
                        listID.add(""+jsonPartEdit.getJSONObject(i).getInt("ModelChangeDataSortID"));
                }
                // The ","+id+"," match needs a comma at each end of ModelDataIDs for the first and
                // last IDs to match. For example ",12,57," matches 57 but not 5.
                String usedIDs =jsonModelData.getString("ModelDataIDs");
                int disableIndex=2;//默认不可变的
                //当前使用的值对应的按钮不可点击，其余可点击
                for(int i=0;i<btnsPartValue.size();i++) {
                    btnsPartValue.get(i).setEnabled(true);
                    btnsPartValue.get(i).setTag(listID.get(i));
                    if(usedIDs.contains(","+listID.get(i)+",")){
                        btnsPartValue.get(i).setEnabled(false);
                        disableIndex=i;
                    }
                }
                // When no child is in use, the middle button (index 2) is disabled by default.
                if(disableIndex==2) btnsPartValue.get(disableIndex).setEnabled(false);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    class btnPartEditValue_Click implements View.OnClickListener {//点击部件的气泡

        @Override
        public void onClick(View v) {

            pd = new ProgressDialog(PgUserModelEdit.this);
            pd.setIndeterminate(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage("正在调整...");
            pd.setCancelable(true);
            pd.show();

            //所有恢复为可点击
            for(int i=0;i<btnsPartValue.size();i++) {
                btnsPartValue.get(i).setEnabled(true);
            }
            // Only the tapped value stays disabled, marking it as current. The tag sent is the
            // child sort ID string set when the category opened.
            v.setEnabled(false);
            Singleton.downloadStringByApi("API_Model.ashx","ModelChange=yes&ModelID="+modelID+"&ModelChangeDataSortID="+v.getTag(),new CallBackString() {
                @Override
                public void getString(String returnStr) {
                    if (pd !=null) {
                        pd.dismiss();
                        pd =null;
                    }
                    if(returnStr.startsWith("T")){
                        // Reloading refreshes ModelDataIDs and the model images for the new part.
                        LoadModel();
                    }else{
                        Toast.makeText(PgUserModelEdit.this,"更改失败："+returnStr.replace("F:",""),Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Swaps in activity_pg_null before the base teardown, replacing this screen's view tree.
     */
    protected void onDestroy() {
        setContentView(R.layout.activity_pg_null);
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Back first closes an open panel, then a visible camera hint, and only after that leaves
        // the screen.
        if (viewButtons.getVisibility() == View.GONE) {
            showMain();
        }else if (viewCameraAlert.getVisibility() == View.VISIBLE) {
            viewCameraAlert.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Turns vertical drags into rotation of the category ring. Returning true consumes every
     * event, so move events keep arriving.
     */
    class viewPartEdit_Move implements View.OnTouchListener{
        /**
         * Set by a down event, so move events without a preceding down are ignored.
         */
        boolean isMoving = false;
        /**
         * Last raw y seen; each move event measures its distance from it.
         */
        float y;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates do not depend on the touched view's position.
                    y = event.getRawY();
                    isMoving = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(isMoving){//旋转部件按钮
                        float distance = event.getRawY() - y;  //移动的距离
                        double center=Singleton.dpTopx(240);
                        //将移动的距离换算成旋转的角度
                        startPostion+=distance*Math.PI/(2.0*center);
                        RelativeLayout.LayoutParams layoutParams;
                        for(int i=0;i<btnsPartEdit.size();i++){
                            TextView btn = btnsPartEdit.get(i);
                            layoutParams = (RelativeLayout.LayoutParams) btn.getLayoutParams();
                            int btnLeft= (int)((center-Singleton.dpTopx(30))*Math.cos(startPostion+i*(Math.PI/10))+center-Singleton.dpTopx(25));
                            int btnTop= (int)(center-(center-Singleton.dpTopx(30))*Math.sin(startPostion+i*(Math.PI/10))-Singleton.dpTopx(25));
                            layoutParams.setMargins(btnLeft, btnTop, 0, 0);
                            btn.setLayoutParams(layoutParams);
                        }
                        // Resetting the anchor makes each move event add only its own increment.
                        y = event.getRawY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    isMoving = false;
                    break;
            }
            return true;
        }
    }

    /**
     * Reads one streamed reply on a background thread. The stream starts with a 100-byte JSON
     * header holding return, x, y, width and height. It then holds, for Main, Back and Front in
     * turn, a 100-byte header with length followed by that many image bytes. Results are posted to
     * three handlers in stream order.
     */
    class FittingThread extends Thread {
        /**
         * Sent as ClothesIDs; ShowClothesToModel passes an empty string.
         */
        String ids;
        FittingThread(String ids){
            this.ids=ids;
        }

        public void run() {
            HttpURLConnection con = null;
            try {
                URL url = new URL(Singleton.getApiUrl("API_Fitting.aspx","fitpush=yes&ModelID=" + modelID + "&ClothesIDs=" +ids));
                con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(false);
                con.setDoInput(true);
                con.setUseCaches(false);
                // A read taking over 10 seconds or a connect taking over 3 seconds throws into the
                // catch below, which reports an error.
                con.setReadTimeout(10000);
                con.setConnectTimeout(3000);
                con.connect();
                final InputStream inputStream=con.getInputStream();

                String txt=readText(inputStream);
                if(txt.length()<=0){
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("txt","数据格式错误！");
                    msg.setData(data);
                    FittingThreadHandlerError.sendMessage(msg);
                    return;
                }
                final JSONObject location = new JSONObject(txt);
                // A negative return code stops the read before any layout change.
                if(location.getInt("return")<0) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("txt", "变形计算出错，代号：" + location.getInt("return"));
                    msg.setData(data);
                    FittingThreadHandlerError.sendMessage(msg);
                    return;
                }
                Message locationMsg = new Message();
                Bundle locationData = new Bundle();
                locationData.putInt("x",location.getInt("x"));
                locationData.putInt("y",location.getInt("y"));
                locationData.putInt("w",location.getInt("width"));
                locationData.putInt("h",location.getInt("height"));
                locationMsg.setData(locationData);
                // The layout message is posted before any image bytes are read, so the views are
                // sized first.
                FittingThreadHandlerLocation.sendMessage(locationMsg);
//-----------------发送位置结束，以上可以计算位置

//-----------------下面开始读取图中的长度和图片数据

                //读取Main相关数据
                txt=readText(inputStream);
                if(txt.length()<=0){
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("txt","数据格式错误！");
                    msg.setData(data);
                    FittingThreadHandlerError.sendMessage(msg);
                    return;
                }
                final JSONObject mLength = new JSONObject(txt);
                // A zero-length Main ends stream handling; only the dialog is closed and the
                // previous clothes stay.
                if(mLength.getInt("length")==0){
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("txt","没有主图！");
                    msg.setData(data);
                    FittingThreadHandlerError.sendMessage(msg);
                    return;
                }
                byte[] mMain =readImage(inputStream,mLength.getInt("length"));
                if(mMain==null){//如果主图读取失败，那么必须退出，所以直接返回
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("txt","读取主图数据出错！");
                    msg.setData(data);
                    FittingThreadHandlerError.sendMessage(msg);
                    return;
                }
                Message mainMsg = new Message();
                Bundle mainData = new Bundle();
                mainData.putString("type", "Main");
                mainData.putByteArray("bs",mMain);
                mainData.putString("txt", "主图读取成功！");
                mainMsg.setData(mainData);
                FittingThreadHandlerImage.sendMessage(mainMsg);

                //读取背图(衣服的下层)
                txt=readText(inputStream);
                if(txt.length()<=0){
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("txt","数据格式错误！");
                    msg.setData(data);
                    FittingThreadHandlerError.sendMessage(msg);
                    return;
                }
                final JSONObject bLength = new JSONObject(txt);
                // Back is optional. A zero length posts a null image, which the image handler
                // ignores after closing the dialog.
                if(bLength.getInt("length")==0){
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type","Back");
                    data.putByteArray("bs",null);
                    data.putString("txt","没有背景图！");
                    msg.setData(data);
                    FittingThreadHandlerImage.sendMessage(msg);
                }else {
                    byte[] mBack = readImage(inputStream, bLength.getInt("length"));
                    if(mBack==null){
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("txt", "读取背景图数据出错！");
                        msg.setData(data);
                        FittingThreadHandlerError.sendMessage(msg);
                        return;
                    }
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type","Back");
                    data.putByteArray("bs",mBack);
                    data.putString("txt", "背景图读取成功！");
                    msg.setData(data);
                    FittingThreadHandlerImage.sendMessage(msg);
                }

                //读取前图(衣服的上层)
                txt=readText(inputStream);
                // From here on, Front problems are posted as null Front images rather than errors;
                // either way only the dialog closes.
                if(txt.length()<=0){
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type","Front");
                    data.putByteArray("bs",null);
                    data.putString("txt","数据格式错误！");
                    msg.setData(data);
                    FittingThreadHandlerImage.sendMessage(msg);
                    return;
                }
                final JSONObject fLength = new JSONObject(txt);
                if(fLength.getInt("length")==0){
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type","Front");
                    data.putByteArray("bs",null);
                    data.putString("txt","没有前景图！");
                    msg.setData(data);
                    FittingThreadHandlerImage.sendMessage(msg);
                }else {
                    byte[] mFront = readImage(inputStream, fLength.getInt("length"));
                    if(mFront==null){//如果前图读取失败的话，给空值就行
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("type","Front");
                        data.putByteArray("bs",null);
                        data.putString("txt", "读取前景图数据出错！");
                        msg.setData(data);
                        FittingThreadHandlerImage.sendMessage(msg);
                        return;
                    }
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("type","Front");
                    data.putByteArray("bs",mFront);
                    data.putString("txt", "前景图读取成功！");
                    msg.setData(data);
                    FittingThreadHandlerImage.sendMessage(msg);
                }

                // The finally below disconnects on every path, which on early returns and exceptions
                // closes the stream too.
                inputStream.close();
//------------------------读取搭配结束
            } catch (Exception e) {
                // Any exception, including bad JSON and timeouts, becomes an error message with
                // the exception text.
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("txt","出错："+e.getMessage());
                msg.setData(data);
                FittingThreadHandlerError.sendMessage(msg);
            } finally {
                if (con != null) con.disconnect();
            }
        }

        /**
         * Every header is a fixed 100-byte block of text padded with whitespace, which trim
         * removes. Reads go on until the 100 bytes are in, however the network splits them; if
         * the stream ends first, the result is an empty string and the caller reports a format
         * error.
         */
        private String readText(InputStream is){//读取100个字节，将其转换成文字
            // new String(b) decodes with the platform default charset before trimming.
            byte b[] = new byte[100];
            try{
                int l=0,n;
                while(l<100&&(n=is.read(b,l,100-l))>0) l+=n;
                if(l==100)
                    return new String(b).trim();
                else
                    return "";
            }catch (Exception e){
                return "";
            }
        }

        /**
         * Asks for at most 1024 bytes per read and never more than remain, so it does not consume
         * the next header. Example: length 2500 reads 1024, 1024 and then 452 when each read fills
         * its buffer; an early end of stream returns null.
         */
        private byte[]  readImage(InputStream is,int length){//读取指定长度的图片数据，长度不足时返回null
            try{
                int len=0,count=0;
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte b[];
                while (len<length){
                    count=1024>length-len?length-len:1024;
                    b=new byte[count];
                    count=is.read(b);
                    if(count<=0)break;
                    os.write(b,0,count);
                    len=len+count;
                }
                if(len!=length)return null;
                return os.toByteArray();
            }catch (Exception e){
                return null;
            }
        }
        /**
         * These are looked up when the thread object is built, on the constructing thread; the
         * handlers below use them.
         */
        ImageView ivClothesBack = findViewById(R.id.ivClothesBack);
        ImageView ivClothesFront = findViewById(R.id.ivClothesFront);
        ImageView ivClothesMain = findViewById(R.id.ivClothesMain);
        /**
         * These Handlers use the no-argument constructor while the FittingThread object is being
         * built, so they bind to the constructing thread's Looper, not to the worker, and
         * handleMessage runs there.
         */
        private Handler FittingThreadHandlerLocation = new Handler() {
            public void handleMessage(Message msg) {
                int x=msg.getData().getInt("x");
                int y=msg.getData().getInt("y");
                int w=msg.getData().getInt("w");
                int h=msg.getData().getInt("h");

                RelativeLayout.LayoutParams modelParams = (RelativeLayout.LayoutParams) ivModelBody.getLayoutParams();
                // Clothes scale by height only. A 1700 px body gives 1700/1500 ≈ 1.133, so w = 300
                // becomes 340 px.
                float percentX = modelParams.height / 1500f;

                //设置基础图像的位置
                RelativeLayout.LayoutParams mClothesParams = (RelativeLayout.LayoutParams) ivClothesMain.getLayoutParams();
                mClothesParams.width = (int) (w * percentX);
                mClothesParams.height = (int) (h * percentX);
                mClothesParams.setMargins((int) (x * percentX) + modelParams.leftMargin, (int) (y * percentX) + modelParams.topMargin, -200, -200);
                //设置前后图像的位置
                ivClothesMain.setLayoutParams(mClothesParams);
                // One params object is shared by all three clothes layers, so they stay aligned.
                ivClothesBack.setLayoutParams(mClothesParams);
                ivClothesFront.setLayoutParams(mClothesParams);
            }
        };
        //出错时关闭提示
        private  Handler FittingThreadHandlerError= new Handler() {
            // Only closes the dialog; clothes already shown stay as they are.
            public void handleMessage(Message msg) {
                if (pd !=null) {//关掉正在搭配的对象显示
                    pd.dismiss();
                    pd =null;
                }
            }
        };
        //显示搭配图像
        private  Handler FittingThreadHandlerImage= new Handler() {
            public void handleMessage(Message msg) {
                // 获取消息携带的信息.
                if (pd !=null) {//关掉正在搭配的对象显示
                    pd.dismiss();
                    pd =null;
                }
                try{
                    String imageType=msg.getData().getString("type");
                    byte[] image=msg.getData().getByteArray("bs");
                    // Null images, posted for missing or failed Back and Front, change nothing.
                    if(image==null)return;
                    if(imageType.equals("Main")){
                        Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
                        ivClothesMain.setImageBitmap(bmp);
                        // Main always arrives first, so clearing Back and Front here removes the
                        // previous outfit's layers before the new ones are drawn.
                        ivClothesBack.setImageBitmap(null);
                        ivClothesFront.setImageBitmap(null);
                    } else if(imageType.equals("Back")){
                        Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
                        ivClothesBack.setImageBitmap(bmp);
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1.0f);
                        alphaAnimation.setDuration(500);
                        ivClothesBack.startAnimation(alphaAnimation);
                    }else if(imageType.equals("Front")){
                        Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
                        ivClothesFront.setImageBitmap(bmp);
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1.0f);
                        alphaAnimation.setDuration(500);
                        ivClothesFront.startAnimation(alphaAnimation);
                    }
                }catch (Exception ignored){
                    ignored.printStackTrace();
                }
            }
        };
    }
}
