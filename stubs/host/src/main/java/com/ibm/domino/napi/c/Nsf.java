/*
 * Stand-in for the mail client's native database functions over the mail store (stubs.host.mail): a
 * database handle names one of the store's databases.
 */
package com.ibm.domino.napi.c;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.ibm.domino.napi.NException;

import stubs.host.mail.MailStore;

public final class Nsf {
    private static final Map<Long, MailStore.Db> DATABASES = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong(0x100);

    private Nsf() {
    }

    /**
     * Unlike the C API's NSFDbOpenExtended, this stub ignores the options, names handle and
     * modified-time arguments, and only looks path up in the simulated mail store.
     */
    public static long NSFDbOpenExtended(String path, short options, int hNames, Object modifiedTime, Object dataModified,
            Object nonDataModified) throws NException {
        MailStore.Db db = MailStore.get().database(path, false);
        if (db == null) throw new NException(259, "File does not exist: " + path);
        long handle = HANDLES.incrementAndGet();
        DATABASES.put(handle, db);
        return handle;
    }

    public static void NSFDbClose(long hDb) throws NException {
        if (DATABASES.remove(hDb) == null) throw new NException(6, "Invalid handle " + hDb);
    }

    static MailStore.Db database(long hDb) throws NException {
        MailStore.Db db = DATABASES.get(hDb);
        if (db == null) throw new NException(6, "Invalid handle " + hDb);
        return db;
    }
}
