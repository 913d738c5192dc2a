/*
 * Keeps the caller's colour and stop arrays by reference, and ShaderFactory caches per instance
 * identity.
 */
package app.gauge;

/**
 * Colours of a gradient and the stop, 0 to 1, at which each one is reached.
 */
class GradientColors {
    final int[] colors;
    final float[] stops;

    GradientColors(int[] colors, float[] stops) {
        this.colors = colors;
        this.stops = stops;
    }
}
