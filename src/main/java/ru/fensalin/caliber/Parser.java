/*
 * Turns a device reply into its CSV fields. The bytes after a seven-byte prefix are decoded as
 * Cp1251, text up to the first space is dropped, and the first CSV record becomes a String array.
 * Any failure is logged and yields null.
 */
package ru.fensalin.caliber;

import android.util.Log;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class Parser {
    private final static String TAG = "Parser";

    private static CSVParser parser;
    private static CSVRecord record;

    public static String[] getTokens(byte[] buf) {
        String text;
        try {
            text = new String(buf, 7, buf.length - 7, "Cp1251");
        }
        catch (Exception err) {
            Log.e(TAG, "String construct error: " + err.getMessage(), err);
            return null;
        }

        try {
            int pos = text.indexOf(" ");
            // With no space, indexOf gives -1 and the whole text is parsed; e.g. text "X 1,2"
            // yields {"1", "2"}.
            parser = CSVParser.parse(text.substring(pos + 1), CSVFormat.DEFAULT);
            record = parser.getRecords().get(0);
            String[] tokens = new String[record.size()];
            for (int i = 0; i < tokens.length; ++i) {
                tokens[i] = record.get(i);
            }
            return tokens;
        }
        catch (Exception err) {
            Log.e(TAG, "Parsing error: " + err.getMessage(), err);
            return null;
        }
    }
}
