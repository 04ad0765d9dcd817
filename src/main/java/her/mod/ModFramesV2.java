/*
 * Draws decorative avatar frames around views and drawables, picking a style and colour per user
 * from preferences and cached peer data. A host draw call is meant to be wrapped by
 * preClipView/preClipDrawable before the avatar content and postDrawView/postDrawDrawable after
 * it. The pre step clips scallop, squircle and hex styles to their outline and records the canvas
 * save count on a per-thread stack. The post step restores that save count and strokes the frame
 * on top. Shape outlines are built once per style and rounded diameter at the origin, cached, and
 * copied to the requested centre on each use.
 */
package her.mod;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.concurrent.ConcurrentHashMap;

public final class ModFramesV2 {
    private ModFramesV2() {}

    public static final int STYLE_NONE    = 0;
    public static final int STYLE_RING    = 1;
    public static final int STYLE_SCALLOP = 2;
    public static final int STYLE_DOUBLE  = 3;
    public static final int STYLE_DASHED  = 4;
    public static final int STYLE_PULSE   = 5;
    public static final int STYLE_SQUIRCLE = 6;
    public static final int STYLE_HEX     = 7;
    public static final int STYLE_NEON    = 8;

    private static final int PETAL_COUNT = 10;

    // View tag marking avatars that get a squircle-shaped frame
    private static final int GROUP_KEY = 2137063459;

    private static final ConcurrentHashMap<String, Path> PATH_CACHE = new ConcurrentHashMap<>();

    private static final ThreadLocal<Paint> TL_PAINT = ThreadLocal.withInitial(() -> new Paint(Paint.ANTI_ALIAS_FLAG));
    // Per-thread stack of canvas save counts pushed by preClip* (0 when it does not clip) and
    // popped by postDraw*
    private static final ThreadLocal<int[]> TL_CLIP_STACK = ThreadLocal.withInitial(() -> new int[16]);
    private static final ThreadLocal<int[]> TL_CLIP_DEPTH = ThreadLocal.withInitial(() -> new int[]{0});

    /**
     * Maps a STYLE_* constant to its display label; any value outside 1..8, including negatives,
     * gets the label of STYLE_NONE.
     */
    public static String styleName(int s) {
        switch (s) {
            case STYLE_RING:     return "Кольцо";
            case STYLE_SCALLOP:  return "Волны";
            case STYLE_DOUBLE:   return "Двойная";
            case STYLE_DASHED:   return "Кубики";
            case STYLE_PULSE:    return "Пульс";
            case STYLE_SQUIRCLE: return "Сквиркл";
            case STYLE_HEX:      return "Соты";
            case STYLE_NEON:     return "Неон";
            default:             return "Нет";
        }
    }

    /**
     * Labels for the frame colour index used by resolveFrameColor and drawFrameInternal; index 5
     * is the gradient and has no fixed colour, and 0 or any unknown index follows the theme.
     */
    public static String colorName(int c) {
        switch (c) {
            case 1:  return "Мята";
            case 2:  return "Золото";
            case 3:  return "Коралл";
            case 4:  return "Небо";
            case 5:  return "Градиент";
            default: return "Тема";
        }
    }

    /**
     * Indices 1..4 give fixed ARGB colours, and every other index, including 5, returns the
     * palette accent. For index 5 the accent is still used, as the sweep gradient's first stop and
     * as the base for the translucent inner rings.
     */
    public static int resolveFrameColor(ModPrefs.Palette p, int idx) {
        switch (idx) {
            case 1:  return 0xFF10B981;
            case 2:  return 0xFFF59E0B;
            case 3:  return 0xFFF43F5E;
            case 4:  return 0xFF0EA5E9;
            default: return p.accent;
        }
    }

    /**
     * A drawable with no registered uid maps to 0, which gets no frame.
     */
    private static long resolveDrawableUid(Drawable d) {
        if (d == null || ModFrames.DRAWABLE_UIDS == null) return 0L;
        Long v = ModFrames.DRAWABLE_UIDS.get(d);
        return v != null ? v : 0L;
    }

    /**
     * Returns the frame style and writes the colour index into outColor[0]. Both are looked up on
     * every draw. For a peer, each call also schedules a cloud fetch, so a peer frame can appear
     * on a later frame once its data arrives. When frames are disabled it returns STYLE_NONE and
     * leaves outColor untouched.
     */
    private static int resolveStyleAndColor(Context ctx, long uid, int[] outColor) {
        if (!ModPrefs.isFramesEnabled(ctx)) return STYLE_NONE;
        // 0 is an unknown or non-user avatar (a group row), as in ModFrames: no frame.
        if (uid <= 0) return STYLE_NONE;
        long selfUid = ModBadges.getSelfUserId(ctx);
        boolean isSelf = selfUid > 0 && uid == selfUid;
        if (!isSelf) ModCloud.scheduleFetchPeer(ctx, uid);
        int s = isSelf ? ModPrefs.getFrameStyle(ctx) : ModBadges.getPeerFrameStyle(ctx, uid, false);
        outColor[0] = ModCloud.getUserFrameColor(ctx, uid, isSelf);
        return s;
    }

