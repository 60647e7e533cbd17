/*
 * Shows a clothes search screen in two stages: a grid of category buttons fetched from the server,
 * then a paged list of matching clothes. LoadSort downloads grouped categories and builds
 * SearchItem buttons. btSort_Click keeps the selection consistent and turns it into the shared
 * fields sex, ageBegin, ageEnd, clothesSortIDs and resultCount, then asks the server for a match
 * count. btnSelect slides rightSpace aside and calls LoadClothesList, which uses those same fields
 * to request pages through LoadClothesPage. So a selection must happen before the list is loaded.
 * Back and return reverse the slide before they close the screen.
 */
package net.fenvofen.clothing.Fitting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

import net.fenvofen.clothing.Controls.CallBackImage;
import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity behind the search screen; it reads the screen width and helpers from Singleton and
 * calls API_Clothes.ashx for categories, counts and pages.
 */
public class PgFittingClothesSearch extends PgBaseActivity {
    ScrollView scrollSort,scrollClothesList;
    LinearLayout linearSort,linearClothesList;
    Space rightSpace;
    TextView lblTitle,lblTitle2,btnSelect;
    int clothesBrandID;

    JSONArray jsonData; //云端下来的分类数据
    List<SearchItem> btnItems;//按钮列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_fitting_clothes_search);
        linearSort=findViewById(R.id.linearSort);
        linearClothesList=findViewById(R.id.linearClothesList);
        rightSpace=findViewById(R.id.rightSpace);
        lblTitle=findViewById(R.id.lblTitle);
        lblTitle2=findViewById(R.id.lblTitle2);
        btnSelect=findViewById(R.id.btnSelect);
        scrollSort=findViewById(R.id.scrollSort);
        scrollClothesList=findViewById(R.id.scrollClothesList);

        // The category request starts right after the views are bound, because its callback fills
        // linearSort and lblTitle2.
        Singleton.AddUserLog("衣服搜索，打开");
        LoadSort();

        //设置scrollViewWidth宽度
        ConstraintLayout.LayoutParams viewParams = (ConstraintLayout.LayoutParams) scrollClothesList.getLayoutParams();
        // The clothes list is sized to the full screen width instead of following its constraints,
        // so it matches the distance btnSelect slides rightSpace.
        viewParams.width = Singleton.ScreenWidth;
        scrollClothesList.setLayoutParams(viewParams);

