/*
 * Keeps the signed-in user's profile in static fields and mirrors them to the UserInfo prefs file.
 * setValueFromJson fills the fields from a server reply and saves them, LoadInstonce reads them
 * back at startup, and ClearInstonce resets them to logged-out defaults and saves. Every save and
 * load goes through Singleton.ctx, so Singleton.Init must have set it first.
 */
package net.fenvofen.clothing;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * 登录用户的资料，保存在 SharedPreferences "UserInfo" 中（同一文件还保存 User-IsLook 等，所以不能 clear）。
 * UserID > 0 表示已登录。
 */
public class UserInfo {

    public static int UserID = 0;
    public static int DefaultModelID = 13;//未登录时使用系统模特
    public static String Phone = "";
    public static String PetName = "";
    public static String HeadPath = "";
    public static int VIPEndTime = 0;//VIP到期日 yyyyMMdd，0为不是VIP

    //登录或刷新后服务器返回的用户资料
    public static void setValueFromJson(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            // The fields are assigned one by one. If a later key is missing, the parse throws
            // partway: the earlier fields are already changed, and SaveInstonce is skipped.
            UserID = jo.getInt("UserID");
            Phone = jo.getString("Phone");
            PetName = jo.getString("PetName");
            HeadPath = jo.getString("HeadPath");
            DefaultModelID = jo.getInt("DefaultModelID");
            VIPEndTime = jo.getInt("VIPEndTime");
            SaveInstonce();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void SaveInstonce() {
        // Writes only the six User- keys, using apply. Other keys in the same file, such as the
        // install IDs, stay as they are.
        Singleton.ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
                .putInt("User-UserID", UserID)
                .putInt("User-DefaultModelID", DefaultModelID)
                .putString("User-Phone", Phone)
                .putString("User-PetName", PetName)
                .putString("User-HeadPath", HeadPath)
                .putInt("User-VIPEndTime", VIPEndTime)
                .apply();
    }

    /**
     * The defaults match the fields' initial values, so a missing file means logged out with the
     * system model 13.
     */
    static void LoadInstonce() {
        SharedPreferences sp = Singleton.ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        UserID = sp.getInt("User-UserID", 0);
        DefaultModelID = sp.getInt("User-DefaultModelID", 13);
        Phone = sp.getString("User-Phone", "");
        PetName = sp.getString("User-PetName", "");
        HeadPath = sp.getString("User-HeadPath", "");
        VIPEndTime = sp.getInt("User-VIPEndTime", 0);
    }

    //退出登录
    public static void ClearInstonce() {
        UserID = 0;
        DefaultModelID = 13;
        Phone = "";
        PetName = "";
        HeadPath = "";
        VIPEndTime = 0;
        SaveInstonce();
    }
}
