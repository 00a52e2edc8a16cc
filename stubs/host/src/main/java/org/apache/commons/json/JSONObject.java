/*
 * Stand-in for the mail client's JSON library: a JSON object, a mutable map of names to values.
 */
package org.apache.commons.json;

import java.util.HashMap;

public class JSONObject extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /** The value as text; null for a JSON null. */
    public String getString(String key) throws JSONException {
        if (!containsKey(key)) throw new JSONException("No member '" + key + "'");
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
