/*
 * Builds a packet with only the header and no body fields.
 */
package com.weldazo.protocol.request;

public class ProbeRequest extends BaseRequest {
    public ProbeRequest buildProbe() {
        startPacket();
        finishPacket(0);
        return this;
    }
}
