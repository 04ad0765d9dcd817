/*
 * Restyles parts of a chat app's UI. The bottom tab bar becomes a floating rounded dock with a
 * sliding selection pill and a lens, the chat input becomes a rounded capsule, the chat toolbar
 * gets a gradient background, and message bubbles get gradient fills. Public static hooks take the
 * host views, read ModPrefs, and give up quietly on any Throwable. Each bar keeps its dock state
 * in a DockController stored as a view tag. styleBottomBar creates and configures it, and the
 * touch, draw and selection hooks only forward to it while its style is 1 or 2. On API 33 the
 * liquid lens is a RenderEffect; otherwise it is drawn as a bitmap-mesh refraction.
 */
package her.mod;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Glass styling for the bottom tab dock, the chat input capsule, the chat header and message bubbles.
 */
public final class ModGlass {
    /** Hide the "Звонки" (calls) tab from the bottom bar. */
    public static final String KEY_HIDE_CALLS_TAB = "hide_calls_tab";
    /** Hide the "Контакты" (contacts) tab from the bottom bar. */
    public static final String KEY_HIDE_CONTACTS_TAB = "hide_contacts_tab";

    /**
     * View tag key for the bar's DockController. Every public bar hook looks it up here, so a bar
     * that was never styled in mode 1 or 2 is left to the host.
     */
    private static final int TAG_DOCK_CTRL = 2137063474;
    /**
     * Resource ids for each tab's icon ImageView and label TextView. Drag previews tint these
     * views, and fixDockLabelsRecursively finds labels by ID_TAB_LABEL.
     */
    private static final int ID_TAB_ICON = R.id.y5z;
    private static final int ID_TAB_LABEL = R.id.y5_;
    /**
     * Dock height in dp. measureBottomBarHeight adds two runways to it, so at density 2 the bar
     * reports round((11 * 2 + 64) * 2) = 172 px.
     */
    private static final float DOCK_HEIGHT_DP = 64f;
    /**
     * Vertical space in dp above and below the dock capsule, which leaves room for the lens to
     * grow. It is used as bar padding and as the maximum vertical inset of dockRect.
     */
    private static final float RUNWAY_V_DP = 11f;
    /**
     * Horizontal inset of dockRect in dp. updateGeometry caps it at 8% of the bar width.
     */
    private static final float RUNWAY_H_DP = 9f;
    /**
     * Weak keys let a bubble Drawable's cached shaders be dropped together with the Drawable.
     * Lookups and inserts lock on the map, since WeakHashMap has no locking of its own.
     */
    private static final WeakHashMap<Drawable, BubbleShaderCache> BUBBLE_CACHE = new WeakHashMap<>();
    /**
     * Reflective methods are looked up once from the class of the first view passed in, then
     * reused for every later call. The fields are volatile so a lookup stored by one thread is
     * visible to others.
     */
    private static volatile Method cachedSuperDispatchDraw;
    private static volatile Method cachedTabRefresh;

    private ModGlass() {
    }

