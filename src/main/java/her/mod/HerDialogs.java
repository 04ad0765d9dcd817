/*
 * Builds the app's modal sheets, dialogs and inline cards, and restyles an existing bottom
 * navigation bar, all from plain Android views themed by HerTheme. Each show* method resolves a
 * theme and the screen density, builds a LinearLayout body, and hands it to HerSheet to present it
 * as a bottom sheet, a centre card or a full dialog. Streak screens read counts from ModStreaks
 * and ModStreaksV2 once, when they are built, so they show a snapshot rather than live data. The
 * music search is the only asynchronous path: the HTTP request runs on POOL and its results are
 * rebuilt on the main thread through MAIN. styleBottomBar is built to be called again and again,
 * and it stores state in view tags so that it redraws only when its inputs change.
 */
package her.mod;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>High-level HerMax dialogs and views.</p>
 * <ul>
 *   <li>{@link #showPeerPreviewDialog} — profile track preview;</li>
 *   <li>{@link #showMusicSearchDialog} — iTunes track search;</li>
 *   <li>{@link #showCallConfirmDialog} — outgoing call confirmation;</li>
 *   <li>{@link #showUpdateSheet} — bottom sheet for update info;</li>
 *   <li>{@link #showStreakInfoSheet} / {@link #showStreaksHubDialog} — streaks hub;</li>
 *   <li>{@link #showCatEasterEgg} — secret cat easter egg;</li>
 *   <li>{@link #styleBottomBar} — dock restyling;</li>
 * </ul>
 *
 * <p>Streaks count only in 1-on-1 private chats. From day 3 a streak becomes active;
 * a freeze protects it for 24h.</p>
 */
public final class HerDialogs {

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private HerDialogs() {}

    /**
     * Worker threads for blocking network searches. A cached pool starts a new thread for each
     * search that overlaps another and lets idle threads expire, so rapid repeated searches do not
     * queue behind each other.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /**
     * Handler bound to the main looper. Background work posts its view updates here, because views
     * may only be touched on the UI thread.
     */
    private static final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * View-tag key under which styleBottomBar stores a string describing the inputs of the last
     * background it set. When the computed string matches the stored one, the background is not
     * rebuilt.
     */
    private static final int TAG_BAR_STYLE_STATE = 2137063441;
    /**
     * View-tag key that marks a bar which already has the rounded outline provider installed. This
     * keeps the provider from being recreated on every styling pass.
     */
    private static final int TAG_BAR_OUTLINE_SET = 2137063440;

    // =========================================================================
    // Chats discovery banner — "Ogonki 1-na-1 v HerMax"
    // =========================================================================

    public static LinearLayout buildChatsDiscoveryBanner(final Context ctx, final Runnable onDismiss) {
        // Builds a horizontal banner with a streak chip, a two-line text column, an "open" pill
        // and a close button. The counts are read once here, so a banner that is already shown
        // keeps its old numbers until it is rebuilt.
        HerTheme t = HerTheme.resolve(ctx);
        float d = ctx.getResources().getDisplayMetrics().density;

        LinearLayout banner = new LinearLayout(ctx);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        // Stroke width is one dp rounded to pixels but never below 2 px. For example, density 1.5
        // gives round(1.5)=2 and density 3 gives 3.
        int strokeW = Math.max(2, Math.round(1f * d));
        // The gradient end colour is the card surface mixed with the primary container through
        // HerTheme.blend at weight 0.46, so the hero background fades from the plain card colour
        // toward the accent tint.
        int gradEnd = HerTheme.blend(t.surfaceCard, t.primaryContainer, 0.46f);
        banner.setPadding(Math.round(14 * d), Math.round(12 * d), Math.round(10 * d), Math.round(12 * d));
        banner.setBackground(HerShapes.storefrontHeroDrawable(
                t.surfaceCard, gradEnd, t.primaryAccent, t.strokeSubtle, strokeW, 22 * d));

        // Left chip.
        FrameLayout chipIcon = new FrameLayout(ctx);
        chipIcon.setBackground(new HerShapes.SoftEmblemDrawable(t.flameBg, 0, true));
        ImageView flame = new ImageView(ctx);
        flame.setImageDrawable(new HerShapes.GlyphDrawable(10, t.flameInk));
        FrameLayout.LayoutParams flameLp = new FrameLayout.LayoutParams(
                Math.round(18 * d), Math.round(18 * d), Gravity.CENTER);
        chipIcon.addView(flame, flameLp);
        LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(
                Math.round(36 * d), Math.round(36 * d));
        banner.addView(chipIcon, chipLp);

        // Text column.
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        // A zero width with weight 1 makes the text column take all the space left over after the
        // chip, the pill and the close button. The pill and the close button therefore keep their
        // natural size, and long titles ellipsize instead of pushing them off the row.
        LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        colLp.leftMargin = Math.round(11 * d);
        colLp.rightMargin = Math.round(8 * d);

        // Both values are sampled at build time. The title below switches to a version that
        // includes the count only when at least one streak is active.
        int activeStreaks = ModStreaks.countActiveStreaks(ctx);
        int freezes = ModStreaksV2.getFreezeCount(ctx);

        TextView title = new TextView(ctx);
        title.setText(activeStreaks > 0
                ? "Огоньки 1-на-1: " + activeStreaks
                : "Огоньки 1-на-1 в HerMax");
        title.setTextColor(t.textPrimary);
        title.setTextSize(13.5f);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        col.addView(title);

        TextView sub = new TextView(ctx);
        sub.setText("Серия с 3-го дня • Заморозок: " + freezes);
        sub.setTextColor(t.textSecondary);
        sub.setTextSize(11.8f);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(sub);

        banner.addView(col, colLp);

        // CTA pill.
        TextView cta = new TextView(ctx);
        cta.setText("Открыть");
        cta.setTextColor(t.onPrimaryAccent);
        cta.setTextSize(12f);
        cta.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        cta.setPadding(Math.round(11 * d), Math.round(7 * d), Math.round(11 * d), Math.round(7 * d));
        cta.setBackground(HerShapes.rippleSquircle(
                t.primaryAccent, t.primaryContainer, 0, 14 * d));
        // The activity is resolved when the pill is tapped, not when the banner is built. If no
        // activity can be found, the tap does nothing apart from the haptic tick.
        cta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HerMotion.hapticTick(v);
                Activity a = findActivity(ctx);
                if (a != null) showStreaksHubDialog(a);
            }
        });
        banner.addView(cta);

        // Close X.
        FrameLayout close = new FrameLayout(ctx);
        int closePad = Math.round(6 * d);
        close.setPadding(closePad, closePad, closePad, closePad);
        ImageView x = new ImageView(ctx);
        x.setImageDrawable(new HerShapes.GlyphDrawable(2, t.textSecondary));
        close.addView(x, new FrameLayout.LayoutParams(
                Math.round(16 * d), Math.round(16 * d), Gravity.CENTER));
        // The dismissal flag is written to prefs before onDismiss runs, so it stays set even if
        // the callback throws. The banner never removes itself, which means the caller's onDismiss
        // must take it out of the hierarchy.
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HerMotion.hapticTick(v);
                ModPrefs.putBool(ctx, "streak_banner_dismissed_v2", true);
                if (onDismiss != null) onDismiss.run();
            }
        });
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(
                Math.round(28 * d), Math.round(28 * d));
        closeLp.leftMargin = Math.round(4 * d);
        banner.addView(close, closeLp);

        return banner;
    }

    // =========================================================================
    // Settings card
    // =========================================================================

    public static LinearLayout createModSettingsCard(final Context ctx, ModPrefs.Palette p) {
        // Builds the clickable entry card for the mod settings: an emblem, a title and subtitle
        // column, and an "open" pill. The whole card opens the settings. The palette argument p is
        // accepted but not read here, because colours come from HerTheme.resolve.
        HerTheme t = HerTheme.resolve(ctx);
        float d = ctx.getResources().getDisplayMetrics().density;
        int strokeW = Math.max(2, Math.round(1f * d));
        int gradEnd = HerTheme.blend(t.surfaceCard, t.primaryContainer, 0.58f);

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        // Elevation is zeroed so no shadow is drawn; the edge comes from the stroke in the hero
        // drawable instead.
        card.setElevation(0f);
        card.setBackground(HerShapes.storefrontHeroDrawable(
                t.surfaceCard, gradEnd, t.primaryAccent, t.strokeSubtle, strokeW, 24 * d));
        card.setPadding(Math.round(15 * d), Math.round(14 * d),
                Math.round(14 * d), Math.round(14 * d));
        HerMotion.touch(card);

        // Emblem.
        FrameLayout emblem = new FrameLayout(ctx);
        emblem.setBackground(new HerShapes.ScallopedDrawable(
                t.primaryContainer, t.primaryAccent, 5, 12));
        int emblemSize = Math.round(44 * d);
        LinearLayout.LayoutParams emblemLp = new LinearLayout.LayoutParams(emblemSize, emblemSize);
        card.addView(emblem, emblemLp);

        // Text column.
        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Same weight-1, zero-width trick as the banner: the text column absorbs the free width so
        // the emblem and the pill keep their fixed sizes.
        LinearLayout.LayoutParams textsLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textsLp.leftMargin = Math.round(13 * d);
        textsLp.rightMargin = Math.round(10 * d);

        TextView title = new TextView(ctx);
        title.setText("HerMax 2.5");
        title.setTextColor(t.textPrimary);
        title.setTextSize(17.5f);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        texts.addView(title);

        TextView sub = new TextView(ctx);
        sub.setText("Оформление чатов, приватность, значки и каталог");
        sub.setTextColor(t.textSecondary);
        sub.setTextSize(12.2f);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        sub.setPadding(0, Math.round(2 * d), 0, 0);
        texts.addView(sub);

        card.addView(texts, textsLp);

        // CTA pill.
        TextView cta = new TextView(ctx);
        cta.setText("Открыть");
        cta.setTextColor(t.onPrimaryAccent);
        cta.setTextSize(12f);
        cta.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        cta.setPadding(Math.round(12 * d), Math.round(7 * d),
                Math.round(12 * d), Math.round(7 * d));
        cta.setBackground(HerShapes.rippleSquircle(
                t.primaryAccent, t.primaryContainer, 0, 0, 13 * d));
        card.addView(cta);

        // A tap anywhere on the card plays a haptic tick and then opens the settings through
        // ModCore.openSettings with the context the card was built with.
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HerMotion.hapticTick(v);
                ModCore.openSettings(ctx);
            }
        });
        return card;
    }

    // =========================================================================
    // Foreground activity helper
    // =========================================================================

    public static Activity findActivity(Context ctx) {
        // Walks the ContextWrapper chain and returns the first Activity it finds, for example an
        // Activity wrapped in a themed wrapper. If there is none, it falls back to
        // Cb.currentActivity(), whose result may be null.
        Context c = ctx;
        // The walk is capped at 16 hops, so a wrapper chain that is cyclic or very deep cannot
        // loop forever. A context that is not a ContextWrapper ends the loop at once and goes to
        // the fallback.
        for (int i = 0; i < 16 && c instanceof ContextWrapper; i++) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return Cb.currentActivity();
    }

    // =========================================================================
    // Dock styling
    // =========================================================================

    private static void fixDockLabelsRecursively(ViewGroup g, float d) {
        // Recursively loosens the layout of every descendant of the dock. Groups stop clipping and
        // get their top padding capped and their bottom padding raised, and text labels are forced
        // onto one ellipsized line and may be shrunk.
        final int childCount = g.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = g.getChildAt(i);
            
            if (child instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) child;
                // With clipping turned off, labels or indicators that extend past a child's bounds
                // or padding are still drawn instead of being cut off.
                vg.setClipChildren(false);
                vg.setClipToPadding(false);
                
                // Cap the top padding and ensure a minimum bottom padding
                int minTopPad = Math.round(4f * d);
                int minBotPad = Math.round(4f * d);
                // Padding is rewritten only when it is out of range. At density 3 both limits are
                // 12 px, so a group with padding top 20 and bottom 0 becomes top 12 and bottom 12,
                // while one with top 8 and bottom 16 is left untouched.
                if (vg.getPaddingTop() > minTopPad || vg.getPaddingBottom() < minBotPad) {
                    vg.setPadding(
                        vg.getPaddingLeft(),
                        Math.min(vg.getPaddingTop(), minTopPad),
                        vg.getPaddingRight(),
                        Math.max(vg.getPaddingBottom(), minBotPad)
                    );
                }
                
                // The recursion follows the whole view tree beneath the bar, and it recurses only
                // into ViewGroups.
                fixDockLabelsRecursively(vg, d);
            } else if (child instanceof android.widget.TextView) {
                android.widget.TextView tv = (android.widget.TextView) child;
                // Removing font padding and forcing a single ellipsized line keeps each label at a
                // stable height, so a long label cannot wrap and grow the bar.
                tv.setIncludeFontPadding(false);
                tv.setSingleLine(true);
                tv.setMaxLines(1);
                tv.setHorizontallyScrolling(false);
                tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
                
                CharSequence cs = tv.getText();
                // Only labels of 9 or more characters are considered. getTextSize returns pixels,
                // so it is compared with 9.6 dp converted to pixels. At density 3 the threshold is
                // 28.8 px, and a 12 sp label (36 px at normal font scale) is set to 9.3 sp, while
                // a 9 sp label (27 px) is kept.
                if (cs != null && cs.length() >= 9) {
                    float ts = tv.getTextSize();
                    float targetSize = 9.3f;
                    if (ts > 9.6f * d) {
                        tv.setTextSize(targetSize);
                    }
                }
            }
        }
    }

    /**
     * Restyles a host bottom bar either as a floating rounded glass dock (bar style 1 or 2) or as
     * a classic edge-to-edge bar. Every property is compared with its current value before it is
     * set, and backgrounds are keyed through a view tag, so the method can be called repeatedly
     * without triggering needless layouts or drawable rebuilds. A null bar is ignored.
     */
    public static void styleBottomBar(View bar) {
        if (bar == null) return;
        // Every step runs inside one catch-all. A failure part way through leaves the bar partly
        // styled instead of propagating to the caller.
        try {
            Context ctx = bar.getContext();
            float d = ctx.getResources().getDisplayMetrics().density;
            int barStyle = ModPrefs.getBarStyle(ctx);
            int cardAlpha = ModPrefs.getCardAlpha(ctx);
            String themeMode = ModPrefs.getStr(ctx, "theme_mode", "violet");
            HerTheme t = HerTheme.resolve(ctx);

            // The bottom inset of the navigation bar, in pixels, stays 0 when the bar is not yet
            // attached (root insets are null) or when reading the insets fails.
            int navInset = 0;
            try {
                // API 30 and later query the insets of the navigation-bar type directly. Older
                // releases use the deprecated bottom system-window inset, which may also include
                // other bottom insets.
                if (Build.VERSION.SDK_INT >= 30 && bar.getRootWindowInsets() != null) {
                    navInset = bar.getRootWindowInsets().getInsets(
                            WindowInsets.Type.navigationBars()).bottom;
                } else if (bar.getRootWindowInsets() != null) {
                    navInset = bar.getRootWindowInsets().getSystemWindowInsetBottom();
                }
            } catch (Throwable ignored) {}

            // Clipping is disabled on the bar itself as well as on its descendants, so that
            // content fixed by the recursive pass can draw past the bar's padding.
            if (bar instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) bar;
                vg.setClipChildren(false);
                vg.setClipToPadding(false);
                fixDockLabelsRecursively(vg, d);
            }

            // Floating mode: the bar gets a small elevation, fixed padding of 8 dp on the sides, 2
            // dp at the top and 6 dp at the bottom, a height of at least 70 dp, side margins, and
            // a margin that lifts it above the navigation bar.
            if (barStyle == 1 || barStyle == 2) {
                // Floating / total Liquid Glass.
                bar.setElevation(4f * d);
                int padTop = Math.round(2f * d), padBottom = Math.round(6f * d), padH = Math.round(8f * d);
                if (bar.getPaddingLeft() != padH || bar.getPaddingTop() != padTop
                        || bar.getPaddingRight() != padH || bar.getPaddingBottom() != padBottom) {
                    bar.setPadding(padH, padTop, padH, padBottom);
                }
                // The minimum height is only raised, never lowered, so a host that already asks
                // for a taller bar keeps it.
                int minH = Math.round(70f * d);
                if (bar.getMinimumHeight() < minH) bar.setMinimumHeight(minH);

                ViewGroup.LayoutParams lp = bar.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    int sideM = Math.round(12f * d);
                    int bottomM = Math.round(10f * d);
                    // The bottom margin is at least 10 dp, or the navigation inset plus 8 dp if
                    // that is larger. At density 3 with a 72 px inset this gives max(30, 72+24) =
                    // 96 px, and with no inset it stays 30 px.
                    if (navInset > 0) bottomM = Math.max(bottomM, navInset + Math.round(8f * d));
                    boolean lpChanged = false;
                    if (mlp.leftMargin != sideM) { mlp.leftMargin = sideM; lpChanged = true; }
                    if (mlp.rightMargin != sideM) { mlp.rightMargin = sideM; lpChanged = true; }
                    if (mlp.bottomMargin != bottomM) { mlp.bottomMargin = bottomM; lpChanged = true; }
                    // Only an explicit positive height below 70 dp is raised. MATCH_PARENT and
                    // WRAP_CONTENT are negative constants and are left alone.
                    if (mlp.height > 0 && mlp.height < Math.round(70f * d)) {
                        mlp.height = Math.round(70f * d); lpChanged = true;
                    }
                    // setLayoutParams requests a new layout, so it is called only when a margin or
                    // the height actually changed.
                    if (lpChanged) bar.setLayoutParams(mlp);
                }

                // Style 2 always uses total glass. Style 1 uses it only when the theme reports
                // total glass, and otherwise falls back to the dock colour with a subtle stroke.
                boolean useTotal = (barStyle == 2) || HerTheme.isTotalGlass(ctx);
                // In non-total mode the dock colour gets alpha max(195, cardAlpha), so the
                // floating bar never becomes more transparent than 195 even when the card alpha
                // preference is lower.
                int glassBgColor = useTotal ? t.glassTint
                        : ModPrefs.applyAlpha(t.dockBg, Math.max(195, cardAlpha));
                int glassRimColor = useTotal ? t.glassRimTop : t.strokeSubtle;
                float radPx = 28f * d;
                // The key combines the bar style, both colours and the dark flag. The squircle
                // background is rebuilt only when one of these changes. For example, toggling dark
                // mode changes t.isDark and forces a repaint even if the colours happen to match.
                String bStateKey = barStyle + ":" + glassBgColor + ":" + glassRimColor + ":" + t.isDark;
                Object oldKey = bar.getTag(TAG_BAR_STYLE_STATE);
                if (!bStateKey.equals(oldKey)) {
                    bar.setTag(TAG_BAR_STYLE_STATE, bStateKey);
                    bar.setBackground(HerShapes.squircleCard(glassBgColor, glassRimColor, radPx));
                }

                // The outline provider and clip-to-outline are installed only once per bar, and
                // the tag records that. The classic branch clears the tag, so the provider is
                // reinstalled after a switch back to floating.
                if (bar.getTag(TAG_BAR_OUTLINE_SET) == null) {
                    bar.setTag(TAG_BAR_OUTLINE_SET, Boolean.TRUE);
                    bar.setOutlineProvider(new ViewOutlineProvider() {
                        public void getOutline(View v, Outline o) {
                            // The rounded rectangle is computed from the view's current size each
                            // time an outline is requested, so it follows later resizes of the
                            // bar.
                            o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radPx);
                        }
                    });
                    bar.setClipToOutline(true);
                }
            } else {
                // Classic docked bar.
                bar.setTag(TAG_BAR_OUTLINE_SET, null);
                // Classic mode: the outline tag was just cleared, the outline is handed back to
                // the background and clipping is turned off, undoing what floating mode installed.
                bar.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                bar.setClipToOutline(false);

                // The bottom padding is set to the navigation inset so the docked bar's content
                // sits above the system navigation bar while its background extends beneath it.
                if (bar.getPaddingBottom() != navInset) {
                    bar.setPadding(bar.getPaddingLeft(), bar.getPaddingTop(),
                            bar.getPaddingRight(), navInset);
                }
                ViewGroup.LayoutParams lp = bar.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    // Any margins left over from floating mode are zeroed, and this happens only
                    // when they are non-zero, to avoid a relayout.
                    if (mlp.leftMargin != 0 || mlp.rightMargin != 0 || mlp.bottomMargin != 0) {
                        mlp.leftMargin = 0;
                        mlp.rightMargin = 0;
                        mlp.bottomMargin = 0;
                        bar.setLayoutParams(mlp);
                    }
                }

                // Any theme mode other than "default", compared without regard to case, paints a
                // flat card-coloured background with the user's card alpha. The "0:" prefix keeps
                // this key distinct from the keys of the floating styles.
                if (!"default".equalsIgnoreCase(themeMode)) {
                    int bgColor = ModPrefs.applyAlpha(t.surfaceCard, cardAlpha);
                    String bStateKey = "0:" + bgColor;
                    Object oldKey = bar.getTag(TAG_BAR_STYLE_STATE);
                    if (!bStateKey.equals(oldKey)) {
                        bar.setTag(TAG_BAR_STYLE_STATE, bStateKey);
                        bar.setBackground(new ColorDrawable(bgColor));
                    }
                } else {
                    // In the default theme the background is not touched, and the key is only
                    // cleared, so that switching to a custom theme or to floating mode later
                    // always repaints.
                    bar.setTag(TAG_BAR_STYLE_STATE, null);
                }
            }
        } catch (Throwable ignored) {}
    }

    // =========================================================================
    // Music search
    // =========================================================================

    private static List<String[]> searchItunesBlocking(String query) {
        // Runs a blocking iTunes Search API query and returns rows of {track name, artist, preview
        // URL}. It must run off the main thread because httpCall performs network I/O. An empty
        // list means either no matches or a failure of some kind.
        List<String[]> out = new ArrayList<String[]>();
        try {
            // URL-encoding the term keeps spaces, ampersands and non-ASCII text such as Cyrillic
            // from breaking the query string; for example a space becomes "+".
            String q = URLEncoder.encode(query, "UTF-8");
            // The request asks only for songs and limits the response to 12 results, which bounds
            // how many rows the dialog has to build.
            String url = ModPrefs.url("SEARCH_URL", "https://itunes.apple.com/search") + "?media=music&entity=song&limit=12&term=" + q;
            String body = HerBadgesV3.httpCall("GET", url, null);
            // A null or empty body returns the empty list at once, before any JSON parsing is
            // attempted.
            if (body == null || body.isEmpty()) return out;
            JSONArray arr = new JSONObject(body).optJSONArray("results");
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String trackName = o.optString("trackName", "").trim();
                String artist = o.optString("artistName", "").trim();
                String previewUrl = o.optString("previewUrl", "").trim();
                // Results without a track name are dropped, because the row title would be blank.
                if (trackName.isEmpty()) continue;
                // A missing artist is replaced with a fixed placeholder label, so the artist line
                // is never empty.
                if (artist.isEmpty()) artist = "Неизвестный исполнитель";
                // The preview URL may be an empty string. The dialog checks for that and then
                // leaves the row's play button without a listener.
                out.add(new String[]{trackName, artist, previewUrl});
            }
        } catch (Throwable ignored) {}
        // If parsing throws part way through the array, the rows collected up to that point are
        // still returned.
        return out;
    }

    /**
     * Asks for confirmation before an outgoing call, in a bottom sheet whose primary button runs
     * onCall and whose cancel button has no action.
     */
    public static void showCallConfirmDialog(final Activity act, final Runnable onCall) {
        // With no usable activity the call proceeds immediately without confirmation, so onCall
        // still runs whenever a sheet cannot be shown.
        if (act == null || act.isFinishing()) {
            if (onCall != null) onCall.run();
            return;
        }
        final HerTheme t = HerTheme.resolve(act);
        final float d = act.getResources().getDisplayMetrics().density;
        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.HORIZONTAL);
        body.setGravity(Gravity.CENTER_VERTICAL);
        int bodyPad = Math.round(14 * d);
        body.setPadding(bodyPad, Math.round(12 * d), bodyPad, Math.round(12 * d));
        body.setBackground(HerShapes.squircleCard(t.surfaceElevated, 0, 18 * d));

        FrameLayout phoneIcon = new FrameLayout(act);
        phoneIcon.setBackground(new HerShapes.SoftEmblemDrawable(t.primaryContainer, 0, true));
        ImageView phoneImg = new ImageView(act);
        phoneImg.setImageDrawable(new HerShapes.GlyphDrawable(36, t.primaryAccent));
        phoneIcon.addView(phoneImg, new FrameLayout.LayoutParams(
                Math.round(20 * d), Math.round(20 * d), Gravity.CENTER));
        body.addView(phoneIcon, new LinearLayout.LayoutParams(Math.round(40 * d), Math.round(40 * d)));

        TextView msg = new TextView(act);
        msg.setText("Подтвердите исходящий вызов, чтобы избежать случайных нажатий.");
        msg.setTextColor(t.textSecondary);
        msg.setTextSize(13.5f);
        msg.setLineSpacing(0f, 1.25f);
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        msgLp.leftMargin = Math.round(12 * d);
        body.addView(msg, msgLp);

        // The subtitle is passed as null, and the cancel button has a null listener, so it only
        // closes the sheet (assuming HerSheet dismisses on button taps).
        HerSheet.showBottomSheet(
                act, t,
                "Начать звонок?",
                null,
                body,
                "Позвонить",
                new View.OnClickListener() { public void onClick(View v) { if (onCall != null) onCall.run(); } },
                "Отмена", null
        );
    }

    /**
     * Shows a centre card with a cat view, a pet counter label and a "pet" button. Its secondary
     * button opens an external link through ModUpdater.openUrl.
     */
    public static void showCatEasterEgg(final Activity act) {
        if (act == null || act.isFinishing()) return;
        final HerTheme t = HerTheme.resolve(act);
        final float d = act.getResources().getDisplayMetrics().density;

        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        // createCatView may return null, in which case the card shows only the label and the
        // button with no empty gap.
        View catView = ModCat.createCatView(act, 96);
        if (catView != null) {
            LinearLayout.LayoutParams catLp = new LinearLayout.LayoutParams(
                    Math.round(96 * d), Math.round(96 * d));
            catLp.bottomMargin = Math.round(10 * d);
            col.addView(catView, catLp);
        }

        final TextView cnt = new TextView(act);
        cnt.setText("Погладь котика на удачу!");
        cnt.setTextColor(t.textSecondary);
        cnt.setTextSize(13.5f);
        cnt.setGravity(Gravity.CENTER);
        cnt.setPadding(0, 0, 0, Math.round(12 * d));
        col.addView(cnt);

        // Each tap takes the next count from ModCat.nextPetCount and replaces the hint text with
        // the running total. The label is captured as final so the listener can update it.
        TextView pet = HerSheet.makePillBtn(act, t, "Погладить", 1, new View.OnClickListener() {
            public void onClick(View v) {
                int count = ModCat.nextPetCount();
                cnt.setText("Поглажено: " + count);
            }
        });
        col.addView(pet, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        HerSheet.showCenterCard(act, t, "Секретный котик HerMax",
                col, "Telegram @example_dev",
                new View.OnClickListener() {
                    public void onClick(View v) {
                        ModUpdater.openUrl(act, "https://t.me/example_dev");
                    }
                }, "Закрыть", null);
    }

    /**
     * Full dialog for searching tracks and setting one on the user's profile. Find starts a
     * background search, results are rebuilt as rows with play and choose buttons, and choosing
     * applies the track, closes the dialog and runs onApplied.
     */
    public static void showMusicSearchDialog(final Activity act, final Runnable onApplied) {
        if (act == null || act.isFinishing()) return;
        final HerTheme t = HerTheme.resolve(act);
        final float d = act.getResources().getDisplayMetrics().density;

        final Dialog dlg = HerSheet.createDialog(act, true);
        // Any dismissal, whether through the close button, the choose button or a tap outside,
        // stops a preview that is still playing, so audio never outlives the dialog.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface di) { ModMusicV2.stopStream(); }
        });

        LinearLayout col = HerSheet.makeSheetSurface(act, t, true);

        HerSheet.addHeader(col, t,
                "Поиск музыки для профиля",
                "Превью 30 сек — друзья в HerMax смогут увидеть и послушать трек в вашем профиле");

        LinearLayout searchRow = new LinearLayout(act);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams searchRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchRowLp.bottomMargin = Math.round(10 * d);

        final EditText queryEt = HerSheet.makeMaterialInput(act, t,
                "Название трека или артист...", "");
        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        etLp.rightMargin = Math.round(8 * d);
        searchRow.addView(queryEt, etLp);

        TextView findBtn = HerSheet.makePillBtn(act, t, "Найти", 1, null);
        searchRow.addView(findBtn);
        col.addView(searchRow, searchRowLp);

        final LinearLayout resultsBox = new LinearLayout(act);
        resultsBox.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(act);
        sv.setVerticalScrollBarEnabled(false);
        sv.addView(resultsBox);
        // The results area is fixed at 42% of the screen height whatever the number of rows. For
        // example, on a 2400 px tall screen it is 1008 px, and longer lists scroll inside it.
        int maxScrollH = Math.round(act.getResources().getDisplayMetrics().heightPixels * 0.42f);
        LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, maxScrollH);
        svLp.bottomMargin = Math.round(10 * d);
        col.addView(sv, svLp);

        TextView hint = new TextView(act);
        hint.setText("Введите запрос и нажмите «Найти», чтобы выбрать трек.");
        hint.setTextColor(t.textSecondary);
        hint.setTextSize(13f);
        resultsBox.addView(hint);

        findBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HerMotion.hapticTick(v);
                // Both a null Editable and a query of only whitespace reduce to "", and the early
                // return then ignores the tap.
                String q = queryEt.getText() == null ? "" : queryEt.getText().toString().trim();
                if (q.isEmpty()) return;
                // The old rows are replaced by a loading line straight away, so the user sees the
                // search start before any network work happens.
                resultsBox.removeAllViews();
                TextView loading = new TextView(act);
                loading.setText("Ищем «" + q + "»...");
                loading.setTextColor(t.textSecondary);
                loading.setTextSize(13f);
                resultsBox.addView(loading);
                resultsBox.setTag(loading);
                // The search runs on POOL and the rows are built in a MAIN post. Overlapping
                // searches are not cancelled, but only the latest one (whose loading line is the
                // box's tag) fills the list; older results are dropped.
                POOL.execute(new Runnable() {
                    public void run() {
                        final List<String[]> found = HerDialogs.searchItunesBlocking(q);
                        MAIN.post(new Runnable() {
                            public void run() {
                                if (resultsBox.getTag() != loading) return;
                                resultsBox.removeAllViews();
                                // An empty result, whether from no matches or a failed request,
                                // shows a single message line and builds no rows.
                                if (found.isEmpty()) {
                                    TextView empty = new TextView(act);
                                    empty.setText("Ничего не найдено. Попробуйте другой запрос.");
                                    empty.setTextColor(t.textSecondary);
                                    empty.setTextSize(13f);
                                    resultsBox.addView(empty);
                                    return;
                                }
                                for (String[] row : found) {
                                    final String trackTitle = row[0];
                                    final String artistName = row[1];
                                    final String previewUrl = row[2];

                                    LinearLayout item = new LinearLayout(act);
                                    item.setOrientation(LinearLayout.HORIZONTAL);
                                    item.setGravity(Gravity.CENTER_VERTICAL);
                                    item.setPadding(Math.round(12 * d), Math.round(10 * d),
                                            Math.round(12 * d), Math.round(10 * d));
                                    item.setBackground(HerShapes.squircleCard(
                                            t.surfaceElevated, 0, 16 * d));

                                    FrameLayout play = new FrameLayout(act);
                                    play.setBackground(new HerShapes.SoftEmblemDrawable(
                                            t.primaryContainer, 0, true));
                                    final ImageView playIv = new ImageView(act);
                                    playIv.setImageDrawable(new HerShapes.GlyphDrawable(
                                            20, t.primaryAccent));
                                    play.addView(playIv, new FrameLayout.LayoutParams(
                                            Math.round(18 * d), Math.round(18 * d), Gravity.CENTER));
                                    // Rows without a preview URL get a play emblem that does
                                    // nothing when tapped.
                                    if (!previewUrl.isEmpty()) {
                                        play.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                HerMotion.hapticTick(v);
                                                // toggleStreamPreview runs the callback once the
                                                // state changes. The glyph is then chosen from
                                                // isStreamingUrl at that moment: glyph 16 while this
                                                // URL is streaming, glyph 20 otherwise.
                                                ModMusicV2.toggleStreamPreview(act, previewUrl, new Runnable() {
                                                    public void run() {
                                                        playIv.setImageDrawable(new HerShapes.GlyphDrawable(
                                                                ModMusicV2.isStreamingUrl(previewUrl)
                                                                        ? 16 : 20,
                                                                t.primaryAccent));
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    item.addView(play, new LinearLayout.LayoutParams(
                                            Math.round(38 * d), Math.round(38 * d)));

                                    LinearLayout texts = new LinearLayout(act);
                                    texts.setOrientation(LinearLayout.VERTICAL);
                                    LinearLayout.LayoutParams textsLp = new LinearLayout.LayoutParams(
                                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                                    textsLp.leftMargin = Math.round(10 * d);
                                    textsLp.rightMargin = Math.round(8 * d);

                                    TextView titleTv = new TextView(act);
                                    titleTv.setText(trackTitle);
                                    titleTv.setTextColor(t.textPrimary);
                                    titleTv.setTextSize(14f);
                                    titleTv.setMaxLines(2);
                                    titleTv.setEllipsize(TextUtils.TruncateAt.END);
                                    titleTv.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                                    texts.addView(titleTv);

                                    TextView artistTv = new TextView(act);
                                    artistTv.setText(artistName);
                                    artistTv.setTextColor(t.textSecondary);
                                    artistTv.setTextSize(12f);
                                    artistTv.setSingleLine(true);
                                    artistTv.setEllipsize(TextUtils.TruncateAt.END);
                                    texts.addView(artistTv);

                                    item.addView(texts, textsLp);

                                    TextView chooseBtn = new TextView(act);
                                    chooseBtn.setText("Выбрать");
                                    chooseBtn.setTextColor(t.onPrimaryAccent);
                                    chooseBtn.setTextSize(12f);
                                    chooseBtn.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                                    chooseBtn.setPadding(Math.round(12 * d), Math.round(7 * d),
                                            Math.round(12 * d), Math.round(7 * d));
                                    chooseBtn.setBackground(HerShapes.rippleSquircle(
                                            t.primaryAccent, t.primaryContainer, 0, 14 * d));
                                    // Choosing applies the track first, then dismisses the dialog
                                    // (which also stops playback through the dismiss listener),
                                    // and only then notifies the caller through onApplied.
                                    chooseBtn.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            HerMotion.hapticTick(v);
                                            ModMusicV2.applyTrackToProfile(
                                                    act, trackTitle, artistName, previewUrl);
                                            dlg.dismiss();
                                            if (onApplied != null) onApplied.run();
                                        }
                                    });
                                    item.addView(chooseBtn);

                                    LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                    itemLp.bottomMargin = Math.round(7 * d);
                                    resultsBox.addView(item, itemLp);
                                }
                            }
                        });
                    }
                });
            }
        });

        // The close pill only dismisses the dialog; the dismiss listener takes care of the audio
        // cleanup.
        TextView closeBtn = HerSheet.makePillBtn(act, t, "Закрыть", 0, new View.OnClickListener() {
            public void onClick(View v) { dlg.dismiss(); }
        });
        col.addView(closeBtn);

        // The entrance animation is set up on the column before HerSheet.present attaches it to
        // the dialog.
        HerMotion.rise(col);
        HerSheet.present(dlg, col, true);
    }

    /**
     * Shows another user's profile track in a dialog with a close button and, when a preview URL
     * exists, a play/pause button. Dismissing the dialog in any way stops the stream.
     */
    public static void showPeerPreviewDialog(final Activity act, final String profileTrackTitle,
                                              final String profileTrackArtist, final String previewUrl) {
        if (act == null || act.isFinishing()) return;
        final HerTheme t = HerTheme.resolve(act);
        final float d = act.getResources().getDisplayMetrics().density;

        final Dialog dlg = HerSheet.createDialog(act, true);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface di) { ModMusicV2.stopStream(); }
        });

        LinearLayout col = HerSheet.makeSheetSurface(act, t, true);

        LinearLayout trackCard = new LinearLayout(act);
        trackCard.setOrientation(LinearLayout.HORIZONTAL);
        trackCard.setGravity(Gravity.CENTER_VERTICAL);
        int cardPad = Math.round(14 * d);
        trackCard.setPadding(cardPad, cardPad, cardPad, cardPad);
        trackCard.setBackground(HerShapes.squircleCard(
                t.surfaceElevated, 0, 20 * d));

        FrameLayout artFrame = new FrameLayout(act);
        artFrame.setBackground(new HerShapes.ScallopedDrawable(
                t.primaryContainer, t.primaryAccent, 15, 10));
        trackCard.addView(artFrame, new LinearLayout.LayoutParams(
                Math.round(48 * d), Math.round(48 * d)));

        LinearLayout textsCol = new LinearLayout(act);
        textsCol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textsLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textsLp.leftMargin = Math.round(12 * d);

        TextView trackTitle = new TextView(act);
        // A null or empty title falls back to a generic label, and the artist below does the same,
        // so the card never shows blank lines.
        String displayTitle = (profileTrackTitle == null || profileTrackTitle.isEmpty())
                ? "Трек профиля" : profileTrackTitle;
        trackTitle.setText(displayTitle);
        trackTitle.setTextColor(t.textPrimary);
        trackTitle.setTextSize(16f);
        trackTitle.setMaxLines(2);
        trackTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        textsCol.addView(trackTitle);

        TextView trackArtist = new TextView(act);
        String displayArtist = (profileTrackArtist == null || profileTrackArtist.isEmpty())
                ? "Музыка в HerMax" : profileTrackArtist;
        trackArtist.setText(displayArtist);
        trackArtist.setTextColor(t.textSecondary);
        trackArtist.setTextSize(13f);
        trackArtist.setPadding(0, Math.round(2 * d), 0, 0);
        textsCol.addView(trackArtist);

        trackCard.addView(textsCol, textsLp);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.bottomMargin = Math.round(14 * d);
        col.addView(trackCard, cardLp);

        LinearLayout btns = new LinearLayout(act);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        TextView closeBtn = HerSheet.makePillBtn(act, t, "Закрыть", 0, new View.OnClickListener() {
            public void onClick(View v) { dlg.dismiss(); }
        });
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        btns.addView(closeBtn, closeLp);

        if (previewUrl != null && !previewUrl.isEmpty()) {
            // closeLp is already attached to the close button. Changing it here still applies,
            // because the parent reads the same object during layout, and the gap is added only
            // when a play button follows.
            closeLp.rightMargin = Math.round(8 * d);
            final TextView playBtn = HerSheet.makePillBtn(act, t,
                    "Слушать превью (30 сек)", 1, null);
            playBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The button label is recomputed in the callback from the streaming state of
                    // this URL, so it reads as pause while playing and reverts when stopped.
                    ModMusicV2.toggleStreamPreview(act, previewUrl, new Runnable() {
                        public void run() {
                            playBtn.setText(ModMusicV2.isStreamingUrl(previewUrl)
                                    ? "Пауза превью"
                                    : "Слушать превью (30 сек)");
                        }
                    });
                }
            });
            // Weights 1 and 1.4 split the free width, so the play button gets 1.4/2.4, about 58%,
            // and the close button about 42%.
            btns.addView(playBtn, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f));
        }
        col.addView(btns);

        HerMotion.rise(col);
        HerSheet.present(dlg, col, true);
    }

    // =========================================================================
    // Streak info
    // =========================================================================

    public static void showStreakInfoDialog(Object friendsFragmentOrNull, ViewGroup friendsContainerOrNull, long peerId) {
        // Entry point that finds an activity for the streak sheet from the container's context and
        // otherwise from Cb.currentActivity(). It does nothing if neither gives a live activity.
        // The first parameter is not read.
        Activity a = null;
        if (friendsContainerOrNull != null) {
            a = findActivity(friendsContainerOrNull.getContext());
        }
        if (a == null || a.isFinishing()) a = Cb.currentActivity();
        if (a == null || a.isFinishing()) return;
        showStreakInfoSheet(a, peerId, "Огонёк 1-на-1", null);
    }

    /**
     * Bottom sheet for one chat's streak, showing the active streak or the progress toward 3 days
     * together with the available freezes. The primary button either spends a freeze on this chat
     * or, when that is not possible, opens the streaks hub.
     */
    public static void showStreakInfoSheet(final Activity act, final long peerId,
                                            final String title, final Runnable onRefresh) {
        if (act == null || act.isFinishing()) return;
        final HerTheme t = HerTheme.resolve(act);
        final float d = act.getResources().getDisplayMetrics().density;

        // The streak store is loaded before the three reads below, so they do not see an empty
        // cache on first use.
        ModStreaks.ensureLoaded(act);
        int activeStreak = ModStreaks.getActiveStreak(act, peerId, true);
        int rawDays = ModStreaks.getRawStreakDays(act, peerId, true);
        int freezes = ModStreaksV2.getFreezeCount(act);

        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);

        LinearLayout infoCard = new LinearLayout(act);
        infoCard.setOrientation(LinearLayout.HORIZONTAL);
        infoCard.setGravity(Gravity.CENTER_VERTICAL);
        int infoPad = Math.round(14 * d);
        infoCard.setPadding(infoPad, Math.round(12 * d), infoPad, Math.round(12 * d));
        infoCard.setBackground(HerShapes.squircleCard(t.flameBg, 0, 18 * d));

        FrameLayout flameWrap = new FrameLayout(act);
        flameWrap.setBackground(new HerShapes.SoftEmblemDrawable(t.flameInk, 0, true));
        ImageView fIcon = new ImageView(act);
        fIcon.setImageDrawable(new HerShapes.GlyphDrawable(10, t.flameBg));
        flameWrap.addView(fIcon, new FrameLayout.LayoutParams(
                Math.round(20 * d), Math.round(20 * d), Gravity.CENTER));
        infoCard.addView(flameWrap, new LinearLayout.LayoutParams(Math.round(42 * d), Math.round(42 * d)));

        LinearLayout infoTexts = new LinearLayout(act);
        infoTexts.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        iLp.leftMargin = Math.round(12 * d);

        TextView sVal = new TextView(act);
        // Three states: an active streak shows its length in days, a streak that is still building
        // shows progress out of 3, for example rawDays 2 gives "2 / 3", and otherwise the sheet
        // says the series has not started (0 / 3).
        if (activeStreak > 0)
            sVal.setText("Активный огонёк: " + activeStreak + " дн.");
        else if (rawDays > 0)
            sVal.setText("Разжигание серии: " + rawDays + " / 3 дн.");
        else
            sVal.setText("Серия ещё не начата (0 / 3)");
        sVal.setTextColor(t.flameInk);
        sVal.setTextSize(15.5f);
        sVal.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        infoTexts.addView(sVal);

        TextView freezesTv = new TextView(act);
        freezesTv.setText("Доступно заморозок на 24ч: " + freezes);
        freezesTv.setTextColor(t.flameInk);
        freezesTv.setAlpha(0.84f);
        freezesTv.setTextSize(12.5f);
        infoTexts.addView(freezesTv);

        infoCard.addView(infoTexts, iLp);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.bottomMargin = Math.round(10 * d);
        col.addView(infoCard, cardLp);

        TextView rule = new TextView(act);
        rule.setText(
                "• Работает только в личных чатах 1-на-1\n"
                + "• Отправьте по одному сообщению друг другу каждый день\n"
                + "• С 3-го дня появляется огонёк, заморозка защищает серию на 24 часа");
        rule.setTextColor(t.textSecondary);
        rule.setTextSize(13f);
        rule.setLineSpacing(0f, 1.3f);
        col.addView(rule);

        // A freeze is offered only when at least one is available and the chat has a streak that
        // has started. Otherwise the same button becomes a shortcut to the hub.
        String freezeBtnText = (freezes > 0 && rawDays > 0)
                ? "Заморозить 24ч (" + freezes + ")" : "Открыть все огоньки";
        View.OnClickListener freezeClick = new View.OnClickListener() {
            public void onClick(View v) {
                // The condition uses the counts taken when the sheet was built, not fresh values.
                // After freezing, only onRefresh is called, and the sheet itself is not rebuilt
                // here.
                if (freezes > 0 && rawDays > 0) {
                    ModStreaksV2.useFreezeForChat(act, peerId);
                    if (onRefresh != null) onRefresh.run();
                } else showStreaksHubDialog(act);
            }
        };
        HerSheet.showBottomSheet(
                act, t,
                (title == null || title.isEmpty()) ? "Огонёк 1-на-1" : title,
                "Чат ID: " + peerId,
                col,
                freezeBtnText, freezeClick,
                "Закрыть", null
        );
    }

    /**
     * Bottom sheet listing every cached chat that has a positive streak, longest first. Each row
     * shows progress or the active streak, whether the chat needs a message today, and a rescue
     * button that spends a freeze.
     */
    public static void showStreaksHubDialog(final Activity act) {
        if (act == null || act.isFinishing()) return;
        final HerTheme t = HerTheme.resolve(act);
        final float d = act.getResources().getDisplayMetrics().density;

        ModStreaks.ensureLoaded(act);
        // today and the lastMutual values are compared as epoch-day numbers, so the difference
        // counts whole days.
        long today = ModStreaks.todayEpochDay();
        int freezeCount = ModStreaksV2.getFreezeCount(act);

        List<Map.Entry<Long, ModStreaks.StreakState>> entries = new ArrayList<>();
        // Entries with a null or non-positive key and entries with no positive streak are skipped,
        // which leaves only the chats that actually have progress.
        for (Map.Entry<Long, ModStreaks.StreakState> e : ModStreaks.STATE_CACHE.entrySet()) {
            if (e.getKey() != null && e.getKey() > 0
                    && e.getValue() != null && e.getValue().streak > 0) {
                entries.add(e);
            }
        }
        // The list is sorted by streak in descending order. Collections.sort is stable, so chats
        // with equal streaks keep the order in which the map iterated them.
        Collections.sort(entries, new Comparator<Map.Entry<Long, ModStreaks.StreakState>>() {
            public int compare(Map.Entry<Long, ModStreaks.StreakState> a,
                               Map.Entry<Long, ModStreaks.StreakState> b) {
                return Integer.compare(b.getValue().streak, a.getValue().streak);
            }
        });

        final Dialog[] hub = new Dialog[1];
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);

        TextView summary = new TextView(act);
        summary.setText(
                "Обменивайтесь сообщениями в личном чате 1-на-1 каждый день:\n"
                + "• Дни 1–2: прогресс разжигания (1/3, 2/3)\n"
                + "• С 3-го дня: активный огонёк в шапке и списке\n"
                + "• Заморозка 24ч: доступно " + freezeCount);
        summary.setTextColor(t.textSecondary);
        summary.setTextSize(13f);
        summary.setLineSpacing(0f, 1.28f);
        summary.setPadding(0, 0, 0, Math.round(10 * d));
        col.addView(summary);

        if (entries.isEmpty()) {
            LinearLayout empty = new LinearLayout(act);
            empty.setOrientation(LinearLayout.HORIZONTAL);
            empty.setGravity(Gravity.CENTER_VERTICAL);
            int emptyPad = Math.round(14 * d);
            empty.setPadding(emptyPad, emptyPad, emptyPad, emptyPad);
            empty.setBackground(HerShapes.squircleCard(t.surfaceElevated, 0, 18 * d));
            TextView emptyTv = new TextView(act);
            emptyTv.setText("Пока нет активных серий. Напишите другу в личный чат, чтобы начать огонёк.");
            emptyTv.setTextColor(t.textSecondary);
            emptyTv.setTextSize(13f);
            empty.addView(emptyTv);
            col.addView(empty);
        } else {
            ScrollView scroll = new ScrollView(act);
            scroll.setVerticalScrollBarEnabled(false);
            LinearLayout listBox = new LinearLayout(act);
            listBox.setOrientation(LinearLayout.VERTICAL);

            for (Map.Entry<Long, ModStreaks.StreakState> entry : entries) {
                long peerId = entry.getKey();
                ModStreaks.StreakState st = entry.getValue();
                // Three days or more count as an active flame and switch the emblem to flame
                // colours. One or two days render as progress in accent colours.
                boolean fire = st.streak >= 3;
                // A chat is pending when its last mutual day is at least one day before today. For
                // example, lastMutual = today−1 gives pending, while lastMutual = today shows as
                // active today.
                boolean pending = (today - st.lastMutual) >= 1;

                LinearLayout row = new LinearLayout(act);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                int rowPadH = Math.round(12 * d), rowPadV = Math.round(10 * d);
                row.setPadding(rowPadH, rowPadV, rowPadH, rowPadV);
                row.setBackground(HerShapes.squircleCard(t.surfaceElevated, 0, 16 * d));

                FrameLayout fWrap = new FrameLayout(act);
                fWrap.setBackground(new HerShapes.SoftEmblemDrawable(
                        fire ? t.flameBg : t.primaryContainer, 0, true));
                ImageView fImg = new ImageView(act);
                fImg.setImageDrawable(new HerShapes.GlyphDrawable(
                        10, fire ? t.flameInk : t.primaryAccent));
                fWrap.addView(fImg, new FrameLayout.LayoutParams(
                        Math.round(18 * d), Math.round(18 * d), Gravity.CENTER));
                row.addView(fWrap, new LinearLayout.LayoutParams(Math.round(36 * d), Math.round(36 * d)));

                LinearLayout rowTexts = new LinearLayout(act);
                rowTexts.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams rtLp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                rtLp.leftMargin = Math.round(10 * d);

                TextView chatTitleTv = new TextView(act);
                chatTitleTv.setText("Личный чат #" + peerId);
                chatTitleTv.setTextColor(t.textPrimary);
                chatTitleTv.setTextSize(14f);
                chatTitleTv.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                rowTexts.addView(chatTitleTv);

                TextView statusTv = new TextView(act);
                statusTv.setText((fire ? "Серия " + st.streak + " дн."
                        : "Прогресс " + st.streak + " / 3")
                        + (pending ? " · Требует ответа" : " · Активно сегодня"));
                statusTv.setTextColor(t.textSecondary);
                statusTv.setTextSize(12f);
                rowTexts.addView(statusTv);

                row.addView(rowTexts, rtLp);

                // The rescue button appears only on pending chats while freezes remain.
                if (pending && freezeCount > 0) {
                    TextView frBtn = new TextView(act);
                    frBtn.setText("Спасти");
                    frBtn.setTextColor(t.onPrimaryAccent);
                    frBtn.setTextSize(12f);
                    frBtn.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                    frBtn.setPadding(Math.round(10 * d), Math.round(6 * d),
                            Math.round(10 * d), Math.round(6 * d));
                    frBtn.setBackground(HerShapes.rippleSquircle(
                            t.primaryAccent, t.primaryContainer, 0, 12 * d));
                    frBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // After spending a freeze the current sheet is dismissed and the hub
                            // is shown again to reflect the new counts.
                            ModStreaksV2.useFreezeForChat(act, peerId);
                            if (hub[0] != null) hub[0].dismiss();
                            showStreaksHubDialog(act);
                        }
                    });
                    row.addView(frBtn);
                }

                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLp.bottomMargin = Math.round(7 * d);
                listBox.addView(row, rowLp);
            }
            scroll.addView(listBox);
            // More than 4 rows caps the list at 38% of the screen height and makes it scroll. Four
            // rows or fewer simply wrap their content.
            int listMaxH = entries.size() > 4
                    ? Math.round(act.getResources().getDisplayMetrics().heightPixels * 0.38f)
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            col.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, listMaxH));
        }

        // The sheet has a single acknowledgement button with no listener, and both the second
        // button's label and its listener are null.
        hub[0] = HerSheet.showBottomSheet(
                act, t,
                "Огоньки 1-на-1",
                null,
                col,
                "Понятно",
                null,
                null, null
        );
    }

    // =========================================================================
    // Update sheet
    // =========================================================================

    public static void showUpdateSheet(final Activity act,
                                        final ModUpdater.UpdateInfo info,
                                        final Runnable onInstallClick) {
        // Bottom sheet announcing an update, with an optional subtitle and a changelog in which
        // each line is cleaned and bulleted. The primary button runs the caller's installer or
        // opens a download URL, and the secondary button opens the store page. A null info shows
        // nothing.
        if (act == null || act.isFinishing() || info == null) return;
        final HerTheme t = HerTheme.resolve(act);
        final float d = act.getResources().getDisplayMetrics().density;

        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);

        if (info.subtitle != null && !info.subtitle.isEmpty()) {
            TextView sub = new TextView(act);
            sub.setText(info.subtitle);
            sub.setTextColor(t.textSecondary);
            sub.setTextSize(13f);
            sub.setPadding(0, 0, 0, Math.round(8 * d));
            col.addView(sub);
        }

        if (info.changelog != null && !info.changelog.isEmpty()) {
            StringBuilder body = new StringBuilder();
            // Each changelog line is passed through cleanVibeText, and lines that end up empty are
            // dropped. For example, a line holding only an emoji adds no bullet.
            for (String line : info.changelog) {
                String clean = cleanVibeText(line);
                if (!clean.isEmpty())
                    body.append("• ").append(clean).append("\n");
            }
            TextView changes = new TextView(act);
            // The trim removes the trailing newline left by the last bullet. If every line was
            // dropped, the changelog chip is still added, but with no text.
            changes.setText(body.toString().trim());
            changes.setTextColor(t.textPrimary);
            changes.setTextSize(13f);
            changes.setLineSpacing(0f, 1.3f);
            int chPadH = Math.round(12 * d), chPadV = Math.round(10 * d);
            changes.setPadding(chPadH, chPadV, chPadH, chPadV);
            int chipStroke = Math.max(2, Math.round(1f * d));
            changes.setBackground(HerShapes.squircleCard(
                    t.surfaceElevated, t.strokeSubtle, chipStroke, 16 * d));
            col.addView(changes);
        }

        // An empty or missing title falls back to a label built from modVersionName.
        String sheetTitle = (info.title != null && !info.title.isEmpty())
                ? info.title : "Доступен HerMax " + info.modVersionName;
        // A missing size falls back to the plain text "APK".
        String sheetSub = "Размер: " + (info.sizeMb != null ? info.sizeMb : "APK");
        final String installBtnLabel = "Обновить сейчас";
        final String directLabel = "Открыть HerStore";

        HerSheet.showBottomSheet(
                act, t,
                sheetTitle,
                sheetSub,
                col,
                installBtnLabel,
                new View.OnClickListener() {
                    // A caller-supplied installer takes priority. Without one, the APK URL is
                    // opened, or the store page if no APK URL is set.
                    public void onClick(View v) {
                        if (onInstallClick != null) onInstallClick.run();
                        else ModUpdater.openUrl(act,
                                info.apkUrl != null && !info.apkUrl.isEmpty()
                                        ? info.apkUrl : "https://store.example/#app=hermax");
                    }
                },
                directLabel,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        ModUpdater.openUrl(act, "https://store.example/#app=hermax");
                    }
                }
        );
    }

    // =========================================================================
    // Text helpers
    // =========================================================================

    /** Strips private-use, variation-selector, arrow/symbol and emoji code points, then trims. */
    public static String cleanVibeText(String in) {
        // Null input becomes "", so callers can check isEmpty() without guarding against null.
        if (in == null) return "";
        StringBuilder b = new StringBuilder(in.length());
        int i = 0;
        while (i < in.length()) {
            // The loop walks by code point rather than by char, so surrogate pairs are tested and
            // dropped as a whole and never split.
            int cp = in.codePointAt(i);
            int cc = Character.charCount(cp);
            // For example, "Fix → bug ✨" loses U+2192 (in 2190–2BFF) and the sparkles, which lie
            // in the same range. Only the surrounding spaces remain, giving "Fix  bug" after the
            // trim. Every code point from U+1F000 upward is removed.
            boolean emoji = (cp >= 0xE000 && cp <= 0xF8FF)
                    || (cp >= 0xFE00 && cp <= 0xFE0F)
                    || (cp >= 0x2190 && cp <= 0x2BFF)
                    || (cp >= 0x1F000);
            if (!emoji) b.appendCodePoint(cp);
            i += cc;
        }
        // Only the ends are trimmed, so double spaces left inside the string where symbols were
        // removed are kept.
        return b.toString().trim();
    }
}
