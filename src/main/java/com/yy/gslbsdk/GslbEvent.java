package com.yy.gslbsdk;

/**
 * Hands the SDK's messages to the app, through the listener that the app sets.
 */
public enum GslbEvent {
    INSTANCE;

    public interface GslbEventListener {
        void onMessage(String msg);
    }

    private volatile GslbEventListener listener = null;

    public void setListener(GslbEventListener listener) {
        this.listener = listener;
    }

    public void onMessage(String msg) {
        // Read the field once, so a listener cleared by another thread after the null check is
        // never called as null.
        GslbEventListener current = listener;
        if (current != null) {
            current.onMessage(msg);
        }
    }
}
