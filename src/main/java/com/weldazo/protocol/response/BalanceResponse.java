package com.weldazo.protocol.response;

public class BalanceResponse extends BaseResponse {
    private long balance;
    private long frozen;
    private int currency;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        balance = readUInt32(data);
        frozen = readUInt32(data);
        currency = readByte(data);
    }

    public long getBalance() {
        return balance;
    }

    public long getFrozen() {
        return frozen;
    }

    public int getCurrency() {
        return currency;
    }
}
