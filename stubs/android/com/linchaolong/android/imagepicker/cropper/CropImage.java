// Stand-in for ImagePicker's cropper CropImage: its ActivityBuilder holds the crop settings. There is no crop screen:
// the crop is the centre of the image at the aspect ratio, scaled to the requested size, so the screen-only options
// (multi-touch, guidelines, rectangular shape) change nothing.
package com.linchaolong.android.imagepicker.cropper;

import android.graphics.Bitmap;

public class CropImage {
    public static class ActivityBuilder {
        private int aspectX, aspectY, requestedWidth, requestedHeight;

        public ActivityBuilder setMultiTouchEnabled(boolean enabled) {
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            requestedWidth = width;
            requestedHeight = height;
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            aspectX = x;
            aspectY = y;
            return this;
        }

        /** The centre of source at the aspect ratio (whole if none is set), scaled to the requested size if one is set. */
        public Bitmap crop(Bitmap source) {
            int width = source.getWidth(), height = source.getHeight();
            if (aspectX > 0 && aspectY > 0) {
                if ((long) width * aspectY > (long) height * aspectX) width = height * aspectX / aspectY;
                else height = width * aspectY / aspectX;
            }
            Bitmap cut = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
            return requestedWidth > 0 && requestedHeight > 0 ? Bitmap.createScaledBitmap(cut, requestedWidth, requestedHeight, true) : cut;
        }
    }
}
