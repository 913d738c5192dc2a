/*
 * Caches one two-circle RadialGradient. It is rebuilt only when the GradientColors instance,
 * compared by identity, or any of the six circle values differs from the last call.
 */
package app.gauge;

import android.graphics.Color;
import android.graphics.RadialGradient;
import android.graphics.Shader;

/**
 * Makes a radial gradient between two circles and returns the same one while the arguments stay
 * the same. DECAL leaves everything outside the two circles unpainted.
 */
class ShaderFactory {
    private GradientColors colors;
    private float[] circles;
    private Shader shader;

    Shader get(GradientColors colors, float x0, float y0, float r0, float x1, float y1, float r1) {
        // circles is null until the first build, but shader == null short-circuits before it is
        // indexed.
        float[] c = circles;
        if (shader == null || colors != this.colors || x0 != c[0] || y0 != c[1] || r0 != c[2]
                || x1 != c[3] || y1 != c[4] || r1 != c[5]) {
            long[] packed = new long[colors.colors.length];
            for (int i = 0; i < packed.length; i++) {
                // Color.pack turns each ARGB int into the long colour form that this
                // RadialGradient constructor takes.
                packed[i] = Color.pack(colors.colors[i]);
            }
            shader = new RadialGradient(x0, y0, r0, x1, y1, r1, packed, colors.stops, Shader.TileMode.DECAL);
            this.colors = colors;
            circles = new float[]{x0, y0, r0, x1, y1, r1};
        }
        return shader;
    }
}
