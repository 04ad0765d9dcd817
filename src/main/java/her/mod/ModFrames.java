/*
 * Draws decorative frames over avatar views and drawables by stroking on the canvas after the
 * avatar is painted, without replacing any drawable. Binding links each avatar to a user id. Views
 * carry it in tags, with a list-row override tag taking precedence over the bound tag; drawables
 * map to it in the weak DRAWABLE_UIDS map. At draw time, drawAvatarFrame or drawDrawableFrame
 * resolves the id, asks ModBadges for that peer's style, and passes the geometry to
 * drawFrameInternal. That method draws either a squircle rounded rectangle or one of five circular
 * styles, coloured from the ModPrefs palette. Paints, rects and dash effects are reused per
 * thread, scallop paths are cached by size, and the pulse style schedules its own redraws while
 * attached.
 */
package her.mod;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Рамки вокруг аватаров: скаллоп, кольцо, пульс, двойная, пунктир.
 * Рисуем поверх View/Drawable без подмены drawable.
 */
public final class ModFrames {

    private ModFrames() {}

    public static final int STYLE_NONE = 0;
    public static final int STYLE_RING = 1;
    public static final int STYLE_SCALLOP = 2;
    public static final int STYLE_DOUBLE = 3;
    public static final int STYLE_DASHED = 4;
    public static final int STYLE_PULSE = 5;

    /**
     * Distinct keys for the three tags stored on avatar views: bound uid, override uid and
     * squircle flag.
     */
    private static final int TAG_BOUND_UID = 2137063457;
    private static final int TAG_OVERRIDE_UID = 2137063458;
    private static final int TAG_SQUIRCLE = 2137063459;

    /** Число точек контура скаллопа. */
    private static final int WAVE_STEPS = 72;

    /**
     * Precomputed unit-circle points and radius factors. The extra entry repeats angle 2π so the
     * last point meets the first.
     */
    private static final float[] WAVE_COS = new float[WAVE_STEPS + 1];
    private static final float[] WAVE_SIN = new float[WAVE_STEPS + 1];
    private static final float[] WAVE_RAD = new float[WAVE_STEPS + 1];

    static {
        for (int i = 0; i <= WAVE_STEPS; i++) {
            double ang = 6.283185307179586D * i / WAVE_STEPS;
            // The radius factor swings between 0.875 and 0.985, with ten cosine periods per turn,
            // giving ten lobes. At i=0 and i=36 the factor is 0.985.
            WAVE_RAD[i] = (float) (0.93D + 0.055D * Math.cos(ang * 10.0D));
            WAVE_COS[i] = (float) Math.cos(ang);
            WAVE_SIN[i] = (float) Math.sin(ang);
        }
    }

    /** Drawable аватара → owner uid. */
    public static final Map<Object, Long> DRAWABLE_UIDS =
            Collections.synchronizedMap(new WeakHashMap<Object, Long>());

    /**
     * Paths keyed by "slots:round(amp*10)". getScallopStrokePath clears the map once it holds more
     * than 64 entries.
     */
    private static final ConcurrentHashMap<String, Path> SCALLOP_CACHE =
            new ConcurrentHashMap<>();

    /**
     * One Paint per thread. drawFrameInternal resets it on every call before use.
     */
    private static final ThreadLocal<Paint> TL_PAINT = new ThreadLocal<Paint>() {
        @Override protected Paint initialValue() {
            return new Paint(Paint.ANTI_ALIAS_FLAG);
        }
    };

    private static final ThreadLocal<RectF> TL_RECT = new ThreadLocal<RectF>() {
        @Override protected RectF initialValue() { return new RectF(); }
    };

    /** Кэш на поток — меняем значения под следующий draw. */
    private static final ThreadLocal<DashPathEffect> TL_DASH_EFFECT = new ThreadLocal<>();
    /**
     * Dash length the thread's cached effect was built with, checked by getDashEffect.
     */
    private static final ThreadLocal<Float> TL_DASH_LEN = new ThreadLocal<>();
    /**
     * Gap length the thread's cached effect was built with, checked by getDashEffect.
     */
    private static final ThreadLocal<Float> TL_DASH_GAP = new ThreadLocal<>();

