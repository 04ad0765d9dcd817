/*
 * Builds immutable colour themes for the mod's UI and decides which one applies. resolve reads the
 * preset, polarity and custom seed from ModPrefs. bySpec then maps the normalized preset id to a
 * light or dark factory, or derives a palette from the seed with fromAccentSeed, and swaps in
 * AMOLED surfaces when asked. recolorArgb shifts existing ARGB colours toward the active preset's
 * hue. getCustomSeed stores the last seed in a shared static that recolorArgb's custom branch
 * reads, so it must run before custom recolouring to pick up current preferences.
 */
package her.mod;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;

/**
 * Token de tema HER.
 * Cada preset define superficies, tipografía, acento, estelas de glass y rampa de categorías.
 */
public final class HerTheme {

    /**
     * Preset key, equal to the normalized spec that selected the preset (the emerald presets only
     * display as Sage); AMOLED variants keep their base id.
     */
    public final String id;
    /**
     * Display label; asAmoled appends " AMOLED" and custom themes use the caller's label, or
     * "Monet" when that label is null or blank.
     */
    public final String name;

    /** Fondo del lienzo (canvas tonal) */
    public final int bgCanvas;
    /** Superficie de tarjeta principal */
    public final int surfaceCard;
    /** Superficie elevada / hover / búsqueda */
    public final int surfaceElevated;
    /** Contenedor primario (acento tonal) */
    public final int primaryContainer;
    /** Acento primario */
    public final int primaryAccent;
    /**
     * Ink drawn on top of primaryAccent; custom dark themes choose it from the accent's luminance.
     */
    public final int onPrimaryAccent;
    /** Tono secundario suave para chips / segmentos */
    public final int secondarySoft;

    public final int textPrimary;
    public final int textSecondary;
    /** Tinte suave para pills/badges */
    public final int badgeTint;
    /** Fondo de pills/badges */
    public final int badgeBg;

    /**
     * Dock and stroke colours mostly carry partial alpha in the top ARGB byte, so they composite
     * over whatever lies beneath.
     */
    public final int dockBg;
    public final int dockPillBg;
    public final int strokeSubtle;

    /**
     * In fromAccentSeed these glass colours are accent or surface RGB with a fixed alpha byte OR'd
     * on top.
     */
    public final int glassTint;
    public final int glassActivePill;
    public final int glassRimTop;
    public final int glassRimBottom;

    /**
     * isAmoled is true only on instances built by asAmoled, which also forces isDark.
     */
    public final boolean isDark;
    public final boolean isAmoled;

    /**
     * Hero colours; custom themes fill heroBg with a blend of card and primary container.
     */
    public final int heroBg;
    public final int heroTextPrimary;
    public final int heroTextSecondary;
    public final int heroButtonBg;
    public final int heroButtonText;
    public final int dividerColor;
    /**
     * flameBg and flameInk are carried into the legacy palette by toLegacyPalette.
     */
    public final int flameBg;
    public final int flameInk;

    /**
     * Parallel category ramps read cyclically by catBg and catFg; presets fill both from
     * defaultCatBg and defaultCatFg with the same polarity, and asAmoled passes the same array
     * references on rather than copying them.
     */
    public final int[] categoryBg;
    public final int[] categoryFg;

    /**
     * Purely positional: the 32 arguments land in fields in declaration order, and since nearly
     * all are int a swapped pair still compiles, so every preset literal must follow this exact
     * grouping.
     */
    private HerTheme(
            String id, String name,
            int bgCanvas, int surfaceCard, int surfaceElevated,
            int primaryContainer, int primaryAccent, int onPrimaryAccent, int secondarySoft,
            int textPrimary, int textSecondary, int badgeTint, int badgeBg,
            int dockBg, int dockPillBg, int strokeSubtle,
            int glassTint, int glassActivePill, int glassRimTop, int glassRimBottom,
            boolean isDark, boolean isAmoled,
            int heroBg, int heroTextPrimary, int heroTextSecondary, int heroButtonBg, int heroButtonText,
            int dividerColor, int flameBg, int flameInk,
            int[] categoryBg, int[] categoryFg) {
        this.id = id;
        this.name = name;
        this.bgCanvas = bgCanvas;
        this.surfaceCard = surfaceCard;
        this.surfaceElevated = surfaceElevated;
        this.primaryContainer = primaryContainer;
        this.primaryAccent = primaryAccent;
        this.onPrimaryAccent = onPrimaryAccent;
        this.secondarySoft = secondarySoft;
        this.textPrimary = textPrimary;
        this.textSecondary = textSecondary;
        this.badgeTint = badgeTint;
        this.badgeBg = badgeBg;
        this.dockBg = dockBg;
        this.dockPillBg = dockPillBg;
        this.strokeSubtle = strokeSubtle;
        this.glassTint = glassTint;
        this.glassActivePill = glassActivePill;
        this.glassRimTop = glassRimTop;
        this.glassRimBottom = glassRimBottom;
        this.isDark = isDark;
        this.isAmoled = isAmoled;
        this.heroBg = heroBg;
        this.heroTextPrimary = heroTextPrimary;
        this.heroTextSecondary = heroTextSecondary;
        this.heroButtonBg = heroButtonBg;
        this.heroButtonText = heroButtonText;
        this.dividerColor = dividerColor;
        this.flameBg = flameBg;
        this.flameInk = flameInk;
        this.categoryBg = categoryBg;
        this.categoryFg = categoryFg;
    }

