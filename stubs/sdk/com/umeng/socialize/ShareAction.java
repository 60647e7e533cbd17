/*
 * Stand-in for the share SDK (com.umeng.socialize), which no registry serves.
 * open() shows the platforms of setDisplayList in a dialog titled with what is shared; picking one reports onStart and
 * onResult to the listener, backing out reports onCancel. Nothing leaves the device.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private final Activity activity;
    private String text = "";
    private SHARE_MEDIA[] platforms = new SHARE_MEDIA[0];
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        this.platforms = platforms;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The image is dropped here, unlike in the SDK's ShareAction, which shares it. Only the dialog
     * title falls back to a caption when no text was set.
     */
    public ShareAction withMedia(UMImage image) {
        if (text.length() == 0) text = "图片";
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        if (text.length() == 0) text = web.title + " " + web.url;
        return this;
    }

    public void open() {
        String[] names = new String[platforms.length];
        for (int i = 0; i < platforms.length; i++) names[i] = platforms[i].label;
        new AlertDialog.Builder(activity)
                .setTitle("分享：" + text)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onStart(platforms[which]);
                            listener.onResult(platforms[which]);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) listener.onCancel(null);
                    }
                })
                .show();
    }
}