    public static void invalidateCache() { SCALLOP_CACHE.clear(); }

    public static String styleName(int style) {
        switch (style) {
            case STYLE_RING:    return "Кольцо";
            case STYLE_SCALLOP: return "Волна";
            case STYLE_DOUBLE:  return "Двойная";
            case STYLE_DASHED:  return "Кубики";
            case STYLE_PULSE:   return "Пульс";
            default:            return "Нет";
        }
    }

    public static void bindAvatarView(View view, Object user) {
        if (view == null) return;
        long uid = 0L;
        try {
            // Reads a public long field named a by reflection. Any failure leaves uid 0, which
            // resolveViewUid treats as no frame.
            if (user != null) uid = user.getClass().getField("a").getLong(user);
        } catch (Throwable ignored) {}
        view.setTag(TAG_BOUND_UID, uid);
        detectShapeTag(view);
    }

    public static void bindAvatarViewUid(View view, long uid) {
        if (view == null) return;
        view.setTag(TAG_BOUND_UID, uid);
        detectShapeTag(view);
    }

    /**
     * Tags the view as squircle when its public field c stringifies to "Squircle". If the field is
     * absent, nothing is written and any earlier tag value stays.
     */
    private static void detectShapeTag(View v) {
        try {
            Object shape = v.getClass().getField("c").get(v);
            boolean squircle = shape != null && "Squircle".equals(shape.toString());
            v.setTag(TAG_SQUIRCLE, squircle ? Boolean.TRUE : Boolean.FALSE);
        } catch (Throwable ignored) {
            // нет поля c — пропускаем
        }
    }

    /** Кэш поля a строки списка, в котором лежит View аватара. */
    private static volatile Field cachedLy43AvatarField;
    private static volatile boolean ly43LookupDone;

