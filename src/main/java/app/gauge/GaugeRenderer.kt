/*
 * Draws a telemetry overlay onto an Android Canvas one video frame at a time: header text and
 * logo, a lap timer and label, a track map with a position dot, a g-force plot, throttle and brake
 * bars, a row of shift LEDs and a speed gauge. The constructor reads samples, lap times and
 * display settings from renderData through loadData. After that, onDraw runs once per frame, turns
 * that frame's timestamp into seconds and moves sampleIndex forward until the elapsed sample time
 * catches up. The draw helpers pass state through fields: drawHeader sets mapRect and ggRect,
 * drawTrack sets the projection that drawCurrentMarker uses, and drawLapInfo sets the font the
 * pedal text uses, so the call order in onDraw matters. sampleIndex, peakSpeed and the lap
 * counters only move forward; nothing in the class moves them back.
 */
package app.gauge

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint

import java.io.IOException

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sqrt

import v2.BaseRenderer

/**
 * All configuration comes from renderData in the constructor. activity supplies the logo and font
 * assets and is passed on to GaugeDrawer.
 */
class GaugeRenderer(private val renderData: HashMap<String, Any?>, private val activity: Activity) : BaseRenderer() {
    /**
     * Projection state for projectToPoint. drawTrack overwrites these five fields on every call,
     * using the map rectangle size and the bounds of all samples, so they hold usable values only
     * after drawTrack has run.
     */
    private var mapWidth: Double = 0.0
    private var mapHeight: Double = 0.0
    private var centerLon: Double = 0.0
    private var centerLat: Double = 0.0
    private var scale: Double = 0.0

    private var hideTimerLabel: Boolean = false
    private var hideSpeedometer: Boolean = false
    private var hideLaps: Boolean = false
    private var hideMap: Boolean = false
    private var hideGgPlot: Boolean = false
    private var hideApex: Boolean = false
    private var typeface: Typeface? = null
    private var startTime: Double = 0.0
    private var fileDuration: Double = 0.0

    private var logo: Bitmap? = null

    // Animation state
    private var sampleIndex = 0
    /**
     * Highest whole speed seen so far, in display units; it only grows, through max in onDraw.
     */
    private var peakSpeed = 0

    // Lap timer state
    private var frameIndex: Int = 0
    /**
     * Index into lapTimes of the lap being timed. 0 is the out lap and lapTimes.size - 1 is the in
     * lap, matching the labels in drawLapInfo.
     */
    private var lapIndex: Int = 0
    /**
     * lapEndTime starts as lapTimes[0] and lapStartTime starts at 0. Each lap change adds one lap
     * duration to each, so both hold running sums of lapTimes on the same clock as the frame
     * seconds.
     */
    private var lapEndTime = 0.0 // absolute in seconds
    private var lapStartTime = 0.0 // absolute in seconds

    /**
     * tpsMin starts at 100 and tpsMax at 0, so loadData narrows them to the data. A log whose
     * throttle column never changes leaves hasTps false, and the throttle bar is skipped.
     */
    private var hasTps = false
    private var tpsMin = 100.0
    private var tpsMax = 0.0

    private var samples = mutableListOf<TelemetrySample>()
    private var mapRect = RectF()
    private var gaugeRect = RectF()
    private var ggRect = RectF()
    private var throttleRect = RectF()
    private var brakeRect = RectF()
    /**
     * Factor cos(latitude) applied to longitude differences, so east-west and north-south degrees
     * are compared at roughly the same ground scale; drawTrack sets it.
     */
    private var lonScale = 1.0

    // inset of the track inside the map rectangle
    private val margin = 10.0

    private var titleText = ""
    private var subtitleText = ""
    private var infoText = ""
    private var footerText = ""
    private var upperColor = Color.BLACK
    private var lowerColor = Color.BLACK
    private var lapColor = Color.BLACK

    private var useImperial = true

    // Colors
    private val colorBlue = Color.rgb(3, 154, 235)      // #039aeb
    private val colorGreen = Color.rgb(34, 184, 79)     // #22b84f
    private val colorRed = Color.rgb(255, 50, 50)
    private val colorGray = Color.rgb(60, 60, 60)

    /**
     * speedFactor, units and gaugeMax are reassigned from useImperial at the start of every
     * onDraw. 0.621371 turns km/h into mph.
     */
    private var speedFactor = 0.621371 // miles per hour
    private var units = "MPH"
    private var gaugeMax = 180.0

    private var lapTimes = emptyList<Double>()

    /**
     * Multiplier applied to frame seconds before they are compared with elapsed sample time.
     * loadData fixes it at 1.0, so sample time and video time run at the same rate.
     */
    private var timeScale = 1.0

    private var frameRate = 30.0

    /**
     * Filled from outside after construction. Each entry divided by 1E6 gives the frame time in
     * seconds that onDraw, initFrameIndex and the lap logic use.
     */
    var timestamps = mutableListOf<Long>() // buffer of timestamps, one per frame

