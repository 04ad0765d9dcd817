/*
 * Adds UI around the streak state held by ModStreaks: a dismissible banner placed above the chats
 * list, a freeze button for a chat's title dialog, and the hub dialog built by HerDialogs. A
 * freeze spends one unit of a counter kept in the general prefs and sets the chat's last mutual
 * day to today. It then persists the state and invalidates both the streak cache and the title
 * cache, so the next read reloads from prefs. Whether the banner appears depends on three prefs:
 * streaks enabled, banner shown, and banner not yet dismissed.
 */
package her.mod;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

/**
 * Streak extras: chats-list discovery banner, streak freezes and the hub dialog entry point.
 */
public final class ModStreaksV2 {
    private ModStreaksV2() {}

    private static final int BANNER_VIEW_ID = 0x7f610035;
    private static final String KEY_BANNER_DISMISSED = "streak_banner_dismissed_v2";

    /**
     * A single counter of remaining freezes shared by all chats; nothing here ever adds to it.
     */
    public static final String KEY_FREEZE_COUNT = "streak_freeze_count";
    public static final String KEY_SHOW_BANNER = "show_streak_banner";

    public static boolean isBannerEnabled(Context ctx) {
        return ModPrefs.getBool(ctx, KEY_SHOW_BANNER, true);
    }

    public static int getFreezeCount(Context ctx) {
        // Starts at 2 when the pref has never been written.
        return ModPrefs.getInt(ctx, KEY_FREEZE_COUNT, 2);
    }

    private static void runOnBannerClick(Runnable r, View v) { r.run(); }
    private static void dismissDialog(AlertDialog d, View v) { d.dismiss(); }

    private static void openHubFromBanner(View v) {
        Activity a = Cb.currentActivity();
        if (a != null) showStreaksHubDialog(a);
    }

    /** Sort streak entries by streak number (descending). */
    private static int compareByStreakDesc(Map.Entry<Long, ModStreaks.StreakState> a,
                                            Map.Entry<Long, ModStreaks.StreakState> b) {
        // The arguments are swapped so that higher counts come first: 7 sorts before 4.
        return Integer.compare(b.getValue().streak, a.getValue().streak);
    }

    private static void applyFreezeFromHub(Activity act, ModStreaks.StreakState st, long today,
                                           long owner, View row) {
        int freezes = getFreezeCount(act);
        // With no freezes left nothing happens, and no message is shown.
        if (freezes <= 0) return;
        ModPrefs.putInt(act, KEY_FREEZE_COUNT, freezes - 1);
        // Freeze: the given day counts as the last mutual day.
        st.lastMutual = today;
        ModStreaks.persistState(act, owner, st);
        // Clears STATE_CACHE so that the next read reloads from prefs, which already hold the
        // values just persisted in their in-memory map.
        ModStreaks.invalidateCache();
        ModCore.invalidateTitleCache();
        Toast.makeText(act,
                "\u0417\u0430\u043c\u043e\u0440\u043e\u0437\u043a\u0430 \u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0430! \u0421\u0435\u0440\u0438\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430.",
                Toast.LENGTH_SHORT).show();
        // Reopening the hub rebuilds it with the new counter and state.
        showStreaksHubDialog(act);
    }

