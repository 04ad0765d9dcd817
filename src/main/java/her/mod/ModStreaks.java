/*
 * Tracks a per-peer day streak: incoming and outgoing messages stamp the local day each side last
 * wrote, and a day on which both sides wrote extends or restarts the count. All state lives in
 * STATE_CACHE. ensureLoaded fills it once from the streak prefs, persistState writes it back field
 * by field, and every change also invalidates the title cache in ModCore. Reads in
 * getRawStreakDays lazily zero a streak whose last mutual day is two or more days old.
 * decorateTitle turns the count into a flame icon plus a number appended to a chat title.
 */
package her.mod;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;

import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-chat streaks.
 *
 * - Each side (incoming / outgoing) records the last local day it wrote.
 * - When both sides wrote on the same day: streak+1 if the previous mutual day was yesterday,
 *   otherwise streak=1.
 * - A gap of two or more days since the last mutual day resets the streak to 0.
 * - The flame and count are shown in the title from 3 days on.
 * - Persisted in the streak prefs as in_/out_/mut_/cnt_ keys.
 */
public final class ModStreaks {
    private ModStreaks() {}

    /**
     * Mutable per-peer record. The day fields hold local day numbers from epochDay, with -1
     * meaning that side or a mutual day was never seen. Instances are shared through STATE_CACHE
     * and changed in place.
     */
    static final class StreakState {
        public int streak;
        public long inDay = -1;  // incoming day
        public long outDay = -1; // outgoing day
        public long lastMutual = -1;

        private StreakState() {}
    }
    /**
     * Keyed by peer id and filled lazily by ensureLoaded, so readers must call it first.
     * invalidateCache empties it and forces a full reload from prefs on the next call.
     */
    public static final ConcurrentHashMap<Long, StreakState> STATE_CACHE = new ConcurrentHashMap<>();

    /**
     * Volatile so that the unlocked fast-path check in ensureLoaded sees a value set inside the
     * lock by another thread.
     */
    private static volatile boolean cacheLoaded;

    /** Cached flame drawables per (size,bg,color) to avoid recreating on every item. */
    private static final ConcurrentHashMap<String, Drawable> FLAME_CACHE = new ConcurrentHashMap<>();

    /** Drops all in-memory state and marks the on-disk cache for reload. */
    public static void invalidateCache() {
        // Clearing the map only discards memory; the persisted values remain and are read back on
        // the next ensureLoaded.
        STATE_CACHE.clear();
        FLAME_CACHE.clear();
        cacheLoaded = false;
        ModCore.invalidateTitleCache();
    }

    // One-minute-cached timezone offset, so TimeZone.getDefault() is not queried on every call.
    private static volatile long cachedTzOffsetMs;
    private static volatile long cachedTzCheckedAt;

    /**
     * Re-reads the zone offset when the last check is older than 60000 ms or has never happened
     * (zero). The offset is taken for the current instant, not for any timestamp later passed to
     * epochDay.
     */
    private static long tzOffsetMs() {
        long now = System.currentTimeMillis();
        if (now - cachedTzCheckedAt > 60_000L || cachedTzCheckedAt == 0L) {
            cachedTzCheckedAt = now;
            cachedTzOffsetMs = TimeZone.getDefault().getOffset(now);
        }
        return cachedTzOffsetMs;
    }

    /** Local day number in the default time zone, counted from the Unix epoch. */
    public static long epochDay(long timeMs) {
        // Non-positive timestamps map to -1, which callers treat as an unknown day.
        if (timeMs <= 0) return -1;
        // Shifts to local wall-clock time before the integer division, so days roll over at local
        // midnight. Example with a +3 h offset (10,800,000 ms): 172,799,000 ms becomes
        // 183,599,000, which divides by 86,400,000 to day 2, while the UTC day would be 1.
        long localMs = timeMs + tzOffsetMs();
        return localMs / (24L * 60L * 60L * 1000L);
    }

    public static long todayEpochDay() { return epochDay(System.currentTimeMillis()); }