    init {
        println("init the Renderer")
        // This runs while timestamps is still the empty list from its initializer, so the
        // start-time skip inside loadData leaves frameIndex at 0. initFrameIndex has to be called
        // once timestamps is filled.
        loadData(renderData)
    }

    override fun onDraw(canvas: Canvas) {
        // Because of the pre-increment, the first drawn frame reads timestamps[frameIndex + 1].
        // Once the index runs past the buffer, seconds drops to 0.0; sampleIndex and the lap
        // counters stay where they were, because both only move forward.
        val t = ++frameIndex
        val seconds = if (t < timestamps.size) timestamps[t] / 1E6 else 0.0

        if (this.useImperial) {
            speedFactor = 0.621371 // mph
            units = "MPH"
            gaugeMax = 180.0
        } else {
            speedFactor = 1.0 // kph
            units = "KPH"
            gaugeMax = 240.0
        }
        var speedInt = 0
        var rpm = 0.0f
        var shift = 0.0f
        if (samples.size > 1) {
            var sampleTime = samples[sampleIndex].time
            var firstTime = samples[0].time

            // Resumes from the previous sampleIndex and advances until the time since the first
            // sample reaches the scaled frame time, stopping at the last sample. For example, with
            // samples every 0.1 s and seconds = 2.35, it stops on the 2.4 s sample, the first one
            // not behind the frame.
            while ((sampleTime - firstTime) < (timeScale * seconds) && sampleIndex < samples.size - 1) {
                sampleIndex++
                sampleTime = samples[sampleIndex].time
                firstTime = samples[0].time
            }
            val vx = samples[sampleIndex].velocityX
            val vy = samples[sampleIndex].velocityY
            // Speed comes from the two velocity components. For vx = 12 and vy = 16 m/s the
            // magnitude is 20 m/s, which is 72 km/h, or 44.7 mph with the imperial factor, floored
            // to 44.
            val speedRaw = sqrt(vx * vx + vy * vy) * 3.6 * this.speedFactor // Convert m/s -> km/h
            speedInt = floor(speedRaw).toInt()

            val rpmRaw = samples[sampleIndex].rpm
            val shiftRpm = samples[sampleIndex].shiftRpm
            val maxRpm = samples[sampleIndex].maxRpm
            // Both RPM ratios are raised to the power 1.5 and capped at 1, so the LED row fills
            // slowly at low RPM. For example, rpm 6000 of maxRpm 8000 gives 0.75^1.5 ≈ 0.65.
            rpm = min(1.0f, (rpmRaw / maxRpm).pow(1.5f))

            shift = min(1.0f, (shiftRpm / maxRpm).pow(1.5f))
        }
        peakSpeed = max(peakSpeed, speedInt)

        // The order of these calls matters. drawHeader sets mapRect, ggRect and the projection
        // fields that drawGgPlot and drawCurrentMarker read, and drawLapInfo reloads the shared
        // typeface used by the pedal bar text.
        drawHeader(canvas)
        drawLapInfo(canvas, seconds)
        drawGgPlot(canvas, seconds)
        drawCurrentMarker(canvas)
        drawPedalBars(canvas)
        drawShiftLights(canvas, rpm, shift)

        // Gauge
        if (!hideSpeedometer) drawGauge(canvas,
            (speedInt.toFloat() / gaugeMax.toFloat()),
            (peakSpeed.toFloat() / gaugeMax.toFloat()),
            gaugeMax.toFloat(),
            units
        )
    }

    /**
     * Sets frameIndex to the first frame whose timestamp is not before startTime, so playback
     * begins at the requested offset. It does nothing when startTime is 0 or below, and it only
     * finds frames once timestamps is filled.
     */
    fun initFrameIndex() {
        if (this.startTime > 0) {
            var t = 0
            while (t < timestamps.size && timestamps[t] / 1E6 < this.startTime) {
                t++
            }
            frameIndex = t
        }
        println("B because startTimeOffset = ${this.startTime}, skip to frameIndex = $frameIndex")
        println("timestamps.size = ${timestamps.size}, timestamps = $timestamps")
    }

