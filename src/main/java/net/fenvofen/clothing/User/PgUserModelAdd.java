/*
 * Runs a step-by-step wizard that collects the details for a new body model: sex, then age, then
 * height and weight, then skin color, then a head photo, and uploads them to create the model.
 * Each step is a ConstraintLayout overlay, and each OK button fills the next step's picker before
 * swapping which overlay is visible. The age, height, weight and color pickers are vertical
 * ScrollViews of 30dp text rows. A touch listener waits for each scroll to settle, and the
 * matching set…Selected method snaps to the nearest row and writes its tag into a field. The head
 * photo comes from the in-app camera or the gallery, passes through the crop activity, and lands
 * in the cache file temp.jpg. CreateMode then posts that file with the collected fields and opens
 * the edit screen for the returned model ID.
 */
package net.fenvofen.clothing.User;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import net.fenvofen.clothing.Controls.ActionSheet;
import net.fenvofen.clothing.Controls.CallBackImage;
import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;

import org.json.JSONArray;

/**
 * The int fields hold the wizard's answers, and CreateMode sends all of them in one upload. The -1
 * values mean the step has not selected anything yet.
 */
public class PgUserModelAdd extends PgBaseActivity {
    /**
     * 1 is set by the man button and 0 by the woman button. LoadHeightWeight and LoadHead treat
     * every value other than 0 as male.
     */
    int sex = -1;
    int age = -1;
    int height = -1;
    int weight = -1;
    /**
     * This field has no -1 default, so it is 0 until setColorSelected runs. 0 is also the tag of
     * the middle choice in LoadColor.
     */
    int skinColorID;
    /**
     * Set only by setBodySelected from the tag of the centered body image, and sent as
     * parentModelID. The empty padding images carry tag 0.
     */
    int modelID = -1;

    ScrollView svAge, svHeight, svWeight, svColor;
    LinearLayout svAgeLinear, svHeightLinear, svWeightLinear, svColorLinear;
    HorizontalScrollView svBody;
    LinearLayout svBodyLinear;

    ConstraintLayout viewSex, viewAge, viewHead, viewBody
            , viewColor, viewHeightWeight, viewCameraAlert;

