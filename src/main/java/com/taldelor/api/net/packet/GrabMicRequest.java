package com.taldelor.api.net.packet;

/**
 * Ask for the room's microphone.
 */
public class GrabMicRequest extends RoomRequest
{
}
