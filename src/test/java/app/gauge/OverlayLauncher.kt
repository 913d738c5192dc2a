/*
 * Runs as a JUnit test under Robolectric. It loads a render-data JSON file, converts it to the
 * plain map MainActivity expects, opens the activity, and draws its content view into a 1920 ×
 * 1080 bitmap once per frame. Only about one frame per second of the clip is saved as a numbered
 * PNG; the other frames are still drawn so the renderer advances one frame per draw.
 */
package app.gauge

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.ViewGroup
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The start command (see README): opens MainActivity, with Robolectric as the Android host, on the
 * render-data JSON file given as -Ddata (examples/example.json by default) and writes the frames
 * the screen draws, one a second of the clip, to target/frames as PNG files.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayLauncher {
    @Test
    fun start() {
        val file = File(System.getProperty("data") ?: "examples/example.json")
        @Suppress("UNCHECKED_CAST")
        val renderData = plain(JSONObject(file.readText())) as HashMap<String, Any?>
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("renderData", renderData))
            .setup().get()
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

        val frameRate = renderData["frameRate"] as? Double ?: 30.0
        val startTime = renderData["startTime"] as? Double ?: 0.0
        val fileDuration = renderData["fileDuration"] as? Double ?: 100.0
        // One draw per frame from startTime to fileDuration, less one: the defaults of 0 to 100 s
        // at 30 fps give 2999.
        val frames = ((fileDuration - startTime) * frameRate).toInt() - 1
        // Clearing the folder keeps frames from an earlier run out of the count printed at the
        // end.
        val out = File("target/frames").apply { deleteRecursively(); mkdirs() }
        val bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)
        for (frame in 1..frames) {
            bitmap.eraseColor(Color.DKGRAY) // stands in for the video under the overlay
            screen.draw(Canvas(bitmap))
            // At 30 fps this saves frames 1, 31, 61 and so on; max(1, …) keeps the modulus from
            // being 0 when the rate rounds to 0.
            if ((frame - 1) % max(1, frameRate.roundToInt()) == 0) {
                File(out, "frame-%05d.png".format(frame)).outputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }
        }
        println("wrote ${out.list()!!.size} frames of ${file.path} to ${out.absolutePath}")
    }

    /** JSON numbers become Double, arrays lists and objects maps, as loadData reads them. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = plain(value.get(it)) } }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        is Number -> value.toDouble()
        // JSON null becomes Kotlin null, so the activity's as? casts fall back to their defaults.
        JSONObject.NULL -> null
        else -> value
    }
}
