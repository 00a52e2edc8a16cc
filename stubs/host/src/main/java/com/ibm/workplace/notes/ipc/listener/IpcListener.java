/*
 * Stand-in for the mail client's IPC listener: told of each event the client core sends to Java. The host
 * calls the listeners registered at its extension point stubs.host.ipcListeners.
 */
package com.ibm.workplace.notes.ipc.listener;

public interface IpcListener {
    void handleEvent(IpcEvent event);
}
