/*
 * Stand-in for the mail client's managed-settings scope: the settings an administrator gives the desktop.
 * The node of a qualifier is the instance preference node of that name, so a plug-in's own preference store
 * and its managed settings are one store, which the plug-ins also write. The administrator's values are read
 * at the first getNode from the properties file named by the system property managed.settings (lines
 * "qualifier/key=value") and put into those nodes, and read again whenever the administrator changes that
 * file while the client runs; a user's change lasts until they are read again.
 */
package com.ibm.rcp.managedsettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class ManagedSettingsScope {
    public static final String SETTINGS_FILE = "managed.settings";

    private static boolean loaded;

    public IEclipsePreferences getNode(String qualifier) {
        load();
        return InstanceScope.INSTANCE.getNode(qualifier);
    }

    private static synchronized void load() {
        if (loaded) return;
        loaded = true;
        String name = System.getProperty(SETTINGS_FILE);
        if (name == null) return;
        File file = new File(name);
        read(file);
        Thread watcher = new Thread(() -> {
            long seen = file.lastModified();
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                if (file.lastModified() != seen) {
                    seen = file.lastModified();
                    read(file);
                }
            }
        }, "managed settings");
        watcher.setDaemon(true);
        watcher.start();
    }

    private static void read(File file) {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        } catch (IOException e) {
            Platform.getLog(ManagedSettingsScope.class).error("managed settings not read from " + file, e);
        }
        for (String name : settings.stringPropertyNames()) {
            int slash = name.indexOf('/');
            if (slash > 0) {
                InstanceScope.INSTANCE.getNode(name.substring(0, slash)).put(name.substring(slash + 1), settings.getProperty(name));
            }
        }
    }
}