    // ── Presets ────────────────────────────────────────────────

    private static volatile int cachedCustomSeed = 0xFFCBE96B;

    /** Resuelve el tema desde preferencias (theme_mode, theme_polarity, custom_accent_color / monet_seed) */
    public static HerTheme resolve(Context ctx) {
        // getThemePreset returns the normalized theme_mode, so a missing preference resolves to
        // violet.
        String spec = getThemePreset(ctx);
        boolean dark = resolveIsDark(ctx);
        // AMOLED needs both the amoled polarity and a dark result; resolveIsDark already reports
        // dark for amoled, so the second operand only keeps that pairing explicit.
        boolean amoled = isAmoled(ctx) && dark;
        // getCustomSeed runs even for non-custom presets, which refreshes cachedCustomSeed for
        // later recolorArgb calls.
        return bySpec(spec, dark, amoled, getCustomSeed(ctx));
    }

    /**
     * Context-free dispatch; the preset is normalized first so aliases such as gold and sage reach
     * the amber and emerald branches.
     */
    public static HerTheme bySpec(String preset, boolean dark, boolean amoled, int seed) {
        String key = normalizePresetId(preset);
        HerTheme base;
        if ("violet".equals(key)) base = dark ? violetDark() : violetLight();
        else if ("amber".equals(key)) base = dark ? amberDark() : amberLight();
        else if ("lavender".equals(key)) base = dark ? lavenderDark() : lavenderLight();
        else if ("blossom".equals(key)) base = dark ? blossomDark() : blossomLight();
        else if ("ocean".equals(key)) base = dark ? oceanDark() : oceanLight();
        else if ("emerald".equals(key)) base = dark ? sageDark() : sageLight();
        else if ("mono".equals(key)) base = dark ? monoDark() : monoLight();
        else if ("custom".equals(key)) {
            // A seed of 0 counts as no seed, so a fixed fallback accent is used instead of
            // deriving hue from transparent black.
            int s = seed != 0 ? seed : 0xFF6750A4;
            base = fromAccentSeed(s, dark, "Monet");
        } else {
            // Every unrecognised id, pixel included, lands on the Pixel Lime pair.
            base = dark ? pixelDark() : pixelLight();
        }
        // The amoled flag is ignored for light themes, and the base is then returned unchanged.
        if (amoled && dark) return base.asAmoled();
        return base;
    }

    public static HerTheme amberDark() {
        // Each factory builds a new instance per call; argument rows follow the constructor's
        // grouping: surfaces, accents, text and badges, dock and stroke plus glass tint, remaining
        // glass, flags, hero, divider and flame, then category ramps.
        return new HerTheme("amber", "Gold",
                0xFF151310, 0xFF201C17, 0xFF2C2720,
                0xFF4D3B19, 0xFFF4C56A, 0xFF2F2004, 0xFF3D311E,
                0xFFF5F0E6, 0xFFB0A695, 0xFFFFE7B8, 0xFF4B3917,
                0xE01B1813, 0x44F4C56A, 0xB8463C2B, 0x741B1813,
                0x5EF4C56A, 0x58FFFFFF, 0x30F4C56A,
                true, false,
                0xFF3B2E17, 0xFFF5F0E6, 0xFFB0A695, 0xFFF4C56A, 0xFF2F2004,
                0x1AFFFFFF, 0xFF442A12, 0xFFFFC166,
                defaultCatBg(true), defaultCatFg(true));
    }

    /**
     * Same id and name as amberDark, so only the isDark flag tells the pair apart.
     */
    public static HerTheme amberLight() {
        return new HerTheme("amber", "Gold",
                0xFFFDFBF6, 0xFFFFFFFF, 0xFFEBE4D4,
                0xFFFFE4AE, 0xFF8C5D00, 0xFFFFFFFF, 0xFFF6E8CB,
                0xFF211C13, 0xFF665D4E, 0xFF704A00, 0xFFFFE8BB,
                0xEBF6F1E8, 0xFFFFE4AE, 0xB8D8CEBC, 0x8CFAF6EE,
                0x448C5D00, 0xCCFFFFFF, 0x338C5D00,
                false, false,
                0xFFFFE4AE, 0xFF211C13, 0xFF665D4E, 0xFF8C5D00, 0xFFFFFFFF,
                0x15000000, 0xFFFFE1B0, 0xFFA65200,
                defaultCatBg(false), defaultCatFg(false));
    }

