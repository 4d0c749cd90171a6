/*
 * A WebView that tells one listener, after each scroll, whether the view reached the end of the
 * page, is at the top, or is in between.
 */
package com.rentevik.ygj;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebView extends WebView {
	private Context _context;

	public MyWebView(Context context) {
		super(context);
		this._context = context;
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this._context = context;
	}
	
	 @Override
	    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	        super.onScrollChanged(l, t, oldl, oldt);
	        // Content height times getScale gives the page height in view pixels; a bottom edge
	        // within 10 pixels of it counts as the end, tested before the top. The listener must
	        // be set before the first scroll, as it is called without a null check.
	        if (Math.abs(getContentHeight() * getScale() - (getHeight() + getScrollY())) < 10) {
	            this.mOnScrollChangeListener.onPageEnd(l, t, oldl, oldt);// 滑到底部
	        } else if (getScrollY() == 0) {
	        	this.mOnScrollChangeListener.onPageTop(l, t, oldl, oldt);// 滑到头部
	        } else {
	        	this.mOnScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
	        }
	    }
	 
	 	/** 
	     * 滚动监听
	     */
	    private OnScrollChangeListener mOnScrollChangeListener;

	    // 对外暴露的接口
	    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
	        this.mOnScrollChangeListener = onScrollChangeListener;
	    }

	    
	    public interface OnScrollChangeListener {

	        void onPageEnd(int l, int t, int oldl, int oldt);

	        void onPageTop(int l, int t, int oldl, int oldt);

	    	void onScrollChanged(int l, int t, int oldl, int oldt);
	    }
}
