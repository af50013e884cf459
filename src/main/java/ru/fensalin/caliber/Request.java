/*
 * Holds one exchange with the device: the bytes to send, a kind id, a timeout in milliseconds, the
 * bytes received, and a result. The result moves from none to sent and then to a final state. The
 * class is Parcelable so it can be passed between components; the send time is not parcelled and
 * reads back as zero.
 */
package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

public class Request implements Parcelable {
    /**
     * Parcelled by ordinal, so reordering the values changes what existing parcels decode to.
     */
    public enum Result { none, sent, ok, error, timeout }

    /**
     * Kind ids. ProtocolWorker reads ID_DIAGID replies as diagnostic text frames, and the one-off
     * transaction screen finishes on an ID_SETTINGS reply.
     */
    public static final int ID_OFFICE = 1;
    public static final int ID_USER_PAGE = 2;
    public static final int ID_USER = 3;
    public static final int ID_DELUSER = 4;
    public static final int ID_IND_LIMIT = 5;
    public static final int ID_DELLIMIT = 6;
    public static final int ID_DISPENSER_PAGE = 7;
    public static final int ID_DISPENSER = 8;
    public static final int ID_DISPENSER_COUNTERS = 9;
    public static final int ID_DELDISPENSER = 10;
    public static final int ID_TAGS = 11;
    public static final int ID_TANK_PAGE = 12;
    public static final int ID_TANK = 13;
    public static final int ID_TANK_STATE = 14;
    public static final int ID_DELTANK = 15;
    public static final int ID_CALIBRATION = 16;
    public static final int ID_FUEL_PAGE = 17;
    public static final int ID_FUEL = 18;
    public static final int ID_DELFUEL = 19;

    public static final int ID_TRANSACTION_PAGE = 20;
    public static final int ID_EVENT_PAGE = 21;
    public static final int ID_INCOME_PAGE = 22;
    public static final int ID_SETTINGS = 23;
    public static final int ID_SERVICE_PROHIBITION = 24;
    public static final int ID_MODEM = 25;
    public static final int ID_APN = 26;
    public static final int ID_GPRS = 27;
    public static final int ID_TRANSIT_SERVERS_LIST = 28;
    public static final int ID_TRANSIT_SERVER = 29;
    public static final int ID_DELTS = 30;
    public static final int ID_GSMREBOOT = 31;
    public static final int ID_TCINFO = 32;
    public static final int ID_DUMP = 33;
    public static final int ID_DIAGID = 34;
    public static final int ID_COMMIT = 35;


    private byte[] sendBuffer;
    private Result result;
    private int id;
    private byte[] receiveBuffer;
    private long timeout;

    /**
     * Set right after the request is written; ProtocolWorker measures the timeout from it.
     */
    private long sentTimestamp;

    /**
     * Without an id the kind is 0, which matches none of the ID constants. The timeout defaults to
     * 3000 ms, and the receive buffer starts empty rather than null.
     */
    public Request(byte[] sendBuffer) {
        this.sendBuffer = sendBuffer;
        this.result = Result.none;
        this.id = 0;
        this.receiveBuffer = new byte[0];
        this.timeout = 3000;
    }

    public Request(byte[] sendBuffer, int id) {
        this.sendBuffer = sendBuffer;
        this.result = Result.none;
        this.id = id;
        this.receiveBuffer = new byte[0];
        this.timeout = 3000;
    }

    public Request(byte[] sendBuffer, int id, long timeout) {
        this.sendBuffer = sendBuffer;
        this.result = Result.none;
        this.id = id;
        this.receiveBuffer = new byte[0];
        this.timeout = timeout;
    }

    private Request(Parcel in) {
        // Each array is read as its length and then its bytes, matching writeToParcel; the length
        // sizes the array that readByteArray fills.
        sendBuffer = new byte[in.readInt()];
        in.readByteArray(sendBuffer);
        result = Result.values()[in.readInt()];
        id = in.readInt();
        receiveBuffer = new byte[in.readInt()];
        in.readByteArray(receiveBuffer);
        timeout = in.readLong();
    }

    public byte[] getSendBuffer() {
        return sendBuffer;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public byte[] getReceiveBuffer() {
        return receiveBuffer;
    }

    public void setReceiveBuffer(byte[] buffer) {
        // Stored as given, not copied.
        this.receiveBuffer = buffer;
    }

    public long getSentTimestamp() {
        return sentTimestamp;
    }

    public void setSentTimestamp(long sentTimestamp) {
        this.sentTimestamp = sentTimestamp;
    }

    public int getId() {
        return id;
    }

    public long getTimeout() {
        return timeout;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sendBuffer.length);
        dest.writeByteArray(sendBuffer);
        dest.writeInt(result.ordinal());
        dest.writeInt(id);
        dest.writeInt(receiveBuffer.length);
        dest.writeByteArray(receiveBuffer);
        dest.writeLong(timeout);
    }

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel in) {
            return new Request(in);
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
}
