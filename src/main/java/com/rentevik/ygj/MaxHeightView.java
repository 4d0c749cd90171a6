/*
 * A FrameLayout whose measured height never exceeds a cap: the fixed maximum or a fraction of the
 * screen height, whichever is smaller. The cap is worked out once at construction from constructor
 * arguments or layout attributes. onMeasure then rewrites the incoming height spec to honor the
 * cap before the normal FrameLayout measuring.
 */
package com.rentevik.ygj;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 限定最大高，有最小高度需求，请用代码显示设置最小高度
 */

public class MaxHeightView extends FrameLayout {
    //默认最大高比例值
    private final static float DEFAULT_MAX_RATIO = 0.6f;

    /**
     * Zero means no fixed maximum, so the screen ratio alone sets the cap.
     */
    private final static float DEFAULT_MAX_HEIGHT = 0.0f;

    private float mMaxRatio = DEFAULT_MAX_RATIO;

    private float mMaxHeight = DEFAULT_MAX_HEIGHT;

    /**
     * Largest raw width spec passed to onMeasure. The comparison is on the packed int, mode bits
     * included, and nothing else in the class reads it.
     */
    private int mWidthMeasureSpec = 0;

    public MaxHeightView(Context context, float ratio, float maxHeight) {
        super(context);
        // Zero or negative arguments keep the defaults.
        if (ratio > 0.0f) {
            mMaxRatio = ratio;
        }
        if (maxHeight > 0.0f) {
            mMaxHeight = maxHeight;
        }
        init();
    }

    public MaxHeightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        init();
    }

    public MaxHeightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        init();
    }

    private void initAttrs(Context context, AttributeSet attrs){
        // Only the ratio and dimension attributes are read. Absent ones keep their defaults, and
        // the TypedArray is recycled after use.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightView);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i)
        {
            int attr = a.getIndex(i);
            if (attr == R.styleable.MaxHeightView_maxHeightRatio)
            {
                mMaxRatio=a.getFloat(attr, DEFAULT_MAX_RATIO);
            }
            else if (attr == R.styleable.MaxHeightView_maxHeightDimen)
            {
                mMaxHeight=a.getDimension(attr, DEFAULT_MAX_HEIGHT);
            }
        }
        a.recycle();
    }

    private void init(){
        // Example with screen height 1920 and ratio 0.6: no fixed height gives 1152, 800 stays
        // 800, and 2000 is cut to 1152. The cap is not recomputed if the screen height changes
        // later.
        if(mMaxHeight<=0.0f){
            mMaxHeight=mMaxRatio * getScreenHeight(getContext());
        }else{
            mMaxHeight = Math.min(mMaxHeight, mMaxRatio * getScreenHeight(getContext()));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // All three modes are capped at the maximum height. EXACTLY and AT_MOST keep their mode;
        // UNSPECIFIED (e.g. inside a scrolling parent) becomes AT_MOST the maximum height.
        if (heightMode == MeasureSpec.EXACTLY) {
            heightSize = heightSize <= mMaxHeight ? heightSize : (int) mMaxHeight;
        }
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            heightSize = (int) mMaxHeight;
            heightMode = MeasureSpec.AT_MOST;
        }
        if (heightMode == MeasureSpec.AT_MOST) {
            heightSize = heightSize <= mMaxHeight ? heightSize : (int) mMaxHeight;
        }

        // The height mode may differ from the incoming one, since UNSPECIFIED becomes AT_MOST.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
        // 记录最大的宽度spec
        if(widthMeasureSpec > mWidthMeasureSpec){
            mWidthMeasureSpec = widthMeasureSpec;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    
    /**
     * Full display height in pixels from the default display's metrics, not the height of the
     * parent or the window.
     */
    private int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();

        windowManager.getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics.heightPixels;
    }
    
}
