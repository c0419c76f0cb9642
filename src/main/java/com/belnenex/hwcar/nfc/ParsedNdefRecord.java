/*
 * Single-method contract through which a record implementation supplies its display text.
 */
package com.belnenex.hwcar.nfc;

public interface ParsedNdefRecord {

    public String getViewText();

}
