/*
 * Stores and serves the mod's settings from three private SharedPreferences files, with an
 * in-memory cache for the theme and the often-read int and boolean keys. Readers go through
 * ensureHotLoaded, which fills the cache once per process under a class lock and runs two one-time
 * migrations. Typed getters then clamp the values into fixed ranges. Writers update the cached
 * field first, bump an in-memory config counter, and then persist with apply().
 * resetAllModSettings wipes the files and stored assets, restores a few keys, reloads the cache
 * and tells the other mod classes to drop theirs.
 */
package her.mod;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All state is static and shared by every caller in the process; the private constructor below
 * prevents instances.
 */
public final class ModPrefs {

    // ── Tek prefs dosyasi + tek mods dosyasi ──
    public static final String PREF_HERMAX = "hermax";
    /**
     * This separate file holds the flags behind getModFlag and setModFlag. None of its keys go
     * through the cache or bump the config counter.
     */
    public static final String PREF_MODS   = "mods";

    // ── Anahtarlar ──
    public static final String KEY_THEME_MODE          = "theme_mode";
    public static final String KEY_BUBBLE_RADIUS       = "bubble_radius_dp";
    public static final String KEY_CARD_RADIUS         = "card_radius_dp";
    public static final String KEY_CARD_ALPHA          = "card_alpha";
    public static final String KEY_PADDING_MODE        = "padding_mode";
    public static final String KEY_BAR_STYLE           = "bar_style";
    public static final String KEY_FONT_PRESET         = "font_preset";
    /**
     * getFontScale clamps this value to 80..130, so a stored 150 is read as 130.
     */
    public static final String KEY_FONT_SCALE          = "font_scale";   // % , default 100
    public static final String KEY_FONT_WEIGHT         = "font_weight";
    public static final String KEY_FONT_PATH           = "font_path";
    public static final String KEY_NICK_STYLE          = "nick_style";
    public static final String KEY_NICK_BOLD           = "nick_bold";
    public static final String KEY_MUSIC_ICON          = "music_icon";
    public static final String KEY_MUSIC_ENABLED       = "music_enabled";
    public static final String KEY_MUSIC_PATH          = "music_path";
    public static final String KEY_MUSIC_TITLE         = "music_title";
    public static final String KEY_MUSIC_ARTIST        = "music_artist";
    public static final String KEY_MUSIC_PLAYLIST      = "music_playlist";
    public static final String KEY_MUSIC_INDEX         = "music_index";
    /**
     * Both mod flags live in PREF_MODS, not PREF_HERMAX, and resetAllModSettings writes them back
     * as false.
     */
    public static final String KEY_MODS_NOREAD        = "noread";
    public static final String KEY_MODS_OFFLINE = "offline";
    public static final String KEY_FRAME_STYLE         = "frame_style";
    public static final String KEY_FRAMES_ENABLED      = "frames_enabled";
    public static final String KEY_STREAKS_ENABLED     = "streaks_enabled";
    public static final String KEY_HIDE_CALLS          = "hide_calls";   // arama butonlarini gizle
    public static final String KEY_HIDE_TYPING         = "hide_typing";  // yaziyor animasyonunu gizle (varsayilan kapali)
    public static final String KEY_HIDE_PHONE          = "hide_phone";   // telefon numarasini gizle
    public static final String KEY_CONFIRM_CALL        = "confirm_call"; // aramadan once onay iletisimi sor
    public static final String KEY_REDUCE_ANIM         = "reduce_anim";
    public static final String KEY_BYPASS_VPN          = "bypass_vpn";

    // ── Hermax Mods alanlari ──
    public static final String KEY_BADGE_TOKENS        = "badge_tokens";
    public static final String KEY_BADGE_PEERS_HERMAX  = "badge_peers_hermax";
    public static final String KEY_BADGE_REMOTE_JSON   = "badge_remote_json";
    public static final String KEY_BADGE_REMOTE_TS     = "badge_remote_ts";
    public static final String KEY_BADGE_SHOW_HERMAX   = "badge_show_hermax";
    public static final String KEY_BADGE_PEER_TAG      = "badge_peer_tag";

