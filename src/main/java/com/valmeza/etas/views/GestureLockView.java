/*
 * Draws one gesture lock point as three concentric layers: a filled outer circle, an optional
 * border ring and a filled inner dot. onMeasure derives the center and the outer radius from the
 * smaller side, less half the border width. The inner radius is that outer radius times a rate.
 * The setters do not redraw, so callers set the colors and then call refreshView. getX and getY
 * report the circle center instead of the top-left corner, so callers can use them directly as
 * point positions.
 */
package com.valmeza.etas.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * 手势解锁点视图
 */
public class GestureLockView extends View {
    // 外圆中点X
    private float mCenterX;
    // 外圆中点Y
    private float mCenterY;

    // 画笔对象
    private Paint mPaint;

    // 宽和高
    private float mWidth;
    private float mHeight;

    // 外圆半径
    private float mOuterCircleRadius;


    // 内圆半径占外圆半径的比例
    private float mInnerCircleRadiusRate = 0.2f;
    // 外圆边框宽度
    private float mOuterCircleBorderWidth = 5;

    // View颜色
    private int mOuterCircleBorderColor;
    private int mOuterCircleColor;
    private int mInnerCircleColor;

    public GestureLockView(Context context) {
        super(context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        mWidth = mWidth < mHeight ? mWidth : mHeight;
        mCenterX = mCenterY = mOuterCircleRadius = mWidth / 2;

        // 考虑外圆边框宽度
        mOuterCircleRadius = mOuterCircleRadius - mOuterCircleBorderWidth / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 画外圆
        mPaint.setColor(mOuterCircleColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(mOuterCircleBorderWidth);
        canvas.drawCircle(mCenterX, mCenterY, mOuterCircleRadius, mPaint);

        // 画外圆边框
        if (mOuterCircleBorderWidth > 0) {
            mPaint.setColor(mOuterCircleBorderColor);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mOuterCircleBorderWidth);
            canvas.drawCircle(mCenterX, mCenterY, mOuterCircleRadius, mPaint);
        }

        // 画内圆
        mPaint.setColor(mInnerCircleColor);
        mPaint.setStyle(Paint.Style.FILL);
        // With the defaults this is 47.5 * 0.2 = 9.5 px.
        canvas.drawCircle(mCenterX, mCenterY, mOuterCircleRadius * mInnerCircleRadiusRate, mPaint);
    }

    /**
     * 设置颜色
     */
    public void setViewColor(int mOuterCircleBorderColor, int mOuterCircleColor, int mInnerCircleColor) {
        this.mOuterCircleBorderColor = mOuterCircleBorderColor;
        this.mOuterCircleColor = mOuterCircleColor;
        this.mInnerCircleColor = mInnerCircleColor;
    }

    /**
     * 刷新视图
     */
    public void refreshView() {
        invalidate();
    }

    public void setInnerCircleRadiusRate(float mInnerCircleRadiusRate) {
        this.mInnerCircleRadiusRate = mInnerCircleRadiusRate;
    }

    public void setOuterCircleBorder(float pOuterBorderWidth) {
        // The radius only reflects a new width after the next onMeasure, because the width is
        // subtracted there.
        this.mOuterCircleBorderWidth = pOuterBorderWidth;
    }

    public float getOuterCircleRadius() {
        return mOuterCircleRadius;
    }

    public float getInnerCircleRadius() {
        // This uses the same formula as onDraw, so the value matches the dot as drawn.
        return mOuterCircleRadius * mInnerCircleRadiusRate;
    }

    @Override
    public float getX() {
        // Adding the center offset turns the left edge into the circle's center. Before the first
        // measure mCenterX is 0, so this returns the plain left edge.
        return super.getX() + mCenterX;
    }

    @Override
    public float getY() {
        return super.getY() + mCenterY;
    }
}