    /**
     * Violet also serves null, blank and "default" specs, because normalizePresetId maps them to
     * violet.
     */
    public static HerTheme violetDark() {
        return new HerTheme("violet", "Violet",
                0xFF131118, 0xFF1D1A24, 0xFF282332,
                0xFF4F378B, 0xFFD0BCFF, 0xFF381E72, 0xFF39324A,
                0xFFE9E4F0, 0xFFA8A0B5, 0xFFEADDFF, 0xFF4F378B,
                0xE018151E, 0x44D0BCFF, 0xB83D374A, 0x7418151E,
                0x5ED0BCFF, 0x58FFFFFF, 0x30D0BCFF,
                true, false,
                0xFF362859, 0xFFE9E4F0, 0xFFA8A0B5, 0xFFD0BCFF, 0xFF381E72,
                0x1AFFFFFF, 0xFF3F2B1A, 0xFFFFBF70,
                defaultCatBg(true), defaultCatFg(true));
    }

    public static HerTheme violetLight() {
        return new HerTheme("violet", "Violet",
                0xFFF8F5FC, 0xFFFFFFFF, 0xFFEBE4F5,
                0xFFE9DDFF, 0xFF6750A4, 0xFFFFFFFF, 0xFFE8DEF8,
                0xFF1D1B20, 0xFF5A5565, 0xFF22005D, 0xFFE9DDFF,
                0xEBF3EFF9, 0xFFE9DDFF, 0xB8CBC4D4, 0x8CF8F5FC,
                0x446750A4, 0xCCFFFFFF, 0x336750A4,
                false, false,
                0xFFE9DDFF, 0xFF1D1B20, 0xFF5A5565, 0xFF6750A4, 0xFFFFFFFF,
                0x15000000, 0xFFFFE5C2, 0xFFB05800,
                defaultCatBg(false), defaultCatFg(false));
    }

    /**
     * Lavender pair, sharing recolorArgb's violet surface retint in dark mode.
     */
    public static HerTheme lavenderDark() {
        return new HerTheme("lavender", "Lavender",
                0xFF15121E, 0xFF211C2E, 0xFF2F2841,
                0xFF3E335A, 0xFFDDCFFE, 0xFF27174A, 0xFF362E4E,
                0xFFF5F0FF, 0xFFB0A4CC, 0xFFEDE4FF, 0xFF433661,
                0xE0191820, 0x44DDCFFE, 0xB8443961, 0x74191820,
                0x5EDDCFFE, 0x58FFFFFF, 0x30DDCFFE,
                true, false,
                0xFF31284B, 0xFFF5F0FF, 0xFFB0A4CC, 0xFFDDCFFE, 0xFF27174A,
                0x1AFFFFFF, 0xFF3F2B1A, 0xFFFFBF70,
                defaultCatBg(true), defaultCatFg(true));
    }

    public static HerTheme lavenderLight() {
        return new HerTheme("lavender", "Lavender",
                0xFFF7F4FD, 0xFFFFFFFF, 0xFFEAE2F9,
                0xFFE0D5F9, 0xFF7156B5, 0xFFFFFFFF, 0xFFE7DDFB,
                0xFF241B3B, 0xFF6E628E, 0xFF5D42A1, 0xFFE7DDFB,
                0xEBF4F1FA, 0xFFE0D5F9, 0xB8CFC4E8, 0x8CF8F5FD,
                0x447156B5, 0xCCFFFFFF, 0x337156B5,
                false, false,
                0xFFE0D5F9, 0xFF241B3B, 0xFF6E628E, 0xFF7156B5, 0xFFFFFFFF,
                0x15000000, 0xFFFFE5BD, 0xFFB05800,
                defaultCatBg(false), defaultCatFg(false));
    }

    /**
     * Blossom dark; recolorArgb moves purples toward hue 4 with the weakest saturation multiplier
     * for this preset.
     */
    public static HerTheme blossomDark() {
        return new HerTheme("blossom", "Blossom",
                0xFF161213, 0xFF211B1C, 0xFF2D2526,
                0xFF5A3535, 0xFFF2B8B5, 0xFF3E1918, 0xFF462A2C,
                0xFFF5ECEC, 0xFFB8A9A9, 0xFFFFDAD8, 0xFF583333,
                0xE01C1718, 0x44F2B8B5, 0xB84A383A, 0x741C1718,
                0x5EF2B8B5, 0x58FFFFFF, 0x30F2B8B5,
                true, false,
                0xFF442728, 0xFFF5ECEC, 0xFFB8A9A9, 0xFFF2B8B5, 0xFF3E1918,
                0x1AF5E5E5, 0xFF46271C, 0xFFFFBA92,
                defaultCatBg(true), defaultCatFg(true));
    }

