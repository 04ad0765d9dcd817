/*
 * Draws a toggle view as a pill-shaped track, a sliding thumb and a check or cross icon, all
 * driven by two spring values. progress (0 off, 1 on) drives the thumb position, the colors and
 * which icon shows, while squish rises while a finger is down and stretches the thumb. Both
 * springs share one listener that copies their values into fields and invalidates, so onDraw only
 * reads fields. A click flips the state through setChecked and then notifies the listener. Calling
 * setChecked directly does not notify it.
 */
package her.mod;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public final class HerSwitch extends View {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(HerSwitch button, boolean checked);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();
    private final RectF thumbRect = new RectF();
    private final Path iconPath = new Path();
    private final float density;
    private final HerMotion.Spring progressSpring;
    private final HerMotion.Spring squishSpring;
    private HerTheme theme;
    private boolean checked;
    /**
     * progress can move outside 0..1 while a spring runs. onDraw clamps it for colors and icons,
     * but positions the thumb from the raw value and then clamps that position to the track.
     */
    private float progress;
    private float squish = 0f;
    private OnCheckedChangeListener listener;

    public HerSwitch(Context context, HerTheme theme, boolean checked) {
        super(context);
        this.theme = theme;
        this.checked = checked;
        this.progress = checked ? 1f : 0f;
        this.density = context.getResources().getDisplayMetrics().density;
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        iconPaint.setStrokeJoin(Paint.Join.ROUND);

        HerMotion.SpringUpdateListener redraw = new HerMotion.SpringUpdateListener() {
            @Override
            public void onSpringUpdate(float value, float velocity) {
                // Both springs are read on every update, whichever one fired, so both fields stay
                // current.
                HerSwitch.this.progress = HerSwitch.this.progressSpring.getValue();
                HerSwitch.this.squish = HerSwitch.this.squishSpring.getValue();
                HerSwitch.this.invalidate();
            }
        };
        progressSpring = new HerMotion.Spring(progress)
                .configure(480f, 0.64f)
                .setPrecision(0.002f);
        squishSpring = new HerMotion.Spring(0f)
                .configure(640f, 0.78f)
                .setPrecision(0.003f);
        progressSpring.setListener(redraw);
        squishSpring.setListener(redraw);

        setClickable(true);
        setFocusable(true);
        setOnClickListener(view -> {
            HerMotion.hapticTick(view);
            setChecked(!this.checked, true);
            // The state is flipped before the listener runs, so the listener sees the new value.
            if (listener != null) listener.onCheckedChanged(this, this.checked);
        });
    }

    /**
     * Each ARGB channel is interpolated linearly with t clamped to 0..1. Example: alpha 0 to 255
     * at t=0.5 gives 127.5, which rounds to 128.
     */
    private static int lerpColor(int color1, int color2, float t) {
        float safe = Math.max(0f, Math.min(1f, t));
        int a1 = (color1 >>> 24) & 0xff;
        int r1 = (color1 >> 16) & 0xff;
        int g1 = (color1 >> 8) & 0xff;
        int b1 = color1 & 0xff;
        return Color.argb(Math.round(a1 + (((color2 >>> 24) & 0xff) - a1) * safe),
                Math.round(r1 + (((color2 >> 16) & 0xff) - r1) * safe),
                Math.round(g1 + (((color2 >> 8) & 0xff) - g1) * safe),
                Math.round(b1 + ((color2 & 0xff) - b1) * safe));
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte with a value clamped to 0..255 and keeps the RGB bits.
        return (color & 0x00ffffff) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        progressSpring.cancel();
        squishSpring.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0 || theme == null) return;

        // The 1.5dp inset keeps the border stroke inside the view. Making the radius half the
        // inner height gives fully round ends.
        float pad = density * 1.5f;
        trackRect.set(pad, pad, w - pad, h - pad);
        float r = (h - pad * 2) * 0.5f;
        float safeProgress = Math.max(0f, Math.min(1f, progress));

        int trackColor = lerpColor(theme.surfaceElevated, theme.primaryAccent, safeProgress);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(trackColor);
        canvas.drawRoundRect(trackRect, r, r, trackPaint);

        if (safeProgress < 0.99f) {
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(Math.max(1.5f, density * 1.65f));
            // The border fades out as the track fills and is skipped above 0.99. Example: progress
            // 0.5 on a dark theme gives alpha 64.
            int borderAlpha = Math.round((1f - safeProgress) * (theme.isDark ? 128 : 156));
            borderPaint.setColor((borderAlpha << 24) | (theme.textSecondary & 0x00ffffff));
            canvas.drawRoundRect(trackRect, r, r, borderPaint);
        }

        // Thumb grows with progress and stretches horizontally while pressed
        float safeSquish = Math.max(0f, Math.min(1.2f, squish));
        // The thumb grows from 8.8dp to 12dp as progress goes from 0 to 1. Squish widens it by up
        // to 3.84dp and flattens it, but never below 6.5dp.
        float rest = density * 8.8f + density * 3.2f * safeProgress;
        float rx = rest + density * 3.2f * safeSquish;
        float ry = Math.max(density * 6.5f, rest - density * 0.7f * safeSquish);
        float cy = h * 0.5f;
        float startX = h * 0.5f;
        float endX = w - h * 0.5f;
        // The raw progress is used here, so overshoot carries the thumb past its ends. The clamp
        // below then keeps it 1.5dp inside the track.
        float cx = startX + (endX - startX) * progress;
        float minX = pad + rx + density * 1.5f;
        float maxX = w - pad - rx - density * 1.5f;
        cx = Math.max(minX, Math.min(maxX, cx));

        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(lerpColor(theme.textSecondary, theme.onPrimaryAccent, safeProgress));
        thumbRect.set(cx - rx, cy - ry, cx + rx, cy + ry);
        canvas.drawRoundRect(thumbRect, ry, ry, thumbPaint);

        iconPaint.setStrokeWidth(Math.max(1.7f, density * 1.85f));
        // The check fades in from 0.40 to 1.0, and the cross fades in as progress falls from 0.34
        // to 0. Between these two ranges no icon is drawn. Example: progress 0.7 gives the check
        // alpha 0.5.
        if (safeProgress > 0.40f) {
            float alpha = Math.min(1f, (safeProgress - 0.40f) / 0.60f);
            iconPaint.setColor(withAlpha(theme.primaryAccent, Math.round(255f * alpha)));
            float s = density * 4.6f * (0.72f + alpha * 0.28f);
            iconPath.reset();
            iconPath.moveTo(cx - s * 0.88f, cy + s * 0.06f);
            iconPath.lineTo(cx - s * 0.20f, cy + s * 0.72f);
            iconPath.lineTo(cx + s * 0.96f, cy - s * 0.64f);
            canvas.drawPath(iconPath, iconPaint);
        } else if (safeProgress < 0.34f) {
            float alpha = Math.min(1f, (0.34f - safeProgress) / 0.34f);
            int iconColor = theme.isDark ? theme.bgCanvas : 0xffffffff;
            iconPaint.setColor(withAlpha(iconColor, Math.round(225f * alpha)));
            float s = density * 2.7f * (0.75f + alpha * 0.25f);
            canvas.drawLine(cx - s, cy - s, cx + s, cy + s, iconPaint);
            canvas.drawLine(cx + s, cy - s, cx - s, cy + s, iconPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default size is 52 by 32 dp, and resolveSize adjusts it to fit the parent's measure
        // specs.
        int width = Math.round(52f * density);
        int height = Math.round(32f * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The super call runs whatever the state, so click handling still happens when squish
        // animation is off.
        if (isEnabled() && HerMotion.enabled(getContext())) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                squishSpring.configure(720f, 0.82f).animateTo(1f);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                squishSpring.configure(460f, 0.64f).animateTo(0f);
            }
        }
        return super.onTouchEvent(event);
    }

    public void setChecked(boolean next, boolean animate) {
        checked = next;
        float target = next ? 1f : 0f;
        if (animate && HerMotion.enabled(getContext())) {
            progressSpring.configure(470f, 0.62f).animateTo(target);
        } else {
            // Without animation, the field is set and the view invalidated directly rather than
            // waiting on the spring listener.
            progressSpring.snapTo(target);
            progress = target;
            invalidate();
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void setTheme(HerTheme theme) {
        this.theme = theme;
        invalidate();
    }
}
