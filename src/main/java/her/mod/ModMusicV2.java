/*
 * Plays 30-second network previews of songs and lets the user pick a found song as their own
 * profile track; it also makes another user's track card open a preview. One shared MediaPlayer
 * streams previews: toggleStreamPreview claims the slot by setting activeStreamUrl, builds the
 * player on the background executor, and every callback checks that URL again so a stale player
 * releases itself. stopStream clears that state, and the synchronized methods plus the
 * synchronized block in the worker share the class lock. runTrackSearch fills a results list from
 * the iTunes search endpoint, and each row can toggle the preview or call applyTrackToProfile,
 * which saves the track and starts a cloud upload.
 */
package her.mod;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Онлайн-поиск музыки (iTunes Search) и превью трека на чужом профиле.
 *
 *  • Своя музыка = "Поиск музыки" -> 30-сек preview прямо из сети + сохранение трека в профиль.
 *  • Музыка другого = тап по карточке метки на профиле -> диалог с preview (если URL есть
 *    в облаке, иначе на лету ищем preview через тот же iTunes).
 *
 * Для стриминга используется отдельный MediaPlayer. Локальный плеер (ModMusic)
 * останавливается перед запуском preview.
 */
public final class ModMusicV2 {

    private ModMusicV2() {}

    /**
     * Posts callbacks to the main thread, because onState runnables and Toasts touch views and
     * must run there.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs player setup and searches in the order they were submitted, so two
     * setups never overlap.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    /**
     * The player is written under the class lock and read from listeners, so it is volatile; it is
     * null whenever no preview is loaded.
     */
    private static volatile MediaPlayer streamPlayer;
    /**
     * Acts as the token for the current preview: any player whose URL no longer equals this value
     * releases itself instead of playing.
     */
    private static volatile String activeStreamUrl = "";
    private static volatile boolean streamPlaying = false;
    /**
     * Counts stops under the class lock, so a setup queued before a stop never installs its player
     * even when the same URL was toggled on again.
     */
    private static int streamSession;
    /** The onState of the preview holding the slot, told when another preview takes it over. */
    private static volatile Runnable streamOnState;

    /** Активен ли в данный момент именно этот стрим-URL. */
    public static boolean isStreamingUrl(String url) {
        // This turns true as soon as a toggle starts, before the player is prepared, so buttons
        // show the pause glyph while audio is still loading; a null url always gives false.
        return streamPlaying && url != null && url.equals(activeStreamUrl);
    }

    public static synchronized void stopStream() {
        // The token is cleared before the player is released, so a prepare callback that is still
        // pending for the old URL sees a mismatch and releases its own player.
        streamPlaying = false;
        activeStreamUrl = "";
        streamSession++;
        streamOnState = null;
        if (streamPlayer != null) {
            try { streamPlayer.stop(); } catch (Throwable ignored) {}
            try { streamPlayer.release(); } catch (Throwable ignored) {}
            streamPlayer = null;
        }
    }