    public static HerTheme blossomLight() {
        return new HerTheme("blossom", "Blossom",
                0xFFFFF8F7, 0xFFFFFFFF, 0xFFF5EAE8,
                0xFFFFDAD8, 0xFF8C4A47, 0xFFFFFFFF, 0xFFF7DFDD,
                0xFF231919, 0xFF6B5958, 0xFF733330, 0xFFFFDAD8,
                0xEBFBF1F0, 0xFFFCDAD8, 0xB8DAC6C4, 0x8CFCF3F2,
                0x448C4A47, 0xCCFFFFFF, 0x338C4A47,
                false, false,
                0xFFFFDAD8, 0xFF231919, 0xFF6B5958, 0xFF8C4A47, 0xFFFFFFFF,
                0x15000000, 0xFFFFDFD1, 0xFFB2491F,
                defaultCatBg(false), defaultCatFg(false));
    }

    /**
     * Ocean pair; in recolorArgb both the surface retint and the accent shift target hue 210.
     */
    public static HerTheme oceanDark() {
        return new HerTheme("ocean", "Ocean",
                0xFF0F1419, 0xFF171E26, 0xFF212B36,
                0xFF004A75, 0xFF8FD0FF, 0xFF003353, 0xFF283645,
                0xFFE2E9F0, 0xFF93A3B3, 0xFFCFE5FF, 0xFF004A75,
                0xE0131920, 0x448FD0FF, 0xB832404F, 0x74131920,
                0x5E8FD0FF, 0x58FFFFFF, 0x308FD0FF,
                true, false,
                0xFF16354E, 0xFFE2E9F0, 0xFF93A3B3, 0xFF8FD0FF, 0xFF003353,
                0x1AFFFFFF, 0xFF332618, 0xFFFFBF73,
                defaultCatBg(true), defaultCatFg(true));
    }

    public static HerTheme oceanLight() {
        return new HerTheme("ocean", "Ocean",
                0xFFF4F8FC, 0xFFFFFFFF, 0xFFE1ECF6,
                0xFFD1E7FC, 0xFF1B5D8C, 0xFFFFFFFF, 0xFFD8E5F2,
                0xFF171C22, 0xFF51606E, 0xFF001D35, 0xFFD1E7FC,
                0xEBEDF4FA, 0xFFD1E7FC, 0xB8C2CFD9, 0x8CF4F8FC,
                0x441B5D8C, 0xCCFFFFFF, 0x331B5D8C,
                false, false,
                0xFFD1E7FC, 0xFF171C22, 0xFF51606E, 0xFF1B5D8C, 0xFFFFFFFF,
                0x15000000, 0xFFFFE5C2, 0xFFB05800,
                defaultCatBg(false), defaultCatFg(false));
    }

    /** Preset "emerald" (alias "sage") */
    public static HerTheme sageDark() {
        // The id is emerald to match normalizePresetId, which rewrites sage to emerald; only the
        // display name says Sage.
        return new HerTheme("emerald", "Sage",
                0xFF101511, 0xFF181F19, 0xFF222B23,
                0xFF1B5129, 0xFF9CD4A3, 0xFF023915, 0xFF2B382D,
                0xFFE2E9E2, 0xFF95A496, 0xFFB7F0BF, 0xFF1B5129,
                0xE0141A15, 0x449CD4A3, 0xB8354136, 0x74141A15,
                0x5E9CD4A3, 0x58FFFFFF, 0x309CD4A3,
                true, false,
                0xFF193822, 0xFFE2E9E2, 0xFF95A496, 0xFF9CD4A3, 0xFF023915,
                0x1AFFFFFF, 0xFF3B2C16, 0xFFFFC166,
                defaultCatBg(true), defaultCatFg(true));
    }

    public static HerTheme sageLight() {
        return new HerTheme("emerald", "Sage",
                0xFFF4F8F3, 0xFFFFFFFF, 0xFFE0EBE0,
                0xFFB7F0BF, 0xFF34693F, 0xFFFFFFFF, 0xFFDAE8D9,
                0xFF171D18, 0xFF526155, 0xFF002109, 0xFFB7F0BF,
                0xEBECF3EB, 0xFFB7F0BF, 0xB8C3CFC4, 0x8CF4F8F3,
                0x4434693F, 0xCCFFFFFF, 0x3334693F,
                false, false,
                0xFFB7F0BF, 0xFF171D18, 0xFF526155, 0xFF34693F, 0xFFFFFFFF,
                0x15000000, 0xFFFFE5BD, 0xFFAF5700,
                defaultCatBg(false), defaultCatFg(false));
    }

    /**
     * Mono pair; recolorArgb desaturates rather than rehues colours for this preset.
     */
    public static HerTheme monoDark() {
        return new HerTheme("mono", "Mono",
                0xFF111114, 0xFF1B1B20, 0xFF26262D,
                0xFF35353F, 0xFFE4E4EC, 0xFF141418, 0xFF2E2E36,
                0xFFECECF1, 0xFF9999A6, 0xFFF0F0F5, 0xFF35353F,
                0xE016161A, 0x44E4E4EC, 0xB83B3B45, 0x7416161A,
                0x55E4E4EC, 0x66FFFFFF, 0x30D8DAE0,
                true, false,
                0xFF282832, 0xFFECECF1, 0xFF9999A6, 0xFFE4E4EC, 0xFF141418,
                0x1AFFFFFF, 0xFF2D2E34, 0xFFE8EAEE,
                defaultCatBg(true), defaultCatFg(true));
    }

