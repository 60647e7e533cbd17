/*
 * Opens the VIP purchase page by putting title and url extras on its own intent, then running
 * PgWebview's onCreate.
 */
package net.fenvofen.clothing.User;

import android.os.Bundle;

import net.fenvofen.clothing.Other.PgWebview;
import net.fenvofen.clothing.Singleton;
import net.fenvofen.clothing.UserInfo;

/**
 * 购买VIP：与其它入口一样打开VIP网页，网页通过 app.PayVIP 发起支付。
 */
public class PgUserVIP extends PgWebview {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Singleton.AddUserLog("广告，购买VIP，打开", true);
        getIntent().putExtra("title", "购买VIP");
        // This URL is built by hand rather than through getApiUrl, so it carries user ID, phone,
        // platform and version but no Token or SN.
        getIntent().putExtra("url", Singleton.BaseUrl + "OtherInfo/VIP.aspx?UserID=" + UserInfo.UserID + "&Phone=" + UserInfo.Phone + "&Platform=1&VersionCode=" + Singleton.VersionCode);
        // super.onCreate runs after the extras are in place, so anything it reads from the intent
        // already sees them.
        super.onCreate(savedInstanceState);
    }
}
