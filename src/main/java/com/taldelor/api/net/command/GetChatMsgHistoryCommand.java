/*
 * Requests a page of chat history for a room or user and turns the JSON answer into message
 * objects. configure must be called first: it stores the target, context and bundle and adds the
 * paging and receiver parameters. handleStream reads the whole body, checks its status, and
 * decodes each entry's msgContent by msgType into a text, image, voice or bundle-supplied
 * rich-text message. Entries that fail to decode are skipped. finish then sets 0 on the future, or
 * 304 on a non-200 status, a parse failure or an HTTP error.
 */
package com.taldelor.api.net.command;

import com.taldelor.api.absl.AbsBundle;
import com.taldelor.api.absl.AbsContext;
import com.taldelor.api.bean.TaldelorDecoder;
import com.taldelor.api.bean.TaldelorImageMessage;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.codec.binary.util.ByteUtil;
import com.taldelor.api.net.type.MessageType;
import com.taldelor.api.utils.ContentDecoder;
import com.taldelor.api.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetChatMsgHistoryCommand extends BaseCommand implements HttpCallback
{
	private static String COMMAND_NAME = "GetChatMsgHistory";

	private TaldelorTargetable target;
	private AbsContext context;
	private AbsBundle bundle;
	
	public GetChatMsgHistoryCommand()
	{
		super(COMMAND_NAME);
	}

	public final void configure(AbsContext context, TaldelorTargetable target, String recordID, int maxCount, boolean isInclude,AbsBundle bundle)
	{
		this.target = target;
		this.context = context;
		this.bundle = bundle;
		
		addParam("count", maxCount);
		addParam("IsInclude", isInclude ? 1 : 0);
		
		// recordID is a one-letter prefix followed by a number: "n" sends MessageIndex and any
		// other prefix sends LastMsgID. For example, "n42" sends MessageIndex 42 and "o17" sends
		// LastMsgID 17. A null or empty recordID, or a number that does not parse, throws here.
		long msgId = Long.valueOf(recordID.substring(1));
		if(recordID.startsWith("n"))
		{
			addParam("MessageIndex", msgId);
		}
		else
		{
			addParam("LastMsgID", msgId);
		}
		
		// Rooms are sent as ReceiverType 1 and users as 0. Any other target adds no receiver
		// parameters.
		if (target instanceof TaldelorRoom)
		{
			addParam("ReceiverID", ((TaldelorRoom) target).getRoomID());
			addParam("ReceiverType", 1);
		}
		else if (target instanceof TaldelorUser)
		{
			addParam("ReceiverID", ((TaldelorUser) target).getUsername());
			addParam("ReceiverType", 0);
		}
	}

	@Override
	public final boolean handleStream(InputStream stream, long totalSize)
	{
		ByteArrayOutputStream bout = null;
		InputStream bin = null;

		try
		{
			// The whole body is buffered in memory before any parsing starts.
			bin = new BufferedInputStream(stream);

			int bytesRead;
			int bufferLen = 1024;
			byte[] buffer = new byte[bufferLen];

			bout = new ByteArrayOutputStream();

			while ((bytesRead = bin.read(buffer)) != -1)
			{
				bout.write(buffer, 0, bytesRead);
			}

			// The body goes through encrypt, which changes nothing unless isEncrypted is true, and
			// is then read as JSON.
			JSONObject jsonObject = new JSONObject(StringUtil.getString(encrypt(bout
					.toByteArray())));

			int statusCode = jsonObject.getInt("status");
			// Any status other than 200 yields an empty list and code 304.
			if (statusCode != 200)
			{
				finish(new ArrayList<TaldelorMessage>(), 304);
				return true;
			}

			JSONArray dataArray = jsonObject.getJSONArray("msgList");
			ArrayList<TaldelorMessage> messageList = new ArrayList<TaldelorMessage>(
					dataArray.length());
			for (int i = 0; i < dataArray.length(); ++i)
			{
				JSONObject msgUnit = (JSONObject) dataArray.get(i);
				String msgContentStr = msgUnit.getString("msgContent");

				byte[] data = ContentDecoder.decode(msgContentStr);

				long msgTime = msgUnit.getLong("senderDate");
				long msgIndex = msgUnit.getLong("msgIndex");

				String recordID;
				
				// These IDs use the same prefixes that configure reads. An msgIndex of 0 falls
				// back to "o" plus msgID; otherwise the ID is "n" plus msgIndex, so msgIndex 5
				// gives "n5".
				if(msgIndex == 0)
				{
					recordID = "o"+msgUnit.getLong("msgID");
				}
				else
				{
					recordID = "n"+msgIndex;
				}
					
				
				MessageType type;
				try
				{
					// msgType is used as an ordinal into MessageType, so a missing or out-of-range
					// value skips the entry.
					type = MessageType.values()[msgUnit
							.getInt("msgType")];
				}
				catch (Exception e)
				{
					continue;
				}
				
				
				TaldelorUser sender = new TaldelorUser(msgUnit.getString("senderID"));
				
				TaldelorMessage msg = null;
				switch (type)
				{
				case EMT_RICH_TEXT:
					try
					{
						// The rich-text class comes from the bundle and must have a (String, long,
						// TaldelorTargetable, TaldelorUser) constructor. Any failure drops only this
						// message.
						TaldelorDecoder decoder = (TaldelorDecoder)((Class)bundle.getSerializable("multi_message_class")).getDeclaredConstructor(String.class, long.class, TaldelorTargetable.class, TaldelorUser.class)
								.newInstance(UUID.randomUUID().toString(), msgTime, target, sender);
						msg = (TaldelorMessage) decoder;
						decoder.decode(context,data);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						continue;
					}

					break;
				case EMT_TEXT:
				{
					msg = new TaldelorTextMessage(UUID.randomUUID().toString(), msgTime, target, sender);
					((TaldelorTextMessage) msg).setText(StringUtil.getString(data));
					break;
				}
				case EMT_PICEX:
				{
					try
					{
						msg = new TaldelorImageMessage(UUID.randomUUID().toString(), msgTime, target, sender);
						
						// The layout is: byte 0 is the URL length read unsigned (0 to 255), then
						// the URL bytes, then two bytes that ByteUtil.toInt turns into the
						// thumbnail size, then the thumbnail. For a 20-byte URL, the size sits at
						// bytes 21 and 22 and the thumbnail starts at byte 23.
						int length = (0x00ff & data[0]);
						String url = StringUtil.getString(data, 1, length);
						
						int size = ByteUtil.toInt(data[length + 1], data[length + 2]);

						ByteArrayOutputStream out = new ByteArrayOutputStream();

						out.write(data, length + 3, size);

						((TaldelorImageMessage)msg).setThumbnailData(out.toByteArray());
						
						((TaldelorImageMessage)msg).setDownloadUrl(url);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						continue;
					}
					
					break;
				}
				case EMT_VOICEFILE:
				case EMT_VOICEFILE_EX:
				{
					try
					{
						// The layout is: bytes 0 and 1 go through ByteUtil.toInt and are
						// multiplied by 20 to give the duration, so a value of 50 becomes 1000.
						// Everything from byte 2 on is the download URL.
						msg = new TaldelorVoiceMessage(UUID.randomUUID().toString(), msgTime, target, sender);
						((TaldelorVoiceMessage)msg).setDuration(ByteUtil.toInt(data[0], data[1]) * 20);
						((TaldelorVoiceMessage)msg).setDownloadUrl(StringUtil.getString(data, 2, data.length - 2));
					}
					catch (Exception e)
					{
						e.printStackTrace();
						continue;
					}
					break;
				}
				// Other message types produce no message and are dropped.
				default:
					break;
				}
				if(msg != null)
				{
					msg.setRecordID(recordID);
					messageList.add(msg);
				}
				
			}
			// The code is 0 even when every entry was skipped.
			finish(messageList, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			finish(new ArrayList<TaldelorMessage>(), 304);
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	/**
	 * Sets the result code of this request; the fetched messages are passed
	 * along for subclasses.
	 * 
	 * @param list
	 * @param code
	 */
	public void finish(ArrayList<TaldelorMessage> list,int code)
	{
		synchronized (this)
		{
			getFuture().setCode(code);
		}
	}

	@Override
	public final void onFinish()
	{

	}

	@Override
	public final void onError(int code)
	{
		super.onError(code);
		// An HTTP failure reports the same empty list and 304 as a bad status.
		finish(new ArrayList<TaldelorMessage>(), 304);
	}
}
