/*
 * Stand-in for the mail client's rich-text storage format: the composite-data ("CD") records that a rich
 * text item value holds, the FILEOBJECT that a "$FILE" item value holds, and the text encoding of both.
 * The mail store, the lotus.domino stand-ins, the mail view and the native rich-text API stand-in
 * (com.ibm.domino.napi) all read and write these bytes through this one layout.
 *
 * Item value: [WORD type][data], little-endian. Rich text (type 1): a run of CD records, each starting on
 * an even offset. Record header by its signature WORD: high byte 0x00 = WORD sig + DWORD length,
 * high byte 0xFF = WORD sig + WORD length, else BYTE sig + BYTE length; the length counts the header
 * but not the pad byte. Record bodies:
 *   PARAGRAPH 0xFF10 -          PABDEFINITION 0xFF11 WORD id     PABREFERENCE 0xFF12 WORD id
 *   TEXT 0xFF13 DWORD font + text                                BEGIN 0xFF14 / END 0xFF15 WORD version + WORD bracketed sig
 *   GRAPHIC 0xFF16 -            IMAGEHEADER 0xFF17 WORD type(1 gif 2 jpeg 3 bmp 4 png), WORD width, WORD height,
 *   DWORD data size, WORD segments, DWORD flags, DWORD reserved   IMAGESEGMENT 0xFF18 WORD data length + data
 *   COLOR 0xFF19                HOTSPOTBEGIN (0xFFAD, 0xFF7E, 0xFFA9) WORD type (4 file, 11 URL), DWORD flags,
 *   WORD data length + data     HOTSPOTEND (0x00AE, 0x007F, 0x00AA) -
 * A file hotspot's data is "internal name\0original name\0", a URL hotspot's data is "url\0".
 * Font id DWORD: byte 0 face, byte 1 attributes (bit 0 bold), byte 2 colour, byte 3 point size.
 * $FILE (type 3) value data: FILEOBJECT = WORD name length, DWORD file size, name.
 * Text: ASCII byte for byte, any other char (and 0x14) as 0x14 + its UTF-16 unit in three bytes of 7 bits
 * (high bit set), so that text holds no zero byte (names in a hotspot's data end at one).
 */
