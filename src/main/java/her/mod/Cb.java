/*
 * Tracks the foreground activity for the mod. The app registers one instance on its Application
 * at start. An activity becomes current when it is created or resumed and stops being current
 * when it is destroyed. Each resume also runs the mod's lifecycle steps: a pending UI recreate,
 * the updater's resume step and the deep-link check on the activity's intent.
 */
package her.mod;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public final class Cb implements Application.ActivityLifecycleCallbacks {

    // Weak, so a destroyed activity that missed its callback is not kept alive.
    private static volatile WeakReference<Activity> current = new WeakReference<>(null);

    /** The current foreground activity, or null when there is none. */
    public static Activity currentActivity() {
        return current.get();
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        current = new WeakReference<>(a);
    }

    @Override
    public void onActivityResumed(Activity a) {
        current = new WeakReference<>(a);
        // Each step catches its own failure, so one cannot stop the others.
        try { ModCore.consumeRecreateIfNeeded(a); } catch (Throwable ignored) {}
        try { ModUpdater.onActivityResumed(a); } catch (Throwable ignored) {}
        try { HerBadgesV3.checkActivityIntent(a); } catch (Throwable ignored) {}
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (current.get() == a) current = new WeakReference<>(null);
    }

    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle outState) {}
}
