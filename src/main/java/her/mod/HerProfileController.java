/*
 * Builds an expandable hero photo stage over a profile screen and keeps the screen's mod section,
 * a badges strip plus an optional now-playing pill, in step with the profile being shown.
 * onProfileAttached stores the screen's root view in a weak map, builds the stage once and
 * schedules three delayed refreshes; onProfileNameBound later finds the same root and passes on
 * the title and user id. The stage's HeroStageHolder, stored as a view tag, is the shared state:
 * its spring sets height, alpha and image zoom, while two touch listeners move that spring. Avatar
 * bitmaps download on a two-thread pool, are cached by URL and are applied on the main thread.
 */
package her.mod;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Adds an expandable hero photo stage and the mod profile section to the profile screen.
 */
public final class HerProfileController {

    /**
     * Fixed ids let later calls find views built earlier through findViewById instead of holding
     * references. The one tag key stores the HeroStageHolder on the stage and an Integer state key
     * on the mod profile host.
     */
    private static final int ID_TG_HERO_STAGE = 2137063573;
    private static final int ID_MOD_PROFILE_HOST = 2137063426;
    private static final int ID_MAX_AVATAR_VIEW = 2131298720;
    private static final int TAG_HERO_CTRL = 2137063574;

    /**
     * MAIN returns work to the UI thread; the pool runs at most two downloads at once; the bitmap
     * cache is shared by every screen and keyed by avatar URL.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IMG_POOL = Executors.newFixedThreadPool(2);
    private static final ConcurrentHashMap<String, Bitmap> AVATAR_BMP_CACHE = new ConcurrentHashMap<>();

    /**
     * Keys are held weakly, so an entry goes once its screen object is collected, and the
     * WeakReference values keep the map from holding a view tree alive. The synchronized wrapper
     * covers access from any thread.
     */
    private static final Map<Object, WeakReference<View>> SCREEN_ROOTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private HerProfileController() {}

