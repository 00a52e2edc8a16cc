/*
 * Stand-in for the mail client's dispatcher of IPC requests from Java to the client core. The stand-in has
 * no client core: a request is logged, and no reply is given.
 */
package com.ibm.workplace.noteswc.ipc;

import java.util.logging.Logger;

public class NotesDispatcherService {
    private static final NotesDispatcherService INSTANCE = new NotesDispatcherService();

    public static NotesDispatcherService getInstance() {
        return INSTANCE;
    }

    /** Sends the request; the replies go to reply; returns the client core's result (0: sent). */
    public int sendMessageFromUIThread(String requestXml, byte[][] reply) {
        Logger.getLogger(NotesDispatcherService.class.getName()).info("IPC request to the client core: " + requestXml);
        return 0;
    }
}
