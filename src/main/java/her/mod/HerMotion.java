/*
 * Runs small UI animations for views: fades, slides, staggered entrances, press scaling, a 3D card
 * tilt, a sliding indicator pill and corner-radius morphing. The nested Spring class moves a value
 * toward a target on each Choreographer frame and reports it through a SpringUpdateListener.
 * Helpers cache their springs on the view with setTag, so a later call retargets the same spring
 * and keeps its velocity. Every effect first checks ModPrefs.reduceAnim, directly or through
 * enabled, and either does nothing or jumps straight to the end state.
 */
package her.mod;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Choreographer;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;

public final class HerMotion {
    /**
     * Keys for View.setTag, so each view holds at most one spring per role across calls and touch
     * handlers.
     */
    private static final int TAG_SCALE_SPRING = 2137063537;
    private static final int TAG_PILL_LEFT_SPRING = 2137063538;
    private static final int TAG_PILL_RIGHT_SPRING = 2137063539;
    private static final int TAG_CORNER_SPRING = 2137063540;

    // MD3 Easings
    public static final PathInterpolator MD3_EMPHASIZED = new PathInterpolator(0.2f, 0f, 0f, 1f);
    /**
     * The second control point's y of 1.22 makes the curve pass above 1 before settling, so views
     * overshoot slightly.
     */
    public static final PathInterpolator MD3_SPRING = new PathInterpolator(0.22f, 1.22f, 0.34f, 1f);
    public static final PathInterpolator MD3_EXIT = new PathInterpolator(0.4f, 0f, 1f, 1f);

    private HerMotion() {}

	/**
	 * Moves the pill with two springs, one for the left edge and one for the right edge, so its
	 * width can stretch and shrink during the move.
	 */
	public static void animateIndicatorPill(View pill, float targetLeft, int targetWidth, boolean interactive) {
        if (pill == null || targetWidth <= 0) return;
        final float targetRight = targetLeft + targetWidth;
        // With reduced motion, or when the change is not interactive, position and width are set
        // directly with no spring. Cached springs are stopped at the new edges, so a running one
        // does not move the pill back and the next interactive move starts from here.
        if (!interactive || !enabled(pill.getContext())) {
            Spring left = (Spring) pill.getTag(TAG_PILL_LEFT_SPRING);
            Spring right = (Spring) pill.getTag(TAG_PILL_RIGHT_SPRING);
            if (left != null && right != null) {
                left.snapTo(targetLeft);
                right.snapTo(targetRight);
            }
            pill.setTranslationX(targetLeft);
            ViewGroup.LayoutParams lp = pill.getLayoutParams();
            if (lp != null && lp.width != targetWidth) {
                lp.width = targetWidth;
                pill.setLayoutParams(lp);
            }
            return;
        }

        Spring left = (Spring) pill.getTag(TAG_PILL_LEFT_SPRING);
        Spring right = (Spring) pill.getTag(TAG_PILL_RIGHT_SPRING);
        float currentLeft = pill.getTranslationX();
        // Before layout getWidth() is 0, so the target width stands in for the current width.
        float currentRight = currentLeft + (pill.getWidth() > 0 ? pill.getWidth() : targetWidth);
        // The springs are created once and kept as tags; later calls only retarget them, so a move
        // that starts mid-animation keeps its current velocity.
        if (left == null || right == null) {
            left = new Spring(currentLeft).setPrecision(0.25f);
            right = new Spring(currentRight).setPrecision(0.25f);
            final Spring lSp = left;
            final Spring rSp = right;
            SpringUpdateListener listener = (value, velocity) -> {
                float l = lSp.getValue();
                // Keeps the pill at least 16 px wide, so it never has zero or negative width when
                // the edges cross during overshoot.
                float r = Math.max(l + 16f, rSp.getValue());
                pill.setTranslationX(l);
                int width = Math.round(r - l);
                ViewGroup.LayoutParams params = pill.getLayoutParams();
                if (params != null && params.width != width) {
                    params.width = width;
                    pill.setLayoutParams(params);
                }
            };
            left.setListener(listener);
            right.setListener(listener);
            pill.setTag(TAG_PILL_LEFT_SPRING, left);
            pill.setTag(TAG_PILL_RIGHT_SPRING, right);
        }
        // The leading edge gets the stiffer spring (560) and the trailing edge the softer one
        // (360), so the pill stretches toward the target and then catches up; moving left swaps
        // the two.
        final boolean movingRight = targetLeft >= currentLeft;
        left.configure(movingRight ? 360f : 560f, 0.74f).animateTo(targetLeft);
        right.configure(movingRight ? 560f : 360f, 0.74f).animateTo(targetRight);
    }

