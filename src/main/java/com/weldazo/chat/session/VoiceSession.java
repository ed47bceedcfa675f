/*
 * Concrete ChatSession that sends chat and voice requests through PacketDispatcher and writes
 * received voice streams to files. Each outgoing request is taken from a packet MessageType body,
 * filled with this session's id and sent. Receiving depends on the call order createVoiceFile,
 * then writeVoiceData repeatedly, then closeVoiceFile; these calls share the file and stream
 * fields. voiceMessage holds the message being received between those calls.
 */
package com.weldazo.chat.session;

import android.os.Handler;

import com.weldazo.audio.player.VoiceRecorder;
import com.weldazo.message.model.Message;
import com.weldazo.message.model.MessageType;
import com.weldazo.message.model.VoiceMessage;
import com.weldazo.app.net.PacketDispatcher;
import com.weldazo.protocol.request.VoiceBeginRequest;
import com.weldazo.protocol.request.VoiceEndRequest;
import com.weldazo.protocol.request.FrameRequest;
import com.weldazo.protocol.request.MessageRequest;
import com.weldazo.protocol.request.BaseRequest;
import com.weldazo.image.util.Logger;
import com.weldazo.image.util.StoragePaths;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class VoiceSession extends ChatSession {

	VoiceSession(long customerServiceId, long sessionId, Handler handler) {
		super(customerServiceId, sessionId, handler);
	}

	/**
	 * The extra arguments are ignored; only the message is stored.
	 */
	@Override
	public void setCurrentTask(VoiceMessage voiceMessage, Object... objects) {
		this.voiceMessage = voiceMessage;
		
	}

	@Override
	public VoiceMessage getCurrentTask(Object... objects) {
		return voiceMessage;
	}

	/**
	 * Set and read by ChatDispatcher through setCurrentTask and getCurrentTask; it is null until a
	 * voice start arrives and after a voice end.
	 */
	VoiceMessage voiceMessage;

	/**
	 * Sends one voice-data packet per call and always returns null, so the caller gets no request
	 * object back.
	 */
	@Override
	public BaseRequest sendFrames(byte[] buffer, int voiceDataLen,
			int numFrame) {
		
		FrameRequest req = (FrameRequest) com.weldazo.app.packet.MessageType.C2U_REQ_CHAT_VOICEDATA.getBody();
		req.buildFrame(sessionId, voiceDataLen, buffer,
				numFrame);
		
		PacketDispatcher.getInstance().send(req);
		return null;
	}

	// Closes the current voice file, appending an end marker
	@Override
	public void closeVoiceFile(Object... objects) {
		// Cleared even when no stream is open, so a later close cannot refer to an old file.
		voiceFile = null;
		if (null != bufferedFileOutput) {
			try {
				Logger.info("", "write end");
				String end = "#!AMR";
				bufferedFileOutput.write(end.getBytes());
				bufferedFileOutput.flush();
				bufferedFileOutput.close();
			} catch (IOException e) {
				e.printStackTrace();
				try {
					fileOutput.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// Nulling the streams makes a second close a no-op and makes writeVoiceData skip data
			// until a new file is created.
			bufferedFileOutput = null;
			fileOutput = null;
		}
	}

	
	/**
	 * A random UUID name keeps voice files from colliding. If opening fails, the streams stay null
	 * and writeVoiceData quietly discards data.
	 */
	@Override
	public File createVoiceFile(Object... objects) {
		
		File voiceFolder = new File(StoragePaths.getVoiceDir().getAbsolutePath());
		voiceFile = new File(voiceFolder.getAbsolutePath() + "/"
		+ UUID.randomUUID().toString());
		
		// Removes any leftover file at that path so the stream starts from an empty file.
		if (voiceFile.exists()) {
			voiceFile.delete();
		}
		
		try {
			voiceFile.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			fileOutput = new FileOutputStream(voiceFile);
			// A 512-byte buffer groups small frame writes into fewer disk writes.
			bufferedFileOutput = new BufferedOutputStream(fileOutput, 512);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	
		return voiceFile;
	}

	@Override
	public void writeVoiceData(byte[] data, Object... objects) {
		if (bufferedFileOutput != null) {
			try {
				bufferedFileOutput.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected File voiceFile;
	protected FileOutputStream fileOutput;
	protected BufferedOutputStream bufferedFileOutput;
	protected BufferedOutputStream bufferedOutput;

	/**
	 * VOICE messages go out with the VOICE_FILE type code; every other type is sent by its own
	 * ordinal together with the message content.
	 */
	@Override
	void dispatchMessage(Message message) {

		MessageRequest req = (MessageRequest) com.weldazo.app.packet.MessageType.C2U_REQ_CHAT_SENDMSG.getBody();
		int type = (message.getType().ordinal());
		if( type == MessageType.VOICE.ordinal() )
			type = MessageType.VOICE_FILE.ordinal();
		req = req.buildMessage(sessionId, type,
				message.getContent());
		PacketDispatcher.getInstance().send(req);
		
	}

	/**
	 * Tells the server that this client's outgoing voice has ended; the reply arrives in
	 * ChatDispatcher as a VoiceEndResponse.
	 */
	@Override
	void finishSend() {
		
		VoiceEndRequest req = (VoiceEndRequest) com.weldazo.app.packet.MessageType.C2U_REQ_CHAT_VOICEEND.getBody();
		req = req.buildVoiceEnd(sessionId);
		PacketDispatcher.getInstance().send(req);
		
	}

	/**
	 * Announces an outgoing voice stream; the reply arrives in ChatDispatcher as a
	 * VoiceBeginResponse.
	 */
	@Override
	void startSending() {
		
		VoiceBeginRequest req = (VoiceBeginRequest) com.weldazo.app.packet.MessageType.C2U_REQ_CHAT_VOICEBEGIN.getBody();
		req = req.buildVoiceBegin(sessionId);
		PacketDispatcher.getInstance().send(req);
		
	}

	@Override
	VoiceRecorder createRecorder(int pitch, float tempo) {

		return new VoiceRecorder(SessionManager.getInstance().getContext(), pitch,
				tempo);
	}

	/**
	 * Unlike closeVoiceFile, this closes the streams without writing the end bytes and leaves the
	 * fields set.
	 */
	@Override
	public void clearQueues() {

		if (null != bufferedFileOutput) {
			try {
				bufferedFileOutput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (null != bufferedOutput) {
			try {
				bufferedOutput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When the session is garbage-collected, the streams are closed after the superclass finalizer
	 * runs.
	 */
	@Override
	protected void finalize() throws Throwable {
	
		super.finalize();
		clearQueues();
		
	}
	
}