    /**
     * Created lazily by CreateMode and set back to null each time it is dismissed, so a null check
     * tells whether the spinner is showing.
     */
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_user_model_add);

        viewSex = findViewById(R.id.viewSex);
        viewAge = findViewById(R.id.viewAge);
        viewHead = findViewById(R.id.viewHead);
        viewBody = findViewById(R.id.viewBody);
        viewColor = findViewById(R.id.viewColor);
        viewHeightWeight = findViewById(R.id.viewHeightWeight);
        viewCameraAlert = findViewById(R.id.viewCameraAlert);

        svAge = findViewById(R.id.svAge);
        svHeight = findViewById(R.id.svHeight);
        svWeight = findViewById(R.id.svWeight);
        svColor = findViewById(R.id.svColor);
        svAgeLinear = findViewById(R.id.svAgeLinear);
        svHeightLinear = findViewById(R.id.svHeightLinear);
        svWeightLinear = findViewById(R.id.svWeightLinear);
        svColorLinear = findViewById(R.id.svColorLinear);
        svBody = findViewById(R.id.svBody);
        svBodyLinear = findViewById(R.id.svBodyLinear);

        // Log text records that the model-creation screen was opened. The same log call appears
        // with other suffixes on close, success and failure.
        Singleton.AddUserLog("形象库，创建模特，打开");

        // The sex overlay is the first step. The overlays for the other steps become visible one
        // at a time as each OK button is pressed.
        viewSex.setVisibility(View.VISIBLE);

        // Permissions are requested as soon as the screen opens. If the user denies the camera,
        // onRequestPermissionsResult closes the activity.
        initPermission();

        findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                needExit();
            }
        });

        findViewById(R.id.btnSexMan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The age list must be filled here, before its overlay is shown, because the
                // posted scroll in LoadAge needs the rows to exist.
                sex = 1;
                LoadAge();
                viewAge.setVisibility(View.VISIBLE);
                viewSex.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.btnSexWoman).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sex = 0;
                LoadAge();
                viewAge.setVisibility(View.VISIBLE);
                viewSex.setVisibility(View.GONE);
            }
        });

        // Each picker ScrollView gets its own listener. The listener updates the highlight while
        // the finger moves and snaps the list after a fling ends.
        findViewById(R.id.svAge).setOnTouchListener(new svAgeOnTouchListener());

        // Each OK button loads the next picker before changing visibility, so a picker's initial
        // scroll is posted while its overlay becomes visible.
        findViewById(R.id.btnAgeOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadHeightWeight();
                viewAge.setVisibility(View.GONE);
                viewHeightWeight.setVisibility(View.VISIBLE);
            }
        });

        svHeight.setOnTouchListener(new svHeightOnTouchListener());
        svWeight.setOnTouchListener(new svWeightOnTouchListener());

        findViewById(R.id.btnHeightWeightOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadColor();
                viewHeightWeight.setVisibility(View.GONE);
                viewColor.setVisibility(View.VISIBLE);
            }
        });

        svColor.setOnTouchListener(new svColorOnTouchListener());

        findViewById(R.id.btnColorOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadHead();
                viewColor.setVisibility(View.GONE);
                viewHead.setVisibility(View.VISIBLE);
            }
        });

        // Both head-photo buttons only record which source was chosen and show the camera tips
        // overlay. btnCameraAlert then starts the chosen source.
        findViewById(R.id.btnHeadCamera).setOnClickListener(new btnHeadCamera_Click());
        findViewById(R.id.btnHeadPhoto).setOnClickListener(new btnHeadPhoto_Click());
        findViewById(R.id.btnCameraAlert).setOnClickListener(new btnCameraAlert_Click());

        findViewById(R.id.svBody).setOnTouchListener(new svBodyOnTouchListener());

        findViewById(R.id.btnBodyOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });
    }

    //选择年龄开始
    void LoadAge() {
        // Rows are built only on the first visit, so going through this step again keeps the
        // existing rows and just scrolls back to the default. Values 13 to 63 give 51 rows; 13–15
        // and 61–63 have empty text so that 16 and 60 can still reach the middle slot, three rows
        // below the top.
        if (svAgeLinear.getChildCount() == 0) {
            //添加一个空的开始
            int i = 13;
            while (i <= 63) {
                //根据i。显示不同的提示文字，由于是年龄，只显示16-60
                String sAge = "";
                if (i >= 16 && i <= 60)
                    sAge = i + "";

                TextView txt = new TextView(this);
                LinearLayout.LayoutParams layoutParams = Singleton.getLayoutParams(
                        0,
                        30,
                        0,
                        0,
                        0,
                        0);
                txt.setGravity(Gravity.CENTER);
                txt.setLayoutParams(layoutParams);
                txt.setText(sAge);
                // The tag holds the row's numeric value, and setAgeSelected copies it into age.
                // Empty padding rows still carry a number, 13–15 or 61–63.
                txt.setTag(i);
                txt.setTextColor(getResources().getColor(R.color.FontGrayColor));
                txt.setTextSize(14);
                svAgeLinear.addView(txt);
                i++;
            }
        }
        // The scroll is delayed 200 ms so the new rows can be laid out first, because a ScrollView
        // clamps scrollTo to its measured content height. Scrolling 9 rows down puts row 12 in the
        // middle slot, so the default age is 13 + 12 = 25.
        svAge.postDelayed(new Runnable() {
            @Override
            public void run() {
                //将svAge的内容滚动到初始位置
                svAge.scrollTo(0, Singleton.dpTopx(30) * 9);
                setAgeSelected(true);
            }
        }, 200);
    }

    /**
     * Derives the selected row from the scroll offset, highlights it, and stores its tag in age.
     * When stoped is true it also smooth-scrolls so the row sits exactly in the slot. The touch
     * listener calls it with false during drags and with true once scrolling has settled.
     */
    void setAgeSelected(boolean stoped) {
        //选中状态
        int Y = svAge.getScrollY();//取得当前竖滚动条的位置
        int h = Singleton.dpTopx(30);//每一项的高度
        int i;//取得选中项的序号
        final int p = Y % h;//余数。也就相当于偏移量

        // Worked example, assuming dpTopx(30) returns 90 px. At Y = 200, p = 20, which is below
        // half a row, so i = 2 + 3 = 5 and the list scrolls back by 20 to 180. At Y = 230, p = 50,
        // so i = 6 and the list scrolls forward by 40 to 270.
        if (p == 0) {
            //换算当前显示的是第几个（3作为修正值，让选中项位于中间）
            i = Y / h + 3;
        } else if (p >= Singleton.dpTopx(15))//当除得的余数不小于15dp（总高度的一半）时，向下滚到一个的高度(选中第二个）
        {
            i = Y / h + 3 + 1;
            if (stoped)//是否滚动到选中的内容块上
            {
                svAge.post(new Runnable() {
                    @Override
                    public void run() {
                        svAge.smoothScrollBy(0, h - p);//滚动差异值（自动异步滚动）
                    }
                });
            }
        } else {
            i = Y / h + 3;//当小于总高度的一半时，向上滚动一个高度(选中第一个）
            if (stoped) {
                svAge.post(new Runnable() {
                    @Override
                    public void run() {
                        svAge.smoothScrollBy(0, -p);
                    }
                });
            }
        }
        // Every row is restyled on every call. Rows are sized by distance from the selection: 18
        // for the selected row, then 16 and 14, and 12 for rows three or more away.
        for (int row = 0; row < svAgeLinear.getChildCount(); ++row) {
            TextView txt = (TextView) svAgeLinear.getChildAt(row);

            //判断当前TextView与选中的内容块之间关系，选中项高亮，其他项距离越远字体越小。
            if (row == i) {
                txt.setTextColor(getResources().getColor(R.color.FontHighlightColor));
                txt.setTextSize(18);
                // A padding row can only become selected if the list can scroll far enough. Then
                // age takes that row's tag, for example 61.
                age = (Integer) txt.getTag();
            } else {
                txt.setTextColor(getResources().getColor(R.color.FontGrayColor));
                switch (row - i) {
                    case 1:
                    case -1:
                        txt.setTextSize(16);
                        break;
                    case 2:
                    case -2:
                        txt.setTextSize(14);
                        break;
                    default:
                        txt.setTextSize(12);
                        break;
                }
            }
        }
    }//选择年龄结束

    //选择身高体重开始
    void LoadHeightWeight() {
        //加在身高
        if (svHeightLinear.getChildCount() == 0) {
            //添加一个空的开始
            int i = 137;
            // Height rows run from 137 to 203, which is 67 rows, with labels shown only for
            // 140–200. As in LoadAge, there are three blank rows at each end and the list is
            // filled once.
            while (i <= 203) {
                //根据i。显示不同的提示文字，身高只显示140-200
                String sHeight = "";
                if (i >= 140 && i <= 200)
                    sHeight = i + "";

                TextView txt = new TextView(this);
                LinearLayout.LayoutParams layoutParams = Singleton.getLayoutParams(
                        0,
                        30,
                        0,
                        0,
                        0,
                        0);
                txt.setGravity(Gravity.CENTER);
                txt.setLayoutParams(layoutParams);
                txt.setText(sHeight);
                txt.setTag(i);
                txt.setTextColor(getResources().getColor(R.color.FontGrayColor));
                txt.setTextSize(14);
                svHeightLinear.addView(txt);
                i++;
            }
        }
        // Defaults by sex: 25 rows of scroll selects row 28, which is 137 + 28 = 165 when sex is
        // 0. Otherwise 35 rows selects row 38, which is 175.
        svHeight.postDelayed(new Runnable() {
            @Override
            public void run() {
                //将svHeight的内容滚动到初始位置
                if (sex == 0) {
                    svHeight.scrollTo(0, Singleton.dpTopx(30) * 25);
                } else {
                    svHeight.scrollTo(0, Singleton.dpTopx(30) * 35);
                }
                setHeightSelected(true);
            }
        }, 200);
        //加在体重
        if (svWeightLinear.getChildCount() == 0) {
            //添加一个空的开始
            int i = 37;
            while (i <= 103) {
                //根据i。显示不同的提示文字，体重只显示40-100
                String sWeiht = "";
                if (i >= 40 && i <= 100)
                    sWeiht = i + "";

                TextView txt = new TextView(this);
                LinearLayout.LayoutParams layoutParams = Singleton.getLayoutParams(
                        0,
                        30,
                        0,
                        0,
                        0,
                        0);
                txt.setGravity(Gravity.CENTER);
                txt.setLayoutParams(layoutParams);
                txt.setText(sWeiht);
                txt.setTag(i);
                txt.setTextColor(getResources().getColor(R.color.FontGrayColor));
                txt.setTextSize(14);
                svWeightLinear.addView(txt);
                i++;
            }
        }
        // Defaults by sex: 12 rows of scroll selects row 15, which is 37 + 15 = 52 when sex is 0.
        // Otherwise 25 rows selects row 28, which is 65.
        svWeight.postDelayed(new Runnable() {
            @Override
            public void run() {
                //将svWeight的内容滚动到初始位置
                if (sex == 0) {
                    svWeight.scrollTo(0, Singleton.dpTopx(30) * 12);
                } else {
                    svWeight.scrollTo(0, Singleton.dpTopx(30) * 25);
                }
                setWeightSelected(true);
            }
        }, 200);
    }

    /**
     * Same row-snapping arithmetic as setAgeSelected, applied to svHeight, and the chosen tag goes
     * into height. The row index is the scroll divided by the 30dp row height, plus 3 for the
     * blank rows above the middle slot.
     */
    void setHeightSelected(boolean stoped) {
        //选中状态
        int Y = svHeight.getScrollY();//取得当前竖滚动条的位置
        int h = Singleton.dpTopx(30);//每一项的高度
        int i;//取得选中项的序号
        final int p = Y % h;//余数。也就相当于偏移量

        if (p == 0) {
            //换算当前显示的是第几个（3作为修正值，让选中项位于中间）
            i = Y / h + 3;
        } else if (p >= Singleton.dpTopx(15))//当除得的余数不小于15dp（总高度的一半）时，向下滚到一个的高度(选中第二个）
        {
            i = Y / h + 3 + 1;
            if (stoped)//是否滚动到选中的内容块上
            {
                svHeight.post(new Runnable() {
                    @Override
                    public void run() {
                        svHeight.smoothScrollBy(0, h - p);//滚动差异值（自动异步滚动）
                    }
                });
            }
        } else {
            i = Y / h + 3;//当小于总高度的一半时，向上滚动一个高度(选中第一个）
            if (stoped) {
                svHeight.post(new Runnable() {
                    @Override
                    public void run() {
                        svHeight.smoothScrollBy(0, -p);
                    }
                });
            }
        }
        for (int row = 0; row < svHeightLinear.getChildCount(); ++row) {
            TextView txt = (TextView) svHeightLinear.getChildAt(row);

            //判断当前TextView与选中的内容块之间关系，选中项高亮，其他项距离越远字体越小。
            if (row == i) {
                txt.setTextColor(getResources().getColor(R.color.FontHighlightColor));
                txt.setTextSize(18);
                height = (Integer) txt.getTag();
            } else {
                txt.setTextColor(getResources().getColor(R.color.FontGrayColor));
                switch (row - i) {
                    case 1:
                    case -1:
                        txt.setTextSize(16);
                        break;
                    case 2:
                    case -2:
                        txt.setTextSize(14);
                        break;
                    default:
                        txt.setTextSize(12);
                        break;
                }
            }
        }
    }

    /**
     * Same row-snapping arithmetic as setAgeSelected, applied to svWeight, and the chosen tag goes
     * into weight.
     */
    void setWeightSelected(boolean stoped) {
        //选中状态
        int Y = svWeight.getScrollY();//取得当前竖滚动条的位置
        int h = Singleton.dpTopx(30);//每一项的高度
        int i;//取得选中项的序号
        final int p = Y % h;//余数。也就相当于偏移量

        if (p == 0) {
            //换算当前显示的是第几个（3作为修正值，让选中项位于中间）
            i = Y / h + 3;
        } else if (p >= Singleton.dpTopx(15))//当除得的余数不小于15dp（总高度的一半）时，向下滚到一个的高度(选中第二个）
        {
            i = Y / h + 3 + 1;
            if (stoped)//是否滚动到选中的内容块上
            {
                svWeight.post(new Runnable() {
                    @Override
                    public void run() {
                        svWeight.smoothScrollBy(0, h - p);//滚动差异值（自动异步滚动）
                    }
                });
            }
        } else {
            i = Y / h + 3;//当小于总高度的一半时，向上滚动一个高度(选中第一个）
            if (stoped) {
                svWeight.post(new Runnable() {
                    @Override
                    public void run() {
                        svWeight.smoothScrollBy(0, -p);
                    }
                });
            }
        }
        for (int row = 0; row < svWeightLinear.getChildCount(); ++row) {
            TextView txt = (TextView) svWeightLinear.getChildAt(row);

            //判断当前TextView与选中的内容块之间关系，选中项高亮，其他项距离越远字体越小。
            if (row == i) {
                txt.setTextColor(getResources().getColor(R.color.FontHighlightColor));
                txt.setTextSize(18);
                weight = (Integer) txt.getTag();
            } else {
                txt.setTextColor(getResources().getColor(R.color.FontGrayColor));
                switch (row - i) {
                    case 1:
                    case -1:
                        txt.setTextSize(16);
                        break;
                    case 2:
                    case -2:
                        txt.setTextSize(14);
                        break;
                    default:
                        txt.setTextSize(12);
                        break;
                }
            }
        }
    }

    /**
     * Waits for a height fling to finish before snapping. onTouch queues a message on finger lift,
     * and the handler polls getScrollY until two readings match. Only then does it call
     * setHeightSelected(true).
     */
    class svHeightOnTouchListener implements View.OnTouchListener {
        private int lastY = 0;
        private int touchEventId = -9983761;

        /**
         * The Handler is created with no Looper argument while the activity builds its listeners,
         * so it is bound to the UI thread's looper. That lets it read scroll positions and restyle
         * rows directly.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                View scroller = (View) msg.obj;
                if (msg.what == touchEventId) {
                    // The position is unchanged since the last poll, so the scroll is taken as
                    // finished. If the list moved, the handler records the new Y and checks again
                    // 1 ms later. lastY keeps its value across gestures, so a lift without any
                    // scroll snaps on the first poll.
                    if (lastY == scroller.getScrollY()) {
                        setHeightSelected(true);
                    } else {
                        handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 1);
                        lastY = scroller.getScrollY();
                    }
                }
            }
        };

        /**
         * Returning false leaves the event unconsumed, so the ScrollView still scrolls and flings
         * normally. Only ACTION_UP and ACTION_MOVE are acted on.
         */
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            float ly = event.getRawY();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    // The scroll view travels in msg.obj so the handler can read its position.
                    // touchEventId only marks the message's what field.
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 5);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // While dragging, false only moves the highlight and the stored value, and
                    // does not snap. Snapping mid-drag would fight the finger.
                    setHeightSelected(false);
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Identical settle-and-snap polling for the weight list, ending in setWeightSelected(true).
     */
    class svWeightOnTouchListener implements View.OnTouchListener {
        private int lastY = 0;
        private int touchEventId = -9983761;

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                View scroller = (View) msg.obj;
                if (msg.what == touchEventId) {
                    if (lastY == scroller.getScrollY()) {
                        setWeightSelected(true);
                    } else {
                        handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 1);
                        lastY = scroller.getScrollY();
                    }
                }
            }
        };

        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            float ly = event.getRawY();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 5);
                    break;
                case MotionEvent.ACTION_MOVE:
                    setWeightSelected(false);
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Identical settle-and-snap polling for the age list, ending in setAgeSelected(true).
     */
    class svAgeOnTouchListener implements View.OnTouchListener {
        private int lastY = 0;
        private int touchEventId = -9983761;

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                View scroller = (View) msg.obj;
                if (msg.what == touchEventId) {
                    if (lastY == scroller.getScrollY()) {
                        setAgeSelected(true);
                    } else {
                        handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 1);
                        lastY = scroller.getScrollY();
                    }
                }
            }
        };

        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            float ly = event.getRawY();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 5);
                    break;
                case MotionEvent.ACTION_MOVE:
                    setAgeSelected(false);
                    break;
                default:
                    break;
            }
            return false;
        }
    }
    //选择年龄身高结束
    //选中身高体重结束
    void LoadColor() {
        // The color list has 9 rows, and only rows 3–5 are labeled: 偏白 with tag 1, 标准 with tag 0,
        // and 偏黑 with tag 2. The empty rows carry tag -1, so skinColorID becomes -1 if one of them
        // reaches the middle slot.
        if (svColorLinear.getChildCount() == 0) {
            //添加一个空的开始
            int[] ColorID = new int[]
                    {-1, -1, -1, 1, 0, 2, -1, -1, -1};
            String[] ColorName = new String[]
                    {"", "", "", "偏白", "标准", "偏黑", "", "", ""};

            for (int i = 0; i < ColorID.length; i++) {
                TextView txt = new TextView(this);
                LinearLayout.LayoutParams layoutParams = Singleton.getLayoutParams(
                        0,
                        30,
                        0,
                        0,
                        0,
                        0);
                txt.setGravity(Gravity.CENTER);
                txt.setLayoutParams(layoutParams);
                txt.setText(ColorName[i]);
                // The tag is the ID sent as skinColorID, so the on-screen order of the labels does
                // not match the numeric order of their IDs.
                txt.setTag(ColorID[i]);
                txt.setTextColor(getResources().getColor(R.color.FontGrayColor));
                txt.setTextSize(14);
                svColorLinear.addView(txt);
            }
        }
        // One row of scroll puts row 1 + 3 = 4 in the middle slot, so the default is 标准 with ID 0.
        svColor.postDelayed(new Runnable() {
            @Override
            public void run() {
                //将svColor的内容滚动到初始位置
                svColor.scrollTo(0, Singleton.dpTopx(30));
                setColorSelected(true);
            }
        }, 200);
    }

    /**
     * Same row-snapping arithmetic as setAgeSelected, applied to svColor, and the chosen tag goes
     * into skinColorID.
     */
    void setColorSelected(boolean stoped) {
        //选中状态
        int Y = svColor.getScrollY();//取得当前竖滚动条的位置
        int h = Singleton.dpTopx(30);//每一项的高度
        int i;//取得选中项的序号
        final int p = Y % h;//余数。也就相当于偏移量

        if (p == 0) {
            //换算当前显示的是第几个（3作为修正值，让选中项位于中间）
            i = Y / h + 3;
        } else if (p >= Singleton.dpTopx(15))//当除得的余数不小于15dp（总高度的一半）时，向下滚到一个的高度(选中第二个）
        {
            i = Y / h + 3 + 1;
            if (stoped)//是否滚动到选中的内容块上
            {
                svColor.post(new Runnable() {
                    @Override
                    public void run() {
                        svColor.smoothScrollBy(0, h - p);//滚动差异值（自动异步滚动）
                    }
                });
            }
        } else {
            i = Y / h + 3;//当小于总高度的一半时，向上滚动一个高度(选中第一个）
            if (stoped) {
                svColor.post(new Runnable() {
                    @Override
                    public void run() {
                        svColor.smoothScrollBy(0, -p);
                    }
                });
            }
        }
        for (int row = 0; row < svColorLinear.getChildCount(); ++row) {
            TextView txt = (TextView) svColorLinear.getChildAt(row);

            //判断当前TextView与选中的内容块之间关系，选中项高亮，其他项距离越远字体越小。
            if (row == i) {
                txt.setTextColor(getResources().getColor(R.color.FontHighlightColor));
                txt.setTextSize(18);
                skinColorID = (Integer) txt.getTag();
            } else {
                txt.setTextColor(getResources().getColor(R.color.FontGrayColor));
                switch (row - i) {
                    case 1:
                    case -1:
                        txt.setTextSize(16);
                        break;
                    case 2:
                    case -2:
                        txt.setTextSize(14);
                        break;
                    default:
                        txt.setTextSize(12);
                        break;
                }
            }
        }
    }

    /**
     * Identical settle-and-snap polling for the color list, ending in setColorSelected(true).
     */
    class svColorOnTouchListener implements View.OnTouchListener {
        private int lastY = 0;
        private int touchEventId = -9983761;

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                View scroller = (View) msg.obj;
                if (msg.what == touchEventId) {
                    if (lastY == scroller.getScrollY()) {
                        setColorSelected(true);
                    } else {
                        handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 1);
                        lastY = scroller.getScrollY();
                    }
                }
            }
        };

        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            float ly = event.getRawY();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 5);
                    break;
                case MotionEvent.ACTION_MOVE:
                    setColorSelected(false);
                    break;
                default:
                    break;
            }
            return false;
        }
    }
    //选择肤色结束

    //选择头像开始
    void LoadHead() {
        // Shows the silhouette that matches sex. The camera tips image is replaced only in the
        // male branch, so for sex 0 it keeps whatever the layout defines.
        ImageView imgHeadSex = findViewById(R.id.ivHeadSex);
        if (sex == 0)
            imgHeadSex.setImageDrawable(getResources().getDrawable(R.drawable.img_woman));
        else {
            imgHeadSex.setImageDrawable(getResources().getDrawable(R.drawable.img_man));
            ImageView imageAlert = findViewById(R.id.imgCameraAlert);
            imageAlert.setImageResource(R.drawable.img_camera_alert_man);
        }
    }

    class btnHeadCamera_Click implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            //删除上次的缓存文件
            File cache = new File(Singleton.CachePath + "temp.jpg");
            // The previous temp.jpg is removed before a new capture, so the check in
            // onActivityResult only passes for a file written by this attempt.
            if (cache.exists() && cache.isFile()) {
                cache.delete();
            }
            // Source 1 means the in-app camera. btnCameraAlert reads this value after the tips
            // overlay is confirmed.
            what_camera = 1;
            viewCameraAlert.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds which head-photo source was picked, 1 for camera and 2 for gallery. It defaults to 1,
     * and btnCameraAlert treats every value other than 1 as the gallery.
     */
    int what_camera = 1;

    /**
     * Gallery choice. It clears the old temp.jpg like the camera button, then sets source 2 and
     * shows the same tips overlay.
     */
    class btnHeadPhoto_Click implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            //删除上次的缓存文件
            File cache = new File(Singleton.CachePath + "temp.jpg");
            if (cache.exists() && cache.isFile()) {
                cache.delete();
            }
            what_camera = 2;
            viewCameraAlert.setVisibility(View.VISIBLE);
        }
    }

    class btnCameraAlert_Click implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            // The camera activity is started with request code 2, the same code the crop activity
            // uses, so onActivityResult handles both results in one branch.
            if (what_camera == 1) {
                viewCameraAlert.setVisibility(View.GONE);
                Intent intent = new Intent(PgUserModelAdd.this, PgUserModelCamera.class);
                startActivityForResult(intent, 2);
            } else {
                viewCameraAlert.setVisibility(View.GONE);
                // Picks a JPEG from the external image store. The result returns under request
                // code 1 and is sent on to cropping.
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Routes results by request code. Codes 0 and 1 feed a source image into the crop activity.
     * Code 2 is the end of the photo step, from either the camera or the crop activity, and leads
     * to upload once temp.jpg exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 0 is not started anywhere in this class. It crops a cache file named
        // .tempImport.jpg into temp.jpg.
        if (requestCode == 0) {
            cameraCropImageUri(
                    Uri.fromFile(new File(Singleton.CachePath, ".tempImport.jpg"))
                    , Uri.fromFile(new File(Singleton.CachePath + "temp.jpg"))
            );
        } else if (requestCode == 1) {
            // With no returned intent there is no picked image, so nothing happens and the user
            // stays on the head step.
            if (data != null) {
                Uri output = Uri.fromFile(new File(Singleton.CachePath + "temp.jpg"));
                cameraCropImageUri(data.getData(), output);
            }
        } else if (requestCode == 2) {
            // The code treats -3 as cancelled and -2 as a failure, and both stop here. RESULT_OK,
            // which is -1, is rewritten to 1. Any other code, for example 0, is passed on
            // unchanged as the upload's source value.
            if (resultCode == -3)//选择取消拍照，resultCode会=-3
            {
                Toast.makeText(PgUserModelAdd.this, "您取消了拍照！", Toast.LENGTH_LONG).show();
                return;
            } else if (resultCode == -2)//拍照出现错误
            {
                Toast.makeText(PgUserModelAdd.this, "拍照出现错误，请重试！", Toast.LENGTH_LONG).show();
                return;
            } else if (resultCode == RESULT_OK) {
                resultCode = 1;//拍照成功（用户选确定），resultCode会=-1
            }

            // Upload needs both a returned intent and an existing temp.jpg. Deleting the file in
            // the head buttons makes a leftover image from an earlier attempt fail this check.
            if (data != null) {
                File headPhoto = new File(Singleton.CachePath + "temp.jpg");
                if (headPhoto.exists() && headPhoto.isFile()) {
                    CreateMode(resultCode);
                }
            }
        }
    }

    /**
     * Opens the crop activity with face detection enabled and a 375 by 500 selection size. The
     * cropped image is written to the output URI, which every caller points at temp.jpg.
     */
    private void cameraCropImageUri(Uri input, Uri output) {
        Intent intent = new Intent(this, PgUserCameraCrop.class);
        intent.putExtra("photoSource", 1);
        intent.putExtra("isEnableFaceDetector", true);
        intent.putExtra("sizeSelect-x", 375);
        intent.putExtra("sizeSelect-y", 500);

        // The URIs are passed as extras under "input" and "output". The result comes back under
        // request code 2, so a finished crop goes straight to the upload branch.
        intent.putExtra("input", input);
        intent.putExtra("output", output);
        //跳到裁剪窗口
        startActivityForResult(intent, 2);
    }
    //选择头像结束


    void LoadBody() {
        // Clears earlier results and shows a placeholder that the server response will replace.
        svBodyLinear.removeAllViews();

        final TextView txtNote = new TextView(this);
        txtNote.setText("正在加载...");
        txtNote.setTextSize(16);
        txtNote.setGravity(Gravity.CENTER);
        txtNote.setTextColor(getResources().getColor(R.color.FontGrayColor));
        txtNote.setLayoutParams(Singleton.getLayoutParams(300, 300, 0, 0, 0, 0));
        svBodyLinear.addView(txtNote);

        // Asks the model API for system models that match the chosen sex and age. The callback
        // replaces the loading text with one image per returned item.
        Singleton.downloadStringByApi(
                "API_Model.ashx",
                "SystemModelSearch=yes&sex=" + sex + "&age=" + age,
                new CallBackString() {
                    @Override
                    public void getString(String modelString) {
                        svBodyLinear.removeAllViews();
                        // A reply shorter than 10 characters counts as failure. The note it shows
                        // reruns LoadBody when tapped.
                        if (modelString.length() < 10) {
                            TextView txtNote = new TextView(PgUserModelAdd.this);
                            txtNote.setText("加载失败，请重试");
                            txtNote.setTextSize(16);
                            txtNote.setGravity(Gravity.CENTER);
                            txtNote.setTextColor(getResources().getColor(R.color.FontGrayColor));
                            txtNote.setLayoutParams(Singleton.getLayoutParams(300, 300, 0, 0, 0, 0));
                            svBodyLinear.addView(txtNote);
                            txtNote.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    LoadBody();
                                }
                            });
                            return;
                        }
                        // The reply must be a JSON array of objects with ModelID and SmallPath
                        // fields. Any parse or field error lands in the catch block below, which
                        // shows a retry note.
                        try {
                            //加载返回的数据
                            final JSONArray json = new JSONArray(modelString);
                            //前后各添加一个空的项目
                            for (int i = -1; i <= json.length(); i++) {
                                // The loop runs from -1 to length, so it creates length + 2 images
                                // with an empty one at each end. Each one is 140dp wide with 10dp
                                // margins on both sides, which makes a 160dp slot that
                                // setBodySelected depends on.
                                final ImageView img = new ImageView(PgUserModelAdd.this);
                                LinearLayout.LayoutParams layoutParams =
                                        Singleton.getLayoutParams(
                                                140
                                                , 350
                                                , 10
                                                , 0
                                                , 10
                                                , 0
                                        );
                                img.setLayoutParams(layoutParams);
                                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                svBodyLinear.addView(img);

                                // Only real items get a ModelID tag and a thumbnail download. The
                                // image is set later, when the download callback runs.
                                if (i >= 0 && i < json.length()) {
                                    //从0开始，正常的项目
                                    img.setTag(json.getJSONObject(i).getInt("ModelID"));
                                    Singleton.downloadImage(
                                            json.getJSONObject(i).getString("SmallPath"),
                                            "Model",
                                            new CallBackImage() {
                                                @Override
                                                public void getImage(Bitmap bmp) {
                                                    img.setImageBitmap(bmp);
                                                }
                                            }
                                    );
                                } else {
                                    // Padding images carry tag 0, so centering one of them sets
                                    // modelID to 0.
                                    img.setTag(0);
                                }
                            }
                            // Scrolls one 160dp slot to the right, past the leading blank, except
                            // when there is exactly one result, where it stays at 0.
                            // setBodySelected then centers whichever slot lies under the middle of
                            // the screen.
                            final int left = json.length() == 1 ? 0 : Singleton.dpTopx(160);
                            //定位到第一个项目
                            svBody.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //将svBody的内容滚动到水平位置
                                    svBody.scrollTo(left, 0);
                                    setBodySelected(true);
                                }
                            }, 200);
                        } catch (Exception e) {
                            //加载出错
                            svBodyLinear.removeAllViews();
                            TextView txtNote = new TextView(PgUserModelAdd.this);
                            txtNote.setText("加载出错，请重试");
                            txtNote.setTextSize(16);
                            txtNote.setGravity(Gravity.CENTER);
                            txtNote.setTextColor(getResources().getColor(R.color.FontGrayColor));
                            txtNote.setLayoutParams(Singleton.getLayoutParams(300, 300, 0, 0, 0, 0));
                            svBodyLinear.addView(txtNote);
                            txtNote.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    LoadBody();
                                }
                            });
                        }
                    }
                }
        );
    }

    /**
     * Finds the child whose 160dp slot spans the horizontal center of the screen, gives it full
     * opacity and no padding, and stores its tag in modelID. When stoped is true it also
     * smooth-scrolls that child to the center.
     */
    void setBodySelected(boolean stoped) {
        int left = svBody.getScrollX();

        int i = 0;
        int x1 = 0, x2 = 0;
        //每个140+20宽，取到所有的，应该体长都是相同的，
        for (i = 0; i < svBodyLinear.getChildCount(); i++) {
            // The slot edges are given in screen coordinates. Example with 160dp = 480 px, a
            // screen 1080 wide and a scroll of 480: child 1 covers 0 to 480, which misses the
            // center at 540. Child 2 covers 480 to 960, which contains it, so i = 2.
            x1 = i * Singleton.dpTopx(160) - left;
            x2 = (i + 1) * Singleton.dpTopx(160) - left;;
            // The comparisons are strict, so a slot edge lying exactly on the center line does not
            // match. If nothing matches, the check below falls back to child 0.
            if (x1 < Singleton.ScreenWidth / 2 && x2 > Singleton.ScreenWidth / 2) {
                break;
            }
        }
        //没有项目位于屏幕中线时，默认选中第一个
        if (i >= svBodyLinear.getChildCount()) {
            i = 0;
        }
        if (stoped) {
            // Continuing the example, with 80dp = 240 px: iLeft = 480 × 2 + 240 − 540 = 660.
            // Scrolling to 660 puts the middle of child 2 on the screen center.
            final int iLeft = Singleton.dpTopx(160) * i//当前项目的左侧横坐标
                    + Singleton.dpTopx(80)//加上总宽度的一半，到当前项目中线
                    - Singleton.ScreenWidth / 2;//减去屏幕的一半
            svBody.post(new Runnable() {
                @Override
                public void run() {
                    svBody.smoothScrollTo(iLeft, 0);
                }
            });
        }

        // Every image is restyled on every call. Non-selected images get 25 px of side padding and
        // half alpha, so the centered one stands out.
        for (int item = 0; item < svBodyLinear.getChildCount(); ++item) {
            ImageView img = (ImageView) svBodyLinear.getChildAt(item);
            if (item == i) {
                img.setPadding(0, 0, 0, 0);
                img.setImageAlpha(255);
                // getTag returns the Integer set in LoadBody, and the cast unboxes it. Both real
                // items and padding images always have a tag.
                modelID = (int) img.getTag();
            } else {
                img.setPadding(25, 0, 25, 0);
                img.setImageAlpha(128);
            }
        }
    }

    /**
     * Same settle-then-snap logic as the vertical lists, but it watches getScrollX. lastX holds
     * the last horizontal position.
     */
    class svBodyOnTouchListener implements View.OnTouchListener {
        private int lastX = 0;
        private int touchEventId = -9983761;

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                View scroller = (View) msg.obj;
                if (msg.what == touchEventId) {
                    // Polls getScrollX until it stops changing, then snaps. This is the horizontal
                    // counterpart of the vertical pickers' loop.
                    if (lastX == scroller.getScrollX()) {
                        setBodySelected(true);
                    } else {
                        handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 1);
                        lastX = scroller.getScrollX();
                    }
                }
            }
        };

        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            float ly = event.getRawY();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 5);
                    break;
                case MotionEvent.ACTION_MOVE:
                    setBodySelected(false);
                    break;
            }
            return false;
        }
    }

    /**
     * Reads temp.jpg into memory and posts it with every collected field. modeNo is sent as the
     * source parameter. If the file is missing, the spinner is shown but the method dismisses
     * nothing and shows no error.
     */
    void CreateMode(int modeNo) {
        // A spinner that is already showing is reused, so a second call cannot stack dialogs. It
        // is not cancelable, so it stays on screen until the callback or an error path dismisses
        // it.
        if (pd == null) {
            pd = new ProgressDialog(this);
            pd.setIndeterminate(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage("请稍候...");
            pd.setCancelable(false);
            pd.show();
        }

        File photo = new File(Singleton.CachePath + "temp.jpg");
        if (photo.exists() && photo.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(photo);
                byte[] buffer = new byte[1024];// 读取文件用的缓冲区
                int len = 0;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();// 创建一个字节数组输出流
                // Copies the file in 1 KB chunks until read returns -1.
                while ((len = fis.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                final byte[] data = bos.toByteArray();
                if (data != null && data.length >= 100) {
                    // The query string carries parentModelID, age, sex, height, weight,
                    // skinColorID and source. Any step that never made a selection sends its
                    // default value: -1, or 0 for skin color.
                    Singleton.uploadImageToApi("API_Model.ashx"
                            , "CreateModel=yes"
                                    + "&parentModelID=" + modelID
                                    + "&age=" + age
                                    + "&sex=" + sex
                                    + "&height=" + height
                                    + "&weight=" + weight
                                    + "&skinColorID=" + skinColorID
                                    + "&source=" + modeNo
                            , data
                            , new CallBackString() {
                                @Override
                                public void getString(String postString) {
                                    // The dialog is dismissed before the reply is examined, so it
                                    // closes on both success and failure.
                                    if (pd != null) {
                                        pd.dismiss();
                                        pd = null;
                                    }

                                    // A reply starting with "T" counts as success. The model ID is
                                    // parsed from what is left after "T:" is removed.
                                    if (postString.startsWith("T")) {
                                        Toast.makeText(PgUserModelAdd.this, "创建个人形象成功！", Toast.LENGTH_LONG).show();
                                        int NewModelID = Integer.parseInt(postString.replace("T:", ""));
                                        Singleton.AddUserLog("形象库，创建模特，成功，ID=" + NewModelID, true);
                                        Intent intent = new Intent(PgUserModelAdd.this, PgUserModelEdit.class);
                                        intent.putExtra("ModelID", NewModelID);
                                        // The isDisEnableFinishButton flag this screen received is
                                        // passed on unchanged, and this screen is finished so that
                                        // Back from the editor does not return here.
                                        intent.putExtra("isDisEnableFinishButton", PgUserModelAdd.this.getIntent().getBooleanExtra("isDisEnableFinishButton", false));
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        // On failure, the server text is shown without its "F:"
                                        // prefix and logged in full, and the user stays on the
                                        // head step.
                                        AlertDialog dialog;
                                        AlertDialog.Builder dialog_error = new AlertDialog.Builder(PgUserModelAdd.this);
                                        dialog_error.setTitle("错误：");
                                        dialog_error.setMessage(postString.replace("F:", ""));
                                        dialog_error.setPositiveButton("确定",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                    }
                                                });
                                        dialog = dialog_error.create();
                                        dialog.show();
                                        Singleton.AddUserLog("形象库，创建模特，失败，原因：" + postString, true);
                                    }
                                }
                            }
                    );
                } else {
                    // Files under 100 bytes are rejected locally as not being a valid photo, and
                    // no upload is made.
                    pd.dismiss();
                    pd = null;
                    AlertDialog dialog;
                    AlertDialog.Builder dialog_error = new AlertDialog.Builder(this);
                    dialog_error.setTitle("错误：");
                    dialog_error.setMessage("照片格式错误，请重新拍照！");
                    dialog_error.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    dialog = dialog_error.create();
                    dialog.show();
                }
            } catch (IOException e) {
                // Read errors dismiss the spinner and show a generic failure, so the screen is not
                // left blocked behind a dialog that cannot be cancelled.
                pd.dismiss();
                pd = null;
                AlertDialog dialog;
                AlertDialog.Builder dialog_error = new AlertDialog.Builder(this);
                dialog_error.setTitle("错误：");
                dialog_error.setMessage("创建模特失败，请重试！");
                dialog_error.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                dialog = dialog_error.create();
                dialog.show();
                e.printStackTrace();
            } finally {
                try {
                    // The stream is closed in every outcome. A failure while closing is only
                    // printed.
                    if (fis != null) fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    ////后退开始
    @Override
    public void onBackPressed() {
        // Hardware Back takes the same path as the on-screen return button.
        needExit();
    }

    /**
     * Back first closes the camera tips overlay if it is open. Otherwise it asks for confirmation
     * before leaving the wizard, so answers already entered are not lost by one stray tap.
     */
    void needExit() {
        if (viewCameraAlert.getVisibility() == View.VISIBLE) {
            viewCameraAlert.setVisibility(View.GONE);
            return;
        }
        ///弹出确认退出的选项
        final ActionSheet exitDialog = new ActionSheet(
                this,
                "确定要退出吗？",
                new String[]{
                        "退出"
                }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is identified by its label text, so this case label must match the
                // single entry passed to the ActionSheet.
                Button btnItem = ((Button) v);
                switch (btnItem.getText().toString()) {
                    case "退出":
                        Singleton.AddUserLog("形象库，创建模特，关闭");
                        finish();
                        break;
                    default:
                }

            }
        }
        );

        // viewSex is used only as the anchor view for the popup, and this works whichever step is
        // currently visible.
        exitDialog.showAtLocation(viewSex, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    //后退结束

    private void initPermission() {
        // Requests internet, camera and storage access at runtime, asking only for the ones not
        // yet granted.
        String permissions[] = {Manifest.permission.INTERNET,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        ArrayList<String> toApplyList = new ArrayList<>();

        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                toApplyList.add(perm);
                //进入到这里代表没有权限.
            }
        }
        String tmpList[] = new String[toApplyList.size()];
        // requestPermissions runs only when at least one permission is missing. The answer arrives
        // in onRequestPermissionsResult.
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 动态授权的回调，相机权限被拒绝时提示并退出
        int camera = Arrays.asList(permissions).indexOf(Manifest.permission.CAMERA);
        // Only the camera result is checked, and the request code is not compared. Denying storage
        // alone leaves the screen open.
        if (camera >= 0
                && grantResults[camera] == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(this, "请允许使用相机！", Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
