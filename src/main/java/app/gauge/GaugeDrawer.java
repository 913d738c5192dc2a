/*
 * Renders a dial gauge onto an Android Canvas. drawGauge maps a fixed 108x108 design space into
 * the caller's output rectangle through fitRect, then paints items in this order: a black disc,
 * two blue arcs spanning 260 degrees, the reading name and rounded value, a gradient wedge sized
 * by level, five scale labels derived from size, and a red needle rotated by level. Every Paint,
 * Path, RectF and factory comes from the static DrawCache, so all calls share one set of
 * instances, and each is reset or re-set before use. Each item sits in its own canvas
 * save/restore, and an outer save/restore pair returns the caller's canvas to its earlier matrix
 * and clip.
 */
package app.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;

import java.util.Stack;

/**
 * Draws a circular gauge with its labels and needle into a target rectangle.
 */
abstract public class GaugeDrawer {

    /**
     * How the 108x108 drawing is scaled into the output rectangle
     */
    public enum ScaleType {
        // resize out the graphic to fit while maintaining the aspect ratio
        AspectFit,

        // resize out the graphic to fill while maintaining the aspect ratio
        AspectFill,

        // resize out the graphic to stretch in each direction to fill the viewport
        Stretch,

        // do not resize the image
        Center


    }

    /**
     * Drawing objects reused between calls so they are not allocated on
     * every draw.
     */
    private static abstract class DrawCache {
        /**
         * Static fields mean one instance of each object for the whole process. Each item in
         * drawGauge calls reset on its paint before configuring it, because leftover state such as
         * a shader or path effect would otherwise carry over into later drawing.
         */
        private static Paint paint = new Paint();
        /**
         * Stays null until the first drawGauge call builds the gradient, after which it is reused
         * as is.
         */
        private static GradientColors gradient = null;
        /**
         * The fixed design rectangle that every hard-coded coordinate in drawGauge refers to;
         * fitRect reads it as its input and only writes to its output argument.
         */
        private static RectF bounds = new RectF(0,0,108,108);
        /**
         * Overwritten by fitRect on every drawGauge call to hold where the design rectangle lands
         * inside the output.
         */
        private static RectF fittedRect = new RectF();
        private static RectF ovalRect = new RectF();
        private static Path ovalPath = new Path();
        private static RectF arcRect = new RectF();
        private static Path arcPath = new Path();
        private static PathEffectFactory pathEffects = new PathEffectFactory();
        private static RectF innerArcRect = new RectF();
        private static Path innerArcPath = new Path();
        private static RectF minLabelRect = new RectF();
        private static TextPaint minLabelPaint = new TextPaint();
        private static TextLayoutFactory minLabelLayout = new TextLayoutFactory();
        private static RectF valueRect = new RectF();
        private static TextPaint valuePaint = new TextPaint();
        private static TextLayoutFactory valueLayout = new TextLayoutFactory();
        private static RectF fillArcRect = new RectF();
        private static Path fillArcPath = new Path();
        private static ShaderFactory shaderFactory = new ShaderFactory();
        private static RectF rightLabelRect = new RectF();
        private static TextPaint rightLabelPaint = new TextPaint();
        private static TextLayoutFactory rightLabelLayout = new TextLayoutFactory();
        private static RectF rightMidRect = new RectF();
        private static TextPaint rightMidPaint = new TextPaint();
        private static TextLayoutFactory rightMidLayout = new  TextLayoutFactory();
        private static RectF topLabelRect = new RectF();
        private static TextPaint topLabelPaint = new TextPaint();
        private static TextLayoutFactory topLabelLayout = new TextLayoutFactory();
        private static RectF leftLabelRect = new RectF();
        private static TextPaint leftLabelPaint = new TextPaint();
        private static TextLayoutFactory leftLabelLayout = new TextLayoutFactory();
        private static RectF bottomLabelRect = new RectF();
        private static TextPaint bottomLabelPaint = new TextPaint();
        private static TextLayoutFactory bottomLabelLayout = new TextLayoutFactory();
        private static RectF needleRect = new RectF();
        private static Path needlePath = new Path();



