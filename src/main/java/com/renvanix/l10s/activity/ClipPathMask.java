/*
 * Builds and holds a Path used as a clip shape, either a rectangle with rounded corners or a
 * circle, and can switch a view to software rendering. Shapes are added to the single Path kept by
 * the instance, which getPath returns.
 */
package com.renvanix.l10s.activity;

import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

public class ClipPathMask {
    private Path pathMask = new Path();

    public void hardwareAcceleratorOff(View view) {
        // Hardware-accelerated drawing on older Android versions does not support a
        // non-rectangular Canvas.clipPath, so the view is drawn on a software layer instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void createRoundedCornerMask(int width, int height) {
        if (pathMask == null) return;
        // A radius-20 circle at each corner plus two overlapping rectangles cover the whole area
        // except the corners. For 100x60, the circles sit at (20,20), (80,20), (20,40) and
        // (80,40). The rectangles span x 20..80 at full height and y 20..40 at full width.
        pathMask.addCircle(20, 20, 20, Path.Direction.CW);
        pathMask.addCircle(width - 20, 20, 20, Path.Direction.CW);
        pathMask.addCircle(20, height - 20, 20, Path.Direction.CW);
        pathMask.addCircle(width - 20, height - 20, 20, Path.Direction.CW);
        pathMask.addRoundRect(new RectF(20, 0, width - 20, height), 0, 0, Path.Direction.CW);
        pathMask.addRoundRect(new RectF(0, 20, width, height - 20), 0, 0, Path.Direction.CW);
    }

    public void createCircleMask(int width, int height) {
        if (pathMask == null) return;
        // The circle fills the top width-by-width square and is centred at (width/2, width/2).
        pathMask.addCircle(width / 2, width / 2, width / 2, Path.Direction.CW);
    }

    public Path getPath() {
        return pathMask;
    }
}