    /**
     * Builds the stage at most once per root; a later call that finds a stage carrying a holder
     * only refreshes the title and photo. Returns early when the tg_expand_avatar preference is
     * off (default on) or no app bar is found.
     */
    private static void attachOrUpdateHeroAvatar(final Object screen, final ViewGroup rootView) {
        ensureCircleAvatarVisible(rootView);
        Context ctx = rootView.getContext();
        if (ctx == null || !ModPrefs.getBool(ctx, "tg_expand_avatar", true)) return;

        final ViewGroup appBar = findAppBarLayout(rootView);
        if (appBar == null) return;

        // The stage always lives in rootView. The search of rootView below also covers the app
        // bar's subtree, so removing an app-bar copy first stops it from being taken as the
        // existing stage.
        View staleStage = appBar.findViewById(ID_TG_HERO_STAGE);
        if (staleStage != null) appBar.removeView(staleStage);

        View existingStage = rootView.findViewById(ID_TG_HERO_STAGE);
        if (existingStage != null && existingStage.getTag(TAG_HERO_CTRL) instanceof HeroStageHolder) {
            updateHeroTitleAndPhoto(screen, rootView, null);
            return;
        }

        final float density = ctx.getResources().getDisplayMetrics().density;
        final HerTheme theme = HerTheme.resolve(ctx);
        // Full height is the screen width capped at 360dp; at density 2.75 and 1080 px width that
        // is min(1080, 990) = 990 px.
        int heroHeight = Math.min(ctx.getResources().getDisplayMetrics().widthPixels, Math.round(360 * density));
        final HeroStageHolder holder = new HeroStageHolder();
        holder.maxHeightPx = heroHeight;

        FrameLayout stage = new FrameLayout(ctx);
        stage.setId(ID_TG_HERO_STAGE);
        stage.setBackgroundColor(theme.surfaceElevated);
        stage.setClipChildren(true);
        // Starts hidden, and is added later with zero height; only the spring listener shows it
        // and gives it height.
        stage.setVisibility(View.GONE);
        stage.setElevation(14 * density);
        stage.setClickable(true);

        ImageView photo = new ImageView(ctx);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        stage.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View scrim = new View(ctx);
        // Only the stage's own alpha fades the stage, so the scrim ignores setAlpha and color
        // filters. It darkens the lower part so the white name stays readable.
        scrim.setBackground(new Drawable() {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas canvas) {
                Rect rect = getBounds();
                if (rect.height() <= 0) return;
                // Rebuilt on each draw from the current bounds. At 990 px height the fade runs
                // from clear at y = 415.8 to the dark color at the bottom edge.
                p.setShader(new LinearGradient(0f, rect.height() * 0.42f, 0f, rect.bottom,
                        0x00000000, 0xCC0B0910, Shader.TileMode.CLAMP));
                canvas.drawRect(rect, p);
                p.setShader(null);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            @SuppressWarnings("deprecation")
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        });
        stage.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout titleWrap = new LinearLayout(ctx);
        titleWrap.setOrientation(LinearLayout.VERTICAL);
        titleWrap.setPadding(Math.round(18 * density), Math.round(12 * density), Math.round(18 * density), Math.round(16 * density));
        TextView nameOnPhoto = new TextView(ctx);
        nameOnPhoto.setTextColor(0xFFFFFFFF);
        nameOnPhoto.setTextSize(22);
        nameOnPhoto.setSingleLine(true);
        nameOnPhoto.setEllipsize(TextUtils.TruncateAt.END);
        nameOnPhoto.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        titleWrap.addView(nameOnPhoto);
        TextView hint = new TextView(ctx);
        hint.setText("Свайп вверх или тап — свернуть");
        hint.setTextColor(0xCCFFFFFF);
        hint.setTextSize(12);
        hint.setPadding(0, Math.round(2 * density), 0, 0);
        titleWrap.addView(hint);
        stage.addView(titleWrap, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        holder.stage = stage;
        holder.heroImage = photo;
        holder.nameOverlay = nameOnPhoto;
        holder.expanded = false;

        // Spring value 0 means collapsed and 1 means fully open. Every update is mapped onto the
        // stage's visibility, height, alpha and image zoom.
        holder.expandSpring = new HerMotion.Spring(0f)
                .configure(420f, 0.76f)
                .setPrecision(0.002f)
                .setListener(new HerMotion.SpringUpdateListener() {
                    @Override
                    public void onSpringUpdate(float value, float velocity) {
                        // The value is clamped to 0..1.06 so a slight overshoot passes through.
                        // Near zero, or while no usable photo is loaded, the stage is hidden, so
                        // an empty image is never shown.
                        float v = Math.max(0f, Math.min(1.06f, value));
                        if (v <= 0.01f || !holder.hasValidPhoto) {
                            if (holder.stage.getVisibility() != View.GONE) holder.stage.setVisibility(View.GONE);
                            holder.stage.setAlpha(0f);
                            ensureCircleAvatarVisible(rootView);
                            return;
                        }
                        if (holder.stage.getVisibility() != View.VISIBLE) {
                            holder.stage.setVisibility(View.VISIBLE);
                            holder.stage.bringToFront();
                        }
                        // Height is maxHeightPx × min(1, v), at least 1 px. With 990 px and v =
                        // 0.5 that gives 495 px, alpha min(1, 0.675) = 0.675 and zoom 1 + 0.5 ×
                        // 0.07 = 1.035. Alpha reaches 1 at about v = 0.74, and zoom reaches 1 at
                        // full open.
                        int h = Math.max(1, Math.round(holder.maxHeightPx * Math.min(1f, v)));
                        ViewGroup.LayoutParams lp = holder.stage.getLayoutParams();
                        if (lp != null && lp.height != h) { lp.height = h; holder.stage.setLayoutParams(lp); }
                        holder.stage.setAlpha(Math.min(1f, v * 1.35f));
                        float zoom = 1f + (1f - Math.min(1f, v)) * 0.07f;
                        holder.heroImage.setScaleX(zoom);
                        holder.heroImage.setScaleY(zoom);
                        // Runs on every frame, so any change made to the circle avatar elsewhere
                        // is undone while the stage moves.
                        ensureCircleAvatarVisible(rootView);
                    }
                });

        stage.setTag(TAG_HERO_CTRL, holder);
        // The holder tag is set before the stage is added, so any later lookup by id finds the
        // controller.
        rootView.addView(stage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        // A drag on the stage itself shrinks it. Position = dy / (0.72 × maxHeightPx) + 1, clamped
        // to 0..1; with 990 px, an upward drag of 356.4 px gives 1 − 0.5 = 0.5, and downward drags
        // stay at 1.
        final int touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
        stage.setOnTouchListener(new View.OnTouchListener() {
            float downY;
            boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                int act = e.getActionMasked();
                if (act == MotionEvent.ACTION_DOWN) {
                    downY = e.getRawY();
                    moved = false;
                    return true;
                }
                if (act == MotionEvent.ACTION_MOVE) {
                    float dy = e.getRawY() - downY;
                    if (Math.abs(dy) > touchSlop) {
                        moved = true;
                        // Once the drag passes the slop, ancestors are told not to intercept, so a
                        // parent scroll cannot take over the gesture partway through.
                        if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
                        float position = Math.max(0f, Math.min(1f, (dy / Math.max(1f, holder.maxHeightPx * 0.72f)) + 1f));
                        holder.expandSpring.snapTo(position);
                    }
                    return true;
                }
                if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                    float dy = e.getRawY() - downY;
                    // On release or cancel the stage collapses if there was no drag past the slop
                    // (a tap), if the finger moved up by more than 1.3 slop, or if the spring sits
                    // below 0.68. Otherwise it springs back open. With a slop of 24, a release at
                    // dy = −32 collapses because −32 < −31.2.
                    boolean toggleCollapse = !moved || dy < -touchSlop * 1.3f || holder.expandSpring.getValue() < 0.68f;
                    if (toggleCollapse) {
                        HerMotion.hapticTick(v);
                        holder.expanded = false;
                        holder.expandSpring.configure(440f, 0.78f)
                                .animateTo(0f);
                    } else {
                        holder.expanded = true;
                        holder.expandSpring.configure(430f, 0.74f)
                                .animateTo(1f);
                    }
                    return true;
                }
                return false;
            }
        });

        // The header gesture is bound first, then the first title and photo pass runs, which is
        // what sets hasValidPhoto and lets the stage open.
        bindHeaderExpandGesture(rootView, appBar, holder, touchSlop);
        updateHeroTitleAndPhoto(screen, rootView, null);
    }

