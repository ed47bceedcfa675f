package com.taldelor.api.net.packet;

/**
 * Answer to LeaveRoomRequest.
 */
public class LeaveRoomResponse extends RoomResponse
{
}
