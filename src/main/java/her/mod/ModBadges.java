/*
 * Combines a three-bit badge mask per user from four sources: a built-in official map, an optional
 * remote registry, a peer cache learned from invisible tags in chat text, and HMAC-signed tokens
 * the local user has redeemed. ensureLoaded lazily fills these from preferences once per
 * invalidation, guarded by volatile flags, and getBadgesForUser and decorateName read the combined
 * result. Outgoing text gets a zero-width packet carrying frame style, current music and an
 * optionally signed verification mask. Incoming text is scanned, and each packet is decoded,
 * CRC-checked, merged into PEER_CACHE by freshest-write-wins and stripped. Every cache change
 * calls ModCore.invalidateTitleCache and rewrites the persisted peer strings.
 */
package her.mod;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HerMax peer-to-peer + official + token-gated badge system.
 */
public final class ModBadges {
    /**
     * Bit flags of the badge mask. Masks from every source are clamped with & 7 so only these
     * three bits survive, and (mask & 6) keeps just the Verified and Friend bits.
     */
    public static final int BADGE_HERMAX = 1;
    public static final int BADGE_VERIFIED = 1 << 1;
    public static final int BADGE_FRIEND = 1 << 2;

    // Owner global static ID
    public static final long OWNER_UID = 130431202L;
    /**
     * Single key for every HMAC in this class: issued tokens, stored-token checks and packet
     * signatures all depend on it, so changing it makes every previously issued token and signed
     * packet fail verification.
     */
    private static final String DEV_HMAC_SECRET = "REPLACE_WITH_HMAC_SECRET";

    // Official registry endpoint - expected to return JSON mapping userId -> mask.
    private static final String OFFICIAL_REGISTRY_URL = "";

    /**
     * The first three characters of MAGIC_V2 are exactly this tag, so any text holding a v2 packet
     * also contains PEER_TAG. appendPeerTagIfEnabled's idempotency check relies on this, and it is
     * why detectAndStripPeerTag strips v2 first.
     */
    public static final String PEER_TAG = "\u200B\u2060\u200C";

    // v2 outbound packet magic: ZWSP, WJ, ZWNJ, invisible separator, WJ
    private static final String MAGIC_V2 = "\u200B\u2060\u200C\u2063\u2060";
    // Base-4 symbol alphabet: each byte is written as 4 of these characters.
    private static final char[] ZW_ALPHABET = new char[] {'\u200B', '\u200C', '\u2060', '\u2063'};

    /**
     * Lazy-load flags, each set before its work runs so that a repeated call does not redo it.
     * invalidateCache and setSelfUserId clear the token and peer flags. remoteLoaded is never
     * cleared here, so the registry is read once per process.
     */
    private static volatile boolean tokensLoaded = false;
    private static volatile boolean peersLoaded = false;
    private static volatile boolean remoteLoaded = false;
    /**
     * Set when the background registry fetch is launched and never cleared, so at most one fetch
     * runs per process whatever its outcome.
     */
    private static volatile boolean syncStarted = false;

    // Cached "my current verified dev badge mask" from any locally stored valid tokens.
    private static volatile int cachedSelfTokenMask = 0;
    /**
     * 0 means the local user id is not known yet; getSelfUserId then falls back to the
     * "my_user_id" preference.
     */
    private static volatile long cachedSelfUserId = 0L;

    // Official map: UID -> mask
    public static final ConcurrentHashMap<Long, Integer> OFFICIAL_BADGES = new ConcurrentHashMap<>();
    static {
        // The owner entry is seeded with all three bits, and parseRemoteJsonIntoMap re-puts it
        // after every merge so registry data cannot lower it.
        OFFICIAL_BADGES.put(OWNER_UID, BADGE_HERMAX | BADGE_VERIFIED | BADGE_FRIEND);
    }

    /**
     * Cache entry about a peer. Updated from incoming v2 packets or from local discovery.
     *   badgeMask         - HerMax / Verified / Friend bits
     *   frameStyle        - 0..5
     *   musicIcon         - 0..4, or 15 if no music
     *   musicTitle/Artist - clipped to 32/24 bytes before send
     *   updatedAtMs       - timestamp used for freshest-write-wins
     */
    public static final class PeerMeta {
        /**
         * Fields are volatile and mutated in place by applyDecodedPeer and markPeerHasHerMax, so a
         * reader sees each field's latest write but not an atomic snapshot of the whole entry.
         */
        public volatile int badgeMask;
        public volatile int frameStyle;
        public volatile int musicIcon;
        public volatile String musicTitle;
        public volatile String musicArtist;
        public volatile long updatedAtMs;

        public PeerMeta(int badgeMask, int frameStyle, int musicIcon, String title, String artist, long updatedAtMs) {
            this.badgeMask = badgeMask;
            this.frameStyle = frameStyle;
            this.musicIcon = musicIcon;
            // Null title or artist becomes "", so applyDecodedPeer can call equals and isEmpty on
            // these fields without null checks.
            this.musicTitle = title == null ? "" : title;
            this.musicArtist = artist == null ? "" : artist;
            this.updatedAtMs = updatedAtMs;
        }
    }

    /**
     * Keyed by user id. It is filled by loadPeersLocked, markPeerHasHerMax and applyDecodedPeer,
     * and it is read for masks, frames and music. Only persistPeers limits its size, and only in
     * what it writes.
     */
    public static final ConcurrentHashMap<Long, PeerMeta> PEER_CACHE = new ConcurrentHashMap<>();

    // Reusable icon cache: cache key string -> Drawable
    private static final ConcurrentHashMap<String, Drawable> ICON_CACHE = new ConcurrentHashMap<>();

    private ModBadges() {}

    /**
     * False while the self id is unknown (0), because OWNER_UID is positive.
     */
    public static boolean isDeveloper(Context c) {
        long self = getSelfUserId(c);
        return self == OWNER_UID;
    }

    /**
     * Peer entries are not removed here. The next ensureLoaded re-reads the stored strings over
     * the live map: legacy ids only fill gaps, and v2 lines overwrite matching entries.
     */
    public static void invalidateCache() {
        ICON_CACHE.clear();
        peersLoaded = false;
        tokensLoaded = false;
        cachedSelfTokenMask = 0;
        ModCore.invalidateTitleCache();
    }

