package com.melmetra.sdd.Local;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.melmetra.sdd.Entity.User;
import com.melmetra.sdd.Utils.StringUtils;

/**
 * The logged-in user kept on the device, as JSON in SharedPreferences.
 */
public class LocalDao {
    private static final String PREFS = "LocalDao";
    private static final String KEY_USER = "user";
    // The server's default location (Beijing), used when the device gives none.
    private static final double DEFAULT_LATITUDE = 39.9042;
    private static final double DEFAULT_LONGITUDE = 116.4074;

    private final SharedPreferences prefs;

    private LocalDao(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Holds no state of its own (the Context caches the preferences), so each call may build one.
     */
    public static LocalDao getInstance(Context context) {
        return new LocalDao(context);
    }

    public void saveUser(User user) {
        prefs.edit().putString(KEY_USER, JSON.toJSONString(user)).commit();
    }

    /**
     * Returns null when no user is stored.
     */
    public User loadUser() {
        String json = prefs.getString(KEY_USER, null);
        return json == null ? null : JSON.parseObject(json, User.class);
    }

    public boolean checkIsLogin() {
        User user = loadUser();
        return user != null && !StringUtils.isEmpty(user.getPhone()) && !StringUtils.isEmpty(user.getPassword());
    }

    public void logOut() {
        prefs.edit().remove(KEY_USER).commit();
    }

    public boolean checkGPS() {
        User user = loadUser();
        return user != null && user.getGeoLatitude() != null && user.getGeoLongitude() != null;
    }

    /**
     * Stores the device's location on the stored user; does nothing when no user is stored.
     */
    public void updateLongitudeAndLatitude(double longitude, double latitude) {
        User user = loadUser();
        if (user == null) {
            return;
        }
        user.setGeoLongitude(longitude);
        user.setGeoLatitude(latitude);
        saveUser(user);
    }

    public void defaultGpsInCN() {
        if (!checkGPS()) {
            updateLongitudeAndLatitude(DEFAULT_LONGITUDE, DEFAULT_LATITUDE);
        }
    }
}
