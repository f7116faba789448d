package net.zalsalio.simple.support.library.wrappers;

import android.view.animation.Animation;

/**
 * An animation listener for callers that follow start and end; repeats are ignored.
 */
public abstract class WrapperAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