    /**
     * The bars sit in a strip 0.14 × width high at the bottom right. On a 1000 px wide canvas the
     * throttle bar spans x 920–950 and the brake bar 960–990, each 130 px tall. Both rectangles
     * are rebuilt on every call, even when the bars are hidden.
     */
    fun drawPedalBars(canvas: Canvas) {
        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()

        val containerSize = canvasWidth * 0.14f
        val containerX = canvasWidth
        val containerY = canvasHeight - containerSize
        val barWidth = canvasWidth * 0.03f
        val barHeight = canvasWidth * 0.13f

        run {
            val barPadding1 = canvasWidth * 0.04f
            val barPadding2 = canvasWidth * 0.08f

            brakeRect = makeRect(containerX - barPadding1, containerY, barWidth, barHeight)
            throttleRect = makeRect(containerX - barPadding2, containerY, barWidth, barHeight)
        }

        // The throttle bar needs at least two samples and a throttle column that varies, because
        // tpsMax - tpsMin is the divisor below.
        if (!hideSpeedometer && samples.size > 1 && hasTps) {
            val rawTpsValue = samples[sampleIndex].throttle

            val mappedValueBottom = 0.25
            val mappedValueTop = 0.99
            // Normalises the throttle to the range seen across the whole log, then clamps the
            // drawn fill to 0.25–0.99. With tpsMin 10 and tpsMax 90, a raw 50 gives 0.5, while a
            // raw 10 gives 0 and still draws a quarter-height bar.
            val tpsRaw = (rawTpsValue - tpsMin) / (tpsMax - tpsMin)
            val tpsRawTopped = min(mappedValueTop, tpsRaw)
            val tpsMapped = max(mappedValueBottom, tpsRawTopped).toFloat()

            val barHeight = throttleRect.height()
            val barWidth = throttleRect.width()

            val rectX = throttleRect.left
            // The fill grows upward from the bar bottom: its top sits (1 - fraction) of the bar
            // height below throttleRect.top.
            val rectY = throttleRect.top + barHeight * (1 - tpsMapped)

            val backgroundRect = RectF(throttleRect.left, throttleRect.top, throttleRect.left + barWidth, throttleRect.top + barHeight)
            val paint1 = Paint().apply {
                color = Color.BLACK
                alpha = (255 * 0.3f).toInt()
            }
            canvas.drawRoundRect(backgroundRect, 10f, 10f, paint1)

            val filledRect = RectF(rectX, rectY, rectX + barWidth, throttleRect.top + barHeight)
            val paint2 = Paint().apply {
                // The fill is blue only above the 0.25 floor, so a closed throttle shows as the
                // gray minimum. The printed percentage uses tpsRawTopped, not the floored value,
                // so it can read 0%.
                color = if (tpsMapped > 0.25f) colorBlue else colorGray
                alpha = (255 * 0.8f).toInt()
            }
            canvas.drawRoundRect(filledRect, 10f, 10f, paint2)

            // --- VALUE ---
            val valueText = String.format("%.0f%%", 100 * tpsRawTopped)
            val valueTextSize = 14f
            // The value text baseline is 42 px above the bar bottom and the label baseline 15 px
            // above it, both centred on the bar.
            val valueY = throttleRect.bottom - 30f - 12f
            val valuePaint = TextPaint().apply {
                textSize = valueTextSize
                typeface = this@GaugeRenderer.typeface
                textAlign = Paint.Align.CENTER
                isAntiAlias = true
                color = Color.WHITE
            }
            canvas.drawText(valueText, throttleRect.left + barWidth / 2, valueY, valuePaint)

            // --- LABEL ---
            val labelText = "TPS"
            val labelTextSize = 14f
            val labelY = throttleRect.bottom - 15f
            val labelPaint = TextPaint().apply {
                textSize = labelTextSize
                typeface = this@GaugeRenderer.typeface
                textAlign = Paint.Align.CENTER
                isAntiAlias = true
                color = Color.WHITE
            }
            canvas.drawText(labelText, throttleRect.left + barWidth / 2, labelY, labelPaint)

        }

        if (!hideSpeedometer && samples.size > 1) {

            val mappedValueBottom = 0.25
            val brakeRaw = samples[sampleIndex].brake
            // Brake is used directly as a 0–1 fraction, without range normalisation, and follows
            // the same 0.25 floor and gray-or-blue rule as the throttle. For example, 0.6 fills
            // 60% and prints "60%".
            val brakeMapped = max(mappedValueBottom, brakeRaw).toFloat()

            val barHeight = brakeRect.height()
            val barWidth = brakeRect.width()

            val rectX = brakeRect.left
            val rectY = brakeRect.top + barHeight * (1 - brakeMapped)

            val backgroundRect = RectF(brakeRect.left, brakeRect.top, brakeRect.left + barWidth, brakeRect.top + barHeight)
            val paint1 = Paint().apply {
                color = Color.BLACK
                alpha = (255 * 0.3f).toInt()
            }
            canvas.drawRoundRect(backgroundRect, 10f, 10f, paint1)

            val filledRect = RectF(rectX, rectY, rectX + barWidth, brakeRect.top + barHeight)
            val paint2 = Paint().apply {
                color = if (brakeMapped > 0.25f) colorBlue else colorGray
                alpha = (255 * 0.8f).toInt()
            }
            canvas.drawRoundRect(filledRect, 10f, 10f, paint2)

            // --- VALUE ---
            val valueText = String.format("%.0f%%", 100 * brakeRaw)
            val valueTextSize = 14f
            val valueY = brakeRect.bottom - 30f - 12f
            val valuePaint = TextPaint().apply {
                textSize = valueTextSize
                typeface = this@GaugeRenderer.typeface
                textAlign = Paint.Align.CENTER
                isAntiAlias = true
                color = Color.WHITE
            }
            canvas.drawText(valueText, brakeRect.left + barWidth / 2, valueY, valuePaint)

            // --- LABEL ---
            val labelText = "BRK"
            val labelTextSize = 14f
            val labelY = brakeRect.bottom - 15f
            val labelPaint = TextPaint().apply {
                textSize = labelTextSize
                typeface = this@GaugeRenderer.typeface
                textAlign = Paint.Align.CENTER
                isAntiAlias = true
                color = Color.WHITE
            }
            canvas.drawText(labelText, brakeRect.left + barWidth / 2, labelY, labelPaint)

        }
    }

