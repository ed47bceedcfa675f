package com.taldelor.api.net.command;

import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.net.json.JsonResponse;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches one page of the room list (at most 16 rooms from a start offset).
 */
public class RoomListCommand extends JsonCommand
{
	private static String COMMAND_NAME = "GetRoomList";
	
	public RoomListCommand()
	{
		super(COMMAND_NAME);
	}
	
	public final void setStart(int start)
	{
		addParam("start", start);
	}
	
	@Override
	final void onReply(JsonResponse res, int code)
	{
		List<TaldelorRoom> rooms = new ArrayList<TaldelorRoom>();
		if (res != null)
		{
			try
			{
				JSONArray list = res.getJSONArray("roomList");
				for (int i = 0; i < list.length(); i++)
				{
					// Only roomID is taken from each entry.
					rooms.add(new TaldelorRoom(list.getJSONObject(i).getLong("roomID")));
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// One malformed entry discards the whole page, not just that room, and reports
				// 9999.
				rooms.clear();
				code = 9999;
			}
		}
		synchronized (this)
		{
			getFuture().setCode(code);
		}
		onRoomList(rooms, code);
	}
	
	/**
	 * Called on the queue thread with the rooms of the page (empty unless the code is 0).
	 */
	public void onRoomList(List<TaldelorRoom> rooms, int code)
	{
	}
}
