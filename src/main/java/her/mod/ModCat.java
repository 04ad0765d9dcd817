/*
 * The cat of the settings screen's easter egg: a round placeholder with a cat face in text, and a
 * counter of pets for this process.
 */
package her.mod;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

public final class ModCat {

    private static final AtomicInteger PETS = new AtomicInteger();

    private ModCat() {}

    public static View createCatView(Context ctx, int sizeDp) {
        HerTheme t = HerTheme.resolve(ctx);
        TextView cat = new TextView(ctx);
        cat.setText("=^.^=");
        cat.setGravity(Gravity.CENTER);
        cat.setTextSize(sizeDp / 4f);
        cat.setTextColor(t.onPrimaryAccent);
        cat.setBackground(HerShapes.oval(t.primaryAccent, 0, 0));
        return cat;
    }

    /** Counts one more pet and returns the total. */
    public static int nextPetCount() {
        return PETS.incrementAndGet();
    }
}
