/*
 * Runs a virtual fitting room: it loads a model figure and the clothes category and shoe lists
 * from the server, lets the user pick garments into a checked list, and asks the server to render
 * them onto the model. A tap on a list item goes through btnClothesList_Click into
 * btnsCheckedClothes; btnChecked_Refresh then rebuilds the left column and calls
 * ShowClothesToModel, which starts a FittingThread. That thread's streamed position and image
 * layers reach the views through handlers that act only for the latest fit. Category and shoe
 * lists load page by page on background threads, and their replies are checked against
 * pageIndex/pageCount and the shoe counterparts. Preview, save and share redraw the on-screen
 * layers, back to front, onto a scene picture.
 */
package net.fenvofen.clothing.Fitting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fenvofen.clothing.Controls.CallBackBoolean;
import net.fenvofen.clothing.Controls.CallBackImage;
import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.Controls.FastBlurUtil;
import net.fenvofen.clothing.Controls.FittingRoom_ClothesButton;
import net.fenvofen.clothing.Other.PgWebview;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;
import net.fenvofen.clothing.User.PgUserGuestbook;
import net.fenvofen.clothing.User.PgUserLogin;
import net.fenvofen.clothing.User.PgUserModelAdd;
import net.fenvofen.clothing.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in plain fields: the views found in onCreate, the loaded JSON for the model,
 * categories and scene, the checked garments and the paging counters for two lists. They are
 * written on the UI thread, and the worker threads below read several of them (jsonModelData, the
 * sort IDs, modelID, btnsCheckedClothes) when they build their requests.
 */
public class PgFittingRoom extends PgBaseActivity {
    ConstraintLayout viewLeftCheckedClothesFrame;
    RelativeLayout btnChangeLevel;

    LinearLayout svClothesListLinear;
    LinearLayout viewLeftCheckedClothes;

    TextView lblLoading;
    /**
     * Container for the model and clothes layers. onCreate sizes it to the screen width and to the
     * height minus 70 dp. The model and shoe panel buttons slide it by a right offset, and
     * ClickScreen slides it back.
     */
    RelativeLayout viewBase;
    Space rightModelSpace, rightShoeSpace;

    LinearLayout viewShoeSortLinear, viewShoeListLinear;//鞋子类型、鞋子列表

    ConstraintLayout viewShoeFrame;//鞋子SpaceBar

    ScrollView viewModelFrame;
    LinearLayout svModelLinear;

    /**
     * Layers of the figure on screen. Their layout margins are also the coordinates that
     * PreviewFitting, SaveFitting and Share use to redraw them, so every layer is positioned by
     * adding its own offset to ivModelBody's margins. ivClothesMainAnimal holds the previous
     * garment image while the new one fades in.
     */
    ImageView ivModelBody, ivModelHead, ivClothesMain, ivClothesMainAnimal, ivClothesBack, ivClothesFront, ivScene, ivModelHeadHairFront, ivModelHeadHairBack;
    Button btnSave, btnShare;
    RelativeLayout btnPreview;

    Button btnFavor, btnFittingRecord;

    LinearLayout svFirstLevelLinear, svSecondLevelLinear;//一级分类和二级分类

    /**
     * Spinner shared by model loading, fitting and saving. Code that wants it builds one only when
     * the field is null, and the reply that finishes the work dismisses it and sets it back to
     * null, so overlapping steps show a single dialog.
     */
    ProgressDialog pd = null;
    FittingThread latestFit;//the fit started last: only its replies reach the views
    /**
     * Reply of GetModelInfo for the current model, null until the first model loads. List loading,
     * favorites, history and the garment imports return early or refuse while it is null, because
     * their requests need its Sex, AgeBegin and AgeEnd.
     */
    JSONObject jsonModelData;
    /**
     * Model list from the last successful ModelList request. Null means the model panel has never
     * loaded, and the panel button then always reloads.
     */
    JSONArray jsonModelListData;

    int pageSize = 20;
    /**
     * Paging for the category list. pageIndex is the next page to ask for; pageCount is 0 while
     * more pages may follow and holds the last page number once a short or empty page has come
     * back. Example with 45 items and pageSize 20: replies of 20, 20 and 5 items move pageIndex to
     * 2 and then 3, and finally set pageCount to 3, after which LoadClothesList returns at once.
     */
    int pageIndex = 1, pageCount = 0;
    /**
     * A smallSortID of 0 is what SecondLevel_Click sets for the 全部 button, whose tag is -1.
     */
    int bigSortID = 0, smallSortID = 0;//一级、二级分类ID

    /**
     * Category tree from the server, holding the FirstLevel and SecondLevel arrays. The category
     * click handlers look up IDs in these arrays by the positions they were built with, so the
     * arrays and the button rows must come from the same reply.
     */
    JSONObject jsonClothesSort = null;
    /**
     * All -1 until LoadModelInfo fills them. ChangeModel compares the old sex and age range with
     * the new ones to decide whether the checked garments can stay on the new model.
     */
    int modelID = -1, modelSex = -1, modelAgeBegin = -1, modelAgeEnd = -1;
    /**
     * Scene currently shown, null until LoadScene gets a reply. Its ClothesSceneID goes into saved
     * outfits, and its person rectangle (PersonX, PersonY, PersonWidth, PersonHeight) drives both
     * the background crop and the full-size preview.
     */
    JSONObject jsonSceneObject;

    /**
     * Setting this to 0 makes the next opening of the model panel reload the list, because the
     * elapsed time then exceeds the limit.
     */
    long lastLoadModelListTime = System.currentTimeMillis();//上次加载模特列表的时间，超过300000毫秒就刷新

    /*-----鞋子-----*/
    int selectedShoeSortID = 0;
    /**
     * Same paging scheme as pageIndex/pageCount, applied to the shoe panel list.
     */
    int pageIndexShoe = 1, pageSizeShoe = 20, pageCountShoe = 0;

