/*
 * Renders a fixed-count PIN entry field: the EditText still holds the text, but its normal text,
 * cursor and background are suppressed, and onDraw paints a row of square slots instead (one
 * outlined frame with dividers, or one outlined circle per slot) plus a filled dot for each
 * character entered. Styling comes from XML attributes read once in the constructor, before the
 * paints are built from them. onSizeChanged fixes the drawn width from the view height and centres
 * it, and each onDraw derives the slot width from that. A TextWatcher caps the text at
 * mPasswordNumber characters and reports changes and completion to the single registered
 * OnTextInputListener.
 */
package com.valmeza.etas.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.valmeza.etas.R;

public class PasswordEditText extends EditText {

    private Paint mRectPaint, mPasswordPaint;
    /**
     * width is the drawn row width set in onSizeChanged, not the view width; height is the view
     * height.
     */
    private int width, height;                  //控件的宽和高
    /**
     * Left offset that centres the row when the view is wider than it; otherwise it stays 0 and
     * the row starts at the left edge.
     */
    private int startX = 0;                     //开始绘制矩形的坐标
    /**
     * Not read from attributes; the length cap, the listener check and every drawing loop use this
     * count.
     */
    private int mPasswordNumber = 6;            //密码个数,默认6个

    /**
     * Recomputed at the start of each onDraw; the drawing helpers read it afterwards, so they must
     * run after that step.
     */
    private int mPasswordItemWidth;             //密码框的宽度
    private int mBackgroundColor = Color.parseColor("#FF9BCFDE");   //矩形背景线条颜色，默认浅蓝色
    /**
     * The dp defaults here and for the divider and dot sizes are converted to pixels by dip2px in
     * initAttribute, after which these fields hold pixels.
     */
    private int mBackgroundStrokeWidth = 1;            //矩形线条宽度，默认1dp
    private int mBackgroundRadius = 0;                 //矩形背景圆角半径，默认0dp

    /**
     * Copies the default colour at construction, before initAttribute runs, so a backgroundColor
     * set in XML does not carry over to this field.
     */
    private int mDivisionLineColor = mBackgroundColor;              //矩形分隔线颜色，默认同矩形框线条颜色一样
    private int mDivisionLineStrokeWidth = 1;            //矩形分隔线线条宽度，默认1dp

    private int mPasswordColor = Color.parseColor("#000000");       //密码颜色，默认黑色

    private int mPasswordRadius = 4;                   //密码半径，默认4dp

    /**
     * Compared with the Style values in onDraw; any other integer draws no frame but still draws
     * the dots.
     */
    private int mBackgroundStyle = Style.RECT.getValue();                //隐藏框样式，0 表示矩形，1表示圆形，默认是矩形框

    private OnTextInputListener mListener;

    /**
     * Maps the two frame styles to the integers stored in the backgroundStyle attribute.
     */
    private enum Style {
        RECT(0),
        CIRCLE(1);
        final int nativeInt;

        Style(int i) {
            this.nativeInt = i;
        }

        int getValue() {
            return nativeInt;
        }
    }

    public PasswordEditText(Context context) {
        this(context, null);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes must be read before initPaint, which copies the resolved colours into the
        // paints.
        initAttribute(context, attrs);
        this.setCursorVisible(false);
        this.setInputType(InputType.TYPE_NULL);  //设置输入类型为空，这样弹出键盘就不可以输入
        // With no background, only what onDraw paints is visible.
        this.setBackground(null);

        initPaint();
        initListener();
    }

    private void initAttribute(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PasswordEditText);
        mBackgroundStyle = a.getInt(R.styleable.PasswordEditText_backgroundStyle, mBackgroundStyle);   //隐藏框样式，默认是矩形框
        mBackgroundStrokeWidth = (int) a.getDimension(R.styleable.PasswordEditText_backgroundStrokeWidth, dip2px(mBackgroundStrokeWidth));             //矩形线条宽度
        mBackgroundColor = a.getColor(R.styleable.PasswordEditText_backgroundColor, mBackgroundColor);  //矩形线条颜色，默认浅蓝色
        // The default is 0 pixels, which selects the square-cornered drawRect branch.
        mBackgroundRadius = (int) a.getDimension(R.styleable.PasswordEditText_backgroundRadius, 0);                     //矩形背景圆角半径，默认0dp

