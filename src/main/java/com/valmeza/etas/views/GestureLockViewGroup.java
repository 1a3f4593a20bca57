package com.valmeza.etas.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.valmeza.etas.R;

import java.util.ArrayList;
import java.util.List;

public class GestureLockViewGroup extends RelativeLayout {

    private OnPatternListener patterListener;

    public enum DisplayMode {
        DEFAULT,
        NORMAL,
        ERROR
    }

    /**
     * Width and height of each lock view
     */
    private int mLockViewWidth;

    //Color of unselect mode
    private int mUnSelectInnerCircleColor=getResources()
            .getColor(R.color.gesture_unselect_inner_circle_color);
    private int mUnSelectOuterCircleColor=getResources()
            .getColor(R.color.gesture_unselect_outer_circle_color);
    private int mUnSelectOuterCircleBorderColor=getResources()
            .getColor(R.color.gesture_unselect_outer_circle_border_color);

    //Color of select mode
    private int mSelectInnerCircleColor=getResources()
            .getColor(R.color.gesture_select_inner_circle_color);
    private int mSelectOuterCircleColor=getResources()
            .getColor(R.color.gesture_select_outer_circle_color);
    private int mSelectOuterCircleBorderColor=getResources()
            .getColor(R.color.gesture_select_outer_circle_border_color);


    //Color of wrong mode
    private int mWrongInnerCircleColor=getResources()
            .getColor(R.color.gesture_wrong_inner_circle_color);
    private int mWrongOuterCircleColor=getResources()
            .getColor(R.color.gesture_wrong_outer_circle_color);
    private int mWrongOuterCircleBorderColor=getResources()
            .getColor(R.color.gesture_wrong_outer_circle_border_color);

    //Radius rate of inner in outer
    private float mInnerCircleRadiusRate=0.2f;

    //Border width of outer circle
    private float mOuterCircleBorderWidth=5;

    //The rate of path width and inner circle radius
    private float mPathWidthRate=5;

    //Path color stay is inner or outer circle
    private boolean mPathInCircle=false;


    //The rate of margin between lockPatternViews
    private double mMarginRate=1.4;

    //Setting start point and following position
    private Paint mPaint;
    private Path mPath;
    private Point mTmpTarget=new Point();


    //default gridSize 3, like a sudoku
    private int mGridSize=3;
    private boolean showPath = true;
    //Save the lock pattern views id in turn
    private List<Integer> mChoose=new ArrayList<>();
    //Gesture password views set
    private GestureLockView[] mGestureLockViews;

    //Judge if it is finger-moving
    private boolean isActionMove=false;
    //Judge if finger is up
    private boolean isActionUp=true;

    //Handler to reset password-setting mode
    private Handler mHandler=new Handler();
    //Current type of displayMode
    private DisplayMode curDisplayMode;
    //Recent type of displayMode
    private DisplayMode tmpDisplayMode;
    //Rest password mode method
    private Runnable mResetPatternRunnable=new Runnable() {
        @Override
        public void run() {
            setPattern(tmpDisplayMode);
        }
    };


    public GestureLockViewGroup(Context context){
        this(context,null);
    }
    public GestureLockViewGroup(Context context, AttributeSet attrs){
        super(context,attrs);
        initAttribute(context,attrs);
        initPaints();
    }

