/*
 * Turns a device reply containing a GSMSTAT CSV line into a fixed array of 46 display strings.
 * parse decodes the packet text with payload, starts at the first case-insensitive GSMSTAT match
 * and splits the rest with splitCsvLine. It then copies fields into fixed slots, reformatting some
 * and converting others from hex; missing fields become "" or "0". generationFieldShift detects
 * records with one extra field at index 10, and field then adds that shift to every index above 9.
 * Field 47 holds a nested list of six sockets with eleven fields each.
 */
package ru.fensalin.caliber;

import android.util.Log;

import java.util.ArrayList;

/**
 * Разбор ответа gsm_stat (строка GSMSTAT из CSV-фрагмента с {@code \r\n} и escape {@code "}).
 */
public final class GsmStatParser {

    private static final String TAG = "GsmStatParser";

    /** Количество сокетов в ответе {@code gsm_stat}. */
    private static final int SOCKETS = 6;
    /** Полей на сокет в {@code gsm_stat}. */
    private static final int SOCKET_FIELDS = 11;

    private GsmStatParser() {
    }

    /** Текст пакета начиная с 8-го байта, без завершающего нуля. */
    public static String payload(byte[] data) {
        // A packet of 8 bytes or fewer gives "". Example: 12 bytes ending in zero give len 3, so
        // bytes 8 to 10 are decoded as Windows-1251.
        if (data == null || data.length <= 8) {
            return "";
        }
        int len = data.length - 8;
        if (len > 0 && data[data.length - 1] == 0) {
            len--;
        }
        if (len <= 0) {
            return "";
        }
        try {
            return new String(data, 8, len, "Cp1251");
        } catch (Exception charEncodingError) {
            Log.e(TAG, "payload charset", charEncodingError);
            return "";
        }
    }

    /** Разбор полезной нагрузки пакета: строка CSV {@code "GSMSTAT",...}. */
    public static String[] parse(byte[] fullPacket) {
        String[] values = emptyData();
        String payload = payload(fullPacket);
        Log.e(TAG, "GSMSTAT raw=" + payload);
        if (payload.length() == 0) {
            return values;
        }
        int gsmStatStart = indexOfIgnoreCase(payload, "GSMSTAT");
        if (gsmStatStart < 0) {
            return values;
        }
        // Text before the GSMSTAT match is dropped, so record indexes count from that point.
        ArrayList<String> rec = splitCsvLine(payload.substring(gsmStatStart));
        int shift = generationFieldShift(rec);

        values[0] = statusText(csvGet(rec, 0));
        values[1] = csvGet(rec, 1);
        values[2] = csvGet(rec, 9);
        values[3] = field(rec, 16, shift);
        values[4] = field(rec, 17, shift);
        values[5] = field(rec, 13, shift);
        values[6] = field(rec, 14, shift);
        values[7] = csvGet(rec, 2);
        values[8] = csvGet(rec, 3);
        // hexDec converts from hex, so "4B" becomes "75%".
        values[9] = hexDec(csvGet(rec, 4)) + "%";
        values[10] = hexDec(csvGet(rec, 5)) + " " + hexDec(csvGet(rec, 6));
        values[11] = csvGet(rec, 7) + " " + csvGet(rec, 8);
        values[12] = field(rec, 36, shift);
        values[13] = hexDec(field(rec, 37, shift));
        values[14] = hexDec(field(rec, 38, shift));
        values[15] = field(rec, 39, shift);
        values[16] = hexDec(field(rec, 40, shift));
        values[17] = hexDec(field(rec, 41, shift));

        // Socket i starts at field i*11 of the nested list, and its fields 2, 5 and 6 go to slots
        // 18+3i to 20+3i. Example: socket 2 reads fields 24, 27 and 28 into slots 24, 25 and 26.
        ArrayList<String> sock = splitCsvLine(field(rec, 47, shift));
        for (int i = 0; i < SOCKETS; i++) {
            int base = i * SOCKET_FIELDS;
            values[18 + 3 * i] = csvGet(sock, base + 2);
            values[19 + 3 * i] = hexDec(csvGet(sock, base + 5));
            values[20 + 3 * i] = hexDec(csvGet(sock, base + 6));
        }

        values[36] = field(rec, 28, shift);
        values[37] = hexDec(field(rec, 29, shift));
        values[38] = hexDec(field(rec, 30, shift));
        values[39] = field(rec, 34, shift);
        values[40] = hexDec(field(rec, 35, shift));
        values[41] = hexDec(field(rec, 42, shift));
        values[42] = hexDec(field(rec, 43, shift));
        values[43] = hexDec(field(rec, 44, shift));
        values[44] = hexDec(field(rec, 22, shift));
        values[45] = field(rec, 27, shift);
        return values;
    }

