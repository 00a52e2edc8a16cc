/*
 * Stand-in for the mail client's Java UI API: the address of a database.
 */
package com.ibm.notes.java.api.data;

public class NotesDatabaseData {
    private final String server, filePath;

    public NotesDatabaseData(String server, String filePath) {
        this.server = server;
        this.filePath = filePath;
    }

    public String getServer() {
        return server;
    }

    public String getFilePath() {
        return filePath;
    }
}