package stubs.host.mail;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public final class Cd {
    public static final int PARAGRAPH = 0xFF10, PABDEFINITION = 0xFF11, PABREFERENCE = 0xFF12, TEXT = 0xFF13,
            BEGIN = 0xFF14, END = 0xFF15, GRAPHIC = 0xFF16, IMAGEHEADER = 0xFF17, IMAGESEGMENT = 0xFF18, COLOR = 0xFF19,
            HOTSPOTBEGIN = 0xFFAD, HOTSPOTEND = 0x00AE, HOTSPOT_FILE = 4, HOTSPOT_URL = 11;
    public static final int DEFAULT_FONT = 10 << 24;

    private Cd() {
    }

    /** One CD record: its signature, and its whole bytes (header included, pad byte not). */
    public static final class Record {
        public final int sig;
        public final byte[] bytes;
        final int body;

        /** The record of these bytes: its signature and header length by the signature WORD (see above). */
        public Record(byte[] bytes) {
            int hi = bytes[1] & 0xFF;
            this.bytes = bytes;
            sig = hi == 0 || hi == 0xFF ? Cd.word(bytes, 0) : bytes[0] & 0xFF;
            body = headerLength(hi);
        }

        public int word(int off) {
            return Cd.word(bytes, body + off);
        }

        public int dword(int off) {
            return Cd.dword(bytes, body + off);
        }

        public byte[] data(int off, int len) {
            byte[] d = new byte[Math.max(0, Math.min(len, bytes.length - body - off))];
            System.arraycopy(bytes, body + off, d, 0, d.length);
            return d;
        }

        public boolean isHotspotBegin() {
            return sig == 0xFFAD || sig == 0xFF7E || sig == 0xFFA9;
        }

        public boolean isHotspotEnd() {
            return sig == 0x00AE || sig == 0x007F || sig == 0x00AA;
        }

        /** The hotspot's data split at its zero bytes. */
        public String[] hotspotStrings() {
            byte[] d = data(8, word(6));
            List<String> out = new ArrayList<>();
            for (int s = 0, i = 0; i <= d.length; i++) {
                if (i == d.length || d[i] == 0) {
                    if (i > s) out.add(fromLmbcs(d, s, i - s));
                    s = i + 1;
                }
            }
            return out.toArray(new String[0]);
        }
    }

    /** The header's length by the high byte of the signature WORD. */
    static int headerLength(int high) {
        return high == 0 ? 6 : high == 0xFF ? 4 : 2;
    }

    public static int word(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8;
    }

    public static int dword(byte[] b, int o) {
        return word(b, o) | word(b, o + 2) << 16;
    }

    static void putWord(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    static void putDword(ByteArrayOutputStream out, int v) {
        putWord(out, v);
        putWord(out, v >> 16);
    }

    /** Builds a record with the header its signature calls for. */
    public static byte[] record(int sig, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putWord(out, sig);
        if ((sig >> 8) == 0) putDword(out, body.length + 6);
        else putWord(out, body.length + 4);
        out.writeBytes(body);
        return out.toByteArray();
    }

    /** The records of a rich text value (type WORD first). */
    public static List<Record> records(byte[] value) {
        List<Record> list = new ArrayList<>();
        int o = 2;
        while (o + 2 <= value.length) {
            int hi = value[o + 1] & 0xFF, len = hi == 0 ? dword(value, o + 2) : hi == 0xFF ? word(value, o + 2) : hi;
            if (len < headerLength(hi) || o + len > value.length) break;
            list.add(new Record(Arrays.copyOfRange(value, o, o + len)));
            o += len + (len & 1);
        }
        return list;
    }

    /** Joins records into a value of the given type, each on an even offset. */
    public static byte[] value(int type, List<byte[]> records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putWord(out, type);
        for (byte[] r : records) {
            out.writeBytes(r);
            if ((r.length & 1) != 0) out.write(0);
        }
        return out.toByteArray();
    }

    public static byte[] paragraph() {
        return record(PARAGRAPH, new byte[0]);
    }

    public static byte[] text(int font, String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        putDword(b, font);
        b.writeBytes(toLmbcs(text));
        return record(TEXT, b.toByteArray());
    }

    static byte[] bracket(int sig, int bracketed) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        putWord(b, 0);
        putWord(b, bracketed);
        return record(sig, b.toByteArray());
    }

    static byte[] hotspotBegin(int type, String data) {
        byte[] d = toLmbcs(data);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        putWord(b, type);
        putDword(b, 0);
        putWord(b, d.length);
        b.writeBytes(d);
        return record(HOTSPOTBEGIN, b.toByteArray());
    }

    /** The records of a file-attachment hotspot, labelled with the original name. */
    public static List<byte[]> fileHotspot(String internalName, String originalName) {
        return List.of(bracket(BEGIN, HOTSPOTBEGIN), hotspotBegin(HOTSPOT_FILE, internalName + "\0" + originalName + "\0"),
                text(DEFAULT_FONT, originalName), record(HOTSPOTEND, new byte[0]), bracket(END, HOTSPOTEND));
    }

    /** A FILEOBJECT value of a $FILE item: type WORD, name length, file size, name. */
    public static byte[] fileObject(int type, String name, int size) {
        byte[] n = toLmbcs(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putWord(out, type);
        putWord(out, n.length);
        putDword(out, size);
        out.writeBytes(n);
        return out.toByteArray();
    }

    /** The file name in a $FILE item value. */
    public static String fileObjectName(byte[] value) {
        return fromLmbcs(value, 8, word(value, 2));
    }

    public static byte[] toLmbcs(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (char c : s.toCharArray()) {
            if (c < 0x80 && c != 0x14) out.write(c);
            else { out.write(0x14); out.write(0x80 | c >> 14); out.write(0x80 | c >> 7 & 0x7F); out.write(0x80 | c & 0x7F); }
        }
        return out.toByteArray();
    }

    public static String fromLmbcs(byte[] b, int off, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = off; i < off + len && i < b.length; i++) {
            if (b[i] == 0x14 && i + 3 < off + len) { s.append((char) ((b[i + 1] & 0x7F) << 14 | (b[i + 2] & 0x7F) << 7 | b[i + 3] & 0x7F)); i += 3; }
            else s.append((char) (b[i] & 0xFF));
        }
        return s.toString();
    }

    /** Rich text as HTML (html true) or plain text: paragraphs, text (bold, size), URL links, images, file hotspots. */
    public static String render(byte[] value, boolean html) {
        StringBuilder s = new StringBuilder();
        boolean link = false, inFile = false, first = true;
        ByteArrayOutputStream image = null;
        String mime = "";
        int imageSize = 0;
        for (Record r : records(value)) {
            if (r.sig == PARAGRAPH) {
                if (!first) s.append(html ? "<br>\n" : "\n");
                first = false;
            } else if (r.sig == TEXT && !inFile) {
                String t = fromLmbcs(r.bytes, r.body + 4, r.bytes.length - r.body - 4);
                int font = r.dword(0), size = font >>> 24;
                boolean bold = (font & 0x100) != 0;
                if (!html) s.append(t);
                else s.append(bold ? "<b>" : "").append("<span style='font-size:").append(size > 0 ? size : 10).append("pt'>")
                        .append(escape(t).replace("\t", "&emsp;")).append("</span>").append(bold ? "</b>" : "");
            } else if (r.isHotspotBegin() && r.word(0) == HOTSPOT_FILE) {
                String[] n = r.hotspotStrings();
                String name = n.length > 1 ? n[1] : n.length > 0 ? n[0] : "";
                s.append(html ? "<span style='border:1px solid gray;padding:0 3px'>" + escape(name) + "</span>" : "[" + name + "]");
                inFile = true;
            } else if (r.isHotspotBegin() && r.word(0) == HOTSPOT_URL && html) {
                s.append("<a href=\"").append(escape(String.join("", r.hotspotStrings()))).append("\">");
                link = true;
            } else if (r.isHotspotEnd()) {
                if (link) s.append("</a>");
                link = inFile = false;
            } else if (r.sig == IMAGEHEADER) {
                mime = new String[] {"", "gif", "jpeg", "bmp", "png"}[Math.min(4, r.word(0))];
                imageSize = r.dword(6);
                image = new ByteArrayOutputStream();
            } else if (r.sig == IMAGESEGMENT && image != null) {
                image.writeBytes(r.data(2, r.word(0)));
                if (image.size() < imageSize) continue;
                if (html) s.append("<img src='data:image/").append(mime).append(";base64,")
                        .append(Base64.getEncoder().encodeToString(image.toByteArray())).append("'>");
                image = null;
            }
        }
        if (link) s.append("</a>");
        return s.toString();
    }

    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
