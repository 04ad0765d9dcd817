/*
 * Reads data from the app's chat list entities, profile widgets and chat headers by looking up
 * public fields and methods by name at run time. The chat entity fields are looked up once and
 * cached in static fields, so each getQh3 accessor first calls ensureQh3Cached with the entity's
 * class and then reads through the cache. Every helper swallows failures and returns a neutral
 * value (0, an empty string, null or the input), so callers such as the chat list filter never see
 * an exception. The remaining helpers pass ids on to the badge and cloud code.
 */
package her.mod;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Reflection accessors for chat list entities, profile widgets
// and chat headers, kept in one place.
public final class HerCoreV3 {
    private HerCoreV3() {}

    // ─── chat list entity ──────────────────────────────────────────────

    private static volatile Field chatIdField;
    private static volatile Field flagsField;
    private static volatile Field peerField;
    private static volatile Field serverField;
    private static volatile Field titleField;
    private static volatile Field subtitleField;
    private static volatile Field unreadField;
    /**
     * Set after the first attempt even when some lookups failed. Later calls never retry, and
     * entities of any other class are read through fields resolved from the first class seen.
     */
    private static volatile boolean fieldsInitialized = false;

    // Resolves the entity fields once, from the first class seen.
    public static void ensureQh3Cached(Class<?> c) {
        // getField finds only public fields, including inherited ones.
        if (fieldsInitialized || c == null) return;
        // Each lookup has its own try, so one missing field leaves only that cache entry null.
        try { chatIdField = c.getField("a"); } catch (Throwable ignored) {}
        try { flagsField = c.getField("u"); } catch (Throwable ignored) {}
        try { peerField = c.getField("r"); } catch (Throwable ignored) {}
        try { serverField = c.getField("v"); } catch (Throwable ignored) {}
        try { titleField = c.getField("c"); } catch (Throwable ignored) {}
        try { subtitleField = c.getField("f"); } catch (Throwable ignored) {}
        try { unreadField = c.getField("j"); } catch (Throwable ignored) {}
        fieldsInitialized = true;
    }

    // Reads the avatar URL through w1() -> g1 -> j(); null when missing or empty.
    public static String extractProfileAvatarUrl(Object widgetProfile) {
        if (widgetProfile == null) return null;
        try {
            Method w1 = widgetProfile.getClass().getMethod("w1");
            Object vm = w1.invoke(widgetProfile);
            if (vm == null) return null;
            java.lang.reflect.Field gField = vm.getClass().getField("g1");
            Object model = gField.get(vm);
            if (model == null) return null;
            Method j = model.getClass().getMethod("j");
            Object urlObj = j.invoke(model);
            // An empty or non-string result is reported as null, so callers have only one case to
            // test.
            return urlObj instanceof String && !((String) urlObj).isEmpty() ? (String) urlObj : null;
        } catch (Throwable ignored) {}
        return null;
    }

    // Extract the entity id from a profile widget: a contact's id directly,
    // otherwise ids read from the header model by its kind, then the negated view-model id.
    public static long extractProfileEntityId(Object widgetProfile) {
        if (widgetProfile == null) return 0L;
        try {
            Object vm = widgetProfile.getClass().getMethod("w1").invoke(widgetProfile);
            if (vm == null) return 0L;
            // The uid comes from field c and the kind from the toString of field d. Each is read
            // separately, so a failure leaves 0 or an empty string.
            long uid = 0;
            String kindName = "";
            try {
                java.lang.reflect.Field cField = vm.getClass().getField("c");
                uid = cField.getLong(vm);
            } catch (Throwable ignored) {}
            try {
                java.lang.reflect.Field dField = vm.getClass().getField("d");
                Object dObj = dField.get(vm);
                if (dObj != null) kindName = dObj.toString();
            } catch (Throwable ignored) {}
            // A contact with a positive c is returned as is, without reading the header.
            if ("CONTACT".equals(kindName) && uid > 0) return uid;
            Object header = null;
            try {
                java.lang.reflect.Field g1Field = vm.getClass().getField("g1");
                header = g1Field.get(vm);
            } catch (Throwable ignored) {}
            if (header != null) {
                Class<?> hc = header.getClass();
                String hn = hc.getSimpleName();
                // Each header class named here tries its own accessors in order and returns the
                // first positive id. A non-positive result or a failed call falls through to the
                // next accessor.
                if ("fk3".equals(hn)) {
                    try {
                        Object personal = hc.getMethod("K").invoke(header);
                        if (personal != null) {
                            Object chatRef = personal.getClass().getMethod("v").invoke(personal);
                            if (chatRef != null) {
                                // A null result makes the unboxing cast throw, and the catch turns
                                // that into a fall-through.
                                long chatId = (Long) chatRef.getClass().getMethod("v").invoke(chatRef);
                                if (chatId > 0) return chatId;
                            }
                        }
                    } catch (Throwable ignored) {}
                    try {
                        Object userIdObj = hc.getMethod("i").invoke(header);
                        long userId = (Long) userIdObj;
                        if (userId > 0) return userId;
                    } catch (Throwable ignored) {}
                }
                if ("fx4".equals(hn)) {
                    try {
                        Object groupRef = hc.getMethod("L").invoke(header);
                        if (groupRef != null) {
                            long groupId = (Long) groupRef.getClass().getMethod("v").invoke(groupRef);
                            if (groupId > 0) return groupId;
                        }
                    } catch (Throwable ignored) {}
                    try {
                        Object channelIdObj = hc.getMethod("p").invoke(header);
                        long channelId = (Long) channelIdObj;
                        if (channelId > 0) return channelId;
                    } catch (Throwable ignored) {}
                }
                if ("d51".equals(hn)) {
                    try {
                        Object channelIdObj = hc.getMethod("p").invoke(header);
                        long channelId = (Long) channelIdObj;
                        if (channelId > 0) return channelId;
                    } catch (Throwable ignored) {}
                }
                // Any header, including a named one that found nothing, then tries l(). A non-zero
                // Long is returned as a negative value, for example 42 becomes -42 and -42 stays
                // -42.
                try {
                    Object encodedId = hc.getMethod("l").invoke(header);
                    if (encodedId instanceof Long) {
                        long encoded = (Long) encodedId;
                        if (encoded != 0) return encoded > 0 ? -encoded : encoded;
                    }
                } catch (Throwable ignored) {}
            }
            // Fallback: non-contact ids are negated.
            return !"CONTACT".equals(kindName) && uid > 0 ? -uid : uid;
        } catch (Throwable ignored) {}
        return 0L;
    }

