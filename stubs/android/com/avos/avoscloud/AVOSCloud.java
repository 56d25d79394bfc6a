// Stand-in for LeanCloud storage's AVOSCloud: keeps the app context, in whose files dir AVFile stores its bytes.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
    static Context context;
    static boolean debugLog;

    public static void initialize(Context context, String appId, String appKey) {
        AVOSCloud.context = context.getApplicationContext();
    }

    public static void setDebugLogEnabled(boolean enabled) {
        debugLog = enabled;
    }
}