        /**
         * Each accessor hands back the shared instance itself, not a copy, so callers change it in
         * place and the change persists into the next draw.
         */
        static TextPaint getMinLabelPaint() {
            return minLabelPaint;
        }

        static RectF getBounds() {
            return bounds;
        }

        static Path getInnerArcPath() {
            return innerArcPath;
        }

        static RectF getInnerArcRect() {
            return innerArcRect;
        }

        static Path getFillArcPath() {
            return fillArcPath;
        }

        static ShaderFactory getShaderFactory() {
            return shaderFactory;
        }

        static RectF getFillArcRect() {
            return fillArcRect;
        }

        static Paint getPaint() {
            return paint;
        }

        static Path getNeedlePath() {
            return needlePath;
        }

        static RectF getNeedleRect() {
            return needleRect;
        }

        static RectF getFittedRect() {
            return fittedRect;
        }

        static void setGradient(GradientColors gradient) {
            DrawCache.gradient = gradient;
        }

        static RectF getBottomLabelRect() {
            return bottomLabelRect;
        }

        static TextLayoutFactory getBottomLabelLayout() {
            return bottomLabelLayout;
        }

        static TextPaint getBottomLabelPaint() {
            return bottomLabelPaint;
        }

        static RectF getRightMidRect() {
            return rightMidRect;
        }

        static TextLayoutFactory getRightMidLayout() {
            return rightMidLayout;
        }

        static TextPaint getRightMidPaint() {
            return rightMidPaint;
        }

        static RectF getRightLabelRect() {
            return rightLabelRect;
        }

        static TextLayoutFactory getRightLabelLayout() {
            return rightLabelLayout;
        }

        static TextPaint getRightLabelPaint() {
            return rightLabelPaint;
        }

        static RectF getLeftLabelRect() {
            return leftLabelRect;
        }

        static TextLayoutFactory getLeftLabelLayout() {
            return leftLabelLayout;
        }

        static TextPaint getLeftLabelPaint() {
            return leftLabelPaint;
        }

        static RectF getTopLabelRect() {
            return topLabelRect;
        }

        static TextLayoutFactory getTopLabelLayout() {
            return topLabelLayout;
        }

        static TextPaint getTopLabelPaint() {
            return topLabelPaint;
        }

        static Path getOvalPath() {
            return ovalPath;
        }

        static RectF getOvalRect() {
            return ovalRect;
        }

        static GradientColors getGradient() {
            return gradient;
        }

        static Path getArcPath() {
            return arcPath;
        }

        static PathEffectFactory getPathEffects() {
            return pathEffects;
        }

        static RectF getArcRect() {
            return arcRect;
        }

        static RectF getValueRect() {
            return valueRect;
        }

        static TextLayoutFactory getValueLayout() {
            return valueLayout;
        }

        static TextPaint getValuePaint() {
            return valuePaint;
        }

        static RectF getMinLabelRect() {
            return minLabelRect;
        }

        static TextLayoutFactory getMinLabelLayout() {
            return minLabelLayout;
        }
    }

