/*
 * Scales a view uniformly about its center by passing the same from and to factors for both axes,
 * so width and height stay in proportion. Constructors optionally add start offset, duration, a
 * listener and fill-after, all routed through one setup that applies accelerate-decelerate easing.
 */
package com.renvanix.l10s.anim;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.ScaleAnimation;

public class ModScaleAnim extends ScaleAnimation
{
    /**
     * RELATIVE_TO_SELF with 0.5 puts the pivot at the view's center, so a 200x100 view scales
     * about the point (100, 50).
     */
    private static final int   RTS   = ScaleAnimation.RELATIVE_TO_SELF;
    private static final float PIVOT = 0.5f;

    public ModScaleAnim(float from, float to, int startOffset, int duration,
                        ModAnimListener modAnimListener)
    {
        super(from, to, from, to, RTS, PIVOT, RTS, PIVOT);
        setParams(startOffset, duration, modAnimListener);
    }

    public ModScaleAnim(float from, float to, int startOffset, int duration)
    {
        super(from, to, from, to, RTS, PIVOT, RTS, PIVOT);
        setParams(startOffset, duration, null);
    }

    public ModScaleAnim(float from, float to,
                        int startOffset, int duration, boolean fillAfter)
    {
        super(from, to, from, to, RTS, PIVOT, RTS, PIVOT);
        setParams(startOffset, duration, null);
        setFillAfter(fillAfter);
    }

    /**
     * Skips the shared setup, leaving offset, duration, listener and interpolator at the
     * superclass defaults.
     */
    public ModScaleAnim(float from, float to)
    {
        super(from, to, from, to, RTS, PIVOT, RTS, PIVOT);
    }

    private void setParams(int startOffset, int duration,
                           ModAnimListener modAnimListener)
    {
        setStartOffset(startOffset);
        setDuration(duration);
        setAnimationListener(modAnimListener);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }
}
