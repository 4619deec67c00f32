/*
 * Wraps a runnable so that, once posted to the main-thread handler, it posts itself again every
 * delayMillis while scheduled stays true.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * A runnable repeated on the main thread: once posted, action runs the given runnable and posts
 * itself again every delayMillis while scheduled is true.
 */
public class DelayedRunnable
{
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable action;
    public long delayMillis = 500L;
    public boolean scheduled;

    public DelayedRunnable(final Runnable runnable)
    {
        this.action = new Runnable()
        {
            @Override
            public void run()
            {
                runnable.run();

                // This is checked after the run, so clearing scheduled stops the chain once the
                // current run ends.
                if (DelayedRunnable.this.scheduled)
                {
                    // Here this is action itself, so passing action to handler.removeCallbacks
                    // drops the pending post.
                    DelayedRunnable.this.handler.postDelayed(this, DelayedRunnable.this.delayMillis);
                }
            }
        };
    }
}
