/*
 * Walks the records of one NDEF message and keeps those that TextRecord or UriRecord recognises,
 * each parsed into a ParsedNdefRecord. A record is tested as text first, so it is added at most
 * once. The result may be empty but is never null.
 */
package com.belnenex.hwcar.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns an NDEF message into its text and URI records, in message order. Other records are left
 * out.
 */
public class NdefMessageParser {

    private NdefMessageParser() {
    }

    public static List<ParsedNdefRecord> parse(NdefMessage message) {
        List<ParsedNdefRecord> records = new ArrayList<>();
        for (NdefRecord record : message.getRecords()) {
            if (TextRecord.isText(record)) {
                records.add(TextRecord.parse(record));
            } else if (UriRecord.isUri(record)) {
                records.add(UriRecord.parse(record));
            }
        }
        return records;
    }
}
