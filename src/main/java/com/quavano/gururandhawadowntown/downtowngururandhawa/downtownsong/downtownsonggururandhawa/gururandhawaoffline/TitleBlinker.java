/*
 * Wraps an action in a self-reposting Runnable on a main-thread Handler, so the action repeats on
 * the UI thread until blinking is cleared or the runnable is removed.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action again and again on the main thread, every delayMillis, while blinking is set.
 * The owner posts blinkRunnable on handler to start and removes it to stop (see
 * Audio443685.startTitleBlink and stopTitleBlink).
 */
public class TitleBlinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable blinkRunnable;
    public long delayMillis = 500;
    public boolean blinking = false;

    public TitleBlinker(final Runnable action) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (action != null) {
                    action.run();
                }
                // Clearing blinking ends the chain after the current run; delayMillis is read on
                // each run.
                if (blinking) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
