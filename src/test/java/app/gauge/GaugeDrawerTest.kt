/*
 * Checks GaugeDrawer under Robolectric with native graphics: the pixels and save count of a drawn
 * gauge, and where fitRect places the rect for every ScaleType.
 */
package app.gauge

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import app.gauge.GaugeDrawer.ScaleType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GaugeDrawerTest {

    @Test
    fun drawGaugeDrawsIntoTheFittedRectAndRestoresTheCanvas() {
        val bitmap = Bitmap.createBitmap(216, 108, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        val canvas = Canvas(bitmap)
        GaugeDrawer.drawGauge(canvas, RuntimeEnvironment.getApplication(), RectF(0f, 0f, 216f, 108f),
            ScaleType.AspectFit, 200f, 1f, "MPH")
        // A count back at 1 means drawGauge restored every save it made.
        assertEquals(1, canvas.saveCount)
        // The centre turns black, while points near the left and right edges keep the gray fill.
        assertEquals(listOf(Color.GRAY, Color.BLACK, Color.GRAY),
            listOf(bitmap.getPixel(30, 54), bitmap.getPixel(108, 55), bitmap.getPixel(190, 54)))
        // the full fill wedge leaves the centre value, drawn before it, in sight
        assertTrue((83..133).any { x -> (35..53).any { y -> bitmap.getPixel(x, y) == Color.WHITE } })
    }

    @Test
    fun fitRectScalesByEachTypeAndCopiesANullOrEqualTarget() {
        val design = RectF(0f, 0f, 108f, 108f)
        val target = RectF(0f, 0f, 324f, 216f)
        fun fit(type: ScaleType?, input: RectF, target: RectF?) = RectF().also { GaugeDrawer.fitRect(type, input, target, it) }
        // Fitting 108 × 108 into 324 × 216 gives, in declaration order: scale 2 centred across
        // (left 54), scale 3 centred down (top −54), the target itself, and unscaled centred at
        // (108, 54).
        assertEquals(listOf(RectF(54f, 0f, 270f, 216f), RectF(0f, -54f, 324f, 270f), target, RectF(108f, 54f, 216f, 162f)),
            ScaleType.values().map { fit(it, design, target) })
        // A null target leaves the input unchanged.
        assertEquals(design, fit(ScaleType.AspectFit, design, null))
        assertEquals(RectF(), fit(ScaleType.AspectFit, RectF(), RectF()))
    }
}
