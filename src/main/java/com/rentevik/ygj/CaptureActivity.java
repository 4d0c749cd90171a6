/*
 * Runs a camera barcode scanner inside a fixed on-screen box and returns the first decoded text to
 * the launching activity through setResult, with the caller's row, col and result code echoed
 * back. Camera results, and codes decoded from a picked photo, both go through
 * myGotResult(String), which percent-decodes and normalises the text. When the launching intent's
 * flag is 1, the text is sent to a background lookup whose outcome comes back through myhandler to
 * getmaterialid_end before the activity finishes. The ScanStarted flag gates which camera results
 * are accepted and is driven by the settings and a draggable hold-to-scan button. A slide-in
 * toolbar pauses the camera while open and offers photo picking and settings.
 */
package com.rentevik.ygj;

import android.app.Activity;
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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureActivity extends Activity implements ISettingViewDelegate {


    /**
     * Message "what" codes for myhandler: 1000 groups general load results and 2000 groups
     * material-lookup progress, with msg.arg1 telling the stage apart in each.
     */
    static final int MSGCOMMONLOADDATACODE = 1000;
    static final int MSGGETMATERIALIDCODE = 2000;
    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult to tell the photo
     * picker and the camera permission request apart.
     */
    public static final int REQUEST_CODE_PHOTO = 0x1113;
    static final int REQUEST_CODE_Permissions = 3000;
    /**
     * Static, so these outlive a single instance; onStart refreshes them from each launching
     * intent, and FResultCode is used as the resultCode passed to setResult, not as a request
     * code.
     */
    private static int FResultCode = 1000;
    private static String FReviewInfo = "";
    private static int Frow = 0;
    private static int Fcol = 0;
    private static int Fflag = 0;
    /**
     * Kept by SetMyView so that SetMyView2 can pass the saved state to remoteView.onCreate.
     */
    Bundle savedState = null;
    /**
     * common_beep is the success sound (playBeep(0)) and common_beep2 the failure sound (any other
     * argument); both are created on first use and released in onDestroy.
     */
    Common_Beep common_beep = null;
    Common_Beep common_beep2 = null;
    MyThemeCls myThemeCls;
    int mScreenWidth;
    int mScreenHeight;
    TextView textinfo;
    LinearLayout top_title = null;
    ImageView title_backbtn = null;
    ImageView title_morebtn = null;
    /**
     * Treated as dp, since SetMyView2 multiplies it by the display density when placing the scan
     * box.
     */
    int titleHeight = 50;
    LinearLayout toolbar_linear = null;
    LinearLayout toolbar_box = null;
    LinearLayout toolbar_photos = null;
    LinearLayout toolbar_setting = null;
    ImageView viewfinderView = null;
    View scanContinueView = null;
    /**
     * The result callback drops every camera decode while this is false; it is true at setup only
     * when scanTouchToContinue is 0, and otherwise is raised and lowered by pressing the continue
     * button.
     */
    private boolean ScanStarted = true;   // 标识是否正在识别过程中
    private RemoteView remoteView;
    private FrameLayout frameLayout;
    // 闪光灯按钮
    private ImageView flushBtn;
    /**
     * Scan box size in dp; SetMyView2 converts it to pixels with the display density.
     */
    final int SCAN_FRAME_SIZE_W = 240;
    final int SCAN_FRAME_SIZE_H = 200;

    /**
     * 闪光灯图片数组
     */
    private int[] img_flash = {R.drawable.flashlight_on, R.drawable.flashlight_off};


    /**
     * Created during construction on the main thread without an explicit Looper, so it binds to
     * the main looper and the worker thread's messages are handled on the UI thread; any exception
     * thrown while handling is printed and dropped.
     */
    Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSGCOMMONLOADDATACODE:
                        switch (msg.arg1) {
                            // arg1 100 means no code was found: the failure sound plays and a
                            // toast is shown.
                            case 100:
                                playBeep(1);
                                Toast.makeText(getApplicationContext(), "没有在图片中找到码", Toast.LENGTH_SHORT).show();
                                break;
                            case 200:
                                String rs = msg.getData().getString("resultString");
                                // If the bundle has no resultString, rs is null and the equals
                                // call throws into the outer catch, so nothing happens.
                                if (rs.equals("")) {
                                    myGotFailed("");
                                } else {
                                    myGotResult(rs);
                                }
                                break;
                        }
                        break;
                    // arg1 100 marks the start of a lookup and has no case here; 200 carries the
                    // scanned value in the bundle and the lookup result in msg.obj.
                    case MSGGETMATERIALIDCODE:
                        String value = "";
                        CommonCls.TOuter lookupResult = null;
                        switch (msg.arg1) {
                            case 200:
                                value = msg.getData().getString("value");
                                lookupResult = (CommonCls.TOuter) msg.obj;
                                getmaterialid_end(value, lookupResult);
                                break;
                            case 300:
                                // Resuming the preview here applies only when touch-to-continue is
                                // off; otherwise the continue button drives the preview.
                                if (CommonInfo.scanTouchToContinue == 0) {
                                    continuePreview();
                                }
                                break;
                        }
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Called back from Activity_Setting with this activity as delegate; a nonzero ActionCode
     * re-reads scanTouchToContinue, updating ScanStarted and the continue button, and the toolbar
     * is always slid away without calling startScan.
     */
    @Override
    public void mySettingViewDone(int ActionCode) {
        if (ActionCode != 0) {
            ScanStarted = (CommonInfo.scanTouchToContinue == 0);
            initScanContinueViewPos(scanContinueView);
        }
        toolbarShowHide(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick is ignored, so the scanner stays as toolbarHide left it.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PHOTO) {
                pickPhoto_end(data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a toast is shown; the result of the grant is not checked here.
        if (requestCode == REQUEST_CODE_Permissions) {
            Toast.makeText(this, "授权返回", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SetMyView must run first because it stores savedInstanceState, which SetMyView2 (reached
        // through init_parameters) hands to the RemoteView.
        super.onCreate(savedInstanceState);
        this.SetMyView(savedInstanceState);
        this.init_parameters();
    }

    private void init_parameters() {
        // When the camera permission is not yet granted, an explanation is shown; SetMyView2 still
        // runs either way.
        if (!PermissionUtils.isGrantCAMERA(this, REQUEST_CODE_Permissions, 1)) {
            PermissionUtils.permission_info(this, "", "相机权限使用说明：\n用于扫码功能。比如录单、盘点时识别商品二维码，以及引入相关单据时识别单号等。", null);
        }
        this.SetMyView2();
    }

    private void SetMyView(Bundle savedInstanceState) {
        myThemeCls = new MyThemeCls(this, 3);
        setContentView(R.layout.activity_capture);
        top_title = (LinearLayout) findViewById(R.id.top_title);
        title_backbtn = (ImageView) findViewById(R.id.title_backbtn);
        title_morebtn = (ImageView) findViewById(R.id.title_morebtn);
        // Larger screen styles (3 and up) get a 75 dp title instead of 50 dp, which also pushes
        // the scan box down.
        titleHeight = myThemeCls.ScreenStyle >= 3 ? 75 : 50;
        // When the theme asks for it, the title bar is padded by the status bar height so it is
        // not drawn under it.
        if (myThemeCls.setstatusneed == 1) {
            top_title.setPadding(0, myThemeCls.statusHeight, 0, 0);
        } else {
            top_title.setPadding(0, 0, 0, 0);
        }
        title_backbtn.setOnClickListener(new title_btn_onclick());
        title_morebtn.setOnClickListener(new title_btn_onclick());
        textinfo = (TextView) findViewById(R.id.top_textinfo);
        // Shows the text left from the previous launch until onStart reads the new intent.
        textinfo.setText(FReviewInfo);
        toolbar_linear = (LinearLayout) findViewById(R.id.toolbar_linear);
        toolbar_box = (LinearLayout) findViewById(R.id.toolbar_box);
        toolbar_photos = (LinearLayout) findViewById(R.id.toolbar_photos);
        toolbar_setting = (LinearLayout) findViewById(R.id.toolbar_setting);
        toolbar_linear.setOnClickListener(new title_btn_onclick());
        toolbar_box.setOnClickListener(new title_btn_onclick());
        toolbar_photos.setOnClickListener(new title_btn_onclick());
        toolbar_setting.setOnClickListener(new title_btn_onclick());
        // INVISIBLE rather than GONE keeps the toolbar's layout space, so it can slide in without
        // relayout.
        toolbar_linear.setVisibility(View.INVISIBLE);
        viewfinderView = (ImageView) findViewById(R.id.viewfinder_view);
        scanContinueView = findViewById(R.id.scanContinueView);
        scanContinueView.setOnTouchListener(new scanContinueOnTouchEvent());

        savedState = savedInstanceState;
    }

    /**
     * Builds the RemoteView with a scan box centred horizontally, wires its light and result
     * callbacks and the flash button, adds it to the rim layout, then sets ScanStarted and the
     * continue button from the settings.
     */
    private void SetMyView2() {
        // 获取承载扫码视图的布局
        frameLayout = findViewById(R.id.rim);

        // 设置识别区域
        Rect rect = new Rect();

        // 获取屏幕宽高
        float density = this.getResources().getDisplayMetrics().density;
        // The screen size is in pixels, while the box sizes are in dp and scaled by density.
        mScreenWidth = this.getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = this.getResources().getDisplayMetrics().heightPixels;
        // 将扫描区域设置为屏幕水平居中的矩形区域
        rect.left = (mScreenWidth / 2) - ((int) (SCAN_FRAME_SIZE_W * density) / 2);
        // Example with density 2 and width 1080: the box is 480 px wide, so left = 540 - 240 = 300
        // and right = 540 + 240 = 780.
        rect.right = (mScreenWidth / 2) + ((int) (SCAN_FRAME_SIZE_W * density) / 2);
        // The top sits title height plus 150 dp down; with a 50 dp title and density 2 that is 400
        // px, and the bottom is 400 + 400 = 800.
        rect.top = (int) ((titleHeight + 50 + 100) * density);
        rect.bottom = rect.top + (int) (SCAN_FRAME_SIZE_H * density);

        // 创建自定义扫码视图，接入方式：REMOTE_VIEW
        remoteView = new RemoteView.Builder().setContext(this).setBoundingBox(rect).setFormat(0).build();
        flushBtn = findViewById(R.id.flush_btn);
        // 照明状态检测回调接口，如果光线较暗，展示闪光灯按钮
        remoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {
            @Override
            public void onVisibleChanged(boolean visibility) {
                // The button is only ever made visible here, so once the light sensor reports
                // darkness it stays on screen.
                if (visibility) {
                    flushBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        // 识别结果回调接口
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                // Only the first decoded code is used, and only when its text is non-empty; other
                // codes in the same frame are ignored.
                if (result != null && result.length > 0 && result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue())) {
                    String ResultString = result[0].getOriginalValue();
                    // While the continue button is not held (touch-to-continue mode), decodes are
                    // dropped even though the camera keeps running.
                    if (ScanStarted) {
                        if (ResultString.equals("")) {
                            myGotFailed("");
                        } else {
                            myGotResult(ResultString);
                        }
                    }
                }
            }
        });
        // 加载到界面画面
        remoteView.onCreate(savedState);
        // 设置自定义view大小
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Added after onCreate so the view is initialised before it joins the hierarchy and fills
        // the rim layout.
        frameLayout.addView(remoteView, layoutParams);
        // 闪光灯按钮监听事件
        flushBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getLightStatus is read before switching, so if the light was on it is turned off
                // and the off icon is shown, and vice versa.
                if (remoteView.getLightStatus()) {
                    remoteView.switchLight();
                    flushBtn.setImageResource(img_flash[1]);
                } else {
                    remoteView.switchLight();
                    flushBtn.setImageResource(img_flash[0]);
                }
            }
        });


        ScanStarted = (CommonInfo.scanTouchToContinue == 0);
        initScanContinueViewPos(scanContinueView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        // Reading the extras in onStart rather than onCreate picks up the intent again each time
        // the activity returns to the foreground.
        FResultCode = intent.getIntExtra("ResultCode", 1000);

        String strExtra = intent.getStringExtra("ReviewInfo");
        // An intent without ReviewInfo keeps the previous static text instead of clearing it.
        if (strExtra != null) {
            FReviewInfo = strExtra;
        }
        textinfo.setText(FReviewInfo);
        Frow = intent.getIntExtra("row", 0);
        Fcol = intent.getIntExtra("col", 0);
        Fflag = intent.getIntExtra("flag", 0);
        // The RemoteView needs each activity lifecycle step forwarded to run and release the
        // camera; the null checks cover calls made before SetMyView2 has built it.
        if (remoteView != null) {
            remoteView.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (remoteView != null) {
            remoteView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (remoteView != null) {
            remoteView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (remoteView != null) {
            remoteView.onDestroy();
        }
        // The beep players are created lazily, so either may still be null here.
        if (common_beep != null) common_beep.releaseBeepSound();
        if (common_beep2 != null) common_beep2.releaseBeepSound();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (remoteView != null) {
            remoteView.onStop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a held back key acts, so holding back does not run exit
        // repeatedly.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            this.exit(0);
        }

        return false;
    }

    /**
     * Sound and vibration are controlled separately: each happens only when its CommonInfo setting
     * equals 1, so both, one or neither may occur.
     */
    private void playBeep(int T) {
        if (T == 0) {
            if (common_beep == null) {
                common_beep = new Common_Beep(this);
                common_beep.initBeepSound();
            }
            if (common_beep != null) {
                if (CommonInfo.scanWithSound == 1)
                    common_beep.playBeep();
                if (CommonInfo.scanWithVibrate == 1)
                    common_beep.playVibrate();
            }
        } else {
            if (common_beep2 == null) {
                common_beep2 = new Common_Beep(this);
                common_beep2.initBeepSound02();
            }
            if (common_beep2 != null) {
                if (CommonInfo.scanWithSound == 1)
                    common_beep2.playBeep();
                if (CommonInfo.scanWithVibrate == 1)
                    common_beep2.playVibrate();
            }
        }
    }

    /**
     * A null or empty message is replaced with a default text before the toast.
     */
    private void myGotFailed(String ResultString) {
        playBeep(1);
        if (ResultString == null || ResultString.equals(""))
            ResultString = "Scan failed!";
        Toast.makeText(this, ResultString, Toast.LENGTH_SHORT).show();
    }

    /**
     * Text is percent-decoded only when it contains '%', so "A%20B" becomes "A B"; a decode error
     * is logged and the undecoded text continues.
     */
    private void myGotResult(String ResultString) {
        try {
            if (ResultString.contains("%")) {
                ResultString = URLDecoder.decode(ResultString, "UTF-8");
            }
        } catch (Exception e) {
            Log.e("err", e.getMessage());
        }

        // The returned string replaces the scanned text for everything after this point.
        ResultString = CommonFunction.chkWxQrcode(ResultString);

        // Fflag comes from the launching intent; 1 sends the text to the background material
        // lookup, and anything else returns it at once with flag 0.
        if (Fflag == 1) {
            ChkScanMaterialID(ResultString);
        } else {
            myGotResult(ResultString, 0);
        }
    }

    /**
     * Plays the success sound and finishes with row, col, the given flag (0 for raw text, 1 for
     * the lookup JSON) and the result text, using FResultCode as the result code.
     */
    private void myGotResult(String ResultString, int flag) {
        playBeep(0);
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("row", Frow);
        bundle.putInt("col", Fcol);
        bundle.putInt("flag", flag);
        bundle.putString("result", ResultString);
        resultIntent.putExtras(bundle);
        this.setResult(FResultCode, resultIntent);
        this.finish();
    }

    /**
     * Tag 1 always finishes with an empty result, even when the toolbar is open.
     */
    public void myExit() {
        this.exit(1);
    }

    private void exit(Integer tag) {
        // Back with the toolbar open only closes it and resumes scanning; otherwise an empty
        // result with flag 0 is returned.
        if (tag == 0 && toolbar_linear.getVisibility() == View.VISIBLE) {
            toolbarHide();
        } else {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("row", Frow);
            bundle.putInt("col", Fcol);
            bundle.putInt("flag", 0);
            bundle.putString("result", "");
            resultIntent.putExtras(bundle);
            this.setResult(FResultCode, resultIntent);
            this.finish();
        }
    }

    /**
     * The reply arrives in onActivityResult under REQUEST_CODE_PHOTO and goes to pickPhoto_end.
     */
    private void pickPhoto_begin() {
        Intent intentPick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intentPick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intentPick, REQUEST_CODE_PHOTO);
    }

    /**
     * Decodes the chosen image on the UI thread in photo mode; an image with no readable code ends
     * silently with no toast, and an IOException is only printed.
     */
    private void pickPhoto_end(Intent data) {
        try {
            Bitmap selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());

            HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(this, selectedBitmap, new HmsScanAnalyzerOptions.Creator().setPhotoMode(true).create());
            if (hmsScans != null && hmsScans.length > 0 && hmsScans[0] != null && !TextUtils.isEmpty(hmsScans[0].getOriginalValue())) {
                myGotResult(hmsScans[0].getOriginalValue());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blank text is ignored; while a lookup is running, further scans are dropped, and with no
     * network a toast is shown and no lookup starts.
     */
    private void ChkScanMaterialID(String sn) {
        if (sn.trim().equals("")) return;
        if (!this.Common_GetMaterialID_Loadding) {
            if (!CommonFunction.checkNetwork(this)) {
                Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                Common_LoadDataThread th = new Common_LoadDataThread();
                th.th_Style = 100;
                th.th_StrArg1 = sn;
                // Set here, before the next camera result can arrive, so only one lookup starts.
                Common_GetMaterialID_Loadding = true;
                th.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the lookup only when it succeeded with non-empty text parsing to exactly one row; zero
     * or several rows, or a parse error, return the raw scanned value with flag 0.
     */
    private void getmaterialid_end(String value, CommonCls.TOuter rs) {
        int materialIndex = -1;
        int customeMIndex = -1;
        int flag = -1;
        if (rs != null && rs.r && !rs.s.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(rs.s);
                if (jsonArray.length() == 1) {
                    JSONObject item = jsonArray.getJSONObject(0);
                    materialIndex = jsonGetInt(item, "materialIndex", -1);
                    customeMIndex = jsonGetInt(item, "customeMIndex", -1);
                    flag = 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Example: rs.s = [{"materialIndex":"12","customeMIndex":"0"}] gives 12 > 0, so the result
        // is {"materialIndex":"12","customeMIndex":"0"} with flag 1; if both indices are 0 or
        // less, the raw value is returned.
        if (flag == 0 && (materialIndex > 0 || customeMIndex > 0)) {
            // Both values are ints, so plain concatenation yields valid JSON; they are written as
            // quoted strings, and a missing key shows up as "-1".
            String data = "{\"materialIndex\":\"" + materialIndex + "\",\"customeMIndex\":\"" + customeMIndex + "\"}";
            myGotResult(data, 1);
        } else {
            myGotResult(value, 0);
        }
    }


    /**
     * A missing key makes getString throw; the exception is printed, and the conversion receives
     * an empty string with defInt as its fallback.
     */
    private int jsonGetInt(JSONObject json, String key, int defInt) {
        String s = "";
        try {
            s = json.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CommonFunction.ObjectToIntDef(s, defInt);
    }

    /**
     * Runs on the worker thread and blocks; the value goes through ReplaceDangerCode before it is
     * passed to the lookup.
     */
    private CommonCls.TOuter getmaterialid_begin(String value) {
        String safeValue = CommonFunction.ReplaceDangerCode(value);
        return DataFunction.M_GetMaterialInfos(safeValue, "", 0);
    }

    /**
     * Volatile because the UI thread sets it in ChkScanMaterialID and reads it there, while the
     * worker thread sets and clears it.
     */
    volatile boolean Common_GetMaterialID_Loadding = false;

    /**
     * Worker that runs the material lookup off the UI thread and posts the outcome back through
     * myhandler, so getmaterialid_end runs on the handler's thread. The loading flag is set by
     * ChkScanMaterialID and here, and cleared in finally, so an exception does not leave further
     * scans blocked.
     */
    protected class Common_LoadDataThread extends Thread {
        /**
         * run switches on th_Style; style 100 is the material lookup and reads th_StrArg1 as the
         * scanned text.
         */
        public int th_Style;
        public int th_IntArg1;
        public int th_IntArg2;
        public boolean th_BlnArg1;
        public String th_StrArg1;
        private Message msg;

        @Override
        public void run() {
            switch (th_Style) {
                case 100:
                    Common_GetMaterialID_Loadding = true;
                    try {
                        // This start notice (arg1 100) is posted before the blocking lookup, so
                        // the handler sees it first.
                        msg = myhandler.obtainMessage(MSGGETMATERIALIDCODE, 100, 0);
                        myhandler.sendMessage(msg);
                        CommonCls.TOuter rs = getmaterialid_begin(th_StrArg1);
                        // The scanned value goes in the bundle and the lookup result in msg.obj,
                        // which is where the 200 case in myhandler reads them.
                        msg = myhandler.obtainMessage(MSGGETMATERIALIDCODE, 200, 0);
                        Bundle bundle = new Bundle();
                        bundle.putString("value", th_StrArg1);
                        msg.setData(bundle);
                        msg.obj = rs;
                        myhandler.sendMessage(msg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        Common_GetMaterialID_Loadding = false;
                    }
                    break;
            }
        }
    }

    /**
     * Sizes the continue button and shows it only in touch-to-continue mode, centred horizontally
     * with its top two button-heights above the screen bottom.
     */
    private void initScanContinueViewPos(View v) {
        scanContinueSize = myThemeCls.getScaledSize(300);
        if (CommonInfo.scanTouchToContinue == 0) {
            v.setVisibility(View.INVISIBLE);
        } else {
            v.setVisibility(View.VISIBLE);
            // Example: ScreenWidth 1080 and a size of 300 give left 390; ScreenHeight 1920 gives
            // top 1920 - 600 = 1320.
            int left = (myThemeCls.ScreenWidth - scanContinueSize) / 2;
            int top = myThemeCls.ScreenHeight - scanContinueSize * 2;
            int right = left + v.getWidth();
            int bottom = top + v.getHeight();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(scanContinueSize, scanContinueSize);
            layoutParams.setMargins(left, top, right, bottom);
            v.setLayoutParams(layoutParams);
        }
    }

    /**
     * Drag state shared by the touch listener: the button size plus the view's position and the
     * touch point recorded on ACTION_DOWN.
     */
    int scanContinueSize = 0;
    int scanContinueTp = 0;
    int scanContinueLe = 0;
    int scanContinueX = 0;
    int scanContinueY = 0;

    /**
     * Works as hold-to-scan: pressing enables results and resumes the preview, dragging moves the
     * button, and releasing stops accepting results; it returns false for every event.
     */
    class scanContinueOnTouchEvent implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent e) {

            // 触摸屏幕时刻的坐标
            int x = (int) e.getX();
            int y = (int) e.getY();

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    scanContinueTp = view.getTop();
                    scanContinueLe = view.getLeft();
                    scanContinueX = x;
                    scanContinueY = y;
                    ScanStarted = true;
                    continuePreview();
                    break;
                // Touch coordinates are relative to the view, so each move is measured against the
                // point recorded on ACTION_DOWN; a press at x 50 moved to x 70 shifts the button
                // 20 px right.
                case MotionEvent.ACTION_MOVE:
                    // 手指移动的时候更新小悬浮球的位置
                    int movedX = x - scanContinueX;
                    int movedY = y - scanContinueY;
                    int newLeft = view.getLeft() + movedX;
                    int newTop = view.getTop() + movedY;
                    int newRight = view.getRight() + movedX;
                    int newBottom = view.getBottom() + movedY;
                    // Clamps the button to the screen; for example, a newLeft of -10 becomes 0,
                    // with newRight set to the view width.
                    if (newLeft < 0) {
                        newLeft = 0;
                        newRight = view.getWidth();
                    } else if (newRight > myThemeCls.ScreenWidth) {
                        newRight = myThemeCls.ScreenWidth;
                        newLeft = myThemeCls.ScreenWidth - scanContinueSize;
                    }
                    if (newTop < 0) {
                        newTop = 0;
                        newBottom = view.getHeight();
                    } else if (newBottom > myThemeCls.ScreenHeight) {
                        newBottom = myThemeCls.ScreenHeight;
                        newTop = myThemeCls.ScreenHeight - scanContinueSize;
                    }
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(scanContinueSize, scanContinueSize);
                    layoutParams.setMargins(newLeft, newTop, newRight, newBottom);
                    view.setLayoutParams(layoutParams);
                    break;
                // Releasing only stops accepting results; the camera preview keeps running.
                case MotionEvent.ACTION_UP:
                    ScanStarted = false;
                    break;
            }

            return false;
        }
    }

    /**
     * The camera is paused before the toolbar covers the scan area, so no decode happens while the
     * menu is open.
     */
    private void toolbarShow() {
        stopScan();
        toolbarShowHide(true);
    }

    /**
     * Slides the toolbar away and resumes the camera paused by toolbarShow.
     */
    private void toolbarHide() {
        toolbarShowHide(false);
        startScan();
    }

    /**
     * Both directions run two 500 ms slides at once: the toolbar and the viewfinder move in
     * opposite directions.
     */
    private void toolbarShowHide(boolean show) {
        TranslateAnimation mShowAction;
        TranslateAnimation mHiddenAction;
        // Showing brings the toolbar down from a full screen height above, visible from the first
        // frame, while the viewfinder slides down and is hidden when its slide ends.
        if (show) {
            mShowAction = new TranslateAnimation(0, 0, -myThemeCls.ScreenHeight, 0);
            mShowAction.setDuration(500);
            mShowAction.setAnimationListener(new Animation.AnimationListener() {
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
            toolbar_linear.setAnimation(mShowAction);
            toolbar_linear.startAnimation(mShowAction);
            mHiddenAction = new TranslateAnimation(0, 0, 0, myThemeCls.ScreenHeight);
            mHiddenAction.setDuration(500);
            mHiddenAction.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    viewfinderView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            viewfinderView.setAnimation(mHiddenAction);
            viewfinderView.startAnimation(mHiddenAction);
        } else {
            // Hiding reverses this: the toolbar slides up and becomes invisible at the end, while
            // the viewfinder rises from below and is visible from its first frame.
            mHiddenAction = new TranslateAnimation(0, 0, 0, -myThemeCls.ScreenHeight);
            mHiddenAction.setDuration(500);
            mHiddenAction.setAnimationListener(new Animation.AnimationListener() {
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
            toolbar_linear.setAnimation(mHiddenAction);
            toolbar_linear.startAnimation(mHiddenAction);
            mShowAction = new TranslateAnimation(0, 0, myThemeCls.ScreenHeight, 0);
            mShowAction.setDuration(500);
            mShowAction.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    viewfinderView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            viewfinderView.setAnimation(mShowAction);
            viewfinderView.startAnimation(mShowAction);
        }
    }

    /**
     * startScan and continuePreview both resume the RemoteView, and stopScan pauses it; these
     * pause and resume the camera without going through the activity lifecycle.
     */
    private void startScan() {
        remoteView.onResume();
    }

    private void stopScan() {
        remoteView.onPause();
    }

    private void continuePreview() {
        remoteView.onResume();
    }

    /**
     * One listener serves the title and toolbar views and switches on the view id; each toolbar
     * action first hides the toolbar, which also resumes scanning.
     */
    class title_btn_onclick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.title_backbtn:
                    exit(0);
                    break;
                case R.id.title_morebtn:
                    toolbarShow();
                    break;
                case R.id.toolbar_linear:
                case R.id.toolbar_box:
                    toolbarHide();
                    break;
                case R.id.toolbar_photos:
                    toolbarHide();
                    pickPhoto_begin();
                    break;
                case R.id.toolbar_setting:
                    toolbarHide();
                    // This activity is passed as the delegate, so closing the settings view calls
                    // back into mySettingViewDone.
                    Activity_Setting.showMe(CaptureActivity.this, CaptureActivity.this, "0");
                    break;
            }
        }
    }

}
