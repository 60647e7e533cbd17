/*
 * Lets a user submit links to clothing items they want added and lists their past submissions with
 * each one's review status. On create it wires buttons that toggle a requirements overlay (a
 * WebView) and an input form, with the form gated on VIP status, and then loads the list. A submit
 * checks the text, URL-encodes it, posts it to the user API and reloads the list on success. The
 * list reply is kept in the json field, which DeleteThread later indexes by row position, so a
 * delete relies on the rows having been built from that same string. A delete runs on a background
 * thread and reports back through deleteHandler, which refreshes the list; a try-on button fetches
 * item detail and opens PgFittingRoom, and the pd field is shared by submit and try-on.
 */
package net.fenvofen.clothing.User;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.net.URLEncoder;

import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.Fitting.PgFittingRoom;
import net.fenvofen.clothing.Other.PgWebview;
import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;
import net.fenvofen.clothing.Singleton;
import net.fenvofen.clothing.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class PgUserSendLink extends PgBaseActivity {//填写链接，提交需要的衣服页面
    /**
     * lastSubmitLink starts null and holds the last link the server accepted; it is compared
     * before each submit to block sending the same text again.
     */
    private String lastMsg="",lastSubmitLink;
    private LinearLayout linearMsg,linearGuestbook;
    private EditText txtMsg;

    /**
     * The one progress dialog opened by a submit or a try-on; each callback dismisses it and sets
     * it to null, so a later try-on tap can tell that none is open.
     */
    private ProgressDialog pd = null;
    /**
     * Overlay that holds wvAlert with the submission requirements; onBackPressed closes it before
     * it lets the screen close.
     */
    private ConstraintLayout viewAddAlert=null;
    private WebView wvAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_user_sendlink);
        linearMsg = findViewById(R.id.linearMsg);
        linearGuestbook = findViewById(R.id.linearGuestbook);
        txtMsg = findViewById(R.id.txtMsg);
        viewAddAlert = findViewById(R.id.viewAddAlert);
        wvAlert = findViewById(R.id.wvAlert);

        TextView lblSay = findViewById(R.id.lblSay);
        // The text starts with a full-width space for indentation, and the underlined tail added
        // below makes the label read as a link to the requirements.
        String html = "　　此处可以提交您在逛淘宝京东等电商平台时想试穿的衣服的链接，我们将录入满足要求的衣服。此功能仅向VIP用户开放。";
        html += "<u>查看要求</u>";

        // Html.fromHtml turns the <u> tag into underline styling on the label.
        lblSay.setText(Html.fromHtml(html));

        Singleton.AddUserLog("提交衣服，打开");
        findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        lblSay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//查看要求
                // When the form is hidden, a tap opens the overlay and reloads the requirements
                // page each time; when the form is showing, the tap only hides the form and leaves
                // the overlay as it is.
                if (linearMsg.getVisibility() == View.GONE) {
                    viewAddAlert.setVisibility(View.VISIBLE);

                    wvAlert.loadUrl(Singleton.getApiUrl("OtherInfo/SendLinkAlert.aspx",""));
                } else {
                    linearMsg.setVisibility(View.GONE);
                }
            }
        });

        findViewById(R.id.btnWrite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as the label, so both entry points show the requirements overlay
                // before the form.
                if (linearMsg.getVisibility() == View.GONE) {
                    viewAddAlert.setVisibility(View.VISIBLE);

                    wvAlert.loadUrl(Singleton.getApiUrl("OtherInfo/SendLinkAlert.aspx",""));
                } else {
                    linearMsg.setVisibility(View.GONE);
                }
            }
        });

        findViewById(R.id.btnAddAlert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The VIP check sits on the overlay's button, so a non-VIP user never reaches the
                // input form.
                if (!Singleton.IsVIP()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(PgUserSendLink.this);
                    builder.setTitle("此功能仅向VIP用户开放！");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Singleton.AddUserLog("提交衣服，购买VIP，打开",true);
                            Intent intent = new Intent(PgUserSendLink.this, PgWebview.class);
                            intent.putExtra("title", "购买VIP");
                            // The purchase page gets the user's ID, phone, platform 1 and version
                            // code as query parameters.
                            intent.putExtra("url", Singleton.BaseUrl + "OtherInfo/VIP.aspx?UserID=" + UserInfo.UserID + "&Phone=" + UserInfo.Phone + "&Platform=1&VersionCode=" + Singleton.VersionCode);
                            startActivity(intent);

                            // Closing the overlay once the purchase page starts means that
                            // returning here shows the main screen rather than the requirements.
                            viewAddAlert.setVisibility(View.GONE);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();


                    Singleton.AddUserLog("提交衣服，提交，失败：非VIP用户！");

                    linearMsg.setVisibility(View.GONE);//不显示填写框
                    return;
                }

                // For VIP users this button toggles: opening the form also closes the overlay so
                // the input is visible, and a second tap hides the form.
                if (linearMsg.getVisibility() == View.GONE) {
                    linearMsg.setVisibility(View.VISIBLE);

                    viewAddAlert.setVisibility(View.GONE);
                } else {
                    linearMsg.setVisibility(View.GONE);
                }
            }
        });

        //取消提交留言
        findViewById(R.id.btnCancelMsg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //隐藏软键盘
                if (getCurrentFocus() != null) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // The keyboard is hidden first, and only when some view holds focus, because
                // getCurrentFocus returns null otherwise.
                linearMsg.setVisibility(View.GONE);//不显示填写框
            }
        });

        //提交输入
        findViewById(R.id.btnSendMsg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming keeps leading and trailing spaces out of the length limits and the
                // repeat check.
                final String content = txtMsg.getText().toString().trim();

                if (content.length() < 10) {
                    Toast.makeText(PgUserSendLink.this, "请输入完整的链接！", Toast.LENGTH_LONG).show();
                    return;
                }
                if (content.length() > 350) {
                    Toast.makeText(PgUserSendLink.this, "提交不了！这个链接也太长了点吧？", Toast.LENGTH_LONG).show();
                    return;
                }
                // A contains test rather than a prefix test, so a link inside longer pasted text
                // passes, and "https" matches as well.
                if (!content.contains("http")) {
                    Toast.makeText(PgUserSendLink.this, "错误：没有发现有效的链接！", Toast.LENGTH_LONG).show();
                    return;
                }

                // lastSubmitLink is null until a submit succeeds and equals(null) is false, so the
                // first submit is never taken as a repeat; a repeat also clears the input.
                if (content.equals(lastSubmitLink)) {//重复提交相同
                    txtMsg.setText("");
                    Toast.makeText(PgUserSendLink.this, "提示：这个链接您已提交过了，无需重复提交！", Toast.LENGTH_LONG).show();
                    return;
                }

                //隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // The decor view's window token is used here, which works even when no view
                    // holds focus.
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }

                pd = new ProgressDialog(PgUserSendLink.this);
                pd.setIndeterminate(false);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);//样式
                pd.setMessage("请稍后...");
                pd.setCancelable(true);
                pd.show();

                String encodedContent;
                try {
                    // Encoding keeps characters such as & and = in the link from splitting the
                    // parameter string; if encoding throws, the raw text is sent instead.
                    encodedContent = URLEncoder.encode(content, "UTF-8");
                } catch (Exception e) {
                    encodedContent = content;
                }

                Singleton.downloadStringByApi("API_User.ashx", "submitclothes=yes&url=" + encodedContent, 500, 5000, new CallBackString() {
                    @Override
                    public void getString(String result) {
                        // The spinner is dismissed before the reply is checked, so it closes on
                        // both outcomes.
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }

                        // A reply starting with "T" counts as success; any other reply counts as
                        // failure and leaves the text in place for a retry.
                        if (result.startsWith("T")) {
                            Singleton.AddUserLog("提交衣服，成功");
                            Toast.makeText(PgUserSendLink.this, "提交成功！", Toast.LENGTH_LONG).show();
                            txtMsg.setText("");
                            // Recorded only after success, so a failed link can be resent
                            // unchanged.
                            lastSubmitLink = content;
                            linearMsg.setVisibility(View.GONE);//不显示填写框
                            // Reloading shows the new submission with its pending status.
                            ShowLinkList();
                        } else {
                            Toast.makeText(PgUserSendLink.this, "提交失败，请重试！", Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }
        });

        // First load of the list when the screen opens.
        ShowLinkList();
    }

    /**
     * The last list reply, kept as a field because DeleteThread resolves a row index against it.
     */
    private String json;

    /**
     * Clears linearGuestbook and rebuilds a group of views for each submission in the server's
     * JSON array; each call replaces the whole list, so after a submit or delete the screen
     * matches the server.
     */
    private void ShowLinkList() {
        Singleton.downloadStringByApi("API_User.ashx", "submitclotheslist=yes", new CallBackString() {
            @Override
            public void getString(String result) {
                // Stored before parsing, so DeleteThread indexes the same array the delete buttons
                // were numbered from.
                json = result;
                linearGuestbook.removeAllViews();

                // Replies shorter than 10 characters are treated as no submissions; "[]" is 2
                // characters, so an empty array shows the red notice.
                if (json.length() < 10) {
                    ViewGroup.LayoutParams paramEmpty = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120);
                    TextView lblEmpty = new TextView(PgUserSendLink.this);
                    lblEmpty.setLayoutParams(paramEmpty);
                    lblEmpty.setText("你未提交过衣服链接！");
                    lblEmpty.setTextColor(Color.RED);
                    lblEmpty.setGravity(Gravity.CENTER);
                    linearGuestbook.addView(lblEmpty);

                } else {
                    try {
                        JSONArray array = new JSONArray(json);
                        int length = array.length();
                        //大块背景参数
                        LinearLayout.LayoutParams paramBlockParent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Singleton.dpTopx(30));

                        //时间
                        LinearLayout.LayoutParams paramTime = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Singleton.dpTopx(30));
                        //删除按钮
                        LinearLayout.LayoutParams paramBtnDelete = new LinearLayout.LayoutParams(Singleton.dpTopx(20), Singleton.dpTopx(20));
                        // The time label fills the row's width, which would push the delete button
                        // past the right edge; the negative 30dp left margin pulls it back into
                        // the row, 5dp from the top.
                        paramBtnDelete.setMargins(-1 * Singleton.dpTopx(30), Singleton.dpTopx(5), 0, 0);

                        //链接地址
                        LinearLayout.LayoutParams paramUrl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        //审核结果
                        LinearLayout.LayoutParams paramStateText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        paramStateText.setMargins(Singleton.dpTopx(25), Singleton.dpTopx(5), Singleton.dpTopx(25), Singleton.dpTopx(5));

                        //审核状态图
                        LinearLayout.LayoutParams paramState = new LinearLayout.LayoutParams(Singleton.dpTopx(80), Singleton.dpTopx(80));
                        paramState.setMargins(Singleton.dpTopx(5), Singleton.dpTopx(5), 0, Singleton.dpTopx(5));

                        //试穿参数
                        LinearLayout.LayoutParams paramFit = new LinearLayout.LayoutParams(Singleton.dpTopx(70), Singleton.dpTopx(30));
                        paramFit.setMargins(Singleton.dpTopx(25), 0, 0, Singleton.dpTopx(5));

                        //图标大小
                        int maxWidth = Singleton.ScreenWidth - Singleton.dpTopx(40);
                        // Keeps the status image at a 750:72 width-to-height ratio; if ScreenWidth
                        // is 1080 and dpTopx(40) returns 120, maxWidth is 960 and maxHeight is
                        // 960*72/750 = 92 after integer division.
                        int maxHeight = maxWidth * 72 / 750;
                        LinearLayout.LayoutParams paramImg = new LinearLayout.LayoutParams(maxWidth, maxHeight);
                        paramImg.setMargins(Singleton.dpTopx(20), 0, 0, 0);

                        // Each item adds in order a row with the time (and delete button), the
                        // URL, the status image, the reply text and, for recorded items, a try-on
                        // button, all directly under linearGuestbook.
                        for (int i = 0; i < length; i++) {
                            JSONObject item = array.getJSONObject(i);
                            int state = item.getInt("State");

                            //大块背景
                            LinearLayout lineBlock = new LinearLayout(PgUserSendLink.this);
                            lineBlock.setLayoutParams(paramBlockParent);
                            lineBlock.setOrientation(LinearLayout.HORIZONTAL);
                            lineBlock.setBackgroundColor(getResources().getColor(R.color.BackBlockInColor));
                            linearGuestbook.addView(lineBlock);

                            //显示时间
                            TextView lblTime = new TextView(PgUserSendLink.this);
                            lblTime.setLayoutParams(paramTime);
                            lblTime.setText(item.getString("AddTime"));
                            lblTime.setTextColor(getResources().getColor(R.color.FontHighlightColor));
                            lblTime.setPadding(10, 0, 0, 0);
                            lblTime.setGravity(Gravity.CENTER_VERTICAL);
                            lineBlock.addView(lblTime);

                            // Deletion is offered only for states 0 and 4, and the button carries
                            // the item's position i rather than its id.
                            if (state == 0 || state == 4) {//待处理
                                //删除按钮
                                ImageView btnDelete = new ImageView(PgUserSendLink.this);
                                btnDelete.setLayoutParams(paramBtnDelete);
                                btnDelete.setPadding(0, 0, 0, 0);
                                btnDelete.setImageDrawable(getResources().getDrawable(R.drawable.click_btn_delete));
                                btnDelete.setOnClickListener(new btnDelete_Click(i));
                                lineBlock.addView(btnDelete);
                            }

                            String url = item.getString("Url");
                            //显示链接
                            TextView txtUrl = new TextView(PgUserSendLink.this);
                            txtUrl.setLayoutParams(paramUrl);
                            txtUrl.setTextColor(Color.BLACK);
                            txtUrl.setText(url);
                            txtUrl.setPadding(Singleton.dpTopx(20), Singleton.dpTopx(10), Singleton.dpTopx(20), Singleton.dpTopx(10));
                            linearGuestbook.addView(txtUrl);

                            // A State outside 0 to 4 leaves imgDrawable null, so an empty image
                            // view still takes up its height.
                            Drawable imgDrawable = null;
                            //共5种状态
                            if (state == 0) {//待处理
                                imgDrawable = getResources().getDrawable(R.drawable.img_clotheswant_0);
                            } else if (state == 1) {//提示不合格
                                imgDrawable = getResources().getDrawable(R.drawable.img_clotheswant_1);
                            } else if (state == 2) {//提示已有同款
                                imgDrawable = getResources().getDrawable(R.drawable.img_clotheswant_2);
                            } else if (state == 3) {//通过，待录入并通知
                                imgDrawable = getResources().getDrawable(R.drawable.img_clotheswant_3);
                            } else if (state == 4) {//提示不知道什么类型
                                imgDrawable = getResources().getDrawable(R.drawable.img_clotheswant_4);
                            }

                            ImageView imgState = new ImageView(PgUserSendLink.this);
                            imgState.setLayoutParams(paramImg);
                            imgState.setImageDrawable(imgDrawable);
                            linearGuestbook.addView(imgState);

                            String replyContent = item.getString("Answer");
                            // Items in states 0, 1 or 2 with an answer of at most one character
                            // get a waiting message; states 3 and 4 keep their answer as is, so an
                            // empty one leaves only the update time after a line break.
                            if (replyContent.length() <= 1 && state < 3)
                                replyContent = "请耐心等待处理结果！";

                            replyContent += "\n" + item.getString("UpdateTime");
                            //显示回复
                            TextView txtReply = new TextView(PgUserSendLink.this);
                            txtReply.setLayoutParams(paramStateText);
                            txtReply.setPadding(Singleton.dpTopx(5), Singleton.dpTopx(5), Singleton.dpTopx(5), Singleton.dpTopx(5));
                            txtReply.setBackground(getResources().getDrawable(R.drawable.bg_button_round_corner_5_5));
                            txtReply.setText(replyContent);
                            txtReply.setTextColor(Color.GRAY);
                            linearGuestbook.addView(txtReply);


                            final int clothesID = item.getInt("ClothesID");
                            // The try-on button appears only when the item passed review and has a
                            // positive ClothesID.
                            if (state == 3 && clothesID > 0) {//通过审核，且已录入
                                //试穿按钮
                                Button btnFit = new Button(PgUserSendLink.this);
                                btnFit.setLayoutParams(paramFit);
                                btnFit.setText("试穿");
                                btnFit.setTextColor(Color.WHITE);
                                btnFit.setPadding(0, 0, 0, 0);
                                btnFit.setBackground(getResources().getDrawable(R.drawable.bg_button_round_corner_5_6));
                                linearGuestbook.addView(btnFit);

                                btnFit.setOnClickListener(new btnFit_Click(clothesID));
                            }

                        }
                    } catch (Exception e) {
                        // A parse error or missing key stops the loop; items built before the
                        // failing one stay on screen and a short toast shows the exception
                        // message.
                        Toast.makeText(PgUserSendLink.this, "出错了，原因：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });
    }

    /**
     * Built as a field while the activity is created, so it runs on the main thread's looper and
     * can update views; it receives DeleteThread's server reply under the "json" key.
     */
    private Handler deleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String result = data.getString("json");
            // A null reply or one not starting with "T" counts as failure; success reloads the
            // list so the removed item disappears.
            if (result != null && result.startsWith("T")) {
                Toast.makeText(PgUserSendLink.this, "删除成功！", Toast.LENGTH_SHORT).show();
                ShowLinkList();
            } else {
                Toast.makeText(PgUserSendLink.this, "删除失败！", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Listener for one item's delete button; index is the item's position in the list it was built
     * from.
     */
    class btnDelete_Click implements View.OnClickListener {
        int index = 0;

        public btnDelete_Click(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PgUserSendLink.this);
            builder.setTitle("确定要删除吗？");
            // The positive button is labelled as cancel and only closes the dialog; the neutral
            // button does the delete.
            builder.setPositiveButton(" 取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.setNeutralButton("删除", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // The request runs on a background thread, and its result comes back through
                    // deleteHandler.
                    new DeleteThread(index).start();

                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    //试穿衣服
    class btnFit_Click implements View.OnClickListener {
        /**
         * ID of the recorded item, captured when its try-on button was built.
         */
        int clothesID = 0;

        public btnFit_Click(int clothesID) {
            this.clothesID = clothesID;
        }

        @Override
        public void onClick(final View v) {
            // A dialog is made only when none is open, so repeated taps don't stack spinners; it
            // can't be cancelled, so it stays until the detail reply arrives.
            if (pd == null) {
                pd = new ProgressDialog(PgUserSendLink.this);
                pd.setIndeterminate(false);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);//样式
                pd.setMessage("开始试穿，请稍后...");
                pd.setCancelable(false);
                pd.show();
            }

            // Fetches the item's detail JSON, which goes unchanged to the fitting room as Data.
            Singleton.downloadStringByApi("API_Clothes.ashx", "ClothesDetail=yes&ClothesID=" + clothesID, 500, new CallBackString() {
                @Override
                public void getString(String json) {
                    if (pd != null) {
                        pd.dismiss();
                        pd = null;
                    }

                    // A null reply or one under 10 characters is taken as a network failure, and
                    // no screen opens.
                    if (json == null || json.length() < 10) {
                        Toast.makeText(PgUserSendLink.this, "网络故障，请重试！", Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(PgUserSendLink.this, PgFittingRoom.class);
                    intent.putExtra("Type", "FittingSingle");
                    intent.putExtra("Data", json);
                    startActivity(intent);

                    Singleton.AddUserLog("查看专题，试穿，ID=" + clothesID);
                }
            });

        }
    }

    /**
     * Background thread for one delete: it looks up the item's ClothesWantID, calls the API and
     * hands the reply to deleteHandler.
     */
    class DeleteThread extends Thread {
        int index = 0;

        private DeleteThread(int index) {
            this.index = index;
        }


        @Override
        public void run() {
            // Any exception here, such as a bad index or a failed request, ends the thread without
            // sending a message, so no toast appears.
            try {
                // Reads the activity's json field, the list as last shown.
                JSONArray jsonArray = new JSONArray(json);
                // index is the item's position when the buttons were built; it is resolved against
                // whatever json holds when this runs.
                JSONObject item = jsonArray.getJSONObject(index);

                int clotheswantid = item.getInt("ClothesWantID");

                // getApiResult returns the reply as its value, so it has to wait for the server,
                // which is why this runs off the main thread.
                String result = Singleton.getApiResult("API_User.ashx", "submitclothesdelete=yes&id=" + clotheswantid);

                // The reply travels in a Message bundle because views may only be touched from the
                // main thread.
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("json", result);
                msg.setData(data);

                deleteHandler.sendMessage(msg);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the requirements overlay; only when the overlay is hidden does the
        // screen close and log the exit.
        if (viewAddAlert.getVisibility() == View.VISIBLE) {
            viewAddAlert.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
            Singleton.AddUserLog("提交衣服，关闭");
        }
    }


}
