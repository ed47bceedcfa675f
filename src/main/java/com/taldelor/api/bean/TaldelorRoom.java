package com.taldelor.api.bean;

/**
 * A chat room, known by its id. Two rooms with the same id are equal.
 */
public class TaldelorRoom implements TaldelorTargetable {

    private final long roomID;

    public TaldelorRoom(long roomID) {
        this.roomID = roomID;
    }

    public long getRoomID() {
        return roomID;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TaldelorRoom && ((TaldelorRoom) o).roomID == roomID;
    }

    /**
     * Matches Long.hashCode of the id, which keeps it consistent with equals on roomID.
     */
    @Override
    public int hashCode() {
        return (int) (roomID ^ (roomID >>> 32));
    }

    @Override
    public String toString() {
        return "room[" + roomID + "]";
    }
}
