/*
 * Picks the Typeface used for text from font settings read through ModPrefs. resolveTypeface
 * combines a preset base family, a weight and the original's italic flag, and memoizes the results
 * in CACHE. Preset 5 uses the imported font from getCustomNickTypeface, which loads the file once
 * and keeps it in cachedCustomBase. importFontFromStream writes a new font file and then calls
 * invalidateCache, so later lookups rebuild from that file. scalePackedDimen and the name helpers
 * are standalone utilities for scaling sizes and for labels.
 */
package her.mod;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

/** Логика шрифта: пресеты / загрузка своего / кэш Typeface. */
public final class ModFonts {

    private ModFonts() {}

    /**
     * Derived typefaces keyed by "preset:weight:italic", plus the original's identity for the
     * default preset. invalidateCache clears the whole map, so
     * entries built from an earlier custom font do not survive an import.
     */
    private static final ConcurrentHashMap<String, Typeface> CACHE = new ConcurrentHashMap<>();
    private static volatile Typeface cachedCustomBase;
    /**
     * Set before the load is tried, so the file is probed only once until invalidateCache resets
     * the flag. If the file is missing, cachedCustomBase stays null for every later call.
     */
    private static volatile boolean customLoadedAttempted;

    public static File customFontFile(Context ctx) {
        Context c = ModPrefs.ctx(ctx);
        return new File(c.getFilesDir(), "hermax_custom_font.ttf");
    }

    public static void invalidateCache() {
        cachedCustomBase = null;
        customLoadedAttempted = false;
        CACHE.clear();
    }

    public static boolean hasCustomFont(Context ctx) {
        try {
            File f = customFontFile(ctx);
            // Files of 512 bytes or less count as no font. getCustomNickTypeface applies the same
            // length test.
            return f.exists() && f.length() > 512L;
        } catch (Throwable t) { return false; }
    }

    public static Typeface getCustomNickTypeface(Context ctx) {
        try {
            Context applicationContext = ModPrefs.ctx(ctx);
            if (applicationContext == null) {
                return null;
            } else if (!customLoadedAttempted) {
                // The flag flips before the load. If createFromFile throws, the catch returns null
                // and later calls return the still-null cached value without trying again.
                customLoadedAttempted = true;
                File fontFile = customFontFile(applicationContext);
                if (fontFile.exists() && fontFile.length() > 512L) {
                    cachedCustomBase = Typeface.createFromFile(fontFile);
                }
                return cachedCustomBase;
            } else {
                return cachedCustomBase;
            }
        } catch (Throwable th) {
            return null;
        }
    }

