/*
 * Shows an image that the user drags with one finger and zooms with two by moving and resizing the
 * view's own frame inside a screen-sized area, not by transforming the bitmap. Each touch goes
 * through doTouchEvent to a handler for its action. Drag and zoom steps keep the frame centered on
 * any axis where it is smaller than the screen, and flush with the screen edges where it is
 * larger. On release, taps are told apart: a double tap cycles fixed zoom levels, and a lone tap
 * is reported after a 300 ms wait. Drag steps, scale steps and single taps are sent to the host's
 * Handler, so setmActivity, the screen size and setImageBitmap must come before touches are
 * enabled.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class DragImageView extends ImageView {

    //定义手指的3个状态：NONE-无，DRAG-拖拽，ZOOM-缩放
    private enum MODE {
        NONE,
        DRAG,
        ZOOM
    }
    
    private Activity mActivity;
    private Handler mHandler;//父activity的handler
    private int mMessageCode;//返回给activity的handler了个message代码

    //控制缩放最大最小值
    private int MIN_W;
    private int MIN_H;
    /**
     * Zoom limits that setScale(int,int) clamps to: three times the larger of screen and bitmap
     * size.
     */
    private int MAX_W;
    private int MAX_H;
    /**
     * Grow cap: an enlarged frame wider or taller than five times the larger of screen and bitmap
     * is not applied.
     */
    private int MAX_WW;
    private int MAX_HH;
    /**
     * Size of the area the frame is centered and clamped in; set it before setImageBitmap, which
     * derives every limit from it.
     */
    private int screen_W;
    private int screen_H;
    /**
     * Only stored and returned; nothing else in this class reads it.
     */
    private int state_H;
    /**
     * -1 marks that no layout has been seen yet, so onLayout records the first bounds only once.
     */
    private int mStart_Top = -1;
    private int mStart_Right = -1;
    private int mStart_Bottom = -1;
    private int mStart_Left = -1;
    
    private int bitmap_W;
    private int bitmap_H;

    private float beforeLenght;             //两触点距离
    private float afterLenght;              //两触点距离
    /**
     * Last finger-distance ratio applied during a pinch.
     */
    private float scale_temp;               //缩放比例

    /**
     * 1 while a first tap waits for a second; the pending ClickWaitAsyncTask reports a single tap
     * only if it is still 1.
     */
    private int clickcount = 0;//双击
    private long firstClick = 0;
    private long lastClick = 0;
    //
    private int scaleStyle = 0;//0 和MIN_W,MIN_H作比较，1是screen_W,2是MAX_W,MAX_H

    /**
     * DRAG from the first finger down, ZOOM once exactly two fingers are down, NONE after release
     * or a second finger lifting.
     */
    private MODE mode = MODE.NONE; //当前状态
    /**
     * Last raw position handled, used to skip move events that did not move.
     */
    private int current_x; //当前点
    private int current_y;
    /**
     * Finger offset from the frame's top-left at press, so the grabbed point stays under the
     * finger while dragging.
     */
    private int start_x; //起始点
    private int start_y;
    /**
     * Raw press position, compared on release to decide whether the touch was a tap.
     */
    private int click_x; //起始点
    private int click_y;
    
    //自己判断缩小或放大超出屏幕
    private boolean isScaleAnim = false;
    
    //下面是中途触碰无效
    public void setTouchDisEnable(boolean disable){
        TouchDisEnable = disable;
    }
    /**
     * Defaults to true, so touches are ignored until setTouchDisEnable(false) is called.
     */
    private boolean TouchDisEnable =true;
    
    /**
     * Must be called before touches or zooming: drags, scale steps and tap reports all post
     * through this handler, and the tap wait runs its work through the activity.
     */
    public void setmActivity(Activity activity, Handler handler, int messageCode){
        mActivity = activity;
        mHandler = handler;
        mMessageCode = messageCode;
    }
    
    public void setScreen_W(int width){
        screen_W = width;
    }
    public int getScreen_W(){
        return screen_W;
    }
    public void setScreen_H(int height){
        screen_H = height;
    }
    public int getScreen_H(){
        return screen_H;
    }

    public void setState_H(int height){
        state_H = height;
    }
    public int getState_H(){
        return state_H;
    }
    public DragImageView(Context context) {
        super(context);
    }

    public DragImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // With a null bitmap the previous bitmap sizes stay and the limits are recomputed from
        // them. Example: screen 1080x1920 with bitmap 800x600 gives MAX_W 3240, MAX_H 5760, MIN_W
        // 800, MIN_H 600, MAX_WW 5400.
        if(null!=bm){
            bitmap_W = bm.getWidth();//图片原始尺寸
            bitmap_H = bm.getHeight();
        }
        //控制缩放最大最小值
        MAX_WW = Math.max(screen_W*5, bitmap_W*5);
        MAX_HH = Math.max(screen_H*5, bitmap_H*5);
        MAX_W = Math.max(screen_W*3, bitmap_W*3);
        MAX_H = Math.max(screen_H*3, bitmap_H*3);
        MIN_W = Math.min(screen_W, bitmap_W);
        MIN_H = Math.min(screen_H, bitmap_H);
        
        // Clears tap and pinch state left over from the previous image.
        clickcount = 0;
        beforeLenght = 0.0f;
        afterLenght = 0.0f;
        scale_temp = 0.0f;
        super.setImageBitmap(bm);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(-1 == mStart_Top){
            mStart_Top = top;
            mStart_Left = left;
            mStart_Bottom = bottom;
            mStart_Right = right;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Returning false while disabled means the view does not take the gesture.
        if(TouchDisEnable){
            return false;
        }
        return doTouchEvent(event);
    }
    
    /**
     * Public so a parent can forward events directly, without the disabled check in onTouchEvent.
     */
    public boolean doTouchEvent(MotionEvent event) {
        int touchCode = 0;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_UP://多点触摸离开 2点
                autoScaleAnim();
                break;
            case MotionEvent.ACTION_DOWN: //多点触摸手指按下 1点
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN://多点触摸手指按下 2点
                onPointerDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                // 1 starts the single-tap wait and 2 cycles the zoom level. In every case the
                // gesture ends in NONE.
                touchCode=checkTouchClick(event);
                switch (touchCode) {
                    case 1:
                        doClickWait();
                        break;
                    case 2:
                        setScaleAuto(-1);
                        break;
                }
                mode2none();
                break;
        }
        // Returning true, including on ACTION_DOWN, keeps later events of the gesture coming to
        // this view.
        return true;//不继续往上传递，
    }
    
    /**
     * A release counts as a tap only in DRAG mode and within 5 px of the press, in raw screen
     * coordinates. The first tap returns 1, which starts the single-tap wait, and sets clickcount
     * to 1. The second returns 2 if it comes within 300 ms of the first, else 1, and resets the
     * count.
     */
    private int checkTouchClick(MotionEvent event){
        if (mode == MODE.DRAG) {
            if (Math.abs(click_x - (int) event.getRawX()) < 5 && Math.abs(click_y - (int) event.getRawY()) < 5) {
                // 300ms内完成了2次触屏为双击事件
                switch (clickcount) {
                    case 0:
                        clickcount++;
                        firstClick = System.currentTimeMillis();// 记录第一次点击时间
                        return 1;
                    case 1:
                        clickcount = 0;
                        lastClick = System.currentTimeMillis();
                        //两次点击小于300ms 也就是连续触屏
                        if (lastClick - firstClick < 300) {
                            return 2;
                        };
                        return 1;
                    default:
                        clickcount = 0;
                        break;
                }
            }
        }
        return 0;
    }
    private void onTouchDown(MotionEvent event){
        mode = MODE.DRAG; //拖拽
        current_x = (int) event.getRawX();
        current_y = (int) event.getRawY();
        start_x = current_x - getLeft();//相对于左上角
        start_y = current_y - getTop();
        click_x = current_x;
        click_y = current_y;
    }

    private void onPointerDown(MotionEvent event){
        // Only exactly two pointers start a pinch; a third finger leaves the mode and the baseline
        // unchanged.
        if(event.getPointerCount()==2){
            mode = MODE.ZOOM; //缩放
            beforeLenght = getDistance(event);
        }
    }

    private void onTouchMove(MotionEvent event){
        if(mode == MODE.DRAG){
            int curr_x = (int) event.getRawX();
            int curr_y = (int) event.getRawY();
            if(curr_x==current_x && curr_y==current_y){
                return;//如果没有移动返回
            }
            int getW = getWidth();
            int getH = getHeight();
            // New left equals finger minus grab offset, so the frame follows the finger at its
            // original grab point.
            int new_leftF = curr_x - start_x;//当前位置-起始位置=左边界新值
            int new_topF = curr_y - start_y;//当前位置-起始位置=上边界新值
            int new_rightW = new_leftF + getW;
            int new_bottomH = new_topF + getH;
            
            //上右下左
            int new_top=new_topF;
            int new_right=new_rightW;
            int new_bottom=new_bottomH;
            int new_left=new_leftF;
            // Taken from the unclamped left edge: -1 when the drag would pull the left edge past 0
            // to the right, else 1.
            int edgeIntoCode = (new_leftF > 0) ? -1 : 1;//-1代表向右移动，1代表向左移动
            //设置区域竖方向
            if(getH< screen_H){
                //移出到上面边界之外
                new_top = (screen_H - getH)/2;//居中显示
                new_bottom = new_top + getH;
            }else{
                //向屏幕下方向移动
                if(new_topF>=0){
                    //出上边界 右左水平居中
                    new_top = 0;//居顶部
                    new_bottom = getH;
                }
                //向屏幕上方向移动
                if(new_bottomH<screen_H && new_top<0){
                    //出下边界 
                    new_top = screen_H-getH;//居底部
                    new_bottom = screen_H;
                }
            }
            //设置区域横方向
            if(getW< screen_W){
                //移出到右边界之外
                new_left = (screen_W - getW)/2;//居中显示
                new_right = new_left + getW;
            }else{
                //向屏幕右方向移动
                if(new_leftF>=0){
                    //出左边界 右左水平居中
                    new_left = 0;//居左部
                    new_right = getW;
                }
                //向屏幕左方向移动
                if(new_rightW<screen_W && new_left<0){
                  //出右边界
                    new_left = screen_W-getW;//居右部
                    new_right = screen_W;
                }
            }
            
            setPosition(new_left, new_top, new_right, new_bottom);
            current_x = curr_x;
            current_y = curr_y;
            
            //通告父类方向，向左移动edgeIntoCode是1，向右移动-1
            Message message = mHandler.obtainMessage(mMessageCode, 1, edgeIntoCode);
            mHandler.sendMessage(message);
            
        }else if (mode == MODE.ZOOM) {
            afterLenght = getDistance(event);
            float gapLenght = afterLenght - beforeLenght;
            // The baseline moves only when a step is applied, so small changes add up until they
            // pass 5 px. Example: 200 to 210 px gives scale 1.05.
            if (Math.abs(gapLenght) > 5f) {
                scale_temp = afterLenght / beforeLenght;
                setScale(scale_temp);
                beforeLenght = afterLenght;
            }
        }
    }
    
    private void mode2none(){
        mode = MODE.NONE;
    }
    private void autoScaleAnim(){
        // Leaving ZOOM here stops the remaining finger from being treated as a drag. A shrink
        // below the minimum then animates back up.
        mode = MODE.NONE;
        if(isScaleAnim){
            doScaleAnim();
        }
    }
    //自动适应屏幕模长宽比1-fitW 2-MAX_W MAX_H 0-MIN_W MIN_H
    public void setScaleAuto(int styleFlag){
        // An out-of-range flag (the double tap passes -1) cycles 0→1→2→0. Level 0 is skipped when
        // the minimum width equals the screen width, because it would match fit-width.
        if(styleFlag<0 || styleFlag>2){
            scaleStyle++;
            if(scaleStyle>2){
                scaleStyle = 0;
            }
            if(0==scaleStyle && MIN_W==screen_W){
                scaleStyle = 1;
            }
            styleFlag = scaleStyle;
        }
        // Height per 100 of width keeps the aspect ratio. Example: bitmap 800x600 with screen_W
        // 1080 gives scale 75, so level 1 is 1080x810 and level 2 with MAX_W 3240 is 3240x2430.
        float scale = (float) (bitmap_H * 100) / bitmap_W;
        int new_W, new_H;
        switch (styleFlag) {
            case 0:
                new_W = MIN_W;
                new_H = MIN_H;
                break;
            case 1:
                new_W = screen_W;//fitW
                new_H = (int) (scale * new_W / (float) 100);//fitH
                break;
            default:
                new_W = MAX_W;
                new_H = (int) (scale * new_W / (float) 100);//MAX_H
                break;
        }
        try {
            setScale(new_W, new_H);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private float getDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /** 相对左上移动 */
    private void setPosition(int left, int top, int right, int bottom){
        layout(left, top, right, bottom);
    }

    //指定缩放比例
    private void setScale(float scale){
        int getW = getWidth();
        int getH = getHeight();
        //缩放数值
        float chgS = (100 - scale*100);
        int chgW = (int) (Math.abs(chgS) * getW) / 200;
        int chgH = (int) (Math.abs(chgS) * getH) / 200;
        setScale(scale, chgW, chgH);
    }
    //指定缩放宽高
    private void setScale(int new_W, int new_H){
        if(new_W>MAX_W){
            new_W = MAX_W;
        }
        if(new_W<MIN_W){
            new_W = MIN_W;
        }
        if(new_H>MAX_H){
            new_H = MAX_H;
        }
        if(new_H<MIN_H){
            new_H = MIN_H;
        }
        // Targets are clamped first. The larger of the two ratios decides grow or shrink, and each
        // side moves half the difference. Example: 1000x750 to 1080x810 gives chgW 40, chgH 30,
        // ratio 1.08.
        int getW = getWidth();
        int getH = getHeight();
        //缩放数值
        int chgW = Math.abs(new_W - getW) / 2;
        int chgH = Math.abs(new_H - getH) / 2;
        float new_to_old_w = new_W / (float) getW;
        float new_to_old_h = new_H / (float) getH;
        setScale(Math.max(new_to_old_w, new_to_old_h), chgW, chgH);
    }
    /** 按比例以中心为基准缩放，并通告父类 */
    private void setScale(float scaleRatio, int chgW, int chgH){
        // setFrame changes the bounds directly around the current center. A ratio of exactly 1
        // changes nothing, but the host is still notified.
        int left = getLeft();
        int top = getTop();
        int right = getRight();
        int bottom = getBottom();
        //底层大于实际窗口时 就放大
        if (scaleRatio > 1) {
            left -= chgW;
            top -= chgH;
            right += chgW;
            bottom += chgH;
            //放大超出虚拟窗口不管
            if((right - left) <= MAX_WW && (bottom - top) <= MAX_HH){
                setFrame(left, top, right, bottom);
            }
        }else {
            if (scaleRatio < 1) {
                // A shrink is applied only while both sides stay over 10 px. Example: frame
                // 0,0,2000,3000 on a 1080x1920 screen at 0.9 moves 100 and 150 px per side, giving
                // 1800x2700, then snaps to 0,0,1800,2700.
                int new_left = left + chgW;
                int new_top = top + chgH;
                int new_right = right - chgW;
                int new_bottom = bottom - chgH;
                int new_W = new_right - new_left;
                int new_H = new_bottom - new_top;
                //缩小超出最小值不管
                if(new_W>10 && new_H>10){
                    //新宽高只要不超出屏幕宽高获得原始坐标
                    int new_top_new;
                    int new_left_new;
                    int new_right_new;
                    int new_bottom_new;
                    //左上角和原图起始0位置对比
                    if(new_H<screen_H){
                        //高度不超级屏幕高度放屏幕中间显示
                        new_top_new = (screen_H - new_H)/2;//居中显示
                        new_bottom_new = new_top_new + new_H;
                    }else{
                        //向屏幕下方向移动
                        if(new_top>=0){
                            //大于0，即处于原始位置就居顶显示
                            new_top_new = 0;//居顶部
                            new_bottom_new = new_H;
                        }else{
                            new_top_new = new_top;
                            new_bottom_new = new_bottom;
                        }
                        if(new_bottom_new<screen_H && new_top<0){
                            //出下边界 
                            new_bottom_new = screen_H;
                            new_top_new = screen_H-new_H;//居底部
                        }
                    }
                    //设置区域横方向
                    if(new_W<screen_W){
                        //宽度不超级屏幕宽度放屏幕中间显示
                        new_left_new = (screen_W - new_W)/2;//居中显示
                        new_right_new = new_left_new + new_W;
                    }else{
                        //向屏幕右方向移动
                        if(new_left>=0){
                            //出左边界 右左水平居中
                            new_left_new = 0;//居左部
                            new_right_new = new_W;
                        }else{
                            new_left_new = new_left;
                            new_right_new = new_right;
                        }
                        if(new_right_new<screen_W && new_left<0){
                            //出右边界
                            new_right_new = screen_W;
                            new_left_new = screen_W-new_W;//居右部
                        }
                    }
                    setFrame(new_left_new, new_top_new, new_right_new, new_bottom_new);
                    //判断是否可回原状
                    if(new_W<MIN_W || new_H<MIN_H){
                        //请求回到最小状态
                        isScaleAnim = true;
                    }
                }
            }
        }
        //通告父类已缩放
        Message message = mHandler.obtainMessage(mMessageCode, 1, 0);
        mHandler.sendMessage(message);
    }
    ////////////////MyAsyncTask动画////////////////////////
    private ClickWaitAsyncTask clickWaitAsyncTask;
    /**
     * Waits the double-tap window off the UI thread, then reports a single tap only if no second
     * tap has reset clickcount.
     */
    class ClickWaitAsyncTask extends AsyncTask<Void, Integer, Void> {
        private int waitmillseconds = 300;//双击时间差
        private boolean cancel = false;

        public ClickWaitAsyncTask() {}

        public void Cancel(){
            cancel = true;
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(waitmillseconds);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!cancel) {
                // Called directly, so it runs on the worker thread; that is why its body posts to
                // the UI thread.
                onProgressUpdate();//发送一个进度事件,
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if(clickcount==1){
                        // arg1 0 marks a single tap.
                        Message message = mHandler.obtainMessage(mMessageCode, 0, 0);
                        mHandler.sendMessage(message);
                        clickcount = 0;
                    }
                }
            });
        }
    }
    
    private void doClickWait(){
        clickWaitAsyncTask = new ClickWaitAsyncTask();
        clickWaitAsyncTask.execute();
    }
    
    private MyAsyncTask myAsyncTask;
    private void doScaleAnim(){
        // Takes a snapshot of the current size and bounds. The task then works on its own copies
        // while the view's frame is updated only through its progress posts.
        myAsyncTask = new MyAsyncTask(MIN_W, MIN_H, getWidth(), getHeight(), screen_W, screen_H);
        myAsyncTask.setLTRB(getLeft(), getTop(), getRight(), getBottom());
        myAsyncTask.execute();
        isScaleAnim = false;
    }
    
    class MyAsyncTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Horizontal growth per side per step. The vertical step follows the aspect ratio: 400x300
         * gives scale_WH 75 and step_V 6.
         */
        private float STEP = 8;// 步长

        private int Async_min_W, Async_min_H; 
        private int Async_current_Width, Async_current_Height;  
        private int Async_screen_W, Async_screen_H;
        private float scale_WH, step_H, step_V;
        //上右下左
        private int top, right, bottom, left;
        
        /**
         * Must be called before execute, because the loop grows these bounds.
         */
        public void setLTRB(int left, int top, int right, int bottom){
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
        public MyAsyncTask(int min_W, int min_H, int current_Width, int current_Height, int screen_W, int screen_H) {
            Async_min_W = min_W;
            Async_min_H = min_H;
            Async_current_Width = current_Width;  
            Async_current_Height = current_Height;
            Async_screen_W = screen_W;
            Async_screen_H = screen_H;
            /**
             * 图片等比例时适用 如果不等比例，就可能不能缩放回最小
             */
            scale_WH = (float) (Async_current_Height * 100) / Async_current_Width;
            step_H = STEP;
            step_V = (scale_WH * STEP ) / 100;
        }

        /**
         * 逐步放大直到达到最小宽高为止
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Runs only while both sides are under the minimum. Each pass grows by two steps per
            // axis, and compound assignment truncates to int. Example: width 400 with minimum 800
            // takes about 25 passes of 10 ms.
            while(Async_current_Width < Async_min_W && Async_current_Height < Async_min_H){
                left -= step_H;
                right += step_H;
                Async_current_Width += step_H * 2;
                top -= step_V;
                bottom += step_V;
                Async_current_Height += step_V * 2;
                // Once either side passes its minimum, the frame snaps to exactly the minimum
                // size, centered, which ends the loop.
                if(Async_current_Width > Async_min_W || Async_current_Height > Async_min_H){
                    Async_current_Width = Async_min_W;  
                    Async_current_Height = Async_min_H;
                    left = (screen_W - Async_current_Width)/2;//居中显示
                    right = left + Async_current_Width;
                    top = (screen_H - Async_current_Height)/2;//居中显示
                    bottom = top + Async_current_Height;
                }else{
                    // An axis is re-centered when growth would leave a gap between its edge and
                    // the screen edge.
                    if(left > 0 || right < Async_screen_W){
                        left = (screen_W - Async_current_Width)/2;
                        right = left + Async_current_Width;
                    }
                    if(top > 0 || bottom < Async_screen_H){
                        top = (screen_H - Async_current_Height)/2;
                        bottom = top + Async_current_Height;
                    }
                }
                onProgressUpdate(left, top, right, bottom);//发送一个进度事件,
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    setFrame(values[0], values[1], values[2], values[3]);
                }
            });
        }

    }
}
