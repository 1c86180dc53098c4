/*
 * transStringToMap reverses transMapToString. Because both sides are percent-encoded, a value
 * holding '&' or '=' survives the round trip: {"a": "x&y"} is saved as a=x%26y and read back
 * whole.
 */
package com.iqiyi.game.bingo.pingback;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class StringUtil {

    /**
     * Saves a map as "k=v&k=v", keys and values percent-encoded, so neither '=', '&' nor "∑"
     * appears inside them. A null value is saved as empty.
     */
    public static String transMapToString(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // After a round trip a null value can't be told from an empty one; both read back as
            // empty.
            String value = entry.getValue() == null ? "" : entry.getValue();
            sb.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(value));
        }
        return sb.toString();
    }

    /**
     * Undoes transMapToString.
     */
    public static HashMap<String, String> transStringToMap(String str) {
        HashMap<String, String> map = new HashMap<>();
        for (String pair : str.split("&")) {
            int i = pair.indexOf('=');
            // A piece without '=' is dropped. So "" splits into one empty piece and gives an empty
            // map, not a key with no value.
            if (i >= 0) {
                map.put(Uri.decode(pair.substring(0, i)), Uri.decode(pair.substring(i + 1)));
            }
        }
        return map;
    }
}