    public static void setSelfUserId(long uid) {
        // Non-positive ids and repeats are ignored, so redundant calls neither write preferences
        // nor force tokens to be re-evaluated.
        if (uid <= 0L || uid == cachedSelfUserId) return;
        cachedSelfUserId = uid;
        // Persisted so getSelfUserId can recover the id after a restart; the following flag reset
        // makes stored tokens be checked against the new id.
        ModPrefs.putLong(Boot.app, "my_user_id", uid);
        // Re-evaluate tokens against this UID
        tokensLoaded = false;
        ModCore.invalidateTitleCache();
    }

    public static long getSelfUserId(Context c) {
        // A cached positive id wins. While it is 0, every call reads the preference again, so an
        // id stored later is picked up.
        if (cachedSelfUserId > 0L) return cachedSelfUserId;
        cachedSelfUserId = ModPrefs.getLong(c, "my_user_id", 0L);
        return cachedSelfUserId;
    }

    public static void ensureLoaded(Context ctx) {
        // Without a usable context nothing is loaded and the flags keep their values, so a later
        // call with a context still performs the loads.
        Context app = ModPrefs.ctx(ctx);
        if (app == null) return;
        if (!tokensLoaded) {
            // If the self id is still 0, evaluateStoredTokens returns 0 and the flag stays set.
            // The token mask remains 0 until setSelfUserId or redeemToken clears the flag.
            tokensLoaded = true;
            cachedSelfTokenMask = evaluateStoredTokens(app, getSelfUserId(app));
        }
        if (!remoteLoaded) {
            remoteLoaded = true;
            // Registry work runs only with a non-empty URL. The JSON cached from the last
            // successful fetch is applied first, so official badges appear before any network
            // refresh.
            if (!OFFICIAL_REGISTRY_URL.isEmpty()) {
                String remoteJson = ModPrefs.getStr(app, "badge_remote_json", "");
                parseRemoteJsonIntoMap(remoteJson);
                maybeSyncOfficialAsync(app);
            }
        }
        if (!peersLoaded) {
            // Double-checked under the PEER_CACHE monitor, so only one thread parses the stored
            // peer strings even when several threads race past the volatile check.
            synchronized (PEER_CACHE) {
                if (!peersLoaded) {
                    peersLoaded = true;
                    loadPeersLocked(app);
                }
            }
        }
    }

