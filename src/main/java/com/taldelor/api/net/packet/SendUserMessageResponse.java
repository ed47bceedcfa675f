package com.taldelor.api.net.packet;

/**
 * Answer to SendUserMessageRequest: the code and the record id the message was stored under.
 */
public class SendUserMessageResponse extends SendMessageResponse
{
}