    /**
     * size is the full-scale reading and level is the fraction of it to show, documented as 0 to
     * 1. readingName is drawn in the small caption box below the value.
     */
    public static void drawGauge(Canvas canvas, Context context, RectF output, ScaleType scaleType,
                                 float size, /*0 - 1*/ float level, String readingName) {

        Stack<Matrix> matrices = new Stack<>();
        Matrix currentMatrix;

        matrices.push(new Matrix());


        // Fully opaque ARGB ints; the gradient, the arcs, the text and the needle all draw from
        // this palette.
        int color_red = Color.argb(255, 255, 0, 0);
        int color_white = Color.argb(255, 255, 255, 255);
        int color_blue = Color.argb(255, 105, 226, 240);
        int color_black = Color.argb(255, 0, 0, 0);

        Paint paint = DrawCache.getPaint();

        // The gradient is built only on the first call and then kept in the static cache. Later
        // changes to these colours or stops have no effect while the class stays loaded. The first
        // two stops both sit at 0.
        if (DrawCache.getGradient() == null){
            int[] colors = new int[]{ color_black, ColorBlender.blend(color_black, 0.5f, color_blue), color_blue};
            float[] stops={0, 0, 0.79f};
            DrawCache.setGradient(new GradientColors(colors, stops));
        }
        GradientColors gradients = DrawCache.getGradient();
        // Math.round on a float gives an int, so the labels are whole numbers. Example: size 100
        // gives quarter 25, half 50, three-quarter 75, full 100; with level 0.42 the value is 42.
        String halfLabel = String.valueOf(Math.round(size / 2.0f));
        String value = String.valueOf(Math.round(size * level));
        String fullLabel = String.valueOf(Math.round(size / 1.0f));
        String threeQuarterLabel = String.valueOf(Math.round(size - (size / 4.0f)));
        // Negative angle of the filled sweep: level 0.5 gives -130, and level 1 gives -260, which
        // is the full arc.
        float offset = level * -260.0f;
        String quarterLabel = String.valueOf(Math.round(size / 4.0f));

        canvas.save();


                RectF fitted = DrawCache.getFittedRect();
                RectF bounds = DrawCache.getBounds();

                // The needle is rotated by -rotation, which is 229 + 260 * level. The needle shape
                // points straight up, at -90 degrees in canvas terms. At level 0 it lands at -90 +
                // 229 = 139 degrees, next to the arc start at 140. At level 1 it lands at 399,
                // which is 39 degrees, next to the arc end at 400.
                float rotation = offset - 229.0f;
                // fitRect maps the fixed 108x108 design rect into output and stores the result in
                // fitted. The translate and scale below make every later coordinate a
                // 108-unit one. Example: output 216x108 with AspectFit gives x 54..162 and scale
                // 1.
                fitRect(scaleType, bounds, output, fitted);
                canvas.translate(fitted.left, fitted.top);
                canvas.scale(fitted.width() / 108.0f, fitted.height() / 108.0f);
                RectF oval = DrawCache.getOvalRect();
                // Circle of radius 53 centred at (54, 53). The arcs below share this centre, so
                // they stay concentric with the disc.
                oval.set(1.0f, 0.0f, 107.0f, 106.0f);
                Path path = DrawCache.getOvalPath();
                path.reset();
                path.addOval(oval, Path.Direction.CW);
                // The paint is shared by every item and every call, so reset clears any shader or
                // path effect left from earlier drawing.
                paint.reset();
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color_black);
                canvas.drawPath(path, paint);
        //ITEM 2

        canvas.save();

                // Moving to the disc centre lets the arc rect sit around the origin. Rotating by
                // 140 puts arc angle 0 at 140 degrees clockwise from +x, at the lower left. The
                // 260-degree sweep then ends at 40 degrees, at the lower right, leaving a
                // 100-degree gap at the bottom.
                canvas.translate(54.0f, 53.0f);
                currentMatrix = matrices.peek();
                        currentMatrix.postTranslate(54.0f, 53.0f);
                canvas.rotate(140.0f);
                currentMatrix = matrices.peek();
                        currentMatrix.postRotate(140.0f);
                RectF arcRect = DrawCache.getArcRect();
                // Radius 47.5 with a stroke width of 5 covers radii 45 to 50. That band sits just
                // inside the thin arc at 49.5.
                arcRect.set(-47.5f, -47.5f, 47.5f, 47.5f);
                Path arcPath = DrawCache.getArcPath();
                arcPath.reset();
                arcPath.addArc(arcRect, 0.0f, 260.0f);
                paint.reset();
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                paint.setStrokeWidth(5.0f);
                paint.setStrokeMiter(10.0f);
                // The path effect comes from the shared factory and applies only to this stroke;
                // the next paint.reset clears it before item 3.
                paint.setPathEffect(DrawCache.getPathEffects().get(0.5f, 26.4f, 0.2f));
                canvas.save();
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(color_blue);
                        canvas.drawPath(arcPath, paint);
                canvas.restore();
        canvas.restore();
        //END ITEM 2

