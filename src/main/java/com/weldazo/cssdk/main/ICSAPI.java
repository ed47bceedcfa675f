package com.weldazo.cssdk.main;

import android.content.Context;

import com.weldazo.cssdk.main.exception.CSInitialException;
import com.weldazo.cssdk.main.exception.CSUnValidateOperationException;
import com.weldazo.cssdk.ui.CSEnterButton;

/**
 * Customer-service SDK entry, obtained through CSAPIFactory.getCSAPI().
 */
public interface ICSAPI {

	/**
	 * Returns the user id the SDK runs with (an assigned one when username is empty).
	 */
	String init(Context context, String username) throws CSInitialException,
			CSUnValidateOperationException;

	void startCS(Context context, String tag);

	void addUnReadMessageListener(IUnReadMessageListener listener);

	void removeUnReadMessageListener(IUnReadMessageListener listener);

	void setShowPopEnter(Context context, boolean isShow);

	CSEnterButton getPopButton(Context context);

	/**
	 * Declares CSUnValidateOperationException, the same checked type that init can throw.
	 */
	void releaseCS(Context context) throws CSUnValidateOperationException;

	/**
	 * Declares CSInitialException like init. Both exception types extend CSException.
	 */
	void bindAccount(Context context, String pertainID) throws CSInitialException;
}