    /**
     * KEY_AUTO_UPDATE is the only cached key here; the timestamps and codes go through getLong and
     * putLong, which never use the cache.
     */
    public static final String KEY_UPDATE_LAST_CHECK_TS    = "update_last_check_ts";
    public static final String KEY_AUTO_UPDATE             = "auto_update";
    public static final String KEY_UPDATE_URL              = "update_url";
    public static final String KEY_UPDATE_DISMISSED_TS     = "update_dismissed_ts";
    public static final String KEY_UPDATE_DISMISSED_CODE   = "update_dismissed_code";
    public static final String KEY_UPDATE_DOWNLOADED_CODE  = "update_downloaded_code";

    public static final String KEY_WELCOME_SHOWN       = "welcome_shown";
    public static final String KEY_WELCOME_PENDING     = "welcome_pending";
    /**
     * This key survives resetAllModSettings: it is read before the file is cleared and written
     * back when it is nonzero.
     */
    public static final String KEY_MY_USER_ID          = "my_user_id";
    public static final String KEY_PEER_META           = "peer_meta_v2";

    // ── Streak ──
    public static final String PREF_STREAKS = "hermax_streaks";

    // ── Baslangic degerleri ──
    private static final String T_theme          = "violet";
    private static final int    T_bubble         = 20;
    private static final int    T_card           = 24;
    private static final int    T_alpha          = 255;
    private static final int    T_padding        = 1;
    private static final int    T_bar            = 2;
    private static final int    T_fontPreset     = 0;
    private static final int    T_fontScale      = 100;
    private static final int    T_fontWeight     = 0;
    private static final int    T_nickStyle      = 0;
    private static final int    T_musicIcon      = 0;
    private static final int    T_frameStyle     = 1;
    private static final boolean T_nickBold       = false;
    private static final boolean T_hideCalls      = false;
    private static final boolean T_hideTyping     = false;
    private static final boolean T_hidePhone      = false;
    private static final boolean T_confirmCall    = false;
    private static final boolean T_bypassVpn      = true;
    private static final boolean T_reduceAnim     = false;
    private static final boolean T_streaksEnabled = true;
    private static final boolean T_musicEnabled   = true;
    private static final boolean T_showHermaxBadge= true;
    private static final boolean T_peerTag        = true;
    private static final boolean T_framesEnabled  = true;
    private static final boolean T_autoUpdate     = true;

    // ── Config versiyon sayacı ──
    private static final AtomicInteger CONFIG_VER = new AtomicInteger(1);

    private ModPrefs() {}

    public static int getConfigVersion() { return CONFIG_VER.get(); }
    public static void bumpConfigVersion() { CONFIG_VER.incrementAndGet(); }

    // ── Context/Prefs yardimcilari ──
    public static Context ctx(Context ctxOrNull) {
        Context c = ctxOrNull;
        if (c != null) {
            Context a = c.getApplicationContext();
            return a != null ? a : c;
        }
        return Boot.app;
    }

    /**
     * All three helpers pass the context through ctx first and open their file in MODE_PRIVATE.
     */
    public static SharedPreferences prefs(Context ctxOrNull) {
        Context c = ctx(ctxOrNull);
        return c.getSharedPreferences(PREF_HERMAX, Context.MODE_PRIVATE);
    }

    public static SharedPreferences modsPrefs(Context ctxOrNull) {
        Context c = ctx(ctxOrNull);
        return c.getSharedPreferences(PREF_MODS, Context.MODE_PRIVATE);
    }

    public static SharedPreferences streakPrefs(Context ctxOrNull) {
        Context c = ctx(ctxOrNull);
        return c.getSharedPreferences(PREF_STREAKS, Context.MODE_PRIVATE);
    }

    // ── Sıcak cache ──
    private static volatile boolean hotLoaded = false;
    /**
     * The cache fields start at the defaults, so a read before a successful load, or with no
     * context at all, returns a default.
     */
    private static volatile String cThemeMode     = T_theme;
    private static volatile int    cBubbleRadius  = T_bubble;
    private static volatile int    cCardRadius    = T_card;
    private static volatile int    cCardAlpha     = T_alpha;
    private static volatile int    cPaddingMode   = T_padding;
    private static volatile int    cBarStyle      = T_bar;
    private static volatile int    cFontPreset    = T_fontPreset;
    private static volatile int    cFontScale     = T_fontScale;
    private static volatile int    cFontWeight    = T_fontWeight;
    private static volatile int    cNickStyle     = T_nickStyle;
    private static volatile int    cMusicIcon     = T_musicIcon;
    private static volatile int    cFrameStyle    = T_frameStyle;
    private static volatile boolean cNickBold       = T_nickBold;
    private static volatile boolean cHideCalls      = T_hideCalls;
    private static volatile boolean cHideTyping     = T_hideTyping;
    private static volatile boolean cHidePhone      = T_hidePhone;
    private static volatile boolean cConfirmCall    = T_confirmCall;
    private static volatile boolean cBypassVpn      = T_bypassVpn;
    private static volatile boolean cReduceAnim     = T_reduceAnim;
    private static volatile boolean cStreaksEnabled = T_streaksEnabled;
    private static volatile boolean cMusicEnabled   = T_musicEnabled;
    private static volatile boolean cShowHermaxBadge= T_showHermaxBadge;
    private static volatile boolean cPeerTag        = T_peerTag;
    private static volatile boolean cFramesEnabled  = T_framesEnabled;
    private static volatile boolean cAutoUpdate     = T_autoUpdate;