    /**
     * Only these three non-circular styles clip the avatar, so its corners do not show past the
     * outline.
     */
    private static boolean needsShapeClip(int s) {
        return s == STYLE_SCALLOP || s == STYLE_SQUIRCLE || s == STYLE_HEX;
    }

    /**
     * Doubles the per-thread array whenever it is full, so nesting depth is unbounded: the 17th
     * push grows 16 slots to 32.
     */
    private static void pushClipState(int saveCount) {
        int[] depth = TL_CLIP_DEPTH.get();
        int[] stack = TL_CLIP_STACK.get();
        if (depth[0] >= stack.length) {
            int[] bigger = new int[stack.length * 2];
            System.arraycopy(stack, 0, bigger, 0, stack.length);
            TL_CLIP_STACK.set(bigger);
            stack = bigger;
        }
        stack[depth[0]++] = saveCount;
    }

    /**
     * Pops the most recent save count and restores the canvas to it. On an empty stack it does
     * nothing. restoreToCount failures are swallowed so drawing can go on.
     */
    private static void popAndRestore(Canvas c) {
        int[] depth = TL_CLIP_DEPTH.get();
        if (depth[0] <= 0) return;
        int sc = TL_CLIP_STACK.get()[--depth[0]];
        if (sc > 0) try { c.restoreToCount(sc); } catch (Throwable ignored) {}
    }

    /**
     * Skips views of 8 px or less on either side. The clip radius is 0.495 of the shorter side, so
     * a 100x80 view is clipped to a shape of radius 39.6 centred at (50, 40).
     */
    public static void preClipView(View v, Canvas c) {
        int sc = 0;
        try {
            if (v == null || c == null) return;
            Context ctx = v.getContext();
            if (ctx == null) return;
            int w = v.getWidth(), h = v.getHeight();
            if (w <= 8 || h <= 8) return;
            long uid = ModFrames.resolveViewUid(v);
            int[] dummy = new int[1];
            int style = resolveStyleAndColor(ctx, uid, dummy);
            if (!needsShapeClip(style)) return;
            // Every call pushes once, 0 when no clip is applied, so the matching post call pops
            // this call's entry and a nested view never restores an outer one.
            sc = c.save();
            c.clipPath(getShapePath(style, Math.min(w, h) * 0.495f, w * 0.5f, h * 0.5f));
        } catch (Throwable ignored) {
        } finally {
            pushClipState(sc);
        }
    }

    /**
     * Drawables carry no context of their own, so the context comes from ModPrefs.ctx(null). The
     * shape is centred on the exact centre of the bounds, which may be fractional.
     */
    public static void preClipDrawable(Drawable d, Canvas c) {
        int sc = 0;
        try {
            if (d == null || c == null) return;
            Rect b = d.getBounds();
            if (b == null || b.width() <= 8 || b.height() <= 8) return;
            Context ctx = ModPrefs.ctx(null);
            if (ctx == null) return;
            long uid = resolveDrawableUid(d);
            int[] dummy = new int[1];
            int style = resolveStyleAndColor(ctx, uid, dummy);
            if (!needsShapeClip(style)) return;
            sc = c.save();
            c.clipPath(getShapePath(style, Math.min(b.width(), b.height()) * 0.495f, b.exactCenterX(), b.exactCenterY()));
        } catch (Throwable ignored) {
        } finally {
            pushClipState(sc);
        }
    }

    /**
     * The pop comes first, before any early return, so a clip pushed in preClipView is undone even
     * if the view later fails the size or context checks. The frame is drawn after the restore, so
     * the stroke is not cut by the clip.
     */
    public static void postDrawView(View v, Canvas c) {
        try {
            popAndRestore(c);
            if (v == null || c == null) return;
            Context ctx = v.getContext();
            if (ctx == null) return;
            int w = v.getWidth(), h = v.getHeight();
            if (w <= 8 || h <= 8) return;
            long uid = ModFrames.resolveViewUid(v);
            int[] colorOut = new int[1];
            int style = resolveStyleAndColor(ctx, uid, colorOut);
            if (style <= 0) return;
            // Only an explicit Boolean.TRUE tag counts as a group; a missing tag or any other
            // value keeps the round frame.
            boolean isGroup = Boolean.TRUE.equals(v.getTag(GROUP_KEY));
            drawFrameInternal(ctx, c, 0, 0, w, h, style, colorOut[0], isGroup);
            // Pulse animates by asking for another frame after every draw, and it stops when
            // reduced animation is on.
            if (style == STYLE_PULSE && !ModPrefs.reduceAnim(ctx)) v.postInvalidateOnAnimation();
        } catch (Throwable ignored) {}
    }

