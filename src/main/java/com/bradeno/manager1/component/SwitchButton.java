package com.bradeno.manager1.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch: a rounded track, green when checked and grey when not, with a white thumb that
 * slides to the checked side through ScrollAnimator.
 */
public class SwitchButton extends CompoundButton {
    private static final int ON_COLOR = Color.parseColor("#4cd964");
    private static final int OFF_COLOR = Color.parseColor("#cccccc");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private ScrollAnimator animator;
    private OnCheckedChangeListener listener;
    private int thumbX = 0;
    private int thumbTarget = 0;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        animator = ScrollAnimator.newInstance().setAnimateListener(new ScrollAnimator.AnimateListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStep(int step) {
                // A positive step moves the thumb left, a negative one right, never past the target.
                thumbX -= step;
                if ((step > 0 && thumbX < thumbTarget) || (step < 0 && thumbX > thumbTarget)) {
                    thumbX = thumbTarget;
                }
                invalidate();
            }

            @Override
            public boolean hasMore() {
                return thumbX != thumbTarget;
            }

            @Override
            public void onEnd() {
                invalidate();
            }
        });
    }

    /**
     * Sets the state; with notify false the checked-change listener is not told.
     */
    public void setChecked(boolean checked, boolean notify) {
        if (notify) {
            setChecked(checked);
        } else {
            super.setOnCheckedChangeListener(null);
            setChecked(checked);
            super.setOnCheckedChangeListener(listener);
        }
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        int target = checked ? thumbRange() : 0;
        // The superclass constructor sets the state before the animator exists, and setting the
        // state the thumb already slides to leaves its slide as it is.
        if (animator != null && target != thumbTarget) {
            thumbTarget = target;
            animator.start(thumbTarget, thumbX);
        }
    }

    private int thumbRange() {
        return Math.max(0, getWidth() - getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        thumbTarget = isChecked() ? thumbRange() : 0;
        thumbX = thumbTarget;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        track.set(0, 0, getWidth(), getHeight());
        paint.setColor(isChecked() ? ON_COLOR : OFF_COLOR);
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(thumbX + radius, radius, radius - 2, paint);
    }
}
