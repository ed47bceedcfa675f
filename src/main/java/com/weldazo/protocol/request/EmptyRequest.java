package com.weldazo.protocol.request;

public class EmptyRequest extends BaseRequest {
}
