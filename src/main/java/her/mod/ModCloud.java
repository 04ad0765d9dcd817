/*
 * Keeps per-user profile extras (frame style and colour, nick colour, vibe text, track title,
 * artist and icon, mp3 link) in sync with a REST database. The own state is uploaded as one JSON
 * object under users/<uid>, and each peer's object is read back into the static caches that the
 * getters serve. Peer data is split between the four ConcurrentHashMaps here and the
 * ModBadges.PEER_CACHE entries; after any change both are written to SharedPreferences and the
 * badge and title caches are invalidated. Grant objects under grants/<uid> add official badge bits
 * only when their token matches a signature over "HMX1-uid-mask". Network work runs on a
 * three-thread pool, and network and parse errors are swallowed.
 */
package her.mod;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * ModCloud — облачная синхронизация HerMax через REST Realtime Database.
 *
 * <ul>
 *   <li>Свои данные (рамка, цвета, вайб, музыка: title/artist/icon, ссылка на mp3 в поле {@code mp})
 *       лежат по пути {@code hermax/users/&lt;uid&gt;.json}.</li>
 *   <li>Официальные значки берутся из {@code hermax/grants/&lt;uid&gt;.json}
 *       и проверяются HMAC-подписью.</li>
 * </ul>
 *
 * Все сетевые операции асинхронные и best-effort: ошибки молча игнорируются.
 */
public final class ModCloud {

    /**
     * Not instantiable: all state and behaviour are static.
     */
    private ModCloud() {}

    /**
     * Preference keys for the own user's values. The getters read them only when isSelf is true,
     * and uploadSelfStateAsync reads the same keys to build the upload.
     */
    public static final String KEY_MUSIC_PREVIEW_URL = "music_preview_url";
    public static final String KEY_SELF_VIBE         = "self_vibe";
    public static final String KEY_FRAME_COLOR       = "frame_color";
    public static final String KEY_NICK_COLOR        = "nick_color";
    public static final String KEY_MUSIC_ART_URL     = "music_art_url";

    // === Константы ===
    /** Корень данных HerMax в Realtime Database. */
    public static final String RTDB_BASE =
            "https://rtdb.example/hermax";

    /** Кэш UID → текущая ссылка на mp3. */
    public static final ConcurrentHashMap<Long, String> PEER_PREVIEWS = new ConcurrentHashMap<>();
    /** Кэш UID → текущий вайб (короткая строка). */
    public static final ConcurrentHashMap<Long, String> PEER_VIBES = new ConcurrentHashMap<>();
    /** Кэш UID → цвет рамки аватарки. */
    public static final ConcurrentHashMap<Long, Integer> PEER_FRAME_COLORS = new ConcurrentHashMap<>();
    /** Кэш UID → цвет никнейма. */
    public static final ConcurrentHashMap<Long, Integer> PEER_NICK_COLORS = new ConcurrentHashMap<>();

    /**
     * Minimum gap between two scheduled fetches of one peer. A peer requested at 0 ms and again at
     * 30 000 ms is skipped the second time; a request at 46 000 ms goes through.
     */
    private static final long FETCH_COOLDOWN_MS = 45_000L;
    /**
     * Time of the last scheduled fetch per UID. It is written before the job runs, so a failed
     * fetch still blocks retries for the whole cooldown.
     */
    private static final ConcurrentHashMap<Long, Long> LAST_FETCH_MS = new ConcurrentHashMap<>();
    /**
     * Three workers shared by uploads, peer fetches and grant pushes. fetchKnownPeersAsync holds
     * one worker for its whole sequential loop.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);

    /**
     * SharedPreferences file holding the "extras_json" snapshot of the four peer maps.
     */
    private static final String PREF_CLOUD = "hermax_cloud_v1";
    /**
     * Volatile so that the unlocked first check in ensureLoaded sees a value set by another
     * thread.
     */
    private static volatile boolean cacheLoaded = false;
    /**
     * Signature of the last upload that got a 2xx reply. An unforced upload with an identical
     * signature is skipped.
     */
    private static volatile String lastUploadedSig = "";
    /**
     * Status text for getStatusText. It changes only after a successful upload, a fetch that
     * changed something, or a grant push; failures leave the previous text in place.
     */
    private static volatile String cloudStatus = "Готово";

    public static String getStatusText() { return cloudStatus; }

