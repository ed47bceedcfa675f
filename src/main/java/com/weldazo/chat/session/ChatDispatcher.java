/*
 * Receives server packets through onPacket and turns each response type into a call on the current
 * ChatSession held by SessionManager. Incoming messages are stored through DatabaseManager, and
 * android Message objects are posted to a ListenerDispatcher for registered SessionListeners.
 * Session creation builds a VoiceSession and attaches this dispatcher to ChatClient for the
 * assigned customer service; change and end packets update or clear that session. Received voice
 * follows a fixed order: a start packet creates the file and database row, data packets append
 * bytes and duration, and an end packet closes the file and posts the finished message.
 */
package com.weldazo.chat.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Message;

import com.weldazo.cs.core.ChatClient;
import com.weldazo.cs.core.ConfigManager;
import com.weldazo.message.model.MessageType;
import com.weldazo.message.model.VoiceMessage;
import com.weldazo.chat.database.DatabaseManager;
import com.weldazo.chat.customerservice.CustomerService;
import com.weldazo.app.net.upload.UploadStateListener;
import com.weldazo.app.net.upload.download.BaseRequest;
import com.weldazo.app.net.upload.download.GetCsInfoRequest;
import com.weldazo.app.net.upload.download.GetWelcomeMsgRequest;
import com.weldazo.app.packet.PacketEvent;
import com.weldazo.app.packet.PacketListener;
import com.weldazo.protocol.response.CustomerServiceResponse;
import com.weldazo.protocol.response.BaseResponse;
import com.weldazo.protocol.response.ChangeCsResponse;
import com.weldazo.protocol.response.VoiceDataNotifyResponse;
import com.weldazo.protocol.response.ErrorResponse;
import com.weldazo.protocol.response.VoiceEndNotifyResponse;
import com.weldazo.protocol.response.InnerLoginSuccessResponse;
import com.weldazo.protocol.response.ShortMsgResponse;
import com.weldazo.protocol.response.VoiceStartNotifyResponse;
import com.weldazo.protocol.response.VoiceBeginResponse;
import com.weldazo.protocol.response.VoiceEndResponse;
import com.weldazo.protocol.response.ChatMsgResponse;
import com.weldazo.protocol.response.ChangeCsNotifyResponse;
import com.weldazo.protocol.response.SessionEndNotifyResponse;
import com.weldazo.protocol.response.SendMsgResponse;
import com.weldazo.protocol.response.SessionEndResponse;
import com.weldazo.image.util.Logger;
import com.weldazo.image.util.StringCodec;
import com.weldazo.image.util.TimeUtil;

import java.io.File;

public class ChatDispatcher implements UploadStateListener, PacketListener {

	/**
	 * Target of every Message this class posts; listener registration is delegated to it.
	 * VoiceSession receives it as a Handler, so it is a Handler.
	 */
	private ListenerDispatcher handler;

	public void addListener(SessionListener l) {
		handler.addListener(l);
	}

	public boolean removeListener(SessionListener l) {
		return handler.removeListener(l);
	}

	/**
	 * Private so the only instance comes from getInstance.
	 */
	private ChatDispatcher() {
		handler = new ListenerDispatcher();
	}

	private static ChatDispatcher instance;

	/**
	 * Synchronized so that two threads making the first call concurrently still end up sharing one
	 * instance.
	 */
	public static synchronized ChatDispatcher getInstance() {
		if (null == instance) {
			instance = new ChatDispatcher();
		}
		return instance;
	}