    public static HerTheme monoLight() {
        return new HerTheme("mono", "Mono",
                0xFFF6F6F7, 0xFFFFFFFF, 0xFFE5E5EA,
                0xFFE0E0E6, 0xFF1F1F24, 0xFFFFFFFF, 0xFFE6E6EB,
                0xFF18181B, 0xFF60606B, 0xFF141417, 0xFFE0E0E6,
                0xEBEFEFF2, 0xFFE0E0E6, 0xB8CCCCD4, 0x8CF6F6F7,
                0x441F1F24, 0xCCFFFFFF, 0x331F1F24,
                false, false,
                0xFFE0E0E6, 0xFF18181B, 0xFF60606B, 0xFF1F1F24, 0xFFFFFFFF,
                0x15000000, 0xFFE3E5EC, 0xFF24262B,
                defaultCatBg(false), defaultCatFg(false));
    }

    /** Pixel limón; también es el preset por defecto para ids desconocidos. */
    public static HerTheme pixelDark() {
        // Also built for any unknown preset id through bySpec's final else branch.
        return new HerTheme("pixel", "Pixel Lime",
                0xFF121316, 0xFF1C1E22, 0xFF282A30,
                0xFF374719, 0xFFC8E86B, 0xFF1B2404, 0xFFE3F5AA,
                0xFFECEEF2, 0xFFA2A6AE, 0xFFDFF49B, 0xFF324016,
                0xE0181A1E, 0x44C8E86B, 0x60384028, 0x74181A1E,
                0x5EC8E86B, 0x58FFFFFF, 0x30C8E86B,
                true, false,
                0xFF2B3519, 0xFFECEEF2, 0xFFA2A6AE, 0xFFC8E86B, 0xFF1B2404,
                0x1AFFFFFF, 0xFF3A2D14, 0xFFFFC166,
                defaultCatBg(true), defaultCatFg(true));
    }

    public static HerTheme pixelLight() {
        return new HerTheme("pixel", "Pixel Lime",
                0xFFFBF9F5, 0xFFFFFFFF, 0xFFF2F0EA,
                0xFFDFF39C, 0xFF4C6600, 0xFFFFFFFF, 0xFFE8EFE0,
                0xFF1A1C18, 0xFF5D6057, 0xFF3B5100, 0xFFE5F6A8,
                0xEBFAF8F3, 0xFFD9EE90, 0xB8C6C8BA, 0x8CF4F2EC,
                0x444C6600, 0xCCFFFFFF, 0x334C6600,
                false, false,
                0xFFDFF39C, 0xFF1A1C18, 0xFF4B5240, 0xFF4C6600, 0xFFFFFFFF,
                0x15000000, 0xFFFFE5BD, 0xFFB05600,
                defaultCatBg(false), defaultCatFg(false));
    }

    // ── Custom / Monet ─────────────────────────────────────────

