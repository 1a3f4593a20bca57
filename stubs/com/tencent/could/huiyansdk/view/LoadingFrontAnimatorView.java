package com.tencent.could.huiyansdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Stand-in for the face-liveness SDK's loading ring: a circle outline in loadingColor, hidden
 * until fadeIn().
 */
public class LoadingFrontAnimatorView extends View {
    public int loadingColor = Color.BLUE;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoadingFrontAnimatorView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8f);
        paint.setColor(loadingColor);
        setAlpha(0f);
    }

    public void fadeIn() {
        animate().alpha(1f).setDuration(300);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth();
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.max(radius, 0f), paint);
    }
}
