/*
 * Shows at most one shared ProgressDialog at a time, and the isShowing flag makes repeated
 * showLoading or hideLoading calls do nothing.
 */
package com.obdero.platform.fb;

import android.app.ProgressDialog;
import android.content.Context;

public class UiUtil {

	private static ProgressDialog proDialog;
	
	private static boolean isShowing = false;
	
	public static void showLoading(Context context, String dialogString) {
		if (!isShowing) {
			isShowing = true;
			proDialog = ProgressDialog.show(context, null, dialogString);
		}
	}

	public static void hideLoading() {
		if (isShowing) {
			if (proDialog != null) {
				proDialog.dismiss();
			}
			isShowing = false;
		}
	}
}
