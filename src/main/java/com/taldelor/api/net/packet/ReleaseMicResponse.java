package com.taldelor.api.net.packet;

/**
 * Answer to ReleaseMicRequest.
 */
public class ReleaseMicResponse extends RoomResponse
{
}
