// Stand-in for LeanCloud storage's AVFile: saveInBackground writes the bytes on a background thread to a file of this
// name in the app's files dir, whose file:// url getUrl then gives; the callback runs on the main thread.
package com.avos.avoscloud;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class AVFile {
    private final String name;
    private final byte[] data;
    private volatile String url;

    public AVFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public String getUrl() {
        return url;
    }

    public void saveInBackground(final SaveCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            AVException error = null;
            try {
                File file = new File(AVOSCloud.context.getFilesDir(), name);
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
                url = Uri.fromFile(file).toString();
                if (AVOSCloud.debugLog) Log.d("AVFile", "saved " + url);
            } catch (Exception e) {
                error = new AVException(e);
            }
            final AVException result = error;
            main.post(() -> callback.done(result));
        }).start();
    }
}
