package com.yy.gslbsdk.thread;

/**
 * A named task: run() hands its name to the callback, which does the task's work.
 */
public class HttpTask implements Runnable {
    public interface TaskCallback {
        void onResult(String strResult);
    }

    private final String name;
    /**
     * Set this before submitting; the executor's hand-off makes it visible to the worker thread.
     */
    private TaskCallback callback = null;

    public HttpTask(String name) {
        this.name = name;
    }

    public void setCallback(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Without a callback, run does nothing.
        if (callback != null) {
            callback.onResult(name);
        }
    }
}
