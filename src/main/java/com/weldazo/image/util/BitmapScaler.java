package com.weldazo.image.util;

import android.graphics.Bitmap;

public class BitmapScaler {

    /**
     * Returns a scaled copy of the bitmap. Bitmaps smaller than 200x200 keep their size; otherwise a
     * portrait bitmap gets {@code width} as its new height and any other bitmap gets {@code height} as
     * its new width, the other side scaled in proportion.
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        return scaleBitmap(source, width, height, 0);
    }

    private static Bitmap scaleBitmap(Bitmap source, int width, int height, int options) {
        Bitmap bitmap = null;
        if (null != source) {
            // Both sides must be under 200 to keep size; 150x250 still scales.
            if (source.getWidth() < 200 && source.getHeight() < 200) {
                bitmap = Bitmap
                        .createScaledBitmap(source, source.getWidth(), source.getHeight(), true);
            } else if (source.getWidth() < source.getHeight()) {
                int newHeight = width;
                float scale = newHeight / (float) source.getHeight();
                int newWidth = (int) (source.getWidth() * scale);
                bitmap = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
            } else {
                int newWidth = height;
                float scale = newWidth / (float) source.getWidth();
                int newHeight = (int) (source.getHeight() * scale);
                bitmap = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
            }
        }

        return bitmap;
    }

}
