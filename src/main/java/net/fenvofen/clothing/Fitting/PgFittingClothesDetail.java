/*
 * Shows the details of one clothing item, whose ID comes from the ClothesID intent extra. LoadData
 * asks the server for the item's JSON and stores it in jsonData. It then fills in the title, the
 * favourite state, the main image and a pager of extra pictures. The buy, fit and favourite click
 * handlers all read jsonData and return early while it is null, so taps before a successful load
 * do nothing. The pd field holds whichever progress dialog is showing, and each network callback
 * dismisses it and clears it.
 */
package net.fenvofen.clothing.Fitting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.fenvofen.clothing.Controls.ADViewPager;
import net.fenvofen.clothing.Controls.CallBackImage;
import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.Other.PgWebview;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;
import net.fenvofen.clothing.User.PgUserLogin;
import net.fenvofen.clothing.UserInfo;

import org.json.JSONObject;

/**
 * Activity for a single item. When IsEnabledFitting is false, the fit button acts as a second buy
 * button, and going back also opens the fitting room.
 */
public class PgFittingClothesDetail extends PgBaseActivity {
    ImageView btnFavor;
    Button btnFit;
    ImageView btnMore;
    Button btnMoreBuy;
    ADViewPager vAD;
    /**
     * Read once from the intent. Zero or a negative value makes LoadData show an error and stop,
     * so jsonData stays null.
     */
    int clothesID;
    boolean isEnabledFitting = false;
    /**
     * Null until the detail response parses. Every handler that reads it checks it first.
     */
    JSONObject jsonData = null;
    /**
     * Shared by the loading flow and the favourite flow. Callbacks dismiss it and set it to null
     * so a later flow does not dismiss a dialog twice.
     */
    ProgressDialog pd =null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_fitting_clothes_detail);

        btnFavor = findViewById(R.id.btnFavor);
        btnFit = findViewById(R.id.btnFit);
        btnMore = findViewById(R.id.btnMore);
        btnMoreBuy = findViewById(R.id.btnMoreBuy);
        vAD = findViewById(R.id.vAD);

        // getExtras() must not be null here. A missing ClothesID key yields 0, which LoadData
        // rejects as invalid.
        clothesID = getIntent().getExtras().getInt("ClothesID");
        isEnabledFitting = getIntent().getExtras().getBoolean("IsEnabledFitting");

        LoadData();
        Singleton.AddUserLog("衣服详情，打开，ID=" + clothesID);

        findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.btnMoreBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps until the detail JSON has loaded.
                if (jsonData == null) return;

                try {
                    String url = jsonData.getString("BuyUrl");
                    // The external app is opened only when three things hold: the URL lacks the
                    // redirect-link substring, the URL names one of the two shop domains, and that
                    // app is installed. Any other URL, including a redirect link to an installed
                    // app, goes to the in-app web view.
                    if (!url.contains("s.click.taobao") && (url.contains("taobao") || url.contains("tmall")) && checkPackage("com.taobao.taobao")) {
                        Intent intent = new Intent();
                        intent.setAction("Android.intent.action.VIEW");
                        intent.setData(Uri.parse(url));
                        intent.setClassName("com.taobao.taobao",
                                "com.taobao.tao.detail.activity.DetailActivity");
                        startActivity(intent);
                        // This return skips the buy counter, the menu collapse and the log below.
                        // Only the web view path reaches them.
                        return;
                    } else {
                        Intent intent = new Intent(PgFittingClothesDetail.this, PgWebview.class);
                        intent.putExtra("title", "衣服详情");
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                    //购买次数加1
                    Singleton.getApiByAsyn("API_Clothes.ashx", "ClothesBuyNumberAdd=yes&ClothesID=" + clothesID);
                    // Collapses the extra buy menu and keeps btnMore's selected flag in step with
                    // it.
                    btnMoreBuy.setVisibility(View.GONE);
                    btnMore.setSelected(false);
                    Singleton.AddUserLog("衣服详情，购买，ID=" + clothesID);
                }
                catch (Exception e) {
                    Toast.makeText(PgFittingClothesDetail.this, "参数错误，请重试！", Toast.LENGTH_LONG).show();
                }
            }
        });
        btnFit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (jsonData == null) return;

                // Selected only when fitting is disabled and the load succeeded, because LoadData
                // sets it. So the selected state means this button is in buy mode.
                if (btnFit.isSelected()) {
                    try {
                        String url = jsonData.getString("BuyUrl");
                        if (!url.contains("s.click.taobao") && (url.contains("taobao") || url.contains("tmall")) && checkPackage("com.taobao.taobao")) {

                            Intent intent = new Intent();
                            intent.setAction("Android.intent.action.VIEW");
                            intent.setData(Uri.parse(url));
                            intent.setClassName("com.taobao.taobao",
                                    "com.taobao.tao.detail.activity.DetailActivity");
                            startActivity(intent);
                            return;
                        } else {
                            Intent intent = new Intent(PgFittingClothesDetail.this, PgWebview.class);
                            intent.putExtra("title", "衣服详情");
                            intent.putExtra("url", url);
                            startActivity(intent);

                        }
                        //购买次数加1
                        Singleton.getApiByAsyn("API_Clothes.ashx", "ClothesBuyNumberAdd=yes&ClothesID=" + clothesID);
                        btnMoreBuy.setVisibility(View.GONE);
                        btnMore.setSelected(false);
                        // Same purchase flow as btnMoreBuy, but this log call passes the extra
                        // true argument.
                        Singleton.AddUserLog("衣服详情，购买，ID=" + clothesID, true);
                    }
                    catch (Exception e) {
                        Toast.makeText(PgFittingClothesDetail.this, "参数错误，请重试！", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    //直接试穿
                    Intent intent = new Intent(PgFittingClothesDetail.this, PgFittingRoom.class);
                    intent.putExtra("Type", "FittingSingle");
                    // The whole detail JSON goes to the fitting room as a string, under Type
                    // FittingSingle.
                    intent.putExtra("Data", jsonData.toString());
                    startActivity(intent);
                    Singleton.AddUserLog("衣服详情，试穿，ID=" + clothesID);
                }
            }
        });
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected flag mirrors whether btnMoreBuy is visible, so each tap toggles
                // both together.
                if (btnMore.isSelected()) {
                    btnMoreBuy.setVisibility(View.GONE);
                    btnMore.setSelected(false);
                }
                else {
                    btnMoreBuy.setVisibility(View.VISIBLE);
                    btnMore.setSelected(true);
                }
            }
        });
        btnFavor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A UserID of zero or less means no one is logged in. The handler opens the login
                // screen and returns before any dialog is created.
                if (UserInfo.UserID <= 0) {
                    Toast.makeText(PgFittingClothesDetail.this,"请先登录！",Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(PgFittingClothesDetail.this, PgUserLogin.class);
                    startActivity(intent);
                    return;
                }
                // This dialog is not cancelable, so the user waits for the server callback, which
                // is its only dismissal path.
                pd = new ProgressDialog(PgFittingClothesDetail.this);
                pd.setIndeterminate(false);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setMessage("请稍后...");
                pd.setCancelable(false);
                pd.show();

                //执行操作
                if (btnFavor.isSelected()) {
                    // The selected state means the item is currently a favourite. It is set from
                    // IsFavor on load and changed only on success, and it decides between delete
                    // and add.
                    Singleton.downloadStringByApi("API_User.ashx", "DeleteFavor=yes&ClothesID=" + clothesID, 500, new CallBackString() {
                        @Override
                        public void getString(String result) {
                            if (pd != null) {
                                pd.dismiss();
                                pd = null;
                            }
                            // Only the exact reply "T" counts as success. Any other result,
                            // including null, leaves the button state unchanged.
                            if ("T".equals(result)) {
                                //成功
                                Toast.makeText(PgFittingClothesDetail.this, "取消收藏成功！", Toast.LENGTH_SHORT).show();
                                btnFavor.setSelected(false);
                                Singleton.AddUserLog("发现，取消收藏，ID=" + clothesID);
                            }
                            else {
                                //失败
                                Toast.makeText(PgFittingClothesDetail.this, "取消收藏失败！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                else {
                    Singleton.downloadStringByApi("API_User.ashx", "AddFavor=yes&ClothesID=" + clothesID, 500, new CallBackString() {
                        @Override
                        public void getString(String result) {
                            if (pd != null) {
                                pd.dismiss();
                                pd = null;
                            }
                            // On success the selected flag flips, so the next tap sends the
                            // opposite request.
                            if ("T".equals(result)) {
                                //成功
                                Toast.makeText(PgFittingClothesDetail.this, "收藏成功！", Toast.LENGTH_SHORT).show();
                                btnFavor.setSelected(true);
                                Singleton.AddUserLog("发现，添加收藏，ID=" + clothesID);
                            }
                            else {
                                //失败
                                Toast.makeText(PgFittingClothesDetail.this, "收藏失败！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    void LoadData() {
        // The label changes before the ID check, so the button reads as a buy button even when
        // loading is refused.
        if (!isEnabledFitting) btnFit.setText("购买");
        if (clothesID <= 0) {
            Toast.makeText(PgFittingClothesDetail.this, "参数错误，请重试！", Toast.LENGTH_LONG).show();
            return;
        }

        //加载访问框
        pd=new ProgressDialog(PgFittingClothesDetail.this);
        pd.setIndeterminate(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("正在加载...");
        // Unlike the favourite dialog, this one can be cancelled by the user. The callback still
        // runs later and calls cancel on it if pd is still set.
        pd.setCancelable(true);
        pd.show();

        Singleton.downloadStringByApi("API_Clothes.ashx", "ClothesDetail=yes&ClothesID=" + clothesID, new CallBackString() {
            @Override
            public void getString(String result) {
                if (pd != null) {
                    pd.cancel();
                    pd = null;
                }
                // A null reply, or one shorter than 10 characters, is treated as a network
                // failure, and jsonData stays null.
                if (result == null || result.length() < 10) {
                    Toast.makeText(PgFittingClothesDetail.this, "网络故障，请重试！", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    jsonData = new JSONObject(result);
                    // A CheckUrlState above zero enables buying. When fitting is disabled, btnFit
                    // copies this state, so both buy buttons are enabled or disabled together.
                    btnMoreBuy.setEnabled(jsonData.getInt("CheckUrlState") > 0);
                    if (!isEnabledFitting) {
                        btnFit.setSelected(true);
                        btnFit.setEnabled(btnMoreBuy.isEnabled());
                    }

                    //标题
                    TextView lbl = findViewById(R.id.lblTitle);
                    // Fields are read one by one. A missing key throws, which jumps to the catch
                    // below and leaves the fields that were already set as they are.
                    lbl.setText(jsonData.getString("Title"));
                    //是否收藏
                    btnFavor.setSelected(jsonData.getInt("IsFavor") > 0);
                    //主图
                    Singleton.downloadImage(jsonData.getString("SmallPath_Main"), "Clothes", new CallBackImage() {
                        @Override
                        public void getImage(Bitmap bitmap) {
                            ImageView img = findViewById(R.id.ivMain);
                            img.setImageBitmap(bitmap);
                        }
                    });
                    //多个图片
                    adViews = new ArrayList<>();
                    // Each ";"-separated entry becomes one page. For example, "x;y;z" gives three
                    // pages with tags 0, 1 and 2.
                    String[] urls = jsonData.getString("TaobaoPictures").split(";");
                    for (int i = 0; i < urls.length; i++) {
                        String p = urls[i];
                        // Declared final so the download callback can capture the view it must
                        // fill.
                        final ImageView img = new ImageView(PgFittingClothesDetail.this);
                        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Each page takes the pager's own layout params, so it is sized like the
                        // pager.
                        img.setLayoutParams(vAD.getLayoutParams());
                        img.setTag(i);
                        adViews.add(img);
                        Singleton.downloadImage(p, "Clothes", new CallBackImage() {
                            @Override
                            public void getImage(Bitmap bitmap) {
                                img.setImageBitmap(bitmap);
                            }
                        });
                    }
                    // The adapter is set only after all page views exist. Its count equals the
                    // number of URL entries.
                    vAD.setAdapter(new MyPagerAdapter(adViews));
                }
                catch (Exception e) {
                    Toast.makeText(PgFittingClothesDetail.this, "出现错误，请重试！", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    //判断是否安装某个包
    public boolean checkPackage(String pckName) {
        // Returns false for a null or empty name without asking PackageManager.
        if (pckName == null || "".equals(pckName))
            return false;

        try {
            // Returns true when PackageManager has a record of the package, and false when it
            // throws NameNotFoundException.
            getPackageManager().getApplicationInfo(pckName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes this screen first. Logging and the optional jump to the
        // fitting room happen afterwards.
        super.onBackPressed();
        Singleton.AddUserLog("衣服详情，关闭，ID=" + clothesID);
        if (!isEnabledFitting) {
            startActivity(new Intent(this, PgFittingRoom.class));
        }
    }

    /**
     * The page views built by LoadData. The adapter keeps this same list.
     */
    List<View> adViews;
    /**
     * Pages over a list of ready-made views. It creates no views itself and only adds and removes
     * the given ones.
     */
    public class MyPagerAdapter extends PagerAdapter {
        public List<View> mListViews;
        public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;//构造方法，参数是页卡
        }

        /**
         * Removes the view at that position from the pager. The view stays in the list, so it can
         * be added again later.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));//删除页卡
        }

        @Override
        public void finishUpdate(View container) {}
        @Override
        public int getCount() {
            return mListViews.size();//返回页卡的数量
        }

        /**
         * Adds the view at child index 0 and returns the view itself as the page key.
         * isViewFromObject then matches pages by identity.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(mListViews.get(position), 0);//添加页卡
            return mListViews.get(position);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}

        /**
         * Saves no state, and restoreState ignores its input, so page state is not kept across
         * restores.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
        @Override
        public void startUpdate(View arg0) {}
    }
}
