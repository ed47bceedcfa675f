/*
 * Turns smiley codes in text into image spans; the digits of each code pick a drawable named
 * smiley_ plus those digits.
 */
package com.weldazo.image.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.weldazo.cssdk.ui.ResourceImageSpan;
import com.weldazo.sdk.qplus.api.R;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyParser {
	/**
	 * Finds a drawable id by field name on the resource class through reflection, returning 0 when
	 * the field is missing or can't be read.
	 */
	private static int lookupSmileyId(String name) {
		try {
			Field field = R.drawable.class.getField(name);
			field.setAccessible(true);
			try {
				return field.getInt(null);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		} catch (NoSuchFieldException e) {
		}
		return 0;
	}

	private static Pattern pattern = compileSmileyPattern();

	private static Pattern compileSmileyPattern() {
		// Matches one or more [, then s, optional digits and one or more ], so [s12] and [[s12]]
		// both select smiley_12.
		String pp = "\\[+[s](\\d*)\\]+";
		return Pattern.compile(pp);
	}

	public static CharSequence parseSmileys(Context context, Resources res,
			CharSequence text) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			String group = matcher.group(1);
			String resName = "smiley_" + group;
			int id = lookupSmileyId(resName);
			// Codes without a matching drawable stay as plain text.
			if (id > 0) {
				ssb.setSpan(new ResourceImageSpan(context, res, id),
						matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return ssb;
	}
}