        //返回、关闭按钮
        findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-zero right margin on rightSpace is treated as the clothes list being in
                // view. Return then slides it back to 0 and shows btnSelect again, which
                // LoadClothesList hid, instead of closing the activity.
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rightSpace.getLayoutParams();
                if (layoutParams.rightMargin!=0){
                    btnSelect.setVisibility(View.VISIBLE);
                    Singleton.startTranslateAnimation(rightSpace,3,0,300);
                    return;
                }
                Singleton.AddUserLog("衣服搜索，关闭");
                finish();
            }
        });

        //选择按钮
        findViewById(R.id.btnSelect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides rightSpace by a full screen width, then reloads from page 1 with the
                // current selection fields.
                Singleton.startTranslateAnimation(rightSpace,3,Singleton.ScreenWidth,300);
                LoadClothesList();
            }
        });
        //衣服列表滚动触发加载下一页
        scrollClothesList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The check runs only when the finger lifts, so each gesture triggers at most one
                // load.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                    // Releasing at the very top reloads from page 1. Reaching the bottom, where
                    // scrollY plus the view height covers the child's height, asks for the next
                    // page.
                    if(view.getScrollY() <= 0){
                        LoadClothesList();//滚动到头部了
                    }else if(view.getScrollY()+view.getHeight() >= ((ScrollView) view).getChildAt(0).getHeight()){//滚动到底部了
                        // pageIndex moves forward only while pages remain. For example, with
                        // pageCount 3 the bottom gesture loads pages 2 and 3 and then does
                        // nothing.
                        if (pageIndex<pageCount){
                            pageIndex++;
                            LoadClothesPage();
                        }
                    }
                }
                // Returning false leaves the event to the ScrollView, so normal scrolling still
                // works.
                return false;
            }
        });
    }

    /**
     * Puts a tappable loading label in linearSort, then downloads the category groups. The
     * callback either shows a retry label or builds the three-column button grid from btnItems.
     */
    void LoadSort(){
        TextView t=new TextView(this);
        t.setLayoutParams(Singleton.getLayoutParams(0,200,0,0,0,0));
        t.setText("正在加载...");
        t.setTextSize(16);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(getResources().getColor(R.color.click_darkgray_to_red));
        //点击重新加载
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               LoadSort();
            }
        });
        // Tapping the placeholder calls LoadSort again, which adds another placeholder and sends
        // another request.
        linearSort.addView(t);


        // The callback clears linearSort first, so the loading label goes away whatever the
        // outcome.
        Singleton.downloadStringByApi("API_Clothes.ashx", "ClothesSortSearch=yes", new CallBackString() {
            @Override
            public void getString(String data) {
                linearSort.removeAllViews();

                // Any reply shorter than 20 characters counts as having no categories, and a retry
                // label is shown instead.
                if(data.length()<20){//无数据
                    TextView t=new TextView(PgFittingClothesSearch.this);
                    t.setLayoutParams(Singleton.getLayoutParams(0,200,0,0,0,0));
                    t.setText("没有分类数据！");
                    t.setTextSize(16);
                    t.setGravity(Gravity.CENTER);
                    t.setTextColor(getResources().getColor(R.color.click_darkgray_to_red));
                    //点击重新加载
                    t.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoadSort();
                        }
                    });
                    linearSort.addView(t);
                    return;
                }

                try {

                    //布局数据
                    jsonData = new JSONArray(data);
                    // btnItems is rebuilt from scratch on each successful reply. The tag given to
                    // each button later is its index in this list.
                    lblTitle2.setText("请选择分类");
                    btnItems =new ArrayList<>();
                    //加载分类
                    for (int i = 0; i< jsonData.length(); i++){
                        JSONObject jsonObject=jsonData.getJSONObject(i);
                        // Each top-level object is one group, carrying Group, RejectClothesSortIDs
                        // and its own ClothesSortID. Its Data array holds the selectable items.
                        JSONArray items=jsonObject.getJSONArray("Data");
                        for (int j = 0; j<items.length(); j++){
                            SearchItem sortItem=new SearchItem(PgFittingClothesSearch.this);
                            sortItem.setScaleType(ImageView.ScaleType.FIT_XY);
                            sortItem.setPadding(Singleton.dpTopx(25),Singleton.dpTopx(25),Singleton.dpTopx(25),Singleton.dpTopx(25));
                            // Icons arrive asynchronously and are set on the captured sortItem, so
                            // a button can be laid out before its image appears.
                            Singleton.downloadImage(items.getJSONObject(j).getString("IconPath"), "ClothesSort", new CallBackImage() {
                                @Override
                                public void getImage(Bitmap bmp) {
                                    sortItem.setImageBitmap(bmp);
                                }
                            });
                            sortItem.name=items.getJSONObject(j).getString("Name");
                            // Group-level values are copied onto every item. Grouping and
                            // rejection can then be checked per button without looking at jsonData
                            // again.
                            sortItem.groupName=jsonObject.getString("Group");
                            sortItem.rejectClothesSortIDs=jsonObject.getString("RejectClothesSortIDs");
                            sortItem.clothesSortID =items.getJSONObject(j).getInt("ClothesSortID");
                            // parentID is the group's ClothesSortID. Other groups' reject lists
                            // are matched against this value, not against the item's own ID.
                            sortItem.parentID =jsonObject.getInt("ClothesSortID");
                            btnItems.add(sortItem);
                        }
                    }
                } catch (Exception e) {
                    // A parse failure replaces everything with a retry label and returns. The grid
                    // is built only after every group has parsed.
                    linearSort.removeAllViews();
                    TextView t=new TextView(PgFittingClothesSearch.this);
                    t.setLayoutParams(Singleton.getLayoutParams(0,200,0,0,0,0));
                    t.setText("加载出错，点击重新加载！");
                    t.setTextSize(16);
                    t.setGravity(Gravity.CENTER);
                    t.setTextColor(getResources().getColor(R.color.click_darkgray_to_red));
                    //点击重新加载
                    t.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoadSort();
                        }
                    });
                    linearSort.addView(t);
                    return;
                }

                // Every third button starts a new horizontal row. If the screen is 1080 wide and
                // dpTopx(6) gives 18, each button is (1080-18)/3 = 354 square, and each row is 354
                // plus dpTopx(3) tall.
                LinearLayout linear=null;
                //设置按钮宽度为屏幕的1/3
                int btWidth=(Singleton.ScreenWidth-Singleton.dpTopx(6))/3;
                for (int i = 0; i< btnItems.size(); i++){
                    // m is the column. Columns 0 and 1 get an end margin of dpTopx(3), so two gaps
                    // use up the dpTopx(6) taken off before dividing by three. For i=4, m=1, so
                    // the item is the middle of row two.
                    int m=i%3;
                    if (m==0) {
                        linear=new LinearLayout(PgFittingClothesSearch.this);//一行3个按钮，每3个按钮换下一行
                        linear.setOrientation(LinearLayout.HORIZONTAL);
                        linear.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, Singleton.dpTopx(3)+btWidth));
                        linearSort.addView(linear);
                    }

                    LinearLayout vertical=new LinearLayout(PgFittingClothesSearch.this);
                    vertical.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams( btWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                    if (m!=2) lp.setMarginEnd(Singleton.dpTopx(3));
                    vertical.setLayoutParams(lp);
                    linear.addView(vertical);

                    SearchItem btnItem= btnItems.get(i);

                    btnItem.setLayoutParams(new LinearLayout.LayoutParams( btWidth, btWidth));
                    vertical.addView(btnItem);
                    // The tag stores the list index so btSort_Click can find the SearchItem and
                    // its data.
                    btnItem.setTag(i);
                    btnItem.setBackground(getResources().getDrawable(R.drawable.click_bg_button_color_selected));
                    btnItem.setOnClickListener(new btSort_Click());

                    TextView t=new TextView(PgFittingClothesSearch.this);
                    t.setLayoutParams(Singleton.getLayoutParams(0,20,10,-20,10,0));
                    t.setLines(1);
                    t.setGravity(Gravity.CENTER);
                    t.setText(btnItem.name);
                    t.setTextSize(13);
                    t.setTextColor(getResources().getColor(R.color.FontHighlightColor));
                    vertical.addView(t);
                }
            }
        });

    }

    //选择分类单击事件
    class btSort_Click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Toggles the tapped button and clears the other buttons it conflicts with. It then
            // rebuilds every query field from the buttons still selected and asks for a match
            // count.
            int itemIndex=(int) v.getTag();
            SearchItem btnItem1= btnItems.get(itemIndex);
            // Clearing others happens whether the tap selected or deselected the button.
            btnItem1.setSelected(!btnItem1.isSelected());
            for (int i = 0; i< btnItems.size(); i++){
                SearchItem btnItem2= btnItems.get(i);
                // Inside one group only one ID may stay selected. Each other item in the group is
                // cleared, so the group works as a single choice.
                if (btnItem2.groupName.equals(btnItem1.groupName)){//同一分组
                    if (btnItem2.clothesSortID !=btnItem1.clothesSortID){
                        btnItem2.setSelected(false);//同一分组单选
                    }
                }else{
                    // Commas are added to both sides so IDs match whole values only. A reject list
                    // "3,12" becomes ",3,12,", which matches parentID 12 but not parentID 1 or 2.
                    if(btnItem1.rejectClothesSortIDs.length()>0 && ("," +btnItem1.rejectClothesSortIDs+",").contains("," +btnItem2.parentID+",")) {
                        btnItem2.setSelected(false);//拒绝选择
                    }
                }

            }

            //查询结果数量；
            resultCount =0;
            // The fields are reset before the rescan, so deselecting everything leaves sex and the
            // ages at -1, clothesSortIDs at "," and resultCount at 0.
            resultName="";
            sex=-1;
            ageBegin=-1;
            ageEnd=-1;
            // Positive IDs are added with a trailing comma. Selecting 5 and 9 gives ",5,9,", the
            // same comma-wrapped form used for reject lists.
            clothesSortIDs=",";
            for (int i = 0; i< btnItems.size(); i++){
                SearchItem btnItem2= btnItems.get(i);
                if (btnItem2.isSelected()){

                    // IDs -1 and -2 set sex to 1 and 0 and are never added to clothesSortIDs. If
                    // neither is selected, sex is sent as -1.
                    if (btnItem2.clothesSortID == -1){//性别分类查询
                        sex=1;
                    }else if (btnItem2.clothesSortID == -2){
                        sex=0;
                    }

                    // IDs -3 to -7 map to fixed age ranges, from 3–12 up to 56–200. If more than
                    // one is selected, the last in list order sets the range.
                    if (btnItem2.clothesSortID == -3){//年龄分类查询
                        ageBegin=3;
                        ageEnd=12;
                    }else if (btnItem2.clothesSortID == -4){
                        ageBegin=13;
                        ageEnd=18;
                    }else if (btnItem2.clothesSortID == -5){
                        ageBegin=19;
                        ageEnd=35;
                    }else if (btnItem2.clothesSortID == -6){
                        ageBegin=36;
                        ageEnd=55;
                    }else if (btnItem2.clothesSortID == -7){
                        ageBegin=56;
                        ageEnd=200;
                    }
                    // resultName joins the selected names with "+" in list order. It is both the
                    // title and the key used to drop stale count replies.
                    if (btnItem2.clothesSortID >0) clothesSortIDs =clothesSortIDs+ btnItem2.clothesSortID +",";
                    if (resultName.length()==0){
                        resultName=btnItem2.name;
                    }else{
                        resultName=resultName+"+"+btnItem2.name;
                    }
                }
            }
            // With nothing selected the titles are reset and btnSelect is disabled, so the list
            // cannot load without criteria.
            if(resultName.length()==0){
                lblTitle.setText("衣服搜索");
                lblTitle2.setText("请选择搜索条件");
                btnSelect.setEnabled(false);
            } else {
                lblTitle.setText(resultName);
                lblTitle2.setText("正在计算...");
                // The name is captured now so the callback can compare it with resultName once the
                // reply arrives.
                final String name = resultName;

                // Sends the same parameters the list request uses, so the count matches what
                // LoadClothesList will page through.
                Singleton.downloadStringByApi("API_Clothes.ashx", "ClothesSearchNumberBySortIDs=yes&Sex="+sex+"&ClothesSortIDs="+ clothesSortIDs +"&AgeBegin="+ageBegin+"&AgeEnd="+ageEnd, 200, 3000, new CallBackString() {
                    @Override
                    public void getString(String data) {
                        // A count for a choice the user has changed since is dropped.
                        if (!name.equals(resultName)) return;
                        // A successful reply starts with "T". Removing "T:" leaves the number, so
                        // "T:37" gives 37.
                        if (data.startsWith("T")){
                            resultCount =Integer.parseInt(data.replace("T:",""));
                            // Only the label is capped. resultCount keeps the real value and
                            // LoadClothesList uses it for pageCount.
                            if (resultCount >100){
                                lblTitle2.setText("共 100+ 件");
                            } else {
                                lblTitle2.setText("共 " + resultCount + " 件");
                            }

                        }else{
                            lblTitle2.setText("发生错误！");
                        }
                        // On an error reply resultCount is still 0 from the reset, so btnSelect
                        // stays disabled.
                        btnSelect.setEnabled(resultCount >0);
                    }
                });
            }

        }
    }

    //选择分类控件
    class SearchItem extends AppCompatImageView {
        /**
         * An image button that also holds the category data copied from the server in LoadSort.
         */
        public SearchItem(@NonNull Context context) {
            super(context);
        }
        /**
         * Negative values stand for the sex and age choices handled in btSort_Click. Positive
         * values become part of clothesSortIDs.
         */
        int clothesSortID;
        String name;
        String groupName;
        String rejectClothesSortIDs;
        int parentID;
    }

    /**
     * pageIndex counts from 1. pageCount is worked out from resultCount in LoadClothesList, and
     * both requests read the search fields below.
     */
    int pageSize=20;
    int pageIndex=1;
    int pageCount=0;
    int resultCount =0;
    String resultName;
    int sex;//性别
    int ageBegin;//起始年龄
    int ageEnd;//结束年龄
    String clothesSortIDs; //搜索分类ID
    /**
     * Starts a fresh list. It hides btnSelect, resets to page 1, clears earlier results and
     * requests the first page.
     */
    void LoadClothesList(){
        btnSelect.setVisibility(View.GONE);
        pageIndex=1;
        // Ceiling division: a resultCount of 45 gives 2 full pages plus 1, so 3. Forty gives
        // exactly 2, and zero gives 0.
        pageCount = resultCount % pageSize==0?resultCount/pageSize:resultCount/pageSize+1;
        linearClothesList.removeAllViews();
        LoadClothesPage();
    }

    void LoadClothesPage(){
        // Page 1 always goes through even when pageCount is 0. A later page past pageCount only
        // shows a toast.
        if (pageIndex>1 && pageIndex>pageCount){
            Toast.makeText(PgFittingClothesSearch.this,"没有更多了", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the first page shows a loading placeholder, because later pages are added below
        // results already shown.
        if (pageIndex==1){
            TextView t=new TextView(PgFittingClothesSearch.this);
            t.setLayoutParams(Singleton.getLayoutParams(0,200,0,0,0,0));
            t.setText("正在加载...");
            t.setTextSize(16);
            t.setGravity(Gravity.CENTER);
            t.setTextColor(getResources().getColor(R.color.click_darkgray_to_red));
            //点击重新加载
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadClothesList();
                }
            });
            linearClothesList.addView(t);
        }
        // The page number is captured now, because pageIndex may change before the reply arrives.
        final int page = pageIndex;
        Singleton.downloadStringByApi("API_Clothes.ashx", "ClothesSearchListBySortIDs=yes&Sex="+sex+"&ClothesSortIDs="+ clothesSortIDs +"&AgeBegin="+ageBegin+"&AgeEnd="+ageEnd+"&PageIndex="+pageIndex+"&PageSize="+pageSize, new CallBackString() {
            @Override
            public void getString(String data) {
                // A later page asked before a reload to page 1 is no longer wanted.
                if (page > pageIndex) return;
                // The first page clears the placeholder. A reply under 10 characters then counts
                // as a failure and gets a retry label.
                if (pageIndex==1){
                    linearClothesList.removeAllViews();

                    if(data.length()<10){//无数据
                        TextView t=new TextView(PgFittingClothesSearch.this);
                        t.setText("加载失败，请重试");
                        t.setTextSize(16);
                        t.setGravity(Gravity.CENTER);
                        t.setTextColor(getResources().getColor(R.color.FontGrayColor));
                        t.setLayoutParams(Singleton.getLayoutParams(0,300,0,0,0,0));
                        linearClothesList.addView(t);
                        t.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                LoadClothesList();
                            }
                        });
                        return;
                    }
                }
                // For later pages a short reply means the end was reached, and the rows already
                // shown stay untouched.
                if(pageIndex>1 && data.length()<10){
                    Toast.makeText(PgFittingClothesSearch.this,"没有更多了", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    //布局数据
                    JSONArray jsonData = new JSONArray(data);
                    // Rows are appended to linearClothesList, so each page adds below the last. A
                    // page with an odd count ends in a half row, and the next page starts a new
                    // one. This local jsonData hides the category field of the same name.
                    LinearLayout linear=null;
                    // Two columns with one dpTopx(6) gap. If the screen is 1080 wide and dpTopx(6)
                    // gives 18, each image is 531 wide.
                    int btnWidth=(Singleton.ScreenWidth-Singleton.dpTopx(6))/2;
                    // The height keeps a 350:466 width-to-height ratio with integer division, so
                    // 531*466/350 gives 706.
                    int btnHeight=btnWidth*466/350;
                    for (int i = 0; i< jsonData.length(); i++){
                        // An even index opens a new row that is dpTopx(25) taller than the image,
                        // which leaves room for the title line.
                        if (i%2==0) {

                            linear=new LinearLayout(PgFittingClothesSearch.this);//一行2件，每2件换下一行
                            linear.setOrientation(LinearLayout.HORIZONTAL);
                            linear.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, Singleton.dpTopx(25)+btnHeight));
                            linearClothesList.addView(linear);
                        }
                        LinearLayout vertical=new LinearLayout(PgFittingClothesSearch.this);
                        vertical.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams( btnWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                        // Only the left item of each pair gets the end margin, and it uses the gap
                        // taken off the width.
                        if (i%2==0) lp.setMarginEnd(Singleton.dpTopx(6));
                        vertical.setLayoutParams(lp);
                        linear.addView(vertical);

                        ImageView imageView=new ImageView(PgFittingClothesSearch.this);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setLayoutParams(new LinearLayout.LayoutParams( btnWidth, btnHeight));
                        vertical.addView(imageView);
                        Singleton.downloadImage(jsonData.getJSONObject(i).getString("SmallPath_Preview"),"Clothes", new CallBackImage() {
                            @Override
                            public void getImage(Bitmap bmp) {
                                imageView.setImageBitmap(bmp);
                            }
                        });
                        // Each image gets its own listener holding the ClothesID that opens its
                        // detail page.
                        imageView.setOnClickListener(new btnImageSelected(jsonData.getJSONObject(i).getInt("ClothesID")));

                        TextView t=new TextView(PgFittingClothesSearch.this);
                        t.setLayoutParams(Singleton.getLayoutParams(0,20,10,0,10,0));
                        t.setLines(1);
                        t.setGravity(Gravity.CENTER);
                        t.setText(jsonData.getJSONObject(i).getString("Title"));
                        t.setTextSize(12);
                        t.setTextColor(getResources().getColor(R.color.FontHighlightColor));
                        vertical.addView(t);

                    }
                } catch (Exception e) {
                    // A parse error clears every page already shown, not just the failing one, and
                    // offers a reload from page 1.
                    linearClothesList.removeAllViews();
                    TextView t=new TextView(PgFittingClothesSearch.this);
                    t.setLayoutParams(Singleton.getLayoutParams(0,200,0,0,0,0));
                    t.setText("加载出错，点击重新加载！");
                    t.setTextSize(16);
                    t.setGravity(Gravity.CENTER);
                    t.setTextColor(getResources().getColor(R.color.click_darkgray_to_red));
                    //点击重新加载
                    t.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoadClothesList();
                        }
                    });
                    linearClothesList.addView(t);
                }

                // The scroll is posted so it runs after the new rows are laid out, and page 1 is
                // not scrolled at all.
                if (pageIndex>1){
                    scrollClothesList.post(new Runnable() {
                        @Override
                        public void run() {
                            //跳转到能滚动位置
                            scrollClothesList.smoothScrollBy(0,Singleton.dpTopx(120));
                        }
                    });
                }
            }
        });
    }

    /**
     * Click listener for one result image. It holds the ClothesID to pass on.
     */
    class btnImageSelected implements  View.OnClickListener {
        int clothesID;
        public btnImageSelected(int clothesID){
            this.clothesID=clothesID;
        }
        @Override
        public void onClick(View view) {
            // 实例化意图对象
            Intent intent = new Intent(PgFittingClothesSearch.this, PgFittingClothesDetail.class);
            // The detail screen gets the ID and a flag set to true. It also logs the opened ID.
            intent.putExtra("ClothesID", clothesID);
            intent.putExtra("IsEnabledFitting", true);
            startActivity(intent);
            Singleton.AddUserLog("品牌列表，衣服详情，ID=" + clothesID);
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the return button: the first back press closes the list panel, and only a
        // second one closes the activity and logs the close.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rightSpace.getLayoutParams();
        if (layoutParams.rightMargin!=0){
            btnSelect.setVisibility(View.VISIBLE);
            Singleton.startTranslateAnimation(rightSpace,3,0,300);
        }else{
            super.onBackPressed();
            Singleton.AddUserLog("衣服搜索，关闭");
        }

    }
}
