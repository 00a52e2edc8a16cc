/*
 * Stand-in for the mail client's document store (its databases of notes): databases of documents, each
 * document a list of named items in order (duplicates allowed, each with a stable id), an item a type
 * and its value bytes as Cd describes (text, text lists, numbers, dates, rich text as CD records, $FILE
 * attachments as a FILEOBJECT with the file's bytes). The lotus.domino stand-ins, the native API
 * stand-in and the mail view all work on this one store.
 *
 * The user's mail database (setting MailFile) is seeded at start from the data folder named by the
 * system property mail.data (default: the sample in this bundle's mail/ folder): one folder per mail,
 * holding "items" (lines name=value or name:type=value, type text, list (values split at ';'), number,
 * date (yyyy-MM-dd HH:mm[:ss]), rich (a .txt or .cd file) or file (an attachment)), "body.txt" (the
 * Body, ending in a hotspot for each attachment) and the attachment files. user.properties in the data
 * folder holds the settings CommonUserName, InternetAddress and MailFile; a system property of the same
 * name wins. Every change is saved in the same form under <workspace>/mailstore/<MailFile>/.
 */
package stubs.host.mail;

import com.ibm.notes.runtimemap.types.INotesDocumentStore;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.FrameworkUtil;

public final class MailStore {
    public static final int RICH_TEXT = 1, ATTACHMENT = 3, TEXT = 0x10, TEXT_LIST = 0x11, NUMBER = 0x20, DATE = 0x30;
    static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm[:ss]");
    private static MailStore instance;
    private final Properties settings = new Properties();
    private final Map<String, Db> databases = new LinkedHashMap<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private static final AtomicInteger ITEM_IDS = new AtomicInteger();

    public static synchronized MailStore get() {
        if (instance == null) instance = new MailStore();
        return instance;
    }

    private MailStore() {
        try {
            File bundle = FileLocator.getBundleFile(FrameworkUtil.getBundle(MailStore.class));
            Path sample = (bundle.isDirectory() ? bundle.toPath() : FileSystems.newFileSystem(bundle.toPath()).getPath("/")).resolve("mail");
            String given = System.getProperty("mail.data");
            Path data = given == null ? sample : Paths.get(given);
            for (Path p : given == null ? List.of(sample) : List.of(sample, data)) {
                if (Files.exists(p.resolve("user.properties"))) {
                    try (Reader r = Files.newBufferedReader(p.resolve("user.properties"))) {
                        settings.load(r);
                    }
                }
            }
            Db db = database(setting("MailFile"), true);
            try (Stream<Path> mails = Files.list(data)) {
                for (Path mail : mails.filter(Files::isDirectory).sorted(Comparator.comparing(Path::toString)).collect(Collectors.toList())) {
                    db.load(mail);
                }
            }
            save(db);
        } catch (IOException e) {
            throw new IllegalStateException("mail data can't be read: " + e, e);
        }
    }

    /** A setting: the system property of that name, else user.properties of the data folder, else "". */
    public String setting(String name) {
        return System.getProperty(name, settings.getProperty(name, ""));
    }

    /** The database of that path; a server part ("server!!file") is dropped, the store being local. */
    public synchronized Db database(String path, boolean create) {
        path = path.replaceFirst("^.*?!!", "");
        String key = path.replace('\\', '/').toLowerCase();
        if (create && !databases.containsKey(key)) databases.put(key, new Db(path.replace('\\', '/')));
        return databases.get(key);
    }

