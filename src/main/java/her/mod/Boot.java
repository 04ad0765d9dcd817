/*
 * The mod's hold on the running Application. The app's Application class sets app in its
 * onCreate; the mod's static helpers fall back to it when a caller has no context of its own.
 */
package her.mod;

import android.app.Application;

public final class Boot {

    public static volatile Application app;

    private Boot() {}
}
