/*
 * The mod's settings screen, opened by ModCore.openSettings. A row of category chips picks what
 * ModStudioExt adds (0 all, 1 look, 2 profile, 3 cloud, 4 archive); the badges section, the badge
 * refresh hint and the tools follow: theme share, update check, whitelist, font import, cache
 * clean and reset. A long press on the title shows the cat. The chosen category survives the
 * recreate that most controls trigger.
 */
package her.mod;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

public class SettingsActivity extends Activity {

    private static final String[] CATEGORIES = {"Все", "Оформление", "Профиль", "Облако", "Архив"};
    /**
     * The request code the font picker is started with; onActivityResult ignores results that
     * carry any other code.
     */
    private static final int REQ_FONT = 41;

    private int category;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The category comes back from the saved bundle, which onSaveInstanceState fills.
        // recreate() saves state before rebuilding, so a chip tap carries over. For example,
        // tapping the chip at index 3 sets category to 3, recreate saves 3, and this line reads 3
        // again. A fresh launch has no bundle and starts at 0.
        category = state != null ? state.getInt("category", 0) : 0;
        ModPrefs.Palette p = ModPrefs.palette(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = DuotoneUI.dp(this, 16);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Настройки мода");
        title.setTextColor(p.ink);
        title.setTextSize(22f);
        title.setTypeface(ModFonts.resolveTypeface(this, Typeface.DEFAULT_BOLD, 700));
        title.setOnLongClickListener(v -> { HerDialogs.showCatEasterEgg(this); return true; });
        root.addView(title);
        root.addView(DuotoneUI.spacer(this, 1, 12));

        LinearLayout chips = new LinearLayout(this);
        for (int i = 0; i < CATEGORIES.length; i++) {
            final int c = i;
            // The chip for the current category gets the accent colours, and every other chip gets
            // the surface colours. This is set once per build, so a new selection only shows after
            // the rebuild.
            boolean sel = c == category;
            chips.addView(button(CATEGORIES[i], sel ? p.accent : p.surfaceAlt, sel ? p.onAccent : p.ink, v -> {
                // The screen is rebuilt instead of being changed in place, because the
                // category-specific section below is only built from the value current during
                // onCreate.
                category = c;
                recreate();
            }));
            chips.addView(DuotoneUI.spacer(this, 6, 1));
        }
        HorizontalScrollView chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipScroll.addView(chips);
        root.addView(chipScroll);

        // The section for the chosen category goes between the chip row and the badges section.
        // Which controls it adds is decided entirely by ModStudioExt.
        ModStudioExt.appendCategoryExtras(this, category, root);

        root.addView(DuotoneUI.spacer(this, 1, 16));
        HerBadgesUI.appendSettingsBadgesSection(this, root, p);
        root.addView(DuotoneUI.spacer(this, 1, 10));
        root.addView(ModStudioExt.buildBadgeRefreshHintCard(this, p));

        root.addView(DuotoneUI.spacer(this, 1, 16));
        tool(root, p, "Поделиться стилем", v -> HerThemeShare.showShareSheet(this));
        tool(root, p, "Проверить обновления", v -> ModUpdater.checkManual(this));
        tool(root, p, "Белый список чатов", v -> HerPrivacy.showChatPickerSheet(this, false, null));
        tool(root, p, "Импорт шрифта", v -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            startActivityForResult(pick, REQ_FONT);
        });
        // The figure from cleanAppCache is divided by 1024 with integer division, so the toast
        // rounds down. A result of 1500 shows as 1.
        tool(root, p, "Очистить кэш", v -> Toast.makeText(this,
                "Освобождено: " + ModCore.cleanAppCache(this) / 1024 + " КБ", Toast.LENGTH_SHORT).show());
        tool(root, p, "Сбросить настройки мода", v -> HerSheet.showConfirm(this, HerTheme.resolve(this),
                "Сбросить настройки?", "Все настройки мода вернутся к исходным.", "Сбросить", () -> {
                    // Settings are reset only from the confirm callback. The recreate that follows
                    // rebuilds every control so it shows the restored defaults.
                    ModPrefs.resetAllModSettings(this);
                    recreate();
                }, "Отмена", null));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(p.bg);
        scroll.addView(root);
        setContentView(scroll);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("category", category);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from anything other than the font picker are ignored, as are cancelled picks and
        // results without a document URI.
        if (requestCode != REQ_FONT || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        boolean ok;
        // The stream is closed by try-with-resources even when the import throws. An open failure
        // and an import failure both lead to the same failure toast.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            ok = ModFonts.importFontFromStream(this, in, true);
        } catch (Throwable e) {
            ok = false;
        }
        Toast.makeText(this, ok ? "Шрифт установлен" : "Не удалось прочитать шрифт", Toast.LENGTH_SHORT).show();
        // The activity is not recreated here. Instead a pending recreate is flagged, which Cb
        // consumes through ModCore on the next activity resume, so the new font shows once a
        // screen comes to the front.
        if (ok) ModCore.markNeedsRecreate();
    }

    /**
     * Each tool is a full-width button followed by an 8 dp gap. Tools stack in the order they are
     * added.
     */
    private void tool(LinearLayout root, ModPrefs.Palette p, String text, View.OnClickListener click) {
        root.addView(button(text, p.surfaceAlt, p.ink, click),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(DuotoneUI.spacer(this, 1, 8));
    }

    /**
     * Chips and tool rows share this builder. Only the colours differ, and the caller passes them
     * in.
     */
    private TextView button(String text, int bg, int fg, View.OnClickListener click) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextColor(fg);
        b.setTextSize(14f);
        b.setTypeface(ModFonts.resolveTypeface(this, Typeface.DEFAULT_BOLD, 600));
        b.setBackground(DuotoneUI.pill(this, bg));
        b.setPadding(DuotoneUI.dp(this, 14), DuotoneUI.dp(this, 10), DuotoneUI.dp(this, 14), DuotoneUI.dp(this, 10));
        DuotoneUI.attachPressSpring(b);
        b.setOnClickListener(click);
        return b;
    }
}
