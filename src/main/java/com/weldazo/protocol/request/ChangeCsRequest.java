/*
 * A request with no body of its own; everything it has comes from BaseRequest.
 */
package com.weldazo.protocol.request;

public class ChangeCsRequest extends BaseRequest {
}
