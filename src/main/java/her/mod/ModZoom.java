/*
 * UI zoom: a percent from 85 to 130 kept in the mod's prefs, applied by scaling the density of a
 * context's display metrics. The first call remembers the unzoomed density, so applying again
 * never compounds.
 */
package her.mod;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ModZoom {

    public static final String KEY_UI_ZOOM = "ui_zoom";

    private static float baseDensity;
    private static float baseScaledDensity;
    private static int baseDensityDpi;

    private ModZoom() {}

    /** Stored zoom, clamped to 85..130; 100 when nothing is stored. */
    public static int getZoomPercent(Context ctx) {
        return clamp(ModPrefs.getInt(ctx, KEY_UI_ZOOM, 100));
    }

    public static void setZoomPercent(Context ctx, int percent) {
        ModPrefs.putInt(ctx, KEY_UI_ZOOM, clamp(percent));
    }

    /** Sets the context's density to the unzoomed density times the zoom. */
    public static synchronized void applyToContext(Context ctx) {
        try {
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            if (baseDensity == 0f) {
                baseDensity = dm.density;
                baseScaledDensity = dm.scaledDensity;
                baseDensityDpi = dm.densityDpi;
            }
            float k = getZoomPercent(ctx) / 100f;
            dm.density = baseDensity * k;
            dm.scaledDensity = baseScaledDensity * k;
            dm.densityDpi = Math.round(baseDensityDpi * k);
        } catch (Throwable ignored) {}
    }

    private static int clamp(int percent) {
        return Math.max(85, Math.min(130, percent));
    }
}
