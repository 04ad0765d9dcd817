/*
 * The user's own track and playlist on the music_* prefs that ModPrefs declares. The playlist is
 * a JSON array in music_playlist of {t, a, i} (title, artist, icon index); with none stored, the
 * single track in music_title, music_artist and music_icon stands as the playlist. music_index
 * picks the active entry. A local player plays the track file in music_path on the user's card;
 * stop releases it, so a preview or a settings reset never plays over it.
 */
package her.mod;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ModMusic {

    private static MediaPlayer player;

    private ModMusic() {}

    public static final class TrackItem {
        public final String title;
        public final String artist;
        public final int iconIdx;

        public TrackItem(String title, String artist, int iconIdx) {
            this.title = title;
            this.artist = artist;
            this.iconIdx = iconIdx;
        }
    }

    /** Where a track file chosen by the user is kept. */
    public static File customTrackFile(Context ctx) {
        return new File(ModPrefs.ctx(ctx).getFilesDir(), "own_track.bin");
    }

    public static List<TrackItem> getPlaylist(Context ctx) {
        List<TrackItem> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(ModPrefs.getStr(ctx, ModPrefs.KEY_MUSIC_PLAYLIST, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new TrackItem(o.optString("t", ""), o.optString("a", ""), o.optInt("i", 0)));
            }
        } catch (Throwable ignored) {}
        if (out.isEmpty()) {
            String title = ModPrefs.getStr(ctx, ModPrefs.KEY_MUSIC_TITLE, "");
            if (title != null && !title.isEmpty()) {
                out.add(new TrackItem(title, ModPrefs.getStr(ctx, ModPrefs.KEY_MUSIC_ARTIST, ""),
                        ModPrefs.getMusicIcon(ctx)));
            }
        }
        return out;
    }

    /** The stored index clamped into 0..size-1, or 0 for an empty list. */
    public static int getActiveIndex(Context ctx, int size) {
        if (size <= 0) return 0;
        return Math.max(0, Math.min(size - 1, ModPrefs.getInt(ctx, ModPrefs.KEY_MUSIC_INDEX, 0)));
    }

    /** The active track, or null when the playlist is empty. */
    public static TrackItem currentTrack(Context ctx) {
        List<TrackItem> list = getPlaylist(ctx);
        return list.isEmpty() ? null : list.get(getActiveIndex(ctx, list.size()));
    }

    /** Sets the current track's title, artist and icon, in the playlist's active entry too. */
    public static void updateCurrentMeta(Context ctx, String title, String artist, int icon) {
        ModPrefs.putStr(ctx, ModPrefs.KEY_MUSIC_TITLE, title);
        ModPrefs.putStr(ctx, ModPrefs.KEY_MUSIC_ARTIST, artist);
        ModPrefs.putInt(ctx, ModPrefs.KEY_MUSIC_ICON, icon);
        try {
            JSONArray arr = new JSONArray(ModPrefs.getStr(ctx, ModPrefs.KEY_MUSIC_PLAYLIST, "[]"));
            if (arr.length() > 0) {
                arr.put(getActiveIndex(ctx, arr.length()),
                        new JSONObject().put("t", title).put("a", artist).put("i", icon));
                ModPrefs.putStr(ctx, ModPrefs.KEY_MUSIC_PLAYLIST, arr.toString());
            }
        } catch (Throwable ignored) {}
    }

    public static synchronized void stop() {
        if (player == null) return;
        try { player.release(); } catch (Throwable ignored) {}
        player = null;
    }

    private static synchronized void togglePlay(Context ctx, TextView button) {
        if (player != null) {
            stop();
        } else {
            ModMusicV2.stopStream();
            try {
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(ModPrefs.getStr(ctx, ModPrefs.KEY_MUSIC_PATH, ""));
                mp.setOnCompletionListener(m -> { stop(); button.setText("▶"); });
                mp.prepare();
                mp.start();
                player = mp;
            } catch (Throwable ignored) {}
        }
        button.setText(player != null ? "⏸" : "▶");
    }

    /**
     * The user's own track card: the track line, a play button when a track file is stored, and
     * a tap on the card runs onOpen when editable.
     */
    public static LinearLayout createMusicCard(Context ctx, boolean editable, Runnable onOpen) {
        ModPrefs.Palette p = ModPrefs.palette(ctx);
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackground(DuotoneUI.flatRect(ctx, ModPrefs.applyAlpha(p.surface, ModPrefs.getCardAlpha(ctx)),
                ModPrefs.getCardRadiusDp(ctx)));
        int pad = DuotoneUI.dp(ctx, 14);
        card.setPadding(pad, pad, pad, pad);

        TrackItem t = currentTrack(ctx);
        TextView text = new TextView(ctx);
        text.setText(t == null ? "Моя музыка • трек не выбран"
                : "Моя музыка • " + t.title + (t.artist == null || t.artist.isEmpty() ? "" : " — " + t.artist));
        text.setTextColor(p.ink);
        text.setTextSize(14f);
        text.setSingleLine(true);
        text.setTypeface(ModFonts.resolveTypeface(ctx, Typeface.DEFAULT_BOLD, 600));
        card.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        String path = ModPrefs.getStr(ctx, ModPrefs.KEY_MUSIC_PATH, "");
        if (path != null && !path.isEmpty() && new File(path).exists()) {
            TextView play = new TextView(ctx);
            play.setText(player != null ? "⏸" : "▶");
            play.setTextColor(p.onAccent);
            play.setGravity(Gravity.CENTER);
            play.setBackground(DuotoneUI.pill(ctx, p.accent));
            int size = DuotoneUI.dp(ctx, 34);
            play.setOnClickListener(v -> togglePlay(ctx, play));
            card.addView(play, new LinearLayout.LayoutParams(size, size));
        }
        if (editable && onOpen != null) card.setOnClickListener(v -> onOpen.run());
        return card;
    }

    /** Another user's track card, built from their cloud meta. */
    public static LinearLayout createPeerMusicCard(Context ctx, ModBadges.PeerMeta meta) {
        return (LinearLayout) HerProfileController.buildNowPlayingGlassPill(ctx, 0L, meta);
    }
}
