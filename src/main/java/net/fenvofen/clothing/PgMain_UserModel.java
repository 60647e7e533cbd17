/*
 * Shows the signed-in user's own try-on models and the preset models as a two-column grid, and
 * launches pages to create, edit, try on, delete or set a default model. LoadModelInfo fetches the
 * model list as JSON and rebuilds the whole grid. Each tile's buttons get small listener objects
 * that capture the model ID. The delete and set-default flows share one progress dialog and call
 * LoadModelInfo again when the server reports success. onResume reloads the list only when
 * isNeedAutoReloadList is set, which happens after a failed load, a login change, or opening the
 * create or edit pages.
 */
package net.fenvofen.clothing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import net.fenvofen.clothing.Controls.ActionSheet;
import net.fenvofen.clothing.Controls.CallBackImage;
import net.fenvofen.clothing.Controls.CallBackString;
import net.fenvofen.clothing.Fitting.PgFittingRoom;
import net.fenvofen.clothing.Other.PgWebview;
import net.fenvofen.clothing.User.PgUserLogin;
import net.fenvofen.clothing.User.PgUserModelAdd;
import net.fenvofen.clothing.User.PgUserModelEdit;

import org.json.JSONArray;

/**
 * Fragment hosting the model grid; its state lives in fields shared by the load callback, the tile
 * listeners and onResume.
 */
public class PgMain_UserModel extends Fragment{
    /**
     * Set in onAttach and used for every view, dialog and intent built here; onResume checks it
     * for null before loading.
     */
    Context context;
    private LinearLayout svLinear;
    /**
     * Shared by the delete and set-default flows; each server callback dismisses it and sets it
     * back to null, so only the most recently opened dialog is tracked.
     */
    private ProgressDialog pd = null;
    
    /**
     * Last parsed model list; it is replaced on every load that gets past the length check.
     */
    private JSONArray jsonData;
    /**
     * Number of entries with a positive UserID in the last load; createModel reads it to enforce
     * creation limits and the hint text depends on it.
     */
    private int countUser = 0;
    /**
     * Starts true so the first onResume after attach loads the list; LoadModelInfo clears it
     * optimistically and error branches set it again.
     */
    private boolean isNeedAutoReloadList = true;
    
