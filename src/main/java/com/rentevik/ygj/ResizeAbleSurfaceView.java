/*
 * A SurfaceView that measures normally until resize stores a size; after that it reports that
 * width and height whatever the parent allows, and it fixes the surface buffer to match.
 */
package com.rentevik.ygj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class ResizeAbleSurfaceView extends SurfaceView{
    /**
     * -1 means no forced size, and both fields must be set before onMeasure uses them.
     */
    private int mWidth=-1;
    private int mHeight=-1;

    public ResizeAbleSurfaceView(Context context) {
        super(context);
    }

    public ResizeAbleSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeAbleSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(-1 ==mWidth || -1==mHeight){
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        }else{
            setMeasuredDimension(mWidth,mHeight);
        }
    }

    public void resize(int width,int height){
        mWidth=width;
        mHeight=height;
        getHolder().setFixedSize(width,height);
        requestLayout();
        invalidate();
    }
}
