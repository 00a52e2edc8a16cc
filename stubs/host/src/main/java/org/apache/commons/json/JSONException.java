/*
 * Stand-in for the mail client's JSON library: the checked exception of a parse or a typed lookup.
 */
package org.apache.commons.json;

public class JSONException extends Exception {
    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }
}
