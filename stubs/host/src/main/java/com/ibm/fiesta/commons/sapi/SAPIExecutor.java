/*
 * Stand-in for the mail client's base of its social-API services: the thread pool their requests run in
 * (threads that may wait for mail-store jobs; never the UI thread).
 */
package com.ibm.fiesta.commons.sapi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SAPIExecutor {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Social API request");
        t.setDaemon(true);
        return t;
    });

    protected ExecutorService getExecutorService() {
        return POOL;
    }
}
