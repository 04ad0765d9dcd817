/*
 * Home-screen widget showing how many streaks are alive. requestUpdate redraws every placed
 * widget; it is cheap (nothing is drawn when no widget is placed) and never throws.
 */
package her.mod;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

public class StreakWidgetProvider extends AppWidgetProvider {

    public static void requestUpdate(Context ctx) {
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(ctx);
            int[] ids = m.getAppWidgetIds(new ComponentName(ctx, StreakWidgetProvider.class));
            if (ids != null && ids.length > 0) update(ctx, m, ids);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager m, int[] ids) {
        update(ctx, m, ids);
    }

    private static void update(Context ctx, AppWidgetManager m, int[] ids) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_streak);
        rv.setTextViewText(R.id.widget_streak_count, "Огоньки: " + ModStreaks.countActiveStreaks(ctx));
        m.updateAppWidget(ids, rv);
    }
}