    /** Признак сдвига полей: поле 10 пустое, {@code GPRS} или {@code LTE}, а поле 11 похоже на напряжение. */
    static int generationFieldShift(ArrayList<String> rec) {
        // Returns 1 only when field 10 is blank, GPRS or LTE (in any case) and field 11 matches a
        // decimal such as "4.12". If field 10 is itself a decimal like that, there is no shift. A
        // value without a dot, such as "4", does not count as a voltage.
        String field10 = csvGet(rec, 10).trim();
        if (looksLikeVoltage(field10)) {
            return 0;
        }
        if (field10.length() != 0 && !field10.equalsIgnoreCase("GPRS") && !field10.equalsIgnoreCase("LTE")) {
            return 0;
        }
        if (looksLikeVoltage(csvGet(rec, 11))) {
            return 1;
        }
        return 0;
    }

    /** Поле по индексу SIM800 с учётом сдвига (для индексов больше 9). */
    private static String field(ArrayList<String> rec, int sim800Index, int shift) {
        // With shift 1, index 16 reads field 17, while index 9 still reads field 9.
        return csvGet(rec, sim800Index > 9 ? sim800Index + shift : sim800Index);
    }

    private static boolean looksLikeVoltage(String value) {
        if (value == null) {
            return false;
        }
        return value.trim().matches("-?\\d+\\.\\d+");
    }

    /** Есть ли в ответе устройства строка GSMSTAT. */
    public static boolean hasGsmStat(byte[] fullPacket) {
        return indexOfIgnoreCase(payload(fullPacket), "GSMSTAT") >= 0;
    }

    private static String[] emptyData() {
        String[] s = new String[46];
        for (int i = 0; i < s.length; i++) {
            s[i] = "";
        }
        return s;
    }

    private static String statusText(String status) {
        if (status == null) {
            return "";
        }
        int sp = status.indexOf(' ');
        // Keeps the text after the first space, trims it and removes one leading and one trailing
        // quote, so x "OK" becomes OK.
        String text = sp >= 0 ? status.substring(sp + 1) : status;
        return text.trim().replaceAll("^\"|\"$", "");
    }

    private static String csvGet(ArrayList<String> rec, int idx) {
        if (rec == null || idx < 0 || idx >= rec.size()) {
            return "";
        }
        String v = rec.get(idx);
        return v != null ? v : "";
    }

    /**
     * Hex is tried first, so "10" becomes "16". Null, blank, unparseable or out-of-range input
     * gives "0".
     */
    private static String hexDec(String hex) {
        if (hex == null) {
            return "0";
        }
        String h = hex.trim();
        if (h.length() == 0) {
            return "0";
        }
        try {
            return String.valueOf(Long.parseLong(h, 16));
        } catch (NumberFormatException e) {
            try {
                return String.valueOf(Long.parseLong(h));
            } catch (NumberFormatException e2) {
                return "0";
            }
        }
    }

    private static int indexOfIgnoreCase(String text, String needle) {
        if (text == null || needle == null) {
            return -1;
        }
        return text.toLowerCase().indexOf(needle.toLowerCase());
    }

    /** Разбор одной CSV-записи (кавычки, запятые, {@code \0 \r \n}). */
    static ArrayList<String> splitCsvLine(String line) {
        ArrayList<String> fields = new ArrayList<String>();
        if (line == null) {
            return fields;
        }
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        int len = line.length();
        for (int i = 0; i < len; i++) {
            char ch = line.charAt(i);
            if (ch == '"') {
                if (quoted && i + 1 < len && line.charAt(i + 1) == '"') {
                    cur.append('"');
                    i++;
                    continue;
                }
                quoted = !quoted;
                continue;
            }
            if (ch == ',' && !quoted) {
                fields.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            if ((ch == '\r' || ch == '\n') && !quoted) {
                if (cur.length() > 0) {
                    fields.add(cur.toString());
                    cur.setLength(0);
                }
                continue;
            }
            if (ch == '\0') {
                continue;
            }
            cur.append(ch);
        }
        fields.add(cur.toString());
        return fields;
    }
}
