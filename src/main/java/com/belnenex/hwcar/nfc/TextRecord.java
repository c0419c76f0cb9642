/*
 * Recognises well-known text records by TNF and type, and extracts only the text, dropping the
 * language code.
 */
package com.belnenex.hwcar.nfc;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * An NDEF well-known text record (TNF_WELL_KNOWN, RTD_TEXT). The payload is a status byte (bit 7:
 * UTF-16 if set, else UTF-8; bits 0-5: length of the language code), the language code, then the
 * text.
 */
public class TextRecord implements ParsedNdefRecord {
    private final String mText;

    private TextRecord(String text) {
        mText = text;
    }

    @Override
    public String getViewText() {
        return mText;
    }

    public static boolean isText(NdefRecord record) {
        return record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT);
    }

    public static TextRecord parse(NdefRecord record) {
        byte[] payload = record.getPayload();
        // Only bit 7 picks the charset, and bit 6 is masked out of the length; UTF-16 text without
        // a byte order mark is read as big-endian by Java.
        Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
        int languageLength = payload[0] & 0x3F;
        // Payload 02 'e' 'n' 'H' 'i' has languageLength 2, so the text starts at offset 3 and runs
        // 5-1-2=2 bytes: "Hi". The payload must hold the status byte and the whole language code,
        // or the read throws.
        return new TextRecord(new String(payload, 1 + languageLength,
                payload.length - 1 - languageLength, charset));
    }
}