    /**
     * Same sequence as postDrawView, but offset to the drawable bounds, never treated as a group,
     * and with no redraw request for the pulse style.
     */
    public static void postDrawDrawable(Drawable d, Canvas c) {
        try {
            popAndRestore(c);
            if (d == null || c == null) return;
            Rect b = d.getBounds();
            if (b == null || b.width() <= 8 || b.height() <= 8) return;
            Context ctx = ModPrefs.ctx(null);
            if (ctx == null) return;
            long uid = resolveDrawableUid(d);
            int[] colorOut = new int[1];
            int style = resolveStyleAndColor(ctx, uid, colorOut);
            if (style <= 0) return;
            drawFrameInternal(ctx, c, b.left, b.top, b.width(), b.height(), style, colorOut[0], false);
        } catch (Throwable ignored) {}
    }

    /**
     * Builds ten petals around the origin, starting at the top. Each quad runs from the baseline
     * (0.855 r) at one half-step, out through a control point at 1.0914 r (1.020 × 1.070) on the
     * petal axis, to the baseline at the next half-step. A quad curve only reaches part way to its
     * control point, so each petal tip stays inside the control radius.
     */
    public static Path buildSmoothWavePath(float radius) {
        Path p = new Path();
        float baseline = radius * 0.855f;
        float amp = radius * 1.020f;
        double baseStep = (Math.PI * 2.0) / PETAL_COUNT;
        double half = baseStep * 0.5;
        for (int i = 0; i < PETAL_COUNT; i++) {
            double petalAngle = -Math.PI / 2.0 + i * baseStep;
            float x0 = (float) (baseline * Math.cos(petalAngle - half));
            float y0 = (float) (baseline * Math.sin(petalAngle - half));
            float mx = (float) ((amp * 1.070f) * Math.cos(petalAngle));
            float my = (float) ((amp * 1.070f) * Math.sin(petalAngle));
            float x2 = (float) (baseline * Math.cos(petalAngle + half));
            float y2 = (float) (baseline * Math.sin(petalAngle + half));
            if (i == 0) p.moveTo(x0, y0);
            p.quadTo(mx, my, x2, y2);
        }
        p.close();
        return p;
    }

    /**
     * A rounded square of side 2r whose corner radius is 0.58 r, giving a shape between a square
     * and a circle.
     */
    private static Path buildSquirclePath(float radius) {
        Path p = new Path();
        RectF rect = new RectF(-radius, -radius, radius, radius);
        float rr = radius * 0.58f;
        p.addRoundRect(rect, rr, rr, Path.Direction.CW);
        return p;
    }

    /**
     * Six vertices, starting at the top (-90°) and 60° apart. For each vertex the path moves or
     * lines to a point 20% of the way toward the previous vertex, then curves through the vertex
     * to a point 20% toward the next one.
     */
    private static Path buildHexPath(float radius) {
        Path p = new Path();
        double step = (Math.PI * 2.0) / 6;
        for (int i = 0; i < 6; i++) {
            double a0 = -Math.PI / 2.0 + (i - 1) * step;
            double a1 = -Math.PI / 2.0 + i * step;
            double a2 = -Math.PI / 2.0 + (i + 1) * step;
            float x0 = (float) (radius * Math.cos(a0));
            float y0 = (float) (radius * Math.sin(a0));
            float x1 = (float) (radius * Math.cos(a1));
            float y1 = (float) (radius * Math.sin(a1));
            float x2 = (float) (radius * Math.cos(a2));
            float y2 = (float) (radius * Math.sin(a2));
            // Corners are rounded by cutting 20% off each adjoining edge
            float mx0 = x1 + (x0 - x1) * 0.2f;
            float my0 = y1 + (y0 - y1) * 0.2f;
            float mx2 = x1 + (x2 - x1) * 0.2f;
            float my2 = y1 + (y2 - y1) * 0.2f;
            if (i == 0) p.moveTo(mx0, my0); else p.lineTo(mx0, my0);
            p.quadTo(x1, y1, mx2, my2);
        }
        p.close();
        return p;
    }