    /**
     * Each accessor returns the neutral value for a null entity, an unresolved field or a failed
     * read. getLong and getInt also throw on an incompatible field type, which gives the same
     * result.
     */
    public static long getQh3ChatId(Object chatListEntity) {
        if (chatListEntity == null) return 0L;
        ensureQh3Cached(chatListEntity.getClass());
        try { return chatIdField != null ? chatIdField.getLong(chatListEntity) : 0L; }
        catch (Throwable ignored) { return 0L; }
    }

    public static long getQh3Flags(Object chatListEntity) {
        if (chatListEntity == null) return 0L;
        ensureQh3Cached(chatListEntity.getClass());
        try { return flagsField != null ? flagsField.getLong(chatListEntity) : 0L; }
        catch (Throwable ignored) { return 0L; }
    }

    /**
     * The peer is read as an object, and only a Long counts. Null or any other type gives 0, which
     * the chat filter treats as a non-direct chat.
     */
    public static long getQh3PeerId(Object chatListEntity) {
        if (chatListEntity == null) return 0L;
        ensureQh3Cached(chatListEntity.getClass());
        try {
            Object v = peerField != null ? peerField.get(chatListEntity) : null;
            return v instanceof Long ? (Long) v : 0L;
        } catch (Throwable ignored) { return 0L; }
    }

    public static String getQh3Title(Object chatListEntity) {
        if (chatListEntity == null) return "";
        ensureQh3Cached(chatListEntity.getClass());
        try {
            Object v = titleField != null ? titleField.get(chatListEntity) : null;
            // Any non-null value is turned into text with String.valueOf, so a non-string field
            // still yields a title.
            return v != null ? String.valueOf(v) : "";
        } catch (Throwable ignored) { return ""; }
    }

    public static String getQh3Subtitle(Object chatListEntity) {
        if (chatListEntity == null) return "";
        ensureQh3Cached(chatListEntity.getClass());
        try {
            Object v = subtitleField != null ? subtitleField.get(chatListEntity) : null;
            return v != null ? String.valueOf(v) : "";
        } catch (Throwable ignored) { return ""; }
    }

    public static int getQh3Unread(Object chatListEntity) {
        if (chatListEntity == null) return 0;
        ensureQh3Cached(chatListEntity.getClass());
        try { return unreadField != null ? unreadField.getInt(chatListEntity) : 0; }
        catch (Throwable ignored) { return 0; }
    }

    // ─── group/channel header ──────────────────────────────────────────

    // Reads the header's chat id via A() and records a non-zero one as the
    // last viewed chat. Returns 0 when the id cannot be read.
    public static long resolveHeaderGroupServerId(Context ctx, Object chatHeader) {
        if (chatHeader == null) return 0L;
        try {
            Method m = chatHeader.getClass().getMethod("A");
            Object v = m.invoke(chatHeader);
            // Only a Long counts, and 0 is neither recorded nor told apart from a failed read.
            long id = v instanceof Long ? (Long) v : 0L;
            if (id != 0) HerBadgesV3.setLastViewedChatId(ctx, id);
            return id;
        } catch (Throwable ignored) {}
        return 0L;
    }

    // ─── profile ───────────────────────────────────────────────────────

    // Appends the badges strip to the profile column, separated by a spacer
    // when the column already has children. Does nothing if the strip cannot be built.
    public static void attachProfileBadgesView(Context ctx, LinearLayout host, long accountId, boolean residenceMode) {
        if (ctx == null || host == null) return;
        // A zero account id is accepted only in residence mode.
        if (accountId == 0L && !residenceMode) return;
        try {
            View strip = HerBadgesUI.buildProfileBadgesStrip(ctx, accountId, residenceMode);
            if (strip == null) return;
            if (host.getChildCount() > 0) {
                host.addView(DuotoneUI.spacer(ctx, 1, 8));
            }
            host.addView(strip);
        } catch (Throwable ignored) {}
    }

    // ─── non-DM list title ─────────────────────────────────────────────

    // Decorates a non-DM chat list title with badges keyed by the entity's server id.
    public static CharSequence decorateNonDmListTitle(Context context, Object owner, CharSequence title) {
        if (context == null || owner == null || title == null) return title;
        try {
            // Reads through the same cached entity fields as the getQh3 accessors, taking the
            // server id from field v.
            ensureQh3Cached(owner.getClass());
            Object v = serverField != null ? serverField.get(owner) : null;
            long serverId = v instanceof Long ? (Long) v : 0L;
            if (serverId == 0L) return title;
            // The peer fetch is scheduled for every non-zero id, before the badge check, even when
            // no badges are known for it yet.
            ModCloud.scheduleFetchPeer(context, serverId);
            // Without badges the original title object is returned untouched.
            if (!HerBadgesV3.hasAnyBadges(context, serverId, false, 0)) return title;
            return ModBadges.decorateName(context, title, serverId, false, 0);
        } catch (Throwable ignored) {}
        return title;
    }
}
