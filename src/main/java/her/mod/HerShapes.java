/*
 * Builds Android Drawables for the UI: solid, gradient and oval backgrounds from GradientDrawable,
 * ripple wrappers that pair a filled base with a same-shaped white mask, a custom hero panel, and
 * three hand-drawn Drawable subclasses. Every factory method returns a fresh object, and the class
 * keeps no shared state. Only applyExpressiveIslandRow touches a View: it installs the background
 * and hands the same base, mask and radii to HerMotion. Sizes are in pixels, so callers convert
 * with dp or dpf first. ScallopedDrawable composes a GlyphDrawable, sizing it inside its own
 * bounds and forwarding alpha and colour filters to it.
 */
package her.mod;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;

/**
 * Stateless drawable factory for cards, ripples, sheets and line-art glyphs.
 */
public final class HerShapes {

    /**
     * Private constructor: only static members and nested classes are used, so no instance is ever
     * created.
     */
    private HerShapes() {
    }

    /** Converts dp to pixels; falls back to a fixed density without a context. */
    public static int dp(Context ctx, float v) {
        // Without a context a density of 2.75 is assumed, so dp(null, 16) gives round(44.0) = 44;
        // with a device density of 3.0 the same call gives 48. The result is always rounded to a
        // whole pixel.
        if (ctx == null) return Math.round(v * 2.75f);
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Float twin of dp with the same 2.75 fallback but no rounding, so dpf(null, 10) returns 27.5
     * where dp would give 28; suited to radii and stroke widths that may be fractional.
     */
    public static float dpf(Context ctx, float v) {
        if (ctx == null) return v * 2.75f;
        return v * ctx.getResources().getDisplayMetrics().density;
    }

    /** Per-corner radii for one item in a connected-island group. */
    public static float[] expressiveGroupRadii(int index, int count, float outer, float inner) {
        // Returns the eight values GradientDrawable.setCornerRadii expects: x and y for top-left,
        // top-right, bottom-right, bottom-left. A group of one, or a count of zero or less, gets
        // outer radii on every corner.
        if (count <= 1)
            return new float[]{outer, outer, outer, outer, outer, outer, outer, outer};
        // The first item keeps outer top corners and inner bottom ones, and a negative index also
        // lands here. Because this test runs before the last-item test, with count 2 index 0
        // becomes the top item and index 1 the bottom one.
        if (index <= 0)
            return new float[]{outer, outer, outer, outer, inner, inner, inner, inner};
        // The last item, or any index past the end, gets inner top corners and outer bottom ones.
        // For example, count 3 with index 2 gives four inner values followed by four outer ones.
        if (index >= count - 1)
            return new float[]{inner, inner, inner, inner, outer, outer, outer, outer};
        // Middle items, such as count 3 with index 1, use only the inner radius on every corner,
        // so they read as joined to both neighbours.
        return new float[]{inner, inner, inner, inner, inner, inner, inner, inner};
    }

    /** Turn a shared wrapper row into connected expressive islands. */
    public static Drawable applyExpressiveIslandRow(View row, int color, int overlay,
            int strokeColor, int strokePx, int index, int count,
            float outerRadius, float innerRadius) {
        // The radii depend on the item's position in its group, so callers pass index and count
        // rather than corner values.
        float[] radii = expressiveGroupRadii(index, count, outerRadius, innerRadius);
        GradientDrawable base = new GradientDrawable();
        base.setShape(GradientDrawable.RECTANGLE);
        base.setColor(color);
        // Base and mask each receive their own clone, and the original array goes to HerMotion
        // below, so no two users share one array instance.
        base.setCornerRadii(radii.clone());
        // The border is added only for a non-transparent colour and a positive width; otherwise
        // the base is a plain fill.
        if (strokeColor != Color.TRANSPARENT && strokePx > 0)
            base.setStroke(strokePx, strokeColor);
        // The mask is opaque white with the same corners, so the ripple is confined to the rounded
        // shape instead of the row's full rectangle.
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.RECTANGLE);
        mask.setColor(Color.WHITE);
        mask.setCornerRadii(radii.clone());
        // Keeps the overlay's RGB and forces its alpha to 0x32 (50 of 255, about 20%), whatever
        // alpha the caller passed.
        ColorStateList ripple = ColorStateList.valueOf(
                (overlay & 0x00FFFFFF) | 0x32000000);
        Drawable d = new RippleDrawable(ripple, base, mask);
        // With a null row the drawable is still built and returned, but no background or touch
        // handling is installed.
        if (row != null) {
            row.setBackground(d);
            // HerMotion receives the exact base and mask instances used inside the ripple, plus a
            // radius never below the inner one. With outer 24 and inner 8 it gets max(8, 19.68) =
            // 19.68.
            HerMotion.bindExpressiveIslandTouch(row, base, mask, radii,
                Math.max(innerRadius, outerRadius * 0.82f));
        }
        return d;
    }

