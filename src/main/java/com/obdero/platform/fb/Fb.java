/*
 * Wraps the Facebook Android SDK behind a lazily created singleton tied to one Activity, covering
 * session login, app-request invites, feed sharing and app-event logging. The host calls init
 * first and then forwards its Activity lifecycle calls, so the active Session and the
 * UiLifecycleHelper stay in step. login, invite and feed post their work to the UI thread. Session
 * state changes all arrive in the shared SessionStatusCallback, which fetches the current user
 * once the session is open and hands it to the stored LoginCallback. invite and feed log in
 * silently when no open session exists and continue from the login callback, while feed results
 * reach the stored FeedCallback from either the web dialog or onActivityResult.
 */
package com.obdero.platform.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.Set;

public class Fb {
	private static final String TAG="Platform.Fb";
	/**
	 * Created on the first getInstance call and then returned to every caller.
	 */
	private static Fb mFb = null;
	private Activity mActivity;
	/**
	 * When true, SessionStatusCallback shows no loading dialog and no user-info failure toast;
	 * invite and feed always log in with true.
	 */
	private boolean mLoginSilent=true;
	private UiLifecycleHelper uiHelper;
	/**
	 * Replaced on each login call, so only the latest caller receives the user from notifyResult.
	 */
	private LoginCallback mLoginCallback;
	/**
	 * Replaced on each feed call and read later by the web dialog listener and by the native
	 * dialog callback in onActivityResult.
	 */
	private FeedCallback mFeedCallback;
	/**
	 * One instance is passed to restoreSession, login, UiLifecycleHelper and the onStart/onStop
	 * registration, so every session state change ends in SessionStatusCallback.call.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	public static interface LoginCallback {
		/**
		 * Within this class it is invoked only with a non-null user and code 0.
		 */
		void onLoginResult(GraphUser user,int code);
	} 
	public static interface FeedCallback {
		/**
		 * Codes sent by this class: 0 success, 1 native dialog cancelled, -1 web dialog without a
		 * post id or with an error.
		 */
		void onFeedResult(int code);
	} 
	public static Fb getInstance() {
		if(mFb == null) {
			mFb = new Fb();
		}
		return mFb;
	}
	
	/**
	 * Initialization
	 * @param activity
	 */
	public void init(Activity activity){
		// Must run before any other instance method, since they all use mActivity.
		mActivity= activity;
	}
	public void restoreSession(Bundle savedInstanceState) {
		Log.d(TAG,"restoreSession");
		// Acts only when no session is active yet: it restores one from saved state, or else
		// creates a fresh one, and makes it active.
		Session session=Session.getActiveSession();
		if (session == null) {
		    if (savedInstanceState != null) {
		        session = Session.restoreSession(mActivity, null, statusCallback, savedInstanceState);
		    }
		    if (session == null) {
		        session = new Session(mActivity);
		    }
		    Session.setActiveSession(session);
		    // A token loaded from the cache lets the session open for reading without showing
		    // login UI, and the outcome reaches statusCallback.
		    if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
		        session.openForRead(new Session.OpenRequest(mActivity).setCallback(statusCallback));
		    }
		}
	} 
	
	public void login(boolean loginSilent,LoginCallback callback ) {
		Log.d(TAG,"login");
		// Both are stored before the session opens because SessionStatusCallback reads them later,
		// asynchronously.
		mLoginSilent=loginSilent;
		mLoginCallback=callback;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        Session session = Session.getActiveSession();
		        // A session that is neither opened nor closed is opened in place; otherwise
		        // openActiveSession builds a new one with login UI allowed.
		        if (session != null && !session.isOpened() && !session.isClosed()) {
		        	Log.d(TAG,"login.openForRead ");
		            session.openForRead(new Session.OpenRequest(mActivity)
		                    .setCallback(statusCallback));
		        } else {
		        	Log.d(TAG,"login.openActiveSession ");
		            Session.openActiveSession(mActivity, true, statusCallback);
		        }
			}
			
		});
	} 
	public void logout() {
		Log.d(TAG,"logout");
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        Session session = Session.getActiveSession();
		        if (!session.isClosed()) {
		            // Clearing the token means a later restoreSession finds no cached token to
		            // open automatically.
		            session.closeAndClearTokenInformation();
		        }
			}
		});
	} 
	public void invite(final String title,final String message ){
		Log.d(TAG,"invite title=" +title+"message="+message);
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        Session session = Session.getActiveSession();
		        if (session != null && session.isOpened()) {
		        	//invite	  
		        	Log.d(TAG,"invite. session open, invite now");
		        	doInvite(title,message);
		        }else{
		        	//login, invite
		        	Log.d(TAG,"invite. session null, login first");
		        	// The callback clears mLoginCallback on its first result, so later session
		        	// changes do not send the invite again.
		        	login(true,new LoginCallback() { 
						@Override
						public void onLoginResult(GraphUser user, int code) { 
					        Log.d(TAG,"invite. onLoginResult:code="+code);
					        mLoginCallback=null;
							if(code==0){
				        		doInvite(title,message);
				        	} 
						} 
				       }); 
		        }
			}
		});
	}  
	/**
	 * Callers reach this only with an open active session; the outcome, 0 for returned values
	 * without error and -1 otherwise, is shown only as a toast and is not reported to any
	 * callback.
	 */
	private void doInvite(String title,String message){
        Session session = Session.getActiveSession();
    	WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(mActivity, session); 
        builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) { 
            	int result = -1;
            	if (values != null && error == null) {
            		result = 0;
            	} 
            	Log.d(TAG,"invite. webDialog onComplete result:"+result+" "+error);  
                com.obdero.platform.UiUtil.showToast(mActivity, mActivity.getString(
						result==0?R.string.fb_txt_share_success:R.string.fb_txt_share_failed));
            }

		});
        WebDialog webDialog = builder
                .setTitle(title)
                .setMessage(message)
                .build();
        webDialog.show();
		
	}
	public void feed(final String link,final String picture, final String name, 
			final String caption,final String description, final FeedCallback feedCallback){
		mFeedCallback = feedCallback;
		Log.d(TAG,"feed link="+link+" picture="+picture+" name="+name+
				" caption="+caption+" description="+description);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// First try facebook, then webDialog
				if(isFbAppInstalled()){
			        FacebookDialog.ShareDialogBuilder facebookBuilder = new FacebookDialog.ShareDialogBuilder(mActivity);
			        FacebookDialog facebookdialog = facebookBuilder
	                        .setLink(link)
	                        .setPicture(picture)
	                        .setName(name)
	                        .setCaption(caption)
	                        .setDescription(description)
	                        .build();
			        if(FacebookDialog.canPresentShareDialog(mActivity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)){
			            Log.d(TAG,"feed. can present share dialog in native");
			            // Tracking the pending call lets uiHelper match the later activity result
			            // and route it to the FeedCallback in onActivityResult.
			            uiHelper.trackPendingDialogCall(facebookdialog.present()); 
			            // Returning here keeps the web dialog from opening as well.
			            return ;
			        }
				}
				//try web ui
		        Session session = Session.getActiveSession();
		        
		        if (session != null && session.isOpened()) {
		        	//feed  					  
		        	Log.d(TAG,"feed. session open, feed now");
		        	doFeedWeb(link,picture,name,caption,description, feedCallback);
			       
		        }else{
		        	//login, feed
		        	Log.d(TAG,"feed. session not open, login now ");
		        	// As in invite, a silent login whose callback clears mLoginCallback and then
		        	// opens the web feed dialog.
		        	login(true,new LoginCallback() {
						@Override
						public void onLoginResult(GraphUser user, int code) {
							Log.d(TAG,"feed. onLoginResult:code="+code); 
							mLoginCallback=null;
				        	if(code==0){
				        		doFeedWeb(link,picture,name,caption,description, feedCallback);
				        	} 
						} 
				   }); 
		        }
			}
		});
	}
	/**
	 * The listener reports through the mFeedCallback field rather than the feedCallback parameter,
	 * so a later feed call replaces the recipient.
	 */
	private void doFeedWeb(String link,String picture,String name,String caption,
			String description,final FeedCallback feedCallback){
        Session session = Session.getActiveSession();
	    WebDialog.FeedDialogBuilder webBuilder = new WebDialog.FeedDialogBuilder(mActivity, session);
	    webBuilder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
	        @Override
	        public void onComplete(Bundle data, FacebookException error) {
	        	int result = -1;
            	// Success needs a returned bundle holding a post_id and no error; any other
            	// outcome gives -1.
            	if (data != null && data.getString("post_id") != null && error == null) {
            		result = 0;
            	} 
                if(error !=null){
                	error.printStackTrace();
                } 
            	Log.d(TAG,"feed. webDialog onComplete result:"+result);  
            	if(mFeedCallback!=null){
            		mFeedCallback.onFeedResult(result);
            	}
	        } 
		});
	    WebDialog webDialog = webBuilder
	            .setLink(link)
	            .setPicture(picture)
	            .setName(name)
	            .setCaption(caption)
	            .setDescription(description)
	            .build();
	    webDialog.show();  		
	}
	private boolean isFbAppInstalled() {
	    boolean ret = false;
		try {
			// getApplicationInfo throws NameNotFoundException when the package is absent, which
			// leaves ret false.
			mActivity.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
		    Log.d(TAG,"Fb App installed");
			ret= true;
		} catch (PackageManager.NameNotFoundException e) {
		    Log.d(TAG,"Fb App not installed");
		}
		return ret;
	}
	
	private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session currentSession, SessionState state, final Exception exception) {
        	Log.d(TAG, "*************************************SessionStatusCallback.call "+state+" "+exception+" state1.isClosed:"+state.isClosed());
            if(exception != null){
            	exception.printStackTrace();
            }
        	// Closed states, such as after logout, return without notifying the login callback.
        	if (state != null && state.isClosed()){ 
        		return ;
        	}
        	// The state is read from the active session, not from the currentSession argument.
        	final Session session = Session.getActiveSession();
            if (session.isOpened()) {  
            	if(!mLoginSilent)
            		UiUtil.showLoading(mActivity, mActivity.getString(R.string.fb_txt_login_loading));
            	Log.d(TAG,"SessionStatusCallback.call isOpen. Request me");
            	Request request = Request.newMeRequest(session, new Request.GraphUserCallback() { 
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                    	if(!mLoginSilent)
                    		UiUtil.hideLoading();
                        Log.d(TAG,"SessionStatusCallback.call me request done");
                        if(user == null && !mLoginSilent){
                    		com.obdero.platform.UiUtil.showToast(mActivity,mActivity.getString(R.string.fb_txt_login_get_user_info_fail));
                    	} 
                        // Both branches pass code 0; when the request came from another session
                        // the user is dropped, and notifyResult then notifies no one.
                        if(response.getRequest().getSession() == session){
                        	notifyResult(user, 0);
                        }else{
                        	notifyResult(null, 0);
                        } 
                    }
                });
            	request.executeAsync(); 
            } else {
            	Log.d(TAG,"!session.isOpened ");
            	// A state that is neither open nor closed ends here; notifyResult ignores it
            	// because the user is null.
            	notifyResult(null, -1);
            }
        }
    }
	public void onCreate(Bundle savedInstanceState){
		// Runs first so an active session exists before UiLifecycleHelper is built and before
		// onStart adds its callback.
		restoreSession(savedInstanceState); 
		 
	    // feed and the report methods depend on uiHelper, which exists only after this call.
	    uiHelper = new UiLifecycleHelper(mActivity, statusCallback);
	    uiHelper.onCreate(savedInstanceState);  
	    
		logActiveApp();
	}
	public void onResume(){
		logActiveApp();
	}
	public void onStart(){
		Log.d(TAG,"onStart");
		// Assumes the active session set up in onCreate; register and remove happen in pairs
		// across onStart and onStop.
		Session.getActiveSession().addCallback(statusCallback);
	}
	
	public void onStop(){
		Log.d(TAG,"onStop");
		Session.getActiveSession().removeCallback(statusCallback);
	} 
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.d(TAG,"onActivityResult");
		// The session handles the login activity's result, then uiHelper handles results from
		// native dialogs tracked in feed.
		Session.getActiveSession().onActivityResult(mActivity, requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                if(error != null){
                	Log.d(TAG,"FbDialog callback error:"+error+" data="+data);
                }
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            	final String EXTRA_DIALOG_COMPLETION_GESTURE_KEY = "com.facebook.platform.extra.COMPLETION_GESTURE";
            	String completionGesture=null;
            	if(data != null){
            		completionGesture = data.getString(EXTRA_DIALOG_COMPLETION_GESTURE_KEY);
            	} 
            	Log.d(TAG,"FbDialog callback Success! completionGesture="+completionGesture); 
            	if(mFeedCallback!=null){
            		
            		// A "cancel" gesture gives 1; a missing or any other gesture counts as
            		// success, 0.
            		if(completionGesture!=null && completionGesture.contentEquals("cancel")){
            	        mFeedCallback.onFeedResult(1);
            		}else{
            			mFeedCallback.onFeedResult(0);
            		}
            	}
            }
        });
	}
	public void onDestroy(){ 
		uiHelper.onDestroy();
	} 
	public void onSaveInstanceState(Bundle outState){
		Log.d(TAG,"onSaveInstanceState");
	    Session session = Session.getActiveSession();
	    // The saved session lets restoreSession rebuild it when the Activity is recreated.
	    Session.saveSession(session, outState);  
	    uiHelper.onSaveInstanceState(outState);
	}
	
	private void notifyResult(GraphUser user,int code){
		Log.d(TAG,"SessionStatusCallback.notifyResult:"+user);
    	// Only a non-null user reaches mLoginCallback; a null user is dropped whatever the code.
    	if(user!=null){
    		Log.d(TAG,"Goet user.code:"+code);
    		Log.d(TAG,"Goet user.name:"+user.getName());
    		Log.d(TAG,"Goet user.account:"+user.getUsername());
    		Log.d(TAG,"Goet user.id:"+user.getId());
    		if(mLoginCallback!=null){
    			Log.d(TAG,"Notify OnLoginCallback.onLoginResult");
    			mLoginCallback.onLoginResult(user,code);
    		}
    	} 
	}
	/**
	 * Logs each non-null String, Integer, Boolean, Float or Double value with its key; values of
	 * any other type log their class name instead.
	 */
	private void dbgBundle(Bundle bundle){
		if(bundle!=null){
			Set<String> keySet=bundle.keySet();
			for(String key:keySet){
				Object o=bundle.get(key);
				if(o!=null){
					if(o instanceof String){
						Log.d(TAG,"dbgBundle:["+key+"]:"+o);
						continue;
					}
					if(o instanceof Integer){
						Log.d(TAG,"dbgBundle:["+key+"]:"+o);
						continue;
					}
					if(o instanceof Boolean){
						Log.d(TAG,"dbgBundle:["+key+"]:"+o);
						continue;
					}
					if(o instanceof Float){
						Log.d(TAG,"dbgBundle:["+key+"]:"+o);
						continue;
					}
					if(o instanceof Double){
						Log.d(TAG,"dbgBundle:["+key+"]:"+o);
						continue;
					}
					Log.d(TAG,"dbgBundle:["+key+"]:invalid type"+o.getClass().getName());
				}
			}
		}
	}

	public void reportGuideFinish() {
		// Each report method does nothing until onCreate has created uiHelper.
		if (uiHelper != null) {
			Bundle parameters = new Bundle();
			parameters.putInt("fb_success", 1);
			parameters.putString("fb_content_id", "no_content_id");
	
			uiHelper.getAppEventsLogger().logEvent(
					"fb_mobile_tutorial_completion", parameters);
			Log.d(TAG, "reportGuideFinish");
		}
	}
	
	public void reportLevel(String level) {
		if (uiHelper != null) {
			Bundle parameters = new Bundle();
			parameters.putString("fb_level", level);
	
			uiHelper.getAppEventsLogger().logEvent(
					"fb_mobile_level_achieved", parameters);
			Log.d(TAG, "reportLevel "+level);
		}
	}
	public void reportPay(double price,String productId) {
		if (uiHelper != null) {
			Bundle parameters = new Bundle();
			parameters.putInt("fb_num_items", 1);
			parameters.putString("fb_content_type", "diamond");
			parameters.putString("fb_content_id", productId);
			parameters.putString("fb_currency", "USD");
	
			// Logs one purchase in USD, with price as the value to sum and productId as the
			// content id.
			uiHelper.getAppEventsLogger().logEvent(
					"fb_mobile_purchase", price,parameters);
			Log.d(TAG, "reportPay "+price+" "+productId);
		}
	}
 
    /**
     * Returns null when the manifest has no meta-data bundle, the key is absent, or the package
     * lookup fails.
     */
    public static String getMetadataApplicationId(Context context) {
    	 try {
    		 ApplicationInfo ai = context.getPackageManager()
             .getApplicationInfo(context.getPackageName(),
           		 PackageManager.GET_META_DATA);
    		 if (ai.metaData != null) {
    			 return ai.metaData.getString("com.facebook.sdk.ApplicationId");
    		 }
    	 } catch (PackageManager.NameNotFoundException e) {
    	 }
       return null;
    }
    /**
     * Called from onCreate and onResume; activates app-event logging only when a manifest
     * application id exists.
     */
    private void logActiveApp(){
    	String appId=getMetadataApplicationId(mActivity);
    	if(appId!=null){
    		Log.d(TAG, "FB start events logger: "+appId); 
    		AppEventsLogger.activateApp(mActivity,appId);
    	}else{
    		Log.e(TAG,"FB appid not set");
    	}
    } 
}