    /** Переключает стрим-плеер для preview-URL; при смене состояния вызывает onState на UI. */
    public static synchronized void toggleStreamPreview(final Context appCtx,
                                                        final String url,
                                                        final Runnable onState) {
        // A null or empty url does nothing, and onState is not called.
        if (url == null || url.isEmpty()) return;

        // Если уже играет этот же url — стоп.
        if (isStreamingUrl(url)) {
            stopStream();
            if (onState != null) UI.post(onState);
            return;
        }
        // Останавливаем локальный плеер, пока играет preview.
        ModMusic.stop();
        // This releases any other preview before the new URL becomes the token, so only one stream
        // ever holds the slot; the other preview's onState is told so its button shows play.
        Runnable prevOnState = streamOnState;
        stopStream();
        if (prevOnState != null && prevOnState != onState) UI.post(prevOnState);

        activeStreamUrl = url;
        streamPlaying = true;
        streamOnState = onState;
        final int session = streamSession;
        // The first onState is posted right away, so the caller can show the pause state while the
        // network prepare runs in the background.
        if (onState != null) UI.post(onState);

        EXEC.execute(() -> {
            try {
                MediaPlayer mp = new MediaPlayer();
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                mp.setDataSource(url);
                mp.setOnPreparedListener(m -> {
                    // If stopStream or another toggle ran while preparing, the URL no longer
                    // matches, and this player is dropped without starting.
                    if (!url.equals(activeStreamUrl)) {
                        try { m.release(); } catch (Throwable ignored) {}
                        return;
                    }
                    try { m.start(); } catch (Throwable ignored) {}
                    if (onState != null) UI.post(onState);
                });
                mp.setOnCompletionListener(m -> {
                    // When playback ends, the player is released and the token is cleared, so
                    // isStreamingUrl turns false and the button goes back to play.
                    stopStream();
                    if (onState != null) UI.post(onState);
                });
                mp.setOnErrorListener((m, what, extra) -> {
                    stopStream();
                    UI.post(() -> {
                        if (appCtx != null)
                            Toast.makeText(appCtx, "Не удалось загрузить превью",
                                    Toast.LENGTH_SHORT).show();
                        if (onState != null) onState.run();
                    });
                    // Returning true marks the error as handled, so MediaPlayer does not then call
                    // the completion listener and a second state callback is avoided.
                    return true;
                });
                // Checking the token and the session and storing the player under the same lock
                // used by stopStream and toggleStreamPreview means a stop cannot slip in between.
                // The player is then either installed and prepared, or released at once.
                synchronized (ModMusicV2.class) {
                    if (url.equals(activeStreamUrl) && session == streamSession) {
                        streamPlayer = mp;
                        mp.prepareAsync();
                    } else {
                        mp.release();
                    }
                }
            } catch (Throwable t) {
                // If setup fails, for example on a bad data source, the state is cleared so the UI
                // does not stay stuck on pause.
                stopStream();
                UI.post(() -> {
                    if (appCtx != null)
                        Toast.makeText(appCtx, "Ошибка воспроизведения превью",
                                Toast.LENGTH_SHORT).show();
                    if (onState != null) onState.run();
                });
            }
        });
    }

    /* ============================================================ */
    /*  Диалоги.                                                    */
    /* ============================================================ */

    /** Открывает диалог поиска музыки онлайн. */
    public static void showOnlineSearchDialog(final Activity act, final Runnable onChanged) {
        HerDialogs.showMusicSearchDialog(act, onChanged);
    }

    private static void stopStreamOnDismiss(DialogInterface d) { stopStream(); }

    private static void runDialogDismissed(Runnable onChanged, View doneContainer) {
        onChanged.run();
    }

