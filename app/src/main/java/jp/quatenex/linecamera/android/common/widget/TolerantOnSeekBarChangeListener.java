/*
 * Wraps a SeekBar listener and filters what it hears. Progress near a set value snaps to that
 * value. User changes can be debounced so the wrapped listener hears only a value that stayed put
 * for the delay. On release, a move smaller than a fraction of the maximum is undone. Debouncing
 * posts on the bar saved in onStartTrackingTouch, so tracking must start before user changes
 * arrive.
 */
package jp.quatenex.linecamera.android.common.widget;

import android.widget.SeekBar;

public class TolerantOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    private static final int SNAPPING_NONE = 0;
    private static final int SNAPPING_FIRST = 1;
    private static final int SNAPPING_CONTINUE = 2;

    private int snappingProgress;
    private int snappingRange;
    private int snappingState = SNAPPING_NONE;

    private int progressChangeDelayMs;
    /**
     * Multiplied by getMax(), so it acts as a fraction: 0.05 with max 100 gives a threshold of 5.
     */
    private float stopTrackingTolerant;

    private SeekBar currentTrackingSeekBar;
    private int lastNotifiedProgress = -1;
    /**
     * Reads the progress when it runs rather than when it was posted, so only the latest value is
     * delivered, and records that value for the release check.
     */
    private Runnable onProgressChangedRunnable = new Runnable() {
        @Override
        public void run() {
            int newProgress = currentTrackingSeekBar.getProgress();
            TolerantOnSeekBarChangeListener.this.listener.onProgressChanged(
                    TolerantOnSeekBarChangeListener.this.currentTrackingSeekBar,
                    newProgress,
                    true
            );
            lastNotifiedProgress = newProgress;
        }
    };

    private final SeekBar.OnSeekBarChangeListener listener;

    public TolerantOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setSnapping(int progress, int snappingRange) {
        this.snappingProgress = progress;
        this.snappingRange = snappingRange;
    }

    public void setProgressChangeDelay(int delay) {
        this.progressChangeDelayMs = delay;
    }

    public void setStopTrackingTolerant(float percent) {
        this.stopTrackingTolerant = percent;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        lastNotifiedProgress = seekBar.getProgress();
        listener.onStartTrackingTouch(seekBar);
        currentTrackingSeekBar = seekBar;
        snappingState = SNAPPING_NONE;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {

        // With target 50 and range 5: a user move to 53 enters FIRST and forces 50; the resulting
        // callback is passed on as a user change and moves the state to CONTINUE. Later moves
        // within range force 50 again, and their non-user callbacks are dropped. A move to 56
        // resets the state to NONE and passes through.
        if (snappingRange > 0) {
            if (snappingState == SNAPPING_FIRST) {
                fromUser = true;
                snappingState = SNAPPING_CONTINUE;

            } else if (Math.abs(progress - snappingProgress) < snappingRange) {
                if (fromUser) {
                    if (snappingState == SNAPPING_NONE) {
                        snappingState = SNAPPING_FIRST;
                    }
                    if (progress != snappingProgress) {
                        seekBar.setProgress(snappingProgress);
                        return;
                    } else {
                        snappingState = SNAPPING_CONTINUE;
                    }
                } else {
                    if (snappingState == SNAPPING_CONTINUE) {
                        return;
                    }
                }
            } else {
                snappingState = SNAPPING_NONE;
            }
        }

        handleOnProgressChanged(seekBar, progress, fromUser);
    }

    private void handleOnProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Each user change cancels the pending delivery and reposts it, so the wrapped listener is
        // called only once progress has rested for the delay.
        if (fromUser && progressChangeDelayMs > 0) {
            currentTrackingSeekBar.removeCallbacks(onProgressChangedRunnable);

            currentTrackingSeekBar.postDelayed(onProgressChangedRunnable, progressChangeDelayMs);
        } else {
            this.listener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        snappingState = SNAPPING_NONE;

        if (progressChangeDelayMs > 0) {

            currentTrackingSeekBar.removeCallbacks(onProgressChangedRunnable);

            // With max 100 and tolerance 0.05, when 40 was last delivered, a release at 44 is put
            // back to 40 and a release at 46 is delivered at once.
            if (Math.abs(lastNotifiedProgress - seekBar.getProgress()) > (int) (seekBar.getMax() * stopTrackingTolerant) ) {
                onProgressChangedRunnable.run();

            } else {

                seekBar.setProgress(lastNotifiedProgress);
            }
        }
        currentTrackingSeekBar = null;
        this.listener.onStopTrackingTouch(seekBar);

    }

}
