package com.belnenex.hwcar.nfc;

import android.net.Uri;
import android.nfc.NdefRecord;

import java.util.Arrays;

/**
 * An NDEF URI record (well-known RTD_URI or TNF_ABSOLUTE_URI); its text is the whole URI.
 */
public class UriRecord implements ParsedNdefRecord {
    private final Uri mUri;

    private UriRecord(Uri uri) {
        mUri = uri;
    }

    @Override
    public String getViewText() {
        return mUri.toString();
    }

    public static boolean isUri(NdefRecord record) {
        return record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI
                || (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_URI));
    }

    public static UriRecord parse(NdefRecord record) {
        return new UriRecord(record.toUri());
    }
}