    // Persisted peer cache format:
    //   "peer_meta_v2"     -> lines like "uid|mask|frame|icon|updatedAtMs|titleB64|artistB64"
    //   "badge_peers_hermax" -> legacy CSV list of "known-herMax" uids (mask=1, no music meta)
    private static void loadPeersLocked(Context app) {
        // Legacy file: only uids that we know have HerMax, no music meta.
        String legacy = ModPrefs.getStr(app, "badge_peers_hermax", "");
        // Legacy ids get mask HerMax, frame 1, icon 15 (no music) and timestamp 0. putIfAbsent
        // keeps live entries, and the v2 lines parsed afterwards with put override these for the
        // same uid.
        if (!legacy.isEmpty()) {
            for (String uidText : legacy.split(",")) {
                try {
                    long u = Long.parseLong(uidText.trim());
                    if (u > 0L) PEER_CACHE.putIfAbsent(u, new PeerMeta(BADGE_HERMAX, 1, 15, "", "", 0L));
                } catch (Throwable ignored) {}
            }
        }
        // v2 file - full peer meta lines.
        String v2 = ModPrefs.getStr(app, "peer_meta_v2", "");
        if (!v2.isEmpty()) {
            String[] lines = v2.split("\n");
            for (String ln : lines) {
                if (ln.trim().isEmpty()) continue;
                // Limit -1 keeps trailing empty fields, so "5|2|1|15|0||" with empty title and
                // artist still splits into the seven parts required below.
                String[] p = ln.split("\\|", -1);
                if (p.length < 7) continue;
                try {
                    long u = Long.parseLong(p[0].trim());
                    // Stored bits beyond the three badge flags are discarded.
                    int mask = Integer.parseInt(p[1].trim()) & 7;
                    int frame = Integer.parseInt(p[2].trim());
                    int icon = Integer.parseInt(p[3].trim());
                    long ts = Long.parseLong(p[4].trim());
                    String title = decodeB64Utf8(p[5]);
                    String artist = decodeB64Utf8(p[6]);
                    // A line with a malformed number is skipped whole by the catch, and
                    // non-positive uids are dropped.
                    if (u > 0L) {
                        // Always set the HerMax bit
                        PEER_CACHE.put(u, new PeerMeta(mask | BADGE_HERMAX, frame, icon, title, artist, ts));
                    }
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Writes at most 240 entries in the map's iteration order, so which peers survive a restart
     * beyond that count is not chosen. Frame style is clamped to 0..5 on write, and title and
     * artist are Base64 so they cannot contain the '|' or newline separators.
     */
    public static void persistPeers(Context ctx) {
        Context app = ModPrefs.ctx(ctx);
        if (app == null) return;
        try {
            StringBuilder sb = new StringBuilder();
            StringBuilder legacy = new StringBuilder();
            int i = 0;
            for (Map.Entry<Long, PeerMeta> en : PEER_CACHE.entrySet()) {
                // The counter also counts entries skipped at the next check. The 241st iteration
                // breaks, so at most 240 lines are written.
                if (i++ >= 240) break;
                Long uid = en.getKey();
                PeerMeta m = en.getValue();
                if (uid == null || uid <= 0L || m == null) continue;
                if (legacy.length() > 0) legacy.append(',');
                legacy.append(uid);
                if (sb.length() > 0) sb.append('\n');
                sb.append(uid).append('|')
                  .append(m.badgeMask & 7).append('|')
                  .append(Math.max(0, Math.min(8, m.frameStyle))).append('|')
                  .append(m.musicIcon).append('|')
                  .append(m.updatedAtMs).append('|')
                  .append(encodeB64Utf8(m.musicTitle)).append('|')
                  .append(encodeB64Utf8(m.musicArtist));
            }
            // One editor commits both keys together, asynchronously through apply. The legacy list
            // carries the same uids, so older readers of that key still see every peer.
            ModPrefs.prefs(app).edit()
                .putString("peer_meta_v2", sb.toString())
                // Also keep the legacy uid list in sync.
                .putString("badge_peers_hermax", legacy.toString())
                .apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Counts cached peers other than the local user; users known only from OFFICIAL_BADGES are not
     * counted.
     */
    public static int getKnownPeerCount(Context ctx) {
        ensureLoaded(ctx);
        long self = getSelfUserId(ctx);
        int c = 0;
        for (Long u : PEER_CACHE.keySet()) {
            if (u != null && u > 0L && u != self) c++;
        }
        return c;
    }

    public static boolean hasPeerHerMax(Context ctx, long userId) {
        if (userId <= 0L) return false;
        ensureLoaded(ctx);
        // Any official or cached user counts as having HerMax, whatever bits its mask holds, and
        // so does the local user when the id is known.
        if (OFFICIAL_BADGES.containsKey(userId) || PEER_CACHE.containsKey(userId)) return true;
        long me = getSelfUserId(ctx);
        return me > 0L && userId == me;
    }

    public static PeerMeta getPeerMeta(Context ctx, long uid) {
        if (uid <= 0L) return null;
        ensureLoaded(ctx);
        return PEER_CACHE.get(uid);
    }

    /**
     * Self uses the local frame preference. A cached peer uses its stored frame clamped to 0..8,
     * an official user without a cache entry gets 1, and anyone else gets 0.
     */
    public static int getPeerFrameStyle(Context ctx, long userId, boolean isSelfForced) {
        Context app = ModPrefs.ctx(ctx);
        if (app == null) return 0;
        long me = getSelfUserId(app);
        boolean self = isSelfForced || (me > 0L && userId == me);
        if (self) return ModPrefs.getFrameStyle(app);
        ensureLoaded(app);
        PeerMeta m = PEER_CACHE.get(userId);
        if (m != null) return Math.max(0, Math.min(8, m.frameStyle));
        return OFFICIAL_BADGES.containsKey(userId) ? 1 : 0;
    }

    /**
     * Worked case: userId 0 with senderHintSelf true and self id 42 resolves effectiveId to 42.
     * The official and peer masks for 42 are ORed, then HerMax (unless "badge_show_hermax" is
     * false) and the redeemed-token bits are added. If the self id is also 0, only those self bits
     * remain.
     */
    public static int getBadgesForUser(Context ctx, long userId, boolean senderHintSelf) {
        Context app = ModPrefs.ctx(ctx);
        if (app == null) return 0;
        ensureLoaded(app);
        long me = getSelfUserId(app);
        boolean isSelf = senderHintSelf || (me > 0L && userId == me);
        long effectiveId = userId != 0L ? userId : (isSelf ? me : 0L);
        int mask = 0;
        if (effectiveId != 0L) {
            Integer off = OFFICIAL_BADGES.get(effectiveId);
            if (off != null) mask |= off;
            PeerMeta pm = PEER_CACHE.get(effectiveId);
            if (pm != null) mask |= pm.badgeMask;
        }
        if (isSelf) {
            // respect both global HerMax overlay and verification tokens local to your device.
            if (ModPrefs.getBool(app, "badge_show_hermax", true)) mask |= BADGE_HERMAX;
            mask |= cachedSelfTokenMask;
        }
        return mask;
    }

    // ======================================================================
    // HMAC-SHA256 helpers (truncated to 8 bytes = 16 hex chars)
    // ======================================================================

    private static byte[] computeHmac8(String payload) {
        // Returns the first 8 bytes of HMAC-SHA256, or null on any failure; callers treat null as
        // unable to sign or verify.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(DEV_HMAC_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] full = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[8];
            System.arraycopy(full, 0, out, 0, 8);
            return out;
        } catch (Throwable e) { return null; }
    }

    /**
     * Each byte becomes two hex digits, zero-padded, so 0x0A gives "0A" and the result is always
     * 16 uppercase characters. It is "" if the HMAC fails, which can never equal a 16-character
     * signature.
     */
    public static String signPayloadHmac16(String payload) {
        byte[] trunc = computeHmac8(payload);
        if (trunc == null) return "";
        StringBuilder sb = new StringBuilder(16);
        for (byte b : trunc) {
            int v = b & 0xFF;
            if (v < 0x10) sb.append('0');
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase();
    }

    // Builds a signed token "HMX1-targetId-badgeMask-signature" (owner only).
    public static String generateTokenAsOwner(Context ctx, long targetUserId, int badgeMask) {
        // Only the owner id can issue tokens. The mask is clamped to three bits and 0 is rejected,
        // so target 42 with mask 6 yields "HMX1-42-6-" followed by 16 hex digits.
        if (!isDeveloper(ctx)) return "";
        if (targetUserId <= 0L) return "";
        int mask = badgeMask & 7;
        if (mask == 0) return "";
        String payload = "HMX1-" + targetUserId + "-" + mask;
        return payload + "-" + signPayloadHmac16(payload);
    }

    // Accepts: "HMX1-targetId-badgeMask-signature"
    // returns: -1 = signed for another user, 0 = invalid, >0 = accepted new badge mask
    public static int redeemToken(Context ctx, String tokenLine) {
        if (tokenLine == null) return 0;
        // Uppercasing lets lowercase hex signatures verify. Splitting on '-' requires exactly four
        // parts, so negative numbers, which would add a part, are rejected.
        String token = tokenLine.trim().toUpperCase();
        String[] parts = token.split("-");
        if (parts.length != 4 || !"HMX1".equals(parts[0])) return 0;

        try {
            long target = Long.parseLong(parts[1]);
            int mask = Integer.parseInt(parts[2]) & 7;
            String providedSig = parts[3];

            // The signature must be 16 characters. The canonical payload is rebuilt from the
            // parsed numbers, so "HMX1-042-14-…" re-signs as "HMX1-42-6" and verifies against a
            // signature issued for that payload.
            if (target <= 0L || mask == 0 || providedSig.length() != 16) return 0;

            String canonical = "HMX1-" + target + "-" + mask;
            String expectedSig = signPayloadHmac16(canonical);
            if (!expectedSig.equals(providedSig)) return 0;

            long me = getSelfUserId(ctx);
            // -1 separates a valid token for another user from a forged one; it is also returned
            // while the self id is unknown.
            if (me <= 0L || target != me) return -1;

            Context app = ModPrefs.ctx(ctx);
            String existing = ModPrefs.getStr(app, "badge_tokens", "");
            // Duplicate check is a substring match on the stored block. New tokens are appended
            // one per line, uppercased as parsed.
            if (!existing.contains(token)) {
                if (!existing.isEmpty()) existing = existing + "\n" + token;
                else existing = token;
                ModPrefs.putStr(app, "badge_tokens", existing);
            }
            // Forces the token mask to be re-evaluated now, so callers see the new bits as soon as
            // this returns.
            tokensLoaded = false;
            ModCore.invalidateTitleCache();
            ensureLoaded(app);
            return mask;
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * ORs the masks of every stored token that verifies for this user. Tokens with masks 2 and 4
     * give 6, while tokens for other ids or with bad signatures add nothing.
     */
    private static int evaluateStoredTokens(Context ctx, long mySelfId) {
        if (mySelfId <= 0L) return 0;
        String stored = ModPrefs.getStr(ctx, "badge_tokens", "");
        if (stored == null || stored.isEmpty()) return 0;
        int bestMask = 0;
        // Split on newlines / commas / semicolons so multiple tokens stored together are all read
        String[] lines = stored.split("[\\r\\n,;]+");
        for (String ln : lines) {
            String t = ln.trim().toUpperCase();
            if (t.isEmpty()) continue;
            String[] p = t.split("-");
            if (p.length != 4 || !"HMX1".equals(p[0])) continue;
            try {
                long tId = Long.parseLong(p[1]);
                int bMask = Integer.parseInt(p[2]) & 7;
                String expected = signPayloadHmac16("HMX1-" + tId + "-" + bMask);
                if (tId > 0L && tId == mySelfId && expected.equals(p[3])) bestMask |= bMask;
            } catch (Throwable ignored) {}
        }
        return bestMask;
    }

    /** Stamp this peer as HerMax-installed. */
    public static void markPeerHasHerMax(Context ctx, long userId) {
        // A new peer gets the same defaults as a legacy entry. An existing one only gains the
        // HerMax bit, and preferences are rewritten only when something changed.
        if (userId <= 0L) return;
        ensureLoaded(ctx);
        PeerMeta pm = PEER_CACHE.get(userId);
        if (pm == null) {
            PEER_CACHE.putIfAbsent(userId, new PeerMeta(BADGE_HERMAX, 1, 15, "", "", 0L));
            ModCore.invalidateTitleCache();
            persistPeers(ctx);
        } else if ((pm.badgeMask & BADGE_HERMAX) == 0) {
            pm.badgeMask |= BADGE_HERMAX;
            ModCore.invalidateTitleCache();
            persistPeers(ctx);
        }
    }

    /**
     * Packets attributed to the local user are ignored, so one's own outgoing tags seen in the
     * chat never create a peer entry.
     */
    private static void applyDecodedPeer(Context ctx, long uid, long examinedAtMs, int mask, int frame, int icon, String title, String artist) {
        Context app = ModPrefs.ctx(ctx);
        if (app == null || uid <= 0L) return;
        long me = getSelfUserId(app);
        if (me > 0L && uid == me) return;

        ensureLoaded(app);
        // HerMax bit is always set for a decoded packet
        int safeMask = (mask & 6) | BADGE_HERMAX;

        PeerMeta pm = PEER_CACHE.get(uid);
        if (pm == null) {
            PEER_CACHE.put(uid, new PeerMeta(safeMask, frame, icon, title, artist, examinedAtMs));
            ModCore.invalidateTitleCache();
            persistPeers(app);
            return;
        }

        boolean dirty = false;
        // Freshest-write-wins: a timestamped packet is applied unless it is older than the cached entry.
        // An untimestamped packet is applied only if the cached entry has no timestamp and no music title.
        boolean isFresher = (examinedAtMs > 0L)
            ? (pm.updatedAtMs <= 0L || examinedAtMs >= pm.updatedAtMs)
            : (pm.updatedAtMs <= 0L && pm.musicTitle.isEmpty());

        // Bits are only ever added. A stale packet cannot grant new bits, and even a fresher
        // unsigned packet does not remove previously verified bits.
        int newMask = pm.badgeMask | BADGE_HERMAX;
        if (isFresher) newMask |= mask;
        if (newMask != pm.badgeMask) { pm.badgeMask = newMask; dirty = true; }

        if (isFresher) {
            if (pm.frameStyle != frame) { pm.frameStyle = frame; dirty = true; }
            if (pm.musicIcon != icon) { pm.musicIcon = icon; dirty = true; }
            if (!title.equals(pm.musicTitle)) { pm.musicTitle = title; dirty = true; }
            if (!artist.equals(pm.musicArtist)) { pm.musicArtist = artist; dirty = true; }
            // The timestamp only moves forward; an equal timestamp still applies the fields but
            // leaves updatedAtMs as it is.
            if (examinedAtMs > pm.updatedAtMs) pm.updatedAtMs = examinedAtMs;
        }
        if (dirty) {
            ModCore.invalidateTitleCache();
            persistPeers(app);
        }
    }

    /** Detect (and strip) any HerMax signal tag from the message text. Updates peer cache. */
    public static CharSequence detectAndStripPeerTag(Context ctx, long senderId, CharSequence text) {
        return detectAndStripPeerTag(ctx, senderId, 0L, text);
    }

    /**
     * Detect (and strip) any HerMax signal tag from the message text. Updates peer cache.
     * @param examinedAtMs message timestamp in ms, or 0 if unknown.
     */
    public static CharSequence detectAndStripPeerTag(Context ctx, long senderId, long examinedAtMs, CharSequence text) {
        // Cheap exits: fewer than three characters cannot hold PEER_TAG, and without a ZWSP
        // neither marker can be present, since both start with it.
        if (text == null || text.length() < 3) return text;
        String s = text.toString();
        if (s.indexOf('\u200B') < 0) return text;

        boolean hasV2 = s.contains(MAGIC_V2);
        boolean hasV1 = s.contains(PEER_TAG);
        if (!hasV2 && !hasV1) return text;

        // v2 packets are removed first, taking their magic with them, so any PEER_TAG left
        // afterwards is a standalone v1 tag. The sender is marked separately only when no v2
        // packet was seen, because the v2 path already updated it.
        if (hasV2) s = parseAndStripAllV2Packets(ctx, senderId, examinedAtMs, s);
        if (s.contains(PEER_TAG)) {
            if (senderId > 0L && !hasV2) markPeerHasHerMax(ctx, senderId);
            // Removes every v1 occurrence, not just the first.
            s = s.replace(PEER_TAG, "");
        }
        return s;
    }

    // v2 packet parser.
    // Packet body format (variable length, 4 zw-symbols per byte):
    //   header  (1 byte): high nibble = 0x2, bit0 = hasSignature
    //   meta    (1 byte): bits 0..3 frame style, bits 4..7 music icon idx (15 if no music)
    //   sig-mask (1 byte, only if hasSignature)
    //   sig-hmac(8 bytes, only if hasSignature)
    //   titleLen(1 byte) + title utf8 bytes
    //   artistLen(1 byte) + artist utf8 bytes
    //   crc8    (1 byte) over header+meta+sigmask+sighmac+titleLen+title+artistLen+artist
    private static String parseAndStripAllV2Packets(Context ctx, long examinedSenderId, long examinedAtMs, String incomingStr) {
        // Copies every stretch between packets into cleanBuf and skips each packet, so the
        // returned text keeps the visible message unchanged.
        StringBuilder cleanBuf = new StringBuilder(incomingStr.length());
        int scanPos = 0;
        int magicLen = MAGIC_V2.length();

        while (scanPos < incomingStr.length()) {
            int magicIdx = incomingStr.indexOf(MAGIC_V2, scanPos);
            if (magicIdx < 0) { cleanBuf.append(incomingStr, scanPos, incomingStr.length()); break; }
            cleanBuf.append(incomingStr, scanPos, magicIdx);

            int afterMagic = magicIdx + magicLen;
            // A positive return is the body length in characters, so scanning resumes right after
            // the packet's CRC.
            int consumed = tryDecodeV2At(ctx, examinedSenderId, examinedAtMs, incomingStr, afterMagic);
            if (consumed > 0) {
                scanPos = afterMagic + consumed;
            } else {
                // malformed packet - drop just the packet body, keep scanning
                int p = afterMagic;
                while (p < incomingStr.length() && zwVal(incomingStr.charAt(p)) >= 0) p++;
                scanPos = p;
                if (examinedSenderId > 0L) markPeerHasHerMax(ctx, examinedSenderId);
            }
        }
        return cleanBuf.toString();
    }

    // Returns the char-count consumed after `bodyStart`, or -1 on invalid packet.
    private static int tryDecodeV2At(Context ctx, long senderId, long examinedAtMs, String s, int bodyStart) {
        // Returns body characters consumed, always 4 per byte. A packet without a signature and
        // with empty title and artist has header, meta, two length bytes and the CRC: 5 bytes, 20
        // characters.
        int p = bodyStart;
        int minBytes = 8; // header + meta, 4 chars each
        // Needs 8 characters for the header and meta bytes. Every later length check also covers
        // the next byte to be read, so readZwByte never indexes past the string.
        if (p + minBytes > s.length()) return -1;
        int header = readZwByte(s, p); if (header < 0) return -1;
        int meta = readZwByte(s, p + 4); if (meta < 0) return -1;
        // High nibble 2 identifies a v2 packet; the low bit says whether a signature block
        // follows.
        if ((header & 0xF0) != 0x20) return -1; // wrong packet type

        boolean hasSig = (header & 0x01) != 0;
        int frame = meta & 0x0F;
        // A frame above 8 (the neon style) becomes 1. The icon keeps its full 0..15 range, where 15 means no music.
        if (frame > 8) frame = 1;
        int icon = (meta >>> 4) & 0x0F;

        int idx = p + 8; // past header+meta
        int sigMask = 0;
        byte[] sigHmac = null;
        if (hasSig) {
            // 36 characters: 4 for the signed mask byte and 32 for the eight HMAC bytes.
            if (idx + 4 + 32 > s.length()) return -1; // need sigMask byte + 8 hmac bytes
            sigMask = readZwByte(s, idx); if (sigMask < 0) return -1; idx += 4;
            sigHmac = new byte[8];
            for (int k = 0; k < 8; k++) {
                int b = readZwByte(s, idx + k * 4); if (b < 0) return -1;
                sigHmac[k] = (byte) b;
            }
            idx += 8 * 4;
        }
        if (idx + 4 > s.length()) return -1;
        // Each length bound is checked against the next byte to be read as well, so reading the
        // artist length and the CRC stays in range. The receiver accepts titles up to 48 bytes and
        // artists up to 40, above the 32 and 24 the sender produces.
        int titleLen = readZwByte(s, idx); if (titleLen < 0 || titleLen > 48) return -1; idx += 4;
        if (idx + titleLen * 4 + 4 > s.length()) return -1;
        byte[] titleBytes = new byte[titleLen];
        for (int k = 0; k < titleLen; k++) {
            int b = readZwByte(s, idx + k * 4); if (b < 0) return -1;
            titleBytes[k] = (byte) b;
        }
        idx += titleLen * 4;
        int artistLen = readZwByte(s, idx); if (artistLen < 0 || artistLen > 40) return -1; idx += 4;
        if (idx + artistLen * 4 + 4 > s.length()) return -1;
        byte[] artistBytes = new byte[artistLen];
        for (int k = 0; k < artistLen; k++) {
            int b = readZwByte(s, idx + k * 4); if (b < 0) return -1;
            artistBytes[k] = (byte) b;
        }
        idx += artistLen * 4;
        int crc = readZwByte(s, idx); if (crc < 0) return -1;
        idx += 4;

        // Verify CRC-8 over everything between magic and crc byte.
        int runningCrc = 0;
        // The CRC is recomputed over every byte from the header up to, not including, the CRC
        // byte, in the same order the sender fed crc8Step.
        for (int k = p; k < idx - 4; k += 4) {
            int b = readZwByte(s, k); if (b < 0) return -1;
            runningCrc = crc8Step(runningCrc, b);
        }
        runningCrc &= 0xFF;
        if (runningCrc != crc) return -1;

        if (senderId > 0L) {
            int peerMask = 0;
            if (hasSig && sigHmac != null && sigMask != 0) {
                int maskedCheck = sigMask & 6;
                byte[] expected = computeHmac8("HMX1-" + senderId + "-" + maskedCheck);
                if (expected == null && maskedCheck != sigMask) expected = computeHmac8("HMX1-" + senderId + "-" + sigMask);
                if (expected != null && ctEquals(expected, sigHmac)) {
                    peerMask = maskedCheck;
                } else {
                    byte[] expected2 = computeHmac8("HMX1-" + senderId + "-" + sigMask);
                    if (expected2 != null && ctEquals(expected2, sigHmac)) peerMask = maskedCheck;
                }
            }
            String title = titleLen > 0 ? new String(titleBytes, StandardCharsets.UTF_8) : "";
            String artist = artistLen > 0 ? new String(artistBytes, StandardCharsets.UTF_8) : "";
            // An unsigned or unverifiable packet still updates the peer with peerMask 0, so frame
            // and music are applied and HerMax is set.
            applyDecodedPeer(ctx, senderId, examinedAtMs, peerMask, frame, icon, title, artist);
        }
        return idx - bodyStart;
    }

    // Append the v2 tag with current music/frame state so other HerMax users receive your presence.
    public static CharSequence appendPeerTagIfEnabled(Context ctx, CharSequence text) {
        // Skipped for empty text or when the "badge_peer_tag" preference, on by default, is off.
        // Because the magic starts with PEER_TAG, the contains check also catches an existing v2
        // packet.
        if (text == null || text.length() == 0) return text;
        Context app = ModPrefs.ctx(ctx);
        if (app == null) return text;
        if (!ModPrefs.getBool(app, "badge_peer_tag", true)) return text;
        // Idempotency: if text already contains a HerMax tag, don't double-append.
        String s = text.toString();
        if (s.contains(PEER_TAG)) return text;
        String tag = buildOutgoingPeerTag(app);
        // A SpannableStringBuilder is extended in place to keep its spans; any other CharSequence
        // is returned as a new String, which carries no spans.
        if (text instanceof SpannableStringBuilder) {
            ((SpannableStringBuilder) text).append(tag);
            return text;
        }
        return s + tag;
    }

    // Builds the v2 outbound packet. Layout per byte = 4 zw-symbols.
    //   [magic v2 (5 syms)] [hdr 4] [meta 4] [sigmask 4] [hmac 32] [titleLen 4] [title 4*n]
    //   [artistLen 4] [artist 4*m] [crc 4]
    // sigmask and hmac are present only when signed.
    private static String buildOutgoingPeerTag(Context ctx) {
        try {
            ensureLoaded(ctx);
            int frame = ModPrefs.getFrameStyle(ctx);
            long me = getSelfUserId(ctx);
            // The claimed verification bits come from redeemed tokens and the official map,
            // restricted to the Verified and Friend bits before signing is considered.
            int myVerMask = cachedSelfTokenMask;
            Integer off = me > 0L ? OFFICIAL_BADGES.get(me) : null;
            if (off != null) myVerMask |= off;
            myVerMask &= 6; // verified + friend bits only

            // hasSignature only if we actually have a verification bit worth signing.
            boolean hasSig = me > 0L && myVerMask != 0;
            byte[] sigHmac = null;
            int sigMaskToSend = 0;
            if (hasSig) {
                // Sign only bits we can actually verify.
                sigMaskToSend = resolveVerifiableSelfMask(ctx, me, myVerMask);
                if (sigMaskToSend != 0) {
                    sigHmac = computeHmac8("HMX1-" + me + "-" + sigMaskToSend);
                }
                // If the HMAC cannot be computed, the packet goes out unsigned rather than
                // carrying a mask with no signature.
                if (sigHmac == null) sigMaskToSend = 0;
                hasSig = sigMaskToSend != 0;
            }

            // Current music: icon idx + title/artist, or icon idx 15 when music is off or nothing is playing.
            int icon = 15;
            String title = "";
            String artist = "";
            boolean enabled = ModPrefs.getBool(ctx, "music_enabled", true);
            ModMusic.TrackItem trk = enabled ? ModMusic.currentTrack(ctx) : null;
            if (trk != null) {
                // A playing track's icon is clamped to 0..4, keeping 15 reserved for no music.
                icon = Math.max(0, Math.min(4, trk.iconIdx));
                title = trk.title != null ? trk.title : "";
                artist = trk.artist != null ? trk.artist : "";
            }
            // Trimmed and cut to 32 and 24 UTF-8 bytes, within the receiver's 48 and 40 byte
            // limits and a single length byte.
            byte[] titleB = clampUtf8(title, 32);
            byte[] artistB = clampUtf8(artist, 24);

            // Build header + meta + sig + music block into a temp buffer, then CRC it.
            ByteArrayOutputStream body = new ByteArrayOutputStream(72);
            // 0x20 marks v2, and 0x21 when the signed mask and HMAC follow.
            int header = 0x20 | (hasSig ? 0x01 : 0x00);
            // Frame goes in the low nibble and icon in the high nibble. Only the low four frame
            // bits survive, and the receiver maps values above 8 to 1.
            int meta = (frame & 0x0F) | ((icon & 0x0F) << 4);
            body.write(header);
            body.write(meta);
            if (hasSig) {
                body.write(sigMaskToSend & 0xFF);
                body.write(sigHmac, 0, 8);
            }
            body.write(titleB.length & 0xFF);
            if (titleB.length > 0) body.write(titleB, 0, titleB.length);
            body.write(artistB.length & 0xFF);
            if (artistB.length > 0) body.write(artistB, 0, artistB.length);

            byte[] bodyBytes = body.toByteArray();
            int crc = 0;
            // Bytes are fed as unsigned values in the same order tryDecodeV2At reads them, so both
            // sides compute the same CRC.
            for (byte b : bodyBytes) crc = crc8Step(crc, b & 0xFF);

            // Capacity is the magic plus 4 characters per body byte and one more byte for the CRC.
            // Five body bytes give 5 + 24 = 29 characters.
            StringBuilder sb = new StringBuilder(MAGIC_V2.length() + (bodyBytes.length + 1) * 4);
            sb.append(MAGIC_V2);
            for (byte b : bodyBytes) appendZwByte(sb, b & 0xFF);
            appendZwByte(sb, crc & 0xFF);
            return sb.toString();
        } catch (Throwable ignored) {}
        // Any failure falls back to the bare v1 tag, which receivers treat only as a HerMax
        // marker.
        return PEER_TAG;
    }

    // Returns the mask of a valid stored token for this userId that covers the most desired bits.
    // The owner may sign any desired bits.
    private static int resolveVerifiableSelfMask(Context ctx, long mySelfId, int desiredMask) {
        // The owner signs the desired bits directly, without consulting stored tokens.
        if (mySelfId == OWNER_UID) return desiredMask; // dev owns all verified bits
        String stored = ModPrefs.getStr(ctx, "badge_tokens", "");
        if (stored == null || stored.isEmpty()) return 0;
        int accepted = 0;
        String[] lines = stored.split("[\\r\\n,;]+");
        for (String ln : lines) {
            String t = ln.trim().toUpperCase();
            if (t.isEmpty()) continue;
            String[] p = t.split("-");
            if (p.length != 4 || !"HMX1".equals(p[0])) continue;
            try {
                long tId = Long.parseLong(p[1]);
                int bMask = Integer.parseInt(p[2]) & 7;
                String expected = signPayloadHmac16("HMX1-" + tId + "-" + bMask);
                if (tId != mySelfId) continue;
                if (!expected.equals(p[3])) continue;
                // Keep the token whose mask shares at least as many desired bits as the current one.
                if (Integer.bitCount(bMask & desiredMask) >= Integer.bitCount(accepted & desiredMask)) {
                    accepted = bMask;
                }
            } catch (Throwable ignored) {}
        }
        return accepted;
    }

    private static byte[] clampUtf8(String s, int maxBytes) {
        // Null or empty input gives an empty array, which is encoded as a zero length byte.
        if (s == null || s.isEmpty()) return new byte[0];
        String trimmed = s.trim();
        byte[] all = trimmed.getBytes(StandardCharsets.UTF_8);
        if (all.length <= maxBytes) return all;
        // Drop chars from the end until the UTF-8 encoding fits.
        for (int n = trimmed.length(); n > 0; n--) {
            byte[] b = trimmed.substring(0, n).getBytes(StandardCharsets.UTF_8);
            if (b.length <= maxBytes) return b;
        }
        return new byte[0];
    }

    private static int crc8Step(int crc, int nextByte) {
        // CRC-8, polynomial 0x07.
        int c = crc ^ (nextByte & 0xFF);
        for (int b = 0; b < 8; b++) {
            int sh = c << 1;
            if ((c & 0x80) != 0) sh ^= 0x07;
            c = sh & 0xFF;
        }
        return c;
    }

    /**
     * ORs all byte differences so the loop's time does not depend on where a mismatch occurs; null
     * or differing lengths return false at once.
     */
    private static boolean ctEquals(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) return false;
        int diff = 0;
        for (int i = 0; i < a.length; i++) diff |= a[i] ^ b[i];
        return diff == 0;
    }

    /**
     * Two bits per symbol, most significant first. 0x21 is 00 10 00 01, giving ZWSP, WJ, ZWSP,
     * ZWNJ.
     */
    private static void appendZwByte(StringBuilder out, int byteVal) {
        out.append(ZW_ALPHABET[(byteVal >>> 6) & 0x03]);
        out.append(ZW_ALPHABET[(byteVal >>> 4) & 0x03]);
        out.append(ZW_ALPHABET[(byteVal >>> 2) & 0x03]);
        out.append(ZW_ALPHABET[byteVal & 0x03]);
    }

    /**
     * The caller must ensure p + 3 is inside the string. A negative OR means at least one symbol
     * was outside the alphabet, and then -1 is returned.
     */
    private static int readZwByte(String s, int p) {
        int a = zwVal(s.charAt(p));
        int b = zwVal(s.charAt(p + 1));
        int c = zwVal(s.charAt(p + 2));
        int d = zwVal(s.charAt(p + 3));
        if ((a | b | c | d) < 0) return -1;
        return (a << 6) | (b << 4) | (c << 2) | d;
    }

    /**
     * Inverse of ZW_ALPHABET: maps each symbol back to its two-bit index.
     */
    private static int zwVal(char ch) {
        switch (ch) {
            case '\u200B': return 0;
            case '\u200C': return 1;
            case '\u2060': return 2;
            case '\u2063': return 3;
            default: return -1;
        }
    }

    /**
     * Without wrapping or padding, the output never holds '|' or a newline, so it fits the
     * pipe-separated, line-based peer format.
     */
    private static String encodeB64Utf8(String s) {
        if (s == null || s.isEmpty()) return "";
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String decodeB64Utf8(String s) {
        // Empty fields decode to "", and malformed Base64 also yields "" instead of failing the
        // whole line.
        if (s == null || s.isEmpty()) return "";
        try {
            return new String(Base64.decode(s, Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
        } catch (Throwable ignored) { return ""; }
    }

    private static void maybeSyncOfficialAsync(Context ctx) {
        // The cooldown counts from the last successful parse; failed fetches do not record a time.
        // syncStarted is set before the thread starts, so concurrent callers never launch a second
        // fetch.
        if (syncStarted || ctx == null || OFFICIAL_REGISTRY_URL.isEmpty()) return;
        long lastSync = ModPrefs.getLong(ctx, "badge_remote_ts", 0L);
        if (System.currentTimeMillis() - lastSync < 6L * 60L * 60L * 1000L) return; // 6h cooldown

        syncStarted = true;
        Thread t = new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(OFFICIAL_REGISTRY_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(4500);
                conn.setReadTimeout(4500);
                int code = conn.getResponseCode();
                if (code == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append('\n');
                        // Stops after the line that reaches 65536 characters, so very large
                        // responses are cut off and only the entries read so far are parsed.
                        if (sb.length() >= 65536) break;
                    }
                    String json = sb.toString();
                    // The body is cached and the sync time recorded only when at least one entry
                    // parsed, so an error page triggers another try after the next process start.
                    if (parseRemoteJsonIntoMap(json)) {
                        ModPrefs.putStr(ctx, "badge_remote_json", json);
                        ModPrefs.putLong(ctx, "badge_remote_ts", System.currentTimeMillis());
                        ModCore.invalidateTitleCache();
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                // The connection is released on every path, including exceptions and non-200
                // responses.
                if (conn != null) conn.disconnect();
            }
        }, "HerMaxOfficialBadges");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Matches every quoted-digits key followed by a number anywhere in the text, without a full
     * JSON parser. {"42": 6} maps 42 to 6, masks that become 0 after & 7 are dropped, and entries
     * are merged but never removed.
     */
    private static boolean parseRemoteJsonIntoMap(String json) {
        if (json == null || json.isEmpty()) return false;
        Map<Long, Integer> parsed = new HashMap<>();
        Pattern p = Pattern.compile("\"(\\d+)\"\\s*:\\s*(\\d+)");
        Matcher m = p.matcher(json);
        while (m.find()) {
            try {
                long u = Long.parseLong(m.group(1));
                int mask = Integer.parseInt(m.group(2)) & 7;
                if (u > 0L && mask != 0) parsed.put(u, mask);
            } catch (Throwable ignored) {}
        }
        if (parsed.isEmpty()) return false;
        OFFICIAL_BADGES.putAll(parsed);
        OFFICIAL_BADGES.put(OWNER_UID, BADGE_HERMAX | BADGE_VERIFIED | BADGE_FRIEND);
        return true;
    }

    // Drawable
    public static Drawable getCachedBadgeDrawable(Context ctx, int variant, int c1, int c2, int sizePx) {
        // The key includes every input that changes the picture. Passing 40 entries empties the
        // whole cache, and cached drawables are shared by all callers.
        String cacheKey = variant + ":" + sizePx + ":" + c1 + ":" + c2;
        Drawable cached = ICON_CACHE.get(cacheKey);
        if (cached != null) return cached;
        if (ICON_CACHE.size() > 40) ICON_CACHE.clear();

        DuotoneUI.ScallopedDrawable d = new DuotoneUI.ScallopedDrawable(c1, c2, variant);
        d.setBounds(0, 0, sizePx, sizePx);
        // Bake into a BitmapDrawable for ImageSpan stability.
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(bmp));
        BitmapDrawable bd = new BitmapDrawable(ctx.getResources(), bmp);
        bd.setBounds(0, 0, sizePx, sizePx);
        ICON_CACHE.put(cacheKey, bd);
        return bd;
    }

    // Applies nick styling (self only) and appends badges to a display name.
    public static CharSequence decorateName(Context ctx, CharSequence base, long uid, boolean senderHintSelf, int sizePx) {
        // Returns the input unchanged when there is nothing to add. Otherwise a passed
        // SpannableStringBuilder is modified in place and any other sequence is copied.
        if (base == null || base.length() == 0) return base;
        Context app = ModPrefs.ctx(ctx);
        if (app == null) return base;

        int mask = getBadgesForUser(app, uid, senderHintSelf);
        // Nick font and bold are taken from the local preferences and applied only when the caller
        // marks the name as the local user's.
        int nickStyle = senderHintSelf ? ModPrefs.getNickStyle(app) : 0;
        boolean nickBold = senderHintSelf && ModPrefs.getBool(app, "nick_bold", false);

        // Nothing to change - return as-is.
        if (mask == 0 && nickStyle == 0 && !nickBold && !HerBadgesV3.hasAnyBadges(app, uid, senderHintSelf)) {
            return base;
        }

        ModPrefs.Palette p = ModPrefs.palette(app);
        SpannableStringBuilder ssb = base instanceof SpannableStringBuilder ? (SpannableStringBuilder) base : new SpannableStringBuilder(base);
        int originalLength = ssb.length();

        if (senderHintSelf) {
            applyNickStyling(app, ssb, 0, originalLength, nickStyle, nickBold, p);
        }

        HerBadgesV3.appendBadgesToSpannable(app, ssb, uid, senderHintSelf,
            sizePx > 0 ? sizePx : DuotoneUI.dp(app, 15.0F), mask);
        return ssb;
    }

    private static void appendBadgeSpan(SpannableStringBuilder ssb, Drawable d) {
        // Appends a space and a ZWSP, and the ImageSpan covers only the ZWSP, so the space remains
        // as a gap before the icon.
        ssb.append(" ").append("\u200B");
        int start = ssb.length() - 1;
        ssb.setSpan(new ImageSpan(d, ImageSpan.ALIGN_CENTER), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // Applies the chosen nick font or highlight, plus optional bold.
    private static void applyNickStyling(Context app, SpannableStringBuilder ssb, int start, int end,
                                          int nickStyle, boolean nickBold, ModPrefs.Palette p) {
        // An empty or inverted range adds no spans.
        if (end <= start) return;
        // Codes 1 to 3 pick system font families, 4 a custom typeface (skipped silently when none
        // loads) and 5 an accent highlight; any other code leaves the font as it is.
        switch (nickStyle) {
            case 1:
                ssb.setSpan(new TypefaceSpan("monospace"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case 2:
                ssb.setSpan(new TypefaceSpan("serif"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case 3:
                ssb.setSpan(new TypefaceSpan("casual"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case 4: {
                Typeface tf = ModFonts.getCustomNickTypeface(app);
                if (tf != null) ssb.setSpan(new TypefaceSpan(tf), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            }
            case 5:
                ssb.setSpan(new BackgroundColorSpan(p.accentSoft), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(p.accent), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            default:
                break;
        }
        // Bold is applied independently of the chosen style, so it combines with any of them.
        if (nickBold) {
            ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
