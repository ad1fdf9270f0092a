/*
 * Runs the countdown by reposting one Runnable on a main-looper Handler. start fixes an absolute
 * deadline on the elapsedRealtime clock, and each run works out the time left from that deadline.
 * start, cancel and the Runnable all lock the timer, and the cancelled flag stops the next post
 * even when onTick itself calls cancel.
 */
package com.bytedance.ttgame.framework.module.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** Counts down on the main looper: onTick every interval, onFinish at the end; cancel stops both. */
public abstract class CountDownTimer {
    private final long millisInFuture;
    private final long countDownInterval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long stopTimeInFuture;
    private boolean cancelled;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            synchronized (CountDownTimer.this) {
                if (cancelled) {
                    return;
                }
                long left = stopTimeInFuture - SystemClock.elapsedRealtime();
                if (left <= 0) {
                    onFinish();
                    return;
                }
                onTick(left);
                if (!cancelled) {
                    // The delay is capped by the time left: 2500 ms left with a 1000 ms interval
                    // posts in 1000 ms, while 400 ms left posts in 400 ms.
                    handler.postDelayed(this, Math.min(left, countDownInterval));
                }
            }
        }
    };

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public final synchronized CountDownTimer start() {
        cancelled = false;
        // Dropping any pending tick keeps a restart from running two chains.
        handler.removeCallbacks(tick);
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
        handler.post(tick);
        return this;
    }

    public final synchronized void cancel() {
        cancelled = true;
        handler.removeCallbacks(tick);
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();
}
