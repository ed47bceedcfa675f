package com.weldazo.protocol.response;

public class RankResponse extends BaseResponse {
    private long score;
    private int rank;

    @Override
    protected void parseResponse(byte[] data, int offset, int count) {
        score = readUInt32(data);
        rank = readByte(data);
    }

    public long getScore() {
        return score;
    }

    public int getRank() {
        return rank;
    }
}
