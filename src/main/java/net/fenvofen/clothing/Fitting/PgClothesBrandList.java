/*
 * Shows a grid of clothing brands fetched from the API and, after one is picked, a paged
 * two-column list of that brand's clothes. A brand tap stores its ID and item count in shared
 * fields and enables the select button. Select runs LoadClothesList, which resets paging and
 * derives pageCount from that count, then LoadClothesPage fetches one page at a time. Releasing a
 * touch at the bottom of the clothes list asks for the next page, and releasing it at the top
 * reloads from page one. Tapping a garment opens its detail activity with its ID.
 */
package net.fenvofen.clothing.Fitting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fenvofen.clothing.Controls.CallBackImage;
import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;

import org.json.JSONArray;

//品牌列表页面
public class PgClothesBrandList extends PgBaseActivity {
    LinearLayout linearBrand;
    LinearLayout linearClothesList;
    Space rightSpace;
    TextView lblTitle;
    TextView lblTitle2;
    TextView btnSelect;
    ScrollView scrollBrand;
    ScrollView scrollClothesList;

    /**
     * Set from the brand download; brand taps look up their row here by the index stored in each
     * icon's tag.
     */
    JSONArray jsonData; //品牌列表
    /**
     * Kept index-aligned with jsonData so a tap can restore the alternating background of the
     * previously selected icon.
     */
    ImageView[] btnItems; //品牌按钮列表

