/*
 * Shows one web page full-screen as a modal screen opened by another screen, and bridges that page
 * to native features. The page asks for a native action by navigating to a URL whose query carries
 * a "java" parameter. page_wvc catches such URLs and porcessPageJs decodes the Base64 JSON
 * parameters, then calls a helper such as the scanner, date picker, photo picker or printing, and
 * each helper stores the page's callback name in a *GoBack field. Results arrive through
 * onActivityResult or delegate callbacks and are sent back by loading a "javascript:callback(...)"
 * URL, mostly with a Base64 argument. Nested modal screens are linked through the static
 * fromActivity stack, and a worker thread hands material lookups back to the UI thread through
 * myHandler.
 */
package com.rentevik.ygj;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements four delegate interfaces so that child screens and dialogs can report back here; each
 * report ends up as a JavaScript call on mid_webview.
 */
public class Main_ModalView extends BaseActivity implements IModalViewDelegate,IDatePackerViewDelegate,IGetPhotoViewDelegate,IPrintPreViewDelegate {

    /**
     * Filled from the launching Intent in onStart, then updated by setTitle, setSubTitle and
     * setNavEffectHidden, so it holds the current title, subtitle and extFlag, not only the start
     * values.
     */
    CommonCls.TContentView	pageParameters = new CommonCls.TContentView();
    /**
     * Value handed to the delegate's modalViewReturn when this screen exits; it stays empty unless
     * the page sent a "modalpagereturn" command.
     */
    String 		currentReturn = "";
   //region 属性成员定义x
    MyThemeCls myThemeCls; 	 //主题样式

    /**
     * Also reused as the request code when modalWebViewShow starts a child screen; the child's
     * answer comes back through modalViewReturn, not onActivityResult.
     */
    final static int SETTITLEBG = 1000;
    /**
     * Message code posted by Common_LoadDataThread; arg1 then selects the job, and only 100 is
     * handled.
     */
    final static int GETNETDATA = 2000;
    /**
     * Created without a Looper argument on the thread that builds the activity, so handleMessage
     * runs on the main thread and may touch views that the worker thread must not touch.
     */
    Handler myHandler = new Handler()  //本页面中的消息处理
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case Main_ModalView.SETTITLEBG:// 设置标题样式
                    if(top_title != null) {
                        top_title.setBackgroundResource(R.drawable.shape_title_bg2);;
                    }
                    break;
                case Main_ModalView.GETNETDATA:
                    // Job 100 is the material lookup started by inputBar_Got; the typed text comes
                    // back in the Bundle under "value" and the lookup result in msg.obj.
                    if(msg.arg1 == 100){ //获取物料料号情况
                        String value = msg.getData().getString("value");
                        CommonCls.TOuter outer = (CommonCls.TOuter)msg.obj;
                        inputBar_Chk(value,outer);
                    }
                    break;
            }
        }
    };
    /**
     * Set by the worker thread while a lookup runs and read on the UI thread by inputBar_Got,
     * which starts no new lookup while it is true.
     */
    boolean Common_GetNetData_Loadding = false;
    FrameLayout 			top_title = null;
    LinearLayout			top_title_effect = null;
    View										top_stausblank = null;
    TextView				title_text = null;
    TextView				subtitle_text = null;
    ImageView				title_backbtn = null;
    ImageView				title_menubtn = null;
    ImageView				title_refreshbtn = null;

    /**
     * MyWebView subclass; its scroll listener drives the auto-hiding of the title bar.
     */
    MyWebView  mid_webview = null;
    ProgressBar progressBar = null;

    /**
     * The screen that opened this one, read from the head of fromActivity in onStart; it is told
     * about exit and logout.
     */
    IModalViewDelegate delegate = null;
    // 再加入一个模式窗口Delegate队列
    public  static ArrayList<IModalViewDelegate> fromActivity = new ArrayList<IModalViewDelegate>();
    /**
     * Inserts at the head so the newest opener is found first; with a null list nothing is added.
     */
    public static void  addFromActivity(IModalViewDelegate value){
        if(fromActivity == null) {
            return;
        }else{
            fromActivity.add(0,value);
        }
    }
    /**
     * Removes and returns the head entry, or returns null when the list is null or empty.
     */
    public static IModalViewDelegate popFromActivity(){
        IModalViewDelegate rv = null;
        if(fromActivity == null || fromActivity.isEmpty()){
            return  rv;
        }else{
            rv = fromActivity.get(0);
            fromActivity.remove(0);
        }
        return rv;
    }

    LinearLayout inputbarView = null;
    ImageView	inputbarView_btnle = null;
    ImageView	inputbarView_btndel = null;
    ImageView	inputbarView_btnsend = null;
    EditText inputbarView_edittext = null;
//endregion

