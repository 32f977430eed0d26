/*
 * Passes run straight to the wrapped task; it does no rescheduling of its own.
 */
package com.mivorio.dev230101.app214419;

/**
 * Wraps a task that a handler runs again and again.
 */
public class RepeatingRunnable implements Runnable {
    private final Runnable task;

    public RepeatingRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