    private static void runTrackSearch(final EditText input,
                                       final LinearLayout resultsBox,
                                       final Activity act,
                                       ModPrefs.Palette pal,
                                       final AlertDialog dialog,
                                       final Runnable onChanged) {
        String q = input.getText().toString().trim();
        // A blank query leaves the old results on screen and does not start a search.
        if (q.isEmpty()) return;
        resultsBox.removeAllViews();
        TextView loading = new TextView(act);
        loading.setText("Ищем «" + q + "»...");
        loading.setTextColor(pal.inkMuted);
        loading.setPadding(0, DuotoneUI.dp(act, 12), 0, 0);
        resultsBox.addView(loading);

        EXEC.execute(() -> {
            final List<String[]> rows = new ArrayList<>();
            try {
                // The query is URL-encoded as UTF-8, so a query such as "a b" is sent as "a+b" in
                // the term parameter.
                String qEnc = URLEncoder.encode(q, StandardCharsets.UTF_8.name());
                String url = ModPrefs.url("SEARCH_URL", "https://itunes.apple.com/search") + "?term=" + qEnc
                           + "&media=music&entity=song&limit=10";
                // A null body yields no rows and the "nothing found" message, the same as an empty
                // result set.
                String body = ModCloud.httpRequest("GET", url, null);
                if (body != null) {
                    JSONObject root = new JSONObject(body);
                    JSONArray results = root.optJSONArray("results");
                    if (results != null) {
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject r = results.optJSONObject(i);
                            if (r == null) continue;
                            String tn = r.optString("trackName", "");
                            String an = r.optString("artistName", "");
                            String pu = r.optString("previewUrl", "");
                            // Entries without a track name or preview URL are skipped; an empty
                            // artist is allowed and shows as a blank second line.
                            if (tn.isEmpty() || pu.isEmpty()) continue;
                            rows.add(new String[]{ tn, an, pu });
                        }
                    }
                }
            } catch (Throwable ignored) {}

            UI.post(() -> {
                // The results are dropped if the activity is finishing, so no views are added to a
                // screen that is going away.
                if (act.isFinishing()) return;
                resultsBox.removeAllViews();
                if (rows.isEmpty()) {
                    TextView empty = new TextView(act);
                    empty.setText("Ничего не найдено. Попробуйте другое название.");
                    empty.setTextColor(pal.inkMuted);
                    resultsBox.addView(empty);
                    return;
                }
                for (String[] t : rows) {
                    final String name = t[0];
                    final String artist = t[1];
                    final String preview = t[2];

                    LinearLayout row = new LinearLayout(act);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setBackground(DuotoneUI.flatRect(act, pal.surface, 14f));
                    int pad = DuotoneUI.dp(act, 10);
                    row.setPadding(pad, pad, pad, pad);

                    TextView playBtn = new TextView(act);
                    // The icon starts from the current stream state, so a preview that is still
                    // playing from an earlier search shows as paused-able.
                    playBtn.setText(ModMusicV2.isStreamingUrl(preview) ? "⏸" : "▶");
                    playBtn.setTextColor(pal.accent);
                    playBtn.setTextSize(15);
                    playBtn.setGravity(Gravity.CENTER);
                    playBtn.setBackground(DuotoneUI.pill(act, pal.accentSoft));
                    int bs = DuotoneUI.dp(act, 36);
                    row.addView(playBtn, new LinearLayout.LayoutParams(bs, bs));
                    // The onState callback re-reads isStreamingUrl each time it runs, so the same
                    // runnable gives the pause glyph on start and the play glyph on stop,
                    // completion or error.
                    playBtn.setOnClickListener(v ->
                            ModMusicV2.toggleStreamPreview(act, preview, () ->
                                    playBtn.setText(ModMusicV2.isStreamingUrl(preview) ? "⏸" : "▶")));

                    row.addView(DuotoneUI.spacer(act, 10, 1));

                    LinearLayout txt = new LinearLayout(act);
                    txt.setOrientation(LinearLayout.VERTICAL);
                    TextView nameT = new TextView(act);
                    nameT.setText(name);
                    nameT.setTextColor(pal.ink);
                    nameT.setTextSize(14);
                    nameT.setMaxLines(1);
                    nameT.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 600));
                    txt.addView(nameT);
                    TextView artistT = new TextView(act);
                    artistT.setText(artist);
                    artistT.setTextColor(pal.inkMuted);
                    artistT.setTextSize(12);
                    artistT.setMaxLines(1);
                    txt.addView(artistT);
                    row.addView(txt, new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                    row.addView(DuotoneUI.spacer(act, 8, 1));

                    TextView selectBtn = new TextView(act);
                    selectBtn.setText("Выбрать");
                    selectBtn.setTextColor(pal.onAccent);
                    selectBtn.setTextSize(12);
                    selectBtn.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 600));
                    selectBtn.setBackground(DuotoneUI.pill(act, pal.accent));
                    selectBtn.setPadding(
                            DuotoneUI.dp(act, 10), DuotoneUI.dp(act, 6),
                            DuotoneUI.dp(act, 10), DuotoneUI.dp(act, 6));
                    DuotoneUI.attachPressSpring(selectBtn);
                    // The stream is stopped before the dialog closes, so the preview does not keep
                    // playing after the choice; onChanged runs last so the caller can refresh with
                    // the saved track.
                    selectBtn.setOnClickListener(v -> {
                        ModMusicV2.applyTrackToProfile(act, name, artist, preview);
                        ModMusicV2.stopStream();
                        dialog.dismiss();
                        if (onChanged != null) onChanged.run();
                    });
                    row.addView(selectBtn);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.bottomMargin = DuotoneUI.dp(act, 8);
                    resultsBox.addView(row, lp);
                }
            });
        });
    }

    /** Применяет выбранный трек как «мою метку». */
    public static void applyTrackToProfile(final Context ctx,
                                           final String title,
                                           final String artist,
                                           final String previewUrl) {
        // Nothing is saved when no application context can be resolved, and no Toast is shown.
        final Context app = ModPrefs.ctx(ctx);
        if (app == null) return;
        // The stored icon is reused, so choosing a track changes only the title, artist and
        // preview URL.
        int icon = ModPrefs.getMusicIcon(app);
        ModMusic.updateCurrentMeta(app, title, artist, icon);
        // A null preview URL is stored as an empty string, so readers of the preference never get
        // null from this path.
        ModPrefs.putStr(app, "music_preview_url",
                previewUrl == null ? "" : previewUrl);
        ModCloud.uploadSelfStateAsync(app, true);
        Toast.makeText(app, "Трек «" + title + "» установлен и синхронизирован",
                Toast.LENGTH_SHORT).show();
    }

    /** Обновить TextView превью-кнопки (▶/⏸). */
    private static void updatePreviewLabel(TextView action, String preview) {
        // This uses the same token test as the row buttons, so the label follows whichever URL the
        // shared player is holding.
        if (isStreamingUrl(preview)) action.setText("⏸ Пауза превью");
        else action.setText("▶ Слушать превью (30 сек)");
    }

    private static void onPreviewClick(Activity act, String preview,
                                       Runnable onChanged, View btn) {
        ModMusicV2.toggleStreamPreview(act, preview, onChanged);
    }

    private static void onPreviewDismissed(DialogInterface d) { ModMusicV2.stopStream(); }

    /**
     * На профиле чужого пользователя: делает карточку-метку кликабельной
     * (preview) — если у peer'а есть preview-URL из облака, сразу открываем диалог;
     * иначе пробуем найти preview для «title artist» через iTunes в фоне.
     */
    public static void wirePeerCard(final Context ctx, final View card,
                                    final long peerId,
                                    final ModBadges.PeerMeta meta) {
        // Cards with no track text are not made clickable, because a search would have nothing to
        // look up.
        if (card == null || meta == null) return;
        final String title  = meta.musicTitle  != null ? meta.musicTitle  : "";
        final String artist = meta.musicArtist != null ? meta.musicArtist : "";
        if (title.isEmpty() && artist.isEmpty()) return;

        View.OnClickListener click = v -> {
            // The activity is looked up when the tap happens, not when the card is wired, so the
            // dialog opens on the screen that is in front at that moment.
            Activity a = Cb.currentActivity();
            if (a == null || a.isFinishing()) return;
            // A preview URL already known for this peer opens the dialog at once, with no network
            // call.
            String preview = ModCloud.getPeerPreviewUrl(ctx != null ? ctx : a, peerId, false);
            if (preview != null && !preview.isEmpty()) {
                showPeerPreviewDialog(a, title, artist, preview);
                return;
            }
            // Ищем preview через iTunes в фоне, не на UI-треде.
            Toast.makeText(a, "Загружаем превью трека…", Toast.LENGTH_SHORT).show();
            final Activity a2 = a;
            // The lookup asks for a single result. The term is "title artist" trimmed, so title
            // "Song" with an empty artist searches just "Song".
            new Thread(() -> {
                String url = "";
                try {
                    String body = ModCloud.httpRequest("GET",
                            ModPrefs.url("SEARCH_URL", "https://itunes.apple.com/search") + "?media=music&entity=song&limit=1&term="
                            + URLEncoder.encode((title + " " + artist).trim(), "UTF-8"), null);
                    if (body != null) {
                        JSONArray results = new JSONObject(body).optJSONArray("results");
                        if (results != null && results.length() > 0) {
                            url = results.getJSONObject(0).optString("previewUrl", "");
                        }
                    }
                } catch (Throwable ignored) {}
                final String found = url;
                // The dialog opens even when nothing was found; in that case found is the empty
                // string.
                a2.runOnUiThread(() -> showPeerPreviewDialog(a2, title, artist, found));
            }, "HerMaxPeerPreview").start();
        };

        // The card and every child that already had its own click listener get the same handler,
        // so a tap anywhere on the card opens the preview. Children without listeners pass taps up
        // to the card.
        card.setOnClickListener(click);
        if (card instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) card;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View c = vg.getChildAt(i);
                if (c.hasOnClickListeners()) c.setOnClickListener(click);
                if (c instanceof ViewGroup) overrideChildClicks((ViewGroup) c, click);
            }
        }
    }

    /**
     * Walks the whole subtree depth-first and replaces only existing click listeners. Views that
     * were not clickable stay as they were.
     */
    private static void overrideChildClicks(ViewGroup vg, View.OnClickListener click) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View c = vg.getChildAt(i);
            if (c.hasOnClickListeners()) c.setOnClickListener(click);
            if (c instanceof ViewGroup) overrideChildClicks((ViewGroup) c, click);
        }
    }

    public static void showPeerPreviewDialog(Activity act, String title, String artist,
                                             String previewUrl) {
        HerDialogs.showPeerPreviewDialog(act, title, artist, previewUrl);
    }

}
