// Stand-in for ImagePicker's cropper CropImageView: only the option values the app passes to CropImage.ActivityBuilder.
package com.linchaolong.android.imagepicker.cropper;

public class CropImageView {
    public enum Guidelines { OFF }

    public enum CropShape { RECTANGLE }
}