        //ITEM 3
        canvas.save();
                canvas.translate(54.0f, 53.0f);
                currentMatrix = matrices.peek();
                        currentMatrix.postTranslate(54.0f, 53.0f);
                canvas.rotate(140.0f);
                currentMatrix = matrices.peek();
                        currentMatrix.postRotate(140.0f);
                RectF innerArcRect = DrawCache.getInnerArcRect();
                // A 1-unit stroke on radius 49.5 covers radii 49 to 50 and traces the outer edge
                // of the band drawn in item 2.
                innerArcRect.set(-49.5f, -49.5f, 49.5f, 49.5f);
                Path innerArcPath = DrawCache.getInnerArcPath();
                innerArcPath.reset();
                innerArcPath.addArc(innerArcRect, 0.0f, 260.0f);
                paint.reset();
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                paint.setStrokeWidth(1.0f);
                paint.setStrokeMiter(10.0f);
                // This inner save pairs with the first restore below; the second restore undoes
                // the translate and rotate.
                canvas.save();
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(color_blue);
                canvas.drawPath(innerArcPath, paint);
        canvas.restore();
        canvas.restore();
        //END ITEM 3

        RectF rectF = DrawCache.getMinLabelRect();
        // This box holds readingName and sits under the value box, which spans y 35 to 53. It is
        // only 7 units tall while the text size is 8, so clipRect trims any glyph parts that fall
        // outside it.
        rectF.set(44.0f, 61.0f, 64.0f, 68.0f);
        TextPaint textPaint = DrawCache.getMinLabelPaint();
        textPaint.reset();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color_white);
        textPaint.setTypeface(Typeface.create((String)null, Typeface.NORMAL));
        textPaint.setTextSize(8.0f);
        TextLayoutFactory layoutFactory = DrawCache.getMinLabelLayout();
        // The (int) cast truncates the width; every label rect here has a whole-number width, for
        // example 20 here and 50 for the value.
        int layoutWidth = (int)rectF.width();
        Layout layout = layoutFactory.get(layoutWidth, Layout.Alignment.ALIGN_CENTER, readingName, textPaint);
        canvas.save();
        canvas.clipRect(rectF);
        // Centres the layout vertically within the rect. If the layout were 10 tall, y would be 61
        // + (7 - 10) / 2 = 59.5, and the clip would keep only rows 61 to 68.
        canvas.translate(rectF.left, rectF.top + (rectF.height() - layout.getHeight()) / 2.0f);
        layout.draw(canvas);
        canvas.restore();
        rectF = DrawCache.getValueRect();
        // The largest text box, 50 wide at size 21, centred horizontally over the gauge centre at
        // x 54.
        rectF.set(29.0f, 35.0f, 79.0f, 53.0f);
        TextPaint valuePaint = DrawCache.getValuePaint();
        valuePaint.reset();
        valuePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(color_white);
        valuePaint.setTypeface(Typeface.create((String)null, Typeface.NORMAL));
        valuePaint.setTextSize(21.0f);
        TextLayoutFactory valueFactory = DrawCache.getValueLayout();
        int width = (int)rectF.width();
        Layout valueLayout = valueFactory.get(width, Layout.Alignment.ALIGN_CENTER, value, valuePaint);
        canvas.save();
        canvas.clipRect(rectF);
        canvas.translate(rectF.left, rectF.top + (rectF.height() - valueLayout.getHeight()) / 2.0f);
        valueLayout.draw(canvas);
        canvas.restore();


        //ITEM 4
        canvas.save();
        // Same centre and 140-degree rotation as the arcs, so the wedge starts at the arc start
        // and grows clockwise with level.
        canvas.translate(54.0f, 53.0f);
        currentMatrix = matrices.peek();
        currentMatrix.postTranslate(54.0f, 53.0f);
        canvas.rotate(140.0f);
        currentMatrix = matrices.peek();
        currentMatrix.postRotate(140.0f);
        RectF fillArcRect = DrawCache.getFillArcRect();
        // Radius 50 reaches the outer edge of both arcs. The wedge is filled after the name and
        // value text, so it paints over them wherever they overlap.
        fillArcRect.set(-50.0f, -50.0f, 50.0f, 50.0f);
        Path fillArcPath = DrawCache.getFillArcPath();
        fillArcPath.reset();
        // Sweep is -offset, i.e. level * 260 degrees, so level 0.25 gives a 65 degree wedge. Only
        // a negative level takes the branch below, and it wraps the sweep: level -0.5 gives offset
        // 130, wrap = ceil(130/360) * 360 = 360, and a sweep of 230.
        float sweep = -offset;
        float wrap = 0.0f;
        if (sweep < 0.0f) {
            wrap = (float)Math.ceil(offset / 360.0f) * 360.0f;
        }
        fillArcPath.addArc(fillArcRect, 0.0f, wrap - offset);
        // Joining the arc end to the centre, which is (0, 0) because the rect is centred on the
        // origin, then closing, turns the arc into a pie slice.
        fillArcPath.lineTo(fillArcRect.centerX(), fillArcRect.centerY());
        fillArcPath.close();
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // The shader's coordinates are read in the translated, rotated frame, so the gradient
        // follows the wedge around the gauge centre.
        Shader shader = DrawCache.getShaderFactory().get(gradients, 0.0f, 0.0f, 25.5f, 0.0f, 0.0f, 52.63f);
        paint.setShader(shader);
        canvas.drawPath(fillArcPath, paint);
        canvas.restore();




        //ITEM 5


        rectF = DrawCache.getRightLabelRect();
        // Label for the full-scale value, placed at the lower right beside the arc end at 40
        // degrees.
        rectF.set(66.0f, 74.0f, 85.0f, 83.0f);
        textPaint = DrawCache.getRightLabelPaint();
        textPaint.reset();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color_white);
        textPaint.setTypeface(Typeface.create((String)null, Typeface.NORMAL));
        textPaint.setTextSize(10.0f);
        layoutFactory = DrawCache.getRightLabelLayout();
        layoutWidth = (int)rectF.width();
        // ALIGN_OPPOSITE right-aligns left-to-right text, so the number ends at x 85, near the
        // arc, whatever its digit count.
        Layout.Alignment rightLabelAlign = Layout.Alignment.ALIGN_OPPOSITE;
        Layout rightLabelLayout = layoutFactory.get(layoutWidth, rightLabelAlign, fullLabel, textPaint);
        canvas.save();
        canvas.clipRect(rectF);
        canvas.translate(rectF.left, rectF.top + (rectF.height() - rightLabelLayout.getHeight()) / 2.0f);
        rightLabelLayout.draw(canvas);
        canvas.restore();


        //ITEM 6
        RectF rightMidRect = DrawCache.getRightMidRect();
        // Three-quarter label, upper right. Its x span 72.5 to 91.5 mirrors the left label's 16.5
        // to 35.5 around x 54.
        rightMidRect.set(72.5f, 31.0f, 91.5f, 40.0f);
        TextPaint rightMidPaint = DrawCache.getRightMidPaint();
        rightMidPaint.reset();
        rightMidPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        rightMidPaint.setColor(color_white);
        rightMidPaint.setTypeface(Typeface.create((String)null, Typeface.NORMAL));
        rightMidPaint.setTextSize(10.0f);
        TextLayoutFactory rightMidFactory = DrawCache.getRightMidLayout();
        int rightMidWidth = (int)rightMidRect.width();
        Layout.Alignment rightMidAlign = Layout.Alignment.ALIGN_OPPOSITE;
        Layout rightMidLayout = rightMidFactory.get(rightMidWidth, rightMidAlign, threeQuarterLabel, rightMidPaint);
        canvas.save();
        canvas.clipRect(rightMidRect);
        canvas.translate(rightMidRect.left, rightMidRect.top + (rightMidRect.height() - rightMidLayout.getHeight()) / 2.0f);
        rightMidLayout.draw(canvas);
        canvas.restore();


        //ITEM 7
        RectF topLabelRect = DrawCache.getTopLabelRect();
        // Half-scale label, centred at x 54 at the top of the arc.
        topLabelRect.set(44.5f, 10.0f, 63.5f, 19.0f);
        TextPaint topLabelPaint = DrawCache.getTopLabelPaint();
        topLabelPaint.reset();
        topLabelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        topLabelPaint.setColor(color_white);
        topLabelPaint.setTypeface(Typeface.create((String)null, Typeface.NORMAL));
        topLabelPaint.setTextSize(10.0f);
        TextLayoutFactory topLabelFactory = DrawCache.getTopLabelLayout();
        int topLabelWidth = (int)topLabelRect.width();
        Layout.Alignment topLabelAlign = Layout.Alignment.ALIGN_CENTER;
        Layout topLabelLayout = topLabelFactory.get(topLabelWidth, topLabelAlign, halfLabel, topLabelPaint);
        canvas.save();
        canvas.clipRect(topLabelRect);
        canvas.translate(topLabelRect.left, topLabelRect.top + (topLabelRect.height() - topLabelLayout.getHeight()) / 2.0f);
        topLabelLayout.draw(canvas);
        canvas.restore();

        //ITEM 8
        RectF leftLabelRect = DrawCache.getLeftLabelRect();
        // Quarter label, upper left. ALIGN_NORMAL below left-aligns it so it starts at x 16.5
        // beside the arc.
        leftLabelRect.set(16.5f, 31.0f, 35.5f, 40.0f);
        TextPaint leftLabelPaint = DrawCache.getLeftLabelPaint();
        leftLabelPaint.reset();
        leftLabelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        leftLabelPaint.setColor(color_white);
        leftLabelPaint.setTypeface(Typeface.create((String)null, Typeface.NORMAL));
        leftLabelPaint.setTextSize(10.0f);
        TextLayoutFactory leftLabelFactory = DrawCache.getLeftLabelLayout();
        int leftLabelWidth = (int)leftLabelRect.width();
        Layout.Alignment leftLabelAlign = Layout.Alignment.ALIGN_NORMAL;
        Layout leftLabelLayout = leftLabelFactory.get(leftLabelWidth, leftLabelAlign, quarterLabel, leftLabelPaint);
        canvas.save();
        canvas.clipRect(leftLabelRect);
        canvas.translate(leftLabelRect.left, leftLabelRect.top + (leftLabelRect.height() - leftLabelLayout.getHeight()) / 2.0f);
        leftLabelLayout.draw(canvas);
        canvas.restore();

        //ITEM 9
        RectF bottomLabelRect = DrawCache.getBottomLabelRect();
        // Zero label at the lower left by the arc start. Its text is the literal "0", so it does
        // not depend on size.
        bottomLabelRect.set(24.0f, 74.0f, 43.0f, 83.0f);
        TextPaint bottomLabelPaint = DrawCache.getBottomLabelPaint();
        bottomLabelPaint.reset();
        bottomLabelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        bottomLabelPaint.setColor(color_white);
        bottomLabelPaint.setTypeface(Typeface.create((String)null, Typeface.NORMAL));
        bottomLabelPaint.setTextSize(10.0f);
        TextLayoutFactory bottomLabelFactory = DrawCache.getBottomLabelLayout();
        int bottomLabelWidth = (int)bottomLabelRect.width();
        Layout.Alignment bottomLabelAlign = Layout.Alignment.ALIGN_NORMAL;
        Layout bottomLabelLayout = bottomLabelFactory.get(bottomLabelWidth, bottomLabelAlign, "0", bottomLabelPaint);
        canvas.save();
        canvas.clipRect(bottomLabelRect);
        canvas.translate(bottomLabelRect.left, bottomLabelRect.top + (bottomLabelRect.height() - bottomLabelLayout.getHeight()) / 2.0f);
        bottomLabelLayout.draw(canvas);
        canvas.restore();

        canvas.save();
        // The needle pivots at (54, 54), one unit below the arcs' centre at (54, 53).
        canvas.translate(54.0f, 54.0f);
        currentMatrix = matrices.peek();
        currentMatrix.postTranslate(54.0f, 54.0f);
        // Rotating by -rotation turns the upward-pointing triangle to the angle that matches
        // level, as worked out where rotation is computed.
        canvas.rotate(-rotation);
        currentMatrix = matrices.peek();
        currentMatrix.postRotate(-rotation);
        RectF needleRect = DrawCache.getNeedleRect();
        needleRect.set(-2.3f, -54.75f, 3.07f, -45.25f);
        Path needlePath = DrawCache.getNeedlePath();
        needlePath.reset();
        // A closed triangle with its tip at radius 45.25, the inner edge of the dashed band, and
        // its 4.65-wide base at radius 52.38, so it points in toward the centre from just outside
        // the arcs.
        needlePath.moveTo(0.39f, -45.25f);
        needlePath.lineTo(2.71f, -52.38f);
        needlePath.lineTo(-1.94f, -52.38f);
        needlePath.lineTo(0.39f, -45.25f);
        needlePath.close();
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color_red);
        canvas.drawPath(needlePath, paint);

        canvas.restore();


        // Matches the save made before fitting, undoing the fit translate and scale so the
        // caller's canvas comes back unchanged.
        canvas.restore();
    }


    /**
     * Computes where input lands inside target for the given scaleType and writes it to output,
     * which must be non-null. input and target are only read. For every type except Stretch the
     * result is centred on target's centre.
     */
    public static void fitRect(ScaleType scaleType, RectF input, RectF target, RectF output) {
        // When target is null, input.equals(null) is false, so the null test still runs and output
        // becomes a copy of input. A target equal to input also needs no scaling.
        if (input.equals(target) || target == null) {
            output.set(input);
            return;
        }
        // Stretch ignores the aspect ratio and takes target exactly, so the two axes may scale
        // differently.
        if (scaleType == ScaleType.Stretch) {
            output.set(target);
            return;
        }
        // Per-axis ratios. Math.abs keeps a rect with inverted edges from producing a negative
        // scale.
        float f1 = Math.abs(target.width() / input.width());
        float f2 = Math.abs(target.height() / input.height());

        float scale;


        switch (scaleType) {
            case AspectFit:
                // min keeps the whole drawing inside target. Example: a 108x108 input into 216x108
                // gives f1 2 and f2 1, so the scale is 1.
                scale = Math.min(f1, f2);
                break;
            case AspectFill:
                // max covers all of target. With the same 108x108 into 216x108 the scale is 2, so
                // output spans x 0..216 and y -54..162. Nothing here clips the part that spills
                // past target.
                scale = Math.max(f1, f2);
                break;
            case Center:
                // Center keeps the input's own size and only moves it to target's centre.
                scale = 1f;
                break;
            default:
                scale = 0.0f;
                break;
        }
        float w = Math.abs(input.width() * scale);
        float h = Math.abs(input.height() * scale);
        // Both sides are placed half of w and half of h from target's centre, so any space left
        // over, or any overflow, is split evenly on each side.
        output.set(target.centerX() - w / 2.0f, target.centerY() - h / 2.0f, target.centerX() + w / 2.0f, target.centerY() + h / 2.0f);
    }
}
