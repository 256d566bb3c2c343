package com.cysatro.laguNatal;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every 500 ms while started; the screens blink the current
 * time with it while paused.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable action) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                BlinkController.this.handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** A start while started restarts the interval rather than adding a second tick. */
    public void start() {
        this.handler.removeCallbacks(this.tick);
        this.handler.postDelayed(this.tick, INTERVAL_MS);
    }

    public void stop() {
        this.handler.removeCallbacks(this.tick);
    }
}
