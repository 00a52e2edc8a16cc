/*
 * Stand-in for the mail client's menu command dispatcher. The client core's native commands (copy, select
 * all, document properties, ...) are not rebuilt: each command run is handed to the listeners the host
 * registers (the host's main window shows it on its status line).
 */
package com.ibm.workplace.noteswc.menus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;

public final class NotesMenus {
    private static final List<IntConsumer> LISTENERS = new CopyOnWriteArrayList<>();

    private NotesMenus() {
    }

    public static void executeMenuCommand(int command) {
        for (IntConsumer l : LISTENERS) l.accept(command);
    }

    public static void addCommandListener(IntConsumer listener) {
        LISTENERS.add(listener);
    }

    public static void removeCommandListener(IntConsumer listener) {
        LISTENERS.remove(listener);
    }
}
