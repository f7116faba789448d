package net.zalsalio.simple.support.library.wrappers;

import android.widget.SeekBar;

/**
 * A seek bar listener for callers that only follow the progress; touches are ignored.
 */
public abstract class WrappedSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