    /**
     * Double-checked lazy load. The volatile flag keeps the common path lock-free, and the second
     * check inside the lock stops two threads from parsing the snapshot twice.
     */
    public static void ensureLoaded(Context c) {
        if (cacheLoaded) return;
        Context cx = ModPrefs.ctx(c);
        if (cx == null) return;
        synchronized (ModCloud.class) {
            if (cacheLoaded) return;
            try {
                SharedPreferences sp = cx.getSharedPreferences(PREF_CLOUD, Context.MODE_PRIVATE);
                String json = sp.getString("extras_json", "");
                if (json != null && !json.isEmpty()) {
                    JSONObject root = new JSONObject(json);
                    Iterator<String> keys = root.keys();
                    while (keys.hasNext()) {
                        String ks = keys.next();
                        try {
                            // Rows are keyed by the decimal UID. A non-numeric key or a non-object
                            // row is skipped on its own because of the inner catch.
                            long uid = Long.parseLong(ks);
                            JSONObject row = root.optJSONObject(ks);
                            if (row == null) continue;
                            String mp = row.optString("mp", "");
                            String vb = row.optString("vb", "");
                            int fc = row.optInt("fc", 0);
                            int nc = row.optInt("nc", 0);
                            // Empty strings and zero colours are not stored, matching the
                            // convention that an absent entry means "none".
                            if (!mp.isEmpty()) PEER_PREVIEWS.put(uid, mp);
                            if (!vb.isEmpty()) PEER_VIBES.put(uid, vb);
                            if (fc != 0) PEER_FRAME_COLORS.put(uid, fc);
                            if (nc != 0) PEER_NICK_COLORS.put(uid, nc);
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}
            // Set even when the snapshot was missing or malformed, so a bad snapshot is not
            // re-read. The maps then fill from later fetches.
            cacheLoaded = true;
        }
    }

    /**
     * Rebuilds the whole snapshot from the four maps, but only for UIDs present in
     * ModBadges.PEER_CACHE. Extras of a peer missing there stay in memory but drop out of the
     * stored copy.
     */
    private static void persistExtras(Context c) {
        try {
            Context cx = ModPrefs.ctx(c);
            if (cx == null) return;
            JSONObject root = new JSONObject();
            for (Long uid : ModBadges.PEER_CACHE.keySet()) {
                if (uid == null || uid <= 0) continue;
                JSONObject row = new JSONObject();
                String p = PEER_PREVIEWS.get(uid);
                String v = PEER_VIBES.get(uid);
                Integer fc = PEER_FRAME_COLORS.get(uid);
                Integer nc = PEER_NICK_COLORS.get(uid);
                // A row is written only if at least one value is non-empty or non-zero. For
                // example, a peer with only nick colour 0xFF00FF00 becomes
                // {"42":{"nc":-16711936}}.
                if ((p != null && !p.isEmpty()) || (v != null && !v.isEmpty())
                        || (fc != null && fc != 0) || (nc != null && nc != 0)) {
                    if (p != null) row.put("mp", p);
                    if (v != null) row.put("vb", v);
                    if (fc != null) row.put("fc", fc);
                    if (nc != null) row.put("nc", nc);
                    root.put(String.valueOf(uid), row);
                }
            }
            SharedPreferences sp = cx.getSharedPreferences(PREF_CLOUD, Context.MODE_PRIVATE);
            // apply() writes in the background. Each call replaces the previous snapshot entirely.
            sp.edit().putString("extras_json", root.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /** Ссылка на mp3 пира (или своя при isSelf). Пустая строка — нет ссылки. */
    public static String getPeerPreviewUrl(Context c, long uid, boolean isSelf) {
        // The own value comes straight from prefs, bypassing the cache. For peers the snapshot is
        // loaded first, and a missing entry yields "" because the maps never hold empty strings.
        if (isSelf) return ModPrefs.getStr(c, KEY_MUSIC_PREVIEW_URL, "");
        ensureLoaded(c);
        String v = PEER_PREVIEWS.get(uid);
        return v != null ? v : "";
    }

    public static String getUserVibe(Context c, long uid, boolean isSelf) {
        if (isSelf) return ModPrefs.getStr(c, KEY_SELF_VIBE, "");
        ensureLoaded(c);
        String v = PEER_VIBES.get(uid);
        return v != null ? v : "";
    }

    /**
     * 0 means "no colour" here, so a stored colour of exactly 0 cannot be told apart from none.
     */
    public static int getUserFrameColor(Context c, long uid, boolean isSelf) {
        if (isSelf) return ModPrefs.getInt(c, KEY_FRAME_COLOR, 0);
        ensureLoaded(c);
        Integer v = PEER_FRAME_COLORS.get(uid);
        return v != null ? v : 0;
    }

    public static int getUserNickColor(Context c, long uid, boolean isSelf) {
        if (isSelf) return ModPrefs.getInt(c, KEY_NICK_COLOR, 0);
        ensureLoaded(c);
        Integer v = PEER_NICK_COLORS.get(uid);
        return v != null ? v : 0;
    }

    /**
     * Loads the snapshot synchronously so the getters have data at once, then queues the upload
     * and the peer refresh on the pool, where they may run in parallel. The v3 badge sync is
     * started last.
     */
    public static void init(Context c) {
        Context cx = ModPrefs.ctx(c);
        if (cx == null) return;
        ensureLoaded(cx);
        uploadSelfStateAsync(cx, false);
        fetchKnownPeersAsync(cx);
        HerBadgesV3.syncAllAsync(cx);
    }

    /** Заливает наш статус в Realtime DB (best-effort). */
    public static void uploadSelfStateAsync(Context c, boolean force) {
        Context cx = ModPrefs.ctx(c);
        if (cx == null) return;
        POOL.execute(() -> {
            try {
                long uid = ModBadges.getSelfUserId(cx);
                if (uid <= 0) return;

                // When frames are disabled, style 0 is sent whatever style is stored, so peers see
                // no frame.
                int frameStyle = ModPrefs.isFramesEnabled(cx) ? ModPrefs.getFrameStyle(cx) : 0;
                int frameColor = ModPrefs.getInt(cx, KEY_FRAME_COLOR, 0);
                int nickColor = ModPrefs.getInt(cx, KEY_NICK_COLOR, 0);
                String vibe = safeStr(ModPrefs.getStr(cx, KEY_SELF_VIBE, ""), 48);

                String musTitle = "";
                String musArtist = "";
                String preview = "";
                // 15 (0xF) is the default icon, the same default fetchPeerBlocking uses when "mi"
                // is missing.
                int musIcon = 15;
                if (ModPrefs.getBool(cx, "music_enabled", true)) {
                    List<ModMusic.TrackItem> list = ModMusic.getPlaylist(cx);
                    if (list != null && !list.isEmpty()) {
                        int idx = ModMusic.getActiveIndex(cx, list.size());
                        ModMusic.TrackItem t = list.get(idx);
                        if (t != null) {
                            musTitle = safeStr(t.title, 64);
                            musArtist = safeStr(t.artist, 48);
                            // Keeps only the low four bits, giving 0..15.
                            musIcon = t.iconIdx & 0xF;
                        }
                    }
                    // The preview link is sent only while music is enabled. Otherwise "" goes out,
                    // and fetchPeerBlocking on the other side removes the stored link when it sees
                    // an empty value.
                    preview = safeStr(ModPrefs.getStr(cx, KEY_MUSIC_PREVIEW_URL, ""), 280);
                }

                int badgeMask = ModBadges.getBadgesForUser(cx, uid, true);
                // Joins every uploaded field except the timestamp. Calling again with unchanged
                // settings produces the same string and no request.
                String sig = uid + "|" + frameStyle + "|" + frameColor + "|"
                        + musTitle + "|" + musArtist + "|" + musIcon + "|"
                        + preview + "|" + vibe + "|" + nickColor + "|" + badgeMask;
                if (!force && sig.equals(lastUploadedSig)) return;

                JSONObject payload = new JSONObject();
                payload.put("u", uid);
                // Readers compare this timestamp with their stored updatedAtMs to decide whether
                // the frame and music fields replace what they hold.
                payload.put("t", System.currentTimeMillis());
                payload.put("f", frameStyle);
                payload.put("fc", frameColor);
                payload.put("mt", musTitle);
                payload.put("ma", musArtist);
                payload.put("mi", musIcon);
                payload.put("mp", preview);
                payload.put("vb", vibe);
                payload.put("nc", nickColor);
                // Only bit 0 of the badge mask is published; further official bits reach peers
                // only through signed grants.
                payload.put("bm", badgeMask & 1);

                String url = ModPrefs.url("RTDB_BASE", RTDB_BASE) + "/users/" + uid + ".json";
                // PUT replaces the whole users/<uid> object, so fields left out of the payload
                // would vanish remotely.
                String resp = httpRequest("PUT", url, payload.toString());
                // The signature is recorded only on a 2xx reply, so an upload that failed is
                // retried on the next call even when nothing changed.
                if (resp != null) {
                    lastUploadedSig = sig;
                    cloudStatus = "Синхронизировано (UID " + uid + ")";
                }
            } catch (Throwable ignored) {}
        });
    }

    /** Запрос состояния пира из облака (с кулдауном). */
    public static void scheduleFetchPeer(Context c, long peerUid) {
        // UID 0 and the own UID are never fetched; the own state is read from prefs instead.
        if (peerUid == 0) return;
        Context cx = ModPrefs.ctx(c);
        if (cx == null) return;
        if (peerUid == ModBadges.getSelfUserId(cx)) return;
        long now = System.currentTimeMillis();
        Long last = LAST_FETCH_MS.get(peerUid);
        // The check and the put are separate steps, and the timestamp is stored before queuing, so
        // later calls within 45 s return here.
        if (last != null && (now - last) < FETCH_COOLDOWN_MS) return;
        LAST_FETCH_MS.put(peerUid, now);
        POOL.execute(() -> fetchPeerBlocking(cx, peerUid));
    }

    public static void fetchKnownPeersAsync(Context c) {
        Context cx = ModPrefs.ctx(c);
        if (cx == null) return;
        POOL.execute(() -> {
            try {
                ModBadges.ensureLoaded(cx);
                // At most 25 valid peers are fetched, in key-set order. They run one after another
                // on a single worker, followed by the own grant and the v3 sync.
                int limit = 25;
                int n = 0;
                for (Long uid : ModBadges.PEER_CACHE.keySet()) {
                    if (uid == null || uid <= 0) continue;
                    fetchPeerBlocking(cx, uid);
                    // The counter advances only for valid UIDs, so skipped null or non-positive
                    // keys do not use up the limit.
                    if (++n >= limit) break;
                }
                long selfUid = ModBadges.getSelfUserId(cx);
                if (selfUid > 0) fetchGrantOnly(cx, selfUid);
                HerBadgesV3.syncAllBlocking(cx);
            } catch (Throwable ignored) {}
        });
    }

    /** Лёгкое обновление только официальных значков (для текущего пользователя). */
    private static void fetchGrantOnly(Context cx, long uid) {
        try {
            String body = httpRequest("GET", ModPrefs.url("RTDB_BASE", RTDB_BASE) + "/grants/" + uid + ".json", null);
            // A null, empty or literal "null" body is treated as "no grant".
            if (body == null || body.isEmpty() || "null".equals(body)) return;
            JSONObject grant = new JSONObject(body);
            String tok = grant.optString("tok", "");
            int mask = grant.optInt("m", 0);
            // The signature is checked over the stored mask m. Bit 0 is then forced on for every
            // verified official entry.
            if (mask != 0 && verifyGrant(uid, mask, tok)) {
                ModBadges.OFFICIAL_BADGES.put(uid, mask | 1);
                ModBadges.invalidateCache();
                ModCore.invalidateTitleCache();
            }
        } catch (Throwable ignored) {}
    }

    /** Запрос состояния пира (блокирующий, вызывать из пула). */
    public static void fetchPeerBlocking(Context c, long peerUid) {
        // Loads both caches, then fetches v3 badges, the grant and the users object, in that
        // order. The grant is read first so its bits can be merged into the peer entry in either
        // branch below.
        try {
            ensureLoaded(c);
            ModBadges.ensureLoaded(c);
            HerBadgesV3.fetchPeerBlocking(c, peerUid);

            int badgeMask = 0;
            // --- GRANTS: официальные значки, проверенные подписью ---
            try {
                String grantJson = httpRequest("GET", ModPrefs.url("RTDB_BASE", RTDB_BASE) + "/grants/" + peerUid + ".json", null);
                if (grantJson != null && !grantJson.isEmpty() && !"null".equals(grantJson)) {
                    JSONObject grant = new JSONObject(grantJson);
                    String tok = grant.optString("tok", "");
                    int mask = grant.optInt("m", 0);
                    if (mask != 0 && verifyGrant(peerUid, mask, tok)) {
                        badgeMask = mask | 1;
                        ModBadges.OFFICIAL_BADGES.put(peerUid, badgeMask);
                    }
                }
            } catch (Throwable ignored) {}

            String body = httpRequest("GET", ModPrefs.url("RTDB_BASE", RTDB_BASE) + "/users/" + peerUid + ".json", null);
            // Without a users object only the grant bits are recorded. A new entry gets frame 1,
            // icon 0xF and empty music fields.
            if (body == null || body.isEmpty() || "null".equals(body)) {
                if (badgeMask != 0) {
                    boolean changed = false;
                    ModBadges.PeerMeta meta = ModBadges.PEER_CACHE.get(peerUid);
                    if (meta == null) {
                        ModBadges.PEER_CACHE.put(peerUid, new ModBadges.PeerMeta(
                                badgeMask, 1, 0xF, "", "", System.currentTimeMillis()));
                        changed = true;
                    } else if ((meta.badgeMask & badgeMask) != badgeMask) {
                        meta.badgeMask |= badgeMask;
                        changed = true;
                    }
                    if (changed) {
                        ModBadges.persistPeers(c);
                        persistExtras(c);
                        ModBadges.invalidateCache();
                        ModCore.invalidateTitleCache();
                        cloudStatus = "Синхронизация OK";
                    }
                }
                return;
            }

            JSONObject state = new JSONObject(body);
            // A missing "t" counts as now, so an object without a timestamp always wins the
            // freshness check below.
            long updatedAt = state.optLong("t", System.currentTimeMillis());
            int remoteFrame = state.optInt("f", 1);
            int remoteFrameColor = state.optInt("fc", 0);
            int remoteNickColor = state.optInt("nc", 0);
            String remoteMusicTitle = state.optString("mt", "");
            String remoteMusicArtist = state.optString("ma", "");
            int remoteMusicIcon = state.optInt("mi", 0xF);
            String remotePreviewUrl = state.optString("mp", "");
            String remoteVibe = state.optString("vb", "");
            // Bit 0 is set for every peer whose users object exists. Official bits stored by
            // earlier fetches or grant pushes are merged in as well.
            badgeMask |= 1;
            Integer official = ModBadges.OFFICIAL_BADGES.get(peerUid);
            if (official != null) badgeMask |= official;

            boolean changed = false;
            ModBadges.PeerMeta meta = ModBadges.PEER_CACHE.get(peerUid);
            if (meta == null) {
                meta = new ModBadges.PeerMeta(badgeMask, remoteFrame, remoteMusicIcon,
                        remoteMusicTitle, remoteMusicArtist, updatedAt);
                ModBadges.PEER_CACHE.put(peerUid, meta);
                changed = true;
            } else {
                // Badge bits are only ever ORed in here; a fetch never clears a bit.
                if ((meta.badgeMask & badgeMask) != badgeMask) {
                    meta.badgeMask |= badgeMask;
                    changed = true;
                }
                // Remote display fields are taken when they are not older than the stored ones, or
                // when the stored title is empty. For example, with stored time 1000 and remote
                // 900, title "A" keeps the old data, while title "" takes the older remote data.
                if (updatedAt >= meta.updatedAtMs || meta.musicTitle.isEmpty()) {
                    if (meta.frameStyle != remoteFrame) {
                        meta.frameStyle = remoteFrame;
                        changed = true;
                    }
                    if (meta.musicIcon != remoteMusicIcon) {
                        meta.musicIcon = remoteMusicIcon;
                        changed = true;
                    }
                    if (!remoteMusicTitle.equals(meta.musicTitle)) {
                        meta.musicTitle = remoteMusicTitle;
                        changed = true;
                    }
                    if (!remoteMusicArtist.equals(meta.musicArtist)) {
                        meta.musicArtist = remoteMusicArtist;
                        changed = true;
                    }
                    // The stored timestamp only moves forward.
                    if (updatedAt > meta.updatedAtMs) meta.updatedAtMs = updatedAt;
                }
            }

            // The extras maps are compared on every fetch, without the timestamp check. An empty
            // remote value removes the entry.
            String prevPreviewUrl = PEER_PREVIEWS.get(peerUid);
            if (!remotePreviewUrl.equals(prevPreviewUrl)) {
                if (remotePreviewUrl.isEmpty()) PEER_PREVIEWS.remove(peerUid);
                else PEER_PREVIEWS.put(peerUid, remotePreviewUrl);
                changed = true;
            }
            String prevVibe = PEER_VIBES.get(peerUid);
            if (!remoteVibe.equals(prevVibe)) {
                if (remoteVibe.isEmpty()) PEER_VIBES.remove(peerUid);
                else PEER_VIBES.put(peerUid, remoteVibe);
                changed = true;
            }
            Integer prevFrameColor = PEER_FRAME_COLORS.get(peerUid);
            // The != between the Integer and the int unboxes, so colour values are compared rather
            // than references. A missing entry always counts as changed.
            if (prevFrameColor == null || prevFrameColor != remoteFrameColor) {
                if (remoteFrameColor == 0) PEER_FRAME_COLORS.remove(peerUid);
                else PEER_FRAME_COLORS.put(peerUid, remoteFrameColor);
                changed = true;
            }
            Integer prevNickColor = PEER_NICK_COLORS.get(peerUid);
            if (prevNickColor == null || prevNickColor != remoteNickColor) {
                if (remoteNickColor == 0) PEER_NICK_COLORS.remove(peerUid);
                else PEER_NICK_COLORS.put(peerUid, remoteNickColor);
                changed = true;
            }

            // Persistence and invalidation happen only when something differs, which keeps
            // repeated fetches of an unchanged peer free of disk writes.
            if (changed) {
                ModBadges.persistPeers(c);
                persistExtras(c);
                ModBadges.invalidateCache();
                ModCore.invalidateTitleCache();
                cloudStatus = "Синхронизация OK";
            }
        } catch (Throwable ignored) {}
    }

    /** Только для разработчика: подписать и записать официальный значок в облако. */
    public static void pushOwnerGrantAsync(Context c, long targetUid, int badgeMask, Runnable onDone) {
        Context cx = ModPrefs.ctx(c);
        if (cx == null || targetUid <= 0) return;
        POOL.execute(() -> {
            try {
                // The developer check runs inside the worker. If it fails, nothing is changed and
                // onDone is not posted.
                if (!ModBadges.isDeveloper(cx)) return;
                ModBadges.ensureLoaded(cx);
                // Bit 0 is forced on before signing, so readers recompute the signature over the
                // same full mask they read from "m".
                int full = badgeMask | 1;
                // Local state is updated before the network write, so this device shows the badge
                // even if the PUT fails.
                ModBadges.OFFICIAL_BADGES.put(targetUid, full);
                ModBadges.PeerMeta meta = ModBadges.PEER_CACHE.get(targetUid);
                if (meta == null) {
                    ModBadges.PEER_CACHE.put(targetUid, new ModBadges.PeerMeta(
                            full, 1, 0xF, "", "", System.currentTimeMillis()));
                } else {
                    meta.badgeMask = full;
                }
                ModBadges.persistPeers(cx);
                ModBadges.invalidateCache();
                ModCore.invalidateTitleCache();

                String sig = ModBadges.signPayloadHmac16("HMX1-" + targetUid + "-" + full);
                JSONObject grant = new JSONObject();
                grant.put("tok", sig);
                grant.put("m", full);
                grant.put("by", 130431202L);
                grant.put("t", System.currentTimeMillis());
                String resp = httpRequest("PUT", ModPrefs.url("RTDB_BASE", RTDB_BASE) + "/grants/" + targetUid + ".json",
                        grant.toString());
                if (resp != null) {
                    cloudStatus = "Значок выдан в облако UID " + targetUid;
                }
                // Posted to the main thread after the PUT whatever its result. It is skipped only
                // when the developer check fails or something throws earlier.
                if (onDone != null) new Handler(Looper.getMainLooper()).post(onDone);
            } catch (Throwable ignored) {}
        });
    }

    private static boolean verifyGrant(long uid, int mask, String tok) {
        if (tok == null || tok.isEmpty()) return false;
        String expected = ModBadges.signPayloadHmac16("HMX1-" + uid + "-" + mask);
        return tok.equalsIgnoreCase(expected);
    }

    /**
     * Trims, then cuts to at most max UTF-16 units. For example, "  abc  " with max 2 gives "ab",
     * and null gives "".
     */
    private static String safeStr(String s, int max) {
        if (s == null) return "";
        s = s.trim();
        if (s.length() > max) s = s.substring(0, max);
        return s;
    }

    /**
     * HTTP-запрос. Возвращает тело ответа (UTF-8) или null при ошибке или не-2xx коде.
     * Таймауты: 4.5 c на соединение, 5.5 c на чтение.
     */
    public static String httpRequest(String method, String url, String body) {
        // A null body means nothing is written, as for every GET caller. A non-null body is sent
        // as UTF-8 JSON.
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(4500);
            conn.setReadTimeout(5500);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "HerMax/26.34.1-v2");
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(data);
                }
            }
            int code = conn.getResponseCode();
            // Callers treat null as failure. A 2xx reply with no content returns "", which the
            // fetch code checks for separately.
            if (code < 200 || code >= 300) return null;
            try (InputStream is = conn.getInputStream();
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
                return new String(bos.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Throwable ignored) {
            return null;
        } finally {
            // Runs on every path, including the early return for non-2xx codes.
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignored2) {}
            }
        }
    }
}
