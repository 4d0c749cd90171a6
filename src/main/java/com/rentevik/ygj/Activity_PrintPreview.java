/*
 * Shows a list of bitmaps as swipeable print-preview pages, one DragImageView per page, with a
 * sliding toolbar for print, share and save. showme stores the bitmaps and a delegate in static
 * fields and starts the activity. onCreate builds the fixed views, and every onStart rebuilds one
 * page per bitmap and refreshes the pager. Touches on a page's overlay go to the current page
 * image, and the handler given to each image acts on messages coded DRGIMAGEMSGCODE: it toggles
 * the title bar or rechecks whether the pager may swipe. Swiping is allowed only when the image
 * edge on the side of the drag lies inside the screen.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印预览界面
 */
public class Activity_PrintPreview extends BaseActivity implements View.OnTouchListener {

    /**
     * Static so showme can pass the bitmaps to whatever instance the system creates; index i is
     * page i here, in pagelist and in pageImagelist.
     */
    static List<Bitmap> myBmps;
    /**
     * Receives print requests; print checks it for null.
     */
    static IPrintViewDelegate delegate;

    /**
     * When this code comes back, share is retried without reading grantResults.
     */
    static final int REQUEST_CODE_Permissions = 2000; //权限申请码
    LayoutInflater myInflater = null;
    ViewGroup main = null;
    MyAdapter myAdapter;
    MyViewPager viewpager;

    FrameLayout top_title =null;           //标题框
    LinearLayout top_title_effect=null;    //标题效果栏（给效果变化用）
    View top_stausblank = null;            //状态栏空白
    TextView title_text = null;
    TextView subtitle_text = null;
    ImageView title_backbtn = null;
    ImageView title_refreshbtn = null;
    ImageView title_menubtn = null;
    ProgressBar top_progressbar = null;
    View linear_floatframe2 = null;
    TextView mypagenumber = null;

    LinearLayout toolbar_linear = null; //工具栏
    LinearLayout toolbar_box = null; //工具栏
    LinearLayout toolbar_print = null;
    LinearLayout toolbar_share = null;
    LinearLayout toolbar_photos = null;

    MyThemeCls myThemeCls;
    /**
     * True only while the pager state is DRAGGING; onPageScrolled reads direction only then.
     */
    private boolean viewpager_isScrolling =false;
    private boolean viewpager_left=false;
    private boolean viewpager_right=false;
    /**
     * Last positionOffsetPixels seen by onPageScrolled; -1 until the first callback.
     */
    private int viewpager_lastValue = -1;

    static final int DRGIMAGEMSGCODE = 1001;

    /**
     * Handed to every DragImageView in init_pages so each can compare its edges with the screen.
     */
    private int window_width,window_height,state_height;


    /**
     * Page root views given to the adapter; rebuilt by init_pages with the same indexes as
     * pageImagelist.
     */
    ArrayList<View> pagelist;
    ArrayList<DragImageView> pageImagelist;


    //静态调用入口
    public static void showme(Context packageContext, List<Bitmap> myBmps,IPrintViewDelegate delegate)
    {
        // Set before starting the activity, so onStart finds them already in place.
        Activity_PrintPreview.myBmps = myBmps;
        Activity_PrintPreview.delegate = delegate;

        Intent it = new Intent(packageContext, Activity_PrintPreview.class);
        // An instance already in the task is moved forward rather than created again; once it is
        // visible again its onStart rebuilds the pages from the newly stored list.
        it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        packageContext.startActivity(it);
    }


    //消息句柄
    Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try
            {
                if(msg.what== DRGIMAGEMSGCODE)
                {
                    switch(msg.arg1)
                    {
                        case 0:{
                            title_showhide();
                        }break;
                        case 1:{
                            chkViewPagerCanScroll(msg.arg2);
                        }break;
                        default:break;
                    }
                }
            }catch (Exception e)
            {
                // Failures are only printed, so an error inside a UI action does not end the
                // activity.
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };


