/*
 * Ties each frame kind to its 16-bit wire id, to the Packet subclass that encodes and decodes it,
 * and to whether the server answers it. Packet.read turns a header id into a fresh, empty packet
 * through forId and newRequest. Packet.getCommandType finds the id to write through
 * of(getClass()). Both lookups go through index(), which builds an id map and a class map once, on
 * first use, under the class lock. ChatConnection reads isAnswered to decide whether a packet
 * takes a sequence and waits for an answer.
 */
package com.taldelor.api.net;

import com.taldelor.api.net.packet.ChannelVoicePacket;
import com.taldelor.api.net.packet.EnterRoomRequest;
import com.taldelor.api.net.packet.EnterRoomResponse;
import com.taldelor.api.net.packet.GrabMicRequest;
import com.taldelor.api.net.packet.GrabMicResponse;
import com.taldelor.api.net.packet.LeaveRoomRequest;
import com.taldelor.api.net.packet.LeaveRoomResponse;
import com.taldelor.api.net.packet.LoginRequest;
import com.taldelor.api.net.packet.LoginResponse;
import com.taldelor.api.net.packet.LogoutRequest;
import com.taldelor.api.net.packet.NoticePacket;
import com.taldelor.api.net.packet.ReleaseMicRequest;
import com.taldelor.api.net.packet.ReleaseMicResponse;
import com.taldelor.api.net.packet.RoomMessagePacket;
import com.taldelor.api.net.packet.RoomUserListRequest;
import com.taldelor.api.net.packet.RoomUserListResponse;
import com.taldelor.api.net.packet.RoomVoiceCheckRequest;
import com.taldelor.api.net.packet.RoomVoicePacket;
import com.taldelor.api.net.packet.SendRoomMessageRequest;
import com.taldelor.api.net.packet.SendRoomMessageResponse;
import com.taldelor.api.net.packet.SendUserMessageRequest;
import com.taldelor.api.net.packet.SendUserMessageResponse;
import com.taldelor.api.net.packet.ServerInfoPacket;
import com.taldelor.api.net.packet.UserMessagePacket;
import com.taldelor.api.net.packet.VoiceBeginPacket;
import com.taldelor.api.net.packet.VoiceEndPacket;
import com.taldelor.api.net.packet.VoiceLoginRequest;
import com.taldelor.api.net.packet.VoiceLoginResponse;
import com.taldelor.api.net.packet.VoiceLogoutRequest;

import java.util.HashMap;

/**
 * The wire ids of every frame. C2U: client to the main server, U2C: main server to client,
 * C2V/V2C: client and room voice server. The same table is read by the client and the server.
 */
public enum CommandType
{
	/**
	 * Answered, but ChatConnection.login sets its sequence itself and reads the answer on its own
	 * thread instead of through the pending table.
	 */
	C2U_REQ_LOGIN(0x0101, LoginRequest.class, true),
	U2C_RESP_LOGIN(0x0102, LoginResponse.class, false),
	/**
	 * Not answered: ChatConnection.close writes it with sequence 0 and closes the links without
	 * waiting.
	 */
	C2U_REQ_LOGOUT(0x0103, LogoutRequest.class, false),
	
	C2U_REQ_ENTER_ROOM_API(0x0201, EnterRoomRequest.class, true),
	U2C_RESP_ENTER_ROOM_API(0x0202, EnterRoomResponse.class, false),
	C2U_REQ_LEAVE_ROOM_API(0x0203, LeaveRoomRequest.class, true),
	U2C_RESP_LEAVE_ROOM_API(0x0204, LeaveRoomResponse.class, false),
	C2U_REQ_USER_LIST_API(0x0205, RoomUserListRequest.class, true),
	U2C_RESP_USER_LIST_API(0x0206, RoomUserListResponse.class, false),
	U2C_SERVER_INFO(0x0207, ServerInfoPacket.class, false),
	
