/*
 * Runs Runnables on a chosen Looper by posting them through a Handler. The no-argument constructor
 * targets the main looper, and HttpProtocol also uses the Looper constructor for its worker
 * thread. execute always queues the Runnable, even when it is called on that looper's own thread.
 */
package com.obnoren.protocol.image;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor {
    private final Executor executor;

    public MainThreadExecutor() {
        this(Looper.getMainLooper());
    }

    public MainThreadExecutor(Looper looper) {
        executor = new HandlerExecutor(looper);
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    static class HandlerExecutor implements Executor {
        private final Handler handler;

        public HandlerExecutor(Looper looper) {
            handler = new Handler(looper);
        }

        @Override
        public void execute(Runnable command) {
            // Posted commands run one at a time in the order they were posted.
            handler.post(command);
        }
    }
}
