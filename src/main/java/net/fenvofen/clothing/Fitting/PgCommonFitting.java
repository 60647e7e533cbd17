/*
 * Shows a paged, scrollable list of outfits fetched from API_Other.ashx, ten per page.
 * LoadClothesList resets the paging state and then calls LoadClothesPage, which requests the
 * current page. Its callback builds one row per outfit and then moves pageIndex and pageCount,
 * which decide whether a later pull fetches another page or only shows a no-more toast. Lifting a
 * finger at the top of the scroll view reloads from page one, and lifting it at the bottom loads
 * the next page. Tapping a row's preview opens the fitting room with the whole outfit, and tapping
 * one of its three small pictures opens that garment's detail page.
 */
package net.fenvofen.clothing.Fitting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import net.fenvofen.clothing.Controls.CallBackImage;
import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class PgCommonFitting extends PgBaseActivity {
    LinearLayout linearFitting;
    ScrollView scrollDefault;
    /**
     * The 1-based page to request next. It advances only after a full page arrives, so after the
     * last page it stays on that page.
     */
    int pageIndex = 1;
    int pageSize = 10;
    /**
     * 0 means the last page is not yet known. A positive value is the index of the known last
     * page; it blocks further requests and makes the callback drop late replies.
     */
    int pageCount = 0;
    /**
     * Collects every outfit object parsed so far, in display order. LoadClothesList starts it
     * afresh.
     */
    JSONArray jsonFitting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_common_fitting);
        linearFitting = findViewById(R.id.linearFitting);
        scrollDefault = findViewById(R.id.scrollDefault);

        LoadClothesList();
        Singleton.AddUserLog("试穿搭配，打开");
        findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Singleton.AddUserLog("试穿搭配，关闭");
                finish();
            }
        });

        // Returning false in every case leaves the ScrollView's own scrolling intact; the listener
        // only watches for the finger lifting.
        scrollDefault.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // A release while at the very top (scrollY 0) acts as pull-to-refresh and
                    // rebuilds the list from page one.
                    if (v.getScrollY() <= 0) {
                        LoadClothesList();
                        return false;
                    }

                    //v.getHeight()是控件的可见高度，v.getChildAt(0).getHeight()是内容的高度即滑动范围

                    if (v.getScrollY() + v.getHeight() >= ((ScrollView) v).getChildAt(0).getHeight()) {
                        LoadClothesPage();
                        return false;
                    }

                }
                return false;
            }
        });
    }

    /**
     * Clears the rows and paging state before asking for page one, so the callback's guard and the
     * page-one branch both apply to the new request.
     */
    private void LoadClothesList() {
        linearFitting.removeAllViews();
        pageIndex = 1;
        pageCount = 0;
        jsonFitting = new JSONArray();
        LoadClothesPage();
    }

    private void LoadClothesPage() {
        // Example: page 2 returned 4 items, so pageCount is 2 and pageIndex is 2; 2 >= 2, so only
        // the toast shows and no request is sent.
        if (pageCount > 0 && pageIndex >= pageCount) {
            Toast.makeText(this, "没有更多了！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Page one gets a tappable loading placeholder, which the reply handler removes before
        // adding rows or an error message.
        if (pageIndex == 1) {
            linearFitting.removeAllViews();
            pageCount = 0;
            TextView textView = new TextView(this);
            textView.setText("正在加载...");
            textView.setTextSize(16f);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(getResources().getColor(R.color.FontGrayColor));
            textView.setLayoutParams(Singleton.getLayoutParams(0, 300, 0, 0, 0, 0));
            linearFitting.addView(textView);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadClothesList();
                }
            });

        }

        String strArg = "CommonFittingAll=yes" +
                "&PageIndex=" + pageIndex +
                "&PageSize=" + pageSize;

        // Captures the page this request is for, so the callback can compare it with pageIndex
        // once the reply arrives.
        final int page = pageIndex;
        Singleton.downloadStringByApi("API_Other.ashx", strArg, new CallBackString() {
            @Override
            public void getString(String result) {
                // A reply for a page no longer wanted (a reload or another reply for the same page
                // came first: pageIndex moved on, or the last page is already known) is dropped.
                if (page != pageIndex || pageCount > 0) return;
                if (pageIndex == 1) {
                    linearFitting.removeAllViews();

                    // This length check applies only on page one. A short reply such as an empty
                    // array (2 characters) is shown as a load failure here, while on later pages
                    // it parses to zero items.
                    if (result.length() < 10) {
                        TextView textView = new TextView(PgCommonFitting.this);
                        textView.setText("加载失败，请重试");
                        textView.setTextSize(16f);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextColor(getResources().getColor(R.color.FontGrayColor));
                        textView.setLayoutParams(Singleton.getLayoutParams(0, 300, 0, 0, 0, 0));
                        linearFitting.addView(textView);
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LoadClothesList();
                            }
                        });
                        return;
                    }

                }

                int j = 0;
                try {

                    JSONArray jSubArr = new JSONArray(result);
                    j = jSubArr.length();
                    for (int i = 0; i < j; i++) {
                        JSONObject jsonObject = jSubArr.getJSONObject(i);
                        View viewItem;
                        // The two item layouts alternate by position within the page. A further
                        // page loads only after a full page of ten, so each new page starts at an
                        // even overall position and the alternation carries on unbroken.
                        if (i % 2 == 0) {
                            viewItem = getLayoutInflater().inflate(R.layout.activity_pg_main__discovery_fitting_item1, null);
                        } else {
                            viewItem = getLayoutInflater().inflate(R.layout.activity_pg_main__discovery_fitting_item2, null);
                        }

                        linearFitting.addView(viewItem);

                        TextView lblRemark = (TextView) viewItem.findViewById(R.id.lblRemark);
                        lblRemark.setText(jsonObject.getString("Remark"));

                        final ImageView ivPreview = (ImageView) viewItem.findViewById(R.id.ivPreview);
                        // Each row gets its own listener holding that row's JSON object, which is
                        // passed on whole when the row is opened.
                        ivPreview.setOnClickListener(new ivPreview_Click(jsonObject));

                        Singleton.downloadImage(jsonObject.getString("Path"), "CommonFitting", new CallBackImage() {
                            @Override
                            public void getImage(Bitmap bmp) {
                                ivPreview.setImageBitmap(bmp);
                            }
                        });

                        final ImageView ivPic1 = (ImageView) viewItem.findViewById(R.id.ivPic1);
                        // The tag carries the garment ID as an Integer, which ivClothes_Click
                        // later reads back and unboxes.
                        ivPic1.setTag(jsonObject.getInt("Pic1_ClothesID"));
                        ivPic1.setOnClickListener(new ivClothes_Click());
                        Singleton.downloadImage(jsonObject.getString("Pic1_Path"), "CommonFitting", new CallBackImage() {
                            @Override
                            public void getImage(Bitmap bmp) {
                                ivPic1.setImageBitmap(bmp);
                            }
                        });

                        final ImageView ivPic2 = (ImageView) viewItem.findViewById(R.id.ivPic2);
                        ivPic2.setTag(jsonObject.getInt("Pic2_ClothesID"));
                        ivPic2.setOnClickListener(new ivClothes_Click());
                        Singleton.downloadImage(jsonObject.getString("Pic2_Path"), "CommonFitting", new CallBackImage() {
                            @Override
                            public void getImage(Bitmap bmp) {
                                ivPic2.setImageBitmap(bmp);
                            }
                        });

                        final ImageView ivPic3 = (ImageView) viewItem.findViewById(R.id.ivPic3);
                        ivPic3.setTag(jsonObject.getInt("Pic3_ClothesID"));
                        ivPic3.setOnClickListener(new ivClothes_Click());
                        Singleton.downloadImage(jsonObject.getString("Pic3_Path"), "CommonFitting", new CallBackImage() {
                            @Override
                            public void getImage(Bitmap bmp) {
                                ivPic3.setImageBitmap(bmp);
                            }
                        });

                        jsonFitting.put(jsonObject);
                    }
                } catch (Exception e) {
                    // On any parse or field error, every row is removed, including rows from
                    // earlier pages. j keeps the array length if the failure came after parsing,
                    // or stays 0 if the parse itself failed.
                    linearFitting.removeAllViews();
                    TextView textView = new TextView(PgCommonFitting.this);
                    textView.setText("加载出错，请重试" + e.getMessage());
                    textView.setTextSize(16f);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(getResources().getColor(R.color.FontGrayColor));
                    textView.setLayoutParams(Singleton.getLayoutParams(0, 300, 0, 0, 0, 0));
                    linearFitting.addView(textView);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoadClothesList();
                        }
                    });
                }

                if (pageIndex > 1) {
                    // Posting defers the 120 dp nudge until the new rows are laid out, bringing
                    // the freshly added rows into view.
                    scrollDefault.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollDefault.smoothScrollBy(0, Singleton.dpTopx(120));
                        }
                    });
                }

                // Example with pageSize 10: page 1 returns 10 items, so pageIndex becomes 2 and
                // pageCount 0. If page 2 then returns 0 items, pageIndex drops back to 1 and
                // pageCount becomes 1. If page 2 returns 4 items instead, pageCount becomes 2 and
                // pageIndex stays 2.
                if (pageIndex > 1 && j == 0) {
                    pageIndex--;
                    pageCount = pageIndex;
                } else if (j == pageSize) {
                    pageIndex++;
                    pageCount = 0;
                } else {
                    pageCount = pageIndex;
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Logs the same closing message as the return button, so both ways out of the page are
        // recorded.
        super.onBackPressed();
        Singleton.AddUserLog("试穿搭配，关闭");
    }

    /**
     * Opens the whole outfit in the fitting room, using the JSON object captured when its row was
     * built.
     */
    class ivPreview_Click implements View.OnClickListener {
        JSONObject jsonObject;

        public ivPreview_Click(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }

        @Override
        public void onClick(View v) {
            Intent it = new Intent(PgCommonFitting.this, PgFittingRoom.class);
            // The fitting room receives the full outfit object as a JSON string, along with a type
            // value telling it which mode to use.
            it.putExtra("Type", "FittingMuti");
            it.putExtra("Data", jsonObject.toString());
            startActivity(it);

            // The fitting room is started before this block runs. If CommonFittingID is absent or
            // not an int, getInt throws and both the count request and the log entry are skipped
            // silently.
            try {
                Singleton.getApiByAsyn("API_Other.ashx", "CommonFittingNumber=yes&CommonFittingID=" + jsonObject.getInt("CommonFittingID"));
                Singleton.AddUserLog("试穿搭配，试穿整套，ID=" + jsonObject.getInt("CommonFittingID"));
            } catch (Exception e) {

            }
        }
    }

    /**
     * One instance is created for each of the three pictures in every row; it keeps no state and
     * reads the garment ID from the tapped view's tag.
     */
    class ivClothes_Click implements View.OnClickListener {

        public ivClothes_Click() {

        }

        @Override
        public void onClick(View v) {
            Intent it = new Intent(PgCommonFitting.this, PgFittingClothesDetail.class);
            // The cast unboxes the Integer stored in the tag, so it relies on every picture having
            // had its tag set when its row was built.
            it.putExtra("ClothesID", (int) v.getTag());
            it.putExtra("IsEnabledFitting", true);
            startActivity(it);

            Singleton.AddUserLog("试穿搭配，衣服详情，ID=" + v.getTag());
        }
    }
}
