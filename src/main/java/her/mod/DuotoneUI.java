/*
 * Builds the flat, code-drawn look used across these screens: dp conversion, solid and pill
 * backgrounds, press and list-entry animations, a two-state toggle, a placeholder preview card,
 * and vector glyphs drawn inside a scalloped badge. Glyph and badge outlines are made once per
 * size by getCachedWavePath and getCachedGlyphPath and kept in one shared PATH_CACHE.
 * ScallopedDrawable and GearSpinnerView read those cached paths whenever their size changes and
 * otherwise reuse them on each frame. Animation helpers first check ModPrefs.reduceAnim and jump
 * straight to the final state when it reports true. makeFlatSwitch and updateFlatSwitch are meant
 * to be used together, because the update step depends on the child layout the factory builds.
 */
package her.mod;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.concurrent.ConcurrentHashMap;

/** Shared flat style primitives. */
public final class DuotoneUI {

    /**
     * Glyph ids are used both as switch cases in getCachedGlyphPath and as part of its cache key.
     * Any id not listed here falls through to the GLYPH_HERMAX shape.
     */
    public static final int GLYPH_HERMAX = 0;
    public static final int GLYPH_NOTE = 1;
    public static final int GLYPH_PLAY = 2;
    public static final int GLYPH_PAUSE = 3;
    public static final int GLYPH_FLAME = 4;
    public static final int GLYPH_PALETTE = 5;
    public static final int GLYPH_FONT = 6;
    public static final int GLYPH_SHIELD = 7;
    public static final int GLYPH_BACK = 8;
    public static final int GLYPH_VINYL = 9;
    public static final int GLYPH_WAVE = 10;
    public static final int GLYPH_SPARK = 11;
    public static final int GLYPH_HEART = 12;
    public static final int GLYPH_VERIFIED = 13;
    public static final int GLYPH_CROWN = 14;
    public static final int GLYPH_GEAR = 15;
    public static final int GLYPH_VPN = 16;
    public static final int GLYPH_RESET = 17;

    /**
     * Number of segments in the scalloped outline. The unit tables hold WAVE_STEPS + 1 points, so
     * the last sample lands back on the first and the loop closes without a gap.
     */
    private static final int WAVE_STEPS = 72;
    private static final float[] UNIT_WAVE_X = new float[WAVE_STEPS + 1];
    private static final float[] UNIT_WAVE_Y = new float[WAVE_STEPS + 1];
    static {
        // Unit scalloped outline: a circle with ten soft lobes.
        for (int i = 0; i <= WAVE_STEPS; i++) {
            double angle = (2.0 * Math.PI * i) / WAVE_STEPS;
            // The radius swings between 0.393 and 0.497 of the shorter side. Even at a lobe tip
            // the outline stays inside a box of that side centred on the view.
            double radius = 0.445 + 0.052 * Math.cos(angle * 10.0);
            UNIT_WAVE_X[i] = (float) (radius * Math.cos(angle));
            UNIT_WAVE_Y[i] = (float) (radius * Math.sin(angle));
        }
    }

    /**
     * Shared by every caller, so a returned Path must be treated as read-only, since the next
     * caller with the same key gets the same instance. Keys start with "W:" or "G:" so badge and
     * glyph paths never collide.
     */
    private static final ConcurrentHashMap<String, Path> PATH_CACHE = new ConcurrentHashMap<>();

    private DuotoneUI() {}

    /**
     * Holders that already keep a path reference, such as ScallopedDrawable and GearSpinnerView,
     * go on drawing it until their size changes.
     */
    public static void clearDrawableCaches() {
        PATH_CACHE.clear();
    }

