/*
 * Delivers messages to a listener held only by weak reference, so the handler does not keep it
 * alive; once the listener is collected, messages are dropped.
 */
package com.bytedance.bdtracker;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 弱引用handler，只持有监听器的弱引用
 */
public class WeakHandler extends Handler {
    private final WeakReference<MessageListener> listenerRef;

    public interface MessageListener {
        void onMessage(Message msg);
    }

    public WeakHandler(MessageListener listener) {
        // Binds to the Looper of the creating thread.
        super();
        listenerRef = new WeakReference<MessageListener>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageListener listener = listenerRef.get();
        if (listener != null && msg != null) {
            listener.onMessage(msg);
        }
    }
}
