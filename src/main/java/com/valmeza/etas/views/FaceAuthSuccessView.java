package com.valmeza.etas.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valmeza.etas.R;

/**
 * The ring drawn round the face picture once the face matched: loadCircle sweeps it once, and the
 * listener added after it hears when the sweep is done.
 */
public class FaceAuthSuccessView extends View {
    private static final long CIRCLE_DURATION = 600;

    private Paint mPaint;
    private RectF mOval = new RectF();
    private int mRadius;
    private float mSweepAngle;
    private ValueAnimator mCircleAnimator;

    public FaceAuthSuccessView(Context context) {
        this(context, null);
    }

    public FaceAuthSuccessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        // 3dp converted to pixels, e.g. 9px at density 3.
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mPaint.setColor(getResources().getColor(R.color.etas_face_success_color));
    }

    public void loadCircle(int radius) {
        mRadius = radius;
        // cancel() also calls onAnimationEnd on the old sweep, so a listener added to it still
        // gets onCircleDone.
        if (mCircleAnimator != null) {
            mCircleAnimator.cancel();
        }
        mCircleAnimator = ValueAnimator.ofFloat(0f, 360f);
        mCircleAnimator.setDuration(CIRCLE_DURATION);
        mCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mSweepAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mCircleAnimator.start();
    }

    /**
     * Must be called after loadCircle, since it attaches to the current animator. It does nothing
     * without one or with a null listener, and each call adds another listener.
     */
    public void addCircleAnimatorEndListner(final OnCircleFinishListener listener) {
        if (mCircleAnimator == null || listener == null) {
            return;
        }
        mCircleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onCircleDone();
            }
        });
    }

    public void setPaintColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before loadCircle sets a radius, or while the sweep is still at 0.
        if (mRadius <= 0 || mSweepAngle <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The ring is inset by half the stroke so it stays within mRadius: radius 60 with a 9px
        // stroke is drawn at 55.5.
        float r = mRadius - mPaint.getStrokeWidth() / 2;
        mOval.set(cx - r, cy - r, cx + r, cy + r);
        // -90 degrees starts the arc at the top, and it grows clockwise up to a full 360.
        canvas.drawArc(mOval, -90, mSweepAngle, false, mPaint);
    }

    public interface OnCircleFinishListener {
        void onCircleDone();
    }
}
