/*
 * Holds one certification submission: a real name and ID number, two image references for the
 * card's sides, payout account details and a status text. Each field has a plain getter and
 * setter. All of them are Strings, including the card numbers, so leading zeros and any separators
 * are kept exactly as given.
 */
package com.melmetra.sdd.Entity;

/**
 * The user's identity certification and its review status.
 */
public class CertCheck {
    private String realName;
    private String idCardNumber;
    /**
     * The front and back images are held as String references, not as image bytes.
     */
    private String frontImage;
    private String backImage;
    private String bankName;
    /**
     * Being text rather than a number, the card number keeps a leading zero and cannot overflow
     * however many digits it has.
     */
    private String bankCardNumber;
    private String alipayAccount;
    /**
     * The status is carried as display text rather than as a code, so callers show or compare the
     * text exactly as it arrived.
     */
    private String statusText;

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getIdCardNumber() {
        return idCardNumber;
    }

    public void setIdCardNumber(String idCardNumber) {
        this.idCardNumber = idCardNumber;
    }

    public String getFrontImage() {
        return frontImage;
    }

    public void setFrontImage(String frontImage) {
        this.frontImage = frontImage;
    }

    public String getBackImage() {
        return backImage;
    }

    public void setBackImage(String backImage) {
        this.backImage = backImage;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankCardNumber() {
        return bankCardNumber;
    }

    public void setBankCardNumber(String bankCardNumber) {
        this.bankCardNumber = bankCardNumber;
    }

    public String getAlipayAccount() {
        return alipayAccount;
    }

    public void setAlipayAccount(String alipayAccount) {
        this.alipayAccount = alipayAccount;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }
}