    /** Скопировать из потока во внутренний файл и опционально включить «свой .ttf». */
    public static boolean importFontFromStream(Context ctx, InputStream in, boolean activate) {
        if (in == null) return false;
        File dst = customFontFile(ctx);
        // Writes to a temp file next to the destination first, so a failed read or a file that
        // will not load never replaces the current font file.
        File tmp = new File(dst.getParentFile(), "hermax_custom_font.tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                out.flush();
                // минимальная проверка — тайпфейс грузится
                if (Typeface.createFromFile(tmp) == null) {
                    tmp.delete();
                    return false;
                }
                // The old file is removed before renameTo so the temp file can take its name.
                if (dst.exists()) dst.delete();
                boolean ok = tmp.renameTo(dst);
                if (ok) {
                    // Activation stores preset 5, the case resolveTypeface maps to the custom
                    // font. invalidateCache then drops the old custom Typeface and every derived
                    // entry.
                    if (activate) ModPrefs.putInt(ctx, "font_preset", 5);
                    invalidateCache();
                }
                return ok;
            }
        } catch (Throwable t) {
            // Any read, write or load failure deletes the temp file and reports false.
            tmp.delete();
            return false;
        }
    }

    /**
     * Итоговый Typeface: пресет × вес × (опц.) курсив.
     * Исходный {@code original} используется как базис, если пресет = default.
     */
    public static Typeface resolveTypeface(Context ctx, Typeface original, int weight) {
        try {
            Context c = ModPrefs.ctx(ctx);
            if (c == null) return original;
            int preset = ModPrefs.getFontPreset(c);
            int userW = ModPrefs.getFontWeight(c);
            // A stored weight above 0 wins. Otherwise the caller's weight is clamped to 100..900,
            // so 50 becomes 100 and 1000 becomes 900.
            int w = (userW > 0) ? userW : Math.max(100, Math.min(900, weight));
            boolean italic = original != null && original.isItalic();
            // Default preset with no user weight returns original unchanged and skips the cache
            // entirely.
            if (preset == 0 && userW == 0) return original;

            // For example, preset 3, weight 700, upright gives the key "3:700:0". The default
            // preset builds on original, so its key also names that original.
            String key = preset + ":" + w + ":" + (italic ? 1 : 0)
                    + (preset == 0 ? ":" + System.identityHashCode(original) : "");
            Typeface hit = CACHE.get(key);
            if (hit != null) return hit;

            Typeface base = original != null ? original : Typeface.DEFAULT;
            Typeface created;
            switch (preset) {
                case 1:
                    base = Typeface.create("sans-serif", Typeface.NORMAL);
                    break;
                case 2:
                    base = Typeface.create("casual", Typeface.NORMAL);
                    break;
                case 3:
                    base = Typeface.create("serif", Typeface.NORMAL);
                    break;
                case 4:
                    base = Typeface.create("monospace", Typeface.NORMAL);
                    break;
                case 5: {
                    Typeface custom = getCustomNickTypeface(c);
                    // When no custom font loads, this falls back to original or Typeface.DEFAULT.
                    base = custom != null ? custom : base;
                    break;
                }
                default:
                    /* system base; weight applied below */
                    break;
            }
            // API 28 and later take an exact weight. Older versions only get a style, with weight
            // 600 and above mapped to bold; for example, 500 italic becomes ITALIC.
            if (Build.VERSION.SDK_INT >= 28) {
                created = Typeface.create(base, w, italic);
            } else {
                int st = w >= 600 ? (italic ? Typeface.BOLD_ITALIC : Typeface.BOLD)
                                  : (italic ? Typeface.ITALIC : Typeface.NORMAL);
                created = Typeface.create(base, st);
            }
            if (created != null) {
                CACHE.put(key, created);
                return created;
            }
            // A null result is not cached, and the unweighted base is returned instead.
            return base;
        } catch (Throwable t) {
            return original;
        }
    }

    /** Масштаб packed-размера (px/dp/sp) по настройке. px не трогаем. */
    public static long scalePackedDimen(long packed) {
        try {
            int pct = ModPrefs.getFontScale(null);
            if (pct == 100) return packed;
            // Packed layout: the unit code sits in the high 32 bits and the float bits of the
            // value in the low 32. Only dp and sp are scaled; px and other units pass through
            // unchanged.
            int unit = (int) (packed >>> 32);
            if (unit != TypedValue.COMPLEX_UNIT_DIP
                    && unit != TypedValue.COMPLEX_UNIT_SP) return packed;
            float v = Float.intBitsToFloat((int) (packed & 0xFFFFFFFFL));
            // Zero, negative, NaN and infinite values are returned unchanged.
            if (v <= 0f || Float.isNaN(v) || Float.isInfinite(v)) return packed;
            float mult = pct / 100f;
            float val = v * mult;
            // For example, pct 120 turns 14sp into 16.8sp, with the unit kept in the high word.
            return ((long) unit << 32) | (Float.floatToIntBits(val) & 0xFFFFFFFFL);
        } catch (Throwable t) { return packed; }
    }

    /**
     * Labels for preset codes 1..5. Any other code gets the default label.
     */
    public static String presetName(int preset) {
        switch (preset) {
            case 1: return "Геометрия";
            case 2: return "Мягкий";
            case 3: return "Антиква";
            case 4: return "Моношир.";
            case 5: return "Свой .ttf";
            default: return "Стандарт";
        }
    }

    /**
     * Nick style codes use their own numbering: the custom font is 4 here but 5 in presetName.
     */
    public static String nickStyleName(int style) {
        switch (style) {
            case 1: return "Mono";
            case 2: return "Serif";
            case 5: return "Плашка";
            case 3: return "Soft";
            case 4: return "Свой .ttf";
            default: return "Обычный";
        }
    }
}
