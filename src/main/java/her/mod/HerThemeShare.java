package her.mod;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class HerThemeShare {

    private HerThemeShare() {}

    /**
     * Builds the link from live prefs on every call, using short JSON keys to keep it compact. Any
     * failure yields the bare prefix with an empty payload, which decodeThemeToken later rejects
     * as null.
     */
    public static String exportCurrentStyleLink(Context ctx) {
        Context appCtx = ModPrefs.ctx(ctx);
        try {
            JSONObject o = new JSONObject();
            o.put("tm", HerTheme.getThemePreset(appCtx));
            o.put("dk", HerTheme.resolveIsDark(appCtx));
            o.put("am", HerTheme.isAmoled(appCtx));
            // Masking drops the alpha byte so only RGB is shared, for example seed 0xFF6750A4
            // becomes "#6750A4". Color.parseColor on import restores full opacity.
            o.put("hx", String.format("#%06X", HerTheme.getCustomSeed(appCtx) & 0xFFFFFF));
            o.put("bs", ModPrefs.getBarStyle(appCtx));
            o.put("fs", ModPrefs.getFrameStyle(appCtx));
            o.put("br", ModPrefs.getInt(appCtx, "bubble_radius_dp", 18));
            o.put("by", ModPrefs.getInt(appCtx, "bubble_style", 0));
            o.put("bt", ModPrefs.getBool(appCtx, "bubble_tails", true));
            o.put("fp", ModPrefs.getFontPreset(appCtx));
            o.put("li", ModPrefs.getBool(appCtx, "chat_liquid_input", true));
            // No padding and no line wrapping keep the token a single URL-friendly run of
            // characters. The flags must match the decode call, or import fails.
            String b64 = Base64.encodeToString(o.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return "hermax://theme?d=" + b64;
        } catch (Throwable ignored) {}
        return "hermax://theme?d=";
    }

    /**
     * Returns null for null, blank or undecodable input, because every exception is swallowed.
     * Callers treat null as "not a theme link".
     */
    public static JSONObject decodeThemeToken(String token) {
        if (token == null || token.trim().isEmpty()) return null;
        try {
            String t = token.trim();
            // For a real URI, the d parameter is the payload. If d is missing or empty, t stays
            // the whole link, Base64 decoding then fails and the method returns null.
            if (t.startsWith("hermax://") || t.startsWith("http://") || t.startsWith("https://")) {
                Uri u = Uri.parse(t);
                String d = u.getQueryParameter("d");
                if (d != null && !d.isEmpty()) t = d;
            } else if (t.contains("theme?d=")) {
                // Link pasted inside other text: cut the payload up to the next space
                t = t.substring(t.indexOf("theme?d=") + "theme?d=".length());
                // Without a following space the rest of the string is kept, so trailing text with
                // no space before it becomes part of the payload.
                int end = t.indexOf(' ');
                if (end > 0) t = t.substring(0, end);
            }
            byte[] raw = Base64.decode(t, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Only keys present in the object overwrite prefs, so a link that lacks a key leaves the local
     * value alone. The theme fields always get written, falling back to defaults when absent.
     */
    public static void applyDecodedStyle(Context ctx, JSONObject o) {
        if (ctx == null || o == null) return;
        Context appCtx = ModPrefs.ctx(ctx);
        String tm = HerTheme.normalizePresetId(o.optString("tm", "violet"));
        boolean dk = o.optBoolean("dk", true);
        boolean am = o.optBoolean("am", false);
        String hx = o.optString("hx", "#6750A4");
        int seed;
        try {
            // If the colour can't be parsed, neither accent key is written and the existing accent
            // stays.
            seed = Color.parseColor(hx);
            ModPrefs.putInt(appCtx, "custom_accent_color", seed);
            ModPrefs.putInt(appCtx, "monet_seed", seed);
        } catch (Throwable ignored) {}
        // The amoled flag wins over the dark flag, so am=true stores "amoled" even when dk is
        // false.
        ModPrefs.putStr(appCtx, "theme_polarity", am ? "amoled" : (dk ? "dark" : "light"));
        ModPrefs.putStr(appCtx, "theme_mode", tm);
        if (o.has("bs")) ModPrefs.putInt(appCtx, "bar_style", o.optInt("bs", 2));
        if (o.has("fs")) {
            int fs = o.optInt("fs", 0);
            ModPrefs.putInt(appCtx, "frame_style", fs);
            // A positive frame style also switches frames on, but style 0 leaves frames_enabled
            // unchanged.
            if (fs > 0) ModPrefs.putBool(appCtx, "frames_enabled", true);
            ModFrames.invalidateCache();
        }
        if (o.has("br")) ModPrefs.putInt(appCtx, "bubble_radius_dp", o.optInt("br", 18));
        if (o.has("by")) ModPrefs.putInt(appCtx, "bubble_style", o.optInt("by", 0));
        if (o.has("bt")) ModPrefs.putBool(appCtx, "bubble_tails", o.optBoolean("bt", true));
        if (o.has("fp")) {
            ModPrefs.putInt(appCtx, "font_preset", o.optInt("fp", 0));
            ModFonts.invalidateCache();
        }
        if (o.has("li")) ModPrefs.putBool(appCtx, "chat_liquid_input", o.optBoolean("li", true));
        // These run only after every pref is written, so the version bump, the cleared theme cache
        // and the refresh all see the new values.
        ModPrefs.bumpConfigVersion();
        ModTheme.invalidateThemeCache();
        ModTheme.notifyAppThemeRefresh(appCtx);
        ModCore.markNeedsRecreate();
    }

    /**
     * Builds the link once, so the shown text, the sent text and the copied text are always the
     * same.
     */
    public static void showShareSheet(Activity act) {
        if (act == null || act.isFinishing()) return;
        HerTheme t = HerTheme.resolve(act);
        float d = act.getResources().getDisplayMetrics().density;
        String link = exportCurrentStyleLink(act);

        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(act);
        tv.setText(link);
        tv.setTextColor(t.primaryAccent);
        tv.setTextSize(12.5f);
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setMaxLines(3);
        tv.setPadding(Math.round(14f * d), Math.round(12f * d), Math.round(14f * d), Math.round(12f * d));
        // The stroke is kept at no less than 2 px, so on low-density screens it doesn't round down
        // to a hairline.
        tv.setBackground(HerShapes.squircleCard(t.surfaceElevated, t.strokeSubtle, Math.max(2, Math.round(d)), 16f * d));
        body.addView(tv);

        HerSheet.showBottomSheet(act, t,
                "Поделиться своим стилем",
                "Ссылка содержит палитру, режим Liquid Glass, настройки пузырей, рамку и шрифт. Собеседник в HerMax сможет применить их в один тап.",
                body,
                "Отправить", v -> {
                    // startActivity can throw when no app handles the chooser, and that failure is
                    // silently ignored.
                    try {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("text/plain");
                        send.putExtra(Intent.EXTRA_TEXT, "Мой стиль HerMax 2.5:\n" + link);
                        act.startActivity(Intent.createChooser(send, "Поделиться темой HerMax"));
                    } catch (Throwable ignored) {}
                },
                "Скопировать", v -> ModCore.copyToClipboard(act, "HerMax Theme", link, "Ссылка на тему скопирована")
        );
    }

    /**
     * onDismiss runs exactly once. It runs right away when decoding fails, because no dialog
     * exists then, and otherwise it runs through the dialog's dismiss listener.
     */
    public static void showImportThemeSheet(Activity act, String input, final Runnable onDismiss) {
        if (act == null || act.isFinishing()) return;
        final JSONObject o = decodeThemeToken(input);
        if (o == null) {
            Toast.makeText(act, "Не удалось распознать ссылку темы", Toast.LENGTH_SHORT).show();
            if (onDismiss != null) onDismiss.run();
            return;
        }
        // app styles the sheet's own chrome, while preview is built from the decoded spec and used
        // only inside the card. No prefs change until the apply button is pressed.
        final HerTheme app = HerTheme.resolve(act);
        final String tm = o.optString("tm", "violet");
        final boolean dk = o.optBoolean("dk", true);
        final boolean am = o.optBoolean("am", false);
        final String hx = o.optString("hx", "#6750A4");
        int seed;
        // Falls back to #6750A4 when the color can't be parsed
        try { seed = Color.parseColor(hx); } catch (Throwable ignored) { seed = 0xFF6750A4; }
        final HerTheme preview = HerTheme.bySpec(tm, dk, am, seed);
        final float d = act.getResources().getDisplayMetrics().density;
        final int stroke = Math.max(2, Math.round(d));

        Dialog dlg = HerSheet.createDialog(act, true);
        if (onDismiss != null) {
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface dialog) { onDismiss.run(); }
            });
        }

        LinearLayout sheet = HerSheet.makeSheetSurface(act, app, true);
        HerSheet.addHeader(sheet, app,
                "Превью стиля HerMax",
                preview.name + (dk ? (am ? "" : " · Тёмная") : " · Светлая") + " · Пузыри: " + ModGlass.bubbleStyleName(o.optInt("by", 0)));

        LinearLayout previewCard = new LinearLayout(act);
        previewCard.setOrientation(LinearLayout.VERTICAL);
        previewCard.setPadding(Math.round(16f * d), Math.round(14f * d), Math.round(16f * d), Math.round(14f * d));
        previewCard.setBackground(HerShapes.squircleCard(preview.bgCanvas, preview.strokeSubtle, stroke, 22f * d));

        // The shared radius is clamped to 8–26 dp before density scaling. For example, br=40 at
        // density 2.0 gives 26×2 = 52 px, and a missing br gives 18 dp.
        float bubbleR = Math.max(8, Math.min(26, o.optInt("br", 18))) * d;
        TextView in = new TextView(act);
        in.setText("Смотри, какую тему собрал в HerMax");
        in.setTextColor(preview.textPrimary);
        in.setTextSize(13.5f);
        in.setPadding(Math.round(13f * d), Math.round(9f * d), Math.round(13f * d), Math.round(9f * d));
        in.setBackground(HerShapes.squircleCard(preview.surfaceCard, preview.strokeSubtle, stroke, bubbleR));
        LinearLayout.LayoutParams lpIn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpIn.gravity = Gravity.START;
        lpIn.bottomMargin = Math.round(8f * d);
        previewCard.addView(in, lpIn);

        TextView out = new TextView(act);
        out.setText("Выглядит чисто — применяю в 1 тап");
        out.setTextColor(preview.onPrimaryAccent);
        out.setTextSize(13.5f);
        out.setPadding(Math.round(13f * d), Math.round(9f * d), Math.round(13f * d), Math.round(9f * d));
        // The outgoing bubble is a gradient from the accent towards a 28% blend with the primary
        // container, mimicking a sent message.
        out.setBackground(HerShapes.gradientCard(
                preview.primaryAccent,
                HerTheme.blend(preview.primaryAccent, preview.primaryContainer, 0.28f),
                0, 0, bubbleR));
        LinearLayout.LayoutParams lpOut = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpOut.gravity = Gravity.END;
        previewCard.addView(out, lpOut);

        LinearLayout.LayoutParams lpCard = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpCard.bottomMargin = Math.round(16f * d);
        sheet.addView(previewCard, lpCard);

        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView no = HerSheet.makePillBtn(act, app, "Отмена", 0, v -> dlg.dismiss());
        // Applies the already decoded object rather than re-parsing the input. SettingsActivity is
        // recreated at once so its own UI shows the new style.
        TextView yes = HerSheet.makePillBtn(act, app, "Применить стиль", 1, v -> {
            applyDecodedStyle(act, o);
            Toast.makeText(act, "Стиль применён!", Toast.LENGTH_SHORT).show();
            dlg.dismiss();
            if (act instanceof SettingsActivity) act.recreate();
        });
        // Both buttons use weight 1 with zero width, so they split the row evenly, and the margin
        // adds the gap between them.
        LinearLayout.LayoutParams lpNo = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lpNo.rightMargin = Math.round(8f * d);
        row.addView(no, lpNo);
        row.addView(yes, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        sheet.addView(row);

        // The sheet is animated before present hands it to the dialog.
        HerMotion.rise(sheet);
        HerSheet.present(dlg, sheet, true);
    }
}
