/*
 * Builds themed modal dialogs in code: a centered card, bottom sheets, a confirmation, a
 * single-line text prompt and a pickable list, with all sizes given in dp and multiplied by screen
 * density. Each show method follows the same path: createDialog sets up a transparent, dimmed
 * window, makeSheetSurface builds the rounded vertical container, and addHeader adds the title and
 * subtitle. Content and pill buttons from makePillBtn are appended next, HerMotion is called on
 * the surface, and present sets the content view and shows the dialog. Button listeners capture
 * the dialog and dismiss it before running the caller's callback, except the text prompt's submit
 * button.
 */
package her.mod;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class HerSheet {

    /**
     * Only static members are declared, so no instance is ever needed.
     */
    private HerSheet() {}

    /**
     * Receives the position in the items array of the row that was tapped. The sheet is already
     * dismissed when this runs.
     */
    public interface OnPickListener {
        void onPick(int index);
    }

    /**
     * Gets the dialog together with the trimmed text. The sheet does not close itself on submit,
     * so the listener decides whether to dismiss, for example keeping it open on invalid input.
     */
    public interface OnTextSubmitListener {
        void onSubmit(Dialog dialog, String text);
    }

    /**
     * Shows a card centered on screen. A null content skips the content block, and a null label
     * omits that button; if both labels are null there is no action row at all. Each callback runs
     * only after the dialog has been dismissed.
     */
    public static Dialog showCenterCard(Context ctx,
                                        HerTheme theme,
                                        String title,
                                        View content,
                                        String primaryLabel,
                                        View.OnClickListener onPrimary,
                                        String secondaryLabel,
                                        View.OnClickListener onSecondary) {
        // Density converts dp to pixels throughout, e.g. at d = 2.75 the 14dp margin becomes
        // round(38.5) = 39 px.
        float d = ctx.getResources().getDisplayMetrics().density;
        // Passing false gives the window center gravity; the anonymous listeners below capture
        // this effectively final local.
        Dialog dialog = createDialog(ctx, false);

        LinearLayout card = makeSheetSurface(ctx, theme, false);
        // A null subtitle makes addHeader insert a 10dp spacer instead of a subtitle line.
        addHeader(card, theme, title, null);

        if (content != null) {
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.bottomMargin = Math.round(14f * d);
            card.addView(content, cp);
        }

        if (primaryLabel != null || secondaryLabel != null) {
            LinearLayout actions = new LinearLayout(ctx);
            actions.setOrientation(LinearLayout.HORIZONTAL);

            // Secondary is added first so it sits on the left; width 0 with weight 1 makes the two
            // buttons split the row equally.
            if (secondaryLabel != null) {
                TextView sec = makePillBtn(ctx, theme, secondaryLabel, 0, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dialog.dismiss();
                        if (onSecondary != null) onSecondary.onClick(v);
                    }
                });
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                // The 8dp gap is applied only when a primary button follows, so a lone secondary
                // button fills the whole row.
                if (primaryLabel != null) sp.rightMargin = Math.round(8f * d);
                actions.addView(sec, sp);
            }

            if (primaryLabel != null) {
                TextView prim = makePillBtn(ctx, theme, primaryLabel, 1, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dialog.dismiss();
                        if (onPrimary != null) onPrimary.onClick(v);
                    }
                });
                actions.addView(prim, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            card.addView(actions);
        }

        // The window is laid out full width by present, so the card is wrapped in a container with
        // 18dp side padding to keep it off the screen edges.
        LinearLayout root = wrapCenterCard(ctx, card);
        // The motion call targets the card while present receives the outer root.
        HerMotion.pop(card);
        present(dialog, root, false);
        return dialog;
    }

    /**
     * Same assembly as showCenterCard, but the window is anchored to the bottom, the surface has
     * only its top corners rounded plus a grabber bar, and a subtitle is supported. The sheet
     * itself becomes the content view with no wrapper.
     */
    public static Dialog showBottomSheet(Context ctx,
                                         HerTheme theme,
                                         String title,
                                         String subtitle,
                                         View content,
                                         String primaryLabel,
                                         View.OnClickListener onPrimary,
                                         String secondaryLabel,
                                         View.OnClickListener onSecondary) {
        float d = ctx.getResources().getDisplayMetrics().density;
        Dialog dialog = createDialog(ctx, true);

        LinearLayout sheet = makeSheetSurface(ctx, theme, true);
        addHeader(sheet, theme, title, subtitle);

        if (content != null) {
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.bottomMargin = Math.round(14f * d);
            sheet.addView(content, cp);
        }

        if (primaryLabel != null || secondaryLabel != null) {
            LinearLayout actions = new LinearLayout(ctx);
            actions.setOrientation(LinearLayout.HORIZONTAL);

            if (secondaryLabel != null) {
                TextView sec = makePillBtn(ctx, theme, secondaryLabel, 0, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dialog.dismiss();
                        if (onSecondary != null) onSecondary.onClick(v);
                    }
                });
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                if (primaryLabel != null) sp.rightMargin = Math.round(8f * d);
                actions.addView(sec, sp);
            }

            if (primaryLabel != null) {
                TextView prim = makePillBtn(ctx, theme, primaryLabel, 1, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dialog.dismiss();
                        if (onPrimary != null) onPrimary.onClick(v);
                    }
                });
                actions.addView(prim, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            sheet.addView(actions);
        }

        HerMotion.rise(sheet);
        present(dialog, sheet, true);
        return dialog;
    }

    /**
     * Wraps the message in a TextView and delegates to showBottomSheet without a subtitle. A null
     * Runnable becomes a null listener, so a button whose label is non-null still shows and simply
     * dismisses; a null label removes that button.
     */
    public static Dialog showConfirm(Context ctx,
                                     HerTheme theme,
                                     String title,
                                     String message,
                                     String ok,
                                     final Runnable onOk,
                                     String cancel,
                                     final Runnable onCancel) {
        TextView body = new TextView(ctx);
        body.setText(message);
        body.setTextSize(14f);
        // A 1.30 line-spacing multiplier on 14sp text gives roughly 18sp per line.
        body.setLineSpacing(0f, 1.30f);
        body.setTextColor(theme.textSecondary);

        return showBottomSheet(ctx, theme, title, null, body,
            ok,
            onOk == null ? null : new View.OnClickListener() { @Override public void onClick(View v) { onOk.run(); } },
            cancel,
            onCancel == null ? null : new View.OnClickListener() { @Override public void onClick(View v) { onCancel.run(); } }
        );
    }

    /**
     * Shows a single-line text field with a fixed-label cancel button and a submit button. Only
     * cancel and outside touches close the sheet by themselves.
     */
    public static Dialog showInputSheet(Context ctx,
                                        HerTheme theme,
                                        String title,
                                        String subtitle,
                                        String hint,
                                        String initial,
                                        String submitLabel,
                                        final OnTextSubmitListener onSubmit) {
        float d = ctx.getResources().getDisplayMetrics().density;
        final Dialog dialog = createDialog(ctx, true);

        LinearLayout sheet = makeSheetSurface(ctx, theme, true);
        addHeader(sheet, theme, title, subtitle);

        // A null initial value becomes an empty field, and a non-empty one places the cursor at
        // its end.
        final EditText input = makeMaterialInput(ctx, theme, hint, initial);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ip.bottomMargin = Math.round(14f * d);
        sheet.addView(input, ip);

        LinearLayout actions = new LinearLayout(ctx);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = makePillBtn(ctx, theme, "Отмена", 0, new View.OnClickListener() {
            @Override public void onClick(View v) { dialog.dismiss(); }
        });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // Both buttons always exist here, so the gap is set unconditionally.
        cp.rightMargin = Math.round(8f * d);
        actions.addView(cancel, cp);

        TextView ok = makePillBtn(ctx, theme, submitLabel, 1, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Text is trimmed, so "  abc " arrives as "abc" and whitespace-only input as an
                // empty string. Without a listener the button only dismisses.
                if (onSubmit != null) onSubmit.onSubmit(dialog, input.getText() == null ? "" : input.getText().toString().trim());
                else dialog.dismiss();
            }
        });
        actions.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        sheet.addView(actions);

        HerMotion.rise(sheet);
        present(dialog, sheet, true);
        return dialog;
    }

    /**
     * Appends the header views to parent in order, so it must be called before any content is
     * added. An empty string counts the same as null for both title and subtitle.
     */
    public static void addHeader(LinearLayout parent, HerTheme theme, String title, String subtitle) {
        Context ctx = parent.getContext();
        float d = ctx.getResources().getDisplayMetrics().density;

        if (title != null && !title.isEmpty()) {
            TextView t = new TextView(ctx);
            t.setText(title);
            t.setTextColor(theme.textPrimary);
            t.setTextSize(19.5f);
            t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            parent.addView(t);
        }

        if (subtitle != null && !subtitle.isEmpty()) {
            TextView s = new TextView(ctx);
            s.setText(subtitle);
            s.setTextColor(theme.textSecondary);
            s.setTextSize(13f);
            s.setLineSpacing(0f, 1.25f);
            // With a subtitle, its 14dp bottom padding provides the gap to the content; without
            // one, the else branch adds a 10dp-high spacer 1 px wide, so the header gap differs by
            // case.
            s.setPadding(0, Math.round(4f * d), 0, Math.round(14f * d));
            parent.addView(s);
        } else {
            View spacer = new View(ctx);
            parent.addView(spacer, new LinearLayout.LayoutParams(1, Math.round(10f * d)));
        }
    }

    /**
     * Returns a dialog that is configured but not yet shown, with outside touches cancelling it.
     * The bottom flag selects Gravity.BOTTOM or Gravity.CENTER.
     */
    public static Dialog createDialog(Context ctx, boolean bottom) {
        final Dialog dialog = new Dialog(ctx, android.R.style.Theme_DeviceDefault_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        // Вне Activity диалогу нужно overlay-окно
        try {
            // A non-Activity context gets the overlay window type; any exception from this step is
            // swallowed, and the dialog keeps its default type.
            if (!(ctx instanceof Activity)) {
                Window overlay = dialog.getWindow();
                if (overlay != null) {
                    overlay.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                }
            }
        } catch (Throwable t) {
        }

        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background lets the surface's own rounded drawable define the
            // visible shape.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Dims the content behind by 62 percent; the flag on the line above is what turns the
            // dim on.
            window.setDimAmount(0.62f);
            // Resize mode lets the window shrink when the keyboard appears, which keeps the input
            // sheet's field and buttons visible.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setGravity(bottom ? Gravity.BOTTOM : Gravity.CENTER);
        }
        return dialog;
    }

    /**
     * Expects a dialog from createDialog. The layout and gravity are applied again after
     * setContentView, because the window is sized here to full width and wrap-content height
     * before show.
     */
    public static void present(Dialog dialog, View root, boolean bottom) {
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(bottom ? Gravity.BOTTOM : Gravity.CENTER);
        }
        dialog.show();
    }

    /**
     * bottomSheet chooses between two fixed looks. The bottom variant gets top-only 28dp corners,
     * a smaller 12dp top padding and a grabber bar as its first child. The center variant gets a
     * stroked card with 20dp padding on all sides.
     */
    public static LinearLayout makeSheetSurface(Context ctx, HerTheme theme, boolean bottomSheet) {
        float d = ctx.getResources().getDisplayMetrics().density;
        final LinearLayout sheet = new LinearLayout(ctx);
        sheet.setOrientation(LinearLayout.VERTICAL);

        if (bottomSheet) {
            sheet.setBackground(HerShapes.topRoundedSheet(theme.surfaceCard, 28f * d));
            sheet.setPadding(Math.round(20f * d), Math.round(12f * d), Math.round(20f * d), Math.round(22f * d));
            View grabber = new View(ctx);
            // Keeps the RGB of textSecondary and forces its alpha byte to 0x55, e.g. 0xFF888888
            // becomes 0x55888888.
            grabber.setBackground(HerShapes.squircleCard((theme.textSecondary & 0x00FFFFFF) | 0x55000000, 0, 0, 3f * d));
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(Math.round(38f * d), Math.round(4f * d));
            gp.gravity = Gravity.CENTER_HORIZONTAL;
            gp.bottomMargin = Math.round(16f * d);
            sheet.addView(grabber, gp);
        } else {
            // The stroke width never drops below 2 px: at d = 1 round(1) gives 1, which is raised
            // to 2; at d = 3 it is 3.
            sheet.setBackground(HerShapes.squircleCard(theme.surfaceCard, theme.strokeSubtle, Math.max(2, Math.round(1f * d)), 28f * d));
            sheet.setPadding(Math.round(20f * d), Math.round(20f * d), Math.round(20f * d), Math.round(20f * d));
        }
        return sheet;
    }

    /**
     * Returns a styled single-line EditText; the caller supplies layout params.
     */
    public static EditText makeMaterialInput(Context ctx, HerTheme theme, String hint, String value) {
        float d = ctx.getResources().getDisplayMetrics().density;
        EditText editor = new EditText(ctx);
        editor.setHint(hint);
        editor.setText(value == null ? "" : value);
        editor.setTextColor(theme.textPrimary);
        editor.setHintTextColor(theme.textSecondary);
        editor.setTextSize(14.5f);
        editor.setSingleLine(true);
        editor.setPadding(Math.round(14f * d), Math.round(12f * d), Math.round(14f * d), Math.round(12f * d));
        editor.setBackground(HerShapes.squircleCard(theme.surfaceElevated, theme.strokeSubtle, Math.max(2, Math.round(1f * d)), 16f * d));
        // The guard skips setSelection on empty text; a non-empty value gets the cursor after its
        // last character.
        if (editor.getText().length() > 0) editor.setSelection(editor.getText().length());
        return editor;
    }

    /**
     * role 1 gives the accent fill, and role 2 gives fixed red-tinted colors whose text shade
     * depends only on theme.isDark. Any other value, including 0, gives an elevated surface with a
     * subtle stroke; only that last style sets a stroke.
     */
    public static TextView makePillBtn(Context ctx, HerTheme theme, String text, int role, View.OnClickListener click) {
        float d = ctx.getResources().getDisplayMetrics().density;
        TextView button = new TextView(ctx);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(14f);
        button.setSingleLine(true);
        // A long label is cut with a trailing ellipsis on one line, so equal-weight buttons keep
        // their width.
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        button.setPadding(Math.round(18f * d), Math.round(13f * d), Math.round(18f * d), Math.round(13f * d));
        int fill, textColor, stroke = 0;
        if (role == 1) {
            fill = theme.primaryAccent;
            textColor = theme.onPrimaryAccent;
        } else if (role == 2) {
            textColor = theme.isDark ? 0xFFFF8A80 : 0xFFC62828;
            fill = 0x33FF5252;
        } else {
            fill = theme.surfaceElevated;
            textColor = theme.textPrimary;
            stroke = theme.strokeSubtle;
        }
        button.setTextColor(textColor);
        button.setBackground(HerShapes.rippleSquircle(fill, theme.primaryContainer, stroke, Math.max(2, Math.round(1f * d)), 16f * d));

        HerMotion.touch(button);
        // The haptic tick always runs first; a null click still gives feedback but does nothing
        // else.
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                HerMotion.hapticTick(v);
                if (click != null) click.onClick(v);
            }
        });
        return button;
    }

    /**
     * Returns a vertical LinearLayout holding a FrameLayout that holds the card, so the 18dp side
     * padding is applied around a full-width card.
     */
    public static LinearLayout wrapCenterCard(Context ctx, LinearLayout card) {
        float d = ctx.getResources().getDisplayMetrics().density;
        FrameLayout wrap = new FrameLayout(ctx);
        wrap.setPadding(Math.round(18f * d), 0, Math.round(18f * d), 0);

        wrap.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(wrap);
        return root;
    }

    /**
     * Shows one tappable row per entry in items, which must not be null; an empty array yields
     * only the header and the close button. Tapping a row dismisses and reports its index, and the
     * fixed-label close button only dismisses.
     */
    public static Dialog showBottomListSheet(final Context ctx,
                                            final HerTheme theme,
                                            String title,
                                            String subtitle,
                                            View content,
                                            String[] items,
                                            String[] details,
                                            int selectedIndex,
                                            final OnPickListener onPick) {
        float d = ctx.getResources().getDisplayMetrics().density;
        final Dialog dialog = createDialog(ctx, true);

        LinearLayout sheet = makeSheetSurface(ctx, theme, true);
        addHeader(sheet, theme, title, subtitle);

        if (content != null) {
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.bottomMargin = Math.round(10f * d);
            sheet.addView(content, cp);
        }

        // A positive listCap[0] bounds the list's height from above; shorter rows keep their own
        // height.
        final int[] listCap = {0};
        ScrollView scroll = new ScrollView(ctx) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                if (listCap[0] > 0) heightSpec = MeasureSpec.makeMeasureSpec(listCap[0], MeasureSpec.AT_MOST);
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        scroll.setVerticalScrollBarEnabled(false);

        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < items.length; i++) {
            final int idx = i;
            // A selectedIndex outside 0..items.length-1, such as -1, leaves every row unselected.
            boolean selected = (i == selectedIndex);

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Math.round(14f * d), Math.round(12f * d), Math.round(14f * d), Math.round(12f * d));
            int fill = selected ? theme.primaryContainer : theme.surfaceElevated;
            int ripple = selected ? theme.primaryContainer : theme.primaryContainer;
            // A selected row gets the container fill with an accent border, a bold accent name and
            // a check glyph, while other rows use the elevated fill with the subtle stroke.
            int stroke = selected ? theme.primaryAccent : theme.strokeSubtle;
            row.setBackground(HerShapes.rippleSquircle(fill, ripple, stroke, Math.max(2, Math.round(1f * d)), 18f * d));

            LinearLayout textCol = new LinearLayout(ctx);
            textCol.setOrientation(LinearLayout.VERTICAL);

            TextView name = new TextView(ctx);
            name.setText(items[i]);
            name.setTextSize(14.5f);
            name.setTypeface(Typeface.create("sans-serif-medium", selected ? Typeface.BOLD : Typeface.NORMAL));
            name.setTextColor(selected ? theme.primaryAccent : theme.textPrimary);
            textCol.addView(name);

            // details may be null or shorter than items; a missing or empty entry leaves the row
            // with just its name.
            if (details != null && i < details.length && details[i] != null && !details[i].isEmpty()) {
                TextView det = new TextView(ctx);
                det.setText(details[i]);
                det.setTextSize(12f);
                det.setTextColor(theme.textSecondary);
                textCol.addView(det);
            }
            // Weight 1 on the text column pushes the check glyph to the row's right edge.
            row.addView(textCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            if (selected) {
                ImageView check = new ImageView(ctx);
                check.setImageDrawable(new HerShapes.GlyphDrawable(3, theme.primaryAccent));
                row.addView(check, new LinearLayout.LayoutParams(Math.round(18f * d), Math.round(18f * d)));
            }

            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.bottomMargin = Math.round(7f * d);
            HerMotion.touch(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    HerMotion.hapticTick(v);
                    dialog.dismiss();
                    if (onPick != null) onPick.onPick(idx);
                }
            });
            list.addView(row, rp);
        }

        scroll.addView(list);

        // Caps the list at 56 percent of the screen height, e.g. 2400 px tall gives round(1344.0)
        // = 1344 px.
        int maxListH = Math.round(ctx.getResources().getDisplayMetrics().heightPixels * 0.56f);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.bottomMargin = Math.round(10f * d);

        // The cap applies only above six items, and rows that need less keep their own height;
        // six or fewer keep wrap-content height, so a few tall rows may still exceed it.
        if (items.length > 6) {
            listCap[0] = maxListH;
        }

        sheet.addView(scroll, sp);

        TextView close = makePillBtn(ctx, theme, "Закрыть", 0, new View.OnClickListener() {
            @Override public void onClick(View v) { dialog.dismiss(); }
        });
        sheet.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The list sheet follows the same final steps as the other bottom sheets: the HerMotion
        // call, then present with bottom gravity.
        HerMotion.rise(sheet);
        present(dialog, sheet, true);
        return dialog;
    }
}