        mDivisionLineStrokeWidth = (int) a.getDimension(R.styleable.PasswordEditText_divisionLineStrokeWidth, dip2px(mDivisionLineStrokeWidth));           //矩形分隔线线条宽度，默认1dp
        mDivisionLineColor = a.getColor(R.styleable.PasswordEditText_divisionLineColor, mDivisionLineColor);        //矩形分隔线颜色，默认同矩形框线条颜色一样

        mPasswordColor = a.getColor(R.styleable.PasswordEditText_passwordColor, mPasswordColor);       //密码颜色，默认黑色
        mPasswordRadius = (int) a.getDimension(R.styleable.PasswordEditText_passwordRadius, dip2px(mPasswordRadius));     //密码半径，默认4dp

        // TypedArray instances are pooled, so this one is released once every value has been read.
        a.recycle();
    }

    private void initPaint() {
        mRectPaint = new Paint();
        mRectPaint.setAntiAlias(true);
        mRectPaint.setDither(true);
        mRectPaint.setColor(mBackgroundColor);

        mPasswordPaint = new Paint();
        mPasswordPaint.setAntiAlias(true);
        mPasswordPaint.setDither(true);
        mPasswordPaint.setColor(mPasswordColor);
    }

    private void initListener() {
        this.addTextChangedListener(textWatcher);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        // Length seen at the previous call, used to tell a change that stays at full length from
        // one that leaves or reaches it.
        private int textLen = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int selectionStart = getSelectionStart();
            int selectionEnd = getSelectionEnd();
            String text = getText().toString();
            int textLength = text.length();

            // Keeps the text at most mPasswordNumber long by deleting the character before the
            // caret. With the caret at 0, as after setText, the characters past the slots go.
            if (textLength > mPasswordNumber) {
                if (selectionStart > 0) {
                    // Removes the character just before the caret, plus any selected range. This
                    // edit re-enters afterTextChanged, and that nested call sees the trimmed text.
                    s.delete(selectionStart - 1, selectionEnd);
                } else {
                    s.delete(mPasswordNumber, textLength);
                }
            }

            String editable = s.toString();
            int length = editable.length();

            /* 当增加和减少密码的时候才回调，只有挂接了OnTextInputListener接口才有效*/
            if (length < mPasswordNumber || textLen < mPasswordNumber) {
                // Example with 6 slots: going from 5 to 6 characters fires onTextChanged and then
                // onInputFinish; a 7th character trimmed back to 6 finds both lengths at 6 and
                // fires nothing; deleting from 6 to 5 fires onTextChanged.
                if (mListener != null) {
                    mListener.onTextChanged(editable);
                    if (length == mPasswordNumber) {
                        mListener.onInputFinish(editable);
                    }
                }
            }
            // Set after the callbacks so that the next call compares against this length.
            textLen = length;
        }
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        height = h;
        // Each slot is as wide as the view is tall. Example: h=100, 6 slots and a 2 px frame
        // stroke give 601; an 800 px wide view then gets startX=(800-601)/2=99.
        width = mPasswordNumber * h + (mBackgroundStrokeWidth >> 1);
        if (w > width) {
            startX = (w - width) / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //计算密码框宽度, 此处要考虑密码框和密码框中分隔线的总宽度不能超过控件宽度，所以实际分隔框的宽度要另外计算
        int innerWidth = this.width - mBackgroundStrokeWidth * 2;           //预留两端的边框宽度
        // Example: width 601 with 2 px frame and divider strokes gives innerWidth 597, slotsWidth
        // 597-5*2=587 and a slot width of 587/6=97 by integer division, so a few pixels can stay
        // unused at the right end.
        int slotsWidth = innerWidth - (mPasswordNumber - 1) * mDivisionLineStrokeWidth; //密码框与密码框分隔线宽度和
        mPasswordItemWidth = slotsWidth / mPasswordNumber;

        if (mBackgroundStyle == Style.CIRCLE.getValue()) {//隐藏框为圆形的话，每个密码位画一个空心圆
            drawCircle(canvas);
        } else if (mBackgroundStyle == Style.RECT.getValue()) { //隐藏框为矩形的话，画一个矩形框及分隔线
            drawRect(canvas);
            drawDivisionLine(canvas);
        }
        // Dots are drawn for every style, on top of any frame.
        drawPassword(canvas);
    }

    private void drawCircle(Canvas canvas) {
        mRectPaint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < mPasswordNumber; i++) {
            // Centre of slot i: past the left frame stroke, i dividers and i slots, then half a
            // slot. drawPassword uses the same formula and radius, so each dot fills its circle.
            int x = startX + mBackgroundStrokeWidth + mDivisionLineStrokeWidth * i + (i * mPasswordItemWidth) + mPasswordItemWidth / 2;
            int y = height / 2;
            canvas.drawCircle(x, y, mPasswordRadius, mRectPaint);
        }
    }

    private void drawRect(Canvas canvas) {
        // A stroke is centred on its path, so insetting half of it on each side keeps the frame
        // inside the drawn width and height.
        float endX = startX + this.width - (mBackgroundStrokeWidth >> 1);
        float endY = this.height - (mBackgroundStrokeWidth >> 1);
        RectF rectF = new RectF(startX + (mBackgroundStrokeWidth >> 1), (mBackgroundStrokeWidth >> 1), endX, endY);
        mRectPaint.setStrokeWidth(mBackgroundStrokeWidth);
        mRectPaint.setStyle(Paint.Style.STROKE);

        if (mBackgroundRadius == 0) {
            canvas.drawRect(rectF, mRectPaint);
        } else {
            canvas.drawRoundRect(rectF, mBackgroundRadius, mBackgroundRadius, mRectPaint);
        }
    }

    private void drawDivisionLine(Canvas canvas) {
        mRectPaint.setStrokeWidth(mDivisionLineStrokeWidth);
        for (int i = 0; i < mPasswordNumber - 1; i++) {
            // Line after slot i: the left frame stroke, i+1 slots and i earlier dividers. Example
            // with startX 0, 2 px strokes and 97 px slots: lines at 99, 198, 297 and so on.
            int x = startX + mBackgroundStrokeWidth + (i + 1) * mPasswordItemWidth + mDivisionLineStrokeWidth * i;
            int startY = 0;
            int stopX = x;
            int stopY = this.height - mBackgroundStrokeWidth;
            canvas.drawLine(x, startY, stopX, stopY, mRectPaint);
        }
    }

    /**
     * 绘制密码
     */
    private void drawPassword(Canvas canvas) {
        mPasswordPaint.setStyle(Paint.Style.FILL);
        // One dot per character held; the watcher trims the text to at most mPasswordNumber
        // characters.
        int length = this.getText().toString().length();
        for (int i = 0; i < length; i++) {
            int x = startX + mBackgroundStrokeWidth + mDivisionLineStrokeWidth * i + (i * mPasswordItemWidth) + mPasswordItemWidth / 2;
            int y = height / 2;
            canvas.drawCircle(x, y, mPasswordRadius, mPasswordPaint);
        }
    }

    private int dip2px(int dipValue) {
        // The int cast truncates toward zero, so 1 dp at a density of 1.5 gives 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources().getDisplayMetrics());
    }

    /**
     * Holds a single listener: a later call replaces the earlier one, and null stops the
     * callbacks.
     */
    public void OnTextInputListener(OnTextInputListener listener) {
        mListener = listener;
    }

    public interface OnTextInputListener {

        /**
         * Receives the whole current text on each change that ends below full length or starts
         * from below it.
         */
        void onTextChanged(String text);

        /**
         * Called right after onTextChanged when the text reaches exactly mPasswordNumber
         * characters.
         */
        void onInputFinish(String text);
    }
}
