/*
 * Wallet figures with getters and setters only. Candies, dream value and coupon are Strings, so a
 * decimal such as a dream value of 12.5 stays exactly the text that was sent and is never rounded.
 */
package com.melmetra.sdd.Entity;

/**
 * The user's wallet: candies (coin), dream value (activeValue), health (contribute), level, coupon.
 */
public class PayWallet {
    private String coin;
    private String activeValue;
    /**
     * Health and level are boxed Integers, so a missing value is null, not 0.
     */
    private Integer contribute;
    private Integer level;
    private String coupon;

    public String getCoin() {
        return coin;
    }

    public void setCoin(String coin) {
        this.coin = coin;
    }

    public String getActiveValue() {
        return activeValue;
    }

    public void setActiveValue(String activeValue) {
        this.activeValue = activeValue;
    }

    public Integer getContribute() {
        return contribute;
    }

    public void setContribute(Integer contribute) {
        this.contribute = contribute;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getCoupon() {
        return coupon;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }
}
