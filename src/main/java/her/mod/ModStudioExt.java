/*
 * Builds extra settings cards for the studio screen and applies a user-chosen accent color to the
 * theme palette. appendCategoryExtras picks which cards to add for a category, and each card is
 * assembled from small helpers (card, sectionTitle, switchRow) with colors from ModPrefs.Palette.
 * Almost every control follows the same order on click: write the preference, bump the config
 * version, mark that a recreate is needed, then call act.recreate() so the rebuilt screen reads
 * the new value. The accent picked here is stored under KEY_CUSTOM_ACCENT and read back by
 * applyCustomAccent, and appendVibeToName decorates a display name with a user's cloud nick color
 * and vibe.
 */
package her.mod;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Extra settings cards for the studio screen: zoom, glass bar, custom accent,
 * frames, music, vibe status, cloud sync and anti-delete.
 */
public final class ModStudioExt {
    /**
     * Preference key shared by the swatch picker, which writes it, and applyCustomAccent, which
     * reads it; a stored 0 means no custom accent.
     */
    public static final String KEY_CUSTOM_ACCENT = "custom_accent_color";

    // First entry (0) resets to the theme accent.
    private static final int[] MONET_SWATCHES = new int[]{
            0, -8635667, -1292135, -770210,
            -429290, -15681151, -16337196, -12877066,
            -10262799, -1395960
    };

    /**
     * Private constructor; the class holds only static helpers and is never instantiated.
     */
    private ModStudioExt() {}

    /**
     * Returns a copy of p with accent, accentSoft and onAccent rebuilt from the stored custom
     * color, keeping every other palette field as it was. Null p yields null, a stored 0 returns p
     * unchanged, and any exception also falls back to p, so callers always get a usable palette
     * when they pass one.
     */
    public static ModPrefs.Palette applyCustomAccent(Context ctx, ModPrefs.Palette p) {
        if (p == null) return null;
        try {
            int custom = ModPrefs.getInt(ctx, KEY_CUSTOM_ACCENT, 0);
            if (custom == 0) return p;
            // Forces full opacity so a stored value with a zero alpha byte still paints as a solid
            // color.
            int accent = custom | 0xFF000000;
            // On dark themes the soft accent is 25% accent over the surface color; on light themes
            // it is 16% accent over white. For a red accent (255,0,0) on light, blend gives
            // (255,214,214).
            int accentSoft = p.dark
                    ? blend(accent, p.surface, 0.25f)
                    : blend(accent, 0xFFFFFFFF, 0.16f);
            // Dark text on light accents, white text otherwise
            int onAccent = (Color.red(accent) * 0.299 + Color.green(accent) * 0.587 + Color.blue(accent) * 0.114) / 255.0 > 0.62
                    ? 0xFF111827 : 0xFFFFFFFF;
            // Argument order must match the Palette constructor: the three accent slots are
            // replaced and all the others come from p.
            return new ModPrefs.Palette(
                    p.dark, p.bg, p.surface, p.surfaceAlt, accent, accentSoft, onAccent,
                    p.ink, p.inkMuted, p.flameBg, p.flameInk);
        } catch (Throwable ignored) {}
        return p;
    }

    // Mixes two colors per channel; t is the weight of the first color.
    private static int blend(int a, int b, float t) {
        // u is the weight of the second color, so t = 1 returns a and t = 0 returns b.
        float u = 1f - t;
        int r = Math.round(Color.red(a) * t + Color.red(b) * u);
        int g = Math.round(Color.green(a) * t + Color.green(b) * u);
        int bl = Math.round(Color.blue(a) * t + Color.blue(b) * u);
        // Each channel is clamped to 0..255 before Color.rgb, and the result is always fully
        // opaque regardless of the inputs' alpha.
        return Color.rgb(Math.max(0, Math.min(255, r)), Math.max(0, Math.min(255, g)),
                Math.max(0, Math.min(255, bl)));
    }

    // ====== Studio UI ======
    private static final String[] VIBES = new String[]{"","\u041d\u0430 \u0432\u0430\u0439\u0431\u0435","В наушниках","Занят","Ночной","Про","Рядом","Мечтаю"};

