// Stand-in for ImagePicker's ImagePicker: asks the system for an image, hands its uri to onPickImage and, with cropping
// on, crops it as cropConfig sets up the builder, saves the crop as a JPEG in the cache dir and hands its file uri to
// onCropImage.
package com.linchaolong.android.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.linchaolong.android.imagepicker.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePicker {
    private static final int REQUEST_PICK = 0x1b01;
    private CharSequence title;
    private boolean cropImage;
    private Callback callback;

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setCropImage(boolean cropImage) {
        this.cropImage = cropImage;
    }

    public void startGallery(Activity activity, Callback callback) {
        this.callback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, title), REQUEST_PICK);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK || data == null || data.getData() == null || callback == null) return;
        Uri uri = data.getData();
        callback.onPickImage(uri);
        if (!cropImage) return;
        // The crop is made here at once, with no screen where the user can move it. In the
        // library, the builder opens the cropper's activity, and the cropped image arrives in a
        // later onActivityResult.
        CropImage.ActivityBuilder builder = new CropImage.ActivityBuilder();
        callback.cropConfig(builder);
        try {
            Bitmap source;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                source = BitmapFactory.decodeStream(in);
            }
            if (source == null) throw new IOException("not an image: " + uri);
            File file = new File(activity.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                builder.crop(source).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            callback.onCropImage(Uri.fromFile(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static abstract class Callback {
        public void onPickImage(Uri imageUri) {
        }

        public void onCropImage(Uri imageUri) {
        }

        public void cropConfig(CropImage.ActivityBuilder builder) {
        }
    }
}
