/*
 * Lets the user scan codes with the camera, or decode one from a gallery photo, looks up each
 * code's material on a worker thread, and collects the matches in a list that is returned to the
 * caller as a JSON string. Camera and photo results both go through myGotResult to
 * ChkScanMaterialID, which starts Common_LoadDataThread. The thread posts its outcome to
 * myhandler, and getmaterialid_end then validates it on the main thread and prepends a row to
 * page_data. The Common_GetMaterialID_Loadding flag, shared by both threads, lets only one lookup
 * run at a time, and lastValue/lastTime drop a repeat of the same code within three seconds.
 * RemoteView is driven through every activity lifecycle step, and ScanStarted decides whether
 * camera results are used at all.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevik.ygj.CommonCls.TMaterialInfo;
import com.rentevik.ygj.CommonCls.TOuter;
import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ISettingViewDelegate so the settings view can call mySettingViewDone when it closes.
 */
public class GetMaterialByCameraActivity extends Activity implements ISettingViewDelegate {
	MyThemeCls myThemeCls;

	/**
	 * Values of Message.what for myhandler; within each group, arg1 picks the case.
	 */
	static final int MSGCOMMONLOADDATACODE = 1000;
	static final int MSGGETMATERIALIDCODE = 2000;
	
	Common_Beep common_beep = null;
	Common_Beep common_beep2 = null;
	
	/**
	 * Request code for the gallery pick; onActivityResult decodes the image only when this code
	 * comes back together with RESULT_OK.
	 */
	public static final int REQUEST_CODE_PHOTO = 4371;
	
	LinearLayout top_title = null;
	ImageView title_backbtn = null;
	ImageView title_morebtn = null;
	LinearLayout toolbar_linear = null;
	LinearLayout toolbar_box = null;
	LinearLayout toolbar_clear = null;
	LinearLayout toolbar_photos = null;
	LinearLayout toolbar_setting = null;
	ImageView viewfinderView = null;
	
	View scanContinueView = null;
	
	TextView textinfo;

	ListView mid_listview = null;
	/**
	 * Static, so these outlive the activity instance. onStart refills them from the launching
	 * intent, except FReviewInfo, which keeps its old text when the intent has no "ReviewInfo"
	 * extra.
	 */
	private static int FResultCode = 1000;
	private static String FPara = "";
	private static String FReviewInfo = "";
	private static int Frow = 0;// 第几行
	private static int Fcol = 0;
	private static int Fflag = 0;
	/**
	 * Gate for camera results: the result callback ignores codes while this is false. In
	 * continuous mode (scanTouchToContinue == 0) it is always true; otherwise it is true only
	 * while a finger is held on scanContinueView.
	 */
	private boolean ScanStarted = true;

	private RemoteView remoteView;
	private FrameLayout frameLayout;
	private ImageView flushBtn;
	/**
	 * Scan box size in dp; SetMyView multiplies these by the screen density to get pixels.
	 */
	final int SCAN_FRAME_SIZE_W = 240;
	final int SCAN_FRAME_SIZE_H = 200;


	int mScreenWidth;
	int mScreenHeight;
	
	/**
	 * Index 0 is shown after the torch is switched on, index 1 after it is switched off.
	 */
	private int[] img_flash = new int[] {R.drawable.flashlight_on, R.drawable.flashlight_off };
	
	/**
	 * The last code whose lookup result was delivered, and when, in milliseconds; the worker
	 * thread uses them to drop a repeat scan within 3000 ms.
	 */
	String lastValue = "";
	long lastTime = 0;

	/**
	 * Runs on the main thread and receives the worker thread's messages, so the UI work in
	 * getmaterialid_end and continuePreview happens here. Exceptions are printed and swallowed, so
	 * one bad message does not end the activity.
	 */
	Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String tmpStr;
				switch (msg.what) {
				case MSGCOMMONLOADDATACODE:
					switch (msg.arg1) {
					case 100:
						playBeep(1);
						Toast.makeText(
								getApplicationContext(),
								"没有在图片中找到码",
								Toast.LENGTH_SHORT).show();
						break;
					// An empty string is reported as a failed scan instead of being looked up.
					case 200:
						tmpStr = msg.getData().getString("resultString");
						if (tmpStr.equals("")) {
							myGotFailed("");
						} else {
							myGotResult(tmpStr);
						}
						break;
					}
					break;
				case MSGGETMATERIALIDCODE: // 读取辅材资料(扫码)
					switch (msg.arg1) {
					// The lookup finished and was not a repeat: the bundle holds the scanned code
					// and obj holds the server reply.
					case 200:
						tmpStr = msg.getData().getString("value");
						TOuter stOuter = (TOuter) msg.obj;
						getmaterialid_end(tmpStr, stOuter);
						break;
					// A repeat of the last code: nothing is added, and in continuous mode the
					// preview is resumed.
					case 300:
						if(CommonInfo.scanTouchToContinue==0){
							continuePreview();
						}
						break;
					}
					break;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};