    /**
     * Linear gradient from tl at the top-left corner to br at the bottom-right, with one radius on
     * all four corners.
     */
    public static GradientDrawable gradientCard(int tl, int br, int stroke, int strokePx, float radiusPx) {
        GradientDrawable g = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR, new int[]{tl, br});
        g.setShape(GradientDrawable.RECTANGLE);
        g.setCornerRadius(radiusPx);
        // Same border rule as the other factories: skipped for a transparent colour or for a width
        // of zero or less.
        if (stroke != Color.TRANSPARENT && strokePx > 0)
            g.setStroke(strokePx, stroke);
        return g;
    }

    /**
     * Fills the bounds with an ellipse, which is a circle only when the bounds are square.
     */
    public static GradientDrawable oval(int color, int stroke, int strokePx) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        if (stroke != Color.TRANSPARENT && strokePx > 0)
            g.setStroke(strokePx, stroke);
        return g;
    }

    /** Return ripple over a gradient card. */
    public static Drawable rippleGradientCard(int tl, int br, int overlay, int stroke,
                                              int strokePx, float radiusPx) {
        // The base carries the colours and border; the mask is a borderless white shape of the
        // same radius, so the ripple follows the rounded corners.
        GradientDrawable base = gradientCard(tl, br, stroke, strokePx, radiusPx);
        GradientDrawable mask = squircleCard(Color.WHITE, Color.TRANSPARENT, 0, radiusPx);
        // Overlay alpha is replaced with 0x36 (54 of 255, about 21%), a little stronger than the
        // island rows' 0x32.
        ColorStateList rc = ColorStateList.valueOf(
                (overlay & 0x00FFFFFF) | 0x36000000);
        return new RippleDrawable(rc, base, mask);
    }

    /** Return ripple over an oval. */
    public static Drawable rippleOval(int bg, int overlay) {
        // The base has no border, since the stroke arguments passed here are transparent and 0.
        GradientDrawable base = oval(bg, Color.TRANSPARENT, 0);
        // An oval ShapeDrawable mask keeps the ripple inside the same ellipse the base fills.
        ShapeDrawable mask = new ShapeDrawable(new OvalShape());
        ColorStateList rc = ColorStateList.valueOf(
                (overlay & 0x00FFFFFF) | 0x36000000);
        return new RippleDrawable(rc, base, mask);
    }

    /** Return ripple over a squircle. */
    public static Drawable rippleSquircle(int bg, int overlay, int stroke, float radiusPx) {
        // Shorthand that fixes the border width at 2 pixels; the border still appears only when
        // the stroke colour is not transparent.
        return rippleSquircle(bg, overlay, stroke, 2, radiusPx);
    }

    /** Return ripple over a squircle. */
    public static Drawable rippleSquircle(int bg, int overlay, int stroke, int strokePx,
                                          float radiusPx) {
        // Despite the name, this is an ordinary rounded rectangle with one uniform corner radius.
        // The mask reuses the same method with a white fill and no border, so both outlines match.
        GradientDrawable base = squircleCard(bg, stroke, strokePx, radiusPx);
        GradientDrawable mask = squircleCard(Color.WHITE, Color.TRANSPARENT, 0, radiusPx);
        ColorStateList rc = ColorStateList.valueOf(
                (overlay & 0x00FFFFFF) | 0x36000000);
        return new RippleDrawable(rc, base, mask);
    }

    /** Return squircle card. */
    public static GradientDrawable squircleCard(int bg, int stroke, float radiusPx) {
        // Defaults the border width to 2 pixels.
        return squircleCard(bg, stroke, 2, radiusPx);
    }

    /** Return squircle card. */
    public static GradientDrawable squircleCard(int bg, int stroke, int strokePx, float radiusPx) {
        // Rectangle with a uniform corner radius; the border is added only for a non-transparent
        // colour and a positive width.
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(bg);
        g.setCornerRadius(radiusPx);
        if (stroke != Color.TRANSPARENT && strokePx > 0)
            g.setStroke(strokePx, stroke);
        return g;
    }

    /** Return storefront hero drawable. */
    public static Drawable storefrontHeroDrawable(int surface, int tint, int motif, int stroke,
                                                  int strokePx, float radiusPx) {
        // Returns a custom Drawable whose geometry and shaders are rebuilt in onBoundsChange and
        // only read in draw, so draw does no layout work. Until bounds are set, the box stays
        // empty and nothing is drawn.
        return new Drawable() {
            private final RectF box = new RectF();
            private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint orbitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path clip = new Path();
            // Cached geometry: the glow orb's centre and radius, and the base radius of the ring
            // set.
            private float orbX, orbY, orbR, baseR;

            {
                bgPaint.setStyle(Paint.Style.FILL);
                glowPaint.setStyle(Paint.Style.FILL);
                orbitPaint.setStyle(Paint.Style.STROKE);
                // Rings are slightly thinner than the rim but never below 1.5 pixels, so they
                // still show when strokePx is 0.
                orbitPaint.setStrokeWidth(Math.max(1.5f, strokePx * 0.9f));
                rimPaint.setStyle(Paint.Style.STROKE);
                rimPaint.setStrokeWidth(strokePx);
                rimPaint.setColor(stroke);
            }

            @Override
            protected void onBoundsChange(Rect bounds) {
                super.onBoundsChange(bounds);
                // Empty bounds leave the previous geometry and shaders untouched.
                if (bounds.width() <= 0 || bounds.height() <= 0) return;
                // Insets by half the rim width, at least 1 pixel, so the centred rim stroke stays
                // inside the bounds instead of being cut off at the edges.
                float inset = Math.max(1f, strokePx * 0.5f);
                box.set(bounds.left + inset, bounds.top + inset,
                        bounds.right - inset, bounds.bottom - inset);
                // The gradient is anchored to box coordinates, so it has to be rebuilt whenever
                // the bounds move or resize.
                bgPaint.setShader(new LinearGradient(box.left, box.top, box.right, box.bottom,
                        surface, tint, Shader.TileMode.CLAMP));
                clip.reset();
                clip.addRoundRect(box, radiusPx, radiusPx, Path.Direction.CW);
                // Worked example with 400 x 200 bounds and strokePx 2: an inset of 1 gives a 398 x
                // 198 box. The orb sits at (343.28, 32.68) near the top-right corner, orbR = 398 *
                // 0.44 = 175.12 and baseR = 198 * 0.24 = 47.52.
                orbX = box.right - box.width() * 0.14f;
                orbY = box.top + box.height() * 0.16f;
                orbR = Math.max(box.width(), box.height()) * 0.44f;
                baseR = Math.min(box.width(), box.height()) * 0.24f;
                // The glow fades from the motif colour at alpha 0x22 (34 of 255) to fully
                // transparent at orbR. The radius is held at 1 or more because a RadialGradient
                // needs a positive radius.
                glowPaint.setShader(new RadialGradient(orbX, orbY, Math.max(1f, orbR),
                        (motif & 0x00FFFFFF) | 0x22000000, 0x00000000,
                        Shader.TileMode.CLAMP));
            }

            @Override
            public void draw(Canvas canvas) {
                // Guards the period before the first non-empty bounds change, when box is still
                // all zeros.
                if (box.width() <= 0 || box.height() <= 0) return;
                canvas.drawRoundRect(box, radiusPx, radiusPx, bgPaint);
                // The save and clip keep the glow and rings from spilling past the rounded
                // corners; restoreToCount removes the clip before the rim is drawn.
                int save = canvas.save();
                canvas.clipPath(clip);
                canvas.drawCircle(orbX, orbY, orbR, glowPaint);
                // The inner two rings use motif alpha 0x1A; the outermost ring drops to 0x0F, so
                // it looks fainter.
                orbitPaint.setColor((motif & 0x00FFFFFF) | 0x1A000000);
                // The ring centre sits just above the box bottom, directly below the orb. In the
                // 400 x 200 example cy = 199 - 10.45 = 188.55, with ring radii 47.52, 73.66 and
                // 102.17, so most of each ring falls outside the clip.
                float cy = box.bottom - baseR * 0.22f;
                // Concentric orbit rings centred under the glow orb.
                canvas.drawCircle(orbX, cy, baseR, orbitPaint);
                canvas.drawCircle(orbX, cy, baseR * 1.55f, orbitPaint);
                orbitPaint.setColor((0x00FFFFFF & motif) | 0x0F000000);
                canvas.drawCircle(orbX, cy, baseR * 2.15f, orbitPaint);
                canvas.restoreToCount(save);
                // The rim is drawn last and outside the clip, so it lies on top of the glow along
                // the whole edge.
                if (stroke != Color.TRANSPARENT && strokePx > 0)
                    canvas.drawRoundRect(box, radiusPx, radiusPx, rimPaint);
            }

            @Override
            public void setAlpha(int alpha) {
                // Only the background paint takes the alpha; the glow, ring and rim paints keep
                // their own.
                bgPaint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
                // As with alpha, the filter reaches only the background paint.
                bgPaint.setColorFilter(cf);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /** Return top rounded sheet. */
    public static GradientDrawable topRoundedSheet(int color, float radiusPx) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(color);
        float r = radiusPx;
        // The order is top-left, top-right, bottom-right, bottom-left as x/y pairs, so only the
        // two top corners are rounded and the bottom edge stays square.
        g.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        return g;
    }

    /** Stroked line-art icon drawn from simple path geometry. */
    public static final class GlyphDrawable extends Drawable {
        /**
         * Type codes passed to the constructor. draw switches on them, and any code without its
         * own case, including ICON_COPY, falls through to the default outline.
         */
        public static final int ICON_BACK = 0;
        public static final int ICON_CHEVRON = 1;
        public static final int ICON_CLOSE = 2;
        public static final int ICON_CHECK = 3;
        public static final int ICON_PLUS = 4;
        public static final int ICON_COG = 5;
        public static final int ICON_DOWNLOAD = 6;
        public static final int ICON_SHIELD = 7;
        public static final int ICON_GLOBE = 8;
        public static final int ICON_SEARCH = 9;
        public static final int ICON_FIRE = 10;
        public static final int ICON_PALETTE = 11;
        public static final int ICON_EDIT = 12;
        public static final int ICON_HISTORY = 13;
        public static final int ICON_BOLT = 14;
        public static final int ICON_MUSIC = 15;
        public static final int ICON_PAUSE = 16;
        public static final int ICON_EYE = 17;
        public static final int ICON_BADGE = 18;
        public static final int ICON_TUNE = 19;
        public static final int ICON_PLAY = 20;
        public static final int ICON_DOCK = 21;
        public static final int ICON_CLOUD = 22;
        public static final int ICON_CODE = 23;
        public static final int ICON_BOOK = 24;
        public static final int ICON_INFO = 25;
        public static final int ICON_BRIGHTNESS = 26;
        public static final int ICON_VOLUME = 27;
        public static final int ICON_TAG = 28;
        public static final int ICON_LAYERS = 29;
        public static final int ICON_TRASH = 30;
        public static final int ICON_UP = 31;
        public static final int ICON_DOWN = 32;
        public static final int ICON_REFRESH = 33;
        public static final int ICON_SPARK = 34;
        public static final int ICON_HEART = 35;
        public static final int ICON_PHONE = 36;
        public static final int ICON_COPY = 37;
        public static final int ICON_MOON = 38;
        public static final int ICON_LOCK = 39;
        public static final int ICON_FINGERPRINT = 40;
        public static final int ICON_BUBBLE = 41;
        public static final int ICON_STORE = 42;
        public static final int ICON_SHARE = 43;
        public static final int ICON_WAVEFORM = 44;
        public static final int ICON_WIDGET = 45;
        public static final int ICON_GHOST = 46;
        public static final int ICON_EXPAND = 47;

        /**
         * Fixed at construction, so one instance always draws the same glyph; only colour and
         * rotation can change afterwards.
         */
        private final int type;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Rotation in degrees about the bounds centre, applied to the whole glyph on each draw.
         */
        private float angleDeg = 0f;

        /**
         * The paint is stroke-only with round caps and joins, so every shape is an outline with
         * rounded line ends; the stroke width is set on each draw from the bounds size.
         */
        public GlyphDrawable(int type, int color) {
            this.type = type;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        public void setColor(int color) {
            paint.setColor(color);
            // invalidateSelf asks the drawable's callback to redraw it with the new colour.
            invalidateSelf();
        }

        /**
         * Lets a caller turn a chevron or arrow without creating a new drawable; each call
         * triggers a redraw.
         */
        public void setRotationDeg(float deg) {
            this.angleDeg = deg;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Uses the smaller side so glyphs stay square and centred in non-square bounds; a size
            // of zero or less draws nothing.
            float size = Math.min(b.width(), b.height());
            if (size <= 0) return;
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            // All coordinates below scale from r, so shapes stay within about 36% of the smaller
            // side from the centre. For example, 48-pixel bounds give r = 17.28 and a stroke of
            // 4.32, while a 16-pixel box gets the 2-pixel floor because 1.44 is less than 2.
            float r = size * 0.36f;
            paint.setStrokeWidth(Math.max(2.0f, size * 0.09f));
            // This save pairs with the restore after the switch, so the rotation never leaks into
            // the caller's canvas.
            canvas.save();
            if (angleDeg != 0f) canvas.rotate(angleDeg, cx, cy);
            switch (type) {
                // Flame outline: two cubic curves from the tip down each side, joined by a
                // quadratic across the rounded base.
                case ICON_FIRE: {
                    Path p = new Path();
                    p.moveTo(cx, cy - r * 0.86f);
                    p.cubicTo(cx + r * 0.68f, cy - r * 0.34f, cx + r * 0.82f, cy + r * 0.30f,
                            cx + r * 0.44f, cy + r * 0.70f);
                    p.quadTo(cx, cy + r * 0.94f, cx - r * 0.44f, cy + r * 0.70f);
                    p.cubicTo(cx - r * 0.82f, cy + r * 0.30f, cx - r * 0.48f, cy - r * 0.20f,
                            cx, cy - r * 0.86f);
                    canvas.drawPath(p, paint);
                    break;
                }
                // A ring of radius 0.8r with four small dots, one in each quadrant.
                case ICON_PALETTE:
                    canvas.drawCircle(cx, cy, r * 0.80f, paint);
                    canvas.drawCircle(cx - r * 0.32f, cy - r * 0.24f, r * 0.10f, paint);
                    canvas.drawCircle(cx + r * 0.28f, cy - r * 0.28f, r * 0.10f, paint);
                    canvas.drawCircle(cx - r * 0.20f, cy + r * 0.30f, r * 0.10f, paint);
                    canvas.drawCircle(cx + r * 0.30f, cy + r * 0.24f, r * 0.10f, paint);
                    break;
                // Closed pencil outline running from the tip at lower left to the end at upper
                // right.
                case ICON_EDIT: {
                    Path p = new Path();
                    p.moveTo(cx - r * 0.66f, cy + r * 0.66f);
                    p.lineTo(cx - r * 0.54f, cy + r * 0.20f);
                    p.lineTo(cx + r * 0.34f, cy - r * 0.70f);
                    p.lineTo(cx + r * 0.70f, cy - r * 0.34f);
                    p.lineTo(cx - r * 0.20f, cy + r * 0.54f);
                    p.close();
                    canvas.drawPath(p, paint);
                    break;
                }
                // Android measures angles clockwise from 3 o'clock, so starting at -60 and
                // sweeping 290 ends at 230, leaving a 70-degree gap across the top. Two hands then
                // point up and to the lower right.
                case ICON_HISTORY:
                    canvas.drawArc(new RectF(cx - r * 0.74f, cy - r * 0.74f, cx + r * 0.74f, cy + r * 0.74f),
                            -60f, 290f, false, paint);
                    canvas.drawLine(cx, cy, cx, cy - r * 0.42f, paint);
                    canvas.drawLine(cx, cy, cx + r * 0.34f, cy + r * 0.16f, paint);
                    break;
                // A six-point zigzag closed into one lightning outline that is point-symmetric
                // about the centre.
                case ICON_BOLT: {
                    Path p = new Path();
                    p.moveTo(cx + r * 0.14f, cy - r * 0.82f);
                    p.lineTo(cx - r * 0.50f, cy + r * 0.08f);
                    p.lineTo(cx + r * 0.05f, cy + r * 0.08f);
                    p.lineTo(cx - r * 0.14f, cy + r * 0.82f);
                    p.lineTo(cx + r * 0.50f, cy - r * 0.08f);
                    p.lineTo(cx - r * 0.05f, cy - r * 0.08f);
                    p.close();
                    canvas.drawPath(p, paint);
                    break;
                }
                // Note-head circle at lower left, then the stem and flag drawn as one open path.
                case ICON_MUSIC:
                    canvas.drawCircle(cx - r * 0.34f, cy + r * 0.44f, r * 0.25f, paint);
                    Path n = new Path();
                    n.moveTo(cx - r * 0.09f, cy + r * 0.40f);
                    n.lineTo(cx - r * 0.09f, cy - r * 0.68f);
                    n.lineTo(cx + r * 0.56f, cy - r * 0.40f);
                    canvas.drawPath(n, paint);
                    break;
                case ICON_PAUSE:
                    canvas.drawLine(cx - r * 0.32f, cy - r * 0.56f, cx - r * 0.32f, cy + r * 0.56f, paint);
                    canvas.drawLine(cx + r * 0.32f, cy - r * 0.56f, cx + r * 0.32f, cy + r * 0.56f, paint);
                    break;
                // Two quadratic curves meet at the corners to form an almond, with the pupil
                // circle at the centre.
                case ICON_EYE: {
                    Path eye = new Path();
                    eye.moveTo(cx - r * 0.84f, cy);
                    eye.quadTo(cx, cy - r * 0.70f, cx + r * 0.84f, cy);
                    eye.quadTo(cx, cy + r * 0.70f, cx - r * 0.84f, cy);
                    canvas.drawPath(eye, paint);
                    canvas.drawCircle(cx, cy, r * 0.24f, paint);
                    break;
                }
                // Hexagon whose vertex 0 is at -90 degrees, straight up, with each following
                // vertex 60 degrees further clockwise at radius 0.82r, plus a centre circle.
                case ICON_BADGE: {
                    Path p = new Path();
                    for (int i = 0; i < 6; i++) {
                        double a = -Math.PI / 2 + i * Math.PI / 3;
                        float x = (float) (cx + Math.cos(a) * r * 0.82f);
                        float y = (float) (cy + Math.sin(a) * r * 0.82f);
                        if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
                    }
                    p.close();
                    canvas.drawPath(p, paint);
                    canvas.drawCircle(cx, cy, r * 0.26f, paint);
                    break;
                }
                // Three horizontal rails with a knob on each; dx gives each knob a different
                // horizontal offset.
                case ICON_TUNE:
                    float[] y = {cy - r * 0.50f, cy, cy + r * 0.50f};
                    float[] dx = {-r * 0.28f, r * 0.32f, -r * 0.10f};
                    for (int i = 0; i < 3; i++) {
                        canvas.drawLine(cx - r * 0.75f, y[i], cx + r * 0.75f, y[i], paint);
                        canvas.drawCircle(cx + dx[i], y[i], r * 0.16f, paint);
                    }
                    break;
                case ICON_PLAY: {
                    Path p = new Path();
                    p.moveTo(cx - r * 0.42f, cy - r * 0.62f);
                    p.lineTo(cx + r * 0.62f, cy);
                    p.lineTo(cx - r * 0.42f, cy + r * 0.62f);
                    p.close();
                    canvas.drawPath(p, paint);
                    break;
                }
                // Rounded tray outline with a short bar near its bottom edge.
                case ICON_DOCK:
                    RectF tray = new RectF(cx - r * 0.78f, cy - r * 0.68f, cx + r * 0.78f, cy + r * 0.68f);
                    canvas.drawRoundRect(tray, r * 0.24f, r * 0.24f, paint);
                    canvas.drawRoundRect(new RectF(cx - r * 0.48f, cy + r * 0.22f, cx + r * 0.48f,
                            cy + r * 0.44f), r * 0.11f, r * 0.11f, paint);
                    break;
                // Cloud outline from a flat base line and three cubic bumps; the path is left open
                // but ends exactly where it began.
                case ICON_CLOUD: {
                    Path p = new Path();
                    p.moveTo(cx - r * 0.55f, cy + r * 0.38f);
                    p.lineTo(cx + r * 0.52f, cy + r * 0.38f);
                    p.cubicTo(cx + r * 0.84f, cy + r * 0.38f, cx + r * 0.86f, cy - r * 0.12f, cx + r * 0.46f, cy - r * 0.18f);
                    p.cubicTo(cx + r * 0.38f, cy - r * 0.68f, cx - r * 0.28f, cy - r * 0.68f, cx - r * 0.38f, cy - r * 0.18f);
                    p.cubicTo(cx - r * 0.84f, cy - r * 0.14f, cx - r * 0.86f, cy + r * 0.38f, cx - r * 0.55f, cy + r * 0.38f);
                    canvas.drawPath(p, paint);
                    break;
                }
                // Two angle brackets with a slash leaning from lower left to upper right between
                // them.
                case ICON_CODE:
                    Path left = new Path();
                    left.moveTo(cx - r * 0.32f, cy - r * 0.42f);
                    left.lineTo(cx - r * 0.74f, cy);
                    left.lineTo(cx - r * 0.32f, cy + r * 0.42f);
                    canvas.drawPath(left, paint);
                    Path right = new Path();
                    right.moveTo(cx + r * 0.32f, cy - r * 0.42f);
                    right.lineTo(cx + r * 0.74f, cy);
                    right.lineTo(cx + r * 0.32f, cy + r * 0.42f);
                    canvas.drawPath(right, paint);
                    canvas.drawLine(cx - r * 0.14f, cy + r * 0.52f, cx + r * 0.14f, cy - r * 0.52f, paint);
                    break;
                // Rounded page with two text lines, the lower one shorter.
                case ICON_BOOK: {
                    RectF page = new RectF(cx - r * 0.66f, cy - r * 0.72f, cx + r * 0.66f, cy + r * 0.72f);
                    canvas.drawRoundRect(page, r * 0.18f, r * 0.18f, paint);
                    canvas.drawLine(cx - r * 0.32f, cy - r * 0.24f, cx + r * 0.32f, cy - r * 0.24f, paint);
                    canvas.drawLine(cx - r * 0.32f, cy + r * 0.18f, cx + r * 0.18f, cy + r * 0.18f, paint);
                    break;
                }
                // Ring with a vertical stroke and a point above it. With round caps, drawPoint
                // shows as a dot whose diameter is the stroke width.
                case ICON_INFO:
                    canvas.drawCircle(cx, cy, r * 0.78f, paint);
                    canvas.drawLine(cx, cy - r * 0.10f, cx, cy + r * 0.38f, paint);
                    canvas.drawPoint(cx, cy - r * 0.36f, paint);
                    break;
                // Circle outline with eight rays at 45-degree steps. The rays start at 0.58r, so a
                // gap stays between them and the 0.38r circle.
                case ICON_BRIGHTNESS:
                    canvas.drawCircle(cx, cy, r * 0.38f, paint);
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4;
                        canvas.drawLine(cx + (float) Math.cos(a) * r * 0.58f,
                                cy + (float) Math.sin(a) * r * 0.58f,
                                cx + (float) Math.cos(a) * r * 0.84f,
                                cy + (float) Math.sin(a) * r * 0.84f, paint);
                    }
                    break;
                // Closed speaker outline, then two sound arcs centred on the 3 o'clock direction,
                // the outer one wider.
                case ICON_VOLUME: {
                    Path speaker = new Path();
                    speaker.moveTo(cx - r * 0.68f, cy - r * 0.26f);
                    speaker.lineTo(cx - r * 0.32f, cy - r * 0.26f);
                    speaker.lineTo(cx + r * 0.14f, cy - r * 0.64f);
                    speaker.lineTo(cx + r * 0.14f, cy + r * 0.64f);
                    speaker.lineTo(cx - r * 0.32f, cy + r * 0.26f);
                    speaker.lineTo(cx - r * 0.68f, cy + r * 0.26f);
                    speaker.close();
                    canvas.drawPath(speaker, paint);
                    canvas.drawArc(new RectF(cx + r * 0.22f, cy - r * 0.36f, cx + r * 0.64f, cy + r * 0.36f),
                            -50f, 100f, false, paint);
                    canvas.drawArc(new RectF(cx + r * 0.32f, cy - r * 0.58f, cx + r * 0.86f, cy + r * 0.58f),
                            -55f, 110f, false, paint);
                    break;
                }
                // Closed tag outline with a hole circle near its upper-right corner.
                case ICON_TAG: {
                    Path tag = new Path();
                    tag.moveTo(cx - r * 0.72f, cy - r * 0.18f);
                    tag.lineTo(cx + r * 0.12f, cy - r * 0.74f);
                    tag.lineTo(cx + r * 0.72f, cy - r * 0.74f);
                    tag.lineTo(cx + r * 0.72f, cy - r * 0.14f);
                    tag.lineTo(cx - r * 0.12f, cy + r * 0.74f);
                    tag.close();
                    canvas.drawPath(tag, paint);
                    canvas.drawCircle(cx + r * 0.36f, cy - r * 0.38f, r * 0.10f, paint);
                    break;
                }
                // Closed diamond for the top sheet and an open chevron below it for the layer
                // underneath.
                case ICON_LAYERS: {
                    Path top = new Path();
                    top.moveTo(cx, cy - r * 0.68f);
                    top.lineTo(cx + r * 0.76f, cy - r * 0.22f);
                    top.lineTo(cx, cy + r * 0.24f);
                    top.lineTo(cx - r * 0.76f, cy - r * 0.22f);
                    top.close();
                    canvas.drawPath(top, paint);
                    Path lower = new Path();
                    lower.moveTo(cx - r * 0.76f, cy + r * 0.18f);
                    lower.lineTo(cx, cy + r * 0.64f);
                    lower.lineTo(cx + r * 0.76f, cy + r * 0.18f);
                    canvas.drawPath(lower, paint);
                    break;
                }
                // Lid line, handle line and a rounded bin body.
                case ICON_TRASH:
                    canvas.drawLine(cx - r * 0.66f, cy - r * 0.44f, cx + r * 0.66f, cy - r * 0.44f, paint);
                    canvas.drawLine(cx - r * 0.22f, cy - r * 0.68f, cx + r * 0.22f, cy - r * 0.68f, paint);
                    RectF bin = new RectF(cx - r * 0.48f, cy - r * 0.36f, cx + r * 0.48f, cy + r * 0.68f);
                    canvas.drawRoundRect(bin, r * 0.14f, r * 0.14f, paint);
                    break;
                // The up and down chevrons are mirror images about the horizontal centre line.
                case ICON_UP: {
                    Path p = new Path();
                    p.moveTo(cx - r * 0.48f, cy + r * 0.22f);
                    p.lineTo(cx, cy - r * 0.32f);
                    p.lineTo(cx + r * 0.48f, cy + r * 0.22f);
                    canvas.drawPath(p, paint);
                    break;
                }
                case ICON_DOWN: {
                    Path p = new Path();
                    p.moveTo(cx - r * 0.48f, cy - r * 0.22f);
                    p.lineTo(cx, cy + r * 0.32f);
                    p.lineTo(cx + r * 0.48f, cy - r * 0.22f);
                    canvas.drawPath(p, paint);
                    break;
                }
                // An open 270-degree arc from -45 ends at 225, leaving a gap across the top; the
                // arrowhead sits near the arc's starting end at upper right.
                case ICON_REFRESH: {
                    canvas.drawArc(new RectF(cx - r * 0.68f, cy - r * 0.68f, cx + r * 0.68f, cy + r * 0.68f),
                            -45f, 270f, false, paint);
                    Path p = new Path();
                    p.moveTo(cx + r * 0.26f, cy - r * 0.76f);
                    p.lineTo(cx + r * 0.62f, cy - r * 0.44f);
                    p.lineTo(cx + r * 0.18f, cy - r * 0.32f);
                    canvas.drawPath(p, paint);
                    break;
                }
                // Eight-point closed outline that alternates between tips at 0.85r on the axes and
                // inner corners at 0.25r on the diagonals.
                case ICON_SPARK: {
                    Path p = new Path();
                    p.moveTo(cx, cy - r * 0.85f);
                    p.lineTo(cx + r * 0.25f, cy - r * 0.25f);
                    p.lineTo(cx + r * 0.85f, cy);
                    p.lineTo(cx + r * 0.25f, cy + r * 0.25f);
                    p.lineTo(cx, cy + r * 0.85f);
                    p.lineTo(cx - r * 0.25f, cy + r * 0.25f);
                    p.lineTo(cx - r * 0.85f, cy);
                    p.lineTo(cx - r * 0.25f, cy - r * 0.25f);
                    p.close();
                    canvas.drawPath(p, paint);
                    break;
                }
                // Two cubic curves from the bottom point that meet at the notch at top centre.
                case ICON_HEART: {
                    Path p = new Path();
                    p.moveTo(cx, cy + r * 0.72f);
                    p.cubicTo(cx - r * 1.0f, cy + r * 0.10f, cx - r * 0.85f, cy - r * 0.85f,
                            cx, cy - r * 0.28f);
                    p.cubicTo(cx + r * 0.85f, cy - r * 0.85f, cx + r * 1.0f, cy + r * 0.10f,
                            cx, cy + r * 0.72f);
                    canvas.drawPath(p, paint);
                    break;
                }
                // Handset outline drawn as one path that returns to its start point.
                case ICON_PHONE: {
                    Path p = new Path();
                    p.moveTo(cx - r * 0.62f, cy - r * 0.66f);
                    p.lineTo(cx - r * 0.28f, cy - r * 0.74f);
                    p.lineTo(cx - r * 0.14f, cy - r * 0.30f);
                    p.lineTo(cx - r * 0.34f, cy - r * 0.12f);
                    p.quadTo(cx - r * 0.16f, cy + r * 0.20f, cx + r * 0.12f, cy + r * 0.34f);
                    p.lineTo(cx + r * 0.30f, cy + r * 0.14f);
                    p.lineTo(cx + r * 0.74f, cy + r * 0.28f);
                    p.lineTo(cx + r * 0.66f, cy + r * 0.64f);
                    p.cubicTo(cx + r * 0.32f, cy + r * 0.90f, cx - r * 0.88f, cy - r * 0.30f,
                            cx - r * 0.62f, cy - r * 0.66f);
                    canvas.drawPath(p, paint);
                    break;
                }
                // Arc from -65 sweeping 260 degrees, then a quadratic back to the arc's start
                // point, computed from the same -65 angle and 0.72r radius, which forms the inner
                // edge of the crescent.
                case ICON_MOON:
                    Path moon = new Path();
                    moon.addArc(new RectF(cx - r * 0.72f, cy - r * 0.72f, cx + r * 0.72f, cy + r * 0.72f),
                            -65f, 260f);
                    moon.quadTo(cx - r * 0.14f, cy - r * 0.08f, cx + (float) Math.cos(Math.toRadians(-65)) * r * 0.72f,
                            cy + (float) Math.sin(Math.toRadians(-65)) * r * 0.72f);
                    canvas.drawPath(moon, paint);
                    break;
                // Body rectangle, the top half of an oval for the shackle (start 180, sweep 180)
                // and a short keyhole line.
                case ICON_LOCK:
                    RectF body = new RectF(cx - r * 0.62f, cy - r * 0.08f, cx + r * 0.62f, cy + r * 0.76f);
                    canvas.drawRoundRect(body, r * 0.20f, r * 0.20f, paint);
                    RectF shackle = new RectF(cx - r * 0.38f, cy - r * 0.76f, cx + r * 0.38f, cy - r * 0.04f);
                    canvas.drawArc(shackle, 180f, 180f, false, paint);
                    canvas.drawLine(cx, cy + r * 0.22f, cx, cy + r * 0.44f, paint);
                    break;
                // Three nested arcs, each open at the bottom, with a vertical centre line through
                // them.
                case ICON_FINGERPRINT:
                    canvas.drawArc(new RectF(cx - r * 0.76f, cy - r * 0.76f, cx + r * 0.76f, cy + r * 0.76f),
                            200f, 140f, false, paint);
                    canvas.drawArc(new RectF(cx - r * 0.50f, cy - r * 0.50f, cx + r * 0.50f, cy + r * 0.64f),
                            190f, 175f, false, paint);
                    canvas.drawArc(new RectF(cx - r * 0.24f, cy - r * 0.24f, cx + r * 0.24f, cy + r * 0.54f),
                            180f, 190f, false, paint);
                    canvas.drawLine(cx, cy - r * 0.02f, cx, cy + r * 0.74f, paint);
                    break;
                // Rounded speech-bubble outline with two text lines, the second one shorter.
                case ICON_BUBBLE: {
                    Path bubble = new Path();
                    RectF box = new RectF(cx - r * 0.76f, cy - r * 0.66f, cx + r * 0.76f, cy + r * 0.46f);
                    bubble.addRoundRect(box, r * 0.36f, r * 0.36f, Path.Direction.CW);
                    canvas.drawPath(bubble, paint);
                    canvas.drawLine(cx - r * 0.36f, cy - r * 0.20f, cx + r * 0.36f, cy - r * 0.20f, paint);
                    canvas.drawLine(cx - r * 0.36f, cy + r * 0.10f, cx + r * 0.12f, cy + r * 0.10f, paint);
                    break;
                }
                // Rounded shop body with a half-oval handle arc above it.
                case ICON_STORE:
                    RectF shop = new RectF(cx - r * 0.66f, cy - r * 0.28f, cx + r * 0.66f, cy + r * 0.76f);
                    canvas.drawRoundRect(shop, r * 0.22f, r * 0.22f, paint);
                    canvas.drawArc(new RectF(cx - r * 0.34f, cy - r * 0.72f, cx + r * 0.34f, cy + r * 0.02f),
                            180f, 180f, false, paint);
                    break;
                // Three node circles joined by two lines whose ends sit at about the circles'
                // edges rather than at their centres.
                case ICON_SHARE:
                    canvas.drawCircle(cx + r * 0.46f, cy - r * 0.52f, r * 0.20f, paint);
                    canvas.drawCircle(cx - r * 0.50f, cy, r * 0.20f, paint);
                    canvas.drawCircle(cx + r * 0.46f, cy + r * 0.52f, r * 0.20f, paint);
                    canvas.drawLine(cx - r * 0.32f, cy - r * 0.10f, cx + r * 0.28f, cy - r * 0.42f, paint);
                    canvas.drawLine(cx - r * 0.32f, cy + r * 0.10f, cx + r * 0.28f, cy + r * 0.42f, paint);
                    break;
                // Five vertical bars centred on the middle line; h gives each bar's half-height
                // and x its offset, both in units of r.
                case ICON_WAVEFORM: {
                    float[] h = {0.30f, 0.66f, 0.84f, 0.52f, 0.28f};
                    float[] x = {-0.64f, -0.32f, 0f, 0.32f, 0.64f};
                    for (int i = 0; i < h.length; i++)
                        canvas.drawLine(cx + x[i] * r, cy - h[i] * r, cx + x[i] * r, cy + h[i] * r, paint);
                    break;
                }
                // Two small tiles on top and one wide tile below, separated by a gap of 0.1r.
                case ICON_WIDGET: {
                    float gap = r * 0.10f;
                    RectF topLeft = new RectF(cx - r * 0.72f, cy - r * 0.72f, cx - gap, cy - gap);
                    canvas.drawRoundRect(topLeft, r * 0.16f, r * 0.16f, paint);
                    RectF topRight = new RectF(cx + gap, cy - r * 0.72f, cx + r * 0.72f, cy - gap);
                    canvas.drawRoundRect(topRight, r * 0.16f, r * 0.16f, paint);
                    RectF bottom = new RectF(cx - r * 0.72f, cy + gap, cx + r * 0.72f, cy + r * 0.72f);
                    canvas.drawRoundRect(bottom, r * 0.16f, r * 0.16f, paint);
                    break;
                }
                // The top is the upper half of an oval (start 180, sweep 180), with straight sides
                // and a zigzag hem back to the start; two small eye circles sit inside.
                case ICON_GHOST: {
                    Path ghost = new Path();
                    ghost.moveTo(cx - r * 0.64f, cy + r * 0.72f);
                    ghost.lineTo(cx - r * 0.64f, cy - r * 0.12f);
                    ghost.arcTo(new RectF(cx - r * 0.64f, cy - r * 0.76f, cx + r * 0.64f, cy + r * 0.52f),
                            180f, 180f, false);
                    ghost.lineTo(cx + r * 0.64f, cy + r * 0.72f);
                    ghost.lineTo(cx + r * 0.32f, cy + r * 0.50f);
                    ghost.lineTo(cx, cy + r * 0.72f);
                    ghost.lineTo(cx - r * 0.32f, cy + r * 0.50f);
                    ghost.close();
                    canvas.drawPath(ghost, paint);
                    canvas.drawCircle(cx - r * 0.22f, cy - r * 0.10f, r * 0.08f, paint);
                    canvas.drawCircle(cx + r * 0.22f, cy - r * 0.10f, r * 0.08f, paint);
                    break;
                }
                // Four separate corner brackets in one path; each moveTo starts a new subpath, so
                // the corners are not joined.
                case ICON_EXPAND:
                    Path expand = new Path();
                    expand.moveTo(cx - r * 0.68f, cy - r * 0.24f);
                    expand.lineTo(cx - r * 0.68f, cy - r * 0.68f);
                    expand.lineTo(cx - r * 0.24f, cy - r * 0.68f);
                    expand.moveTo(cx + r * 0.24f, cy - r * 0.68f);
                    expand.lineTo(cx + r * 0.68f, cy - r * 0.68f);
                    expand.lineTo(cx + r * 0.68f, cy - r * 0.24f);
                    expand.moveTo(cx + r * 0.68f, cy + r * 0.24f);
                    expand.lineTo(cx + r * 0.68f, cy + r * 0.68f);
                    expand.lineTo(cx + r * 0.24f, cy + r * 0.68f);
                    expand.moveTo(cx - r * 0.24f, cy + r * 0.68f);
                    expand.lineTo(cx - r * 0.68f, cy + r * 0.68f);
                    expand.lineTo(cx - r * 0.68f, cy + r * 0.24f);
                    canvas.drawPath(expand, paint);
                    break;
                // Chevron pointing right; setRotationDeg can turn it to other directions.
                case ICON_CHEVRON: {
                    Path path = new Path();
                    path.moveTo(cx - r * 0.25f, cy - r * 0.52f);
                    path.lineTo(cx + r * 0.32f, cy);
                    path.lineTo(cx - r * 0.25f, cy + r * 0.52f);
                    canvas.drawPath(path, paint);
                    break;
                }
                // Two diagonals of equal length crossing at the centre.
                case ICON_CLOSE:
                    canvas.drawLine(cx - r * 0.55f, cy - r * 0.55f, cx + r * 0.55f, cy + r * 0.55f, paint);
                    canvas.drawLine(cx + r * 0.55f, cy - r * 0.55f, cx - r * 0.55f, cy + r * 0.55f, paint);
                    break;
                case ICON_PLUS:
                    canvas.drawLine(cx - r * 0.65f, cy, cx + r * 0.65f, cy, paint);
                    canvas.drawLine(cx, cy - r * 0.65f, cx, cy + r * 0.65f, paint);
                    break;
                // A short stroke down to the left and a long stroke up to the right, as one open
                // path.
                case ICON_CHECK: {
                    Path path = new Path();
                    path.moveTo(cx - r * 0.58f, cy + r * 0.04f);
                    path.lineTo(cx - r * 0.14f, cy + r * 0.48f);
                    path.lineTo(cx + r * 0.62f, cy - r * 0.42f);
                    canvas.drawPath(path, paint);
                    break;
                }
                // Shaft and arrowhead are separate subpaths; the head's point at -0.64r reaches
                // slightly past the shaft's end at -0.60r.
                case ICON_BACK: {
                    Path path = new Path();
                    path.moveTo(cx + r * 0.60f, cy);
                    path.lineTo(cx - r * 0.60f, cy);
                    path.moveTo(cx - r * 0.10f, cy - r * 0.52f);
                    path.lineTo(cx - r * 0.64f, cy);
                    path.lineTo(cx - r * 0.10f, cy + r * 0.52f);
                    canvas.drawPath(path, paint);
                    break;
                }
                // Ring of radius 0.4r with six spokes every 60 degrees, running from 0.6r to 0.9r.
                case ICON_COG:
                    canvas.drawCircle(cx, cy, r * 0.40f, paint);
                    for (int i = 0; i < 6; i++) {
                        double a = i * Math.PI / 3;
                        canvas.drawLine(cx + (float) Math.cos(a) * r * 0.60f,
                                cy + (float) Math.sin(a) * r * 0.60f,
                                cx + (float) Math.cos(a) * r * 0.90f,
                                cy + (float) Math.sin(a) * r * 0.90f, paint);
                    }
                    break;
                // Shaft, arrowhead and base line as three subpaths; the head's tip at 0.42r sits
                // just below the shaft's end at 0.35r.
                case ICON_DOWNLOAD: {
                    Path p = new Path();
                    p.moveTo(cx, cy - r * 0.70f);
                    p.lineTo(cx, cy + r * 0.35f);
                    p.moveTo(cx - r * 0.48f, cy - r * 0.10f);
                    p.lineTo(cx, cy + r * 0.42f);
                    p.lineTo(cx + r * 0.48f, cy - r * 0.10f);
                    p.moveTo(cx - r * 0.68f, cy + r * 0.72f);
                    p.lineTo(cx + r * 0.68f, cy + r * 0.72f);
                    canvas.drawPath(p, paint);
                    break;
                }
                // Closed shield with straight upper sides and quadratic curves into the bottom
                // point.
                case ICON_SHIELD: {
                    Path p = new Path();
                    p.moveTo(cx, cy - r * 0.84f);
                    p.lineTo(cx + r * 0.70f, cy - r * 0.50f);
                    p.lineTo(cx + r * 0.66f, cy + r * 0.16f);
                    p.quadTo(cx + r * 0.48f, cy + r * 0.66f, cx, cy + r * 0.86f);
                    p.quadTo(cx - r * 0.48f, cy + r * 0.66f, cx - r * 0.66f, cy + r * 0.16f);
                    p.lineTo(cx - r * 0.70f, cy - r * 0.50f);
                    p.close();
                    canvas.drawPath(p, paint);
                    break;
                }
                // Outer circle, a narrow meridian oval and the equator line.
                case ICON_GLOBE:
                    canvas.drawCircle(cx, cy, r * 0.80f, paint);
                    canvas.drawOval(new RectF(cx - r * 0.38f, cy - r * 0.80f, cx + r * 0.38f, cy + r * 0.80f), paint);
                    canvas.drawLine(cx - r * 0.78f, cy, cx + r * 0.78f, cy, paint);
                    break;
                // The lens is offset up and left so the handle fits at lower right; the handle
                // starts just outside the lens edge.
                case ICON_SEARCH:
                    canvas.drawCircle(cx - r * 0.15f, cy - r * 0.15f, r * 0.52f, paint);
                    canvas.drawLine(cx + r * 0.24f, cy + r * 0.24f, cx + r * 0.76f, cy + r * 0.76f, paint);
                    break;
                default: {
                    // Two overlapping rounded rects (the copy glyph).
                    RectF back = new RectF(cx - r * 0.66f, cy - r * 0.72f, cx + r * 0.22f, cy + r * 0.32f);
                    RectF front = new RectF(cx - r * 0.22f, cy - r * 0.32f, cx + r * 0.66f, cy + r * 0.72f);
                    // The front shape is drawn before the back one; both are outlines, so each
                    // stays fully visible where they cross.
                    canvas.drawRoundRect(front, r * 0.16f, r * 0.16f, paint);
                    canvas.drawRoundRect(back, r * 0.16f, r * 0.16f, paint);
                    break;
                }
            }
            // Undoes the save and any rotation from the top of draw.
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and colour filter both apply to the single stroke paint, so they affect the
            // whole glyph.
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent, since the glyph covers only part of its bounds.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** Scalloped (wavy-edged) disc with an optional centred glyph. */
    public static final class ScallopedDrawable extends Drawable {
        /**
         * Number of lobes, raised to at least 6 in the constructor.
         */
        private final int lobes;
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path cachedPath = new Path();
        /**
         * Inner glyph, or null when glyphType is negative. Its bounds are set in onBoundsChange,
         * and draw paints it directly.
         */
        private final GlyphDrawable cachedGlyph;

        public ScallopedDrawable(int baseColor, int glyphColor, int glyphType, int lobes) {
            fillPaint.setColor(baseColor);
            fillPaint.setStyle(Paint.Style.FILL);
            // Counts below 6 are raised to 6, so a requested count of 3 still draws six lobes.
            this.lobes = Math.max(6, lobes);
            this.cachedGlyph = glyphType >= 0 ? new GlyphDrawable(glyphType, glyphColor) : null;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // The path is reset first, so empty bounds leave it empty and draw skips.
            cachedPath.reset();
            float w = Math.min(bounds.width(), bounds.height());
            if (w <= 0) return;
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            // The outline radius is rr = base + amp * cos(lobes * a), so peaks reach r and troughs
            // r - 2*amp. With a 100-pixel side, r = 48, amp = 4.08 and base = 43.92, so the edge
            // swings between 39.84 and 48.
            float r = w * 0.48f;
            float amp = r * 0.085f;
            float base = r - amp;
            // Ten samples per lobe. The loop runs up to i == steps inclusive, so the last point
            // repeats the first at a = 2*pi before close.
            int steps = lobes * 10;
            for (int i = 0; i <= steps; i++) {
                double a = 2.0 * Math.PI * i / steps;
                float rr = base + amp * (float) Math.cos(lobes * a);
                float x = cx + rr * (float) Math.cos(a);
                float y = cy + rr * (float) Math.sin(a);
                if (i == 0) cachedPath.moveTo(x, y);
                else cachedPath.lineTo(x, y);
            }
            cachedPath.close();
            if (cachedGlyph != null) {
                // The glyph is inset on every edge by 24% of the smaller side, so a 100 x 100 disc
                // gets a 52 x 52 glyph area.
                int inset = Math.round(w * 0.24f);
                cachedGlyph.setBounds(bounds.left + inset, bounds.top + inset,
                        bounds.right - inset, bounds.bottom - inset);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            // Nothing is drawn until a non-empty bounds change has built the outline.
            if (cachedPath.isEmpty()) return;
            canvas.drawPath(cachedPath, fillPaint);
            // The glyph is drawn onto the same canvas after the fill, so it sits on top.
            if (cachedGlyph != null) cachedGlyph.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and filter are forwarded to the glyph, so the disc and icon fade and tint
            // together.
            fillPaint.setAlpha(alpha);
            if (cachedGlyph != null) cachedGlyph.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            fillPaint.setColorFilter(cf);
            if (cachedGlyph != null) cachedGlyph.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            // Translucent because the scalloped edge leaves the corners of the bounds uncovered.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** Filled oval or rounded-rect emblem with an optional ring. */
    public static final class SoftEmblemDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        /**
         * True draws an oval; false draws a rounded rectangle whose radius comes from the box
         * size.
         */
        private final boolean ovalShape;
        /**
         * Kept only to decide whether the ring is drawn; Color.TRANSPARENT means no ring.
         */
        private final int strokeColor;

        public SoftEmblemDrawable(int fillColor, int strokeColor, boolean circleShape) {
            this.ovalShape = circleShape;
            this.strokeColor = strokeColor;
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL);
            ringPaint.setColor(strokeColor);
            ringPaint.setStyle(Paint.Style.STROKE);
            // Fixed 2-pixel ring width, not scaled by density.
            ringPaint.setStrokeWidth(2f);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.width() <= 0 || b.height() <= 0) return;
            // Insets 1.5 pixels on each side, more than half the 2-pixel ring width, so the stroke
            // is not cut at the bounds edge. The box is recomputed on every draw, so no
            // bounds-change override is needed.
            box.set(b.left + 1.5f, b.top + 1.5f, b.right - 1.5f, b.bottom - 1.5f);
            if (ovalShape) {
                canvas.drawOval(box, paint);
                // The ring is drawn over the fill only when a non-transparent stroke colour was
                // given, and the oval branch returns early.
                if (strokeColor != Color.TRANSPARENT)
                    canvas.drawOval(box, ringPaint);
                return;
            }
            // The corner radius is 34% of the box's smaller side: 100 x 60 bounds give a 97 x 57
            // box and a radius of 19.38.
            float radius = Math.min(box.width(), box.height()) * 0.34f;
            canvas.drawRoundRect(box, radius, radius, paint);
            if (strokeColor != Color.TRANSPARENT)
                canvas.drawRoundRect(box, radius, radius, ringPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Both paints take the same alpha and filter, so the fill and ring change together.
            paint.setAlpha(alpha);
            ringPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
            ringPaint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            // Translucent because the oval or rounded corners leave parts of the bounds undrawn.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
