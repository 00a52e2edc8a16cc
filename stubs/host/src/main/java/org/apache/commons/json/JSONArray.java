/*
 * Stand-in for the mail client's JSON library: a JSON array, a list of values.
 */
package org.apache.commons.json;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public int length() {
        return size();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        Object value = get(index);
        if (value != null && !(value instanceof JSONObject)) throw new JSONException("Not an object at " + index);
        return (JSONObject) value;
    }

    /** The value as text; null for a JSON null. */
    public String getString(int index) throws JSONException {
        Object value = get(index);
        return value == null ? null : value.toString();
    }
}