	@Override
	public void mySettingViewDone(int fresh) {
		if(fresh!=0){
			ScanStarted=(CommonInfo.scanTouchToContinue==0);
			initScanContinueViewPos(scanContinueView);
		}
		toolbarShowHide(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_PHOTO) {
			pickPhoto_end(data);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The views must exist before init_parameters, which positions scanContinueView.
		SetMyView(savedInstanceState);
		
		init_parameters();
	}

	/**
	 * Builds the screen: header padding for the status bar, a toolbar hidden until the more button
	 * is pressed, a list over the lower half of the screen, and a RemoteView scanner added to the
	 * rim frame.
	 */
	private void SetMyView(Bundle savedInstanceState) {
		myThemeCls = new MyThemeCls(this, 3);
		
		int myScreenStyle = myThemeCls.ScreenStyle;

		setContentView(R.layout.activity_getmaterialbycamera);

		top_title = (LinearLayout) findViewById(R.id.top_title);
		title_backbtn = (ImageView) findViewById(R.id.title_backbtn);
		title_morebtn = (ImageView) findViewById(R.id.title_morebtn);

		// tlh is the title height in dp and is used to push the scan box below the header; screen
		// style 3 and above uses 75.
		int tlh = 50;
		if (myThemeCls.ScreenStyle >= 3)
			tlh = 75;
		if (myThemeCls.setstatusneed == 1) {// 设置状态栏
			top_title.setPadding(0, myThemeCls.statusHeight, 0, 0);
		} else {
			top_title.setPadding(0, 0, 0, 0);
		}

		title_backbtn.setOnClickListener(new title_btn_onclick());
		title_morebtn.setOnClickListener(new title_btn_onclick());
		textinfo = (TextView) findViewById(R.id.top_textinfo);
		textinfo.setText(FReviewInfo);

		toolbar_linear = (LinearLayout) findViewById(R.id.toolbar_linear);
		toolbar_box = (LinearLayout) findViewById(R.id.toolbar_box);
		toolbar_clear = (LinearLayout) findViewById(R.id.toolbar_clear);
		toolbar_photos = (LinearLayout) findViewById(R.id.toolbar_photos);
		toolbar_setting = (LinearLayout) findViewById(R.id.toolbar_setting);

		toolbar_linear.setOnClickListener(new title_btn_onclick());
		toolbar_box.setOnClickListener(new title_btn_onclick());
		toolbar_clear.setOnClickListener(new title_btn_onclick());
		toolbar_photos.setOnClickListener(new title_btn_onclick());
		toolbar_setting.setOnClickListener(new title_btn_onclick());

		toolbar_linear.setVisibility(View.INVISIBLE);

		viewfinderView = (ImageView) findViewById(R.id.viewfinder_view);

		scanContinueView = findViewById(R.id.scanContinueView);
		scanContinueView.setOnTouchListener(new scanContinueOnTouchEvent());

		LinearLayout mid_listviewbox = (LinearLayout) findViewById(R.id.mid_listviewbox);

		// The list box is half the screen tall with a top margin of half the screen, so it covers
		// the lower half; its background is a third of the screen tall.
		FrameLayout.LayoutParams params_listviewbox = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				myThemeCls.ScreenHeight / 2);
		params_listviewbox.setMargins(0, myThemeCls.ScreenHeight / 2, 0, 0);
		mid_listviewbox.setLayoutParams(params_listviewbox);

		LinearLayout mid_listviewbg = (LinearLayout) findViewById(R.id.mid_listviewbg);
		LinearLayout.LayoutParams params_listviewbg = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				myThemeCls.ScreenHeight / 3);
		mid_listviewbg.setLayoutParams(params_listviewbg);

		mid_listview = (ListView) findViewById(R.id.mid_listview);
		// page_data starts null on a new activity, so it is created here, and the adapter then
		// shares the same list that addRowData fills.
		if(page_data==null){
			page_data = new ArrayList<TMaterialInfo>();
		}
		page_adapter = new page_ListAdapter(this, page_data);
		mid_listview.setAdapter(page_adapter);
		mid_listview.setOnItemClickListener(page_onItemClickListener);
		
