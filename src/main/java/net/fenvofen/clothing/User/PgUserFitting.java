/*
 * Shows the signed-in user's saved outfit pictures as a two-column grid. The grid is fetched page
 * by page from a server API. Users can select tiles to delete, open a full-screen swipe preview,
 * save the large picture to the gallery, share it through the Umeng ShareAction panel, or open one
 * outfit in PgFittingRoom. LoadData resets state and calls LoadPage, which appends each reply item
 * to jsonDataArray and builds a tile whose overlay ImageView goes into allSelect, tagged with that
 * item's index. That index ties together a tile, the matching preview page in listPreview and the
 * item in jsonDataArray, so all three must stay in the same order. LoadData must run before any
 * handler fires, because it creates jsonDataArray and allSelect.
 */
package net.fenvofen.clothing.User;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.fenvofen.clothing.Controls.ADViewPager;
import net.fenvofen.clothing.Controls.ActionSheet;
import net.fenvofen.clothing.Controls.CallBackImage;
import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.Fitting.PgFittingRoom;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list state lives in fields shared by the click listeners and the download callbacks. Each of
 * them reads jsonDataArray and allSelect by position.
 */
public class PgUserFitting extends PgBaseActivity {

    ScrollView scrollDefault;
    LinearLayout linearFitting;
    ADViewPager  svPreview;

    ConstraintLayout viewPreview;
    ConstraintLayout viewBottom;

    TextView btnSelect;
    TextView btnSelectAll;
    TextView lblTitle2;

    /**
     * pageIndex is the 1-based page to request next, or the page just loaded once the last page is
     * reached. pageCount is 0 while more pages may follow; otherwise it holds the last page
     * number.
     */
    int pageIndex=1;
    int pageSize=20;
    int pageCount=0;
    /**
     * Holds the jsonDataArray instance whose page request is in flight. It is compared by
     * identity, not content, so a new list from LoadData is never blocked by an old request.
     */
    JSONArray loadingList; //一页正在加载的列表，它的回复到来前不再请求

