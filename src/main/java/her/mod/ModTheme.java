/*
 * Applies the mod's theme to the host: transformTheme shifts the colours of the host's theme
 * object toward the chosen preset (HerTheme.recolorArgb), and the bubble getters give the corner
 * radius and alpha from the mod's prefs. ModGlass's bubble radius resolvers fall back to these.
 */
package her.mod;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class ModTheme {

    // The last host theme recoloured, its own colours before that, and the settings they were
    // recoloured for; a theme seen again is recoloured from its own colours, never twice.
    private static WeakReference<Object> lastTheme = new WeakReference<>(null);
    private static int[] lastOriginals;
    private static String lastKey = "";

    private ModTheme() {}

    /** Recolours the int colour fields of the host's theme object in place and returns it. */
    public static synchronized Object transformTheme(Object theme) {
        if (theme == null) return null;
        try {
            Context ctx = Boot.app;
            if (ctx == null) return theme;
            String mode = ModPrefs.getThemeMode(ctx);
            boolean dark = ModPrefs.isDarkMode(ctx);
            String key = mode + "|" + dark;
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = theme.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType() == int.class && !Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
            }
            if (lastTheme.get() != theme) {
                lastOriginals = new int[fields.size()];
                for (int i = 0; i < fields.size(); i++) lastOriginals[i] = fields.get(i).getInt(theme);
                lastTheme = new WeakReference<>(theme);
                lastKey = "";
            }
            if (key.equals(lastKey)) return theme;
            for (int i = 0; i < fields.size(); i++) {
                fields.get(i).setInt(theme, HerTheme.recolorArgb(lastOriginals[i], mode, dark));
            }
            lastKey = key;
        } catch (Throwable ignored) {}
        return theme;
    }

    /** The host's bubble alpha scaled by the card alpha (255 keeps it). */
    public static int getBubbleAlpha(int alpha) {
        Context ctx = Boot.app;
        if (ctx == null) return alpha;
        return alpha * ModPrefs.getCardAlpha(ctx) / 255;
    }

    /** The bubble radius pref (4..28 dp) in px; the host's value without an app. */
    public static float getBubbleMainRadiusPx(float fallbackPx) {
        Context ctx = Boot.app;
        if (ctx == null) return fallbackPx;
        return ModPrefs.getBubbleRadiusDp(ctx) * ctx.getResources().getDisplayMetrics().density;
    }

    /** Small (tail side) corners keep the host's value, but never exceed the main radius. */
    public static float getBubbleSmallRadiusPx(float fallbackPx) {
        return Math.min(fallbackPx, getBubbleMainRadiusPx(fallbackPx));
    }

    /** Makes the next transformTheme recolour again, for changed theme prefs. */
    public static synchronized void invalidateThemeCache() {
        lastKey = "";
    }

    /** Drops the mod's drawn and decorated caches so views built next use the new theme. */
    public static void notifyAppThemeRefresh(Context ctx) {
        DuotoneUI.clearDrawableCaches();
        ModFrames.invalidateCache();
        ModCore.invalidateTitleCache();
    }
}
