/*
 * The archive of deleted and edited messages behind the anti_delete and anti_edit prefs (both on
 * by default). Every rendered message text passes decorateRenderedText with the host's message
 * object (sender in field e, id from y()). The last text seen per message id is remembered: a
 * message shown again with other text was edited, and one shown again with no text was deleted.
 * Either is added to the archive (kept in its own prefs file, newest last, at most 200), and a
 * deleted message keeps showing its last text, marked.
 */
package her.mod;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ModAyu {

    public static final String KEY_ANTI_DELETE = "anti_delete";
    public static final String KEY_ANTI_EDIT = "anti_edit";
    static final String MARK_DELETED = "[Удалено] ";
    private static final String PREF_ARCHIVE = "mod_archive";
    private static final int MAX_ENTRIES = 200;

    /** One archived message: its last text before an edit or a deletion. */
    public static final class Entry {
        public final long msgId;
        public final long senderId;
        public final boolean deleted;
        public final String text;
        public final long timeMs;

        Entry(long msgId, long senderId, boolean deleted, String text, long timeMs) {
            this.msgId = msgId;
            this.senderId = senderId;
            this.deleted = deleted;
            this.text = text;
            this.timeMs = timeMs;
        }
    }

    // Last text seen and the text before the last edit, per message id; the oldest go first.
    private static final Map<Long, String> SEEN = lru();
    private static final Map<Long, String> EDITS = lru();

    private ModAyu() {}

    private static Map<Long, String> lru() {
        return new LinkedHashMap<Long, String>(64, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, String> e) { return size() > 2000; }
        };
    }

    /** Text as it should show: a deleted message's last text, marked; else the text given. */
    public static synchronized String decorateRenderedText(Object msgDto, String text) {
        long msgId = msgId(msgDto);
        Context ctx = Boot.app;
        if (msgId == 0L || ctx == null) return text;
        String last = SEEN.get(msgId);
        boolean empty = text == null || text.isEmpty();
        if (empty) {
            if (last == null || !ModPrefs.getBool(ctx, KEY_ANTI_DELETE, true)) return text;
            if (!last.startsWith(MARK_DELETED)) {
                archive(ctx, new Entry(msgId, senderId(msgDto), true, last, System.currentTimeMillis()));
                SEEN.put(msgId, MARK_DELETED + last);
            }
            return SEEN.get(msgId);
        }
        if (last != null && !last.equals(text) && !last.startsWith(MARK_DELETED)
                && ModPrefs.getBool(ctx, KEY_ANTI_EDIT, true)) {
            archive(ctx, new Entry(msgId, senderId(msgDto), false, last, System.currentTimeMillis()));
            EDITS.put(msgId, last);
        }
        SEEN.put(msgId, text);
        return text;
    }

    /** The text a message had before its last edit, or null. */
    static synchronized String lastEditOf(Object msgDto) {
        long msgId = msgId(msgDto);
        return msgId == 0L ? null : EDITS.get(msgId);
    }

    static long msgId(Object msgDto) {
        try { return (long) msgDto.getClass().getMethod("y").invoke(msgDto); } catch (Throwable e) { return 0L; }
    }

    private static long senderId(Object msgDto) {
        try { return msgDto.getClass().getField("e").getLong(msgDto); } catch (Throwable e) { return 0L; }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ModPrefs.ctx(ctx).getSharedPreferences(PREF_ARCHIVE, Context.MODE_PRIVATE);
    }

    private static void archive(Context ctx, Entry e) {
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString("archive", "[]"));
            arr.put(new JSONObject().put("m", e.msgId).put("s", e.senderId).put("d", e.deleted)
                    .put("t", e.text).put("at", e.timeMs));
            while (arr.length() > MAX_ENTRIES) arr.remove(0);
            prefs(ctx).edit().putString("archive", arr.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /** The archive as stored now, oldest first. */
    public static List<Entry> getArchiveSnapshot(Context ctx) {
        List<Entry> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString("archive", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new Entry(o.optLong("m"), o.optLong("s"), o.optBoolean("d"), o.optString("t"), o.optLong("at")));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** Lists the archive, newest first, in a bottom sheet. */
    public static void openArchiveScreen(Activity act) {
        if (act == null || act.isFinishing()) return;
        List<Entry> list = getArchiveSnapshot(act);
        String[] items = new String[list.size()];
        String[] details = new String[list.size()];
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        for (int i = 0; i < items.length; i++) {
            Entry e = list.get(items.length - 1 - i);
            items[i] = e.text;
            details[i] = (e.deleted ? "Удалено" : "Изменено") + " • ID " + e.senderId + " • " + df.format(new Date(e.timeMs));
        }
        HerSheet.showBottomListSheet(act, HerTheme.resolve(act), "Архив удалённых и правок",
                items.length == 0 ? "Пока пусто" : "Записей: " + items.length, null, items, details, -1, null);
    }
}