    public static HerTheme fromAccentSeed(int seedArgb, boolean isDark, String name) {
        float[] hsv = new float[3];
        // Alpha is discarded and forced opaque, so a translucent seed still gives a usable hue and
        // saturation; the seed's brightness is never read.
        Color.colorToHSV(0xFF000000 | (seedArgb & 0xFFFFFF), hsv);
        float hue = hsv[0];
        // Clamping to 0.18–0.88 keeps grey seeds tinted and vivid seeds from saturating the
        // derived colours fully.
        float sat = Math.max(0.18f, Math.min(0.88f, hsv[1]));
        // A null or blank name falls back to "Monet"; otherwise the name is kept untrimmed.
        String label = name == null || name.trim().isEmpty() ? "Monet" : name;
        if (isDark) {
            // Dark surfaces share the seed hue at low saturation, brightening from canvas to card
            // to elevated.
            int bg = Color.HSVToColor(new float[]{hue, 0.08f, 0.085f});
            int card = Color.HSVToColor(new float[]{hue, 0.09f, 0.125f});
            int elev = Color.HSVToColor(new float[]{hue, 0.10f, 0.175f});
            // Example with clamped saturation 0.5: the container gets saturation min(0.60, 0.36) =
            // 0.36 at value 0.30, and the accent gets min(0.68, 0.18 + 0.36) = 0.54 at value 0.94.
            int pc = Color.HSVToColor(new float[]{hue, Math.min(0.60f, sat * 0.72f), 0.30f});
            int pa = Color.HSVToColor(new float[]{hue, Math.min(0.68f, 0.18f + sat * 0.72f), 0.94f});
            // A weighted luminance above 0.56 marks the accent as bright, so a deep same-hue ink
            // replaces white for text on it.
            boolean onAccentLight = luminance(pa) > 0.56f;
            int onAccent = onAccentLight ? Color.HSVToColor(new float[]{hue, 0.75f, 0.15f}) : 0xFFFFFFFF;
            // Sits 56% of the way from card to container and becomes heroBg, while secondarySoft
            // and badgeBg reuse the container itself.
            int secondary = blend(card, pc, 0.56f);
            // Dock, stroke, glass and rim colours OR a fixed alpha byte onto the 24-bit RGB of
            // card, elevated, canvas or accent, so they follow the seed hue at preset-like
            // opacity.
            return new HerTheme("custom", label,
                    bg, card, elev,
                    pc, pa, onAccent, pc,
                    0xFFECEEF2, 0xFFA2A6AE, blend(pa, 0xFFFFFFFF, 0.4f), pc,
                    0xDF000000 | (card & 0xFFFFFF), 0x42000000 | (pa & 0xFFFFFF), 0xB8000000 | (elev & 0xFFFFFF), 0x76000000 | (bg & 0xFFFFFF),
                    0x5E000000 | (pa & 0xFFFFFF), 0x55FFFFFF, 0x2F000000 | (pa & 0xFFFFFF),
                    true, false,
                    secondary, 0xFFECEEF2, 0xFFA2A6AE, pa, onAccent,
                    0x1AFFFFFF, 0xFF3E2918, 0xFFFFC178,
                    defaultCatBg(true), defaultCatFg(true));
        }
        // Light path: a near-white tinted canvas, a pure white card and a slightly darker elevated
        // surface.
        int bg = Color.HSVToColor(new float[]{hue, 0.04f, 0.985f});
        int card = 0xFFFFFFFF;
        int elev = Color.HSVToColor(new float[]{hue, 0.06f, 0.935f});
        // Example with saturation 0.5: the container gets min(0.34, 0.225) = 0.225 at value 0.96,
        // and the accent gets min(0.84, 0.18 + 0.425) = 0.605 at value 0.62.
        int pc = Color.HSVToColor(new float[]{hue, Math.min(0.34f, sat * 0.45f), 0.96f});
        int pa = Color.HSVToColor(new float[]{hue, Math.min(0.84f, 0.18f + sat * 0.85f), 0.62f});
        // Here the secondary lies 72% of the way toward the container, closer to it than in the
        // dark branch.
        int secondary = blend(card, pc, 0.72f);
        // Light custom themes always put white ink on the accent and use the accent itself as
        // badge tint.
        return new HerTheme("custom", label,
                bg, card, elev,
                pc, pa, 0xFFFFFFFF, pc,
                0xFF1A1C1E, 0xFF5D6067, pa, pc,
                0xEAFFFFFF, 0xEE000000 | (pc & 0xFFFFFF), 0xB8000000 | (elev & 0xFFFFFF), 0x8CFFFFFF,
                0x44000000 | (pa & 0xFFFFFF), 0xCCFFFFFF, 0x33000000 | (pa & 0xFFFFFF),
                false, false,
                secondary, 0xFF1A1C1E, 0xFF5D6067, pa, 0xFFFFFFFF,
                0x15000000, 0xFFFFE4C2, 0xFFAD5600,
                defaultCatBg(false), defaultCatFg(false));
    }

    public static int getCustomSeed(Context ctx) {
        // custom_accent_color wins over monet_seed, and 0 in either means unset, so an explicit
        // all-transparent colour cannot be chosen.
        int s = ModPrefs.getInt(ctx, "custom_accent_color", 0);
        if (s != 0) {
            // Forced opaque and stored in the shared static that recolorArgb reads for the custom
            // preset.
            cachedCustomSeed = 0xFF000000 | s;
            return cachedCustomSeed;
        }
        int monet = ModPrefs.getInt(ctx, "monet_seed", 0);
        if (monet != 0) {
            cachedCustomSeed = 0xFF000000 | monet;
            return cachedCustomSeed;
        }
        // When both preferences are unset the last cached seed is returned, or the static's
        // initial value if none was ever read.
        return cachedCustomSeed;
    }

    public static String getThemePreset(Context ctx) {
        // Goes through normalizePresetId, so callers get the same id that bySpec dispatches on.
        return normalizePresetId(ModPrefs.getStr(ctx, "theme_mode", "violet"));
    }

