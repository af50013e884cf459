/*
 * Stand-in for the fuel-station controller: the protocol core and its in-memory tables, written
 * from the device protocol as the app reads it. It is not the device's firmware.
 */
package ru.fensalin.caliber.stub;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

/** Answers the app's commands from in-memory tables; see section 3 of the protocol for the state rules. */
public class DeviceCore {
    private static final Charset CP1251 = Charset.forName("windows-1251");
    private static final int PAGE = 10;
    private static final String[] TRK_TYPES = {"Не установлена", "Электромеханическая", "Ливны", "Нара 5000",
            "Gilbarco", "Sanki", "Шельф", "Adast", "Sanki V2", "ПК Электроникс", "Счетчик прихода"};

    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private static final class User {
        String name, key, hash = "00000000";
        long dayLimit, addLimit, addType, rights, userId, shift, tables;
        long[] counters = new long[4];          // day, total, day-ext., additional-ext., hundredths
        int day, month, year;                   // service date, year - 2000
        List<Long> fuels = new ArrayList<>();   // allowed fuel ids
        final List<long[]> limits = new ArrayList<>(); // fuel id, amount, action, counter in, counter out
    }

    private static final class Dispenser {
        long[] cfg;                             // TRK fields 1..26
        long counter, stationCounter;           // TRKCNT
        Dispenser(long[] cfg) { this.cfg = cfg; }
    }

    private static final class Tank {
        final long[] cfg = new long[11];        // TANK fields 1..11 (11 = calibration table)
        final long[] stat = new long[5];        // TANKSTAT: volume, level, density, temperature, water
    }

    private static final class Fuel {
        long id; String name;
        Fuel(long id, String name) { this.id = id; this.name = name; }
    }

    private static final class Server {
        String address; long port;
        Server(String address, long port) { this.address = address; this.port = port; }
    }

    private final List<User> users = new ArrayList<>();
    private final List<Dispenser> dispensers = new ArrayList<>();
    private final List<Tank> tanks = new ArrayList<>();
    private final List<Fuel> fuels = new ArrayList<>();
    private final List<Server> servers = new ArrayList<>();
    private final Map<String, List<String[]>> logs = new HashMap<>(); // otl0, evt0, inc0 rows
    private final List<String[]> tags = new ArrayList<>();             // dispenser, state, tag id