	public static void attach3DTilt(View card, TiltListener tiltListener) {
        if (card == null) return;
        // Camera distance is scaled by density so the perspective of a given rotation looks the
        // same across screen densities.
        card.setCameraDistance(9000f * card.getResources().getDisplayMetrics().density);
        Spring rxSp = new Spring(0f).configure(420f, 0.65f).setPrecision(0.02f);
        Spring rySp = new Spring(0f).configure(420f, 0.65f).setPrecision(0.02f);
        Spring scSp = new Spring(1f).configure(480f, 0.68f).setPrecision(0.001f);

        // All three springs share this listener, which reads every spring's value on each update.
        // onTilt gets rotations divided by their maximum angles (13 and 11), so values fall in
        // -1..1. It reports active while scale is more than 0.003 away from 1.
        SpringUpdateListener listener = (value, velocity) -> {
            card.setRotationX(rxSp.getValue());
            card.setRotationY(rySp.getValue());
            float scale = scSp.getValue();
            card.setScaleX(scale);
            card.setScaleY(scale);
            if (tiltListener != null) {
                tiltListener.onTilt(rySp.getValue() / 13f, -rxSp.getValue() / 11f, Math.abs(scale - 1f) > 0.003f);
            }
        };

        rxSp.setListener(listener);
        rySp.setListener(listener);
        scSp.setListener(listener);

        // Replaces any existing touch listener on the card.
        card.setOnTouchListener((v, event) -> {
            if (!enabled(v.getContext())) {
                return false;
            }
            int action = event.getActionMasked();
            if (action == android.view.MotionEvent.ACTION_DOWN || action == android.view.MotionEvent.ACTION_MOVE) {
                // Stops the parent, such as a scroll container, from taking the gesture, so MOVE
                // events keep reaching the card.
                if (action == android.view.MotionEvent.ACTION_DOWN && v.getParent() != null) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    hapticTick(v);
                }
                // Clamping to 1 avoids dividing by zero before the card has been laid out.
                float w = Math.max(1f, v.getWidth());
                float h = Math.max(1f, v.getHeight());
                // Maps the touch point to -1..1 from the centre; for example, x at 0.75 of the
                // width gives px = 0.5 and a Y rotation target of 6.5 degrees.
                float px = Math.max(-1f, Math.min(1f, ((event.getX() / w) - 0.5f) * 2f));
                float py = Math.max(-1f, Math.min(1f, ((event.getY() / h) - 0.5f) * 2f));
                // Negating py tilts the touched edge away: touching the top edge (py = -1) gives
                // +11 degrees.
                rxSp.configure(680f, 0.85f).animateTo(-py * 11f);
                rySp.configure(680f, 0.85f).animateTo(px * 13f);
                scSp.configure(620f, 0.82f).animateTo(1.024f);
                return true;
            }
            if (action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL) {
                if (v.getParent() != null) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Release uses softer, less damped springs than the press, so the card wobbles
                // back to rest.
                rxSp.configure(340f, 0.56f).animateTo(0f);
                rySp.configure(340f, 0.56f).animateTo(0f);
                scSp.configure(380f, 0.62f).animateTo(1f);
                if (action == android.view.MotionEvent.ACTION_UP) {
                    // The listener consumes the events, so the view's own click handling never
                    // runs; the click is fired here, and only on UP, not on CANCEL.
                    v.performClick();
                }
                return true;
            }
            return false;
        });
    }

	public static void bindExpressiveIslandTouch(View view, GradientDrawable content, GradientDrawable mask, float[] restRadii, float activeRadiusPx) {
        // GradientDrawable.setCornerRadii takes eight values, an x/y pair for each corner.
        if (view == null || content == null || restRadii == null || restRadii.length < 8) return;
        // One array is reused for every frame instead of being allocated per update.
        final float[] live = new float[8];
        final Spring cornerSp = new Spring(0f)
            .configure(560f, 0.76f)
            .setPrecision(0.004f)
            .setListener((value, velocity) -> {
                // Amount is clamped to 0..1.15, so overshoot can go a little past the active
                // radius but never below rest. For example, rest 24, active 40 and amount 0.5 give
                // 32.
                float amount = Math.max(0f, Math.min(1.15f, value));
                for (int i = 0; i < live.length; i++) {
                    live[i] = restRadii[i] + ((activeRadiusPx - restRadii[i]) * amount);
                }
                content.setCornerRadii(live);
                if (mask != null) mask.setCornerRadii(live);
            });
        view.setTag(TAG_CORNER_SPRING, cornerSp);
        view.setOnTouchListener((v, event) -> {
            if (ModPrefs.reduceAnim(v.getContext())) return false;
            int action = event.getActionMasked();
            if (action == android.view.MotionEvent.ACTION_DOWN) {
                // Only an enabled, clickable view presses down, but release always runs, so a view
                // disabled mid-press still springs back.
                if (v.isEnabled() && v.isClickable()) {
                    getOrCreateScaleSpring(v).configure(720f, 0.85f).animateTo(0.982f);
                    cornerSp.configure(620f, 0.80f).animateTo(1f);
                }
            } else if (action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL) {
                getOrCreateScaleSpring(v).configure(460f, 0.62f).animateTo(1f);
                cornerSp.configure(420f, 0.70f).animateTo(0f);
            }
            // Returning false lets the view's normal click and press handling run as well.
            return false;
        });
    }

	public static void change(View view) {
        if (view == null || !enabled(view.getContext())) return;
        // Cancels any animation still running so a repeated call restarts the fade from 0.76.
        view.animate().cancel();
        view.setAlpha(0.76f);
        view.animate()
            .alpha(1f)
            .setDuration(170)
            .setInterpolator(MD3_EMPHASIZED)
            .start();
    }

	public static boolean enabled(Context ctx) {
        return !ModPrefs.reduceAnim(ctx);
    }

	/**
	 * touch and bindExpressiveIslandTouch share this one spring per view, so switching between
	 * them keeps a single scale state.
	 */
	private static Spring getOrCreateScaleSpring(View view) {
        Object tag = view.getTag(TAG_SCALE_SPRING);
        if (tag instanceof Spring) {
            return (Spring) tag;
        }
        Spring spring = new Spring(1f)
            .setPrecision(0.001f)
            .setListener((value, velocity) -> {
                view.setScaleX(value);
                view.setScaleY(value);
            });
        view.setTag(TAG_SCALE_SPRING, spring);
        return spring;
    }

	public static void hapticConfirm(View view) {
        if (view == null) return;
        try {
            // Any exception from performHapticFeedback is swallowed, so haptics can never break
            // the caller.
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        } catch (Throwable ignored) { }
    }

	public static void hapticTick(View view) {
        if (view == null) return;
        try {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        } catch (Throwable ignored) { }
    }

	/**
	 * A positive direction slides the old content out to the left by 18 dp, then brings the new
	 * content in from the right at 22 dp. Without a view, or with reduced motion, replace runs at
	 * once with no animation.
	 */
	public static void navigate(final View view, final float direction, final Runnable replace) {
        if (view == null) {
            if (replace != null) replace.run();
            return;
        }
        if (!enabled(view.getContext())) {
            if (replace != null) replace.run();
            return;
        }
        final float density = view.getResources().getDisplayMetrics().density;
        view.animate().cancel();
        view.animate()
            .alpha(0f)
            .translationX(-direction * 18f * density)
            .setDuration(95)
            .setInterpolator(MD3_EXIT)
            .withEndAction(() -> {
                // replace runs while the view is fully transparent, so the content swap is hidden
                // between the exit and the entry.
                if (replace != null) replace.run();
                view.setTranslationX(direction * 22f * density);
                view.setAlpha(0f);
                view.animate()
                    .alpha(1f)
                    .translationX(0f)
                    .setDuration(240)
                    .setInterpolator(MD3_SPRING)
                    .start();
            })
            .start();
    }

	public static void pop(View view) {
        if (view == null || !enabled(view.getContext())) return;
        // The start state is set before animate(), so the view never shows a frame at full alpha.
        view.setAlpha(0f);
        view.setScaleX(0.91f);
        view.setScaleY(0.91f);
        view.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(240)
            .setInterpolator(MD3_SPRING)
            .start();
    }

	public static void rise(View view) {
        if (view == null || !enabled(view.getContext())) return;
        float density = view.getResources().getDisplayMetrics().density;
        view.setAlpha(0f);
        // Starts 38 dp below its place and rises with the overshooting curve.
        view.setTranslationY(38f * density);
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(280)
            .setInterpolator(MD3_SPRING)
            .start();
    }

	public static void staggerChildren(ViewGroup parent) {
        if (parent == null || !enabled(parent.getContext())) return;
        // Only the first nine children animate; later ones are left as they are.
        final int count = Math.min(parent.getChildCount(), 9);
        final float density = parent.getResources().getDisplayMetrics().density;
        for (int i = 0; i < count; i++) {
            final View child = parent.getChildAt(i);
            // The delay comes from the child index, not from a count of animated children, so
            // skipped invisible children still leave gaps; for example, child 8 starts after 128
            // ms.
            if (child == null || child.getVisibility() != View.VISIBLE) continue;
            child.animate().cancel();
            child.setAlpha(0f);
            child.setTranslationY(12f * density);
            child.setScaleX(0.985f);
            child.setScaleY(0.985f);
            child.animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(i * 16L)
                .setDuration(235)
                .setInterpolator(MD3_SPRING)
                .start();
        }
    }

	public static void touch(View v) {
        touch(v, 0.966f);
    }

	/**
	 * Replaces any existing touch listener and returns false, so clicks still reach the view.
	 */
	public static void touch(View view, final float downScale) {
        if (view == null) return;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, android.view.MotionEvent event) {
                if (ModPrefs.reduceAnim(v.getContext())) return false;
                int action = event.getActionMasked();
                if (action == android.view.MotionEvent.ACTION_DOWN) {
                    if (v.isEnabled() && v.isClickable()) {
                        getOrCreateScaleSpring(v).configure(720f, 0.84f).animateTo(downScale);
                    }
                } else if (action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL) {
                    getOrCreateScaleSpring(v).configure(460f, 0.58f).animateTo(1f);
                }
                return false;
            }
        });
    }

    public interface SpringUpdateListener {
        void onSpringUpdate(float value, float velocity);
    }

    public interface TiltListener {
        /**
         * attach3DTilt passes the Y rotation first and the negated X rotation second, each scaled
         * to about -1..1.
         */
        void onTilt(float rotateY, float rotateX, boolean active);
    }

    /**
     * A damped spring with unit mass, advanced once per display frame. running ensures at most one
     * frame callback is posted at a time.
     */
    public static final class Spring implements Choreographer.FrameCallback {
        private float value;
        /**
         * Velocity is in units per second.
         */
        private float velocity;
        private float target;
        private float stiffness = 480f;
        private float dampingRatio = 0.7f;
        private float precision = 0.0015f;
        private boolean running = false;
        private long lastFrameNs = 0;
        private SpringUpdateListener listener;
        private Runnable endAction;

        public Spring(float initValue) {
            this.value = initValue;
            this.target = initValue;
        }

        public Spring configure(float newStiffness, float newDampingRatio) {
            // Stiffness is at least 20, and the damping ratio stays in 0.18..2, so the motion
            // neither stalls nor oscillates without end.
            this.stiffness = Math.max(20f, newStiffness);
            this.dampingRatio = Math.max(0.18f, Math.min(2f, newDampingRatio));
            return this;
        }

        public Spring setPrecision(float newPrecision) {
            this.precision = Math.max(0.0001f, newPrecision);
            return this;
        }

        public Spring setListener(SpringUpdateListener newListener) {
            this.listener = newListener;
            return this;
        }

        public Spring setEndAction(Runnable action) {
            this.endAction = action;
            return this;
        }

        public float getValue() {
            return value;
        }

        public float getTarget() {
            return target;
        }

        public void animateTo(float newTarget) {
            this.target = newTarget;
            // If the spring is already at rest near the target, it snaps and runs the one-shot end
            // action now, with no frame scheduled.
            if (Math.abs(target - value) <= precision && Math.abs(velocity) <= precision * 10f) {
                snapTo(newTarget);
                if (endAction != null) {
                    Runnable action = endAction;
                    endAction = null;
                    action.run();
                }
                return;
            }
            // If the spring is already running, changing the target is enough; the next frame uses
            // the new target with the current velocity, so motion stays continuous.
            if (!running) {
                running = true;
                // Clearing the timestamp makes the first frame use a nominal 1/60 s step.
                lastFrameNs = 0;
                Choreographer.getInstance().postFrameCallback(this);
            }
        }

        /**
         * Notifies the listener once; the end action is not run here.
         */
        public void snapTo(float newValue) {
            cancel();
            this.value = newValue;
            this.target = newValue;
            this.velocity = 0;
            if (listener != null) {
                listener.onSpringUpdate(value, velocity);
            }
        }

        /**
         * Value and velocity are kept, so a later animateTo continues from the velocity the spring
         * had when it stopped.
         */
        public void cancel() {
            if (running) {
                running = false;
                try {
                    Choreographer.getInstance().removeFrameCallback(this);
                } catch (Throwable ignored) { }
            }
            lastFrameNs = 0;
        }

        @Override
        public void doFrame(long frameTimeNs) {
            // Ignores a callback that arrives after cancel.
            if (!running) return;
            float dt;
            if (lastFrameNs == 0) {
                dt = 16.666667f / 1000f;
            } else {
                dt = (frameTimeNs - lastFrameNs) * 1e-9f;
                // A non-positive interval becomes 1/120 s, and long gaps are capped at 32 ms, so a
                // pause cannot send the spring flying in one step.
                if (dt <= 0) dt = 0.008333334f;
                else if (dt > 32f / 1000f) dt = 32f / 1000f;
            }
            lastFrameNs = frameTimeNs;
            // Frames longer than 14 ms are split into two substeps; for example, a 30 ms frame
            // becomes two 15 ms steps.
            int steps = dt > 14f / 1000f ? 2 : 1;
            float stepSec = dt / steps;
            // Critical damping for unit mass is 2*sqrt(k); with k = 480 it is about 43.8, and a
            // ratio of 0.7 gives about 30.7.
            float critical = 2.0f * (float) Math.sqrt(stiffness);
            float damping = dampingRatio * critical;
            for (int i = 0; i < steps; i++) {
                float displacement = value - target;
                float acceleration = (-stiffness * displacement) - (damping * velocity);
                // Velocity is updated first and then used for the position, which keeps the spring
                // steadier than updating both from the old state.
                velocity += acceleration * stepSec;
                value += velocity * stepSec;
            }
            // The rest test allows velocity up to 12 times the precision, a little looser than the
            // 10 in animateTo.
            if (Math.abs(target - value) <= precision && Math.abs(velocity) <= precision * 12f) {
                value = target;
                velocity = 0f;
                running = false;
                if (listener != null) {
                    listener.onSpringUpdate(value, velocity);
                }
                if (endAction != null) {
                    Runnable action = endAction;
                    endAction = null;
                    action.run();
                }
                return;
            }
            if (listener != null) {
                listener.onSpringUpdate(value, velocity);
            }
            // The listener may have called cancel or snapTo, which clears running; in that case no
            // further frame is posted.
            if (running) {
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    }
}
