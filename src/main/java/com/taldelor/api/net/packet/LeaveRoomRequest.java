package com.taldelor.api.net.packet;

/**
 * Leave a room.
 */
public class LeaveRoomRequest extends RoomRequest
{
}