    public Db mailDatabase() {
        return database(setting("MailFile"), true);
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /** Saves the database and tells the listeners (the mail view) that it changed. */
    public void changed(Db db) {
        try {
            save(db);
        } catch (IOException e) {
            throw new IllegalStateException("mail store can't be saved: " + e, e);
        }
        listeners.forEach(Runnable::run);
    }

    private synchronized void save(Db db) throws IOException {
        Path dir;
        try {
            dir = Paths.get(Platform.getInstanceLocation().getURL().toURI()).resolve("mailstore").resolve(db.path);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        if (Files.exists(dir)) {
            try (Stream<Path> old = Files.walk(dir)) {
                for (Path p : old.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
            }
        }
        for (Note note : db.notes()) note.save(dir.resolve(note.folder));
    }

    /** A database of the store; it is its own store key for the mail view. */
    public final class Db implements INotesDocumentStore {
        public final String path;
        private final List<Note> notes = new ArrayList<>();
        private int nextNoteId = 0x100;

        Db(String path) {
            this.path = path;
        }

        @Override
        public String getServerName() {
            return "";
        }

        @Override
        public String getDatabaseName() {
            return path;
        }

        public String replicaId() {
            return String.format("%08X%08X", path.toLowerCase().hashCode(), path.length());
        }

        public synchronized List<Note> notes() {
            return new ArrayList<>(notes);
        }

        public synchronized Note note(int id) {
            return notes.stream().filter(n -> n.id == id).findFirst().orElse(null);
        }

        public synchronized Note create(String folder) {
            Note note = new Note(this, nextNoteId += 4, folder == null ? String.format("%08X", nextNoteId) : folder);
            notes.add(note);
            return note;
        }

        /** Removes the notes, then saves and tells the listeners once. */
        public void delete(List<Note> gone) {
            synchronized (this) {
                notes.removeAll(gone);
            }
            changed(this);
        }

        void load(Path dir) throws IOException {
            Note note = create(dir.getFileName().toString().replace("/", ""));
            note.created = Files.getLastModifiedTime(dir).toMillis();
            List<String> used = new ArrayList<>(List.of("items", "body.txt"));
            boolean hasBody = false;
            Path items = dir.resolve("items");
            for (String line : Files.exists(items) ? Files.readAllLines(items) : List.<String>of()) {
                int eq = line.indexOf('=');
                if (line.isBlank() || line.startsWith("#") || eq < 0) continue;
                String name = line.substring(0, eq).trim(), type = "text", v = line.substring(eq + 1).trim();
                if (name.indexOf(':') > 0) {
                    type = name.substring(name.indexOf(':') + 1);
                    name = name.substring(0, name.indexOf(':'));
                }
                hasBody |= name.equalsIgnoreCase("Body");
                if (type.equals("rich") || type.equals("file")) used.add(v);
                if (type.equals("rich")) note.append(name, 0, v.endsWith(".txt") ? richText(Files.readString(dir.resolve(v)), List.of()) : Files.readAllBytes(dir.resolve(v)), null);
                else if (type.equals("file")) note.attach(v, Files.readAllBytes(dir.resolve(v)));
                else note.append(name, 0, encode(type, v), null);
            }
            List<String> files;
            try (Stream<Path> s = Files.list(dir)) {
                files = s.map(p -> p.getFileName().toString().replace("/", "")).filter(f -> !used.contains(f)).sorted().collect(Collectors.toList());
            }
            if (!hasBody && Files.exists(dir.resolve("body.txt"))) {
                note.append("Body", 0, richText(Files.readString(dir.resolve("body.txt")), files), null);
            }
            for (String f : files) note.attach(f, Files.readAllBytes(dir.resolve(f)));
        }
    }

    /** Rich text from plain text: a paragraph a line, then a paragraph with a hotspot for each attachment. */
    public static byte[] richText(String text, List<String> attachments) {
        List<byte[]> records = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            records.add(Cd.paragraph());
            records.add(Cd.text(Cd.DEFAULT_FONT, line));
        }
        for (String a : attachments) {
            records.add(Cd.paragraph());
            records.addAll(Cd.fileHotspot(a, a));
        }
        return Cd.value(RICH_TEXT, records);
    }

    static byte[] encode(String type, String v) {
        ByteBuffer b;
        switch (type) {
        case "list":
            return typed(TEXT_LIST, String.join("\0", Stream.of(v.split(";")).map(String::trim).toArray(String[]::new)));
        case "number":
            b = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).putShort((short) NUMBER).putDouble(Double.parseDouble(v));
            return b.array();
        case "date":
            String[] dates = v.split(";");
            b = ByteBuffer.allocate(2 + 8 * dates.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) DATE);
            for (String d : dates) b.putLong(LocalDateTime.parse(d.trim(), DATE_FORMAT).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            return b.array();
        default:
            return typed(TEXT, v);
        }
    }

    public static byte[] typed(int type, String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8), v = new byte[t.length + 2];
        v[0] = (byte) type;
        System.arraycopy(t, 0, v, 2, t.length);
        return v;
    }

