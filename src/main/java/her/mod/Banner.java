/*
 * Shows a one-time welcome card over an activity. onLoginSuccess marks the welcome as pending,
 * maybeShow consumes that flag, records the welcome as shown and posts show 340 ms later on the
 * main looper. show overlays a pill card with a scalloped badge and a label at the top of the
 * content frame, animates it in, and posts BannerDismiss with the card after 3200 ms. Every method
 * swallows all Throwables, so failures are silent.
 */
package her.mod;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Banner {

    private Banner() {
    }

    public static void onLoginSuccess() {
        try {
            // A null context is passed here. The pending flag is set only while welcome_shown is
            // false, so logins after the first shown banner leave nothing pending.
            if (!ModPrefs.getBool(null, "welcome_shown", false)) {
                ModPrefs.putBool(null, "welcome_pending", true);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void maybeShow(Activity act) {
        try {
            if (act == null || act.isFinishing() || act.isDestroyed()) {
                return;
            }
            if (!ModPrefs.getBool(act, "welcome_pending", false)) {
                return;
            }
            // A pending flag left over after the welcome was already shown is cleared without
            // showing anything.
            if (ModPrefs.getBool(act, "welcome_shown", false)) {
                ModPrefs.putBool(act, "welcome_pending", false);
                return;
            }
            // Both flags are written before the delayed post. If show later bails out, for example
            // because the activity finished during the 340 ms delay or the content is not a
            // FrameLayout, the welcome is never retried.
            ModPrefs.putBool(act, "welcome_shown", true);
            ModPrefs.putBool(act, "welcome_pending", false);
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> show(act), 340);
        } catch (Throwable ignored) {
        }
    }

    public static void show(Activity act) {
        try {
            if (act == null || act.isFinishing() || act.isDestroyed()) {
                return;
            }
            View content = act.findViewById(android.R.id.content);
            // The card is overlaid using FrameLayout params, so any other content view type shows
            // nothing.
            if (!(content instanceof FrameLayout)) {
                return;
            }
            FrameLayout parent = (FrameLayout) content;
            ModPrefs.Palette p = ModPrefs.palette(act);

            LinearLayout card = new LinearLayout(act);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setElevation(0f);
            card.setBackground(DuotoneUI.pill(act, p.surfaceAlt));
            int padH = DuotoneUI.dp(act, 14);
            int padV = DuotoneUI.dp(act, 10);
            // Right padding is 18 dp against 14 dp on the left, leaving more room after the text
            // than before the badge.
            card.setPadding(padH, padV, DuotoneUI.dp(act, 18), padV);

            View badge = new View(act);
            int bSize = DuotoneUI.dp(act, 34);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(bSize, bSize);
            badge.setLayoutParams(blp);
            badge.setBackground(new DuotoneUI.ScallopedDrawable(p.accent, p.onAccent, 0));
            card.addView(badge);

            View gap = DuotoneUI.spacer(act, 12, 1);
            card.addView(gap);

            TextView text = new TextView(act);
            text.setText("Добро пожаловать в HerMax");
            text.setTextColor(p.ink);
            text.setTextSize(15f);
            text.setTypeface(ModFonts.resolveTypeface(act, Typeface.DEFAULT_BOLD, 600));
            card.addView(text);

            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            flp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            flp.topMargin = DuotoneUI.dp(act, 48);
            // The card starts invisible, 120 px above its resting place and at 92% scale. The
            // animation below brings it to rest over 440 ms, and overshoot tension 1.15 carries it
            // slightly past before settling.
            card.setAlpha(0f);
            card.setTranslationY(-120f);
            card.setScaleX(0.92f);
            card.setScaleY(0.92f);
            parent.addView(card, flp);

            card.animate()
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(440)
                    .setInterpolator(new OvershootInterpolator(1.15f))
                    .start();
            // When reduceAnim is true only the 800 ms badge spin is skipped; the card entrance
            // still runs.
            if (!ModPrefs.reduceAnim(act)) {
                badge.animate()
                        .rotation(360f)
                        .setDuration(800)
                        .setInterpolator(new OvershootInterpolator(1f))
                        .start();
            }

            // BannerDismiss receives the card and 0, and is posted to the main looper 3200 ms after the
            // card was added.
            new Handler(Looper.getMainLooper()).postDelayed(new BannerDismiss(card, 0), 3200);
        } catch (Throwable ignored) {
        }
    }
}
