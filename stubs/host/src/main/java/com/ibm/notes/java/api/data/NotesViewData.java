/*
 * Stand-in for the mail client's Java UI API: the address of a view (folder) of a database.
 */
package com.ibm.notes.java.api.data;

public class NotesViewData {
    private final NotesDatabaseData databaseData;

    public NotesViewData(NotesDatabaseData databaseData) {
        this.databaseData = databaseData;
    }

    public NotesDatabaseData getDatabaseData() {
        return databaseData;
    }
}
