/*
 * Stand-in for RequestMsg of the SwiftPass payment SDK (com.switfpass.pay.bean, not served here):
 * the order that com.obnoren.e.h5pay.H5PayImpl hands to PayPlugin.unifiedH5Pay.
 */
package com.switfpass.pay.bean;

public class RequestMsg {
    private double money;
    private String tokenId;
    private String outTradeNo;
    private String tradeType;

    public void setMoney(double money) {
        this.money = money;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }
}