    /**
     * Plots the last ten g-force readings as dots inside ggRect, which drawHeader sets earlier in
     * the same frame; older dots are smaller and fainter.
     */
    fun drawGgPlot(canvas: Canvas, seconds: Double) {
        if (hideGgPlot) return
        if (samples.size <= 1) return

        val scale = 0.4

        // --- G-FORCE DOTS ---
        // Draw previous 10 points with decreasing opacity (newest on top)
        val numPoints = 10
        for (i in 0 until numPoints) {
            // The window ends at sampleIndex. Near the start the index clamps to 0, so early
            // frames draw several dots on the first sample.
            val pointIndex = max(0, sampleIndex - numPoints + 1 + i)
            // Weights run from 1/11 ≈ 0.09 for the oldest dot to 10/11 ≈ 0.91 for the newest,
            // which gives diameters from about 1.5 to 14.5 px.
            val alpha = (i + 1).toDouble() / (numPoints + 1)

            // Clamping to ±2.1 g lets a dot sit just past the outer ring but no further.
            val g_y = max(-2.1, min(samples[pointIndex].gForceY, 2.1))
            val g_x = max(-2.1, min(samples[pointIndex].gForceX, 2.1))

            // The offset is g × 0.2 × ggRect width, so 1 g reaches the inner ring (radius 0.2 ×
            // width) and 2 g the outer ring (radius 0.4 × width) drawn by drawHeader. x is
            // subtracted, so positive gForceX plots to the left; positive gForceY plots downward.
            val cx = ggRect.centerX() - (g_x * ggRect.width() * scale / 2).toFloat()
            val cy = ggRect.centerY() + (g_y * ggRect.width() * scale / 2).toFloat()

            // Dot colour comes from rpm over shiftRpm, clamped to 0..1 and passed through
            // speedToColor: red means low RPM, green means at or past the shift point.
            val speedRatio = max(0.0, min((samples[pointIndex].rpm.toDouble() / samples[pointIndex].shiftRpm), 1.0))
            val pointSize = (16.0 * alpha).toFloat()
            
            val rect = RectF(
                cx - pointSize / 2, cy - pointSize / 2,
                cx + pointSize / 2, cy + pointSize / 2
            )

            val paint = Paint().apply {
                color = scaleAlpha(speedToColor(speedRatio), alpha.toFloat())
                style = Paint.Style.FILL
            }
            canvas.drawOval(rect, paint)

            // Draw border
            val borderPaint = Paint().apply {
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeWidth = 2f
            }
            canvas.drawOval(rect, borderPaint)
        }
    }

    /**
     * Draws a rounded panel centred at the bottom holding 12 LEDs. The first LEDs are green up to
     * the RPM fraction, the next are red up to the shift fraction, and the rest are light gray.
     */
    fun drawShiftLights(canvas: Canvas, rpmPercent: Float, shiftPercent: Float) {
        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()

        if (!hideApex && samples.isNotEmpty()) {
            val barWidth = 0.22f * canvasWidth

            // The panel is 0.22 × width wide and 1.125/3.5 of that tall. On a 1000 px canvas that
            // is 220 × about 71 px, with its bottom edge 10 px above the canvas bottom.
            val barHeight = 1.125f * barWidth / 3.5f
            val xCenter = canvasWidth * 0.5f
            val halfWidth = barWidth / 2

            // Draw background
            val bgRect = RectF(xCenter - halfWidth, canvasHeight - barHeight - 10f, xCenter + halfWidth, canvasHeight - 10f)
            val bgPaint = Paint().apply {
                color = Color.BLACK
                alpha = 127
            }
            canvas.drawRoundRect(bgRect, 12f, 12f, bgPaint)

            // Draw 12 LEDs
            val numLeds = 12
            val ledSize = 0.2f * barWidth / 3.5f
            val ledY = bgRect.top + barHeight / 2

            val ledPaint = Paint().apply {
                isAntiAlias = true
            }

            for (i in 1..numLeds) {
                // LED i starts at i/14 of the panel width, which leaves a gap at both ends. The
                // rectangle below adds half the LED size back, so ledX is the LED's left edge, not
                // its centre.
                val ledX = bgRect.left + i * barWidth / 14
                val ledRect = RectF(
                    ledX - ledSize / 2 + ledSize / 2, ledY - ledSize / 2,
                    ledX + ledSize / 2 + ledSize / 2, ledY + ledSize / 2
                )

                // For example, rpmPercent 0.5 gives greenEnd ceil(7) = 7, so LEDs 1–6 are green.
                // shiftPercent 0.75 gives redEnd 10, so LEDs 7–9 are red and 10–12 gray. With both
                // at 0, ceil(1) = 1 lights none, and when rpmPercent is at or above shiftPercent
                // no LED is red.
                val greenEnd = ceil(1 + rpmPercent * 12)
                val redEnd = ceil(1 + shiftPercent * 12)

                ledPaint.color = when {
                    i < greenEnd -> Color.GREEN
                    i < redEnd -> Color.RED
                    else -> Color.LTGRAY
                }

                canvas.drawOval(ledRect, ledPaint)
            }
        }
    }

