/*
 * Wraps a customer-service SDK handle in a lazily created singleton. initWithName gets and
 * initializes the API on the activity's UI thread, and openCS shows the panel only after that
 * handle exists. destroy releases the handle and drops the singleton, so the next getInstance
 * builds a fresh wrapper.
 */
package com.obdero.game.qplus.cs;

import android.app.Activity;
import android.util.Log;

import com.weldazo.cssdk.main.CSAPIFactory;
import com.weldazo.cssdk.main.ICSAPI;
import com.weldazo.cssdk.main.exception.CSUnValidateOperationException;

public class QCSWrap {
	private final static String TAG = "Platform.Game.QCSWrap";
	private ICSAPI mApi;
	
	private static QCSWrap  mInstance = null;  
	public static QCSWrap getInstance(){
		if(null == mInstance){
			mInstance = new QCSWrap();
		}
		return mInstance; 
	}
	
	/**
	 * The work is posted to the UI thread, so mApi may still be unset when this returns and an
	 * immediate openCS can do nothing. Init failures are only logged.
	 */
	public void initWithName(Activity activity, final String uid){
		final Activity msgActivity = activity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					android.util.Log.d(TAG, "initWithName UID="+uid);
					mApi = CSAPIFactory.getCSAPI();
					mApi.init(msgActivity, uid);
				}catch(Exception e){
					android.util.Log.e(TAG, "init fail");
				}
			}
		});
	}
	
	public void openCS(Activity activity){
		android.util.Log.d(TAG, "openCS");
		final Activity msgActivity = activity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(null != mApi){
					android.util.Log.d(TAG, "openCS in Runnable");
					mApi.startCS(msgActivity, "tag_cs_pannel");
				}
			}
		});
	}
	
	public void destroy(Activity activity){
		if(null == mApi){
			mInstance = null; 
		}else{
			try {
				mApi.releaseCS(activity);
			} catch (CSUnValidateOperationException e) {
				e.printStackTrace();
			}
			mInstance = null; 
		}
		
	}
}