    /**
     * Keys on style and the rounded diameter with a floor of 4, so radii 10.2 and 10.4 both map to
     * key "7:21" for hex and share the first-built outline. Styles other than scallop and hex
     * build a squircle. Past 128 entries the whole cache is cleared instead of evicting single
     * entries. The cached path is never moved: offset writes into a new Path.
     */
    public static Path getShapePath(int style, float radius, float cx, float cy) {
        String key = style + ":" + Math.max(4, Math.round(radius * 2f));
        Path p = PATH_CACHE.get(key);
        if (p == null) {
            if (style == STYLE_SCALLOP) p = buildSmoothWavePath(radius);
            else if (style == STYLE_HEX) p = buildHexPath(radius);
            else p = buildSquirclePath(radius);
            if (PATH_CACHE.size() > 128) PATH_CACHE.clear();
            PATH_CACHE.put(key, p);
        }
        Path out = new Path();
        p.offset(cx, cy, out);
        return out;
    }

    /**
     * Strokes the frame inside the rectangle (left, top, w, h) using the shorter side. The stroke
     * is 6% of that side, kept between dpf 1.9 and dpf 4.0. The shared thread-local Paint is reset
     * first, so no setting leaks from a previous call, and the shader is cleared on every exit.
     */
    public static void drawFrameInternal(Context ctx, Canvas c, float left, float top, float w, float h, int style, int customColor, boolean isGroup) {
        if (style <= 0 || c == null) return;
        float size = Math.min(w, h);
        float cx = left + w * 0.5f, cy = top + h * 0.5f;
        float stroke = Math.max(DuotoneUI.dpf(ctx, 1.9f), Math.min(DuotoneUI.dpf(ctx, 4.0f), size * 0.060f));

        ModPrefs.Palette p = ModPrefs.palette(ctx);
        int line = resolveFrameColor(p, customColor);
        Paint pt = TL_PAINT.get(); pt.reset(); pt.setAntiAlias(true);
        pt.setStyle(Paint.Style.STROKE);
        pt.setStrokeCap(Paint.Cap.ROUND);
        pt.setStrokeJoin(Paint.Join.ROUND);

        // Neon always uses its own three-stop sweep. Colour index 5 puts the accent first in the
        // sweep for every other style. Repeating the first colour at the end closes the 360° seam.
        if (customColor == 5 || style == STYLE_NEON) {
            int c0, c1, c2;
            if (style == STYLE_NEON) { c0 = 0xFFEC4899; c1 = 0xFF8B5CF6; c2 = 0xFF06B6D4; }
            else { c0 = p.accent; c1 = 0xFF06B6D4; c2 = 0xFFEC4899; }
            pt.setShader(new SweepGradient(cx, cy, new int[]{c0, c1, c2, c0}, null));
        } else {
            pt.setColor(line);
        }

        // The shape outline is inset by 0.42 of the stroke so a stroke about 1.05 wide mostly
        // stays inside the bounds. With size 100 and stroke 4, the radius is 49.5 − 1.68 = 47.82.
        if (style == STYLE_SCALLOP) {
            pt.setStrokeWidth(stroke * 1.05f);
            c.drawPath(getShapePath(STYLE_SCALLOP, size * 0.495f - stroke * 0.42f, cx, cy), pt);
            pt.setShader(null);
            return;
        } else if (style == STYLE_SQUIRCLE || style == STYLE_HEX) {
            pt.setStrokeWidth(stroke * 1.05f);
            c.drawPath(getShapePath(style, size * 0.495f - stroke * 0.42f, cx, cy), pt);
            pt.setShader(null);
            return;
        }

        // Group avatars turn the ring, double and neon styles into a squircle outline, inset by
        // half the stroke it is drawn with.
        if (isGroup && (style == STYLE_RING || style == STYLE_DOUBLE || style == STYLE_NEON)) {
            pt.setStrokeWidth(stroke);
            c.drawPath(getShapePath(STYLE_SQUIRCLE, size * 0.50f - stroke * 0.5f, cx, cy), pt);
            pt.setShader(null);
            return;
        }

        // The circle is inset by just over half the stroke. For example, size 100 with stroke 4
        // gives radius 50 − 2.2 = 47.8.
        float radius = size * 0.50f - stroke * 0.55f;

        if (style == STYLE_RING) {
            pt.setStrokeWidth(stroke);
            c.drawCircle(cx, cy, radius, pt);
        } else if (style == STYLE_DOUBLE) {
            pt.setStrokeWidth(stroke * 0.72f);
            c.drawCircle(cx, cy, radius, pt);
            pt.setShader(null);
            pt.setColor(ModPrefs.applyAlpha(line, 130));
            pt.setStrokeWidth(stroke * 0.72f * 0.72f);
            c.drawCircle(cx, cy, radius - stroke * 1.15f, pt);
        } else if (style == STYLE_DASHED) {
            pt.setStrokeWidth(stroke * 1.08f);
            // The dash length has a floor so small avatars still show distinct dashes, and each
            // gap is 65% of the dash.
            float dash = Math.max(DuotoneUI.dpf(ctx, 4.5f), radius * 0.240f);
            pt.setPathEffect(new DashPathEffect(new float[]{dash, dash * 0.65f}, 0));
            c.drawCircle(cx, cy, radius, pt);
        } else if (style == STYLE_PULSE) {
            // 1.8 s breathing cycle; frozen at mid-phase when animations are reduced
            float t = ModPrefs.reduceAnim(ctx) ? 0.5f : (System.currentTimeMillis() % 1800L) / 1800f;
            // pulse runs 0 → 1 → 0 over the cycle, being 0 at t=0 and 1 at t=0.5. So the outer
            // width swings from 0.90 to 1.15 strokes and the inner ring alpha from 50 to 135. With
            // reduced animation, t=0.5 holds both at their largest values.
            float pulse = (float) (0.5 - Math.cos(2.0 * Math.PI * t) * 0.5);
            pt.setStrokeWidth(stroke * (0.90f + pulse * 0.25f));
            c.drawCircle(cx, cy, radius, pt);
            pt.setShader(null);
            pt.setColor(ModPrefs.applyAlpha(line, Math.round(50 + pulse * 85)));
            pt.setStrokeWidth(stroke * 0.65f);
            c.drawCircle(cx, cy, radius - stroke * 0.90f, pt);
        } else if (style == STYLE_NEON) {
            pt.setStrokeWidth(stroke * 1.18f);
            c.drawCircle(cx, cy, radius, pt);
            // The colour is set while the shader is still attached, but clearing the shader right
            // after means the thin inner highlight is drawn in flat translucent white.
            pt.setColor(0x55FFFFFF);
            pt.setShader(null);
            pt.setStrokeWidth(stroke * 0.35f);
            c.drawCircle(cx, cy, radius - stroke * 0.35f, pt);
        }
        pt.setShader(null);
    }