    /**
     * Turns the input root into a floating capsule: margins, a gradient background Drawable, 9dp
     * elevation and a rounded outline clip. It then walks the children to drop flat backgrounds
     * and to connect EditText focus to a spring, which drives the border width and accent. It runs
     * from a post in styleChatInputBar. Any Throwable stops it, and changes already made stay in
     * place.
     */
    private static void applyChatInputCapsuleNow(View view) {
        if (view == null) return;
        try {
            Context ctx = view.getContext();
            if (ctx == null || !ModPrefs.getBool(ctx, "chat_liquid_input", true)) return;

            HerTheme t = HerTheme.resolve(ctx);
            float d = ctx.getResources().getDisplayMetrics().density;
            // Clipping is turned off on the view and its ancestors so the elevation shadow and the
            // margins around the capsule are not cut off.
            disableParentClipping(view);

            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                int side = Math.round(10f * d);
                int below = Math.round(6f * d);
                // Params are set only when they differ, because setLayoutParams requests a layout.
                // The bottom margin only grows: at density 2, below is 12, so an existing 10
                // becomes 12 and an existing 20 stays 20.
                if (mlp.leftMargin != side || mlp.rightMargin != side || mlp.bottomMargin < below) {
                    mlp.leftMargin = side;
                    mlp.rightMargin = side;
                    mlp.bottomMargin = Math.max(mlp.bottomMargin, below);
                    view.setLayoutParams(mlp);
                }
            }

            // Both the drawable and the outline cap this radius at half the height, so a short
            // view becomes a full pill. For example, a 40 px tall view gets radius 20.
            final float radius = 26f * d;
            // A one-element array acts as a mutable cell. The spring listener writes it and draw()
            // reads it, because anonymous classes can only capture effectively final locals.
            final float[] focusPulse = new float[]{0f};
            // The spring starts at 0, the unfocused state. The configure arguments go to HerMotion
            // unchanged.
            final HerMotion.Spring focusSpring = new HerMotion.Spring(0f).configure(420f, 0.72f);
            Drawable capsule = new Drawable() {
                private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
                private final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
                private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
                private final RectF rect = new RectF();
                private final RectF sheenRect = new RectF();

                {
                    fill.setStyle(Paint.Style.FILL);
                    sheen.setStyle(Paint.Style.FILL);
                    border.setStyle(Paint.Style.STROKE);
                }

                @Override
                public void draw(Canvas canvas) {
                    Rect b = getBounds();
                    if (b.width() <= 0 || b.height() <= 0) return;
                    // The inset is at least 1 px so the border stroke stays inside the bounds; at
                    // density 3 it is 2.4 px.
                    float inset = Math.max(1f, d * 0.8f);
                    rect.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
                    float r = Math.min(radius, rect.height() * 0.5f);

                    // The top color blends the elevated surface 22% toward the primary container,
                    // at alpha 222 in dark themes and 236 in light. The bottom uses surfaceCard at
                    // 10 more alpha, capped at 250, so dark runs from 222 to 232.
                    int topFill = ModPrefs.applyAlpha(
                        HerTheme.blend(t.surfaceElevated, t.primaryContainer, 0.22f),
                        t.isDark ? 222 : 236);
                    int botFill = ModPrefs.applyAlpha(t.surfaceCard,
                        Math.min(250, (t.isDark ? 222 : 236) + 10));
                    fill.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                        topFill, botFill, Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(rect, r, r, fill);
                    fill.setShader(null);

                    // The sheen covers the top 46% of the capsule, inset 2dp at the sides, and
                    // fades from white to transparent. It is much fainter in dark themes (start
                    // alpha 30 instead of 120).
                    sheenRect.set(rect.left + d * 2f, rect.top + d * 0.8f,
                        rect.right - d * 2f, rect.top + rect.height() * 0.46f);
                    int sTop = Color.argb(t.isDark ? 30 : 120, 255, 255, 255);
                    int sBot = Color.argb(0, 255, 255, 255);
                    sheen.setShader(new LinearGradient(0, sheenRect.top, 0, sheenRect.bottom,
                        sTop, sBot, Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(sheenRect, r, r, sheen);
                    sheen.setShader(null);

                    // The spring value is clamped to 0..1 because a spring can overshoot. k moves
                    // the stroke from 1.05dp to 1.6dp, with a 1.5 px floor, so at density 2 it
                    // goes from 2.1 px to 3.2 px. It also raises the accent share from 35% to 80%
                    // on one corner and from 20% to 60% on the other.
                    float k = Math.max(0f, Math.min(1f, focusPulse[0]));
                    border.setStrokeWidth(Math.max(1.5f, (1.05f + 0.55f * k) * d));
                    int edgeA = t.isDark ? 0x48FFFFFF : 0x90FFFFFF;
                    edgeA = HerTheme.blend(edgeA, t.primaryAccent, 0.35f + 0.45f * k);
                    int edgeB = HerTheme.blend(t.strokeSubtle, t.primaryAccent, 0.2f + 0.4f * k);
                    border.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                        edgeA, edgeB, Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(rect, r, r, border);
                    border.setShader(null);
                }

                // Alpha and color filters are ignored, and the drawable always reports TRANSLUCENT
                // so the view system never treats it as opaque.
                @Override
                public void setAlpha(int alpha) {}
                @Override
                public void setColorFilter(android.graphics.ColorFilter colorFilter) {}
                @Override
                public int getOpacity() {
                    return android.graphics.PixelFormat.TRANSLUCENT;
                }
            };

            // Each spring frame stores the value and redraws the capsule. This listener is the
            // only path by which focus changes reach the drawing.
            focusSpring.setListener(new HerMotion.SpringUpdateListener() {
                @Override
                public void onSpringUpdate(float value, float velocity) {
                    focusPulse[0] = value;
                    capsule.invalidateSelf();
                }
            });

            view.setBackground(capsule);
            view.setElevation(9f * d);
            // The outline uses the same capped radius as the drawable, so the elevation shadow and
            // clipToOutline follow the capsule. A view with zero size leaves the outline empty
            // until it is laid out.
            view.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override
                public void getOutline(View v, android.graphics.Outline outline) {
                    int w = v.getWidth();
                    int h = v.getHeight();
                    if (w <= 0 || h <= 0) return;
                    outline.setRoundRect(0, 0, w, h, Math.min(radius, h * 0.5f));
                }
            });
            view.setClipToOutline(true);

            // Only ViewGroup roots are searched for EditTexts; the same spring is shared by every
            // EditText found.
            if (view instanceof ViewGroup) {
                clearOpaqueInputChildren((ViewGroup) view, focusSpring, 0);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Hides a tab when its collected texts or content descriptions contain the calls or contacts
     * stems, in Russian or English. Tabs are only ever set to GONE here. When a tab was newly
     * hidden and the bar is a LinearLayout, the weight sum becomes the number of tabs still
     * VISIBLE, so the weighted tabs fill the width. For example, hiding 2 of 5 tabs gives weight
     * sum 3.
     */
    private static void applyTabsVisibility(View bar) {
        if (!(bar instanceof ViewGroup)) return;
        Context ctx = bar.getContext();
        boolean hideCalls = ModPrefs.getBool(ctx, KEY_HIDE_CALLS_TAB, false);
        boolean hideContacts = ModPrefs.getBool(ctx, KEY_HIDE_CONTACTS_TAB, false);
        if (!hideCalls && !hideContacts) return;
        ViewGroup g = (ViewGroup) bar;
        int visible = 0;
        boolean changed = false;
        int n = g.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = g.getChildAt(i);
            if (child == null) continue;
            List<String> labels = collectLabels(child);
            boolean isCalls = false;
            boolean isContacts = false;
            for (int j = 0; j < labels.size(); j++) {
                // Lowercasing with Locale.ROOT keeps the match independent of the device locale.
                // The substring test catches both "Calls" and longer forms of the stems.
                String l = labels.get(j).toLowerCase(Locale.ROOT);
                if (l.contains("звонк") || l.contains("call")) isCalls = true;
                if (l.contains("контакт") || l.contains("contact")) isContacts = true;
            }
            if ((hideCalls && isCalls) || (hideContacts && isContacts)) {
                // changed is set only when a tab actually changes to GONE, so repeated calls leave
                // the weight sum alone.
                if (child.getVisibility() != View.GONE) {
                    child.setVisibility(View.GONE);
                    changed = true;
                }
            } else if (child.getVisibility() == View.VISIBLE) {
                visible++;
            }
        }
        // The weight sum is skipped when every tab ended up hidden, which avoids a zero sum.
        if (changed && bar instanceof LinearLayout && visible > 0) {
            ((LinearLayout) bar).setWeightSum(visible);
        }
    }

    /**
     * Interpolates each ARGB channel linearly, with t clamped to 0..1, and rounds the result. For
     * example, alpha 156 toward 138 at 0.14 gives round(156 - 2.52) = 153.
     */
    private static int blendColor(int a, int b, float t) {
        float c = Math.max(0f, Math.min(1f, t));
        int aa = Color.alpha(a);
        int ar = Color.red(a);
        int ag = Color.green(a);
        int ab = Color.blue(a);
        int ba = Color.alpha(b);
        int br = Color.red(b);
        int bg = Color.green(b);
        int bb = Color.blue(b);
        return Color.argb(
            Math.round(aa + (ba - aa) * c),
            Math.round(ar + (br - ar) * c),
            Math.round(ag + (bg - ag) * c),
            Math.round(ab + (bb - ab) * c)
        );
    }

    /**
     * Display names for the bubble_style values. 0 and any unknown value map to the classic name,
     * and drawCustomBubble treats style 0 as leaving the host's own painting alone.
     */
    public static String bubbleStyleName(int style) {
        switch (style) {
            case 1: return "Expressive Tonal";
            case 2: return "Aurora Градиент";
            case 3: return "Liquid Glass";
            default: return "Классический";
        }
    }

    /**
     * Fills the cache with a fill shader and an optional rim shader for these bounds. Style 1 is
     * tonal, style 2 is a multi-stop gradient, and every other value gets translucent glass with a
     * three-stop rim. The rim is reset first, so a style without a rim clears the previous one.
     * The shaders use the bounds' own coordinates.
     */
    private static void buildBubbleShaders(HerTheme t, Rect bounds, int style, boolean outgoing,
                                           BubbleShaderCache out) {
        out.rimShader = null;
        // These points describe a vertical line down the left edge. Only the style-1 incoming rim
        // uses them, so that rim fades from top to bottom.
        float x0 = bounds.left;
        float y0 = bounds.top;
        float x1 = bounds.left;
        float y1 = bounds.bottom;

        // Style 1: outgoing bubbles go from accent with a little white to accent blended toward
        // the container (34% dark, 18% light), diagonally. Incoming bubbles go from elevated to
        // card surface, and only they get a rim.
        if (style == 1) {
            int fillTop = outgoing
                ? HerTheme.blend(t.primaryAccent, 0xFFFFFFFF, t.isDark ? 0.08f : 0.04f)
                : t.surfaceElevated;
            int fillBot = outgoing
                ? HerTheme.blend(t.primaryAccent, t.primaryContainer, t.isDark ? 0.34f : 0.18f)
                : t.surfaceCard;
            out.fillShader = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                fillTop, fillBot, Shader.TileMode.CLAMP);
            if (!outgoing) {
                out.rimShader = new LinearGradient(x0, y0, x1, y1, t.strokeSubtle, 0x10FFFFFF, Shader.TileMode.CLAMP);
            }
            return;
        }
        if (style == 2) {
            if (outgoing) {
                float[] hsv = new float[3];
                Color.colorToHSV(0xFF000000 | t.primaryAccent, hsv);
                // Style 2 outgoing ends on a color with the hue turned 38 degrees, so hue 300
                // becomes (300 + 38) % 360 = 338. Saturation rises 8% (capped at 1) and value
                // falls to 92% (at least 0.35). The OR with 0xFF000000 makes the accent opaque
                // before the HSV conversion.
                float hue1 = (hsv[0] + 38f) % 360f;
                float sat1 = Math.min(1f, hsv[1] * 1.08f);
                float val1 = Math.max(0.35f, hsv[2] * 0.92f);
                int c1 = Color.HSVToColor(255, new float[]{hue1, sat1, val1});
                out.fillShader = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                    new int[]{
                        HerTheme.blend(t.primaryAccent, 0xFFFFFFFF, 0.16f),
                        t.primaryAccent,
                        c1
                    },
                    new float[]{0f, 0.52f, 1f},
                    Shader.TileMode.CLAMP);
            } else {
                out.fillShader = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                    HerTheme.blend(t.surfaceElevated, t.primaryContainer, 0.14f),
                    t.surfaceCard,
                    Shader.TileMode.CLAMP);
            }
            return;
        }
        // Glass style starts at alpha 196 (dark) or 220 (light) and adds 18 at the bottom, capped
        // at 242 outgoing or 244 incoming. Dark therefore runs from 196 to 214.
        int alpha = t.isDark ? 196 : 220;
        int fillTop = outgoing
            ? ModPrefs.applyAlpha(HerTheme.blend(t.primaryAccent, 0xFFFFFFFF, 0.18f), alpha)
            : ModPrefs.applyAlpha(t.surfaceElevated, alpha);
        int fillBot = outgoing
            ? ModPrefs.applyAlpha(HerTheme.blend(t.primaryAccent, t.surfaceCard, 0.28f), Math.min(242, alpha + 18))
            : ModPrefs.applyAlpha(t.surfaceCard, Math.min(244, alpha + 18));
        out.fillShader = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
            fillTop, fillBot, Shader.TileMode.CLAMP);

        // The diagonal rim puts the accent at alpha 0x4C at 55% of the way. Outgoing ends use
        // fixed white alphas; incoming ends depend on the theme.
        int edgeA = outgoing ? 0x7AFFFFFF : (t.isDark ? 0x44FFFFFF : 0x88FFFFFF);
        int edgeM = ModPrefs.applyAlpha(t.primaryAccent, 0x4C);
        int edgeB = outgoing ? 0x26FFFFFF : t.strokeSubtle;
        out.rimShader = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
            new int[]{edgeA, edgeM, edgeB},
            new float[]{0f, 0.55f, 1f},
            Shader.TileMode.CLAMP);
    }

    /**
     * Hook for the bar's dispatchDraw. true means the controller drew the dock and the children
     * (through superDispatchDraw), so the caller must not draw again. false covers no controller,
     * an inactive style, no palette or size, and any exception, and the caller then draws
     * normally.
     */
    public static boolean dispatchDrawBottomBar(View bar, Canvas canvas) {
        if (bar == null || canvas == null) return false;
        try {
            Object tag = bar.getTag(TAG_DOCK_CTRL);
            if (!(tag instanceof DockController)) return false;
            DockController ctrl = (DockController) tag;
            if (!ctrl.isActive()) return false;
            return ctrl.dispatchDraw(canvas);
        } catch (Throwable t) {
            return false;
        }
    }

    // ==================== Custom bubble fill painter ====================
    public static boolean drawCustomBubble(Drawable bubble, Canvas canvas, Path path, Paint paint,
                                           boolean outgoing, int baseAlpha) {
        // Paints the host's bubble path with cached style shaders instead of the host's paint,
        // then a stroked rim when the style has one. It returns false, leaving the host to paint,
        // for null inputs, a missing app context, style 0, empty bounds or any Throwable.
        if (bubble == null || canvas == null || path == null || paint == null) return false;
        try {
            Context app = Boot.app;
            if (app == null) return false;
            int style = ModPrefs.getInt(app, "bubble_style", 0);
            if (style <= 0) return false;

            Rect b = bubble.getBounds();
            int w = b.width();
            int h = b.height();
            if (w <= 0 || h <= 0) return false;

            HerTheme t = HerTheme.resolve(app);
            // The config version is part of the cache key, so a settings change rebuilds shaders
            // for drawables that already exist.
            int cfgVer = ModPrefs.getConfigVersion();
            BubbleShaderCache cache;
            // Lookup and insertion happen under the map's lock. The cache object is created once
            // per Drawable and updated in place afterwards.
            synchronized (BUBBLE_CACHE) {
                cache = BUBBLE_CACHE.get(bubble);
                if (cache == null) {
                    cache = new BubbleShaderCache();
                    BUBBLE_CACHE.put(bubble, cache);
                }
            }
            // Shaders are rebuilt on first use or when size, style, direction or config version
            // differ. For example, a reused bubble that grows from h = 120 to h = 180 gets new
            // gradients spanning its new height.
            if (cache.fillShader == null ||
                cache.w != w || cache.h != h ||
                cache.style != style ||
                cache.outgoing != outgoing ||
                cache.cfgVer != cfgVer) {
                cache.w = w;
                cache.h = h;
                cache.style = style;
                cache.outgoing = outgoing;
                cache.cfgVer = cfgVer;
                buildBubbleShaders(t, b, style, outgoing, cache);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setShader(cache.fillShader);
            // Paint alpha is set after the shader because it scales the shader's output. The
            // shader is cleared after each draw so the caller's Paint does not keep the cached
            // shader.
            paint.setAlpha(baseAlpha);
            canvas.drawPath(path, paint);
            paint.setShader(null);

            if (cache.rimShader != null) {
                // The rim is at least 1.4 px or 1dp wide (3 px at density 3). The style goes back
                // to FILL afterwards because the Paint belongs to the host.
                float d = app.getResources().getDisplayMetrics().density;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1.4f, d * 1.0f));
                paint.setShader(cache.rimShader);
                paint.setAlpha(Math.min(255, baseAlpha));
                canvas.drawPath(path, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.FILL);
            }
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /** Disables clipping on the view and up to three of its ancestors. */
    private static void disableParentClipping(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            vg.setClipChildren(false);
            vg.setClipToPadding(false);
        }
        ViewParent p = view.getParent();
        // Walks at most three ancestors and stops at the first parent that is not a ViewGroup,
        // such as the view root.
        for (int i = 0; i < 3 && p instanceof ViewGroup; i++, p = p.getParent()) {
            ViewGroup parent = (ViewGroup) p;
            parent.setClipChildren(false);
            parent.setClipToPadding(false);
        }
    }

    /**
     * Canvas.clipOutPath needs API 26. The mesh fallback uses it to draw the composite everywhere
     * except inside the lens.
     */
    private static void clipOutPathCompat(Canvas canvas, Path path) {
        canvas.clipOutPath(path);
    }

    /**
     * Collects the view's text when it is a TextView. Otherwise it collects direct TextView
     * children's texts and recurses into nested groups. Nested groups add their own content
     * descriptions, but other direct children such as ImageViews add nothing.
     */
    private static List<String> collectLabels(View view) {
        ArrayList<String> labels = new ArrayList<>();
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                labels.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextView) {
                    CharSequence text = ((TextView) child).getText();
                    if (text != null && text.length() > 0) {
                        labels.add(text.toString());
                    }
                } else if (child instanceof ViewGroup) {
                    labels.addAll(collectLabels(child));
                }
            }
        }
        // The view's own content description goes after its texts. This is what lets an icon-only
        // tab whose description names it still be matched.
        if (view.getContentDescription() != null) {
            labels.add(view.getContentDescription().toString());
        }
        return labels;
    }

    /**
     * Walks the whole dock subtree. It turns off clipping on every nested group and makes each tab
     * label single-line, ellipsized at the end, with no font padding.
     */
    private static void fixDockLabelsRecursively(ViewGroup parent, float density) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) child;
                group.setClipChildren(false);
                group.setClipToPadding(false);
                fixDockLabelsRecursively(group, density);
            } else if (child instanceof TextView && child.getId() == ID_TAB_LABEL) {
                TextView tv = (TextView) child;
                tv.setIncludeFontPadding(false);
                tv.setSingleLine(true);
                tv.setMaxLines(1);
                tv.setHorizontallyScrolling(false);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                CharSequence txt = tv.getText();
                // Labels of 9 or more characters whose size is above 10.2dp in px are shrunk to
                // 9.8 (sp, the default unit of setTextSize). For example, at density 2.75 a 33 px
                // label is above the 28.05 px limit and shrinks.
                if (txt != null && txt.length() >= 9 && tv.getTextSize() > 10.2f * density) {
                    tv.setTextSize(9.8f);
                }
            }
        }
    }

    /**
     * Each bar gets one controller, created lazily and kept as a tag. The constructor registers an
     * attach listener, so the tag check is what prevents a second registration.
     */
    private static DockController getOrCreateController(View bar) {
        Object tag = bar.getTag(TAG_DOCK_CTRL);
        if (tag instanceof DockController) {
            return (DockController) tag;
        }
        DockController ctrl = new DockController(bar);
        bar.setTag(TAG_DOCK_CTRL, ctrl);
        return ctrl;
    }

    /**
     * Calls the bar's superDispatchDraw(Canvas) through a cached reflective lookup.
     */
    private static void invokeSuperDispatchDraw(View target, Canvas canvas) {
        if (target == null || canvas == null) return;
        try {
            // The Method is taken from the first target's class with getMethod, which finds only
            // public methods, including inherited ones. Lookup or call failures are swallowed, and
            // that draw pass then goes ahead without the children.
            Method m = cachedSuperDispatchDraw;
            if (m == null) {
                m = target.getClass().getMethod("superDispatchDraw", Canvas.class);
                m.setAccessible(true);
                cachedSuperDispatchDraw = m;
            }
            m.invoke(target, canvas);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Calls the tab's refresh method w() through a cached reflective lookup.
     */
    private static void invokeTabRefresh(View tab) {
        if (tab == null) return;
        try {
            // Cached in the same way as superDispatchDraw. It runs on each tab after drag tints
            // are removed.
            Method m = cachedTabRefresh;
            if (m == null) {
                m = tab.getClass().getMethod("w");
                m.setAccessible(true);
                cachedTabRefresh = m;
            }
            m.invoke(tab);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Measure hook. For dock styles 1 and 2 it returns a fixed height and, as a side effect, sets
     * the runway padding and equalizes the tabs so the children measure in the right space. -1
     * tells the host to measure normally. At density 2.5, v = round(27.5) = 28, h = round(32.5) =
     * 33, and the height is round(86 * 2.5) = 215.
     */
    public static int measureBottomBarHeight(View bar) {
        if (bar == null) return -1;
        try {
            Context ctx = bar.getContext();
            if (ctx == null) return -1;
            int style = ModPrefs.getBarStyle(ctx);
            if (style != 1 && style != 2) return -1;
            float d = ctx.getResources().getDisplayMetrics().density;
            int v = Math.round(RUNWAY_V_DP * d);
            int h = Math.round(13f * d);
            // Padding is written only when it differs, because setPadding during measure would
            // otherwise request layout again.
            if (bar.getPaddingLeft() != h || bar.getPaddingTop() != v ||
                bar.getPaddingRight() != h || bar.getPaddingBottom() != v) {
                bar.setPadding(h, v, h, v);
            }
            if (bar instanceof ViewGroup) {
                normalizeDockChildrenLayout((ViewGroup) bar, d);
            }
            // Total height is 11 + 64 + 11 = 86dp, the same as the minimum height styleBottomBar
            // sets.
            return Math.round((RUNWAY_V_DP * 2f + DOCK_HEIGHT_DP) * d);
        } catch (Throwable ignore) {
            return -1;
        }
    }

    /**
     * Makes every VISIBLE tab an equal cell: zero margins, width 0, MATCH_PARENT height, weight 1,
     * centered, 4dp top padding. The bar's weight sum is then set to the visible count, so 4 tabs
     * each take a quarter of the inner width. Fields are written only when they differ, to avoid
     * extra layout passes.
     */
    private static void normalizeDockChildrenLayout(ViewGroup bar, float density) {
        int n = bar.getChildCount();
        int visible = 0;
        int padY = Math.round(4f * density);
        for (int i = 0; i < n; i++) {
            View child = bar.getChildAt(i);
            if (child == null || child.getVisibility() != View.VISIBLE) continue;
            visible++;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                boolean changed = false;
                int nv = 0;
                if (llp.topMargin != nv) { llp.topMargin = nv; changed = true; }
                if (llp.bottomMargin != nv) { llp.bottomMargin = nv; changed = true; }
                if (llp.leftMargin != nv) { llp.leftMargin = nv; changed = true; }
                if (llp.rightMargin != nv) { llp.rightMargin = nv; changed = true; }

                // Equal-weight tabs: zero width, full height, weight 1, centered.
                if (llp.width != 0) { llp.width = 0; changed = true; }
                if (llp.height != ViewGroup.LayoutParams.MATCH_PARENT) { llp.height = ViewGroup.LayoutParams.MATCH_PARENT; changed = true; }
                if (Math.abs(llp.weight - 1f) > 0.01f) { llp.weight = 1f; changed = true; }
                if (llp.gravity != Gravity.CENTER) { llp.gravity = Gravity.CENTER; changed = true; }
                if (changed) {
                    child.setLayoutParams(llp);
                }
            }
            // Only the top and bottom padding are compared, but the call also sets the left and
            // right padding to zero.
            if (child.getPaddingTop() != padY || child.getPaddingBottom() != 0) {
                child.setPadding(0, padY, 0, 0);
            }
        }
        // The weight sum is left unchanged when no tab is visible.
        if (bar instanceof LinearLayout && visible > 0) {
            LinearLayout ll = (LinearLayout) bar;
            if (Math.abs(ll.getWeightSum() - visible) > 0.01f) {
                ll.setWeightSum(visible);
            }
        }
    }

    /**
     * Sees every event before the children do. The controller records the press and starts the
     * lift, without consuming anything.
     */
    public static void onBarDispatchTouch(View bar, MotionEvent e) {
        if (bar == null || e == null) return;
        try {
            Object tag = bar.getTag(TAG_DOCK_CTRL);
            if (!(tag instanceof DockController)) return;
            DockController ctrl = (DockController) tag;
            if (!ctrl.isActive()) return;
            ctrl.handleDispatchTouch(e);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Returns true once the controller recognizes a horizontal drag. That takes the rest of the
     * gesture away from the tab under the finger.
     */
    public static boolean onBarInterceptTouch(View bar, MotionEvent e) {
        if (bar == null || e == null) return false;
        try {
            Object tag = bar.getTag(TAG_DOCK_CTRL);
            if (!(tag instanceof DockController)) return false;
            DockController ctrl = (DockController) tag;
            if (!ctrl.isActive()) return false;
            return ctrl.handleInterceptTouch(e);
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * The bar's own touch handling. true means the controller consumed the event.
     */
    public static boolean onBarTouchEvent(View bar, MotionEvent e) {
        if (bar == null || e == null) return false;
        try {
            Object tag = bar.getTag(TAG_DOCK_CTRL);
            if (!(tag instanceof DockController)) return false;
            DockController ctrl = (DockController) tag;
            if (!ctrl.isActive()) return false;
            return ctrl.handleTouchEvent(e);
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * For the host to call when the selected tab changes. It marks the tab snapshot stale (with a
     * 300 ms recapture window) and animates toward the new slot.
     */
    public static void onSelectionChanged(View bar) {
        if (bar == null) return;
        try {
            Object tag = bar.getTag(TAG_DOCK_CTRL);
            if (!(tag instanceof DockController)) return;
            DockController ctrl = (DockController) tag;
            if (!ctrl.isActive()) return;
            ctrl.markTabsDirty();
            ctrl.syncSelectionFromBar(true);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Uses bubble_radius_dp when it lies between 6 and 28, converted to px (14dp at density 3
     * gives 42 px). The default -1, any other value or a failure falls back to ModTheme with the
     * given px.
     */
    public static float resolveMainBubbleRadius(float fallbackPx) {
        try {
            Context app = Boot.app;
            if (app == null) return ModTheme.getBubbleMainRadiusPx(fallbackPx);
            int dp = ModPrefs.getInt(app, "bubble_radius_dp", -1);
            if (dp >= 6 && dp <= 28) {
                return dp * app.getResources().getDisplayMetrics().density;
            }
        } catch (Throwable ignore) {
        }
        return ModTheme.getBubbleMainRadiusPx(fallbackPx);
    }

    /** Safe inset read for NavigationBars. */
    private static int resolveNavBottom(View bar) {
        try {
            android.view.WindowInsets insets = bar.getRootWindowInsets();
            if (insets == null) return 0;
            // API 30 and later read the typed navigation-bar inset; older versions read the system
            // window bottom inset. A view without root insets yet, such as a detached one, gets 0.
            if (Build.VERSION.SDK_INT >= 30) {
                return insets.getInsets(android.view.WindowInsets.Type.navigationBars()).bottom;
            } else {
                return insets.getSystemWindowInsetBottom();
            }
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * With tails on (the default) or no app context, small corners come from ModTheme. With tails
     * off, small corners go through resolveMainBubbleRadius.
     */
    public static float resolveSmallBubbleRadius(float fallbackPx) {
        try {
            Application app = Boot.app;
            if (app == null || ModPrefs.getBool(app, "bubble_tails", true)) {
                return ModTheme.getBubbleSmallRadiusPx(fallbackPx);
            }
            // fallbackPx * 2.6 becomes that method's fallback (6 px gives 15.6 px). A valid
            // bubble_radius_dp makes small and main corners equal.
            return resolveMainBubbleRadius(fallbackPx * 2.6f);
        } catch (Throwable ignore) {
            return ModTheme.getBubbleSmallRadiusPx(fallbackPx);
        }
    }

    /**
     * Main tab-bar entry, and repeated calls only write values that differ. Tab hiding runs first
     * in every style. Styles 1 and 2 clear the host background, foreground, elevation and outline
     * so only the controller draws, then set padding, equalize tabs, fix labels, float the bar
     * with nav-aware margins and configure the controller. Other styles deactivate the controller
     * and restore a flat bar.
     */
    public static void styleBottomBar(View bar) {
        if (bar == null) return;
        try {
            Context ctx = bar.getContext();
            if (ctx == null) return;
            // Called before any density or preference is read in this method.
            ModZoom.applyToContext(ctx);
            int mode = ModPrefs.getBarStyle(ctx); // 0 default, 1 classic, 2 liquid
            int cardAlpha = ModPrefs.getCardAlpha(ctx);
            String themeMode = ModPrefs.getStr(ctx, "theme_mode", "violet");
            ModPrefs.Palette pal = ModPrefs.palette(ctx);
            float density = ctx.getResources().getDisplayMetrics().density;
            int navBottom = resolveNavBottom(bar);

            applyTabsVisibility(bar);

            if (mode == 1 || mode == 2) { // Classic / Liquid
                disableParentClipping(bar);
                // setWillNotDraw(false) keeps the group from being treated as non-drawing after
                // its background is removed.
                bar.setWillNotDraw(false);
                bar.setElevation(0f);
                bar.setOutlineProvider(null);
                bar.setClipToOutline(false);
                if (bar.getBackground() != null) bar.setBackground(null);
                if (bar.getForeground() != null) bar.setForeground(null);

                int vPad = Math.round(RUNWAY_V_DP * density);
                int hPad = Math.round(13f * density);
                if (bar.getPaddingLeft() != hPad || bar.getPaddingTop() != vPad ||
                    bar.getPaddingRight() != hPad || bar.getPaddingBottom() != vPad) {
                    bar.setPadding(hPad, vPad, hPad, vPad);
                }

                if (bar instanceof ViewGroup) {
                    normalizeDockChildrenLayout((ViewGroup) bar, density);
                    fixDockLabelsRecursively((ViewGroup) bar, density);
                }

                // 86dp matches measureBottomBarHeight. The minimum height covers layouts where the
                // bar's height is WRAP_CONTENT or MATCH_PARENT.
                int targetH = Math.round(86f * density);
                if (bar.getMinimumHeight() != targetH) {
                    bar.setMinimumHeight(targetH);
                }

                ViewGroup.LayoutParams lp = bar.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    boolean lpChanged = false;
                    int side = Math.round(10f * density);
                    // The gap above the system navigation is the inset plus 6dp for tall insets or
                    // 2dp for short ones, and 12dp with no inset. The padding already below the
                    // dock is subtracted. At density 3: inset 126 gives 144 - 33 = 111; inset 48
                    // gives 54 - 33 = 21; no inset gives 36 - 33 = 3.
                    int gap = navBottom > 0
                        ? navBottom + Math.round((navBottom > Math.round(32f * density) ? 6f : 2f) * density)
                        : Math.round(12f * density);
                    int targetMargin = Math.max(0, gap - vPad);

                    if (mlp.leftMargin != side) { mlp.leftMargin = side; lpChanged = true; }
                    if (mlp.rightMargin != side) { mlp.rightMargin = side; lpChanged = true; }
                    if (mlp.bottomMargin != targetMargin) { mlp.bottomMargin = targetMargin; lpChanged = true; }
                    // Only a fixed px height is replaced. MATCH_PARENT and WRAP_CONTENT are
                    // negative and stay as they are.
                    if (mlp.height > 0 && mlp.height != targetH) {
                        mlp.height = targetH;
                        lpChanged = true;
                    }
                    if (lpChanged) bar.setLayoutParams(mlp);
                }

                DockController ctrl = getOrCreateController(bar);
                ctrl.configure(mode, pal, cardAlpha);

                // Signature of mode, palette and alpha. Dirtying the surfaces only when it changes
                // keeps repeated styling calls from re-rendering the cached dock bitmap.
                String sig = mode + ":" + pal.dark + ":" + pal.surface + ":" + pal.accent + ":" + cardAlpha;
                Object last = bar.getTag(TAG_LAST_STYLE);
                if (!sig.equals(last)) {
                    bar.setTag(TAG_LAST_STYLE, sig);
                    ctrl.markSurfacesDirty();
                }
                // false selects the non-animated path, which snaps the pill to the selected tab.
                ctrl.syncSelectionFromBar(false);
                bar.invalidate();
                return;
            }

            // Default style: deactivate the dock controller and restore a flat bar
            Object tag = bar.getTag(TAG_DOCK_CTRL);
            // Deactivation sets style 0 so every hook stops forwarding. It also recycles bitmaps
            // and removes the RenderEffect. The controller stays in the tag and is reused if a
            // dock style returns.
            if (tag instanceof DockController) ((DockController) tag).deactivate();
            bar.setTag(TAG_OUTLINE, null);
            bar.setElevation(0f);
            bar.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            bar.setClipToOutline(false);
            bar.setMinimumHeight(0);
            if (bar.getForeground() != null) bar.setForeground(null);
            // The flat bar carries the navigation inset as bottom padding and has no top padding.
            if (bar.getPaddingBottom() != navBottom) {
                bar.setPadding(bar.getPaddingLeft(), 0, bar.getPaddingRight(), navBottom);
            }
            ViewGroup.LayoutParams lpDef = bar.getLayoutParams();
            if (lpDef instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlpDef = (ViewGroup.MarginLayoutParams) lpDef;
                if (mlpDef.leftMargin != 0 || mlpDef.rightMargin != 0 || mlpDef.bottomMargin != 0) {
                    mlpDef.leftMargin = 0;
                    mlpDef.rightMargin = 0;
                    mlpDef.bottomMargin = 0;
                    bar.setLayoutParams(mlpDef);
                }
            }
            // Unless the theme mode is "default", the bar gets a solid surface color at card
            // alpha. The "0:"-prefixed color key stops a new ColorDrawable being made on every
            // call. Default mode clears the key so a later switch applies a color again.
            if (!"default".equalsIgnoreCase(themeMode)) {
                int finalBg = ModPrefs.applyAlpha(pal.surface, cardAlpha);
                String cacheKey = "0:" + finalBg;
                if (!cacheKey.equals(bar.getTag(TAG_LAST_STYLE))) {
                    bar.setTag(TAG_LAST_STYLE, cacheKey);
                    bar.setBackground(new ColorDrawable(finalBg));
                }
            } else {
                bar.setTag(TAG_LAST_STYLE, null);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * View tag keys: the last style signature, the last selected slot, the outline, and the
     * once-only flags for the input bar and header.
     */
    private static final int TAG_LAST_STYLE = 2137063441;
    private static final int TAG_LAST_SEL = 2137063473;
    private static final int TAG_OUTLINE = 2137063440;
    private static final int TAG_CHAT_INPUT_STYLED = 2137063553;
    private static final int TAG_CHAT_HEADER_STYLED = 2137063554;

    /**
     * Sets the flag and posts the real styling, so it runs after the current pass when layout
     * params exist. Later calls return at once. While the preference is off nothing is flagged, so
     * turning it on takes effect on the next call.
     */
    public static void styleChatInputBar(View writeRoot) {
        if (writeRoot == null) return;
        try {
            Context ctx = writeRoot.getContext();
            if (ctx == null) return;
            if (!ModPrefs.getBool(ctx, "chat_liquid_input", true)) return;
            Object styled = writeRoot.getTag(TAG_CHAT_INPUT_STYLED);
            if (Boolean.TRUE.equals(styled)) return;
            writeRoot.setTag(TAG_CHAT_INPUT_STYLED, Boolean.TRUE);
            writeRoot.post(new Runnable() {
                @Override
                public void run() {
                    applyChatInputCapsuleNow(writeRoot);
                }
            });
        } catch (Throwable ignore) {
        }
    }

    /**
     * The first call installs a gradient background with a bottom line. Later calls only
     * invalidate it. The flag is set before building, so a failure is not retried.
     */
    public static void styleChatToolbar(View toolbar) {
        if (toolbar == null) return;
        try {
            Context ctx = toolbar.getContext();
            if (ctx == null || !ModPrefs.getBool(ctx, "chat_liquid_header", true)) return;

            float d = ctx.getResources().getDisplayMetrics().density;
            Object styled = toolbar.getTag(TAG_CHAT_HEADER_STYLED);
            if (Boolean.TRUE.equals(styled)) {
                toolbar.invalidate();
                return;
            }
            toolbar.setTag(TAG_CHAT_HEADER_STYLED, Boolean.TRUE);

            Drawable bg = new Drawable() {
                private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
                private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

                @Override
                public void draw(Canvas canvas) {
                    Rect b = getBounds();
                    if (b.width() <= 0 || b.height() <= 0) return;
                    // The theme is resolved on every draw, unlike the input capsule, so
                    // invalidation alone picks up theme changes.
                    HerTheme t = HerTheme.resolve(ctx);

                    int top = ModPrefs.applyAlpha(t.surfaceElevated, t.isDark ? 218 : 234);
                    int bot = ModPrefs.applyAlpha(
                        HerTheme.blend(t.surfaceCard, t.primaryContainer, 0.12f),
                        t.isDark ? 218 : 234);
                    fill.setStyle(Paint.Style.FILL);
                    fill.setShader(new LinearGradient(0, b.top, 0, b.bottom,
                        top, bot, Shader.TileMode.CLAMP));
                    canvas.drawRect(b, fill);
                    fill.setShader(null);

                    line.setStyle(Paint.Style.STROKE);
                    line.setStrokeWidth(Math.max(1.5f, 1f * d));
                    line.setColor(t.strokeSubtle);
                    // The line is raised by half its stroke width so the full stroke sits inside
                    // the bottom edge.
                    float lineY = b.bottom - line.getStrokeWidth() * 0.5f;
                    canvas.drawLine(b.left, lineY, b.right, lineY, line);
                }

                @Override
                public void setAlpha(int alpha) {
                }

                @Override
                public void setColorFilter(android.graphics.ColorFilter colorFilter) {
                }

                @Override
                public int getOpacity() {
                    return android.graphics.PixelFormat.TRANSLUCENT;
                }
            };

            toolbar.setBackground(bg);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Shaders plus the key values they were built for: size, style, direction and config version.
     * drawCustomBubble compares these to decide on a rebuild. rimShader may be null.
     */
    private static final class BubbleShaderCache {
        Shader fillShader;
        Shader rimShader;
        int w;
        int h;
        int style;
        boolean outgoing;
        int cfgVer;
    }

    /**
     * Recurses at most to depth 4, starting at 0. EditTexts are not descended into, since they are
     * not ViewGroups.
     */
    private static void clearOpaqueInputChildren(ViewGroup parent, HerMotion.Spring focusSpring, int depth) {
        if (parent == null || depth > 4) return;
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child == null) continue;
            // Only groups at depths 0 and 1 lose a plain ColorDrawable background, which lets the
            // capsule show through. Other drawable types are kept.
            if (depth <= 1 && child instanceof ViewGroup) {
                Drawable bg = child.getBackground();
                if (bg instanceof ColorDrawable) {
                    child.setBackground(null);
                }
            }
            if (child instanceof EditText) {
                EditText edit = (EditText) child;
                android.view.View.OnFocusChangeListener prev = edit.getOnFocusChangeListener();
                // The wrapper moves the spring to 1 on focus and to 0 on blur, then forwards to
                // the listener it replaced, so the host's focus handling still runs.
                edit.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        focusSpring.animateTo(hasFocus ? 1f : 0f);
                        if (prev != null) prev.onFocusChange(v, hasFocus);
                    }
                });
            } else if (child instanceof ViewGroup) {
                clearOpaqueInputChildren((ViewGroup) child, focusSpring, depth + 1);
            }
        }
    }

    /**
     * Per-bar dock state. pos is the pill's place in slot units and follows targetPos with a
     * spring. lift (up to 1.12) grows the lens and also has a spring. It also holds touch and drag
     * flags and cached bitmaps for the dock surface, a tabs snapshot and their composite. Styling,
     * the touch, draw and selection hooks, and a ticker posted on animation frames until both
     * springs settle all drive it. The bar is held weakly.
     */
    private static final class DockController implements View.OnAttachStateChangeListener {
        /**
         * 44 × 14 mesh cells make 45 × 15 = 675 vertices, or 1350 floats in meshVerts.
         */
        private static final int MESH_COLS = 44;
        private static final int MESH_ROWS = 14;

        final WeakReference<ViewGroup> barRef;
        final float density;
        final float runwayV;
        final float runwayH;
        final float touchSlop;
        final Object api33Glass;

        int style;
        ModPrefs.Palette pal;
        /**
         * Card alpha until configure is first called.
         */
        int cardAlpha = 235;

        boolean attached;
        boolean initialized;
        boolean dragging;
        boolean touchDown;
        boolean tintedDragPreview;
        /**
         * dockBgDirty makes the next draw re-render the dock bitmap. tabsDirty makes the mesh
         * fallback capture the children again.
         */
        boolean dockBgDirty = true;
        boolean tabsDirty = true;
        boolean animScheduled;

        /**
         * Slot units: pos 1.5 means halfway between the second and third visible tab centers.
         */
        float pos;
        float targetPos;
        float velocity;
        float downX;
        float downY;
        long lastMoveNs;
        long lastNs;

        float lift;            // current lift (0..1.12)
        float liftVel;
        float targetLift;
        /**
         * Until animBoostUntilMs, the tabs snapshot is also refreshed at most every 28 ms even
         * when not dirty, so animating tab content stays current inside the lens.
         */
        long lastTabsCaptureMs;
        long animBoostUntilMs;
        /**
         * Before this time, stepPhysics does not let the lift fall back.
         */
        long holdLiftUntilMs;
        /**
         * -1 means no drag preview tint is applied.
         */
        int hoverSlot = -1;

        int visibleCount;
        int cachedBmpW;
        int cachedBmpH;

        Bitmap dockBgBmp;
        Canvas dockBgCanvas;
        Bitmap tabsBmp;
        Canvas tabsCanvas;
        Bitmap compositeBmp;
        Canvas compositeCanvas;
        float lensRadius;

        /**
         * Room for 12 visible tabs; refreshVisibleChildren stops collecting at that count.
         */
        final float[] childCenters = new float[12];
        final float[] childWidths = new float[12];
        final View[] visibleViews = new View[12];

        final RectF dockRect = new RectF();
        final RectF pillRect = new RectF();
        final RectF lensRect = new RectF();
        final RectF shadowRect = new RectF();
        final RectF rimRect = new RectF();

        final Path lensPath = new Path();
        final Matrix shaderMatrix = new Matrix();
        final float[] meshVerts = new float[(MESH_COLS + 1) * (MESH_ROWS + 1) * 2];

        final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint meshPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint domePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Dome shading over the lens, strongest toward the rim
        final RadialGradient domeDarkRadial = new RadialGradient(0f, 0f, 1f,
            new int[]{0x08FFFFFF, 0x06FFFFFF, 0x10FFFFFF, 0x2CFFFFFF},
            new float[]{0f, 0.58f, 0.84f, 1f},
            Shader.TileMode.CLAMP);
        /**
         * These gradients are defined in unit space, with radius 1 or y from -1 to 1. At draw time
         * shaderMatrix scales and moves them onto the lens, so one instance serves every lens
         * size.
         */
        final RadialGradient domeLightRadial = new RadialGradient(0f, 0f, 1f,
            new int[]{0x0AFFFFFF, 0x10FFFFFF, 0x26FFFFFF, 0x4CFFFFFF},
            new float[]{0f, 0.56f, 0.82f, 1f},
            Shader.TileMode.CLAMP);

        // Top sheen highlight, clear in the middle
        final LinearGradient domeTopSheen = new LinearGradient(0f, -1f, 0f, 1f,
            new int[]{0x28FFFFFF, 0x06FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x14FFFFFF},
            new float[]{0f, 0.24f, 0.45f, 0.82f, 1f},
            Shader.TileMode.CLAMP);

        // Fresnel rim highlights, bright at the top and bottom edges
        final LinearGradient fresnelRimDark = new LinearGradient(0f, -1f, 0f, 1f,
            new int[]{0xC8FFFFFF, 0x3AFFFFFF, 0x24FFFFFF, 0x8CFFFFFF},
            new float[]{0f, 0.28f, 0.72f, 1f},
            Shader.TileMode.CLAMP);
        final LinearGradient fresnelRimLight = new LinearGradient(0f, -1f, 0f, 1f,
            new int[]{0xF4FFFFFF, 0x58FFFFFF, 0x30FFFFFF, 0xB8FFFFFF},
            new float[]{0f, 0.28f, 0.72f, 1f},
            Shader.TileMode.CLAMP);

        // Subtle rested pill rims
        final LinearGradient restPillRimDark = new LinearGradient(0f, -1f, 0f, 1f,
            new int[]{0x26FFFFFF, 0x06FFFFFF, 0x10FFFFFF},
            new float[]{0f, 0.48f, 1f},
            Shader.TileMode.CLAMP);
        final LinearGradient restPillRimLight = new LinearGradient(0f, -1f, 0f, 1f,
            new int[]{0xD8FFFFFF, 0x24FFFFFF, 0x48FFFFFF},
            new float[]{0f, 0.5f, 1f},
            Shader.TileMode.CLAMP);

        /**
         * The flag is cleared before stepping so that stepPhysics or ensureTick can post the next
         * frame.
         */
        private final Runnable ticker = new Runnable() {
            @Override
            public void run() {
                animScheduled = false;
                stepPhysics();
            }
        };

        /**
         * Calling isAvailable compiles the shader on first use. A compile failure is remembered,
         * and the check stays false afterwards.
         */
        private boolean hasApi33Shaders() {
            return Build.VERSION.SDK_INT >= 33 &&
                api33Glass instanceof Api33LiquidGlass &&
                ((Api33LiquidGlass) api33Glass).isAvailable();
        }

        /**
         * Decides whether a tab's icon may be recolored during a drag. It probes public field x
         * and its class simple name, then the R.id.y54 tag's field b. The first probe that finds a
         * non-null value decides. Otherwise it falls back to the icon drawable being a
         * VectorDrawable, or a class whose name contains "Vector".
         */
        private static boolean isTintableVectorTab(View tab, ImageView icon) {
            if (tab == null || icon == null) return false;
            try {
                Object wrapped = tab.getClass().getField("x").get(tab);
                if (wrapped != null) {
                    return "qqc".equals(wrapped.getClass().getSimpleName());
                }
            } catch (Throwable ignore) {
            }
            try {
                Object tag = tab.getTag(R.id.y54);
                if (tag != null) {
                    Object svg = tag.getClass().getField("b").get(tag);
                    if (svg != null) {
                        return "uqc".equals(svg.getClass().getSimpleName());
                    }
                }
            } catch (Throwable ignore) {
            }
            Drawable drawable = icon.getDrawable();
            return drawable instanceof VectorDrawable || (drawable != null && drawable.getClass().getName().contains("Vector"));
        }

        /**
         * A bar that is not a ViewGroup gives a null reference, so every later method returns
         * early.
         */
        DockController(View bar) {
            Context ctx = bar.getContext();
            this.barRef = new WeakReference<>(bar instanceof ViewGroup ? (ViewGroup) bar : null);
            this.density = ctx.getResources().getDisplayMetrics().density;
            this.runwayV = RUNWAY_V_DP * density;
            this.runwayH = RUNWAY_H_DP * density;
            // Slop is 65% of the system value, clamped between 5dp and 7.5dp. At density 2.75 with
            // a 22 px system slop: 14.3, which lies inside [13.75, 20.625].
            this.touchSlop = Math.min(density * 7.5f,
                Math.max(density * 5f, ViewConfiguration.get(ctx).getScaledTouchSlop() * 0.65f));
            this.api33Glass = Build.VERSION.SDK_INT >= 33 ? new Api33LiquidGlass() : null;
            shadowPaint.setStyle(Paint.Style.FILL);
            fillPaint.setStyle(Paint.Style.FILL);
            rimPaint.setStyle(Paint.Style.STROKE);
            domePaint.setStyle(Paint.Style.FILL);
            bar.addOnAttachStateChangeListener(this);
            // A bar styled while already in its window gets no attach callback for that window.
            this.attached = bar.isAttachedToWindow();
        }

        boolean isActive() {
            return style == 1 || style == 2;
        }

        /**
         * A change in style, alpha or palette colors, or a null palette on either side, marks both
         * caches dirty. The new values are stored either way.
         */
        void configure(int style, ModPrefs.Palette pal, int cardAlpha) {
            boolean changed = this.style != style ||
                this.cardAlpha != cardAlpha ||
                this.pal == null ||
                pal == null ||
                this.pal.dark != pal.dark ||
                this.pal.surface != pal.surface ||
                this.pal.accent != pal.accent;
            if (changed) {
                dockBgDirty = true;
                tabsDirty = true;
            }
            this.style = style;
            this.pal = pal;
            this.cardAlpha = cardAlpha;
        }

        /**
         * Style 0 makes isActive false, so hooks stop forwarding. Motion, the ticker, the
         * RenderEffect, drag tints and bitmaps are all cleared.
         */
        void deactivate() {
            style = 0;
            dragging = false;
            touchDown = false;
            lift = 0f;
            targetLift = 0f;
            velocity = 0f;
            liftVel = 0f;
            holdLiftUntilMs = 0L;
            stopTicker();
            clearApi33Effects();
            restoreDragPreviewTints();
            recycleBitmaps();
        }

        void markSurfacesDirty() {
            dockBgDirty = true;
            tabsDirty = true;
            invalidateBar();
        }

        /**
         * Besides dirtying the snapshot, this opens a 300 ms window in which the mesh fallback
         * keeps recapturing the tabs.
         */
        void markTabsDirty() {
            tabsDirty = true;
            animBoostUntilMs = SystemClock.uptimeMillis() + 300L;
            invalidateBar();
        }

        /**
         * Ancestors may be new after reattaching, so clipping is turned off again. Both caches are
         * dirtied, the pill snaps to the selection, and a fresh inset dispatch is requested.
         */
        @Override
        public void onViewAttachedToWindow(View v) {
            attached = true;
            disableParentClipping(v);
            dockBgDirty = true;
            tabsDirty = true;
            syncSelectionFromBar(false);
            try {
                v.requestApplyInsets();
            } catch (Throwable ignore) {
            }
        }

        /**
         * Detaching stops the ticker and removes the effect and tints. Bitmaps are kept, and
         * stepPhysics refuses to run while detached.
         */
        @Override
        public void onViewDetachedFromWindow(View v) {
            attached = false;
            dragging = false;
            touchDown = false;
            stopTicker();
            clearApi33Effects();
            restoreDragPreviewTints();
        }

        /**
         * Reads the selected slot from the children. The first time, or with no stored previous
         * slot, it snaps everything without animation. During a drag only the stored slot and
         * dirty flags change, so the drag keeps control of targetPos. Animation happens only for
         * hook calls with animations enabled and a laid-out bar.
         */
        void syncSelectionFromBar(boolean fromHook) {
            ViewGroup bar = barRef.get();
            if (bar == null || !isActive()) return;
            int count = refreshVisibleChildren();
            if (count <= 0) return;

            int selected = findSelectedSlot();
            if (selected < 0) return;

            Object prevObj = bar.getTag(TAG_LAST_SEL);
            Integer prev = prevObj instanceof Integer ? (Integer) prevObj : null;
            if (!initialized || prev == null) {
                initialized = true;
                pos = selected;
                targetPos = selected;
                velocity = 0f;
                lift = 0f;
                targetLift = 0f;
                liftVel = 0f;
                bar.setTag(TAG_LAST_SEL, selected);
                tabsDirty = true;
                invalidateBar();
                return;
            }

            // Acts on a new slot, or on a hook call where the target still disagrees with the
            // selection, for example after a cancelled drag.
            if (selected != prev || (fromHook && Math.abs(targetPos - selected) > 0.01f)) {
                bar.setTag(TAG_LAST_SEL, selected);
                tabsDirty = true;
                animBoostUntilMs = SystemClock.uptimeMillis() + 360L;
                if (!dragging) {
                    targetPos = selected;
                    if (ModPrefs.reduceAnim(bar.getContext()) || !fromHook || bar.getWidth() <= 0) {
                        pos = selected;
                        velocity = 0f;
                        lift = 0f;
                        targetLift = 0f;
                        liftVel = 0f;
                        invalidateBar();
                    } else {
                        // The lift goes to 1 and is held at least 260 ms. When the position spring
                        // is almost still, it gets a push of 2.8 slots/s toward the target: pos 0,
                        // target 2, velocity 0 becomes velocity 2.8.
                        targetLift = 1f;
                        holdLiftUntilMs = Math.max(holdLiftUntilMs, SystemClock.uptimeMillis() + 260L);
                        float delta = targetPos - pos;
                        if (Math.abs(delta) > 0.05f && Math.abs(velocity) < 1.6f) {
                            velocity += Math.signum(delta) * 2.8f;
                        }
                        ensureTick();
                    }
                }
            }
        }

        /**
         * Returns the first selected visible tab. With none selected it falls back to slot 0; -1
         * only when no tab is visible.
         */
        int findSelectedSlot() {
            for (int i = 0; i < visibleCount; i++) {
                View v = visibleViews[i];
                if (v != null && v.isSelected()) return i;
            }
            return visibleCount > 0 ? 0 : -1;
        }

        /**
         * Rebuilds the visible views, widths and centers in bar coordinates. It takes up to 12
         * VISIBLE children with nonzero width, so children not yet laid out are skipped.
         */
        int refreshVisibleChildren() {
            visibleCount = 0;
            ViewGroup bar = barRef.get();
            if (bar == null) return 0;
            int n = bar.getChildCount();
            boolean needsNormalize = false;
            for (int i = 0; i < n && visibleCount < visibleViews.length; i++) {
                View child = bar.getChildAt(i);
                if (child == null || child.getVisibility() != View.VISIBLE) continue;
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    if (mlp.leftMargin != 0 || mlp.rightMargin != 0 || mlp.topMargin != 0 || mlp.bottomMargin != 0) {
                        needsNormalize = true;
                    }
                }
                int w = child.getWidth();
                if (w > 0) {
                    visibleViews[visibleCount] = child;
                    childWidths[visibleCount] = w;
                    childCenters[visibleCount] = (child.getLeft() + child.getRight()) * 0.5f;
                    visibleCount++;
                }
            }
            // If any visible tab has a margin, layout is normalized again. The arrays from this
            // pass still hold the old positions until the next layout.
            if (needsNormalize) normalizeDockChildrenLayout(bar, density);
            return visibleCount;
        }

        /**
         * Computes dockRect, pillRect and lensRect from the bar size, pos, lift and velocity. It
         * returns false only for an empty size or no laid-out tab, and callers then skip the pill
         * and the lens. It also sets pos from the selected tab the first time.
         */
        boolean updateGeometry(int w, int h) {
            if (w <= 0 || h <= 0) return false;

            // At w = 1080, h = 258, density 3: padX = min(27, 86.4) = 27 and padY = min(33, 61.9)
            // = 33, so dockRect is (27, 33, 1053, 225).
            float padX = Math.min(runwayH, w * 0.08f);
            float padY = Math.min(runwayV, h * 0.24f);

            // Dock capsule sits inset inside the bar, leaving room for the lens to bulge out.
            dockRect.set(padX, padY, w - padX, h - padY);

            refreshVisibleChildren();
            if (visibleCount <= 0) return false;

            if (!initialized) {
                int sel = findSelectedSlot();
                if (sel >= 0) {
                    pos = sel;
                    targetPos = sel;
                    initialized = true;
                    ViewGroup bar = barRef.get();
                    if (bar != null) bar.setTag(TAG_LAST_SEL, sel);
                }
            }

            float cx;
            float pillW;
            if (visibleCount == 1) {
                cx = childCenters[0];
                pillW = Math.min(childWidths[0], density * 116f);
            } else {
                // pos may go 0.18 of a slot past either end. Beyond an end, cx extrapolates using
                // the neighbouring spacing and keeps that end's width. Between tabs it
                // interpolates: pos 1.25 with centers 300 and 500 gives cx = 350.
                float clampedPos = Math.max(-0.18f, Math.min(visibleCount - 1 + 0.18f, pos));
                if (clampedPos <= 0f) {
                    float span = childCenters[1] - childCenters[0];
                    cx = childCenters[0] + clampedPos * span;
                    pillW = childWidths[0];
                } else if (clampedPos >= visibleCount - 1) {
                    float span = childCenters[visibleCount - 1] - childCenters[visibleCount - 2];
                    cx = childCenters[visibleCount - 1] + (clampedPos - (visibleCount - 1)) * span;
                    pillW = childWidths[visibleCount - 1];
                } else {
                    int lo = (int) Math.floor(clampedPos);
                    int hi = Math.min(visibleCount - 1, lo + 1);
                    float t = clampedPos - lo;
                    cx = childCenters[lo] + (childCenters[hi] - childCenters[lo]) * t;
                    pillW = childWidths[lo] + (childWidths[hi] - childWidths[lo]) * t;
                }
                // Between tabs, the width less 2dp is clamped to 66..118dp. A single tab only gets
                // the 116dp cap.
                pillW = Math.max(density * 66f, Math.min(pillW - density * 2f, density * 118f));
            }

            float sideInset = density * 4.5f;
            float pillInset = density * 4.5f;
            float half = pillW * 0.5f;
            float minCx = dockRect.left + half + sideInset;
            float maxCx = dockRect.right - half - sideInset;
            // The pill center is clamped to keep the pill 4.5dp inside the dock. If the dock is
            // too narrow, the pill is centered.
            float safeCx = minCx <= maxCx ? Math.max(minCx, Math.min(maxCx, cx)) : dockRect.centerX();
            pillRect.set(safeCx - half, dockRect.top + pillInset, safeCx + half, dockRect.bottom - pillInset);

            float liftClamped = Math.max(0f, Math.min(1.08f, lift));
            float speed = Math.abs(velocity);
            // Speed makes the lens wider and flatter. Style 2 at lift 1, density 3, pill 300,
            // speed 5: growX = 23.4 + 300 * 0.1 * 0.48 = 37.8, and growY = 37.2 - 2.4 = 34.8.
            float velocityK = Math.min(0.24f, speed * 0.02f);
            float velocityBlur = Math.min(density * 2.0f, speed * 0.16f * density);
            float growX = (style == 2 ? 2.0f + liftClamped * 5.8f : liftClamped * 2.5f) * density
                + pillW * velocityK * 0.48f;
            float growY = Math.max(0f,
                (style == 2 ? 1.8f + liftClamped * 10.6f : liftClamped * 2.5f) * density - velocityBlur);

            // Lens half-width, capped at 46% of the dock width
            float lensHalf = Math.min(dockRect.width() * 0.46f, half + growX);
            // The liquid lens may reach past the dock ends by up to 7.2dp at full lift. It always
            // stays 1.5dp inside the bar edges.
            float overhang = style == 2 ? density * (1.2f + liftClamped * 6.0f) : 0f;

            float minLensCx = Math.max(density * 1.5f + lensHalf, dockRect.left + lensHalf - overhang);
            float maxLensCx = Math.min(w - density * 1.5f - lensHalf, dockRect.right - lensHalf + overhang);
            float safeLensCx = minLensCx <= maxLensCx
                ? Math.max(minLensCx, Math.min(maxLensCx, cx))
                : dockRect.centerX();

            // Top and bottom are clamped 1.5dp inside the bar, so the vertical growth is limited
            // by the runway padding.
            float lensTop = Math.max(density * 1.5f, pillRect.top - growY);
            float lensBottom = Math.min(h - density * 1.5f, pillRect.bottom + growY);

            lensRect.set(safeLensCx - lensHalf, lensTop, safeLensCx + lensHalf, lensBottom);
            // Pill-shaped lens corners
            lensRadius = Math.max(1f, Math.min(lensRect.width(), lensRect.height()) * 0.5f);
            return true;
        }

        /**
         * Works only with two or more tabs and animations on. It uses the down point recorded by
         * handleDispatchTouch, which runs before intercept.
         */
        boolean handleInterceptTouch(MotionEvent e) {
            ViewGroup bar = barRef.get();
            if (bar == null || !isActive()) return false;
            if (ModPrefs.reduceAnim(bar.getContext())) return false;

            refreshVisibleChildren();
            if (visibleCount <= 1) return false;

            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE && !dragging) {
                float dx = Math.abs(e.getX() - downX);
                float dy = Math.abs(e.getY() - downY);
                // The move must exceed the slop and not be mostly vertical. With slop 14, dx 20,
                // dy 22: 22 * 0.85 = 18.7 < 20, so a drag starts.
                if (dx > touchSlop && dx > dy * 0.85f) {
                    dragging = true;
                    targetLift = 1f;
                    lastMoveNs = System.nanoTime();
                    // Keep the horizontal drag from being taken over by parents.
                    if (bar.getParent() != null) bar.getParent().requestDisallowInterceptTouchEvent(true);
                    updateDragTo(e.getX());
                    return true;
                }
            }
            return false;
        }

        /**
         * Watches down, up and cancel without consuming them.
         */
        void handleDispatchTouch(MotionEvent e) {
            ViewGroup bar = barRef.get();
            if (bar == null || bar.getWidth() <= 0 || !isActive()) return;
            if (ModPrefs.reduceAnim(bar.getContext())) return;

            int action = e.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    refreshVisibleChildren();
                    if (visibleCount <= 0) return;
                    touchDown = true;
                    dragging = false;
                    downX = e.getX();
                    downY = e.getY();
                    lastMoveNs = System.nanoTime();
                    // On press the lift target is 1 for liquid and 0.60 for classic, held 210 ms
                    // so a quick tap still shows it.
                    targetLift = style == 2 ? 1f : 0.60f;
                    holdLiftUntilMs = SystemClock.uptimeMillis() + 210L;
                    tabsDirty = true;
                    ensureTick();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchDown = false;
                    // On release the ticker runs again so the lift can fall. An ongoing drag is
                    // finished by handleTouchEvent instead.
                    if (!dragging) ensureTick();
                    break;
            }
        }

        /**
         * Gets events after the bar intercepts, or when no child took the down event. It consumes
         * down, move, up and cancel. Moves past the horizontal slop start a drag.
         */
        boolean handleTouchEvent(MotionEvent e) {
            ViewGroup bar = barRef.get();
            if (bar == null || !isActive()) return false;

            refreshVisibleChildren();
            if (visibleCount <= 0) return false;

            int action = e.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchDown = true;
                    dragging = false;
                    downX = e.getX();
                    downY = e.getY();
                    lastMoveNs = System.nanoTime();
                    targetLift = style == 2 ? 1f : 0.60f;
                    holdLiftUntilMs = SystemClock.uptimeMillis() + 210L;
                    tabsDirty = true;
                    ensureTick();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.abs(e.getX() - downX) > touchSlop) {
                        dragging = true;
                    }
                    if (dragging) {
                        targetLift = 1f;
                        updateDragTo(e.getX());
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    boolean wasDragging = dragging;
                    dragging = false;
                    touchDown = false;
                    {
                        // A drag commits to the slot nearest pos; a tap commits to the tab center
                        // nearest the finger.
                        int slot = wasDragging ?
                            clampSlot(Math.round(pos)) :
                            nearestSlotForX(e.getX());
                        targetPos = slot;
                        targetLift = 1f;
                        holdLiftUntilMs = SystemClock.uptimeMillis() + 210L;
                        if (slot >= 0 && slot < visibleCount) {
                            View target = visibleViews[slot];
                            if (target != null) {
                                boolean alreadySelected = target.isSelected();
                                // A tap on the selected tab still clicks it. A drag that ends on
                                // the already selected tab does not.
                                if (!alreadySelected || !wasDragging) {
                                    target.performClick();
                                }
                            }
                        }
                    }
                    restoreDragPreviewTints();
                    ensureTick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    touchDown = false;
                    holdLiftUntilMs = 0L;
                    restoreDragPreviewTints();
                    {
                        int sel = findSelectedSlot();
                        if (sel >= 0) targetPos = sel;
                    }
                    ensureTick();
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Maps the finger to a fractional slot and eases pos 48% of the way there on each move.
         * Velocity comes from the change over 4..40 ms, clamped to ±18 slots/s. pos 1.0 toward 2.0
         * gives 1.48; over 16 ms that is 30, clamped to 18.
         */
        private void updateDragTo(float x) {
            long now = System.nanoTime();
            float dtSec = Math.max(0.004f, Math.min(0.04f, (now - lastMoveNs) / 1_000_000_000f));
            lastMoveNs = now;

            float slotFloat = xToContinuousSlot(x);
            float bounded = Math.max(-0.18f, Math.min(visibleCount - 1 + 0.18f, slotFloat));
            float prev = pos;
            pos += (bounded - pos) * 0.48f;
            targetPos = bounded;
            velocity = Math.max(-18f, Math.min(18f, (pos - prev) / dtSec));

            // Crossing into a new rounded slot triggers a haptic tick and recolors the tabs.
            int hover = clampSlot(Math.round(pos));
            if (hover != hoverSlot) {
                hoverSlot = hover;
                ViewGroup bar = barRef.get();
                if (bar != null) HerMotion.hapticTick(bar);
                applyDragPreviewTints(hover);
                tabsDirty = true;
            }

            invalidateBar();
            ensureTick();
        }

        /**
         * Maps x piecewise-linearly through the tab centers, extrapolating past the ends by the
         * adjacent spacing (at least 1 px). With centers 100, 300 and 500: x = 400 gives 1.5, and
         * x = 50 gives -0.25.
         */
        private float xToContinuousSlot(float x) {
            if (visibleCount <= 1) return 0f;
            if (x <= childCenters[0]) {
                float span = Math.max(1f, childCenters[1] - childCenters[0]);
                return (x - childCenters[0]) / span;
            }
            if (x >= childCenters[visibleCount - 1]) {
                float span = Math.max(1f, childCenters[visibleCount - 1] - childCenters[visibleCount - 2]);
                return (visibleCount - 1) + (x - childCenters[visibleCount - 1]) / span;
            }
            for (int i = 0; i < visibleCount - 1; i++) {
                if (x >= childCenters[i] && x <= childCenters[i + 1]) {
                    float span = Math.max(1f, childCenters[i + 1] - childCenters[i]);
                    return i + (x - childCenters[i]) / span;
                }
            }
            // Reached only when no pair of adjacent centers contains x.
            return 0f;
        }

        private int clampSlot(int slot) {
            if (visibleCount <= 0) return 0;
            return Math.max(0, Math.min(visibleCount - 1, slot));
        }

        /**
         * Ties keep the lower slot because the comparison is strict.
         */
        int nearestSlotForX(float x) {
            if (visibleCount <= 0) return -1;
            int best = 0;
            float dBest = Float.MAX_VALUE;
            for (int i = 0; i < visibleCount; i++) {
                float d = Math.abs(x - childCenters[i]);
                if (d < dBest) {
                    dBest = d;
                    best = i;
                }
            }
            return best;
        }

        /**
         * Hovered tab gets pal.accent and the rest a fixed gray. Labels are always recolored,
         * icons only when isTintableVectorTab agrees. The flag tells restoreDragPreviewTints there
         * is something to undo.
         */
        private void applyDragPreviewTints(int hoverSlot) {
            if (pal == null || visibleCount <= 0) return;
            int accentIcon = pal.accent;
            // Hovered tab gets the accent color, the others a muted one.
            int inactiveIcon = pal.dark ? 0xFF9A9CA4 : 0xFF666C78;
            tintedDragPreview = true;
            for (int i = 0; i < visibleCount; i++) {
                View tab = visibleViews[i];
                if (tab == null) continue;
                int color = i == hoverSlot ? accentIcon : inactiveIcon;
                View iconV = tab.findViewById(ID_TAB_ICON);
                if (iconV instanceof ImageView) {
                    ImageView iv = (ImageView) iconV;
                    if (isTintableVectorTab(tab, iv)) {
                        iv.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    }
                }
                View labelV = tab.findViewById(ID_TAB_LABEL);
                if (labelV instanceof TextView) {
                    ((TextView) labelV).setTextColor(color);
                }
            }
        }

        /**
         * Always clears hoverSlot. Only after tinting does it clear icon filters, call
         * invokeTabRefresh on every visible tab, and dirty the snapshot.
         */
        private void restoreDragPreviewTints() {
            hoverSlot = -1;
            if (!tintedDragPreview) return;
            tintedDragPreview = false;
            refreshVisibleChildren();
            for (int i = 0; i < visibleCount; i++) {
                View tab = visibleViews[i];
                if (tab == null) continue;
                View iconV = tab.findViewById(ID_TAB_ICON);
                if (iconV instanceof ImageView) {
                    ImageView iv = (ImageView) iconV;
                    if (isTintableVectorTab(tab, iv)) {
                        iv.clearColorFilter();
                    }
                }
                invokeTabRefresh(tab);
            }
            tabsDirty = true;
        }

        /**
         * On the API 33 liquid path it also recomputes geometry and pushes new lens uniforms,
         * because the RenderEffect does not follow a plain invalidate.
         */
        void invalidateBar() {
            ViewGroup bar = barRef.get();
            if (bar == null) return;
            if (style == 2 && hasApi33Shaders() && pal != null && bar.getWidth() > 0 && bar.getHeight() > 0) {
                boolean geometryReady = updateGeometry(bar.getWidth(), bar.getHeight());
                boolean simpleRestState = bar.getVisibility() == View.VISIBLE &&
                    bar.getAlpha() >= 0.96f &&
                    Math.abs(bar.getTranslationY()) < 2f;
                float liftNow = Math.max(0f, Math.min(1f, lift));
                ((Api33LiquidGlass) api33Glass).updateDropletLens(bar, dockRect, lensRect, lensRadius, liftNow,
                    density, pal.dark, geometryReady && simpleRestState);
            }
            bar.invalidate();
        }

        /**
         * With reduced motion, everything jumps to the target and the lift is dropped. Otherwise
         * at most one ticker is queued. lastNs restarts so the first step measures from now.
         */
        private void ensureTick() {
            ViewGroup bar = barRef.get();
            if (bar == null) return;
            if (ModPrefs.reduceAnim(bar.getContext())) {
                pos = targetPos;
                velocity = 0f;
                lift = 0f;
                targetLift = 0f;
                liftVel = 0f;
                invalidateBar();
                return;
            }
            if (!animScheduled) {
                animScheduled = true;
                lastNs = System.nanoTime();
                bar.postOnAnimation(ticker);
            }
        }

        private void stopTicker() {
            ViewGroup bar = barRef.get();
            if (bar != null) bar.removeCallbacks(ticker);
            animScheduled = false;
        }

        /**
         * Semi-implicit Euler step. Position uses stiffness 320 and damping 22.5, a damping ratio
         * near 0.63, so it overshoots slightly. From pos 0 toward 1 in 16 ms: velocity 5.12, pos
         * 0.082. During a drag updateDragTo sets pos, and velocity only decays.
         */
        private void stepPhysics() {
            ViewGroup bar = barRef.get();
            if (bar == null || !attached || !isActive()) return;

            long nowNs = System.nanoTime();
            float dt = Math.min(0.032f, Math.max(0.004f, (nowNs - lastNs) / 1_000_000_000f));
            lastNs = nowNs;

            // Position spring
            if (!dragging) {
                float stiffness = 320f;
                float damping = 45f * 0.5f;
                float accel = stiffness * (targetPos - pos) - damping * velocity;
                velocity += accel * dt;
                pos += velocity * dt;
            } else {
                velocity *= 0.86f;
            }

            // Lift spring: drops back once the position has settled
            long nowMs = SystemClock.uptimeMillis();
            // The lift target drops to 0 only once the touch is gone, the hold time has passed and
            // pos is close to its target.
            if (!dragging && !touchDown && nowMs >= holdLiftUntilMs) {
                boolean positionClose = Math.abs(targetPos - pos) < 0.065f && Math.abs(velocity) < 0.35f;
                if (positionClose) targetLift = 0f;
            }
            // The lift rises on a stiffer spring (480, damping 25) than it falls (310, damping
            // 23).
            float liftStiff = (targetLift > lift) ? 480f : 310f;
            float liftDamp = (targetLift > lift) ? 25f : 23f;
            float liftAccel = liftStiff * (targetLift - lift) - liftDamp * liftVel;
            liftVel += liftAccel * dt;
            lift += liftVel * dt;

            // Allow a slight overshoot past 1.0, clamp at 1.12
            lift = Math.max(0f, Math.min(1.12f, lift));

            // While the finger rests without dragging, position velocity decays by an extra factor
            // of 0.84 per step.
            if (touchDown && !dragging) {
                velocity *= 0.84f;
            }

            invalidateBar();

            // When both springs settle, exact values are set and the ticker stops; otherwise the
            // next frame is queued.
            boolean posSettled = !dragging && !touchDown && nowMs >= holdLiftUntilMs &&
                Math.abs(targetPos - pos) < 0.003f && Math.abs(velocity) < 0.01f;
            boolean liftSettled = Math.abs(targetLift - lift) < 0.004f && Math.abs(liftVel) < 0.01f;

            if (posSettled && liftSettled) {
                pos = targetPos;
                velocity = 0f;
                lift = targetLift;
                liftVel = 0f;
                invalidateBar();
            } else {
                animScheduled = true;
                bar.postOnAnimation(ticker);
            }
        }

        /**
         * Bitmap fields are nulled and sizes zeroed, so ensureBitmaps creates new ones on the next
         * draw.
         */
        private void recycleBitmaps() {
            if (dockBgBmp != null && !dockBgBmp.isRecycled()) {
                dockBgBmp.recycle();
            }
            if (tabsBmp != null && !tabsBmp.isRecycled()) {
                tabsBmp.recycle();
            }
            if (compositeBmp != null && !compositeBmp.isRecycled()) {
                compositeBmp.recycle();
            }
            dockBgBmp = null;
            tabsBmp = null;
            compositeBmp = null;
            cachedBmpW = 0;
            cachedBmpH = 0;
        }

        // ---- Main draw: CACHED rendering ----

        boolean dispatchDraw(Canvas canvas) {
            // Draws the dock and then the children, returning false when there is no bar, palette
            // or size. There are three paths: the API 33 lens via RenderEffect; the mesh fallback
            // while a liquid lens is lifted; and a flat dock with a pill or classic highlight.
            ViewGroup bar = barRef.get();
            if (bar == null || pal == null) return false;
            int w = bar.getWidth();
            int h = bar.getHeight();
            if (w <= 0 || h <= 0) return false;

            boolean geometryReady = updateGeometry(w, h);

            // The RenderEffect path needs a hardware-accelerated canvas as well as a compiled
            // shader.
            boolean useApi33Lens = style == 2 &&
                canvas.isHardwareAccelerated() &&
                hasApi33Shaders();
            // The effect and the mesh are used only while the bar is visible, at least 96% opaque
            // and moved less than 2 px. During host show or hide animations the plain path draws
            // instead.
            boolean simpleRestState = bar.getVisibility() == View.VISIBLE &&
                bar.getAlpha() >= 0.96f &&
                Math.abs(bar.getTranslationY()) < 2f;

            // Tab and composite bitmaps are only needed for the non-shader liquid fallback.
            ensureBitmaps(w, h, !useApi33Lens && style == 2);

            // The ambient shadow is drawn straight to the canvas each frame. Only the dock surface
            // is cached.
            if (dockBgDirty) renderDockSurfaceToBitmap();

            float liftNorm = Math.max(0f, Math.min(1f, lift));

            if (useApi33Lens) {
                // Cached dock surface plus the resting pill
                drawDockAmbientShadow(canvas);
                if (dockBgBmp != null && !dockBgBmp.isRecycled()) {
                    canvas.drawBitmap(dockBgBmp, 0f, 0f, null);
                }
                if (geometryReady) {
                    // The resting pill fades as lift rises, with opacity (1 - 1.4 × lift) × 0.65.
                    // It is gone from lift 0.714 onward; at lift 0.5 it is 0.195.
                    drawRestingActivePill(canvas, Math.max(0f, 1f - liftNorm * 1.4f) * 0.65f);
                }

                // Tabs on top; the lens itself is applied as a RenderEffect on the bar
                invokeSuperDispatchDraw(bar, canvas);

                ((Api33LiquidGlass) api33Glass).updateDropletLens(
                    bar, dockRect, lensRect, lensRadius, liftNorm, density, pal.dark, geometryReady && simpleRestState);
                return true;
            }

            // Every non-API 33 path first removes any RenderEffect left by that path.
            clearApi33Effects();

            // Liquid fallback: bitmap-mesh refraction inside the lifted lens
            if (style == 2 && geometryReady && liftNorm > 0.015f && simpleRestState) {
                long nowMs = SystemClock.uptimeMillis();
                // The snapshot is refreshed when dirty, or at most every 28 ms inside the boost
                // window. The composite (dock plus tabs) feeds both the area outside the lens and
                // the refraction.
                if (tabsDirty || (nowMs < animBoostUntilMs && nowMs - lastTabsCaptureMs > 28L)) {
                    tabsBmp.eraseColor(0);
                    invokeSuperDispatchDraw(bar, tabsCanvas);
                    tabsDirty = false;
                    lastTabsCaptureMs = nowMs;
                    compositeBmp.eraseColor(0);
                    compositeCanvas.drawBitmap(dockBgBmp, 0, 0, null);
                    compositeCanvas.drawBitmap(tabsBmp, 0, 0, null);
                }

                lensPath.rewind();
                lensPath.addRoundRect(lensRect, lensRadius, lensRadius, Path.Direction.CW);

                drawDockAmbientShadow(canvas);
                canvas.save();
                // The composite is drawn only outside the lens. The lens shadow comes next and the
                // lens content is painted over it.
                clipOutPathCompat(canvas, lensPath);
                canvas.drawBitmap(compositeBmp, 0, 0, null);
                canvas.restore();
                shadowRect.set(lensRect);
                shadowRect.inset(density * -2.0f * liftNorm, density * -1.5f * liftNorm);
                shadowRect.offset(0f, density * 2.0f * liftNorm);
                // Shadow alpha scales with lift: up to 56 on dark, 26 on light.
                shadowPaint.setColor(Color.argb(Math.round(((pal.dark ? 56f : 26f) * liftNorm)), 0, 0, 0));
                canvas.drawRoundRect(shadowRect, lensRadius + density * 2f, lensRadius + density * 2f, shadowPaint);

                // The mesh spans the whole bar, but only vertices near the lens move, and the draw
                // is clipped to the lens shape.
                buildFallbackRefractionMesh(w, h, liftNorm);
                canvas.save();
                canvas.clipPath(lensPath);
                meshPaint.setAlpha(255);
                canvas.drawBitmapMesh(compositeBmp, MESH_COLS, MESH_ROWS, meshVerts, 0, null, 0, meshPaint);

                // The radial dome is scaled to the lens half-size and centered on it. Its alpha is
                // 180 × lift.
                shaderMatrix.setScale(Math.max(1f, lensRect.width() * 0.5f), Math.max(1f, lensRect.height() * 0.5f));
                shaderMatrix.postTranslate(lensRect.centerX(), lensRect.centerY());
                RadialGradient domeRadial = pal.dark ? domeDarkRadial : domeLightRadial;
                domeRadial.setLocalMatrix(shaderMatrix);
                domePaint.setShader(domeRadial);
                domePaint.setAlpha(Math.round(180f * liftNorm));
                canvas.drawRoundRect(lensRect, lensRadius, lensRadius, domePaint);

                // The sheen varies only in y, so x keeps scale 1.
                shaderMatrix.setScale(1f, Math.max(1f, lensRect.height() * 0.5f));
                shaderMatrix.postTranslate(lensRect.centerX(), lensRect.centerY());
                domeTopSheen.setLocalMatrix(shaderMatrix);
                domePaint.setShader(domeTopSheen);
                domePaint.setAlpha(Math.round(170f * liftNorm));
                canvas.drawRoundRect(lensRect, lensRadius, lensRadius, domePaint);
                domePaint.setShader(null);
                domePaint.setAlpha(255);
                canvas.restore();

                // Fresnel rim around the lens
                rimRect.set(lensRect);
                // The rim is inset 0.85dp with its radius reduced to match, and its alpha reaches
                // 235 at full lift.
                float rimInset = density * 0.85f;
                rimRect.inset(rimInset, rimInset);
                float rimRadius = Math.max(1f, lensRadius - rimInset);
                shaderMatrix.setScale(1f, Math.max(1f, rimRect.height() * 0.5f));
                shaderMatrix.postTranslate(rimRect.centerX(), rimRect.centerY());
                LinearGradient fresnelShader = pal.dark ? fresnelRimDark : fresnelRimLight;
                fresnelShader.setLocalMatrix(shaderMatrix);
                rimPaint.setShader(fresnelShader);
                rimPaint.setStrokeWidth(Math.max(1.2f, density * 1.1f));
                rimPaint.setAlpha(Math.min(255, Math.round(liftNorm * 235f)));
                canvas.drawRoundRect(rimRect, rimRadius, rimRadius, rimPaint);
                rimPaint.setShader(null);
                rimPaint.setAlpha(255);
                return true;
            } else {
                // Reached by liquid when it is not lifted or not in the rest state, and always by
                // classic.
                drawDockAmbientShadow(canvas);
                if (dockBgBmp != null && !dockBgBmp.isRecycled()) {
                    canvas.drawBitmap(dockBgBmp, 0f, 0f, null);
                }
            }

            // Active pill, or the lifted lens highlight for the classic style

            if (geometryReady) {
                // Classic while lifted draws an accent highlight in the lens shape: alpha 54
                // (dark) or 38 (light), plus up to 26 with lift. Otherwise the full-opacity pill
                // is drawn.
                if (style == 1 && liftNorm > 0.015f) {
                    fillPaint.setShader(null);
                    fillPaint.setColor(ModPrefs.applyAlpha(
                        pal.accent,
                        Math.round((pal.dark ? 54f : 38f) + liftNorm * 26f)));
                    canvas.drawRoundRect(lensRect, lensRadius, lensRadius, fillPaint);
                } else {
                    drawRestingActivePill(canvas, 1f);
                }
            }

            // Children are drawn last, on top of the pill.
            invokeSuperDispatchDraw(bar, canvas);

            return true;
        }

        /**
         * Draws the pill as a capsule of half its height. Liquid gets a whitish three-stop
         * vertical fill and a diagonal rim; classic gets a flat accent fill. All alphas scale with
         * opacity, so the light top is 84 at opacity 0.5.
         */
        private void drawRestingActivePill(Canvas canvas, float opacity) {
            if (opacity <= 0.01f) return;
            float radius = pillRect.height() * 0.5f;
            fillPaint.setShader(null);
            if (style == 2) {
                int topFill = pal.dark
                    ? Color.argb(Math.round(74f * opacity), 255, 255, 255)
                    : Color.argb(Math.round(168f * opacity), 255, 255, 255);
                int midFill = pal.dark
                    ? Color.argb(Math.round(30f * opacity), 215, 230, 255)
                    : Color.argb(Math.round(92f * opacity), 240, 248, 255);
                int bottomFill = pal.dark
                    ? Color.argb(Math.round(52f * opacity), 200, 225, 255)
                    : Color.argb(Math.round(132f * opacity), 255, 255, 255);
                fillPaint.setShader(new LinearGradient(0, pillRect.top, 0, pillRect.bottom,
                    new int[]{
                        topFill,
                        midFill,
                        bottomFill
                    },
                    new float[]{0f, 0.52f, 1f},
                    Shader.TileMode.CLAMP));
                canvas.drawRoundRect(pillRect, radius, radius, fillPaint);
                fillPaint.setShader(null);

                rimRect.set(pillRect);
                rimRect.inset(density * 0.55f, density * 0.55f);
                rimPaint.setStrokeWidth(Math.max(1.1f, density * 1.0f));
                rimPaint.setShader(new LinearGradient(
                    rimRect.left, rimRect.top, rimRect.right, rimRect.bottom,
                    new int[]{
                        pal.dark ? 0xB4FFFFFF : 0xF5FFFFFF,
                        pal.dark ? 0x26FFFFFF : 0x52FFFFFF,
                        pal.dark ? 0x7AFFFFFF : 0xD0FFFFFF
                    },
                    new float[]{0f, 0.5f, 1f},
                    Shader.TileMode.CLAMP));
                rimPaint.setAlpha(Math.round(255f * opacity));
                canvas.drawRoundRect(rimRect, Math.max(1f, radius - density * 0.55f),
                    Math.max(1f, radius - density * 0.55f), rimPaint);
                rimPaint.setShader(null);
                rimPaint.setAlpha(255);
            } else {
                // Classic fill alpha is 54 on dark and 38 on light at full opacity.
                int base = Math.round((pal.dark ? 54f : 38f) * opacity);
                fillPaint.setColor(ModPrefs.applyAlpha(pal.accent, base));
                canvas.drawRoundRect(pillRect, radius, radius, fillPaint);
            }
        }

        /**
         * Two translucent round rects below the dock form a soft shadow without blur: a wider one
         * moved down 3.6dp and a tighter one moved down 1.8dp.
         */
        private void drawDockAmbientShadow(Canvas canvas) {
            float radius = dockRect.height() * 0.5f;

            shadowRect.set(dockRect);
            shadowRect.inset(density * -1.8f, density * -1.0f);
            shadowRect.offset(0f, density * 3.6f);
            shadowPaint.setColor(pal.dark ? 0x36000000 : 0x1A141828);
            canvas.drawRoundRect(shadowRect, radius + density * 2f, radius + density * 2f, shadowPaint);

            shadowRect.set(dockRect);
            shadowRect.offset(0f, density * 1.8f);
            shadowPaint.setColor(pal.dark ? 0x46000000 : 0x1E141828);
            canvas.drawRoundRect(shadowRect, radius, radius, shadowPaint);
        }

        /**
         * Renders the dock into dockBgBmp. Without a bitmap it returns and dockBgDirty stays set.
         */
        private void renderDockSurfaceToBitmap() {
            if (dockBgBmp == null || dockBgCanvas == null || pal == null) return;
            dockBgBmp.eraseColor(0);

            float radius = dockRect.height() * 0.5f;

            if (style == 2) {
                int topSurface = pal.dark
                    ? Color.argb(156, 28, 32, 42)
                    : Color.argb(138, 255, 255, 255);
                int bottomSurface = pal.dark
                    ? Color.argb(174, 16, 19, 26)
                    : Color.argb(158, 236, 242, 252);
                // Liquid surface colors move 14% toward the palette surface, so theme color tints
                // the frosted glass slightly.
                int surfaceFrost = ModPrefs.applyAlpha(pal.surface, pal.dark ? 156 : 138);
                topSurface = blendColor(topSurface, surfaceFrost, 0.14f);
                bottomSurface = blendColor(bottomSurface, surfaceFrost, 0.14f);
                fillPaint.setShader(new LinearGradient(0f, dockRect.top, 0f, dockRect.bottom,
                    topSurface, bottomSurface, Shader.TileMode.CLAMP));
            } else {
                fillPaint.setShader(null);
                // Classic alpha is at least 214: card alpha 235 stays 235, and 180 becomes 214.
                int solidSurface = ModPrefs.applyAlpha(pal.surface, Math.max(214, cardAlpha));
                fillPaint.setColor(solidSurface);
            }
            dockBgCanvas.drawRoundRect(dockRect, radius, radius, fillPaint);

            fillPaint.setShader(null);
            if (style == 2) {
                fillPaint.setShader(new LinearGradient(0f, dockRect.top, 0f, dockRect.bottom,
                    new int[]{
                        pal.dark ? 0x34FFFFFF : 0x80FFFFFF,
                        0x06FFFFFF,
                        0x00FFFFFF,
                        pal.dark ? 0x16FFFFFF : 0x38FFFFFF
                    },
                    new float[]{0f, 0.24f, 0.62f, 1f},
                    Shader.TileMode.CLAMP));
                dockBgCanvas.drawRoundRect(dockRect, radius, radius, fillPaint);
                fillPaint.setShader(null);
            }

            rimRect.set(dockRect);
            float rimInset = density * 0.6f;
            rimRect.inset(rimInset, rimInset);
            float rimRadius = Math.max(1f, radius - rimInset);
            rimPaint.setStrokeWidth(Math.max(1.3f, density * 1.15f));
            rimPaint.setShader(new LinearGradient(
                rimRect.left, rimRect.top, rimRect.right, rimRect.bottom,
                new int[]{
                    pal.dark ? 0xB8FFFFFF : 0xFAFFFFFF,
                    pal.dark ? 0x30FFFFFF : 0x64FFFFFF,
                    pal.dark ? 0x24FFFFFF : 0x50FFFFFF,
                    pal.dark ? 0x88FFFFFF : 0xDCFFFFFF
                },
                new float[]{0f, 0.34f, 0.68f, 1f},
                Shader.TileMode.CLAMP));
            rimPaint.setAlpha(255);
            dockBgCanvas.drawRoundRect(rimRect, rimRadius, rimRadius, rimPaint);
            rimPaint.setShader(null);

            dockBgDirty = false;
        }

        /**
         * Fills meshVerts for a grid across the whole bar. Vertices are measured from the
         * capsule's core segment. Inside 1.06 × half-height they are pushed out from the lens
         * center, which enlarges the content there. Vertices outside keep their grid position.
         */
        private void buildFallbackRefractionMesh(int w, int h, float liftNorm) {
            float cx = lensRect.centerX();
            float cy = lensRect.centerY();
            float hw = Math.max(8f, lensRect.width() * 0.5f);
            float hh = Math.min(hw, Math.max(8f, lensRect.height() * 0.5f));
            // hh is capped at hw, so a lens taller than it is wide is treated as round.
            float straight = Math.max(0f, hw - hh);
            float radius = hh * 1.06f;
            float bulge = 0.16f * liftNorm;
            float edgeShift = density * 7.5f * liftNorm;

            int vi = 0;
            for (int y = 0; y <= MESH_ROWS; y++) {
                float py = (y / (float) MESH_ROWS) * h;
                float dy = py - cy;
                for (int x = 0; x <= MESH_COLS; x++) {
                    float px = (x / (float) MESH_COLS) * w;
                    float dx = px - cx;
                    float capsuleDx = dx - Math.max(-straight, Math.min(straight, dx));
                    float d = (float) Math.sqrt(capsuleDx * capsuleDx + dy * dy);
                    float nd = d / radius;
                    // Scale falls from 1 + 0.16 × lift at the center to 1 at the edge. At lift 1
                    // that is 1.16 at the center and 1.12 at nd 0.5.
                    if (nd < 1f) {
                        float k = 1f + bulge * (1f - nd * nd);
                        float sx = cx + dx * k;
                        float sy = cy + dy * k;
                        // Past 66% of the radius, a further outward shift grows quadratically to
                        // 7.5dp × lift at the edge.
                        if (nd > 0.66f && d > 0.001f) {
                            float edge = (nd - 0.66f) / 0.34f;
                            float shift = edgeShift * edge * edge;
                            sx += (capsuleDx / d) * shift;
                            sy += (dy / d) * shift;
                        }
                        meshVerts[vi] = sx;
                        meshVerts[vi + 1] = sy;
                    } else {
                        meshVerts[vi] = px;
                        meshVerts[vi + 1] = py;
                    }
                    vi += 2;
                }
            }
        }

        /**
         * Keeps ARGB_8888 bitmaps at the bar size, each 1080 × 258 × 4 ≈ 1.1 MB. A size change
         * recycles all of them. Tabs and composite bitmaps are made together, and only when the
         * fallback needs them. A new dock bitmap is marked dirty.
         */
        private void ensureBitmaps(int w, int h, boolean fallbackNeeded) {
            boolean sizeChanged = cachedBmpW != w || cachedBmpH != h;
            if (sizeChanged || dockBgBmp == null || dockBgBmp.isRecycled() ||
                (fallbackNeeded && (tabsBmp == null || compositeBmp == null))) {
                if (sizeChanged) {
                    recycleBitmaps();
                    cachedBmpW = w;
                    cachedBmpH = h;
                }
                if (dockBgBmp == null || dockBgBmp.isRecycled()) {
                    dockBgBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    dockBgCanvas = new Canvas(dockBgBmp);
                    dockBgDirty = true;
                }
                if (fallbackNeeded && (tabsBmp == null || tabsBmp.isRecycled())) {
                    tabsBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    tabsCanvas = new Canvas(tabsBmp);
                    compositeBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    compositeCanvas = new Canvas(compositeBmp);
                    tabsDirty = true;
                }
            }
        }

        /**
         * The clear runs only when an Api33LiquidGlass instance exists.
         */
        private void clearApi33Effects() {
            if (Build.VERSION.SDK_INT >= 33 && api33Glass instanceof Api33LiquidGlass) {
                ((Api33LiquidGlass) api33Glass).clearAll();
            }
        }

    }

    /**
     * Keeps one RuntimeShader compiled from the AGSL source and sets it as the bar's RenderEffect.
     * The bar's rendered output is the content input. Uniforms are pushed only when the lens
     * changes measurably, and a compile failure turns the feature off for good.
     */
    private static final class Api33LiquidGlass {
        /**
         * Pixels beyond a margin of (14 + 6 × lift)dp around the lens pass through. Outside the
         * lens it adds a shadow below and a tint where the smooth union of lens and dock outlines
         * joins them. Inside it magnifies toward the center (1.08× at rest, 1.22× at lift 1) and
         * offsets samples along the edge normal, with separate red, green and blue offsets. It
         * adds highlights and a color band near the edge, blended in by a soft mask. The uniform
         * names must match the setFloatUniform calls.
         */
        private static final String LIQUID_DROPLET_AGSL =
            "uniform shader content;\n" +
            "uniform float2 resolution;\n" +
            "uniform float4 dockBounds;\n" +
            "uniform float2 lensCenter;\n" +
            "uniform float2 lensHalfSize;\n" +
            "uniform float lensRadius;\n" +
            "uniform float lift;\n" +
            "uniform float density;\n" +
            "uniform float isDark;\n" +
            "float sdRoundBox(float2 p, float2 b, float r) {\n" +
            "    float2 q = abs(p) - b + float2(r);\n" +
            "    return min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - r;\n" +
            "}\n" +
            "float smin(float a, float b, float k) {\n" +
            "    float h = clamp(0.5 + 0.5 * (b - a) / max(k, 0.001), 0.0, 1.0);\n" +
            "    return mix(b, a, h) - k * h * (1.0 - h);\n" +
            "}\n" +
            "float2 sdRoundBoxNormal(float2 p, float2 b, float r) {\n" +
            "    float2 core = max(b - float2(r), float2(0.0));\n" +
            "    float2 clamped = clamp(p, -core, core);\n" +
            "    float2 diff = p - clamped;\n" +
            "    float lenD = length(diff);\n" +
            "    if (lenD > 0.0001) return diff / lenD;\n" +
            "    return float2(0.0, p.y >= 0.0 ? 1.0 : -1.0);\n" +
            "}\n" +
            "float4 sampleClamp(float2 coord) {\n" +
            "    return float4(content.eval(clamp(coord, float2(0.5), resolution - float2(0.5))));\n" +
            "}\n" +
            "float3 smoothRainbow(float phase) {\n" +
            "    float3 c = 0.5 + 0.5 * cos(6.28318 * (phase + float3(0.00, 0.33, 0.67)));\n" +
            "    return mix(float3(1.0), c, 0.78);\n" +
            "}\n" +
            "half4 main(float2 fragCoord) {\n" +
            "    float2 rel = fragCoord - lensCenter;\n" +
            "    float margin = (14.0 + 6.0 * lift) * density;\n" +
            "    if (abs(rel.x) > lensHalfSize.x + margin || abs(rel.y) > lensHalfSize.y + margin) {\n" +
            "        return content.eval(fragCoord);\n" +
            "    }\n" +
            "    float4 orig = float4(content.eval(fragCoord));\n" +
            "    float2 dockCenter = (dockBounds.xy + dockBounds.zw) * 0.5;\n" +
            "    float2 dockHalf = max((dockBounds.zw - dockBounds.xy) * 0.5, float2(4.0));\n" +
            "    float dockR = min(dockHalf.x, dockHalf.y);\n" +
            "    float dDock = sdRoundBox(fragCoord - dockCenter, dockHalf, dockR);\n" +
            "    float dLens = sdRoundBox(rel, lensHalfSize, lensRadius);\n" +
            "    // True liquid metaball union (\u0421\u043b\u0438\u044f\u043d\u0438\u0435 \u043a\u0430\u043f\u0435\u043b\u044c) smoothly fusing protruding droplet & dock!\n" +
            "    float metaK = (5.0 + 10.0 * lift) * density;\n" +
            "    float dMeta = smin(dLens, dDock, metaK);\n" +
            "    // Liquid metaball meniscus bridge strictly where droplet merges out of dock\n" +
            "    float inBridge = (1.0 - smoothstep(-1.0, 1.0, dMeta)) * smoothstep(-1.0, 2.5, dLens) * smoothstep(-1.0, 2.5, dDock);\n" +
            "    if (dLens > 1.2) {\n" +
            "        float3 outRgb = orig.rgb;\n" +
            "        float outA = orig.a;\n" +
            "        // Soft floating droplet shadow\n" +
            "        float2 sRel = rel - float2(0.0, (1.8 + 1.4 * lift) * density);\n" +
            "        float sd = sdRoundBox(sRel, lensHalfSize, lensRadius);\n" +
            "        float sh = exp(-max(sd, 0.0) / (4.8 * density)) * (isDark > 0.5 ? 0.34 : 0.16) * (0.35 + 0.65 * lift);\n" +
            "        outRgb *= (1.0 - sh);\n" +
            "        outA = clamp(outA + sh * (1.0 - outA), 0.0, 1.0);\n" +
            "        // Glossy liquid bridge neck connecting droplet into dock capsule\n" +
            "        if (inBridge > 0.01 && lift > 0.05) {\n" +
            "            float bEdge = 1.0 - smoothstep(0.0, 2.2 * density, abs(dMeta));\n" +
            "            float3 bTint = isDark > 0.5 ? float3(0.42, 0.48, 0.58) : float3(0.95, 0.98, 1.0);\n" +
            "            float bAlpha = clamp((0.26 + 0.42 * bEdge) * inBridge * lift, 0.0, 0.82);\n" +
            "            float3 bCol = (bTint + float3(0.45 * bEdge)) * bAlpha;\n" +
            "            outRgb = outRgb * (1.0 - bAlpha) + bCol;\n" +
            "            outA = clamp(outA + bAlpha * (1.0 - outA), 0.0, 1.0);\n" +
            "        }\n" +
            "        return half4(half3(outRgb), half(outA));\n" +
            "    }\n" +
            "    float mask = 1.0 - smoothstep(-1.0, 0.9, dLens);\n" +
            "    float edgeDist = max(-dLens, 0.0);\n" +
            "    float2 n = sdRoundBoxNormal(rel, lensHalfSize, lensRadius);\n" +
            "    float act = 0.48 + 0.52 * lift;\n" +
            "    // Thick 30px-class curved crystal glass wall (~10.5dp)\n" +
            "    float bezelW = min(lensRadius * 0.46, (8.5 + 3.5 * lift) * density);\n" +
            "    float tBezel = clamp(1.0 - edgeDist / max(bezelW, 1.0), 0.0, 1.0);\n" +
            "    // 100% optical water-drop magnification (~1.08x at rest -> ~1.22x when gliding!)\n" +
            "    float interiorMag = 1.0 + (0.08 + 0.14 * lift) * (1.0 - tBezel * 0.65);\n" +
            "    float2 magCoord = lensCenter + rel / interiorMag;\n" +
            "    float refractCurve = pow(tBezel, 2.2);\n" +
            "    float refractPx = (4.5 + 6.5 * lift) * density * refractCurve;\n" +
            "    float disp = (1.6 + 2.2 * lift) * density * pow(tBezel, 1.35);\n" +
            "    // 3-channel optical refraction sampling directly from yqc\n" +
            "    float4 sR = sampleClamp(magCoord - n * (refractPx - disp));\n" +
            "    float4 sG = sampleClamp(magCoord - n * (refractPx));\n" +
            "    float4 sB = sampleClamp(magCoord - n * (refractPx + disp));\n" +
            "    float sampleA = clamp(sG.a, 0.0, 1.0);\n" +
            "    // Unpremultiply safely so clear translucent water glass NEVER turns murky black!\n" +
            "    float3 colR = sR.a > 0.02 ? (sR.rgb / sR.a) : (isDark > 0.5 ? float3(0.14, 0.17, 0.22) : float3(0.92, 0.96, 1.0));\n" +
            "    float3 colG = sG.a > 0.02 ? (sG.rgb / sG.a) : (isDark > 0.5 ? float3(0.14, 0.17, 0.22) : float3(0.92, 0.96, 1.0));\n" +
            "    float3 colB = sB.a > 0.02 ? (sB.rgb / sB.a) : (isDark > 0.5 ? float3(0.14, 0.17, 0.22) : float3(0.92, 0.96, 1.0));\n" +
            "    // Smooth amber-to-cyan blended chromatic refraction (no harsh raw RGB lines)\n" +
            "    float3 refracted = float3(\n" +
            "        colR.r * 0.72 + colG.r * 0.28,\n" +
            "        colR.g * 0.18 + colG.g * 0.64 + colB.g * 0.18,\n" +
            "        colG.b * 0.28 + colB.b * 0.72\n" +
            "    );\n" +
            "    // Water-droplet crystal lighting: hollow clear center, luminous glass meniscus rim!\n" +
            "    float domeLift = (isDark > 0.5 ? 0.11 : 0.16) * (0.65 + 0.35 * (1.0 - tBezel)) * act;\n" +
            "    float diag = clamp(-0.52 * (rel.x / max(lensHalfSize.x, 1.0)) - 0.85 * (rel.y / max(lensHalfSize.y, 1.0)), -1.0, 1.0);\n" +
            "    float topSheen = pow(smoothstep(-0.20, 1.0, diag), 2.0) * (isDark > 0.5 ? 0.18 : 0.30) * act;\n" +
            "    float botBounce = pow(smoothstep(-0.20, 1.0, -diag), 2.6) * (isDark > 0.5 ? 0.09 : 0.18) * act;\n" +
            "    // 30% Iridescent Rainbow Glass Edge (\u0420\u0430\u0434\u0443\u0436\u043d\u044b\u0435 \u043a\u0440\u0430\u044f: 30% \u2014 smooth prismatic water rim!)\n" +
            "    float anglePhase = atan(n.y, n.x) * 0.15915 + 0.5 + 0.14 * lift;\n" +
            "    float3 prismCol = smoothRainbow(anglePhase);\n" +
            "    float prismBand = smoothstep(0.38, 0.95, tBezel) * (1.0 - smoothstep(0.94, 1.0, tBezel));\n" +
            "    float prismWeight = prismBand * (0.20 + 0.22 * lift) * (isDark > 0.5 ? 0.95 : 0.75);\n" +
            "    // Razor-sharp Apple crystal specular Fresnel rim (bright top-left & bottom-right arcs!)\n" +
            "    float sharpRim = 1.0 - smoothstep(0.0, 1.25 * density, edgeDist);\n" +
            "    float innerGlow = (1.0 - smoothstep(0.0, 4.2 * density, edgeDist)) * 0.32;\n" +
            "    float dirLight = 0.46 + 0.44 * max(0.0, dot(n, normalize(float2(-0.48, -0.88))))\n" +
            "                          + 0.32 * max(0.0, dot(n, normalize(float2( 0.45,  0.89))));\n" +
            "    float specRim = (sharpRim * 0.88 + innerGlow) * dirLight * (isDark > 0.5 ? 0.86 : 1.0);\n" +
            "    // Clear translucent glass opacity (\u0417\u0430\u0442\u0435\u043c\u043d\u0435\u043d\u0438\u0435 14% \u2014 crystal see-through droplet!)\n" +
            "    float edgeAlpha = clamp(0.46 + 0.22 * lift + specRim * 0.45 + prismWeight * 0.55, 0.0, 0.96);\n" +
            "    float glassAlpha = clamp(max(sampleA, edgeAlpha), 0.0, 1.0);\n" +
            "    float3 finalRgb = clamp(refracted + float3(domeLift + topSheen + botBounce + specRim) + prismCol * prismWeight, 0.0, 1.0);\n" +
            "    float3 pmFinal = finalRgb * glassAlpha;\n" +
            "    return half4(half3(mix(orig.rgb, pmFinal, mask)), half(mix(orig.a, glassAlpha, mask)));\n" +
            "}\n";

        /**
         * lastCx is NaN after a reset so the next comparison fails and uniforms are always pushed
         * again.
         */
        private RuntimeShader lensShader;
        private WeakReference<View> targetRef;
        private boolean initFailed;
        private boolean lensApplied;
        private boolean lastDark;
        private float lastW = -1f;
        private float lastH = -1f;
        private float lastCx = Float.NaN;
        private float lastCy;
        private float lastHw;
        private float lastHh;
        private float lastLift;

        /**
         * The first call compiles the shader.
         */
        boolean isAvailable() {
            return ensureShader();
        }

        private boolean ensureShader() {
            if (initFailed) return false;
            try {
                if (lensShader == null) {
                    lensShader = new RuntimeShader(LIQUID_DROPLET_AGSL);
                }
                return true;
            } catch (Throwable t) {
                initFailed = true;
                return false;
            }
        }

        /**
         * When not in the rest state, when the bar is 1 px or less, or without a shader, it
         * removes an applied effect, resets and returns false. It skips work when the theme
         * matches and nothing moved more than 0.25 px (size 0.5 px, lift 0.005). The radius is
         * clamped to [2, min(hw, hh)]. A failure returns false.
         */
        boolean updateDropletLens(View bar, RectF dockRect, RectF lensRect, float lensRadius, float lift, float density, boolean dark, boolean simpleRestState) {
            if (bar == null || !simpleRestState || bar.getWidth() <= 1 || bar.getHeight() <= 1 || !ensureShader()) {
                if (bar != null && lensApplied) {
                    try {
                        bar.setRenderEffect(null);
                    } catch (Throwable ignore) {
                    }
                }
                lensApplied = false;
                lastCx = Float.NaN;
                return false;
            }

            final float w = bar.getWidth();
            final float h = bar.getHeight();
            final float cx = lensRect.centerX();
            final float cy = lensRect.centerY();
            final float hw = Math.max(4f, lensRect.width() * 0.5f);
            final float hh = Math.max(4f, lensRect.height() * 0.5f);
            final float liftClamped = Math.max(0f, Math.min(1f, lift));

            boolean unchanged = lensApplied &&
                lastDark == dark &&
                Math.abs(w - lastW) < 0.5f &&
                Math.abs(h - lastH) < 0.5f &&
                Math.abs(cx - lastCx) < 0.25f &&
                Math.abs(cy - lastCy) < 0.25f &&
                Math.abs(hw - lastHw) < 0.25f &&
                Math.abs(hh - lastHh) < 0.25f &&
                Math.abs(liftClamped - lastLift) < 0.005f;
            if (unchanged) return true;

            try {
                lensShader.setFloatUniform("resolution", w, h);
                lensShader.setFloatUniform("dockBounds", dockRect.left, dockRect.top, dockRect.right, dockRect.bottom);
                lensShader.setFloatUniform("lensCenter", cx, cy);
                lensShader.setFloatUniform("lensHalfSize", hw, hh);
                // The radius clamp keeps the shader's rounded box valid when the lens is smaller
                // than the radius it was given.
                lensShader.setFloatUniform("lensRadius", Math.max(2f, Math.min(lensRadius, Math.min(hw, hh))));
                lensShader.setFloatUniform("lift", liftClamped);
                lensShader.setFloatUniform("density", density);
                lensShader.setFloatUniform("isDark", dark ? 1f : 0f);
                bar.setRenderEffect(RenderEffect.createRuntimeShaderEffect(lensShader, "content"));
                targetRef = new WeakReference<>(bar);
                lensApplied = true;
                lastW = w;
                lastH = h;
                lastCx = cx;
                lastCy = cy;
                lastHw = hw;
                lastHh = hh;
                lastLift = liftClamped;
                lastDark = dark;
                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        /**
         * Removes the effect from the last bar it was set on and forces the next update to push
         * uniforms.
         */
        void clearAll() {
            View bar = targetRef != null ? targetRef.get() : null;
            if (bar != null && lensApplied) {
                try {
                    bar.setRenderEffect(null);
                } catch (Throwable ignore) {
                }
            }
            lensApplied = false;
            lastCx = Float.NaN;
        }
    }
}
