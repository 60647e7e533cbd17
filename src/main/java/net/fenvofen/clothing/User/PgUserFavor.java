/*
 * Shows a list of favorited clothes fetched from API_User.ashx as a two-column grid of image
 * tiles, and lets the user open a garment's detail page or select several garments and delete them
 * in one request. LoadData rebuilds the grid inside linearFitting and records each tile's
 * selection overlay in allSelect, tagged with its clothes ID. btnSelect's selected state acts as
 * the selection-mode flag that the select, select-all, tile and delete handlers all read.
 * lblTitle2 shows the total count outside selection mode and the selected count inside it. After a
 * successful delete the grid is reloaded and selection mode is switched off.
 */
package net.fenvofen.clothing.User;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import net.fenvofen.clothing.Controls.ActionSheet;
import net.fenvofen.clothing.Controls.CallBackImage;
import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.Fitting.PgFittingClothesDetail;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;

import org.json.JSONArray;

public class PgUserFavor extends PgBaseActivity {

    LinearLayout linearFitting, viewBottom;
    TextView lblTitle2;
    Button btnSelect, btnSelectAll;

    /**
     * Selection overlays of the tiles now on screen, in the same order as the fetched JSON array.
     * It is null before the first successful parse and after an empty result. Each overlay's tag
     * is its ClothesID, which the delete handler joins into the request.
     */
    ImageView[] allSelect = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_user_favor);

        linearFitting = findViewById(R.id.linearFitting);
        viewBottom = findViewById(R.id.viewBottom);
        lblTitle2 = findViewById(R.id.lblTitle2);
        btnSelect = findViewById(R.id.btnSelect);
        btnSelectAll = findViewById(R.id.btnSelectAll);

        // Starts the first load; its callback fills linearFitting, allSelect and the total shown
        // in lblTitle2.
        LoadData();

        Singleton.AddUserLog("我的收藏，打开");

        /**
         * 返回
         */
        findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Singleton.AddUserLog("我的收藏，关闭");
                finish();
            }
        });

        /**
         * 点击选择/取消，切换选择状态
         */
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's own selected state is the only record of selection mode, so
                // toggling it here also changes what a tile tap does in btnImageSelected.
                if(btnSelect.isSelected()){
                    btnSelect.setSelected(false);
                    btnSelect.setText("选择");
                    btnSelectAll.setVisibility(View.GONE);
                    // Alpha is set to the end value before the fade runs because a view
                    // AlphaAnimation does not change the view's alpha property; without this line
                    // the bar would reappear once the 300ms animation finished.
                    viewBottom.setAlpha(0);

                    AlphaAnimation alp = new AlphaAnimation(1,0);
                    alp.setDuration(300);
                    viewBottom.startAnimation(alp);

                    // Leaving selection mode clears every mark so that entering the mode again
                    // starts with nothing chosen, and the title goes back from the selected count
                    // to the total.
                    if(allSelect != null && allSelect.length > 0) {
                        for (int i = 0; i < allSelect.length; i++) {
                            allSelect[i].setSelected(false);
                        }

                        lblTitle2.setText("共" + allSelect.length + "件");
                    }else{
                        lblTitle2.setText("共0件");
                    }
                }else{
                    btnSelect.setSelected(true);
                    btnSelect.setText("取消");
                    btnSelectAll.setVisibility(View.VISIBLE);
                    viewBottom.setAlpha(1);

                    AlphaAnimation alp = new AlphaAnimation(0,1);
                    alp.setDuration(300);
                    viewBottom.startAnimation(alp);
                }
            }
        });

        /**
         * 全选
         */
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks every overlay but never unmarks; deselecting happens by tapping tiles one
                // at a time or by leaving selection mode.
                if(allSelect != null && allSelect.length > 0) {
                    for (int i = 0; i < allSelect.length; i++) {
                        allSelect[i].setSelected(true);
                    }
                    lblTitle2.setText("已选择" + allSelect.length + "件");
                }else{
                    lblTitle2.setText("共0件");
                }
            }
        });

        /**
         * 底部栏拦截点击，防止穿透
         */
        viewBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        /**
         * 点击删除按钮
         */
        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // allSelect is null or empty when no favorites were loaded, so there is nothing to
                // pick from.
                if(allSelect == null || allSelect.length == 0){
                    Toast.makeText(PgUserFavor.this, "无法选择，因为还没有任何收藏！", Toast.LENGTH_SHORT).show();
                }else {
                    int selectCount = 0;
                    String deleteString = "";

                    // Collects the tags of marked overlays in grid order, joined by commas; for
                    // example, marked tiles tagged 12 and 7 give deleteString "12,7" and
                    // selectCount 2.
                    for (int i = 0; i < allSelect.length; i++) {
                        ImageView img = allSelect[i];
                        if (img.isSelected()) {
                            selectCount++;
                            if(deleteString.length() > 0){
                                deleteString += "," + img.getTag();
                            }else{
                                deleteString = img.getTag().toString();
                            }
                        }
                    }

                    if (selectCount == 0) {
                        Toast.makeText(PgUserFavor.this, "至少应选择一个！", Toast.LENGTH_SHORT).show();
                    } else {
                        // 弹出菜单
                        final String finalDeleteString = deleteString;
                        // The sheet's single option is matched by its button text in the switch
                        // below, so the option string and the case label must stay identical or a
                        // tap does nothing.
                        ActionSheet as = new ActionSheet(
                                Singleton.ctx,
                                "确定删除所选吗？",
                                new String[]{"删除收藏"},
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Button btn = (Button) v;
                                        switch (btn.getText().toString()){
                                            case "删除收藏":
                                                // Success is judged only by the response starting
                                                // with "T"; any other reply leaves the grid and the
                                                // selection unchanged and shows the retry toast.
                                                Singleton.downloadStringByApi("API_User.ashx", "DeleteFavorMuti=yes&ClothesIDs=" + finalDeleteString, new CallBackString() {
                                                    @Override
                                                    public void getString(String str) {
                                                        if(str.startsWith("T")){
                                                            Toast.makeText(PgUserFavor.this, "已删除所选！", Toast.LENGTH_SHORT).show();
                                                            Singleton.AddUserLog("我的收藏，删除多个");

                                                            // The reload replaces the grid and resets the title
                                                            // to the new total, and the lines below leave
                                                            // selection mode without the fade animation that the
                                                            // cancel branch uses.
                                                            LoadData();

                                                            btnSelect.setSelected(false);
                                                            btnSelect.setText("选择");
                                                            btnSelectAll.setVisibility(View.GONE);
                                                            viewBottom.setAlpha(0);
                                                        }else{
                                                            Toast.makeText(PgUserFavor.this, "删除失败，请重试！", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                                break;
                                        }
                                    }
                                });
                        // The sheet is shown at the bottom centre of the window, using
                        // scrollDefault only as the anchor view that provides the window.
                        as.showAtLocation((View) findViewById(R.id.scrollDefault), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    }
                }
            }
        });

    }

    /**
     * Appends a tappable "loading" label to whatever is already in linearFitting, then requests
     * the list. The callback clears the container before drawing, so the label and any old tiles
     * disappear only when a response arrives. Tapping a loading, empty or error label calls this
     * method again.
     */
    void LoadData() {
        TextView lblError = new TextView(PgUserFavor.this);
        lblError.setLayoutParams(Singleton.getLayoutParams(0, 200, 0, 0, 0, 0));
        lblError.setText("正在加载...");
        lblError.setTextSize(16);
        lblError.setGravity(Gravity.CENTER);
        lblError.setTextColor(getResources().getColor(R.color.click_darkgray_to_red));
        lblError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadData();
            }
        });
        linearFitting.addView(lblError);

        Singleton.downloadStringByApi("API_User.ashx", "GetFavor=yes&Sex=-1&AgeBegin=-1&AgeEnd=-1", new CallBackString() {
            @Override
            public void getString(String str) {
                linearFitting.removeAllViews();

                // A response shorter than 20 characters counts as "no favorites", for example an
                // empty JSON array "[]"; allSelect is reset so the select and delete handlers
                // treat the grid as empty.
                if (str.length() < 20) {
                    // 已无收藏，清空旧的选择标识
                    allSelect = null;
                    lblTitle2.setText("共0件");

                    TextView lblError = new TextView(PgUserFavor.this);
                    lblError.setLayoutParams(Singleton.getLayoutParams(0, 200, 0, 0, 0, 0));
                    lblError.setText("没有收藏衣服！");
                    lblError.setTextSize(16);
                    lblError.setGravity(Gravity.CENTER);
                    lblError.setTextColor(getResources().getColor(R.color.click_darkgray_to_red));
                    lblError.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoadData();
                        }
                    });
                    linearFitting.addView(lblError);
                    return;
                }

                // If a field is missing or the JSON is malformed partway through, the tiles drawn
                // so far stay in place and the catch block appends an error label below them.
                try {
                    JSONArray arrData = new JSONArray(str);
                    lblTitle2.setText("共" + arrData.length() + "件");

                    LinearLayout line = null;
                    // Two tiles share each row: screen width minus the 6dp gap, halved. For
                    // example, a 1080px screen with 6dp = 18px gives tileWidth = (1080 - 18) / 2 = 531px
                    // per tile.
                    int tileWidth = (Singleton.ScreenWidth - Singleton.dpTopx(6)) / 2;
                    // Tile height keeps a 350:466 width-to-height ratio, so tileWidth = 531 gives tileHeight = 531
                    // * 466 / 350 = 706px (integer division truncates).
                    int tileHeight = tileWidth * 466 / 350;

                    // The array grows by one marker per tile drawn, in loop order; if parsing
                    // throws partway, it holds the drawn tiles' markers and no empty slot.
                    allSelect = new ImageView[0];

                    for (int i = 0; i < arrData.length(); i++) {
                        // A new horizontal row starts at every even index, so five items produce
                        // rows at i = 0, 2 and 4 and the last row holds a single tile.
                        if(i % 2 == 0){
                            line = new LinearLayout(PgUserFavor.this);
                            line.setOrientation(LinearLayout.HORIZONTAL);
                            // The row height adds 25dp to the image height, leaving room for the
                            // one-line name label under each image.
                            line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tileHeight + Singleton.dpTopx(25)));
                            linearFitting.addView(line);
                        }

                        LinearLayout item = new LinearLayout(PgUserFavor.this);
                        item.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(tileWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                        // Only the left tile of each row gets the 6dp end margin, matching the 6dp
                        // subtracted when computing tileWidth.
                        if(i % 2 == 0){
                            itemParams.setMarginEnd(Singleton.dpTopx(6));
                        }
                        item.setLayoutParams(itemParams);
                        line.addView(item);

                        ImageView img = new ImageView(PgUserFavor.this);
                        img.setScaleType(ImageView.ScaleType.FIT_XY);
                        img.setLayoutParams(new LinearLayout.LayoutParams(tileWidth, tileHeight));
                        item.addView(img);
                        // The bitmap is set through the captured img reference, so each download
                        // callback fills only its own tile, whatever order the images arrive in.
                        Singleton.downloadImage(
                                arrData.getJSONObject(i).getString("SmallPath_Preview"),
                                "Clothes",
                                new CallBackImage() {
                                    @Override
                                    public void getImage(Bitmap bitmap) {
                                        img.setImageBitmap(bitmap);
                                    }
                                });

                        // 覆盖在图片上的选择标识
                        ImageView imgSelected = new ImageView(PgUserFavor.this);
                        imgSelected.setScaleType(ImageView.ScaleType.FIT_XY);
                        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(tileWidth, tileHeight);
                        // The negative top margin of -tileHeight pulls the marker up over the image just
                        // added, since a vertical LinearLayout would otherwise stack it below.
                        markParams.setMargins(0, -tileHeight, 0, 0);
                        imgSelected.setLayoutParams(markParams);
                        // This tag is what the delete handler sends; the same ID is also handed to
                        // the tile's click listener below.
                        imgSelected.setTag(arrData.getJSONObject(i).getInt("ClothesID"));
                        imgSelected.setImageDrawable(getResources().getDrawable(R.drawable.click_btn_button_selected));
                        item.addView(imgSelected);
                        imgSelected.setOnClickListener(new btnImageSelected(arrData.getJSONObject(i).getInt("ClothesID")));

                        // After this copy the array length is i + 1, so allSelect[i] stays at the
                        // same index as the JSON entry it came from.
                        allSelect = Arrays.copyOf(allSelect, i + 1);
                        allSelect[i] = imgSelected;

                        TextView lblName = new TextView(PgUserFavor.this);
                        // The name is limited to one line with 10dp side padding, inside the extra
                        // 25dp of row height.
                        lblName.setLayoutParams(Singleton.getLayoutParams(0, 20, 10, 0, 10, 0));
                        lblName.setLines(1);
                        lblName.setGravity(Gravity.CENTER);
                        lblName.setText(arrData.getJSONObject(i).getString("Title"));
                        lblName.setTextSize(12);
                        lblName.setTextColor(getResources().getColor(R.color.FontHighlightColor));
                        item.addView(lblName);
                    }
                } catch (Exception ex) {
                    TextView lblError = new TextView(PgUserFavor.this);
                    lblError.setLayoutParams(Singleton.getLayoutParams(0, 200, 0, 0, 0, 0));
                    lblError.setText("加载出错，点击重新加载！");
                    lblError.setTextSize(16);
                    lblError.setGravity(Gravity.CENTER);
                    lblError.setTextColor(getResources().getColor(R.color.click_darkgray_to_red));
                    lblError.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoadData();
                        }
                    });
                    linearFitting.addView(lblError);
                }
            }
        });
    }

    /**
     * Each tile's overlay has its own instance holding that tile's ClothesID. What a tap does
     * depends on whether selection mode is on at the moment of the tap.
     */
    class btnImageSelected implements View.OnClickListener{
        int clothesID;
        public btnImageSelected(int ClothesID){
            clothesID = ClothesID;
        }

        @Override
        public void onClick(View v) {
            // Outside selection mode a tap opens the detail screen for this garment with fitting
            // enabled, and logs the ID.
            if(!btnSelect.isSelected()){
                // 打开衣服详情
                Intent itt = new Intent(PgUserFavor.this, PgFittingClothesDetail.class);
                itt.putExtra("ClothesID",clothesID);
                itt.putExtra("IsEnabledFitting",true);
                startActivity(itt);
                Singleton.AddUserLog("我的收藏，试穿衣服，ID=" + clothesID);
            }else{
                // 勾选
                ImageView img = (ImageView)v;
                // Toggles only this overlay; isSelected on it is the mark the delete handler
                // reads.
                img.setSelected(!img.isSelected());

                // The marks are recounted over the whole array instead of adjusted by one, so the
                // title stays correct after select-all or a reload.
                int selectCount = 0;
                for(int i=0; i < allSelect.length; i++){
                    if(allSelect[i].isSelected()){
                        selectCount ++;
                    }
                }
                lblTitle2.setText("已选择" + selectCount + "件");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The base implementation finishes the activity by default; the close log entry is written
        // afterwards, matching the return button's log text.
        super.onBackPressed();
        Singleton.AddUserLog("我的收藏，关闭");
    }

    @Override
    protected void onDestroy() {
        // The grid views are removed and the content is swapped for an empty layout before the
        // base onDestroy runs.
        linearFitting.removeAllViews();
        setContentView(R.layout.activity_pg_null);
        super.onDestroy();
    }
}
