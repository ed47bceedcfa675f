package com.taldelor.api.net.packet;

/**
 * Answer to SendRoomMessageRequest: the code and the record id the message was stored under.
 */
public class SendRoomMessageResponse extends SendMessageResponse
{
}
