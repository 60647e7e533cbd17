/*
 * Shows the user's fitting history as a two-column grid of clothing thumbnails and lets the user
 * clear it. onCreate binds the grid container and the count label, then calls LoadData. LoadData
 * requests the history through Singleton.downloadStringByApi, and its callback replaces the
 * loading hint with an empty hint, an error hint or rows built from the returned JSON array.
 * Tapping a thumbnail opens PgFittingRoom with that record's JSON. The clear button asks for
 * confirmation in an ActionSheet and empties the grid only when the server's reply starts with
 * "T".
 */
package net.fenvofen.clothing.User;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.fenvofen.clothing.Controls.ActionSheet;
import net.fenvofen.clothing.Controls.CallBackImage;
import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.Fitting.PgFittingRoom;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class PgUserHistory extends PgBaseActivity {
    /**
     * Container that LoadData fills. It is emptied before each result is drawn, after a successful
     * clear, and in onDestroy.
     */
    LinearLayout linearFitting;
    /**
     * Count label, set to the array length after a load and reset to zero after a successful
     * clear.
     */
    TextView lblTitle2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_user_history);
        linearFitting=findViewById(R.id.linearFitting);
        lblTitle2=findViewById(R.id.lblTitle2);
        LoadData();
        Singleton.AddUserLog("试穿记录，打开");
        findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Singleton.AddUserLog("试穿记录，关闭");
                finish();
            }
        });
        // Clearing goes through btnClear_Click, which confirms first and then calls the server.
        findViewById(R.id.btnClear).setOnClickListener(new btnClear_Click());
    }

    /**
     * Adds a "loading" hint at once, then rebuilds the container when the server answers. The
     * callback calls removeAllViews first, so the loading hint, and any extra ones added by
     * repeated retry taps, disappear together. Every hint it shows can be tapped to call LoadData
     * again.
     */
    void LoadData()
    {
        final TextView lblHint = new TextView(PgUserHistory.this);//建立提示TextView
        lblHint.setLayoutParams(Singleton.getLayoutParams(0, 200, 0, 0, 0, 0));
        lblHint.setText("正在加载...");
        lblHint.setTextSize(16);
        lblHint.setGravity(Gravity.CENTER);
        lblHint.setTextColor(getResources().getColor(R.color.click_darkgray_to_red));
        lblHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadData();
            }
        });
        linearFitting.addView(lblHint);
        Singleton.downloadStringByApi("API_User.ashx", "GetHistory=yes&Sex=-1&AgeBegin=-1&AgeEnd=-1", new CallBackString() {
            @Override
            public void getString(String str) {
                linearFitting.removeAllViews();
                // Any reply shorter than 20 characters counts as no records. A short reply such as
                // an empty JSON array ends here instead of being parsed.
                if(str.length()<20) //空数据
                {
                    TextView lblHint=new TextView(PgUserHistory.this);//建立提示TextView
                    lblHint.setLayoutParams(Singleton.getLayoutParams(0,200,0,0,0,0));
                    lblHint.setText("没有试穿记录！");
                    lblHint.setTextSize(16);
                    lblHint.setGravity(Gravity.CENTER);
                    lblHint.setTextColor(getResources().getColor(R.color.click_darkgray_to_red));
                    lblHint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoadData();
                        }
                    });
                    linearFitting.addView(lblHint);
                }
                else
                {
                    try
                    {
                        JSONArray array = new JSONArray(str);
                        lblTitle2.setText("共"+array.length()+"件");
                        LinearLayout linearLine = null;
                        // Each cell is half the screen wide, and each row is a square image plus
                        // 20dp for the title. For example, a 1080px-wide screen gives iWidth 540
                        // and a row height of dpTopx(20)+540.
                        int iWidth=Singleton.ScreenWidth/2;
                        int iHeight=Singleton.dpTopx(20)+iWidth;
                        for (int i= 0; i <array.length(); i++) //填充衣服列表
                        {
                            // Even indexes start a new row, so items 0 and 1 share a row, 2 and 3
                            // share the next, and a fifth item sits alone. Because index 0 always
                            // creates a row, linearLine is never null when it is used below.
                            if(i%2==0) //添加新linearLine
                            {
                                linearLine=new LinearLayout(PgUserHistory.this);
                                linearLine.setOrientation(LinearLayout.HORIZONTAL);
                                linearLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iHeight));
                                linearFitting.addView(linearLine);
                            }
                            LinearLayout linearItem=new LinearLayout(PgUserHistory.this);
                            linearItem.setOrientation(LinearLayout.VERTICAL);
                            linearItem.setLayoutParams(new LinearLayout.LayoutParams(iWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                            linearLine.addView(linearItem);
                            final ImageView iv = new ImageView(PgUserHistory.this);
                            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            iv.setPadding(Singleton.dpTopx(10),Singleton.dpTopx(10),Singleton.dpTopx(10),Singleton.dpTopx(10));
                            iv.setLayoutParams(new LinearLayout.LayoutParams(iWidth, iWidth));
                            linearItem.addView(iv);
                            // Each listener holds its own record, so a tap opens the item shown in
                            // that cell.
                            iv.setOnClickListener(new ivMain_Click(array.getJSONObject(i)));
                            // The callback writes to the final iv of this iteration, so each image
                            // lands in its own cell whatever order the downloads finish in.
                            Singleton.downloadImage(array.getJSONObject(i).getString("SmallPath_Main"), "Clothes", new CallBackImage() {
                                @Override
                                public void getImage(Bitmap bitmap) {
                                    iv.setImageBitmap(bitmap);
                                }
                            });
                            final TextView lblTitle = new TextView(PgUserHistory.this);//建立标题TextView
                            lblTitle.setLayoutParams(Singleton.getLayoutParams(0, 20, 10, 0, 10, 0));
                            lblTitle.setLines(1);
                            lblTitle.setGravity(Gravity.CENTER);
                            lblTitle.setText(array.getJSONObject(i).getString("Title"));
                            lblTitle.setTextSize(12);
                            lblTitle.setTextColor(getResources().getColor(R.color.FontHighlightColor));
                            linearItem.addView(lblTitle);
                        }
                    }catch (Exception r){
                        TextView lblHint=new TextView(PgUserHistory.this);//建立提示TextView
                        lblHint.setLayoutParams(Singleton.getLayoutParams(0,200,0,0,0,0));
                        lblHint.setText("加载出错，点击重新加载！");
                        lblHint.setTextSize(16);
                        lblHint.setGravity(Gravity.CENTER);
                        lblHint.setTextColor(getResources().getColor(R.color.click_darkgray_to_red));
                        lblHint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LoadData();
                            }
                        });
                        linearFitting.addView(lblHint);
                    }
                }
            }
        });
    }

    /**
     * Tapping opens the fitting room in "FittingSingle" mode and passes the whole record as the
     * "Data" extra. If ClothesID cannot be read, only the log line is skipped, because the
     * activity has already been started.
     */
    class ivMain_Click implements View.OnClickListener {
        JSONObject jsonObject;
        public ivMain_Click(JSONObject jsonObject)
        {
            this.jsonObject=jsonObject;
        }

        @Override
        public void onClick(View v) {
            Intent it = new Intent(PgUserHistory.this, PgFittingRoom.class);
            it.putExtra("Type","FittingSingle");
            it.putExtra("Data",jsonObject.toString());
            startActivity(it);
            try {
                Singleton.AddUserLog("试穿记录，试穿衣服，ID=" + jsonObject.getInt("ClothesID"));
            }catch (Exception r){}
        }
    }
    /**
     * Shows a confirmation sheet anchored to the bottom of scrollDefault. The history is deleted
     * on the server only after the user picks the option.
     */
    class btnClear_Click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            new ActionSheet(Singleton.ctx, "确定清除所有试穿记录吗？", new String[]{"清除"}, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped option is told apart by its button text, which the switch
                    // compares with the option label passed to ActionSheet above. Any other text
                    // does nothing.
                    String sResult=((Button)v).getText().toString();
                    switch (sResult)
                    {
                        case "清除":
                            Singleton.AddUserLog("试穿记录，清除");
                            // The list and count are cleared on screen, and success is shown, once
                            // the server has answered that the records are deleted.
                            //执行清除
                            Singleton.downloadStringByApi("API_User.ashx", "DeleteHistoryAll=yes", new CallBackString() {
                                @Override
                                public void getString(String str) {
                                    // A reply starting with "T" counts as success. Any other reply
                                    // leaves the list and count unchanged and shows a short
                                    // failure toast.
                                    if(str.startsWith("T")){
                                        lblTitle2.setText("共0件");
                                        linearFitting.removeAllViews();
                                        Toast.makeText(PgUserHistory.this,"清除成功！",Toast.LENGTH_LONG).show();
                                    }else{
                                        Toast.makeText(PgUserHistory.this,"清除失败，请重试！",Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            break;
                    }
                }
            }).showAtLocation((View) findViewById(R.id.scrollDefault), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }
    /**
     * Logs the close event just like the return button, so both ways out of the screen are
     * recorded.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Singleton.AddUserLog("试穿记录，关闭");
    }

    @Override
    protected void onDestroy() {
        // Empties the grid and switches to an empty layout before the activity is torn down.
        linearFitting.removeAllViews();
        setContentView(R.layout.activity_pg_null);
        super.onDestroy();
    }
}
