/*
 * Stand-in for the mail client's store key of a mail-store database.
 */
package com.ibm.notes.runtimemap.types;

import com.ibm.csi.keys.IDocumentStoreKey;

public interface INotesDocumentStore extends IDocumentStoreKey {
    /** The server, "" for a local database. */
    String getServerName();

    /** The database's file path. */
    String getDatabaseName();
}
