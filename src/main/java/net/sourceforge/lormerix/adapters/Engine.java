/*
 * Runs a file operation on its own thread and reports to the UI through a Handler. setHandler must
 * be called before the thread sends anything, because every send method uses the handler field
 * directly. The FILE_EXISTS exchange works like this: askResolution posts the question, then
 * blocks on the engine's own monitor. It wakes when another thread calls setResolution with a
 * non-zero answer and notifyAll.
 */
package net.sourceforge.lormerix.adapters;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * A background file operation (copy, move, delete). It runs on its own thread and reports to the
 * handler that the commander gives it: PROGRESS while it works, FILE_EXISTS when a target exists
 * (it then waits for setResolution), DONE at the end. Its task id is its start time.
 */
public abstract class Engine extends Thread {

    /** obj: the message (or null), arg1/arg2: the two percentages, data "speed": bytes a second. */
    public static final int PROGRESS = 1;
    /** obj: the question; the engine waits until setResolution is called. */
    public static final int FILE_EXISTS = 2;
    /** obj: the report; arg1: 1 when the panels must be re-read. */
    public static final int DONE = 3;

    /** The answers of Dialogs.FILE_EXIST_DIALOG. */
    public static final int RES_CANCEL = 1;
    public static final int RES_REPLACE_ALL = 10;
    public static final int RES_SKIP_ALL = 12;

    /**
     * Set by the field initializer, so it holds the construction time in milliseconds.
     */
    private final long taskId = System.currentTimeMillis();
    private Handler handler;
    /**
     * 0 means "no answer yet"; askResolution keeps waiting while it stays 0.
     */
    private int resolution = 0;

    public long getTaskId() {
        return taskId;
    }

    public void setHandler(Handler h) {
        handler = h;
    }

    /**
     * Synchronized on the same monitor that askResolution waits on, so the write is seen before
     * the waiter wakes. Passing 0 wakes the waiter, but it goes straight back to waiting.
     */
    public synchronized void setResolution(int r) {
        resolution = r;
        notifyAll();
    }

    protected void sendProgress(String msg, int percent, int secondary, int speed) {
        // obtainMessage(what, arg1, arg2, obj) puts percent in arg1 and secondary in arg2.
        Message m = handler.obtainMessage(PROGRESS, percent, secondary, msg);
        Bundle b = new Bundle();
        b.putInt("speed", speed);
        m.setData(b);
        m.sendToTarget();
    }

    protected void sendDone(String report, boolean refresh) {
        handler.obtainMessage(DONE, refresh ? 1 : 0, 0, report).sendToTarget();
    }

    /**
     * Asks what to do with a target that exists, and waits for the answer: RES_REPLACE_ALL,
     * RES_SKIP_ALL or RES_CANCEL (also when the engine is stopped).
     */
    protected synchronized int askResolution(String question) {
        // Cleared before posting, so an answer left from an earlier question is not taken as this
        // one.
        resolution = 0;
        handler.obtainMessage(FILE_EXISTS, question).sendToTarget();
        try {
            // The loop re-checks after every wake-up, covering spurious wake-ups and notifies that
            // carry no answer.
            while (resolution == 0) {
                wait();
            }
        } catch (InterruptedException e) {
            // An interrupt, as when the engine is stopped, counts as a cancel.
            return RES_CANCEL;
        }
        return resolution;
    }
}
