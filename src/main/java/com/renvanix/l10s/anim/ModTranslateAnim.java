/*
 * Moves a view from its laid-out position by absolute pixel deltas with TranslateAnimation,
 * applying accelerate-decelerate easing and an optional start offset, duration and listener
 * through a shared setup. For example, fromXDelta 0 to toXDelta 100 slides the view 100 pixels
 * right.
 */
package com.renvanix.l10s.anim;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class ModTranslateAnim extends TranslateAnimation
{
    public ModTranslateAnim(float fromXDelta, float toXDelta,
                            float fromYDelta, float toYDelta,
                            int startOffset, int duration)
    {
        super(fromXDelta, toXDelta, fromYDelta, toYDelta);
        setParams(startOffset, duration, null);
    }

    public ModTranslateAnim(float fromXDelta, float toXDelta,
                            float fromYDelta, float toYDelta,
                            int startOffset, int duration,
                            ModAnimListener modAnimListener)
    {
        super(fromXDelta, toXDelta, fromYDelta, toYDelta);
        setParams(startOffset, duration, modAnimListener);
    }

    /**
     * Zero offset and zero duration make the movement complete at once unless a caller sets a
     * duration afterwards.
     */
    public ModTranslateAnim(float fromXDelta, float toXDelta,
                            float fromYDelta, float toYDelta)
    {
        super(fromXDelta, toXDelta, fromYDelta, toYDelta);
        setParams(0, 0, null);
    }

    /**
     * Shared by all three constructors; a null listener registers no callbacks.
     */
    private void setParams(int startOffset, int duration,
                           ModAnimListener modAnimListener)
    {
        setStartOffset(startOffset);
        setDuration(duration);
        setAnimationListener(modAnimListener);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }
}
