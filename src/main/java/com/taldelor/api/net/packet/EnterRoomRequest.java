package com.taldelor.api.net.packet;

/**
 * Enter a room.
 */
public class EnterRoomRequest extends RoomRequest
{
}