    /** A document: its items in order. */
    public static final class Note {
        public final Db db;
        public final int id;
        final String folder;
        public long created = System.currentTimeMillis();
        private final List<Item> items = new ArrayList<>();

        Note(Db db, int id, String folder) {
            this.db = db;
            this.id = id;
            this.folder = folder;
        }

        public synchronized List<Item> items() {
            return new ArrayList<>(items);
        }

        public synchronized Item item(String name) {
            return items.stream().filter(i -> i.name.equalsIgnoreCase(name)).findFirst().orElse(null);
        }

        public synchronized Item append(String name, int flags, byte[] value, byte[] file) {
            Item item = new Item(ITEM_IDS.incrementAndGet(), name, flags, value, file);
            items.add(item);
            return item;
        }

        public synchronized void remove(Item item) {
            items.remove(item);
        }

        /** Adds a $FILE item holding the file under the given (internal) name. */
        public Item attach(String name, byte[] bytes) {
            return append("$FILE", 0, Cd.fileObject(ATTACHMENT, name, bytes.length), bytes);
        }

        /** The $FILE item holding the file of that (internal) name, null if none. */
        public Item attachment(String name) {
            return items().stream().filter(i -> i.type() == ATTACHMENT && Cd.fileObjectName(i.value).equals(name)).findFirst().orElse(null);
        }

        /** The text of the first item of that name (first value of a list, plain text of rich text), "" if none. */
        public String text(String name) {
            Item i = item(name);
            return i == null ? "" : i.type() == RICH_TEXT ? Cd.render(i.value, false) : i.texts().isEmpty() ? "" : i.texts().get(0);
        }

        void save(Path dir) throws IOException {
            Files.createDirectories(dir);
            StringBuilder lines = new StringBuilder();
            int n = 0;
            for (Item i : items()) {
                String v = i.name + (i.type() == TEXT ? "" : i.type() == TEXT_LIST ? ":list" : i.type() == NUMBER ? ":number" : i.type() == DATE ? ":date" : "") + "=";
                if (i.type() == TEXT || i.type() == TEXT_LIST) v += String.join("; ", i.texts());
                else if (i.type() == NUMBER) v += i.number();
                else if (i.type() == DATE) v += i.dates().stream().map(d -> LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(d), ZoneId.systemDefault()).format(DATE_FORMAT)).collect(Collectors.joining("; "));
                else if (i.type() == ATTACHMENT) {
                    v = "$FILE:file=" + Cd.fileObjectName(i.value);
                    Files.write(dir.resolve(Cd.fileObjectName(i.value)), i.file);
                } else {
                    String f = i.name.replaceAll("\\W", "_") + "-" + ++n + ".cd";
                    v = i.name + ":rich=" + f;
                    Files.write(dir.resolve(f), i.value);
                }
                lines.append(v.replace("\n", " ")).append('\n');
            }
            Files.writeString(dir.resolve("items"), lines);
            Files.setLastModifiedTime(dir, FileTime.fromMillis(created));
        }
    }

    /** An item: a stable id, its name, flags, value (type WORD first) and, for $FILE, the file's bytes. */
    public static final class Item {
        public final int id, flags;
        public final String name;
        public final byte[] value, file;

        Item(int id, String name, int flags, byte[] value, byte[] file) {
            this.id = id;
            this.name = name;
            this.flags = flags;
            this.value = value;
            this.file = file;
        }

        public int type() {
            return Cd.word(value, 0);
        }

        public List<String> texts() {
            if (type() != TEXT && type() != TEXT_LIST) return List.of();
            // without the pad byte that Cd.value adds to a value of odd length
            String s = new String(value, 2, value.length - 2, StandardCharsets.UTF_8).replaceFirst("\0$", "");
            return type() == TEXT ? List.of(s) : List.of(s.split("\0"));
        }

        public double number() {
            return ByteBuffer.wrap(value, 2, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
        }

        public List<Long> dates() {
            List<Long> d = new ArrayList<>();
            for (int o = 2; type() == DATE && o + 8 <= value.length; o += 8) d.add(ByteBuffer.wrap(value, o, 8).order(ByteOrder.LITTLE_ENDIAN).getLong());
            return d;
        }
    }
}
