/*
 * Adds a row of filter chips above the main chat list and filters the list that the chats widget
 * renders. attachToChatsWidget remembers the main widget and mounts the strip one frame later.
 * filterChatList receives every raw list, keeps a copy of the main one, drops hidden chats,
 * applies the active filter and counts unread chats for the unread chip label. A chip tap changes
 * the shared activeFilter and calls requestRefreshActiveList, which reruns filterChatList on the
 * saved list on the main thread and hands the result to the widget's adapter. All shared state
 * sits in static volatile fields, with weak references to the widget and the chip.
 */
package her.mod;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

// Chats screen integration: filter chips above the chat list
// and filtering of the list the chats widget renders.
public final class HerChatsHeader {
    private HerChatsHeader() {}

    public static final String FILTER_ALL = "all";
    public static final String FILTER_UNREAD = "unread";
    public static final String FILTER_DM = "dm";
    public static final String FILTER_GROUPS = "groups";
    public static final String FILTER_STREAKS = "streaks";

    /**
     * filterChatList may run off the main thread, so chip label updates and list refreshes are
     * posted through this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // View id so we can de-duplicate across rebind cycles.
    private static final int ID_FILTER_BAR_HOST = 2137063576;

    /**
     * Key of the selected chip, one of the FILTER_ constants. Every strip mount shares it, so a
     * rebuilt strip keeps the same selection.
     */
    private static volatile String activeFilter = FILTER_ALL;
    /**
     * Last main chats widget seen by attach or filter. It is held weakly so a closed screen is not
     * kept alive. openChatById and requestRefreshActiveList fall back to it.
     */
    private static volatile WeakReference<Object> activeMainWidgetRef = null;
    /**
     * Copy of the last unfiltered list given for the main widget, so a chip tap can refilter
     * without waiting for new data.
     */
    private static volatile List<Object> lastMainRawList = null;
    /**
     * Unread chip of the most recently mounted strip, whose label is rewritten when the unread
     * count changes.
     */
    private static volatile WeakReference<TextView> unreadChipRef = null;
    /**
     * Unread chat count from the last main-list pass. It also seeds the unread label when the
     * strip is rebuilt.
     */
    private static volatile int lastUnreadChatsCount = 0;

