/*
 * Stand-in for the share SDK (com.umeng.socialize), which no registry serves: the platforms, with their names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("微信"), WEIXIN_FAVORITE("微信收藏"), WEIXIN_CIRCLE("朋友圈"), QQ("QQ"), QZONE("QQ空间"), SINA("新浪微博");

    public final String label;

    SHARE_MEDIA(String label) {
        this.label = label;
    }
}
