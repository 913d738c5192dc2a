/*
 * Interpolates linearly between two ARGB colours, mixing alpha, red, green and blue separately by
 * the same fraction and rounding each to the nearest integer.
 */
package app.gauge;

import android.graphics.Color;

/**
 * Mixes two colours channel by channel, alpha included.
 */
class ColorBlender {

    /**
     * Fraction 0 gives color1 and 1 gives color2.
     */
    static int blend(int color1, float fraction, int color2) {
        return Color.argb(
                mix(Color.alpha(color1), fraction, Color.alpha(color2)),
                mix(Color.red(color1), fraction, Color.red(color2)),
                mix(Color.green(color1), fraction, Color.green(color2)),
                mix(Color.blue(color1), fraction, Color.blue(color2)));
    }

    private static int mix(int channel1, float fraction, int channel2) {
        // Example: channels 0 and 255 at fraction 0.5 give round(127.5) = 128.
        return Math.round(channel1 + (channel2 - channel1) * fraction);
    }
}