    /**
     * Adds section title, spacer and card groups to root by category: 0 adds all four, 1 adds zoom
     * and frames, 2 adds frames only, 3 adds cloud sync only, 4 adds the anti-delete card only,
     * and any other value adds nothing. A null act or root does nothing, and an exception stops
     * the remaining groups silently while views already added stay in root.
     */
    public static void appendCategoryExtras(Activity act, int category, LinearLayout root) {
        if (act == null || root == null) return;
        try {
            // The palette is read once here and passed to every builder, so all cards share the
            // same colors for this build.
            ModPrefs.Palette p = ModPrefs.palette(act);
            if (category == 0 || category == 1) {
                root.addView(DuotoneUI.spacer(act, 1, 16));
                root.addView(sectionTitle(act, p, "Масштаб, стекло и свой цвет"));
                root.addView(buildZoomAndGlassCard(act, p));
            }
            if (category == 0 || category == 2 || category == 1) {
                root.addView(DuotoneUI.spacer(act, 1, 16));
                root.addView(sectionTitle(act, p, "Новые формы рамок, музыка и вайб"));
                root.addView(buildProfileAndFramesExtCard(act, p));
            }
            if (category == 0 || category == 3) {
                root.addView(DuotoneUI.spacer(act, 1, 16));
                root.addView(sectionTitle(act, p, "Облачная синхронизация HerMax"));
                root.addView(buildCloudSyncCard(act, p));
            }
            if (category == 0 || category == 4) {
                root.addView(DuotoneUI.spacer(act, 1, 16));
                root.addView(sectionTitle(act, p, "AyuGram и анти-удаление"));
                root.addView(buildAyuCard(act, p));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Section headings use the accent color with bold weight 700 and an 8 dp bottom gap that
     * separates them from the card below.
     */
    private static TextView sectionTitle(Activity act, ModPrefs.Palette p, String text) {
        TextView tv = new TextView(act);
        tv.setText(text);
        tv.setTextColor(p.accent);
        tv.setTextSize(13f);
        tv.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 700));
        int pad = DuotoneUI.dp(act, 4);
        tv.setPadding(pad, 0, pad, DuotoneUI.dp(act, 8));
        return tv;
    }

    /**
     * Common card container: vertical, 16 dp padding, with a flat rounded background whose surface
     * color gets the user's card alpha and corner radius from preferences.
     */
    private static LinearLayout card(Activity act, ModPrefs.Palette p) {
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(DuotoneUI.flatRect(act, ModPrefs.applyAlpha(p.surface, ModPrefs.getCardAlpha(act)), ModPrefs.getCardRadiusDp(act)));
        int pad = DuotoneUI.dp(act, 16);
        l.setPadding(pad, pad, pad, pad);
        return l;
    }

    /**
     * Builds the zoom slider and presets, the bottom bar style picker, the tab hide switches, and
     * the accent swatch row. Each selection highlight is decided from the preference values read
     * when the card is built, so the recreate after a change is what refreshes them.
     */
    private static LinearLayout buildZoomAndGlassCard(final Activity act, ModPrefs.Palette p) {
        LinearLayout root = card(act, p);

        // Zoom slider
        int current = ModZoom.getZoomPercent(act);
        LinearLayout rowT = new LinearLayout(act); rowT.setOrientation(LinearLayout.HORIZONTAL);
        TextView tt = new TextView(act); tt.setText("Приближение интерфейса (UI Zoom)"); tt.setTextColor(p.ink); tt.setTextSize(14f);
        tt.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 600));
        rowT.addView(tt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        final TextView value = new TextView(act);
        value.setText(current + "%");
        value.setTextColor(p.accent); value.setTextSize(13.5f);
        value.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 700));
        rowT.addView(value); root.addView(rowT);
        final SeekBar bar = new SeekBar(act);
        // The slider covers 0..45 and maps to 85..130 percent by adding 85. A stored 100 puts the
        // thumb at 15, and values outside that range are clamped to the nearest end for the thumb,
        // while the label still shows the stored percent.
        bar.setMax(45);
        bar.setProgress(Math.max(0, Math.min(45, current - 85)));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // While dragging, only the label changes; nothing is saved until the touch ends.
            @Override public void onProgressChanged(SeekBar s, int prog, boolean fromUser) {
                int pct = prog + 85; value.setText(pct + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            // Saves the final percent and recreates the activity once per drag, not on every
            // progress step.
            @Override public void onStopTrackingTouch(SeekBar s) {
                int pct = s.getProgress() + 85;
                ModZoom.setZoomPercent(act, pct);
                ModCore.markNeedsRecreate();
                act.recreate();
            }
        });
        root.addView(bar);

        // Zoom presets
        LinearLayout z = new LinearLayout(act); z.setOrientation(LinearLayout.HORIZONTAL);
        // zp and zn are parallel arrays: the preset percent and its label at the same index.
        final int[] zp = new int[]{95, 100, 112, 122};
        final String[] zn = new String[]{"Компакт", "100%", "Поближе", "Крупно"};
        for (int i = 0; i < zp.length; i++) {
            final int v = zp[i];
            // A preset is highlighted when the current zoom is within 2 points of it. For example,
            // 98 highlights 100 but not 95, because |98 - 95| is 3.
            boolean sel = Math.abs(current - v) <= 2;
            TextView zb = new TextView(act);
            zb.setText(zn[i]); zb.setGravity(Gravity.CENTER); zb.setTextSize(12f);
            zb.setTextColor(sel ? p.onAccent : p.inkMuted);
            zb.setBackground(DuotoneUI.pill(act, sel ? p.accent : p.surfaceAlt));
            zb.setPadding(DuotoneUI.dp(act, 8), DuotoneUI.dp(act, 6), DuotoneUI.dp(act, 8), DuotoneUI.dp(act, 6));
            DuotoneUI.attachPressSpring(zb);
            // Preset taps save the exact percent and recreate immediately, like the end of a
            // slider drag.
            zb.setOnClickListener(x -> {
                ModZoom.setZoomPercent(act, v);
                ModCore.markNeedsRecreate();
                act.recreate();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) lp.leftMargin = DuotoneUI.dp(act, 6);
            z.addView(zb, lp);
        }
        root.addView(z);

        // Glass nav
        root.addView(DuotoneUI.spacer(act, 1, 14));
        TextView gt = new TextView(act); gt.setText("Стеклянная нижняя панель"); gt.setTextColor(p.ink); gt.setTextSize(14f);
        gt.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 600)); root.addView(gt);
        root.addView(DuotoneUI.spacer(act, 1, 6));
        LinearLayout sRow = new LinearLayout(act); sRow.setOrientation(LinearLayout.HORIZONTAL);
        int barStyle = ModPrefs.getBarStyle(act);
        final String[] bn = new String[]{"Стекло", "Пилюля", "Жидкое"};
        // The button index is the stored bar_style value, so the order of bn fixes which number
        // each style is saved as.
        for (int i = 0; i < bn.length; i++) {
            final int idx = i;
            boolean sel = barStyle == idx;
            TextView st = new TextView(act);
            st.setText(bn[i]); st.setGravity(Gravity.CENTER); st.setTextSize(12.5f);
            st.setTextColor(sel ? p.onAccent : p.inkMuted);
            st.setBackground(DuotoneUI.pill(act, sel ? p.accent : p.surfaceAlt));
            st.setPadding(DuotoneUI.dp(act, 10), DuotoneUI.dp(act, 8), DuotoneUI.dp(act, 10), DuotoneUI.dp(act, 8));
            DuotoneUI.attachPressSpring(st);
            st.setOnClickListener(x -> {
                ModPrefs.putInt(act, "bar_style", idx);
                ModPrefs.bumpConfigVersion();
                ModCore.markNeedsRecreate();
                act.recreate();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) lp.leftMargin = DuotoneUI.dp(act, 8);
            sRow.addView(st, lp);
        }
        root.addView(sRow);

        root.addView(DuotoneUI.spacer(act, 1, 12));
        // Both tab switches default to off; their extra action only marks a recreate, so the
        // change shows up the next time the activity is rebuilt.
        root.addView(switchRow(act, p, "Скрыть вкладку «Звонки»", "Оставляет только нужные разделы внизу", "hide_calls_tab", false, x -> ModCore.markNeedsRecreate()));
        root.addView(DuotoneUI.spacer(act, 1, 8));
        root.addView(switchRow(act, p, "Скрыть вкладку «Контакты»", "Убирает лишнюю иконку из нижней панели", "hide_contacts_tab", false, x -> ModCore.markNeedsRecreate()));

        // Monet accent
        root.addView(DuotoneUI.spacer(act, 1, 14));
        TextView ct = new TextView(act); ct.setText("Свой акцентный цвет (Monet)"); ct.setTextColor(p.ink); ct.setTextSize(14f);
        ct.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 600)); root.addView(ct);
        root.addView(DuotoneUI.spacer(act, 1, 8));
        HorizontalScrollView cscroll = new HorizontalScrollView(act);
        cscroll.setHorizontalScrollBarEnabled(false);
        LinearLayout crow = new LinearLayout(act); crow.setOrientation(LinearLayout.HORIZONTAL);
        int curAcc = ModPrefs.getInt(act, KEY_CUSTOM_ACCENT, 0);
        int sz = DuotoneUI.dp(act, 34);
        // Swatch 0 is drawn in surfaceAlt with a reset arrow, and the others are drawn in their
        // own color. The selected swatch is the one whose value equals the stored accent, and it
        // shows a white OK label.
        for (int i = 0; i < MONET_SWATCHES.length; i++) {
            final int col = MONET_SWATCHES[i];
            boolean sel = curAcc == col;
            TextView sw = new TextView(act);
            sw.setGravity(Gravity.CENTER);
            sw.setText(i == 0 ? "↺" : (sel ? "OK" : "")); sw.setTextColor(i == 0 ? p.ink : 0xFFFFFFFF); sw.setTextSize(13f);
            sw.setBackground(DuotoneUI.pill(act, col == 0 ? p.surfaceAlt : col));
            DuotoneUI.attachPressSpring(sw);
            // Storing the swatch value feeds applyCustomAccent, and storing 0 from the first
            // swatch makes it return the theme palette unchanged. The title cache is cleared
            // because titles may use the accent color.
            sw.setOnClickListener(x -> {
                ModPrefs.putInt(act, KEY_CUSTOM_ACCENT, col);
                ModPrefs.bumpConfigVersion();
                ModCore.invalidateTitleCache();
                ModCore.markNeedsRecreate();
                act.recreate();
            });
            // Swatches are fixed 34 dp squares, so the row can be wider than the card, which is
            // why it sits in a horizontal scroll view.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz);
            if (i > 0) lp.leftMargin = DuotoneUI.dp(act, 8);
            crow.addView(sw, lp);
        }
        cscroll.addView(crow); root.addView(cscroll);
        return root;
    }

    /**
     * Builds the online music search button, the frame shape and frame color pickers, and the vibe
     * status picker. Frame and vibe changes are also pushed to the cloud because they are shown to
     * other users.
     */
    private static LinearLayout buildProfileAndFramesExtCard(final Activity act, ModPrefs.Palette p) {
        LinearLayout root = card(act, p);

        // Find & set music
        TextView find = new TextView(act);
        find.setText("Найти и поставить песню из сети (превью 30с)");
        find.setGravity(Gravity.CENTER); find.setTextColor(p.onAccent); find.setTextSize(13.5f);
        find.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 600));
        find.setBackground(DuotoneUI.pill(act, p.accent));
        find.setPadding(DuotoneUI.dp(act, 14), DuotoneUI.dp(act, 11), DuotoneUI.dp(act, 14), DuotoneUI.dp(act, 11));
        DuotoneUI.attachPressSpring(find);
        // The dialog gets a callback that recreates the activity, so a chosen song shows up after
        // the search completes rather than on the button press.
        find.setOnClickListener(x -> { ModMusicV2.showOnlineSearchDialog(act, () -> { act.recreate(); }); });
        root.addView(find);

        // Frame styles
        root.addView(DuotoneUI.spacer(act, 1, 14));
        TextView ft = new TextView(act);
        ft.setText("Новые формы рамок (фото подстраивается под форму)");
        ft.setTextColor(p.ink); ft.setTextSize(13.5f);
        ft.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 600));
        root.addView(ft);
        root.addView(DuotoneUI.spacer(act, 1, 8));
        HorizontalScrollView fscroll = new HorizontalScrollView(act);
        fscroll.setHorizontalScrollBarEnabled(false);
        LinearLayout frow = new LinearLayout(act); frow.setOrientation(LinearLayout.HORIZONTAL);
        int curFs = ModPrefs.getFrameStyle(act);
        // The list of frame style ids sets the order they appear on screen; the id itself, not the
        // position, is what gets stored under frame_style.
        int[] fstyles = new int[]{0,2,6,7,8,1,3,4,5};
        for (int i = 0; i < fstyles.length; i++) {
            final int fs = fstyles[i];
            boolean sel = curFs == fs;
            LinearLayout cell = new LinearLayout(act); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER_HORIZONTAL);
            // The selected cell uses accentSoft as its background and an accent-colored bold
            // label, and the others use surfaceAlt and ink.
            cell.setBackground(DuotoneUI.flatRect(act, sel ? p.accentSoft : p.surfaceAlt, 14));
            cell.setPadding(DuotoneUI.dp(act, 10), DuotoneUI.dp(act, 8), DuotoneUI.dp(act, 10), DuotoneUI.dp(act, 8));
            cell.addView(ModFramesV2.makeFramePreviewView(act, fs, 42));
            cell.addView(DuotoneUI.spacer(act, 1, 4));
            TextView tn = new TextView(act);
            tn.setText(ModFramesV2.styleName(fs)); tn.setTextColor(sel ? p.accent : p.ink);
            tn.setTextSize(11.5f);
            tn.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, sel ? 700 : 500));
            cell.addView(tn);
            DuotoneUI.attachPressSpring(cell);
            // The frame cache is invalidated before the recreate so rebuilt views don't reuse
            // previews drawn with the old style, and the new style is uploaded for friends to see.
            cell.setOnClickListener(x -> {
                ModPrefs.putInt(act, "frame_style", fs);
                ModPrefs.bumpConfigVersion();
                ModFrames.invalidateCache();
                ModCloud.uploadSelfStateAsync(act, true);
                ModCore.markNeedsRecreate();
                act.recreate();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) lp.leftMargin = DuotoneUI.dp(act, 8);
            frow.addView(cell, lp);
        }
        fscroll.addView(frow); root.addView(fscroll);

        root.addView(DuotoneUI.spacer(act, 1, 12));
        TextView clt = new TextView(act); clt.setText("Цвет рамки (виден у друзей)"); clt.setTextColor(p.inkMuted); clt.setTextSize(12.5f);
        root.addView(clt);
        root.addView(DuotoneUI.spacer(act, 1, 6));
        HorizontalScrollView cscroll = new HorizontalScrollView(act);
        cscroll.setHorizontalScrollBarEnabled(false);
        LinearLayout crow = new LinearLayout(act); crow.setOrientation(LinearLayout.HORIZONTAL);
        int curFc = ModPrefs.getInt(act, "frame_color", 0);
        // Frame colors are the indices 0 through 5, six options in total, with labels from
        // ModFramesV2.colorName; the index is what gets stored.
        for (int i = 0; i <= 5; i++) {
            final int fc = i;
            boolean sel = curFc == fc;
            TextView cv = new TextView(act);
            cv.setText(ModFramesV2.colorName(fc)); cv.setTextSize(12f);
            cv.setTextColor(sel ? p.onAccent : p.inkMuted);
            cv.setBackground(DuotoneUI.pill(act, sel ? p.accent : p.surfaceAlt));
            cv.setPadding(DuotoneUI.dp(act, 12), DuotoneUI.dp(act, 6), DuotoneUI.dp(act, 12), DuotoneUI.dp(act, 6));
            DuotoneUI.attachPressSpring(cv);
            cv.setOnClickListener(x -> {
                ModPrefs.putInt(act, "frame_color", fc);
                ModPrefs.bumpConfigVersion();
                ModCloud.uploadSelfStateAsync(act, true);
                ModCore.markNeedsRecreate();
                act.recreate();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) lp.leftMargin = DuotoneUI.dp(act, 6);
            crow.addView(cv, lp);
        }
        cscroll.addView(crow); root.addView(cscroll);

        // Vibe picker
        root.addView(DuotoneUI.spacer(act, 1, 14));
        TextView vt = new TextView(act); vt.setText("Вайб-статус рядом с именем"); vt.setTextColor(p.ink); vt.setTextSize(13.5f);
        vt.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 600)); root.addView(vt);
        root.addView(DuotoneUI.spacer(act, 1, 6));
        HorizontalScrollView vscroll = new HorizontalScrollView(act);
        vscroll.setHorizontalScrollBarEnabled(false);
        LinearLayout vrow = new LinearLayout(act); vrow.setOrientation(LinearLayout.HORIZONTAL);
        String curVibe = ModPrefs.getStr(act, "self_vibe", "");
        // The selection is an exact string match against the stored self_vibe. Entry 0 is labelled
        // with a remove caption, and tapping it stores that entry's value like any other.
        for (int i = 0; i < VIBES.length; i++) {
            final String vb = VIBES[i];
            boolean sel = vb.equals(curVibe);
            TextView vc = new TextView(act);
            vc.setText(i == 0 ? "Убрать" : vb); vc.setTextSize(12f);
            vc.setTextColor(sel ? p.onAccent : p.inkMuted);
            vc.setBackground(DuotoneUI.pill(act, sel ? p.accent : p.surfaceAlt));
            vc.setPadding(DuotoneUI.dp(act, 11), DuotoneUI.dp(act, 6), DuotoneUI.dp(act, 11), DuotoneUI.dp(act, 6));
            DuotoneUI.attachPressSpring(vc);
            // Besides uploading the new vibe, this clears the title cache because appendVibeToName
            // adds the vibe to displayed names.
            vc.setOnClickListener(x -> {
                ModPrefs.putStr(act, "self_vibe", vb);
                ModPrefs.bumpConfigVersion();
                ModCloud.uploadSelfStateAsync(act, true);
                ModCore.invalidateTitleCache();
                ModCore.markNeedsRecreate();
                act.recreate();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) lp.leftMargin = DuotoneUI.dp(act, 6);
            vrow.addView(vc, lp);
        }
        vscroll.addView(vrow); root.addView(vscroll);

        return root;
    }

    /**
     * Shows the user's own id and the cloud status text, a refresh button, and, for developers
     * only, a form that grants a badge to a typed user id.
     */
    private static LinearLayout buildCloudSyncCard(final Activity act, ModPrefs.Palette p) {
        LinearLayout root = card(act, p);
        long self = ModBadges.getSelfUserId(act);
        TextView info = new TextView(act);
        // The id and status are read once when the card is built; they only update after the
        // activity is rebuilt.
        info.setText("Облачный сервер HerMax (Firebase RTDB) работает! Значки, музыка, превью и рамки теперь синхронизируются между друзьями напрямую без необходимости слать сообщения.\nВаш ID: " + (self > 0 ? self : "откройте чаты для определения") + "\nСтатус: " + ModCloud.getStatusText());
        info.setTextColor(p.inkMuted); info.setTextSize(12.5f); root.addView(info);
        root.addView(DuotoneUI.spacer(act, 1, 10));
        TextView refresh = new TextView(act);
        refresh.setText("Обновить профили и синхронизацию");
        refresh.setGravity(Gravity.CENTER); refresh.setTextColor(p.onAccent); refresh.setTextSize(13.5f);
        refresh.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 600));
        refresh.setBackground(DuotoneUI.pill(act, p.accent));
        refresh.setPadding(DuotoneUI.dp(act,14), DuotoneUI.dp(act,10), DuotoneUI.dp(act,14), DuotoneUI.dp(act,10));
        DuotoneUI.attachPressSpring(refresh);
        // Uploads the user's own state, fetches known peers, and marks a recreate without calling
        // it. The toast re-reads the self id at click time to decide which message to show.
        refresh.setOnClickListener(x -> {
            ModCloud.uploadSelfStateAsync(act, true);
            ModCloud.fetchKnownPeersAsync(act);
            ModCore.markNeedsRecreate();
            Toast.makeText(act, ModBadges.getSelfUserId(act)>0 ? "Профили и значки обновлены" : "Откройте свой профиль в MAX, затем нажмите кнопку снова", Toast.LENGTH_SHORT).show();
        });
        root.addView(refresh);

        if (ModBadges.isDeveloper(act)) {
            root.addView(DuotoneUI.spacer(act, 1, 12));
            TextView helper = new TextView(act);
            helper.setText("Быстрая выдача значка другу в облако (без токена)");
            helper.setTextColor(p.ink); helper.setTextSize(13.0f);
            helper.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 700));
            root.addView(helper);
            root.addView(DuotoneUI.spacer(act, 1, 6));

            final android.widget.EditText idField = new android.widget.EditText(act);
            idField.setHint("ID пользователя (например 123456789)");
            idField.setHintTextColor(p.inkMuted);
            idField.setTextColor(p.ink);
            idField.setTextSize(13.5f);
            idField.setSingleLine(true);
            idField.setBackground(DuotoneUI.flatRect(act, p.surfaceAlt, 12));
            int pad = DuotoneUI.dp(act, 10);
            idField.setPadding(pad, pad, pad, pad);
            root.addView(idField);
            root.addView(DuotoneUI.spacer(act, 1, 8));

            LinearLayout grow = new LinearLayout(act);
            grow.setOrientation(LinearLayout.HORIZONTAL);
            // bTypes and bNames are parallel: each button sends the badge type number at its
            // index.
            final int[] bTypes = new int[]{3, 5, 7};
            final String[] bNames = new String[]{"Галочка", "Друг", "✓+Всё"};
            for (int i = 0; i < bTypes.length; i++) {
                final int bt = bTypes[i];
                TextView gb = new TextView(act);
                gb.setText(bNames[i]); gb.setGravity(Gravity.CENTER);
                gb.setTextColor(p.onAccent); gb.setTextSize(12f);
                gb.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 600));
                gb.setBackground(DuotoneUI.pill(act, p.accent));
                gb.setPadding(DuotoneUI.dp(act,10), DuotoneUI.dp(act,8), DuotoneUI.dp(act,10), DuotoneUI.dp(act,8));
                DuotoneUI.attachPressSpring(gb);
                // The typed id is trimmed and parsed as a long. Empty or non-numeric input throws,
                // and the catch shows the invalid id toast. The success toast and the recreate
                // mark run only when pushOwnerGrantAsync invokes its callback.
                gb.setOnClickListener(x -> {
                    try {
                        long targetId = Long.parseLong(idField.getText().toString().trim());
                        ModCloud.pushOwnerGrantAsync(act, targetId, bt, () -> {
                            Toast.makeText(act, "Значок выдан UID " + targetId + " локально и в облако!", Toast.LENGTH_LONG).show();
                            ModCore.markNeedsRecreate();
                        });
                    } catch (Throwable t) {
                        Toast.makeText(act, "Введите корректный числовой ID", Toast.LENGTH_SHORT).show();
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                if (i > 0) lp.leftMargin = DuotoneUI.dp(act, 6);
                grow.addView(gb, lp);
            }
            root.addView(grow);
        }
        return root;
    }

    /**
     * Builds the switches for anti-delete, edit history, voice listen status, photo quality and
     * the streak banner, plus buttons for the archive and the streak hub. Only the banner switch
     * marks a recreate; the other keys are just written to preferences.
     */
    private static LinearLayout buildAyuCard(final Activity act, ModPrefs.Palette p) {
        LinearLayout root = card(act, p);
        root.addView(switchRow(act, p, "Анти-Удаление сообщений", "Сохраняет удалённые собеседником сообщения прямо в чате", "anti_delete", true, null));
        root.addView(DuotoneUI.spacer(act, 1, 10));
        root.addView(switchRow(act, p, "Анти-Редактирование (история)", "Показывает прежний текст правок ([Было: ...])", "anti_edit", true, null));
        root.addView(DuotoneUI.spacer(act, 1, 10));
        root.addView(switchRow(act, p, "Не отмечать прослушку ГС", "Скрывает статус прослушивания голосовых (AUDIO_PLAY)", "nolisten", false, null));
        root.addView(DuotoneUI.spacer(act, 1, 10));
        root.addView(switchRow(act, p, "Фото в максимальном качестве", "Убирает сильное JPEG-сжатие при отправке фото", "orig_media", false, null));
        root.addView(DuotoneUI.spacer(act, 1, 10));
        root.addView(switchRow(act, p, "Плашка «Огоньки» в чатах", "Показывать баннер с сериями в списке чатов", "show_streak_banner", true, x -> ModCore.markNeedsRecreate()));
        root.addView(DuotoneUI.spacer(act, 1, 14));
        TextView arch = new TextView(act);
        // The archive count in the label is the snapshot size taken when the card is built, and it
        // is not updated while the card stays on screen.
        arch.setText("Открыть архив удалённых и правок (" + ModAyu.getArchiveSnapshot(act).size() + ")");
        arch.setGravity(Gravity.CENTER); arch.setTextColor(p.ink); arch.setTextSize(13.5f);
        arch.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 600));
        arch.setBackground(DuotoneUI.pill(act, p.accentSoft));
        arch.setPadding(DuotoneUI.dp(act,14), DuotoneUI.dp(act,11), DuotoneUI.dp(act,14), DuotoneUI.dp(act,11));
        DuotoneUI.attachPressSpring(arch);
        arch.setOnClickListener(x -> ModAyu.openArchiveScreen(act));
        root.addView(arch);

        root.addView(DuotoneUI.spacer(act, 1, 8));
        TextView streaks = new TextView(act);
        // The freeze count in the label is also read only when the card is built.
        streaks.setText("Центр огоньков и заморозок (" + ModStreaksV2.getFreezeCount(act) + ")");
        streaks.setGravity(Gravity.CENTER); streaks.setTextColor(p.flameInk); streaks.setTextSize(13.5f);
        streaks.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 600));
        streaks.setBackground(DuotoneUI.pill(act, p.flameBg));
        streaks.setPadding(DuotoneUI.dp(act,14), DuotoneUI.dp(act,11), DuotoneUI.dp(act,14), DuotoneUI.dp(act,11));
        DuotoneUI.attachPressSpring(streaks);
        streaks.setOnClickListener(x -> ModStreaksV2.showStreaksHubDialog(act));
        root.addView(streaks);
        return root;
    }

    /**
     * Builds a tappable row with a title, a subtitle and a flat switch bound to a boolean
     * preference key with the given default. The whole row toggles the switch, not just the switch
     * view.
     */
    private static LinearLayout switchRow(final Activity act, ModPrefs.Palette p, String title, String sub,
            final String key, boolean def, final View.OnClickListener extra) {
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout left = new LinearLayout(act); left.setOrientation(LinearLayout.VERTICAL);
        TextView t = new TextView(act); t.setText(title); t.setTextColor(p.ink); t.setTextSize(14f);
        t.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 500)); left.addView(t);
        TextView s = new TextView(act); s.setText(sub); s.setTextColor(p.inkMuted); s.setTextSize(12f); left.addView(s);
        row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(DuotoneUI.spacer(act, 10, 1));
        // A one-element array holds the current state so the click lambda can change it. It starts
        // from the stored preference and then tracks taps locally, without reading the preference
        // again.
        final boolean[] st = new boolean[]{ ModPrefs.getBool(act, key, def) };
        final FrameLayout sw = DuotoneUI.makeFlatSwitch(act, p, st[0]);
        // Order on each tap: flip the state, save it, bump the config version, redraw the switch,
        // then run the optional extra listener with the row as its view.
        row.setOnClickListener(x -> {
            st[0] = !st[0];
            ModPrefs.putBool(act, key, st[0]);
            ModPrefs.bumpConfigVersion();
            DuotoneUI.updateFlatSwitch(sw, p, st[0]);
            if (extra != null) extra.onClick(x);
        });
        row.addView(sw); return row;
    }

    // Colors the name with the user's cloud nick color (up to the first emoji) and appends their vibe
    public static CharSequence appendVibeToName(Context ctx, CharSequence name, long userId, boolean muted) {
        if (name == null || ctx == null) return name;
        int nickColor = ModCloud.getUserNickColor(ctx, userId, muted);
        String vibe = ModCloud.getUserVibe(ctx, userId, muted);
        vibe = HerDialogs.cleanVibeText(vibe);
        // The vibe is skipped when the name text already contains it, which keeps repeated calls
        // on the same builder from appending it twice.
        boolean showVibe = vibe != null && !vibe.isEmpty() && !name.toString().contains(vibe);
        if (nickColor == 0 && !showVibe) return name;
        SpannableStringBuilder b = name instanceof SpannableStringBuilder ? (SpannableStringBuilder) name
                : new SpannableStringBuilder(name);
        if (nickColor != 0) {
            // The color runs from the start up to the earliest emoji ImageSpan that starts after
            // index 0. For an image span starting at 4 in a 10-character name, chars 0..3 are
            // colored; an emoji at index 0 is ignored, so coloring runs to the next emoji or the
            // end.
            int end = b.length();
            ImageSpan[] emojis = b.getSpans(0, b.length(), ImageSpan.class);
            if (emojis != null) {
                for (ImageSpan emoji : emojis) {
                    int emojiStart = b.getSpanStart(emoji);
                    if (emojiStart > 0 && emojiStart < end) end = emojiStart;
                }
            }
            // An empty name gives end 0, and no color span is added.
            if (end > 0) {
                b.setSpan(new ForegroundColorSpan(nickColor), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (showVibe) {
            // The vibe goes after two spaces, and only the appended text is colored with the
            // palette's inkMuted.
            int st = b.length(); b.append("  ").append(vibe);
            ModPrefs.Palette p = ModPrefs.palette(ctx);
            b.setSpan(new ForegroundColorSpan(p.inkMuted), st, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return b;
    }

    /**
     * Builds a public hint card with a heading, an explanation and a refresh button, using the
     * palette the caller passes in rather than reading one itself.
     */
    public static LinearLayout buildBadgeRefreshHintCard(final Activity act, ModPrefs.Palette p) {
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(DuotoneUI.flatRect(act, p.accentSoft, 16));
        int pd = DuotoneUI.dp(act, 12); card.setPadding(pd, pd, pd, pd);

        TextView head = new TextView(act);
        head.setText("Как включить значки в профилях");
        head.setTextColor(p.ink); head.setTextSize(13f);
        head.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 600));
        card.addView(head);
        card.addView(DuotoneUI.spacer(act, 1, 4));

        TextView body = new TextView(act);
        body.setText("Чтобы появились значки, обновите профили и синхронизацию с облаком.");
        body.setTextColor(p.inkMuted); body.setTextSize(12f);
        card.addView(body);
        card.addView(DuotoneUI.spacer(act, 1, 10));

        TextView btn = new TextView(act);
        btn.setText("Обновить профили");
        btn.setGravity(Gravity.CENTER);
        btn.setTextColor(p.onAccent); btn.setTextSize(13f);
        btn.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 600));
        btn.setBackground(DuotoneUI.pill(act, p.accent));
        int bp = DuotoneUI.dp(act, 14); int bv = DuotoneUI.dp(act, 9);
        btn.setPadding(bp, bv, bp, bv);
        DuotoneUI.attachPressSpring(btn);
        // Runs the same upload, fetch, recreate mark and self-id toast as the refresh button in
        // the cloud sync card.
        btn.setOnClickListener(x -> {
            ModCloud.uploadSelfStateAsync(act, true);
            ModCloud.fetchKnownPeersAsync(act);
            ModCore.markNeedsRecreate();
            Toast.makeText(act, ModBadges.getSelfUserId(act)>0 ? "Профили и значки обновлены" : "Откройте свой профиль в MAX, затем нажмите кнопку снова", Toast.LENGTH_SHORT).show();
        });
        card.addView(btn);
        return card;
    }
}
