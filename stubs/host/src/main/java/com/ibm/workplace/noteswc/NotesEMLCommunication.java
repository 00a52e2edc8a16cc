/*
 * Stand-in for the mail client core's export of a stored mail as an .eml file: writes the note of the mail
 * store as an RFC 822 MIME message (headers from From, SendTo, CopyTo, Subject and PostedDate, where a name
 * that isn't ASCII is encoded apart from its address; a text part from Body, each $FILE attachment as a base64
 * part). Returns 0, 1 when there is no such database or note, 2 when the file can't be written.
 */
package com.ibm.workplace.noteswc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubs.host.mail.Cd;
import stubs.host.mail.MailStore;

public class NotesEMLCommunication {
    private static final NotesEMLCommunication INSTANCE = new NotesEMLCommunication();
    private static final Pattern NAMED_ADDRESS = Pattern.compile("\\s*\"?(.*?)\"?\\s*<([^<>]*)>\\s*");

    public static NotesEMLCommunication getInstance() {
        return INSTANCE;
    }

    /** noteUrl: "server!!path" or "path" of the database; noteId: the note's id. */
    public int saveAsEmlFile(String noteUrl, int noteId, String targetPath, Class<?> requester, String dbId, String dbId2) {
        MailStore.Db db = MailStore.get().database(noteUrl, false);
        MailStore.Note note = db == null ? null : db.note(noteId);
        if (note == null) return 1;
        String boundary = "=_mail_" + Integer.toHexString(noteId) + "_" + System.nanoTime();
        StringBuilder eml = new StringBuilder();
        header(eml, "From", address(note.text("From")));
        header(eml, "To", addresses(note, "SendTo"));
        header(eml, "Cc", addresses(note, "CopyTo"));
        header(eml, "Subject", note.text("Subject"));
        MailStore.Item posted = note.item("PostedDate");
        long date = posted != null && !posted.dates().isEmpty() ? posted.dates().get(0) : note.created;
        header(eml, "Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(date).atZone(ZoneId.systemDefault())));
        header(eml, "Message-ID", "<" + Integer.toHexString(noteId) + "." + db.replicaId() + "@mailstore>");
        eml.append("MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
        part(eml, boundary, "text/plain; charset=UTF-8", null, note.text("Body").getBytes(StandardCharsets.UTF_8));
        for (MailStore.Item item : note.items()) {
            if (item.type() == MailStore.ATTACHMENT) part(eml, boundary, "application/octet-stream",
                    Cd.fileObjectName(item.value), item.file);
        }
        eml.append("--").append(boundary).append("--\r\n");
        try {
            Files.write(Paths.get(targetPath), eml.toString().getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            return 2;
        }
        return 0;
    }

    /** The addresses of a list item, each as address() gives it, joined by ", ". */
    private static String addresses(MailStore.Note note, String name) {
        MailStore.Item item = note.item(name);
        List<String> texts = item == null ? new ArrayList<>() : item.texts();
        return texts.stream().map(NotesEMLCommunication::address).collect(Collectors.joining(", "));
    }

    private static boolean ascii(String value) {
        return StandardCharsets.US_ASCII.newEncoder().canEncode(value);
    }

    /** "name <address>" whose name isn't ASCII: the name as an encoded word (RFC 2047), the address as it is. */
    private static String address(String value) {
        Matcher m = NAMED_ADDRESS.matcher(value);
        if (!m.matches() || ascii(m.group(1))) return value;
        return encodedWord(m.group(1)) + " <" + m.group(2) + ">";
    }

    /** A header line; a value that isn't ASCII as a base64 encoded word. */
    private static void header(StringBuilder eml, String name, String value) {
        if (value.isEmpty()) return;
        if (!ascii(value)) value = encodedWord(value);
        eml.append(name).append(": ").append(value.replaceAll("[\r\n]+", " ")).append("\r\n");
    }

    private static String encodedWord(String value) {
        return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)) + "?=";
    }

    /** name="value", or name*=UTF-8''value percent-encoded (RFC 2231) when the value isn't ASCII. */
    private static String parameter(String name, String value) {
        if (ascii(value)) {
            return name + "=\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        StringBuilder encoded = new StringBuilder(name + "*=UTF-8''");
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            if (Character.isLetterOrDigit(b) || ".-_".indexOf(b) >= 0) encoded.append((char) b);
            else encoded.append(String.format("%%%02X", b & 0xFF));
        }
        return encoded.toString();
    }

    private static void part(StringBuilder eml, String boundary, String type, String fileName, byte[] content) {
        eml.append("--").append(boundary).append("\r\nContent-Type: ").append(type);
        if (fileName != null) {
            String name = parameter("name", fileName);
            eml.append("; ").append(name).append("\r\nContent-Disposition: attachment; ").append(parameter("filename", fileName));
        }
        eml.append("\r\nContent-Transfer-Encoding: base64\r\n\r\n")
                .append(Base64.getMimeEncoder().encodeToString(content)).append("\r\n");
    }
}