    public static void attachChatsWidgetBanner(Object dummy, View root) {
        if (root == null) return;
        try {
            Context ctx = root.getContext();
            if (ctx == null) return;
            if (!ModPrefs.getBool(ctx, "streaks_enabled", true)) return;
            if (!isBannerEnabled(ctx)) return;
            if (ModPrefs.getBool(ctx, KEY_BANNER_DISMISSED, false)) return;
            // Posted so that the insert runs on the UI thread after the current layout pass, when
            // the child tree is in place.
            root.post(() -> {
                try {
                    if (!(root instanceof ViewGroup)) return;
                    ViewGroup vg = (ViewGroup) root;
                    // The fixed id stops repeated calls for the same root from adding a second
                    // banner.
                    if (vg.findViewById(BANNER_VIEW_ID) != null) return;
                    // Looked up before the banner is added, so both the dismiss callback and the
                    // padding logic can refer to the list.
                    View recycler = findRecycler(vg);
                    int origTopPad = recycler != null ? recycler.getPaddingTop() : 0;
                    LinearLayout banner = buildDiscoveryBanner(ctx, () -> {
                        // The dismissal is stored first so that later attach calls return early.
                        // The banner is then removed and the list's top padding goes back to its
                        // value from before the banner.
                        ModPrefs.putBool(ctx, KEY_BANNER_DISMISSED, true);
                        View v = vg.findViewById(BANNER_VIEW_ID);
                        if (v != null) vg.removeView(v);
                        if (recycler != null) {
                            recycler.setPadding(recycler.getPaddingLeft(), origTopPad,
                                    recycler.getPaddingRight(), recycler.getPaddingBottom());
                        }
                    });
                    banner.setId(BANNER_VIEW_ID);
                    // In a LinearLayout, index 0 puts the banner above the list in the flow. Other
                    // containers that are not FrameLayouts get the same insert.
                    if (vg instanceof LinearLayout) vg.addView(banner, 0);
                    else if (vg instanceof FrameLayout) {
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.TOP);
                        int dp10 = DuotoneUI.dp(ctx, 10);
                        lp.setMargins(dp10, DuotoneUI.dp(ctx, 6), dp10, 0);
                        vg.addView(banner, lp);
                        if (recycler != null) {
                            // A FrameLayout overlays its children, so once the banner has been
                            // measured the list's top padding is raised to the banner height plus
                            // 10 dp. Padding that is already larger is left alone.
                            banner.post(() -> {
                                int topPad = banner.getHeight() + dp10;
                                if (recycler.getPaddingTop() < topPad) {
                                    recycler.setPadding(recycler.getPaddingLeft(), topPad,
                                            recycler.getPaddingRight(), recycler.getPaddingBottom());
                                }
                            });
                        }
                    } else vg.addView(banner, 0);
                } catch (Throwable t) { }
            });
        } catch (Throwable t) {
        }
    }

    /** Find the first RecyclerView-like child in the view tree. */
    private static View findRecycler(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View c = root.getChildAt(i);
            // Depth-first search: the first child whose class name contains Recycler or equals zo6
            // wins, and it is checked before descending into it.
            if (c.getClass().getName().contains("Recycler") || c.getClass().getName().equals("zo6")) return c;
            if (c instanceof ViewGroup) {
                View r = findRecycler((ViewGroup) c);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Streak discovery banner for the chats list. */
    private static LinearLayout buildDiscoveryBanner(Context ctx, Runnable onDismiss) {
        return HerDialogs.buildChatsDiscoveryBanner(ctx, onDismiss);
    }

    public static void showStreaksHubDialog(Activity act) {
        HerDialogs.showStreaksHubDialog(act);
    }

    /** Apply freeze button to a chat title dialog (call after dialog created, before show). */
    public static void attachFreezeButton(Activity act, LinearLayout box, long ownerId, AlertDialog dialog) {
        if (act == null || box == null) return;
        try {
            ModPrefs.Palette p = ModPrefs.palette(act);
            int freezes = getFreezeCount(act);
            TextView freezeBtn = new TextView(act);
            // The label shows the freeze count at the time the dialog is built and is not updated
            // afterwards.
            freezeBtn.setText("\u0417\u0430\u043c\u043e\u0440\u043e\u0437\u043a\u0430 (" + freezes + ")");
            freezeBtn.setTextColor(p.onAccent);
            freezeBtn.setTextSize(13);
            freezeBtn.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 600));
            freezeBtn.setBackground(DuotoneUI.pill(act, 0xFF0EA5E9));
            int pad = DuotoneUI.dp(act, 12);
            int padV = DuotoneUI.dp(act, 10);
            freezeBtn.setPadding(pad, padV, pad, padV);
            DuotoneUI.attachPressSpring(freezeBtn);
            // The dialog is dismissed after the click whether or not a freeze was actually spent.
            freezeBtn.setOnClickListener(v -> {
                useFreezeForChat(act, ownerId);
                if (dialog != null) dialog.dismiss();
            });
            // Index 0 puts the button first in the box, with an 8 by 1 spacer following at index
            // 1.
            box.addView(freezeBtn, 0);
            box.addView(DuotoneUI.spacer(act, 8, 1), 1);
        } catch (Throwable t) { }
    }

    /** Use freeze on specific chat (called from chat title dialog). */
    public static void useFreezeForChat(Context ctx, long ownerId) {
        ctx = ModPrefs.ctx(ctx);
        if (ctx == null) return;
        // The cache must be loaded before the lookup below; otherwise a chat with a saved streak
        // would read as missing.
        ModStreaks.ensureLoaded(ctx);
        int freezes = getFreezeCount(ctx);
        if (freezes <= 0) {
            Toast.makeText(ctx,
                    "\u0417\u0430\u043c\u043e\u0440\u043e\u0437\u043a\u0438 \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b\u0438\u0441\u044c",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        ModStreaks.StreakState st = ModStreaks.STATE_CACHE != null
                ? ModStreaks.STATE_CACHE.get(ownerId) : null;
        // Freezes are only spent on chats with a positive stored count, and this is checked before
        // the counter is decremented.
        if (st == null || st.streak <= 0) {
            Toast.makeText(ctx,
                    "\u0421\u0435\u0440\u0438\u044f \u0432 \u044d\u0442\u043e\u043c \u0447\u0430\u0442\u0435 \u0435\u0449\u0451 \u043d\u0435 \u043d\u0430\u0447\u0430\u0442\u0430",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: with 2 freezes the pref becomes 1, and the closing message reports 1.
        ModPrefs.putInt(ctx, KEY_FREEZE_COUNT, freezes - 1);
        // Freeze: today counts as the last mutual day; the stored streak count stays.
        st.lastMutual = ModStreaks.todayEpochDay();
        ModStreaks.persistState(ctx, ownerId, st);
        // Drops the in-memory cache so that every reader reloads the state just persisted.
        ModStreaks.invalidateCache();
        ModCore.invalidateTitleCache();
        Toast.makeText(ctx,
                "\u0421\u0435\u0440\u0438\u044f \u0437\u0430\u0449\u0438\u0449\u0435\u043d\u0430 \u043d\u0430 24 \u0447\u0430\u0441\u0430! \u041e\u0441\u0442\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u043c\u043e\u0440\u043e\u0437\u043e\u043a: "
                + (freezes - 1), Toast.LENGTH_SHORT).show();
    }
}
