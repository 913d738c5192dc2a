/*
 * Declares only onDraw, so each subclass alone decides what a frame on the canvas contains.
 */
package v2

import android.graphics.Canvas

/**
 * A renderer draws one frame per onDraw call.
 */
abstract class BaseRenderer {
    abstract fun onDraw(canvas: Canvas)
}
