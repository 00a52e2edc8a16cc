/*
 * Stand-in for the mail client's JSON library: the parser. Objects become JSONObject, arrays JSONArray,
 * whole numbers Integer (Long past its range), other numbers Double, true/false Boolean, null null.
 */
package org.apache.commons.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class JSON {
    private final String text;
    private int pos;

    private JSON(String text) {
        this.text = text;
    }

    /** Parses one JSON value from the stream (UTF-8). A null stream throws NullPointerException. */
    public static Object parse(InputStream in) throws JSONException {
        StringBuilder sb = new StringBuilder();
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            char[] buf = new char[4096];
            for (int n; (n = r.read(buf)) > 0;) sb.append(buf, 0, n);
        } catch (IOException e) {
            throw new JSONException(e.toString());
        }
        JSON p = new JSON(sb.toString());
        Object value = p.value();
        if (p.skip() != -1) throw p.error("Text after the value");
        return value;
    }

    private int skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        return pos < text.length() ? text.charAt(pos) : -1;
    }

    private JSONException error(String what) {
        return new JSONException(what + " at " + pos);
    }

    private void expect(char c) throws JSONException {
        if (skip() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private Object value() throws JSONException {
        int c = skip();
        if (c == '{') {
            JSONObject o = new JSONObject();
            pos++;
            if (skip() == '}') { pos++; return o; }
            do {
                if (skip() != '"') throw error("Expected a name");
                String name = string();
                expect(':');
                o.put(name, value());
            } while (more('}'));
            return o;
        }
        if (c == '[') {
            JSONArray a = new JSONArray();
            pos++;
            if (skip() == ']') { pos++; return a; }
            do a.add(value()); while (more(']'));
            return a;
        }
        if (c == '"') return string();
        if (text.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
        if (text.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
        if (text.startsWith("null", pos)) { pos += 4; return null; }
        return number();
    }

    /** After a member: true on ',', false on the closing character. */
    private boolean more(char close) throws JSONException {
        int c = skip();
        pos++;
        if (c == ',') return true;
        if (c == close) return false;
        pos--;
        throw error("Expected ',' or '" + close + "'");
    }

    private String string() throws JSONException {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            if (pos >= text.length()) break;
            char e = text.charAt(pos++);
            switch (e) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (pos + 4 > text.length()) throw error("Bad escape");
                    try {
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException x) {
                        throw error("Bad escape");
                    }
                    pos += 4;
                    break;
                default: sb.append(e);
            }
        }
        throw error("Unterminated string");
    }

    private Object number() throws JSONException {
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
        String n = text.substring(start, pos);
        try {
            if (n.matches("-?\\d+")) {
                long l = Long.parseLong(n);
                return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
            }
            return Double.valueOf(n);
        } catch (NumberFormatException e) {
            pos = start;
            throw error("Unexpected text");
        }
    }
}
