package com.weldator.game.net;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every periodMs on the thread that made this timer (through a Handler on that
 * thread's Looper; the main thread's when the maker has none). start() schedules the first run
 * one period later; stop() drops the pending run, and no run starts after it.
 */
public class TimerHandler {

    private final Runnable task;
    private final long periodMs;
    private final Handler handler;
    private volatile boolean running = false;

    private final Runnable tick = new Runnable() {
        public void run() {
            if (!running) {
                return;
            }
            task.run();
            // the task may have stopped this timer
            if (running) {
                handler.postDelayed(this, periodMs);
            }
        }
    };

    public TimerHandler(Runnable task, long periodMs) {
        this.task = task;
        this.periodMs = periodMs;
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public synchronized void start() {
        handler.removeCallbacks(tick);
        running = true;
        handler.postDelayed(tick, periodMs);
        AppUtil.debugLog();
    }

    public synchronized void stop() {
        running = false;
        handler.removeCallbacks(tick);
        AppUtil.debugLog();
    }
}