    /**
     * Sent with every clothes page request, so a brand must be tapped before the list is loaded.
     */
    int clothesBrandID;
    /**
     * Paging state: resultCount comes from the tapped brand, pageCount is derived from it in
     * LoadClothesList, and pageIndex is 1-based and advanced by the scroll listener.
     */
    int pageSize = 20;
    int pageIndex = 1;
    int pageCount = 0;
    int resultCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_fitting_brandlist);
        linearBrand = findViewById(R.id.linearBrand);
        linearClothesList = findViewById(R.id.linearClothesList);
        rightSpace = findViewById(R.id.rightSpace);
        lblTitle = findViewById(R.id.lblTitle);
        lblTitle2 = findViewById(R.id.lblTitle2);
        btnSelect = findViewById(R.id.btnSelect);
        scrollBrand = findViewById(R.id.scrollBrand);
        scrollClothesList = findViewById(R.id.scrollClothesList);

        Singleton.AddUserLog("品牌列表，打开");
        LoadBrandList();

        // Forces the clothes list to exactly one screen width, whatever the layout declares, so
        // its width matches the widths computed for its items.
        ConstraintLayout.LayoutParams layParams = (ConstraintLayout.LayoutParams)scrollClothesList.getLayoutParams();
        layParams.width = Singleton.ScreenWidth; //重设定宽度
        scrollClothesList.setLayoutParams(layParams);

        //关闭
        findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A nonzero right margin on rightSpace is read as the clothes panel being open;
                // the first close tap only brings back the select button and runs the animation
                // instead of finishing.
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)rightSpace.getLayoutParams();
                if(layoutParams.rightMargin != 0){ //右侧拉开了，左移
                    btnSelect.setVisibility(View.VISIBLE);
                    Singleton.startTranslateAnimation(rightSpace,3,0,300);
                }else{
                    Singleton.AddUserLog("品牌列表，关闭");
                    finish();
                }
            }
        });

        //选择该品牌
        findViewById(R.id.btnSelect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading starts together with the animation, so the request is already underway
                // while the panel slides.
                Singleton.startTranslateAnimation(rightSpace,3,Singleton.ScreenWidth,300);
                LoadClothesList();
            }
        });

        //滑动事件
        scrollClothesList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Checked only on finger release, so one drag triggers at most one load.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // Releasing at or above the top restarts from page one and clears the list.
                    if(v.getScrollY() <= 0) //滑动顶点
                        LoadClothesList();
                    else if(v.getScrollY() + v.getHeight() >= ((ScrollView)v).getChildAt(0).getHeight()){ //到达底部了，加载更多
                        if(pageIndex < pageCount) { //还有数据
                            pageIndex++;
                            LoadClothesPage();
                        }
                    }
                }
                // Returning false leaves the touch to the ScrollView, so normal scrolling still
                // works.
                return false;
            }
        });

    }

    //加载品牌列表
    void LoadBrandList(){
        //正在加载
        TextView lblLoading = new TextView(this);
        // The placeholder is also a retry button, since tapping it calls LoadBrandList again.
        lblLoading.setLayoutParams(Singleton.getLayoutParams(0,200,0,0,0,0));
        lblLoading.setText("正在加载...");
        lblLoading.setTextSize(16);
        lblLoading.setGravity(Gravity.CENTER);
        lblLoading.setTextColor(getResources().getColor(R.color.click_darkgray_to_red));
        lblLoading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadBrandList();
            }
        });
        linearBrand.addView(lblLoading);

        Singleton.downloadStringByApi("API_Clothes.ashx", "ClothesBrandList=yes", new CallBackString() {
            @Override
            public void getString(String data) {
                // Clears the placeholder; on a retry, earlier brand rows or messages are cleared
                // here as well.
                linearBrand.removeAllViews(); //移走加载信息
                // Any response shorter than 20 characters is treated as having no brands, and the
                // message shown is tappable to retry.
                if(data.length() < 20){ //没有值
                    TextView lblLoading = new TextView(PgClothesBrandList.this);
                    lblLoading.setLayoutParams(Singleton.getLayoutParams(0,200,0,0,0,0));
                    lblLoading.setText("没有品牌数据！");
                    lblLoading.setTextSize(16);
                    lblLoading.setGravity(Gravity.CENTER);
                    lblLoading.setTextColor(getResources().getColor(R.color.click_darkgray_to_red));
                    lblLoading.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoadBrandList();
                        }
                    });
                    linearBrand.addView(lblLoading);
                    return;
                }

                try{
                    // Parse failure here, or a missing field in any row, falls to the catch below
                    // and replaces the whole grid with a retry message.
                    jsonData = new JSONArray(data);
                    lblTitle2.setText("请选择一个品牌");

                    // Icons are square and three fit a row, e.g. a 1080 px screen gives 360 px
                    // icons and 360 px rows.
                    int linearHeight = Singleton.ScreenWidth / 3;

                    Drawable drawableA = getResources().getDrawable(R.drawable.bg_brand_1);
                    Drawable drawableB = getResources().getDrawable(R.drawable.bg_brand_2);

                    //逐条显示数据
                    LinearLayout linearA = null;
                    // Sized from the parsed array so each index i has a slot for its icon.
                    btnItems = new ImageView[jsonData.length()];
                    for(int i = 0; i < jsonData.length();i++){
                        // A new row starts at every third item; since index 0 starts one, linearA
                        // is always set before the first addView.
                        if(i % 3 == 0){ //换行
                            linearA = new LinearLayout(PgClothesBrandList.this);
                            linearA.setOrientation(LinearLayout.HORIZONTAL);
                            linearA.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,linearHeight));
                            linearBrand.addView(linearA);
                        }

                        ImageView imgView = new ImageView(PgClothesBrandList.this);
                        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imgView.setLayoutParams(new LinearLayout.LayoutParams(linearHeight, linearHeight));
                        // Background alternates by index, not by column, so with three per row the
                        // first icon alternates between rows: row one A B A, row two B A B.
                        if(i % 2 == 0) imgView.setBackground(drawableA);
                        else imgView.setBackground(drawableB);
                        linearA.addView(imgView);

                        // The tag holds the array index that btBrand_Click casts back to int.
                        imgView.setTag(i);
                        imgView.setOnClickListener(new btBrand_Click());

                        // Each icon downloads its own image; the callback sets the bitmap on the
                        // image view captured for that iteration.
                        Singleton.downloadImage(jsonData.getJSONObject(i).getString("IconPath"), "ClothesBrand", new CallBackImage() {
                            @Override
                            public void getImage(Bitmap bitmap) {
                                imgView.setImageBitmap(bitmap);
                            }
                        }); //下载图片
                        btnItems[i] = imgView;
                    }

                }catch (Exception ex){
                    linearBrand.removeAllViews(); //移走加载信息
                    TextView lblLoading = new TextView(PgClothesBrandList.this);
                    lblLoading.setLayoutParams(Singleton.getLayoutParams(0,200,0,0,0,0));
                    lblLoading.setText("加载出错，点击重新加载！");
                    lblLoading.setTextSize(16);
                    lblLoading.setGravity(Gravity.CENTER);
                    lblLoading.setTextColor(getResources().getColor(R.color.click_darkgray_to_red));
                    lblLoading.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoadBrandList();
                        }
                    });
                    linearBrand.addView(lblLoading);
                }
            }
        });
    }

    //点击品牌图标
    class btBrand_Click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Reads the index stored by LoadBrandList; the loop then highlights that icon and
            // restores the alternating background of any other icon marked selected.
            int clickItem = (int)v.getTag(); //第几项

            for(int i=0;i<btnItems.length;i++){
                if(i == clickItem){
                    btnItems[i].setSelected(true);
                    btnItems[i].setBackground(getResources().getDrawable(R.drawable.bg_layer_selected)); //选择高亮
                }else if(btnItems[i].isSelected()){ //移除高亮哪个
                    if(i % 2 == 0) btnItems[i].setBackground(getResources().getDrawable(R.drawable.bg_brand_1));
                    else btnItems[i].setBackground(getResources().getDrawable(R.drawable.bg_brand_2));
                }
            }

            //描述信息
            try{
                // The select button is enabled only when the brand has at least one item.
                resultCount = jsonData.getJSONObject(clickItem).getInt("ClothesNumber"); //衣服数量
                if(resultCount > 0) btnSelect.setEnabled(true);
                else btnSelect.setEnabled(false);

                // Stored for the later page requests; the stored count also drives pageCount.
                clothesBrandID = jsonData.getJSONObject(clickItem).getInt("ClothesBrandID"); //记录品牌ID
                lblTitle.setText(jsonData.getJSONObject(clickItem).getString("Name")); //品牌名称
                // Counts above 100 are shown as 100+, while paging still uses the exact value.
                if(resultCount > 100){
                    lblTitle2.setText("共 100+ 件");
                }else {
                    lblTitle2.setText("共 " + resultCount + " 件");
                }
            }catch (Exception ex){
                btnSelect.setEnabled(false);
                lblTitle.setText("出错了");
                lblTitle2.setText("出错了");
                ex.printStackTrace();
            }
        }
    }

    //加载商品-列表（弹出这个列表的时候）
    void LoadClothesList(){
        btnSelect.setVisibility(View.GONE); //去除选择按钮
        pageIndex = 1;
        // Ceiling division: 45 items at 20 per page gives 45 / 20 = 2 with remainder 5, so
        // pageCount is 3; 40 items gives exactly 2; 0 items gives 0.
        pageCount = resultCount % pageSize == 0? resultCount / pageSize : resultCount / pageSize + 1;
        // Clearing here and resetting pageIndex to 1 makes LoadClothesPage show the loading text
        // and treat the reply as a first page.
        linearClothesList.removeAllViews(); //清空列表

        LoadClothesPage();
    }

    //加载商品-列表明细--（多次执行）
    void LoadClothesPage(){
        // Past the last page, only a toast is shown; page 1 is always requested, even when
        // pageCount is 0.
        if(pageIndex > 1 && pageIndex > pageCount){
            Toast.makeText(this,"没有更多了",Toast.LENGTH_SHORT).show();
            return; //到底了
        }

        // Later pages append below existing rows, so no placeholder is added for them.
        if(pageIndex == 1){ //第一页，显示正在加载的文字，第二页不显示
            //正在加载
            TextView lblLoading = new TextView(this);
            lblLoading.setLayoutParams(Singleton.getLayoutParams(0,200,0,0,0,0));
            lblLoading.setText("正在加载...");
            lblLoading.setTextSize(16);
            lblLoading.setGravity(Gravity.CENTER);
            lblLoading.setTextColor(getResources().getColor(R.color.click_darkgray_to_red));
            lblLoading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadClothesList();
                }
            });
            linearClothesList.addView(lblLoading);
        }

        // Snapshot of the page this request is for, compared with pageIndex when the reply comes
        // back.
        final int page = pageIndex;
        Singleton.downloadStringByApi("API_Clothes.ashx", "SearchClothesByBrandID=yes&ClothesBrandID=" + clothesBrandID +
                "&PageIndex=" + pageIndex + "&PageSize=" + pageSize, new CallBackString() {
            @Override
            public void getString(String data) {
                // A later page asked before a reset to page 1 is no longer wanted, so it does not
                // take the first-page branch.
                if(page > pageIndex) return;
                // A first-page reply replaces the placeholder; a reply shorter than 10 characters
                // becomes a tappable retry message and nothing is parsed.
                if(pageIndex == 1){ //首次加载
                    linearClothesList.removeAllViews(); //移走加载信息
                    if (data.length() < 10) {
                        TextView lblExcept = new TextView(PgClothesBrandList.this);
                        lblExcept.setText("加载失败，请重试");
                        lblExcept.setTextSize(16);
                        lblExcept.setGravity(Gravity.CENTER);
                        lblExcept.setTextColor(getResources().getColor(R.color.FontGrayColor));
                        lblExcept.setLayoutParams(Singleton.getLayoutParams(0,300,0,0,0,0));
                        linearClothesList.addView(lblExcept);
                        lblExcept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LoadClothesList();
                            }
                        });
                        return; //加载失败
                    }
                }

                //第二次或以后的
                if(pageIndex > 1 && data.length() < 10){ //没有数据
                    Toast.makeText(PgClothesBrandList.this,"没有更多了",Toast.LENGTH_SHORT).show();
                    return; //到底了
                }

                //分析数据
                try {
                    // A parse error or missing field on any page clears the whole list, rows from
                    // earlier pages included, and shows a retry message.
                    JSONArray jsonClothes = new JSONArray(data);
                    LinearLayout linearA = null;

                    // Two columns share the screen width minus a 6 dp gap; height keeps the
                    // 466:350 ratio, e.g. width 350 gives height 350 * 466 / 350 = 466, with the
                    // multiply done first so the integer division keeps precision.
                    int width = (Singleton.ScreenWidth - Singleton.dpTopx(6)) / 2;
                    int height = width * 466 / 350; //比例466：350

                    //绑定表格的数据
                    for(int i = 0; i < jsonClothes.length(); i++){
                        // Each pair of items shares a row, 25 dp taller than the image to fit the
                        // one-line title under it.
                        if(i % 2 == 0){ //换行
                            linearA = new LinearLayout(PgClothesBrandList.this);
                            linearA.setOrientation(LinearLayout.HORIZONTAL);
                            linearA.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, height + Singleton.dpTopx(25)));
                            linearClothesList.addView(linearA);
                        }

                        LinearLayout linearB = new LinearLayout(PgClothesBrandList.this);
                        linearB.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams paramsB = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
                        // Only the left item of a pair gets the end margin, which makes the 6 dp
                        // gap subtracted above.
                        if(i % 2 == 0) paramsB.setMarginEnd(Singleton.dpTopx(6));
                        linearB.setLayoutParams(paramsB);
                        linearA.addView(linearB);

                        ImageView imgView = new ImageView(PgClothesBrandList.this);
                        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imgView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                        linearB.addView(imgView);

                        //下载图片
                        Singleton.downloadImage(jsonClothes.getJSONObject(i).getString("SmallPath_Preview"), "Clothes", new CallBackImage() {
                            @Override
                            public void getImage(Bitmap bitmap) {
                                imgView.setImageBitmap(bitmap);
                            }
                        });
                        // Each listener keeps its own ClothesID, so the tap does not depend on the
                        // row index.
                        imgView.setOnClickListener(new btnImageSelected(jsonClothes.getJSONObject(i).getInt("ClothesID")));

                        TextView lblTitle = new TextView(PgClothesBrandList.this);
                        lblTitle.setLayoutParams(Singleton.getLayoutParams(0, 20,10,0,10,0));
                        lblTitle.setLines(1);
                        lblTitle.setGravity(Gravity.CENTER);
                        lblTitle.setText(jsonClothes.getJSONObject(i).getString("Title")); //内容
                        lblTitle.setTextSize(12);
                        lblTitle.setTextColor(getResources().getColor(R.color.FontHighlightColor));
                        linearB.addView(lblTitle);
                    }
                }
                catch (Exception ex) {
                    linearClothesList.removeAllViews(); //移走加载信息
                    TextView lblLoading = new TextView(PgClothesBrandList.this);
                    lblLoading.setLayoutParams(Singleton.getLayoutParams(0,200,0,0,0,0));
                    lblLoading.setText("加载出错，点击重新加载！");
                    lblLoading.setTextSize(16);
                    lblLoading.setGravity(Gravity.CENTER);
                    lblLoading.setTextColor(getResources().getColor(R.color.click_darkgray_to_red));
                    lblLoading.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoadClothesList();
                        }
                    });
                    linearClothesList.addView(lblLoading);
                }

                //下拉效果
                if(pageIndex > 1){ //下滑
                    scrollClothesList.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollClothesList.smoothScrollBy(0,Singleton.dpTopx(120));
                        }
                    });
                }

            }
        });
    }

    //加载商品，选择事件
    class btnImageSelected implements View.OnClickListener{
        /**
         * Fixed per list item when the listener is built in LoadClothesPage.
         */
        int clothesID;
        public btnImageSelected(int _clothesID){
            clothesID = _clothesID;
        }

        @Override
        public void onClick(View v) {
            // Opens the detail page with fitting enabled for the garment chosen here.
            Intent i = new Intent(PgClothesBrandList.this, PgFittingClothesDetail.class);
            i.putExtra("ClothesID", clothesID);
            i.putExtra("IsEnabledFitting", true); //启用试穿按钮
            startActivity(i); //打开衣服详情
            Singleton.AddUserLog("品牌列表，衣服详情，ID=" + clothesID);
        }
    }

    //按返回键时，关闭窗口
    @Override
    public void onBackPressed() {
        // Same panel-open test as the close button: the first back press only brings back the
        // select button and runs the animation, and a later one closes the activity.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)rightSpace.getLayoutParams();
        if(layoutParams.rightMargin != 0){ //右侧拉开了，左移
            btnSelect.setVisibility(View.VISIBLE);
            Singleton.startTranslateAnimation(rightSpace,3,0,300);
        }else{
            super.onBackPressed();
            Singleton.AddUserLog("品牌列表，关闭");
        }
    }
}
