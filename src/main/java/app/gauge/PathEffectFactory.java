/*
 * Caches one DashPathEffect built from a single dash and gap pair, and returns the same object
 * until dash, gap or phase differs from the previous call.
 */
package app.gauge;

import android.graphics.DashPathEffect;
import android.graphics.PathEffect;

/**
 * Makes a dash path effect and returns the same one while the arguments stay the same.
 */
class PathEffectFactory {
    private float dash;
    private float gap;
    private float phase;
    private PathEffect effect;

    PathEffect get(float dash, float gap, float phase) {
        // A null effect forces the first build even when every argument is 0.
        if (effect == null || dash != this.dash || gap != this.gap || phase != this.phase) {
            effect = new DashPathEffect(new float[]{dash, gap}, phase);
            this.dash = dash;
            this.gap = gap;
            this.phase = phase;
        }
        return effect;
    }
}
