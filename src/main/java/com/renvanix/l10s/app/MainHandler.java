/*
 * Handler bound to the main thread's looper, taken either from a Context or from the process-wide
 * main looper. Its runOnUiThread runs a task inline when already on that looper's thread and
 * otherwise queues it.
 */
package com.renvanix.l10s.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MainHandler extends Handler
{
    public MainHandler()
    {
        this(requireMainLooper());
    }

    public MainHandler(final Context context)
    {
        this(context.getMainLooper());
    }

    private MainHandler(final Looper looper)
    {
        super(looper);
    }

    /**
     * Running inline keeps the call synchronous for callers already on the handler's thread;
     * posted tasks run later in queue order.
     */
    public void runOnUiThread(final Runnable runnable)
    {
        if (getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        }
        else {
            post(runnable);
        }
    }

    private static Looper requireMainLooper()
    {
        Looper looper = Looper.getMainLooper();
        while (looper == null) {
            try {
                Looper.prepare();
            }
            catch (Exception e) {
            }
            looper = Looper.getMainLooper();
        }
        return looper;
    }
}