	C2U_REQ_ROOM_SENDMSG_API(0x0301, SendRoomMessageRequest.class, true),
	U2C_RESP_ROOM_SENDMSG_API(0x0302, SendRoomMessageResponse.class, false),
	C2U_REQ_SHORT_MSG_API(0x0303, SendUserMessageRequest.class, true),
	U2C_RESP_SHORT_MSG_API(0x0304, SendUserMessageResponse.class, false),
	U2C_ROOM_MSG(0x0305, RoomMessagePacket.class, false),
	U2C_USER_MSG(0x0306, UserMessagePacket.class, false),
	U2C_NOTICE(0x0307, NoticePacket.class, false),
	
	C2U_REQ_ROOM_VOICEBEGIN_API(0x0401, GrabMicRequest.class, true),
	U2C_RESP_ROOM_VOICEBEGIN_API(0x0402, GrabMicResponse.class, false),
	C2U_REQ_ROOM_VOICEEND_API(0x0403, ReleaseMicRequest.class, true),
	U2C_RESP_ROOM_VOICEEND_API(0x0404, ReleaseMicResponse.class, false),
	U2C_VOICE_BEGIN(0x0405, VoiceBeginPacket.class, false),
	U2C_VOICE_END(0x0406, VoiceEndPacket.class, false),
	
	C2V_REQ_LOGIN(0x0501, VoiceLoginRequest.class, true),
	V2C_RESP_LOGIN(0x0502, VoiceLoginResponse.class, false),
	C2V_REQ_LOGOUT(0x0503, VoiceLogoutRequest.class, false),
	/**
	 * Not answered, so deliver() gives it sequence 0 and nothing waits for a reply.
	 */
	C2V_REQ_ROOM_SENDVOICE(0x0504, RoomVoiceCheckRequest.class, false),
	V2C_CHANNEL_VOICE(0x0505, ChannelVoicePacket.class, false),
	V2C_ROOM_VOICE(0x0506, RoomVoicePacket.class, false);
	
	/**
	 * Both maps stay null until the first lookup; index() fills them, and every lookup reads them
	 * after taking the same class lock.
	 */
	private static HashMap<Integer, CommandType> ids;
	private static HashMap<Class<?>, CommandType> classes;
	
	private final int id;
	/**
	 * Must have a no-argument constructor that newRequest can call.
	 */
	private final Class<? extends Packet> packetClass;
	private final boolean answered;
	
	private CommandType(int id, Class<? extends Packet> packetClass, boolean answered)
	{
		this.id = id;
		this.packetClass = packetClass;
		this.answered = answered;
	}
	
	public final int getId()
	{
		return id;
	}
	
	/**
	 * True for requests the server answers with a frame of the same sequence.
	 */
	public final boolean isAnswered()
	{
		return answered;
	}
	
	/**
	 * A new, empty packet of this command.
	 */
	public final Packet newRequest()
	{
		try
		{
			return packetClass.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			// Any reflection failure, such as a missing or unreachable constructor, becomes an
			// unchecked IllegalStateException; Packet.read calls this outside its try, so the
			// exception reaches the reader rather than counting as a decode error.
			throw new IllegalStateException(e);
		}
	}
	
	private static synchronized void index()
	{
		// A non-null ids means both maps are complete, since ids is assigned last.
		if (ids != null)
			return;
		HashMap<Integer, CommandType> i = new HashMap<Integer, CommandType>();
		HashMap<Class<?>, CommandType> c = new HashMap<Class<?>, CommandType>();
		// Each id and each class appears once in the table, so neither map loses an entry to a
		// later put.
		for (CommandType t : values())
		{
			i.put(t.id, t);
			c.put(t.packetClass, t);
		}
		classes = c;
		ids = i;
	}
	
	public static CommandType forId(int id)
	{
		index();
		// Null for an id not in the table; Packet.read then skips the frame.
		return ids.get(id);
	}
	
	public static CommandType of(Class<?> packetClass)
	{
		index();
		// Null for any class not in the table, such as the event classes in channel.event, which
		// the shown code only hands to the listener and never encodes.
		return classes.get(packetClass);
	}
}
