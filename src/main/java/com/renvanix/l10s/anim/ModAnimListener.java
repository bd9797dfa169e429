package com.renvanix.l10s.anim;

import android.view.animation.Animation;

/**
 * Callers override only the end of the animation; start and repeat do nothing.
 */
public abstract class ModAnimListener implements Animation.AnimationListener
{
    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
