package com.taldelor.api.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Image helpers.
 */
public final class ImageUtils {

    private static final int MAX_THUMBNAIL = 3800;

    private ImageUtils() {
    }

    /**
     * Returns a thumbnail of at most 3800 bytes: small data as is, larger images scaled down and
     * recompressed as JPEG. Data that is no image is returned as is.
     */
    public static byte[] makeThumbnail(byte[] data) {
        if (data.length <= MAX_THUMBNAIL) {
            return data;
        }
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bmp == null) {
            return data;
        }
        // Starts with the original bytes so the loop runs at least once.
        byte[] out = data;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // The first pass recompresses at full size; each later pass shrinks both sides to three
        // quarters, so 800x600 becomes 600x450, then 450x337.
        while (out.length > MAX_THUMBNAIL && w > 1 && h > 1) {
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 60, bout);
            out = bout.toByteArray();
            w = w * 3 / 4;
            h = h * 3 / 4;
        }
        return out;
    }
}
