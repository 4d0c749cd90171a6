/*
 * Shows a list of images as pages in a pager, one DragImageView per image, with a title bar, a
 * page counter and a slide-in toolbar for sharing, saving to the gallery and, in edit mode,
 * returning a result. A caller sets the static hand-off fields through a showbmp or showurl
 * launcher and then starts the activity. onCreate builds the layout, and onStart rebuilds every
 * page from myBmps; for URL launches it also starts a worker thread that downloads each unloaded
 * URL and posts the bitmap to myhandler, which swaps it in on the main thread. Page views report
 * taps and drag direction through the same handler, and chkViewPagerCanScroll allows a swipe only
 * when the current image's edge has reached the screen edge.
 */
package com.rentevik.ygj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Activity_ImageShow extends BaseActivity implements
		OnTouchListener {
	/**
	 * Every DragImageView is given DRGIMAGEMSGCODE as its message code: arg1 0 toggles the title
	 * bar, and arg1 1 rechecks paging with arg2 as the drag direction. The loader thread posts
	 * MSGGETIMAGECODE with arg1 1 and arg2 set to the image index.
	 */
	static final int DRGIMAGEMSGCODE = 1001;
	static final int MSGGETIMAGECODE = 1002;
	static final int MSGREFRESHIMAGECODE = 1003;

	/**
	 * Passed to setResult. onStart reads it from the "ResultCode" extra, which the launchers fill
	 * with the same value they use as the request code, so the caller gets back the code it
	 * launched with.
	 */
	int FResultCode = 1000;

	/**
	 * When a permission request with this code is answered, onRequestPermissionsResult runs
	 * shareMeDoIt.
	 */
	static final int REQUEST_CODE_Permissions = 2000;

	MyViewPager viewpager;
	MyAdapter myAdapter;
	/**
	 * Parallel lists rebuilt by init_pages: index i of pagelist, pageImagelist and myBmps all
	 * belong to the same image.
	 */
	ArrayList<View> pagelist;
	ArrayList<DragImageView> pageImagelist;

	LayoutInflater myInflater = null;
	ViewGroup main = null;

	FrameLayout top_title = null;
	TextView title_text = null;
	TextView subtitle_text = null;
	ImageView title_backbtn = null;
	ImageView title_refreshbtn = null;
	ImageView title_morebtn = null;
	ProgressBar progressBar1 = null;
	TextView mypagenumber = null;
	LinearLayout toolbar_linear = null;
	LinearLayout toolbar_box = null;
	LinearLayout toolbar_share = null;
	LinearLayout toolbar_photos = null;
	LinearLayout toolbar_edit = null;
	TextView toolbar_pre_edit = null;

	/**
	 * Drag direction state shared by the page listener and the DragImageView messages.
	 * viewpager_lastValue holds the last pixel offset from onPageScrolled and is -1 before the
	 * first callback.
	 */
	private boolean viewpager_isScrolling = false;
	private boolean viewpager_left = false;
	private boolean viewpager_right = false;
	private int viewpager_lastValue = -1;

	/**
	 * Measured once in SetMyView and pushed into each DragImageView when the pages are built.
	 */
	private int window_height;
	private int window_width;
	private int state_height;

	MyThemeCls myThemeCls;

	/**
	 * Static hand-off from the launchers, read in SetMyView and init_pages. For URL launches
	 * myUrls and myBmps have the same length; for bitmap launches myUrls is null. Each new launch
	 * overwrites these values for every instance.
	 */
	static String myTitle = "";
	static List<Bitmap> myBmps;
    static List<CommonCls.TKeyValue> myUrls;
	static int myEditFlag;
	static String myEditPara = "";
	static int myIndex;

	/**
	 * An empty list returns without launching. With myEditFlag 1 the activity starts for a result
	 * using resultcode as the request code. Otherwise REORDER_TO_FRONT brings an existing instance
	 * forward, and its onStart rebuilds the pages from the new statics.
	 */
	public static void showbmp(Main_ContentView myObj, String myTitle, List<Bitmap> myBmps,
							   int myEditFlag, String myEditPara,
							   int myIndex, int resultcode) {
		if (myBmps.isEmpty()) return;

		Activity_ImageShow.myTitle = myTitle;
		Activity_ImageShow.myUrls = null;
		Activity_ImageShow.myBmps = myBmps;
		Activity_ImageShow.myEditFlag = myEditFlag;
		Activity_ImageShow.myEditPara = myEditPara;
		Activity_ImageShow.myIndex = myIndex;


		Intent intent = new Intent(myObj.activity_main, Activity_ImageShow.class);
		intent.putExtra("ResultCode", resultcode);

		if (Activity_ImageShow.myEditFlag == 1) {
			myObj.startActivityForResult(intent, resultcode);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			myObj.startActivity(intent);
		}
	}

	/**
	 * Each URL is wrapped in a TKeyValue with flag 0, meaning not yet loaded, and its slot in
	 * myBmps holds the R.drawable.empty placeholder. One placeholder object fills every slot: 3
	 * URLs give 3 entries with flag 0 and 3 references to the same bitmap.
	 */
	public static void showurl(Main_ContentView myObj, String myTitle, List<String> myUrls,
							   int myEditFlag, String myEditPara,
							   int myIndex, int resultcode) {
		if (myUrls.isEmpty()) return;

		Activity_ImageShow.myTitle = myTitle;
		Activity_ImageShow.myUrls = new ArrayList<CommonCls.TKeyValue>();
		Activity_ImageShow.myBmps = new ArrayList<Bitmap>();

		Bitmap mybmp = Common_File.GetBitmapFromRes(R.drawable.empty);
		for (int i=0; i<myUrls.size(); i++) {
			CommonCls.TKeyValue urlEntry = new CommonCls.TKeyValue();
			urlEntry.keyValue = myUrls.get(i);
			urlEntry.flag = 0;
			Activity_ImageShow.myUrls.add(urlEntry);
			Activity_ImageShow.myBmps.add(mybmp);
		}

		Activity_ImageShow.myEditFlag = myEditFlag;
		Activity_ImageShow.myEditPara = myEditPara;
		Activity_ImageShow.myIndex = myIndex;


		Intent intent = new Intent(myObj.activity_main, Activity_ImageShow.class);
		intent.putExtra("ResultCode", resultcode);

		if (Activity_ImageShow.myEditFlag == 1) {
			myObj.startActivityForResult(intent, resultcode);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			myObj.startActivity(intent);
		}
	}

	/**
	 * Same as the Main_ContentView version, except the modal view itself is the Context and the
	 * launcher.
	 */
	public static void showbmp(Main_ModalView myObj, String myTitle, List<Bitmap> myBmps,
							   int myEditFlag, String myEditPara,
							   int myIndex, int resultcode) {
		if (myBmps.isEmpty()) return;

		Activity_ImageShow.myTitle = myTitle;
		Activity_ImageShow.myUrls = null;
		Activity_ImageShow.myBmps = myBmps;
		Activity_ImageShow.myEditFlag = myEditFlag;
		Activity_ImageShow.myEditPara = myEditPara;
		Activity_ImageShow.myIndex = myIndex;


		Intent intent = new Intent(myObj, Activity_ImageShow.class);
		intent.putExtra("ResultCode", resultcode);

		if (Activity_ImageShow.myEditFlag == 1) {
			myObj.startActivityForResult(intent, resultcode);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			myObj.startActivity(intent);
		}
	}

	/**
	 * Same as the Main_ContentView URL version, with the modal view as Context and launcher.
	 */
	public static void showurl(Main_ModalView myObj, String myTitle, List<String> myUrls,
							   int myEditFlag, String myEditPara,
							   int myIndex, int resultcode) {
		if (myUrls.isEmpty()) return;

		Activity_ImageShow.myTitle = myTitle;
		Activity_ImageShow.myUrls = new ArrayList<CommonCls.TKeyValue>();
		Activity_ImageShow.myBmps = new ArrayList<Bitmap>();

		Bitmap mybmp = Common_File.GetBitmapFromRes(R.drawable.empty);
		for (int i=0; i<myUrls.size(); i++) {
			CommonCls.TKeyValue urlEntry = new CommonCls.TKeyValue();
			urlEntry.keyValue = myUrls.get(i);
			urlEntry.flag = 0;
			Activity_ImageShow.myUrls.add(urlEntry);
			Activity_ImageShow.myBmps.add(mybmp);
		}

		Activity_ImageShow.myEditFlag = myEditFlag;
		Activity_ImageShow.myEditPara = myEditPara;
		Activity_ImageShow.myIndex = myIndex;


		Intent intent = new Intent(myObj, Activity_ImageShow.class);
		intent.putExtra("ResultCode", resultcode);

		if (Activity_ImageShow.myEditFlag == 1) {
			myObj.startActivityForResult(intent, resultcode);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			myObj.startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme object has to exist before SetMyView, which reads ScreenStyle, setstatusneed
		// and statusHeight from it.
		super.onCreate(savedInstanceState);

		//创建主题工具对象
		myThemeCls = new MyThemeCls(this);

		SetMyView();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode){
			case REQUEST_CODE_Permissions:
				shareMeDoIt();
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, so coming back from a share or gallery screen rebuilds the pages
		// and restarts downloads for entries still at flag 0.
		init_pages();
		FResultCode = this.getIntent().getIntExtra("ResultCode", 1000);
	}

	@Override
	protected void onDestroy() {
		// Detaches each page's bitmap and empties the list. myBmps is static and keeps its own
		// references.
		if (pageImagelist != null && pageImagelist.size() > 0) {
			for (int i=0; i< pageImagelist.size(); i++) {
				DragImageView myimg = pageImagelist.get(i);
				if (myimg != null) {
					//释放原位图引用
					myimg.setImageBitmap(null);
				}
			}
			pageImagelist.clear();
		}
		System.gc();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through myExit so that edit mode hands the caller a cancel result (flag 0)
		// instead of closing silently.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myExit();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	protected void SetMyView() {
		myInflater = getLayoutInflater();
		// Uses the xlarge layout when ScreenStyle is 3 or more.
		main = (ViewGroup) myInflater
				.inflate(myThemeCls.ScreenStyle >= 3? R.layout.common_imageshow_xlarge : R.layout.common_imageshow, null ); // 绑定
		// 首先，绑定ViewPager

		viewpager = (MyViewPager) main.findViewById(R.id.myviewpager);
		// The lists and the adapter are created only when the layout has the pager; init_pages
		// returns early when it does not.
		if (viewpager != null) {
			pagelist = new ArrayList<View>();
			pageImagelist = new ArrayList<DragImageView>();
			myAdapter = new MyAdapter();
			viewpager.setAdapter(myAdapter);
			viewpager.setOnPageChangeListener(new MyListener());
		}

		top_title = (FrameLayout) main.findViewById(R.id.top_title);
		// With setstatusneed 1, the bar is padded down by the status bar height so it is not drawn
		// under it.
		if (myThemeCls.setstatusneed == 1) {
			top_title.setPadding(0, myThemeCls.statusHeight, 0, 0);
		} else {
			top_title.setPadding(0, 0, 0, 0);
		}
		title_text = (TextView) main.findViewById(R.id.title_text);
		subtitle_text = (TextView) main.findViewById(R.id.subtitle_text);
		title_backbtn = (ImageView) main.findViewById(R.id.title_backbtn);
		title_refreshbtn = (ImageView) main.findViewById(R.id.title_refreshbtn);
		title_morebtn = (ImageView) main.findViewById(R.id.title_morebtn);

		title_text.setText(myTitle);
		title_backbtn.setOnClickListener(new title_btn_onclick());
		title_refreshbtn.setOnClickListener(new title_btn_onclick());
		title_morebtn.setOnClickListener(new title_btn_onclick());

		progressBar1 = (ProgressBar) main.findViewById(R.id.progressBar1);
		progressBar1.setIndeterminate(true);

		mypagenumber = (TextView) main.findViewById(R.id.mypagenumber);
		mypagenumber.setText("");

		toolbar_linear = (LinearLayout) main.findViewById(R.id.toolbar_linear);
		toolbar_box = (LinearLayout) main.findViewById(R.id.toolbar_box);
		toolbar_share = (LinearLayout) main.findViewById(R.id.toolbar_share);
		toolbar_photos = (LinearLayout) main.findViewById(R.id.toolbar_photos);
		toolbar_edit = (LinearLayout) main.findViewById(R.id.toolbar_edit);
		toolbar_pre_edit = (TextView) main.findViewById(R.id.toolbar_pre_edit);

		if (myThemeCls.setstatusneed == 1) {
			toolbar_linear.setPadding(0, myThemeCls.statusHeight, 0, 0);
		}

		toolbar_linear.setOnClickListener(new title_btn_onclick());
		toolbar_box.setOnClickListener(new title_btn_onclick());
		toolbar_share.setOnClickListener(new title_btn_onclick());
		toolbar_photos.setOnClickListener(new title_btn_onclick());
		toolbar_edit.setOnClickListener(new title_btn_onclick());

		// The edit button and its label appear only in edit mode.
		if (myEditFlag == 1) {
			toolbar_edit.setVisibility(LinearLayout.VISIBLE);
			toolbar_pre_edit.setVisibility(LinearLayout.VISIBLE);
		} else {
			toolbar_edit.setVisibility(LinearLayout.GONE);
			toolbar_pre_edit.setVisibility(LinearLayout.GONE);
		}

		DisplayMetrics dm = CommonFunction.GetScreenPara(this);
		window_width = CommonFunction.GetScreenPara(dm, 0);
		window_height = CommonFunction.GetScreenPara(dm, 1);

		Rect frame = new Rect();
		// 测量状态栏高度
		getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		// The top of the window's visible frame is taken as the status bar height.
		state_height = frame.top;

		setContentView(main);
	}

	/**
	 * Returns the slot at the pager's current index, which may still be the placeholder for an
	 * undownloaded URL, or null when myBmps is null or too short.
	 */
	private Bitmap getCurrBitmap() {
		Bitmap myBitmap = null;

		int index = viewpager.getCurrentItem();

		if ((myBmps != null) && (myBmps.size() > index)) {
			myBitmap = myBmps.get(index);
		}

		return myBitmap;
	}

	/**
	 * Works for any index: an out-of-range index is caught and yields null.
	 */
	private DragImageView getCurrDragImageView(int index) {
		DragImageView myimg = null;

		if (pageImagelist != null) {
			try {
				myimg = pageImagelist.get(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return myimg;
	}

	/**
	 * A nonzero actscrolling comes from a DragImageView message and sets the direction (positive
	 * is right, negative is left); 0 keeps the direction last set by onPageScrolled. Paging is
	 * allowed when moving right and the image's right edge is within the screen width, or moving
	 * left and its left edge is at or past 0. Example: with a screen width of 1080 and a right
	 * edge at 1300 while moving right, canscroll stays false and the drag pans the image. It is
	 * also false when there is no image or no direction.
	 */
	private void chkViewPagerCanScroll(int actscrolling) {
		//判断viewpager可否滚动
		int myindex = viewpager.getCurrentItem();
		DragImageView myimg = getCurrDragImageView(myindex);

		boolean canscroll = false;
		if (myimg != null) {
			if (actscrolling != 0) {
				viewpager_right = (actscrolling > 0);
				viewpager_left = (actscrolling < 0);
			}
			if (viewpager_right) {
				if (myimg.getRight() <= myimg.getScreen_W()) {
					canscroll = true;
				}
			} else {
				if ((viewpager_left) && (myimg.getLeft() >= 0)) {
					canscroll = true;
				}
			}
		}
		viewpager.setCanScroll(canscroll);
	}

	/**
	 * Showing slides the toolbar down from -ScreenHeight to 0 over 500 ms and makes it visible at
	 * the start. Hiding slides it back up and sets INVISIBLE only at the end, so the toolbar stays
	 * visible while it moves out and keeps its layout space afterwards.
	 */
	private void toolbarShowHide(boolean isshow) {

		if (isshow) {
			//上下显示
			TranslateAnimation actcontrentanimation = new TranslateAnimation(
					0, 0, -myThemeCls.ScreenHeight, 0);
			actcontrentanimation.setDuration(500);
			actcontrentanimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					toolbar_linear.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

			});
			toolbar_linear.setAnimation(actcontrentanimation);
			toolbar_linear.startAnimation(actcontrentanimation);

		} else {
			//上下显示
			TranslateAnimation actcontrentanimation = new TranslateAnimation(
					0, 0, 0, -myThemeCls.ScreenHeight);
			actcontrentanimation.setDuration(500);
			actcontrentanimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					toolbar_linear.setVisibility(View.INVISIBLE);
				}

			});
			toolbar_linear.setAnimation(actcontrentanimation);
			toolbar_linear.startAnimation(actcontrentanimation);
		}
	}

	/**
	 * The counter is 1-based: current item 2 of 5 shows "3/5". It stays blank for one image or
	 * none.
	 */
	private void Ac_RefreshPageNumber() {
		if (mypagenumber != null) {
			int index = viewpager.getCurrentItem();
			index = index + 1;

			int mycount = 0;
			if (myBmps != null) mycount = myBmps.size();

			String mystr = "";
			if (mycount <= 1) {
				mystr = "";
			} else {
				mystr = String.valueOf(index) + "/"
						+ String.valueOf(mycount);
			}

			mypagenumber.setText(mystr);
		}
	}

	/**
	 * One page is inflated per bitmap. Its frame routes touches to onTouch, and its DragImageView
	 * gets the handler, the message code and the screen sizes. notifyDataSetChanged, together with
	 * POSITION_NONE from getItemPosition, makes the pager drop the views from any earlier build.
	 * Only after that does it scroll to myIndex and start the downloads.
	 */
	private void init_pages() {
		if (viewpager == null) return;

		pagelist.clear();
		pageImagelist.clear();
		for (int i=0; i<myBmps.size(); i++) {
			ViewGroup page = (ViewGroup) myInflater.inflate(
					R.layout.common_imageshow_page, null);
			pagelist.add(page);

			//设置drlImageview
			LinearLayout linear_imgframe = (LinearLayout) page.findViewById(R.id.linear_floatframe);
			linear_imgframe.setOnTouchListener(this);
			DragImageView myimg = (DragImageView) page.findViewById(R.id.body_dragimageview);
			pageImagelist.add(myimg);
			myimg.setmActivity(this, myhandler, DRGIMAGEMSGCODE);
			myimg.setScreen_H(window_height);
			myimg.setScreen_W(window_width);
			myimg.setState_H(state_height);

			myimg.setImageBitmap(myBmps.get(i));
		}

		Ac_RefreshPageNumber();
		myAdapter.notifyDataSetChanged();

		//设置初始显示页面
		if (viewpager != null) {
			viewpager.scrollToPage(myIndex);
		}

		//从网络加载图片
		updatebmp_begin();
	}

	class floatframe_onclick implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			title_showhide();
		}

	}

	/**
	 * A new instance is attached to each control and dispatches on the view id. Tapping
	 * toolbar_linear or toolbar_box hides the toolbar, so a tap on the toolbar's backdrop closes
	 * it.
	 */
	class title_btn_onclick implements OnClickListener {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.title_backbtn:
				myExit();
				break;
			case R.id.title_refreshbtn:
				break;
			case R.id.title_morebtn:
				toolbarShowHide(true);
				break;
			case R.id.toolbar_linear:
			case R.id.toolbar_box:
				toolbarShowHide(false);
				break;
			case R.id.toolbar_share:
				shareMe();
				break;
			case R.id.toolbar_photos:
				save2Gallery();
				break;
			case R.id.toolbar_edit:
				editMe();
				break;
			default:
				break;
			}

		}

	}

	class MyListener implements OnPageChangeListener {
		/*
		 * onPageScrollStateChanged(int arg0) 表示滚动状态改变了。当页面开始滚动时，这里查询了3中状态。
		 * 第一种为 arg0 ==1 表示正在滚动 arg0 == 2 滚动完毕了 arg0 == 0
		 * 什么都没做。就是停在那里
		 *
		 *
		 *
		 * onPageScrolled(int arg0, float arg1, int arg2) arg0 :当前页面，及你点击滑动的页面
		 * arg1:当前页面偏移的百分比 arg2:当前页面偏移的像素位置
		 */
		@Override
		public void onPageScrollStateChanged(int state) {
			// Each state change rechecks paging with the stored direction; only the dragging state
			// lets onPageScrolled update that direction.
			viewpager_isScrolling = (state == ViewPager.SCROLL_STATE_DRAGGING);
			chkViewPagerCanScroll(0);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// The direction comes from the change in pixel offset while dragging. Example:
			// lastValue 200 and arg2 150 is a falling offset, so right is set; an equal value
			// clears both directions. The offset is stored even when not dragging, so the first
			// comparison of a new drag uses the last settled value.
			if (viewpager_isScrolling) {
				//viewpager 滚动中
				if (viewpager_lastValue > arg2) {
					// 递减，向右侧滑动
					viewpager_right = true;
					viewpager_left = false;
				} else if (viewpager_lastValue < arg2) {
					// 递增，向左侧滑动
					viewpager_right = false;
					viewpager_left = true;
				} else if (viewpager_lastValue == arg2) {
					viewpager_right = viewpager_left = false;
				}
			}
			viewpager_lastValue = arg2;
		}

		@Override
		public void onPageSelected(int index) {
			Ac_RefreshPageNumber();
		}
	}

	/**
	 * Serves the prebuilt views from pagelist, so each page object is its own view.
	 */
	class MyAdapter extends PagerAdapter {

		// arg0 ==arg1 表示这个View是否是object的一部分
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		/*
		 * viewpager中的组件数量
		 */
		@Override
		public int getCount() {
			return pagelist.size();
		}

		// init_pages builds new page views on every start, so the pager drops the views it holds
		// and asks for the new ones.
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/*
		 * 从viewpager中删除集合中对应索引的view对象
		 */
		@Override
		public void destroyItem(View container, int position,
								Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/*
		 * 返回给定索引对应的view对象，适配器把它放在它容器viewgroup里。 这是在ViewGroup上调用的。
		 * 如果我们想要自己完成，我们需要让它添到容器上
		 */
		@Override
		public Object instantiateItem(View container, final int position) {
			((ViewPager) container).addView(pagelist.get(position));

			return pagelist.get(position);
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public void finishUpdate(View container) {

		}

		/**
		 * Returning null means the pager saves and restores no adapter state; pages come from
		 * init_pages each time.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

	}

	/**
	 * Created on the activity's thread, so messages from the worker thread and the page views are
	 * handled on the UI thread. Exceptions from a message are printed and do not propagate.
	 */
	@SuppressLint("HandlerLeak")
	Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case DRGIMAGEMSGCODE:
						switch (msg.arg1) {
							case 0:
								title_showhide();
								break;
							case 1:
								chkViewPagerCanScroll(msg.arg2);
								break;
						}
						break;
					case MSGGETIMAGECODE:
						// Only arg1 1 carries a download result, with arg2 as its index.
						if (msg.arg1 == 1) {
							updatebmp_end(msg.arg2, (Bitmap) msg.obj);
						}
						break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Toggles between GONE and VISIBLE, so a hidden title bar gives its space back to the pager.
	 */
	private void title_showhide() {
		// 隐藏
		int flag = (top_title.getVisibility() == View.GONE) ? View.VISIBLE
				: View.GONE;
		top_title.setVisibility(flag);
	}

	/**
	 * True while a loader thread runs, so updatebmp_begin will not start a second one.
	 */
	boolean Common_GetImage_Loadding = false;
	protected class Common_LoadDataThread extends Thread {
		public int th_Style;

		public String th_StrArg1;
		public int th_IntArg1;

		private Message msg;

		public void run() {
			switch (th_Style) {
				case 100:
					Common_GetImage_Loadding = true;
					try {
						// Downloads entries with flag 0 one after another and posts a message for
						// each, even when the download returned null. An exception stops the loop,
						// and finally clears the busy flag in every case.
						for (int i=0; i<myUrls.size(); i++) {
							CommonCls.TKeyValue urlEntry = myUrls.get(i);
							if (urlEntry.flag == 0) {
								Bitmap bmp = getImageFromNet(urlEntry.keyValue);

								msg = myhandler.obtainMessage(MSGGETIMAGECODE, 1, i);
								msg.obj = bmp;
								myhandler.sendMessage(msg);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						Common_GetImage_Loadding = false;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns a bitmap decoded from a 200 response and passed through Common_File.SmallImage, or
	 * null on any other status or on an exception. The connection is disconnected in finally
	 * whether or not the download worked.
	 */
	private Bitmap getImageFromNet(String myUrl) {
		HttpURLConnection conn = null;
		Bitmap myImg = null;

		try {
			URL url = new URL(myUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			// Waits up to 10 s to connect and 5 s between reads; only an HTTP_OK response is decoded.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(5000);
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				Bitmap tmpbmp = BitmapFactory.decodeStream(is);

				myImg = Common_File.SmallImage(tmpbmp);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return myImg;
	}

	private void updatebmp_begin() {
		// Only URL launches have anything to download.
		if (myUrls == null) return;

		if (Common_GetImage_Loadding) return;

		//判断网络可用性
		// With no network, the user is told once and the placeholders stay.
		if (!CommonFunction.checkNetwork(this)) {
			Toast.makeText(this,
					R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
			return;
		}

		//启动线程，获取url对应的文件
		try {
			Common_LoadDataThread loader = new Common_LoadDataThread();
			loader.th_Style = 100;
			loader.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the bitmap into the slot, updates the page view at the same index (not just the visible
	 * page), then sets the entry's flag to 1 so later loader runs skip it.
	 */
	private void updatebmp_end(int index, Bitmap mybmp) {
		try {
			// A failed download keeps the placeholder and the entry unloaded, so the next start
			// fetches it again.
			if (mybmp == null) return;

			if (myBmps!=null && index>=0 && index<myBmps.size()) {
				myBmps.set(index, mybmp);
			}

			DragImageView myimg = getCurrDragImageView(index);
			if (myimg!=null) {
				myimg.setImageBitmap(mybmp);
			}

			//标记该图片已加载
			CommonCls.TKeyValue urlEntry = myUrls.get(index);
			urlEntry.flag = 1;
			myUrls.set(index, urlEntry);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the toolbar before sharing.
	 */
	private void shareMe(){
		toolbarShowHide(false);
		shareMeDoIt();
	}

	private void shareMeDoIt(){
		// Saves the current slot to the cache as "tmpImage"; the callback string is parsed as a
		// Uri and handed to the share helper. Nothing happens when there is no current bitmap.
		Bitmap b = getCurrBitmap();
		if (b != null) {
			Activity activity = this;
			Common_File.saveImageToCache(this, b, "tmpImage",
					new ICustomDialogCallback() {
						@Override
						public void onOk(String res) {
							Uri uri = Uri.parse(res);
							CommonFunction.ShareImage(activity, uri);
						}
					});
		}
	}

	private void save2Gallery() {
		// The toolbar is hidden when the save callback arrives, and the confirmation toast appears
		// only when the result string is non-empty.
		Bitmap b = getCurrBitmap();
		if (b != null) {
			Activity activity = this;
			Common_File.saveImageToGallery(this, b,
					new ICustomDialogCallback() {
						@Override
						public void onOk(String res) {
							toolbarShowHide(false);

							if (!res.isEmpty()) {
								String mystr = getResources().getString(
										R.string.text_printviewtip4);
								Toast.makeText(activity, mystr, Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
	}

	private void editMe() {
		// In edit mode this returns flag 1 with myEditPara to the caller; otherwise it only closes
		// the toolbar.
		if (myEditFlag == 1) {
			//通过能结果提交相关参数
			returnResult(1, myEditPara);
		} else {
			toolbarShowHide(false);
		}
	}
	/**
	 * The result carries "flag" and "value" and is set with FResultCode, not RESULT_OK, so the
	 * caller must compare against the code it launched with.
	 */
	private void returnResult(int myflag, String myvalue) {
		Intent myIntent = new Intent();

		Bundle mBundle = new Bundle();
		mBundle.putInt("flag", myflag);
		mBundle.putString("value", myvalue);
		myIntent.putExtras(mBundle);
		/*通过setResult设置返回码，并返回主Activity*/
		setResult(FResultCode, myIntent);
		finish();
	}

	@Override
	protected void myExit() {
		if (myEditFlag == 1) {
			returnResult(0, "");
		} else {
			finish();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The frame's touches go to the visible page's DragImageView, and its return value decides
		// whether the event is consumed.
		int myindex = viewpager.getCurrentItem();
		DragImageView myimg = getCurrDragImageView(myindex);

		if (myimg != null) {
			return myimg.doTouchEvent(event);
		}
		return false;
	}

}
