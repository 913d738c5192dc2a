/*
 * Caches one StaticLayout and rebuilds it when the width, alignment, paint or text changes; text
 * is compared by content, while alignment and paint are compared by identity.
 */
package app.gauge;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Makes a StaticLayout and returns the same one while the arguments stay the same.
 */
class TextLayoutFactory {
    private int width;
    private Layout.Alignment alignment;
    private String text;
    private TextPaint paint;
    private StaticLayout layout;

    StaticLayout get(int width, Layout.Alignment alignment, String text, TextPaint paint) {
        // text must be non-null, since equals is called on it; on the first call, layout == null
        // short-circuits before the null this.text is compared.
        if (layout == null || width != this.width || alignment != this.alignment
                || !text.equals(this.text) || paint != this.paint) {
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setAlignment(alignment)
                    .build();
            this.width = width;
            this.alignment = alignment;
            this.text = text;
            this.paint = paint;
        }
        return layout;
    }
}
