/*
 * Profile of the signed-in user, which LocalDao stores whole as JSON and reads back. Besides the
 * server's fields it carries a password and a location pair. LocalDao.checkIsLogin needs both
 * phone and password to be non-empty, and checkGPS needs both coordinates to be non-null.
 */
package com.melmetra.sdd.Entity;

/**
 * The signed-in user as the server sends it; password and location are added on the device.
 */
public class User {
    private Integer id;
    private String phone;
    /**
     * The password is stored with the rest of the record so that checkIsLogin can confirm a full
     * login; an empty string counts as missing, just like null.
     */
    private String password;
    /**
     * The session token lives in the same JSON record, so LocalDao.logOut drops it when it removes
     * the user.
     */
    private String sessionToken;
    private String nickname;
    private String username;
    private String avatar;
    private Integer sex;
    private String wxAccount;
    private String job;
    private String address;
    private String email;
    /**
     * The coordinates are boxed so that null can mean no location. LocalDao.defaultGpsInCN writes
     * its fallback into both coordinates whenever either one is null, which can overwrite a single
     * coordinate that was present.
     */
    private Double geoLatitude;
    private Double geoLongitude;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public String getWxAccount() {
        return wxAccount;
    }

    public void setWxAccount(String wxAccount) {
        this.wxAccount = wxAccount;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Double getGeoLatitude() {
        return geoLatitude;
    }

    public void setGeoLatitude(Double geoLatitude) {
        this.geoLatitude = geoLatitude;
    }

    public Double getGeoLongitude() {
        return geoLongitude;
    }

    /**
     * LocalDao.updateLongitudeAndLatitude calls both setters on the loaded copy and then saves it
     * in one write, so the stored pair is never left half-updated by that path.
     */
    public void setGeoLongitude(Double geoLongitude) {
        this.geoLongitude = geoLongitude;
    }
}
