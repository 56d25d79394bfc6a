/*
 * Application subclass that, when the process starts, stores itself as a static context, turns on
 * LeanCloud debug logging, initializes LeanCloud with app credentials and initializes JPush. Its
 * static fields are shared state for the rest of the app: the context returned by getContext, a
 * lazily created Qiniu UploadManager and a list of Task objects. getContext returns null until
 * onCreate has run.
 */
package com.melmetra.sdd;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.avos.avoscloud.AVOSCloud;
import com.melmetra.sdd.Entity.Task;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import java.util.List;

public class App extends Application {
    // 微信开放平台
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    /**
     * Holds the Application object itself, not an Activity, so it stays valid for the life of the
     * process.
     */
    private static Context sInstance;
    /**
     * Null until initQiNiuYun is first called; from then on the same instance is returned.
     */
    public static UploadManager uploadManager;
    public static List<Task> allTasks;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be assigned before the SDK calls below, because AVOSCloud.initialize receives
        // sInstance and would otherwise get null.
        sInstance = this;
        // 启用调试日志
        AVOSCloud.setDebugLogEnabled(true);
        // LeanCloud
        AVOSCloud.initialize(sInstance, "YOUR_LEANCLOUD_APP_ID", "YOUR_LEANCLOUD_APP_KEY");
        // 极光推送
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
    }

    public static Context getContext() {
        return sInstance;
    }

    /**
     * Builds a new configuration on every call but uses it only when no manager exists yet, so
     * later calls ignore it. Files over 1 MiB are sent in 512 KiB chunks; for example, a 3 MiB
     * file goes as 6 chunks.
     */
    public static UploadManager initQiNiuYun() {
        Configuration config = new Configuration.Builder()
                .chunkSize(512 * 1024)        // 分片上传时，每片的大小
                .putThreshhold(1024 * 1024)   // 启用分片上传阀值
                .connectTimeout(10)           // 链接超时（秒）
                .useHttps(true)               // 是否使用https
                .responseTimeout(60)          // 服务器响应超时（秒）
                .build();
        if(uploadManager == null) {
            uploadManager = new UploadManager(config);
            return uploadManager;
        } else {
            return uploadManager;
        }
    }
}
