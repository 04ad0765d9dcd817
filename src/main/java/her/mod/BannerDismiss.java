/*
 * Takes Banner's welcome card away. Step 0 plays the card's entrance backwards (up 120 px, down to
 * 92% scale, fading out) and then runs step 1, which removes the card from its parent.
 */
package her.mod;

import android.view.View;
import android.view.ViewGroup;

final class BannerDismiss implements Runnable {

    private final View card;
    private final int step;

    BannerDismiss(View card, int step) {
        this.card = card;
        this.step = step;
    }

    @Override
    public void run() {
        try {
            if (step == 0) {
                card.animate()
                        .translationY(-120f)
                        .scaleX(0.92f)
                        .scaleY(0.92f)
                        .alpha(0f)
                        .setDuration(280)
                        .withEndAction(new BannerDismiss(card, 1))
                        .start();
            } else if (card.getParent() instanceof ViewGroup) {
                ((ViewGroup) card.getParent()).removeView(card);
            }
        } catch (Throwable ignored) {
        }
    }
}