    //Read the styled attributes
    private void initAttribute(Context context,AttributeSet attrs){
        TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.GestureLockViewGroup);
        mSelectInnerCircleColor=a.getColor(R.styleable.GestureLockViewGroup_select_inner_circle_color,mSelectInnerCircleColor);
        mSelectOuterCircleColor=a.getColor(R.styleable.GestureLockViewGroup_select_outer_circle_color,mSelectOuterCircleColor);
        mSelectOuterCircleBorderColor=a.getColor(R.styleable.GestureLockViewGroup_select_outer_circle_border_color,mSelectOuterCircleBorderColor);
        mUnSelectInnerCircleColor=a.getColor(R.styleable.GestureLockViewGroup_unselect_inner_circle_color,mUnSelectInnerCircleColor);
        mUnSelectOuterCircleColor=a.getColor(R.styleable.GestureLockViewGroup_unselect_outer_circle_color,mUnSelectOuterCircleColor);
        mUnSelectOuterCircleBorderColor=a.getColor(R.styleable.GestureLockViewGroup_unselect_outer_circle_border_color,mUnSelectOuterCircleBorderColor);
        mWrongInnerCircleColor=a.getColor(R.styleable.GestureLockViewGroup_wrong_inner_circle_color,mWrongInnerCircleColor);
        mWrongOuterCircleColor=a.getColor(R.styleable.GestureLockViewGroup_wrong_outer_circle_color,mWrongOuterCircleColor);
        mWrongOuterCircleBorderColor=a.getColor(R.styleable.GestureLockViewGroup_wrong_outer_circle_border_color,mWrongOuterCircleBorderColor);
        mInnerCircleRadiusRate=a.getFloat(R.styleable.GestureLockViewGroup_inner_circle_radius_rate,mInnerCircleRadiusRate);
        mOuterCircleBorderWidth=a.getDimension(R.styleable.GestureLockViewGroup_outer_circle_border_width,mOuterCircleBorderWidth);
        mPathWidthRate=a.getFloat(R.styleable.GestureLockViewGroup_path_width_rate,mPathWidthRate);
        mPathInCircle=a.getBoolean(R.styleable.GestureLockViewGroup_path_in_circle,mPathInCircle);
        mGridSize=a.getInt(R.styleable.GestureLockViewGroup_gesture_grid_size,mGridSize);