    /**
     * Without a Context a fixed factor of 3 is used, so dp(null, 16) gives 48. With density 2.75,
     * dp(c, 16) rounds 44.0 to 44.
     */
    public static int dp(Context c, float value) {
        if (c == null) return Math.round(value * 3f);
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    public static float dpf(Context c, float value) {
        if (c == null) return value * 3f;
        return value * c.getResources().getDisplayMetrics().density;
    }

    /**
     * The radius is given in dp and scaled here, so callers pass unscaled values.
     */
    public static GradientDrawable flatRect(Context c, int color, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        d.setCornerRadius(dpf(c, radiusDp));
        return d;
    }

    /**
     * 999dp is larger than half of any normal view side, and GradientDrawable clamps the radius to
     * half the smaller side, so the short ends become full semicircles.
     */
    public static GradientDrawable pill(Context c, int color) {
        return flatRect(c, color, 999f);
    }

    /**
     * A size of zero or below becomes 0px rather than a layout constant such as MATCH_PARENT.
     * spacer(c, 0, 8) is therefore a zero-width, 8dp-tall gap.
     */
    public static View spacer(Context c, int wDp, int hDp) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                wDp > 0 ? dp(c, wDp) : 0,
                hDp > 0 ? dp(c, hDp) : 0));
        return v;
    }

    /**
     * This replaces any touch listener already set on the view. The listener always returns false,
     * so the touch still reaches the view's own handling and clicks keep firing.
     */
    public static void attachPressSpring(View v) {
        if (v == null) return;
        v.setOnTouchListener((view, ev) -> {
            // With reduced animation the listener does nothing. Any scale already applied is left
            // as it is.
            if (ModPrefs.reduceAnim(view.getContext())) return false;
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // The running animation is cancelled before a new one starts, so a quick tap does
                // not leave the shrink and the release animating the same property together.
                view.animate().cancel();
                view.animate()
                        .scaleX(0.965f).scaleY(0.965f)
                        .setDuration(90)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                view.animate().cancel();
                view.animate()
                        .scaleX(1f).scaleY(1f)
                        .setDuration(220)
                        .setInterpolator(new OvershootInterpolator(1.3f))
                        .start();
            }
            return false;
        });
    }

    /**
     * Every child starts from transparent and 16dp lower, then fades and slides into place, with
     * later children starting later.
     */
    public static void staggerReveal(ViewGroup list) {
        if (list == null) return;
        if (ModPrefs.reduceAnim(list.getContext())) return;
        int n = list.getChildCount();
        float dp16 = dpf(list.getContext(), 16f);
        for (int i = 0; i < n; i++) {
            View child = list.getChildAt(i);
            // Hidden children are skipped. They still count in i, so the delay of the children
            // after them follows their position in the list, not how many are shown.
            if (child.getVisibility() != View.VISIBLE) continue;
            // Children with a fixed height under 12dp, such as thin dividers or spacers, are left
            // untouched. WRAP_CONTENT and MATCH_PARENT are negative, so they fail the height > 0
            // test and those children are animated.
            if (child.getLayoutParams() != null
                    && child.getLayoutParams().height > 0
                    && child.getLayoutParams().height < dp(list.getContext(), 12f)) continue;
            child.setAlpha(0f);
            child.setTranslationY(dp16);
            child.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(Math.min(260, i * 26L))
                    .setDuration(260)
                    .setInterpolator(new DecelerateInterpolator(1.7f))
                    .setListener(new AnimatorListenerAdapter() {
                        // ViewPropertyAnimator also calls onAnimationEnd after a cancel, so this
                        // sets the final values even when the reveal is cut short.
                        @Override public void onAnimationEnd(Animator animation) {
                            child.setTranslationY(0f);
                            child.setAlpha(1f);
                        }
                    })
                    .start();
        }
    }

    /**
     * The unit outline is scaled by the shorter side and centred. A 72x48 badge gets scale 48
     * around (36, 24), so the scallops touch neither edge.
     */
    public static Path getCachedWavePath(int w, int h) {
        String key = "W:" + w + "x" + h;
        Path cached = PATH_CACHE.get(key);
        if (cached != null) return cached;
        // When the cache holds more than 96 entries it is emptied completely before the new path
        // is added, which bounds memory without tracking usage.
        if (PATH_CACHE.size() > 96) PATH_CACHE.clear();
        Path out = new Path();
        float cx = w * 0.5f;
        float cy = h * 0.5f;
        float scale = Math.min(w, h);
        for (int i = 0; i <= WAVE_STEPS; i++) {
            float x = cx + UNIT_WAVE_X[i] * scale;
            float y = cy + UNIT_WAVE_Y[i] * scale;
            if (i == 0) out.moveTo(x, y);
            else out.lineTo(x, y);
        }
        out.close();
        PATH_CACHE.put(key, out);
        return out;
    }

    /**
     * Each glyph is sized from unit, which is 23% of the shorter side. For a 72px square, unit is
     * 16.56px, and most shapes reach about ±0.9 unit, roughly 15px from the centre. That stays
     * inside the badge's inner radius of 0.393 × 72 ≈ 28px.
     */
    public static Path getCachedGlyphPath(int w, int h, int glyph) {
        String key = "G:" + glyph + ":" + w + "x" + h;
        Path cached = PATH_CACHE.get(key);
        if (cached != null) return cached;
        if (PATH_CACHE.size() > 96) PATH_CACHE.clear();
        Path out = new Path();
        float cx = w * 0.5f;
        float cy = h * 0.5f;
        float unit = Math.min(w, h) * 0.23f;
        switch (glyph) {
            case GLYPH_NOTE: {
                // The note head is an oval 0.88 unit wide and 0.68 unit tall, placed left of and
                // below centre. The stem is then aligned to its right edge.
                RectF head = new RectF(cx - unit * 0.65f, cy + unit * 0.10f,
                        cx - unit * 0.65f + unit * 0.44f * 2f,
                        cy + unit * 0.10f + unit * 0.34f * 2f);
                out.addOval(head, Path.Direction.CW);
                float stemW = unit * 0.22f;
                RectF stem = new RectF(head.right - stemW, cy - unit * 0.90f,
                        head.right, cy + unit * 0.48f);
                out.addRoundRect(stem, stemW * 0.45f, stemW * 0.45f, Path.Direction.CW);
                // The flag starts at the stem top and curves out to the right and back, as a
                // separate closed sub-path added to the same Path.
                out.moveTo(stem.left, stem.top);
                out.quadTo(cx + unit * 0.85f, cy - unit * 0.68f,
                        cx + unit * 0.72f, cy - unit * 0.08f);
                out.quadTo(cx + unit * 0.45f, cy - unit * 0.45f,
                        stem.right - stemW * 0.10f, cy - unit * 0.50f);
                out.close();
                break;
            }
            case GLYPH_PLAY:
                out.moveTo(cx - unit * 0.48f, cy - unit * 0.68f);
                // The tip sits at cx + 0.76 unit, while the flat side is at cx - 0.48 unit. The
                // triangle is shifted right of the geometric centre.
                out.lineTo(cx + unit * 0.10f + unit * 0.66f, cy);
                out.lineTo(cx - unit * 0.48f, cy + unit * 0.68f);
                out.close();
                break;
            case GLYPH_PAUSE: {
                float bw = unit * 0.34f;
                float gap = unit * 0.24f;
                float top = cy - unit * 0.62f;
                float bot = cy + unit * 0.62f;
                // Two bars of width 0.34 unit are spaced 0.24 unit each side of centre, so the gap
                // between them is 0.48 unit.
                RectF left = new RectF(cx - gap - bw, top, cx - gap, bot);
                out.addRoundRect(left, bw * 0.45f, bw * 0.45f, Path.Direction.CW);
                RectF right = new RectF(cx + gap, top, cx + gap + bw, bot);
                out.addRoundRect(right, bw * 0.45f, bw * 0.45f, Path.Direction.CW);
                break;
            }
            case GLYPH_FLAME:
                // buildFlamePath resets the path it is given, which is safe here only because out
                // is still empty at this point.
                buildFlamePath(out, cx, cy, unit * 1.05f);
                break;
            case GLYPH_PALETTE: {
                // Three rounded squares and one circle fill the quadrants. A gap of 2r = 0.16 unit
                // separates them on both axes.
                float r = unit * 0.08f;
                float w2 = unit * 0.72f;
                float h2 = unit * 0.72f;
                out.addRoundRect(new RectF(cx - w2, cy - h2, cx - r, cy - r),
                        unit * 0.36f, unit * 0.36f, Path.Direction.CW);
                out.addRoundRect(new RectF(cx + r, cy - h2, cx + w2, cy - r),
                        unit * 0.36f, unit * 0.36f, Path.Direction.CW);
                out.addRoundRect(new RectF(cx - w2, cy + r, cx - r, cy + h2),
                        unit * 0.36f, unit * 0.36f, Path.Direction.CW);
                out.addOval(new RectF(cx + r, cy + r, cx + w2, cy + h2), Path.Direction.CW);
                break;
            }
            case GLYPH_FONT: {
                float stem = unit * 0.24f;
                // A full-width top bar and a centred vertical stem make a T. Both start at the
                // same top edge, so they overlap rather than leave a seam.
                RectF top = new RectF(cx - unit * 0.74f, cy - unit * 0.65f,
                        cx + unit * 0.74f, cy - unit * 0.65f + stem);
                out.addRoundRect(top, stem * 0.5f, stem * 0.5f, Path.Direction.CW);
                out.addRoundRect(new RectF(cx - stem * 0.55f, cy - unit * 0.65f,
                                cx + stem * 0.55f, cy + unit * 0.72f),
                        stem * 0.5f, stem * 0.5f, Path.Direction.CW);
                break;
            }
            case GLYPH_SHIELD:
            // GLYPH_VPN shares the shield outline but has its own cache key, so it is built and
            // stored separately.
            case GLYPH_VPN:
                out.moveTo(cx, cy - unit * 0.85f);
                out.lineTo(cx + unit * 0.72f, cy - unit * 0.48f);
                out.quadTo(cx + unit * 0.70f, cy + unit * 0.42f,
                        cx, cy + unit * 0.88f);
                out.quadTo(cx - unit * 0.70f, cy + unit * 0.42f,
                        cx - unit * 0.72f, cy - unit * 0.48f);
                out.close();
                break;
            case GLYPH_BACK:
                out.moveTo(cx - unit * 0.55f, cy);
                out.lineTo(cx + unit * 0.35f, cy - unit * 0.65f);
                out.lineTo(cx + unit * 0.35f, cy + unit * 0.65f);
                out.close();
                break;
            case GLYPH_VINYL:
                // EVEN_ODD fill makes the inner circle cut a hole through the outer disc, giving a
                // ring. Under the default winding rule both circles, drawn the same direction,
                // would fill solid.
                out.setFillType(Path.FillType.EVEN_ODD);
                out.addCircle(cx, cy, unit * 0.86f, Path.Direction.CW);
                out.addCircle(cx, cy, unit * 0.28f, Path.Direction.CW);
                break;
            case GLYPH_SPARK:
                out.moveTo(cx, cy - unit * 0.90f);
                out.quadTo(cx + unit * 0.12f, cy - unit * 0.12f, cx + unit * 0.90f, cy);
                out.quadTo(cx + unit * 0.12f, cy + unit * 0.12f, cx, cy + unit * 0.90f);
                out.quadTo(cx - unit * 0.12f, cy + unit * 0.12f, cx - unit * 0.90f, cy);
                out.quadTo(cx - unit * 0.12f, cy - unit * 0.12f, cx, cy - unit * 0.90f);
                out.close();
                break;
            case GLYPH_WAVE: {
                // Three rounded bars of equal width and different heights: 0.68, 1.60 and 1.04
                // unit from left to right, all centred vertically.
                float barW = unit * 0.30f;
                RectF b1 = new RectF(cx - unit * 0.78f, cy - unit * 0.34f,
                        cx - unit * 0.78f + barW, cy + unit * 0.34f);
                out.addRoundRect(b1, barW * 0.5f, barW * 0.5f, Path.Direction.CW);
                RectF b2 = new RectF(cx - barW * 0.5f, cy - unit * 0.80f,
                        cx + barW * 0.5f, cy + unit * 0.80f);
                out.addRoundRect(b2, barW * 0.5f, barW * 0.5f, Path.Direction.CW);
                RectF b3 = new RectF(cx + unit * 0.78f - barW, cy - unit * 0.52f,
                        cx + unit * 0.78f, cy + unit * 0.52f);
                out.addRoundRect(b3, barW * 0.5f, barW * 0.5f, Path.Direction.CW);
                break;
            }
            case GLYPH_HEART:
                // The heart is two mirrored cubics from the bottom point to the dip at cy - 0.34
                // unit. The side control points reach 1.15 unit out, so the curve bulges past
                // ±unit only slightly.
                out.moveTo(cx, cy + unit * 0.76f);
                out.cubicTo(cx - unit * 1.15f, cy + unit * 0.12f,
                        cx - unit * 0.90f, cy - unit * 0.88f,
                        cx, cy - unit * 0.34f);
                out.cubicTo(cx + unit * 0.90f, cy - unit * 0.88f,
                        cx + unit * 1.15f, cy + unit * 0.12f,
                        cx, cy + unit * 0.76f);
                out.close();
                break;
            case GLYPH_VERIFIED:
                buildCheckPath(out, cx, cy, unit);
                break;
            case GLYPH_CROWN:
                buildCrownPath(out, cx, cy, unit);
                break;
            case GLYPH_GEAR:
                out.setFillType(Path.FillType.EVEN_ODD);
                // Six-lobed outline sampled at 48 points, with a hole in the middle.
                for (int i = 0; i < 48; i++) {
                    double a = (Math.PI * 2.0 * i) / 48.0;
                    // The radius varies from 0.56 to 0.92 unit, with six peaks around the circle.
                    // At a = 0 it is 0.92 unit, so the first point lies at cx + 0.92 unit.
                    double radius = unit * (0.74 + 0.18 * Math.cos(6 * a));
                    float x = (float) (cx + radius * Math.cos(a));
                    float y = (float) (cy + radius * Math.sin(a));
                    if (i == 0) out.moveTo(x, y);
                    else out.lineTo(x, y);
                }
                out.close();
                // Under the EVEN_ODD fill set above, this circle becomes a hole in the middle of
                // the gear.
                out.addCircle(cx, cy, unit * 0.28f, Path.Direction.CW);
                break;
            case GLYPH_RESET:
                out.setFillType(Path.FillType.EVEN_ODD);
                out.addCircle(cx, cy, unit * 0.78f, Path.Direction.CW);
                out.addCircle(cx, cy, unit * 0.42f, Path.Direction.CW);
                break;
            case GLYPH_HERMAX:
            // Unknown glyph ids land here as well. Each still gets its own cache key but the same
            // two-bar shape.
            default: {
                float barW = unit * 0.30f;
                RectF left = new RectF(cx - unit * 0.68f, cy - unit * 0.72f,
                        cx - unit * 0.68f + barW, cy + unit * 0.72f);
                out.addRoundRect(left, barW * 0.5f, barW * 0.5f, Path.Direction.CW);
                RectF right = new RectF(cx + unit * 0.68f - barW, cy - unit * 0.72f,
                        cx + unit * 0.68f, cy + unit * 0.72f);
                out.addRoundRect(right, barW * 0.5f, barW * 0.5f, Path.Direction.CW);
                // The crossbar spans both side bars fully and is 0.96 of a bar width tall, so
                // under the default winding fill it merges with them into one H-like shape.
                RectF crossbar = new RectF(cx - unit * 0.68f, cy - barW * 0.48f,
                        cx + unit * 0.68f, cy + barW * 0.48f);
                out.addRoundRect(crossbar, barW * 0.5f, barW * 0.5f, Path.Direction.CW);
                break;
            }
        }
        PATH_CACHE.put(key, out);
        return out;
    }

    public static void buildCheckPath(Path out, float cx, float cy, float unit) {
        // The path is reset first, so whatever it held before is lost and it ends up holding only
        // the check.
        out.reset();
        // One closed polygon traces the outer and inner edges of a thick check stroke, so it can
        // be filled rather than stroked.
        out.moveTo(cx - unit * 0.58f, cy + unit * 0.04f);
        out.lineTo(cx - unit * 0.16f, cy + unit * 0.48f);
        out.lineTo(cx + unit * 0.62f, cy - unit * 0.40f);
        out.lineTo(cx + unit * 0.44f, cy - unit * 0.58f);
        out.lineTo(cx - unit * 0.16f, cy + unit * 0.14f);
        out.lineTo(cx - unit * 0.40f, cy - unit * 0.14f);
        out.close();
    }

    public static void buildCrownPath(Path out, float cx, float cy, float unit) {
        // Seven points make a three-peaked crown with a flat base at cy + 0.54 unit.
        out.reset();
        out.moveTo(cx - unit * 0.72f, cy + unit * 0.54f);
        out.lineTo(cx - unit * 0.80f, cy - unit * 0.34f);
        out.lineTo(cx - unit * 0.32f, cy + unit * 0.06f);
        out.lineTo(cx, cy - unit * 0.64f);
        out.lineTo(cx + unit * 0.32f, cy + unit * 0.06f);
        out.lineTo(cx + unit * 0.80f, cy - unit * 0.34f);
        out.lineTo(cx + unit * 0.72f, cy + unit * 0.54f);
        out.close();
    }

    public static void buildFlamePath(Path out, float cx, float cy, float unit) {
        // The flame is a filled outline: an outer curve down the right side, a rounded base, and
        // an up-sweep on the left. An inner notch then leads back to the starting tip.
        out.reset();
        out.moveTo(cx + unit * 0.08f, cy - unit * 0.92f);
        out.cubicTo(cx + unit * 0.68f, cy - unit * 0.35f,
                cx + unit * 0.80f, cy + unit * 0.35f,
                cx + unit * 0.28f, cy + unit * 0.78f);
        out.quadTo(cx, cy + unit * 0.94f, cx - unit * 0.32f, cy + unit * 0.76f);
        out.cubicTo(cx - unit * 0.80f, cy + unit * 0.42f,
                cx - unit * 0.68f, cy - unit * 0.16f,
                cx - unit * 0.24f, cy - unit * 0.45f);
        out.quadTo(cx - unit * 0.30f, cy - unit * 0.14f,
                cx - unit * 0.06f, cy - unit * 0.20f);
        out.cubicTo(cx + unit * 0.14f, cy - unit * 0.42f,
                cx + unit * 0.06f, cy - unit * 0.72f,
                cx + unit * 0.08f, cy - unit * 0.92f);
        out.close();
    }

    /**
     * A negative wDp is passed through unscaled, so MATCH_PARENT or WRAP_CONTENT can be given
     * directly. The height is always converted from dp, and r is a dp corner radius.
     */
    public static View makeCubeBlock(Context c, int fill, int wDp, int hDp, float r) {
        View v = new View(c);
        int width = wDp < 0 ? wDp : dp(c, wDp);
        v.setLayoutParams(new LinearLayout.LayoutParams(width, dp(c, hDp)));
        v.setBackground(flatRect(c, fill, r));
        return v;
    }

    public static LinearLayout makePreviewKubiki(Context c, ModPrefs.Palette pal,
                                                 int blockRadius, int cornerPx,
                                                 int alpha, int itemSize, int itemStyle) {
        // itemSize 0 gives 10dp padding, 2 gives 18dp, and any other value gives 14dp.
        int pad = itemSize == 0 ? 10 : itemSize == 2 ? 18 : 14;
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(c, pad), dp(c, pad), dp(c, pad), dp(c, pad));
        // cornerPx goes through flatRect, which treats it as dp. Only the surface colours and the
        // two bar blocks get the alpha from ModPrefs.applyAlpha, while ink blocks, dots and badges
        // keep full colour.
        card.setBackground(flatRect(c, ModPrefs.applyAlpha(pal.surface, alpha), cornerPx));
        card.setElevation(0f);

        LinearLayout header = new LinearLayout(c);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(c, 10), dp(c, 8), dp(c, 10), dp(c, 8));
        // itemStyle 1 gives rounder corners (18dp against 10dp) here and on the dots bar below.
        header.setBackground(flatRect(c, ModPrefs.applyAlpha(pal.surfaceAlt, alpha),
                itemStyle == 1 ? 18f : 10f));

        View mark = new View(c);
        mark.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 24), dp(c, 24)));
        // The preview badges use the same ScallopedDrawable as live UI, so palette changes show
        // exactly as they would elsewhere.
        mark.setBackground(new ScallopedDrawable(pal.accent, pal.onAccent, GLYPH_HERMAX));
        header.addView(mark);

        View gap = new View(c);
        gap.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 8), dp(c, 1)));
        header.addView(gap);

        LinearLayout textCol = new LinearLayout(c);
        textCol.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleRow = new LinearLayout(c);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(makeCubeBlock(c, pal.ink, 62, 8, 4f));
        titleRow.addView(spacer(c, 5, 1));
        View verified = new View(c);
        verified.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 11), dp(c, 11)));
        verified.setBackground(new ScallopedDrawable(pal.accent, pal.onAccent, GLYPH_VERIFIED));
        titleRow.addView(verified);
        titleRow.addView(spacer(c, 3, 1));
        View flame = new View(c);
        flame.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 11), dp(c, 11)));
        flame.setBackground(new ScallopedDrawable(pal.flameBg, pal.flameInk, GLYPH_FLAME));
        titleRow.addView(flame);
        textCol.addView(titleRow);

        textCol.addView(spacer(c, 1, 4));
        textCol.addView(makeCubeBlock(c, pal.inkMuted, 42, 5, 3f));
        header.addView(textCol);
        card.addView(header);

        card.addView(spacer(c, 1, 10));

        LinearLayout primary = new LinearLayout(c);
        primary.setGravity(Gravity.START);
        primary.addView(makeCubeBlock(c, ModPrefs.applyAlpha(pal.surfaceAlt, alpha), 148, 28, blockRadius));
        card.addView(primary);

        card.addView(spacer(c, 1, 6));

        LinearLayout button = new LinearLayout(c);
        button.setGravity(Gravity.END);
        button.addView(makeCubeBlock(c, ModPrefs.applyAlpha(pal.accent, alpha), 168, 32, blockRadius));
        card.addView(button);

        card.addView(spacer(c, 1, 8));

        LinearLayout dots = new LinearLayout(c);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        dots.setGravity(Gravity.CENTER);
        dots.setPadding(dp(c, 12), dp(c, 6), dp(c, 12), dp(c, 6));
        dots.setBackground(flatRect(c, ModPrefs.applyAlpha(pal.surfaceAlt, alpha),
                itemStyle == 1 ? 20f : 8f));
        // With itemStyle 1 the dots bar is a 178dp centred strip. Otherwise it fills the card
        // width.
        LinearLayout.LayoutParams dotsLp = new LinearLayout.LayoutParams(
                itemStyle == 1 ? dp(c, 178) : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dotsLp.gravity = Gravity.CENTER_HORIZONTAL;
        dots.setLayoutParams(dotsLp);
        dots.addView(makeCubeBlock(c, pal.accent, 30, 10, 5f));
        dots.addView(spacer(c, 14, 1));
        dots.addView(makeCubeBlock(c, pal.inkMuted, 14, 10, 5f));
        dots.addView(spacer(c, 14, 1));
        dots.addView(makeCubeBlock(c, pal.inkMuted, 14, 10, 5f));
        card.addView(dots);
        return card;
    }

    public static FrameLayout makeFlatSwitch(Context c, ModPrefs.Palette pal, boolean checked) {
        FrameLayout switchView = new FrameLayout(c);
        // The track is 52x30dp. Checked, a 22dp thumb sits 26dp from the start, so its far edge
        // lands at 48dp, 4dp short of the end. Unchecked, a 16dp thumb sits 6dp in and is centred
        // with 7dp above and below.
        switchView.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 52), dp(c, 30)));
        switchView.setBackground(pill(c, checked ? pal.accent : pal.surfaceAlt));

        View thumb = new View(c);
        FrameLayout.LayoutParams thumbLp = new FrameLayout.LayoutParams(
                dp(c, checked ? 22 : 16), dp(c, checked ? 22 : 16));
        thumbLp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        thumbLp.setMarginStart(dp(c, checked ? 26 : 6));
        thumb.setLayoutParams(thumbLp);
        thumb.setBackground(pill(c, checked ? pal.onAccent : pal.inkMuted));
        switchView.addView(thumb);
        return switchView;
    }

    /**
     * This expects the layout built by makeFlatSwitch: child 0 is the thumb and carries
     * FrameLayout.LayoutParams. Other layouts fail on the cast. A null view or one with no
     * children is ignored.
     */
    public static void updateFlatSwitch(FrameLayout switchView, ModPrefs.Palette pal, boolean checked) {
        if (switchView == null || switchView.getChildCount() == 0) return;
        Context c = switchView.getContext();
        // Colours change at once, and only size and position are animated.
        switchView.setBackground(pill(c, checked ? pal.accent : pal.surfaceAlt));
        View thumb = switchView.getChildAt(0);
        int targetSize = dp(c, checked ? 22 : 16);
        int targetStart = dp(c, checked ? 26 : 6);
        thumb.setBackground(pill(c, checked ? pal.onAccent : pal.inkMuted));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) thumb.getLayoutParams();
        // With reduced animation the thumb jumps straight to its target size and margin.
        if (ModPrefs.reduceAnim(c)) {
            lp.width = targetSize;
            lp.height = targetSize;
            lp.setMarginStart(targetStart);
            thumb.setLayoutParams(lp);
            return;
        }
        // The animation starts from the thumb's current layout values rather than its nominal
        // state. A switch caught partway through a toggle therefore continues from where it is.
        final int startSize = lp.width;
        final int startMargin = lp.getMarginStart();
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(190);
        // The overshoot briefly pushes size and margin past the target. At density 1, going from
        // 16 to 22, the width passes above 22 before settling.
        anim.setInterpolator(new OvershootInterpolator(1.25f));
        anim.addUpdateListener(a -> {
            float t = (Float) a.getAnimatedValue();
            // A linear blend from start to target. At t = 0.5, from 16 to 22, the width is 19 and
            // the height follows it to keep the thumb round.
            lp.width = Math.round(startSize + (targetSize - startSize) * t);
            lp.height = lp.width;
            lp.setMarginStart(Math.round(startMargin + (targetStart - startMargin) * t));
            thumb.setLayoutParams(lp);
        });
        anim.start();
    }

    /**
     * Paints a filled scalloped badge in the background colour with a glyph on top in the
     * foreground colour, both sized to the drawable bounds.
     */
    public static final class ScallopedDrawable extends Drawable {
        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int glyphType;
        private Path wavePath;
        private Path glyphPath;
        /**
         * The last size for which paths were fetched. -1 forces the first draw to fetch them.
         */
        private int lastW = -1;
        private int lastH = -1;
        private float rotationDeg;

        public ScallopedDrawable(int bg, int fg, int glyphType) {
            this.glyphType = glyphType;
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(bg);
            fgPaint.setStyle(Paint.Style.FILL);
            fgPaint.setColor(fg);
            fgPaint.setStrokeCap(Paint.Cap.ROUND);
            fgPaint.setStrokeJoin(Paint.Join.ROUND);
        }

        public void setColors(int bg, int fg) {
            bgPaint.setColor(bg);
            fgPaint.setColor(fg);
            invalidateSelf();
        }

        public void setRotationDeg(float deg) {
            rotationDeg = deg;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            int w = b.width();
            int h = b.height();
            if (w <= 0 || h <= 0) return;
            // Paths come from the shared cache only when the size changes, so repeated frames at
            // the same size do no cache lookups.
            if (w != lastW || h != lastH || wavePath == null || glyphPath == null) {
                lastW = w;
                lastH = h;
                wavePath = getCachedWavePath(w, h);
                glyphPath = getCachedGlyphPath(w, h, glyphType);
            }
            canvas.save();
            // Cached paths are built from (0,0) to (w,h), so the canvas is moved to the bounds
            // origin before drawing.
            canvas.translate(b.left, b.top);
            if (rotationDeg != 0f) canvas.rotate(rotationDeg, w * 0.5f, h * 0.5f);
            canvas.drawPath(wavePath, bgPaint);
            // After rotating the badge by rotationDeg, the canvas is turned back by half of it, so
            // the glyph ends up at half the badge's angle. 40° gives a badge at 40° and a glyph at
            // 20°.
            if (rotationDeg != 0f) canvas.rotate(-rotationDeg * 0.5f, w * 0.5f, h * 0.5f);
            canvas.drawPath(glyphPath, fgPaint);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            bgPaint.setAlpha(alpha);
            fgPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            bgPaint.setColorFilter(colorFilter);
            fgPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * A view drawing a gear glyph inside a scalloped badge. The two layers turn at different rates
     * as angleDeg changes.
     */
    public static final class GearSpinnerView extends View {
        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Path wavePath;
        private Path gearPath;
        private int lastW = -1;
        private int lastH = -1;
        private float angleDeg;

        public GearSpinnerView(Context c, int bg, int fg) {
            super(c);
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(bg);
            fgPaint.setStyle(Paint.Style.FILL);
            fgPaint.setColor(fg);
        }

        public void setColors(int bg, int fg) {
            bgPaint.setColor(bg);
            fgPaint.setColor(fg);
            invalidate();
        }

        public void setAngleDeg(float deg) {
            // Java's % keeps the sign, so 730 becomes 10 and -730 becomes -10. Either way the
            // angle stays in (-720, 720). At 720 the badge, turning at 0.35, has gone 252°, seven
            // of its ten 36° lobes, so the wrap shows no jump in either layer.
            angleDeg = deg % 720f;
            invalidate();
        }

        /**
         * The rotation runs from the current angle to angle + deltaDeg with overshoot, so it
         * swings past the target and settles back. Each frame goes through setAngleDeg, so passing
         * 720 wraps to near 0 with no visible jump.
         */
        public void spinSpring(float deltaDeg) {
            if (ModPrefs.reduceAnim(getContext())) return;
            float start = angleDeg;
            ValueAnimator a = ValueAnimator.ofFloat(start, start + deltaDeg);
            a.setDuration(540);
            a.setInterpolator(new OvershootInterpolator(1.1f));
            a.addUpdateListener(anim -> setAngleDeg((Float) anim.getAnimatedValue()));
            a.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;
            // Same per-size caching as ScallopedDrawable. The badge and gear paths are shared with
            // any other user of the same size.
            if (w != lastW || h != lastH || wavePath == null || gearPath == null) {
                lastW = w;
                lastH = h;
                wavePath = getCachedWavePath(w, h);
                gearPath = getCachedGlyphPath(w, h, GLYPH_GEAR);
            }
            float cx = w * 0.5f;
            float cy = h * 0.5f;
            canvas.save();
            // The badge turns at 0.35 of the gear's angle, so a 100° spin moves the badge 35° and
            // the gear 100°. The two layers are drawn in separate save blocks so each rotation is
            // independent.
            canvas.rotate(angleDeg * 0.35f, cx, cy);
            canvas.drawPath(wavePath, bgPaint);
            canvas.restore();
            canvas.save();
            canvas.rotate(angleDeg, cx, cy);
            canvas.drawPath(gearPath, fgPaint);
            canvas.restore();
        }
    }
}