    private long station = 12, office = 3, channel = 1;
    private String stationName = "АЗС Северная", company = "ООО \"Ромашка\"";
    private final long[] sett = {30, 60, 2, 1, 2, 0, 1, 0, 15};     // SETT fields 0..8
    private long clockOffset;                                         // ms ahead of the host clock
    private final long[] shift = {1, 8, 0, 9, 0, 12, 0, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final String[] apn = {"internet", "gdata", "gdata", "*111*0887#", "*100#"};
    private long gprs = 1;
    private final long tcAddress = 0x2000A0;
    private final Map<Long, Long> memory = new HashMap<>(Map.of(tcAddress, 1L));

    private final String gsmStatus = "REGISTERED", gsmOperator = "MegaFon", gsmMcc = "250", gsmMnc = "02";
    private final String gsmModel = "SIM800", gsmVoltage = "4.05";
    private final long gsmSignal = 0x1F, gsmLac = 0x1A2B, gsmCid = 0x3C4D;
    private final String[] sockState = {"CONNECTED", "CLOSED", "CLOSED", "CLOSED", "CLOSED", "CLOSED"};
    private final long[] sockSent = {500, 0, 0, 0, 0, 0}, sockRecv = {1000, 0, 0, 0, 0, 0};

    public DeviceCore() {
        fuels.add(new Fuel(1, "АИ92"));
        fuels.add(new Fuel(2, "АИ95"));
        fuels.add(new Fuel(3, "ДТ"));

        String[] names = {"Иванов", "Смирнов", "Кузнецов", "Попов", "Васильев", "Соколов",
                "Михайлов", "Новиков", "Фёдоров", "Морозов", "Волков", "Алексеев"};
        long[] addTypes = {0, 1, 2, 4, 7, 0xA};
        for (int i = 0; i < names.length; i++) {
            User u = new User();
            u.name = names[i];
            u.dayLimit = 100 + 50 * i;
            u.addLimit = 1000;
            u.addType = addTypes[i % addTypes.length];
            u.counters = new long[]{1000 + 250 * i, 10000 + 1500 * i, 0, 0};
            u.rights = i % 4 == 3 ? 0x3FF : 5;
            u.day = 31 - 2 * i;
            u.month = 12 - i;
            u.year = 25;
            u.userId = i + 1;
            u.key = String.format("%06X0000000000", 0xC3B2A1 + 0x111 * i);
            u.hash = hash(u.name + (1234 + i));
            u.shift = i % 3 == 2 ? 0xFF : 48 + i;
            u.tables = i == 0 ? 0x30 : 0x10;
            u.fuels = i % 3 == 0 ? List.of(1L, 2L) : i % 3 == 1 ? List.of(3L) : List.of(1L, 2L, 3L);
            users.add(u);
        }
        users.get(0).limits.add(new long[]{1, 0x64, 2, 0x3E8, 0});
        users.get(0).limits.add(new long[]{2, 0xC8, 1, 0, 0});
        users.get(1).limits.add(new long[]{3, 0x32, 2, 0x1F4, 0});

        long[] types = {2, 3, 1};
        for (int i = 0; i < 3; i++) {
            Dispenser d = new Dispenser(new long[]{i < 2 ? 1 : 0, types[i], i + 1, i + 1, i + 1, 1, 0, 1, 0,
                    0xC8, 0x3E7, 0x64, 2, 1, 0x3C, 0x1E, 0xA, 0x64, 0x32, 0x1E, 0x32, 1, 1, 0x3E8, 0, 1234567L * (i + 1)});
            d.counter = 987654321L * (i + 1);
            d.stationCounter = 1000 + 100 * i;
            dispensers.add(d);
        }

        long[] density = {7450, 7550, 8350};
        for (int i = 0; i < 3; i++) {
            Tank t = new Tank();
            long[] cfg = {i + 1, i + 1, 50000, 1000, 1, 1, 2500, 100, i + 1, 1, 0};
            System.arraycopy(cfg, 0, t.cfg, 0, cfg.length);
            long[] stat = {25000 - 5000 * i, 1250 - 250 * i, density[i], -125 + 60 * i, 10};
            System.arraycopy(stat, 0, t.stat, 0, stat.length);
            tanks.add(t);
        }

        servers.add(new Server("gprs.example", 20335));
        servers.add(new Server("10.0.0.5", 8080));
        tags.add(new String[]{"1", "OK", "04A1B2C3D4E5"});
        tags.add(new String[]{"2", "--", ""});

        LocalDateTime base = LocalDateTime.of(2024, 3, 15, 8, 0, 0);
        String[] events = {"Включение", "Открытие смены", "Отпуск топлива", "Ошибка ТРК", "Закрытие смены"};
        List<String[]> otl = new ArrayList<>(), evt = new ArrayList<>(), inc = new ArrayList<>();
        for (int k = 0; k < 14; k++) {
            LocalDateTime t = base.plusMinutes(37L * k);
            Fuel f = fuels.get(k % 3);
            String user = names[k % names.length], car = k % 4 == 3 ? "" : String.format("А%03dВС", 100 + k);
            double want = 20 + 5 * k;
            String[] r = row(18);
            put(r, 3, dt(t, 6));
            put(r, 9, f.name, h(k % 3 + 1), money(want), money(want - 0.1 * (k % 3)), "0", user, "0", car, 120000 + 150 * k);
            otl.add(r);
            if (k < 13) {
                r = row(17);
                put(r, 3, dt(t, 6));
                put(r, 10, events[k % events.length], h(k % 3 + 1), h(k), "0", user, "0", car);
                evt.add(r);
            }
            if (k < 12) {
                LocalDateTime start = base.minusDays(k), end = start.plusMinutes(45);
                r = row(26);
                put(r, 3, "Приход");
                put(r, 4, dt(start, 5));
                put(r, 9, dt(end, 5));
                put(r, 15, dt(start.minusDays(1), 3));
                put(r, 19, user, "0", "Бензовоз", f.name, h(k % 3 + 1), 10000 + 50 * k, 10000);
                inc.add(r);
            }
        }
        logs.put("otl0", otl);
        logs.put("evt0", evt);
        logs.put("inc0", inc);
    }

    /** Reply text for one command text (no frame). */
    public synchronized String handle(String command) {
        received.add(command);
        int sp = command.indexOf(' ');
        String word = sp < 0 ? command : command.substring(0, sp);
        try {
            List<String> a = sp < 0 ? List.of() : args(command.substring(sp + 1));
            switch (word) {
                case "OFFICE":
                    if (!a.isEmpty()) {
                        station = Long.parseLong(a.get(0));
                        office = Long.parseLong(a.get(1));
                        channel = Long.parseLong(a.get(2));
                        stationName = a.get(3);
                        company = a.get(4);
                    }
                    return join("OFFICE " + station, office, channel, q(stationName), q(company));
                case "DBVIEW": return dbview(a.get(0), Integer.parseInt(a.get(1)));
                case "USER": return user(a);
                case "LIMIT": return limit(a);
                case "TRK": {
                    int i = Integer.parseInt(a.get(0));
                    if (a.size() > 1) {
                        long[] cfg = parseHex(a, 1, 26);
                        if (i < 0) { dispensers.add(new Dispenser(cfg)); i = dispensers.size() - 1; }
                        else dispensers.get(i).cfg = cfg;
                    }
                    return hexRecord("TRK " + i, dispensers.get(i).cfg);
                }
                case "TRKCNT": {
                    Dispenser d = dispensers.get(Integer.parseInt(a.get(0)));
                    return join(command, h(d.counter), h(d.stationCounter));
                }
                case "TAGS": {
                    StringJoiner j = new StringJoiner(",", "TAGS ", "");
                    for (int i = 0; i < tags.size(); i++) {
                        String[] r = row(8);
                        put(r, 0, i, tags.get(i)[0], tags.get(i)[1], "0", tags.get(i)[2]);
                        for (String f : r) j.add(c(f));
                    }
                    return j.toString();
                }
                case "TANK": {
                    int i = Integer.parseInt(a.get(0));
                    if (a.size() > 1) {
                        if (i < 0) { tanks.add(new Tank()); i = tanks.size() - 1; }
                        System.arraycopy(parseHex(a, 1, 10), 0, tanks.get(i).cfg, 0, 10);
                    }
                    return hexRecord("TANK " + i, tanks.get(i).cfg);
                }
                case "TANKSTAT": {
                    long[] s = tanks.get(Integer.parseInt(a.get(0))).stat;
                    if (a.size() > 1) {
                        for (int k = 0; k < 5; k++) s[k] = k == 3 ? Long.parseLong(a.get(4)) : ph(a.get(k + 1));
                    }
                    return join("TANKSTAT " + a.get(0), h(s[0]), h(s[1]), h(s[2]), s[3], h(s[4]));
                }
                case "FUEL": {
                    int i = Integer.parseInt(a.get(0));
                    if (a.size() > 1) {
                        Fuel f = new Fuel(ph(a.get(1)), a.get(2));
                        if (i < 0) { fuels.add(f); i = fuels.size() - 1; }
                        else fuels.set(i, f);
                    }
                    return join("FUEL " + i, h(fuels.get(i).id), q(fuels.get(i).name));
                }
                case "SETT": return sett(a);
                case "SHIFT":
                    for (int k = 0; k < a.size(); k++) shift[k] = Long.parseLong(a.get(k));
                    return "SHIFT " + join(shift);
                case "GSMSTAT": return gsmstat();
                case "apn": {
                    for (int k = 0; k < a.size(); k++) apn[k] = a.get(k);
                    StringJoiner j = new StringJoiner(",", "apn ", "");
                    for (String s : apn) j.add(q(s));
                    return j.toString();
                }
                case "gprs":
                    if (!a.isEmpty()) gprs = Long.parseLong(a.get(0));
                    return "gprs " + gprs;
                case "TSLIST": {
                    StringJoiner j = new StringJoiner(",", "TSLIST ", "");
                    j.setEmptyValue("TSLIST");
                    for (int i = 0; i < servers.size(); i++) j.add(join(i, q(servers.get(i).address), servers.get(i).port));
                    return j.toString();
                }
                case "TS": {
                    int i = Integer.parseInt(a.get(0));
                    if (a.size() > 1) {
                        Server s = new Server(a.get(1), ph(a.get(2)));
                        if (i < 0) { servers.add(s); i = servers.size() - 1; }
                        else servers.set(i, s);
                    }
                    return join("TS " + i, q(servers.get(i).address), servers.get(i).port);
                }
                case "tcinfo": return command + " " + h(tcAddress);
                case "dump": {
                    long addr = ph(a.get(0));
                    if (a.size() > 2) memory.put(addr, ph(a.get(2)));
                    return join("dump " + h(addr), a.get(1), h(memory.getOrDefault(addr, 0L)));
                }
                case "deluser": users.remove(Integer.parseInt(a.get(0))); return command;
                case "dellimit": users.get(Integer.parseInt(a.get(0))).limits.remove(Integer.parseInt(a.get(1))); return command;
                case "deltrk": dispensers.remove(Integer.parseInt(a.get(0))); return command;
                case "deltank": tanks.remove(Integer.parseInt(a.get(0))); return command;
                case "delfuel": fuels.remove(Integer.parseInt(a.get(0))); return command;
                case "delts": servers.remove(Integer.parseInt(a.get(0))); return command;
                case "rebootconfig":
                case "gsmreboot": return command;
                default: return word;
            }
        } catch (RuntimeException e) {
            return word; // a bad index or argument: still exactly one reply
        }
    }

    private String dbview(String table, int page) {
        List<String[]> rows = new ArrayList<>();
        switch (table) {
            case "usr":
                for (int i = 0; i < users.size(); i++) {
                    User u = users.get(i);
                    rows.add(put(row(24), 0, i, u.name, u.key, h(u.userId), "", "0", u.day, u.month, u.year));
                }
                break;
            case "trk":
                for (int i = 0; i < dispensers.size(); i++) {
                    long[] d = dispensers.get(i).cfg;
                    rows.add(put(row(24), 0, i, h(d[2]), TRK_TYPES[(int) d[1]], "0", d[0] == 1 ? "*" : "", "0", "0", h(d[3])));
                }
                break;
            case "tnk":
                for (int i = 0; i < tanks.size(); i++) {
                    Tank t = tanks.get(i);
                    rows.add(put(row(19), 0, i, h(t.cfg[0]), fuelName(t.cfg[1]), h(t.cfg[2]), h(t.stat[0])));
                }
                break;
            case "fue":
                for (int i = 0; i < fuels.size(); i++) rows.add(put(row(6), 0, i, h(fuels.get(i).id), fuels.get(i).name));
                break;
            default:
                rows = logs.getOrDefault(table, rows);
        }
        StringJoiner j = new StringJoiner(",");
        for (int k = Math.max(0, (page - 1) * PAGE); k < Math.min(rows.size(), page * PAGE); k++)
            for (String f : rows.get(k)) j.add(c(f));
        return join("DBVIEW " + page, table, 0, h(rows.size()), 0, q(j.toString()));
    }

    private String user(List<String> a) {
        int i = Integer.parseInt(a.get(0));
        if (a.size() > 1) {
            User u = i < 0 ? new User() : users.get(i);
            u.name = a.get(1);
            u.dayLimit = ph(a.get(2));
            u.addLimit = ph(a.get(3));
            u.addType = ph(a.get(4));
            u.rights = ph(a.get(5));
            u.day = Integer.parseInt(a.get(6));
            u.month = Integer.parseInt(a.get(7));
            u.year = Integer.parseInt(a.get(8));
            u.userId = ph(a.get(9));
            u.key = a.get(10);
            if (!a.get(11).isEmpty()) u.hash = hash(u.name + a.get(11));
            u.shift = ph(a.get(12));
            u.tables = ph(a.get(13));
            u.fuels = new ArrayList<>();
            for (String id : a.get(14).split(",")) if (!id.isEmpty()) u.fuels.add(ph(id));
            if (i < 0) { users.add(u); i = users.size() - 1; }
        }
        User u = users.get(i);
        StringBuilder ids = new StringBuilder();
        for (long id : u.fuels) ids.append(h(id)).append(',');
        return join("USER " + i, q(u.name), h(u.dayLimit), h(u.addLimit), h(u.addType),
                h(u.counters[0]), h(u.counters[1]), h(u.counters[2]), h(u.counters[3]), h(u.rights),
                u.day, u.month, u.year, h(u.userId), u.key, u.hash, h(u.shift), h(u.tables), q(ids.toString()),
                h(u.limits.size()));
    }

    private String limit(List<String> a) {
        int ui = Integer.parseInt(a.get(0)), l = Integer.parseInt(a.get(1));
        List<long[]> limits = users.get(ui).limits;
        if (a.size() > 2) {
            long[] lim = l < 0 ? new long[5] : limits.get(l);
            System.arraycopy(parseHex(a, 2, 3), 0, lim, 0, 3);
            if (l < 0) { limits.add(lim); l = limits.size() - 1; }
        }
        long[] lim = limits.get(l);
        return join("LIMIT " + ui, l, h(lim[0]), h(lim[1]), h(lim[2]), h(lim[3]), h(lim[4]));
    }

    private String sett(List<String> a) {
        for (int k = 0; k < Math.min(a.size(), sett.length); k++)
            if (!a.get(k).isEmpty()) sett[k] = Long.parseLong(a.get(k));
        if (a.size() >= 15 && !a.get(9).isEmpty()) {
            int[] v = new int[6];
            for (int k = 0; k < 6; k++) v[k] = Integer.parseInt(a.get(9 + k));
            LocalDateTime set = LocalDateTime.of(v[2], v[1], v[0], v[3], v[4], v[5]);
            clockOffset = Duration.between(LocalDateTime.now(), set).toMillis();
        }
        return "SETT " + join(sett) + "," + join(dt(clock(), 6));
    }

    private String gsmstat() {
        String[] g = row(49);
        put(g, 0, "GSMSTAT " + q(gsmStatus), gsmOperator, gsmMcc, gsmMnc, h(gsmSignal), h(gsmLac), h(gsmCid),
                clock().format(DateTimeFormatter.ofPattern("dd.MM.yy")),
                clock().format(DateTimeFormatter.ofPattern("HH:mm:ss")), gsmModel, gsmVoltage);
        StringJoiner s = new StringJoiner(",");
        for (int k = 0; k < sockState.length; k++)
            for (String f : put(row(11), 0, k, "0", sockState[k], "0", "0", h(sockSent[k]), h(sockRecv[k]))) s.add(f);
        g[47] = q(s.toString());
        return String.join(",", g);
    }

    /** The 54-byte DIAGID reply block (section 1.4). */
    public byte[] diagId() {
        ByteBuffer b = ByteBuffer.allocate(54).order(ByteOrder.LITTLE_ENDIAN);
        b.put("DIAGID".getBytes(CP1251)).putShort((short) 1).putInt(0x1234).putShort((short) 7);
        b.putInt(28, 3).putInt(32, 5).putShort(52, (short) checksum(b.array(), 6, 46));
        return b.array();
    }

    /** Runs one connection until EOF: one reply per request, each written at once. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        DataInputStream din = new DataInputStream(in);
        try {
            for (int b; (b = din.read()) >= 0; ) {
                if (b == 'C') {
                    byte[] head = new byte[4];
                    din.readFully(head);
                    byte[] body = new byte[(head[0] & 0xFF) | (head[1] & 0xFF) << 8];
                    din.readFully(body);
                    int n = body.length;
                    while (n > 2 && body[n - 1] == 0) n--;
                    String command = new String(body, 2, n - 2, CP1251);
                    byte[] text = handle(command).getBytes(CP1251);
                    if (command.equals("TAGS")) text = Arrays.copyOf(text, text.length + 1);
                    out.write(frame(text));
                    out.flush();
                } else if (b == 'D') {
                    din.readFully(new byte[5]);
                    received.add("DIAGID");
                    out.write(diagId());
                    out.flush();
                } else if (b == 'S') {
                    din.readFully(new byte[14]); // rest of SIMCOMSPPFORAPP
                }
            }
        } catch (EOFException e) {
            // the peer closed mid-request
        }
    }

    private static byte[] frame(byte[] text) {
        int len = text.length + 3;
        byte[] f = new byte[len + 5];
        f[0] = 'R';
        f[1] = (byte) len;
        f[2] = (byte) (len >> 8);
        f[5] = f[6] = 0x25;
        System.arraycopy(text, 0, f, 8, text.length);
        int crc = checksum(f, 5, f.length);
        f[3] = (byte) crc;
        f[4] = (byte) (crc >> 8);
        return f;
    }

    private static int checksum(byte[] b, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) sum += b[i] & 0xFF;
        return (sum & 0xFFFF) ^ 0xFFFF;
    }

    /** Password hash as UserActivity.getHash computes it. */
    private static String hash(String s) {
        long h = 0;
        for (byte b : s.getBytes(CP1251)) {
            h += b & 0xFF;
            h = (h - (h << 13 | h >>> 19)) & 0xFFFFFFFFL;
        }
        return String.format("%08X", h);
    }

    private static List<String> args(String s) {
        try {
            return CSVParser.parse(s, CSVFormat.DEFAULT).getRecords().get(0).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private LocalDateTime clock() {
        return LocalDateTime.now().plus(Duration.ofMillis(clockOffset));
    }

    private String fuelName(long id) {
        for (Fuel f : fuels) if (f.id == id) return f.name;
        return "";
    }

    private static long[] parseHex(List<String> a, int from, int n) {
        long[] v = new long[n];
        for (int k = 0; k < n; k++) v[k] = ph(a.get(from + k));
        return v;
    }

    private static String hexRecord(String head, long[] v) {
        StringJoiner j = new StringJoiner(",", head + ",", "");
        for (long x : v) j.add(h(x));
        return j.toString();
    }

    private static String h(long v) { return Long.toString(v, 16).toUpperCase(); }

    private static long ph(String s) { return Long.parseUnsignedLong(s, 16); }

    private static String q(String s) { return '"' + s.replace("\"", "\"\"") + '"'; }

    /** Quotes a field only when CSV needs it. */
    private static String c(String s) { return s.matches("(?s).*[,\"\r\n].*") ? q(s) : s; }

    private static String money(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    private static String join(Object... f) {
        StringJoiner j = new StringJoiner(",");
        for (Object o : f) j.add(String.valueOf(o));
        return j.toString();
    }

    private static String join(long[] v) {
        StringJoiner j = new StringJoiner(",");
        for (long x : v) j.add(String.valueOf(x));
        return j.toString();
    }

    /** dd, MM, yy, HH, mm, ss of t, the first n of them. */
    private static Object[] dt(LocalDateTime t, int n) {
        Object[] v = {t.getDayOfMonth(), t.getMonthValue(), t.getYear() - 2000, t.getHour(), t.getMinute(), t.getSecond()};
        return Arrays.copyOf(v, n);
    }

    private static String[] row(int n) {
        String[] r = new String[n];
        Arrays.fill(r, "0");
        return r;
    }

    private static String[] put(String[] r, int at, Object... v) {
        for (int k = 0; k < v.length; k++) r[at + k] = String.valueOf(v[k]);
        return r;
    }
}
