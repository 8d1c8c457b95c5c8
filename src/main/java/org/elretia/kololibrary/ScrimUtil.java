/*
 * Builds a scrim drawable from one color: each gradient stop keeps the base RGB while its alpha
 * falls along a cubic curve from full at the first stop to zero at the last. The gravity picks
 * which edge holds the first stop. The stop colors and fractional endpoints are fixed once, and a
 * shader factory turns them into a LinearGradient sized to the drawable's bounds.
 */
package org.elretia.kololibrary;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;

/**
 * Builds a scrim: a gradient from baseColor at the gravity edge to transparent at the opposite
 * edge, its alpha easing off along a cubic curve.
 */
public class ScrimUtil {

    public static Drawable makeCubicGradientScrimDrawable(int baseColor, int numStops, int gravity) {
        // A count below 2 is raised to 2, so numStops - 1 below is never zero and the gradient
        // always has a start and an end color.
        numStops = Math.max(numStops, 2);

        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.setShape(new RectShape());

        final int[] stopColors = new int[numStops];

        int red = Color.red(baseColor);
        int green = Color.green(baseColor);
        int blue = Color.blue(baseColor);
        int alpha = Color.alpha(baseColor);

        for (int i = 0; i < numStops; i++) {
            // x steps evenly from 0 to 1; with 4 stops it is 0, 1/3, 2/3, 1, so with alpha 255 the
            // alphas are 255, 75, 9 and 0 after truncation.
            float x = i * 1f / (numStops - 1);
            double opacity = Math.pow(1 - x, 3);
            stopColors[i] = Color.argb((int) (alpha * opacity), red, green, blue);
        }

        // The gradient runs from the gravity edge (stop 0) to the opposite edge
        final float startX, endX, startY, endY;
        // A horizontal gravity other than LEFT or RIGHT leaves startX and endX both 0, so the
        // gradient does not vary across the width; the vertical switch works the same way for
        // height.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:  startX = 0; endX = 1; break;
            case Gravity.RIGHT: startX = 1; endX = 0; break;
            default:            startX = 0; endX = 0; break;
        }
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:    startY = 0; endY = 1; break;
            case Gravity.BOTTOM: startY = 1; endY = 0; break;
            default:             startY = 0; endY = 0; break;
        }

        paintDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // The endpoints are fractions of the size: BOTTOM on a 200 px tall drawable runs
                // from y 200 to y 0. A null positions array spaces the stops evenly, and CLAMP
                // holds the end colors beyond the endpoints.
                return new LinearGradient(
                        width * startX, height * startY,
                        width * endX, height * endY,
                        stopColors, null,
                        Shader.TileMode.CLAMP);
            }
        });

        return paintDrawable;
    }
}
