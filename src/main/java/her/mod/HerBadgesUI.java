/*
 * Builds the badge screens as Android views made in code: a profile strip with an ID pill and
 * badge pills, a catalog browser, a creator grant panel, a badge detail sheet with a tilt-reactive
 * hero card, and a code redemption modal. Colors come from the resolved HerTheme and sizes come
 * from dp or display density. The strip opens the detail sheet or the redemption modal, and the
 * catalog and detail sheet both lead to the modal. State that click listeners change is held in
 * one-element arrays, and chip rows are rebuilt by a Runnable whenever the selection changes.
 */
package her.mod;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static and takes the Context or Activity it builds into, so no instance is
 * needed, and the private constructor prevents one from being made.
 */
public final class HerBadgesUI {
    private HerBadgesUI() {}

    /**
     * Adds one secondary-colored note that points to the profile-and-badges section. When act or
     * root is null it returns without adding anything. The text color comes from the theme
     * resolved from act, not from the palette argument.
     */
    public static void appendSettingsBadgesSection(Activity act, LinearLayout root, ModPrefs.Palette pal) {
        if (act == null || root == null) return;
        HerTheme theme = HerTheme.resolve(act);
        TextView t = new TextView(act);
        t.setText("Облачные значки HerMax 2.4 управляются в разделе «Профиль и значки».");
        t.setTextColor(theme.textSecondary);
        t.setTextSize(13);
        root.addView(t);
    }

