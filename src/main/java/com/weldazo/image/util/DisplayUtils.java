/*
 * Converts dip to pixels using the system density read at class load, rounding to nearest: 10 dip
 * at density 1.5 gives 15. Also unwraps a bitmap from a BitmapDrawable.
 */
package com.weldazo.image.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DisplayUtils {
    static final float density = Resources.getSystem().getDisplayMetrics().density;
    public static int dipToPx(int dip) {
        return (int) (dip * density + 0.5f);
    }
    
    public static Bitmap drawableToBitmap(Drawable drawable) {
    	BitmapDrawable bd = (BitmapDrawable) drawable;
    	return bd.getBitmap();
	}
}