	/**
	 * Builds a typed message and tags it with the current session's customer-service id, or 0 when
	 * no session exists. It marks the message received and unread, stores it, then posts it with
	 * what 16. When createTypedMessage returns null, nothing is stored or posted.
	 */
	public void receiveMessage(long sessionID, MessageType msgType,
			long date, byte[] data) {
		
		Logger.debug("", "receive msg"+msgType.ordinal());
		com.weldazo.message.model.Message message = ChatSession.createTypedMessage(msgType, date, data);
		long customerID = 0;
		ChatSession session = SessionManager.getInstance()
				.getSession();
		if (null == session) {
			Logger.debug("", "Error! Current session is null");
		} else {
			customerID = session.customerServiceId;
		}
		
		if (null != message) {
			message.setCustomerServiceId(customerID);
			message.setReceived(true);
			message.setRead(false);
			DatabaseManager.getInstance().insertMessage(message);
		}
		
		if (message != null) {
			if (handler != null) {
				Message msg = Message.obtain();
				msg.what = 16;
				msg.obj = message;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Same store-and-post path as receiveMessage, except that the customer-service id comes from
	 * the caller instead of the current session. A short message can therefore be recorded while
	 * no session is open.
	 */
	private void saveAndNotifyMessage(long customerID, MessageType msgType,
			long date, byte[] data) {
		
		com.weldazo.message.model.Message message = ChatSession.createTypedMessage(msgType, date, data);
		
		if (null != message) {
			message.setCustomerServiceId(customerID);
			message.setReceived(true);
			message.setRead(false);
			DatabaseManager.getInstance().insertMessage(message);
		
			if (handler != null) {
				Message msg = Message.obtain();
				msg.what = 16;
				msg.obj = message;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Forwards the send result only when the packet's session id matches the current session; a
	 * mismatch or a missing session is logged and the result is dropped.
	 */
	private void handleSendResult(int result, long sessionID) {
		ChatSession session = SessionManager.getInstance()
				.getSession();
		if (null == session) {
			Logger.debug("", "Error! Current session is null");
		} else if (session.sessionId != sessionID) {
			Logger.debug("", "Error! Inconsistent session id");
		} else {
			session.onMessageResult(result);
		}
	}

	/**
	 * Unlike handleSendResult, this does not compare session ids here; the id is handed on to
	 * onSendResult together with the result.
	 */
	private void handleVoiceSendResult(int result, long sessionID) {
		Logger.debug("", "on send voice " + result);
		ChatSession session = SessionManager.getInstance()
				.getSession();
		if (null == session) {
			Logger.debug("", "Error! Current session is null");
		} else {
			session.onSendResult(result, sessionID);
		}
	}

	/**
	 * Opens a new incoming voice stream. It creates the file and inserts a VoiceMessage row named
	 * after that file, marked received and already read, then posts the message with what 16.
	 */
	private void notifyVoiceStart(long sessionID, long date) {
		Logger.debug("", "notifyVoiceStart " + sessionID);
		ChatSession session = SessionManager.getInstance()
				.getSession();
		if (null == session) {
			Logger.debug("", "current session is null");
			return;
		}
		// Closing first finalizes a stream from an earlier start that never got its end packet,
		// before the file fields are replaced.
		session.closeVoiceFile();
		File voiceFile = session.createVoiceFile();
		VoiceMessage voiceMessage = new VoiceMessage();
		voiceMessage.setResId(voiceFile.getName());
		voiceMessage.setDate(date);
		voiceMessage.setCustomerServiceId(session.customerServiceId);
		voiceMessage.setReceived(true);
		voiceMessage.setRead(true);
		DatabaseManager.getInstance().insertMessage(voiceMessage);
		// The current task is what handleVoiceData later extends and what handleVoiceEnd posts, so
		// it must be set before any data packet arrives.
		session.setCurrentTask(voiceMessage);
		if (handler != null) {
			Message msg = Message.obtain();
			msg.what = 16;
			msg.obj = voiceMessage;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Handles the reply to this client's own voice-end request by passing the result to the
	 * session.
	 */
	private void handleStopVoice(int result, long sessionID) {
		Logger.debug("", "on stop voice " + result);
		ChatSession session = SessionManager.getInstance()
				.getSession();
		if (null == session) {
			Logger.debug("", "current session is null");
			return;
		}
		session.onTaskResult(result);
	}

	private void handleVoiceEnd(long sessionID) {
		ChatSession session = SessionManager.getInstance()
				.getSession();
		if (null == session) {
			Logger.debug("", "current session is null");
			return;
		}
		// Fetched before setCurrentTask(null) clears the current task, so the finished message can
		// still be posted.
		VoiceMessage voice = session.getCurrentTask();
		session.setCurrentTask(null);
		// Closing writes the end bytes and releases the file. The message posted with what 18 is
		// whatever task was current, which is null if no start packet preceded.
		session.closeVoiceFile();
		if (handler != null) {
			Message msg = Message.obtain();
			msg.what = 18;
			msg.obj = voice;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Appends the bytes to the open voice file and grows the stored duration. This assumes
	 * notifyVoiceStart has set a task; otherwise getCurrentTask returns null here.
	 */
	private void handleVoiceData(long sessionID, byte[] data, int frames) {
		ChatSession session = SessionManager.getInstance()
				.getSession();
		if (null == session) {
			Logger.debug("", "current session is null");
			return;
		}
		session.writeVoiceData(data);
		// each received frame adds 20 to the voice duration
		long timeLen = frames * 20;
		VoiceMessage voiceMessage = session.getCurrentTask();
		voiceMessage.setDuration(voiceMessage.getDuration() + timeLen);
		DatabaseManager.getInstance().updateDuration(voiceMessage.getId(),
				voiceMessage.getDuration());
		if (handler != null) {
			Message msg = Message.obtain();
			msg.what = 17;
			msg.obj = voiceMessage;
			handler.sendMessage(msg);
		}
	}

    /**
     * Any error packet drops the current session; no listener message is posted.
     */
    private void handleError(ErrorResponse err) {
        SessionManager.getInstance().clearSession();
    }

	/**
	 * Handles the server's answer to a session request and always installs a new VoiceSession,
	 * even when the result is a failure.
	 */
	private void handleSessionCreated(int result, long customerServiceID,
			long sessionID) {
		
		// A nonzero result forces the id to 0. The session then carries id 0, the welcome text is
		// the default one, and the posted obj is 0L.
		if (result != 0) {
			customerServiceID = 0;
		}

		ChatSession curSession = new VoiceSession(customerServiceID,
				sessionID, handler);
		SessionManager.getInstance().setSession(curSession);
		Logger.debug("", "Session创建成功：" + customerServiceID + " " + sessionID);
		if (handler != null) {
			Message msg = Message.obtain();
			msg.what = 32;
			msg.arg1 = result;
			if (result == 0) {
				msg.obj = customerServiceID;
				// Only a successful result attaches this dispatcher to ChatClient for the assigned
				// customer service.
				ChatClient.getInstance().attach(customerServiceID, this);
			} else {
				msg.obj = 0l;
			}
			handler.sendMessage(msg);
		}
		
		// Runs on success and on failure; sendWelcomeMessage decides from stored preferences
		// whether a welcome is actually added.
		sendWelcomeMessage(customerServiceID);
	}

	/**
	 * Handles a server-pushed change of customer service. It posts what 34 with arg2 1, which
	 * tells it apart from handleSessionChanged's arg2 0, and then re-attaches to ChatClient and
	 * offers a welcome.
	 */
	private void handleCustomerChanged(long customerServiceID,
			long originCustomerServiceID) {
		ChatSession curSession = SessionManager.getInstance()
				.getSession();
		curSession.setCustomerServiceId(customerServiceID);
		Logger.debug("", "change cs");
		if (handler != null) {
			Message msg = Message.obtain();
			msg.what = 34;
			msg.arg1 = 0;
			msg.arg2 = 1;
			msg.obj = customerServiceID;
			handler.sendMessage(msg);
			ChatClient.getInstance().attach(customerServiceID, this);
		}
		
		sendWelcomeMessage(customerServiceID);
	}
	
	// Adds a welcome message when the user or the customer service changed since the last one
	private void sendWelcomeMessage(long customerServiceID) {
		SharedPreferences sp = ConfigManager.getInstance().getContext().getSharedPreferences("LastWelDate", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		SharedPreferences configPrefs = ConfigManager.getInstance().getContext().getSharedPreferences("cssdkcfg", Context.MODE_PRIVATE);
		String user = configPrefs.getString("username", "");
		String lastUser = sp.getString("LastUser", "");
		editor.putString("LastUser", user);
		// The default of -1 differs from any id passed here, including 0, so the very first call
		// always adds a welcome.
		long lastCustomer = sp.getLong("customer", -1);
		String welcomeContent = null;
		// Id 0 marks a failed session creation, which gets the default text rather than the
		// regular welcome.
		if( customerServiceID == 0 )
			welcomeContent = GetWelcomeMsgRequest.getDefaultWelcomeMsg();
		else
			welcomeContent = GetWelcomeMsgRequest.getWelcomeMsg();
		editor.putLong("customer", customerServiceID);
		// commit writes synchronously, so the new pair is stored before the message is inserted.
		editor.commit();
		// lastUser is the value read before LastUser was overwritten above.
		if(!lastUser.equals(user) || lastCustomer != customerServiceID){
			
			com.weldazo.message.model.Message message = ChatSession.createTypedMessage(MessageType.TEXT, TimeUtil.currentUnixTime(), 
					StringCodec.stringToBytes(welcomeContent));
			
			if (null != message) {
				message.setCustomerServiceId(customerServiceID);
				message.setReceived(true);
				// Unlike received messages, the welcome is marked read.
				message.setRead(true);
				DatabaseManager.getInstance().insertMessage(message);
			}
			
			if (message != null) {
				if (handler != null) {
					Message msg = Message.obtain();
					msg.what = 16;
					msg.obj = message;
					handler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Handles the reply to this client's own change request. Only level 0 switches the session's
	 * customer service and offers a welcome; every level is posted with what 34, arg1 set to the
	 * level and arg2 0.
	 */
	private void handleSessionChanged(int level, long customerServiceID,
			long originCustomerServiceID) {
		if (level == 0) {
			ChatSession curSession = SessionManager.getInstance()
					.getSession();
			curSession.setCustomerServiceId(customerServiceID);
			sendWelcomeMessage(customerServiceID);
		}

		if (handler != null) {
			Message msg = Message.obtain();
			msg.what = 34;
			msg.arg1 = level;
			msg.arg2 = 0;
			msg.obj = customerServiceID;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Handles a server-pushed session end: clears the session and posts what 33 with arg1 0 and
	 * the session id.
	 */
	private void handleSessionClosed(long sessionID) {
		SessionManager.getInstance().clearSession();

		if (handler != null) {
			Message msg = Message.obtain();
			msg.what = 33;
			msg.arg1 = 0;
			msg.obj = sessionID;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Handles the reply to this client's own end request; the same what 33 is posted, but arg1
	 * carries the server's result.
	 */
	private void handleSessionEndedWithResult(int result, long sessionID) {
		SessionManager.getInstance().clearSession();

		if (handler != null) {
			Message msg = Message.obtain();
			msg.what = 33;
			msg.arg1 = result;
			msg.obj = sessionID;
			handler.sendMessage(msg);
		}
	}

    /**
     * Dispatches on the concrete response class to one handler each. A null packet and
     * InnerLoginSuccessResponse are ignored. Chat and short messages share one type-code mapping.
     */
    @Override
    public void onPacket(PacketEvent event) {
        BaseResponse packet = event.getPacket();
        if (packet != null) {
            if (packet instanceof CustomerServiceResponse) {
                CustomerServiceResponse csResponse = (CustomerServiceResponse)packet;
                handleSessionCreated(csResponse.getResult(), csResponse.getCsId(), csResponse.getSessionId());
            } else if (packet instanceof ChangeCsNotifyResponse) {
                ChangeCsNotifyResponse changeNotify = (ChangeCsNotifyResponse)packet;
                handleCustomerChanged(changeNotify.getNewCsId(), changeNotify.getOriginCsId());
            } else if (packet instanceof SessionEndNotifyResponse) {
                SessionEndNotifyResponse endNotify = (SessionEndNotifyResponse)packet;
                handleSessionClosed(endNotify.getSessionId());
            } else if (packet instanceof ChangeCsResponse) {
                ChangeCsResponse changeResponse = (ChangeCsResponse)packet;
                handleSessionChanged(changeResponse.getLevel(), changeResponse.getNewCsId(), changeResponse.getOriginCsId());
            } else if (packet instanceof SessionEndResponse) {
                SessionEndResponse endResponse = (SessionEndResponse)packet;
                handleSessionEndedWithResult(endResponse.getResult(), endResponse.getSessionId());
            } else if (packet instanceof SendMsgResponse) {
                SendMsgResponse sendResponse = (SendMsgResponse)packet;
                handleSendResult(sendResponse.getResult(), sendResponse.getSessionId());
            } else if (packet instanceof ChatMsgResponse) {
                ChatMsgResponse chatMsg = (ChatMsgResponse)packet;
                
                MessageType messageType;
                // Type 1 and unknown values fall back to TEXT.
                switch (chatMsg.getType()) {
                    case 0:  messageType = MessageType.TEXT; break;
                    case 2:  messageType = MessageType.SMALL_IMAGE; break;
                    case 3:  messageType = MessageType.BIG_IMAGE; break;
                    case 4:  messageType = MessageType.VOICE_FILE; break;
                    default: messageType = MessageType.TEXT; break;
                }
                
                receiveMessage(chatMsg.getSessionId(), messageType, chatMsg.getDate(), chatMsg.getData());
            } else if (packet instanceof VoiceBeginResponse) {
                VoiceBeginResponse voiceBegin = (VoiceBeginResponse)packet;
                handleVoiceSendResult(voiceBegin.getResult(), voiceBegin.getSessionId());
            } else if (packet instanceof VoiceStartNotifyResponse) {
                VoiceStartNotifyResponse voiceStart = (VoiceStartNotifyResponse)packet;
                notifyVoiceStart(voiceStart.getSessionId(), voiceStart.getDate());
            } else if (packet instanceof VoiceDataNotifyResponse) {
                VoiceDataNotifyResponse voiceData = (VoiceDataNotifyResponse)packet;
                handleVoiceData(voiceData.getSessionId(), voiceData.getPayload(), voiceData.getFrames());
            } else if (packet instanceof VoiceEndResponse) {
                VoiceEndResponse voiceEnd = (VoiceEndResponse)packet;
                handleStopVoice(voiceEnd.getResult(), voiceEnd.getSessionId());
            } else if (packet instanceof VoiceEndNotifyResponse) {
                VoiceEndNotifyResponse voiceEndNotify = (VoiceEndNotifyResponse)packet;
                handleVoiceEnd(voiceEndNotify.getSessionId());
            } else if (packet instanceof ErrorResponse) {
                ErrorResponse error = (ErrorResponse)packet;
                handleError(error);
            } else if (packet instanceof InnerLoginSuccessResponse) {
            } else if (packet instanceof ShortMsgResponse) {
                ShortMsgResponse message = (ShortMsgResponse)packet;
                
                MessageType messageType;
                switch (message.getType()) {
                    case 0:  messageType = MessageType.TEXT; break;
                    case 2:  messageType = MessageType.SMALL_IMAGE; break;
                    case 3:  messageType = MessageType.BIG_IMAGE; break;
                    case 4:  messageType = MessageType.VOICE_FILE; break;
                    default: messageType = MessageType.TEXT; break;
                }
                
                // The short message carries its own customer-service id, which is why it uses
                // saveAndNotifyMessage instead of receiveMessage.
                saveAndNotifyMessage(message.getCsId(), messageType, message.getDate(), message.getContent());
            }
        }
    }

    @Override
    public void onFailed() {

    }

    /**
     * Only a GetCsInfoRequest is handled. The fetched customer service is written to the database,
     * pushed to ChatClient, and posted with what 35.
     */
    @Override
    public void onUploadInfo(BaseRequest baseRequest) {
        if (baseRequest != null && (baseRequest instanceof GetCsInfoRequest)) {
            GetCsInfoRequest command = (GetCsInfoRequest) baseRequest;
            CustomerService cs = command.getCsInfo();
            DatabaseManager.getInstance().insertOrUpdateCustomerService(cs);
            ChatClient.getInstance().updateCustomerService(cs);
            if (handler != null) {
                Message msg = Message.obtain();
                msg.what = 35;
                msg.obj = cs;
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onUploaded(String resultInfo) {
    }

    @Override
    public void onCancelled() {

    }

}
