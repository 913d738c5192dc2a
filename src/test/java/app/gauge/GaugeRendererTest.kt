/*
 * Runs MainActivity under Robolectric with native graphics and checks what GaugeRenderer draws.
 * Screen renders each frame into a fresh Recorder over a gray-erased bitmap, so tests can read
 * both the drawn texts with their colours and single pixels. renderData gives a three-sample track
 * at 10 fps with four lap times, and entries passed in override its keys.
 */
package app.gauge

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Erased into the bitmap before every frame, so a pixel still equal to it was left undrawn.
 */
private const val BACKGROUND = Color.GRAY

/** One dataArray row, in TelemetrySample order; velocity 12, 16 m/s is 72 km/h or 44 mph. */
private fun row(time: Double, lap: Int = 0, lat: Double = 0.0, lon: Double = 0.0, gForceX: Double = 0.0,
                rpm: Double = 6000.0, throttle: Double = 50.0, brake: Double = 0.5) =
    listOf(time, lap.toDouble(), lat, lon, gForceX, 0.0, 12.0, 16.0, rpm, 7000.0, 8000.0, throttle, brake)

/** Frames are 0.1 s apart, so the first frame (0.1 s) shows sample 1: throttle 40 of 10..90, brake 0.1. */
private fun renderData(vararg entries: Pair<String, Any?>, rows: List<List<Double>> = listOf(
    row(0.0, lon = -0.001, throttle = 10.0), row(1.0, lon = 0.001, throttle = 40.0, brake = 0.1),
    row(2.0, lat = 0.001, throttle = 90.0))) = hashMapOf<String, Any?>(
    "dataArray" to rows, "lapTimes" to listOf(30.0, 31.0, 30.5, 20.0), "frameRate" to 10.0,
    "fileDuration" to 60.0, "upperColor" to "FFFFFF", "lowerColor" to "FFFF00").apply { putAll(entries) }

/** Draws into a bitmap and keeps each text it is asked to draw, with its colour. */
private class Recorder(val bitmap: Bitmap = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888)) : Canvas(bitmap) {
    /**
     * Keyed by text, so a text drawn twice keeps only its last colour.
     */
    val texts = LinkedHashMap<String, Int>()

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        texts[text] = paint.color
        super.drawText(text, x, y, paint)
    }

    override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) {
        texts[text.substring(start, end)] = paint.color
        super.drawText(text, start, end, x, y, paint)
    }
}

/** MainActivity opened on render data; frame() draws its next frame, 1000 x 600, over a gray video. */
private class Screen(data: HashMap<String, Any?>) {
    /**
     * setup drives the activity through creation and resume, so onCreate has already set the View
     * that is the content's only child.
     */
    private val view = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("renderData", data))
        .setup().get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    var canvas = Recorder()

    fun frame() = apply {
        // A new Recorder per frame limits texts to this frame's draws, while the same bitmap is
        // reused and erased.
        canvas = Recorder(canvas.bitmap.apply { eraseColor(BACKGROUND) })
        view.draw(canvas)
    }

    val texts get() = canvas.texts
    /**
     * Matches the mm:ss.hh timer format, such as 00:29.60.
     */
    val timer get() = texts.keys.firstOrNull { it.matches(Regex("\\d\\d:\\d\\d\\.\\d\\d")) }
    val lapLabel get() = texts.keys.firstOrNull { it.startsWith("LAP") }
    fun pixel(x: Number, y: Number) = canvas.bitmap.getPixel(x.toInt(), y.toInt())
}

/**
 * LED i sits at x = 390 + i × 220 / 14 + 6.3, so LED 1 is near 412.0.
 */
private fun led(i: Int) = arrayOf(390 + i * 220 / 14f + 6.3f, 554.6f)

