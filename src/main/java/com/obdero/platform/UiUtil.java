/*
 * Shows at most one custom loading dialog at a time, tracked by a static flag, and shows long
 * toasts on the UI thread. The flag is set when a dialog is shown and cleared by hideLoading or by
 * the user cancelling the dialog; while it is set, showLoading does nothing.
 */
package com.obdero.platform;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;
import android.widget.Toast;

public class UiUtil {
  private static TextView proDialogText;
  private static Dialog proDialog;
  private static boolean isShowing = false;

  /**
   * A second call while a dialog is up is ignored, so the text shown is not updated.
   */
  public static void showLoading(Context context, String dialogString) {
    if(!isShowing){
    	isShowing = true;
    	// 取消事件监听时 标识为 false
    	// 显示该框的时候标识位置 true
    	// 隐藏该框的时候检查标识位 如果为true 才进行隐藏

      proDialog = new Dialog(context, R.style.CustomProgressDialog);
      proDialog.setContentView(R.layout.d9_progress_dialog);
      proDialogText = (TextView) proDialog.findViewById(R.id.progress_text);
      proDialogText.setText(dialogString);
      proDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
        	  isShowing = false;
          }
      });
      proDialog.show();
    }
  }

  public static void hideLoading() {
	// After a cancel the flag is already false, so nothing is dismissed here.
	if(isShowing){
	    if (proDialog != null) {
	      proDialog.dismiss();
	    }
		isShowing = false;  
	}
  }
  
  public static void showToast(final Activity activity, final String info)
  {
    // Posted to the UI thread, so callers on any thread can use it.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText( activity, info, Toast.LENGTH_LONG).show();
      }
    });
  }
}
