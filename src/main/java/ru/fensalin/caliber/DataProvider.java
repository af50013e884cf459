/*
 * Sends text commands to a device as framed byte packets and hands replies back to the caller.
 * Each fetch or save method builds a command string with parameters in decimal, hex or quoted
 * form, and makePacket adds a header and checksum. The packet goes out wrapped in a Request inside
 * a CMD_WRITE broadcast limited to this app's package. A receiver registered in the constructor
 * waits for "Data received" broadcasts and passes each Request to activity.showResult. The caller
 * must call unregister once it is done with this object.
 */
package ru.fensalin.caliber;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DataProvider {
    /**
     * Holds the callback for results and is also cast to Activity to register receivers and send
     * broadcasts, so whatever is passed in must be an Activity that implements OnShowResult, or
     * the constructor throws ClassCastException.
     */
    private OnShowResult activity;

    public static final String CMD_WRITE = "Cmd write";
    public static final String CMD_WRITE_EXTRA = "Cmd write extra";

    /**
     * Inner class, so it reaches the enclosing instance's activity field and delivers replies to
     * the screen that created this provider.
     */
    class ServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A switch on a String throws NullPointerException for a null action; the filter
            // registered in the constructor only admits "Data received".
            switch (action) {
                case "Data received":
                    // The reply arrives as the same Parcelable Request type that was sent, with
                    // the id the caller chose, so showResult can tell which command it answers.
                    Request r = intent.getParcelableExtra("Data");

                    if (r != null) {
                        activity.showResult(r);
                    } else
                        Toast.makeText(context, "Null request result", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private ServiceBroadcastReceiver mReceiver;

    /**
     * Registers the receiver at once, so every new instance needs a matching unregister() call
     * before the activity stops, or Android reports a leaked receiver.
     */
    public DataProvider(OnShowResult activity) {
        this.activity = activity;
        mReceiver = new ServiceBroadcastReceiver();
        ((Activity) this.activity).registerReceiver(mReceiver, new IntentFilter("Data received"));
        isRegistered = true;
    }

    /**
     * Frames the text command with makePacket and sends it under the given id, so the reply can be
     * matched to the command. This overload uses Request's default timeout.
     */
    public void fetchData(String cmd, int id) {
        Intent i = new Intent(CMD_WRITE);
        i.putExtra(CMD_WRITE_EXTRA, new Request(makePacket(cmd), id));
        sendCommand(i);
    }

    /**
     * setPackage keeps the broadcast inside this app, so only receivers in the same package see
     * the CMD_WRITE command.
     */
    private void sendCommand(Intent i) {
        Activity a = (Activity) activity;
        i.setPackage(a.getPackageName());
        a.sendBroadcast(i);
    }

    /**
     * Same as the two-argument form but passes a timeout to Request, for commands that take
     * longer, such as the event page, modem status and transit server calls.
     */
    public void fetchData(String cmd, int id, long timeout) {
        Intent i = new Intent(CMD_WRITE);
        i.putExtra(CMD_WRITE_EXTRA, new Request(makePacket(cmd), id, timeout));
        sendCommand(i);
    }

    /**
     * Sends the bytes as given, with no header or checksum added.
     */
    public void fetchData(byte[] packet, int id) {
        Intent i = new Intent(CMD_WRITE);
        i.putExtra(CMD_WRITE_EXTRA, new Request(packet, id));
        sendCommand(i);
    }

    /**
     * Unlike the string commands, DIAGID is sent as bare CP1251 bytes with no framing. If the
     * encoding is missing the array stays empty and an empty packet is sent.
     */
    public void fetchDiagId() {
        byte[] cmdBytes = new byte[0];
        try {
            cmdBytes = "DIAGID".getBytes("CP1251");
        } catch (UnsupportedEncodingException err) {
            Log.e("MakePacket()", err.getMessage(), err);
        }

        fetchData(cmdBytes, Request.ID_DIAGID);
    }

    public void commitChanges() {
        fetchData("rebootconfig 8412", Request.ID_COMMIT);
    }

    public void fetchTankPage(int page) {
        fetchData("DBVIEW tnk," + page, Request.ID_TANK_PAGE);
    }

    public void fetchUserPage(int page) {
        fetchData("DBVIEW usr," + page, Request.ID_USER_PAGE);
    }

    public void fetchFuelPage(int page) {
        fetchData("DBVIEW fue," + page, Request.ID_FUEL_PAGE);
    }

    public void fetchUser(int index) {
        fetchData("USER " + index, Request.ID_USER);
    }

    /**
     * Builds one USER line with fifteen comma-separated fields after the index. Limits, rights,
     * id, shift type and tables go in hex, name and fuels in quotes, key and password unquoted.
     * The date becomes day, month and two-digit year. Calendar.MONTH counts from 0, so January is
     * sent as 1, and 2000 is taken off the year, so 2019 becomes 19. A null date, name, password
     * or fuels throws.
     */
    public void saveUser(long index, String name, long dayLimit, long addLimit, int addLimitType, long rights, Date date, long id, String key, String password, int shiftType, long tables, String fuels) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        fetchData("USER " + index +
                        "," + makeQuotes(name) +
                        "," + Long.toHexString(dayLimit) +
                        "," + Long.toHexString(addLimit) +
                        "," + Integer.toHexString(addLimitType) +
                        "," + Long.toHexString(rights) +
                        "," + String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) +
                        "," + String.valueOf(cal.get(Calendar.MONTH) + 1) +
                        "," + String.valueOf(cal.get(Calendar.YEAR) - 2000) +
                        "," + Long.toHexString(id) +
                        "," + key +
                        "," + (password.length() > 0 ? password : "") +
                        "," + Integer.toHexString(shiftType) +
                        "," + Long.toHexString(tables) +
                        "," + makeQuotes(fuels),
                Request.ID_USER
        );
    }

    public void deleteUser(int index) {
        fetchData("deluser " + index, Request.ID_DELUSER);
    }

    public void fetchLimit(long userIndex, long limitIndex) {
        fetchData("LIMIT " + userIndex + "," + limitIndex, Request.ID_IND_LIMIT);
    }

    /**
     * Shares ID_IND_LIMIT with fetchLimit, so the reply to a save is read the same way as a
     * fetched limit.
     */
    public void saveLimit(long userIndex, long limitIndex, long fuelId, long amount, int action) {
        fetchData("LIMIT " + userIndex + "," + limitIndex + "," + Long.toHexString(fuelId) + "," + Long.toHexString(amount) + "," + Integer.toHexString(action), Request.ID_IND_LIMIT);
    }

    public void deleteLimit(long userIndex, long limitIndex) {
        fetchData("dellimit " + userIndex + "," + limitIndex, Request.ID_DELLIMIT);
    }

    public void fetchOffice() {
        fetchData("OFFICE", Request.ID_OFFICE);
    }

    /**
     * The numbers go in decimal and both names go in quotes, so commas inside a name don't split
     * fields.
     */
    public void saveOffice(OfficeData data) {
        fetchData("OFFICE "
                + String.valueOf(data.kmazsNumber) + ","
                + String.valueOf(data.officeNumber) + ","
                + String.valueOf(data.channel) + ","
                + makeQuotes(data.kmazsName) + ","
                + makeQuotes(data.companyName), Request.ID_OFFICE);
    }

    public void fetchDispenserPage(int page) {
        fetchData("DBVIEW trk," + page, Request.ID_DISPENSER_PAGE);
    }

    public void fetchTransactionPage(int page) {
        fetchData("DBVIEW otl0," + page, Request.ID_TRANSACTION_PAGE);
    }

    public void fetchEventPage(int page) {
        // Event pages get a longer timeout than the other DBVIEW pages, which use the default.
        fetchData("DBVIEW evt0," + page, Request.ID_EVENT_PAGE, 15000L);
    }

    public void fetchIncomePage(int page) {
        fetchData("DBVIEW inc0," + page, Request.ID_INCOME_PAGE);
    }

    public void fetchSettings() {
        fetchData("SETT", Request.ID_SETTINGS);
    }

    /**
     * The array needs at least eight entries or it throws ArrayIndexOutOfBoundsException. The
     * values are joined as they are, with no quoting.
     */
    public void saveSettings(String[] data) {
        fetchData("SETT " + data[0] + "," + data[1] + "," + data[2] + "," + data[3] + "," + data[4] + "," + data[5] + "," + data[6] + "," + data[7], Request.ID_SETTINGS);
    }

    /**
     * Eight commas leave the first eight SETT fields empty and put the value in the ninth.
     */
    public void saveOnceOnlyTransaction(int data) {
        fetchData("SETT ,,,,,,,," + data, Request.ID_SETTINGS);
    }

    /**
     * Nine commas leave the first nine fields empty, then six date and time fields follow in the
     * default time zone. For example 09:05:00 ends the command with ",09,05,00".
     */
    public void saveDateTime(Date date) {
        fetchData("SETT ,,,,,,,,," + new SimpleDateFormat("dd,MM,yyyy,HH,mm,ss").format(date), Request.ID_SETTINGS);
    }

    public void fetchServiceProhibition() {
        fetchData("SHIFT", Request.ID_SERVICE_PROHIBITION);
    }

    /**
     * Sends 1 or 0 for enabled, then four periods as start and end "HH,mm" pairs, 17 fields in
     * all.
     */
    public void saveServiceProhibition(ServiceProhibitionData data) {
        fetchData("SHIFT "
                + (data.enabled ? "1" : "0") +
                "," + new SimpleDateFormat("HH,mm").format(data.period1Start) +
                "," + new SimpleDateFormat("HH,mm").format(data.period1End) +
                "," + new SimpleDateFormat("HH,mm").format(data.period2Start) +
                "," + new SimpleDateFormat("HH,mm").format(data.period2End) +
                "," + new SimpleDateFormat("HH,mm").format(data.period3Start) +
                "," + new SimpleDateFormat("HH,mm").format(data.period3End) +
                "," + new SimpleDateFormat("HH,mm").format(data.period4Start) +
                "," + new SimpleDateFormat("HH,mm").format(data.period4End), Request.ID_SERVICE_PROHIBITION);
    }

    public void fetchModem() {
        fetchData("GSMSTAT -1,-1", Request.ID_MODEM, 8000L);
    }

    public void fetchApn() {
        fetchData("apn", Request.ID_APN);
    }

    public void saveApn(String apn, String user, String password, String myNumber, String balance) {
        fetchData("apn " + makeQuotes(apn) + "," + makeQuotes(user) + "," + makeQuotes(password) + "," + makeQuotes(myNumber) + "," + makeQuotes(balance), Request.ID_APN);
    }

    public void fetchGprs() {
        fetchData("gprs", Request.ID_GPRS);
    }

    public void saveGprs(int value) {
        fetchData("gprs " + value, Request.ID_GPRS);
    }

    public void fetchTankState(int index) {
        fetchData("TANKSTAT " + index, Request.ID_TANK_STATE);
    }

    /**
     * Element 6 is sent first in decimal as the tank index. Elements 1 to 3 and 5 go in hex and
     * element 4 in decimal. Element 0 is not sent. The array needs at least seven entries.
     */
    public void saveTankState(long[] data) {
        fetchData("TANKSTAT " + data[6] +
                "," + Long.toHexString(data[1]) +
                "," + Long.toHexString(data[2]) +
                "," + Long.toHexString(data[3]) +
                "," + String.valueOf(data[4]) +
                "," + Long.toHexString(data[5]), Request.ID_TANK_STATE);
    }

    public void fetchTank(int index) {
        fetchData("TANK " + index, Request.ID_TANK);
    }

    /**
     * Every field after the index goes in hex, for example a volumeMax of 255 is sent as "ff".
     */
    public void saveTank(TankData data) {
        fetchData("TANK " + data.index
                        + "," + Long.toHexString(data.number)
                        + "," + Long.toHexString(data.fuel)
                        + "," + Long.toHexString(data.volumeMax)
                        + "," + Long.toHexString(data.volumeMin)
                        + "," + Integer.toHexString(data.siuType)
                        + "," + Integer.toHexString(data.siuEnabled)
                        + "," + Long.toHexString(data.levelMax)
                        + "," + Long.toHexString(data.levelMin)
                        + "," + Long.toHexString(data.siuAddress)
                        + "," + Integer.toHexString(data.volumeType),
                Request.ID_TANK);
    }

    public void deleteTank(int index) {
        fetchData("deltank " + index, Request.ID_DELTANK);
    }

    /**
     * Sends nothing to the device. It builds a Request with result ok and a fixed receive buffer
     * and calls showResult directly, so the caller gets the result on the same thread before this
     * method returns.
     */
    public void fetchCalibration(long tank) {
        Request r = new Request(null, Request.ID_CALIBRATION);
        r.setResult(Request.Result.ok);
        r.setReceiveBuffer(new byte[]{
                0x52, 0x40, 0x40, 0x40, 0x40, 0x40, 0x40, 0x00, 0x66, 0x6F, 0x6F, 0x20, 0x33, 0x2C, 0x30});
        activity.showResult(r);
    }

    public void fetchDispenser(int index) {
        fetchData("TRK " + index, Request.ID_DISPENSER);
    }

    public void saveDispenser(DispenserData data) {
        fetchData("TRK "
                + data.index +
                "," + String.valueOf(data.enabled) +
                "," + Integer.toHexString(data.dispenserType) +
                "," + Long.toHexString(data.number) +
                "," + Long.toHexString(data.tankNumber) +
                "," + Long.toHexString(data.postAddress) +
                "," + Long.toHexString(data.pistolAddress) +
                "," + Long.toHexString(data.nozzleAddress) +
                "," + Integer.toHexString(data.directStart) +
                "," + Long.toHexString(data.subType) +
                "," + Long.toHexString(data.dozeMin) +
                "," + Long.toHexString(data.dozeMax) +
                "," + Long.toHexString(data.impulsePerLiter) +
                "," + Integer.toHexString(data.pistolType) +
                "," + Integer.toHexString(data.valveType) +
                "," + Long.toHexString(data.firstImpulseTime) +
                "," + Long.toHexString(data.nextImpulseTime) +
                "," + Long.toHexString(data.magneticStarterDelay) +
                "," + Long.toHexString(data.magneticStarterOff) +
                "," + Long.toHexString(data.smallStart) +
                "," + Long.toHexString(data.impulseValveTime) +
                "," + Long.toHexString(data.loweredConsumption) +
                "," + Integer.toHexString(data.consumptionSensor) +
                "," + Integer.toHexString(data.inversion) +
                "," + Long.toHexString(data.adjustmentRatio) +
                "," + Long.toHexString(data.overflow) +
                "," + Long.toHexString(data.counter),
                Request.ID_DISPENSER);
    }

    public void deleteDispenser(int index) {
        fetchData("deltrk " + index, Request.ID_DELDISPENSER);
    }

    public void fetchDispenserCounters(int index) {
        fetchData("TRKCNT " + index, Request.ID_DISPENSER_COUNTERS);
    }

    public void fetchTags() {
        fetchData("TAGS", Request.ID_TAGS);
    }

    public void fetchFuel(int index) {
        fetchData("FUEL " + index, Request.ID_FUEL);
    }

    public void saveFuel(long index, Fuel fuel) {
        fetchData("FUEL " + index + "," + Long.toHexString(fuel.getId()) + "," + makeQuotes(fuel.getName()), Request.ID_FUEL);
    }

    public void deleteFuel(int index) {
        fetchData("delfuel " + index, Request.ID_DELFUEL);
    }

    public void fetchTransitServersList() {
        fetchData("TSLIST", Request.ID_TRANSIT_SERVERS_LIST, 8000L);
    }

    public void fetchTransitServer(int index) {
        fetchData("TS " + index, Request.ID_TRANSIT_SERVER, 4000L);
    }

    /**
     * The port is sent in hex, so 8080 becomes "1f90", and the address is quoted.
     */
    public void saveTransitServer(TransitServerData data) {
        fetchData("TS " + data.index
                + "," + makeQuotes(data.address)
                + "," + Long.toHexString(data.port),
                Request.ID_TRANSIT_SERVER, 8000L);
    }

    public void deleteTransitServer(int index) {
        fetchData("delts " + index, Request.ID_DELTS);
    }

    public void rebootModem() {
        fetchData("gsmreboot 8412", Request.ID_GSMREBOOT);
    }

    public void fetchTelecontrolInfo() {
        fetchData("tcinfo 2148", Request.ID_TCINFO);
    }

    /**
     * The address goes in hex and the length in decimal. saveDump adds the value in hex.
     */
    public void fetchDump(long address, int len) {
        fetchData("dump " + Long.toHexString(address) + "," + len, Request.ID_DUMP);
    }

    public void saveDump(long address, int len, int value) {
        fetchData("dump " + Long.toHexString(address) + "," + len + "," + Integer.toHexString(value), Request.ID_DUMP);
    }

    /**
     * Wraps the value in double quotes and doubles any inner quote, so a"b becomes "a""b". A null
     * value throws NullPointerException.
     */
    private String makeQuotes(String value) {
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Packet layout: byte 0 is a fixed value, bytes 1 and 2 hold len as a little-endian short,
     * bytes 3 and 4 hold the checksum, bytes 5 and 6 are fixed, and the CP1251 command starts at
     * byte 7. len counts the command plus the two bytes at 5 and 6.
     */
    private byte[] makePacket(String cmd) {
        int len;
        // For "SETT", len is 4 + 2 = 6 and the packet is 6 + 5 = 11 bytes, with the command in
        // bytes 7 to 10. The size comes from the character count, which matches the byte count
        // because CP1251 uses one byte per character.
        byte[] packet = new byte[(len = cmd.length() + 2) + 5];

        packet[0] = (byte) 67;
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The absolute put leaves position at 0, and the relative bulk get then copies both bytes
        // and moves position to 2.
        bb.putShort(0, (short) len);
        bb.get(packet, 1, 2);

        packet[6] = (byte) 37;
        packet[5] = (byte) 37;

        // If CP1251 isn't available the array stays empty, the command bytes stay zero and only
        // the header is filled in.
        byte[] cmdBytes = new byte[0];
        try {
            cmdBytes = cmd.getBytes("CP1251");
        } catch (UnsupportedEncodingException err) {
            Log.e("MakePacket()", err.getMessage(), err);
        }

        // The checksum must be computed after the command is copied in, because it covers bytes 5
        // to the end.
        System.arraycopy(cmdBytes, 0, packet, 7, cmdBytes.length);
        ((Buffer) bb).clear();
        // The clear() above moves position back from 2 to 0. Without it the next relative get
        // would find no bytes left and throw BufferUnderflowException. The byte order set earlier
        // still applies, so the checksum is also stored little-endian.
        bb.putShort(0, crc(packet, 5, packet.length));
        bb.get(packet, 3, 2);
        return packet;
    }

    /**
     * Adds each byte in [start, end) as an unsigned value into a 16-bit sum that wraps past 65535,
     * then inverts all bits. For bytes 0x25, 0x25 the sum is 0x4A and the result is 0xFFB5.
     */
    public short crc(byte[] buffer, int start, int end) {
        short crc = 0;
        for (int i = start; i < end; i++) {
            crc += (buffer[i] & 0xff) & 0xFFFF;
        }
        return (short) (crc ^ 0xFFFF);
    }


    /**
     * Set by the constructor and cleared by unregister, so a second unregister call only logs and
     * doesn't throw.
     */
    private boolean isRegistered;

    /**
     * Must be called from the owning activity's stop path. An IllegalArgumentException from
     * Android, thrown when the receiver is not registered, is logged and not passed on.
     */
    public void unregister() {
        try {
            if (isRegistered) {
                ((Activity) activity).unregisterReceiver(mReceiver);
                isRegistered = false;
            } else
                Log.e("DataProvider", "Already unregistered");
        } catch (IllegalArgumentException err) {
            Log.e("DataProvider", err.getMessage(), err);
        }
    }
}
