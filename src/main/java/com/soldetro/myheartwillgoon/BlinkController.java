/*
 * Wraps an action in a Runnable that runs it and then posts itself again on handler after
 * intervalMillis, for as long as running stays true.
 */
package com.soldetro.myheartwillgoon;

import android.os.Handler;

/**
 * Runs an action every intervalMillis while running is set, as the paused time display blinks.
 * The owner posts blinkTask on handler to start and removes it to stop.
 */
public class BlinkController {

    /**
     * The no-argument constructor binds the handler to the looper of the thread that builds the
     * controller, so blinkTask runs there.
     */
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean running;
    final Runnable blinkTask;

    public BlinkController(final Runnable action) {
        blinkTask = new Runnable() {
            public void run() {
                action.run();
                // The flag is read after the action runs, so clearing it ends the chain after the
                // current run, and removing blinkTask also drops a pending one.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