    public static void setListAvatarOverride(View row, long uid) {
        if (row == null) return;
        try {
            // The lookup runs once, against the class of the first row seen. Rows of another class
            // fail the isInstance check and fall back to their first child.
            if (!ly43LookupDone) {
                ly43LookupDone = true;
                try { cachedLy43AvatarField = row.getClass().getField("a"); }
                catch (Throwable ignored) {}
            }
            View v = null;
            Field f = cachedLy43AvatarField;
            if (f != null && f.getDeclaringClass().isInstance(row)) {
                Object av = f.get(row);
                if (av instanceof View) v = (View) av;
            }
            if (v == null && row instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) row;
                if (vg.getChildCount() > 0) v = vg.getChildAt(0);
            }
            // Non-positive uids are stored as -1, so the override tag still exists and
            // resolveViewUid returns 0 instead of falling back to the bound uid.
            if (v != null) v.setTag(TAG_OVERRIDE_UID, uid > 0 ? uid : -1L);
        } catch (Throwable ignored) {}
    }

    public static void bindAvatarDrawable(Drawable drawable, Object uidBox) {
        if (drawable == null) return;
        long uid = (uidBox instanceof Long) ? (Long) uidBox : 0;
        // Only positive ids are kept. A 0 or non-Long box removes any earlier mapping for a reused
        // drawable.
        if (uid > 0) DRAWABLE_UIDS.put(drawable, uid);
        else DRAWABLE_UIDS.remove(drawable);
    }

    public static long resolveViewUid(View v) {
        // The result is always 0 or a positive id, and 0 means no frame is drawn.
        Object override = v.getTag(TAG_OVERRIDE_UID);
        if (override instanceof Long) {
            long o = (Long) override;
            return o > 0 ? o : 0;
        }
        Object tag = v.getTag(TAG_BOUND_UID);
        if (tag instanceof Long) {
            long u = (Long) tag;
            return u > 0 ? u : 0;
        }
        return 0;
    }

    public static void drawAvatarFrame(View v, Canvas canvas) {
        if (v == null || canvas == null) return;
        try {
            Context ctx = v.getContext();
            if (ctx == null || !ModPrefs.isFramesEnabled(ctx)) return;
            long uid = resolveViewUid(v);
            if (uid <= 0) return;

            long selfUid = ModBadges.getSelfUserId(ctx);
            boolean isSelf = selfUid > 0 && uid == selfUid;
            // A style of 0 or below means this peer gets no frame.
            int style = ModBadges.getPeerFrameStyle(ctx, uid, isSelf);
            if (style <= 0) return;

            int aw = v.getWidth();
            int ah = v.getHeight();
            if (aw <= 0 || ah <= 0) return;

            boolean squircleShape = Boolean.TRUE.equals(v.getTag(TAG_SQUIRCLE));
            // Only pulse animates, and not when reduced animation is set. The 36 ms repost keeps
            // redrawing while the view stays attached.
            boolean animate = style == STYLE_PULSE && !ModPrefs.reduceAnim(ctx);
            drawFrameInternal(ctx, canvas, 0, 0, aw, ah, style, squircleShape, animate);
            if (animate && v.isAttachedToWindow()) {
                v.postInvalidateDelayed(36L);
            }
        } catch (Throwable ignored) {}
    }

    public static void drawDrawableFrame(Drawable d, Canvas canvas) {
        if (d == null || canvas == null) return;
        try {
            Long box = DRAWABLE_UIDS.get(d);
            if (box == null || box <= 0) return;
            long uid = box;
            // Drawables carry no context, so Boot.app is used. Drawable frames are never squircle
            // and never animated.
            Context ctx = Boot.app;
            if (ctx == null || !ModPrefs.isFramesEnabled(ctx)) return;
            long selfUid = ModBadges.getSelfUserId(ctx);
            boolean isSelf = selfUid > 0 && uid == selfUid;
            int style = ModBadges.getPeerFrameStyle(ctx, uid, isSelf);
            if (style <= 0) return;
            Rect b = d.getBounds();
            if (b == null || b.width() <= 0 || b.height() <= 0) return;
            drawFrameInternal(ctx, canvas, b.left, b.top, b.width(), b.height(), style, false, false);
        } catch (Throwable ignored) {}
    }

    private static void drawFrameInternal(Context ctx, Canvas canvas, float left, float top,
                                          float w, float h, int style, boolean squircleShape,
                                          boolean animated) {
        float minSize = Math.min(w, h);
        float cx = left + w * 0.5f;
        float cy = top + h * 0.5f;
        // The stroke is 6.2% of the smaller side, clamped to 1.8..4.2 dp. For example, a 48 px
        // avatar gives 2.98 px, which lies inside that range at density 1.
        float stroke = Math.max(DuotoneUI.dpf(ctx, 1.8f), Math.min(DuotoneUI.dpf(ctx, 4.2f), minSize * 0.062f));
        ModPrefs.Palette palette = ModPrefs.palette(ctx);

        Paint p = TL_PAINT.get();
        // reset clears the path effect and round cap left on this thread's Paint by a previous
        // dashed or pulse draw.
        p.reset();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);

        if (squircleShape) {
            RectF rect = TL_RECT.get();
            float inset = stroke * 0.55f;
            // A square of side minSize centred in the bounds, inset by 0.55 of the stroke so the
            // stroke stays inside. The corner radius is 34% of the inset side.
            rect.set(cx - minSize * 0.5f + inset, cy - minSize * 0.5f + inset,
                    cx - minSize * 0.5f + inset + minSize - inset * 2f,
                    cy - minSize * 0.5f + inset + minSize - inset * 2f);
            float cr = (minSize - inset * 2f) * 0.34f;
            // The squircle shape only distinguishes the double style. Ring, dashed, pulse and
            // scallop all draw one plain outline, with scallop in flameInk.
            if (style == STYLE_DOUBLE) {
                p.setColor(palette.accentSoft);
                p.setStrokeWidth(stroke * 1.15f);
                canvas.drawRoundRect(rect, cr, cr, p);
                rect.inset(stroke * 0.65f, stroke * 0.65f);
                p.setColor(palette.accent);
                p.setStrokeWidth(stroke * 0.65f);
                canvas.drawRoundRect(rect, Math.max(2f, cr - stroke * 0.65f),
                        Math.max(2f, cr - stroke * 0.65f), p);
            } else {
                p.setColor(style == STYLE_SCALLOP ? palette.flameInk : palette.accent);
                p.setStrokeWidth(stroke);
                canvas.drawRoundRect(rect, cr, cr, p);
            }
            return;
        }

        // Pulls the circle in so the outer edge of the stroke stays within the bounds. A radius of
        // 1 px or less draws nothing.
        float outerR = minSize * 0.5f - stroke * 0.55f;
        if (outerR <= 1f) return;

        switch (style) {
            case STYLE_RING: {
                // A wider bg-coloured stroke just inside the ring separates the accent ring from
                // the avatar image.
                p.setColor(palette.bg);
                p.setStrokeWidth(stroke * 1.35f);
                canvas.drawCircle(cx, cy, outerR - stroke * 0.25f, p);
                p.setColor(palette.accent);
                p.setStrokeWidth(stroke);
                canvas.drawCircle(cx, cy, outerR, p);
                break;
            }
            case STYLE_DOUBLE: {
                p.setColor(palette.accentSoft);
                p.setStrokeWidth(stroke * 0.85f);
                canvas.drawCircle(cx, cy, outerR, p);
                p.setColor(palette.bg);
                p.setStrokeWidth(stroke * 0.45f);
                // Inner radii step inward by 0.68 and 1.15 strokes. Either ring is skipped when
                // its radius falls to 2 px or less.
                float innerR = outerR - stroke * 0.68f;
                if (innerR > 2f) canvas.drawCircle(cx, cy, innerR, p);
                p.setColor(palette.accent);
                p.setStrokeWidth(stroke * 0.68f);
                float ringR = outerR - stroke * 1.15f;
                if (ringR > 2f) canvas.drawCircle(cx, cy, ringR, p);
                break;
            }
            case STYLE_DASHED: {
                // Aims for about 24 dashes around the circle, but never shorter than 1.3 strokes.
                // For example, outerR 22 gives 2π·22/24 ≈ 5.76.
                float dashLen = Math.max(stroke * 1.3f, 2f * 3.1415927f * outerR / 24f);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setColor(palette.bg);
                p.setStrokeWidth(stroke * 1.25f);
                canvas.drawCircle(cx, cy, outerR, p);
                p.setColor(palette.accent);
                p.setStrokeWidth(stroke * 0.95f);
                p.setPathEffect(getDashEffect(dashLen, dashLen * 0.9f));
                canvas.drawCircle(cx, cy, outerR, p);
                break;
            }
            case STYLE_PULSE: {
                float pulse;
                float rot;
                long t = SystemClock.uptimeMillis();
                if (animated) {
                    // Rotation is 0.1° per ms, one full turn every 3600 ms. Pulse is a sine with
                    // an 1800 ms period (1800·0.00349 ≈ 2π) ranging 0..1. The static case uses the
                    // midpoint 0.5.
                    rot = (t % 3600L) * 0.1f;
                    pulse = 0.5f + 0.5f * (float) Math.sin((t % 1800L) * 0.003490658503988659D);
                } else {
                    rot = 0f;
                    pulse = 0.5f;
                }
                p.setColor(palette.accentSoft);
                p.setStrokeWidth(stroke * (0.85f + pulse * 0.35f));
                canvas.drawCircle(cx, cy, outerR, p);
                // Aims for about 16 segments around the circle. Dashes are 0.65 and gaps 0.55 of
                // that length.
                float dashLen = Math.max(stroke * 1.4f, 2f * 3.1415927f * outerR / 16f);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setColor(palette.accent);
                p.setStrokeWidth(stroke * 0.82f);
                p.setPathEffect(getDashEffect(dashLen * 0.65f, dashLen * 0.55f));
                // Вращаем штрихи поворотом canvas.
                canvas.save();
                // Rotating about the centre turns the dash pattern without rebuilding the path
                // effect. restore undoes the rotation before other drawing.
                canvas.rotate(rot, cx, cy);
                canvas.drawCircle(cx, cy, outerR - stroke * 0.15f, p);
                canvas.restore();
                break;
            }
            case STYLE_SCALLOP: {
                // slots (ten per pixel of minSize) and maxAmp (rounded to 0.1 px) form the cache
                // key. The outline itself is WAVE_STEPS points scaled by maxAmp.
                int slots = Math.round(minSize * 10f);
                // Keeps the widest lobe plus about half the stroke inside the bounds.
                float maxAmp = minSize * 0.495f - stroke * 0.45f;
                Path frame = getScallopStrokePath(slots, maxAmp);
                canvas.save();
                // The path is built around the origin, so the canvas is moved to the centre and
                // restored afterwards.
                canvas.translate(cx, cy);
                p.setColor(palette.bg);
                p.setStrokeWidth(stroke * 1.25f);
                canvas.drawPath(frame, p);
                p.setColor(palette.accent);
                p.setStrokeWidth(stroke * 0.92f);
                canvas.drawPath(frame, p);
                canvas.restore();
                break;
            }
        }
    }

    private static DashPathEffect getDashEffect(float len, float gap) {
        DashPathEffect cached = TL_DASH_EFFECT.get();
        Float lastLen = TL_DASH_LEN.get();
        Float lastGap = TL_DASH_GAP.get();
        // A cached effect is reused when its length and gap are each within 0.25 px. Otherwise a
        // new effect is built and its length and gap are remembered for this thread.
        if (cached != null && lastLen != null && Math.abs(lastLen - len) < 0.25f
                && lastGap != null && Math.abs(lastGap - gap) < 0.25f) {
            // пересоздаём только если изменилась длина штриха или промежутка (зависят от outerR и стиля)
            return cached;
        }
        DashPathEffect eff = new DashPathEffect(new float[]{ len, gap }, 0f);
        TL_DASH_EFFECT.set(eff);
        TL_DASH_LEN.set(len);
        TL_DASH_GAP.set(gap);
        return eff;
    }

    private static Path getScallopStrokePath(int slots, float maxAmp) {
        String key = slots + ":" + Math.round(maxAmp * 10f);
        Path hit = SCALLOP_CACHE.get(key);
        if (hit != null) return hit;
        // Once there are more than 64 entries, the whole cache is cleared rather than evicting one
        // entry.
        if (SCALLOP_CACHE.size() > 64) SCALLOP_CACHE.clear();

        Path frame = new Path();
        for (int i = 0; i <= WAVE_STEPS; i++) {
            float r = maxAmp * WAVE_RAD[i];
            float x = r * WAVE_COS[i];
            float y = r * WAVE_SIN[i];
            // The first point starts the contour, and close() seals it after the repeated final
            // point.
            if (i == 0) frame.moveTo(x, y);
            else frame.lineTo(x, y);
        }
        frame.close();
        SCALLOP_CACHE.put(key, frame);
        return frame;
    }

    /**
     * Builds a preview: a scalloped avatar at 86% of the box, centred, under a full-size overlay
     * that draws the chosen frame. For example, previewDp 56 at density 2 gives a 112 px box and a
     * 96 px avatar.
     */
    public static FrameLayout makeFramePreviewView(Context ctx, int style, int previewDp) {
        final ModPrefs.Palette palette = ModPrefs.palette(ctx);
        int sizePx = DuotoneUI.dp(ctx, previewDp);
        FrameLayout root = new FrameLayout(ctx);
        root.setLayoutParams(new ViewGroup.LayoutParams(sizePx, sizePx));

        android.view.View avatar = new android.view.View(ctx);
        int avSize = Math.round(sizePx * 0.86f);
        avatar.setLayoutParams(new FrameLayout.LayoutParams(avSize, avSize, Gravity.CENTER));
        avatar.setBackground(new DuotoneUI.ScallopedDrawable(palette.accentSoft, palette.accent, 0));
        root.addView(avatar);

        android.view.View frameLayer = new android.view.View(ctx) {
            @Override protected void onDraw(Canvas canvas) {
                int w = getWidth();
                int h = getHeight();
                // A style of 0 or below shows no frame. The overlay always draws the circular
                // variant, never the squircle.
                if (style <= STYLE_NONE || w <= 0 || h <= 0) return;
                boolean animated = style == STYLE_PULSE && !ModPrefs.reduceAnim(ctx);
                drawFrameInternal(ctx, canvas, 0, 0, w, h, style, false, animated);
                if (animated && isAttachedToWindow()) {
                    // Pulse repaints every 40 ms while the preview is attached.
                    postInvalidateDelayed(40L);
                }
            }
        };
        frameLayer.setLayoutParams(new FrameLayout.LayoutParams(sizePx, sizePx));
        root.addView(frameLayer);
        return root;
    }
}
