/*
 * Declares the chat client's operations. These cover message lookup, creation and paged queries,
 * session lookup and record upload, and listeners for recording state, session tasks, unread
 * counts and playback. They also cover the connection lifecycle with its status probes, and
 * attaching or detaching the chat activity. CSApiImpl calls methods of the same names on
 * ChatClient for unread listeners, pop-entry visibility and the chat-open check.
 */
package com.weldazo.cs.core;

import android.content.Context;

import com.weldazo.audio.player.PlaybackListener;
import com.weldazo.chat.session.SessionListener;
import com.weldazo.message.model.Message;
import com.weldazo.voice.callback.RecordStateListener;
import com.weldazo.chat.customerservice.CustomerService;
import com.weldazo.app.net.upload.HttpTask;
import com.weldazo.app.net.upload.UploadStateListener;
import com.weldazo.cssdk.main.IUnReadMessageListener;
import com.weldazo.cssdk.main.exception.CSException;
import com.weldazo.cssdk.ui.ClientChatActivity;

import java.io.File;
import java.util.List;

/**
 * chat client service interface.
 */
public interface ChatService {
	/*** operation ***/
	Message getMessage(String mId);

	List<Message> queryMessages(boolean forward, int[] ids, int count);

	Message createMessage(byte[] text, boolean send, String owner, String uuid);

	void removeMessageListener(RecordStateListener observer);

	void addMessageListener(RecordStateListener observer);

	boolean removeTask(SessionListener observer);

	boolean isBusy();

	void addTask(SessionListener observer);

	void setSession(CustomerService session);

	CustomerService findSession(long cId);

	/**
	 * The SDK facade passes the pop-up entry visibility through this call.
	 */
	void setShowPopEnter(boolean show);

	/**
	 * A method of this name on ChatClient returning true is what makes init and releaseCS throw in
	 * CSApiImpl.
	 */
	boolean isChatOpen();

	void exportFile(File file, boolean record);

	void flush();

	void stop();

	void reset();

	void destroy();

	boolean isConnected();

	boolean isEnabled();

	boolean isReady();

	/**
	 * connect is the only method here that declares a checked exception.
	 */
	void connect(String app) throws CSException;

	void detachChatActivity(ClientChatActivity activity);

	void attachChatActivity(ClientChatActivity activity);

	boolean hasPermission(Context context, String permission);

	void addUnReadMessageListener(IUnReadMessageListener hook);

	HttpTask getSessionRecord(long cId, UploadStateListener observer);

	void removeUnReadMessageListener(IUnReadMessageListener hook);

	void registerCallback(PlaybackListener observer);

}