    /**
     * Login ID seen at the last resume; a difference from UserInfo.UserID means the account
     * changed and the list must be rebuilt.
     */
    private int userID = UserInfo.UserID;
    private TextView lblSay;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout parameters are not resolved
        // against a container.
        return inflater.inflate(R.layout.activity_pg_main__usermodel, null);
    }
    

    public void onViewCreated(final View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        
        svLinear = view.findViewById(R.id.svLinear);
        lblSay = view.findViewById(R.id.lblSay);
        
        // The header add button and the button appended after the grid share the same creation
        // rules.
        view.findViewById(R.id.btnAdd).setOnClickListener(new createModel());
        
        // Pull-to-refresh: a drag that ends while the scroll view is at its top reloads the list.
        view.findViewById(R.id.scrollDefault).setOnTouchListener(new View.OnTouchListener() {
            // Reset on each ACTION_DOWN, so only a gesture containing at least one move event
            // counts as a drag; a plain tap never reloads.
            boolean isMoving = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    isMoving = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    isMoving = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if(isMoving){
                        // A scroll offset of zero or less means the content was already at the top
                        // when the finger lifted.
                        if(v.getScrollY() <= 0){
                            //滑到顶部了
                            LoadModelInfo();
                        }
                    }
                    break;
                }
                // Returning false leaves the event unconsumed, so the scroll view still scrolls
                // normally.
                return false;
            }
        });
    }
    
    public void onAttach(Context activity) {
        super.onAttach(activity);
        context = activity;
    }
    
    
    
    /**
     * Clears the grid, shows a tappable loading label, then requests the model list; the callback
     * rebuilds the grid with user models first, a divider, preset models, and a create button at
     * the end.
     */
    void LoadModelInfo(){
        // Removes the previous grid so repeated calls never stack duplicate tiles.
        svLinear.removeAllViews();
        //显示正在加载…………
        TextView lbltxt = new TextView(context);
        lbltxt.setLayoutParams(Singleton.getLayoutParams(0, 200, 0, 0, 0, 0));
        lbltxt.setText("正在加载...");
        lbltxt.setTextSize(16);
        lbltxt.setGravity(Gravity.CENTER);
        lbltxt.setTextColor(context.getResources().getColor(R.color.click_darkgray_to_red));
        lbltxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadModelInfo();
            }
        });
        svLinear.addView(lbltxt);
        
        // Set before the request so a successful load leaves it false and onResume will not reload
        // again.
        isNeedAutoReloadList = false;//先假设正常，后面如果出错了设为true
        Singleton.downloadStringByApi("API_Model.ashx", "ModelList=yes", new CallBackString() {
            @Override
            public void getString(String result) {
                // Replaces the loading label; a response shorter than 20 characters is treated as
                // a server error and only a retry label is shown.
                svLinear.removeAllViews();
                //如果出错了
                if(result.length() < 20){
                    //显示加载出错
                    TextView lbl = new TextView(context);
                    lbl.setLayoutParams(Singleton.getLayoutParams(0, 200, 0, 0, 0, 0));
                    lbl.setText("加载出错，点击重新加载！");
                    lbl.setTextSize(16);
                    lbl.setGravity(Gravity.CENTER);
                    lbl.setTextColor(context.getResources().getColor(R.color.click_darkgray_to_red));
                    lbl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoadModelInfo();
                        }
                    });
                    svLinear.addView(lbl);
                    
                    isNeedAutoReloadList = true;//真的出错了，切换到其它页面再切回来就重新加载一次
                    return;
                }
                
                try{
                    // Reset before parsing so the count always matches the current response, not a
                    // previous one.
                    countUser = 0;
                    jsonData = new JSONArray(result);
                    LinearLayout line = null;
                    
                    // User-owned models (UserID > 0) are shown only to a signed-in user; they are
                    // counted first because the filler and divider rules need the total.
                    if(UserInfo.UserID > 0){
                        //已登录会员
                        for(int i = 0; i < jsonData.length(); i++){
                            if(jsonData.getJSONObject(i).getInt("UserID") > 0){
                                countUser ++;
                            }
                        }
                        
                        // Position among user-owned tiles only, independent of i, so skipped
                        // preset entries do not break the column layout.
                        int loop = 0;//用户自定义模特的序号
                        for (int i = 0; i < jsonData.length(); i++) {
                            if(jsonData.getJSONObject(i).getInt("UserID") > 0){
                                
                                // Even positions start a new horizontal row, so tiles 0 and 1
                                // share a row, then 2 and 3, and so on.
                                if(loop % 2 == 0){
                                    //新的一行开始
                                    line = new LinearLayout(context);
                                    line.setOrientation(LinearLayout.HORIZONTAL);
                                    line.setLayoutParams(Singleton.getLayoutParams(0, 330,0,0,0,1));
                                    svLinear.addView(line);
                                }
                                
                                // Inflated against the row for correct layout parameters but not
                                // attached, then added explicitly.
                                View itemView = getActivity().getLayoutInflater().inflate(R.layout.activity_pg_main__usermodel_item, line, false);
                                line.addView(itemView);
                                
                                // When the last tile falls at an even position it is alone in its
                                // row; with countUser = 3, tile 2 gets a weighted empty cell so it
                                // keeps half the width.
                                if(loop % 2 == 0 && loop == countUser-1){
                                    //最后一行只有一个时，补一个空位
                                    LinearLayout emptyCell = new LinearLayout(context);
                                    LinearLayout.LayoutParams _params = Singleton.getLayoutParams(0, 0,0,0,0,0);
                                    _params.weight = 1;
                                    emptyCell.setLayoutParams(_params);
                                    line.addView(emptyCell);
                                }
                                
                                // Final so the listener objects and the image callback can capture
                                // it.
                                final int modelID = jsonData.getJSONObject(i).getInt("ModelID");
                                final ImageView btnModel = itemView.findViewById(R.id.btnModel);
                                // The image arrives asynchronously; the callback writes into the
                                // ImageView captured for this tile.
                                Singleton.downloadImage(jsonData.getJSONObject(i).getString("SmallPath"), "Model",new CallBackImage() {
                                    @Override
                                    public void getImage(Bitmap bmp) {
                                        btnModel.setImageBitmap(bmp);
                                    }
                                });
                                // Tapping the picture behaves the same as the try-on button.
                                btnModel.setOnClickListener(new btnFit_Click(modelID));
                                
                                Button btnDefault = itemView.findViewById(R.id.btnDefault);
                                btnDefault.setOnClickListener(new btnDefault_Click(modelID));
                                // The default model's button is drawn selected; a full reload
                                // after a change clears the old selection.
                                if(UserInfo.DefaultModelID == modelID){
                                    btnDefault.setSelected(true);
                                }

                                Button btnFit = itemView.findViewById(R.id.btnFit);
                                btnFit.setOnClickListener(new btnFit_Click(modelID));
                                
                                Button btnChange = itemView.findViewById(R.id.btnChange);
                                btnChange.setOnClickListener(new btnChange_Click(modelID));
                                
                                Button btnDelete = itemView.findViewById(R.id.btnDelete);
                                btnDelete.setOnClickListener(new btnDelete_Click(modelID));
                                
                                //隐藏竖线
                                TextView txtLineVertical = itemView.findViewById(R.id.txtLineVertical);
                                // The vertical divider separates the left and right columns, so
                                // tiles in the right column (odd positions) hide it.
                                if(loop % 2 != 0){
                                    txtLineVertical.setVisibility(View.GONE);
                                }
                                //隐藏最底下的横线
                                TextView txtLineHorizontal = itemView.findViewById(R.id.txtLineHorizontal);
                                //小于倒数两个
                                if(loop < countUser-2){
                                    //是个双数，并且，前xx个以内，还有
                                }
                                else if(countUser % 2 == 1 && loop < countUser - 1){
                                    
                                }
                                else{
                                    //单数的情况
                                    txtLineHorizontal.setVisibility(View.GONE);
                                }
                                
                                // The checks above hide the bottom divider only for tiles in the
                                // last row: with countUser = 5, tiles 0 to 3 keep it and tile 4
                                // loses it; with 4, tiles 2 and 3 lose it.
                                loop++;
                            }
                        }
                        
                        // The thin separator is added only if at least one user-owned tile was
                        // drawn, so guests see no leading divider.
                        if(countUser > 0){
                            //系统预设与我创建的之间的分隔
                            TextView txtvline = new TextView(context);
                            txtvline.setLayoutParams(Singleton.getLayoutParams(0, 1, 20, 0, 20, 0));
                            txtvline.setBackgroundColor(context.getResources().getColor(R.color.BackSplitColor));
                            svLinear.addView(txtvline);
                        }
                    }
                    
                    //系统预设
                    int guestCount = 0;
                    // Preset models are entries with UserID exactly 0; they are counted first for
                    // the same filler and divider rules.
                    for(int i = 0; i < jsonData.length(); i++){
                        if(jsonData.getJSONObject(i).getInt("UserID") == 0){
                            guestCount ++;
                        }
                    }
                    // The position restarts at 0 so preset tiles begin a fresh row and never share
                    // a row with user tiles.
                    int loop = 0;
                    for (int i = 0; i < jsonData.length(); i++) {
                        if(jsonData.getJSONObject(i).getInt("UserID") == 0){
                            
                            if(loop % 2 == 0){
                                //新的一行
                                line = new LinearLayout(context);
                                line.setOrientation(LinearLayout.HORIZONTAL);
                                line.setLayoutParams(Singleton.getLayoutParams(0, 330,0,0,0,1));
                                svLinear.addView(line);
                            }
                            
                            View itemView = getActivity().getLayoutInflater().inflate(R.layout.activity_pg_main__usermodel_item, line, false);
                            line.addView(itemView);
                            
                            // Same single-tile filler rule, now based on the preset count.
                            if(loop % 2 == 0 && loop == guestCount-1){
                                //最后一行只有一个时，补一个空位
                                LinearLayout emptyCell = new LinearLayout(context);
                                LinearLayout.LayoutParams _params = Singleton.getLayoutParams(0, 0,0,0,0,0);
                                _params.weight = 1;
                                emptyCell.setLayoutParams(_params);
                                line.addView(emptyCell);
                            }
                            
                            final int modelID = jsonData.getJSONObject(i).getInt("ModelID");
                            final ImageView btnModel = itemView.findViewById(R.id.btnModel);
                            Singleton.downloadImage(jsonData.getJSONObject(i).getString("SmallPath"), "Model",new CallBackImage() {
                                @Override
                                public void getImage(Bitmap bmp) {
                                    btnModel.setImageBitmap(bmp);
                                }
                            });
                            btnModel.setOnClickListener(new btnFit_Click(modelID));
                            
                            Button btnDefault = itemView.findViewById(R.id.btnDefault);
                            btnDefault.setOnClickListener(new btnDefault_Click(modelID));
                            if(UserInfo.DefaultModelID == modelID){
                                btnDefault.setSelected(true);
                            }

                            Button btnFit = itemView.findViewById(R.id.btnFit);
                            btnFit.setOnClickListener(new btnFit_Click(modelID));
                            
                            Button btnChange = itemView.findViewById(R.id.btnChange);
                            // Preset models cannot be edited or deleted, so those buttons are
                            // hidden instead of wired.
                            btnChange.setVisibility(View.GONE);
                            
                            Button btnDelete = itemView.findViewById(R.id.btnDelete);
                            btnDelete.setVisibility(View.GONE);
                            
                            //隐藏竖线
                            TextView txtLineVertical = itemView.findViewById(R.id.txtLineVertical);
                            // Right-column preset tiles hide the vertical divider, as in the user
                            // section.
                            if(loop % 2 != 0){
                                txtLineVertical.setVisibility(View.GONE);
                            }
                            //隐藏最底下的横线
                            TextView txtLineHorizontal = itemView.findViewById(R.id.txtLineHorizontal);
                            //小于倒数两个
                            if(loop < guestCount-2){
                                //是个双数，并且，前xx个以内，还有
                            }
                            else if(guestCount % 2 == 1 && loop < guestCount - 1){
                                
                            }
                            else{
                                //单数的情况
                                txtLineHorizontal.setVisibility(View.GONE);
                            }
                            
                            // Bottom-row dividers follow the same rule as above, using guestCount.
                            loop++;
                        }
                    }
                    
                    
                    //创建个新按钮
                    Button btnCreate = new Button(context);
                    // The button is placed after all tiles, with side and bottom margins converted
                    // from dp.
                    LinearLayout.LayoutParams _Layout = Singleton.getLayoutParams(0, 40,0,0,0,0);
                    _Layout.setMargins(Singleton.dpTopx(20), 0, Singleton.dpTopx(20), Singleton.dpTopx(20));
                    btnCreate.setLayoutParams(_Layout);
                    btnCreate.setText("创建试衣形象");
                    // Opaque white text in ARGB form.
                    btnCreate.setTextColor(0xFFFFFFFF);
                    btnCreate.setBackgroundResource(R.drawable.bg_button_round_corner_20);
                    // Shares the creation rules of the header add button.
                    btnCreate.setOnClickListener(new createModel());
                    svLinear.addView(btnCreate);
                }
                catch(Exception ex){
                    //显示加载出错
                    TextView lbl = new TextView(context);
                    lbl.setLayoutParams(Singleton.getLayoutParams(0, 200, 0, 0, 0, 0));
                    lbl.setText("加载出错，点击重新加载！");
                    lbl.setTextSize(16);
                    lbl.setGravity(Gravity.CENTER);
                    lbl.setTextColor(context.getResources().getColor(R.color.click_darkgray_to_red));
                    lbl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoadModelInfo();
                        }
                    });
                    svLinear.addView(lbl);
                    
                    // Marks the list for reload on the next resume, as in the short-response
                    // branch.
                    isNeedAutoReloadList = true;//真的出错了，切换到其它页面再切回来就重新加载一次
                }
                
                // This runs after both success and the catch branch, because only the
                // short-response branch returns early.
                if(countUser > 0){
                    // Reached after a successful build or after an exception; the hint depends on
                    // whether any user-owned models were counted.
                    lblSay.setText("小提示：点击模特旁边的“调整”按扭，就可以更换这个模特的头像和发型哦！");
                }
                else{
                    lblSay.setText("以下是标准试衣模特，您可以创建多个自己的形象，这样就可以更换肤色、头像和发型了！");
                }
            }
        });
    }


    /**
     * Delete handler for one user-owned model; it confirms through an action sheet before calling
     * the server.
     */
    class btnDelete_Click implements View.OnClickListener{
        int modelID;
        private btnDelete_Click(int _modelID){
            modelID = _modelID;
        }
        @Override
        public void onClick(View v) {
            
            // The current default model cannot be deleted; the user must first pick another
            // default.
            if(UserInfo.DefaultModelID == modelID){
                Toast.makeText(context, "不能删除默认模特\n\n请先将其它模特设为默认后再删除", Toast.LENGTH_SHORT).show();
                return;
            }
            
            //弹出删除确认菜单
            ActionSheet myActionSheet = new ActionSheet(Singleton.ctx, "确定要删除吗？",
                    new String[]{ "删除" },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The sheet's option is matched by its button text, so the label and
                            // the case string must stay identical.
                            String text = ((Button)v).getText().toString();
                            switch(text){
                            case "删除":
                                //创建并显示进度条
                                pd = new ProgressDialog(context);
                                pd.setIndeterminate(false);
                                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                pd.setMessage("正在删除...");
                                // Cancelling only hides the dialog; the request still completes
                                // and the callback below still runs.
                                pd.setCancelable(true);
                                pd.show();
                                
                                // On success the list is reloaded from the server instead of
                                // removing the tile locally.
                                Singleton.downloadStringByApi("API_Model.ashx", "CustomModelDelete=yes&ModelID="+modelID, new CallBackString() {
                                    @Override
                                    public void getString(String result) {
                                        // Null-checked because another flow may already have
                                        // replaced or cleared the shared dialog.
                                        if (pd != null) {
                                            pd.dismiss();
                                            pd = null;
                                        }
                                        
                                        // A null, empty or "F"-prefixed response counts as
                                        // failure; anything else is success.
                                        if(result == null || result.length() < 1 || result.startsWith("F")){
                                            Toast.makeText(context, "出错了，请重试！", Toast.LENGTH_LONG).show();
                                        }
                                        else{
                                            Toast.makeText(context, "已删除！", Toast.LENGTH_LONG).show();
                                            // Local user info is saved before the reload so other
                                            // pages see consistent state.
                                            UserInfo.SaveInstonce();
                                            LoadModelInfo();
                                            Singleton.AddUserLog("形象库，删除模特，ID="+modelID);
                                        }
                                    }
                                });
                                break;
                            }
                        }
                    });
            // The sheet is anchored to the grid view and shown along the bottom edge.
            myActionSheet.showAtLocation(svLinear, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            
        }
    }
    
    /**
     * Opens the edit page for one user-owned model.
     */
    class btnChange_Click implements  View.OnClickListener{
        int modelID;
        private btnChange_Click(int _modelID){
            modelID = _modelID;
        }
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context,PgUserModelEdit.class);
            intent.putExtra("ModelID",modelID);
            // Passes false for the flag that the edit page reads under this key.
            intent.putExtra("isDisEnableFinishButton",false);
            startActivity(intent);
            // The grid is rebuilt on return because the edit page may have changed this model's
            // picture.
            isNeedAutoReloadList = true;//手动打开了编辑页面，下次切换到这个界面就默认刷新一下
        }
    }

    /**
     * Opens the fitting room with this model, in the mode named "ChangeModel".
     */
    class btnFit_Click implements  View.OnClickListener{
        int modelID;
        private btnFit_Click(int _modelID){
            modelID = _modelID;
        }
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, PgFittingRoom.class);
            intent.putExtra("Type" , "ChangeModel");
            intent.putExtra("ModelID",modelID);
            startActivity(intent);
        }
    }
    
    /**
     * Makes this model the default on the server, then updates local state and reloads.
     */
    class btnDefault_Click implements  View.OnClickListener{
        int modelID;
        private btnDefault_Click(int _modelID){
            modelID = _modelID;
        }
        @Override
        public void onClick(View v) {
            //创建并显示进度条
            pd = new ProgressDialog(context);
            pd.setIndeterminate(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage("正在设置...");
            pd.setCancelable(true);
            pd.show();
            
            // Unlike the other requests this call passes an extra numeric argument; the result
            // checks match the delete flow.
            Singleton.downloadStringByApi("API_User.ashx", "DefaultModelID="+modelID, 400, new CallBackString() {
                @Override
                public void getString(String result) {
                    if (pd != null) {
                        pd.dismiss();
                        pd = null;
                    }
                    
                    if(result == null || result.length() < 1 || result.startsWith("F")){
                        Toast.makeText(context, "出错了，请重试！", Toast.LENGTH_LONG).show();
                    }
                    else{
                        Toast.makeText(context, "已设为默认模特！", Toast.LENGTH_LONG).show();
                        // Updated locally before the reload so the rebuilt tiles show this model
                        // as selected.
                        UserInfo.DefaultModelID = modelID;
                        UserInfo.SaveInstonce();
                        LoadModelInfo();
                        Singleton.AddUserLog("形象库，设置默认模特，ID="+modelID);
                    }
                    
                }
            });
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // A change in login ID since the last resume forces a reload, so one account's models
        // never stay on screen for another.
        if(userID != UserInfo.UserID){
            isNeedAutoReloadList = true;
            userID = UserInfo.UserID;
        }
        
        // The context check skips loading if the fragment has not been attached yet.
        if(context != null && isNeedAutoReloadList){
            LoadModelInfo();
        }
        
    }
    

    
    
    /**
     * Creation rules: guests go to login; at four or more own models creation is refused, except
     * for two hard-coded user IDs; non-VIP users with at least one model are offered VIP; everyone
     * else opens the create page.
     */
    private class createModel implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if (UserInfo.UserID > 0) {
                //已登录，跳到创建页
                
                if(countUser>=4){
                    // Only these two IDs may create beyond the cap of four.
                    if(UserInfo.UserID==1 || UserInfo.UserID==141914){
                        Intent intent = new Intent(context, PgUserModelAdd.class);
                        intent.putExtra("isDisEnableFinishButton",false);
                        startActivity(intent);
                        isNeedAutoReloadList = true;//手动打开了创建页面，下次切换到这个界面就默认刷新一下
                    }
                    else {
                        AlertDialog.Builder  builder = new AlertDialog.Builder(context);
                        builder.setTitle("最多只能创建4个！");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.create().show();
                    }
                    // Returning here keeps the VIP check below from also running once the cap is
                    // reached.
                    return;
                }
                
                // countUser comes from the last load, so the limits use the count shown on screen.
                if (!Singleton.IsVIP() && countUser >= 1) {
                    AlertDialog.Builder  builder = new AlertDialog.Builder(context);
                    builder.setTitle("普通会员只能创建1个试衣形象！");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Logged before the purchase page opens.
                            Singleton.AddUserLog("形象库，购买VIP，打开",true);
                            Intent intent = new Intent(context, PgWebview.class);
                            intent.putExtra("title", "购买VIP");
                            // The page URL carries the user ID, phone, a platform code and the app
                            // version code as query parameters.
                            intent.putExtra("url", Singleton.BaseUrl + "OtherInfo/VIP.aspx?UserID=" + UserInfo.UserID + "&Phone=" + UserInfo.Phone+"&Platform=1&VersionCode="+Singleton.VersionCode);
                            startActivity(intent);

                        }
                    });
                    builder.create().show();
                    // The refusal is logged even if the user then closes the dialog.
                    Singleton.AddUserLog("形象库，创建模特，失败：非VIP超过1个！");
                }
                else {
                    Intent intent = new Intent(context, PgUserModelAdd.class);
                    intent.putExtra("isDisEnableFinishButton",false);
                    startActivity(intent);
                    isNeedAutoReloadList = true;//手动打开了创建页面，下次切换到这个界面就默认刷新一下
                }
            } else {
                //未登录，跳到登录页
                Toast.makeText(context, "请先登录！", Toast.LENGTH_LONG).show();
                // Signed-out users go to login instead of the create page; the list reloads on
                // return if the login ID changed.
                Intent intent = new Intent(context, PgUserLogin.class);
                startActivity(intent);
            }
        }
    }
}
