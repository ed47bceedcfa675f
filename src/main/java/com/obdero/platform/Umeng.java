/*
 * Analytics module for the platform manager. init stores the activity, refreshes online config and
 * starts an update check that shows toasts when a download starts and ends. The lifecycle hooks
 * forward pause and resume to MobclickAgent. onCall maps a Request's action to a share, a
 * remote-config lookup or an event report. Remote config comes back as strings, and
 * getRemoteConfigInt parses them into ints with a default.
 */
package com.obdero.platform;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.obdero.platform.api.Module;
import com.obdero.platform.api.Request;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;

@TargetApi(4)
public class Umeng extends Module{
    private static final String TAG = "UmengGlobal";

    /**
     * Returns a new instance on every call.
     */
    public static Module getModule() {
        return new Umeng();
    }

    @Override
    public void init(Activity activity) {
        Log.d(TAG, "init");
    	// Kept in the inherited mActivity that every later method here uses, so init must run
    	// first.
    	mActivity = activity;
        MobclickAgent.updateOnlineConfig(activity);
        
        // Lets update downloads run on any network, not only Wi-Fi.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.setDownloadListener(new UmengDownloadListener(){
        	@Override
   		 	public void OnDownloadEnd(int result, String file){
        		Toast.makeText(mActivity, "下载完成", Toast.LENGTH_SHORT).show();
   		 	}
   		 	@Override
   		 	public void OnDownloadStart(){
   			 mActivity.runOnUiThread(new Runnable() {
	      			@Override
	      			public void run(){
	      				Toast.makeText(mActivity, "已经开始更新,请查看通知栏进度", Toast.LENGTH_SHORT).show();
	      			}
	      		});
   		 	}

			@Override
			public void OnDownloadUpdate(int progress) {
			}
        });
        UmengUpdateAgent.update(mActivity);
    }

    @Override
    public void onPause() {
        MobclickAgent.onPause(mActivity);
    }
    
    @Override
    public void onResume() {
        MobclickAgent.onResume(mActivity);
    }
    
    /**
     * Created on the first startFeedback call and reused after that.
     */
    private FeedbackAgent mFeedbackAgent;
    
    /**
     * Opens the feedback screen through runOnUiThread, so any thread may call this.
     */
    public void startFeedback() {
    	if (mFeedbackAgent == null)
    		mFeedbackAgent = new FeedbackAgent(mActivity);
    		
    	mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mFeedbackAgent.startFeedbackActivity();
			}		
    	});
	}

	/**
	 * Returns "" for a null or unknown action and for Share and Event; only GetCfg returns text,
	 * as "Value=" plus the config value, which is just "Value=" for an unset key.
	 */
	@Override
    public String onCall(Request req) {
    	
    		String action = req.getAction();
    		if (action == null)
    			return "";
    		if(action.contentEquals("Share")){
			String info = req.get("Desc");
			share(info);
    		} else if (action.contentEquals("GetCfg")){
    			String key = req.get("Key");
    			return "Value=" + getRemoteConfig(key);
    		} else if(action.contentEquals("Event")){
    			String key = req.get("Id");
    			onEvent(key);
    		}
    	
        return "";
    }
    
    
    public void share(String info) {
	}


    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    }
    
    /**
     * A null value from the agent becomes "", so callers never get null.
     */
    public String getRemoteConfig(String key) {
    	String value = MobclickAgent.getConfigParams(mActivity, key);
        Log.d(TAG, "getRemoteConfig  " + key + ":" + value);
        return value == null ? "" : value;
    }
    
    /**
     * Falls back to def when the value is empty or not a valid int, e.g. "abc" gives def and "12"
     * gives 12.
     */
    public int getRemoteConfigInt(String key, int def) {
    	int value = def;
    	try {
	    	String text = getRemoteConfig(key);
	    	if (text != null && text.length() > 0)
	    		value = Integer.parseInt(text);
	    } catch(Exception e) {
	    	
	    }
		return value;
	}

	public void onEvent(String eventId) {
        Log.d(TAG, "onEvent1:" + eventId);
        MobclickAgent.onEvent(mActivity, eventId);
    }
    
	/**
	 * This overload attaches one extra text to the event; the next one also adds a count.
	 */
	public void onEvent(String eventId, String info) {
        Log.d(TAG, "onEvent2:" + eventId + "/" + info);
        MobclickAgent.onEvent(mActivity, eventId, info);
    }
	
	public void onEvent(String eventId, String info, int count) {
        Log.d(TAG, "onEvent3:" + eventId + "/" + info + "/" + count);
        MobclickAgent.onEvent(mActivity, eventId, info, count);
    }

}
