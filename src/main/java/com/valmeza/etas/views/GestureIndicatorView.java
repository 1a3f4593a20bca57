/*
 * Draws one indicator dot, either as an outline in the default color or as a filled circle in the
 * prompt color. The owning group sets both colors once and then switches the mode. onMeasure
 * centers the circle and sets its radius to half the smaller side. Only setDisplayMode triggers a
 * redraw, so the color setters take effect at the next draw.
 */
package com.valmeza.etas.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 指示标识View
 */
public class GestureIndicatorView extends View {
    /**
     * Paint
     */
    private Paint mPaint;

    /**
     * 指示器半径
     */
    private float mCircleRadius;

    /**
     * 点的状态
     */
    private DisplayMode curDisplayMode = DisplayMode.DEFAULT;
    /**
     * 显示模式
     */
    public enum DisplayMode {
        // 默认状态
        DEFAULT,
        // 提示状态
        PROMPT
    }

    private float mCenterX;
    private float mCenterY;
    /**
     * 默认颜色
     */
    private int mDefaultColor;
    /**
     * 联动按钮颜色
     */
    private int mLinkageColor;


    public GestureIndicatorView(Context context) {
        super(context);
        initPaint();
    }

    public GestureIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public void initPaint() {
        mPaint = new Paint(Paint.DITHER_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);    //空心
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        width = width < height ? width : height;
        // The integer division happens before storing. A 24x24 cell gives center (12, 12) and
        // radius 12, and a width of 25 also gives 12.
        mCenterX = mCenterY = mCircleRadius = width / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The style and color are set on every draw because one Paint serves both modes.
        switch (curDisplayMode) {
            case DEFAULT:
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(mDefaultColor);
                break;
            case PROMPT:
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(mLinkageColor);
                break;
            default:
                break;
        }

        //绘制圆
        canvas.drawCircle(mCenterX, mCenterY, mCircleRadius, mPaint);
    }

    /**
     * 设置默认颜色
     */
    public void setDefaultColor(int defaultColor) {
        // No invalidate happens here, so a change to an already drawn view only shows after its
        // next redraw.
        mDefaultColor = defaultColor;
    }

    /**
     * 设置联动颜色
     */
    public void setLinkageColor(int linkageColor) {
        mLinkageColor = linkageColor;
    }


    public void setDisplayMode(DisplayMode mode) {
        this.curDisplayMode = mode;
        // invalidate schedules onDraw, so the new mode shows without the caller asking for a
        // redraw.
        invalidate();
    }
}