    /*-----已选衣服-----*/
    boolean isChangeFittingLevel = false;
    /**
     * Garments chosen for fitting, in the order their IDs are sent to the server. These button
     * objects are themselves the children of viewLeftCheckedClothes, so the column must be emptied
     * with removeAllViews before they are added again: a view can have only one parent.
     */
    List<FittingRoom_ClothesButton> btnsCheckedClothes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_fitting_room);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Singleton.UpdateInit(this);
        Singleton.AddUserLog("试衣间，打开");

        lblLoading = findViewById(R.id.lblLoading);
        viewBase = findViewById(R.id.viewBase);
        rightModelSpace = findViewById(R.id.rightModelSpace);
        svFirstLevelLinear = findViewById(R.id.svFirstLevelLinear);
        svSecondLevelLinear = findViewById(R.id.svSecondLevelLinear);
        svClothesListLinear = findViewById(R.id.svClothesListLinear);
        viewLeftCheckedClothesFrame = findViewById(R.id.viewLeftCheckedClothesFrame);
        viewLeftCheckedClothes = findViewById(R.id.viewLeftCheckedClothes);
        viewModelFrame = findViewById(R.id.viewModelFrame);
        svModelLinear = findViewById(R.id.svModelLinear);
        ivModelBody = findViewById(R.id.ivModelBody);
        ivModelHead = findViewById(R.id.ivModelHead);
        ivClothesMain = findViewById(R.id.ivClothesMain);
        ivClothesMainAnimal = findViewById(R.id.ivClothesMainAnimal);
        ivClothesBack = findViewById(R.id.ivClothesBack);
        ivClothesFront = findViewById(R.id.ivClothesFront);
        ivScene = findViewById(R.id.ivScene);
        ivModelHeadHairBack = findViewById(R.id.ivModelHeadHairBack);
        ivModelHeadHairFront = findViewById(R.id.ivModelHeadHairFront);
        btnFavor = findViewById(R.id.btnFavor);
        btnFittingRecord = findViewById(R.id.btnFittingRecord);
        btnPreview = findViewById(R.id.btnPreview);
        btnSave = findViewById(R.id.btnSave);
        btnShare = findViewById(R.id.btnShare);
        btnChangeLevel = findViewById(R.id.btnChangeLevel);
        rightShoeSpace = findViewById(R.id.rightShoeSpace);
        viewShoeFrame = findViewById(R.id.viewShoeFrame);
        viewShoeSortLinear = findViewById(R.id.viewShoeSortLinear);
        viewShoeListLinear = findViewById(R.id.viewShoeListLinear);

        // Both requests start before any model exists. When the category reply arrives it clicks
        // its first button, but that click's LoadClothesList returns early while jsonModelData is
        // null; ChangeModel clicks the first category again once the model is in.
        LoadClothesSortData();
        LoadShoeSort();

        // viewBase takes the full screen width and the screen height minus a 70 dp strip.
        ConstraintLayout.LayoutParams vlp = (ConstraintLayout.LayoutParams) viewBase.getLayoutParams();
        vlp.height = Singleton.ScreenHeight - Singleton.dpTopx(70);
        vlp.width = Singleton.ScreenWidth;
        viewBase.setLayoutParams(vlp);

        // The body view takes the base height minus 120 dp, keeps a 600:1500 width-to-height
        // ratio, sits 60 dp from the top and is centred across. Example on a 1080×1920 screen at 3
        // px per dp: base height 1920−210=1710, body height 1710−360=1350, width
        // 1350×600/1500=540, left margin (1080−540)/2=270.
        RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) ivModelBody.getLayoutParams();
        mlp.height = vlp.height - Singleton.dpTopx(120);
        mlp.width = mlp.height * 600 / 1500;
        mlp.setMargins((vlp.width - mlp.width) / 2, Singleton.dpTopx(60), 0, 0);
        ivModelBody.setLayoutParams(mlp);

        // The Type extra picks the first load. ChangeModel loads the given model; FittingSingle
        // and FittingMuti load the model named in the Data JSON and then its garments. With no
        // Type the default model loads, and the existing note below covers ChangeScene.
        String type = getIntent().getStringExtra("Type");
        // A scene picked while the room was not running opens it with the default model.
        if (type != null && !type.equals("ChangeScene")) {
            if (type.equals("ChangeModel")) {
                ChangeModel(getIntent().getIntExtra("ModelID", UserInfo.DefaultModelID));
            } else if (type.equals("FittingSingle")) {
                // The model named in Data, or the default one when Data has no readable ModelID,
                // is loaded first. The garment is added from the callback, which runs on success
                // and on failure alike; LoadClothesSingle itself refuses while no model is loaded.
                final String jsonData = getIntent().getStringExtra("Data");
                if (jsonModelData == null) {
                    int ModelID = UserInfo.DefaultModelID;
                    try {
                        JSONObject jo = new JSONObject(jsonData);
                        ModelID = jo.getInt("ModelID");
                    } catch (Exception e) {
                    }
                    ChangeModel(ModelID, new CallBackBoolean() {
                        @Override
                        public void getBoolean(boolean b) {
                            LoadClothesSingle(jsonData);
                        }
                    });
                } else {
                    LoadClothesSingle(jsonData);
                }
            } else if (type.equals("FittingMuti")) {
                // Same order for a saved outfit: the model first, then LoadClothesMuti replaces
                // the checked list and loads the outfit's own scene.
                final String jsonData = getIntent().getStringExtra("Data");
                if (jsonModelData == null) {
                    int ModelID = UserInfo.DefaultModelID;
                    try {
                        JSONObject jo = new JSONObject(jsonData);
                        ModelID = jo.getInt("ModelID");
                    } catch (Exception e) {
                    }
                    ChangeModel(ModelID, new CallBackBoolean() {
                        @Override
                        public void getBoolean(boolean b) {
                            LoadClothesMuti(jsonData);
                        }
                    });
                } else {
                    LoadClothesMuti(jsonData);
                }
            }
        } else {
            ChangeModel(UserInfo.DefaultModelID);
        }

        // The picked scene, else the first one (ID 1), is loaded. An outfit loads its own scene
        // once its model is in; loading scene 1 as well would race with it.
        if (jsonSceneObject == null && !"FittingMuti".equals(type)) {
            LoadScene(getIntent().getIntExtra("SceneID", 1));
        }

        btnFavor.setOnClickListener(new btnFavor_Click());
        btnFittingRecord.setOnClickListener(new btnFittingRecord_Click());
        findViewById(R.id.btnClearAll).setOnClickListener(new btnClearAll_Click());
        findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Reloads the model list when none is held or when it is older than 300000 ms (five
        // minutes); otherwise it only re-marks the current model. It then slides the model panel
        // and the base view open, and ClickScreen slides them back.
        findViewById(R.id.btnChangeModel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (jsonModelListData == null) {
                    LoadModelList();
                } else {
                    if (System.currentTimeMillis() - lastLoadModelListTime > 300000) {
                        LoadModelList();
                    } else {
                        RefreshModelListSelectState();
                    }
                }
                Singleton.startTranslateAnimation(rightModelSpace, 3, Singleton.dpTopx(70), 200);
                Singleton.startTranslateAnimation(viewBase, 3, Singleton.dpTopx(20), 200);
            }
        });
        // The shoe list is fetched only while shoe paging is still at its start (page 1 with no
        // known last page), which holds on the first opening and again after a successful model
        // change resets it. Later openings only re-mark shoes that are already checked.
        findViewById(R.id.btnShoe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pageIndexShoe == 1 && pageCountShoe == 0) {
                    LoadShoeList();//这个函数加载成功后会刷新选中
                } else {
                    RefreshShoeListSelectState();
                }
                Singleton.startTranslateAnimation(rightShoeSpace, 3, Singleton.dpTopx(120), 200);
                Singleton.startTranslateAnimation(viewBase, 3, Singleton.dpTopx(30), 200);
            }
        });
        findViewById(R.id.btnChangeScene).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PgFittingRoom.this, PgFittingScene.class);
                PgFittingRoom.this.startActivity(i);
            }
        });

        findViewById(R.id.viewShoeSortLinear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        findViewById(R.id.btnPreview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreviewFitting();
            }
        });
        // Tapping the figure area closes any open side panel.
        findViewById(R.id.viewBase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickScreen();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveFitting();
            }
        });
        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Share();
            }
        });
        // Swapping needs at least two checked garments. btnChecked_Refresh then checks whether
        // both swapped kinds are present, and hides this button when they are not.
        btnChangeLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnsCheckedClothes.size() < 2) {
                    Toast.makeText(PgFittingRoom.this, "至少要选一件上衣和一条裤子才能换穿！", Toast.LENGTH_SHORT).show();
                    return;
                }
                isChangeFittingLevel = !isChangeFittingLevel;
                btnChecked_Refresh();
            }
        });

        // When a touch ends with the list scrolled to its right edge (scroll offset plus visible
        // width reaching the content width), the next page is requested. LoadClothesList ignores
        // the call once the last page is known. Returning false leaves the scroll gesture itself
        // to the view.
        findViewById(R.id.svClothesList).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (v.getScrollX() + v.getWidth() >= ((HorizontalScrollView) v).getChildAt(0).getWidth()) {
                        LoadClothesList();
                    }
                }
                return false;
            }
        });
        // Same end-of-list paging for the shoe list, measured vertically.
        findViewById(R.id.svShoeList).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (v.getScrollY() + v.getHeight() >= ((ScrollView) v).getChildAt(0).getHeight()) {
                        LoadShoeList();
                    }
                }
                return false;
            }
        });
    }

    // --[加载模特--------

    /***************************************/
    // --{加载模特信息--------
    /***************************************/
    void LoadModelInfo(final CallBackBoolean completedCallBackBoolean) {
        // The spinner is shown only if no other step already has one up, so a model load that
        // overlaps a fit shares one dialog.
        if (pd == null) {
            pd = new ProgressDialog(this);
            pd.setIndeterminate(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage("正在加载模特...");
            pd.setCancelable(false);
            pd.show();
        }

        // Fetches the model. On success it stores the sex and age range, starts the downloads of
        // the body, head and hair layers, and places the head and hair relative to the body view.
        // The callback gets false for a short reply or any parse error, and true for a reply
        // longer than 20 characters once the layout is set; the images may still be downloading at
        // that point.
        String p = "GetModelInfo=yes&ModelID=" + modelID;
        Singleton.downloadStringByApi("API_Model.ashx", p, new CallBackString() {
            @Override
            public void getString(String result) {
                if (pd != null) {
                    pd.dismiss();
                    pd = null;
                }
                // A reply shorter than 20 characters counts as a failure and is not parsed.
                if (result.length() < 20) {
                    Toast.makeText(PgFittingRoom.this, "加载模特出错，请重新打开！", Toast.LENGTH_SHORT).show();
                    if (completedCallBackBoolean != null) {
                        completedCallBackBoolean.getBoolean(false);
                    }
                    return;
                }
                try {
                    jsonModelData = new JSONObject(result);
                    modelSex = jsonModelData.getInt("Sex");
                    modelAgeBegin = jsonModelData.getInt("AgeBegin");
                    modelAgeEnd = jsonModelData.getInt("AgeEnd");

                    Singleton.downloadImage(jsonModelData.getString("BigPath_Decode"), "Model", new CallBackImage() {
                        @Override
                        public void getImage(Bitmap bmp) {
                            ivModelBody.setImageBitmap(bmp);
                        }
                    });
                    Singleton.downloadImage(jsonModelData.getString("BigPath_Head"), "Model", new CallBackImage() {
                        @Override
                        public void getImage(Bitmap bmp) {
                            ivModelHead.setImageBitmap(bmp);
                        }
                    });

                    // Server positions are given in the 600×1500 frame of the body image. The
                    // smaller of the two axis ratios maps them to screen pixels, so the whole
                    // frame fits the view. With the 540×1350 body from onCreate both ratios are
                    // 0.9, so HeadLocation_X 200 lands at 200×0.9+270=450 px from the parent's
                    // left.
                    RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) ivModelBody.getLayoutParams();
                    RelativeLayout.LayoutParams mhlp = (RelativeLayout.LayoutParams) ivModelHead.getLayoutParams();
                    float scale;
                    if (mlp.height / 1500f > mlp.width / 600f) {
                        scale = mlp.width / 600f;//缩放比例
                    } else {
                        scale = mlp.height / 1500f;//缩放比例
                    }

                    mhlp.width = (int) (jsonModelData.getInt("HeadLocation_W") * scale);
                    mhlp.height = (int) (jsonModelData.getInt("HeadLocation_H") * scale);
                    mhlp.topMargin = (int) (jsonModelData.getInt("HeadLocation_Y") * scale + mlp.topMargin);
                    mhlp.leftMargin = (int) (jsonModelData.getInt("HeadLocation_X") * scale + mlp.leftMargin);
                    ivModelHead.setLayoutParams(mhlp);

                    Singleton.downloadImage(jsonModelData.getString("Path_Back"), "Model", new CallBackImage() {
                        @Override
                        public void getImage(Bitmap bmp) {
                            ivModelHeadHairBack.setImageBitmap(bmp);
                        }
                    });
                    // The back hair is sized and placed from HairLocation in the same way as the
                    // head, and the front hair reuses these params below.
                    RelativeLayout.LayoutParams mhhblp = (RelativeLayout.LayoutParams) ivModelHeadHairBack.getLayoutParams();
                    mhhblp.width = (int) (jsonModelData.getInt("HairLocation_W") * scale);
                    mhhblp.height = (int) (jsonModelData.getInt("HairLocation_H") * scale);
                    mhhblp.topMargin = (int) (jsonModelData.getInt("HairLocation_Y") * scale + mlp.topMargin);
                    mhhblp.leftMargin = (int) (jsonModelData.getInt("HairLocation_X") * scale + mlp.leftMargin);
                    ivModelHeadHairBack.setLayoutParams(mhhblp);

                    Singleton.downloadImage(jsonModelData.getString("Path_Front"), "Model", new CallBackImage() {
                        @Override
                        public void getImage(Bitmap bmp) {
                            ivModelHeadHairFront.setImageBitmap(bmp);
                        }
                    });
                    ivModelHeadHairFront.setLayoutParams(mhhblp);//前景用Back的参数

                    if (completedCallBackBoolean != null) {
                        if (result.length() > 20) {
                            completedCallBackBoolean.getBoolean(true);
                        } else {
                            completedCallBackBoolean.getBoolean(false);
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(PgFittingRoom.this, "加载模特出错，请重新打开！", Toast.LENGTH_SHORT).show();
                    if (completedCallBackBoolean != null) {
                        completedCallBackBoolean.getBoolean(false);
                    }
                }
            }
        });
    }

    /***************************************/
    // --{刷新模特列表选择状态--------
    /***************************************/
    void RefreshModelListSelectState() {
        // Only ImageView children carry a ModelID tag. The exact class check skips the create tile
        // and any loading or error text, which are TextViews.
        for (int i = 0; i < svModelLinear.getChildCount(); i++) {
            if (svModelLinear.getChildAt(i).getClass() == ImageView.class) {
                ImageView btn = (ImageView) svModelLinear.getChildAt(i);
                int temID = (int) btn.getTag();
                if (temID == modelID) {
                    btn.setSelected(true);
                } else {
                    btn.setSelected(false);
                }
            }
        }
    }

    /***************************************/
    // --{加载模特列表--------
    /***************************************/
    void LoadModelList() {
        // Puts a loading tip in the panel. The reply replaces it either with a tappable error text
        // that retries, or with the create tile followed by one image per model.
        svModelLinear.removeAllViews();
        TextView tip = new TextView(this);
        tip.setLayoutParams(Singleton.getLayoutParams(0, 200, 3, 3, 0, 0));
        tip.setText("正在加载...");
        tip.setGravity(Gravity.CENTER);
        tip.setTextSize(12);
        tip.setTextColor(getResources().getColor(R.color.FontGrayColor));
        svModelLinear.addView(tip);
        String p = "ModelList=yes";
        Singleton.downloadStringByApi("API_Model.ashx", p, new CallBackString() {
            @Override
            public void getString(String result) {
                svModelLinear.removeAllViews();
                if (result.length() < 20) {
                    TextView tip = new TextView(PgFittingRoom.this);
                    tip.setLayoutParams(Singleton.getLayoutParams(0, 200, 0, 0, 0, 0));
                    tip.setText("加载出错！");
                    tip.setGravity(Gravity.CENTER);
                    tip.setTextSize(12);
                    tip.setTextColor(getResources().getColor(R.color.FontGrayColor));
                    svModelLinear.addView(tip);
                    tip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoadModelList();
                        }
                    });
                } else {
                    try {
                        TextView tip = new TextView(PgFittingRoom.this);
                        tip.setLayoutParams(Singleton.getLayoutParams(60, 30, 5, 5, 0, 5));
                        tip.setBackground(getResources().getDrawable(R.drawable.bg_button_round_corner_5_3));
                        tip.setText("创建模特");
                        tip.setTextSize(12);
                        tip.setGravity(Gravity.CENTER);
                        tip.setTextColor(getResources().getColorStateList(R.color.click_highlight_to_white));
                        svModelLinear.addView(tip);

                        // Each model image is tagged with its ModelID, which
                        // RefreshModelListSelectState and the click handler read back. Models with
                        // a UserID above 0 are counted as the user's own, for the creation limits
                        // below.
                        jsonModelListData = new JSONArray(result);
                        int countUser = 0;
                        for (int i = 0; i < jsonModelListData.length(); i++) {
                            ImageView img = new ImageView(PgFittingRoom.this);
                            img.setLayoutParams(Singleton.getLayoutParams(60, 150, 5, 0, 0, 5));
                            img.setBackground(getResources().getDrawable(R.drawable.bg_button_round_corner_5_3));
                            img.setTag(jsonModelListData.getJSONObject(i).getInt("ModelID"));
                            Singleton.ShowModelImageThread(img, jsonModelListData.getJSONObject(i).getString("SmallPath"));
                            svModelLinear.addView(img);
                            if (modelID == jsonModelListData.getJSONObject(i).getInt("ModelID")) {
                                img.setSelected(true);
                            }
                            img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ChangeModel((int) v.getTag());
                                }
                            });
                            if (jsonModelListData.getJSONObject(i).getInt("UserID") > 0) {
                                countUser++;
                            }
                        }

                        //-------------创建模特-------------
                        final int countUser2 = countUser;
                        // Creating a model needs a login, fewer than 20 own models and, for
                        // non-VIP users, fewer than 2. A non-VIP user at the limit is offered the
                        // VIP page instead. After the create screen opens, the list time is zeroed
                        // so the next panel opening reloads the list and shows the new model.
                        tip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (UserInfo.UserID > 0) {
                                    if (countUser2 >= 20) {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(PgFittingRoom.this);
                                        dialog.setTitle("最多只能创建20个！");
                                        dialog.setPositiveButton("确定", null).create().show();
                                        return;
                                    }
                                    if (!Singleton.IsVIP() && countUser2 >= 2) {
                                        //判断VIP条件
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(PgFittingRoom.this);
                                        dialog.setTitle("非VIP用户最多只能创建2个！");
                                        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface anInterface, int i) {
                                                Singleton.AddUserLog("试衣间，购买VIP，打开", true);
                                                Intent intent = new Intent(PgFittingRoom.this, PgWebview.class);
                                                intent.putExtra("title", "购买VIP");
                                                intent.putExtra("url", Singleton.BaseUrl + "OtherInfo/VIP.aspx?UserID=" + UserInfo.UserID + "&Phone=" + UserInfo.Phone + "&Platform=1&VersionCode=" + Singleton.VersionCode);
                                                PgFittingRoom.this.startActivity(intent);
                                            }
                                        }).create().show();
                                        Singleton.AddUserLog("试衣间，创建模特，失败：非VIP超过2个！");
                                        return;
                                    }

                                    Intent intent = new Intent(PgFittingRoom.this, PgUserModelAdd.class);
                                    intent.putExtra("isDisEnableFinishButton", true);
                                    PgFittingRoom.this.startActivity(intent);
                                    lastLoadModelListTime = 0;
                                    ClickScreen();
                                } else {
                                    Toast.makeText(PgFittingRoom.this, "请先登录！", Toast.LENGTH_LONG).show();
                                    Intent i = new Intent(PgFittingRoom.this, PgUserLogin.class);
                                    PgFittingRoom.this.startActivity(i);
                                }
                            }
                        });
                        // Stamped only after the whole list is built; a parse error keeps the
                        // previous time.
                        lastLoadModelListTime = System.currentTimeMillis();
                    } catch (Exception e) {
                        Toast.makeText(PgFittingRoom.this, "加载模特出错，请重新点击重试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /***************************************/
    // --{切换模特(更换模特)--------（调用LoadModelInfo再调用其它加载）
    /***************************************/
    void ChangeModel(int m) {
        // Switches to model m and re-fits the checked garments once the switch finishes, whether
        // it succeeded or not.
        ChangeModel(m, new CallBackBoolean() {
            @Override
            public void getBoolean(boolean b) {
                ShowClothesToModel();
            }
        });
    }

    /**
     * Sets modelID at once, then loads the model. The old sex and age range are copied before the
     * load overwrites them. After a successful load the shoe paging is reset. If the new model has
     * the same sex and an overlapping age range, the checked garments stay and are re-fitted;
     * otherwise they are cleared and the first category reloads for the new model.
     */
    void ChangeModel(int modelID, final CallBackBoolean callBackBoolean) {
        try {
            this.modelID = modelID;
            final int finalSexModel = modelSex;
            final int finalAgeBeginModel = modelAgeBegin;
            final int finalAgeEndModel = modelAgeEnd;
            LoadModelInfo(new CallBackBoolean() {
                @Override
                public void getBoolean(boolean b) {
                    if (b) {
                        pageIndexShoe = 1;
                        pageCountShoe = 0;
                        // The ranges overlap when old end ≥ new start and old start ≤ new end. Old
                        // 20–30 and new 25–40 overlap (30≥25, 20≤40); old 20–30 and new 31–40 do
                        // not. On the first load the stored sex is still -1, so unless the server
                        // also reports -1 the clearing branch runs.
                        if (modelSex == finalSexModel && finalAgeEndModel >= modelAgeBegin && finalAgeBeginModel <= modelAgeEnd) {
                            //性别相同，年龄段重叠，无需重新加载衣服
                            if (btnsCheckedClothes.size() > 0) {
                                ShowClothesToModel();
                            }
                            // The category list is fetched again only when it holds nothing, for
                            // example when the first category click ran before any model was
                            // loaded and so returned without a request.
                            if (svClothesListLinear.getChildCount() == 0) {
                                pageIndex = 1;
                                pageCount = 0;
                                if (svFirstLevelLinear.getChildCount() > 0) {//默认点击第一个一级分类
                                    View v = svFirstLevelLinear.getChildAt(0);
                                    if (v.getClass() == Button.class) {
                                        v.performClick();
                                    }
                                }
                            }
                        } else {
                            ClearCheckedClothes();//这里会调用ShowClothesToModel()和setButtonState();
                            pageIndex = 1;
                            pageCount = 0;
                            if (svFirstLevelLinear.getChildCount() > 0) {//默认点击第一个一级分类
                                View v = svFirstLevelLinear.getChildAt(0);
                                if (v.getClass() == Button.class) {
                                    v.performClick();
                                }
                            }
                        }
                        if (callBackBoolean != null) {
                            callBackBoolean.getBoolean(true);
                        }
                    } else {
                        if (callBackBoolean != null) {
                            callBackBoolean.getBoolean(false);
                        }
                    }
                }
            });
        } catch (Exception e) {
            if (callBackBoolean != null) {
                callBackBoolean.getBoolean(false);
            }
            Toast.makeText(this, "加载模特出错，请重试！", Toast.LENGTH_SHORT).show();
        }
        // These run right away, before the model reply: the side panel closes and the list
        // highlight moves to the new modelID.
        ClickScreen();
        RefreshModelListSelectState();
        Singleton.AddUserLog("更换模特，ID=" + modelID);
    }

    // --[加载衣服分类--------

    /***************************************/
    // --{加载衣服分类数据--------
    /***************************************/
    void LoadClothesSortData() {
        // Clears both category rows, shows a loading text in the first one, and fetches the tree
        // on a background thread.
        svFirstLevelLinear.removeAllViews();
        svSecondLevelLinear.removeAllViews();
        TextView txt = new TextView(this);
        txt.setText("正在加载...");
        txt.setLayoutParams(Singleton.getLayoutParams(0, 0, 5, 0, 0, 0));
        txt.setTextColor(Color.GRAY);
        txt.setGravity(Gravity.CENTER);
        svFirstLevelLinear.addView(txt);
        new LoadClothesSortData_Thread().start();
    }

    class LoadClothesSortData_Thread extends Thread {
        @Override
        public void run() {
            String result = Singleton.getApiResult("API_Clothes.ashx", "ClothesSortFittingRoom=yes");//衣服分类
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putString("result", result);
            msg.setData(b);
            LoadClothesSortData_Handler.sendMessage(msg);
        }

        /**
         * Built in a field initializer, so it is created while the thread object is constructed on
         * the UI thread and binds to that thread's looper. handleMessage therefore runs on the UI
         * thread and may touch views; the same holds for the other handlers built this way below.
         */
        private Handler LoadClothesSortData_Handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                svFirstLevelLinear.removeAllViews();
                String result = msg.getData().getString("result");
                if (result.length() < 20) {
                    TextView txt = new TextView(PgFittingRoom.this);
                    txt.setText("加载失败，点击重新加载");
                    txt.setLayoutParams(Singleton.getLayoutParams(0, 0, 5, 0, 0, 0));
                    txt.setTextColor(Color.GRAY);
                    txt.setGravity(Gravity.CENTER);
                    svFirstLevelLinear.addView(txt);
                    txt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoadClothesSortData();
                        }
                    });
                } else {
                    try {
                        // Builds one button per first-level category, each listener bound to its
                        // position in FirstLevel. Clicking the first one loads its sub-categories
                        // and its list at once.
                        jsonClothesSort = new JSONObject(result);
                        JSONArray jsa = jsonClothesSort.getJSONArray("FirstLevel");
                        for (int i = 0; i < jsa.length(); i++) {
                            Button btn = new Button(PgFittingRoom.this);
                            btn.setText(jsa.getJSONObject(i).getString("Name"));
                            btn.setTextSize(11);
                            btn.setLayoutParams(Singleton.getLayoutParams(43, 20, 4, 12, 3, 0));
                            btn.setPadding(0, 0, 0, 0);
                            btn.setBackground(getResources().getDrawable(R.drawable.bg_button_round_corner_5));
                            btn.setTextColor(getResources().getColorStateList(R.color.click_highlight_to_white));
                            svFirstLevelLinear.addView(btn);
                            btn.setOnClickListener(new FirstLevel_Click(i));
                            if (i == 0) {//默认加载第一个
                                btn.performClick();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };
    }

    class FirstLevel_Click implements View.OnClickListener {
        int index;

        public FirstLevel_Click(int _index) {
            index = _index;
        }

        @Override
        public void onClick(View v) {
            // Resets the sub-category and the paging so the list starts again at page 1, selects
            // only the clicked button, and reads its ClothesSortID into bigSortID. The loop casts
            // every child to Button, so the row must hold only category buttons when this runs;
            // the handler removes the loading text before adding them.
            svSecondLevelLinear.removeAllViews();
            smallSortID = 0;
            pageIndex = 1;
            pageCount = 0;
            for (int i = 0; i < svFirstLevelLinear.getChildCount(); i++) {
                Button btn = (Button) svFirstLevelLinear.getChildAt(i);
                if (i == index) {
                    btn.setSelected(true);
                    try {
                        JSONArray jsa = jsonClothesSort.getJSONArray("FirstLevel");
                        bigSortID = jsa.getJSONObject(i).getInt("ClothesSortID");
                    } catch (Exception e) {
                    }
                } else {
                    btn.setSelected(false);
                }
            }
            // Leaves favorites or history mode.
            btnFavor.setSelected(false);
            btnFittingRecord.setSelected(false);

            //增加全部按钮
            Button all = new Button(PgFittingRoom.this);
            // The 全部 button carries tag -1, which SecondLevel_Click turns into smallSortID 0. It
            // starts selected to match the reset above.
            all.setText("全部");
            all.setTag(-1);
            all.setTextSize(11);
            all.setLayoutParams(Singleton.getLayoutParams(42, 20, 5, 7, 3, 0));
            all.setPadding(0, 0, 0, 0);
            all.setGravity(Gravity.CENTER);
            all.setBackground(getResources().getDrawable(R.drawable.bg_button_round_corner_5_2));
            all.setTextColor(getResources().getColor(R.color.FontGrayColor));
            svSecondLevelLinear.addView(all);
            all.setOnClickListener(new SecondLevel_Click(-1));
            all.setSelected(true);
            try {
                // The first first-level category (index 0) lists every sub-category; the others
                // list only those whose ParentID equals their ClothesSortID. Each sub-category
                // button's tag is its index in SecondLevel, and its width grows with its name: a
                // three-character name gets 3×11+20=53 dp.
                JSONArray jsa = jsonClothesSort.getJSONArray("SecondLevel");
                int partID_index0 = jsonClothesSort.getJSONArray("FirstLevel").getJSONObject(index).getInt("ClothesSortID");
                for (int i = 0; i < jsa.length(); i++) {
                    if (index <= 0 || partID_index0 == jsa.getJSONObject(i).getInt("ParentID")) {
                        String name = jsa.getJSONObject(i).getString("Name");
                        Button btn = new Button(PgFittingRoom.this);
                        btn.setText(name);
                        btn.setTextSize(11);
                        btn.setTag(i);
                        btn.setLayoutParams(Singleton.getLayoutParams(name.length() * 11 + 20, 20, 3, 7, 3, 0));
                        btn.setPadding(0, 0, 0, 0);
                        btn.setGravity(Gravity.CENTER);
                        btn.setBackground(getResources().getDrawable(R.drawable.bg_button_round_corner_5_2));
                        btn.setTextColor(getResources().getColor(R.color.FontGrayColor));
                        svSecondLevelLinear.addView(btn);
                        btn.setOnClickListener(new SecondLevel_Click(i));
                    }
                }
            } catch (Exception e) {
            }
            // pageIndex was reset to 1 above, so this replaces the list.
            LoadClothesList();
        }
    }

    class SecondLevel_Click implements View.OnClickListener {
        int index;

        public SecondLevel_Click(int _index) {
            index = _index;
        }

        @Override
        public void onClick(View v) {
            // Selects the button whose tag equals the clicked index. Tag -1, or a failed lookup,
            // gives smallSortID 0. The list then restarts from page 1.
            for (int i = 0; i < svSecondLevelLinear.getChildCount(); i++) {
                Button btn = (Button) svSecondLevelLinear.getChildAt(i);
                int currentIndex = (int) btn.getTag();
                if (currentIndex == index) {
                    btn.setSelected(true);
                    try {
                        if (index < 0) {
                            smallSortID = 0;
                        } else {
                            smallSortID = jsonClothesSort.getJSONArray("SecondLevel").getJSONObject(index).getInt("ClothesSortID");
                        }
                    } catch (Exception e) {
                        smallSortID = 0;
                    }
                } else {
                    btn.setSelected(false);
                }
            }
            btnFavor.setSelected(false);
            btnFittingRecord.setSelected(false);
            pageIndex = 1;
            pageCount = 0;
            LoadClothesList();
        }
    }

    // --[加载衣服列表--------

    /***************************************/
    // --{加载衣服列表--------
    /***************************************/
    void LoadClothesList() {
        // Needs a loaded model, because the request carries the model's sex and age range.
        if (jsonModelData == null) {
            return;
        }
        // Stops once the last page is known. Favorites and history set pageCount and pageIndex to
        // 1, which makes this return at once while those values hold.
        if (pageCount > 0 && pageIndex >= pageCount) {
            return;
        }

        // Page 1 replaces the list with a tappable loading text and forgets any known last page.
        if (pageIndex == 1) {
            svClothesListLinear.removeAllViews();
            pageCount = 0;
            TextView txt = new TextView(PgFittingRoom.this);
            txt.setText("正在加载...");
            txt.setLayoutParams(Singleton.getLayoutParams((int) (Singleton.ScreenWidth / Singleton.ScreenDpScale), 0, 0, 0, 0, 0));
            txt.setTextColor(Color.GRAY);
            txt.setGravity(Gravity.CENTER);
            svClothesListLinear.addView(txt);
            txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    LoadClothesList();
                }
            });
        }
        new LoadClothesList_Thread().start();
    }

    /**
     * Builds the search from the model's sex and age range, the current sort IDs and the page
     * captured at construction. It posts the reply together with that page number so the handler
     * can drop stale replies. Any exception, such as a missing model field, ends the thread
     * without a message.
     */
    class LoadClothesList_Thread extends Thread {
        int page = pageIndex;//the page asked, taken on the UI thread

        @Override
        public void run() {
            try {
                String p = "ClothesFittingRoomSearch=yes&Sex=" + jsonModelData.getInt("Sex") + "&AgeBegin=" + jsonModelData.getInt("AgeBegin") + "&AgeEnd=" + jsonModelData.getInt("AgeEnd") + "&BigSortID=" + bigSortID + "&SmallSortID=" + smallSortID + "&PageIndex=" + page + "&PageSize=" + pageSize;
                String result = Singleton.getApiResult("API_Clothes.ashx", p);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("result", result);
                b.putInt("page", page);
                msg.setData(b);
                LoadClothesList_Handler.sendMessage(msg);
            } catch (Exception e) {
            }
        }
    }

    /***************************************/
    // --{刷新衣服的试穿状态--------
    /***************************************/
    void RefreshClothesSelectState() {
        // Marks each list item selected exactly when its clothesID is in btnsCheckedClothes. The
        // exact class check skips the loading and empty-result texts.
        for (int i = 0; i < svClothesListLinear.getChildCount(); i++) {
            if (svClothesListLinear.getChildAt(i).getClass() == FittingRoom_ClothesButton.class) {
                FittingRoom_ClothesButton btn = (FittingRoom_ClothesButton) svClothesListLinear.getChildAt(i);
                btn.setSelected(false);

                for (int j = 0; j < btnsCheckedClothes.size(); j++) {
                    FittingRoom_ClothesButton btnChecked = btnsCheckedClothes.get(j);
                    if (btn.clothesID == btnChecked.clothesID) {
                        btn.setSelected(true);
                        break;
                    }
                }
            }
        }
    }

    /***************************************/
    // --{加载衣服事件--------
    /***************************************/
    private Handler LoadClothesList_Handler = new Handler() {
        // Shared by category pages, favorites and history. All three post a result string, and
        // only category pages add a page number.
        @Override
        public void handleMessage(Message msg) {
            // A category page no longer wanted (asked twice, or the list was reset meanwhile:
            // pageIndex moved on, or the last page is known) is dropped; favorites and records
            // carry no page.
            if (msg.getData().containsKey("page") && (msg.getData().getInt("page") != pageIndex || pageCount > 0)) return;
            // Example of a duplicate: two scroll ends before a reply both ask for page 2. The
            // first reply moves pageIndex to 3, so the second, still carrying 2, is dropped.
            if (pageIndex == 1) {
                svClothesListLinear.removeAllViews();
            }
            String result = msg.getData().getString("result");
            // A missing reply, or one shorter than 20 characters, shows a tappable text that calls
            // LoadClothesList again.
            if (result == null || result.length() < 20) {
                TextView txt = new TextView(PgFittingRoom.this);
                txt.setText("没有找到衣服");
                txt.setLayoutParams(Singleton.getLayoutParams((int) (Singleton.ScreenWidth / Singleton.ScreenDpScale), 0, 5, 0, 0, 0));
                txt.setTextColor(Color.GRAY);
                txt.setGravity(Gravity.CENTER);
                svClothesListLinear.addView(txt);
                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        LoadClothesList();
                    }
                });
            } else {
                JSONArray jsa = null;
                try {
                    jsa = new JSONArray(result);

                    // Each item keeps the garment's fields on the button itself, so a click can
                    // copy them into the checked list without another request.
                    for (int i = 0; i < jsa.length(); i++) {
                        FittingRoom_ClothesButton btn = new FittingRoom_ClothesButton(PgFittingRoom.this);
                        btn.setLayoutParams(Singleton.getLayoutParams(70, 70, 3, 0, 3, 0));
                        btn.setPadding(5, 5, 5, 5);
                        btn.setBackground(getResources().getDrawable(R.drawable.bg_button_round_corner_5_3));
                        svClothesListLinear.addView(btn);

                        btn.setOnClickListener(new btnClothesList_Click());

                        btn.clothesID = jsa.getJSONObject(i).getInt("ClothesID");
                        btn.fitLevel = jsa.getJSONObject(i).getInt("FitLevel");
                        btn.clothesSortBigLevelID = jsa.getJSONObject(i).getInt("ClothesSortBigLevelID");
                        btn.smallPath = jsa.getJSONObject(i).getString("SmallPath_Main");
                        btn.buyUrl = jsa.getJSONObject(i).getString("BuyUrl");
                        btn.rejectLevels = jsa.getJSONObject(i).getString("RejectLevels");
                        Singleton.ShowClothesImageThread(btn, btn.smallPath);
                    }
                } catch (Exception e) {
                    Toast.makeText(PgFittingRoom.this, "加载衣服失败，请重试", Toast.LENGTH_LONG).show();
                    return;
                }

                // After a later page is appended, the list is nudged 80 px further right once the
                // new items are laid out.
                if (pageIndex > 1) {
                    final HorizontalScrollView svClothesList = findViewById(R.id.svClothesList);
                    svClothesList.post(new Runnable() {
                        public void run() {
                            svClothesList.scrollBy(80, 0);
                        }
                    });
                }

                // An empty later page steps back and marks the previous page as the last one. A
                // full page (pageSize items) moves on to the next page. A short page marks itself
                // as the last one. Example: page 3 returning 0 items sets pageIndex 2 and
                // pageCount 2.
                if (pageIndex > 1 && jsa.length() == 0) {
                    pageIndex--;
                    pageCount = pageIndex;
                } else if (jsa.length() == pageSize) {
                    pageIndex++;
                    pageCount = 0;
                } else {
                    pageCount = pageIndex;
                }

                RefreshClothesSelectState();
            }
        }
    };

    /***************************************/
    // --{衣服列表点击--------
    /***************************************/
    class btnClothesList_Click implements View.OnClickListener {
        /**
         * Adds the tapped garment to the checked list, first removing checked garments that clash
         * with it, and then re-fits.
         */
        @Override
        public void onClick(View v) {
            ClickScreen();
            FittingRoom_ClothesButton btnClicked = (FittingRoom_ClothesButton) v;

            //检查重复添加的现象
            for (int i = 0; i < btnsCheckedClothes.size(); i++) {
                if (btnClicked.clothesID == btnsCheckedClothes.get(i).clothesID) {
                    return;
                }
            }

            // Detaches the checked buttons from the left column now, because btnChecked_Refresh
            // adds them again and a view cannot be added while it still has a parent.
            viewLeftCheckedClothes.removeAllViews();

            //先删除拒穿部位
            String[] items = btnClicked.rejectLevels.split(",");
            // For each level in the new garment's comma-separated rejectLevels, the first checked
            // garment whose own rejectLevels contains that level is removed. Commas are wrapped
            // around both sides so that level 1 does not match 11. Example: new garment "2,5",
            // checked A "2" and B "5,7": level 2 removes A, level 5 removes B.
            for (int j = 0; j < items.length; j++) {
                //遍历选中的衣服
                List<FittingRoom_ClothesButton> temBtnsCheckedClothes = new ArrayList<>();
                for (int k = 0; k < btnsCheckedClothes.size(); k++) {
                    FittingRoom_ClothesButton tem = btnsCheckedClothes.get(k);
                    if (("," + tem.rejectLevels + ",").contains("," + items[j] + ",")) {
                        temBtnsCheckedClothes.add(tem);
                        break;
                    }
                }

                //移除已选中的衣服（必须分开，以免在foreach中remove崩溃）
                if (temBtnsCheckedClothes.size() > 0) {
                    for (int l = 0; l < temBtnsCheckedClothes.size(); l++) {
                        btnsCheckedClothes.remove(temBtnsCheckedClothes.get(l));
                    }
                }
            }

            //把这件衣服加入到选中的列表中
            FittingRoom_ClothesButton btn = new FittingRoom_ClothesButton(PgFittingRoom.this);
            // A new button is built for the left column instead of moving the tapped one, which
            // stays in the list it was tapped in. The new button opens the detail screen instead
            // of adding again.
            btn.setLayoutParams(Singleton.getLayoutParams(50, 50, 10, 20, 0, 0));
            btn.setPadding(5, 5, 5, 5);
            btn.setBackground(getResources().getDrawable(R.drawable.bg_button_round_corner_5_4));
            btn.setOnClickListener(new btnClothesDetail_Click());

            btn.clothesID = btnClicked.clothesID;
            btn.fitLevel = btnClicked.fitLevel;
            btn.clothesSortBigLevelID = btnClicked.clothesSortBigLevelID;
            btn.smallPath = btnClicked.smallPath;
            btn.buyUrl = btnClicked.buyUrl;
            btn.rejectLevels = btnClicked.rejectLevels;

            Singleton.ShowClothesImageThread(btn, btn.smallPath);
            // Sorted into the button type's natural order before redrawing; btnChecked_Refresh
            // sorts again and applies any swap.
            btnsCheckedClothes.add(btn);

            Collections.sort(btnsCheckedClothes);
            btnChecked_Refresh();
        }
    }

    /***************************************/
    // --{试穿区-刷新--------
    /***************************************/
    void btnChecked_Refresh() {
        //先排序，再记录两类衣服的位置，换穿时交换（已交换过的列表不会再被换回）
        Collections.sort(btnsCheckedClothes);
        // Positions of the last checked garments with big-level IDs 64 and 79, or -1 when absent.
        // Example: a sorted [A(64), B, C(79)] gives positions 0 and 2, and with the flag on the
        // list becomes [C, B, A]. The swap button shows only when both positions are found.
        int[] posLevel = new int[]{-1, -1};
        for (int i = 0; i < btnsCheckedClothes.size(); i++) {
            FittingRoom_ClothesButton c = btnsCheckedClothes.get(i);
            if (c.clothesSortBigLevelID == 64) {
                posLevel[0] = i;
            }
            if (c.clothesSortBigLevelID == 79) {
                posLevel[1] = i;
            }
        }
        if (isChangeFittingLevel) {
            if (posLevel[0] >= 0 && posLevel[1] >= 0) {
                Collections.swap(btnsCheckedClothes, posLevel[0], posLevel[1]);
            }
        } else {
            Collections.sort(btnsCheckedClothes);
        }
        if (posLevel[0] >= 0 && posLevel[1] >= 0) {
            btnChangeLevel.setVisibility(View.VISIBLE);
        } else {
            btnChangeLevel.setVisibility(View.GONE);
        }

        // Each checked button is followed by a delete icon bound to that button.
        viewLeftCheckedClothes.removeAllViews();
        for (int i = 0; i < btnsCheckedClothes.size(); i++) {
            FittingRoom_ClothesButton btn = btnsCheckedClothes.get(i);
            viewLeftCheckedClothes.addView(btn);

            ImageView ivDeleteThis = new ImageView(this);
            ivDeleteThis.setLayoutParams(Singleton.getLayoutParams(20, 20, 50, -60, 0, 40));
            ivDeleteThis.setOnClickListener(new btnDeleteSelect_Click(btn));
            ivDeleteThis.setImageDrawable(getResources().getDrawable(R.drawable.click_btn_delete));
            viewLeftCheckedClothes.addView(ivDeleteThis);
        }

        if (btnsCheckedClothes.size() > 0) {
            viewLeftCheckedClothesFrame.setVisibility(View.VISIBLE);
        } else {
            viewLeftCheckedClothesFrame.setVisibility(View.GONE);
        }

        //修改试穿区的位置（放不下时放到最上面）
        int maxShowLength = Singleton.ScreenHeight - Singleton.dpTopx(310);
        int selectedLength = btnsCheckedClothes.size() * Singleton.dpTopx(70) + Singleton.dpTopx(50);
        ConstraintLayout.LayoutParams vlp = (ConstraintLayout.LayoutParams) viewLeftCheckedClothesFrame.getLayoutParams();
        vlp.setMargins(0, Singleton.dpTopx(40) + Math.max(0, maxShowLength - selectedLength), 0, Singleton.dpTopx(20));
        viewLeftCheckedClothesFrame.setLayoutParams(vlp);

        //穿衣
        ShowClothesToModel();
    }

    /***************************************/
    // --{试穿--------
    /***************************************/
    void ShowClothesToModel() {
        RefreshClothesSelectState();//刷新衣服列表选择状态（无论试穿是否成功，以防点击问题）
        RefreshShoeListSelectState();
        setButtonState();

        // Same shared spinner rule as in LoadModelInfo. The fit handlers dismiss it on their first
        // image or error message.
        if (pd == null) {
            pd = new ProgressDialog(this);
            pd.setIndeterminate(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage("正在试穿...");
            pd.setCancelable(false);
            pd.show();
        }

        //获取试穿的衣物
        String CIDs = "";
        // The checked IDs are joined with commas in list order, so 12 and 7 give "12,7". An empty
        // list gives an empty string, and the fit is still requested with it.
        for (int i = 0; i < btnsCheckedClothes.size(); i++) {
            CIDs += btnsCheckedClothes.get(i).clothesID + ",";
        }
        if (CIDs.length() > 1) {
            CIDs = CIDs.substring(0, CIDs.length() - 1);
        }
        Singleton.AddUserLog("试衣间，试穿，ModelID=" + modelID + "，ClothesIDs=" + CIDs);

        // Replacing latestFit makes every handler of an older, still running fit ignore its
        // messages, so a slow reply cannot overwrite a newer render.
        latestFit = new FittingThread(CIDs);
        latestFit.start();

    }

    void ShowClothesToModel_old() {
        RefreshClothesSelectState();//刷新衣服列表选择状态（无论试穿是否成功，以防点击问题）
        RefreshShoeListSelectState();
        setButtonState();

        if (pd == null) {
            pd = new ProgressDialog(this);
            pd.setIndeterminate(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage("正在试穿...");
            pd.setCancelable(false);
            pd.show();
        }

        //获取试穿的衣物
        String CIDs = "";
        for (int i = 0; i < btnsCheckedClothes.size(); i++) {
            CIDs += btnsCheckedClothes.get(i).clothesID + ",";
        }
        if (CIDs.length() > 1) {
            CIDs = CIDs.substring(0, CIDs.length() - 1);
        }
        Singleton.AddUserLog("试衣间，试穿，ModelID=" + modelID + "，ClothesIDs=" + CIDs);

        final String finalIds = CIDs;
        Singleton.downloadStringByApi("API_Clothes.ashx", "fit=yes&ModelID=" + modelID + "&ClothesIDs=" + CIDs, 0, 20000, new CallBackString() {
            @Override
            public void getString(String result) {
                if (result == null || result.length() < 2 || result.startsWith("F")) {
                    if (pd != null) {
                        pd.dismiss();
                        pd = null;
                    }
                    Toast.makeText(PgFittingRoom.this, "试穿出错，请重试！", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    final JSONObject json = new JSONObject(result);
                    //返回数据
                    int returnCode = json.getInt("return");
                    if (returnCode < 0) {
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }
                        Toast.makeText(PgFittingRoom.this, "试穿出错，代号：" + returnCode + "，请重试！", Toast.LENGTH_LONG).show();
                        Singleton.AddUserLog("试衣间，试穿出错，代号：" + returnCode + "，ModelID=" + modelID + "，ClothesIDs=" + finalIds);
                        return;
                    }
                    String url = json.getString("Main");
                    if (url.length() == 0) {
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }
                        ivClothesBack.setImageBitmap(null);
                        ivClothesFront.setImageBitmap(null);
                        ivClothesMain.setImageBitmap(null);
                        return;
                    }

                    Singleton.downloadImageWithNoCache(url, "Clothes", new CallBackImage() {
                        @Override
                        public void getImage(Bitmap bitmap) {
                            if (pd != null) {
                                pd.dismiss();
                                pd = null;
                            }
                            if (bitmap == null) {
                                return;
                            }
                            try {
                                RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) ivModelBody.getLayoutParams();
                                float scale = mlp.height / 1500f;//缩放比例

                                RelativeLayout.LayoutParams iv = (RelativeLayout.LayoutParams) ivClothesMain.getLayoutParams();
                                int x = json.getInt("x");
                                int y = json.getInt("y");
                                iv.width = (int) (bitmap.getWidth() * scale);
                                iv.height = (int) (bitmap.getHeight() * scale);
                                iv.setMargins((int) (x * scale) + mlp.leftMargin, (int) (y * scale) + mlp.topMargin, -200, -200);
                                ivClothesMain.setLayoutParams(iv);
                                ivClothesMain.setImageBitmap(bitmap);

                                String front = json.getString("Front");
                                if (front.length() > 0) {
                                    ivClothesFront.setLayoutParams(iv);
                                    Singleton.downloadImageWithNoCache(front, "Clothes", new CallBackImage() {
                                        @Override
                                        public void getImage(Bitmap bitmap) {
                                            ivClothesFront.setImageBitmap(bitmap);
                                        }
                                    });
                                } else {
                                    ivClothesFront.setImageBitmap(null);
                                }

                                String back = json.getString("Back");
                                if (back.length() > 0) {
                                    ivClothesBack.setLayoutParams(iv);
                                    Singleton.downloadImageWithNoCache(back, "Clothes", new CallBackImage() {
                                        @Override
                                        public void getImage(Bitmap bitmap) {
                                            ivClothesBack.setImageBitmap(bitmap);
                                        }
                                    });
                                } else {
                                    ivClothesBack.setImageBitmap(null);
                                }
                            } catch (Exception e) {
                                Toast.makeText(PgFittingRoom.this, "下载图片时出错，请重试！", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    Toast.makeText(PgFittingRoom.this, "试穿出错，请重试！", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    //加载从试穿记录中跳转的衣服
    void LoadClothesSingle(final String data) {
        // Adds one garment described by the Data JSON, and needs a loaded model to compare
        // against.
        if (jsonModelData == null) {
            Toast.makeText(this, "未加载模特，请选择一个模特！", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject jo = new JSONObject(data);
            int sex = jo.getInt("Sex");
            int ageBegin = jo.getInt("AgeBegin");
            int ageEnd = jo.getInt("AgeEnd");

            int sex2 = jsonModelData.getInt("Sex");
            int ageBegin2 = jsonModelData.getInt("AgeBegin");
            int ageEnd2 = jsonModelData.getInt("AgeEnd");

            // When the garment's sex and age range fit the current model, it goes through the same
            // path as a list tap, including clash removal, sorting and re-fitting.
            if (sex == sex2 && ageEnd2 >= ageBegin && ageBegin2 <= ageEnd) {
                FittingRoom_ClothesButton btnClothes = new FittingRoom_ClothesButton(this);

                btnClothes.clothesID = jo.getInt("ClothesID");
                btnClothes.fitLevel = jo.getInt("FitLevel");
                btnClothes.smallPath = jo.getString("SmallPath_Main");
                btnClothes.buyUrl = jo.getString("BuyUrl");
                btnClothes.rejectLevels = jo.getString("RejectLevels");
                btnClothes.clothesSortBigLevelID = jo.getInt("ClothesSortBigLevelID");

                new btnClothesList_Click().onClick(btnClothes);
            } else {
                // Otherwise, if the garment's model is already the current one, the garment is
                // dropped without a message. This also ends the retry below after one pass.
                if (modelID == jo.getInt("ModelID")) {
                    return;
                } else {
                    // Clears the checked list, switches to the garment's model, resets the paging
                    // of both lists, reloads the first category, and then calls itself again with
                    // the same data.
                    ClearCheckedClothes();
                    modelID = jo.getInt("ModelID");
                    LoadModelInfo(new CallBackBoolean() {
                        @Override
                        public void getBoolean(boolean b) {
                            if (b) {
                                RefreshModelListSelectState();
                                pageIndexShoe = 1;
                                pageCountShoe = 0;
                                pageIndex = 1;
                                pageCount = 0;
                                if (svFirstLevelLinear.getChildCount() > 0) {//默认点击第一个一级分类
                                    View v = svFirstLevelLinear.getChildAt(0);
                                    if (v.getClass() == Button.class) {
                                        v.performClick();
                                    }
                                }

                                LoadClothesSingle(data);
                            } else {
                                Toast.makeText(PgFittingRoom.this, "加载模特失败，请重试！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "衣服参数错误！", Toast.LENGTH_SHORT).show();
        }
    }

    void LoadClothesMuti(final String data) {
        // Loads a saved outfit. Its garment list replaces the checked list either at once, when
        // its sex and age range fit the current model, or after switching to the outfit's model.
        if (jsonModelData == null) {
            Toast.makeText(this, "未加载模特，请选择一个模特！", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject jo = new JSONObject(data);

            int sex = jo.getInt("Sex");
            int ageBegin = jo.getInt("AgeBegin");
            int ageEnd = jo.getInt("AgeEnd");

            int sex2 = jsonModelData.getInt("Sex");
            int ageBegin2 = jsonModelData.getInt("AgeBegin");
            int ageEnd2 = jsonModelData.getInt("AgeEnd");

            if (sex == sex2 && ageEnd2 >= ageBegin && ageBegin2 <= ageEnd) {
                LoadClothesMuti2(data);
            } else {
                if (modelID == jo.getInt("ModelID")) {
                    return;
                } else {
                    // Unlike LoadClothesSingle, the checked list is not cleared here;
                    // LoadClothesMuti2 clears and rebuilds it when its reply arrives.
                    modelID = jo.getInt("ModelID");
                    LoadModelInfo(new CallBackBoolean() {
                        @Override
                        public void getBoolean(boolean b) {
                            if (b) {
                                LoadClothesMuti2(data);
                                RefreshModelListSelectState();
                                pageIndexShoe = 1;
                                pageCountShoe = 0;
                                pageIndex = 1;
                                pageCount = 0;
                                if (svFirstLevelLinear.getChildCount() > 0) {//默认点击第一个一级分类
                                    View v = svFirstLevelLinear.getChildAt(0);
                                    if (v.getClass() == Button.class) {
                                        v.performClick();
                                    }
                                }
                            } else {
                                Toast.makeText(PgFittingRoom.this, "加载模特失败，请重试！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }

            // The outfit's scene is loaded when none is shown or when it differs from the current
            // one. This runs at once, without waiting for any model switch.
            int newSceneID = jo.getInt("ClothesSceneID");
            if (jsonSceneObject == null) {
                LoadScene(newSceneID);
            } else if (newSceneID != jsonSceneObject.getInt("ClothesSceneID")) {
                LoadScene(newSceneID);
            }
        } catch (Exception e) {
            Toast.makeText(this, "衣服参数错误（m101）！", Toast.LENGTH_SHORT).show();
        }
    }

    void LoadClothesMuti2(String data) {
        // Fetches the outfit's garments by their ID list, rebuilds btnsCheckedClothes in reply
        // order, and then redraws the column and re-fits.
        try {
            JSONObject jo = new JSONObject(data);
            String ClothesIDs = jo.getString("ClothesIDs");

            Singleton.downloadStringByApi("API_Clothes.ashx", "ShowClothesIDs=yes&ClothesIDs=" + ClothesIDs, new CallBackString() {
                @Override
                public void getString(String result) {
                    // A reply longer than 10 characters counts as data. A shorter one keeps the
                    // current list and only shows a warning.
                    if (result != null && result.length() > 10) {
                        viewLeftCheckedClothes.removeAllViews();
                        btnsCheckedClothes.clear();
                        try {
                            JSONArray jsa = new JSONArray(result);
                            for (int i = 0; i < jsa.length(); i++) {
                                FittingRoom_ClothesButton btn = new FittingRoom_ClothesButton(PgFittingRoom.this);
                                btn.setLayoutParams(Singleton.getLayoutParams(50, 50, 10, 20, 0, 0));
                                btn.setPadding(5, 5, 5, 5);
                                btn.setBackground(getResources().getDrawable(R.drawable.bg_button_round_corner_5_4));
                                btn.setOnClickListener(new btnClothesDetail_Click());

                                btn.clothesID = jsa.getJSONObject(i).getInt("ClothesID");
                                btn.fitLevel = jsa.getJSONObject(i).getInt("FitLevel");
                                btn.smallPath = jsa.getJSONObject(i).getString("SmallPath_Main");
                                btn.buyUrl = jsa.getJSONObject(i).getString("BuyUrl");
                                btn.rejectLevels = jsa.getJSONObject(i).getString("RejectLevels");
                                btn.clothesSortBigLevelID = jsa.getJSONObject(i).getInt("ClothesSortBigLevelID");

                                Singleton.ShowClothesImageThread(btn, btn.smallPath);
                                btnsCheckedClothes.add(btn);
                            }

                            btnChecked_Refresh();
                        } catch (Exception e) {
                            //the list is already cleared: the model shows what it lists, and the error is told
                            btnChecked_Refresh();
                            Toast.makeText(PgFittingRoom.this, "衣服参数错误（m102）！", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(PgFittingRoom.this, "衣服参数错误（m102）！", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {
            Toast.makeText(PgFittingRoom.this, "衣服参数错误（m103）！", Toast.LENGTH_SHORT).show();
        }
    }

    // --[加载鞋子--------

    void LoadShoeSort() {
        viewShoeSortLinear.removeAllViews();
        TextView txt = new TextView(this);
        txt.setText("加载中");
        txt.setTextSize(11);
        txt.setLayoutParams(Singleton.getLayoutParams(0, 0, 1, 20, 1, 20));
        txt.setTextColor(Color.GRAY);
        txt.setGravity(Gravity.CENTER);
        viewShoeSortLinear.addView(txt);
        new LoadShoeSort_Thread().start();
    }

    class LoadShoeSort_Thread extends Thread {
        @Override
        public void run() {
            try {
                // Waits one second before asking for the shoe categories.
                sleep(1000);
            } catch (Exception e) {
            }

            String result = Singleton.getApiResult("API_Clothes.ashx", "ClothesSortShoeFittingRoom=yes");//鞋子
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putString("result", result);
            msg.setData(b);
            LoadShoeSort_Handler.sendMessage(msg);
        }

        private Handler LoadShoeSort_Handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                viewShoeSortLinear.removeAllViews();
                String result = msg.getData().getString("result");
                if (result == null || result.length() < 20) {
                    TextView txt = new TextView(PgFittingRoom.this);
                    txt.setText("加载失败");
                    txt.setTextSize(11);
                    txt.setLayoutParams(Singleton.getLayoutParams(0, 0, 1, 20, 1, 20));
                    txt.setTextColor(Color.GRAY);
                    txt.setGravity(Gravity.CENTER);
                    viewShoeSortLinear.addView(txt);
                    txt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            LoadShoeSort();
                        }
                    });
                } else {
                    try {
                        // Each shoe category button carries its ClothesSortID as its tag, and the
                        // first one is clicked at once.
                        JSONArray jsa = new JSONArray(result);
                        for (int i = 0; i < jsa.length(); i++) {
                            Button btn = new Button(PgFittingRoom.this);
                            btn.setTag(jsa.getJSONObject(i).getInt("ClothesSortID"));
                            btn.setText(jsa.getJSONObject(i).getString("Name"));
                            btn.setTextSize(11);
                            btn.setLayoutParams(Singleton.getLayoutParams(43, 20, 4, 20, 0, 0));
                            btn.setPadding(0, 0, 0, 0);
                            btn.setBackground(getResources().getDrawable(R.drawable.bg_button_round_corner_5));
                            btn.setTextColor(getResources().getColorStateList(R.color.click_highlight_to_white));
                            viewShoeSortLinear.addView(btn);
                            btn.setOnClickListener(new btnShoeSort_Click());
                            if (i == 0) {//默认加载第一个
                                btn.performClick();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };
    }

    class btnShoeSort_Click implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Selects the button whose tag matches the clicked one, stores that ID as
            // selectedShoeSortID, and restarts the shoe list at page 1.
            int clickClothesSortID = (int) view.getTag();
            for (int i = 0; i < viewShoeSortLinear.getChildCount(); i++) {
                Button thisBtn = (Button) viewShoeSortLinear.getChildAt(i);
                int sortID = (int) thisBtn.getTag();
                if (sortID == clickClothesSortID) {
                    thisBtn.setSelected(true);
                    selectedShoeSortID = sortID;
                } else {
                    thisBtn.setSelected(false);
                }
            }
            pageCountShoe = 0;
            pageIndexShoe = 1;
            LoadShoeList();
        }
    }

    void LoadShoeList() {
        // Same guards as LoadClothesList: it needs the model, and it stops once the last shoe page
        // is known.
        if (jsonModelData == null) {
            return;
        }
        if (pageCountShoe > 0 && pageIndexShoe >= pageCountShoe) {
            return;
        }

        if (pageIndexShoe == 1) {
            viewShoeListLinear.removeAllViews();
            TextView txt = new TextView(this);
            txt.setText("正在加载");
            txt.setTextSize(11);
            txt.setLayoutParams(Singleton.getLayoutParams(0, 0, 1, 20, 1, 20));
            txt.setTextColor(Color.GRAY);
            txt.setGravity(Gravity.CENTER);
            viewShoeListLinear.addView(txt);
            pageCountShoe = 0;
        }
        new LoadShoeList_Thread().start();
    }

    class LoadShoeList_Thread extends Thread {
        int page = pageIndexShoe;//the page asked, taken on the UI thread

        @Override
        public void run() {
            try {
                // Shoes are searched under big sort 121, the same big-level ID for which
                // btnClothesDetail_Click opens no detail screen, with the selected shoe category
                // as the small sort. The page size is the shared pageSize.
                String p = "ClothesFittingRoomSearch=yes" + "&Sex=" + jsonModelData.getInt("Sex") + "&AgeBegin=" + jsonModelData.getInt("AgeBegin") + "&AgeEnd=" + jsonModelData.getInt("AgeEnd") + "&PageSize=" + pageSize + "&PageIndex=" + page + "&BigSortID=121&SmallSortID=" + selectedShoeSortID;
                String result = Singleton.getApiResult("API_Clothes.ashx", p);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("result", result);
                msg.setData(b);
                LoadShoeList_Handler.sendMessage(msg);
            } catch (Exception e) {
            }
        }

        private Handler LoadShoeList_Handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A reply for a shoe page no longer wanted (asked twice, or reset meanwhile) is dropped.
                if (page != pageIndexShoe || pageCountShoe > 0) return;
                String result = msg.getData().getString("result");
                // Only page 1 clears the panel and shows a retry text for a missing or short
                // reply. For later pages, a reply that is not a JSON array is caught below and
                // ignored, and the paging stays as it was.
                if (pageIndexShoe == 1) {
                    viewShoeListLinear.removeAllViews();
                    if (result == null || result.length() < 20) {
                        TextView txt = new TextView(PgFittingRoom.this);
                        txt.setText("加载失败");
                        txt.setTextSize(11);
                        txt.setLayoutParams(Singleton.getLayoutParams(0, 0, 1, 20, 1, 20));
                        txt.setTextColor(Color.GRAY);
                        txt.setGravity(Gravity.CENTER);
                        viewShoeListLinear.addView(txt);
                        txt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                LoadShoeList();
                            }
                        });
                        return;
                    }
                }
                try {
                    JSONArray jsa = new JSONArray(result);

                    for (int i = 0; i < jsa.length(); i++) {
                        FittingRoom_ClothesButton btn = new FittingRoom_ClothesButton(PgFittingRoom.this);
                        btn.setLayoutParams(Singleton.getLayoutParams(60, 60, 15, 5, 3, 0));
                        btn.setPadding(5, 5, 5, 5);
                        btn.setBackground(getResources().getDrawable(R.drawable.bg_button_round_corner_5_3));
                        viewShoeListLinear.addView(btn);

                        btn.setOnClickListener(new btnClothesList_Click());

                        btn.clothesID = jsa.getJSONObject(i).getInt("ClothesID");
                        btn.fitLevel = jsa.getJSONObject(i).getInt("FitLevel");
                        btn.clothesSortBigLevelID = jsa.getJSONObject(i).getInt("ClothesSortBigLevelID");
                        btn.smallPath = jsa.getJSONObject(i).getString("SmallPath_Main");
                        btn.buyUrl = jsa.getJSONObject(i).getString("BuyUrl");
                        btn.rejectLevels = jsa.getJSONObject(i).getString("RejectLevels");
                        Singleton.ShowClothesImageThread(btn, btn.smallPath);
                    }
                    // After a later page is appended, the list is nudged 60 px down.
                    if (pageIndexShoe > 1) {
                        final ScrollView svShoeList = findViewById(R.id.svShoeList);
                        svShoeList.post(new Runnable() {
                            public void run() {
                                svShoeList.scrollBy(0, 60);
                            }
                        });
                    }

                    // Same paging rules as the category list: step back on an empty later page,
                    // advance on a full page, stop on a short one.
                    if (pageIndexShoe > 1 && jsa.length() == 0) {
                        pageIndexShoe--;
                        pageCountShoe = pageIndexShoe;
                    } else if (jsa.length() == pageSize) {
                        pageIndexShoe++;
                        pageCountShoe = 0;
                    } else {
                        pageCountShoe = pageIndexShoe;
                    }

                    RefreshShoeListSelectState();
                } catch (Exception e) {
                }
            }
        };
    }

    /***************************************/
    // --{刷新鞋子的试穿状态--------
    /***************************************/
    void RefreshShoeListSelectState() {
        // Marks each shoe selected exactly when its clothesID is checked, skipping the text views.
        for (int i = 0; i < viewShoeListLinear.getChildCount(); i++) {
            if (viewShoeListLinear.getChildAt(i).getClass() == FittingRoom_ClothesButton.class) {
                FittingRoom_ClothesButton btn = (FittingRoom_ClothesButton) viewShoeListLinear.getChildAt(i);
                btn.setSelected(false);

                for (int j = 0; j < btnsCheckedClothes.size(); j++) {
                    FittingRoom_ClothesButton btnChecked = btnsCheckedClothes.get(j);
                    if (btn.clothesID == btnChecked.clothesID) {
                        btn.setSelected(true);
                        break;
                    }
                }
            }
        }
    }

    // --[预览--------
    /***************************************/
    // --{加载场景事件____--------
    /***************************************/
    void LoadScene(int SceneID) {
        // Fetches the scene data. A reply of at least 10 characters is parsed and stored as
        // jsonSceneObject, which can enable save, share and preview, and its image is downloaded
        // for cropping. A shorter reply leaves the old scene in place.
        String p = "GetClothesScene=yes&ClothesSceneID=" + SceneID;
        Singleton.downloadStringByApi("API_Clothes.ashx", p, new CallBackString() {
            @Override
            public void getString(String result) {
                if (result != null && result.length() >= 10) {
                    try {
                        jsonSceneObject = new JSONObject(result);
                        setButtonState();
                        Singleton.downloadImage(jsonSceneObject.getString("BigPath"), "ClothesScene", new CallBackImage() {
                            @Override
                            public void getImage(Bitmap bitmap) {
                                LoadScene_ShowImage(bitmap);
                            }
                        });
                    } catch (Exception e) {
                        Toast.makeText(PgFittingRoom.this, "加载场景时出错！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /***************************************/
    // --{显示场景事件____--------
    /***************************************/
    void LoadScene_ShowImage(Bitmap oldBitmap) {
        try {
            // Crops from the scene image the window that the screen would cover if the model body
            // sat on the scene's person rectangle, so the background lines up with the figure.
            int imageWidth = jsonSceneObject.getInt("ImageWidth");
            int imageHeight = jsonSceneObject.getInt("ImageHeight");
            int personX_Dp = jsonSceneObject.getInt("PersonX");
            int personY_Dp = jsonSceneObject.getInt("PersonY");
            int personHeight_Dp = jsonSceneObject.getInt("PersonHeight");

            // scale is scene pixels per screen pixel: the person height in the scene over the body
            // view's current height. Example: PersonHeight 2700 over a 1350 px body gives 2. With
            // PersonX 1000 and a body left margin of 270, the crop starts at 1000−540=460, and a
            // 1080 px wide screen needs 2160 scene pixels.
            float scale = personHeight_Dp * 1.0f / ivModelBody.getHeight();
            RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) ivModelBody.getLayoutParams();
            int left = (int) (personX_Dp - mlp.leftMargin * scale);
            int top = (int) (personY_Dp - mlp.topMargin * scale);//切图的起始位置
            int width = (int) (Singleton.ScreenWidth * scale);
            int height = (int) ((Singleton.ScreenHeight - Singleton.dpTopx(70)) * scale);

            // The crop must lie wholly inside the scene image. Otherwise nothing changes on screen
            // and a toast reports bad scene data.
            if (left >= 0 && left + width <= imageWidth && top >= 0 && top + height <= imageHeight) {
                Bitmap cutBitmap = Bitmap.createBitmap(oldBitmap, left, top, width, height, null, false);
                oldBitmap.recycle();

                //缩小一半后再模糊
                Bitmap newBitmap = Bitmap.createScaledBitmap(cutBitmap, cutBitmap.getWidth() / 2, cutBitmap.getHeight() / 2, false);
                newBitmap = FastBlurUtil.doBlur(newBitmap, 3, true);
                cutBitmap.recycle();

                ivScene.setImageBitmap(newBitmap);

                // The new background fades in from 20% to full opacity over 700 ms.
                AlphaAnimation imageAnimation = new AlphaAnimation(0.2f, 1.0f);
                imageAnimation.setDuration(700);
                ivScene.startAnimation(imageAnimation);
            } else {
                Toast.makeText(this, "场景图的参数错误！", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "场景图的参数错误！", Toast.LENGTH_SHORT).show();
        }
    }

    private void setButtonState() {
        //无数据或未加载模特时禁用按钮
        int clothesCount = btnsCheckedClothes.size();

        // Save and share are enabled, and the preview icon shown as active, only when there is at
        // least one checked garment, a loaded model and a loaded scene. Otherwise all three appear
        // disabled.
        ImageView ivPreview = findViewById(R.id.ivPreview);
        TextView txtPreview = findViewById(R.id.txtPreview);

        if (clothesCount > 0 && jsonModelData != null && jsonSceneObject != null) {
            btnSave.setEnabled(true);
            btnShare.setEnabled(true);

            ivPreview.setImageDrawable(getResources().getDrawable(R.drawable.btn_preview_2));
            txtPreview.setTextColor(getResources().getColor(R.color.FontHighlightColor));
        } else {
            btnSave.setEnabled(false);
            btnShare.setEnabled(false);

            ivPreview.setImageDrawable(getResources().getDrawable(R.drawable.btn_preview_1));
            txtPreview.setTextColor(getResources().getColor(R.color.FontGrayColor));
        }
    }

    void PreviewFitting() {
        // Draws the current figure at full scene resolution onto the cached scene image, writes it
        // as a JPEG and opens the preview with the person rectangle.
        if (btnsCheckedClothes.size() == 0) {
            Toast.makeText(this, "请先试穿！", Toast.LENGTH_LONG).show();
            return;
        }

        if (jsonSceneObject == null) {
            Toast.makeText(this, "请使用一个场景！", Toast.LENGTH_LONG).show();
            return;
        }

        //获取场景图缓存
        byte[] SceneBytes = null;
        // Reads the scene image from the cache file named after its URL, with slashes replaced by
        // underscores. If that file is missing or unreadable, the user is asked to pick another
        // scene.
        try {
            String imageUrl = jsonSceneObject.getString("BigPath");
            String imageFileName = Singleton.CachePath + "clothesscene_" + imageUrl.replace("/", "_");
            File f = new File(imageFileName);
            if (f.exists()) {
                FileInputStream fs = new FileInputStream(f);
                SceneBytes = new byte[fs.available()];
                fs.read(SceneBytes);
                fs.close();
            }
        } catch (Exception e) {
        }

        if (SceneBytes == null) {
            Toast.makeText(this, "无法获取场景信息，请更换场景后再试！", Toast.LENGTH_LONG).show();
            return;
        }

        // The decoded bitmap is copied into a mutable ARGB_8888 one, because a Canvas can draw
        // only into a mutable bitmap.
        Bitmap SceneBitmap = BitmapFactory.decodeByteArray(SceneBytes, 0, SceneBytes.length, Singleton.getBitmapOptions());
        Bitmap myBitmap = SceneBitmap.copy(Bitmap.Config.ARGB_8888, true);
        SceneBitmap.recycle();

        Canvas canvas = new Canvas(myBitmap);

        RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) ivModelBody.getLayoutParams();
        RelativeLayout.LayoutParams clp = (RelativeLayout.LayoutParams) ivClothesMain.getLayoutParams();
        int SceneBitmapWidth = myBitmap.getWidth();
        int SceneBitmapHeight = myBitmap.getHeight();

        //获取场景与模特的剪辑信息
        int personX_Dp, personY_Dp, personHeight_Dp, personWidth_Dp;
        try {
            personX_Dp = jsonSceneObject.getInt("PersonX");
            personY_Dp = jsonSceneObject.getInt("PersonY");
            personHeight_Dp = jsonSceneObject.getInt("PersonHeight");
            personWidth_Dp = jsonSceneObject.getInt("PersonWidth");
        } catch (Exception e) {
            Toast.makeText(this, "无法获取场景信息，请更换场景后再试！", Toast.LENGTH_LONG).show();
            return;
        }
        // Same scene-per-screen scale as the background crop. A layer at screen margins (L, T)
        // maps to ((L − body left) × scale + PersonX, (T − body top) × scale + PersonY). With
        // scale 2, PersonX 1000 and a body left of 270, a layer at left 360 lands at
        // 180+1000=1180.
        float scale = personHeight_Dp * 1.0f / ivModelBody.getHeight();

        int ivLeft = (int) ((clp.leftMargin - mlp.leftMargin) * scale) + personX_Dp;
        int ivTop = (int) ((clp.topMargin - mlp.topMargin) * scale) + personY_Dp;
        int ivWidth = (int) (clp.width * scale);
        int ivHeight = (int) (clp.height * scale);
        Rect ivRect = new Rect(ivLeft, ivTop, ivLeft + ivWidth, ivTop + ivHeight);

        //开始绘制-后面头发
        Bitmap abh = ((BitmapDrawable) ivModelHeadHairBack.getDrawable()).getBitmap();
        if (abh != null) {
            RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) ivModelHeadHairBack.getLayoutParams();
            int bhLeft = (int) ((tlp.leftMargin - mlp.leftMargin) * scale) + personX_Dp;
            int bhTop = (int) ((tlp.topMargin - mlp.topMargin) * scale) + personY_Dp;
            canvas.drawBitmap(abh, null, new Rect(bhLeft, bhTop, bhLeft + (int) (tlp.width * scale), bhTop + (int) (tlp.height * scale)), null);
        }

        //开始绘制-衣服背面
        Bitmap cb = ((BitmapDrawable) ivClothesBack.getDrawable()).getBitmap();
        if (cb != null) {
            canvas.drawBitmap(cb, null, ivRect, null);
        }

        //开始绘制-模特身体
        Bitmap mb = ((BitmapDrawable) ivModelBody.getDrawable()).getBitmap();
        if (mb != null) {
            // The body fills the scene's person rectangle directly, PersonWidth by PersonHeight,
            // instead of scaling the view's size.
            canvas.drawBitmap(mb, null, new Rect(personX_Dp, personY_Dp, personX_Dp + personWidth_Dp, personY_Dp + personHeight_Dp), null);
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("操作失败，内存不足，请重试！");
            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            }).create().show();
            return;
        }

        //开始绘制-衣服正面
        Bitmap cp = ((BitmapDrawable) ivClothesMain.getDrawable()).getBitmap();
        if (cp != null) {
            canvas.drawBitmap(cp, null, ivRect, null);
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("操作失败，内存不足，请重试！");
            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            }).create().show();
            return;
        }

        //开始绘制-模特头
        Bitmap mh = ((BitmapDrawable) ivModelHead.getDrawable()).getBitmap();
        if (mh != null) {
            RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) ivModelHead.getLayoutParams();
            int hLeft = (int) ((tlp.leftMargin - mlp.leftMargin) * scale) + personX_Dp;
            int hTop = (int) ((tlp.topMargin - mlp.topMargin) * scale) + personY_Dp;
            canvas.drawBitmap(mh, null, new Rect(hLeft, hTop, hLeft + (int) (tlp.width * scale), hTop + (int) (tlp.height * scale)), null);
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("操作失败，内存不足，请重试！");
            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            }).create().show();
            return;
        }

        //开始绘制-衣服前景
        Bitmap cf = ((BitmapDrawable) ivClothesFront.getDrawable()).getBitmap();
        if (cf != null) {
            canvas.drawBitmap(cf, null, ivRect, null);
        }

        //开始绘制-前景头发
        Bitmap hhf = ((BitmapDrawable) ivModelHeadHairFront.getDrawable()).getBitmap();
        if (hhf != null) {
            RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) ivModelHeadHairFront.getLayoutParams();
            int hLeft = (int) ((tlp.leftMargin - mlp.leftMargin) * scale) + personX_Dp;
            int hTop = (int) ((tlp.topMargin - mlp.topMargin) * scale) + personY_Dp;
            canvas.drawBitmap(hhf, null, new Rect(hLeft, hTop, hLeft + (int) (tlp.width * scale), hTop + (int) (tlp.height * scale)), null);
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("操作失败，内存不足，请重试！");
            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            }).create().show();
            return;
        }

        //保存预览图
        String fileName = Singleton.CachePath + "fitting_preview.jpg";
        // The preview goes to a fixed cache file that replaces the previous one, and the preview
        // screen gets only the person rectangle as extras.
        File myFile = new File(fileName);
        if (myFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            myFile.delete();
        }

        byte[] bs;
        try {
            //生成jPEG,存入内存
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Encoded at JPEG quality 100 into memory first, and the bitmap is recycled before the
            // file is written.
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            bs = baos.toByteArray();
            myBitmap.recycle();

            //保存至文件
            //noinspection ResultOfMethodCallIgnored
            myFile.createNewFile();
            FileOutputStream fs = new FileOutputStream(myFile);
            fs.write(bs);
            fs.close();
        } catch (Exception e) {
            Toast.makeText(this, "出错，请重试！", Toast.LENGTH_LONG).show();
            return;
        }

        Intent i = new Intent(this, PgFittingPreview.class);
        i.putExtra("PersonX", personX_Dp);
        i.putExtra("PersonY", personY_Dp);
        i.putExtra("PersonWidth", personWidth_Dp);
        i.putExtra("PersonHeight", personHeight_Dp);
        startActivity(i);
    }

    void ClickScreen() {
        // Closes the side panels. Each of the base view, the model panel and the shoe panel whose
        // right margin is not zero is animated back to zero, undoing the offsets the panel buttons
        // set when opening.
        ConstraintLayout.LayoutParams vlp = (ConstraintLayout.LayoutParams) viewBase.getLayoutParams();
        if (vlp.rightMargin != 0) {
            Singleton.startTranslateAnimation(viewBase, 3, 0, 200);
        }
        vlp = (ConstraintLayout.LayoutParams) rightModelSpace.getLayoutParams();
        if (vlp.rightMargin != 0) {
            Singleton.startTranslateAnimation(rightModelSpace, 3, 0, 200);
        }
        vlp = (ConstraintLayout.LayoutParams) rightShoeSpace.getLayoutParams();
        if (vlp.rightMargin != 0) {
            Singleton.startTranslateAnimation(rightShoeSpace, 3, 0, 200);
        }
    }

    void SaveFitting() {
        // Saving needs a login and at least one checked garment.
        if (UserInfo.UserID <= 0) {
            Toast.makeText(this, "请先登录！", Toast.LENGTH_LONG).show();
            return;
        }
        if (btnsCheckedClothes.size() == 0) {
            Toast.makeText(this, "请先试穿！", Toast.LENGTH_LONG).show();
            return;
        }

        // The shown, already blurred background is taken from the scene view's drawing cache, so
        // the saved picture works in screen coordinates, not scene ones.
        ivScene.setDrawingCacheEnabled(true);
        Bitmap SceneBitmap = Bitmap.createBitmap(ivScene.getDrawingCache());
        ivScene.setDrawingCacheEnabled(false);

        // The output height is fixed at 1500 px, the width keeps the background's ratio, and
        // scaleX maps screen pixels to output pixels on both axes. Example: a 1080×1710 background
        // gives a width of 1080×1500/1710 = 947 and a scaleX of about 0.877, so a layer at left
        // margin 270 starts at 236.
        int height = 1500;
        int width = SceneBitmap.getWidth() * height / SceneBitmap.getHeight();
        float scaleX = (height * 1.0f) / SceneBitmap.getHeight();
        Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);//生成透明画布

        Canvas canvas = new Canvas(myBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));//抗锯齿/滤波器 不然会有锯齿感

        Paint myPaint = new Paint();
        myPaint.setFilterBitmap(true);//位图滤波
        myPaint.setAntiAlias(true);

        canvas.drawBitmap(SceneBitmap, null, new Rect(0, 0, width, height), myPaint);

        RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) ivModelBody.getLayoutParams();
        RelativeLayout.LayoutParams clp = (RelativeLayout.LayoutParams) ivClothesMain.getLayoutParams();

        //开始绘制-后面头发
        Bitmap abh = ((BitmapDrawable) ivModelHeadHairBack.getDrawable()).getBitmap();
        if (abh != null) {
            RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) ivModelHeadHairBack.getLayoutParams();
            canvas.drawBitmap(abh, null, new Rect((int) (tlp.leftMargin * scaleX), (int) (tlp.topMargin * scaleX), (int) ((tlp.leftMargin + tlp.width) * scaleX), (int) ((tlp.topMargin + tlp.height) * scaleX)), myPaint);
        }

        //开始绘制-衣服背面
        Bitmap cb = ((BitmapDrawable) ivClothesBack.getDrawable()).getBitmap();
        if (cb != null) {
            canvas.drawBitmap(cb, null, new Rect((int) (clp.leftMargin * scaleX), (int) (clp.topMargin * scaleX), (int) ((clp.leftMargin + clp.width) * scaleX), (int) ((clp.topMargin + clp.height) * scaleX)), null);
        }

        //开始绘制-模特身体
        Bitmap mb = ((BitmapDrawable) ivModelBody.getDrawable()).getBitmap();
        if (mb != null) {
            canvas.drawBitmap(mb, null, new Rect((int) (mlp.leftMargin * scaleX), (int) (mlp.topMargin * scaleX), (int) ((mlp.leftMargin + mlp.width) * scaleX), (int) ((mlp.topMargin + mlp.height) * scaleX)), myPaint);

            //开始绘制-衣服正面
            Bitmap cp = ((BitmapDrawable) ivClothesMain.getDrawable()).getBitmap();
            if (cp != null) {
                canvas.drawBitmap(cp, null, new Rect((int) (clp.leftMargin * scaleX), (int) (clp.topMargin * scaleX), (int) ((clp.leftMargin + clp.width) * scaleX), (int) ((clp.topMargin + clp.height) * scaleX)), myPaint);
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("保存失败，内存不足，请重试！");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).create().show();
                return;
            }

            //开始绘制-模特头
            Bitmap mh = ((BitmapDrawable) ivModelHead.getDrawable()).getBitmap();
            if (mh != null) {
                RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) ivModelHead.getLayoutParams();
                canvas.drawBitmap(mh, null, new Rect((int) (tlp.leftMargin * scaleX), (int) (tlp.topMargin * scaleX), (int) ((tlp.leftMargin + tlp.width) * scaleX), (int) ((tlp.topMargin + tlp.height) * scaleX)), myPaint);
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("保存失败，内存不足，请重试！");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).create().show();
                return;
            }

            //开始绘制-衣服前景
            Bitmap cf = ((BitmapDrawable) ivClothesFront.getDrawable()).getBitmap();
            if (cf != null) {
                canvas.drawBitmap(cf, null, new Rect((int) (clp.leftMargin * scaleX), (int) (clp.topMargin * scaleX), (int) ((clp.leftMargin + clp.width) * scaleX), (int) ((clp.topMargin + clp.height) * scaleX)), null);
            }

            //开始绘制-前景头发
            Bitmap hhf = ((BitmapDrawable) ivModelHeadHairFront.getDrawable()).getBitmap();
            if (hhf != null) {
                RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) ivModelHeadHairFront.getLayoutParams();
                canvas.drawBitmap(hhf, null, new Rect((int) (tlp.leftMargin * scaleX), (int) (tlp.topMargin * scaleX), (int) ((tlp.leftMargin + tlp.width) * scaleX), (int) ((tlp.topMargin + tlp.height) * scaleX)), myPaint);

                // Only once every required layer is drawn does the upload start, behind a spinner
                // the user can cancel.
                pd = new ProgressDialog(this);
                pd.setIndeterminate(false);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setMessage("正在保存...");
                pd.setCancelable(true);
                pd.show();
                new SaveFitting_Thread(myBitmap).start();
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("保存失败，内存不足，请重试！");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).create().show();
            }
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("保存失败，内存不足，请重试！");
            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            }).create().show();
        }
    }

    /**
     * Uploads the composed outfit picture together with the checked IDs, the model and the scene;
     * a reply of T means it was saved.
     */
    class SaveFitting_Thread extends Thread {
        Bitmap bmp;

        private SaveFitting_Thread(Bitmap b) {
            bmp = b;
        }

        @Override
        public void run() {
            // IDs are joined as in ShowClothesToModel. An empty list posts an empty result, which
            // the handler shows as a failure.
            String ClothesIDs = "";
            for (int i = 0; i < btnsCheckedClothes.size(); i++) {
                ClothesIDs += btnsCheckedClothes.get(i).clothesID + ",";
            }

            if (ClothesIDs.length() > 1) {
                ClothesIDs = ClothesIDs.substring(0, ClothesIDs.length() - 1);
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Encoded as JPEG at quality 70. The bitmap is recycled right after, so it
                    // must not be used again once the thread has started.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                    byte[] contents = baos.toByteArray();

                    bmp.recycle();

                    String p = "FitSave=yes&ClothesIDs=" + ClothesIDs + "&ModelID=" + modelID + "&ClothesSceneID=" + jsonSceneObject.getInt("ClothesSceneID");
                    String result = Singleton.postDataToNet("API_User.ashx", p, contents);
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putString("result", result);
                    msg.setData(b);
                    SaveFitting_Handler.sendMessage(msg);
                } catch (Exception e) {
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putString("result", "");
                    msg.setData(b);
                    SaveFitting_Handler.sendMessage(msg);
                }
            } else {
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("result", "");
                msg.setData(b);
                SaveFitting_Handler.sendMessage(msg);
            }
        }

        private Handler SaveFitting_Handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Clears the shared spinner and reports success only for the exact reply T.
                if (pd != null) {
                    pd.dismiss();
                    pd = null;
                }
                String result = msg.getData().getString("result");
                if (result != null && result.equals("T")) {
                    Singleton.AddUserLog("试衣间，保存搭配");
                    AlertDialog.Builder dialog = new AlertDialog.Builder(PgFittingRoom.this);
                    dialog.setTitle("保存成功，您可以在个人中心的我的搭配中查看！");
                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).create().show();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(PgFittingRoom.this);
                    dialog.setTitle("保存失败，请重试！");
                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).create().show();
                }
            }
        };
    }

    void Share() {
        // Composes the same picture as SaveFitting from the on-screen layers and opens the share
        // panel with it.
        if (btnsCheckedClothes.size() == 0) {
            Toast.makeText(this, "请先试穿！", Toast.LENGTH_LONG).show();
            return;
        }

        ivScene.setDrawingCacheEnabled(true);
        Bitmap SceneBitmap = Bitmap.createBitmap(ivScene.getDrawingCache());
        ivScene.setDrawingCacheEnabled(false);

        int height = 1500;
        int width = SceneBitmap.getWidth() * height / SceneBitmap.getHeight();
        float scaleX = (height * 1.0f) / SceneBitmap.getHeight();
        Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);//生成透明画布

        Canvas canvas = new Canvas(myBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));//抗锯齿/滤波器 不然会有锯齿感

        Paint myPaint = new Paint();
        myPaint.setFilterBitmap(true);//位图滤波
        myPaint.setAntiAlias(true);

        canvas.drawBitmap(SceneBitmap, null, new Rect(0, 0, width, height), myPaint);

        RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) ivModelBody.getLayoutParams();
        RelativeLayout.LayoutParams clp = (RelativeLayout.LayoutParams) ivClothesMain.getLayoutParams();

        //开始绘制-后面头发
        Bitmap abh = ((BitmapDrawable) ivModelHeadHairBack.getDrawable()).getBitmap();
        if (abh != null) {
            RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) ivModelHeadHairBack.getLayoutParams();
            canvas.drawBitmap(abh, null, new Rect((int) (tlp.leftMargin * scaleX), (int) (tlp.topMargin * scaleX), (int) ((tlp.leftMargin + tlp.width) * scaleX), (int) ((tlp.topMargin + tlp.height) * scaleX)), myPaint);
        }

        //开始绘制-衣服背面
        Bitmap cb = ((BitmapDrawable) ivClothesBack.getDrawable()).getBitmap();
        if (cb != null) {
            canvas.drawBitmap(cb, null, new Rect((int) (clp.leftMargin * scaleX), (int) (clp.topMargin * scaleX), (int) ((clp.leftMargin + clp.width) * scaleX), (int) ((clp.topMargin + clp.height) * scaleX)), null);
        }

        //开始绘制-模特身体
        Bitmap mb = ((BitmapDrawable) ivModelBody.getDrawable()).getBitmap();
        if (mb != null) {
            canvas.drawBitmap(mb, null, new Rect((int) (mlp.leftMargin * scaleX), (int) (mlp.topMargin * scaleX), (int) ((mlp.leftMargin + mlp.width) * scaleX), (int) ((mlp.topMargin + mlp.height) * scaleX)), myPaint);

            //开始绘制-衣服正面
            Bitmap cp = ((BitmapDrawable) ivClothesMain.getDrawable()).getBitmap();
            if (cp != null) {
                canvas.drawBitmap(cp, null, new Rect((int) (clp.leftMargin * scaleX), (int) (clp.topMargin * scaleX), (int) ((clp.leftMargin + clp.width) * scaleX), (int) ((clp.topMargin + clp.height) * scaleX)), myPaint);
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("操作失败，内存不足，请重试！");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).create().show();
                return;
            }

            //开始绘制-模特头
            Bitmap mh = ((BitmapDrawable) ivModelHead.getDrawable()).getBitmap();
            if (mh != null) {
                RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) ivModelHead.getLayoutParams();
                canvas.drawBitmap(mh, null, new Rect((int) (tlp.leftMargin * scaleX), (int) (tlp.topMargin * scaleX), (int) ((tlp.leftMargin + tlp.width) * scaleX), (int) ((tlp.topMargin + tlp.height) * scaleX)), myPaint);
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("操作失败，内存不足，请重试！");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).create().show();
                return;
            }

            //开始绘制-衣服前景
            Bitmap cf = ((BitmapDrawable) ivClothesFront.getDrawable()).getBitmap();
            if (cf != null) {
                canvas.drawBitmap(cf, null, new Rect((int) (clp.leftMargin * scaleX), (int) (clp.topMargin * scaleX), (int) ((clp.leftMargin + clp.width) * scaleX), (int) ((clp.topMargin + clp.height) * scaleX)), null);
            }

            //开始绘制-前景头发
            Bitmap hhf = ((BitmapDrawable) ivModelHeadHairFront.getDrawable()).getBitmap();
            if (hhf != null) {
                RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) ivModelHeadHairFront.getLayoutParams();
                canvas.drawBitmap(hhf, null, new Rect((int) (tlp.leftMargin * scaleX), (int) (tlp.topMargin * scaleX), (int) ((tlp.leftMargin + tlp.width) * scaleX), (int) ((tlp.topMargin + tlp.height) * scaleX)), myPaint);
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("操作失败，内存不足，请重试！");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).create().show();
                return;
            }
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("操作失败，内存不足，请重试！");
            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            }).create().show();
            return;
        }

        // The share image is compressed by scaling into a JPEG, with a thumbnail at one fifth of
        // each side: a 947×1500 picture gives a thumb of about 189×300.
        UMImage image = new UMImage(this, myBitmap);
        image.compressStyle = UMImage.CompressStyle.SCALE;//大小压缩
        image.compressFormat = Bitmap.CompressFormat.JPEG;

        Matrix matrix = new Matrix();
        matrix.postScale(0.2f, 0.2f); //长和宽放大缩小的比例
        Bitmap resizeBmp = Bitmap.createBitmap(myBitmap, 0, 0, width, height, matrix, true);
        UMImage thumb = new UMImage(this, resizeBmp);
        image.setThumb(thumb);

        // Results come back through shareListener; onActivityResult forwards activity results to
        // the share SDK.
        new ShareAction(this).withText("虚拟试衣间搭配效果图").setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_FAVORITE, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA).setCallback(shareListener).withMedia(image).open();
    }

    // --[购买--------
    /***************************************/
    // --{衣服详情____--------
    /***************************************/
    class btnClothesDetail_Click implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Opens the detail screen for a checked garment with fitting turned off there.
            // Big-level 121, the shoe search category, opens nothing.
            FittingRoom_ClothesButton btnClicked = (FittingRoom_ClothesButton) view;
            if (btnClicked.clothesSortBigLevelID == 121) {
                return;//鞋子不显示
            }

            Intent i = new Intent(PgFittingRoom.this, PgFittingClothesDetail.class);
            i.putExtra("ClothesID", btnClicked.clothesID);
            i.putExtra("IsEnabledFitting", false);
            PgFittingRoom.this.startActivity(i);
        }
    }

    // --[删除已选中的衣服--------

    class btnClearAll_Click implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ClearCheckedClothes();
        }
    }

    /***************************************/
    // --{清除所有已选衣服--------
    /***************************************/
    void ClearCheckedClothes() {
        // Empties the column and the list, hides the column, and re-fits with an empty ID list;
        // setButtonState then disables save and share.
        viewLeftCheckedClothes.removeAllViews();
        btnsCheckedClothes.clear();

        viewLeftCheckedClothesFrame.setVisibility(View.GONE);
        ShowClothesToModel();
        setButtonState();
    }

    /***************************************/
    // --{删除某件衣服--------
    /***************************************/
    class btnDeleteSelect_Click implements View.OnClickListener {
        /**
         * Bound to one checked button. On click, the column is detached for the same reason as in
         * btnClothesList_Click, that button is removed from the list, and the column is redrawn
         * and re-fitted.
         */
        FittingRoom_ClothesButton who;

        public btnDeleteSelect_Click(FittingRoom_ClothesButton w) {
            who = w;
        }

        @Override
        public void onClick(View view) {
            viewLeftCheckedClothes.removeAllViews();
            btnsCheckedClothes.remove(who);
            btnChecked_Refresh();
        }
    }

    // --[收藏&记录--------

    /***************************************/
    // --{我的收藏____--------
    /***************************************/
    class btnFavor_Click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Favorites need a login and a loaded model, because the request carries the model's
            // sex and age range.
            if (UserInfo.UserID <= 0) {
                Toast.makeText(PgFittingRoom.this, "请先登录！", Toast.LENGTH_LONG).show();
                Intent i = new Intent(PgFittingRoom.this, PgUserLogin.class);
                PgFittingRoom.this.startActivity(i);
                return;
            }
            if (jsonModelData == null) {
                Toast.makeText(PgFittingRoom.this, "未加载模特信息！", Toast.LENGTH_LONG).show();
                return;
            }
            // Leaves category mode: the category buttons are unselected, the sub-category row and
            // the list are emptied, and pageIndex and pageCount are set to 1 so LoadClothesList
            // returns at once while they hold.
            btnFavor.setSelected(true);
            btnFittingRecord.setSelected(false);
            for (int i = 0; i < svFirstLevelLinear.getChildCount(); i++) {
                if (svFirstLevelLinear.getChildAt(i).getClass() == Button.class) {
                    svFirstLevelLinear.getChildAt(i).setSelected(false);
                }
            }
            svSecondLevelLinear.removeAllViews();
            svClothesListLinear.removeAllViews();
            pageCount = 1;
            pageIndex = 1;
            TextView txt = new TextView(PgFittingRoom.this);
            txt.setText("正在加载...");
            txt.setLayoutParams(Singleton.getLayoutParams((int) (Singleton.ScreenWidth / Singleton.ScreenDpScale), 0, 0, 0, 0, 0));
            txt.setTextColor(Color.GRAY);
            txt.setGravity(Gravity.CENTER);
            svClothesListLinear.addView(txt);
            // Tapping the loading text repeats the favorites request.
            txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    new btnFavor_Click_Thread().start();

                }
            });

            new btnFavor_Click_Thread().start();
        }
    }

    /**
     * Posts to LoadClothesList_Handler without a page number, so the stale-page check lets it
     * through and the page 1 handling replaces the list.
     */
    class btnFavor_Click_Thread extends Thread {
        @Override
        public void run() {
            try {
                String p = "GetFavor=yes&Sex=" + jsonModelData.getInt("Sex") + "&AgeBegin=" + jsonModelData.getInt("AgeBegin") + "&AgeEnd=" + jsonModelData.getInt("AgeEnd");
                String result = Singleton.getApiResult("API_User.ashx", p);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("result", result);
                msg.setData(b);
                LoadClothesList_Handler.sendMessage(msg);
            } catch (Exception ignored) {
            }
        }
    }

    /***************************************/
    // --{试穿记录____--------
    /***************************************/
    class btnFittingRecord_Click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // History follows the same steps as favorites, with the GetHistory request.
            if (UserInfo.UserID <= 0) {
                Toast.makeText(PgFittingRoom.this, "请先登录", Toast.LENGTH_LONG).show();
                Intent i = new Intent(PgFittingRoom.this, PgUserLogin.class);
                PgFittingRoom.this.startActivity(i);
                return;
            }
            if (jsonModelData == null) {
                Toast.makeText(PgFittingRoom.this, "未加载模特信息！", Toast.LENGTH_LONG).show();
                return;
            }

            btnFavor.setSelected(false);
            btnFittingRecord.setSelected(true);

            for (int i = 0; i < svFirstLevelLinear.getChildCount(); i++) {
                if (svFirstLevelLinear.getChildAt(i).getClass() == Button.class) {
                    svFirstLevelLinear.getChildAt(i).setSelected(false);
                }
            }
            svSecondLevelLinear.removeAllViews();
            svClothesListLinear.removeAllViews();
            pageCount = 1;
            pageIndex = 1;
            TextView txt = new TextView(PgFittingRoom.this);
            txt.setText("正在加载...");
            txt.setLayoutParams(Singleton.getLayoutParams((int) (Singleton.ScreenWidth / Singleton.ScreenDpScale), 0, 0, 0, 0, 0));
            txt.setTextColor(Color.GRAY);
            txt.setGravity(Gravity.CENTER);
            svClothesListLinear.addView(txt);
            txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    new btnFittingRecord_Click_Thread().start();

                }
            });

            new btnFittingRecord_Click_Thread().start();
        }
    }

    /**
     * Posts without a page number, as favorites do, and a failure to read the model fields ends
     * the thread without a message.
     */
    class btnFittingRecord_Click_Thread extends Thread {
        @Override
        public void run() {
            try {
                String p = "GetHistory=yes&Sex=" + jsonModelData.getInt("Sex") + "&AgeBegin=" + jsonModelData.getInt("AgeBegin") + "&AgeEnd=" + jsonModelData.getInt("AgeEnd");
                String result = Singleton.getApiResult("API_User.ashx", p);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("result", result);
                msg.setData(b);
                LoadClothesList_Handler.sendMessage(msg);
            } catch (Exception ignored) {
            }
        }
    }

    // --{--------友盟分享回调------------------
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            //分享开始的回调
        }

        // After a successful share, the rating prompt appears only the first time. The first
        // success stores 1 under the key in the Other preferences, and any later success finds it
        // set and returns.
        @Override
        public void onResult(SHARE_MEDIA platform) {
            SharedPreferences sp = Singleton.ctx.getSharedPreferences("Other", Context.MODE_PRIVATE);
            String key = "Other-isRattingAlert";
            String oldKey = sp.getString(key, "");
            if (oldKey == null || oldKey.length() <= 0) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(key, "1");
                editor.apply();
            } else {
                return;
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(PgFittingRoom.this);
            dialog.setTitle("您觉得虚拟试衣间怎么样？");
            // The neutral button opens the feedback screen, or the login screen when no user is
            // signed in.
            dialog.setNeutralButton("吐槽一下", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Singleton.AddUserLog("试衣间，提示评论，吐槽一下");
                    if (UserInfo.UserID > 0) {
                        startActivity(new Intent(PgFittingRoom.this, PgUserGuestbook.class));
                    } else {
                        Toast.makeText(PgFittingRoom.this, "请先登录，然后再到建议反馈来吐槽吧！", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(PgFittingRoom.this, PgUserLogin.class));
                    }
                }
            });
            dialog.setPositiveButton("赞一下", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Singleton.AddUserLog("试衣间，提示评论，赞一下");
                    Uri uri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    // Checks that some app can open the market: link before starting it, since
                    // starting an intent nothing can handle throws ActivityNotFoundException.
                    if (getPackageManager().queryIntentActivities(i, 0).size() > 0) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(marketIntent);
                    } else {
                        Toast.makeText(PgFittingRoom.this, "请在应用市场中给虚拟试衣间发个好评！", Toast.LENGTH_LONG).show();
                    }
                }
            });
            dialog.create().show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            //分享失败的回调
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            //分享取消的回调
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String type = intent.getStringExtra("Type");
        if (type == null) {
            return;
        }
        if (type.equals("ChangeModel")) {
            ChangeModel(intent.getIntExtra("ModelID", UserInfo.DefaultModelID));
        } else if (type.equals("ChangeScene")) {
            LoadScene(intent.getIntExtra("SceneID", 1));
        } else if (type.equals("FittingSingle")) {
            final String jsonData = intent.getStringExtra("Data");
            if (jsonModelData == null) {
                int ModelID = UserInfo.DefaultModelID;
                try {
                    JSONObject jo = new JSONObject(jsonData);
                    ModelID = jo.getInt("ModelID");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ChangeModel(ModelID, new CallBackBoolean() {
                    @Override
                    public void getBoolean(boolean b) {
                        LoadClothesSingle(jsonData);
                    }
                });
            } else {
                LoadClothesSingle(jsonData);
            }
        } else if (type.equals("FittingMuti")) {
            final String jsonData = intent.getStringExtra("Data");
            if (jsonModelData == null) {
                int ModelID = UserInfo.DefaultModelID;
                try {
                    JSONObject jo = new JSONObject(jsonData);
                    ModelID = jo.getInt("ModelID");
                } catch (Exception e) {
                }
                ChangeModel(ModelID, new CallBackBoolean() {
                    @Override
                    public void getBoolean(boolean b) {
                        LoadClothesMuti(jsonData);
                    }
                });
            } else {
                LoadClothesMuti(jsonData);
            }
        }
    }

    /***************************************/
    // --{试穿线程：读取服务器推送的位置和图片--------
    /***************************************/
    class FittingThread extends Thread {
        /**
         * Holds the comma-joined IDs to fit; the model ID is read from the field when run starts.
         */
        String ids;

        FittingThread(String _ids) {
            ids = _ids;
        }

        @Override
        public void run() {
            // Reads the server's reply as a sequence on one stream. First comes a 100-byte text
            // header with the return code and the layout box. Then, for each of the main, back and
            // front images, a 100-byte text block gives its length, followed by that many bytes.
            // Messages reach the handlers in stream order, so the position arrives before the main
            // image and the extras after it.
            HttpURLConnection conn = null;
            try {
                URL myFileUrl = new URL(Singleton.getApiUrl("API_Fitting.aspx", "fitpush=yes&ModelID=" + modelID + "&ClothesIDs=" + ids));
                conn = (HttpURLConnection) myFileUrl.openConnection();
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setUseCaches(false);//不用缓存
                // Reads time out after 10 s each and connecting after 3 s; a timeout ends up in
                // the catch below.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(3000);
                conn.connect();

                InputStream is = conn.getInputStream();

                String json = readText(is);//头数据
                // An empty header (the stream ended early) or a negative return code ends the fit
                // with an error toast.
                if (json.length() <= 0) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("txt", "数据格式错误1！");
                    msg.setData(bundle);
                    FittingThreadHandlerError.sendMessage(msg);
                    return;
                }
                JSONObject jo = new JSONObject(json);
                if (jo.getInt("return") < 0) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("txt", "变形计算出错，代号：" + jo.getInt("return"));
                    msg.setData(bundle);
                    FittingThreadHandlerError.sendMessage(msg);
                    return;
                }
                // The layout box is sent before any image, so the views are moved and cleared
                // before new pixels arrive.
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("x", jo.getInt("x"));
                bundle.putInt("y", jo.getInt("y"));
                bundle.putInt("w", jo.getInt("width"));
                bundle.putInt("h", jo.getInt("height"));
                msg.setData(bundle);
                FittingThreadHandlerLocation.sendMessage(msg);


                json = readText(is);//主图数据
                if (json.length() <= 0) {
                    Message msg2 = new Message();
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("txt", "数据格式错误2！");
                    msg2.setData(bundle2);
                    FittingThreadHandlerError.sendMessage(msg2);
                    return;
                }
                jo = new JSONObject(json);
                int mainLength = jo.getInt("length");
                // A main length of 0 means no garment image. The handler clears the main layers,
                // and reading stops here, so the back and front blocks are not read.
                if (mainLength == 0) {
                    Message msg2 = new Message();
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("type", "Main");
                    bundle2.putByteArray("bs", null);
                    bundle2.putString("txt", "没有主图！");
                    msg2.setData(bundle2);
                    FittingThreadHandlerImage.sendMessage(msg2);
                    return;
                }

                byte[] mainImg = readImage(is, mainLength);
                if (mainImg == null) {
                    Message msg2 = new Message();
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("txt", "读取主图数据出错！");
                    msg2.setData(bundle2);
                    FittingThreadHandlerError.sendMessage(msg2);
                    return;
                }
                Message msg2 = new Message();
                Bundle bundle2 = new Bundle();
                bundle2.putString("type", "Main");
                bundle2.putByteArray("bs", mainImg);
                bundle2.putString("txt", "主图读取成功！");
                msg2.setData(bundle2);
                FittingThreadHandlerImage.sendMessage(msg2);

                json = readText(is);//背景图数据
                // The back block must be longer than 10 characters to count. A zero length sends
                // no bytes, and the main handler has already cleared the back layer.
                if (json.length() <= 10) {
                    Message msg3 = new Message();
                    Bundle bundle3 = new Bundle();
                    bundle3.putString("txt", "数据格式错误3！" + json);
                    msg3.setData(bundle3);
                    FittingThreadHandlerError.sendMessage(msg3);
                    return;
                }
                jo = new JSONObject(json);
                int backLength = jo.getInt("length");
                if (backLength == 0) {
                    Message msg3 = new Message();
                    Bundle bundle3 = new Bundle();
                    bundle3.putString("type", "Back");
                    bundle3.putByteArray("bs", null);
                    bundle3.putString("txt", "没有背景图！");
                    msg3.setData(bundle3);
                    FittingThreadHandlerImage.sendMessage(msg3);
                } else {
                    byte[] backImg = readImage(is, backLength);
                    if (backImg == null) {
                        Message msg3 = new Message();
                        Bundle bundle3 = new Bundle();
                        bundle3.putString("txt", "读取背景图数据出错！");
                        msg3.setData(bundle3);
                        FittingThreadHandlerError.sendMessage(msg3);
                        return;
                    }
                    Message msg3 = new Message();
                    Bundle bundle3 = new Bundle();
                    bundle3.putString("type", "Back");
                    bundle3.putByteArray("bs", backImg);
                    bundle3.putString("txt", "背景图读取成功！");
                    msg3.setData(bundle3);
                    FittingThreadHandlerImage.sendMessage(msg3);
                }

                // Front-block failures are sent as Front images with no bytes, so they end without
                // an error toast and leave the front layer cleared.
                json = readText(is);//前景图数据
                if (json.length() <= 0) {
                    Message msg4 = new Message();
                    Bundle bundle4 = new Bundle();
                    bundle4.putString("type", "Front");
                    bundle4.putByteArray("bs", null);
                    bundle4.putString("txt", "数据格式错误4！");
                    msg4.setData(bundle4);
                    FittingThreadHandlerImage.sendMessage(msg4);
                    return;
                }
                jo = new JSONObject(json);
                int frontLength = jo.getInt("length");
                if (frontLength == 0) {
                    Message msg4 = new Message();
                    Bundle bundle4 = new Bundle();
                    bundle4.putString("type", "Front");
                    bundle4.putByteArray("bs", null);
                    bundle4.putString("txt", "没有前景图！");
                    msg4.setData(bundle4);
                    FittingThreadHandlerImage.sendMessage(msg4);
                } else {
                    byte[] frontImg = readImage(is, frontLength);
                    if (frontImg == null) {
                        Message msg4 = new Message();
                        Bundle bundle4 = new Bundle();
                        bundle4.putString("type", "Front");
                        bundle4.putByteArray("bs", null);
                        bundle4.putString("txt", "读取前景图数据出错！");
                        msg4.setData(bundle4);
                        FittingThreadHandlerImage.sendMessage(msg4);
                        return;
                    }
                    Message msg4 = new Message();
                    Bundle bundle4 = new Bundle();
                    bundle4.putString("type", "Front");
                    bundle4.putByteArray("bs", frontImg);
                    bundle4.putString("txt", "前景图读取成功！");
                    msg4.setData(bundle4);
                    FittingThreadHandlerImage.sendMessage(msg4);
                }
                // The connection is released in the finally, on every path.
                is.close();

            } catch (Exception e) {
                // Any exception, such as a missing JSON field or a timeout, becomes an error
                // toast.
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("txt", "出错了，数据异常！");
                msg.setData(bundle);
                FittingThreadHandlerError.sendMessage(msg);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        /**
         * Reads exactly 100 bytes, one at a time, and returns them trimmed as text, or an empty
         * string if the stream ends first or fails. The fixed size keeps the following image bytes
         * aligned. String.trim drops leading and trailing chars up to U+0020, which covers padding
         * spaces and NUL bytes.
         */
        private String readText(InputStream is) {
            byte[] data = new byte[100];//存储数据的存储空间
            try {
                for (int i = 0; i < 100; i++) {
                    int rd = is.read();
                    if (rd == -1) {
                        return "";
                    }
                    data[i] = (byte) rd;
                }
                return new String(data).trim();
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Reads exactly length bytes in chunks of at most 1024, shrinking the last chunk so that
         * no byte of the next block is taken. It returns null if the stream ends short. Example
         * with length 2500: reads of up to 1024, 1024 and then 452, with short reads simply
         * looping again.
         */
        private byte[] readImage(InputStream is, int length) {
            try {
                int rdNum;
                int readIndex = 0;
                int maxIndex = length;
                int perRead = 1024;
                ByteArrayOutputStream bof = new ByteArrayOutputStream();
                while (readIndex < length) {
                    if (perRead > maxIndex - readIndex) {
                        perRead = maxIndex - readIndex;
                    }
                    byte[] data = new byte[perRead];//存储数据的存储空间
                    rdNum = is.read(data);
                    if (rdNum <= 0) {
                        break;
                    }
                    bof.write(data, 0, rdNum);
                    readIndex += rdNum;
                }
                if (readIndex != length) {
                    return null;
                }
                return bof.toByteArray();
            } catch (Exception e) {
                return null;
            }
        }

        private Handler FittingThreadHandlerLocation = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Ignored unless this thread is still latestFit. The old main image stays in
                // ivClothesMainAnimal at its old place; then main, back and front move to the new
                // box and are cleared, ready for the images that follow.
                if (latestFit != FittingThread.this) return;
                int x = msg.getData().getInt("x");
                int y = msg.getData().getInt("y");
                int width = msg.getData().getInt("w");
                int height = msg.getData().getInt("h");

                RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) ivModelBody.getLayoutParams();
                // The box is given in the 1500-high frame and scaled by the body height. With a
                // 1350 px body the scale is 0.9, so x 100 and y 200 land 90 and 180 px past the
                // body's left and top margins.
                float scale = mlp.height / 1500f;//缩放比例

                RelativeLayout.LayoutParams iv = (RelativeLayout.LayoutParams) ivClothesMain.getLayoutParams();

                ivClothesMainAnimal.setLayoutParams(iv);
                // The new params are a copy. ivClothesMainAnimal keeps the old params object, so
                // changing the copy moves only the current layers.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv);

                ivClothesMainAnimal.setImageDrawable(ivClothesMain.getDrawable());
                ivClothesMainAnimal.setVisibility(View.VISIBLE);

                params.width = (int) (width * scale);
                params.height = (int) (height * scale);
                params.setMargins((int) (x * scale) + mlp.leftMargin, (int) (y * scale) + mlp.topMargin, -200, -200);
                ivClothesMain.setLayoutParams(params);
                ivClothesBack.setLayoutParams(params);
                ivClothesFront.setLayoutParams(params);

                ivClothesMain.setImageBitmap(null);
                ivClothesBack.setImageBitmap(null);
                ivClothesFront.setImageBitmap(null);
            }
        };

        private Handler FittingThreadHandlerError = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Ignored unless this is the latest fit; otherwise it closes the spinner and shows
                // the error text carried in the message.
                if (latestFit != FittingThread.this) return;
                if (pd != null) {
                    pd.dismiss();
                    pd = null;
                }
                String txt = msg.getData().getString("txt").trim();
                Toast.makeText(PgFittingRoom.this, txt, Toast.LENGTH_LONG).show();
            }
        };

        private Handler FittingThreadHandlerImage = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Main: decodes the image and fades it in over 300 ms while the old image fades
                // out over 500 ms and is hidden at the end; a message with no bytes clears both.
                // Back and front are cleared after every main message because they come later in
                // the stream, and a Back or Front message with no bytes leaves them cleared.
                if (latestFit != FittingThread.this) return;
                if (pd != null) {
                    pd.dismiss();
                    pd = null;
                }
                try {
                    String type = msg.getData().getString("type");
                    byte[] bs = msg.getData().getByteArray("bs");
                    if (type.equals("Main")) {
                        if (bs == null) {
                            ivClothesMain.setImageBitmap(null);
                            ivClothesMainAnimal.setImageBitmap(null);
                        } else {
                            Bitmap bmp = BitmapFactory.decodeByteArray(bs, 0, bs.length);
                            ivClothesMain.setImageBitmap(bmp);

                            AlphaAnimation alphaAnimation1 = new AlphaAnimation(0f, 1.0f);
                            alphaAnimation1.setDuration(300);
                            ivClothesMain.startAnimation(alphaAnimation1);

                            AlphaAnimation alphaAnimation2 = new AlphaAnimation(1.0f, 0f);
                            alphaAnimation2.setDuration(500);
                            ivClothesMainAnimal.startAnimation(alphaAnimation2);

                            alphaAnimation2.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    ivClothesMainAnimal.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }
                        ivClothesBack.setImageBitmap(null);
                        ivClothesFront.setImageBitmap(null);
                    } else if (type.equals("Back")) {
                        if (bs == null) {
                            return;
                        }
                        Bitmap bmp = BitmapFactory.decodeByteArray(bs, 0, bs.length);
                        ivClothesBack.setImageBitmap(bmp);

                        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1.0f);
                        alphaAnimation.setDuration(500);
                        ivClothesBack.startAnimation(alphaAnimation);
                    } else if (type.equals("Front")) {
                        if (bs == null) {
                            return;
                        }
                        Bitmap bmp = BitmapFactory.decodeByteArray(bs, 0, bs.length);
                        ivClothesFront.setImageBitmap(bmp);

                        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1.0f);
                        alphaAnimation.setDuration(500);
                        ivClothesFront.startAnimation(alphaAnimation);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Back sends the task to the background instead of finishing the activity, so the loaded
        // model, scene and checked garments survive.
        moveTaskToBack(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the share SDK so it can complete shares that came back through
        // another activity.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }


}
