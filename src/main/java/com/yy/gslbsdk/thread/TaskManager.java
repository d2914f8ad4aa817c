package com.yy.gslbsdk.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs submitted tasks on one worker thread, in the order they were submitted.
 */
public class TaskManager {
    private static final TaskManager instance = new TaskManager();
    /**
     * This thread is separate from AsynTaskMgr's, so order holds only among tasks submitted here.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TaskManager getInstance() {
        return instance;
    }

    public void submit(HttpTask task) {
        executor.execute(task);
    }
}