        a.recycle();
    }
    private void initPaints(){
        mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);

        mPath=new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float minWidth = MeasureSpec.getSize(widthMeasureSpec);
        float minHeight = MeasureSpec.getSize(heightMeasureSpec);

        initLockView(minWidth,minHeight);
    }
    private void initLockView(float minWidth, float minHeight) {
        if(mGestureLockViews==null){
            // Runs only on the first measure pass. onMeasure can be called many times, and
            // rebuilding would add a second set of children, so the grid size and layout are fixed
            // after the first call.
            mGestureLockViews=new GestureLockView[mGridSize*mGridSize];
            //Get width of every lockview
            mLockViewWidth= (int)( minWidth*mMarginRate*1.0f/((mMarginRate+1)*mGridSize+1));
            //Get margin between tow views
            int marginBetweenLockView=(int)(mLockViewWidth/mMarginRate);

            //Change path width,according by rate between path and inner circle
            if(mPathInCircle){
                // With the path inside the circle, the stroke scales with the inner circle radius.
                // For example, (170-5)/2 = 82.5, then 82.5*0.2*5 = 82.5 px.
                float innerCircleRadius=(mLockViewWidth-mOuterCircleBorderWidth)/2.0f;
                mPaint.setStrokeWidth(mInnerCircleRadiusRate*innerCircleRadius*mPathWidthRate);
            }else{
                mPaint.setStrokeWidth(mOuterCircleBorderWidth*mPathWidthRate);
            }

            //Set parameters of every lockpatternview
            for (int i=0;i<mGestureLockViews.length;i++){
                //Create new instance of GestureLockView
                mGestureLockViews[i]=new GestureLockView(getContext());
                //Set style of class to UnSelect
                mGestureLockViews[i].setViewColor(
                        mUnSelectOuterCircleBorderColor,
                        mUnSelectOuterCircleColor,
                        mUnSelectInnerCircleColor
                );
                mGestureLockViews[i].setInnerCircleRadiusRate(mInnerCircleRadiusRate);
                mGestureLockViews[i].setOuterCircleBorder(mOuterCircleBorderWidth);

                //Set Id
                mGestureLockViews[i].setId(i+1);

                //Set Margin
                RelativeLayout.LayoutParams lockerParams = new RelativeLayout.LayoutParams(mLockViewWidth,mLockViewWidth);
                //Not first column, set Id of left view
                if((i%mGridSize)!=0){
                    lockerParams.addRule(RelativeLayout.RIGHT_OF,mGestureLockViews[i-1].getId());
                }
                //Not first row, set Id of upper view
                if(i>mGridSize-1){
                    lockerParams.addRule(RelativeLayout.BELOW,mGestureLockViews[i-mGridSize].getId());
                }
                //Set margin of 4 sides
                int rightMargin=marginBetweenLockView;
                int bottomMargin=marginBetweenLockView;
                int leftMargin=0;
                int topMargin=0;
                // Only the first row gets a top margin and only the first column gets a left
                // margin. Every cell has right and bottom margins, so there are exactly
                // mGridSize+1 gaps per axis, as the width formula expects.
                if(i<mGridSize){
                    topMargin=marginBetweenLockView;
                }
                if(i%mGridSize==0){
                    leftMargin=marginBetweenLockView;
                }
                lockerParams.setMargins(leftMargin,topMargin,rightMargin,bottomMargin);
                addView(mGestureLockViews[i],lockerParams);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x=event.getX();
        float y=event.getY();

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                handleActionDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                handleActionMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
                handleActionUp();
                break;
        }

        //Refresh View
        invalidate();
        // Returning true claims the gesture, so the following MOVE and UP events are delivered
        // here.
        return true;
    }

    private void handleActionDown(float x, float y) {
        isActionMove = false;
        isActionUp = false;
        mChoose.clear();
        mPath.reset();
        // DEFAULT recolours every cell as unselected. dispatchDraw also skips the path in this
        // mode until the first move.
        setPattern(DisplayMode.DEFAULT);
        if (patterListener != null) {
            patterListener.onPatternStart();
        }
    }

    private void handleActionMove(float x, float y) {
        isActionMove = true;
        int tmpX = (int) x;
        int tmpY = (int) y;
        // Switches to NORMAL on every move event, which repaints the chosen cells and sets the
        // path colour.
        setPattern(DisplayMode.NORMAL);

        GestureLockView child;
        if((child=findLockView(tmpX,tmpY)) != null){
            int cId = child.getId();
            // A cell is added only once per gesture. Passing over it again does nothing.
            if (!mChoose.contains(cId)) {
                /* avoid multiple processing of same lockview */
                int subCId;
                // When the finger jumps past cells on a straight row, column or diagonal, the
                // cells in between are selected first, in order. Each added cell becomes the new
                // last cell, which moves one step closer to cId. The loop ends once checkChoose
                // reports an adjacent or non-aligned step, or a cell already chosen.
                while ((subCId = checkChoose(cId)) != -1 && !mChoose.contains(subCId)) {
                    GestureLockView subChild = mGestureLockViews[subCId - 1];
                    addSelectedLockView(subChild);
                }
                addSelectedLockView(child);
            }
        }

        //Handle to set end position
        mTmpTarget.x = tmpX;
        mTmpTarget.y = tmpY;
    }

    private void addSelectedLockView(GestureLockView lockView){
        mChoose.add(lockView.getId());
        lockView.setViewColor(
                mSelectOuterCircleBorderColor,
                mSelectOuterCircleColor,
                mSelectInnerCircleColor
        );
    }

    private void handleActionUp() {
        isActionMove=false;
        isActionUp=true;
        // An empty gesture, a tap between cells, does not call onPatternComplete. The listener
        // receives mChoose itself, which the next ACTION_DOWN clears.
        if(patterListener!= null && mChoose.size()>0) {
            patterListener.onPatternComplete(mChoose);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The lines are drawn after the children so that they appear on top of the circles.
        super.dispatchDraw(canvas);

        //Refresh every lock view
        for(GestureLockView gestureLockView:mGestureLockViews){
            gestureLockView.refreshView();
        }

        if (showPath) {
            if (curDisplayMode == DisplayMode.DEFAULT) {
                return;
            }
            if (mChoose.isEmpty()) {
                return;
            }


            GestureLockView preLockView=mGestureLockViews[mChoose.get(0)-1];
            for(int i=1;i<mChoose.size();i++){
                GestureLockView lockView = mGestureLockViews[mChoose.get(i)-1];
                drawLine(preLockView,lockView,canvas,mPaint);
                preLockView=lockView;
            }
            // The trailing segment to the finger is drawn only while the finger is down and has
            // moved.
            if(isActionMove && !isActionUp){
                drawLineFollowFinger(preLockView,mTmpTarget,canvas,mPaint);
            }
        }
    }


    private void drawLine(GestureLockView preView,GestureLockView nextView, Canvas canvas, Paint paint){
        if(mPathInCircle){
            drawLineIncludeCircle(preView,nextView,canvas,paint);
        }else{
            drawLineNotIncludeCircle(preView,nextView,canvas,paint);
        }
    }

    private void drawLineFollowFinger(GestureLockView preLockView, Point moving, Canvas canvas, Paint paint) {
        if(mPathInCircle){
            drawLineFollowFingerIncludeCircle(preLockView,moving,canvas,paint);
        }else{
            drawLineFollowFingerNotIncludeCircle(preLockView,moving,canvas,paint);
        }
    }

    private float getDistanceBetweenPoints(float firX,float firY,float lasX,float lasY){
        return (float) Math.sqrt(Math.pow(Math.abs(lasX-firX),2)+Math.pow(Math.abs(lasY-firY),2));
    }

    //Draw line from the center of finger-knuckle to finger-center
    private void drawLineIncludeCircle(GestureLockView preView,GestureLockView nextView,Canvas canvas,Paint paint){
        canvas.drawLine(preView.getX(),preView.getY(),nextView.getX(),nextView.getY(),paint);
    }

    //Draw line from the border of pre-knuckle to the next knuckle
    private void drawLineNotIncludeCircle(GestureLockView preView,GestureLockView nextView,Canvas canvas,Paint paint){
        float distance=getDistanceBetweenPoints(preView.getX(),preView.getY(),nextView.getX(),nextView.getY());
        // Both ends are pulled in by the outer radius along the line, so the segment runs from
        // edge to edge instead of from centre to centre.
        float preStartX=preView.getOuterCircleRadius()/distance*(nextView.getX()-preView.getX())+preView.getX();
        float preStartY=preView.getOuterCircleRadius()/distance*(nextView.getY()-preView.getY())+preView.getY();
        float preStopX=(distance-preView.getOuterCircleRadius())/distance*(nextView.getX()-preView.getX())+preView.getX();
        float preStopY=(distance-preView.getOuterCircleRadius())/distance*(nextView.getY()-preView.getY())+preView.getY();
        canvas.drawLine(preStartX,preStartY,preStopX,preStopY,paint);
    }

    //Draw line from finger-knuckle centre to finger centre, include follow-moving process
    private void drawLineFollowFingerIncludeCircle(GestureLockView preLockView,Point moving,Canvas canvas,Paint paint){
        canvas.drawLine(preLockView.getX(),preLockView.getY(),moving.x,moving.y,paint);
    }

    //Draw line from finger-knuckle outside pre-border to finger centre, include follow-moving process
    private void drawLineFollowFingerNotIncludeCircle(GestureLockView preLockView,Point moving,Canvas canvas,Paint paint){
        float distance=getDistanceBetweenPoints(preLockView.getX(),preLockView.getY(),moving.x,moving.y);
        // Nothing is drawn while the finger is still within the outer radius of the last cell,
        // because the segment would have no length or point backwards.
        if(distance>preLockView.getOuterCircleRadius()){
            float preStartX=preLockView.getOuterCircleRadius()/distance*(moving.x-preLockView.getX())+preLockView.getX();
            float preStartY=preLockView.getOuterCircleRadius()/distance*(moving.y-preLockView.getY())+preLockView.getY();
            canvas.drawLine(preStartX,preStartY,moving.x,moving.y,paint);
        }
    }

    /**
     * Sets both the path paint colour and the cell colours for the mode. postInvalidate lets this
     * be called from the delayed runnable or from another thread.
     */
    public void setPattern(DisplayMode mode){
        curDisplayMode=mode;

        switch (mode){
            case DEFAULT:
                if(mPathInCircle){
                    mPaint.setColor(mSelectInnerCircleColor);
                }else {
                    mPaint.setColor(mSelectOuterCircleBorderColor);
                }
                for (GestureLockView lockView : mGestureLockViews) {
                    lockView.setViewColor(
                            mUnSelectOuterCircleBorderColor,
                            mUnSelectOuterCircleColor,
                            mUnSelectInnerCircleColor
                    );
                }
                break;
            case NORMAL:
                if(mPathInCircle){
                    mPaint.setColor(mSelectInnerCircleColor);
                }else {
                    mPaint.setColor(mSelectOuterCircleBorderColor);
                }
                for (GestureLockView lockView : mGestureLockViews) {
                    // NORMAL and ERROR recolour only the chosen cells. Other cells keep whatever
                    // colour they last had.
                    if(mChoose.contains(lockView.getId())){
                        lockView.setViewColor(
                                mSelectOuterCircleBorderColor,
                                mSelectOuterCircleColor,
                                mSelectInnerCircleColor
                        );
                    }

                }
                break;
            case ERROR:
                if(mPathInCircle){
                    mPaint.setColor(mWrongInnerCircleColor);
                }else {
                    mPaint.setColor(mWrongOuterCircleBorderColor);
                }

                for (GestureLockView lockView : mGestureLockViews) {
                    if(mChoose.contains(lockView.getId())){
                        lockView.setViewColor(
                                mWrongOuterCircleBorderColor,
                                mWrongOuterCircleColor,
                                mWrongInnerCircleColor
                        );
                    }
                }
                break;
        }
        //Redraw the view
        postInvalidate();
    }


    /**
     * Initialize method of selected color
     * @param innerCircleColor selected inner circle color
     * @param outerCircleColor selected outer circle(fill) color
     * @param outerCircleBorderColor selected outer circle border(stroke) color
     */
    public void setSelectColor(int innerCircleColor,int outerCircleColor,int outerCircleBorderColor){
        // Stores colours only. Existing cells pick them up the next time they are selected or
        // setPattern is called.
        this.mSelectInnerCircleColor = innerCircleColor;
        this.mSelectOuterCircleColor = outerCircleColor;
        this.mSelectOuterCircleBorderColor = outerCircleBorderColor;
    }

    /**
     * Initialize method of non selected color
     * @param innerCircleColor non selected inner circle color
     * @param outerCircleColor non selected outer circle(fill) color
     * @param outerCircleBorderColor non selected outer circle border(stroke) color
     */
    public void setUnSelectColor(int innerCircleColor,int outerCircleColor,int outerCircleBorderColor){
        this.mUnSelectInnerCircleColor = innerCircleColor;
        this.mUnSelectOuterCircleColor = outerCircleColor;
        this.mUnSelectOuterCircleBorderColor = outerCircleBorderColor;
    }

    /**
     * Initialize method of error(selected wrong) color
     * @param innerCircleColor error inner circle color
     * @param outerCircleColor error outer circle(fill) color
     * @param outerCircleBorderColor error outer circle border(stroke) color
     */
    public void setWrongColor(int innerCircleColor,int outerCircleColor,int outerCircleBorderColor){
        this.mWrongInnerCircleColor = innerCircleColor;
        this.mWrongOuterCircleColor = outerCircleColor;
        this.mWrongOuterCircleBorderColor = outerCircleBorderColor;
    }

    /**
     * remove password-setting callback in time
     */
    public void removePatternRunnable(){
        // Removal goes through the view's own queue because postPatternRunnable posts through the
        // view and not through mHandler.
        if(mHandler!=null && mResetPatternRunnable != null){
            // the runnable is posted through the view, so remove it there
            removeCallbacks(mResetPatternRunnable);
        }

    }

    /**
     * Re-setting method of password-setting mode
     * @param displayMode mode type
     * @param duration runnable delay time
     */
    public void postPatternRunnable(DisplayMode displayMode, long duration){
        tmpDisplayMode = displayMode;
        // Any pending reset is cancelled first, so only the latest requested mode is applied after
        // the delay.
        removeCallbacks(mResetPatternRunnable);
        postDelayed(mResetPatternRunnable,duration);
    }

    /**
     * Set password response listener
     * patternStart在点击事件开始时触发
     * patternComplete在点击事件结束时触发，并返回点击的路径
     * @param listener password listener
     */
    public void setOnPatternListener(OnPatternListener listener){
        patterListener=listener;
    }

    public void setShowPath(boolean showPath) {
        this.showPath = showPath;
    }

    //Find correct lockview by coordinate
    private GestureLockView findLockView(int x, int y) {
        for(GestureLockView gestureLockView:mGestureLockViews){
            if (isPointInView(gestureLockView,x,y)) {
                return gestureLockView;
            }
        }
        return null;
    }
    private boolean isPointInView(GestureLockView v,int x,int y){
        // The hit area is inset by 15% of the cell width on each side. For example, a 170 px cell
        // gives space 25 and a 120 px square target, which lets a diagonal stroke pass between
        // cells without selecting them.
        int space = (int) (mLockViewWidth*0.15);
        return x>=v.getLeft()+space && x<=v.getRight()-space
                && y>=v.getTop()+space && y<=v.getBottom()-space;
    }

    /**
     * Returns the id of the first cell strictly between the last chosen cell and cId, or -1 if
     * there is none. Ids map to column (id-1)%mGridSize and row (id-1)/mGridSize.
     */
    private int checkChoose(int cId) {
        if (mChoose == null || mChoose.size() < 1) {
            return -1;
        }
        int lastCid = mChoose.get(mChoose.size() - 1);
        int lastCidX = (lastCid - 1) % mGridSize;
        int lastCidY = (lastCid - 1) / mGridSize;
        int currentCidX = (cId - 1) % mGridSize;
        int currentCidY = (cId - 1) / mGridSize;

        /*  the rp of x and y: {-1, 0, 1} */
        int rpX = compare(lastCidX, currentCidX);
        int rpY = compare(lastCidY, currentCidY);
        // These are the absolute column and row distances, because multiplying by the direction
        // sign makes them zero or positive.
        int minusX = (currentCidX - lastCidX) * rpX;
        int minusY = (currentCidY - lastCidY) * rpY;
        int n = 1;
        // n is the smaller of the two distances, which is the step count if the move is a true
        // diagonal.
        if (minusX > minusY) {
            n = minusY;
        } else{
            n = minusX;
        }

        // If either distance is 1, there is no cell strictly between them that lies on the grid.
        // For example, a move of one column and two rows returns -1.
        if(minusX == 1 || minusY == 1){
            return -1;
        }else if (rpX == 0 || rpY == 0) {
            // For a straight row or column move, this returns the next cell one step toward cId.
            // For example, on a 3x3 grid, last=1 and cId=3 gives 2.
            return (lastCidX + rpX) + (lastCidY + rpY) * mGridSize + 1;
        } else if (n > 1 && minusX % n == 0
                && minusY % n == 0) {
            // For a diagonal, this returns the cell one n-th of the way toward cId. For example,
            // last=1 and cId=9 gives minusX=minusY=n=2, so (0+1)+(0+1)*3+1 = 5.
            return (lastCidX + minusX / n * rpX)
                    + (lastCidY + minusY / n * rpY) * mGridSize + 1;
        }

        return -1;
    }

    /**
     * Returns the direction from i to j: 1 if j is larger, -1 if smaller, and 0 if equal.
     */
    private int compare(int i, int j) {
        if (j > i)
            return 1;
        else if (j < i)
            return -1;
        else
            return 0;
    }

    public interface OnPatternListener{
        void onPatternStart();
        void onPatternComplete(List<Integer> pattern);
    }
}
