/*
 * Runs each WorkUnit's doWork on a cached pool of daemon threads named "ORB worker". Idle threads
 * are reused, and pending work does not keep the JVM from exiting.
 */
package com.ibm.CORBA.iiop;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Daemon worker threads for server requests and colocated copies.
 */
public class ThreadPool {
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ORB worker");
        t.setDaemon(true);
        return t;
    });

    public void startWorkerThread(WorkUnit work) {
        pool.execute(work::doWork);
    }

    public void cleanup() {
        pool.shutdown();
    }
}
