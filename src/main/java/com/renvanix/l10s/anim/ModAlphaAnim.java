/*
 * Fades a view between two alpha values using Android's AlphaAnimation, with every constructor
 * routing start offset, duration and an optional listener through one shared setup that also
 * applies accelerate-decelerate easing.
 */
package com.renvanix.l10s.anim;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;

public class ModAlphaAnim extends AlphaAnimation
{
    public ModAlphaAnim(float fromAlpha, float toAlpha,
                        int startOffset, int duration)
    {
        super(fromAlpha, toAlpha);
        setParams(startOffset, duration, null);
    }

    public ModAlphaAnim(float fromAlpha, float toAlpha,
                        int startOffset, int duration, boolean fillAfter)
    {
        super(fromAlpha, toAlpha);
        setParams(startOffset, duration, null);
        // Applied after the shared setup; when true, the final alpha stays on the view after the
        // animation ends.
        setFillAfter(fillAfter);
    }

    public ModAlphaAnim(float fromAlpha, float toAlpha,
                        int startOffset, int duration,
                        ModAnimListener modAnimListener)
    {
        super(fromAlpha, toAlpha);
        setParams(startOffset, duration, modAnimListener);
    }

    /**
     * A null listener, as passed by the first two constructors, registers no callbacks.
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