		// remoteView
		frameLayout = (FrameLayout) findViewById(R.id.rim);
		float density = this.getResources().getDisplayMetrics().density;
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;// px
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;// px

		// Example: width 1080 px, density 3.0, tlh 50 gives left = 540 - 360 = 180, right = 900,
		// top = 200 * 3 = 600 and bottom = 600 + 600 = 1200.
		Rect rect = new Rect();
		rect.left = mScreenWidth / 2 - (int) (SCAN_FRAME_SIZE_W * density / 2);
		rect.right = mScreenWidth / 2 + (int) (SCAN_FRAME_SIZE_W * density / 2);

		rect.top = (int) ((tlh + 150) * density);
		rect.bottom = rect.top + (int) (SCAN_FRAME_SIZE_H * density);

		remoteView = new RemoteView.Builder().setContext(this).setBoundingBox(rect).setFormat(0).build();

		flushBtn = (ImageView) findViewById(R.id.flush_btn);

		// The torch button is shown the first time the scanner reports visible as true; nothing
		// here hides it again.
		remoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {
			@Override
			public void onVisibleChanged(boolean visible) {
				if (visible) {
					flushBtn.setVisibility(View.VISIBLE);
				}
			}
		});

		remoteView.setOnResultCallback(new OnResultCallback() {
			@Override
			public void onResult(HmsScan[] result) {
				if (result != null && result.length > 0 && result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue())) {
					String tmpStr = result[0].getOriginalValue();
					if (ScanStarted) {
						if (tmpStr.equals("")) {
							myGotFailed("");
						} else {
							myGotResult(tmpStr);
						}
					}
				}
			}
		});
		// init the remoteView lifecycle
		remoteView.onCreate(savedInstanceState);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		frameLayout.addView(remoteView, params2);

		flushBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getLightStatus is read before switching, so true means the torch was on and is
				// now being turned off; the icon is then set to match the new state.
				boolean flushStatus = remoteView.getLightStatus();
				if (flushStatus) {
					remoteView.switchLight();
					flushBtn.setImageResource(img_flash[1]);
				} else {
					remoteView.switchLight();
					flushBtn.setImageResource(img_flash[0]);
				}
			}
		});
	}

	private void init_parameters() {
		// In continuous mode camera results are accepted from the start; in touch mode they wait
		// for a press on scanContinueView.
		ScanStarted=(CommonInfo.scanTouchToContinue==0);
		initScanContinueViewPos(scanContinueView);

		// Builds the padded OK/Cancel labels before any dialog that uses them is created.
		setDigStr();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the foreground, so the call parameters are re-read each time.
		// FPara is null when the intent has no "para" extra and is passed as it is to the lookup.
		Intent intent = getIntent();
		FResultCode = intent.getIntExtra("ResultCode", 1000);
		FPara = intent.getStringExtra("para");
		String tmpReviewInfo = intent.getStringExtra("ReviewInfo");
		if (tmpReviewInfo != null) {
			FReviewInfo = tmpReviewInfo;
		}
		textinfo.setText(FReviewInfo);
		Frow = intent.getIntExtra("row", 0);
		Fcol = intent.getIntExtra("col", 0);
		Fflag = intent.getIntExtra("flag", 0);
		// Each lifecycle step is forwarded to remoteView, which the scanner needs to open and
		// release the camera.
		remoteView.onStart();

	}

	protected void onResume() {
		super.onResume();
		remoteView.onResume();
	}

	protected void onPause() {
		super.onPause();
		remoteView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		remoteView.onDestroy();
		// The beep players exist only if a sound was played, so each is released only when it was
		// created.
		if (common_beep != null) common_beep.releaseBeepSound();
		if (common_beep2 != null) common_beep2.releaseBeepSound();
	}

	protected void onStop() {
		super.onStop();
		remoteView.onStop();
	}

	// main back
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on its first press (repeat count 0) finishes through exit, so the caller gets the
		// list just as with the title back button.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exit(0);
		}
		return false;
	}

	/**
	 * mid 0 plays the success sound set up by initBeepSound; any other value plays the failure
	 * sound from initBeepSound02. Each player is created on first use and kept until onDestroy.
	 * Sound and vibration each play only when their CommonInfo flag is 1.
	 */
	private void playBeep(int mid) {
		if (mid == 0) {
			if (common_beep == null) {
				common_beep = new Common_Beep(this);
				common_beep.initBeepSound();
			}
			if (common_beep != null) {
				if (CommonInfo.scanWithSound == 1) {
					common_beep.playBeep();
				}
				if (CommonInfo.scanWithVibrate == 1) {
					common_beep.playVibrate();
				}
			}
		} else {
			if (common_beep2 == null) {
				common_beep2 = new Common_Beep(this);
				common_beep2.initBeepSound02();
			}
			if (common_beep2 != null) {
				if (CommonInfo.scanWithSound == 1) {
					common_beep2.playBeep();
				}
				if (CommonInfo.scanWithVibrate == 1) {
					common_beep2.playVibrate();
				}
			}
		}
	}

	private void myGotFailed(String message) {
		playBeep(1);
		Toast.makeText(
				GetMaterialByCameraActivity.this,
				message == null || message.equals("") ? "Scan failed!" : message,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * A code containing '%' is URL-decoded as UTF-8 first; if decoding throws, the raw text is
	 * kept. chkWxQrcode then turns the text into the material id that is looked up.
	 */
	private void myGotResult(String tmpWxQrcode) {
		try {
			if (tmpWxQrcode.contains("%")) {
				tmpWxQrcode = URLDecoder.decode(tmpWxQrcode, "UTF-8");
			}
		} catch (Exception e) {
			Log.e("err", e.getMessage());
		}
		String tmpMaterialID = CommonFunction.chkWxQrcode(tmpWxQrcode);
		ChkScanMaterialID(tmpMaterialID);
	}

	public void myExit() {
		exit(1);
	}

	/**
	 * Sends the list back through setResult, using the launch intent's ResultCode extra (1000 if
	 * absent), then finishes.
	 */
	private void exit(Integer style) {
		String tmpStr = getGotMaterials();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("result", tmpStr);
		intent.putExtras(bundle);
		this.setResult(FResultCode, intent);
		this.finish();
	}
	
	/**
	 * Builds the result as a JSON array by hand, newest row first because addRowData inserts at
	 * index 0. Example: two rows give
	 * [{"materialIndex":"…","customeMIndex":"…","materialId":"…"},{…}]; an empty or null list
	 * gives "" rather than "[]".
	 */
	private String getGotMaterials(){
		String tmpStr = "";
		if (page_data != null) {
			String datastr = "";
			String separator;
			for (int i = 0; i < page_data.size(); i++) {
				TMaterialInfo material = page_data.get(i);
				// A comma follows every row except the last.
				separator=(i<page_data.size()-1)?",":"";
				datastr += "{\"materialIndex\":\"" + material.materialIndex
						+ "\",\"customeMIndex\":\"" + material.customeMIndex
						+ "\",\"materialId\":\"" + material.materialId + "\"}" + separator;
			}
			if (!datastr.equals("")) {
				datastr = "[" + datastr + "]";
			}
			tmpStr = datastr;
		}
		return tmpStr;
	}
	
	private void pickPhoto_begin(){
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, REQUEST_CODE_PHOTO);
	}
	
	private void pickPhoto_end(Intent data){
		try {
			// Loads the picked image and decodes it in photo mode. If no code is found nothing
			// happens, and an IOException from loading is only printed.
			Bitmap scanBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
			HmsScan[] result = ScanUtil.decodeWithBitmap(this, scanBitmap,
					new HmsScanAnalyzerOptions.Creator().setPhotoMode(true).create());

			if (result != null && result.length > 0 && result[0] != null
					&& !TextUtils.isEmpty(result[0].getOriginalValue())) {
				myGotResult(result[0].getOriginalValue());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Drops empty ids and any scan that arrives while a lookup is running, and shows a toast when
	 * the network check fails. None of these early returns plays a beep.
	 */
	private void ChkScanMaterialID(String materialId) {
		if(materialId.trim().equals("")){
			return;
		}
		if(Common_GetMaterialID_Loadding){
			return;
		}
		if (!CommonFunction.checkNetwork(this)) {// 检查网络
			Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		try {
			Common_LoadDataThread common_loadDataThread = new Common_LoadDataThread();
			common_loadDataThread.th_Style = 100;
			common_loadDataThread.th_StrArg1 = materialId;
			// Set here, before the next camera result can arrive, so only one lookup starts.
			Common_GetMaterialID_Loadding = true;
			common_loadDataThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the worker thread; the id passes through ReplaceDangerCode before it is sent along
	 * with FPara.
	 */
	private TOuter getmaterialid_begin(String tmpMaterialID) {
		return DataFunction.M_GetMaterialInfos(CommonFunction.ReplaceDangerCode(tmpMaterialID), FPara, 1);// 子线程执行
	}

	/**
	 * Accepts only a successful reply whose s holds a JSON array with exactly one material. A
	 * null, unsuccessful or empty reply, an empty array, or several matches each play the failure
	 * beep and toast a message. Example: s = "[{…},{…}]" has length 2 and gives
	 * text_modalviewtip2. A parse error leaves jsonarray null, so it is reported with
	 * text_modalviewtip1.
	 */
	private void getmaterialid_end(String tmpMaterialId,TOuter stOuter) {// 主线程执行
		int myflag = -1;
		String myinfo = "";
		JSONArray jsonarray = null;
		if (stOuter == null || !stOuter.r || stOuter.s.equals("")) {
			myflag = -1;
			myinfo = getResources().getString(R.string.text_modalviewtip4)
					+ (stOuter == null ? "null" : stOuter.ErrorInfo);
		} else {
			myflag = 0;
			try {
				jsonarray = new JSONArray(stOuter.s);
			} catch (JSONException e) {
				e.printStackTrace();
				myflag = -1;
			}
			if (jsonarray == null || jsonarray.length() == 0) {
				myflag = -1;
				myinfo = getResources().getString(
						R.string.text_modalviewtip1);
			} else if (jsonarray.length() > 1) {
				myflag = -1;
				myinfo = getResources().getString(
						R.string.text_modalviewtip2);
			}
		}
		if (myflag != 0) {
			playBeep(1);
			Toast.makeText(GetMaterialByCameraActivity.this,
					"Error:" + myinfo, Toast.LENGTH_SHORT).show();
		} else {
			gotMaterialID(jsonarray);
		}
		// In continuous mode the preview is resumed after every delivered result, success or
		// failure.
		if(CommonInfo.scanTouchToContinue==0){
			continuePreview();
		}
	}

	/**
	 * getmaterialid_end calls this only with a one-element array, so the loop runs once and reads
	 * index 0; each row added plays the success beep.
	 */
	private void gotMaterialID(JSONArray materials) {
		if (materials != null && materials.length() > 0) {
			for (int i = 0; i < materials.length(); i++) {
				JSONObject jo = null;
				try {
					jo = materials.getJSONObject(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (jo != null) {
					TMaterialInfo tmp = new TMaterialInfo(jo);
					if (addRowData(tmp)) {
						playBeep(0);
					}
				} else {
					playBeep(1);
				}
			}
		} else {
			playBeep(1);
		}
	}

	List<TMaterialInfo> page_data = null;
	page_ListAdapter page_adapter = null;

	/**
	 * New rows go to index 0, so the latest scan sits at the top of the list. The adapter shares
	 * page_data, so notifyDataSetChanged is enough to redraw it.
	 */
	private boolean addRowData(TMaterialInfo tmpRowData) {
		if (page_data == null) {
			page_data = new ArrayList<TMaterialInfo>();
		}
		if (tmpRowData != null) {
			page_data.add(0, tmpRowData);
			page_adapter.notifyDataSetChanged();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * idx -1, which the clear toolbar button passes, empties the whole list; 0 or more removes
	 * that one row. Because size > -1 always holds, clearing an empty list still returns true.
	 * Returns false when idx is past the end or page_data is null.
	 */
	private boolean clearPageDataDoIt(int idx) {
		if (page_data != null) {
			if (page_data.size() > idx) {
				if (idx < 0) {
					page_data.clear();
				} else {
					if (idx >= page_data.size()) {
						idx = page_data.size() - 1;
					}
					page_data.remove(idx);
				}
				page_adapter.notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}

	private AdapterView.OnItemClickListener page_onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TMaterialInfo tmpPage = page_data.get(position);
		}
	};

	/**
	 * One listener class serves both the title and toolbar buttons, switching on the view id. The
	 * toolbar actions hide the toolbar first, which resumes scanning before clear, photo or
	 * settings runs.
	 */
	class title_btn_onclick implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_backbtn:
				exit(0);
				break;
			case R.id.title_morebtn:
				toolbarShow();
				break;
			// A tap on the toolbar box or on its backdrop closes the toolbar.
			case R.id.toolbar_box:
			case R.id.toolbar_linear:
				toolbarHide();
				break;
			case R.id.toolbar_clear:
				toolbarHide();
				
				{
					Bundle myBundle = new Bundle();
					myBundle.putString("AStr", getResources()
							.getString(R.string.text_GetMByCameratip1));
					// -1 tells clearPageDataDoIt to clear every row.
					myBundle.putInt("Pos", -1);// 全清
					showDialog(DIALOG_CLEAR, myBundle);
				}				
				break;
			case R.id.toolbar_photos:
				toolbarHide();
				
				pickPhoto_begin();
				break;
			case R.id.toolbar_setting:
				toolbarHide();
				
				Activity_Setting.showMe(GetMaterialByCameraActivity.this, GetMaterialByCameraActivity.this,
						"0");
				break;
			}

		}
	}

	/**
	 * The scanner is paused while the toolbar is open, so codes are not read behind it.
	 */
	private void toolbarShow(){
		stopScan();
		toolbarShowHide(true);
	}
	
	private void toolbarHide(){
		toolbarShowHide(false);
		startScan();
	}
	
	/**
	 * Slides the toolbar in from above while sliding the scan frame down off screen, or the
	 * reverse; each animation takes 500 ms. A view is made visible when its entry starts and
	 * hidden only when its exit ends, so it stays visible while it moves.
	 */
	private void toolbarShowHide(boolean isShow){
		TranslateAnimation mHiddenAction;
		if(isShow){
			mHiddenAction = new TranslateAnimation(0, 0,
					-myThemeCls.ScreenHeight, 0);
            mHiddenAction.setDuration(500);
        	mHiddenAction.setAnimationListener(new AnimationListener() {
    			public void onAnimationStart(Animation animation) {
    				toolbar_linear.setVisibility(View.VISIBLE);
    			}
    			public void onAnimationRepeat(Animation animation) {}
    			public void onAnimationEnd(Animation animation) {}
    		});
			toolbar_linear.setAnimation(mHiddenAction);
			toolbar_linear.startAnimation(mHiddenAction);
			
			mHiddenAction = new TranslateAnimation(0, 0,
					0, myThemeCls.ScreenHeight);
            mHiddenAction.setDuration(500);
        	mHiddenAction.setAnimationListener(new AnimationListener() {
    			public void onAnimationStart(Animation animation) {}
    			public void onAnimationRepeat(Animation animation) {}
    			public void onAnimationEnd(Animation animation) {
    				viewfinderView.setVisibility(View.INVISIBLE);
    			}
    		});
			viewfinderView.setAnimation(mHiddenAction);
			viewfinderView.startAnimation(mHiddenAction);
		}else{
			mHiddenAction = new TranslateAnimation(0, 0,
					0, -myThemeCls.ScreenHeight);
            mHiddenAction.setDuration(500);            
        	mHiddenAction.setAnimationListener(new AnimationListener() {
    			public void onAnimationStart(Animation animation) {}
    			public void onAnimationRepeat(Animation animation) {}
    			public void onAnimationEnd(Animation animation) {
    				toolbar_linear.setVisibility(View.INVISIBLE);
    			}
    		});
			toolbar_linear.setAnimation(mHiddenAction);
			toolbar_linear.startAnimation(mHiddenAction);
			
            mHiddenAction = new TranslateAnimation(0, 0,
            		myThemeCls.ScreenHeight, 0);
            mHiddenAction.setDuration(500);
        	mHiddenAction.setAnimationListener(new AnimationListener() {
    			public void onAnimationStart(Animation animation) {
    				viewfinderView.setVisibility(View.VISIBLE);
    			}
    			public void onAnimationRepeat(Animation animation) {}
    			public void onAnimationEnd(Animation animation) {
    			}
    		});
			viewfinderView.setAnimation(mHiddenAction);
			viewfinderView.startAnimation(mHiddenAction);
		}
	}
	
	/**
	 * startScan, stopScan and continuePreview are thin wrappers over RemoteView's resume and
	 * pause; continuePreview is the one used after a lookup and on touch.
	 */
	private void startScan(){
		remoteView.onResume();
	}
	
	private void stopScan(){
		remoteView.onPause();
	}
	
	private void continuePreview() {
		remoteView.onResume();
	}

	/**
	 * Adapter over page_data. getView inflates a new row on every call instead of reusing
	 * convertView, and picks the large layout for screen style 3 and above. The number shown
	 * counts down from the top: with 3 rows, position 0 shows 3 and position 2 shows 1, so the
	 * first scan is always 1.
	 */
	class page_ListAdapter extends BaseAdapter {
		private Activity context;
		private List<TMaterialInfo> list;

		public page_ListAdapter(Activity paramActivity,
				List<TMaterialInfo> paramList) {
			context = paramActivity;
			list = paramList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TMaterialInfo tmpobj = list.get(position);
			View myconvertView = null;
			try {
				myconvertView = context.getLayoutInflater().inflate(
						myThemeCls.ScreenStyle >= 3 ? R.layout.getmaterialbycamera_item_xlarge
								: R.layout.getmaterialbycamera_item, null);
				myconvertView.setTag(tmpobj);
				TextView text1 = (TextView) myconvertView
						.findViewById(R.id.list_recno);
				TextView text2 = (TextView) myconvertView
						.findViewById(R.id.list_text);
				text1.setText(CommonFunction.ObjectToStrDef(list.size()
						- position));
				// The fields are joined with trailing spaces, and a null field appears as the text
				// "null".
				String tmptxt = "";
				tmptxt += tmpobj.materialId + " ";
				tmptxt += tmpobj.materialId2 + " ";
				tmptxt += tmpobj.materialName + " ";
				tmptxt += tmpobj.materialSpec + " ";
				tmptxt += tmpobj.materialColor + " ";
				tmptxt += tmpobj.materialQuality + " ";
				tmptxt += tmpobj.pArea + " ";
				text2.setText(tmptxt);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return myconvertView;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	
	/**
	 * Dialog ids for showDialog and onCreateDialog; the bundle passed in carries the message
	 * ("AStr") and, for the clear dialog, the row index ("Pos").
	 */
	final int DIALOG_LOADDING = 2000;
	final int DIALOG_INFO = 2001;
	final int DIALOG_CLEAR = 2002;

	/**
	 * setDigStr pads the OK and Cancel labels with these ten spaces on each side.
	 */
	String str_blk = "          ";
	String str_ok = "";
	String str_cancel = "";

	private void setDigStr() {
		str_ok = str_blk + getString(R.string.text_ok) + str_blk;
		str_cancel = str_blk
				+ getString(R.string.text_cancel)
				+ str_blk;
	}

	protected Dialog onCreateDialog(int which, Bundle mybundle) {
		switch (which) {
		case DIALOG_LOADDING:
			return buildDialog_loadding(this);// 读取数据中 请稍候
		case DIALOG_INFO:
			return buildDialog_info(this, mybundle.getString("AStr"));// OK信息
		case DIALOG_CLEAR:
			return buildDialog_clear(this, mybundle.getString("AStr"),
					mybundle.getInt("Pos"));// 是否清除列表里的记录
		default:
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Removing the info dialog here takes it out of the activity's managed dialogs, so the
		// next showDialog builds it again with that call's message.
		if (id == DIALOG_INFO) {// 显示后再移除
			removeDialog(id);
		}
		super.onPrepareDialog(id, dialog);
	}

	// 读取数据中 请稍候
	private Dialog buildDialog_loadding(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(getResources().getString(
				R.string.text_loaddingwait)
				+ "...");
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	private Dialog buildDialog_info(Context context, String myinfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setMessage(myinfo);
		builder.setNegativeButton(str_ok, null);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	/**
	 * OK dismisses the dialog and then clears pos, which is the row from the bundle or -1 for all;
	 * Cancel only dismisses.
	 */
	private Dialog buildDialog_clear(Context context, String tmpstr, final int pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setMessage(tmpstr);
		builder.setPositiveButton(str_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				clearPageDataDoIt(pos);
			}
		});// 确定
		builder.setNegativeButton(str_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	/**
	 * Worker thread for lookups: th_Style 100 is the only style handled, and th_StrArg1 is the
	 * only argument read. The finally block clears the loading flag however the lookup ends, so an
	 * exception does not block later scans, although in that case no result message is sent.
	 */
	protected class Common_LoadDataThread extends Thread {
		public int th_Style;
		public String th_StrArg1;
		public int th_IntArg1;
		public int th_IntArg2;
		public boolean th_BlnArg1;
		private Message msg;

		@Override
		public void run() {
			if (th_Style == 100) {// Get_MaterialID_Loadding
				// ChkScanMaterialID already set this before start; setting it again keeps it true
				// for the whole run.
				Common_GetMaterialID_Loadding = true;
				try {
					msg = myhandler.obtainMessage(MSGGETMATERIALIDCODE, 100, 0);
					myhandler.sendMessage(msg);

					TOuter stOuter = getmaterialid_begin(th_StrArg1);// 获取辅材信息

					// The repeat check runs after the lookup. Example: code A is delivered at 10
					// 000 ms and A ends again at 12 500 ms; 2 500 ≤ 3 000, so only a 300 message
					// is sent, 300 ms later. A lookup of A ending at 13 500 ms is 3 500 apart and
					// is delivered again.
					long t = System.currentTimeMillis();
					long timediff=t-lastTime;
					if (th_StrArg1.equals(lastValue) && timediff <= 3000) {
						msg = myhandler.obtainMessage(MSGGETMATERIALIDCODE, 300, 0);
						myhandler.sendMessageDelayed(msg, 300);
					} else {
						// lastValue and lastTime are stamped for every delivered result, including
						// failures, before it is queued: a lookup that starts while it waits for the
						// main thread is then a repeat too.
						lastValue = th_StrArg1;
						lastTime = t;
						msg = myhandler.obtainMessage(MSGGETMATERIALIDCODE, 200, 0);
						Bundle data = new Bundle();
						data.putString("value", th_StrArg1);
						msg.setData(data);
						msg.obj = stOuter;
						myhandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Common_GetMaterialID_Loadding = false;
				}
				return;
			}
		}
	}
	/**
	 * volatile because it is written in the worker thread's finally block and read on the main
	 * thread in ChkScanMaterialID.
	 */
	volatile boolean Common_GetMaterialID_Loadding = false;
	
	/**
	 * State of the draggable continue button: its size in pixels, its position at touch-down, and
	 * the touch point inside it.
	 */
	int scanContinueSize=0;
	int scanContinueTp=0;
	int scanContinueLe=0;
	int scanContinueX=0;
	int scanContinueY=0;
	/**
	 * Press-and-hold control for touch mode. Pressing it opens the gate, clears the repeat memory
	 * so the same code can be scanned again at once, and resumes the preview; releasing closes the
	 * gate. Dragging moves the button.
	 */
	class scanContinueOnTouchEvent implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int tx = (int) event.getX();
			int ty = (int) event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				scanContinueTp=v.getTop();
				scanContinueLe=v.getLeft();
				scanContinueX=tx;
				scanContinueY=ty;
				ScanStarted=true;
				lastValue = "";
				lastTime = 0;
				continuePreview();
				break;
			case MotionEvent.ACTION_MOVE:
				// The offset is measured from the touch-down point, with event coordinates
				// relative to the view, which itself moves as it is dragged.
				int dx=tx-scanContinueX;
				int dy=ty-scanContinueY;
				int left = v.getLeft() + dx;
                int right = v.getRight() + dx;
                int top = v.getTop() + dy;
                int bottom = v.getBottom() + dy;
                // Keeps the button on screen: past the left or top edge it snaps to 0, and past
                // the right or bottom edge it sits flush against that edge, using
                // scanContinueSize.
                if (left < 0) {
                	left = 0;
                	right = v.getWidth();
                }else if (right > myThemeCls.ScreenWidth) {
                	left = myThemeCls.ScreenWidth-scanContinueSize;
                	right = myThemeCls.ScreenWidth;
                }
                if (top < 0) {
                	top = 0;
                	bottom = v.getHeight();
                }else if (bottom > myThemeCls.ScreenHeight) {
	                top = myThemeCls.ScreenHeight-scanContinueSize;
	                bottom = myThemeCls.ScreenHeight;
                }
                FrameLayout.LayoutParams scanParams = new FrameLayout.LayoutParams(
                		scanContinueSize,scanContinueSize);
                scanParams.setMargins(left, top, right, bottom);
				v.setLayoutParams(scanParams);
				break;
			case MotionEvent.ACTION_UP:
				ScanStarted = false;
				break;
			}
			return false;
		}
	}
	
	/**
	 * Sets the button size from getScaledSize(300) and shows the button only in touch mode,
	 * centred horizontally and two button heights above the bottom. Example: width 1080, height
	 * 1920 and size 300 give left = 390 and top = 1320.
	 */
	private void initScanContinueViewPos(View myscanContinueView){
		scanContinueSize=myThemeCls.getScaledSize(300);
		if (CommonInfo.scanTouchToContinue == 0) {
			myscanContinueView.setVisibility(View.INVISIBLE);
		} else {
			myscanContinueView.setVisibility(View.VISIBLE);
			int left=(myThemeCls.ScreenWidth-scanContinueSize)/2;
			int top=myThemeCls.ScreenHeight-scanContinueSize*2;
			int right = left + myscanContinueView.getWidth();
	        int bottom = top + myscanContinueView.getHeight();
			FrameLayout.LayoutParams scanParams = new FrameLayout.LayoutParams(
            		scanContinueSize,scanContinueSize);
            scanParams.setMargins(left, top, right, bottom);
			myscanContinueView.setLayoutParams(scanParams);
		}
	}
}