    public static String getPolarityMode(Context ctx) {
        String p = ModPrefs.getStr(ctx, "theme_polarity", "auto");
        // Returns a trimmed, lowercased mode with null or blank mapped to auto; resolveIsDark
        // treats any value besides dark, light and amoled as auto.
        return p == null || p.trim().isEmpty() ? "auto" : p.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean isAmoled(Context ctx) {
        // Reads only the polarity and does not check darkness; resolve combines the two.
        return "amoled".equals(getPolarityMode(ctx));
    }

    public static boolean isTotalGlass(Context ctx) {
        // A plain preference flag that resolve does not consult.
        return ModPrefs.getBool(ctx, "total_glass", false);
    }

    public static boolean resolveIsDark(Context ctx) {
        // Precedence: explicit polarity first, then the system night mode, then
        // ModPrefs.isDarkMode, then dark.
        String p = getPolarityMode(ctx);
        if ("dark".equals(p) || "amoled".equals(p)) return true;
        if ("light".equals(p)) return false;
        if (ctx != null) {
            try {
                // Masking uiMode isolates the night bits from the other UI mode flags.
                int m = ctx.getResources().getConfiguration().uiMode
                        & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
                if (m == android.content.res.Configuration.UI_MODE_NIGHT_YES) return true;
                // An undefined night mode falls through to the stored preference.
                if (m == android.content.res.Configuration.UI_MODE_NIGHT_NO) return false;
            } catch (Throwable ignored) {}
            // Any Throwable from either lookup is swallowed and the next fallback is tried.
            try { return ModPrefs.isDarkMode(ctx); } catch (Throwable ignored) {}
        }
        // With a null context, or after both lookups fail, dark is assumed.
        return true;
    }

    public static String normalizePresetId(String spec) {
        // Null, blank and "default" map to violet, and gold and sage to their preset ids; anything
        // else passes through lowercased, so unknown ids reach bySpec's pixel fallback.
        if (spec == null) return "violet";
        String key = spec.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty() || "default".equals(key)) return "violet";
        if ("gold".equals(key)) return "amber";
        if ("sage".equals(key)) return "emerald";
        return key;
    }

    // ── Recolor ────────────────────────────────────────────────

    public static int recolorArgb(int c, String themeMode, boolean isDark) {
        // The unsigned shift extracts the alpha byte; fully transparent 0 and near-invisible
        // colours with alpha below 5 are returned unchanged.
        int a = (c >>> 24) & 0xFF;
        if (c == 0 || a < 5) return c;
        String spec = normalizePresetId(themeMode);
        // The raw string is checked because normalizePresetId turns "default" into violet; a
        // literal default mode, in any case, disables recolouring.
        if ("default".equalsIgnoreCase(themeMode)) return c;
        float[] hsv = new float[3];
        Color.colorToHSV(c, hsv);
        float h = hsv[0], s = hsv[1], v = hsv[2];
        // Superficies oscuras azul-violáceas: se retiñen al tono de superficie del preset
        if (isDark && s >= 0.04f && s <= 0.24f && h >= 220f && h <= 295f && v <= 0.28f) {
            // This branch only runs in dark mode; brightness and alpha are kept and only hue and
            // saturation change. Example: h 250, s 0.10, v 0.20 under ocean becomes h 210, s 0.18,
            // v 0.20.
            if ("violet".equals(spec) || "lavender".equals(spec)) {
                hsv[0] = 262f; hsv[1] = 0.16f;
            } else if ("ocean".equals(spec)) {
                hsv[0] = 210f; hsv[1] = 0.18f;
            } else if ("emerald".equals(spec)) {
                hsv[0] = 142f; hsv[1] = 0.14f;
            } else if ("mono".equals(spec)) {
                hsv[0] = 240f; hsv[1] = 0.04f;
            } else {
                // Pixel, amber, blossom, custom and unknown ids all get this neutral cool tint
                // here.
                hsv[0] = 220f; hsv[1] = 0.14f;
            }
            return Color.HSVToColor(a, hsv);
        }
        // The second stage covers colours above 0.14 saturation with hue 180–295; reds, greens,
        // yellows and greys fall outside it and are returned unchanged.
        boolean saturatedPurple = s > 0.14f && h >= 180f && h <= 295f;
        if (!saturatedPurple) return c;
        // Mono removes the colour instead of rehueing it: hue 220 with saturation capped at 0.05.
        if ("mono".equals(spec)) {
            hsv[0] = 220f;
            hsv[1] = Math.min(s, 0.05f);
            // Only strongly saturated colours above s 0.45 have brightness moved: dark mode lifts
            // it into 0.76–0.90, and light mode scales it by 0.45 and clamps to 0.14–0.28, so
            // light v 0.80 gives 0.36, clamped to 0.28.
            if (isDark && s > 0.45f) hsv[2] = Math.min(0.90f, Math.max(0.76f, v));
            if (!isDark && s > 0.45f) hsv[2] = Math.min(0.28f, Math.max(0.14f, v * 0.45f));
            return Color.HSVToColor(a, hsv);
        }
        // Placeholder targets; every preset branch below overwrites them or returns early.
        float targetH = 210f;
        float sm = 0.65f;
        if ("pixel".equals(spec)) { targetH = 76f; sm = 0.65f; }
        else if ("blossom".equals(spec)) { targetH = 4f; sm = 0.42f; }
        else if ("ocean".equals(spec)) { targetH = 210f; sm = 0.65f; }
        else if ("emerald".equals(spec)) { targetH = 156f; sm = 0.58f; }
        else if ("lavender".equals(spec)) { targetH = 256f; sm = 0.52f; }
        else if ("violet".equals(spec)) { targetH = 264f; sm = 0.62f; }
        else if ("amber".equals(spec)) { targetH = 38f; sm = 0.68f; }
        else if ("custom".equals(spec)) {
            // Reads cachedCustomSeed, not the preferences, so the result depends on the most
            // recent getCustomSeed call.
            float[] sh = new float[3];
            Color.colorToHSV(cachedCustomSeed, sh);
            targetH = sh[0];
            // The seed's saturation becomes the multiplier, clamped to 0.30–0.85.
            sm = Math.max(0.30f, Math.min(0.85f, sh[1]));
        } else {
            // Unknown ids keep their colours in this stage, although the dark-surface stage above
            // still tints them.
            return c;
        }
        hsv[0] = targetH;
        // The new saturation is s * sm + 0.16 clamped to 0.18–0.82; for example s 0.60 under pixel
        // gives 0.60 * 0.65 + 0.16 = 0.55 at hue 76, with value and alpha unchanged.
        hsv[1] = Math.min(0.82f, Math.max(0.18f, s * sm + 0.16f));
        return Color.HSVToColor(a, hsv);
    }

