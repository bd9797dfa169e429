/*
 * Rotates a view around its own center by pivoting at half its width and height, with constructors
 * optionally setting start offset, duration and whether the end angle persists. Unlike the sibling
 * animations, no interpolator or listener is set here.
 */
package com.renvanix.l10s.anim;

import android.view.animation.RotateAnimation;

public class ModRotateAnim extends RotateAnimation
{
    private static final int   RTS   = RotateAnimation.RELATIVE_TO_SELF;
    private static final float PIVOT = 0.5f;

    public ModRotateAnim(float from, float to, int startOffset, int duration)
    {
        super(from, to, RTS, PIVOT, RTS, PIVOT);
        setParams(startOffset, duration);
    }

    public ModRotateAnim(float from, float to,
                         int startOffset, int duration, boolean fillAfter)
    {
        super(from, to, RTS, PIVOT, RTS, PIVOT);
        setParams(startOffset, duration);
        setFillAfter(fillAfter);
    }

    /**
     * Leaves offset and duration at the superclass defaults.
     */
    public ModRotateAnim(float from, float to)
    {
        super(from, to, RTS, PIVOT, RTS, PIVOT);
    }

    private void setParams(int startOffset, int duration)
    {
        setStartOffset(startOffset);
        setDuration(duration);
    }
}
