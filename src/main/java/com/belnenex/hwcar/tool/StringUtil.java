/*
 * Two string helpers: one parses a query string into an ordered map of URL-decoded keys and
 * values, the other strips double quotes from both ends, the form Android uses for SSIDs.
 */
package com.belnenex.hwcar.tool;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class StringUtil {
    public static Map<String, String> splitSimpleQuery(String query)
            throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        // Pairs without "=" are skipped, and a repeated key keeps its last value in its first
        // position: "a=1&b&a=2" yields {a=2}.
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx >= 0) {
                query_pairs.put(
                        URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                        URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
        }
        Log.e("BelneNex", "query_pairs" + query_pairs);
        return query_pairs;
    }

    public static String deleteQuatation(String ssid) {
        if (ssid == null) {
            return "";
        }
        while (ssid.startsWith("\"")) {
            ssid = ssid.substring(1);
        }
        while (ssid.endsWith("\"")) {
            ssid = ssid.substring(0, ssid.length() - 1);
        }
        return ssid;
    }

}