    // Remembers the main chats widget and mounts the filter strip
    // when chips are enabled; any failure leaves the screen untouched.
    public static void attachToChatsWidget(final Object chatsWidget, final View rootView) {
        try {
            // Only a ViewGroup root can host the strip, and a null widget leaves nothing to
            // filter.
            if (chatsWidget == null || !(rootView instanceof ViewGroup)) return;
            final Context ctx = rootView.getContext();
            if (ctx == null) return;
            HerPrivacy.ensureLoaded(ctx);
            StreakWidgetProvider.requestUpdate(ctx);

            String folderId = getWidgetFolderId(chatsWidget);
            // The main widget is the one with no folder id or the all-chats folder id. Because
            // getWidgetFolderId returns an empty string on failure, an unreadable widget also
            // counts as main.
            boolean isMainWidget = folderId == null || folderId.isEmpty()
                    || "all.chat.folder".equals(folderId);

            if (isMainWidget) {
                activeMainWidgetRef = new WeakReference<>(chatsWidget);
            }

            // The main widget is remembered before these checks, so refreshes still work when
            // chips are turned off by the chat_filter_chips preference, which defaults to on.
            if (!isMainWidget) return;
            if (!ModPrefs.getBool(ctx, "chat_filter_chips", true)) return;

            // Delay the mount one frame so the screen's internal tree exists.
            rootView.post(new Runnable() {
                @Override public void run() {
                    mountFilterStrip(chatsWidget, (ViewGroup) rootView);
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Reads the widget's public field e as its folder id. A missing field, a non-string value or
     * any failure gives an empty string.
     */
    private static String getWidgetFolderId(Object widget) {
        if (widget == null) return "";
        try {
            java.lang.reflect.Field f = widget.getClass().getField("e");
            Object v = f.get(widget);
            return v instanceof String ? (String) v : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    // Builds and inserts a quiet segmented filter strip above the RV.
    private static void mountFilterStrip(final Object chatsWidget, final ViewGroup rootView) {
        try {
            Context ctx = rootView.getContext();
            if (ctx == null) return;
            // Removing a strip left by an earlier bind keeps one strip per root, even when attach
            // runs again on rebind.
            View existing = rootView.findViewById(ID_FILTER_BAR_HOST);
            if (existing != null) rootView.removeView(existing);

            final HerTheme t = HerTheme.resolve(ctx);
            float density = ctx.getResources().getDisplayMetrics().density;
            // The radius is far larger than the 30 dp strip height.
            float materialRadiusDp = 999f;

            // Compact segmented control anchored at the top of the root view.
            LinearLayout outer = new LinearLayout(ctx);
            outer.setId(ID_FILTER_BAR_HOST);
            outer.setOrientation(LinearLayout.VERTICAL);
            // Insets are scaled by density, for example 12 dp becomes 36 px at density 3.
            int horizontalInset = Math.round(12f * density);
            int verticalInset = Math.round(6f * density);
            outer.setPadding(horizontalInset, verticalInset, horizontalInset, verticalInset);

            final HorizontalScrollView scroll = new HorizontalScrollView(ctx);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.setClipToPadding(false);
            FrameLayout container = new FrameLayout(ctx);
            int padH = Math.round(3.5f * density);
            int padV = Math.round(3.5f * density);
            container.setPadding(padH, padV, padH, padV);
            // Elevated surface colour with alpha 228 in dark themes and 242 in light ones.
            int outerFill = ModPrefs.applyAlpha(t.surfaceElevated, t.isDark ? 228 : 242);
            // The stroke is at least 2 px, even on low-density screens where the density rounds to
            // 1.
            container.setBackground(HerShapes.squircleCard(outerFill, t.strokeSubtle, Math.max(2, Math.round(density)), materialRadiusDp * density));

            // The pill is added to the FrameLayout before the chip row, so the chips draw on top
            // of it. It starts at 58×30 dp at the left edge and is moved under the active chip by
            // HerMotion.
            View pill = new View(ctx);
            pill.setBackground(HerShapes.squircleCard(t.primaryAccent, 0, 0, materialRadiusDp * density));
            FrameLayout.LayoutParams pillLp = new FrameLayout.LayoutParams(Math.round(58f * density), Math.round(30f * density));
            container.addView(pill, pillLp);

            final LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            // Each entry is a key followed by a label. The unread label gets a " · N" suffix when
            // the last pass counted unread chats, for example a count of 4 gives "Непрочитанные ·
            // 4".
            final String[][] defs = new String[][]{
                    {FILTER_ALL, "Все"},
                    {FILTER_UNREAD, lastUnreadChatsCount > 0 ? ("Непрочитанные \u00b7 " + lastUnreadChatsCount) : "Непрочитанные"},
                    {FILTER_DM, "Личные"},
                    {FILTER_GROUPS, "Группы"},
                    {FILTER_STREAKS, "Огоньки"}
            };

            // Indexes match defs, so the click handler can restyle every chip by index.
            final TextView[] chips = new TextView[defs.length];
            for (int i = 0; i < defs.length; i++) {
                final String key = defs[i][0];
                boolean selected = key.equals(activeFilter);
                final TextView chip = new TextView(ctx);
                chip.setText(defs[i][1]);
                chip.setTextSize(12.5f);
                chip.setSingleLine(true);
                chip.setGravity(Gravity.CENTER);
                chip.setPadding(Math.round(13f * density), verticalInset, Math.round(13f * density), verticalInset);
                chip.setTypeface(Typeface.create("sans-serif-medium", selected ? Typeface.BOLD : Typeface.NORMAL));
                chip.setTextColor(selected ? t.onPrimaryAccent : t.textSecondary);
                chips[i] = chip;

                if (FILTER_UNREAD.equals(key)) {
                    unreadChipRef = new WeakReference<>(chip);
                }

                chip.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Tapping the chip that is already active does nothing. Otherwise the tap
                        // restyles all chips, slides the pill to the tapped chip's left and width,
                        // and refilters the list.
                        if (key.equals(activeFilter)) return;
                        HerMotion.hapticTick(v);
                        activeFilter = key;
                        for (int i = 0; i < chips.length; i++) {
                            boolean active = defs[i][0].equals(activeFilter);
                            chips[i].setTextColor(active ? t.onPrimaryAccent : t.textSecondary);
                            chips[i].setTypeface(Typeface.create("sans-serif-medium", active ? Typeface.BOLD : Typeface.NORMAL));
                        }
                        HerMotion.animateIndicatorPill(pill, v.getLeft(), v.getWidth(), true);
                        requestRefreshActiveList();
                    }
                });

                // Long-press on the "all" chip opens the private vault.
                if (FILTER_ALL.equals(key)) {
                    // The vault opens with the captured widget, and only when an Activity can be
                    // found from the context.
                    chip.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override public boolean onLongClick(View v) {
                            HerMotion.hapticConfirm(v);
                            Activity act = HerDialogs.findActivity(ctx);
                            if (act != null) {
                                HerPrivacy.unlockAndOpenVault(act, chatsWidget);
                            }
                            return true;
                        }
                    });
                }

                // Chips use the same 30 dp height as the pill, so the pill lines up behind them.
                row.addView(chip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(30f * density)));
            }

            container.addView(row, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            scroll.addView(container);
            outer.addView(scroll, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // With a FrameLayout root, these params pin the strip to the top and let it span the
            // full width.
            rootView.addView(outer, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP));

            // Places the pill under the active chip once that chip has a width. It then adds top
            // padding to the list so the list starts below the strip, and below the header view
            // when that view is visible.
            Runnable setupPill = new Runnable() {
                @Override public void run() {
                    // This runs from delayed posts, so a strip already detached by a later mount
                    // or a closed screen is skipped.
                    if (!outer.isAttachedToWindow()) return;
                    for (int i = 0; i < defs.length; i++) {
                        if (defs[i][0].equals(activeFilter) && chips[i].getWidth() > 0) {
                            HerMotion.animateIndicatorPill(pill, chips[i].getLeft(), chips[i].getWidth(), false);
                            break;
                        }
                    }
                    View recycler = findRecyclerView(rootView);
                    if (recycler == null) return;
                    // Push header + recycler below filter strip,
                    // with a fallback height while the strip is not measured yet.
                    int filterHeight = outer.getHeight();
                    // Before the strip is measured it counts as 48 dp, for example 144 px at
                    // density 3.
                    if (filterHeight <= 0) filterHeight = Math.round(48f * density);
                    int topOffset = filterHeight;
                    View header = rootView.findViewById(2137063477);
                    if (header != null && header.getVisibility() == View.VISIBLE) {
                        ViewGroup.LayoutParams hp = header.getLayoutParams();
                        if (hp instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) hp;
                            // Checking first avoids a relayout on every one of the three runs.
                            if (mp.topMargin != filterHeight) {
                                mp.topMargin = filterHeight;
                                header.setLayoutParams(mp);
                            }
                        }
                        int headerHeight = header.getHeight();
                        if (headerHeight <= 0) headerHeight = Math.round(54f * density);
                        // Example at density 3 with nothing measured yet: 144 + 162 + 24 = 330 px
                        // of top padding.
                        int recyclerTopOffset = filterHeight + headerHeight + Math.round(8f * density);
                        if (recycler.getPaddingTop() != recyclerTopOffset) {
                            recycler.setPadding(recycler.getPaddingLeft(), recyclerTopOffset,
                                    recycler.getPaddingRight(), recycler.getPaddingBottom());
                            // Turning off padding clipping lets rows scroll up under the strip
                            // instead of being cut at the padding edge.
                            if (recycler instanceof ViewGroup) ((ViewGroup) recycler).setClipToPadding(false);
                        }
                        return;
                    }
                    // With no visible header, the list is padded only by the strip height.
                    if (recycler.getPaddingTop() != topOffset) {
                        recycler.setPadding(recycler.getPaddingLeft(), topOffset,
                                recycler.getPaddingRight(), recycler.getPaddingBottom());
                        if (recycler instanceof ViewGroup) ((ViewGroup) recycler).setClipToPadding(false);
                    }
                }
            };
            // Runs now and again after 180 ms and 550 ms, because the strip, chips and header may
            // not be measured on the first pass. The equality checks make the repeat runs cheap.
            outer.post(setupPill);
            outer.postDelayed(setupPill, 180L);
            outer.postDelayed(setupPill, 550L);

        } catch (Throwable ignored) {}
    }

    /**
     * Looks only at the direct children of root and returns the first whose class, or any
     * superclass, has a name containing Recycler. Deeper descendants are not searched, and null
     * means no match.
     */
    private static android.view.View findRecyclerView(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View ch = root.getChildAt(i);
            if (ch == null) {
                continue;
            }
            Class<?> c = ch.getClass();
            while (c != null && c != Object.class) {
                if (c.getName().contains("Recycler")) {
                    return ch;
                }
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Returns the list the widget should render. A null list stays null, and a missing context or
     * any failure returns the raw list unchanged.
     */
    public static List<?> filterChatList(Object chatsWidget, List<?> rawList) {
        if (rawList == null) return null;
        try {
            Context ctx = ModPrefs.ctx(null);
            if (ctx == null) return rawList;
            HerPrivacy.ensureLoaded(ctx);

            String folderId = getWidgetFolderId(chatsWidget);
            boolean isMainWidget = folderId == null || folderId.isEmpty()
                    || "all.chat.folder".equals(folderId);

            if (isMainWidget) {
                activeMainWidgetRef = new WeakReference<>(chatsWidget);
                // The copy keeps later changes the caller makes to rawList out of what a chip
                // refresh refilters.
                lastMainRawList = new ArrayList<>(rawList);
            }

            // The chip filter applies only to the main widget with chips enabled. Other widgets
            // always use FILTER_ALL, so they only lose hidden chats.
            String currentFilter = isMainWidget
                    && ModPrefs.getBool(ctx, "chat_filter_chips", true)
                    ? activeFilter : FILTER_ALL;

            List<Object> filtered = new ArrayList<>(rawList.size());
            int unreadChatsCount = 0;
            for (Object item : rawList) {
                if (item == null) continue;
                // The summary is recorded before the hidden check, so hidden chats are still
                // recorded. They are skipped before counting, so they never add to the unread
                // total.
                HerPrivacy.updateChatSummaryFromQh3(ctx, item);
                long chatId = HerCoreV3.getQh3ChatId(item);
                if (HerPrivacy.isChatHidden(ctx, chatId)) continue;
                int unread = HerCoreV3.getQh3Unread(item);
                // Counting happens before the chip filter, so the unread label shows the same
                // number whichever chip is active.
                if (unread > 0) unreadChatsCount++;
                if (!FILTER_ALL.equals(currentFilter)) {
                    long peerId = HerCoreV3.getQh3PeerId(item);
                    // A positive peer id marks a direct chat. Anything else, including an
                    // unreadable peer, is treated as a group.
                    boolean isDm = peerId > 0L;
                    if (FILTER_UNREAD.equals(currentFilter) && unread <= 0) continue;
                    if (FILTER_DM.equals(currentFilter) && !isDm) continue;
                    if (FILTER_GROUPS.equals(currentFilter) && isDm) continue;
                    // Streaks count only direct chats whose active streak is positive.
                    if (FILTER_STREAKS.equals(currentFilter) && (!isDm
                            || ModStreaks.getActiveStreak(ctx, chatId, true) <= 0)) continue;
                }
                filtered.add(item);
            }

            final int unreadCopy = unreadChatsCount;
            // Only the main widget updates the count, and only when it changes, so a label update
            // is not posted on every pass.
            if (isMainWidget && unreadCopy != lastUnreadChatsCount) {
                lastUnreadChatsCount = unreadCopy;
                // The chip is updated on the main thread. If no strip has been mounted, or the
                // chip was collected, nothing is shown.
                MAIN.post(new Runnable() { @Override public void run() {
                    TextView chip = unreadChipRef != null ? unreadChipRef.get() : null;
                    if (chip != null) {
                        chip.setText(unreadCopy > 0 ? ("Непрочитанные \u00b7 " + unreadCopy)
                                : "Непрочитанные");
                    }
                }});
            }
            return filtered;
        } catch (Throwable ignored) {
            return rawList;
        }
    }

    /**
     * Opens a chat by calling x1(long) on the given widget, or on the remembered main widget when
     * none is given. A zero id or no widget does nothing, and failures are swallowed.
     */
    public static void openChatById(Activity activity, Object chatsWidget, long chatId) {
        if (chatId == 0L) return;
        try {
            Object w = chatsWidget != null
                    ? chatsWidget
                    : activeMainWidgetRef != null ? activeMainWidgetRef.get() : null;
            if (w != null) {
                Method x1 = w.getClass().getMethod("x1", long.class);
                x1.invoke(w, chatId);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Posted to the main thread so the adapter is touched only there. Nothing happens until
     * filterChatList has seen the main widget at least once.
     */
    public static void requestRefreshActiveList() {
        MAIN.post(new Runnable() { @Override public void run() {
            try {
                Object widget = activeMainWidgetRef != null ? activeMainWidgetRef.get() : null;
                List<?> raw = lastMainRawList;
                if (widget == null || raw == null) return;
                // This also refreshes the stored raw copy and the unread count. The result goes to
                // I(List) on the adapter held in the widget's field u.
                List<?> filtered = filterChatList(widget, raw);
                Field adapterField = widget.getClass().getField("u");
                Object adapter = adapterField.get(widget);
                if (adapter != null) {
                    adapter.getClass().getMethod("I", List.class).invoke(adapter, filtered);
                }
            } catch (Throwable ignored) {}
        }});
    }

}
