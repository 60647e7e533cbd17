/*
 * Stand-in for the share SDK (com.umeng.socialize), which no registry serves. Only the members the app calls.
 * It talks to no platform: ShareAction.open shows the chosen platforms and reports the pick to the listener.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) instance = new UMShareAPI();
        return instance;
    }

    //the platforms answer through the listener already, so there is nothing to hand on
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
