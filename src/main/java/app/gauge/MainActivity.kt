/*
 * Builds a GaugeRenderer from the Intent's render-data map and gives it one timestamp per frame.
 * It then shows a View that draws through the renderer and schedules its own next redraw.
 */
package app.gauge

import android.app.Activity
import android.graphics.Canvas
import android.os.Bundle
import android.view.View

/**
 * Opens the overlay for the render-data map in the Intent's "renderData" extra and draws one
 * frame every 1 / frameRate s.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val renderData = intent.getSerializableExtra("renderData") as HashMap<String, Any?>
        val renderer = GaugeRenderer(renderData, this)
        val frameRate = renderData["frameRate"] as? Double ?: 30.0
        val fileDuration = renderData["fileDuration"] as? Double ?: 100.0
        var frame = 0L
        // With the defaults of 30 fps and 100 s this adds frames 0 to 2999, in microseconds, so
        // frame 1 is 33333.
        while (frame / frameRate < fileDuration) {
            renderer.timestamps.add((frame * 1E6 / frameRate).toLong())
            frame++
        }
        renderer.initFrameIndex()
        setContentView(object : View(this) {
            override fun onDraw(canvas: Canvas) {
                renderer.onDraw(canvas)
                // The delay is truncated to whole milliseconds: 1000 / 30 gives 33.
                postInvalidateDelayed((1000 / frameRate).toLong())
            }
        })
    }
}