    // ── Catálogos genéricos ─────────────────────────────────────

    public int catBg(int index) {
        // A null or empty ramp falls back to primaryContainer; otherwise the index wraps by ramp
        // length, so with seven entries index 9 gives entry 2 and -3 gives entry 3 through
        // Math.abs.
        if (categoryBg == null || categoryBg.length == 0) return primaryContainer;
        return categoryBg[Math.abs(index) % categoryBg.length];
    }

    public int catFg(int index) {
        // Same wrapping as catBg, falling back to primaryAccent, so matching indices pair a
        // foreground with its background.
        if (categoryFg == null || categoryFg.length == 0) return primaryAccent;
        return categoryFg[Math.abs(index) % categoryFg.length];
    }

    public ModPrefs.Palette toLegacyPalette(Context ctx) {
        // Projects a subset of tokens into ModPrefs.Palette in its constructor order; dock, glass,
        // hero, badge and category tokens have no counterpart there.
        return new ModPrefs.Palette(
                isDark, bgCanvas, surfaceCard, surfaceElevated,
                primaryAccent, primaryContainer, onPrimaryAccent,
                textPrimary, textSecondary, flameBg, flameInk);
    }

    /**
     * Seven-entry ramp per polarity, allocated afresh on every call so each theme gets its own
     * array.
     */
    public static int[] defaultCatBg(boolean dark) {
        if (dark) {
            return new int[]{
                    0xFF334218, 0xFF1F3852, 0xFF472F31, 0xFF42341A,
                    0xFF1D3E32, 0xFF342B4F, 0xFF282C34};
        }
        return new int[]{
                0xFFE3F5AA, 0xFFD2E8FF, 0xFFFFDAD8, 0xFFFFEAC0,
                0xFFCCF2E0, 0xFFE9DDFF, 0xFFE6E9F0};
    }

    /**
     * Same length and order as defaultCatBg, so each index pairs a foreground with its background.
     */
    public static int[] defaultCatFg(boolean dark) {
        if (dark) {
            return new int[]{
                    0xFFCBE96B, 0xFF8CC4FF, 0xFFF2B8B5, 0xFFF4C56A,
                    0xFF80DFBA, 0xFFD0BCFF, 0xFFC8CDD8};
        }
        return new int[]{
                0xFF3C5300, 0xFF145896, 0xFF8D3E3B, 0xFF845500,
                0xFF146446, 0xFF5D42A6, 0xFF3E4452};
    }

    private static float luminance(int color) {
        // Perceived brightness in 0..1 from weighted RGB channels whose weights sum to 1, ignoring
        // alpha; white gives 1.0 and black 0.
        return (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f;
    }

    public static int blend(int from, int to, float p) {
        // Linear per-channel interpolation with p clamped to 0..1; the result is always opaque
        // because Color.rgb drops both inputs' alpha. Example: blend(black, white, 0.5) gives
        // 127.5, rounded to 128 per channel.
        float t = Math.max(0f, Math.min(1f, p));
        return Color.rgb(
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
    }

    private HerTheme asAmoled() {
        // Reached only from bySpec for dark themes: canvas, card, elevated, dock, stroke, glass
        // tint and divider become near-black values, while accents, text, badges, hero, flame and
        // category arrays carry over as they are.
        return new HerTheme(id, name + " AMOLED",
                0xFF000000, 0xFF101114, 0xFF1A1C20,
                primaryContainer, primaryAccent, onPrimaryAccent, secondarySoft,
                textPrimary, textSecondary, badgeTint, badgeBg,
                0xE60B0C0E, dockPillBg, 0x22FFFFFF,
                0x740C0D10, glassActivePill, glassRimTop, glassRimBottom,
                true, true,
                heroBg, heroTextPrimary, heroTextSecondary, heroButtonBg, heroButtonText,
                0x1FFFFFFF, flameBg, flameInk,
                categoryBg, categoryFg);
    }
}