    /**
     * Multiplies the colour's existing alpha instead of replacing it; opaque black with 0.3
     * becomes alpha 76.
     */
    fun scaleAlpha(color: Int, alpha: Float): Int {
        val a = (Color.alpha(color) * alpha).toInt()
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return Color.argb(a, r, g, b)
    }

    /**
     * Draws a 16 px dot at the current sample's position. projectToPoint returns coordinates
     * relative to the map's own origin, so the mapRect corner is added here. The dot relies on
     * drawTrack having set the projection earlier in the frame.
     */
    private fun drawCurrentMarker(canvas: Canvas) {
        if (hideMap) return
        if (samples.isEmpty()) return

        val pt = samples[sampleIndex]
        val point = projectToPoint(pt.latitude, pt.longitude)

        val radius = 8f
        val left = mapRect.left + point.x - radius
        val top = mapRect.top + point.y - radius
        val rect = RectF(
            left,
            top,
            left + 2 * radius,
            2 * radius + top
        )

        // Blue fill
        val fillPaint = Paint().apply {
            color = colorBlue
            style = Paint.Style.FILL
        }
        canvas.drawOval(rect, fillPaint)

        // White border
        val borderPaint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 1f
        }
        canvas.drawOval(rect, borderPaint)
    }

    fun makeRect(x: Float, y: Float, width: Float, height: Float): RectF {
        return RectF(x, y, x + width, y + height)
    }

    /**
     * Places the gauge in a 0.13 × width square. Its left edge is 0.22 × width from the right and
     * its top is 0.14 × width above the bottom. Drawing is handed to GaugeDrawer with the
     * fractional value and the unit label.
     */
    fun drawGauge(canvas: Canvas, value: Float, peakValue: Float, maxValue: Float, units: String) {
        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()

        // Gauge size and position (bottom right)
        val gaugeSize = canvasWidth * 0.13f
        val xPos = canvasWidth - 0.22f * canvasWidth
        val yPos = canvasHeight - 0.14f * canvasWidth
        gaugeRect = makeRect(x = xPos, y = yPos, width = gaugeSize, height = gaugeSize)

        // 2D "gauge" setup
        GaugeDrawer.drawGauge(
            canvas, activity, gaugeRect,
            GaugeDrawer.ScaleType.AspectFit,
            maxValue, value, units,
        )
    }

    /**
     * Maps 0..1 to hue 0..120 degrees at full saturation and brightness: 0 is red, 0.5 yellow (hue
     * 60) and 1 green. Input outside 0..1 is clamped first.
     */
    fun speedToColor(speedPercent: Double): Int {
        val percent = speedPercent.coerceIn(0.0, 1.0)
        val hue = (percent/3 * 360).toFloat()
        val saturation = 1f
        val brightness = 1f
        return Color.HSVToColor(floatArrayOf(hue, saturation, brightness))
    }

    /**
     * Converts a coordinate into pixels within the map rectangle, using the fields drawTrack sets.
     * The wider of the two scaled spans equals scale, so that span fills the used width or height.
     * Example: a 130 px map with margin 10 leaves 110 px; a point on the eastern edge of a track
     * that is wider east-west lands 55 px right of centre, at x = 120.
     */
    fun projectToPoint(lat: Double, lon: Double): PointF {
        val usedWidth = mapWidth - 2 * margin
        val usedHeight = mapHeight - 2 * margin

        val xGeo = usedWidth * lonScale * (lon - centerLon)
        val xPx = mapWidth / 2 + xGeo / scale
        // Latitude is subtracted from the centre because screen y grows downward; this puts north
        // at the top.
        val yPx = mapHeight / 2 + usedHeight * (centerLat - lat) / scale
        return PointF(xPx.toFloat(), yPx.toFloat())
    }

    /**
     * Recomputes the bounds and projection from all samples on each call, then draws the path
     * offset by the corner of inRect. Both loops start at index 1, so samples[0] is never a
     * vertex.
     */
    fun drawTrack(inRect: RectF, canvas: Canvas) {
        if (samples.size <= 1) return

        val width = inRect.width().toDouble()
        val height = inRect.height().toDouble()

        // Calculate bounds
        var minLon = samples[0].longitude
        var maxLon = samples[0].longitude
        var minLat = samples[0].latitude
        var maxLat = samples[0].latitude

        for (sample in samples) {
            minLon = minOf(minLon, sample.longitude)
            maxLon = maxOf(maxLon, sample.longitude)
            minLat = minOf(minLat, sample.latitude)
            maxLat = maxOf(maxLat, sample.latitude)
        }

        // Calculate scale
        lonScale = cos(samples.last().latitude * PI / 180.0)
        this.mapWidth = width
        this.mapHeight = height
        scale = maxOf((maxLon - minLon) * lonScale, maxLat - minLat)
        centerLon = (maxLon + minLon) / 2
        centerLat = (maxLat + minLat) / 2

        // Draw the track
        val path = Path()
        var firstPoint: PointF? = null

        // If the log reaches past lap 1, only samples tagged lap 1 are drawn and the path is
        // closed back to its first point, giving one loop. Otherwise every sample is joined in
        // order and the path stays open.
        if (samples.last().lap > 1) {
            for (i in 1 until samples.size) {
                if (samples[i].lap == 1) {
                    val point = projectToPoint(samples[i].latitude, samples[i].longitude)
                    if (firstPoint == null) {
                        path.moveTo(point.x + inRect.left, point.y + inRect.top)
                        firstPoint = point
                    } else {
                        path.lineTo(point.x + inRect.left, point.y + inRect.top)
                    }
                }
            }
            firstPoint?.let {
                path.lineTo(it.x + inRect.left, it.y + inRect.top)
            }
        } else {
            for (i in 1 until samples.size) {
                val point = projectToPoint(samples[i].latitude, samples[i].longitude)
                if (firstPoint == null) {
                    path.moveTo(point.x + inRect.left, point.y + inRect.top)
                    firstPoint = point
                } else {
                    path.lineTo(point.x + inRect.left, point.y + inRect.top)
                }
            }
        }

        val paint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 4f
        }
        canvas.drawPath(path, paint)

    }

    /**
     * Each row of dataArray is read by position and needs at least 13 numbers. dataArray and
     * lapTimes use plain casts and fail if they are absent or of another type. Every other key
     * falls back to a default through as?.
     */
    fun loadData(renderData: Map<String, Any?>) {
        val dataArray = renderData["dataArray"] as List<List<Double>>
        for (v in dataArray) {
            samples.add(
                TelemetrySample(
                    v[0], v[1].toInt(), v[2], v[3], v[4], v[5], v[6].toFloat(), v[7].toFloat(), v[8].toFloat(), v[9].toFloat(), v[10].toFloat(), v[11], v[12]
                )
            )
            // tpsMin and tpsMax track the spread of column 11 across all rows; drawPedalBars uses
            // them to normalise the throttle bar.
            tpsMin = min(tpsMin, v[11])
            tpsMax = max(tpsMax, v[11])
        }
        hasTps = tpsMax > tpsMin

        frameRate = renderData["frameRate"] as? Double ?: 30.0
        timeScale = 1.0

        lapTimes = renderData["lapTimes"] as List<Double>
        // Colours are hex strings without '#'. A missing key becomes the text "null", which fails
        // to parse and falls back to black.
        upperColor = renderData["upperColor"].toString().parseColor()
        titleText = renderData["label0"] as? String ?: ""
        subtitleText = renderData["label1"] as? String ?: ""
        infoText = renderData["label2"] as? String ?: ""
        footerText = renderData["label3"] as? String ?: ""
        lowerColor = renderData["lowerColor"].toString().parseColor()
        lapColor = lowerColor
        hideTimerLabel = renderData["hideTimerLabel"] as? Boolean ?: false
        hideSpeedometer = renderData["hideSpeedometer"] as? Boolean ?: false
        hideLaps = renderData["hideLaps"] as? Boolean ?: false
        hideMap = renderData["mapIsHidden"] as? Boolean ?: false
        hideGgPlot = renderData["ggPlotIsHidden"] as? Boolean ?: false
        hideApex = renderData["apexIsHidden"] as? Boolean ?: false

        useImperial = renderData["globalUseEnglishUnits"] as? Boolean ?: true

        logo = loadAssetBitmap(activity, "Apex Logo Inline.png")

        startTime = renderData["startTime"] as? Double ?: 0.0
        fileDuration = renderData["fileDuration"] as? Double ?: 100.0

        // lapTimes needs at least one entry; the first lap ends after lapTimes[0] seconds.
        lapEndTime = lapTimes[0]
        // timestamps is still empty at this point, so the loop stops at once and frameIndex stays
        // 0; initFrameIndex repeats the same search later.
        if (this.startTime > 0) {
            var t = 0
            while (t < timestamps.size && timestamps[t] / 1E6 < this.startTime) {
                t++
            }
            frameIndex = t
        }
        println("A because startTimeOffset = ${this.startTime}, skip to frameIndex = $frameIndex")
        println("timestamps.size = ${timestamps.size}, timestamps = $timestamps")
    }

    /**
     * Draws the four text lines, the logo, the best-lap label, and the map and g-g panels. It also
     * sets mapRect and ggRect for the calls that follow in the frame.
     */
    fun drawHeader(canvas: Canvas) {
        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = loadTypeface(activity)
            color = upperColor
            textSize = 30f
        }
        canvas.drawText(titleText, 10f, 40f, paint)
        // Lines step by textSize + 10, so the baselines sit at 40, 80, 120 and 160 px.
        canvas.drawText(subtitleText, 10f, ((paint.textSize + 10.0) * 1.0 + 40.0).toFloat(), paint)
        canvas.drawText(infoText, 10f, ((paint.textSize + 10.0) * 2.0 + 40.0).toFloat(), paint)
        canvas.drawText(footerText, 10f, ((paint.textSize + 10.0) * 3.0 + 40.0).toFloat(), paint)

        val bitmapWidth = logo!!.width.toFloat()
        val bitmapHeight = logo!!.height.toFloat()
        // The logo is 0.19 × width wide and keeps the bitmap's aspect ratio. For example, a 400 ×
        // 100 bitmap on a 1000 px canvas is drawn at 190 × 47.5 px in the top right.
        val logoHeight = canvasWidth * 0.19 * (bitmapHeight / bitmapWidth)
        val logoRect = RectF(0.8f * canvasWidth, 0f, 0.99f * canvasWidth, logoHeight.toFloat() + 0f)
        canvas.drawBitmap(logo!!, null, logoRect, null)

        // The first and last lap times are the out and in laps and are left out. With lapTimes
        // [120, 95.2, 93.8, 110] the best is 93.8, the second timed lap, shown as "BEST: 2 |
        // 01:33.80".
        if (!hideTimerLabel && this.lapTimes.size > 2) {
            val winTimes = this.lapTimes.subList(1, this.lapTimes.size - 1)
            val bestTime = winTimes.minOrNull()
            val winIndex = winTimes.indexOf(bestTime) + 1
            val l = "BEST: $winIndex | " + formatLapTime(bestTime!!)
            paint.textSize = 28f
            paint.color = Color.BLACK
            canvas.drawText(l, 0.01f * canvasWidth, canvasHeight - 10f - 18f, paint)
        }

        if (!hideMap && samples.size > 1) {

            // Rectangle
            val mapWidth = 0.13f * canvasWidth
            val mapHeight = 0.13f * canvasWidth
            // With the speedometer hidden the map moves right, to 0.14 × width from the edge; the
            // vertical offset is the same either way.
            val xOffset = if (hideSpeedometer) 0.14f * canvasWidth else 0.36f * canvasWidth
            val yOffset = if (hideSpeedometer) 0.14f * canvasWidth else 0.14f * canvasWidth

            mapRect = makeRect(
                canvasWidth - xOffset,
                canvasHeight - yOffset,
                mapWidth,
                mapHeight
            )
            paint.color = scaleAlpha(Color.BLACK, 0.3f)
            paint.style = Paint.Style.FILL
            canvas.drawRoundRect(mapRect, 20f, 20f, paint)

            drawTrack(mapRect, canvas)
        }

        if (!hideGgPlot && samples.size > 1) {
            // Rectangle
            val containerSize = 0.14f * canvasWidth

            val width = 0.13f * canvasWidth
            val height = 0.13f * canvasWidth
            val xPos = 0.22f * canvasWidth
            val yPos = canvasHeight - containerSize

            paint.color = scaleAlpha(Color.BLACK, 0.3f)
            paint.style = Paint.Style.FILL

            ggRect = makeRect(xPos, yPos, width, height)
            canvas.drawRoundRect(ggRect, 20f, 20f, paint)

            // gg-plot rings
            paint.color = Color.WHITE
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f

            // Circle radius to 2 g
            val outer_circle = makeRect(xPos + width * 0.1f, yPos + height * 0.1f, width * 0.8f, width * 0.8f)
            canvas.drawOval(outer_circle, paint)

            // Circle radius to 1 g
            val inner_circle = makeRect(xPos + width * 0.3f, yPos + height * 0.3f, width * 0.4f, width * 0.4f)
            canvas.drawOval(inner_circle, paint)

            // Horizontal line
            canvas.drawLine(xPos + width * 0.05f, ggRect.centerY(), ggRect.right - width * 0.05f, ggRect.centerY(), paint)

            // Vertical line
            canvas.drawLine(ggRect.centerX(), ggRect.top + width * 0.05f, ggRect.centerX(), ggRect.bottom - width * 0.05f, paint)
        }

    }

    /**
     * Moves the lap counters up to the frame time, then draws the running lap timer and the lap
     * label.
     */
    fun drawLapInfo(canvas: Canvas, seconds: Double) {
        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // The label is chosen before the counters advance below, so a lap change appears on the
        // next frame.
        val lapLabel = if (lapIndex == 0) {
            "LAP OUT"
        } else if (lapIndex==(lapTimes.size - 1)) {
            "LAP IN"
        } else {
            "LAP $lapIndex"
        }

        // Each pass moves one lap forward. With lapTimes [120, 95, 94, 110], seconds 121 moves
        // lapIndex to 1 with start 120 and end 215. The while loop lets a jump in time skip
        // several laps, and it stops at the last entry, so the in lap never ends.
        while (seconds > lapEndTime) {
            if (lapIndex + 1 < this.lapTimes.size) {
                println("update lap label from '$lapLabel' on next frame (at t = $seconds)")

                lapEndTime += lapTimes[lapIndex + 1]
                lapStartTime += lapTimes[lapIndex]
                lapIndex += 1
            } else {
                break
            }
        }

        if (!hideTimerLabel) {
            val dt = seconds - lapStartTime
            val x = canvasWidth * 0.01
            val y = canvasHeight - 15.0 - 70.0
            val l: String
            val c: Int
            // For the first 5 s of lap 2 and every later lap, the timer shows the lap just
            // finished instead of the running time. Its alpha pulses between 0.6 and 1.0 once per
            // second.
            if ((dt < 5.0) && (lapIndex > 1)) {
                val lapTime = lapTimes[lapIndex - 1]
                l = formatLapTime(lapTime)
                val fade = (0.8 + 0.2 * cos((seconds - lapStartTime) * 2 * PI))
                c = scaleAlpha(lowerColor, fade.toFloat())
            } else {
                l = formatLapTime(seconds - lapStartTime)
                c = lowerColor
            }
            paint.textSize = 80f
            val fontMain = Typeface.MONOSPACE
            paint.typeface = fontMain
            paint.color = c
            canvas.drawText(l, x.toFloat(), y.toFloat(), paint)
        }

        if (!hideLaps) {
            // Reloads the font from assets on every frame and stores it in the shared typeface
            // field that the pedal bar text reads. When laps are hidden that field stays null, and
            // the pedal text uses the default font.
            typeface = loadTypeface(activity)
            paint.textSize = 56f
            paint.typeface = typeface!!
            paint.color = lapColor
            canvas.drawText(lapLabel, (canvasWidth * 0.01).toFloat(), (canvasHeight - 20.0 - 40.0 - 60.0 - 60.0).toFloat(), paint)
        }

    }

    /**
     * A plain four-value holder, so the result of decomposeTime can be destructured.
     */
    data class Quadruple<A, B, C, D>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D
    )

    /**
     * Splits seconds into sign (+1 or -1), whole hours, whole minutes and remaining seconds; 93.8
     * gives (1, 0, 1, 33.8). Zero is returned directly because the sign would otherwise be 0/0.
     */
    fun decomposeTime(seconds: Double): Quadruple<Double, Double, Double, Double> {
        if (seconds == 0.0) {
            return Quadruple(0.0, 0.0, 0.0, 0.0)
        }
        val sign: Double = seconds / abs(seconds)
        val h = abs(seconds)/3600
        val m = (h % 1) * 60
        val s = (m % 1) * 60

        return Quadruple(sign, h.toInt().toDouble(), m.toInt().toDouble(), s)
    }

    /**
     * Prints only minutes and seconds as mm:ss.ss, so the hour and sign parts are not shown: 93.8
     * becomes "01:33.80" and 3700 becomes "01:40.00".
     */
    fun formatLapTime(seconds: Double): String {
        val timeStamp = decomposeTime(seconds)
        val (sign, h, m, s) = timeStamp

        val formatted = String.format("%02d:%05.2f", round(m).toInt(), s)
        return formatted
    }

    /**
     * Parses a hex string such as "FF0000" or "80FF0000" by prefixing '#'. Anything
     * Color.parseColor rejects is logged and becomes black.
     */
    fun String.parseColor(): Int {
        return try {
            Color.parseColor("#$this") // Prefix the hex value with #
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            Color.BLACK // Default if invalid
        }
    }

    /**
     * Returns null when the asset cannot be opened or read; use closes the stream either way.
     */
    fun loadAssetBitmap(context: Context, filePath: String): Bitmap? {
        return try {
            context.assets.open(filePath).use { inputStream ->
                BitmapFactory.decodeStream(inputStream)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Creates a new Typeface from the bundled font file on each call.
     */
    fun loadTypeface(context: Context): Typeface {
        return Typeface.createFromAsset(context.assets, "EurostilUnicaseLTPro/Eurostile-Unicase-LT-Pro.otf")
    }
}