    /** Lazily populate STATE_CACHE from the streak prefs. Must be called before reads. */
    public static void ensureLoaded(Context ctx) {
        // Double-checked locking: the unlocked check skips the monitor once loading is done, and
        // the second check inside it stops two threads from loading twice.
        if (cacheLoaded) return;
        synchronized (ModStreaks.class) {
            if (cacheLoaded) return;
            ctx = ModPrefs.ctx(ctx);
            // Returning without setting cacheLoaded lets a later call with a usable context retry.
            if (ctx == null) return;
            SharedPreferences sp = ModPrefs.streakPrefs(ctx);
            for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
                String k = e.getKey();
                Object v = e.getValue();
                if (k == null || v == null) continue;
                // keys: in_/out_/mut_/cnt_ followed by the peer id
                int sep = k.indexOf('_');
                // Skips keys with no underscore, with one at the start, or with one as the last
                // character, since there would be no prefix or no id.
                if (sep <= 0 || sep >= k.length() - 1) continue;
                String prefix = k.substring(0, sep);
                try {
                    // A non-numeric id throws here, and the catch drops the entry. Any key that
                    // parses, even with an unknown prefix, still gets an empty StreakState in the
                    // map.
                    long id = Long.parseLong(k.substring(sep + 1));
                    StreakState st = STATE_CACHE.computeIfAbsent(id, x -> new StreakState());
                    if ("in".equals(prefix) && v instanceof Number) st.inDay = ((Number) v).longValue();
                    else if ("out".equals(prefix) && v instanceof Number) st.outDay = ((Number) v).longValue();
                    else if ("mut".equals(prefix) && v instanceof Number) st.lastMutual = ((Number) v).longValue();
                    else if ("cnt".equals(prefix) && v instanceof Number) st.streak = ((Number) v).intValue();
                } catch (Throwable t) { }
            }
            // Set only after every entry is applied, so the fast path never sees a half-filled
            // map.
            cacheLoaded = true;
        }
    }

    /**
     * Developer-only: mark the chat as mutually active today and lift its streak to at least 3.
     */
    public static synchronized boolean forceDeveloperStart(Context ctx, long peerId,
                                                           boolean hasPeer) {
        ctx = ModPrefs.ctx(ctx);
        if (ctx == null) return false;
        // Nothing changes for a missing peer, the zero id, or a user that ModBadges does not
        // report as a developer.
        if (!hasPeer || peerId == 0) return false;
        if (!ModBadges.isDeveloper(ctx)) return false;
        // Static synchronized methods lock ModStreaks.class, the same monitor ensureLoaded takes,
        // so this reentrant call does not block.
        ensureLoaded(ctx);
        long today = todayEpochDay();
        StreakState st = STATE_CACHE.get(peerId);
        if (st == null) {
            st = new StreakState();
            STATE_CACHE.put(peerId, st);
        }
        st.inDay = today;
        st.outDay = today;
        st.lastMutual = today;
        // A higher existing count is kept; only counts below 3 are raised, so the title shows the
        // flame at once.
        if (st.streak < 3) st.streak = 3;
        persistState(ctx, peerId, st);
        ModCore.invalidateTitleCache();
        return true;
    }

    /** Record a chat message on its own day; the sender decides whether it counts as outgoing. */
    public static void observeChat(long peerId, boolean hasPeer,
                                   long selfId, long senderId, long timestampMs) {
        // Zero ids and non-positive timestamps are ignored. Every message is also ignored when the
        // streaks_enabled pref is off (it defaults to on).
        if (!hasPeer || peerId == 0 || selfId == 0 || timestampMs <= 0) return;
        try {
            Application app = Boot.app;
            if (app == null) return;
            if (!ModPrefs.getBool(app, "streaks_enabled", true)) return;
            long day = epochDay(timestampMs);
            if (day <= 0) return;
            // Reject message too old (> 1 day from today)
            if (todayEpochDay() - day > 1L) return;
            // Any sender other than selfId counts as the incoming side.
            boolean isOutgoing = (senderId == selfId);
            recordSideForDay(app, peerId, isOutgoing, day);
        } catch (Throwable t) {
        }
    }

    /** Record a message sent by the user today. */
    public static void recordOutgoing(long peerId, boolean hasPeer) {
        if (!hasPeer || peerId == 0) return;
        try {
            Application app = Boot.app;
            if (app == null) return;
            if (!ModPrefs.getBool(app, "streaks_enabled", true)) return;
            // Always stamps the current local day, unlike observeChat, which uses the message
            // timestamp.
            recordSideForDay(app, peerId, true, todayEpochDay());
        } catch (Throwable t) {
        }
    }

    /**
     * Holds the class lock so that concurrent messages for the same peer do not interleave the
     * read-modify-write of its StreakState.
     */
    private static synchronized void recordSideForDay(Context ctx, long peerId, boolean isOutgoing, long day) {
        ensureLoaded(ctx);
        StreakState st = STATE_CACHE.get(peerId);
        if (st == null) { st = new StreakState(); STATE_CACHE.put(peerId, st); }
        boolean dirty = false;
        // Mark the side that wrote as seen on this day
        if (isOutgoing) {
            // Side days only move forward, so replayed or older messages leave the state and the
            // dirty flag untouched.
            if (day > st.outDay) { st.outDay = day; dirty = true; }
        } else {
            if (day > st.inDay) { st.inDay = day; dirty = true; }
        }
        // Gap of two or more days since the last mutual day: reset before counting this day.
        if (st.lastMutual > 0 && (day - st.lastMutual) > 1L && st.streak != 0) {
            st.streak = 0; dirty = true;
        }
        // Both sides wrote on this day: continue the streak if yesterday was mutual, else restart
        if (st.inDay == day && st.outDay == day && st.lastMutual < day) {
            // Example: with lastMutual 10 and streak 5, both sides writing on day 11 gives 6,
            // while both writing on day 13 gives 1 after the reset above.
            if (st.lastMutual == day - 1L) {
                st.streak = st.streak + 1;
            } else {
                st.streak = 1;
            }
            st.lastMutual = day;
            dirty = true;
        }
        if (dirty) {
            // Persist first, then invalidate the title cache.
            persistState(ctx, peerId, st);
            ModCore.invalidateTitleCache();
        }
    }

    /** Writes all fields of the given state to the streak prefs. */
    public static void persistState(Context ctx, long peerId, StreakState st) {
        // apply() writes to disk asynchronously, but the prefs object's in-memory map updates
        // immediately, so a reload through getAll in ensureLoaded sees these values.
        SharedPreferences.Editor ed = ModPrefs.streakPrefs(ctx).edit();
        ed.putLong("in_" + peerId, st.inDay);
        ed.putLong("out_" + peerId, st.outDay);
        ed.putLong("mut_" + peerId, st.lastMutual);
        ed.putInt("cnt_" + peerId, st.streak);
        ed.apply();
    }

    /** Read streak number for peerId. Returns 0 if gap ≥2 days (zombie reset). */
    public static int getRawStreakDays(Context ctx, long peerId, boolean hasPeer) {
        if (!hasPeer || peerId == 0) return 0;
        try {
            ctx = ModPrefs.ctx(ctx);
            if (ctx == null) return 0;
            if (!ModPrefs.getBool(ctx, "streaks_enabled", true)) return 0;
            ensureLoaded(ctx);
            StreakState st = STATE_CACHE.get(peerId);
            // A missing state, a non-positive count or no mutual day yet all read as 0.
            if (st == null || st.streak <= 0 || st.lastMutual <= 0) return 0;
            long today = todayEpochDay();
            // if ≥2 days from last mutual → reset
            if (today - st.lastMutual > 1L) {
                st.streak = 0;
                ModPrefs.streakPrefs(ctx).edit().putInt("cnt_" + peerId, 0).apply();
                // Drop the cached decorated title too, so a stale count is not shown.
                ModCore.invalidateTitleCache();
                return 0;
            }
            return st.streak;
        } catch (Throwable t) { return 0; }
    }

    public static int getActiveStreak(Context ctx, long peerId, boolean hasPeer) {
        int raw = getRawStreakDays(ctx, peerId, hasPeer);
        // Counts of 1 and 2 are still building up and are not shown as active, so they map to 0.
        return raw >= 3 ? raw : 0;
    }

    /** Count chats with active streak (≥3 days, mutual activity today or yesterday). */
    public static int countActiveStreaks(Context ctx) {
        int count = 0;
        try {
            // Reads the cache directly and does not check streaks_enabled. A lapsed count is not
            // zeroed here; it is only excluded by the day test below.
            ensureLoaded(ctx);
            long today = todayEpochDay();
            for (StreakState st : STATE_CACHE.values()) {
                // Same rule as getActiveStreak: a count of at least 3 and a mutual day today or
                // yesterday.
                if (st.streak >= 3 && (today - st.lastMutual) <= 1L) count++;
            }
        } catch (Throwable t) {
        }
        return count;
    }

    private static Drawable getCachedFlameDrawable(Context ctx, int bgColor, int flameColor, int sizePx) {
        // Drawables are shared, not copied, across every span that uses the same size and colours,
        // so callers must not change their bounds or state.
        String key = sizePx + ":" + bgColor + ":" + flameColor;
        Drawable cached = FLAME_CACHE.get(key);
        if (cached != null) return cached;
        // Bounds memory by emptying the whole cache once it holds more than 24 entries, rather
        // than evicting a single entry.
        if (FLAME_CACHE.size() > 24) FLAME_CACHE.clear();
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(bgColor);
        Paint flame = new Paint(Paint.ANTI_ALIAS_FLAG);
        flame.setStyle(Paint.Style.FILL);
        flame.setColor(flameColor);
        // A circle radius of 0.48 of the size leaves a thin margin inside the bitmap. For 48 px
        // that is a 23.04 px radius around (24, 24), with the flame path built at 13.44.
        canvas.drawCircle(sizePx * 0.5f, sizePx * 0.5f, sizePx * 0.48f, p);
        Path flamePath = new Path();
        DuotoneUI.buildFlamePath(flamePath, sizePx * 0.5f, sizePx * 0.5f, sizePx * 0.28f);
        canvas.drawPath(flamePath, flame);
        Drawable drawable = new BitmapDrawable(ctx.getResources(), bitmap);
        // ImageSpan draws using the drawable's bounds, so they are set to the full bitmap size
        // here.
        drawable.setBounds(0, 0, sizePx, sizePx);
        FLAME_CACHE.put(key, drawable);
        return drawable;
    }

    /** Decorate title with the flame icon and the count. */
    public static CharSequence decorateTitle(Context ctx, CharSequence title,
                                             long peerId, boolean hasPeer,
                                             int iconSizePx, boolean showIfZero) {
        // A null title, a missing peer or the disabled pref returns the title unchanged.
        if (title == null) return title;
        if (!hasPeer || peerId == 0) return title;
        try {
            ctx = ModPrefs.ctx(ctx);
            if (ctx == null) return title;
            if (!ModPrefs.getBool(ctx, "streaks_enabled", true)) return title;
            int streak = getRawStreakDays(ctx, peerId, true);
            // Below 3 the title is left alone, unless showIfZero asks for the muted placeholder.
            if (streak < 3 && !showIfZero) return title; // inactive — don't clutter
            ModPrefs.Palette p = ModPrefs.palette(ctx);
            SpannableStringBuilder ssb;
            // An incoming SpannableStringBuilder is appended to in place, so decorating the same
            // builder twice adds two flames.
            if (title instanceof SpannableStringBuilder) {
                ssb = (SpannableStringBuilder) title;
            } else {
                ssb = new SpannableStringBuilder(title);
            }
            ssb.append("  \u200B"); // invisible spacer for image to anchor
            // The image span covers only the final zero-width character. The two spaces before it
            // separate the icon from the title text.
            int spanStart = ssb.length() - 1;
            // Defaults to 16 dp when the caller passes zero or a negative size.
            int sizePx = iconSizePx > 0 ? iconSizePx : DuotoneUI.dp(ctx, 16);
            boolean active = streak >= 3;
            Drawable fire = getCachedFlameDrawable(ctx,
                    active ? p.flameBg : p.surfaceAlt,
                    active ? p.flameInk : p.inkMuted,
                    sizePx);
            ImageSpan flameSpan = new ImageSpan(fire, ImageSpan.ALIGN_CENTER);
            ssb.setSpan(flameSpan, spanStart, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Active counts show as the bare number, such as " 5". A count of 1 or 2 shows
            // progress, such as " 2/3". Zero uses the fixed label.
            String digits = active
                    ? (" " + streak)
                    : (streak > 0 ? " " + streak + "/3" : " \u041d\u0430\u0447\u0430\u0442\u044c");
            int digitsStart = ssb.length();
            ssb.append(digits);
            ssb.setSpan(new ForegroundColorSpan(active ? p.accent : p.inkMuted), digitsStart, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Active digits are drawn at 84% of the title size and inactive ones at 76%.
            ssb.setSpan(new RelativeSizeSpan(active ? 0.84f : 0.76f), digitsStart, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ssb;
        } catch (Throwable t) {
            // Any failure falls back to the title as it was passed in.
            return title;
        }
    }

    public static CharSequence decorateTitle(Context ctx, CharSequence title,
                                             long peerId, boolean hasPeer, int iconSizePx) {
        // The short form never decorates counts below 3.
        return decorateTitle(ctx, title, peerId, hasPeer, iconSizePx, false);
    }
}
