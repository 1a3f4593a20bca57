/*
 * Shows a square grid of GestureIndicatorView circles that previews a gesture pattern. The
 * constructor reads the grid size, circle radius and two colors from XML attributes. The first
 * measure pass then creates the grid, chaining each cell to its neighbours with RelativeLayout
 * rules. After that, setIndicator switches chosen cells to the prompt look and setDefaultIndicator
 * turns every cell back. Both need the grid to exist, so they must only be called after the view
 * has been measured once.
 */
package com.valmeza.etas.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.valmeza.etas.R;
import com.valmeza.etas.utils.MyLog;

import java.util.List;

/**
 * 指示密码
 */
public class GestureIndicatorGroup extends RelativeLayout {
    /**
     * 默认九宫格行列数
     */
    private int mGridSize = 3;

    /**
     * 指示圆半径
     */
    private float mCircleRadius = 5;

    /**
     * 指示标识视图
     */
    private GestureIndicatorView[] mIndicatorViews;
    /**
     * 默认颜色
     */
    private int mDefaultColor;
    /**
     * 提示颜色
     */
    private int mPromptColor;

    /**
     * With only this two-argument constructor, the view is built by layout inflation or with an
     * explicit attribute set.
     */
    public GestureIndicatorGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttribute(context, attrs);
    }

    /**
     * 初始化属性
     */
    private void initAttribute(Context context, AttributeSet attrs) {
        // Each read falls back to the field's current value, so the grid size defaults to 3 and
        // the radius to 5, while both colors fall back to 0 because those fields start unset.
        TypedArray indicatorAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.GestureIndicatorGroup);
        mGridSize = indicatorAttrs.getInt(
                R.styleable.GestureIndicatorGroup_gesture_indicator_grid_size,
                mGridSize);
        mCircleRadius = indicatorAttrs.getDimension(
                R.styleable.GestureIndicatorGroup_gesture_indicator_circle_radius,
                mCircleRadius);
        mDefaultColor = indicatorAttrs
                .getColor(
                        R.styleable.GestureIndicatorGroup_gesture_indicator_default_color,
                        mDefaultColor);
        mPromptColor = indicatorAttrs
                .getColor(
                        R.styleable.GestureIndicatorGroup_gesture_indicator_prompt_color,
                        mPromptColor);

        // Recycling returns the TypedArray to the framework, so it must come after every attribute
        // read above.
        indicatorAttrs.recycle();
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float width = MeasureSpec.getSize(widthMeasureSpec);
        float height = MeasureSpec.getSize(heightMeasureSpec);

        // onMeasure can run many times, but initLockView only builds the cells on the first call.
        initLockView(width, height);
    }

    /**
     * 初始化解锁视图
     */
    private void initLockView(float width, float height) {

        // The null check keeps repeated measure passes from adding a second set of cells.
        if (mIndicatorViews == null) {
            // 初始化解锁点View
            mIndicatorViews = new GestureIndicatorView[mGridSize * mGridSize];

            // 每个宽高
            int margin = (int) (mCircleRadius * 1.5);
            // The cast applies to (radius + margin) before doubling. With radius 5 the margin is
            // (int)7.5 = 7 and the cell is 12*2 = 24 px, and the margin below puts cells 38 px
            // apart.
            int cellSize = (int) (mCircleRadius + margin) * 2;

            for (int i = 0; i < mIndicatorViews.length; i++) {
                GestureIndicatorView indicatorView = new GestureIndicatorView(getContext());
                mIndicatorViews[i] = indicatorView;
                // Ids run from 1 to n, which matches the 1-based numbers that setIndicator
                // accepts.
                indicatorView.setId(i + 1);//在ViewGroup里面所有的View需要有一个唯一的id
                indicatorView.setDefaultColor(mDefaultColor);
                indicatorView.setLinkageColor(mPromptColor);

                LayoutParams lockerParams = new LayoutParams(
                        cellSize,
                        cellSize);

                //非行首的放在前一个的右边
                if (i % mGridSize != 0) {
                    lockerParams.addRule(RelativeLayout.RIGHT_OF, mIndicatorViews[i - 1].getId());
                }
                //第二行后设置在上一行下面
                if (i > mGridSize - 1) {
                    // With a grid of 3, index 4 is right of index 3 and below index 1, which makes
                    // it the center cell.
                    lockerParams.addRule(RelativeLayout.BELOW, mIndicatorViews[i - mGridSize].getId());
                }

                lockerParams.setMargins(margin, margin, margin, margin);

                addView(indicatorView, lockerParams);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * 绘制提示标识
     *
     * @param linkages 需要提示的点的编号（从1开始）
     */
    public void setIndicator(List<Integer> linkages) {
        // Numbers above the cell count are logged and skipped. A zero or negative number, a null
        // list or a null element throws, and the catch stops every remaining entry. Cells already
        // in prompt mode stay that way until setDefaultIndicator runs. For example, [1, 5, 9] on a
        // 3x3 grid lights indices 0, 4 and 8, the diagonal.
        try {
            for (int i = 0; i < linkages.size(); i++) {
                if (linkages.get(i) > mIndicatorViews.length) {
                    MyLog.error("LinkageGroup autoLinkage error: index is " + i + ", maxNumber is " + mIndicatorViews.length);
                    continue;
                }

                GestureIndicatorView indicatorView = mIndicatorViews[linkages.get(i) - 1];
                indicatorView.setDisplayMode(GestureIndicatorView.DisplayMode.PROMPT);
            }
        } catch (Exception e) {
            MyLog.debug("LinkageGroup autoLinkage error: " + e.getMessage());
        }
    }

    /**
     * 恢复默认标识
     */
    public void setDefaultIndicator() {
        // Every cell returns to the outlined default look, clearing whatever setIndicator marked.
        for (GestureIndicatorView linkageView : mIndicatorViews) {
            linkageView.setDisplayMode(GestureIndicatorView.DisplayMode.DEFAULT);
        }

    }

}
