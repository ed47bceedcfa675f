/*
 * Builds a looping animation from three ring drawables shown 400 ms each, so one cycle lasts 1.2
 * seconds. Each call decodes fresh bitmaps and returns a new drawable.
 */
package com.weldazo.image.util;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import com.weldazo.sdk.qplus.api.R;

public class TalkRingAnimation {
	public static AnimationDrawable createTalkRing(Resources resources) {
		AnimationDrawable speakBg = new AnimationDrawable();  
        BitmapDrawable frame1 = new BitmapDrawable(  
                BitmapFactory.decodeResource(resources, R.drawable.talk_ring));  
        speakBg.addFrame(frame1, 400);  
        BitmapDrawable frame2 = new BitmapDrawable(  
                BitmapFactory.decodeResource(resources, R.drawable.talk_ring1));  
        speakBg.addFrame(frame2, 400);  
        BitmapDrawable frame3 = new BitmapDrawable(  
                BitmapFactory.decodeResource(resources, R.drawable.talk_ring2));  
        speakBg.addFrame(frame3, 400);
        // Not one-shot, so after the third frame the animation returns to the first until stopped.
        speakBg.setOneShot(false);
        return speakBg;
	}
}
