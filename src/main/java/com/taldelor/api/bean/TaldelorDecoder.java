package com.taldelor.api.bean;

import com.taldelor.api.absl.AbsContext;

/**
 * Implemented by the rich-text message class named by the "multi_message_class" setting; it
 * builds the message from the received bytes.
 */
public interface TaldelorDecoder {

    /**
     * data is the received payload, and this object fills itself in from it.
     */
    void decode(AbsContext context, byte[] data);
}