private fun isGreen(c: Int) = Color.green(c) > 200 && Color.red(c) < 100 && Color.blue(c) < 100

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GaugeRendererTest {

    @Test
    fun startSkipsToStartTimeAndDrawsTheFramesInOrder() {
        // With frames 0.1 s apart and startTime 29.5, the first frame drawn is at 29.6 s, still
        // inside the 30 s out lap.
        val screen = Screen(renderData("startTime" to 29.5)).frame()
        assertEquals(listOf("LAP OUT", "00:29.60"), listOf(screen.lapLabel, screen.timer))
        repeat(6) { screen.frame() }
        // Six more frames reach 30.2 s, which is 0.2 s past the end of the 30 s out lap.
        assertEquals(listOf("LAP 1", "00:00.20"), listOf(screen.lapLabel, screen.timer))
    }

    @Test
    fun headerShowsLabelsInUpperColorAndTheLogoAndFallsBackToBlack() {
        val labels = listOf("Ring", "Heat 2", "Car 7", "Dry")
        // lowerColor cannot be parsed, so text in the lower colour falls back to black.
        val screen = Screen(renderData(*labels.mapIndexed { i, l -> "label$i" to l }.toTypedArray(),
            "upperColor" to "FF00FF00", "lowerColor" to "nothex")).frame()
        assertEquals(labels.map { Color.GREEN }, labels.map { screen.texts[it] })
        assertEquals(Color.BLACK, screen.texts[screen.timer])
        assertEquals(listOf(BACKGROUND, 0xFFFF8C00.toInt()), listOf(screen.pixel(790, 5), screen.pixel(900, 5)))
    }

    @Test
    fun lapTimerRunsAndPulsesTheCompletedLapAndLabelsTheLaps() {
        // The laps run out 0–2 s, lap 1 2–5 s, lap 2 5–8 s and in lap 8–10 s; frames[i] is at (i +
        // 1) × 0.1 s.
        val screen = Screen(renderData("lapTimes" to listOf(2.0, 3.0, 3.0, 2.0)))
        val frames = (1..99).map { screen.frame(); Triple(screen.lapLabel, screen.timer, screen.texts[screen.timer]) }
        assertEquals(listOf("LAP OUT", "LAP 1", "LAP 2", "LAP IN"), frames.map { it.first }.distinct())
        assertEquals(Triple("LAP 1", "00:01.00", Color.YELLOW), frames[29])
        val (_, pulse, color) = frames[54] // 0.5 s into lap 2: lap 1's time at 0.6 alpha
        // 153 is 0.6 × 255, and OR-ing full alpha back in shows the colour is still yellow.
        assertEquals(listOf("00:03.00", 153, Color.YELLOW), listOf(pulse, Color.alpha(color!!), color or 0xFF000000.toInt()))
    }

    @Test
    fun bestLapIsTheEarliestFastestBetweenOutAndInLap() {
        // The 30.25 s tie between laps 2 and 3 goes to the earlier one, lap 2; the 40 s out lap
        // and the 20 s in lap are not ranked.
        assertTrue("BEST: 2 | 00:30.25" in Screen(renderData("lapTimes" to listOf(40.0, 31.5, 30.25, 30.25, 20.0))).frame().texts)
        assertFalse(Screen(renderData("lapTimes" to listOf(40.0, 20.0))).frame().texts.keys.any { it.startsWith("BEST") })
    }

    @Test
    fun trackMapClosesLapOneOrDrawsTheWholeTrackOpenWithTheMarker() {
        // A square: lap 1 runs NW, NE, SE, SW; the last sample is its centre, in lap 2 or in lap 1.
        for ((lastLap, closed) in listOf(2 to true, 1 to false)) {
            val rows = listOf(0.005 to -0.005, 0.005 to -0.005, 0.005 to 0.005, -0.005 to 0.005, -0.005 to -0.005, 0.0 to 0.0)
                .mapIndexed { i, (lat, lon) -> row(i.toDouble(), if (i == 0) 0 else if (i == 5) lastLap else 1, lat, lon) }
            val screen = Screen(renderData(rows = rows)).frame()
            // Only with the last sample in lap 2 is lap 1 complete and drawn closed; otherwise the
            // line runs on to the centre, so exactly one of the two points is white.
            assertEquals(closed, screen.pixel(650, 525) == Color.WHITE) // SW back to NW
            assertEquals(!closed, screen.pixel(677, 552) == Color.WHITE) // SW on to the centre
            assertEquals(Color.rgb(3, 154, 235), screen.pixel(650, 470)) // sample 1, at NW
            assertNotEquals(BACKGROUND, screen.pixel(705, 490))
        }
    }

    @Test
    fun ggPlotDrawsTheCurrentDotClampedAndTheTrailColouredByRpm() {
        // Sample 1, which the first frame shows, has gForceX 3.0 and rpm 7000, equal to its
        // shiftRpm.
        val screen = Screen(renderData(rows = listOf(row(0.0, lon = -0.001, rpm = 0.0), row(1.0, gForceX = 3.0, rpm = 7000.0), row(2.0)))).frame()
        assertTrue(isGreen(screen.pixel(230, 525))) // 2.1 g left of the centre
        val trail = screen.pixel(285, 525)
        assertTrue(Color.red(trail) > 200 && Color.green(trail) < 100)
        assertNotEquals(BACKGROUND, screen.pixel(300, 470))
    }

    @Test
    fun pedalBarsScaleThrottleOverItsRangeAndFloorAtAQuarter() {
        val screen = Screen(renderData()).frame()
        // Throttle (40 − 10) / (90 − 10) = 37.5% shows as 38%, and brake 0.1 shows as 10%.
        assertTrue(screen.texts.keys.containsAll(listOf("TPS", "38%", "BRK", "10%")))
        val tps = screen.pixel(935, 560)
        assertTrue(Color.blue(tps) > Color.red(tps) + 50)
        val brake = screen.pixel(975, 560)
        assertEquals(listOf(Color.red(brake), Color.red(brake)), listOf(Color.green(brake), Color.blue(brake)))
        assertTrue(Color.red(brake) < Color.red(screen.pixel(975, 552)))
    }

    @Test
    fun shiftLightsAreGreenToRpmRedToTheShiftPointAndGrayAfter() {
        val screen = Screen(renderData()).frame()
        // rpm 6000 against maxRpm 8000 and shiftRpm 7000 lights LEDs 1–8 green and LEDs 9–10 red.
        assertEquals(List(8) { Color.GREEN } + List(2) { Color.RED } + List(2) { Color.LTGRAY },
            (1..12).map { screen.pixel(led(it)[0], led(it)[1]) })
    }

    @Test
    fun speedGaugeShowsSpeedAndScaleInMphOrKph() {
        val mph = Screen(renderData()).frame()
        // Velocity (12, 16) has magnitude 20 m/s, which is 44.7 mph and shows as 44; the mph scale
        // steps by 45.
        assertTrue(mph.texts.keys.containsAll(listOf("44", "MPH", "0", "45", "90", "135", "180")))
        val needle = mph.pixel(790, 502)
        assertTrue(Color.red(needle) > 200 && Color.green(needle) < 60)
        val kph = Screen(renderData("globalUseEnglishUnits" to false)).frame()
        // The same 20 m/s is 72 km/h, and the kph scale steps by 60.
        assertTrue(kph.texts.keys.containsAll(listOf("72", "KPH", "0", "60", "120", "180", "240")))
    }

    @Test
    fun hideOptionsEachHideTheirPart() {
        fun hidden(flag: String) = Screen(renderData(flag to true)).frame()
        hidden("hideTimerLabel").let { assertNull(it.timer); assertFalse(it.texts.keys.any { t -> t.startsWith("BEST") }) }
        hidden("hideSpeedometer").let { assertTrue(it.texts.keys.none { t -> t in listOf("MPH", "44", "TPS", "BRK") }) }
        hidden("hideLaps").let { assertNull(it.lapLabel); assertTrue("TPS" in it.texts) }
        // These pixels were drawn in earlier tests, so background here means the part was skipped.
        assertEquals(BACKGROUND, hidden("mapIsHidden").pixel(705, 490))
        assertEquals(BACKGROUND, hidden("ggPlotIsHidden").pixel(300, 470))
        assertEquals(BACKGROUND, hidden("apexIsHidden").pixel(led(1)[0], led(1)[1]))
    }

    @Test
    fun severalLapsPassInOneFrameAndTheLapStopsAtTheLast() {
        val renderer = GaugeRenderer(renderData("lapTimes" to listOf(30.0, 90.0, 88.0, 40.0)),
            Robolectric.buildActivity(Activity::class.java).get())
        fun frame(seconds: Double) = Recorder().also { renderer.drawLapInfo(it, seconds) }.texts.keys
        assertTrue("01:20.00" in frame(200.0)) // past laps 1 and 2, into lap 2 started at 120
        assertTrue("LAP 2" in frame(200.1))
        frame(1000.0)
        // The laps end at 30, 120, 208 and 248 s. Past the last one the in lap stays current, and
        // 1000.1 − 208 = 792.1 s gives 13:12.10.
        assertEquals(setOf("13:12.10", "LAP IN"), frame(1000.1))
    }

    @Test
    fun lapTimesPadSecondsAndZeroIsZero() {
        val renderer = GaugeRenderer(renderData(), Robolectric.buildActivity(Activity::class.java).get())
        assertEquals(GaugeRenderer.Quadruple(0.0, 0.0, 0.0, 0.0), renderer.decomposeTime(0.0))
        // 61.2 s is 1 min, 1 s and 20 hundredths, with each field padded to two digits.
        assertEquals(listOf("00:00.00", "00:00.17", "01:01.20"), listOf(0.0, 0.17, 61.2).map { renderer.formatLapTime(it) })
    }
}