    /**
     * Posted so it runs after the current layout pass, when the nested scroll view is in the tree.
     * It replaces any touch listener already on that view. It returns false on DOWN and for
     * unclaimed moves so normal scrolling goes on, and returns true only while it pulls the stage
     * open.
     */
    private static void bindHeaderExpandGesture(final ViewGroup rootView, final ViewGroup appBar,
                                                final HeroStageHolder holder, final int touchSlop) {
        appBar.post(new Runnable() {
            @Override public void run() {
                ensureCircleAvatarVisible(rootView);
                View scrollView = findNestedScrollView(rootView);
                if (scrollView == null) return;
                scrollView.setOnTouchListener(new View.OnTouchListener() {
                    float startY;
                    float startX;
                    boolean swipingDown;

                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        int act = e.getActionMasked();
                        if (act == MotionEvent.ACTION_DOWN) {
                            startY = e.getRawY();
                            startX = e.getRawX();
                            swipingDown = false;
                            return false;
                        }
                        if (act == MotionEvent.ACTION_MOVE) {
                            float dy = e.getRawY() - startY;
                            float dx = e.getRawX() - startX;
                            // An expanded stage closes on a mostly vertical upward swipe: more
                            // than 1.4 slop up, and |dy| more than 1.3 × |dx|. It returns false so
                            // the list still scrolls.
                            if (holder.expanded && dy < -touchSlop * 1.4f && Math.abs(dy) > Math.abs(dx) * 1.3f) {
                                holder.expanded = false;
                                holder.expandSpring.configure(430f, 0.78f).animateTo(0f);
                                return false;
                            }
                            // A pull may open the stage only when the list is scrolled to the top
                            // and the app bar has not moved up off screen.
                            boolean atTop = v.getScrollY() <= 0 && appBar.getTop() >= 0;
                            if (!holder.expanded && holder.hasValidPhoto && atTop
                                    && dy > touchSlop * 2.2f && dy > Math.abs(dx) * 1.5f) {
                                if (!swipingDown) {
                                    swipingDown = true;
                                    HerMotion.hapticTick(v);
                                }
                                // Pull distance past 1.8 slop maps onto 55% of full height, with a
                                // floor of 0.06 so the stage shows at once. With slop 24 and 990
                                // px, dy = 300 gives (300 − 43.2) / 544.5 ≈ 0.47, and dy = 53
                                // clamps up to 0.06.
                                float position = Math.max(0.06f, Math.min(1f, (dy - touchSlop * 1.8f) / (holder.maxHeightPx * 0.55f)));
                                holder.expandSpring.snapTo(position);
                                return true;
                            }
                            return false;
                        }
                        if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                            if (swipingDown) {
                                swipingDown = false;
                                // A pull opens the stage only if the spring passed 0.28 by
                                // release; otherwise it springs shut. Releases that were not pull
                                // gestures fall through to false.
                                boolean openHero = holder.expandSpring.getValue() > 0.28f;
                                if (openHero) {
                                    holder.expanded = true;
                                    holder.expandSpring.configure(390f, 0.72f).animateTo(1f);
                                } else {
                                    holder.expanded = false;
                                    holder.expandSpring.configure(440f, 0.78f).animateTo(0f);
                                }
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Shared between the spring listener, both touch listeners and the photo loader. expanded
     * records the target set just before each animation. loadedUrl starts empty, so the first
     * non-empty URL always starts a load.
     */
    private static final class HeroStageHolder {
        FrameLayout stage;
        ImageView heroImage;
        TextView nameOverlay;
        HerMotion.Spring expandSpring;
        int maxHeightPx;
        boolean expanded = false;
        boolean hasValidPhoto = false;
        String loadedUrl = "";
    }

    /**
     * Returns an unattached pill laid out as icon, label and track text, then play button; the
     * caller inserts it. meta must not be null. The track reads "title — artist", or the title
     * alone when the artist is empty.
     */
    public static View buildNowPlayingGlassPill(Context ctx, long userId, ModBadges.PeerMeta meta) {
        HerTheme theme = HerTheme.resolve(ctx);
        float d = ctx.getResources().getDisplayMetrics().density;
        // Stroke is round(density) px but never under 2: density 3 gives 3, density 1.5 gives 2.
        int strokePx = Math.max(2, Math.round(1.0f * d));
        int surface1 = theme.surfaceCard;
        // The second surface is the card color blended 48% of the way toward primaryContainer.
        int surface2 = HerTheme.blend(theme.surfaceCard, theme.primaryContainer, 0.48f);
        LinearLayout pill = new LinearLayout(ctx);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(Math.round(12 * d), Math.round(10 * d), Math.round(12 * d), Math.round(10 * d));
        pill.setBackground(HerShapes.storefrontHeroDrawable(
                surface1,
                surface2,
                theme.primaryAccent,
                theme.strokeSubtle,
                strokePx,
                22 * d));
        FrameLayout icon = new FrameLayout(ctx);
        icon.setBackground(new HerShapes.ScallopedDrawable(theme.primaryContainer, theme.primaryAccent, HerShapes.GlyphDrawable.ICON_MUSIC, 12));
        pill.addView(icon, new LinearLayout.LayoutParams(Math.round(40 * d), Math.round(40 * d)));

        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all space left between the icon and
        // the button, so long titles scroll rather than push the button out.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tlp.leftMargin = Math.round(11 * d);
        tlp.rightMargin = Math.round(8 * d);

        TextView label = new TextView(ctx);
        label.setText("Слушает в профиле");
        label.setTextSize(10.5f);
        label.setTextColor(theme.primaryAccent);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        texts.addView(label);

        TextView track = new TextView(ctx);
        String artist = (meta.musicArtist != null && !meta.musicArtist.isEmpty())
                ? " — " + meta.musicArtist : "";
        track.setText(meta.musicTitle + artist);
        track.setTextSize(13.5f);
        track.setTextColor(theme.textPrimary);
        track.setSingleLine(true);
        // A MARQUEE ellipsis only scrolls while the view is selected, hence setSelected(true).
        track.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        track.setSelected(true);
        track.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        texts.addView(track);
        pill.addView(texts, tlp);

        FrameLayout playBtn = new FrameLayout(ctx);
        playBtn.setBackground(HerShapes.oval(theme.primaryAccent, 0, 0));
        ImageView play = new ImageView(ctx);
        play.setImageDrawable(new HerShapes.GlyphDrawable(HerShapes.GlyphDrawable.ICON_PLAY, theme.onPrimaryAccent));
        playBtn.addView(play, new FrameLayout.LayoutParams(
                Math.round(16 * d), Math.round(16 * d), Gravity.CENTER));
        pill.addView(playBtn, new LinearLayout.LayoutParams(Math.round(34 * d), Math.round(34 * d)));

        HerMotion.touch(pill);
        ModMusicV2.wirePeerCard(ctx, pill, userId, meta);
        return pill;
    }

    /**
     * Runs on a pool thread, never the main thread. A non-2xx response or any thrown error gives
     * null, and the connection is always disconnected in finally. Connect and read time out after
     * 6 s and 9 s.
     */
    private static Bitmap downloadAvatarBitmap(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(9000);
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) return null;
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Throwable ignored) { return null; } finally {
            try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /** Restores the circle avatar to a fully visible, unscaled state. */
    private static void ensureCircleAvatarVisible(ViewGroup rootView) {
        // Each property is written only when it differs from the target, so the per-frame calls
        // from the spring listener change nothing once the avatar is restored.
        if (rootView == null) return;
        View avatar = rootView.findViewById(ID_MAX_AVATAR_VIEW);
        if (avatar == null) return;
        if (avatar.getAlpha() < 0.99f) avatar.setAlpha(1f);
        if (avatar.getScaleX() != 1f) avatar.setScaleX(1f);
        if (avatar.getScaleY() != 1f) avatar.setScaleY(1f);
        if (avatar.getVisibility() != View.VISIBLE) avatar.setVisibility(View.VISIBLE);
    }

    /**
     * Looks only at direct children, in order. A ViewGroup matches by the simple class name "ns"
     * or a full name containing AppBarLayout. If no earlier check matched, a first child that is a
     * non-empty LinearLayout is also accepted.
     */
    private static ViewGroup findAppBarLayout(ViewGroup root) {
        if (root == null) return null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (!(child instanceof ViewGroup)) continue;
            String simpleName = child.getClass().getSimpleName();
            String fullName = child.getClass().getName();
            if ("ns".equals(simpleName) || fullName.contains("AppBarLayout")) {
                return (ViewGroup) child;
            }
            if (i == 0 && child instanceof LinearLayout && ((LinearLayout) child).getChildCount() > 0) {
                return (ViewGroup) child;
            }
        }
        return null;
    }

    /**
     * Depth-first search. It walks each child's class chain, so a subclass of any class whose name
     * ends with NestedScrollView also matches.
     */
    private static View findNestedScrollView(ViewGroup root) {
        if (root == null) return null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child == null) continue;
            for (Class<?> c = child.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                if (c.getName().endsWith("NestedScrollView")) return child;
            }
            if (child instanceof ViewGroup) {
                View nested = findNestedScrollView((ViewGroup) child);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /**
     * Climbs from the view's parent, never returning the view itself, to the first ancestor that
     * holds the avatar id and has an app bar among its direct children. Gives null at the top of
     * the tree. Used when the weak map has no root for the screen.
     */
    private static View findScreenRoot(View view) {
        View parent = view;
        while (parent != null && parent.getParent() instanceof View) {
            parent = (View) parent.getParent();
            if (parent.findViewById(ID_MAX_AVATAR_VIEW) != null
                    && parent instanceof ViewGroup
                    && findAppBarLayout((ViewGroup) parent) != null) {
                return parent;
            }
        }
        return null;
    }

    /**
     * Samples the center and four third-points; one alpha above 20 counts as visible. On a 90×90
     * bitmap these are (45,45), (30,30), (60,30), (30,60) and (60,60). Bitmaps under 4 px on a
     * side are rejected.
     */
    private static boolean hasVisiblePixels(Bitmap bm) {
        if (bm == null || bm.isRecycled() || bm.getWidth() < 4 || bm.getHeight() < 4) return false;
        int[][] pts = {
            {bm.getWidth() / 2, bm.getHeight() / 2},
            {bm.getWidth() / 3, bm.getHeight() / 3},
            {bm.getWidth() * 2 / 3, bm.getHeight() / 3},
            {bm.getWidth() / 3, bm.getHeight() * 2 / 3},
            {bm.getWidth() * 2 / 3, bm.getHeight() * 2 / 3},
        };
        for (int[] p : pts) if (Color.alpha(bm.getPixel(p[0], p[1])) > 20) return true;
        return false;
    }

    /**
     * Recursive: true if any TextView in the subtree starts with either ID prefix. Marks the strip
     * that must survive when the first child of the host is replaced.
     */
    private static boolean isBadgesStripView(View view) {
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null) {
                String s = t.toString();
                if (s.startsWith("MAX ID:") || s.startsWith("ID чата:")) return true;
            }
            return false;
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (isBadgesStripView(g.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * The root is stored before anything is built, so a later onProfileNameBound finds it. Every
     * error is swallowed, so a failure here never breaks the host screen.
     */
    public static void onProfileAttached(Object screen, View root) {
        if (screen == null || !(root instanceof ViewGroup)) return;
        SCREEN_ROOTS.put(screen, new WeakReference<>(root));
        try {
            attachOrUpdateHeroAvatar(screen, (ViewGroup) root);
            scheduleCloudRefreshChecks(screen, (ViewGroup) root);
        } catch (Throwable ignored) {}
    }

    /**
     * Prefers the root stored at attach time and falls back to walking up from the name view. A
     * uid of 0 skips the section refresh but the title still goes to the hero overlay.
     */
    public static void onProfileNameBound(Object screen, TextView usernameView) {
        if (screen == null || usernameView == null) return;
        try {
            WeakReference<View> ref = SCREEN_ROOTS.get(screen);
            View root = ref != null ? ref.get() : findScreenRoot(usernameView);
            if (!(root instanceof ViewGroup)) return;

            CharSequence title = usernameView.getText();
            long uid = HerCoreV3.extractProfileEntityId(screen);
            if (uid != 0L) refreshModProfileSectionIfNeeded(screen, (ViewGroup) root, uid);
            updateHeroTitleAndPhoto(screen, (ViewGroup) root, title);
        } catch (Throwable ignored) {}
    }

    /**
     * Binds the uid to the circle avatar, then decides whether the section needs a rebuild. Peer
     * meta is read only for other users' profiles, and music counts only with a non-empty title
     * and a musicIcon other than 15.
     */
    private static void refreshModProfileSectionIfNeeded(Object screen, ViewGroup rootView, long profileUid) {
        try {
            Context ctx = rootView.getContext();
            if (ctx == null) return;
            View avatar = rootView.findViewById(ID_MAX_AVATAR_VIEW);
            if (avatar != null && profileUid > 0L) ModFrames.bindAvatarViewUid(avatar, profileUid);
            ViewGroup appBar = findAppBarLayout(rootView);
            if (appBar == null) return;

            long selfId = ModBadges.getSelfUserId(ctx);
            boolean isSelf = profileUid > 0L && selfId > 0L && profileUid == selfId;
            ModBadges.PeerMeta peerMeta = (profileUid > 0L && !isSelf)
                    ? ModBadges.getPeerMeta(ctx, profileUid)
                    : null;
            boolean peerMusicPresent = peerMeta != null
                    && peerMeta.musicIcon != 15
                    && peerMeta.musicTitle != null
                    && !peerMeta.musicTitle.isEmpty();
            int badgeCount = HerBadgesV3.getOrderedBadgeIds(ctx, profileUid, isSelf, 0).size();

            // State key: skip rebuilding the section when nothing relevant changed
            int stateKey = (int) (profileUid ^ (profileUid >>> 32)) * 31
                    + (peerMusicPresent ? peerMeta.musicTitle.hashCode() : 0) * 17
                    + badgeCount * 7
                    + (isSelf ? 3 : 0);

            // A matching key stored on the host means nothing changed, so the rebuild is skipped.
            // Otherwise ModCore.attachProfileUI rebuilds, the host is looked up again, and it gets
            // the new key and the pill only if it is a LinearLayout.
            View profileHost = appBar.findViewById(ID_MOD_PROFILE_HOST);
            if (profileHost != null) {
                Object storedKey = profileHost.getTag(TAG_HERO_CTRL);
                if (storedKey instanceof Integer && ((Integer) storedKey).intValue() == stateKey) return;
            }
            ModCore.attachProfileUI(screen, rootView);
            profileHost = appBar.findViewById(ID_MOD_PROFILE_HOST);
            if (profileHost instanceof LinearLayout) {
                profileHost.setTag(TAG_HERO_CTRL, stateKey);
                upgradePeerMusicPillIfPresent(ctx, (LinearLayout) profileHost, profileUid, peerMeta, isSelf);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Reruns the section refresh and the photo pass after 450, 1250 and 2600 ms, so an id or
     * avatar URL that shows up late is still picked up. Each run is skipped once the root is
     * detached.
     */
    private static void scheduleCloudRefreshChecks(final Object screen, final ViewGroup rootView) {
        long[] delays = {450L, 1250L, 2600L};
        for (long delay : delays) {
            MAIN.postDelayed(new Runnable() {
                @Override public void run() {
                    if (!rootView.isAttachedToWindow()) return;
                    long uid = HerCoreV3.extractProfileEntityId(screen);
                    if (uid != 0L) refreshModProfileSectionIfNeeded(screen, rootView, uid);
                    updateHeroTitleAndPhoto(screen, rootView, null);
                }
            }, delay);
        }
    }

    /**
     * A null or empty title keeps the current name. A new URL is recorded before any load starts,
     * so repeated calls for the same URL never start a second download. A cache hit is applied at
     * once; otherwise the download result is applied later through MAIN.
     */
    private static void updateHeroTitleAndPhoto(Object screen, ViewGroup rootView, CharSequence title) {
        ensureCircleAvatarVisible(rootView);
        View stage = rootView.findViewById(ID_TG_HERO_STAGE);
        if (stage == null || !(stage.getTag(TAG_HERO_CTRL) instanceof HeroStageHolder)) return;
        HeroStageHolder holder = (HeroStageHolder) stage.getTag(TAG_HERO_CTRL);
        if (title != null && title.length() > 0) holder.nameOverlay.setText(title);

        String url = HerCoreV3.extractProfileAvatarUrl(screen);
        if (url != null && !url.isEmpty() && !url.equals(holder.loadedUrl)) {
            holder.loadedUrl = url;
            Bitmap cached = AVATAR_BMP_CACHE.get(url);
            if (cached != null && !cached.isRecycled()) {
                holder.heroImage.setImageBitmap(cached);
                holder.hasValidPhoto = true;
                return;
            }
            IMG_POOL.execute(new Runnable() {
                @Override public void run() {
                    Bitmap bmp = downloadAvatarBitmap(url);
                    if (bmp == null || bmp.isRecycled()) return;
                    // The cache is emptied whole once it holds 29 entries, so the next insert
                    // starts it over at one.
                    if (AVATAR_BMP_CACHE.size() > 28) AVATAR_BMP_CACHE.clear();
                    AVATAR_BMP_CACHE.put(url, bmp);
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            // A download for a URL that has since been replaced is dropped.
                            if (!url.equals(holder.loadedUrl)) return;
                            holder.heroImage.setImageBitmap(bmp);
                            holder.hasValidPhoto = true;
                        }
                    });
                }
            });
        } else if (!holder.hasValidPhoto) {
            // No URL available: snapshot the circle avatar as the hero photo
            View avatar = rootView.findViewById(ID_MAX_AVATAR_VIEW);
            if (avatar != null && avatar.getWidth() > 16 && avatar.getHeight() > 16) {
                try {
                    Bitmap bmp = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
                    avatar.draw(new Canvas(bmp));
                    if (hasVisiblePixels(bmp)) {
                        holder.heroImage.setImageBitmap(bmp);
                        holder.hasValidPhoto = true;
                    } else bmp.recycle();
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Skipped for the user's own profile, for missing titles, for musicIcon 15 and when the
     * music_enabled preference is off (default on). A first child tagged her_np_v25 is already the
     * pill, so nothing is added twice. Any other first child is removed unless it is the badges
     * strip, then the new pill goes in at index 0 with an 8dp bottom margin.
     */
    private static void upgradePeerMusicPillIfPresent(Context ctx, LinearLayout strip, long userId,
                                                      ModBadges.PeerMeta meta, boolean isSelf) {
        if (isSelf || meta == null || meta.musicTitle == null || meta.musicTitle.isEmpty()) return;
        if (meta.musicIcon == 15) return;
        if (!ModPrefs.getBool(ctx, "music_enabled", true)) return;
        if (strip.getChildCount() > 0) {
            View first = strip.getChildAt(0);
            if (first != null && "her_np_v25".equals(first.getTag())) return;
            if (first != null && !isBadgesStripView(first)) strip.removeViewAt(0);
        }
        View pill = buildNowPlayingGlassPill(ctx, userId, meta);
        pill.setTag("her_np_v25");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Math.round(8 * ctx.getResources().getDisplayMetrics().density);
        strip.addView(pill, 0, lp);
    }
}
