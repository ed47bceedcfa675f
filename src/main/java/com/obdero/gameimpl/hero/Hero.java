/*
 * Hosts the Cocos2d-x game activity. onCreate builds a frame holding an edit field, the GLES 2.0
 * surface and a splash overlay, then hands the activity to the platform layer. Each lifecycle
 * callback it overrides is forwarded to PlatformMgr, and pause/resume also drive native music
 * through PlatformMgr.call. While the keyguard is up, resuming the GL view is put off until
 * onWindowFocusChanged. The splash stays up until setSplashGone posts LOADEND, and Back is offered
 * to a platform hook before it reaches the GL thread.
 */
package com.obdero.gameimpl.hero;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdero.platform.PlatformHero;
import com.obdero.platform.api.PlatformMgr;
import com.obdero.platform.api.Request;
import com.tendcloud.tenddata.TalkingDataGA;
import com.ucube.gamed9.ifh.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class Hero extends Cocos2dxActivity{
    static {
        // The native library is loaded at class initialization, before onCreate creates the
        // renderer.
        System.loadLibrary("helloworld");
    }

    private static Cocos2dxGLSurfaceView mGLView;
    /**
     * These are static so that the static mHandler can reach them. They are set only by
     * loadSplash.
     */
    private static ImageView mSlplash = null;
    private static ImageView mSlplashBg = null;
    protected final static int LOADEND = 0;
    protected final static int LOGINEND = 1;
    private static Activity mActivity = null;
    /**
     * Only LOADEND is handled; LOGINEND and any other what value are ignored.
     */
    private static Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what){
	    		case LOADEND:
	    			mSlplash.setVisibility(View.GONE);
	    			mSlplashBg.setVisibility(View.GONE);
	    		break;
    		}
    	};
    };

    /**
     * Set when onResume finds the screen locked and skips the GL and music resume.
     * onWindowFocusChanged completes that resume and clears the flag.
     */
    private boolean mResumeSkipped = false;
	@Override
    protected void onCreate(final Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Without GLES 2.0 the activity finishes, but the platform setup after this block still
        // runs in both branches.
        if(detectOpenGLES20()){
        	// get package name
            final String packageName = getApplication().getPackageName();
            super.setPackageName(packageName);
            //create framelayout
            final ViewGroup.LayoutParams framelayout_params =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            final FrameLayout framelayout = new FrameLayout(this);
            framelayout.setLayoutParams(framelayout_params);
            // Cocos2dxEditText layout
            final ViewGroup.LayoutParams edittext_layout_params =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            final Cocos2dxEditText edittext = new Cocos2dxEditText(this);
            edittext.setLayoutParams(edittext_layout_params);
            framelayout.addView(edittext);
            // The edit field is added first, so the GL surface sits above it in the frame.
            mGLView = new Cocos2dxGLSurfaceView(this);
            mGLView.setKeepScreenOn(true);
            framelayout.addView(mGLView);
            mGLView.setEGLContextClientVersion(2);
            mGLView.setCocos2dxRenderer(new Cocos2dxRenderer());
            mGLView.setTextField(edittext);
            // The splash views are added last, so they cover the GL surface until setSplashGone
            // hides them.
            loadSplash(framelayout);
            setContentView(framelayout);
            initThrird();
            Log.d("XF", "end application oncreate");
        }else {
        	initThrird();
        	Log.d("activity", "don't support gles2.0");
        	finish();
        }
        
        // 设置平台api 的 activity
        PlatformHero.setActivity(mActivity);
        
        PlatformMgr.getInstance().init(this); 
        // 报告模拟器信息
        PlatformHero.reportSimulator();
        
        PlatformHero.ClearLocalNotification();

		PlatformMgr.getInstance().onCreate(savedInstanceState);
    }

    private void initThrird(){

    	// 其他初始化函数等
    }


    private void showToast(final String info){
    	mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
			}
    	});
    }
    
    /**
     * A black background view sits under the splash image. Both fill the frame, and the image is
     * stretched with FIT_XY and runs the alpha animation.
     */
    private void loadSplash(final FrameLayout frameLayout){
    	final Animation alpha = AnimationUtils.loadAnimation(this, R.anim.alpha);
    	final ViewGroup.LayoutParams slplashLayerParams = new ViewGroup.LayoutParams(
        		 ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        mSlplashBg = new ImageView(mActivity);
        mSlplashBg.setBackgroundColor(0xff000000);
        mSlplash = new ImageView(mActivity);
        mSlplash.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.splash));
        mSlplash.setAnimation(alpha);
        mSlplash.setScaleType(ImageView.ScaleType.FIT_XY);
        frameLayout.addView(mSlplashBg, slplashLayerParams);
        frameLayout.addView(mSlplash, slplashLayerParams);
    }
    
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// 平台相关的
		PlatformMgr.getInstance().onNewIntent(intent); 
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("Hero.Platform", " call onPause");
		
		// 跟踪用户状态到 TD
		TalkingDataGA.onPause(this);
		
		PlatformMgr.getInstance().onPause();
				
		// 调用暂停音乐相关的
		PlatformMgr.getInstance().call("Native", "NativePauseMusic", null);
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		//in case of on screen lock comes up, it will call 
		//onPause and onResume without window focus changes
		if (hasFocus && mResumeSkipped) {
			Log.d("Hero", "mGLView resume onWindowFocusChanged");
			mGLView.onResume();
			PlatformMgr.getInstance().call("Native", "NativeResumeMusic", null);
			mResumeSkipped = false;
		}
	}
	
	/**
	 * Returns true when the keyguard restricts input. If the lookup throws, the value stays true,
	 * so onResume defers instead of resuming.
	 */
	public static final boolean isScreenLocked(final Context context) {
		boolean isScreenLocked = true;
		try {
			final KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			isScreenLocked = mKeyguardManager.inKeyguardRestrictedInputMode();

		} catch (final Exception e) {
			e.printStackTrace();
		}
		Log.d("Hero", "isScreenLocked=" + isScreenLocked);
		return isScreenLocked;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		boolean isScreenLocked = isScreenLocked(mActivity);
		if (!isScreenLocked) {
			mGLView.onResume();	
			PlatformMgr.getInstance().call("Native", "NativeResumeMusic", null);
		} else {
			mResumeSkipped = true;
		}
		
		// 跟踪用户状态到 TD
		TalkingDataGA.onResume(this);
		
		PlatformMgr.getInstance().onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
    	PlatformMgr.getInstance().onStart();
    
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		
    	PlatformMgr.getInstance().onRestart();
     
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
    	PlatformMgr.getInstance().onStop();

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
    	PlatformMgr.getInstance().onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		PlatformMgr.getInstance().onSaveInstanceState(outState);
	}
	
	private boolean detectOpenGLES20() {
    	final ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
    	final ConfigurationInfo info = am.getDeviceConfigurationInfo();
    	// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0 and
    	// higher versions also pass.
    	return info.reqGlEsVersion >= 0x20000;
    }
	
	public void setSplashGone(){
		// The message goes through mHandler, so the views change on the handler's thread rather
		// than the caller's. The zero delay only queues it.
		mHandler.sendEmptyMessageDelayed(LOADEND, 0);
	}
	
	@Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
		boolean consumed = false;
		// Only key-down events are intercepted; all other actions go to the base class.
		if(event.getAction() != KeyEvent.ACTION_DOWN){
			consumed = super.dispatchKeyEvent(event);
			return consumed;
		}
		switch(event.getKeyCode()){
			case KeyEvent.KEYCODE_BACK:
					// Back is offered to the platform hook first; if the hook doesn't handle it,
					// the key is queued on the GL thread. Either way the base class is skipped and
					// false is returned.
					if(!dispatchBackToZqChartboost()){
						mGLView.queueEvent(new Runnable() {
					        @Override
					        public void run() {
					             mGLView.onKeyDown(KeyEvent.KEYCODE_BACK, event);
					          }
					      });
					}
				
			return consumed;
		}
		consumed = super.dispatchKeyEvent(event);
		return consumed;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PlatformMgr.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * The response is parsed as a Request. Only Handled equal to 1 counts as handled, and a
	 * missing field defaults to 0.
	 */
	private boolean dispatchBackToZqChartboost(){
		String response = PlatformMgr.getInstance().call("AnyListening", "HookBack", null);
		Request request = new Request(response);
		int handled = request.getInt("Handled", 0);
		Log.d("Hero", "dispatchBackToZqChartboost handled:" + handled);
		if(handled == 1){
			return true;
		}
		else{
			return false;
		}
		
	}
}