    //Activity创建完成
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        myThemeCls = new MyThemeCls(this);
        SetMyView();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode==REQUEST_CODE_Permissions)
        {
            shareMeDoIt();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pages are rebuilt on every start, not just on create, so a reused instance shows the
        // current static bitmaps.
        init_pages();
    }

    protected void SetMyView()
    {


        myInflater = getLayoutInflater();
        // A ScreenStyle of 3 or more picks the xlarge layout; both layouts must contain every id
        // looked up below.
        main = (ViewGroup) myInflater.inflate((myThemeCls.ScreenStyle >= 3) ? R.layout.printpreview_xlarge : R.layout.printpreview, null);
        viewpager = (MyViewPager)main.findViewById(R.id.myviewpager);
        // Without a pager the page lists and adapter stay null; init_pages checks viewpager first,
        // so it never touches them.
        if(viewpager!=null)
        {
            pagelist = new ArrayList();
            pageImagelist = new ArrayList();
            myAdapter = new MyAdapter();
            viewpager.setAdapter(myAdapter);
            viewpager.setOnPageChangeListener(new MyListener());
        }

        //标题栏
        top_title = (FrameLayout)main.findViewById(R.id.top_title);
        top_title_effect = (LinearLayout)main.findViewById(R.id.top_title_effect);
        top_stausblank = main.findViewById(R.id.top_stausblank);
        // When setstatusneed is 1 the layout reserves the status bar height: the blank view takes
        // that height and the title effect strip grows by it, e.g. a 56 strip with a 24 status bar
        // becomes 80.
        if(myThemeCls.setstatusneed==1)
        {//状态栏空白（获取正确状态栏高度）
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,myThemeCls.statusHeight);
            top_stausblank.setLayoutParams(linearParams);
            top_stausblank.setVisibility(View.VISIBLE);

            //标题效果条高度
            ViewGroup.LayoutParams params = top_title_effect.getLayoutParams();
            params.height += myThemeCls.statusHeight;
            top_title_effect.setLayoutParams(params);
        }
        else
        {
            top_stausblank.setVisibility(View.GONE);
        }
        title_text = (TextView)main.findViewById(R.id.title_text);
        subtitle_text = (TextView)main.findViewById(R.id.subtitle_text);
        title_backbtn = (ImageView)main.findViewById(R.id.title_backbtn);
        title_refreshbtn = (ImageView)main.findViewById(R.id.title_refreshbtn);
        title_menubtn = (ImageView)main.findViewById(R.id.title_menubtn);
        // Each view gets its own listener instance, but they all share one switch on the view id.
        title_backbtn.setOnClickListener(new title_btn_onclick());
        title_refreshbtn.setOnClickListener(new title_btn_onclick());
        title_menubtn.setOnClickListener(new title_btn_onclick());
        top_progressbar = (ProgressBar)main.findViewById(R.id.top_progressbar);
        top_progressbar.setIndeterminate(true);


        //悬浮框
        linear_floatframe2 = main.findViewById(R.id.linear_floatframe2);
        mypagenumber = (TextView)main.findViewById(R.id.mypagenumber);
        // Stays empty until init_pages knows the page count.
        mypagenumber.setText("");

        //工具栏
        toolbar_linear = (LinearLayout)main.findViewById(R.id.toolbar_linear);
        toolbar_box = (LinearLayout)main.findViewById(R.id.toolbar_box);
        toolbar_print = (LinearLayout)main.findViewById(R.id.toolbar_print);
        toolbar_share = (LinearLayout)main.findViewById(R.id.toolbar_share);
        toolbar_photos = (LinearLayout)main.findViewById(R.id.toolbar_photos);


        //透明状态栏时给工具栏留出状态栏高度
        if(myThemeCls.setstatusneed==1)
        {
            // The toolbar slides over the whole screen, so its content is pushed below the status
            // bar in the same case.
            toolbar_linear.setPadding(0,myThemeCls.statusHeight,0,0);
        }


        //控件事件绑定
        toolbar_linear.setOnClickListener(new title_btn_onclick());
        toolbar_box.setOnClickListener(new title_btn_onclick());
        toolbar_print.setOnClickListener(new title_btn_onclick());
        toolbar_share.setOnClickListener(new title_btn_onclick());
        toolbar_photos.setOnClickListener(new title_btn_onclick());


        // 获取当前设备的宽高
        DisplayMetrics dm = CommonFunction.GetScreenPara(this);
        // Index 0 is stored as the width and index 1 as the height.
        window_width = CommonFunction.GetScreenPara(dm,0);
        window_height = CommonFunction.GetScreenPara(dm,1);
        // 状态栏高度
        Rect frame = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the window's visible frame is taken as the status bar height, measured before
        // setContentView.
        state_height = frame.top;


        this.setContentView(main);
    }

    //获取当前内容图片对象
    private Bitmap getCurrBitmap(){
        // Null is returned when the bitmap list is missing or shorter than the current index.
        int position = viewpager.getCurrentItem();
        if(myBmps!=null && myBmps.size()>position)
            return myBmps.get(position);
        return null;
    }
    //获取当前拖动图形对象
    private DragImageView getCurrDragImageView(){
        int position = viewpager.getCurrentItem();
        if(pageImagelist!=null && pageImagelist.size()>position)
            return pageImagelist.get(position);
        return null;
    }
    /**
     * Any index error, negative positions included, is caught and turned into null.
     */
    private DragImageView getCurrDragImageView(int position){
        if(pageImagelist!=null)
        {
            try
            {
                return pageImagelist.get(position);
            }catch (Exception e)
            {e.printStackTrace();}
        }
        return null;
    }
    //视图是否可以左右滚动
    private void chkViewPagerCanScroll(int scrollValue)
    {
        // Scrolling is blocked by default, so a missing page image disables swiping.
        boolean canScroll = false;
        DragImageView currImage = getCurrDragImageView(viewpager.getCurrentItem());
        if(currImage!=null)
        {
            // A nonzero value sets the direction; zero keeps the direction last recorded by
            // onPageScrolled.
            if(scrollValue != 0){
                viewpager_right = (scrollValue>0);
                viewpager_left = (scrollValue<0);
            }
            if(viewpager_right){
                // Example: with a screen width of 1080 and a zoomed image whose right edge is at
                // 1200, a rightward drag keeps the pager still so the drag pans the image; once
                // the edge reaches 1080 or less the page may swipe.
                if(currImage.getRight()<=currImage.getScreen_W())
                    canScroll = true;
            }
            else if(viewpager_left){
                // A leftward drag may swipe only once the image's left edge is at or right of 0.
                if(currImage.getLeft()>=0)
                    canScroll = true;
            }
        }
        viewpager.setCanScroll(canScroll);
    }

    //按退出键
    @Override
    protected void myExit()
    {
        finish();
    }

    //显示工具栏
    private void toolbarShowHide(boolean showmenu)
    {
        if(showmenu)
        {
            // Slides the toolbar down from one screen height above into place over 500 ms, making
            // it visible at the start.
            TranslateAnimation animation1 = new TranslateAnimation(0.0f,0.0f,-myThemeCls.ScreenHeight,0f);
            animation1.setDuration(500);//动画执行的事件
            animation1.setAnimationListener(new TranslateAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    toolbar_linear.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            toolbar_linear.setAnimation(animation1);
            toolbar_linear.startAnimation(animation1);
        }
        else
        {
            // Slides it back up and makes it INVISIBLE only when the slide ends, so it stays on
            // screen during the slide.
            TranslateAnimation animation1 = new TranslateAnimation(0.0f,0.0f,0f,-myThemeCls.ScreenHeight);
            animation1.setDuration(500);//动画执行的事件
            animation1.setAnimationListener(new TranslateAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toolbar_linear.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            toolbar_linear.setAnimation(animation1);
            toolbar_linear.startAnimation(animation1);
        }
    }


    //刷新页码
    private void Ac_RefreshPageNumber()
    {
        if(mypagenumber != null)
        {
            // Example: current index 1 of 5 bitmaps shows "2/5"; with one page or none the text is
            // empty.
            int currpage = viewpager.getCurrentItem() + 1;
            int pagesize = (myBmps!=null) ? myBmps.size() : 0;
            String pnstr = "";
            if(pagesize>1)
            {
                pnstr = String.valueOf(currpage) + "/" + String.valueOf(pagesize);
            }
            mypagenumber.setText(pnstr);
        }
    }


    private void init_pages(){
        // myBmps is null when the system recreates the screen after the process was ended.
        if(viewpager!=null && myBmps!=null)
        {
            // Both lists are cleared first so repeated starts do not stack duplicate pages.
            pagelist.clear();
            pageImagelist.clear();

            //子视图加载
            for(int i=0;i< myBmps.size();i++) {
                // Each page is inflated without a parent; the adapter adds it to the pager later.
                ViewGroup mypageview = (ViewGroup) myInflater.inflate(R.layout.printpreview_page, null);
                pagelist.add(mypageview);
                //扩展区域处理
                LinearLayout mya_extend_frame = (LinearLayout) mypageview.findViewById(R.id.linear_floatframe);
                // The page overlay receives the touches and passes them on through onTouch.
                mya_extend_frame.setOnTouchListener(this);
                //图片
                DragImageView pageImage = (DragImageView) mypageview.findViewById(R.id.body_dragimageview);
                pageImagelist.add(pageImage);
                // The image gets the handler and message code used for its title-toggle and
                // scroll-check requests.
                pageImage.setmActivity(this,myhandler,DRGIMAGEMSGCODE);
                pageImage.setScreen_H(window_height);
                pageImage.setScreen_W(window_width);
                pageImage.setState_H(state_height);

                pageImage.setImageBitmap(myBmps.get(i));
            }
            //刷新页码
            Ac_RefreshPageNumber();

            //通知适配器刷新页面
            myAdapter.notifyDataSetChanged();
        }
    }



    //触控事件
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches go to the current page's image, whichever page's overlay fired; its return value
        // decides whether the event is consumed.
        DragImageView currImage = getCurrDragImageView(viewpager.getCurrentItem());
        if(currImage!=null)
        {
            return currImage.doTouchEvent(event);
        }
        return false;
    }


    class floatframe_onclick implements LinearLayout.OnClickListener {
        @Override
        public void onClick(View v)
        {
            title_showhide();
        }
    }


    //您点的标题栏的按钮
    class title_btn_onclick implements LinearLayout.OnClickListener {
        @Override
        public void onClick(View v) {
            switch(v.getId())
            {
                case R.id.title_backbtn:          //返回
                    myExit();
                    break;
                case R.id.title_menubtn:
                    toolbarShowHide(true);
                    break;
                case R.id.toolbar_linear:
                case R.id.toolbar_box:     //选择
                    toolbarShowHide(false);
                    break;
                case R.id.toolbar_print:   //打印
                    print();
                    break;
                case R.id.toolbar_share: //分享
                    shareMe();
                    break;
                case R.id.toolbar_photos: //保存到相片
                    save2Gallery();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Serves the prebuilt views from pagelist; the view itself is the page key, so
     * isViewFromObject compares by identity.
     */
    class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pagelist.size();//返回页卡总数
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;//每个页卡都是当前的view，直接比较即可
        }

        @Override
        public int getItemPosition(Object object) {
            // init_pages builds new page views each time, so every page the pager holds is stale.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(View container, int position)//实例化一个页卡
        {
            ((ViewPager) container).addView(pagelist.get(position));
            return pagelist.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object)//销毁一个页卡
        {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * No adapter state is saved or restored; pages always come from the static bitmaps.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }



    //Viewpager改变事件
    class MyListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            //position当前屏索引；positionOffset滑动百分比；positionOffsetPixels滑动像素
            if(viewpager_isScrolling){
                // Example: last offset 300 and now 250 means the offset is shrinking, recorded as
                // a right drag; a rise records left and an equal value clears both.
                if(viewpager_lastValue > positionOffsetPixels){
                    //正在向左侧拖动（此时右侧展示上一页内容）
                    viewpager_right = true;
                    viewpager_left = false;
                }else if(viewpager_lastValue < positionOffsetPixels){
                    //正在向右侧拖动（此时左侧展示下一页内容）
                    viewpager_right = false;
                    viewpager_left = true;
                }else if(viewpager_lastValue == positionOffsetPixels){
                    // 停止拖动
                    viewpager_left = false;
                    viewpager_right = false;
                }
            }
            // Updated on every callback, even when not dragging, so the first drag compares
            // against a current value.
            viewpager_lastValue = positionOffsetPixels;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            //state表示状态码：SCROLL_STATE_IDLE、SCROLL_STATE_DRAGGING和SCROLL_STATE_SETTLING
            viewpager_isScrolling = (state==ViewPager.SCROLL_STATE_DRAGGING);//正在拖动图片
            // Zero keeps the recorded direction and only re-evaluates it after the state change.
            chkViewPagerCanScroll(0); //刷新
        }

        @Override
        public void onPageSelected(int position) {//参数是当前页卡的编号
            // The page counter follows the selected page.
            Ac_RefreshPageNumber();
        }
    }

    //显示/隐藏标题栏
    private void title_showhide()
    {
        // Only GONE turns into VISIBLE; any other state, INVISIBLE included, becomes GONE.
        int visible = (top_title.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
        top_title.setVisibility(visible);
    }



    //打印
    private void print(){
        // Page 0 is always passed to the delegate, whatever page is shown.
        toolbarShowHide(false);
        if(delegate!=null)
            delegate.myPrintViewPrint(0);
    }
    //分享给朋友
    private void shareMe(){
        toolbarShowHide(false);
        // Also the retry target after a permission request, so it does not touch the toolbar.
        shareMeDoIt();
    }
    private void shareMeDoIt()
    {
        // Nothing happens when there is no bitmap for the current page.
        Bitmap mybp = getCurrBitmap();
        if(mybp != null) {
            Activity activity = this;
            // The bitmap is cached under the name "tmpImage", and the filename returned to the
            // callback is parsed as the Uri to share.
            Common_File.saveImageToCache(this,mybp,"tmpImage", new ICustomDialogCallback() {
                @Override
                public void onOk(String filename) {
                    Uri myUri = Uri.parse(filename);
                    CommonFunction.ShareImage(activity,myUri);
                }
            });
        }
    }
    //保存到相册
    private void save2Gallery(){
        Bitmap mybp = getCurrBitmap();
        if(mybp != null)
        {
            Activity activity = this;
            // Unlike share, the toolbar is hidden only after the save reports back.
            Common_File.saveImageToGallery(this, mybp, new ICustomDialogCallback() {
                @Override
                public void onOk(String strMsg) {
                    toolbarShowHide(false);     //隐藏工具栏
                    // A non-empty message is treated as success and shows the tip; an empty one
                    // shows nothing.
                    if(!strMsg.equals(""))      //成功提示
                    {
                        String msg = getResources().getString(R.string.text_printviewtip4);
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }



}
