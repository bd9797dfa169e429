/*
 * A FrameLayout whose drawing, children included, is clipped to a rectangle with radius-20 rounded
 * corners. Both constructors switch the view to a software layer so that the path clip takes
 * effect. onSizeChanged builds the mask from the new size, and draw applies it before anything is
 * painted.
 */
package com.renvanix.l10s.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameLayoutRoundedCorner extends FrameLayout {

    private ClipPathMask clipPathMask = new ClipPathMask();

    public FrameLayoutRoundedCorner(Context context) {
        super(context);
        clipPathMask.hardwareAcceleratorOff(this);
    }

    public FrameLayoutRoundedCorner(Context context, AttributeSet attrs) {
        super(context, attrs);
        clipPathMask.hardwareAcceleratorOff(this);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The mask depends on the final size, so it is built here rather than in the constructors.
        clipPathMask.createRoundedCornerMask(width, height);
    }

    @Override
    public void draw(Canvas canvas) {
        // Clip before super.draw so the background, the view's own drawing and the children all
        // stay inside the mask.
        canvas.clipPath(clipPathMask.getPath());
        super.draw(canvas);
    }
}
