/*
 * Stand-in for the mail client's native note and item functions over the mail store (stubs.host.mail). An
 * open note is a working copy of the note's items; NSFNoteUpdateExtended writes it back to the store. A
 * BLOCKID of an item holds the item's stable id as its pool; the value of an item is copied into the
 * simulated memory (type WORD first) when it is looked up.
 */
package com.ibm.domino.napi.c;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.callback.NSFITEMSCANPROC;

import stubs.host.mail.MailStore;

public final class NsfNote {
    private static final Map<Long, OpenNote> NOTES = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong(0x100000);
    private static final AtomicInteger NEW_ITEM_IDS = new AtomicInteger(0x40000000);
    private static final int ERR_ITEM_NOT_FOUND = 546;

    private NsfNote() {
    }

    /** An item of an open note; stored is its item in the store, null for one appended since the open. */
    private static final class Entry {
        final int id, flags;
        final String name;
        final byte[] value, file;
        final MailStore.Item stored;
        long address;

        Entry(int id, String name, int flags, byte[] value, byte[] file, MailStore.Item stored) {
            this.id = id;
            this.name = name;
            this.flags = flags;
            this.value = value;
            this.file = file;
            this.stored = stored;
        }
    }

    private static final class OpenNote {
        final MailStore.Db db;
        final MailStore.Note note;
        final List<Entry> items = new ArrayList<>();

        OpenNote(MailStore.Db db, MailStore.Note note) {
            this.db = db;
            this.note = note;
            for (MailStore.Item i : note.items()) items.add(new Entry(i.id, i.name, i.flags, i.value, i.file, i));
        }

        synchronized Entry find(long itemBlockIdPointer) throws NException {
            long id = C.getDWord(itemBlockIdPointer);
            for (Entry e : items) if (e.id == (int) id) return e;
            throw new NException(ERR_ITEM_NOT_FOUND, "No item " + id);
        }
    }

    private static OpenNote open(long hNote) throws NException {
        OpenNote note = NOTES.get(hNote);
        if (note == null) throw new NException(6, "Invalid handle " + hNote);
        return note;
    }

    public static long NSFNoteOpenExt(long hDb, int noteId, int flags) throws NException {
        MailStore.Db db = Nsf.database(hDb);
        MailStore.Note note = db.note(noteId);
        if (note == null) throw new NException(549, "Invalid or nonexistent document " + Integer.toHexString(noteId));
        long handle = HANDLES.incrementAndGet();
        NOTES.put(handle, new OpenNote(db, note));
        return handle;
    }

    public static void NSFNoteClose(long hNote) throws NException {
        if (NOTES.remove(hNote) == null) throw new NException(6, "Invalid handle " + hNote);
    }

    /** Writes the open note's items back to the store: removed items go, appended ones are added. */
    public static void NSFNoteUpdateExtended(long hNote, int flags) throws NException {
        OpenNote open = open(hNote);
        synchronized (open) {
            for (MailStore.Item stored : open.note.items()) {
                if (open.items.stream().noneMatch(e -> e.stored == stored)) open.note.remove(stored);
            }
            for (Entry e : open.items) if (e.stored == null) open.note.append(e.name, e.flags, e.value, e.file);
            open.items.clear();
            for (MailStore.Item i : open.note.items()) open.items.add(new Entry(i.id, i.name, i.flags, i.value, i.file, i));
        }
        MailStore.get().changed(open.db);
    }

    /** Calls back for each item in note order; a non-zero answer stops the scan and is thrown. */
    public static void NSFItemScan(long hNote, NSFITEMSCANPROC callback) throws NException {
        List<Entry> items;
        OpenNote open = open(hNote);
        synchronized (open) {
            items = new ArrayList<>(open.items);
        }
        for (Entry e : items) {
            long status = callback.callback(e.flags, 0, e.name, e.value.length, 0);
            if (status != 0) throw new NException((int) status, "Item scan stopped at " + e.name);
        }
    }

    public static void NSFItemInfo(long hNote, String name, long itemBlockIdPointer, int[] type, long valueBlockIdPointer,
            long[] valueLength) throws NException {
        OpenNote open = open(hNote);
        synchronized (open) {
            info(open, 0, name, itemBlockIdPointer, type, valueBlockIdPointer, valueLength);
        }
    }

    /** The next item of that name after the one the BLOCKID at previous names (previous may be the return). */
    public static void NSFItemInfoNext(long hNote, long previousItemBlockIdPointer, String name, long itemBlockIdPointer,
            int[] type, long valueBlockIdPointer, long[] valueLength) throws NException {
        OpenNote open = open(hNote);
        synchronized (open) {
            int from = open.items.indexOf(open.find(previousItemBlockIdPointer)) + 1;
            info(open, from, name, itemBlockIdPointer, type, valueBlockIdPointer, valueLength);
        }
    }

    private static void info(OpenNote open, int from, String name, long itemBlockIdPointer, int[] type,
            long valueBlockIdPointer, long[] valueLength) throws NException {
        for (Entry e : open.items.subList(from, open.items.size())) {
            if (!e.name.equalsIgnoreCase(name)) continue;
            if (e.address == 0) {
                e.address = C.malloc(e.value.length);
                C.write(e.address, e.value);
            }
            C.putDWord(itemBlockIdPointer, e.id);
            C.putWord(itemBlockIdPointer + 4, 0);
            C.putDWord(valueBlockIdPointer, e.address);
            C.putWord(valueBlockIdPointer + 4, 0);
            type[0] = C.getWord(e.address);
            valueLength[0] = e.value.length;
            return;
        }
        throw new NException(ERR_ITEM_NOT_FOUND, "Note item not found: " + name);
    }

    public static void NSFItemDeleteByBLOCKID(long hNote, long itemBlockIdPointer) throws NException {
        OpenNote open = open(hNote);
        synchronized (open) {
            open.items.remove(open.find(itemBlockIdPointer));
        }
    }

    /** Appends an item whose value (type WORD first) is valueLength bytes of the block the BLOCKID names. */
    public static void NSFItemAppendByBLOCKID(long hNote, int itemFlags, String name, long valueBlockIdPointer,
            long valueLength, long itemBlockIdPointer) throws NException {
        OpenNote open = open(hNote);
        byte[] value = C.read(Os.OSLockBlock(valueBlockIdPointer), (int) valueLength);
        Entry e = new Entry(NEW_ITEM_IDS.incrementAndGet(), name, itemFlags, value, null, null);
        synchronized (open) {
            open.items.add(e);
        }
        if (itemBlockIdPointer != 0) {
            C.putDWord(itemBlockIdPointer, e.id);
            C.putWord(itemBlockIdPointer + 4, 0);
        }
    }

    /** Removes the $FILE item the BLOCKID names, and so the attached file. */
    public static void NSFNoteDetachFile(long hNote, long itemBlockIdPointer) throws NException {
        NSFItemDeleteByBLOCKID(hNote, itemBlockIdPointer);
    }
}
