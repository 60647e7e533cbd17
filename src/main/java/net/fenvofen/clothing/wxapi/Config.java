/*
 * Holds the payment merchant's app id, partner id and key as shared string constants.
 */
package net.fenvofen.clothing.wxapi;

/**
 * 微信支付的商户参数。本仓库没有真实的商户参数，需在发布时填入。
 */
public class Config {
    public static final String wxAPPID = "";
    public static final String wxPartnerId = "";
    public static final String wxKey = "";
}