// region  基本事件
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SetMyView must run here, before onStart, because onStart writes into the title views it
        // binds.
        super.onCreate(savedInstanceState);
        myThemeCls = new MyThemeCls(this);
        CommonFunction.chgSoftInputMode(this,1);
        SetMyView();
    }
    @Override
    protected void onStart() {
        super.onStart();
        if (isLoaded) return;  //从子画面回来: 保留页面所设的标题与标志, 启动参数只在首次读
        Intent myIntent = getIntent();
        pageParameters.iKey = myIntent.getStringExtra("iKey");
        pageParameters.iTitle  = myIntent.getStringExtra("iTitle");
        pageParameters.iSubTitle = myIntent.getStringExtra("iSubTitle");
        pageParameters.iRbutton = myIntent.getStringExtra("iRbutton");
        pageParameters.iImage = myIntent.getStringExtra("iImage");
        pageParameters.iUrl = myIntent.getStringExtra("iUrl");
        pageParameters.initFun = myIntent.getStringExtra("initFun");
        // Bit 0 of extFlag asks for the title bar to start faded out and to hide or show itself on
        // scroll.
        pageParameters.extFlag = myIntent.getIntExtra("extFlag",0);
        pageParameters.iFlag = myIntent.getIntExtra("iFlag",0);

        IModalViewDelegate temp;
        temp = null;
        // The head is only read, not removed; the opener removes itself later in its own
        // modalViewReturn. Example: A opens B, the list is [A], and B takes A as its delegate.
        if(fromActivity == null || fromActivity.size() == 0){
            temp = null;
        }else {
            temp = fromActivity.get(0);
        }
        delegate = temp;

        title_text.setText(pageParameters.iTitle);
        subtitle_text.setText(pageParameters.iSubTitle);

        // A value such as "menu,refresh" shows both buttons, "menu" shows only the menu button,
        // and an empty value shows only refresh.
        if(pageParameters.iRbutton.indexOf("menu") > -1){
            title_menubtn.setVisibility(View.VISIBLE);
        }else{
            title_menubtn.setVisibility(View.GONE);
        }
        if(pageParameters.iRbutton.equals("") || pageParameters.iRbutton.indexOf("refresh") > -1){
            title_refreshbtn.setVisibility(View.VISIBLE);
        }else{
            title_refreshbtn.setVisibility(View.GONE);
        }
        // Read by page_scrollListener; setNavEffectHidden then applies the start state, fading the
        // bar out for bit value 1 and in for 0.
        this.autoHiddenNav = ((pageParameters.extFlag & 1) == 1);

        setNavEffectHidden(pageParameters.extFlag & 1);

        // Flag 1 asks PermissionUtils first; if it does not grant at once, loading waits for
        // onRequestPermissionsResult, which calls initRefresh(0).
        initRefresh(1);
    }
    @Override
    public void onDestroy(){
        // Detaches the keyboard layout listener and frees both beep players before the activity
        // goes away.
        removeInputSoftPan();
        if(common_beep != null) common_beep.releaseBeepSound();
        if(common_beep2 != null) common_beep2.releaseBeepSound();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Nothing to do here; this request code is answered in onRequestPermissionsResult,
            // which loads the page.
            case REQUEST_CODE_Permissions:

                break;
            // The two ChkPermissions codes are dispatched the same way here and in
            // onRequestPermissionsResult: 2003 answers the page, 2002 runs the camera check again.
            case  REQUEST_CODE_ChkPermissions2:
                checkPermissionReturn();
                break;
            case  REQUEST_CODE_ChkPermissions1:
                checkPermissionDone();
                break;
            case Input_ScanCode:
                // Every scanner and image result below is ignored when no Intent comes back, so
                // the page gets no callback on cancel.
                if (data == null) break;   //无结果返回(取消)时不回答
                Bundle bundle1 = data.getExtras();
                qrcodeVCGot(bundle1);
                break;
            case Input_ScanMaterial:
                if (data == null) break;
                bundle1 = data.getExtras();
                scanMaterialVCGot(bundle1);
                break;
            case Input_ScanCodeAndFind:
                if (data == null) break;
                bundle1 = data.getExtras();
                qrcodeAndFindVCGot(bundle1);
                break;
            case Input_OpenImageEdit:
                if (data == null) break;
                openShowImageReturn(data.getExtras());
                break;
            case FILECHOOSER_RESULTCODE:
               if (null == this.mUploadMessage) { break;}
                Uri result = null;
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        result = data.getData();
                    } else {
                        Intent resultintent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, android.net.Uri.parse("file://" + takePhotoPath));
                        sendBroadcast(resultintent);
                        result = android.net.Uri.parse("file://" + takePhotoPath);
                    }
                }
                mUploadMessage.onReceiveValue(result);
                this.mUploadMessage = null;
                break;
            // Multi-Uri chooser started by onShowFileChooser. On OK, the picked Uris are used, or
            // else the camera file at takePhotoPath. On cancel, the empty temp file made for the
            // camera is deleted, takePhotoPath is cleared only if the delete works, and the
            // callback gets null.
            case FILECHOOSER_RESULTCODE_FOR_ANDROID_5:
               if (null == this.mUploadMessage5) { break; }
               Uri[] results = null;
                if(resultCode == RESULT_OK){
                    if (data != null) {
                        results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                    }
                    if (results == null && takePhotoPath != null) {
                        Intent resultintent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, android.net.Uri.parse("file://" + takePhotoPath));
                        sendBroadcast(resultintent);
                        results = new Uri[]{android.net.Uri.parse("file://" + takePhotoPath)};
                    }
                }else{
                    if(takePhotoPath != null && !takePhotoPath.equals("")) { //删除文件
                        try{
                            File pf = new File(takePhotoPath);
                            if(pf.exists()&&pf.isFile()){
                                if(pf.delete()){
                                    takePhotoPath = null;
                                }
                            }
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
                // The callback is answered and then dropped, so a later chooser request starts
                // with no pending callback.
                mUploadMessage5.onReceiveValue(results);
                this.mUploadMessage5 = null;
                break;
            default:
                break;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_Permissions:
                // Loads the page whatever the grant results are; only the request code is checked.
                initRefresh(0);
                break;
            case  REQUEST_CODE_ChkPermissions2:
                checkPermissionReturn();
                break;
            case  REQUEST_CODE_ChkPermissions1:
                checkPermissionDone();
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void SetMyView()
    {
        LayoutInflater inflater = this.getLayoutInflater();
        int screenstyle = myThemeCls.ScreenStyle;
        int contextView = R.layout.main_modal_view;
        // Any ScreenStyle of 3 or more picks the large-screen layout, for example 3 and 4; lower
        // values keep main_modal_view.
        if(screenstyle >= 4 || screenstyle >= 3){
            contextView = R.layout.main_modal_view_xlarge;
        }
        ViewGroup conglayout = (ViewGroup)inflater.inflate(contextView, null);
        //region //初始化页面布局，各控件
        top_title = (FrameLayout)conglayout.findViewById(R.id.top_title);
        top_title_effect = (LinearLayout)conglayout.findViewById(R.id.top_title_effect);
        top_stausblank = conglayout.findViewById(R.id.top_stausblank);
        title_text = (TextView)conglayout.findViewById(R.id.title_text);
        subtitle_text = (TextView)conglayout.findViewById(R.id.subtitle_text);
        title_backbtn = (ImageView) conglayout.findViewById(R.id.title_backbtn);
        title_menubtn = (ImageView) conglayout.findViewById(R.id.title_menubtn);
        title_refreshbtn = (ImageView) conglayout.findViewById(R.id.title_refreshbtn);

        // When the content must leave room for the status bar, the blank view takes the status bar
        // height and the title effect layer grows by the same amount. Example: statusHeight 60 and
        // effect height 150 give an effect height of 210.
        if(myThemeCls.setstatusneed == 1) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, myThemeCls.statusHeight);//note:myThemeCls.statusHeight: 状态栏的高度
            top_stausblank.setLayoutParams(params);
            top_stausblank.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params1 = top_title_effect.getLayoutParams();
            params1.height += myThemeCls.statusHeight;
            top_title_effect.setLayoutParams(params1);
        }else{
            top_stausblank.setVisibility(View.GONE);
        }

        // A single listener class serves all title views and dispatches on the view id.
        title_text.setOnClickListener(new title_btn_onclick());
        subtitle_text.setOnClickListener(new title_btn_onclick());
        title_backbtn.setOnClickListener(new title_btn_onclick());
        title_menubtn.setOnClickListener(new title_btn_onclick());
        title_refreshbtn.setOnClickListener(new title_btn_onclick());

        inputbarView = (LinearLayout)conglayout.findViewById(R.id.inputbarView);
        inputbarView_btnle = (ImageView) conglayout.findViewById(R.id.inputbarView_btnle);
        inputbarView_btndel = (ImageView) conglayout.findViewById(R.id.inputbarView_btndel);
        inputbarView_btnsend = (ImageView) conglayout.findViewById(R.id.inputbarView_btnsend);
        inputbarView_edittext = (EditText) conglayout.findViewById(R.id.inputbarView_edittext);
        inputbarView_btnle.setOnClickListener(new inputbarView_btn_onclick());
        inputbarView_btndel.setOnClickListener(new inputbarView_btn_onclick());
        inputbarView_btnsend.setOnClickListener(new inputbarView_btn_onclick());
        inputbarView_edittext.setOnKeyListener(new inputbarView_onKeyListener());


        progressBar = (ProgressBar)conglayout.findViewById(R.id.top_progressbar);
        mid_webview = (MyWebView)conglayout.findViewById(R.id.mid_webview);



        WebSettings mWebSettings = mid_webview.getSettings();
        // JavaScript must stay enabled: every answer to the page is delivered by loading a
        // "javascript:" URL.
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setBuiltInZoomControls(false);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setDefaultTextEncodingName("UTF-8"); //设置缺省字符集编码为UTF-8
        mWebSettings.setAllowContentAccess(true);
        // Automatic dark rendering exists only from Android Q, so it is set only there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            mWebSettings.setForceDark(WebSettings.FORCE_DARK_AUTO);
        }
        // page_wvc intercepts command and "tel:" URLs and runs page-finish work; page_wcc reports
        // progress and opens file choosers.
        mid_webview.setWebViewClient(page_wvc);
        mid_webview.setWebChromeClient(page_wcc);
        mid_webview.setOnTouchListener(page_touchListener);
        mid_webview.setOnScrollChangeListener(page_scrollListener);

        setContentView(conglayout);
        //endregion

        initInputSoftPan();
    }

    //region  键盘弹出隐藏事件处理

    View decorview = null;
    /**
     * Kept so that removeInputSoftPan can detach the same listener object in onDestroy.
     */
    ViewTreeObserver.OnGlobalLayoutListener decorViewListener = null;
    /**
     * Last measured keyboard height in pixels; 0 means no gap below the visible frame.
     */
    int mKeyboardHeight = 0;
    /**
     * Keyboard height is the screen height minus the bottom of the visible window frame. Example:
     * ScreenHeight 2000 and rect.bottom 1200 give 800; a closed keyboard with rect.bottom 2000
     * gives 0.
     */
    class KeyboardOnGlobalChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {  //布局大小变发后监听事件
        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            decorview.getWindowVisibleDisplayFrame(rect);
            int keyboardHeight = myThemeCls.ScreenHeight - rect.bottom;
            if (mKeyboardHeight != keyboardHeight) { //只在键盘高度变化时调整, 否则每次布局都重设布局参数
                mKeyboardHeight = keyboardHeight;
                inputBar_adjust();
            }
        }
    }
    /**
     * Registers on the decor view so that every layout pass, including keyboard open and close,
     * reaches the listener.
     */
    private void initInputSoftPan() {
        decorViewListener = new KeyboardOnGlobalChangeListener();
        decorview = getWindow().getDecorView();
        decorview.getViewTreeObserver().addOnGlobalLayoutListener(decorViewListener);
    }
    /**
     * Safe to call when initInputSoftPan never ran; the null check skips the detach.
     */
    private void removeInputSoftPan() {
        if (decorview != null && decorViewListener != null) {
            decorview.getViewTreeObserver().removeOnGlobalLayoutListener(decorViewListener);
        }
        decorViewListener = null;
    }
    //endregion
    @Override
    protected void myExit() {
        //隐藏键盘
        CommonFunction.closeSoftInputPan(this);
        // The delegate is told after finish() so that it can react, for example by closing itself
        // too, while this screen is already leaving.
        finish();
        if(delegate != null){
            delegate.modalViewReturn(currentReturn);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { //返回键同返回按钮: 经 myExit 通知上层
            myExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Flag 0 skips the permission check; it is used once the permission dialog has come back.
     */
    private void initRefresh (int flag){
        if(flag == 0 || PermissionUtils.isGrant(this, REQUEST_CODE_Permissions, pageParameters.popedom,0)) {
            refreshPage(false);
        }
    }

    /**
     * Becomes true after the first load attempt; onStart then returns early, so coming back from a
     * child screen does not reload the page.
     */
    boolean isLoaded = false;
    /**
     * With needRefresh false, only the first call loads iUrl. An empty or null iUrl loads nothing,
     * but still marks the page as loaded.
     */
    public void refreshPage(boolean needRefresh){
        if(isLoaded && !needRefresh){
            return;
        }
        if(pageParameters.iUrl != null && !pageParameters.iUrl.equals("")) {
            mid_webview.loadUrl(pageParameters.iUrl);
        }
        isLoaded = true;

    }
    /**
     * Turns caching off, empties the cache and shows an empty page in place of the current one.
     */
    public void clearWebViewCache() {
        mid_webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mid_webview.clearCache(true);
        mid_webview.destroyDrawingCache();
        mid_webview.loadDataWithBaseURL(null, "" , "text/html" , "utf-8", null);
    }

    /**
     * Runs on every page finish. Example: initFun "loadList(3)" loads "javascript:loadList(3)"; an
     * empty initFun does nothing.
     */
    public void execInitFun() {
        if (!pageParameters.initFun.equals("")) {
            String cmdStr = "javascript:" + pageParameters.initFun;
            mid_webview.loadUrl(cmdStr);
        }
    }

    /**
     * Bit 0 of extFlag records the state, so the scroll listener can skip repeat calls. Any value
     * other than 1 fades the bar in. Only the drawing fades over 500 ms; the view keeps its place
     * in the layout.
     */
    public void setNavEffectHidden(int value){
        if(top_title_effect == null) return;
        if(value == 1 ){
            pageParameters.extFlag = (pageParameters.extFlag | 1);
            Animation animation = new AlphaAnimation(1.0f, 0.0f);//第一个参数fromAlpha为动画开始时的透明度(0.0-1.0)，1代表完全不透明，第二个参数为toAlpha为动画结束时的透明度。这里设置vanish，也就是让开始的view慢慢消失的一个动画效果。
            animation.setDuration(500);
            animation.setFillAfter(true);//动画结束后的状态是否保持动画的最后状态，true表示保持，false表示不保持，默认为false。这里设置为保持
            top_title_effect.startAnimation(animation);
        }else{
            pageParameters.extFlag = (pageParameters.extFlag & ~1);
            Animation animation = new AlphaAnimation(0.0f, 1.0f); //第一个参数fromAlpha为动画开始时的透明度(0.0-1.0)，0代表完全透明，第二个参数toAlpha为动画结束时的透明度。这里设置appear，也就是让开始完全透明慢慢出现新view的一个动画效果。
            animation.setDuration(500);
            animation.setFillAfter(true);//动画结束后的状态是否保持动画的最后状态，true表示保持，false表示不保持，默认为false。这里设置为保持
            top_title_effect.startAnimation(animation);
        }
    }

    /**
     * Stores the text as well as showing it, because titleClick sends pageParameters.iTitle to the
     * page.
     */
    public void setTitle(String value){
        pageParameters.iTitle = value;
        title_text.setText(pageParameters.iTitle);
    }
    /**
     * An empty subtitle hides the text view, so it takes no space; any other text shows it.
     */
    private void setSubTitle(String value){
        pageParameters.iSubTitle = value;
        subtitle_text.setText(value);
        int visible = value.equals("") ? View.GONE : View.VISIBLE;
        subtitle_text.setVisibility(visible);
    }

    /**
     * Hands the current title to the page's titleclick function as a double-quoted string.
     */
    private void titleClick(){
        String cmdStr = "javascript:titleclick(\"" + pageParameters.iTitle + "\")";
        mid_webview.loadUrl(cmdStr);
    }
    private void subtitleClick(){
        String cmdStr = "javascript:subtitleclick(\"" + pageParameters.iSubTitle + "\")";
        mid_webview.loadUrl(cmdStr);
    }
    /**
     * Flag 1 comes from the menu button and 2 from the refresh button; the page decides what each
     * one does.
     */
    private void menubtnclick(int flag){
        String cmdStr = "javascript:rightBtnClick(" + flag + ")";
        mid_webview.loadUrl(cmdStr);
    }
    private void setTitleBg(){
    }

    /**
     * The name is "Img" plus the current date in yyyyMMdd form; createTempFile adds a unique part
     * and ".jpg" and creates the empty file in Common_File.GetFileDir(""). It throws IOException
     * if the file cannot be created.
     */
    private File createImageFile() throws IOException {
        String imageFileName;
        imageFileName = "Img" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        String ImgDir = Common_File.GetFileDir("");
        File file = new File(ImgDir);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                file      /* directory */
        );
    }

    /**
     * Every "tel:" is stripped and a single one put back, so "tel:12345" stays "tel:12345".
     * ACTION_DIAL only opens the dialer with the number filled in; the user places the call.
     */
    private void dialTelephone(String value){
        String call_number = value.replace("tel:","");
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + call_number));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    //region 处理页面触发的操作事件
    private void modalWebViewShow(String iKey,String iTitle,String iRbutton,String iUrl,String initFun,int extFlag,int popedom,String GoBack){
        // Remembers which page function gets the child's result when the child calls
        // modalViewReturn on this screen.
        modalWebViewGoBack  = GoBack;
        Intent myIntent = new Intent(this, Main_ModalView.class);
        myIntent.putExtra("iKey", iKey);
        myIntent.putExtra("iTitle", iTitle);
        myIntent.putExtra("iSubTitle", "");
        myIntent.putExtra("iRbutton", iRbutton);
        myIntent.putExtra("iImage", "");
        myIntent.putExtra("iUrl", iUrl);
        myIntent.putExtra("initFun", initFun);
        myIntent.putExtra("extFlag",extFlag);
        myIntent.putExtra("popedom",popedom);
        myIntent.putExtra("iFlag", 0);
        // Pushing this screen after startActivityForResult still comes before the child's onStart,
        // because the launch happens only after this call returns. That is why the child finds
        // this screen at the head of fromActivity.
        startActivityForResult(myIntent,SETTITLEBG);
        //加入一个模式窗口Delegate队列
        addFromActivity(this);
    }
    String modalWebViewGoBack = "";
    @Override
    public void modalViewReturn(String value){
        if(popFromActivity().equals(this)){
            String cmdStr = "javascript:" + modalWebViewGoBack + "(\"" + value + "\")";
            mid_webview.loadUrl(cmdStr);
        }else {
            modalWebViewGot(value);
        }
    }
    /**
     * The "modalpagereturn" command lands here with para0 as sent, without Base64 decoding, so the
     * opener receives the page's text exactly.
     */
    private void modalWebViewGot(String value){
        currentReturn = value;
        myExit();
    }

    String scanQrCodeGoBack = "";
    /**
     * The scan result comes back through onActivityResult under Input_ScanCode and is handled by
     * qrcodeVCGot.
     */
    private void scanQrCode(String GoBack){
        scanQrCodeGoBack  = GoBack;
        Intent myIntent = new Intent(this, CaptureActivity.class);
        myIntent.putExtra("ResultCode", Input_ScanCode);
        myIntent.putExtra("row", 0);
        myIntent.putExtra("col", 0);
        startActivityForResult(myIntent,Input_ScanCode);
    }
    /**
     * A blank or all-space scan is dropped without calling the page; any other text is
     * Base64-encoded and passed to scanQrCodeGoBack.
     */
    private void qrcodeVCGot(Bundle bundle){
        String value = bundle.getString("result");
        if(value.trim().equals("")) return;
        value = value.equals("") ? "" : CommonFunction.base64EnCode(value);
        String cmdStr = "javascript:" + scanQrCodeGoBack + "(\"" + value + "\")";
        mid_webview.loadUrl(cmdStr);
    }
    String scanMaterialCodeGoBack = "";
    /**
     * para goes to GetMaterialByCameraActivity unread; the result returns under
     * Input_ScanMaterial.
     */
    private void scanMaterialCode(String para,String GoBack){
        scanMaterialCodeGoBack = GoBack;
        Intent myIntent = new Intent(this, GetMaterialByCameraActivity.class);
        myIntent.putExtra("ResultCode", Input_ScanMaterial);
        myIntent.putExtra("para", para);
        startActivityForResult(myIntent,Input_ScanMaterial);
    }
    /**
     * Same rules as qrcodeVCGot, but it answers scanMaterialCodeGoBack.
     */
    private void scanMaterialVCGot(Bundle bundle){
        String value = bundle.getString("result");
        if(value.trim().equals("")) return;
        value = value.equals("") ? "" : CommonFunction.base64EnCode(value);
        String cmdStr = "javascript:" + scanMaterialCodeGoBack + "(\"" + value + "\")";
        mid_webview.loadUrl(cmdStr);
    }
    /**
     * Stores no callback; qrcodeAndFindVCGot calls fixed page functions instead.
     */
    public void scanQrCodeAndFind(){
        Intent myIntent = new Intent(this, CaptureActivity.class);
        myIntent.putExtra("ResultCode", Input_ScanCodeAndFind);
        myIntent.putExtra("row", 0);
        myIntent.putExtra("col", 0);
        myIntent.putExtra("flag", 1);
        startActivityForResult(myIntent,Input_ScanCodeAndFind);
    }
    private void qrcodeAndFindVCGot(Bundle bundle){
        String value = bundle.getString("result");
        // The "flag" the scanner returns picks the page function: 1 calls
        // scanshowmaterialmodalpage, anything else, including a missing flag read as 0, calls
        // scanshowscanmodalpage.
        int flag = bundle.getInt("flag");
        if(value.trim().equals("")) return;
        value = value.equals("") ? "" : CommonFunction.base64EnCode(value);
        String cmdStr;
        if(flag == 1) {
            cmdStr = "javascript:scanshowmaterialmodalpage(\"" + value + "\")";
        }else{
            cmdStr = "javascript:scanshowscanmodalpage(\"" + value + "\")";
        }
        mid_webview.loadUrl(cmdStr);
    }
    String getPhotoByCameraGoBack = "";
    /**
     * Activity_GetPhoto reports back through myGetPhotoViewCancel or myGetPhotoViewSelected with
     * the same pid.
     */
    public void getPhotoByCamera(int pid,int styleFlag,String title,String GoBack){
        getPhotoByCameraGoBack = GoBack;
        Activity_GetPhoto.showMe(this,this,pid,styleFlag,title);
    }
    @Override
    public void myGetPhotoViewCancel(int pid){
        // A cancel still answers the page, with empty data, so the page can close its wait for
        // that pid. Example: pid 7 gives {"pid":"7","data":""}.
        String value = "{\"pid\":\"" + pid + "\",\"data\":\"\"}";
        getPhotoByCameraGot(value);
    }
    @Override
    public void myGetPhotoViewSelected(int pid,String data){
        // The data string is placed inside the JSON text unchanged, between double quotes.
        String value = "{\"pid\":\"" + pid + "\",\"data\":\"" + data + "\"}" ;
        getPhotoByCameraGot(value);
    }
    /**
     * The whole JSON text is Base64-encoded before it becomes the callback argument.
     */
    private void getPhotoByCameraGot(String value){
        value = value.equals("") ? "" : CommonFunction.base64EnCode(value);
        String cmdStr = "javascript:" + getPhotoByCameraGoBack + "(\"" + value + "\")";
        mid_webview.loadUrl(cmdStr);
    }

    String inputBarGoBack = "";
    int inputBarBottommargin = 0;
    /**
     * hidden 0 stores the callback, places the bar above the keyboard and shows it; any other
     * value hides it but keeps it in the layout. bottomValue is cut to an int, so 12.7 becomes 12.
     */
    private void inputBarShow(int hidden,double bottomValue,String GoBack){
        if(hidden == 0) {
            inputBarGoBack = GoBack;
            inputBarBottommargin = (int) bottomValue;
            inputBar_adjust();
            inputbarView.setVisibility(View.VISIBLE);
        }else{
            inputbarView.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Blank text is dropped. Otherwise the text is Base64-encoded for the page, then the field is
     * cleared and focused for the next entry.
     */
    private void inputBar_Send(String value){
        String GoBack = inputBarGoBack;
        String inputData = value;
        if(inputData.trim().equals("")) return;
        inputData = inputData.equals("") ? "" : CommonFunction.base64EnCode(inputData);
        String cmdStr = "javascript:" + GoBack + "(\"" + inputData + "\")";
        mid_webview.loadUrl(cmdStr);
        inputbarView_edittext.setText("");
        inputbarView_edittext.requestFocus();
    }

    /**
     * Places the 150-unit scaled bar right above the keyboard. Example: ScreenHeight 2000,
     * setstatusneed 0, statusHeight 60, bar 150 and keyboard 800 give a top margin of 990 and a
     * bottom margin of 800. With setstatusneed 1 the status height is not taken off, giving 1050.
     */
    private void inputBar_adjust(){
        int inputbarHeight = myThemeCls.getScaledSize(150);
        int bottommargin = mKeyboardHeight;
        int topMargin = myThemeCls.ScreenHeight - (myThemeCls.setstatusneed == 1 ? 0 : myThemeCls.statusHeight) - inputbarHeight - bottommargin;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, inputbarHeight);
        lp.setMargins(0,topMargin,0,bottommargin);
        inputbarView.setLayoutParams(lp);
    }

    /**
     * Blank input is ignored, and so is input while a lookup is running. Without a network it
     * shows a toast and stops; otherwise it starts job 100 on a worker thread, and the answer
     * arrives later in inputBar_Chk.
     */
    private void inputBar_Got(String value){
        String para =value;
        if(para.trim().equals("")) return;
        if(!Common_GetNetData_Loadding) {
            if (!CommonFunction.checkNetwork(this)) {
                Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                Common_LoadDataThread mb = new Common_LoadDataThread();
                mb.th_Style = 100;
                mb.th_StrArg1 = para;
                mb.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Succeeds only when outer is non-null, outer.r is true and outer.s parses to an array with
     * exactly one entry. No entry or text that does not parse gives tip1, several entries give
     * tip2, and the other failures give tip4 plus outer.ErrorInfo. Example: two entries in outer.s
     * give tip2, an error beep and a toast.
     */
    private void inputBar_Chk(String para,CommonCls.TOuter outer) {
        String info = "";
        int Rcode = -1;
        JSONArray data = null;
        if(outer != null && outer.r){
            if(!outer.s.equals("")) {
                try {
                    data = new JSONArray(outer.s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(data == null || data.length() == 0){
                    info = getResources().getString(R.string.text_modalviewtip1);
                } else if(data.length() > 1){
                    info = getResources().getString(R.string.text_modalviewtip2);
                } else {
                    Rcode = 0;
                }
            }else{
                info = getResources().getString(R.string.text_modalviewtip4);
                info = info + (outer != null ? outer.ErrorInfo : "null");
            }
        }else{
            info = getResources().getString(R.string.text_modalviewtip4);
            info = info + (outer != null ? outer.ErrorInfo : "null");
        }
        if(Rcode != 0 ){
            playBeep(1);
            Toast.makeText(this, "Error:" + info, Toast.LENGTH_SHORT).show();
            return;
        }
        // The page receives a material JSON string, not the typed text; if getMaterialJsonStr
        // returns "", inputBar_Send drops it.
        inputBar_Send( getMaterialJsonStr(data));
        playBeep(0);
    }

    /**
     * Uses only the first array entry and builds JSON only when its materialIndex is above 0.
     * Example: materialIndex 12 and customeMIndex 3 give
     * {"materialIndex":"12","customeMIndex":"3"}. A null or empty array, or an entry that is not
     * an object, plays the error beep and returns "".
     */
    private String getMaterialJsonStr(JSONArray data){
        String jdata = "";
        CommonCls.TMaterialInfo materialInfo = null;
        int flag = 0;
        if(data != null && data.length() > 0) {
            JSONObject jobj = null;
            try {
                jobj = data.getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jobj != null) {
                materialInfo = new CommonCls.TMaterialInfo(jobj);
                if (materialInfo.materialIndex > 0) {
                    jdata = "{\"materialIndex\":\"" + materialInfo.materialIndex + "\",\"customeMIndex\":\"" + materialInfo.customeMIndex + "\"}";
                }
            }else{
                flag = 1;
            }
        }else{
            flag = 1;
        }
        if(flag != 0){
            playBeep(1);
        }
        return jdata;
    }
    Common_Beep common_beep = null;
    Common_Beep common_beep2 = null;
    /**
     * 0 selects the success player and any other value the error player. Each player is created on
     * first use and kept for reuse, and sound and vibration each play only when their CommonInfo
     * setting is 1.
     */
    private void playBeep(int flag){ //flag = 成功
        if(flag == 0){
            if(common_beep == null) {
                common_beep = new Common_Beep(this);
                common_beep.initBeepSound01();
            }
            if(common_beep != null){
                if (CommonInfo.scanWithSound == 1){ common_beep.playBeep(); }
                if (CommonInfo.scanWithVibrate == 1){ common_beep.playVibrate(); }
            }
        }else{
            if(common_beep2 == null) {
                common_beep2 = new Common_Beep(this);
                common_beep2.initBeepSound02();
            }
            if(common_beep2 != null){
                if (CommonInfo.scanWithSound == 1){ common_beep2.playBeep(); }
                if (CommonInfo.scanWithVibrate == 1){common_beep2.playVibrate(); }
            }
        }
    }

    /**
     * Only th_Style 100 does any work. The network call runs off the main thread, and its result
     * is posted to myHandler so that all view work happens on the UI thread.
     */
    protected class Common_LoadDataThread extends Thread {
        private Message msg;
        public int th_Style;
        public String th_StrArg1;
        public boolean th_BlnArg1 = false;
        public int th_IntArg1 = 0;
        public int th_IntArg2 = 0;
        @Override
        public void run() { //执行其它线程
            if(this.th_Style == 100) {
                // Set at the start of run, not when the thread is created, and cleared in finally
                // so that an exception cannot leave lookups blocked. After an exception no message
                // is posted, so the user gets no beep or toast.
                Common_GetNetData_Loadding = true;
                try {
                    CommonCls.TOuter outer = DataFunction.M_GetMaterialInfos(th_StrArg1, "", 1);
                    msg = myHandler.obtainMessage(GETNETDATA, 100, 0);
                    Bundle bundle = new Bundle();
                    bundle.putString("value", th_StrArg1);
                    msg.setData(bundle);
                    msg.obj = outer;
                    myHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Common_GetNetData_Loadding = false;
                }
            }
        }
    }


    String pickDateTimeGoBack = "";
    /**
     * Activity_DatePacker reports back through myDatePackerViewCancel or myDatePackerViewSelected
     * with the same pid.
     */
    private void pickDateTime(int pid,String title,String date,int styleFlag,String GoBack){
        pickDateTimeGoBack = GoBack;
        Activity_DatePacker.showMe(this,this,pid,title,date,styleFlag);
    }
    @Override
    public void myDatePackerViewCancel(int pid){
        // A cancel answers with empty date and time, so the page still hears back for that pid.
        String value = "{\"pid\":\"" + pid + "\",\"date\":\"\",\"time\":\"\"}";
        pickDateTimeGot(value);
    }
    @Override
    public void myDatePackerViewSelected(int pid,Date startdate){
        // The date goes out as yyyy/MM/dd and the time as HH:mm:ss, each with an empty default
        // when formatting fails.
        String value = "{\"pid\":\"" + pid + "\",\"date\":\"" + CommonFunction.DateToStrDef(startdate,"yyyy/MM/dd","") + "\",\"time\":\"" + CommonFunction.DateToStrDef(startdate,"HH:mm:ss","") + "\"}";
        pickDateTimeGot(value);
    }
    /**
     * Unlike the other callbacks, the Base64 argument is wrapped in single quotes.
     */
    private void pickDateTimeGot(String value){
        value = value.equals("") ? "" : CommonFunction.base64EnCode(value);
        String cmdStr = "javascript:" + pickDateTimeGoBack + "('" + value + "')";
        mid_webview.loadUrl(cmdStr);
    }

    String printBillGoBack = "";
    /**
     * Activity_PrintView reports back through myPrintViewDone.
     */
    private void printBill(String billNo,int billStyle,String extPara,String GoBack){
        printBillGoBack = GoBack;
        Activity_PrintView.Print(this,this,billNo,billStyle,extPara);
    }

    @Override
    public void myPrintViewDone(int flag){
        // The print result flag goes to the page as {"flag":"n"} before Base64 encoding.
        String value = "{\"flag\":\"" + flag + "\"}";
        myPrintViewReturn(value);
    }
    private void myPrintViewReturn(String value){
        value = value.equals("") ? "" : CommonFunction.base64EnCode(value);
        String cmdStr = "javascript:" + printBillGoBack + "(\"" + value + "\")";
        mid_webview.loadUrl(cmdStr);
    }

    String printSettingGoBack = "";
    /**
     * Activity_PrintSetting reports back through myPrintPreViewSettingDone, which answers
     * printSettingGoBack.
     */
    private void printSetting(String GoBack){
        printSettingGoBack = GoBack;
        Activity_PrintSetting.Show(this,this);
    }
    @Override
    public void myPrintPreViewSettingDone(String value){
        value = value.equals("") ? "" : CommonFunction.base64EnCode(value);
        String cmdStr = "javascript:" + printSettingGoBack + "(\"" + value + "\")";
        mid_webview.loadUrl(cmdStr);
    }

    String printPreviewGoBack = "";
    /**
     * Action 1 opens the print settings screen with the job details; any other action goes
     * straight to MyPrintPreView.
     */
    private void printPreview(int action,int fmtId,String fmtBodyId,String billNo,String extPara,String prnServer,String prnName,String GoBack){
        printPreviewGoBack = GoBack;
        if(action == 1) {
            Activity_PrintSetting.Show(this,this, action,fmtId,fmtBodyId,billNo,extPara,prnServer,prnName);
        }else{
            MyPrintPreView.PrintPreview(this,this, action,fmtId,fmtBodyId,billNo,extPara,prnServer,prnName);
        }
    }
    @Override
    public void myPrintPreViewDone(List<String> value) {
        if(value != null && value.size() > 0 ) {
            String sdata = String.join(",",value);
            myPrintPreViewReturn("{\"data\":\"" + sdata + "\"}");
        }
        MyPrintPreView.CloseSock();
    }
    @Override
    public void myPrintPreViewErr(String errMessage) {
        // The error text goes into the JSON unchanged, between double quotes.
        errMessage = "{\"error\":\"" + errMessage + "\"}";
        myPrintPreViewReturn(errMessage);
        MyPrintPreView.CloseSock();
    }
    @Override
    public void myPrintPreViewPrinted(String temp){
        // An empty value stays empty through myPrintPreViewReturn, so the page callback gets "" to
        // mean that printing finished.
        myPrintPreViewReturn("");
        MyPrintPreView.CloseSock();
    }
    /**
     * Empty text is passed as "", and any other text is Base64-encoded.
     */
    private void myPrintPreViewReturn(String value){
        value = value.equals("") ? "" : CommonFunction.base64EnCode(value);
        String cmdStr = "javascript:" + printPreviewGoBack + "(\"" + value + "\")";
        mid_webview.loadUrl(cmdStr);
    }

    String btPrintBillGoBack = "";
    /**
     * Activity_Bluetooth_Print reports back through myBtPrintViewDone.
     */
    private void btPrintBill(String billNo,int billStyle,String extPara,String GoBack){
        btPrintBillGoBack = GoBack;
        Activity_Bluetooth_Print.Print(this,this,billNo,billStyle,extPara);
    }
    @Override
    public void myBtPrintViewDone(int flag){
        String value = "{\"flag\":\"" + flag + "\"}";
        myBtPrintViewReturn(value);
    }
    private void myBtPrintViewReturn(String value){
        value = value.equals("") ? "" : CommonFunction.base64EnCode(value);
        String cmdStr = "javascript:" + btPrintBillGoBack + "(\"" + value + "\")";
        mid_webview.loadUrl(cmdStr);
    }


    private void showQrCode(String title,String codeValue){
        Activity_ShowQrCode.showMe(this,title,codeValue);
    }
    private void getVersion(String GoBack){
        // NO_WRAP keeps the Base64 text on one line, so it fits inside the quoted JavaScript
        // argument.
        String value = CommonFunction.getversion(this);
        value = CommonFunction.base64EnCode(value,Base64.NO_WRAP);
        String cmdStr = "javascript:" + GoBack + "(\"" + value + "\")";
        mid_webview.loadUrl(cmdStr);
    }
    private void checkUpdate(){
        new UpdateManager(this).checkUpdate(1,0);
    }
    /**
     * Puts the text on the clipboard with the label "text", then echoes the copied text to the
     * page, Base64-encoded.
     */
    private void copytoClipboard(String value,String GoBack){
        ClipboardManager cmb = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("text", value);
        cmb.setPrimaryClip(mClipData);
        String cmdStr = "javascript:" + GoBack + "(\"" + CommonFunction.base64EnCode(value,Base64.NO_WRAP) + "\")";
        mid_webview.loadUrl(cmdStr);
    }
    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it; the page hears back only if it
     * named a callback, and gets the URL back encoded.
     */
    private void openWebbrowser(String url,String GoBack){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        if(!GoBack.trim().equals("")) {
            String cmdStr = "javascript:" + GoBack + "(\"" + CommonFunction.base64EnCode(url,Base64.NO_WRAP) + "\")";
            mid_webview.loadUrl(cmdStr);
        }
    }

    String openShowImageGoBack = "";
    final int Input_OpenImageEdit = 1004;
    /**
     * Reads a JSON request. When "images" is present, each entry becomes a Bitmap and the method
     * returns: actionStyle above 0 shares only the first bitmap through the main activity, and
     * otherwise the viewer opens. Only when "images" is missing is "imagesurl" used.
     */
    public void openShowImage(String imageData,String GoBack){
        openShowImageGoBack = GoBack;
        JSONObject jimageData = CommonFunction.strToJson(imageData);
        String title = CommonFunction.jsonGetFieldDef(jimageData,"title","");
        int actionStyle = CommonFunction.jsonGetFieldAsIntDef(jimageData,"actionStyle",0);

        int editflag = CommonFunction.jsonGetFieldAsIntDef(jimageData,"editflag",0);
        String editpara = CommonFunction.jsonGetFieldDef(jimageData,"editpara", "");

        JSONArray imgdata = CommonFunction.jsonGetFieldAsJSONArray(jimageData,"images");
        int index = CommonFunction.jsonGetFieldAsIntDef(jimageData,"index", 0);
        if(imgdata != null ) {
            List<Bitmap> bmps = new ArrayList<>();
            for (int i = 0; i < imgdata.length(); i++) {
                String s = CommonFunction.JSONArrayGetString(imgdata,i);
                bmps.add(CommonFunction.stringtoBitmap(s));
            }
            if(actionStyle > 0){
                CommonInfo.activity_Main.shareImage(bmps.get(0), actionStyle);
            }else {
                Activity_ImageShow.showbmp(this, title, bmps,editflag,editpara,index,Input_OpenImageEdit);
            }
            return;
        }
        int flag = CommonFunction.jsonGetFieldAsIntDef(jimageData,"flag", 0);
        JSONArray imgurldata = CommonFunction.jsonGetFieldAsJSONArray(jimageData,"imagesurl");
        if(imgurldata != null) {
            String URL = "";
            // flag 0 makes every URL point at CommonInfo.server_fullurl, with a trailing slash
            // added; any other flag keeps the URLs as given.
            if (flag == 0) {

                URL = CommonInfo.server_fullurl;
                if (!URL.endsWith("/")) {
                    URL = URL + "/";
                }
            }
            List<String> imgs = new ArrayList<>();
            for (int i = 0; i < imgurldata.length(); i++) {
                String imageUrl = CommonFunction.JSONArrayGetString(imgurldata,i);
                if(!imageUrl.equals("")) {
                    if(flag == 0){
                        // With base B, an absolute URL has its scheme and host swapped for B, so
                        // its path img/a.png becomes B + img/a.png. A relative "../img/a.png" does
                        // not match the pattern, loses "../" and any leading "/", and also becomes
                        // B + img/a.png. Empty entries are skipped.
                        String newUrl = CommonFunction.regexReplace(imageUrl,"^https?://[^/\\\\]+/",URL);
                        if(!newUrl.equals(imageUrl)){
                            imageUrl = newUrl;
                        }else{
                            imageUrl = imageUrl.replace("../","");
                            if(imageUrl.startsWith("/")){
                                imageUrl = imageUrl.substring(1);
                            }
                            imageUrl = URL + imageUrl;
                        }
                    }
                    imgs.add(imageUrl);
                }
            }
            Activity_ImageShow.showurl(this, title, imgs,editflag,editpara,index,Input_OpenImageEdit);
        }
    }


    /**
     * Reports only when the viewer returns flag 1, the value is not empty and a callback was
     * stored. The value is passed as received, without Base64 encoding, in single quotes.
     */
    private void openShowImageReturn(Bundle bundle){
        String GoBack = openShowImageGoBack;
        int flag = 0;
        String value = "";
        try{
            flag = bundle.getInt("flag",0);
            value = bundle.getString("value","");
        }catch(Exception ex){
            ex.printStackTrace();
        }
        if(flag != 1 ) return;
        if(GoBack.equals("") || value.equals("") ) return;

        String cmdStr = "javascript:" + GoBack + "('" + value + "')";
        mid_webview.loadUrl(cmdStr);
    }


    /**
     * After applying the state, the page gets the flag it asked for back.
     */
    private void navEffectHidden(int hidden,String GoBack){
        setNavEffectHidden(hidden);
        if(!GoBack.trim().equals("")) {
            String cmdStr = "javascript:" + GoBack + "(\"" + hidden + "\")";
            mid_webview.loadUrl(cmdStr);
        }
    }

    //检查权限
    private void checkPermission(int popedom,String GoBack){
        // The popedom value is not passed on; this method checks only the camera permission.
        checkPermissionGoBack = GoBack;
        checkPermissionDone();
    }
    String checkPermissionGoBack = "";
    /**
     * If the camera permission is already granted, the page is answered at once. Otherwise the
     * answer comes when the result for REQUEST_CODE_ChkPermissions2 arrives.
     */
    public void  checkPermissionDone(){
        // 在这里处理检查权限的结果
        if(PermissionUtils.isGrantCAMERA(this,REQUEST_CODE_ChkPermissions2,0)){
            checkPermissionReturn();
        }
    }

    /**
     * The callback gets no argument, so the page learns only that the check has finished, not
     * whether it was granted.
     */
    public void checkPermissionReturn(){
        String GoBack = checkPermissionGoBack;
        if(GoBack.equals(""))   return;
        String cmdStr = "javascript:" + GoBack + "()";
        mid_webview.loadUrl(cmdStr);
    }

    @Override
    public void logout(){
        finish();
        if (delegate != null) {
            popFromActivity();
            delegate.logout();
        }
    }

    //endregion

    //region 页面转向设置

    private void porcessPageJs(String url) throws JSONException {
        // Splits the URL at "?" and uses the first two pieces; pairs split on "&", and only pairs
        // with "=" are kept. The key is the text before the first "=", and the value is the pair
        // with "key=" removed, so Base64 padding survives: "para0=QUI=" gives "QUI=". A later
        // duplicate key wins. Example: "p.html?java=scancode&goback=onScan" gives iUrl "p.html".
        HashMap<String, String> map = new HashMap<String, String>();
        String[] parts = url.split("\\?");
        String iUrl = "";
        if (parts.length > 1) {
            iUrl = parts[0];
            url = parts[1];
            String[] params = url.split("&");
            for (int i = 0; i < params.length; i++) {
                String[] param = params[i].split("=");
                if (param.length > 0 && params[i].contains("=")) {
                    map.put(param[0], params[i].replace(param[0] + "=", ""));
                }
            }
        }
        String action = map.get("java");  // 处理互动动作的条件
        String parameter0 = map.get("para0");
        String GoBack = map.get("goback");
        if (action == null) return;  // 没有 java 参数, 不是命令

        if(action.equals("sendinfo")) {
            String tempData = map.get("para0");
            // para0 is Base64 text that is decoded and shown as a short toast.
            tempData = CommonFunction.base64DeCode(tempData);
            Toast.makeText(this,tempData, Toast.LENGTH_SHORT).show();
        }else if(action.equals("getuserinfo")) {
            // The user information goes out with Base64.DEFAULT encoding, unlike the NO_WRAP used
            // by getVersion.
            String value = CommonInfo.getUserInfo();
            String cmdStr = "javascript:" + GoBack + "(\"" + Base64.encodeToString(value.getBytes(),Base64.DEFAULT) + "\")";
            mid_webview.loadUrl(cmdStr);
        }else if(action.equals("getsettinginfo")) {
            String value = CommonInfo.getSettingInfo();
            String cmdStr = "javascript:" + GoBack + "(\"" + Base64.encodeToString(value.getBytes(),Base64.DEFAULT) + "\")";
            mid_webview.loadUrl(cmdStr);
        }else if (action.equals("scancode")) {
            scanQrCode(GoBack);
        }else if (action.equals("scanQrCodeAndFind")) {
            scanQrCodeAndFind();
        }else if (action.equals("scanmaterialcode")) {
            scanMaterialCode(parameter0, GoBack);
        }else if (action.equals("detectfacecode")) {

        }else if (action.equals("getphotobycamera")) {
            // Expects Base64 JSON with pid, styleflag and title; getString throws JSONException if
            // one is missing, and the caller catches it.
            parameter0 = CommonFunction.base64DeCode(parameter0);
            JSONObject objPera = new JSONObject(parameter0);
            int pid = CommonFunction.ObjectToIntDef(objPera.getString("pid"),0);
            int styleflag = CommonFunction.ObjectToIntDef(objPera.getString("styleflag"),0) ;
            String title = objPera.getString("title");
            getPhotoByCamera(pid,styleflag,title,GoBack);
        }else if (action.equals("modalpagereturn")) {
            modalWebViewGot(parameter0);
        }else if (action.equals("modalpage")) {
            // initfun is Base64-encoded inside the already encoded JSON. extflag and popedom are
            // optional and default to 0. The child loads iUrl, the part of this command URL before
            // "?".
            parameter0 = CommonFunction.base64DeCode(parameter0);
            JSONObject objPera = new JSONObject(parameter0);
            String key = objPera.getString("key"); //代码标识
            String title = objPera.getString("title"); //标题
            String RButton = objPera.getString("rbutton");//右按钮
            String initFun = CommonFunction.base64DeCode(objPera.getString("initfun"));
            int extFlag = CommonFunction.jsonGetFieldAsIntDef(objPera,"extflag",0) ;
            int popedom = CommonFunction.jsonGetFieldAsIntDef(objPera,"popedom",0) ;
            modalWebViewShow(key,title,RButton,iUrl,initFun,extFlag,popedom,GoBack);
        }else if (action.equals("inputBarShow")) {
            parameter0 = CommonFunction.base64DeCode(parameter0);
            JSONObject objPera = new JSONObject(parameter0);
            int hidden = CommonFunction.ObjectToIntDef(objPera.getString("hidden"), 0);
            double bottommargin = CommonFunction.ObjectToDoubleDef(objPera.getString("bottommargin"), 0);
            inputBarShow(hidden, bottommargin , GoBack);
        }else if (action.equals("settitle")) { // 设置标题
            // An empty title or subtitle leaves the current one unchanged, so this command cannot
            // hide the subtitle; "setsubtitle" with an empty value can.
            parameter0 = CommonFunction.base64DeCode(parameter0);
            JSONObject object_Para = new JSONObject(parameter0);
            String title = CommonFunction.jsonGetFieldDef(object_Para,"title","");
            String subtitle = CommonFunction.jsonGetFieldDef(object_Para,"subtitle","");
            if(!title.isEmpty()){
                setTitle(title);
            }
            if(!subtitle.isEmpty()){
                setSubTitle(subtitle);
            }
        }else if (action.equals("setsubtitle")) { // 设置副标题
            parameter0 = CommonFunction.base64DeCode(parameter0);
            JSONObject object_Para = new JSONObject(parameter0);
            String subtitle = object_Para.getString("subtitle");
            setSubTitle(subtitle);
        }else if (action.equals("pickdatetime")) {
            parameter0 = CommonFunction.base64DeCode(parameter0);
            JSONObject objPera = new JSONObject(parameter0);
            int pid = CommonFunction.ObjectToIntDef(objPera.getString("pid"),0);
            String title = objPera.getString("title");
            String date = objPera.getString("date");
            int styleFlag = CommonFunction.ObjectToIntDef(objPera.getString("styleflag"),0) ;
            pickDateTime(pid,title,date,styleFlag,GoBack);
        }else if (action.equals("pickfromlist")) {
            parameter0 = CommonFunction.base64DeCode(parameter0);
            JSONObject objPera = new JSONObject(parameter0);
            int pid = CommonFunction.ObjectToIntDef(objPera.getString("pid"),0);
            String title = objPera.getString("title");
            String items = objPera.getString("items");
            String ids = objPera.getString("ids");
            int selIdx = CommonFunction.ObjectToIntDef(objPera.getString("selIdx"),0);
            int extFlag = CommonFunction.ObjectToIntDef(objPera.getString("extFlag"),0);

        }else if (action.equals("printbill")) { //打印单据
            parameter0 = CommonFunction.base64DeCode(parameter0);
            JSONObject objPera = new JSONObject(parameter0);
            String billno = CommonFunction.jsonGetFieldDef(objPera,"billno","");
            // A missing billstyle defaults to -1 before it is passed to Activity_PrintView.
            int billstyle = CommonFunction.jsonGetFieldAsIntDef(objPera,"billstyle",-1);
            String extPara = CommonFunction.jsonGetFieldDef(objPera,"extPara","");
            printBill(billno,billstyle,extPara,GoBack);
        }else if (action.equals("printpreview")) { //打印预览
            parameter0 = CommonFunction.base64DeCode(parameter0);
            JSONObject objPera = new JSONObject(parameter0);
            int actionStyle = CommonFunction.jsonGetFieldAsIntDef(objPera,"actionStyle",0);
            // A missing fmtId defaults to -1, and the text fields default to empty.
            int fmtId = CommonFunction.jsonGetFieldAsIntDef(objPera,"fmtId",-1);
            String fmtBodyId = CommonFunction.jsonGetFieldDef(objPera,"fmtBodyId","");
            String billno = CommonFunction.jsonGetFieldDef(objPera,"billno","");
            String extPara = CommonFunction.jsonGetFieldDef(objPera,"extPara","");
            String prnServer = CommonFunction.jsonGetFieldDef(objPera,"prnServer","");
            String prnName = CommonFunction.jsonGetFieldDef(objPera,"prnName","");
            printPreview(actionStyle,fmtId,fmtBodyId,billno,extPara,prnServer,prnName,GoBack);
        }else if (action.equals("printsetting")) { //打印预览设置
            printSetting(GoBack);
        }else if (action.equals("btprintbill")) { //蓝牙打印单据
            parameter0 = CommonFunction.base64DeCode(parameter0);
            JSONObject objPera = new JSONObject(parameter0);
            String billno = CommonFunction.jsonGetFieldDef(objPera,"billno","");
            int billstyle = CommonFunction.jsonGetFieldAsIntDef(objPera,"billstyle",-1);
            String extPara = CommonFunction.jsonGetFieldDef(objPera,"extPara","");
            btPrintBill(billno,billstyle,extPara,GoBack);
        }else if (action.equals("showqrcode")) { //显示二维码
            parameter0 = CommonFunction.base64DeCode(parameter0);
            JSONObject objPera = new JSONObject(parameter0);
            String title = objPera.getString("title");
            String value = objPera.getString("codevalue");
            showQrCode(title,value);
        }else if (action.equals("getversion")) {
            getVersion(GoBack);
        }else if (action.equals("checkupdate")) {
            checkUpdate();
        }else if (action.equals("setsoftinputmode")) {
            parameter0 = CommonFunction.base64DeCode(parameter0);
            JSONObject objPera = new JSONObject(parameter0);
            int extFlag = CommonFunction.ObjectToIntDef(objPera.getString("extflag"),0);

        }else if (action.equals("copytoclipboard")) {
            copytoClipboard(CommonFunction.base64DeCode(parameter0),GoBack) ;
        }else if (action.equals("openwebbrowser")) {
            openWebbrowser(CommonFunction.base64DeCode(parameter0),GoBack);
        }else if (action.equals("showimage")) {
            openShowImage(CommonFunction.base64DeCode(parameter0),GoBack);
        }else if (action.equals("naveffecthidden")) {
            parameter0 = CommonFunction.base64DeCode(parameter0);
            JSONObject objPera = new JSONObject(parameter0);
            int flag = CommonFunction.ObjectToIntDef(objPera.getString("flag"),0);
            navEffectHidden(flag,GoBack);
        }else if (action.equals("checkPermission")) {
            parameter0 = CommonFunction.base64DeCode(parameter0);
            JSONObject objPera = new JSONObject(parameter0);
            int popedom = CommonFunction.jsonGetFieldAsIntDef(objPera,"popedom",3);
            checkPermission(popedom,GoBack);
        }else if (action.equals("logout")) {
            logout();
        } else {
            // Unknown actions are only logged, with the query part of the URL.
            Log.i("debug", "porcessPageJs -> " + url);
        }
    }
    /**
     * Routes taps on the title views by id; back goes through myExit, so the opener is still told
     * about the exit.
     */
    class title_btn_onclick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) { //处理标题点击点击
                case R.id.title_text:
                    titleClick();
                    break;
                case R.id.subtitle_text:
                    subtitleClick();
                    break;
                case R.id.title_backbtn: //返回
                    myExit();
                    break;
                case R.id.title_menubtn:
                    menubtnclick(1);
                    break;
                case R.id.title_refreshbtn: //刷新
                    menubtnclick(2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The left button only closes the keyboard, the delete button clears the field, and the send
     * button starts a material lookup of the text.
     */
    class inputbarView_btn_onclick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.inputbarView_btnle:
                    CommonFunction.closeSoftInputPan(Main_ModalView.this);
                    break;
                case R.id.inputbarView_btndel:
                    inputbarView_edittext.setText("");
                    break;
                case R.id.inputbarView_btnsend:
                    String value = inputbarView_edittext.getText().toString();
                    inputBar_Got(value);
                    break;
                default:
                    break;
            }
        }
    }
    class inputbarView_onKeyListener implements View.OnKeyListener{
        @Override
        public boolean onKey(View v, int keycode, KeyEvent e) {
            // Acts only on key release, so one Enter press starts one lookup rather than two.
            if(e.getAction() == KeyEvent.ACTION_UP){
                switch (v.getId()) {
                    case R.id.inputbarView_edittext:
                        if(keycode == KeyEvent.KEYCODE_ENTER){
                            String value = inputbarView_edittext.getText().toString();
                            inputBar_Got(value);
                        }
                        break;
                }
            }
            // Returning false lets the EditText handle the key as well.
            return false;
        }
    }
    /**
     * Request codes are all distinct, and also distinct from SETTITLEBG (1000), so
     * onActivityResult can tell the results apart.
     */
    final int Input_ScanCode = 1001;
    final int Input_ScanMaterial = 1002;
    final int Input_ScanCodeAndFind = 1003;
    static final int REQUEST_CODE_Permissions = 2000;
    static final int REQUEST_CODE_ChkPermissions1 = 2002;
    static final int REQUEST_CODE_ChkPermissions2 = 2003;

    final int FILECHOOSER_RESULTCODE = 1011;
    final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 1012;
    /**
     * Pending callbacks from the WebView's file choosers; each one is answered once in
     * onActivityResult and then set to null.
     */
    ValueCallback<Uri> mUploadMessage;
    ValueCallback<Uri[]> mUploadMessage5;
    /**
     * Drives the title bar's auto-hiding when bit 0 of the start extFlag was set.
     */
    MyWebView.OnScrollChangeListener page_scrollListener = new MyWebView.OnScrollChangeListener() {
                @Override
                public void onPageEnd(int l, int t, int oldl, int oldt) {
                }
                @Override
                public void onPageTop(int l, int t, int oldl, int oldt) {
                }
                @Override
                public void onScrollChanged(int l, int t, int oldl, int oldt) {
                    if(!autoHiddenNav) return;
                    // Near the top the bar fades out, and further down it fades back in. The bit
                    // check avoids restarting the animation on every scroll event. Example:
                    // topBarHeight 56 and t 30 hide the bar if it is shown; t 200 shows it again.
                    if(t <= topBarHeight) {
                        if((pageParameters.extFlag & 1) != 1){
                            setNavEffectHidden(1);
                        }
                    }else {
                        if((pageParameters.extFlag & 1) == 1) {
                            setNavEffectHidden(0);
                        }
                    }
                }
            };
    WebChromeClient page_wcc = new WebChromeClient(){
                //显示加载进度
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    progressBar.setProgress(newProgress);
                    // Hidden at 100 percent and shown again with progress 0 by onPageStarted.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    }
                    super.onProgressChanged(view, newProgress);
                }
                @Override
                public void onRequestFocus(WebView view) {
                    super.onRequestFocus(view);
                    // Gives the WebView itself focus when page content asks for it.
                    view.requestFocus();
                }
                // These three are not public WebChromeClient overrides; older WebView versions
                // find them by name. All end in the three-argument form, which ignores acceptType
                // and capture and offers any file type.
                public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                    openFileChooser(uploadMsg, "*/*");
                }
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                    openFileChooser(uploadMsg, acceptType, null);
                }
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    mUploadMessage = uploadMsg;

                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,WebChromeClient.FileChooserParams fileChooserParams) {
                    // A chooser still waiting is answered with null before being replaced, since
                    // each callback must get exactly one answer.
                    if (mUploadMessage5 != null) {
                        mUploadMessage5.onReceiveValue(null);
                        mUploadMessage5 = null;
                    }
                    mUploadMessage5 = filePathCallback;
                    // Cleared so that onActivityResult does not use the photo path from an earlier
                    // chooser.
                    takePhotoPath = null;
                    try {
                        // The camera choice is offered only when some app handles image capture.
                        // Its output goes to a new temp file shared through FileProvider, and
                        // every matching app is granted read and write access to that Uri.
                        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Ensure that there's a camera activity to handle the intent
                        if (intentCamera.resolveActivity(CommonInfo.activity_Main.getPackageManager()) != null) {
                            // Create the File where the photo should go
                            File photoFile = createImageFile(); // 创建临时图像文件

                            // Continue only if the File was successfully created
                            if (photoFile != null) {
                                takePhotoPath = photoFile.getAbsolutePath();
                                Uri photoURI = FileProvider.getUriForFile(CommonInfo.activity_Main,CommonInfo.file_provider, photoFile);
                                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                List<ResolveInfo> resInfoList = CommonInfo.activity_Main.getPackageManager().queryIntentActivities(intentCamera, PackageManager.MATCH_DEFAULT_ONLY);
                                for (ResolveInfo resolveInfo : resInfoList) {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    CommonInfo.activity_Main.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                            } else {
                                intentCamera = null;
                            }
                        }

                        Intent  i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("image/*");

                        // With a camera available, a chooser offers the gallery picker plus the
                        // camera; otherwise the plain image picker opens directly.
                        Intent chooserIntent = i;
                        if(intentCamera != null) {
                            chooserIntent = Intent.createChooser(i, "Select images");
                            Intent[] intentArray = {intentCamera};
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                        }
                        startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                        return true;
                    }catch(Exception ex){
                        System.out.print(ex.getMessage());
                        mUploadMessage5 = null;
                        return false;
                    }
                }

            };
    /**
     * Shared between onShowFileChooser, which sets it, and onActivityResult, which reads it or
     * deletes the file it names.
     */
    String takePhotoPath = null;
    /**
     * A touch gives the WebView focus so that page inputs can receive keyboard input; returning
     * false lets the WebView still handle the touch.
     */
    View.OnTouchListener page_touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.mid_webview:
                    mid_webview.requestFocus();
                    break;
                }
            return false;
        }
    };
    boolean autoHiddenNav = false;
    /**
     * Height of the title bar in dip, measured in onPageFinished and compared with the scroll
     * offset in page_scrollListener.
     */
    int topBarHeight = 0;
    WebViewClient page_wvc = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Matching uses a lowercased, trimmed copy, while the unchanged URL is passed
                    // on.
                    String typeurl = url.toLowerCase().trim();
                    // Any URL containing "tel:" anywhere opens the dialer instead of loading.
                    if(typeurl.contains("tel:")){
                        dialTelephone(url);
                        return true;
                    }
                    // Command URLs are always consumed, so they never load as pages, even when the
                    // command itself is not run.
                    if(typeurl.contains("javascript.html?") || typeurl.contains("?java=newpage") || typeurl.contains("?java=modalpage")){
                        try {
                            if (Main_ContentView.isServerPage(url)) porcessPageJs(url);  //只执行本服务器页面的命令
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
                @Override
                public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                    return super.shouldOverrideKeyEvent(view, event);
                }
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // A certificate error cancels the load, so such a page is never shown.
                    handler.cancel();
                }
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Only a toast is shown; the error page the WebView produces stays visible.
                    Toast.makeText(Main_ModalView.this, "Error." + description, Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    showprogressbar();
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs initFun, measures the title bar and then calls the page's didFinishLoad
                    // with a JSON text in single quotes. Example: a 56 dip bar gives topBarHeight
                    // "56". For pages other than server pages, userInfo and clientInfo are empty
                    // strings.
                    super.onPageFinished(view, url);
                    execInitFun();
                    topBarHeight = CommonFunction.px2dip(Main_ModalView.this,top_title.getMeasuredHeight() );
                    //用户与客户端信息只给本服务器的页面
                    boolean serverPage = Main_ContentView.isServerPage(url);
                    String userinfo = serverPage ? Base64.encodeToString(CommonInfo.getUserInfo().getBytes(),Base64.DEFAULT) : "";
                    String ClientInfo = serverPage ? Base64.encodeToString(CommonInfo.ClientInfo.getBytes(),Base64.DEFAULT) : "";
                    String callback_para = "{\"topBarHeight\":\"" + topBarHeight+ "\",\"userInfo\":\"" + userinfo + "\",\"clientInfo\":\"" + ClientInfo + "\"}";
                    String cmdStr = "didFinishLoad(" + "'"+callback_para+"'" + ")";
                    mid_webview.loadUrl( "javascript:" + cmdStr );
                    setTitleBg();


                }
            };
    /**
     * Restarts the bar at 0 and shows it for every new page; page_wcc hides it again at 100.
     */
    private void showprogressbar(){
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }

}