    /**
     * Uses double-checked locking: the unlocked check keeps the common path cheap, and the second
     * check inside the lock stops two threads from both loading. If anything throws, hotLoaded
     * stays false and the next call tries again.
     */
    private static void ensureHotLoaded(Context ctxOrNull) {
        if (hotLoaded) return;
        Context c = ctx(ctxOrNull);
        if (c == null) return;
        synchronized (ModPrefs.class) {
            if (hotLoaded) return;
            try {
                SharedPreferences sp = c.getSharedPreferences(PREF_HERMAX, Context.MODE_PRIVATE);
                String theme = sp.getString(KEY_THEME_MODE, T_theme);
                // Tek seferlik gecis: eski 'pixel' temasi varsayilan violet'e duser.
                if (!sp.getBoolean("v242_site_ui", false)) {
                    SharedPreferences.Editor ed = sp.edit();
                    if ("pixel".equalsIgnoreCase(theme)) {
                        theme = T_theme;
                        ed.putString(KEY_THEME_MODE, theme);
                    }
                    ed.putBoolean("v242_site_ui", true).apply();
                }
                cThemeMode    = theme;
                cBubbleRadius = sp.getInt(KEY_BUBBLE_RADIUS, T_bubble);
                cCardRadius   = sp.getInt(KEY_CARD_RADIUS, T_card);
                cCardAlpha    = sp.getInt(KEY_CARD_ALPHA, T_alpha);
                cPaddingMode  = sp.getInt(KEY_PADDING_MODE, T_padding);
                int barStyle  = sp.getInt(KEY_BAR_STYLE, T_bar);
                // Tek seferlik gecis: bar_style 1 ise 2'ye cevrilir.
                if (!sp.getBoolean("v241_lg_bar", false)) {
                    SharedPreferences.Editor ed = sp.edit();
                    if (barStyle == 1) {
                        barStyle = 2;
                        ed.putInt(KEY_BAR_STYLE, 2);
                    }
                    ed.putBoolean("v241_lg_bar", true).apply();
                }
                cBarStyle     = barStyle;
                cFontPreset   = sp.getInt(KEY_FONT_PRESET, T_fontPreset);
                cFontScale    = sp.getInt(KEY_FONT_SCALE, T_fontScale);
                cFontWeight   = sp.getInt(KEY_FONT_WEIGHT, T_fontWeight);
                cNickStyle    = sp.getInt(KEY_NICK_STYLE, T_nickStyle);
                cMusicIcon    = sp.getInt(KEY_MUSIC_ICON, T_musicIcon);
                cFrameStyle   = sp.getInt(KEY_FRAME_STYLE, T_frameStyle);
                cNickBold       = sp.getBoolean(KEY_NICK_BOLD,       T_nickBold);
                cHideCalls      = sp.getBoolean(KEY_HIDE_CALLS,      T_hideCalls);
                cHideTyping     = sp.getBoolean(KEY_HIDE_TYPING,     T_hideTyping);
                cHidePhone      = sp.getBoolean(KEY_HIDE_PHONE,      T_hidePhone);
                cConfirmCall    = sp.getBoolean(KEY_CONFIRM_CALL,    T_confirmCall);
                cBypassVpn      = sp.getBoolean(KEY_BYPASS_VPN,      T_bypassVpn);
                cReduceAnim   = sp.getBoolean(KEY_REDUCE_ANIM,     T_reduceAnim);
                cStreaksEnabled  = sp.getBoolean(KEY_STREAKS_ENABLED,  T_streaksEnabled);
                cMusicEnabled    = sp.getBoolean(KEY_MUSIC_ENABLED,    T_musicEnabled);
                cShowHermaxBadge = sp.getBoolean(KEY_BADGE_SHOW_HERMAX, T_showHermaxBadge);
                cPeerTag         = sp.getBoolean(KEY_BADGE_PEER_TAG,   T_peerTag);
                cFramesEnabled   = sp.getBoolean(KEY_FRAMES_ENABLED,   T_framesEnabled);
                cAutoUpdate      = sp.getBoolean(KEY_AUTO_UPDATE,      T_autoUpdate);
                // This is set last, so other threads never see a half-filled cache marked as
                // loaded.
                hotLoaded = true;
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Cached keys are answered from memory and ignore def, because the cache already holds the
     * default when the key is missing. Any other key is read from PREF_HERMAX, and a failure such
     * as a null context yields def.
     */
    public static boolean getBool(Context ctxOrNull, String key, boolean def) {
        ensureHotLoaded(ctxOrNull);
        if (KEY_BYPASS_VPN.equals(key))       return cBypassVpn;
        if (KEY_REDUCE_ANIM.equals(key))     return cReduceAnim;
        if (KEY_HIDE_CALLS.equals(key))      return cHideCalls;
        if (KEY_HIDE_TYPING.equals(key))     return cHideTyping;
        if (KEY_HIDE_PHONE.equals(key))      return cHidePhone;
        if (KEY_CONFIRM_CALL.equals(key))    return cConfirmCall;
        if (KEY_NICK_BOLD.equals(key))       return cNickBold;
        if (KEY_STREAKS_ENABLED.equals(key)) return cStreaksEnabled;
        if (KEY_MUSIC_ENABLED.equals(key))   return cMusicEnabled;
        if (KEY_BADGE_SHOW_HERMAX.equals(key)) return cShowHermaxBadge;
        if (KEY_BADGE_PEER_TAG.equals(key))  return cPeerTag;
        if (KEY_FRAMES_ENABLED.equals(key))  return cFramesEnabled;
        if (KEY_AUTO_UPDATE.equals(key))     return cAutoUpdate;
        try { return prefs(ctxOrNull).getBoolean(key, def); } catch (Throwable e) { return def; }
    }

    /**
     * The matching cache field is updated first, so readers see the new value at once, even before
     * apply() reaches disk. An unknown key skips the cache and is only written to the file. The
     * counter is bumped even if the write then fails.
     */
    public static void putBool(Context ctxOrNull, String key, boolean val) {
        if (KEY_BYPASS_VPN.equals(key))        cBypassVpn        = val;
        else if (KEY_REDUCE_ANIM.equals(key))     cReduceAnim     = val;
        else if (KEY_HIDE_CALLS.equals(key))      cHideCalls      = val;
        else if (KEY_HIDE_TYPING.equals(key))     cHideTyping     = val;
        else if (KEY_HIDE_PHONE.equals(key))      cHidePhone      = val;
        else if (KEY_CONFIRM_CALL.equals(key))    cConfirmCall    = val;
        else if (KEY_NICK_BOLD.equals(key))       cNickBold       = val;
        else if (KEY_STREAKS_ENABLED.equals(key)) cStreaksEnabled = val;
        else if (KEY_MUSIC_ENABLED.equals(key))   cMusicEnabled   = val;
        else if (KEY_BADGE_SHOW_HERMAX.equals(key)) cShowHermaxBadge = val;
        else if (KEY_BADGE_PEER_TAG.equals(key))  cPeerTag        = val;
        else if (KEY_FRAMES_ENABLED.equals(key))  cFramesEnabled  = val;
        else if (KEY_AUTO_UPDATE.equals(key))     cAutoUpdate     = val;
        bumpConfigVersion();
        try { prefs(ctxOrNull).edit().putBoolean(key, val).apply(); } catch (Throwable ignored) {}
    }

    /** Hizli erisim: VPN bypass ayarini cache'ten (diskten degil) okur. */
    public static boolean isBypassVpnFast() {
        // If Boot.app is null, nothing loads and the cache's initial value, true, is returned.
        ensureHotLoaded(Boot.app);
        return cBypassVpn;
    }

    /**
     * Works like getBool, but returns the raw cached value without the clamping of the typed
     * getters. So getInt(KEY_FONT_SCALE) can return 150 where getFontScale returns 130.
     */
    public static int getInt(Context ctxOrNull, String key, int def) {
        ensureHotLoaded(ctxOrNull);
        if (KEY_BUBBLE_RADIUS.equals(key)) return cBubbleRadius;
        if (KEY_CARD_RADIUS.equals(key)) return cCardRadius;
        if (KEY_CARD_ALPHA.equals(key)) return cCardAlpha;
        if (KEY_PADDING_MODE.equals(key)) return cPaddingMode;
        if (KEY_BAR_STYLE.equals(key)) return cBarStyle;
        if (KEY_FONT_PRESET.equals(key)) return cFontPreset;
        if (KEY_FONT_SCALE.equals(key)) return cFontScale;
        if (KEY_FONT_WEIGHT.equals(key)) return cFontWeight;
        if (KEY_NICK_STYLE.equals(key)) return cNickStyle;
        if (KEY_MUSIC_ICON.equals(key)) return cMusicIcon;
        if (KEY_FRAME_STYLE.equals(key)) return cFrameStyle;
        try { return prefs(ctxOrNull).getInt(key, def); } catch (Throwable e) { return def; }
    }

    /**
     * Stores the value unclamped; range limits are applied only when the value is read through the
     * typed getters.
     */
    public static void putInt(Context ctxOrNull, String key, int val) {
        if (KEY_BUBBLE_RADIUS.equals(key)) cBubbleRadius = val;
        else if (KEY_CARD_RADIUS.equals(key)) cCardRadius = val;
        else if (KEY_CARD_ALPHA.equals(key)) cCardAlpha = val;
        else if (KEY_PADDING_MODE.equals(key)) cPaddingMode = val;
        else if (KEY_BAR_STYLE.equals(key)) cBarStyle = val;
        else if (KEY_FONT_PRESET.equals(key)) cFontPreset = val;
        else if (KEY_FONT_SCALE.equals(key)) cFontScale = val;
        else if (KEY_FONT_WEIGHT.equals(key)) cFontWeight = val;
        else if (KEY_NICK_STYLE.equals(key)) cNickStyle = val;
        else if (KEY_MUSIC_ICON.equals(key)) cMusicIcon = val;
        else if (KEY_FRAME_STYLE.equals(key)) cFrameStyle = val;
        bumpConfigVersion();
        try { prefs(ctxOrNull).edit().putInt(key, val).apply(); } catch (Throwable ignored) {}
    }

    /**
     * Never uses the cache: every call asks the SharedPreferences object, and any failure returns
     * def.
     */
    public static long getLong(Context ctxOrNull, String key, long def) {
        try { return prefs(ctxOrNull).getLong(key, def); } catch (Throwable e) { return def; }
    }

    /**
     * Bumps the config counter like the other writers, so changing a timestamp also counts as a
     * configuration change.
     */
    public static void putLong(Context ctxOrNull, String key, long val) {
        bumpConfigVersion();
        try { prefs(ctxOrNull).edit().putLong(key, val).apply(); } catch (Throwable ignored) {}
    }

    /**
     * Only the theme key is cached, and for that key def is ignored.
     */
    public static String getStr(Context ctxOrNull, String key, String def) {
        ensureHotLoaded(ctxOrNull);
        if (KEY_THEME_MODE.equals(key)) return cThemeMode;
        try { return prefs(ctxOrNull).getString(key, def); } catch (Throwable e) { return def; }
    }

    /**
     * A fixed server URL that the code names, read at each request: the system property
     * mod.url.NAME replaces it, so that a run or a test points that server at this machine.
     */
    public static String url(String name, String fixed) {
        return System.getProperty("mod.url." + name, fixed);
    }

    /**
     * A null theme is cached as the default but still passed to putString as null, which removes
     * the key, so a later load also falls back to the default. Both palette cache fields are
     * cleared with it.
     */
    public static void putStr(Context ctxOrNull, String key, String val) {
        if (KEY_THEME_MODE.equals(key)) {
            cThemeMode = (val != null) ? val : T_theme;
            cachedLightPalette = null;
            cachedDarkPalette = null;
        }
        bumpConfigVersion();
        try { prefs(ctxOrNull).edit().putString(key, val).apply(); } catch (Throwable ignored) {}
    }

    // PREF_MODS bool helpers
    public static boolean getModFlag(Context ctxOrNull, String key) {
        try { return modsPrefs(ctxOrNull).getBoolean(key, false); } catch (Throwable e) { return false; }
    }

    public static void setModFlag(Context ctxOrNull, String key, boolean val) {
        try { modsPrefs(ctxOrNull).edit().putBoolean(key, val).apply(); } catch (Throwable ignored) {}
    }

    // ── Tipli getter'lar ──
    public static String getThemeMode(Context c) { ensureHotLoaded(c); return cThemeMode; }
    /**
     * Each typed getter loads the cache if needed and clamps the value into its accepted range.
     * For example, a stored bubble radius of 2 reads as 4, and 40 reads as 28.
     */
    public static int getBubbleRadiusDp(Context c) { ensureHotLoaded(c); return Math.max(4, Math.min(28, cBubbleRadius)); }
    public static int getCardRadiusDp(Context c) { ensureHotLoaded(c); return Math.max(8, Math.min(30, cCardRadius)); }
    public static int getCardAlpha(Context c) { ensureHotLoaded(c); return Math.max(180, Math.min(255, cCardAlpha)); }
    public static int getPaddingMode(Context c) { ensureHotLoaded(c); return Math.max(0, Math.min(2, cPaddingMode)); }
    public static int getBarStyle(Context c) { ensureHotLoaded(c); return Math.max(0, Math.min(2, cBarStyle)); }
    /**
     * Font preset, font weight and nick style are returned without clamping.
     */
    public static int getFontPreset(Context c) { ensureHotLoaded(c); return cFontPreset; }
    public static int getFontScale(Context c) { ensureHotLoaded(c); return Math.max(80, Math.min(130, cFontScale)); }
    public static int getFontWeight(Context c) { ensureHotLoaded(c); return cFontWeight; }
    public static int getNickStyle(Context c) { ensureHotLoaded(c); return cNickStyle; }
    public static int getMusicIcon(Context c) { ensureHotLoaded(c); return Math.max(0, Math.min(4, cMusicIcon)); }
    public static int getFrameStyle(Context c) { ensureHotLoaded(c); return Math.max(0, Math.min(8, cFrameStyle)); }
    public static boolean isFramesEnabled(Context c) { ensureHotLoaded(c); return cFramesEnabled; }
    public static boolean reduceAnim(Context c) { ensureHotLoaded(c); return cReduceAnim; }

    /**
     * An explicit string in the app_prefs file wins. A value containing DARK or ENABLED means
     * dark, and one containing LIGHT or DISABLED means light, with DARK checked first. If the key
     * is absent or matches neither, the system night bit in uiMode decides. No context, or any
     * exception, reports light.
     */
    public static boolean isDarkMode(Context c) {
        try {
            Context ctx = ctx(c);
            if (ctx == null) return false;
            String pref = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("nightmode", null);
            if (pref != null) {
                if (pref.contains("DARK") || pref.contains("ENABLED")) return true;
                if (pref.contains("LIGHT") || pref.contains("DISABLED")) return false;
            }
            int ui = ctx.getResources().getConfiguration().uiMode;
            return (ui & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable e) { return false; }
    }

    /** Rengin mevcut alfasini 0-255 katsayisiyla olcekler */
    public static int applyAlpha(int color, int alpha) {
        // Scales the existing alpha rather than replacing it. For example, color 0x80FF0000 with
        // alpha 128 keeps its RGB bits and gets 128*128/255 = 64, giving 0x40FF0000. The factor is
        // clamped to 0..255 first, and >>> keeps the extracted byte non-negative.
        int a = Math.max(0, Math.min(255, alpha));
        return (color & 0x00FFFFFF) | ((((color >>> 24) & 0xFF) * a / 255) << 24);
    }

    /**
     * The order of steps matters. The user id is read before the clear, and music is stopped
     * before its track file is deleted. clear() uses commit(), so it finishes before the restored
     * keys are queued with apply(). Only the id, when nonzero, and three booleans are rewritten;
     * every other key returns to its default.
     */
    public static void resetAllModSettings(Context ctxOrNull) {
        try {
            Context c = ctx(ctxOrNull);
            if (c == null) return;
            // Kullanici kimligi temizlemeden once okunur, sonra geri yazilir.
            long savedMyId = getLong(c, KEY_MY_USER_ID, 0L);
            ModMusic.stop();

            // Clearing also removes the two migration markers, so the reload below runs both
            // migrations again and writes the markers back.
            prefs(c).edit().clear().commit();
            if (savedMyId != 0L) {
                prefs(c).edit().putLong(KEY_MY_USER_ID, savedMyId)
                        .putBoolean(KEY_WELCOME_SHOWN, true)
                        .putBoolean(KEY_BYPASS_VPN, true)
                        .putBoolean(KEY_AUTO_UPDATE, true)
                        .apply();
            } else {
                prefs(c).edit().putBoolean(KEY_WELCOME_SHOWN, true)
                        .putBoolean(KEY_BYPASS_VPN, true)
                        .putBoolean(KEY_AUTO_UPDATE, true)
                        .apply();
            }
            // The PREF_MODS file is not cleared; only these two flags are reset to false.
            modsPrefs(c).edit().putBoolean(KEY_MODS_NOREAD, false).putBoolean(KEY_MODS_OFFLINE, false).apply();
            // Streak data is wiped entirely, with a synchronous commit.
            streakPrefs(c).edit().clear().commit();

            java.io.File ff = ModFonts.customFontFile(c);
            if (ff.exists()) { //noinspection ResultOfMethodCallIgnored
                ff.delete(); }
            java.io.File mf = ModMusic.customTrackFile(c);
            if (mf.exists()) { //noinspection ResultOfMethodCallIgnored
                mf.delete(); }
            // Kayitli parca klasorunu de sil.
            deleteRecursive(new java.io.File(c.getFilesDir(), "hermax_tracks"));
            // Guncelleme klasorunu de temizle.
            ModUpdater.cleanUpdatesDir(c);

            // Setting hotLoaded to false before ensureHotLoaded makes the cache reread the cleared
            // file. The old values are replaced by defaults plus the keys restored above, which
            // apply() has already placed in memory.
            hotLoaded = false;

            cachedLightPalette = null;
            cachedDarkPalette = null;
            ensureHotLoaded(c);

            // Each of these classes keeps its own cache and is told to drop it; markNeedsRecreate
            // is called last.
            ModFonts.invalidateCache();
            ModTheme.invalidateThemeCache();
            ModStreaks.invalidateCache();
            ModBadges.invalidateCache();
            ModFrames.invalidateCache();
            ModCore.invalidateTitleCache();
            her.mod.DuotoneUI.clearDrawableCaches();
            ModCore.markNeedsRecreate();
        } catch (Throwable ignored) {}
    }

    /**
     * Deletes depth-first, so children go before their directory, because File.delete fails on a
     * non-empty directory. listFiles returns null for a plain file or on an I/O error, and such an
     * entry is simply deleted. Failed deletes are ignored.
     */
    private static void deleteRecursive(java.io.File f) {
        if (f == null || !f.exists()) return;
        java.io.File[] kids = f.listFiles();
        if (kids != null) { for (java.io.File k : kids) deleteRecursive(k); }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    // ── Renk paleti ──
    private static volatile String cachedPaletteMode = "";
    /**
     * Both palette fields are reset to null whenever the theme is changed through putStr or
     * settings are reset.
     */
    private static volatile Palette cachedLightPalette = null;
    private static volatile Palette cachedDarkPalette = null;

    /**
     * Holds an immutable set of colour ints for one light or dark variant; every field is final
     * and set only in the constructor.
     */
    public static final class Palette {
        public final boolean dark;
        public final int bg, surface, surfaceAlt, accent, accentSoft, onAccent;
        public final int ink, inkMuted, flameBg, flameInk;

        public Palette(boolean dark, int bg, int surface, int surfaceAlt, int accent,
                       int accentSoft, int onAccent, int ink, int inkMuted, int flameBg, int flameInk) {
            this.dark = dark; this.bg = bg; this.surface = surface; this.surfaceAlt = surfaceAlt;
            this.accent = accent; this.accentSoft = accentSoft; this.onAccent = onAccent;
            this.ink = ink; this.inkMuted = inkMuted; this.flameBg = flameBg; this.flameInk = flameInk;
        }
    }

    /**
     * Nothing is stored by this method; each call resolves the theme and converts it again.
     */
    public static Palette palette(Context c) {
        // Palet cozumlenmis temadan (HerTheme) turetilir.
        return ModStudioExt.applyCustomAccent(c, HerTheme.resolve(c).toLegacyPalette(c));
    }

}
