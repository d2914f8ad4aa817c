package com.yy.gslbsdk.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs posted work later, one runnable after another, on one background thread.
 */
public enum AsynTaskMgr {
    INSTANCE;

    /**
     * One thread, so posted runnables never overlap and a slow one delays everything after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void post(Runnable runnable) {
        executor.execute(runnable);
    }
}
