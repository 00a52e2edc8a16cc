/*
 * Stand-in for the mail client's context of an open mail-store view: the replica ID of the view's database.
 */
package com.ibm.workplace.noteswc;

public class NotesViewContext {
    private final String replicaID;

    public NotesViewContext(String replicaID) {
        this.replicaID = replicaID;
    }

    public String getReplicaID() {
        return replicaID;
    }
}