    /**
     * Returns a padded card, or null when there is nothing to show: a null ctx, a zero targetId
     * for someone other than self, or a self ID that itself resolves to zero. Callers must handle
     * the null. A negative resolved ID is treated as a chat throughout, which changes the labels
     * and sends the action button straight to code redemption.
     */
    public static View buildProfileBadgesStrip(final Context ctx, final long targetId, final boolean isSelf) {
        if (ctx == null || (targetId == 0 && !isSelf)) return null;
        HerTheme theme = HerTheme.resolve(ctx);

        // Resolve targetId if 0 and self
        final long resolvedId = targetId == 0 ? ModBadges.getSelfUserId(ctx) : targetId;
        // The self lookup can also yield zero, so this second check is needed; without it zero
        // would be shown and copied as if it were a real ID.
        if (resolvedId == 0) return null;

        // This ordered list drives the rest of the strip: its size labels the action button, its
        // first entry picks the badge the detail sheet opens on, and its first ten entries become
        // pills.
        final List<String> ids = HerBadgesV3.getOrderedBadgeIds(ctx, resolvedId, isSelf, 0);
        final boolean showBadges = HerBadgesV3.isShowBadgesEnabled(ctx);
        final boolean isChat = resolvedId < 0;
        // The sheets and modals need an Activity. When none can be found from ctx, the action
        // button is left out and the pills get no click handler, so the strip only displays.
        final Activity hostAct = HerDialogs.findActivity(ctx);

        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = HerShapes.dp(ctx, 14), vPad = HerShapes.dp(ctx, 11);
        box.setPadding(pad, vPad, pad, vPad);
        // Card surface with a hairline rim
        box.setBackground(HerShapes.squircleCard(theme.surfaceCard, theme.strokeSubtle,
                HerShapes.dpf(ctx, 20)));

        // Header row: MAX ID pill + code / badges button
        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView idLabel = new TextView(ctx);
        // For example, a resolvedId of -123 gives "ID чата: -123", and 42 gives "MAX ID: 42".
        idLabel.setText((isChat ? "ID чата: " : "MAX ID: ") + resolvedId);
        idLabel.setTextColor(theme.primaryAccent);
        idLabel.setTextSize(12.5f);
        idLabel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        int ppx = HerShapes.dp(ctx, 10), ppy = HerShapes.dp(ctx, 5);
        idLabel.setPadding(ppx, ppy, ppx, ppy);
        // Math.max(2, dp(1)) keeps the rim at least two pixels wide; at density 1, one dp would be
        // only a single pixel.
        idLabel.setBackground(HerShapes.rippleSquircle(theme.primaryContainer,
                theme.primaryAccent, theme.strokeSubtle, Math.max(2, HerShapes.dp(ctx, 1)),
                HerShapes.dpf(ctx, 12)));
        HerMotion.touch(idLabel);
        // A tap copies only the bare number, without the label prefix.
        idLabel.setOnClickListener(v -> {
            HerMotion.hapticTick(v);
            ModCore.copyToClipboard(ctx, "MAX ID", String.valueOf(resolvedId), "MAX ID скопирован");
        });
        head.addView(idLabel);
        // This zero-width spacer has weight 1, so it takes all leftover width and pushes the
        // action button to the right edge.
        head.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1f));

        if (hostAct != null) {
            TextView actionBtn = new TextView(ctx);
            // Labels are checked in order: a chat always gets "Выдать кодом", then an empty list
            // gives "Значки", and otherwise the count is shown, e.g. three IDs give "Всего: 3".
            actionBtn.setText(isChat ? "Выдать кодом" : (ids.isEmpty() ? "Значки" : "Всего: " + ids.size()));
            actionBtn.setTextColor(theme.textSecondary);
            actionBtn.setTextSize(12);
            actionBtn.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            int ap = HerShapes.dp(ctx, 8), avp = HerShapes.dp(ctx, 5);
            actionBtn.setPadding(ap, avp, ap, avp);
            actionBtn.setBackground(HerShapes.rippleSquircle(theme.surfaceElevated,
                    theme.primaryContainer, 0, HerShapes.dpf(ctx, 12)));
            HerMotion.touch(actionBtn);
            actionBtn.setOnClickListener(v -> {
                HerMotion.hapticTick(v);
                // Chats and profiles with no badges open redemption with an empty code and this ID
                // as the recipient. Otherwise the detail sheet opens on the first badge in the
                // list.
                if (isChat || ids.isEmpty()) {
                    showRedeemModal(hostAct, "", resolvedId, null);
                } else {
                    showHolderSheet(hostAct, resolvedId,
                            (isChat ? "Чат " : "Профиль ") + resolvedId, ids.get(0));
                }
            });
            head.addView(actionBtn);
        }
        box.addView(head);

        // Badge pills, tap to open the holder sheet.
        if (showBadges && !ids.isEmpty()) {
            // With showBadges off, only this pill row is hidden; the header and ID pill still
            // appear.
            HorizontalScrollView sv = new HorizontalScrollView(ctx);
            sv.setHorizontalScrollBarEnabled(false);
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, HerShapes.dp(ctx, 9), 0, 0);
            // The cap counts list positions, not drawn pills. An ID missing from the catalog is
            // skipped but still uses one of the ten slots, so twelve IDs with one unknown among
            // the first ten give nine pills.
            for (int k = 0; k < Math.min(ids.size(), 10); k++) {
                final String bid = ids.get(k);
                HerBadgesCatalog.BadgeDef b = HerBadgesCatalog.get(bid);
                if (b == null) continue;
                LinearLayout pill = new LinearLayout(ctx);
                pill.setOrientation(LinearLayout.HORIZONTAL);
                pill.setGravity(Gravity.CENTER_VERTICAL);
                int hp = HerShapes.dp(ctx, 8), hv = HerShapes.dp(ctx, 5);
                pill.setPadding(hp, hv, HerShapes.dp(ctx, 10), hv);
                pill.setBackground(HerShapes.rippleSquircle(theme.surfaceElevated,
                        theme.primaryContainer, theme.strokeSubtle,
                        Math.max(2, HerShapes.dp(ctx, 1)), HerShapes.dpf(ctx, 14)));
                ImageView dot = new ImageView(ctx);
                int ds = HerShapes.dp(ctx, 18);
                dot.setImageDrawable(HerBadgesV3.createBadgeDrawable(bid, ds));
                pill.addView(dot, new LinearLayout.LayoutParams(ds, ds));
                TextView pt = new TextView(ctx);
                pt.setText(b.nameRu);
                pt.setTextColor(theme.textPrimary);
                pt.setTextSize(12);
                pt.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                pt.setPadding(HerShapes.dp(ctx, 6), 0, 0, 0);
                pill.addView(pt);
                LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                plp.rightMargin = HerShapes.dp(ctx, 6);
                // Without an Activity the pill stays non-clickable, the same as the header button.
                if (hostAct != null) {
                    HerMotion.touch(pill);
                    pill.setOnClickListener(v -> {
                        HerMotion.hapticTick(v);
                        // Each pill passes its own badge ID, so the detail sheet opens on the
                        // badge that was tapped rather than on the first one.
                        showHolderSheet(hostAct, resolvedId,
                                (isChat ? "Чат " : "MAX ") + resolvedId, bid);
                    });
                }
                row.addView(pill, plp);
            }
            sv.addView(row);
            box.addView(sv);
        }
        return box;
    }

    /**
     * Fills box with the result of a code inspection and replaces whatever was there, usually the
     * loading line. A null info, or one whose ok flag is false, goes to the error renderer with
     * info.message, or with "Код не найден" when info is null. Sizes here are rounded by hand from
     * density; for example, 8 dp at density 2.75 gives 22 px.
     */
    private static void renderCodePreview(Context ctx, LinearLayout box, HerTheme theme, HerBadgesV3.CodeInfo info) {
        box.removeAllViews();
        if (info == null || !info.ok) {
            renderInspectError(ctx, box, theme, info == null ? "Код не найден" : info.message);
            return;
        }
        float density = ctx.getResources().getDisplayMetrics().density;
        
        // Add row of preset badges if present
        LinearLayout badgesRow = new LinearLayout(ctx);
        badgesRow.setOrientation(LinearLayout.HORIZONTAL);
        badgesRow.setGravity(Gravity.CENTER_VERTICAL);
        // When presets is null, the row is still added empty, so the layout below keeps the same
        // structure.
        if (info.presets != null) {
            for (String bid : info.presets) {
                HerBadgesCatalog.BadgeDef def = HerBadgesCatalog.get(bid);
                // Preset IDs that the catalog does not know are skipped without any message.
                if (def == null) continue;
                
                LinearLayout chip = new LinearLayout(ctx);
                chip.setOrientation(LinearLayout.HORIZONTAL);
                chip.setGravity(Gravity.CENTER_VERTICAL);
                int chp = Math.round(8 * density), cvp = Math.round(5 * density);
                chip.setPadding(chp, cvp, Math.round(10 * density), cvp);
                chip.setBackground(HerShapes.squircleCard(theme.primaryContainer, 0, 14 * density));
                
                ImageView dot = new ImageView(ctx);
                int dotPx = Math.round(20 * density);
                dot.setImageDrawable(HerBadgesV3.createBadgeDrawable(def.id, dotPx));
                chip.addView(dot, new LinearLayout.LayoutParams(dotPx, dotPx));
                
                TextView name = new TextView(ctx);
                name.setText(def.nameRu);
                name.setTextColor(theme.textPrimary);
                name.setTextSize(12.5f);
                name.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                name.setPadding(Math.round(6 * density), 0, 0, 0);
                chip.addView(name);
                
                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
                clp.rightMargin = Math.round(6 * density);
                badgesRow.addView(chip, clp);
            }
        }
        box.addView(badgesRow);

        // A null or empty title falls back to the code, e.g. code ABC gives "Код ABC".
        String title = info.titleRu == null || info.titleRu.isEmpty() ? ("Код " + info.code) : info.titleRu;
        TextView tv = new TextView(ctx);
        tv.setText(title);
        tv.setTextColor(theme.textPrimary);
        tv.setTextSize(14.5f);
        tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        tv.setPadding(0, Math.round(8 * density), 0, 0);
        box.addView(tv);
        
        TextView meta = new TextView(ctx);
        // A positive max shows the remaining quota, e.g. remaining 3 with max 10 gives "Осталось 3
        // из 10". A zero or negative max shows "Активен". The prefix depends only on allowChats.
        String meta2 = (info.allowChats ? "Профили, группы и каналы" : "Только личные профили") + " · " + (info.max > 0 ? "Осталось " + info.remaining + " из " + info.max : "Активен");
        meta.setText(meta2);
        meta.setTextColor(theme.textSecondary);
        meta.setTextSize(12);
        meta.setPadding(0, Math.round(3 * density), 0, 0);
        box.addView(meta);
    }

    /**
     * Replaces the box content with one bold red line. A null or empty message falls back to
     * generic text. The red shade depends on the theme: a lighter one on dark themes and a deeper
     * one on light themes.
     */
    private static void renderInspectError(Context ctx, LinearLayout box, HerTheme theme, String message) {
        box.removeAllViews();
        TextView err = new TextView(ctx);
        err.setText(message == null || message.isEmpty() ? "Не удалось проверить код" : message);
        err.setTextColor(theme.isDark ? 0xFFFF8A80 : 0xFFC62828);
        err.setTextSize(13);
        err.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        box.addView(err);
    }

    /**
     * Replaces the box content with one secondary-colored line. Unlike the error renderer, it
     * shows the message as given, with no fallback.
     */
    private static void renderInspectLoading(Context ctx, LinearLayout box, HerTheme theme, String message) {
        box.removeAllViews();
        TextView tv = new TextView(ctx);
        tv.setText(message);
        tv.setTextColor(theme.textSecondary);
        tv.setTextSize(13);
        box.addView(tv);
    }

    /**
     * Shows every catalog badge with category filter chips. Tapping a badge or "Ввести код" closes
     * this sheet and opens the redemption modal with no code and no target. It returns early for a
     * null or finishing Activity, because a dialog cannot be shown on one.
     */
    public static void showCatalogSheet(final Activity act) {
        if (act == null || act.isFinishing()) return;
        final HerTheme theme = HerTheme.resolve(act);
        float density = act.getResources().getDisplayMetrics().density;
        final Dialog d = HerSheet.createDialog(act, true);
        LinearLayout root = HerSheet.makeSheetSurface(act, theme, true);
        HerSheet.addHeader(root, theme, "Каталог значков",
                "34 векторных бейджа Material You 3 для профилей, групп и каналов");

        final String[] cats = {"Все", "Официальные", "Поддержка", "Экосистема", "Комьюнити", "Редкие", "Стиль"};
        // The selected category sits in a one-element array so the chip listeners inside refresh
        // can change it. It starts at "Все", which turns filtering off.
        final String[] currentCat = {"Все"};

        HorizontalScrollView catScroll = new HorizontalScrollView(act);
        catScroll.setHorizontalScrollBarEnabled(false);
        final LinearLayout catRow = new LinearLayout(act);
        catRow.setOrientation(LinearLayout.HORIZONTAL);
        catScroll.addView(catRow);

        final LinearLayout list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView listSv = new ScrollView(act);
        listSv.setVerticalScrollBarEnabled(false);
        listSv.addView(list);

        // The Runnable is stored in an array so its own chip listeners can call refresh[0] again
        // after a selection. A local variable could not refer to itself in its own initializer.
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = new Runnable() {
            @Override
            public void run() {
                // Both the chip row and the list are cleared and rebuilt on every run, so the
                // highlighted chip always matches currentCat and no old rows or listeners remain.
                catRow.removeAllViews();
                for (final String c : cats) {
                    boolean active = c.equals(currentCat[0]);
                    TextView chip = new TextView(act);
                    chip.setText(c);
                    chip.setTextSize(12.5f);
                    chip.setSingleLine(true);
                    chip.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                    chip.setTextColor(active ? theme.onPrimaryAccent : theme.textSecondary);
                    chip.setPadding(Math.round(13 * density), Math.round(7 * density), Math.round(13 * density), Math.round(7 * density));
                    chip.setBackground(HerShapes.rippleSquircle(active ? theme.primaryAccent : theme.surfaceElevated, theme.primaryContainer, 0, 16 * density));
                    HerMotion.touch(chip);
                    chip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HerMotion.hapticTick(v);
                            currentCat[0] = c;
                            refresh[0].run();
                        }
                    });
                    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    clp.rightMargin = Math.round(7 * density);
                    catRow.addView(chip, clp);
                }

                list.removeAllViews();
                // Badges appear in the iteration order of the BADGES map. The filter compares a
                // badge's category exactly with the chip label, so a badge whose category matches
                // no chip only shows under "Все".
                for (Map.Entry<String, HerBadgesCatalog.BadgeDef> en : HerBadgesCatalog.BADGES.entrySet()) {
                    final HerBadgesCatalog.BadgeDef b = en.getValue();
                    if (!"Все".equals(currentCat[0]) && !currentCat[0].equals(b.category)) continue;

                    LinearLayout item = new LinearLayout(act);
                    item.setOrientation(LinearLayout.HORIZONTAL);
                    item.setGravity(Gravity.CENTER_VERTICAL);
                    item.setPadding(Math.round(12 * density), Math.round(10 * density), Math.round(12 * density), Math.round(10 * density));
                    item.setBackground(HerShapes.rippleSquircle(theme.surfaceElevated, theme.primaryContainer, theme.strokeSubtle, Math.max(2, Math.round(1 * density)), 18 * density));

                    ImageView dot = new ImageView(act);
                    int ds = Math.round(36 * density);
                    dot.setImageDrawable(HerBadgesV3.createBadgeDrawable(b.id, ds));
                    item.addView(dot, new LinearLayout.LayoutParams(ds, ds));

                    LinearLayout col = new LinearLayout(act);
                    col.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                    colLp.leftMargin = Math.round(12 * density);

                    TextView name = new TextView(act);
                    name.setText(b.nameRu + " (" + b.id + ")");
                    name.setTextColor(theme.textPrimary);
                    name.setTextSize(14);
                    name.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                    col.addView(name);

                    TextView desc = new TextView(act);
                    desc.setText(b.category + " · " + b.descRu);
                    desc.setTextColor(theme.textSecondary);
                    desc.setTextSize(12);
                    col.addView(desc);

                    item.addView(col, colLp);

                    LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    itemLp.bottomMargin = Math.round(7 * density);

                    HerMotion.touch(item);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HerMotion.hapticTick(v);
                            // The catalog closes before the modal opens, so the two sheets do not
                            // stack. The tapped badge's ID is not passed on, so the modal starts
                            // empty.
                            d.dismiss();
                            showRedeemModal(act, "", 0, null);
                        }
                    });

                    list.addView(item, itemLp);
                }
            }
        };

        // Adding with a width and height makes the LinearLayout root create
        // LinearLayout.LayoutParams for the child, which is why the cast below works. The margin
        // set afterwards takes effect at the first layout, because the sheet is not shown yet.
        root.addView(catScroll, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams catLp = (LinearLayout.LayoutParams) catScroll.getLayoutParams();
        catLp.bottomMargin = Math.round(10 * density);

        // The first run fills the chip row and the list before the list is attached, so the sheet
        // opens with content already in place.
        refresh[0].run();
        // The list height is fixed at half the screen height, e.g. 1200 px on a 2400 px screen, so
        // the footer buttons stay on screen however many badges match.
        int listH = Math.round(act.getResources().getDisplayMetrics().heightPixels * 0.5f);
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listH);
        listLp.bottomMargin = Math.round(12 * density);
        root.addView(listSv, listLp);

        LinearLayout footRow = new LinearLayout(act);
        footRow.setOrientation(LinearLayout.HORIZONTAL);
        View.OnClickListener closeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        };
        TextView close = HerSheet.makePillBtn(act, theme, "Закрыть", 0, closeClick);
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        closeLp.rightMargin = Math.round(8 * density);
        footRow.addView(close, closeLp);

        TextView redeem = HerSheet.makePillBtn(act, theme, "Ввести код", 1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                showRedeemModal(act, "", 0, null);
            }
        });
        // Weights of 1 and 1.2 split the footer, so about 1000 px of free width gives roughly 455
        // px to Close and 545 px to the code button.
        footRow.addView(redeem, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.2f));
        root.addView(footRow);

        HerMotion.rise(root);
        HerSheet.present(d, root, true);
    }

    /**
     * Creator panel that picks a target ID and one of five grant presets, sends the grant to the
     * cloud and then starts a full badge resync. onDone is only handed to that resync, which
     * starts after pushOwnerGrantAsync reports back, so closing the panel or entering an invalid
     * ID never passes it anywhere.
     */
    public static void showCreatorGrantSheet(final Activity act, final Runnable onDone) {
        if (act == null || act.isFinishing()) return;
        final HerTheme theme = HerTheme.resolve(act);
        float density = act.getResources().getDisplayMetrics().density;
        final Dialog d = HerSheet.createDialog(act, true);
        LinearLayout root = HerSheet.makeSheetSurface(act, theme, true);
        HerSheet.addHeader(root, theme, "Панель создателя",
                "Быстрая выдача облачного статуса пользователю или чату по MAX ID");

        // The field is prefilled with the user's own ID; when that is unknown, the field shows
        // "0".
        final EditText idInput = HerSheet.makeMaterialInput(act, theme, "MAX ID (или -ID чата)", String.valueOf(ModBadges.getSelfUserId(act)));
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(-1, -2);
        ilp.bottomMargin = Math.round(10 * density);
        root.addView(idInput, ilp);

        // masks and labels are parallel arrays indexed by current[0], so the default index 0 sends
        // mask 2. The mask 7 is the bitwise union of 1, 2 and 4, and 0 is paired with "Снять".
        final int[] masks = {2, 4, 1, 7, 0};
        final String[] labels = {"Галочка", "Друг", "HerMax", "Все", "Снять"};
        final int[] current = {0};

        HorizontalScrollView chipScroll = new HorizontalScrollView(act);
        chipScroll.setHorizontalScrollBarEnabled(false);
        final LinearLayout chips = new LinearLayout(act);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chipScroll.addView(chips);

        final Runnable refreshChips = new Runnable() {
            @Override
            public void run() {
                chips.removeAllViews();
                for (int i = 0; i < labels.length; i++) {
                    final int index = i;
                    boolean act_ = i == current[0];
                    TextView chip = new TextView(act);
                    chip.setText(labels[i]);
                    chip.setTextSize(12.5f);
                    chip.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                    chip.setTextColor(act_ ? theme.onPrimaryAccent : theme.textPrimary);
                    chip.setPadding(Math.round(13 * density), Math.round(8 * density), Math.round(13 * density), Math.round(8 * density));
                    chip.setBackground(HerShapes.rippleSquircle(act_ ? theme.primaryAccent : theme.surfaceElevated, theme.primaryContainer, 0, 14 * density));
                    // Inside the anonymous listener below, this would mean the listener itself, so
                    // the Runnable captures itself here in order to rebuild the chip row after a
                    // tap.
                    final Runnable self = this;
                    chip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HerMotion.hapticTick(v);
                            current[0] = index;
                            self.run();
                        }
                    });
                    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
                    clp.rightMargin = Math.round(6 * density);
                    chips.addView(chip, clp);
                }
            }
        };
        refreshChips.run();
        root.addView(chipScroll, LinearLayout.LayoutParams.MATCH_PARENT, -2);
        LinearLayout.LayoutParams chip_lp = (LinearLayout.LayoutParams) chipScroll.getLayoutParams();
        // The cast works for the same reason as in the catalog: addView with a size gives the
        // child LinearLayout.LayoutParams from the root.
        chip_lp.bottomMargin = Math.round(14 * density);

        LinearLayout btnRow = new LinearLayout(act);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = HerSheet.makePillBtn(act, theme, "Закрыть", 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, -2, 1f);
        cancelLp.rightMargin = Math.round(8 * density);
        btnRow.addView(cancel, cancelLp);

        TextView apply = HerSheet.makePillBtn(act, theme, "Применить", 1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Empty, non-numeric or out-of-range text throws NumberFormatException, which
                    // the catch below turns into a toast while the sheet stays open. A leading
                    // minus for chat IDs parses normally.
                    long target = Long.parseLong(idInput.getText().toString().trim());
                    // The grant request runs asynchronously. Its completion Runnable starts a
                    // forced full sync and passes onDone along to it.
                    ModCloud.pushOwnerGrantAsync(act, target, masks[current[0]], new Runnable() {
                        @Override
                        public void run() {
                            HerBadgesV3.syncAllAsync(act, true, onDone);
                        }
                    });
                    // The sheet closes as soon as the request starts, not when it finishes, so the
                    // outcome of the grant is not shown here.
                    d.dismiss();
                } catch (Throwable t) {
                    // Catching Throwable also covers anything pushOwnerGrantAsync throws
                    // synchronously, and that case shows the same invalid-ID message.
                    Toast.makeText(act, "Введите корректный MAX ID", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnRow.addView(apply, new LinearLayout.LayoutParams(0, -2, 1.2f));
        root.addView(btnRow);

        HerMotion.rise(root);
        HerSheet.present(d, root, true);
    }

    /**
     * Detail sheet for one target: a hero card for badgeId when the catalog knows it, then a chip
     * row of all the target's badges, with actions to redeem a code for this target or copy its
     * ID. An unknown badgeId drops only the hero card.
     */
    public static void showHolderSheet(final Activity act, final long targetUserId, final String targetName, final String badgeId) {
        if (act == null || act.isFinishing()) return;
        final HerTheme theme = HerTheme.resolve(act);
        float density = act.getResources().getDisplayMetrics().density;
        HerBadgesCatalog.BadgeDef b = HerBadgesCatalog.get(badgeId);
        // Self mode is found by comparing the target with the user's own ID, so the user's own
        // profile is fetched the same way the strip fetches it.
        List<String> holderIds = HerBadgesV3.getOrderedBadgeIds(act, targetUserId, targetUserId == ModBadges.getSelfUserId(act), 0);

        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);

        if (b != null) {
            // Hero card: the background draws a glow whose position follows the tilt.
            final float[] tilt = {0f, 0f};
            FrameLayout heroWrap = new FrameLayout(act);
            // Clipping is turned off on the wrapper so the hero child can draw beyond the
            // wrapper's bounds.
            heroWrap.setClipChildren(false);
            heroWrap.setClipToPadding(false);
            final LinearLayout hero = new LinearLayout(act);
            hero.setOrientation(LinearLayout.VERTICAL);
            hero.setGravity(Gravity.CENTER_HORIZONTAL);
            int pad = Math.round(18 * density);
            hero.setPadding(pad, pad, pad, Math.round(16 * density));
            // hair is at least 2 px and is used both as the inset of the drawing rectangle and as
            // the rim's stroke width.
            final int hair = Math.max(2, Math.round(1 * density));
            // A custom background that reads the tilt array on every draw. The tilt listener
            // writes the latest offsets into that array, so the glow follows the tilt without the
            // view being rebuilt.
            final Drawable heroBg = new Drawable() {
                private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
                private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
                private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
                private final RectF r = new RectF();
                // Each draw paints three layers in order: the gradient fill, the clipped glow and
                // the rim stroke. The gradients and the clip path are recreated every time.
                @Override public void draw(Canvas canvas) {
                    Rect bounds = getBounds();
                    // Empty bounds draw nothing, which avoids building gradients over a zero-size
                    // area.
                    if (bounds.width() <= 0 || bounds.height() <= 0) return;
                    // The stroke is centered on the rectangle's edge, so insetting by hair keeps
                    // the whole rim inside the bounds.
                    r.set(bounds.left + hair, bounds.top + hair, bounds.right - hair, bounds.bottom - hair);
                    float rad = 24 * density;
                    // The fill runs diagonally from the card surface to a mix of the elevated
                    // surface and the badge color: 24% badge color on dark themes and 16% on light
                    // themes.
                    int edge = HerTheme.blend(theme.surfaceElevated, b.bg, theme.isDark ? 0.24f : 0.16f);
                    bg.setStyle(Paint.Style.FILL);
                    bg.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom,
                            theme.surfaceCard, edge, Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(r, rad, rad, bg);

                    // The glow center moves with the tilt. On a 300 px-wide card a tilt of 0.5
                    // moves it 54 px right; the vertical factor is 0.34 of the height.
                    float glowX = r.centerX() + tilt[0] * r.width() * 0.36f;
                    float glowY = r.centerY() + tilt[1] * r.height() * 0.34f;
                    // The glow radius is 62% of the longer side, e.g. 186 px on a 300×200 card.
                    float glowRadius = Math.max(r.width(), r.height()) * 0.62f;
                    glow.setStyle(Paint.Style.FILL);
                    // Keeps the badge color's RGB, replaces its alpha with 0x36, and fades to
                    // fully transparent at the radius.
                    glow.setShader(new RadialGradient(glowX, glowY, glowRadius, (b.bg & 0x00FFFFFF) | 0x36000000,
                            0x00000000, Shader.TileMode.CLAMP));
                    // The clip to the rounded rectangle keeps the glow circle from spilling past
                    // the corners. restoreToCount removes the clip before the rim is drawn.
                    int save = canvas.save();
                    Path clip = new Path();
                    clip.addRoundRect(r, rad, rad, Path.Direction.CW);
                    canvas.clipPath(clip);
                    canvas.drawCircle(glowX, glowY, glowRadius, glow);
                    canvas.restoreToCount(save);

                    rim.setStyle(Paint.Style.STROKE);
                    rim.setStrokeWidth(hair);
                    rim.setColor(theme.strokeSubtle);
                    canvas.drawRoundRect(r, rad, rad, rim);
                }
                // Alpha and color filters are ignored. The drawable reports itself as translucent
                // because the rounded corners leave pixels uncovered.
                @Override public void setAlpha(int a) {}
                @Override public void setColorFilter(ColorFilter cf) {}
                @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
            };
            hero.setBackground(heroBg);

            TextView tier = new TextView(act);
            tier.setText(b.tierLabelRu() + " · " + b.category);
            tier.setTextColor(theme.primaryAccent);
            tier.setTextSize(11);
            tier.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            tier.setPadding(Math.round(10 * density), Math.round(4 * density),
                    Math.round(10 * density), Math.round(4 * density));
            tier.setBackground(HerShapes.squircleCard(theme.primaryContainer, 0, 0, 999 * density));
            hero.addView(tier, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            ImageView big = new ImageView(act);
            int bs = Math.round(68 * density);
            big.setImageDrawable(HerBadgesV3.createBadgeDrawable(b.id, bs));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(bs, bs);
            blp.topMargin = Math.round(12 * density);
            blp.bottomMargin = Math.round(10 * density);
            hero.addView(big, blp);

            TextView nameTv = new TextView(act);
            nameTv.setText(b.nameRu);
            nameTv.setTextColor(theme.textPrimary);
            nameTv.setTextSize(18);
            nameTv.setGravity(Gravity.CENTER);
            nameTv.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            hero.addView(nameTv);

            TextView desc = new TextView(act);
            desc.setText(b.descRu);
            desc.setTextColor(theme.textSecondary);
            desc.setTextSize(13);
            desc.setGravity(Gravity.CENTER);
            desc.setPadding(Math.round(8 * density), Math.round(4 * density), Math.round(8 * density), 0);
            hero.addView(desc);
            // Tilt moves the glow and redraws the background.
            HerMotion.attach3DTilt(hero, new HerMotion.TiltListener() {
                // Only the background drawable is invalidated; the children stay as they are while
                // the glow is recomputed.
                @Override public void onTilt(float nx, float ny, boolean active) {
                    tilt[0] = nx; tilt[1] = ny;
                    heroBg.invalidateSelf();
                }
            });

            heroWrap.addView(hero, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams hwp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            hwp.bottomMargin = Math.round(12 * density);
            body.addView(heroWrap, hwp);
        }

        // A null or empty list leaves this section out. The chips here have no click handlers.
        if (holderIds != null && !holderIds.isEmpty()) {
            TextView sectionTitle = new TextView(act);
            sectionTitle.setText("Все значки профиля (" + holderIds.size() + ")");
            sectionTitle.setTextColor(theme.primaryAccent);
            sectionTitle.setTextSize(12.5f);
            sectionTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            sectionTitle.setPadding(0, Math.round(2 * density), 0, Math.round(6 * density));
            body.addView(sectionTitle);

            HorizontalScrollView hsv = new HorizontalScrollView(act);
            hsv.setHorizontalScrollBarEnabled(false);
            LinearLayout chipRow = new LinearLayout(act);
            chipRow.setOrientation(LinearLayout.HORIZONTAL);
            for (String hid : holderIds) {
                HerBadgesCatalog.BadgeDef hb = HerBadgesCatalog.get(hid);
                // Unknown IDs are skipped here, but the title counts every entry, so five IDs with
                // one unknown show "(5)" above four chips.
                if (hb == null) continue;
                LinearLayout chip = new LinearLayout(act);
                chip.setOrientation(LinearLayout.HORIZONTAL);
                chip.setGravity(Gravity.CENTER_VERTICAL);
                int chp = Math.round(9 * density), cvp = Math.round(6 * density);
                chip.setPadding(chp, cvp, Math.round(10 * density), cvp);
                chip.setBackground(HerShapes.squircleCard(theme.surfaceElevated, 0, 14 * density));
                ImageView ic = new ImageView(act);
                int hcs = Math.round(18 * density);
                ic.setImageDrawable(HerBadgesV3.createBadgeDrawable(hid, hcs));
                chip.addView(ic, new LinearLayout.LayoutParams(hcs, hcs));
                TextView ct = new TextView(act);
                ct.setText(hb.nameRu);
                ct.setTextColor(theme.textPrimary);
                ct.setTextSize(12);
                ct.setPadding(Math.round(6 * density), 0, 0, 0);
                chip.addView(ct);
                LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                chipLp.rightMargin = Math.round(6 * density);
                chipRow.addView(chip, chipLp);
            }
            hsv.addView(chipRow);
            body.addView(hsv);
        }

        // The title falls back to "MAX ID " followed by the ID when the name is null or empty. The
        // subtitle always shows the raw ID.
        HerSheet.showBottomSheet(act, theme,
                targetName == null || targetName.isEmpty() ? "MAX ID " + targetUserId : targetName,
                "ID: " + targetUserId,
                body,
                "Активировать код", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the redemption modal with this target as the recipient and an
                        // empty code.
                        showRedeemModal(act, "", targetUserId, null);
                    }
                }, "Копировать ID", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ModCore.copyToClipboard(act, "MAX ID", String.valueOf(targetUserId), "MAX ID скопирован");
                    }
                });
    }

    /**
     * Modal that checks and redeems a code for a profile or chat. The recipient starts as
     * prefillTargetId, or as the user's own ID when that is zero, and can be changed with the
     * quick chips or typed in. onDone, when given, runs on every dismissal, whether after a
     * successful redemption or any other way the dialog closes.
     */
    public static void showRedeemModal(final Activity act, String prefillCode, final long prefillTargetId, final Runnable onDone) {
        if (act == null || act.isFinishing()) return;
        final HerTheme theme = HerTheme.resolve(act);
        float density = act.getResources().getDisplayMetrics().density;
        final Dialog d = HerSheet.createDialog(act, true);
        if (onDone != null) {
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onDone.run();
                }
            });
        }
        LinearLayout root = HerSheet.makeSheetSurface(act, theme, true);
        HerSheet.addHeader(root, theme, "Активация кода", "Введите код от @code_issuer или ссылку из HerStore (поддерживаются профили, группы и каналы)");

        String initialCode = prefillCode == null ? "" : prefillCode;
        String extractedCode = prefillCode == null ? "" : HerBadgesV3.extractCodeFromInput(prefillCode);
        // If the trimmed prefill, in upper case, starts with "HMX1-", the whole upper-cased
        // prefill is kept. Otherwise the code extracted from the prefill is used, and a null
        // prefill gives an empty field.
        String initialValue = initialCode.trim().toUpperCase(Locale.ROOT).startsWith("HMX1-") ? initialCode.trim().toUpperCase(Locale.ROOT) : extractedCode;

        final EditText codeInput = HerSheet.makeMaterialInput(act, theme, "Код (например HER_VIP2026) или ссылка", initialValue);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.bottomMargin = Math.round(10 * density);
        root.addView(codeInput, clp);

        final long selfId = ModBadges.getSelfUserId(act);
        final long lastChat = HerBadgesV3.getLastViewedChatId(act);
        // The recipient is held in a one-element array so the chip listeners can replace it.
        final long[] targetId = {prefillTargetId != 0 ? prefillTargetId : selfId};

        LinearLayout peerQuickRow = new LinearLayout(act);
        peerQuickRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
        rlp.bottomMargin = Math.round(10 * density);

        final TextView chipSelf = new TextView(act);
        final TextView chipChat = new TextView(act);
        // The field is created before updateChips and the chip listeners because they write into
        // it. It stays empty when the recipient is zero.
        final EditText targetInput = HerSheet.makeMaterialInput(act, theme, "ID получателя (профиль или -ID чата)", targetId[0] != 0 ? String.valueOf(targetId[0]) : "");

        final Runnable updateChips = new Runnable() {
            @Override
            public void run() {
                // The chat chip is highlighted only when the recipient equals a nonzero
                // last-viewed chat that differs from the user's own ID; any other value highlights
                // the self chip. With self 100 and last chat -555, a recipient of -555 selects the
                // chat chip and 42 selects self.
                boolean isChat = targetId[0] != 0 && targetId[0] == lastChat && lastChat != selfId;
                boolean isSelf = !isChat;
                chipSelf.setText(selfId != 0 ? "Мой профиль (" + selfId + ")" : "Мой профиль");
                chipSelf.setTextColor(isSelf ? theme.onPrimaryAccent : theme.textSecondary);
                chipSelf.setBackground(HerShapes.rippleSquircle(isSelf ? theme.primaryAccent : theme.surfaceElevated, theme.primaryContainer, 0, 14 * density));

                // The chat chip is hidden when there is no last-viewed chat or when it equals the
                // user's own ID.
                if (lastChat != 0 && lastChat != selfId) {
                    chipChat.setVisibility(View.VISIBLE);
                    chipChat.setText("Чат (" + lastChat + ")");
                    chipChat.setTextColor(isChat ? theme.onPrimaryAccent : theme.textSecondary);
                    chipChat.setBackground(HerShapes.rippleSquircle(isChat ? theme.primaryAccent : theme.surfaceElevated, theme.primaryContainer, 0, 14 * density));
                } else {
                    chipChat.setVisibility(View.GONE);
                }
            }
        };

        chipSelf.setTextSize(12.5f);
        chipSelf.setGravity(Gravity.CENTER);
        chipSelf.setSingleLine(true);
        chipSelf.setEllipsize(TextUtils.TruncateAt.END);
        chipSelf.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        chipSelf.setPadding(Math.round(12 * density), Math.round(9 * density), Math.round(12 * density), Math.round(9 * density));
        HerMotion.touch(chipSelf);
        chipSelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HerMotion.hapticTick(v);
                targetId[0] = selfId;
                // When the user's own ID is unknown (zero), the field keeps its text while the
                // recipient becomes zero.
                if (selfId != 0) targetInput.setText(String.valueOf(selfId));
                updateChips.run();
            }
        });
        peerQuickRow.addView(chipSelf, new LinearLayout.LayoutParams(0, -2, 1f));

        chipChat.setTextSize(12.5f);
        chipChat.setGravity(Gravity.CENTER);
        chipChat.setSingleLine(true);
        chipChat.setEllipsize(TextUtils.TruncateAt.END);
        chipChat.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        chipChat.setPadding(Math.round(12 * density), Math.round(9 * density), Math.round(12 * density), Math.round(9 * density));
        HerMotion.touch(chipChat);
        chipChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HerMotion.hapticTick(v);
                targetId[0] = lastChat;
                targetInput.setText(String.valueOf(lastChat));
                updateChips.run();
            }
        });
        LinearLayout.LayoutParams chatLp = new LinearLayout.LayoutParams(0, -2, 1f);
        chatLp.leftMargin = Math.round(8 * density);
        peerQuickRow.addView(chipChat, chatLp);

        // Runs once after both chips are set up, so the first highlight matches the prefilled
        // recipient.
        updateChips.run();
        root.addView(peerQuickRow, rlp);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
        tlp.bottomMargin = Math.round(10 * density);
        root.addView(targetInput, tlp);

        // The status box starts hidden and appears at the first Verify or Redeem tap. The render
        // helpers then swap its contents.
        final LinearLayout status = new LinearLayout(act);
        status.setOrientation(LinearLayout.VERTICAL);
        status.setPadding(Math.round(14 * density), Math.round(12 * density), Math.round(14 * density), Math.round(12 * density));
        status.setBackground(HerShapes.squircleCard(theme.surfaceElevated, 0, 18 * density));
        status.setVisibility(View.GONE);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.bottomMargin = Math.round(12 * density);
        root.addView(status, slp);

        LinearLayout actionRow = new LinearLayout(act);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        // Both buttons are created without listeners. The listeners are set below because the
        // redeem listener needs the final redeem reference in order to disable it.
        final TextView verify = HerSheet.makePillBtn(act, theme, "Проверить", 0, null);
        final TextView redeem = HerSheet.makePillBtn(act, theme, "Активировать", 1, null);

        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HerMotion.hapticTick(v);
                String code = codeInput.getText() == null ? "" : codeInput.getText().toString().trim();
                status.setVisibility(View.VISIBLE);
                renderInspectLoading(act, status, theme, "Проверяем код в HerStore...");
                // Each tap starts a new inspection with null as the second argument. The result
                // replaces the loading line through renderCodePreview.
                HerBadgesV3.inspectCodeAsync(code, null, new HerBadgesV3.InspectCallback() {
                    @Override
                    public void onResult(HerBadgesV3.CodeInfo info) {
                        renderCodePreview(act, status, theme, info);
                    }
                });
            }
        });

        redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HerMotion.hapticTick(v);
                String code = codeInput.getText() == null ? "" : codeInput.getText().toString().trim();
                // Typed text overrides the chip choice when it is non-empty. Text that does not
                // parse shows an error and redeems nothing; "-555" gives -555, while "abc" stops.
                long tid = targetId[0];
                try {
                    String tval = targetInput.getText() == null ? "" : targetInput.getText().toString().trim();
                    if (!tval.isEmpty()) {
                        tid = Long.parseLong(tval);
                    }
                } catch (Throwable t) {
                    status.setVisibility(View.VISIBLE);
                    renderInspectError(act, status, theme, "Некорректный MAX ID получателя");
                    return;
                }

                // The sign sets the kind: negative IDs are sent as "chat", and zero or positive
                // IDs as "user".
                String kin = tid < 0 ? "chat" : "user";
                status.setVisibility(View.VISIBLE);
                renderInspectLoading(act, status, theme, "Активируем код...");
                // The button is disabled while the request runs, so a repeated tap cannot submit
                // again. The callback re-enables it on both success and failure.
                redeem.setEnabled(false);
                HerBadgesV3.redeemCodeAsync(act, code, tid, kin, new HerBadgesV3.RedeemCallback() {
                    @Override
                    public void onResult(HerBadgesV3.RedeemResult res) {
                        redeem.setEnabled(true);
                        if (res.ok) {
                            // A success, including a code that was already redeemed, shows a toast
                            // and dismisses the modal, which also runs onDone. A failure keeps the
                            // modal open and shows the message in the status box.
                            Toast.makeText(act, res.already ? "Код уже активирован" : "Значок активирован!", Toast.LENGTH_SHORT).show();
                            d.dismiss();
                        } else {
                            renderInspectError(act, status, theme, res.message);
                        }
                    }
                });
            }
        });

        LinearLayout.LayoutParams v_lp = new LinearLayout.LayoutParams(0, -2, 1f);
        v_lp.rightMargin = Math.round(8 * density);
        actionRow.addView(verify, v_lp);
        actionRow.addView(redeem, new LinearLayout.LayoutParams(0, -2, 1.25f));
        // The listeners must be in place before the auto-verify below, which fires the verify
        // listener through performClick. It runs before present, so the inspection is already
        // under way when the sheet appears.
        root.addView(actionRow);

        // Auto verify if prefilled
        if (!initialValue.isEmpty()) verify.performClick();

        HerMotion.rise(root);
        HerSheet.present(d, root, true);
    }
}
