/*
 * Keeps a per-user table of badge ids in memory, loads it from preferences and refreshes it from a
 * remote JSON store, either all at once or for one user. It also redeems or inspects badge codes
 * over HTTP and draws badge icons inline after names in text. Callers first go through
 * ensureLoaded, which seeds the static CLOUD_BADGES map from the saved JSON. Network work runs on
 * a two-thread pool and results come back on the main thread. Every change to the map is saved
 * with persistCloudMap and announced through refreshCaches, so other modules drop their derived
 * caches.
 */
package her.mod;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HerBadgesV3 {
    private static final String REDEEM_API_URL = "https://redeem-api.example/api/redeem";
    private static final String RTDB_CLOUD_BADGES = "https://badges-db.example/app/cloudBadges";
    private static final String PREF_CLOUD_MAP = "cloud_badges_v3_json";
    private static final String PREF_LAST_CHAT = "her_last_chat_id";
    private static final String USER_AGENT = "HerMax/2.3 (Android)";
    /**
     * Caps how many icons appendBadgesToSpannable adds after one name, even when a user has more
     * badges.
     */
    private static final int MAX_INLINE_BADGES = 3;
    /**
     * User id that getOrderedBadgeIds and hasAnyBadges always treat as having the full fixed set
     * owner, verified, dev, hermax and friend, whatever the cloud data says.
     */
    private static final long CREATOR_UID = 130431202L;
    /**
     * Minimum gap between two bulk downloads started by syncAllAsync without force; its blocking
     * counterpart uses a shorter 15 second window of its own.
     */
    private static final long BULK_COOLDOWN_MS = 60_000L;
    /**
     * Minimum gap between two single-user fetches for the same id in fetchPeerBlocking.
     */
    private static final long PEER_COOLDOWN_MS = 45_000L;

    /**
     * User id to a normalized, de-duplicated, priority-sorted and unmodifiable list of badge ids.
     * Only updatePeerEntry, the bulk replace pass and fetchPeerBlocking's removal change it, and
     * persistCloudMap writes it back to preferences.
     */
    private static final ConcurrentHashMap<Long, List<String>> CLOUD_BADGES = new ConcurrentHashMap<>();
    /**
     * Time of the last single-user request per id. It is recorded before the request runs, so a
     * failed request also starts the cooldown.
     */
    private static final ConcurrentHashMap<Long, Long> LAST_PEER_FETCH_MS = new ConcurrentHashMap<>();
    /**
     * Rendered icons keyed by catalog id and pixel size. Callers get the same Drawable instance
     * back.
     */
    private static final ConcurrentHashMap<String, Drawable> ICON_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, Path> SCALLOP_CACHE = new ConcurrentHashMap<>();
    /**
     * Two worker threads shared by the redeem, inspect and sync requests, so at most two of them
     * run at once.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set once the saved map has been read. After that, ensureLoaded returns at its first check
     * without locking.
     */
    private static volatile boolean cacheLoaded = false;
    private static volatile long lastBulkSyncMs = 0L;
    /**
     * Zero means unknown. setLastViewedChatId ignores zero, and ensureLoaded only fills this from
     * preferences while it is still zero.
     */
    private static volatile long lastViewedChatId = 0L;

    private HerBadgesV3() {}

    public interface RedeemCallback {
        void onResult(RedeemResult result);
    }

    public interface InspectCallback {
        void onResult(CodeInfo info);
    }

    /**
     * Outcome of a redeem attempt. On failure, error holds a machine code and message holds text
     * for the user; presets is only filled when ok is true.
     */
    public static final class RedeemResult {
        public boolean ok;
        public boolean already;
        public String code = "";
        public long peerId;
        public List<String> presets = Collections.emptyList();
        public String titleRu = "";
        public String error = "";
        public String message = "";
    }

    /**
     * Outcome of looking up a code without redeeming it. The usage numbers and flags come straight
     * from the server reply, and remaining falls back to max minus used, floored at zero.
     */
    public static final class CodeInfo {
        public boolean ok;
        public String code = "";
        public List<String> presets = Collections.emptyList();
        public String titleRu = "";
        public String aboutRu = "";
        public boolean allowChats = false;
        public int used = 0;
        public int max = 0;
        public int remaining = 0;
        public String error = "";
        public String message = "";
    }

    /**
     * Defaults to showing badges, both when no context can be resolved and when the preference was
     * never written.
     */
    public static boolean isShowBadgesEnabled(Context raw) {
        Context ctx = ModPrefs.ctx(raw);
        if (ctx == null) return true;
        return ModPrefs.getBool(ctx, "badge_show_v3", true);
    }

    public static void setShowBadgesEnabled(Context raw, boolean enabled) {
        Context ctx = ModPrefs.ctx(raw);
        if (ctx == null) return;
        ModPrefs.putBool(ctx, "badge_show_v3", enabled);
        // Drops the derived caches in other modules so the new setting takes effect on their next
        // render.
        refreshCaches();
    }

    /**
     * Double-checked load. The volatile flag lets later calls skip the lock, and the second check
     * inside the lock stops two threads from parsing the saved JSON twice.
     */
    public static void ensureLoaded(Context raw) {
        if (cacheLoaded) return;
        Context ctx = ModPrefs.ctx(raw);
        if (ctx == null) return;
        synchronized (HerBadgesV3.class) {
            if (cacheLoaded) return;
            try {
                String json = ModPrefs.getStr(ctx, PREF_CLOUD_MAP, "");
                // replaceAll is false here, so loading from preferences only adds or updates
                // entries and never drops ones already in the map.
                if (json != null && !json.isEmpty()) parseAndApplyBulkJson(json, false);
                long lastChat = ModPrefs.getLong(ctx, PREF_LAST_CHAT, 0L);
                if (lastChat != 0L && lastViewedChatId == 0L) lastViewedChatId = lastChat;
            } catch (Throwable ignored) {}
            // The flag is set even when parsing failed, so broken saved data is not retried on
            // every call.
            cacheLoaded = true;
        }
    }

    public static void setLastViewedChatId(Context raw, long chatId) {
        // A zero id is ignored, so the stored value is never cleared this way.
        if (chatId == 0L) return;
        lastViewedChatId = chatId;
        Context ctx = ModPrefs.ctx(raw);
        if (ctx == null) return;
        try {
            ModPrefs.putLong(ctx, PREF_LAST_CHAT, chatId);
        } catch (Throwable ignored) {}
    }

    public static long getLastViewedChatId(Context raw) {
        ensureLoaded(raw);
        return lastViewedChatId;
    }

    /**
     * Handles a deep link in the activity's launch intent once. After it is handled, the intent
     * carries her_redeem_handled, and later calls with the same intent stop at that check.
     */
    public static void checkActivityIntent(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        // The redeem screen handles its own link, so it is skipped here.
        if (activity instanceof RedeemActivity) return;
        Intent intent = activity.getIntent();
        if (intent == null) return;
        if (intent.getBooleanExtra("her_redeem_handled", false)) return;
        Uri uri = intent.getData();
        if (uri == null) return;

        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        // Theme links carry a "theme" host or a "d" parameter; everything else is treated as a redeem link.
        boolean isTheme = "theme".equals(host) || uri.getQueryParameter("d") != null;
        if (isTheme) {
            intent.putExtra("her_redeem_handled", true);
            HerThemeShare.showImportThemeSheet(activity, uri.toString(), null);
            return;
        }
        // The full URI string goes through the same parser as typed input. A link with no usable
        // code is left unhandled and is not marked.
        String code = extractCodeFromInput(uri.toString());
        if (code.isEmpty()) return;
        intent.putExtra("her_redeem_handled", true);
        long peerId = 0L;
        try {
            String peer = uri.getQueryParameter("peer");
            // An optional peer query value picks the redeem target. If it is missing or not a
            // number, peerId stays 0 and the redeem flow falls back to the user's own id.
            if (peer != null && !peer.trim().isEmpty()) peerId = Long.parseLong(peer.trim());
        } catch (Throwable ignored) {}
        HerBadgesUI.showRedeemModal(activity, code, peerId, null);
    }

    /**
     * Codes starting with HMX1- are only upper-cased, so any characters they contain survive.
     * Everything else goes through extractCodeFromInput and loses characters outside A-Z, 0-9,
     * underscore and hyphen.
     */
    private static String normalizeCodePreserveLegacy(String raw) {
        if (raw == null) return "";
        String value = raw.trim();
        if (value.toUpperCase().startsWith("HMX1-")) return value.toUpperCase();
        return extractCodeFromInput(value);
    }

    public static String extractCodeFromInput(String raw) {
        if (raw == null) return "";
        String value = raw.trim();
        if (value.isEmpty()) return "";
        try {
            // These substring matches run on the whole string before any URL parsing, so a
            // hermax-code= or redeem= anywhere in the input wins over a code query value.
            if (value.contains("hermax-code=")) {
                value = value.substring(value.indexOf("hermax-code=") + "hermax-code=".length());
                int amp = value.indexOf('&');
                if (amp >= 0) value = value.substring(0, amp);
                value = Uri.decode(value);
            } else if (value.contains("redeem=")) {
                value = value.substring(value.indexOf("redeem=") + "redeem=".length());
                int amp = value.indexOf('&');
                if (amp >= 0) value = value.substring(0, amp);
                value = Uri.decode(value);
            } else if (value.startsWith("hermax://") || value.startsWith("http://") || value.startsWith("https://")) {
                Uri uri = Uri.parse(value);
                String codeParam = uri.getQueryParameter("code");
                if (codeParam != null && !codeParam.trim().isEmpty()) {
                    value = codeParam;
                } else {
                    String fragment = uri.getFragment();
                    if (fragment != null && fragment.contains("code=")) {
                        String part = fragment.substring(fragment.indexOf("code=") + 5);
                        int amp = part.indexOf('&');
                        if (amp >= 0) part = part.substring(0, amp);
                        value = Uri.decode(part);
                    } else if (fragment != null && fragment.contains("redeem=")) {
                        String part = fragment.substring(fragment.indexOf("redeem=") + 7);
                        int amp = part.indexOf('&');
                        if (amp >= 0) part = part.substring(0, amp);
                        value = Uri.decode(part);
                    } else if ("redeem".equalsIgnoreCase(uri.getHost()) && uri.getPathSegments() != null && !uri.getPathSegments().isEmpty()) {
                        value = uri.getPathSegments().get(0);
                    }
                }
            }
        } catch (Throwable ignored) {}
        // Parse errors are swallowed above, so whatever was extracted so far is still cleaned and
        // returned. An input with no allowed characters gives an empty string.
        return value.trim().toUpperCase().replaceAll("[^A-Z0-9_-]", "");
    }

    /**
     * Turns raw ids into a de-duplicated, priority-sorted list and adds ids for the legacy bit
     * flags: 2 adds verified, 4 adds friend, 1 adds hermax. Example: ids [] with flags 6 gives
     * verified and friend. Ids that HerBadgesCatalog.normalizeId maps to null are dropped.
     */
    private static List<String> normalizeList(List<String> ids, int legacyFlags) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (ids != null) {
            for (String id : ids) {
                String normalized = HerBadgesCatalog.normalizeId(id);
                if (normalized != null) out.add(normalized);
            }
        }
        if ((legacyFlags & 2) != 0) out.add("verified");
        if ((legacyFlags & 4) != 0) out.add("friend");
        if ((legacyFlags & 1) != 0) out.add("hermax");
        if (out.isEmpty()) return Collections.emptyList();
        return sortByPriority(out);
    }

    /**
     * Puts ids that appear in the catalog's priority order first, in that order, and then any
     * other ids in their insertion order. The result is unmodifiable.
     */
    private static List<String> sortByPriority(Set<String> ids) {
        List<String> out = new ArrayList<>(ids.size());
        for (String id : HerBadgesCatalog.PRIORITY_ORDER) {
            if (ids.contains(id)) out.add(id);
        }
        for (String id : ids) {
            if (!out.contains(id)) out.add(id);
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Builds the ordered badge list for one user by combining the fixed creator set, the cached
     * cloud list, legacy flags and the optional hermax fallback. The LinkedHashSet drops
     * duplicates before sorting.
     */
    public static List<String> getOrderedBadgeIds(Context raw, long userId, boolean allowServerHermaxFallback, int legacyFlags) {
        Context ctx = ModPrefs.ctx(raw);
        if (ctx == null) return Collections.emptyList();
        ensureLoaded(ctx);
        // This runs on every lookup but starts a download at most once per BULK_COOLDOWN_MS. The
        // lookup itself always answers from the current cache.
        syncAllAsync(ctx, false, null);

        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (userId == CREATOR_UID) {
            result.add("owner");
            result.add("verified");
            result.add("dev");
            result.add("hermax");
            result.add("friend");
        }

        if (userId != 0L) {
            List<String> cloud = CLOUD_BADGES.get(userId);
            if (cloud != null) result.addAll(cloud);
        }

        // When the caller passes no flags, the legacy flags are looked up from ModBadges instead.
        // A non-zero caller value takes the place of that lookup.
        if (legacyFlags == 0 && userId != 0L) {
            legacyFlags = ModBadges.getBadgesForUser(ctx, userId, allowServerHermaxFallback);
        }
        if ((legacyFlags & 2) != 0) result.add("verified");
        if ((legacyFlags & 4) != 0) result.add("friend");
        if ((legacyFlags & 1) != 0) result.add("hermax");
        // With the fallback allowed and the hermax preference on, which is its default, every user
        // gets hermax, even with no other badges.
        if (allowServerHermaxFallback && ModPrefs.getBool(ctx, "badge_show_hermax", true)) result.add("hermax");

        if (result.isEmpty()) return Collections.emptyList();
        return sortByPriority(result);
    }

    public static boolean hasAnyBadges(Context raw, long userId, boolean allowServerHermaxFallback) {
        return hasAnyBadges(raw, userId, allowServerHermaxFallback, 0);
    }

    /**
     * Cheap check that avoids building the list. Any of the three legacy bits (mask 7) or the
     * creator id answers true before the context is even needed.
     */
    public static boolean hasAnyBadges(Context raw, long userId, boolean allowServerHermaxFallback, int legacyFlags) {
        if (userId == CREATOR_UID) return true;
        if ((legacyFlags & 7) != 0) return true;
        Context ctx = ModPrefs.ctx(raw);
        if (ctx == null) return false;
        ensureLoaded(ctx);
        if (userId != 0L) {
            List<String> cloud = CLOUD_BADGES.get(userId);
            if (cloud != null && !cloud.isEmpty()) return true;
        }
        return allowServerHermaxFallback && ModPrefs.getBool(ctx, "badge_show_hermax", true);
    }

    /**
     * Adds up to MAX_INLINE_BADGES icons after the text. Each one is a space plus a zero-width
     * space, with the image span on the zero-width character only, so the plain space separates
     * the icons.
     */
    public static void appendBadgesToSpannable(Context raw, SpannableStringBuilder sb, long userId, boolean allowServerHermaxFallback, int iconSizePx, int legacyFlags) {
        if (raw == null || sb == null) return;
        if (!isShowBadgesEnabled(raw)) return;
        List<String> ids = getOrderedBadgeIds(raw, userId, allowServerHermaxFallback, legacyFlags);
        if (ids.isEmpty()) return;
        // If the caller passes no size, icons default to 15dp.
        int size = iconSizePx > 0 ? iconSizePx : DuotoneUI.dp(raw, 15f);
        int max = Math.min(ids.size(), MAX_INLINE_BADGES);
        for (int i = 0; i < max; i++) {
            Drawable d = getBadgeDrawable(raw, ids.get(i), size);
            // An id with no catalog drawing is skipped but still uses up one of the slots. With
            // five ids where the second is unknown, only two icons appear.
            if (d == null) continue;
            sb.append(" \u200b");
            sb.setSpan(new CenteredBadgeSpan(d), sb.length() - 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * For callers without a context. It returns null until Boot.app has been set.
     */
    public static Drawable createBadgeDrawable(String presetId, int sizePx) {
        Application app = Boot.app;
        if (app == null) return null;
        return getBadgeDrawable(app, presetId, sizePx);
    }

    /**
     * Clears both the rendered icons and the outline paths, so the next request draws everything
     * again.
     */
    public static void invalidateDrawableCache() {
        ICON_CACHE.clear();
        SCALLOP_CACHE.clear();
    }

    public static void redeemCodeAsync(Context raw, String codeOrUrl, long userId, RedeemCallback callback) {
        redeemCodeAsync(raw, codeOrUrl, userId, null, callback);
    }

    /**
     * The code is normalized on the calling thread, the request runs on the pool, and the callback
     * is posted to the main thread. A null callback is allowed.
     */
    public static void redeemCodeAsync(Context raw, String codeOrUrl, long userId, String peerKind, RedeemCallback callback) {
        Context ctx = ModPrefs.ctx(raw);
        String code = normalizeCodePreserveLegacy(codeOrUrl);
        POOL.execute(() -> {
            RedeemResult result = redeemCodeBlocking(ctx, code, userId, peerKind);
            MAIN.post(() -> {
                if (callback != null) callback.onResult(result);
            });
        });
    }

    public static RedeemResult redeemCodeBlocking(Context raw, String codeOrUrl, long userId) {
        return redeemCodeBlocking(raw, codeOrUrl, userId, null);
    }

    /**
     * Order matters here: the empty-code check comes before the context check, and HMX1- codes are
     * resolved locally before any peer id or network step is needed.
     */
    public static RedeemResult redeemCodeBlocking(Context raw, String codeOrUrl, long userId, String peerKind) {
        RedeemResult out = new RedeemResult();
        Context ctx = ModPrefs.ctx(raw);
        String code = normalizeCodePreserveLegacy(codeOrUrl);
        out.code = code;
        out.peerId = userId;
        if (code.isEmpty()) {
            out.error = "EMPTY_CODE";
            out.message = "Введите код значка";
            return out;
        }
        if (ctx == null) {
            out.error = "NO_CONTEXT";
            out.message = "Нет контекста приложения";
            return out;
        }

        if (code.startsWith("HMX1-")) {
            // A result above zero is the legacy flag mask granted by the token, -1 means the token
            // is bound to another id, and any other result is treated as a bad signature.
            int redeemed = ModBadges.redeemToken(ctx, code);
            if (redeemed > 0) {
                out.ok = true;
                // The granted flags are turned into badge ids. Example: a result of 1 gives
                // presets [hermax].
                out.presets = normalizeList(Collections.emptyList(), redeemed);
                out.titleRu = "Код активирован";
                ModCore.markNeedsRecreate();
            } else if (redeemed == -1) {
                out.error = "WRONG_UID";
                out.message = "Код привязан к другому MAX ID";
            } else {
                out.error = "BAD_SIG";
                out.message = "Неверная подпись кода";
            }
            return out;
        }

        if (userId == 0L) {
            // With no target given, the redeem goes to the user's own id. If that is still
            // unknown, the request is refused.
            userId = ModBadges.getSelfUserId(ctx);
            if (userId == 0L) {
                out.error = "NO_PEER_ID";
                out.message = "Откройте любой чат или свой профиль, чтобы определить MAX ID";
                return out;
            }
            out.peerId = userId;
        }

        try {
            JSONObject body = new JSONObject();
            body.put("code", code);
            body.put("peerId", userId);
            if (peerKind == null || peerKind.trim().isEmpty()) {
                // If no kind is given, it is derived from the sign of the id. Example: -123 is
                // sent as chat, and 42 as user.
                peerKind = userId < 0L ? "chat" : "user";
            }
            body.put("kind", peerKind);
            String response = httpCall("POST", ModPrefs.url("REDEEM_API_URL", REDEEM_API_URL), body.toString());
            if (response == null || response.isEmpty()) {
                out.error = "NETWORK_ERROR";
                out.message = "Не удалось связаться с сервером активации";
                return out;
            }
            JSONObject json = new JSONObject(response);
            out.ok = json.optBoolean("ok", false);
            out.already = json.optBoolean("already", false);
            String serverCode = json.optString("code", "");
            String serverError = json.optString("error", "");
            String serverMessage = json.optString("message", "");
            if (out.ok) {
                out.code = json.optString("code", code);
                out.titleRu = json.optString("title_ru", "");
                List<String> serverPresets = parsePresetsField(json);
                // A successful reply without presets counts as a supporter badge.
                if (serverPresets.isEmpty()) serverPresets = Collections.singletonList("supporter");
                LinkedHashSet<String> merged = new LinkedHashSet<>();
                // The new presets are merged into the user's existing cloud list, so earlier
                // badges stay visible until the forced sync below replaces the entry with server
                // data.
                List<String> previous = CLOUD_BADGES.get(userId);
                if (previous != null) merged.addAll(previous);
                merged.addAll(serverPresets);
                List<String> mergedList = sortByPriority(merged);
                // The result only reports the newly granted badges, while the cache gets the
                // merged list.
                out.presets = normalizeList(serverPresets, 0);
                updatePeerEntry(userId, mergedList, 0);
                persistCloudMap(ctx);
                refreshCaches();
                ModCore.markNeedsRecreate();
                // Clearing the per-user timestamp lets the next fetchPeerBlocking for this id run
                // at once instead of waiting out the 45 second cooldown.
                LAST_PEER_FETCH_MS.remove(userId);
                syncAllAsync(ctx, true, null);
            } else {
                // Prefers the server's code field over its error field. The message is the server
                // text, else the error text if it differs from the chosen code, else a local
                // wording. Example: code empty and error CODE_EXPIRED gives error CODE_EXPIRED and
                // the local expiry message.
                out.error = serverCode.isEmpty() ? serverError : serverCode;
                out.message = !serverMessage.isEmpty() ? serverMessage : (!serverError.isEmpty() && !serverError.equals(out.error) ? serverError : humanizeError(out.error));
            }
        } catch (Throwable t) {
            out.ok = false;
            out.error = "NETWORK_ERROR";
            out.message = "Ошибка сети при активации кода";
        }
        return out;
    }

    /**
     * The before hook runs at once on the calling thread, before the request is queued. The
     * callback gets the result on the main thread.
     */
    public static void inspectCodeAsync(String codeOrUrl, Runnable before, InspectCallback callback) {
        if (before != null) before.run();
        String code = normalizeCodePreserveLegacy(codeOrUrl);
        POOL.execute(() -> {
            CodeInfo info = inspectCodeBlocking(code);
            MAIN.post(() -> {
                if (callback != null) callback.onResult(info);
            });
        });
    }

    public static CodeInfo inspectCodeBlocking(String codeOrUrl) {
        CodeInfo info = new CodeInfo();
        String code = normalizeCodePreserveLegacy(codeOrUrl);
        info.code = code;
        if (code.isEmpty()) {
            info.error = "EMPTY_CODE";
            info.message = "Введите код активации";
            return info;
        }
        try {
            // A lookup is a GET with the URL-encoded code as a query value. A redeem is a POST to
            // the same endpoint.
            String response = httpCall("GET", ModPrefs.url("REDEEM_API_URL", REDEEM_API_URL) + "?code=" + URLEncoder.encode(code, "UTF-8"), null);
            if (response == null || response.isEmpty()) {
                info.error = "NETWORK_ERROR";
                info.message = "Нет ответа от сервера HerStore";
                return info;
            }
            JSONObject json = new JSONObject(response);
            info.ok = json.optBoolean("ok", false);
            String serverCode = json.optString("code", "");
            String serverError = json.optString("error", "");
            String serverMessage = json.optString("message", "");
            if (info.ok) {
                info.code = json.optString("code", code);
                info.presets = parsePresetsField(json);
                if (info.presets.isEmpty()) info.presets = Collections.singletonList("supporter");
                info.titleRu = json.optString("title_ru", "");
                info.aboutRu = json.optString("about_ru", "");
                // The server may send allow_chats as a boolean or as a number. The int check
                // catches a value such as 1, which optBoolean would read as false.
                info.allowChats = json.optBoolean("allow_chats", false) || json.optInt("allow_chats", 0) != 0;
                info.used = json.optInt("used", 0);
                info.max = json.optInt("max", 0);
                // If remaining is absent it is computed and floored at zero. Example: max 5 and
                // used 7 give 0.
                info.remaining = json.optInt("remaining", Math.max(0, info.max - info.used));
            } else {
                info.error = serverCode.isEmpty() ? serverError : serverCode;
                info.message = !serverMessage.isEmpty() ? serverMessage : (!serverError.isEmpty() && !serverError.equals(info.error) ? serverError : humanizeError(info.error));
            }
        } catch (Throwable t) {
            info.ok = false;
            info.error = "NETWORK_ERROR";
            info.message = "Ошибка проверки кода";
        }
        return info;
    }

    /**
     * Maps known server error codes to user-facing text. Any other non-empty code is shown as is,
     * and an empty or null one gets a generic failure text.
     */
    private static String humanizeError(String code) {
        if ("CODE_NOT_FOUND".equals(code) || "NOT_FOUND".equals(code)) return "Код не найден или отозван";
        if ("CODE_EXHAUSTED".equals(code) || "USED_UP".equals(code)) return "Лимит активаций этого кода исчерпан";
        if ("CHATS_NOT_ALLOWED".equals(code) || "ONLY_USER".equals(code)) return "Этот код только для личных профилей (не для групп/каналов)";
        if ("INVALID_CODE".equals(code)) return "Некорректный формат кода";
        if ("INVALID_PEER".equals(code)) return "Некорректный MAX ID получателя";
        if ("CODE_DISABLED".equals(code)) return "Код отключён создателем";
        if ("CODE_EXPIRED".equals(code)) return "Срок действия кода истёк";
        if ("RATE_LIMITED".equals(code) || "RATE_LIMIT".equals(code)) return "Слишком много попыток. Подождите минуту";
        if ("CONFIG_MISSING".equals(code)) return "Серверная база RTDB временно не настроена";
        return (code == null || code.isEmpty()) ? "Не удалось активировать код" : code;
    }

    public static void syncAllAsync(Context raw) {
        syncAllAsync(raw, false, null);
    }

    /**
     * The done callback is always posted to the main thread, also when nothing is fetched because
     * the context is missing or the cooldown is running.
     */
    public static void syncAllAsync(Context raw, boolean force, Runnable done) {
        Context ctx = ModPrefs.ctx(raw);
        if (ctx == null) {
            if (done != null) MAIN.post(done);
            return;
        }
        ensureLoaded(ctx);
        long now = System.currentTimeMillis();
        if (!force && now - lastBulkSyncMs < BULK_COOLDOWN_MS) {
            if (done != null) MAIN.post(done);
            return;
        }
        // The timestamp is taken before the work is queued, so other callers within the next
        // minute skip instead of starting a second download.
        lastBulkSyncMs = now;
        // The cooldown was checked above and lastBulkSyncMs was just updated, so the blocking call must not re-check it.
        POOL.execute(() -> {
            syncAllBlocking(ctx, true);
            if (done != null) MAIN.post(done);
        });
    }

    public static void syncAllBlocking(Context raw) {
        syncAllBlocking(raw, false);
    }

    public static void syncAllBlocking(Context raw, boolean force) {
        Context ctx = ModPrefs.ctx(raw);
        if (ctx == null) return;
        ensureLoaded(ctx);
        long now = System.currentTimeMillis();
        // Without force, a sync is skipped only if one ran in the last 15 seconds and the map
        // already has data. An empty map always refetches.
        if (!force && lastBulkSyncMs > 0L && now - lastBulkSyncMs < 15_000L && !CLOUD_BADGES.isEmpty()) return;
        lastBulkSyncMs = now;
        try {
            String response = httpCall("GET", ModPrefs.url("RTDB_CLOUD_BADGES", RTDB_CLOUD_BADGES) + ".json", null);
            // A missing, empty or literal null reply leaves the cache as it is. A reply that is
            // not JSON is swallowed by parseAndApplyBulkJson and also changes nothing.
            if (response == null || response.isEmpty() || "null".equals(response)) return;
            // replaceAll is true, so users missing from the downloaded data lose their cached
            // badges.
            boolean changed = parseAndApplyBulkJson(response, true);
            // The map is saved after every successful download, even when nothing changed. Other
            // modules are only told when something did change.
            persistCloudMap(ctx);
            if (changed) refreshCaches();
        } catch (Throwable ignored) {}
    }

    public static void fetchPeerBlocking(Context raw, long userId) {
        if (userId == 0L) return;
        Context ctx = ModPrefs.ctx(raw);
        if (ctx == null) return;
        ensureLoaded(ctx);
        long now = System.currentTimeMillis();
        Long last = LAST_PEER_FETCH_MS.get(userId);
        // At most one request per user every 45 seconds. The timestamp is stored before the
        // request, so failures are throttled too.
        if (last != null && now - last < PEER_COOLDOWN_MS) return;
        LAST_PEER_FETCH_MS.put(userId, now);
        try {
            String response = httpCall("GET", ModPrefs.url("RTDB_CLOUD_BADGES", RTDB_CLOUD_BADGES) + "/" + userId + ".json", null);
            if (response == null || response.isEmpty()) return;
            boolean changed;
            if ("null".equals(response)) {
                // A literal null reply means the user has no entry, so any cached badges are
                // dropped.
                changed = CLOUD_BADGES.remove(userId) != null;
            } else {
                JSONObject json = new JSONObject(response);
                changed = updatePeerEntry(userId, extractPresetList(json), json.optInt("m", 0));
            }
            if (changed) {
                persistCloudMap(ctx);
                refreshCaches();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Applies a JSON object keyed by user id. Each value may be an object read by
     * extractPresetList, with an optional m flag mask, or a plain array of ids. Keys that are not
     * numbers, and the id 0, are skipped.
     */
    private static boolean parseAndApplyBulkJson(String json, boolean replaceAll) {
        boolean changed = false;
        try {
            JSONObject root = new JSONObject(json);
            Set<Long> seen = new LinkedHashSet<>();
            Iterator<String> it = root.keys();
            while (it.hasNext()) {
                String key = it.next();
                long userId;
                try {
                    userId = Long.parseLong(key);
                } catch (Throwable t) {
                    continue;
                }
                if (userId == 0L) continue;
                seen.add(userId);
                List<String> presets = Collections.emptyList();
                int legacy = 0;
                Object value = root.opt(key);
                if (value instanceof JSONObject) {
                    JSONObject obj = (JSONObject) value;
                    presets = extractPresetList(obj);
                    legacy = obj.optInt("m", 0);
                } else if (value instanceof JSONArray) {
                    presets = parseJsonArray((JSONArray) value);
                }
                // Users whose presets normalize to nothing are removed by updatePeerEntry but
                // still count as seen, so the replace pass below leaves them alone.
                if (updatePeerEntry(userId, presets, legacy)) changed = true;
            }
            // Removing through the key set iterator takes entries out of the concurrent map
            // directly. Any parse error stops processing, but changes already applied stay and are
            // reported.
            if (replaceAll) {
                Iterator<Long> old = CLOUD_BADGES.keySet().iterator();
                while (old.hasNext()) {
                    Long userId = old.next();
                    if (!seen.contains(userId)) {
                        old.remove();
                        changed = true;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return changed;
    }

    /**
     * Returns whether the cached list changed. An empty result removes the entry and only reports
     * a change if one existed, and an equal list is left alone.
     */
    private static boolean updatePeerEntry(long userId, List<String> presets, int legacyFlags) {
        List<String> normalized = normalizeList(presets, legacyFlags);
        if (normalized.isEmpty()) return CLOUD_BADGES.remove(userId) != null;
        List<String> previous = CLOUD_BADGES.get(userId);
        if (previous != null && previous.equals(normalized)) return false;
        CLOUD_BADGES.put(userId, normalized);
        // Legacy flags are ORed into ModBadges.OFFICIAL_BADGES, limited to the three known bits,
        // and only when the list changed. Example: existing mask 1 with flags 6 gives 7.
        if (legacyFlags != 0) {
            Integer current = ModBadges.OFFICIAL_BADGES.get(userId);
            int mask = (current == null ? 0 : current) | (legacyFlags & 7);
            ModBadges.OFFICIAL_BADGES.put(userId, mask);
        }
        return true;
    }

    /**
     * Object items give their preset field, or id when preset is absent. Other items are read as
     * strings, so numbers become their text. Blank values are dropped.
     */
    private static List<String> parseJsonArray(JSONArray arr) {
        List<String> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            Object item = arr.opt(i);
            if (item instanceof JSONObject) {
                JSONObject json = (JSONObject) item;
                String value = json.optString("preset", json.optString("id", ""));
                if (!value.trim().isEmpty()) out.add(value.trim());
            } else {
                String value = arr.optString(i, null);
                if (value != null && !value.trim().isEmpty()) out.add(value.trim());
            }
        }
        return out;
    }

    /**
     * Collects ids from a badges array and from each of the p, presets and preset fields. Each
     * field may be an array, an object of id to a truthy flag, or a comma or space separated
     * string. Example: p {"vip":true,"x":0} gives [vip]. Duplicates can occur and are removed
     * later by normalizeList.
     */
    private static List<String> extractPresetList(JSONObject json) {
        List<String> out = new ArrayList<>();
        if (json == null) return out;
        Object badges = json.opt("badges");
        if (badges instanceof JSONArray) {
            JSONArray arr = (JSONArray) badges;
            for (int i = 0; i < arr.length(); i++) {
                Object item = arr.opt(i);
                if (item instanceof JSONObject) {
                    JSONObject badge = (JSONObject) item;
                    String id = badge.optString("preset", badge.optString("id", ""));
                    if (!id.trim().isEmpty()) out.add(id.trim());
                } else if (item instanceof String) {
                    String id = ((String) item).trim();
                    if (!id.isEmpty()) out.add(id);
                }
            }
        }
        String[] keys = new String[] {"p", "presets", "preset"};
        for (String key : keys) {
            Object value = json.opt(key);
            if (value instanceof JSONArray) {
                out.addAll(parseJsonArray((JSONArray) value));
            } else if (value instanceof JSONObject) {
                JSONObject obj = (JSONObject) value;
                Iterator<String> it = obj.keys();
                while (it.hasNext()) {
                    String preset = it.next();
                    boolean enabledBool = obj.optBoolean(preset, false);
                    // Both a boolean and a non-zero number count as enabled. A string value such
                    // as "yes" counts as neither.
                    int enabledInt = obj.optInt(preset, 0);
                    if (enabledBool || enabledInt != 0) out.add(preset);
                }
            } else if (value instanceof String) {
                addSplitPresets(out, (String) value);
            }
        }
        return out;
    }

    /**
     * Reads presets as an array or a split string. Only if that gives nothing does it fall back to
     * the single preset field. Example: presets "a, b c" gives [a, b, c].
     */
    private static List<String> parsePresetsField(JSONObject json) {
        List<String> out = new ArrayList<>();
        if (json == null) return out;
        Object presets = json.opt("presets");
        if (presets instanceof JSONArray) {
            out.addAll(parseJsonArray((JSONArray) presets));
        } else if (presets instanceof String) {
            addSplitPresets(out, (String) presets);
        }
        if (out.isEmpty()) addSplitPresets(out, json.optString("preset", ""));
        return out;
    }

    private static void addSplitPresets(List<String> out, String value) {
        if (value == null || value.isEmpty()) return;
        // Runs of commas and whitespace separate ids. A leading separator gives an empty first
        // part, which the emptiness check drops.
        String[] parts = value.split("[,\\s]+");
        for (String part : parts) {
            String id = part.trim();
            if (!id.isEmpty()) out.add(id);
        }
    }

    /**
     * Writes each user as an object with a p array, which is the form extractPresetList reads back
     * in ensureLoaded. The m mask is not written, but ids derived from legacy flags are already in
     * the lists.
     */
    private static void persistCloudMap(Context ctx) {
        try {
            JSONObject root = new JSONObject();
            for (Map.Entry<Long, List<String>> entry : CLOUD_BADGES.entrySet()) {
                JSONArray arr = new JSONArray();
                for (String id : entry.getValue()) arr.put(id);
                JSONObject peer = new JSONObject();
                peer.put("p", arr);
                root.put(String.valueOf(entry.getKey()), peer);
            }
            ModPrefs.putStr(ctx, PREF_CLOUD_MAP, root.toString());
        } catch (Throwable ignored) {}
    }

    public static int getLoadedCloudPeerCount(Context raw) {
        ensureLoaded(raw);
        return CLOUD_BADGES.size();
    }

    private static void refreshCaches() {
        ModBadges.invalidateCache();
        ModCore.invalidateTitleCache();
        ModPrefs.bumpConfigVersion();
    }

    /**
     * Draws a badge icon layer by layer: a gradient fill in the scalloped outline, a clipped
     * highlight, an outline stroke, a shadow and the glyph. It returns null for ids the catalog
     * does not know. Without a size it uses 16dp, not the 15dp default of appendBadgesToSpannable.
     */
    public static Drawable getBadgeDrawable(Context raw, String presetId, int sizePx) {
        HerBadgesCatalog.BadgeDef def = HerBadgesCatalog.get(presetId);
        if (def == null) return null;
        int size = sizePx > 0 ? sizePx : DuotoneUI.dp(raw, 16f);
        String key = def.id + ':' + size;
        Drawable cached = ICON_CACHE.get(key);
        if (cached != null) return cached;
        // The cache is not evicted per entry. Once it grows past 240 entries it is emptied and
        // refilled as icons are requested again.
        if (ICON_CACHE.size() > 240) ICON_CACHE.clear();

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Path scallop = getScallopPath(size);

        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setShader(new LinearGradient(0, 0, size, size, def.bg, def.bgEnd, Shader.TileMode.CLAMP));
        canvas.drawPath(scallop, bgPaint);

        // Clipping to the outline keeps the highlight circle, which extends beyond the badge,
        // inside the shape. restoreToCount removes the clip before the stroke is drawn.
        int save = canvas.save();
        canvas.clipPath(scallop);
        Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shinePaint.setStyle(Paint.Style.FILL);
        // The highlight centre and radius scale with size. Example: at 32px the centre is at
        // (8.96, 5.76) with radius 19.84.
        shinePaint.setShader(new RadialGradient(size * 0.28f, size * 0.18f, size * 0.62f, 0x36FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawCircle(size * 0.28f, size * 0.18f, size * 0.62f, shinePaint);
        canvas.restoreToCount(save);

        // Small icons get no outline stroke. Width is the larger of 1.1px and 3.6% of size, so
        // 40px gives 1.44px. Tier 3 and above use a brighter stroke.
        if (size >= 20) {
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(Math.max(1.1f, size * 0.036f));
            stroke.setColor(def.tier >= 3 ? 0x58FFFFFF : 0x34FFFFFF);
            canvas.drawPath(scallop, stroke);
        }

        Path fg = HerSvgPath.buildPath(def.fgSpec, size, size, def.trans512, def.scale512);
        // The glyph shadow is only drawn from 24px up, shifted down by the larger of 0.8px and
        // 2.5% of size. Example: 48px gives a 1.2px offset.
        if (size >= 24) {
            Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadow.setStyle(Paint.Style.FILL);
            shadow.setColor(0x28000000);
            canvas.save();
            canvas.translate(0f, Math.max(0.8f, size * 0.025f));
            canvas.drawPath(fg, shadow);
            canvas.restore();
        }

        Paint fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fgPaint.setStyle(Paint.Style.FILL);
        fgPaint.setColor(def.fg);
        canvas.drawPath(fg, fgPaint);

        // The bounds are set here because callers such as CenteredBadgeSpan measure and position
        // the icon from getBounds.
        BitmapDrawable drawable = new BitmapDrawable(raw.getResources(), bitmap);
        drawable.setBounds(0, 0, size, size);
        ICON_CACHE.put(key, drawable);
        return drawable;
    }

    /**
     * Builds the badge outline once per pixel size and reuses it for the fill, the clip and the
     * stroke.
     */
    private static Path getScallopPath(int size) {
        Path cached = SCALLOP_CACHE.get(size);
        if (cached != null) return cached;
        Path path = HerSvgPath.buildPath(
            "M256.0,12.0 C290.1,12.0 306.7,35.0 331.3,42.1 C357.4,50.0 381.2,38.9 404.9,58.7 C427.9,78.5 419.2,104.7 435.8,127.7 C451.7,149.8 477.8,157.8 487.3,186.3 C496.0,214.0 477.0,232.2 477.0,256.0 C477.0,279.8 496.0,298.0 487.3,325.7 C477.8,354.2 451.7,362.2 435.8,384.3 C419.2,407.3 427.9,433.5 404.9,453.3 C381.2,473.1 357.4,462.0 331.3,469.9 C306.7,477.0 290.1,500.0 256.0,500.0 C221.9,500.0 205.3,477.0 180.7,469.9 C154.6,462.0 130.8,473.1 107.1,453.3 C84.1,433.5 92.8,407.3 76.2,384.3 C60.3,362.2 34.2,354.2 24.7,325.7 C16.0,298.0 35.0,279.8 35.0,256.0 C35.0,232.2 16.0,214.0 24.7,186.3 C34.2,157.8 60.3,149.8 76.2,127.7 C92.8,104.7 84.1,78.5 107.1,58.7 C130.8,38.9 154.6,50.0 180.7,42.1 C205.3,35.0 221.9,12.0 256.0,12.0 Z",
            size, size, 0f, 1f);
        SCALLOP_CACHE.put(size, path);
        return path;
    }

    /**
     * Sends a request and returns the response body as text. A non-null body turns on output and a
     * JSON content type. Any exception gives null, which callers report as a network error.
     */
    public static String httpCall(String method, String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(7500);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", USER_AGENT);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
            }
            int code = conn.getResponseCode();
            // Bodies of 4xx and 5xx replies are read from the error stream and returned too, so
            // callers can parse the server's ok:false error JSON.
            InputStream in = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) bos.write(buffer, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        } finally {
            if (conn != null) {
                // The connection is always disconnected in finally, including after early returns
                // and exceptions.
                try { conn.disconnect(); } catch (Throwable ignored) {}
            }
        }
    }

    // Draws the badge vertically centred on the text line instead of sitting on the baseline.
    private static final class CenteredBadgeSpan extends ImageSpan {
        /**
         * The alignment passed to the superclass is not used for drawing, because draw is
         * overridden and computes its own vertical position.
         */
        CenteredBadgeSpan(Drawable d) { super(d, ImageSpan.ALIGN_BOTTOM); }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable d = getDrawable();
            if (d == null) return;
            canvas.save();
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            float centerY = y + (fm.ascent + fm.descent) * 0.5f;
            canvas.translate(x, centerY - d.getBounds().height() * 0.5f);
            d.draw(canvas);
            canvas.restore();
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Drawable d = getDrawable();
            if (d == null) return 0;
            Rect bounds = d.getBounds();
            if (fm != null) {
                Paint.FontMetricsInt base = paint.getFontMetricsInt();
                int height = base.descent - base.ascent;
                if (bounds.height() > height) {
                    int extra = (bounds.height() - height) / 2;
                    fm.ascent = base.ascent - extra;
                    fm.descent = base.descent + extra;
                    fm.top = Math.min(base.top, fm.ascent);
                    fm.bottom = Math.max(base.bottom, fm.descent);
                }
            }
            return bounds.right;
        }
    }
}
