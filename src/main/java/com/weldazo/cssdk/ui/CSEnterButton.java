/*
 * Provides one floating entry button drawn over other apps through the WindowManager. It registers
 * itself for unread-count changes and shows the count in a badge at its top-right corner; a tap
 * opens the customer-service chat with the current entry tag, while a drag moves the overlay
 * window instead. Showing and hiding add and remove the same view, and its layout parameters are
 * kept, so a dragged position survives hiding.
 */
package com.weldazo.cssdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldazo.cssdk.main.CSAPIFactory;
import com.weldazo.cssdk.main.IUnReadMessageListener;
import com.weldazo.sdk.qplus.api.R;

public class CSEnterButton extends FrameLayout implements
		IUnReadMessageListener {

	Context context;

	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private TextView unReadBadge;
	/**
	 * True once the current gesture has moved more than 2 px from where it went down; it
	 * suppresses the click that follows a drag.
	 */
	private boolean dragged = false;
	private int lastRawX, downRawX;
	private int lastRawY, downRawY;
	private String entryTag = "";
	private static CSEnterButton instance = null;

	private CSEnterButton(Context context) {
		super(context);
		this.context = context;
		super.setBackgroundColor(0x00000000);
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!dragged) {
					if (entryTag == null) {
						CSAPIFactory.getCSAPI().startCS(context, "");
					} else {
						CSAPIFactory.getCSAPI().startCS(context, entryTag);
					}

				}
			}
		});
		if (windowManager == null) {
			windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
		}

		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);

		unReadBadge = new TextView(context);
		unReadBadge.setTextColor(Color.WHITE);
		unReadBadge.setGravity(Gravity.CENTER);
		unReadBadge.setBackgroundResource(R.drawable.bg_unread_num);
		unReadBadge.setVisibility(View.GONE);

		addView(unReadBadge, p);

		CSAPIFactory.getCSAPI().addUnReadMessageListener(this);

		setBackgroundResource(R.drawable.btn_enter_selector);

	}

	/**
	 * Keeps the context passed on the first call; later contexts are ignored.
	 */
	public static CSEnterButton getInstance(Context context) {
		if (instance == null) {
			instance = new CSEnterButton(context);
		}
		return instance;
	}

	/**
	 * Null is ignored, so entryTag keeps its last non-null value.
	 */
	public void setEntryTag(String entryTag) {
		if (entryTag != null)
			this.entryTag = entryTag;
	}

	public void showQPlusButton() {
		attachToWindow();
	}

	public void hideQPlusButton() {
		try {
			// removeView throws when the view is not attached; catching it makes hiding an already
			// hidden button harmless.
			windowManager.removeView(this);
		} catch (Exception e) {

		}
	}

	private void attachToWindow() {
		// Skipped when already attached, since adding the same view twice throws.
		if (getParent() == null) {
			if (layoutParams == null) {
				layoutParams = new WindowManager.LayoutParams();
				layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				layoutParams.format = PixelFormat.RGBA_8888;
				// Not focusable and not touch-modal: key input and touches outside the button go
				// to the windows behind it.
				layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
				layoutParams.x = 0;
				layoutParams.y = 0;
				layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
				layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			}
			windowManager.addView(this, layoutParams);
			this.bringToFront();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragged = false;
			lastRawX = (int) ev.getRawX();
			lastRawY = (int) ev.getRawY();
			downRawX = lastRawX;
			downRawY = lastRawY;
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragged) {

				// The window moves only on moves after the threshold was crossed. Example: down at
				// (100,100), a move to (102,101) is no drag; a move to (104,101) sets dragged; the
				// next move to (110,105) shifts the window by (6,4).
				layoutParams.x += (int) ev.getRawX() - lastRawX;
				layoutParams.y += (int) ev.getRawY() - lastRawY;
				windowManager.updateViewLayout(this, layoutParams);
				this.bringToFront();
			}
			lastRawX = (int) ev.getRawX();
			lastRawY = (int) ev.getRawY();
			dragged = (Math.abs(lastRawX - downRawX) > 2 || Math
					.abs(lastRawY - downRawY) > 2);
			break;
		}
		// The event is always passed on so the click listener still sees the tap.
		return super.dispatchTouchEvent(ev);
	}

	public void setUnRead(int unRead) {
		unReadBadge.setText(unRead + "");
		// The text is set even for zero; the badge is hidden only at exactly zero.
		if (unRead == 0) {
			unReadBadge.setVisibility(View.GONE);
		} else {
			unReadBadge.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ignores every visibility request; the button is shown and hidden only through the window
	 * manager.
	 */
	@Override
	public void setVisibility(int visibility) {
	}

	
	@Override
	public void onUnReadMessageChanged(int unRead) {
		setUnRead(unRead);
	}
}