    /**
     * Returns a fixed-size square holding a sample avatar with the given style. The palette and
     * the saved frame_color are read once here and captured by onDraw, so later preference changes
     * only show in a newly created preview.
     */
    public static FrameLayout makeFramePreviewView(Context ctx, int style, int sizeDp) {
        ModPrefs.Palette p = ModPrefs.palette(ctx);
        int size = DuotoneUI.dp(ctx, sizeDp);
        int initialColor = ModPrefs.getInt(ctx, "frame_color", 0);
        FrameLayout root = new FrameLayout(ctx);
        root.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        root.addView(new View(ctx) {
            @Override protected void onDraw(Canvas c) {
                super.onDraw(c);
                int w = getWidth(), h = getHeight();
                if (w <= 4 || h <= 4) return;
                float cx = w * 0.5f, cy = h * 0.5f, size = Math.min(w, h);
                int sc = -1;
                // The clip is slightly smaller (0.45) than the filled circle (0.46), so shaped
                // styles trim the fill edge.
                if (needsShapeClip(style)) {
                    sc = c.save();
                    c.clipPath(getShapePath(style, size * 0.45f, cx, cy));
                }
                Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
                fill.setShader(new LinearGradient(0, 0, w, h, p.accentSoft, ModPrefs.applyAlpha(p.accent, 140), Shader.TileMode.CLAMP));
                c.drawCircle(cx, cy, size * 0.46f, fill);
                // Placeholder avatar silhouette: head and shoulders
                Paint glyph = new Paint(Paint.ANTI_ALIAS_FLAG);
                glyph.setColor(ModPrefs.applyAlpha(p.accent, 200));
                c.drawCircle(cx, cy - size * 0.08f, size * 0.14f, glyph);
                c.drawArc(new RectF(cx - size * 0.24f, cy + size * 0.08f, cx + size * 0.24f, cy + size * 0.36f), 180, 180, true, glyph);
                // The clip is restored before the frame is drawn, and the frame is placed in
                // bounds inset by 4% per side, so it sits just outside the clipped avatar.
                if (sc > 0) c.restoreToCount(sc);
                if (style > 0) {
                    drawFrameInternal(ctx, c, w * 0.04f, h * 0.04f, w * 0.92f, h * 0.92f, style, initialColor, false);
                }
            }
        }, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        return root;
    }
}
