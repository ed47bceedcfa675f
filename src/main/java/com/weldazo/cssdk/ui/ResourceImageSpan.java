/*
 * Image span that loads its drawable from the given Resources on each getDrawable call, bounded to
 * the drawable's intrinsic width and height.
 */
package com.weldazo.cssdk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.weldazo.image.util.Logger;

public class ResourceImageSpan extends ImageSpan {

    private Resources resources;
    private int resourceId;

    public ResourceImageSpan(Context context, Resources resources, int resourceId) {
        super(context, resourceId);
        this.resources = resources;
        this.resourceId = resourceId;
    }

    @Override
    public Drawable getDrawable() {
        Drawable drawable = null;

        try {
            drawable = resources.getDrawable(this.resourceId);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        } catch (Exception e) {
            // A missing resource is logged and null is returned.
            Logger.error("sms", "Unable to find resource: " + resourceId);
        }

        return drawable;
    }

}
