/*
 * Shows ModAyu's archive in the chat: an edited message gets its text before the edit appended as
 * "[Было: ...]", and a chat cell showing an archived (edited or deleted) text gets an accent
 * stripe on its leading edge, drawn after the cell.
 */
package her.mod;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class HerAyuPro {

    static final String MARK_EDITED = "\n[Было: ";

    private static final Paint STRIPE = new Paint(Paint.ANTI_ALIAS_FLAG);

    private HerAyuPro() {}

    /** Appends the text before the last edit; the text as given when there was none. */
    public static String formatDecoratedMessage(Object msgDto, String text) {
        Context ctx = Boot.app;
        if (text == null || ctx == null || !ModPrefs.getBool(ctx, ModAyu.KEY_ANTI_EDIT, true)) return text;
        String before = ModAyu.lastEditOf(msgDto);
        if (before == null || text.contains(MARK_EDITED)) return text;
        return text + MARK_EDITED + before + "]";
    }

    public static void postDrawChatCell(View cell, Canvas canvas) {
        if (cell == null || canvas == null || !showsArchived(cell, 4)) return;
        Context ctx = cell.getContext();
        STRIPE.setColor(ModPrefs.palette(ctx).accent);
        canvas.drawRect(0, 0, DuotoneUI.dp(ctx, 3), cell.getHeight(), STRIPE);
    }

    private static boolean showsArchived(View v, int depth) {
        if (v instanceof TextView) {
            String s = String.valueOf(((TextView) v).getText());
            return s.startsWith(ModAyu.MARK_DELETED) || s.contains(MARK_EDITED);
        }
        if (depth > 0 && v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (showsArchived(g.getChildAt(i), depth - 1)) return true;
        }
        return false;
    }
}