    /**
     * Spinner shown while a picture is fetched for sharing. The download callback dismisses it and
     * clears the field.
     */
    ProgressDialog pd=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_user_fitting);

        linearFitting=findViewById(R.id.linearFitting);
        viewBottom=findViewById(R.id.viewBottom);
        viewPreview=findViewById(R.id.viewPreview);
        lblTitle2=findViewById(R.id.lblTitle2);
        btnSelect=findViewById(R.id.btnSelect);
        btnSelectAll=findViewById(R.id.btnSelectAll);
        scrollDefault=findViewById(R.id.scrollDefault);
        svPreview=findViewById(R.id.svPreview);

        // Called before the listeners are set, because they dereference jsonDataArray and
        // allSelect, which LoadData creates.
        LoadData();

        Singleton.AddUserLog("我的搭配，打开");

        findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btnFit1).setOnClickListener(new btnFit1_Click());
        findViewById(R.id.btnShare1).setOnClickListener(new btnShare1_Click());

        scrollDefault.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts on finger-up only. At the top (scrollY 0 or less) it reloads from page 1.
                // At the bottom it loads the next page: with content 2000 px tall, a view 800 px
                // tall and scrollY 1200, 1200+800 >= 2000 triggers LoadPage.
                if (event.getAction()==MotionEvent.ACTION_UP){
                    if (v.getScrollY()<=0){
                        LoadData();
                    }else if (v.getScrollY()+v.getHeight()>=((ScrollView)v).getChildAt(0).getHeight()){
                        LoadPage();
                    }
                }
                // Returning false leaves the event to the ScrollView, so scrolling itself still
                // works.
                return false;
            }
        });

        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving selection mode clears every mark, fades the bottom bar out and shows the
                // total count again. The bar keeps its place in the layout; only its alpha drops
                // to 0.
                if(btnSelect.isSelected()){
                    btnSelect.setSelected(false);
                    btnSelect.setText("选择");
                    btnSelectAll.setVisibility(View.GONE);
                    viewBottom.setAlpha(0);
                    AlphaAnimation anima=new AlphaAnimation(1,0);
                    anima.setDuration(300);
                    viewBottom.startAnimation(anima);

                    for(int i=0; i<allSelect.size(); i++){
                        allSelect.get(i).setSelected(false);
                    }
                    lblTitle2.setText("共" + allSelect.size() + "个");
                }else{
                    btnSelect.setSelected(true);
                    btnSelect.setText("取消");
                    btnSelectAll.setVisibility(View.VISIBLE);
                    viewBottom.setAlpha(1);
                    AlphaAnimation anima=new AlphaAnimation(0,1);
                    anima.setDuration(300);
                    viewBottom.startAnimation(anima);
                }
            }
        });

        // Marks every loaded tile. The count shown is simply the number of tiles, since all of
        // them are now selected.
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0; i<allSelect.size(); i++){
                    allSelect.get(i).setSelected(true);
                }
                lblTitle2.setText("已选择" + allSelect.size() + "个");
            }
        });
        // The empty listener makes the bar clickable, so taps on it are consumed instead of
        // reaching the grid beneath.
        viewBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });

        svPreview.setOnPageChangeListener(new AdOnPageChangeListener());
        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a comma-separated ID list from the marked tiles by mapping each tile's
                // tag to its item. For example, tiles tagged 0 and 3 with IDs 17 and 42 give
                // "17,42". selectedNumber counts marks even when an item lookup fails.
                String deleteString="";
                int selectedNumber=0;
                for(int i=0; i<allSelect.size(); i++){
                    ImageView thisView=allSelect.get(i);
                    if (thisView.isSelected()){
                        selectedNumber+=1;
                        try {
                            int index=(int)thisView.getTag();
                            JSONObject item=jsonDataArray.getJSONObject(index);
                            int fitSaveID=item.getInt("UserClothesFitSaveID");
                            if (deleteString.length()>0){
                                deleteString+=","+fitSaveID;
                            }else{
                                deleteString+=""+fitSaveID;
                            }
                        }catch (Exception ex){

                        }
                    }
                }
                // With nothing marked, the user is warned and the confirmation sheet is never
                // shown.
                if(selectedNumber==0){
                    Toast.makeText(PgUserFitting.this, "至少应选择一个！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // An anonymous listener can only capture a final local, so the built string is
                // copied here.
                final String finalDeleteString = deleteString;
                new ActionSheet(Singleton.ctx,"确定删除所选吗？",new String[]{"删除"},new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sheet hands back the pressed Button, so the action is chosen by its
                        // label.
                        switch ( ((Button)v).getText().toString()){
                            case "删除":
                                Singleton.downloadStringByApi("API_User.ashx", "FitSaveDeleteByID=yes&UserClothesFitSaveIDs=" + finalDeleteString, new CallBackString() {
                                    @Override
                                    public void getString(String result) {
                                        // A reply beginning with "T" counts as success. The list
                                        // then reloads from page 1, and selection mode is left
                                        // without the fade animation.
                                        if(result.startsWith("T")){
                                            Toast.makeText(PgUserFitting.this, "已删除所选！", Toast.LENGTH_SHORT).show();
                                            Singleton.AddUserLog("我的搭配，删除多个");
                                            LoadData();
                                            btnSelect.setSelected(false);
                                            btnSelect.setText("选择");
                                            btnSelectAll.setVisibility(View.GONE);
                                            viewBottom.setAlpha(0);
                                        }else{
                                            Toast.makeText(PgUserFitting.this, "删除失败，请重试！", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                break;
                        }
                    }
                }).showAtLocation((View) findViewById(R.id.scrollDefault), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

            }
        });
        findViewById(R.id.btnPreviewDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only asks for storage permissions that are missing. The request is asynchronous,
                // and this handler goes on without waiting for the user's answer.
                initPermission();
                // The pager position doubles as the index into jsonDataArray, because preview
                // pages are built in tile order.
                int index=svPreview.getCurrentItem();
                String imgPath=null;
                try {
                    JSONObject item=jsonDataArray.getJSONObject(index);
                    imgPath=item.getString("ImagePathBig");
                }catch (Exception ex){
                    ex.getStackTrace();
                }
                if(imgPath==null){
                    Toast.makeText(PgUserFitting.this, "系统错误！", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Fetches the large picture and writes it as a quality-100 JPEG into the DCIM
                // Camera folder. The file is named by the current millisecond time. The bitmap is
                // also handed to MediaStore.insertImage with that path as its title. A media-scan
                // broadcast then makes the written file visible to gallery apps.
                Singleton.downloadImage(imgPath, "UserClothesFitSave", new CallBackImage() {
                    @Override
                    public void getImage(Bitmap image) {
                        FileOutputStream fos = null;
                        try {
                            String SDCard_Path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
                            File f = new File(SDCard_Path, System.currentTimeMillis() + ".jpg");
                            fos = new FileOutputStream(f.toString());
                            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            MediaStore.Images.Media.insertImage(PgUserFitting.this.getContentResolver(), image, f.toString(), null);
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri uri = Uri.fromFile(f);
                            intent.setData(uri);
                            PgUserFitting.this.sendBroadcast(intent);
                            Toast.makeText(PgUserFitting.this, "已保存到相册！", Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            Toast.makeText(PgUserFitting.this, "保存失败，可能没有相册访问权限！", Toast.LENGTH_SHORT).show();
                            ex.getStackTrace();
                        } finally {
                            // Closes the stream whether or not compress or the MediaStore call
                            // failed.
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        });
        findViewById(R.id.btnPreviewFit).setOnClickListener(new btnFit2_Click());
        findViewById(R.id.btnPreviewShare).setOnClickListener(new btnShare2_Click());
    }

    /**
     * Starts over from page 1. Replacing jsonDataArray with a new instance changes its identity,
     * which makes LoadPage's in-flight check pass and makes any reply for the old list get
     * dropped. allSelect is rebuilt to match the emptied grid.
     */
    void LoadData(){
        pageIndex=1;
        pageCount=0;
        jsonDataArray=new JSONArray();
        linearFitting.removeAllViews();
        allSelect=new ArrayList<>();
        LoadPage();
    }

    void LoadPage(){
        // A second lift of the finger before the page's reply asks for nothing.
        if(loadingList==jsonDataArray) return;
        // Stops once the last page is known and already loaded. For example, a 7-item reply to
        // page 2 sets pageCount and pageIndex to 2, so the next bottom pull only shows the "no
        // more" toast.
        if (pageCount > 0 && pageIndex >= pageCount) {
            Toast.makeText(PgUserFitting.this, "没有更多了！", Toast.LENGTH_SHORT).show();
            return;
        }

        // On page 1 the grid is replaced by a placeholder. Tapping it restarts the load from
        // scratch.
        if(pageIndex==1){
            linearFitting.removeAllViews();
            pageCount=0;
            TextView tv=new TextView(PgUserFitting.this);
            tv.setText("正在加载...");
            tv.setTextSize(16);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(getResources().getColor(R.color.FontGrayColor));
            tv.setLayoutParams(Singleton.getLayoutParams(0,300,0,0,0,0));
            linearFitting.addView(tv);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadData();
                }
            });
        }
        // list remembers which collection this request fills. loadingList marks it as busy until
        // the reply arrives.
        final JSONArray list=loadingList=jsonDataArray;
        // The query carries the page and size. For page 2 it is
        // "MyFitSave=yes&PageIndex=2&PageSize=20".
        Singleton.downloadStringByApi("API_User.ashx", "MyFitSave=yes&PageIndex=" + pageIndex + "&PageSize=" + pageSize, new CallBackString() {
            @Override
            public void getString(String result) {
                // A reply for the list that a reload has replaced is dropped.
                if(list!=jsonDataArray) return;
                // Clearing the busy mark lets the next bottom pull issue a request.
                loadingList=null;
                if(pageIndex==1){
                    linearFitting.removeAllViews();
                    // On page 1, a reply under 10 characters is treated as a failure and gets a
                    // retry placeholder. On later pages such a reply goes on to JSON parsing
                    // instead.
                    if(result.length()<10){
                        TextView tv=new TextView(PgUserFitting.this);
                        tv.setText("加载失败，请重试");
                        tv.setTextSize(16);
                        tv.setGravity(Gravity.CENTER);
                        tv.setTextColor(getResources().getColor(R.color.FontGrayColor));
                        tv.setLayoutParams(Singleton.getLayoutParams(0,300,0,0,0,0));
                        linearFitting.addView(tv);
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LoadData();
                            }
                        });
                        return;
                    }
                }

                JSONArray pageArray=null;
                int len=0;
                LinearLayout lineGroup=null;
                try {
                    // A reply that is not a JSON array throws here. The catch below then wipes the
                    // grid and shows a retry message with the exception text.
                    pageArray = new JSONArray(result);
                    len = pageArray.length();
                    int gap = Singleton.dpTopx(6);
                    // Two columns share the screen width, minus one gap between them.
                    int imgWidth = (Singleton.ScreenWidth - gap) / 2;
                    // Keeps a 377:600 width-to-height ratio. If the screen is 1080 px and gap is
                    // 18 px, imgWidth is 531 and imgHeight is 531*600/377 = 845.
                    int imgHeight= imgWidth * 600 / 377;
                    for (int i = 0; i < len; i++) {
                        JSONObject item = pageArray.getJSONObject(i);
                        jsonDataArray.put(item);
                        // Each even position starts a row. i restarts at 0 for every page, but
                        // pageSize is even, so a full page always ends on a complete row and a
                        // later page never has to finish a half row. The row height includes gap,
                        // which gives the vertical spacing.
                        if (i % 2 == 0) {//新的一行
                            lineGroup = new LinearLayout(PgUserFitting.this);
                            lineGroup.setOrientation(LinearLayout.HORIZONTAL);
                            lineGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, gap + imgHeight));
                            linearFitting.addView(lineGroup);
                        }

                        ///////////////////////////////图片/////////////////////////////
                        LinearLayout layoutImg = new LinearLayout(PgUserFitting.this);
                        layoutImg.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(imgWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                        // Only the left tile of a row gets the end margin, which leaves one gap
                        // between the two columns.
                        if (i % 2 == 0) {
                            layParams.setMarginEnd(gap);
                        }
                        layoutImg.setLayoutParams(layParams);
                        lineGroup.addView(layoutImg);

                        final ImageView img = new ImageView(PgUserFitting.this);
                        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        img.setLayoutParams(new LinearLayout.LayoutParams(imgWidth, imgHeight));
                        layoutImg.addView(img);
                        // The grid loads the small ImagePath picture. The preview later replaces
                        // it with ImagePathBig.
                        Singleton.downloadImage(pageArray.getJSONObject(i).getString("ImagePath"), "UserClothesFitSave", new CallBackImage() {
                            @Override
                            public void getImage(Bitmap image) {
                                img.setImageBitmap(image);
                            }
                        });

                        ImageView imgSelected = new ImageView(PgUserFitting.this);
                        imgSelected.setScaleType(ImageView.ScaleType.FIT_XY);
                        LinearLayout.LayoutParams selectedParams = new LinearLayout.LayoutParams(imgWidth, imgHeight);
                        // The negative top margin pulls this overlay back up over img, so the
                        // selection marker sits on top of the picture instead of below it.
                        selectedParams.setMargins(0, -imgHeight, 0, 0);
                        imgSelected.setLayoutParams(selectedParams);
                        // The tag is the global index into jsonDataArray, which is filled in page
                        // order. For page 3, i=5 gives 20*2+5 = 45. This relies on pageSize
                        // staying the same across pages.
                        imgSelected.setTag((pageSize * (pageIndex - 1)) + i);
                        imgSelected.setImageDrawable(getResources().getDrawable(R.drawable.click_btn_button_selected2));
                        layoutImg.addView(imgSelected);
                        imgSelected.setOnClickListener(new btnImageSelected());
                        // allSelect is appended in the same order as jsonDataArray, so an
                        // allSelect position also serves as an item index.
                        allSelect.add(imgSelected);
                    }
                    // Shows the total loaded so far across all pages, not just this page.
                    lblTitle2.setText("共" + jsonDataArray.length() + "个");
                }catch (Exception ex){
                    linearFitting.removeAllViews();
                    TextView tv=new TextView(PgUserFitting.this);
                    tv.setText("加载出错，请重试"+ex.getMessage());
                    tv.setTextSize(16);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextColor(getResources().getColor(R.color.FontGrayColor));
                    tv.setLayoutParams(Singleton.getLayoutParams(0,300,0,0,0,0));
                    linearFitting.addView(tv);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoadData();
                        }
                    });
                }
                if(pageIndex>1) {
                    // Posted so the scroll runs after the new rows are laid out. It nudges the
                    // view 120 dp to reveal them.
                    scrollDefault.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollDefault.smoothScrollBy(0, Singleton.dpTopx(120));
                        }
                    });
                }
                // pageCount 0 means more pages may follow; a nonzero pageCount marks the last page
                // reached, which makes LoadPage refuse further requests.
                if(pageIndex>1 && len==0){
                    //明明有数据，但是返回空---就是没有更多了
                    pageIndex-=1;
                    // For example, an empty reply for page 3 steps back to page 2 and records 2 as
                    // the last page. A full 20-item reply moves on to the next page. Anything
                    // shorter, including an empty page 1, marks the current page as the last one.
                    pageCount=pageIndex;
                }else if(len==pageSize){
                    //返回满，那么还有下一页
                    pageIndex+=1;
                    pageCount=0;
                }else{
                    //返回不为空，而且不为满，说明是最后一页
                    pageCount=pageIndex;
                }
            }
        });
    }

    /**
     * One overlay per loaded tile, in load order. Its selected state is the tile's mark in
     * selection mode.
     */
    List<ImageView> allSelect;
    /**
     * Outside selection mode a tap opens the preview at the tile's tag. Inside selection mode it
     * toggles the mark and recounts all tiles.
     */
    class btnImageSelected implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if(!btnSelect.isSelected()){
                int index = (int) v.getTag();
                ShowPreview(index);
                return;
            }
            ImageView iv=(ImageView)v;
            iv.setSelected(!iv.isSelected());
            int checkedNumber=0;
            for (int i=0; i<allSelect.size(); i++){
                if(allSelect.get(i).isSelected()){
                    checkedNumber+=1;
                }
            }

            lblTitle2.setText("已选择" + checkedNumber + "个");
            TextView btnShare1=findViewById(R.id.btnShare1);
            View split1=findViewById(R.id.split1);
            TextView btnFit1=findViewById(R.id.btnFit1);
            // Fit and share act on the first marked tile, so they are offered only when exactly
            // one tile is marked.
            if(checkedNumber==1){
                btnShare1.setVisibility(View.VISIBLE);
                split1.setVisibility(View.VISIBLE);
                btnFit1.setVisibility(View.VISIBLE);
            }else{
                btnShare1.setVisibility(View.GONE);
                split1.setVisibility(View.GONE);
                btnFit1.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every item loaded so far, in server order. Its index matches the tile tag and the preview
     * page.
     */
    JSONArray jsonDataArray;
    void ShowPreview(int index){
        viewPreview.setVisibility(View.VISIBLE);
        viewPreview.setAlpha(1);
        AlphaAnimation anima=new AlphaAnimation(0,1);
        anima.setDuration(300);
        viewPreview.startAnimation(anima);
        // Preview pages are built lazily. They are rebuilt only when their count differs from the
        // loaded item count, for example after another page has loaded.
        if(listPreview==null || listPreview.size()!=jsonDataArray.length()){
            listPreview=new ArrayList<>();
            for(int i=0; i<allSelect.size(); i++){
                final ImageView img=new ImageView(PgUserFitting.this);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each page reuses the pager's own layout params, so it fills the pager.
                img.setLayoutParams(svPreview.getLayoutParams());
                img.setTag(i);
                // Tapping a preview picture closes the preview, the same way back does.
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPreview.setAlpha(0);
                        viewPreview.setVisibility(View.GONE);
                    }
                });
                listPreview.add(img);
                try {
                    // Starts with the small picture. onPageSelected swaps in the large one for
                    // whichever page is shown.
                    Singleton.downloadImage(jsonDataArray.getJSONObject(i).getString("ImagePath"), "UserClothesFitSave", new CallBackImage() {
                        @Override
                        public void getImage(Bitmap image) {
                            img.setImageBitmap(image);
                        }
                    });
                }catch (Exception ex){
                }
            }
            svPreview.setAdapter(new MyPagerAdapter(listPreview));
        }
        // This opens the preview at the page of the tapped tile. The pager reports no page
        // selection when it already stands there (the first page of new pages), so do it here.
        if (svPreview.getCurrentItem() == index) new AdOnPageChangeListener().onPageSelected(index);
        svPreview.setCurrentItem(index);
    }
    List<View> listPreview;
    /**
     * Serves prebuilt views as pages. Each view is its own key object, which is why
     * isViewFromObject compares identity. instantiateItem adds the page view to the pager and
     * destroyItem removes it, so only the pages the pager keeps are attached.
     */
    public class MyPagerAdapter extends PagerAdapter {
        public List<View> mListViews;

        public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }
        @Override
        public void finishUpdate(View container) { }

        @Override
        public int getCount() {
            return mListViews.size();
        }
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (object);
        }
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) { }

        @Override
        public Parcelable saveState() {return null;}
        @Override
        public void startUpdate(View container) { }

    }

    public class AdOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) { }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageSelected(final int position) {
            TextView lblPreviewNumber=findViewById(R.id.lblPreviewNumber);
            lblPreviewNumber.setText((position+1)+"/"+jsonDataArray.length());
            try {
                Singleton.downloadImage(jsonDataArray.getJSONObject(position).getString("ImagePathBig"), "UserClothesFitSave", new CallBackImage() {
                    @Override
                    public void getImage(Bitmap image) {
                        ((ImageView) listPreview.get(position)).setImageBitmap(image);
                    }
                });
            }catch (Exception ex){
            }
        }
    }

    /**
     * Opens PgFittingRoom in multi-item mode and passes the whole outfit item as JSON text. A
     * missing item or ID makes the method show the error toast instead.
     */
    void Fitting(int index){
        try {
            JSONObject item=jsonDataArray.getJSONObject(index);
            Intent intent = new Intent(PgUserFitting.this, PgFittingRoom.class);
            intent.putExtra("Type", "FittingMuti");
            intent.putExtra("Data", item.toString());
            startActivity(intent);
            Singleton.AddUserLog("我的搭配，试穿整套，ID=" + item.getInt("UserClothesFitSaveID"));
        }catch (Exception ex){
            Toast.makeText(this, "参数错误，无法试穿！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the position of the first marked tile in allSelect as the item index. This works
     * because allSelect and jsonDataArray share one order.
     */
    class btnFit1_Click implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            int index=-1;
            for(int i=0; i<allSelect.size(); i++){
                if(allSelect.get(i).isSelected()){
                    index=i;
                    break;
                }
            }
            if(index==-1){
                Toast.makeText(PgUserFitting.this, "请选择一个搭配！", Toast.LENGTH_SHORT).show();
                return;
            }
            Fitting(index);
        }
    }
    /**
     * In the preview, the outfit to try on is the page being shown.
     */
    class btnFit2_Click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int index=svPreview.getCurrentItem();
            Fitting(index);
        }
    }

    void Share(int index){

    }
    /**
     * Picks the first marked tile, then downloads its large picture under a spinner that cannot be
     * cancelled. The callback dismisses the spinner before anything else, so a failed download,
     * which arrives as a null image, does not leave it on screen.
     */
    class btnShare1_Click implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            int index=-1;
            for(int i=0; i<allSelect.size(); i++){
                if(allSelect.get(i).isSelected()){
                    index=i;
                    break;
                }
            }
            if(index==-1){
                Toast.makeText(PgUserFitting.this, "请选择一个搭配！", Toast.LENGTH_SHORT).show();
                return;
            }
            String imgPath=null;
            try {
                imgPath=jsonDataArray.getJSONObject(index).getString("ImagePathBig");
            }catch (Exception ex){

            }
            if(imgPath==null){
                Toast.makeText(PgUserFitting.this, "系统错误，请重试！", Toast.LENGTH_SHORT).show();
                return;
            }
            pd = new ProgressDialog(PgUserFitting.this);
            pd.setIndeterminate(false);//设置进度条是否为不明确
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设置进度条的样式
            pd.setMessage("请稍后...");//设置ProgressDialog要显示的信息
            pd.setCancelable(false);//设置ProgressDialog是否可以按退回按键取消
            pd.show();
            Singleton.downloadImage(imgPath, "UserClothesFitSave", new CallBackImage() {
                @Override
                public void getImage(Bitmap image) {
                    if(pd!=null){
                        pd.dismiss();
                        pd=null;
                    }
                    if(image==null){
                        Toast.makeText(PgUserFitting.this, "获取图片失败，请重试！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    UMImage thumb =  new UMImage(PgUserFitting.this, image);
                    thumb.compressStyle = UMImage.CompressStyle.SCALE; //大小压缩，默认为大小压缩，适合普通很大的图
                    thumb.compressFormat = Bitmap.CompressFormat.JPEG;
                    // 图片缩放比例
                    Matrix matrix = new Matrix();
                    // The attached thumbnail is the picture scaled to 20% on each side, so a
                    // 1000x1600 bitmap gives 200x320.
                    matrix.postScale(0.2f, 0.2f);
                    Bitmap thumbBmp = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                    UMImage thumb2 = new UMImage(PgUserFitting.this, thumbBmp);
                    thumb.setThumb(thumb2);
                    // Opens the share panel offering the listed SHARE_MEDIA targets, with the full
                    // picture as the media and the caption text.
                    new ShareAction(PgUserFitting.this).withText("虚拟试衣间搭配效果图")
                            .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_FAVORITE,SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA)
                            .withMedia(thumb)
                            .open();
                }
            });
        }
    }
    class btnShare2_Click implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Shares whatever bitmap the current preview page shows at that moment, which is the
            // small or the large image; before either has come there is none to share.
            int index=svPreview.getCurrentItem();
            ImageView img=(ImageView)listPreview.get(index);
            BitmapDrawable bd=(BitmapDrawable)img.getDrawable();
            if(bd==null){
                Toast.makeText(PgUserFitting.this, "获取图片失败，请重试！", Toast.LENGTH_SHORT).show();
                return;
            }
            Bitmap image=bd.getBitmap();
            UMImage thumb =  new UMImage(PgUserFitting.this, image);
            thumb.compressStyle = UMImage.CompressStyle.SCALE; //大小压缩，默认为大小压缩，适合普通很大的图
            thumb.compressFormat = Bitmap.CompressFormat.JPEG;
            new ShareAction(PgUserFitting.this).withText("虚拟试衣间搭配效果图")
                    .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_FAVORITE,SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA)
                    .withMedia(thumb)
                    .open();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open preview. Only a second press leaves the page and logs the
        // close.
        if(viewPreview.getVisibility()==View.VISIBLE){
            viewPreview.setAlpha(0);
            viewPreview.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
        Singleton.AddUserLog("我的搭配，关闭");
    }

    private void initPermission() {
        // Collects the storage permissions not yet granted and requests just those, under request
        // code 123. Nothing is requested when all are granted.
        String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,};
        ArrayList<String> tobeAllowed = new ArrayList<>();
        for (String permission: permissions){
            if (ContextCompat.checkSelfPermission(PgUserFitting.this, permission) != PackageManager.PERMISSION_GRANTED){
                tobeAllowed.add(permission);
            }
        }
        String[] toBeAllowedArray = new String[tobeAllowed.size()];
        if (!tobeAllowed.isEmpty()){
            ActivityCompat.requestPermissions(
                    PgUserFitting.this,tobeAllowed.toArray(toBeAllowedArray),123);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results from the share targets' screens on to the share library, which completes
        // the share flow it started.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Clears the grid's views and swaps in an empty layout before the base class teardown
        // runs.
        linearFitting.removeAllViews();
        setContentView(R.layout.activity_pg_null);
        super.onDestroy();
    }
}
