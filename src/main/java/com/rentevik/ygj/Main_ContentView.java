/*
 * Hosts one web page in a fragment with a native title bar, a bottom input bar and a WebView, and
 * bridges that page's JavaScript to native features. Page scripts ask for native work by loading
 * URLs that carry a "java" query parameter. The WebViewClient intercepts these URLs, and
 * porcessPageJs dispatches them to scanners, pickers, printing, modal pages and similar features.
 * Each feature keeps the JavaScript callback name sent as "goback" in its own field, and when the
 * result arrives through onActivityResult or a delegate method, it calls that function with
 * loadUrl("javascript:..."), usually with Base64-encoded text. Page settings live in
 * pageParameters, which is saved and restored as one string. Input-bar text goes to a worker
 * thread for a material lookup, and the result comes back to the UI thread through myHandler.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Main content view.
 */
//内容页视图
public class Main_ContentView extends StatedFragment implements IModalViewDelegate, IDatePackerViewDelegate, IGetPhotoViewDelegate, IPrintPreViewDelegate {

    //参数
    CommonCls.TContentView pageParameters = new CommonCls.TContentView();

    //用来与activity交换信息
    Activity_Main activity_main = null;

    //用来处理线程
    static final int SETTITLEBG = 1000;   //设置title背影
    //常数
    static final int GETNETDATA = 2000;       //网数据

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the fragment, and view updates posted here run there. SETTITLEBG changes the
     * title background. GETNETDATA carries the worker's lookup: the scanned text is in the "value"
     * bundle entry and the CommonCls.TOuter result is in obj.
     */
    Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case SETTITLEBG:
                    if (top_title!=null) top_title.setBackgroundResource(R.drawable.shape_title_bg2);
                    return;
                case GETNETDATA:
                    int layer = msg.arg1;
                    // The worker only sends arg1 == 100 (th_Style 100). Any other layer value is
                    // consumed and ignored.
                    if (layer==100) {
                        String iStrText = msg.getData().getString("value");
                        CommonCls.TOuter commonOuter = (CommonCls.TOuter) msg.obj;
                        inputBar_Chk(iStrText,commonOuter);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Set by Common_LoadDataThread while a lookup runs and reset in its finally block.
     * inputBar_Got returns early while it is true, so pressing Enter again during a lookup does
     * not start a second request.
     */
    boolean Common_GetNetData_Loadding = false;

    FrameLayout top_title = null;
    LinearLayout top_title_effect = null;
    View top_stausblank = null;
    TextView title_text = null;
    TextView subtitle_text = null;
    ImageView title_leftmenubtn = null;
    ImageView title_homebtn = null;
    ImageView title_menubtn = null;
    ImageView title_refreshbtn = null;

    MyWebView mid_webview = null;
    ProgressBar  progressBar = null;

    LinearLayout inputbarView = null;
    ImageView inputbarView_btnle = null;
    ImageView inputbarView_btndel = null;
    ImageView inputbarView_btnsend = null;
    EditText inputbarView_edittext = null;

    /**
     * The decor view and the listener instance are kept so removeInputSoftPan can detach exactly
     * the listener that initInputSoftPan attached.
     */
    View          decorview = null;
    ViewTreeObserver.OnGlobalLayoutListener decorViewListener = null;

    /**
     * The last computed height, in pixels, of whatever covers the bottom of the window (normally
     * the soft keyboard). It starts at 0 and is updated only when the value changes;
     * inputBar_adjust reads it.
     */
    int mKeyboardHeight = 0;

    /**
     * Request codes for this fragment's startActivityForResult calls. Each value is distinct so
     * onActivityResult can route a returning result to the matching handler.
     */
    final int Input_ScanCode = 1001;
    final int Input_ScanMaterial = 1002;
    final int Input_ScanCodeAndFind= 1003;
    final int Input_OpenImageEdit = 1004;
    final int FILECHOOSER_RESULTCODE = 1011;
    final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 1012;

    /**
     * True from toBackView until toBackViewB runs. Both the page's evaluateJavascript callback and
     * the 500 ms fallback check it, so whichever runs first navigates and the other does nothing.
     */
    boolean toBackVeiwBWait = false;
    /**
     * Lets refreshPage load the URL only once per fragment instance unless reload is forced.
     */
    boolean isLoaded = false;

    /*******************************************************************************
     * 子线程 *
     *******************************************************************************/
    protected class Common_LoadDataThread extends Thread {
        /**
         * Only th_Style and th_StrArg1 are read by run. th_Style 100 means a material lookup for
         * the text in th_StrArg1.
         */
        public int     th_Style;
        public String  th_StrArg1;
        public int     th_IntArg1;
        public int     th_IntArg2;
        public boolean th_BlnArg1;
        private Message msg;

        @Override
        public void run() {
            // The message is obtained and given its text before the network call, so the UI side
            // receives the text together with the result. If DataFunction throws, no message is
            // sent. The finally block still clears the loading flag, so the input bar accepts new
            // input.
            if (th_Style==100){
                Common_GetNetData_Loadding = true;
                try {
                    CommonCls.TOuter commonOuter;
                    msg = myHandler.obtainMessage(GETNETDATA,100,0);
                    Bundle data = new Bundle();
                    data.putString("value", th_StrArg1);
                    msg.setData(data);
                    commonOuter = DataFunction.M_GetMaterialInfos(th_StrArg1,"",1);
                    msg.obj=commonOuter;
                    myHandler.sendMessage(msg);
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    Common_GetNetData_Loadding = false;
                }
            }
        }
    }

    /**
     * On a fresh launch, pageParameters has already been filled by whoever created the page. The
     * UI is built from those parameters, and refreshPage(false, null) loads iUrl only if it has
     * not been loaded yet.
     */
    @Override
    protected void onFirstTimeLaunched() {
        super.onFirstTimeLaunched();
        resetUIByPageParameters();
        refreshPage(false,null);
    }

    /**
     * Rebuilds pageParameters from the string written by onSaveState, then calls refreshPage with
     * reload true so loadUrl runs even if isLoaded were already set.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        String pageParametersStr = savedInstanceState.getString("pageParameters");
        pageParameters = new CommonCls.TContentView(pageParametersStr);
        resetUIByPageParameters();
        refreshPage(true,null);
    }

    /**
     * Saves the parameters as the single string from getContain. The TContentView(String)
     * constructor in onRestoreState reads it back.
     */
    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        //保存内容页面参数
        outState.putString("pageParameters",pageParameters.getContain());
    }

    /**
     * activity_main is taken from the global CommonInfo, not from getActivity(), and later methods
     * use it without null checks. The standard layout is used when ScreenStyle is below 3;
     * otherwise the xlarge layout is inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity_main = CommonInfo.activity_Main;
        return inflater.inflate(
                activity_main.myThemeCls.ScreenStyle<4 && activity_main.myThemeCls.ScreenStyle<3 ? R.layout.main_content_view : R.layout.main_content_view_xlarge,
                container, false);
    }

    //初始完成后
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every title view gets a title_btn_onclick instance. That class switches on the view id,
        // so one handler class serves all six controls.
        top_title = (FrameLayout) view.findViewById(R.id.top_title);
        top_title_effect = (LinearLayout) view.findViewById(R.id.top_title_effect);

        top_stausblank = view.findViewById(R.id.top_stausblank);
        title_text = (TextView) view.findViewById(R.id.title_text);
        subtitle_text = (TextView) view.findViewById(R.id.subtitle_text);
        title_leftmenubtn = (ImageView) view.findViewById(R.id.title_leftmenubtn);
        title_homebtn = (ImageView) view.findViewById(R.id.title_homebtn);
        title_menubtn = (ImageView) view.findViewById(R.id.title_menubtn);
        title_refreshbtn = (ImageView) view.findViewById(R.id.title_refreshbtn);
        title_text.setOnClickListener(new title_btn_onclick());
        subtitle_text.setOnClickListener(new title_btn_onclick());
        title_leftmenubtn.setOnClickListener(new title_btn_onclick());
        title_homebtn.setOnClickListener(new title_btn_onclick());
        title_menubtn.setOnClickListener(new title_btn_onclick());
        title_refreshbtn.setOnClickListener(new title_btn_onclick());

        // The input bar starts in whatever visibility the layout gives it. It is shown or hidden
        // only by the page's inputBarShow command.
        inputbarView = (LinearLayout) view.findViewById(R.id.inputbarView);
        inputbarView_btnle = (ImageView) view.findViewById(R.id.inputbarView_btnle);
        inputbarView_btndel = (ImageView) view.findViewById(R.id.inputbarView_btndel);
        inputbarView_btnsend = (ImageView) view.findViewById(R.id.inputbarView_btnsend);
        inputbarView_edittext = (EditText) view.findViewById(R.id.inputbarView_edittext);
        inputbarView_btnle.setOnClickListener(new inputbarView_btn_onclick());
        inputbarView_btndel.setOnClickListener(new inputbarView_btn_onclick());
        inputbarView_btnsend.setOnClickListener(new inputbarView_btn_onclick());
        inputbarView_edittext.setOnKeyListener(new inputbarView_onKeyListener());

        progressBar = (ProgressBar) view.findViewById(R.id.top_progressbar);

        mid_webview = (MyWebView) view.findViewById(R.id.mid_webview);
        WebSettings webSettings = mid_webview.getSettings();

        // JavaScript must stay enabled: every native-to-page call in this class is a javascript:
        // URL or evaluateJavascript, and page-to-native calls are URL loads made by page scripts.
        webSettings.setJavaScriptEnabled(true);//支持JS脚本语言
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过JS打开新窗口
        webSettings.setDomStorageEnabled(true);//打开本地缓存提供JS调用
        webSettings.setAllowFileAccess(true);////开启本地 file协议脚本权限
        webSettings.setBuiltInZoomControls(false);//是否使用其内置的变焦机制，该机制集合了屏幕缩放控件使用
        webSettings.setUseWideViewPort(true);//设置是否使用其宽视口支持
        webSettings.setLoadWithOverviewMode(true);//是否允许WebView度超出以概览的方式载入页面
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setAllowContentAccess(true);// 是否可访问Content Provider的资源，默认值 true
        // setForceDark exists only from API 29, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webSettings.setForceDark(WebSettings.FORCE_DARK_AUTO);
        }
        // page_wvc intercepts command URLs and sends page-load events; page_wcc drives the
        // progress bar and file choosers; the touch and scroll listeners handle focus and
        // title-bar fading.
        mid_webview.setWebViewClient(page_wvc);
        mid_webview.setWebChromeClient(page_wcc);
        mid_webview.setOnTouchListener(page_touchListener);
        mid_webview.setOnScrollChangeListener(page_scrollListener);

        // Must run after onCreateView, because it reads activity_main to reach the window's decor
        // view.
        initInputSoftPan();
    }

    /**
     * Requires bound views (onViewCreated) and filled pageParameters. It sets the status spacer,
     * the initial title-bar fade, the titles, the left button icon and which right buttons are
     * shown.
     */
    private void resetUIByPageParameters(){
        //根据首参数情，设置好title布局等
        if (activity_main.myThemeCls.setstatusneed == 1) {
            //顶部状态条高度
            LinearLayout.LayoutParams top_stausblank_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity_main.myThemeCls.statusHeight);
            // When the app draws under the status bar (setstatusneed 1), a spacer of statusHeight
            // pixels is shown. The fading title layer is made taller by the same amount so the
            // fade also covers the spacer.
            top_stausblank.setLayoutParams(top_stausblank_layoutParams);
            top_stausblank.setVisibility(View.VISIBLE);
            //模拟浮动条高度变化
            ViewGroup.LayoutParams layoutParams = top_title_effect.getLayoutParams();
            layoutParams.height += activity_main.myThemeCls.statusHeight;
            top_title_effect.setLayoutParams(layoutParams);
        } else {
            top_stausblank.setVisibility(View.GONE);
        }
        // Bit 1 of extFlag asks for an auto-hiding title bar. autoHiddenNav turns on the scroll
        // listener, and setNavEffectHidden applies the starting state. For example, extFlag 9 sets
        // both this bit and bit 8.
        autoHiddenNav = (pageParameters.extFlag & 1) == 1;
        setNavEffectHidden(pageParameters.extFlag & 1);
        title_text.setText(pageParameters.iTitle);
        subtitle_text.setText(pageParameters.iSubTitle);
        // The page keyed "home" shows the side-menu button. Every other page shows the home button
        // instead. When that page has a parent key, the icon becomes "back" if bit 8 is set (a
        // page opened by modalWebViewShow2) and "toleft" otherwise.
        if (pageParameters.iKey.equals("home")) {
            title_leftmenubtn.setVisibility(View.VISIBLE);
            title_homebtn.setVisibility(View.GONE);
        } else {
            title_leftmenubtn.setVisibility(View.GONE);
            title_homebtn.setVisibility(View.VISIBLE);
            if (!pageParameters.iPKey.isEmpty()) {
                boolean sflag = (pageParameters.extFlag & 8) == 8;
                if (sflag){
                    title_homebtn.setImageResource(R.drawable.back);
                }else{
                    title_homebtn.setImageResource(R.drawable.toleft);
                }
            }
        }

        //右按钮处理
        //iRbutton样例为 "menu_refresh"
        if (pageParameters.iRbutton.contains("menu")){
            title_menubtn.setVisibility(View.VISIBLE);
        } else {
            title_menubtn.setVisibility(View.GONE);
        }
        if (pageParameters.iRbutton.isEmpty() || pageParameters.iRbutton.contains("refresh")){
            title_refreshbtn.setVisibility(View.VISIBLE);
        }else {
            title_refreshbtn.setVisibility(View.GONE);
        }
    }

    private void initInputSoftPan(){
        //input 布局随软件盘变化
        this.decorViewListener = new KeyboardOnGlobalChangeListener();
        this.decorview = activity_main.getWindow().getDecorView();
        this.decorview.getViewTreeObserver().addOnGlobalLayoutListener(this.decorViewListener);
    }

    private void removeInputSoftPan(){
        // Clearing the field afterwards turns a second call into a no-op.
        if (this.decorview!=null && this.decorViewListener!=null){
            this.decorview.getViewTreeObserver().removeOnGlobalLayoutListener(this.decorViewListener);
        }
        this.decorViewListener = null;
    }

    /**
     * Estimates the keyboard as ScreenHeight minus the bottom of the visible display frame.
     * Example: ScreenHeight 2000 and r.bottom 1200 give 800. Re-layout of the input bar happens
     * only when this number changes, which avoids work on ordinary layout passes.
     */
    class KeyboardOnGlobalChangeListener implements  ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            decorview.getWindowVisibleDisplayFrame(r);
            int screenHeight = activity_main.myThemeCls.ScreenHeight;
            int keyboardHeight = screenHeight-r.bottom;
            if (mKeyboardHeight != keyboardHeight){
                mKeyboardHeight = keyboardHeight;
                inputBar_adjust();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the activity's menu selection matched to the visible page's key.
        if (!isHidden()) activity_main.refreshMenuItemState(pageParameters.iKey); //隐藏的页面也会 onResume, 不可改当前页
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Pages switched with hide/show get this callback instead of onResume, so the newly shown
        // page also updates the menu selection here.
        if(!hidden){
            activity_main.refreshMenuItemState(pageParameters.iKey);
        }
    }

    @Override
    public void onDestroy() {
        // The layout listener is removed before super. The two beep players exist only if playBeep
        // ever created them, so each is released only when non-null.
        removeInputSoftPan();
        if (common_beep != null) common_beep.releaseBeepSound();
        if (common_beep2 != null) common_beep2.releaseBeepSound();
        super.onDestroy();
    }

    /**
     * Pending WebView upload callbacks. mUploadMessage is filled by the openFileChooser methods
     * and mUploadMessage5 by onShowFileChooser. onActivityResult answers each one once and then
     * clears it.
     */
    ValueCallback<Uri> mUploadMessage;
    ValueCallback<Uri[]> mUploadMessage5;
    WebChromeClient page_wcc = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress runs from 0 to 100. The bar is hidden at 100 and shown again by
            // showprogressbar when the next page starts.
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onRequestFocus(WebView view) {
            super.onRequestFocus(view);
            view.requestFocus();
        }

        @Override
        public boolean onShowFileChooser (WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // An older pending request is answered with null first, so that file request finishes
            // empty instead of being left waiting, before the new callback is stored.
            if (mUploadMessage5!=null){
                mUploadMessage5.onReceiveValue(null);
                mUploadMessage5 = null;
            }
            mUploadMessage5 = filePathCallback;

            // Prepares a camera option. A temp image file is created, its FileProvider URI is
            // passed as EXTRA_OUTPUT, and read/write permission on that URI is granted to every
            // activity that can handle the capture intent. When no file could be made, the camera
            // option is dropped.
            takePhotoPath = null;
            try {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(activity_main.getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File fhoto = createImageFile();
                    if (fhoto !=null){
                        takePhotoPath = fhoto.getAbsolutePath();
                        Uri fileuri = FileProvider.getUriForFile(activity_main,CommonInfo.file_provider, fhoto);
                        takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, fileuri);
                        java.util.List<ResolveInfo> resInfoList = activity_main.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            activity_main.grantUriPermission(packageName, fileuri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }else{
                        takePictureIntent = null;
                    }
                }
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");
                Intent intentS;
                if (takePictureIntent != null) {
                    intentS = Intent.createChooser(contentSelectionIntent, "Select images");
                    intentS.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
                } else {
                    intentS = contentSelectionIntent;
                }
                startActivityForResult(intentS, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                return true;
            } catch (Exception e) {
                System.out.print(e.getMessage());
            }
            // Reached only after an exception. The callback is dropped and false is returned
            // instead of starting an activity.
            mUploadMessage5 = null;
            return false;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            this.openFileChooser(uploadMsg,"*/*");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            this.openFileChooser(uploadMsg, acceptType, null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i,"File Browser"), FILECHOOSER_RESULTCODE);
        }
    };

    /**
     * Absolute path of the temp file the camera was told to write into. onActivityResult uses it
     * when the chooser returns no URI, and deletes the file when the chooser is cancelled.
     */
    String takePhotoPath = null;
    /**
     * The file name is "Img" plus the current day as yyyyMMdd, then the random digits
     * File.createTempFile adds, then ".jpg". It is created in the directory from
     * Common_File.GetFileDir(""). An IOException here makes onShowFileChooser take its catch path.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String imageFileName = "Img" + timeStamp;
        String dirPath = Common_File.GetFileDir("");
        File dir = new File(dirPath);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                dir             /* directory */
        );
    }

    boolean autoHiddenNav = false;
    /**
     * Title-bar height in dp, measured after each page finishes. onScrollChanged compares the
     * scroll offset against it.
     */
    int topBarHeight = 0;

    WebViewClient page_wvc = new WebViewClient(){
        // Set when shouldOverrideUrlLoading has already handled a command URL, so onPageStarted
        // does not run the same command again. onPageFinished clears it.
        boolean isLoadUrl = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A true result from myLoadUrl tells WebView not to navigate to the URL, so command
            // and tel: URLs never replace the page.
            boolean logicalUrl = myLoadUrl(view, url);
            if (!logicalUrl) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            isLoadUrl = true;
            return true;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showprogressbar();
            // URLs loaded directly (for example by loadUrl) do not pass through
            // shouldOverrideUrlLoading. This branch still runs commands for them, once the page
            // has started.
            if (!isLoadUrl) {
                myLoadUrl(view,url);
            }
        }

        /**
         * 自定义页面跳转
         * 此处通过把url修改为特定格式，达到js与android原声代碼交互
         */
        private boolean myLoadUrl(WebView view, String url) {
            // Matching is done on the lower-cased, trimmed URL. "tel:" anywhere in the URL dials.
            // Command markers are "javascript.html?", "?java=newpage" and "?java=modalpage". A
            // command URL is consumed (returns true) even when its host is not the server's, but
            // then it is not executed.
            String lowerUrl = url.toLowerCase().trim();
            if (lowerUrl.contains("tel:")){      //电话反应
                dialTelephone(url);
                return true;
            }else if (lowerUrl.contains("javascript.html?") || lowerUrl.contains("?java=newpage") || lowerUrl.contains("?java=modalpage")) {
                try {
                    if (isServerPage(url)) porcessPageJs(url);  //只执行本服务器页面的命令
                } catch (JSONException e) {
                    System.out.print(e.getMessage());
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // cancel() aborts the load, so any page with a certificate error does not display.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            //加载错误时提示
            Toast.makeText(activity_main, "Error." + description, Toast.LENGTH_SHORT).show();
        }

        @Override
        // 载完成
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            isLoadUrl = false;
            execInitFun();

            topBarHeight = CommonFunction.px2dip(activity_main,top_title.getMeasuredHeight());

            //用户与客户端信息只给本服务器的页面
            boolean serverPage = isServerPage(url);
            String encodeUserInfo = serverPage ? Base64.encodeToString(CommonInfo.getUserInfo().getBytes(),Base64.DEFAULT) : "";
            String encodeClientInfo = serverPage ? Base64.encodeToString(CommonInfo.ClientInfo.getBytes(),Base64.DEFAULT) : "";
            String LoadData = "'{\"topBarHeight\":\""+topBarHeight+"\",\"userInfo\":\""+encodeUserInfo+"\",\"clientInfo\":\""+encodeClientInfo+"\"}'";
            String jsString = "didFinishLoad(" + LoadData + ")";
            mid_webview.loadUrl("javascript:" + jsString);

            setTitleBg();
        }
    };

    //滚动时自动隐藏导航栏
    MyWebView.OnScrollChangeListener page_scrollListener = new MyWebView.OnScrollChangeListener() {
        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            if (!autoHiddenNav) return;
            if (t>topBarHeight){
                if ((pageParameters.extFlag & 1) == 1) {
                    setNavEffectHidden(0);
                }
            } else {
                if ((pageParameters.extFlag & 1) != 1) {
                    setNavEffectHidden(1);
                }
            }
        }
        @Override public void onPageTop(int l, int t, int oldl, int oldt) {}
        @Override public void onPageEnd(int l, int t, int oldl, int oldt) {}
    };

    /**
     * Touching the WebView gives it focus so page inputs can take the keyboard. Returning false
     * lets the WebView still handle the touch.
     */
    View.OnTouchListener page_touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()){
                case R.id.mid_webview:
                    mid_webview.requestFocus();
                    break;
            }
            return false;
        }
    };

    private void setTitleBg() {
    }

    /**
     * Asks the page's own toBackView() first, and its evaluation callback navigates back if
     * nothing else has. A one-shot timer posts the same check to the UI thread after 500 ms as a
     * fallback. If the page sends the "toBackView" command instead, toBackViewB clears the wait
     * flag and both fallbacks do nothing.
     */
    public void toBackView(){
        toBackVeiwBWait = true;
        mid_webview.evaluateJavascript("javascript:toBackView()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (toBackVeiwBWait){
                    toBackViewB("");
                }
            }
        });

        ScheduledExecutorService schedule = Executors.newSingleThreadScheduledExecutor();
        schedule.schedule(()->myHandler.post(()->{ //回 UI 线程执行
            if (toBackVeiwBWait){
                toBackViewB("");
            }
        }),500, TimeUnit.MILLISECONDS);
        // shutdown() accepts no new tasks, but the delayed task already scheduled still runs under
        // the executor's default delayed-task policy, and the thread ends after it.
        schedule.shutdown();
    }

    /**
     * The flag is cleared first so a late callback or timer cannot navigate a second time. With a
     * parent key, goBackValue goes to that page in mode 2; without one, the app returns to home.
     */
    public void toBackViewB(String goBackValue){
        toBackVeiwBWait = false;
        CommonFunction.closeSoftInputPan(activity_main);
        if (!pageParameters.iPKey.isEmpty()){
            activity_main.toContentView(pageParameters.iPKey,goBackValue,2);
        }else {
            activity_main.toHome(1,goBackValue);
        }
    }

    /**
     * Example: a second refreshPage(false, null) returns at once. refreshPage(true, u) with a
     * non-empty u stores u in iUrl, so it survives save and restore, and then loads it. A null or
     * empty URL with an empty iUrl loads nothing but still marks the page as loaded.
     */
    public void refreshPage(boolean reload,String url){
        //控制每页只真正载入一次.更新时用reload=true,强制刷新
        if (isLoaded && !reload) return;
        if (url!=null && !url.isEmpty()){
            pageParameters.iUrl = url;
        }else {
            url = pageParameters.iUrl;
        }
        if (url!=null && !url.isEmpty()){
            mid_webview.loadUrl(url);
        }
        isLoaded = true;
    }

    //清除 WebView 的缓存
    public void clearWebViewCache(){
        // LOAD_NO_CACHE stays set on this WebView, so later loads keep bypassing the cache.
        // clearCache(true) also removes disk files, and loading an empty document clears the
        // current page.
        mid_webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mid_webview.clearCache(true);
        mid_webview.destroyDrawingCache();
        mid_webview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
    }

    /**
     * initFun arrives Base64-decoded through the newpage or modalpage commands. It runs after
     * every finished load, so it runs again after reloads.
     */
    public void execInitFun(){
        //加载后执行 initFun
        if (!pageParameters.initFun.isEmpty()){
            String jsString = "javascript:" + pageParameters.initFun;
            mid_webview.loadUrl(jsString);
        }
    }

    /**
     * Bit 1 of extFlag records whether the title layer is faded out. Only alpha is animated, over
     * 500 ms, and setFillAfter keeps the final alpha; the view keeps its place in the layout. The
     * bit is part of pageParameters, so it is saved with the page state.
     */
    public void setNavEffectHidden(int hidden){
        //隐藏Nav行为只作用于本网见
        if (top_title_effect==null) return;
        if(hidden==1) {
            pageParameters.extFlag |= 1;
            Animation animation = new AlphaAnimation( 1, 0 );
            animation.setDuration(500);
            animation.setFillAfter(true);
            top_title_effect.startAnimation(animation);
        } else {
            pageParameters.extFlag = pageParameters.extFlag & ~1;
            Animation animation = new AlphaAnimation( 0, 1 );
            animation.setDuration(500);
            animation.setFillAfter(true);
            top_title_effect.startAnimation(animation);
        }
    }

    /**
     * The icon follows the parent key: an empty key gives the home icon; otherwise bit 8 of
     * extFlag picks "back" over "toleft".
     */
    public void setPkey(String newPpkey){
        if (!newPpkey.equals(pageParameters.iPKey)){
            pageParameters.iPKey = newPpkey;
        }
        if (!pageParameters.iPKey.isEmpty()) {
            boolean sflag = (pageParameters.extFlag & 8) == 8;
            if (sflag){
                title_homebtn.setImageResource(R.drawable.back);
            }else{
                title_homebtn.setImageResource(R.drawable.toleft);
            }
        }else {
            title_homebtn.setImageResource(R.drawable.icohome);
        }
    }

    public void setTitle(String value){
        // Stored in pageParameters as well, so the title survives save and restore, and titleClick
        // sends the current value.
        pageParameters.iTitle = value;
        title_text.setText(pageParameters.iTitle);
    }

    /**
     * An empty subtitle hides the view; any other value makes it visible.
     */
    private void setSubTitle(String value){
        pageParameters.iSubTitle = value;
        subtitle_text.setText(value);
        int visibility = value.isEmpty() ? View.GONE : View.VISIBLE;
        subtitle_text.setVisibility(visibility);
    }

    private void titleClick(){
        // Calls the page's titleclick with the current title inside double quotes, with no
        // encoding.
        String jsString = "javascript:titleclick(\"" + pageParameters.iTitle + "\")";
        mid_webview.loadUrl(jsString);
    }

    private void subtitleClick(){
        String jsString = "javascript:subtitleclick(\"" + pageParameters.iSubTitle + "\")";
        mid_webview.loadUrl(jsString);
    }

    /**
     * title_btn_onclick passes 1 for the menu button and 2 for the refresh button. The page
     * decides what each position does.
     */
    private void menubtnclick(int menubuttonPosition){
        String jsString = "javascript:rightBtnClick(" + menubuttonPosition + ")";
        mid_webview.loadUrl(jsString);
    }


    private void showprogressbar() {
        // Resets progress to 0 on each page start. onProgressChanged hides the bar again at 100.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The home button does not navigate directly; toBackView first gives the page a chance to
     * handle going back. The side-menu button closes the keyboard before opening the menu.
     */
    class title_btn_onclick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.title_text:
                    titleClick();
                    break;
                case R.id.subtitle_text:
                    subtitleClick();
                    break;
                case R.id.title_homebtn:
                    toBackView();
                    break;
                case R.id.title_leftmenubtn:
                    CommonFunction.closeSoftInputPan(activity_main);
                    activity_main.openMenu();
                    break;
                case R.id.title_menubtn:
                    menubtnclick(1);
                    break;
                case R.id.title_refreshbtn:
                    menubtnclick(2);
                    break;
            }
        }
    }

    //输入逻辑
    class inputbarView_onKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-up of Enter is handled, so one press sends once rather than on both
            // down and up. Returning false leaves the key to the EditText as well.
            if (event.getAction()== KeyEvent.ACTION_UP){
                switch (v.getId()){
                    case R.id.inputbarView_edittext:
                        if (keyCode == KeyEvent.KEYCODE_ENTER){
                            String editStr = inputbarView_edittext.getText().toString();
                            inputBar_Got(editStr);
                        }
                        break;
                }
            }
            return false;
        }
    }

    /**
     * Send follows the same path as Enter, through inputBar_Got. Delete only clears the field. The
     * left button only closes the keyboard.
     */
    class inputbarView_btn_onclick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.inputbarView_btnle:
                    CommonFunction.closeSoftInputPan(activity_main);
                    break;
                case R.id.inputbarView_btndel:
                    inputbarView_edittext.setText("");
                    break;
                case R.id.inputbarView_btnsend:
                    String editStr = inputbarView_edittext.getText().toString();
                    inputBar_Got(editStr);
                    break;
            }
        }
    }

    /**
     * Results for requests started by this fragment. For scanner and image-viewer results, a null
     * Intent (for example after a cancel) means no answer is given to the page. Modal pages are
     * started through the hosting activity, so their results do not arrive here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case Input_ScanCode:
                if (data != null) qrcodeVCGot(data.getExtras());   //无结果返回(取消)时不回答
                break;
            case Input_ScanMaterial:
                if (data != null) scanMaterialVCGot(data.getExtras());
                break;
            case Input_ScanCodeAndFind:
                if (data != null) qrcodeAndFindVCGot(data.getExtras());
                break;
            case Input_OpenImageEdit:
                if (data != null) openShowImageReturn(data.getExtras());
                break;
            case FILECHOOSER_RESULTCODE_FOR_ANDROID_5:
                if (mUploadMessage5 == null) return;
                Uri[] resultU5 = null;
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null)
                        resultU5 = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                    if (resultU5 == null && takePhotoPath != null){
                         activity_main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+takePhotoPath)));
                        resultU5 = new Uri[]{Uri.parse("file://"+takePhotoPath)};
                    }
                }else if (takePhotoPath !=null && !takePhotoPath.equals("")) {
                    try {
                        File fLocal = new File(takePhotoPath);
                        if (fLocal.exists() && fLocal.isFile() && fLocal.delete()) {
                            takePhotoPath = null;
                        }
                    } catch (Exception e) {
                        System.out.print(e.getMessage());
                    }
                }
                mUploadMessage5.onReceiveValue(resultU5);
                mUploadMessage5 = null;
                break;
            case FILECHOOSER_RESULTCODE:
                // Answers the callback stored by openFileChooser with the picked URI, or with null
                // when not RESULT_OK. Without a data URI on success, it falls back to the photo
                // path.
                if (mUploadMessage == null) return;
                Uri result = null;
                if (resultCode == Activity.RESULT_OK){
                    if(data != null && data.getData()!=null)
                        result = data.getData();
                    else {
                         activity_main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+takePhotoPath)));
                        result = Uri.parse("file://"+takePhotoPath);
                    }

                }
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
                break;
        }
    }

    //拨打电话
    private void dialTelephone(String url){
        String telStr =url.replace("tel:","");
        // 跳转到拨号界面，同时传递电话号码
        Intent dialIntent =  new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+telStr));
        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dialIntent);
    }

    //开式模态页
    String modalWebViewGoBack = "";
    String modalWebViewGoBack2 = "";
    /**
     * Bit 8 of extFlag sends the request to modalWebViewShow2. Otherwise Main_ModalView is started
     * by the hosting activity with request code SETTITLEBG (1000). The page's popedom goes in as
     * "popedom" while "iFlag" is always 0. addFromActivity registers this fragment so
     * modalViewReturn can be called later.
     */
    private void modalWebViewShow(String iKey, String iTitle, String iRbutton,String iUrl,String initFun,int extFlag
            ,int iFlag,String callback){
        boolean sflag = (extFlag & 8) == 8;
        if (sflag){
            modalWebViewShow2(iKey,iTitle,iRbutton,iUrl,initFun,extFlag, iFlag, callback);
            return;
        }
        modalWebViewGoBack = callback;

        Intent intent =  new Intent(this.getActivity(), Main_ModalView.class);
        intent.putExtra("iKey",iKey);
        intent.putExtra("iTitle",iTitle);
        intent.putExtra("iSubTitle","");
        intent.putExtra("iRbutton",iRbutton);
        intent.putExtra("iImage","");
        intent.putExtra("iUrl",iUrl);
        intent.putExtra("initFun",initFun);
        intent.putExtra("extFlag",extFlag);
        intent.putExtra("popedom",iFlag);
        intent.putExtra("iFlag",0);
        this.getActivity().startActivityForResult(intent, SETTITLEBG);

        Main_ModalView.addFromActivity(this);
    }

    @Override
    public void modalViewReturn(String goBackStr){
        String jsString = "javascript:" + modalWebViewGoBack + "(\"" + goBackStr + "\")";
        mid_webview.loadUrl(jsString);
    }

    private void modalWebViewShow2(String iKey, String iTitle, String iRbutton,String iUrl,String initFun,int extFlag
            ,int iFlag,String callback){
        //在activity_main上开启新页
        modalWebViewGoBack2 = callback;
        // The old return value is cleared first, so chkCurrentReturn does not see a value left
        // from an earlier modal page.
        currentReturn = "";
        String prekey = pageParameters.iKey;
        // Forcing bit 8 makes the new page show the back icon and keeps its own modalpage requests
        // inside activity_main. This page's key becomes its parent, so going back returns here.
        // The menu stays locked until chkCurrentReturn.
        extFlag = extFlag | 8;
        activity_main.toContentView(iKey, iTitle, iRbutton, "icopaper", iUrl, initFun, extFlag, 1, prekey);
        activity_main.lockMenu(true);
    }

    /**
     * Static, so a value stored by the child page (in modalWebViewGot2) can be read by whichever
     * instance runs chkCurrentReturn.
     */
    static String currentReturn = "";
    /**
     * Stores the child page's result and then starts the normal back navigation toward the parent
     * page.
     */
    private void modalWebViewGot2(String goBackStr){
        //从activity_main上关闭模态页后
        currentReturn = goBackStr;
        toBackView();
    }

    //上面返回执行
    public void chkCurrentReturn(){
        // Unlocks the menu that modalWebViewShow2 locked. A callback of "" or "blank" means the
        // page wants no answer, and an empty result is also not sent. Both values are cleared
        // afterwards, so a later return cannot deliver them again.
        activity_main.lockMenu(false);
        String invokeFun = modalWebViewGoBack2;
        String returnStr = currentReturn;
        if (invokeFun.equals("") || invokeFun.equals("blank")) {

        }else if (!returnStr.equals("")) {
            String jsString = "javascript:" + invokeFun + "(\"" + returnStr + "\")";
            mid_webview.loadUrl(jsString);
        }
        modalWebViewGoBack2 = "";
        currentReturn = "";
    }

    //扫码输入
    String scanQrCodeGoBack = "";
    /**
     * "ResultCode" tells CaptureActivity which request it serves. The answer comes back under
     * Input_ScanCode and goes to qrcodeVCGot, which uses the callback stored here.
     */
    private void scanQrCode(String callback) {
        scanQrCodeGoBack = callback;
        Intent intent = new Intent(activity_main,CaptureActivity.class);
        intent.putExtra("ResultCode",Input_ScanCode);
        intent.putExtra("row",0);
        intent.putExtra("col",0);
        intent.putExtra("flag",0);
        startActivityForResult(intent,Input_ScanCode);
    }

    private void qrcodeVCGot(Bundle data) {
        // Blank or missing scan text gives no answer. Other text is Base64-encoded so it fits
        // inside the double-quoted JS argument.
        String iStrText = data.getString("result");
        if (iStrText ==null || iStrText.trim().isEmpty()){
            return;
        }
        iStrText = iStrText.isEmpty()?"":CommonFunction.base64EnCode(iStrText);
        String jsString = "javascript:" + scanQrCodeGoBack + "(\"" + iStrText + "\")";
        mid_webview.loadUrl(jsString);
    }

    //扫码找物料
    public void scanQrCodeAndFind(){
        // Flag 1 and no callback name: the result goes to one of two fixed page functions chosen
        // in qrcodeAndFindVCGot.
        Intent intent = new Intent(activity_main,CaptureActivity.class);
        intent.putExtra("ResultCode",Input_ScanCodeAndFind);
        intent.putExtra("row",0);
        intent.putExtra("col",0);
        intent.putExtra("flag",1);
        startActivityForResult(intent,Input_ScanCodeAndFind);
    }

    private void qrcodeAndFindVCGot(Bundle data) {
        String iStrText = data.getString("result");
        // The "flag" returned by the scanner picks the page function: 1 calls
        // scanshowmaterialnewpage and anything else (default 0) calls scanshowscannewpage.
        int flag = CommonFunction.ObjectToIntDef(data.get("flag"),0);
        if (iStrText==null || iStrText.trim().isEmpty()){
            return;
        }
        iStrText = iStrText.isEmpty()?"":CommonFunction.base64EnCode(iStrText);
        if (flag==1){
            String jsString = "javascript:scanshowmaterialnewpage(\"" + iStrText + "\")";
            mid_webview.loadUrl(jsString);
        } else {
            String jsString = "javascript:scanshowscannewpage(\"" + iStrText + "\")";
            mid_webview.loadUrl(jsString);
        }
    }

    //扫码找物料，拍照找物料
    String scanMaterialCodeGoBack = "";
    private void scanMaterialCode(String para,String callback) {
        scanMaterialCodeGoBack = callback;
        // para is passed to GetMaterialByCameraActivity as given. The answer returns under
        // Input_ScanMaterial to scanMaterialVCGot.
        Intent intent = new Intent(activity_main, GetMaterialByCameraActivity.class);
        intent.putExtra("ResultCode", Input_ScanMaterial);
        intent.putExtra("para",para);
        startActivityForResult(intent, Input_ScanMaterial);
    }

    private void scanMaterialVCGot(Bundle data) {
        String iStrText = data.getString("result");
        // Reads "result" without a null check, so the scanning activity is expected to return it.
        // Blank text gives no answer.
        if (iStrText.trim().isEmpty()) return;
        iStrText = iStrText.isEmpty()?"":CommonFunction.base64EnCode(iStrText);
        String jsString = "javascript:" + scanMaterialCodeGoBack + "(\"" + iStrText + "\")";
        mid_webview.loadUrl(jsString);
    }

    //打开相扱
    String getPhotoByCameraGoBack = "";
    public void getPhotoByCamera(int pid,int style,String pageTitle,String callback){
        // The callback is stored before the picker opens. Activity_GetPhoto then reports back
        // through myGetPhotoViewCancel or myGetPhotoViewSelected.
        getPhotoByCameraGoBack = callback;
        Activity_GetPhoto.showMe(activity_main,this,pid,style,pageTitle);
    }

    @Override
    public void myGetPhotoViewCancel(int pid) {
        // Cancel still answers the page, with empty data. Example: pid 3 gives
        // {"pid":"3","data":""}, which is then Base64-encoded as a whole.
        getPhotoByCameraGot("{\"pid\":\""+pid+"\",\"data\":\"\"}");
    }

    @Override
    public void myGetPhotoViewSelected(int pid, String base64Code) {
        getPhotoByCameraGot("{\"pid\":\""+pid+"\",\"data\":\""+base64Code+"\"}");
    }

    //打开相扱后JS接收
    private void getPhotoByCameraGot(String goBackStr){
        // The whole JSON is Base64-encoded and passed in single quotes. The full JS call is
        // written to the log, including the image data.
        goBackStr = (!goBackStr.equals(""))? CommonFunction.base64EnCode(goBackStr):"";
        String jsString = "javascript:"+getPhotoByCameraGoBack+"('"+goBackStr+"')";
        Log.i("debug","getPhotoByCameraGot->"+jsString);
        mid_webview.loadUrl(jsString);
    }

    //底下输入栏
    String inputBarGoBack = "";
    /**
     * Extra bottom margin in pixels, set from the page's dp value and used only while the keyboard
     * is small or closed.
     */
    int inputBarBottommargin = 0;
    /**
     * hidden 0 shows the bar and stores the callback. The dp margin is cut to an int before
     * scaling, so 12.7 becomes 12 dp. Any other value makes the bar INVISIBLE and keeps the old
     * callback.
     */
    private void inputBarShow(int hidden,double bottomMargin,String callback){
        if (hidden==0){
            inputBarGoBack = callback;
            inputBarBottommargin = (int) activity_main.myThemeCls.getScaledSizeByDp((int) bottomMargin);
            inputBar_adjust();
            inputbarView.setVisibility(View.VISIBLE);
        } else{
            inputbarView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Blank text is not sent. Otherwise the text is Base64-encoded, passed to the stored callback,
     * and the field is cleared and refocused for the next entry.
     */
    private void inputBar_Send(String iStrText){
        String jsString = inputBarGoBack;
        if (iStrText.trim().isEmpty()) return;
        iStrText = iStrText.isEmpty()?"":CommonFunction.base64EnCode(iStrText);
        jsString = "javascript:" + jsString + "(\"" + iStrText + "\")";
        mid_webview.loadUrl(jsString);
        inputbarView_edittext.setText("");
        inputbarView_edittext.requestFocus();
    }

    private void inputBar_adjust(){
        // Positions the bar with margins inside a FrameLayout. With a keyboard taller than 300 px,
        // the page's extra margin is dropped, since the keyboard height already lifts the bar.
        // Example with height 150, ScreenHeight 2000, setstatusneed 1 and margin 40: no keyboard
        // gives bottom 40 and top 1810; an 800 px keyboard gives bottom 800 and top 1050.
        int inputbarView_height = activity_main.myThemeCls.getScaledSize(150);
        int inputbarView_bottom = mKeyboardHeight>300? 0:inputBarBottommargin;
        inputbarView_bottom  = mKeyboardHeight + inputbarView_bottom;
        // statusHeight is subtracted only when the app does not draw under the status bar
        // (setstatusneed not 1).
        int inputbarView_top = activity_main.myThemeCls.ScreenHeight - (activity_main.myThemeCls.setstatusneed==1?0:activity_main.myThemeCls.statusHeight) - inputbarView_height- inputbarView_bottom;

        //以下设置容器间的位置
        //布局方式，可以为 LinearLayout，可以为 RelativeLayout，如果父容器为 LinearLayout，写成 LinearLayout.LayoutParams 即可，如果父容器为 RelativeLayout，写成 RelativeLayout.LayoutParams 即可
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, inputbarView_height);
        //参数依次对应android:layout_marginLeft，android:layout_marginTop，android:layout_marginRight，android:layout_marginBottom ，单位为px
        layout.setMargins(0, inputbarView_top, 0, inputbarView_bottom);
        inputbarView.setLayoutParams(layout);
    }

    //输入栏后处理
    private void inputBar_Got(String iStrText){
        //对象判断
        if (iStrText.trim().isEmpty()) return;
        // Guards in order: blank text, a lookup already running, and no network, which shows a
        // toast. Passing all three starts one worker with style 100, whose result reaches
        // inputBar_Chk through myHandler.
        if (Common_GetNetData_Loadding) return;
        if (!CommonFunction.checkNetwork(activity_main)){
            Toast.makeText(activity_main, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            //设子线程
            Common_LoadDataThread th = new Common_LoadDataThread();
            th.th_Style = 100;
            th.th_StrArg1 = iStrText;
            th.start();
        }catch (Exception ex){
            System.out.print(ex.getMessage());
        }
    }

    Common_Beep common_beep = null;
    Common_Beep common_beep2 = null;
    /**
     * Success needs a true r, a non-empty s, and s parsing to a JSON array with exactly one
     * element. Failures give different messages: tip4 plus ErrorInfo for a failed request, tip1
     * for none or unparsable data, tip2 for more than one match.
     */
    private void inputBar_Chk(String th_StrArg1,CommonCls.TOuter commonOuter){
        int aSuccess = -1;    String aErrorInfo = "";
        JSONArray dataList = null;
        if (commonOuter == null || !commonOuter.r || commonOuter.s.equals("")) {
            aErrorInfo = getResources().getString(R.string.text_modalviewtip4) + (commonOuter!=null?commonOuter.ErrorInfo:"null");
        }else {
            try {
                dataList = new JSONArray(commonOuter.s);
            }catch (JSONException e){
                System.out.print(e.getMessage());
                aSuccess = -1;
            }
            if (dataList == null || dataList.length()==0){
                aErrorInfo =getResources().getString(R.string.text_modalviewtip1);
            } else if (dataList.length()>1){
                aErrorInfo = getResources().getString(R.string.text_modalviewtip2);
            } else {
                aSuccess = 0;
            }
        }
        // A failure plays the second sound and shows a toast. On success, the material JSON is
        // sent through the input-bar callback before the success sound plays.
        if (aSuccess !=0){
            /* 播放音乐 */
            playBeep(1);
            Toast.makeText(activity_main, "Error:"+aErrorInfo, Toast.LENGTH_SHORT).show();
        } else {
            /* 播放音乐 */
            inputBar_Send(getMaterialJsonStr(dataList));
            playBeep(0);
        }
    }

    /**
     * Builds {"materialIndex":"42","customeMIndex":"7"} from the first element when materialIndex
     * is 42 and customeMIndex is 7. A materialIndex of 0 or less gives "", which inputBar_Send
     * skips as blank. A missing first object plays the error sound.
     */
    private String getMaterialJsonStr(JSONArray dataList){
        String re = "";
        JSONObject aJsonO = null;
        if (dataList!=null && dataList.length()>0){
            try {
                aJsonO = dataList.getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (aJsonO != null){
                CommonCls.TMaterialInfo materialInfo = new CommonCls.TMaterialInfo(aJsonO);
                if (materialInfo.materialIndex>0){
                    re = "{\"materialIndex\":\""+materialInfo.materialIndex+"\",\"customeMIndex\":\""+materialInfo.customeMIndex+"\"}";
                }
            }else {
                playBeep(1);
            }
        }else{
            playBeep(1);
        }
        return re;
    }

    /**
     * chk 0 uses the first sound and any other value uses the second. Each player is created on
     * first use, reused afterwards, and released in onDestroy. Sound and vibration are each played
     * only when their CommonInfo switch equals 1.
     */
    private void playBeep(int chk){
        if (chk==0){
            if (common_beep == null) {
                common_beep = new Common_Beep(activity_main);
                common_beep.initBeepSound01();
            }
            if (common_beep != null){
                if (CommonInfo.scanWithSound == 1){
                    common_beep.playBeep();
                }
                if (CommonInfo.scanWithVibrate == 1) {
                    common_beep.playVibrate();
                }
            }
        }else {
            if (common_beep2 == null) {
                common_beep2 = new Common_Beep(activity_main);
                common_beep2.initBeepSound02();
            }
            if (common_beep2 != null){
                if (CommonInfo.scanWithSound == 1){
                    common_beep2.playBeep();
                }
                if (CommonInfo.scanWithVibrate == 1) {
                    common_beep2.playVibrate();
                }
            }
        }
    }

    //时间选择
    String pickDateTimeGoBack = "";
    /**
     * The callback is stored before the picker opens. Activity_DatePacker answers through
     * myDatePackerViewCancel or myDatePackerViewSelected.
     */
    private void pickDateTime(int pid,String pageTitle,String date,int flag,String goBack) {
        pickDateTimeGoBack = goBack;
        Activity_DatePacker.showMe(activity_main,this,pid,pageTitle,date,flag);
    }

    @Override
    public void myDatePackerViewCancel(int pid) {
        // Cancel still answers the page, with empty date and time, in the same JSON shape as a
        // selection.
        pickDateTimeGot("{\"pid\":\""+pid+"\",\"date\":\"\",\"time\":\"\"}");
    }

    @Override
    public void myDatePackerViewSelected(int pid, Date date) {
        // The date is formatted as yyyy/MM/dd and the time as HH:mm:ss, with "" as the fallback
        // from DateToStrDef. Example for pid 2: {"pid":"2","date":"...","time":"..."}.
        String dateStr = CommonFunction.DateToStrDef(date,"yyyy/MM/dd" ,"");
        String timeStr = CommonFunction.DateToStrDef(date,"HH:mm:ss" ,"");
        pickDateTimeGot("{\"pid\":\""+pid+"\",\"date\":\""+dateStr+"\",\"time\":\""+timeStr+"\"}");
    }

    private void pickDateTimeGot(String paraStr){
        // The whole JSON is Base64-encoded and passed in single quotes to the stored callback.
        paraStr = (!paraStr.equals(""))? CommonFunction.base64EnCode(paraStr):"";
        String jsString = "javascript:"+pickDateTimeGoBack+"('"+paraStr+"')";
        mid_webview.loadUrl(jsString);
    }

    //打印单据
    String printBillGoBack = "";
    private void printBill(String billno,int billstyle,String extpara,String goBack) {
        // Activity_PrintView reports back through myPrintViewDone with a flag, which reaches the
        // stored callback as {"flag":"n"} in Base64.
        printBillGoBack = goBack;
        Activity_PrintView.Print(activity_main,this,billno,billstyle,extpara);
    }

    @Override
    public void myPrintViewDone(int flag) {
        myPrintViewReturn("{\"flag\":\""+flag+"\"}");
    }

    private void myPrintViewReturn(String paraStr){
        paraStr = (!paraStr.equals(""))? CommonFunction.base64EnCode(paraStr):"";
        String jsString = "javascript:" + printBillGoBack + "(\"" + paraStr + "\")";
        mid_webview.loadUrl(jsString);
    }

    //打印设置
    String printSettingGoBack = "";
    private void printSetting(String goBack){
        // Opens Activity_PrintSetting with no extra arguments. Its result arrives in
        // myPrintPreViewSettingDone as a string, which is Base64-encoded unless empty.
        printSettingGoBack = goBack;
        Activity_PrintSetting.Show(activity_main,this);
    }

    @Override
    public void myPrintPreViewSettingDone(String paraStr) {
        paraStr = (!paraStr.equals(""))? CommonFunction.base64EnCode(paraStr):"";
        String jsString = "javascript:" + printSettingGoBack + "(\"" + paraStr + "\")";
        mid_webview.loadUrl(jsString);
    }

    //打印预览
    String printPreviewGoBack = "";
    private void printPreview(int actionstyle,int fmtId,String fmtbodyId,String billno,String extpara,String prnServer,String prnName,String goBack){
        printPreviewGoBack = goBack;
        // actionStyle 1 opens the print-setting screen with the format and printer arguments; any
        // other value runs MyPrintPreView directly. The answer comes back through this class's
        // IPrintPreViewDelegate methods using printPreviewGoBack.
        if (actionstyle==1){
            //打印设置页
            Activity_PrintSetting.Show(activity_main,this,actionstyle,fmtId,fmtbodyId,billno,extpara,prnServer,prnName);
        }else {
            MyPrintPreView.PrintPreview(activity_main,this,actionstyle,fmtId,fmtbodyId,billno,extpara,prnServer,prnName);
        }
    }

    @Override
    public void myPrintPreViewDone(List<String> outDataList) {
        // List items are joined with commas into one "data" field. A null or empty list sends
        // nothing to the page. Every outcome (done, error, printed) closes the preview socket.
        if (outDataList != null && outDataList.size()>0){
            String str = String.join(",",outDataList);
            myPrintPreViewReturn("{\"data\":\""+str+"\"}");
        }
        MyPrintPreView.CloseSock();
    }

    @Override
    public void myPrintPreViewErr(String errmsg) {
        myPrintPreViewReturn("{\"error\":\""+errmsg+"\"}");
        MyPrintPreView.CloseSock();
    }

    @Override
    public void myPrintPreViewPrinted(String resultStr) {
        // A finished print answers with an empty string, which myPrintPreViewReturn passes through
        // without Base64.
        myPrintPreViewReturn("");
        MyPrintPreView.CloseSock();
    }

    private void myPrintPreViewReturn(String paraStr){
        paraStr = paraStr.isEmpty()?"":CommonFunction.base64EnCode(paraStr);
        String jsString = "javascript:" + printPreviewGoBack + "(\"" + paraStr + "\")";
        mid_webview.loadUrl(jsString);
    }

    //蓝牙打印
    String btPrintBillGoBack = "";
    private void btPrintBill(String billno,int billstyle,String extpara,String goBack) {
        // Bluetooth printing uses its own callback field, so it cannot overwrite a pending
        // printBill callback. The flag answer has the same {"flag":"n"} shape.
        btPrintBillGoBack = goBack;
        Activity_Bluetooth_Print.Print(activity_main,this,billno,billstyle,extpara);
    }

    @Override
    public void myBtPrintViewDone(int flag) {
        myBtPrintViewReturn("{\"flag\":\""+flag+"\"}");
    }

    private void myBtPrintViewReturn(String paraStr){
        paraStr = (!paraStr.equals(""))? CommonFunction.base64EnCode(paraStr):"";
        String jsString = "javascript:" + btPrintBillGoBack + "(\"" + paraStr + "\")";
        mid_webview.loadUrl(jsString);
    }


    private void showQrCode(String title,String value){
        Activity_ShowQrCode.showMe(activity_main,title,value);
    }

    private void getVersion(String goBack){
        // Uses Base64.NO_WRAP, so the encoded version has no line breaks inside the JS string.
        String jsString = "javascript:"+goBack+"(\""+ CommonFunction.base64EnCode(CommonFunction.getversion(activity_main),Base64.NO_WRAP) +"\")";
        mid_webview.loadUrl(jsString);
    }

    private void checkUpdate(){
        // Starts an update check with the arguments 1 and 0.
        new UpdateManager(activity_main).checkUpdate(1,0);
    }

    private void copytoClipboard(String value,String goBack){
        // The text is copied under the label "text". The optional callback receives the same text
        // as NO_WRAP Base64.
        ClipboardManager cm = (ClipboardManager) activity_main.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text",value));
        if (!goBack.trim().isEmpty()){
            String jsString = "javascript:"+goBack+"(\""+ CommonFunction.base64EnCode(value,Base64.NO_WRAP) +"\")";
            mid_webview.loadUrl(jsString);
        }
    }

    private void openWebbrowser(String url,String goBack){
        // Hands the URL to whichever app handles ACTION_VIEW. The callback, if given, is called
        // after startActivity returns and receives the URL in Base64.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        if (!goBack.trim().isEmpty()){
            String jsString = "javascript:"+goBack+"(\""+ CommonFunction.base64EnCode(url,Base64.NO_WRAP) +"\")";
            mid_webview.loadUrl(jsString);
        }
    }

    String openShowImageGoBack = "";
    /**
     * Two input forms. A non-null "images" array holds strings turned into bitmaps: actionStyle
     * above 0 shares the first one, otherwise the viewer opens at "index". Otherwise "imagesurl"
     * lists URLs, and the viewer's answer returns under Input_OpenImageEdit.
     */
    public void openShowImage(String paraStr,String goBack){
        openShowImageGoBack = goBack;
        JSONObject jsonO = CommonFunction.strToJson(paraStr);
        String title = CommonFunction.jsonGetFieldDef(jsonO,"title","");
        int actionStyle = CommonFunction.jsonGetFieldAsIntDef(jsonO,"actionStyle",0);
        int editFlag = CommonFunction.jsonGetFieldAsIntDef(jsonO,"editflag",0);
        String editPara = CommonFunction.jsonGetFieldDef(jsonO,"editpara","");

        JSONArray images = CommonFunction.jsonGetFieldAsJSONArray(jsonO,"images");
        int initIndex = CommonFunction.jsonGetFieldAsIntDef(jsonO,"index",0);
        if (images!=null){
            List<Bitmap> bitmapList = new ArrayList<>();
            Bitmap bitmapItem;
            for(int i=0;i<images.length();i++){
                bitmapItem = CommonFunction.stringtoBitmap(CommonFunction.JSONArrayGetString(images,i));
                bitmapList.add(bitmapItem);
            }
            if(actionStyle>0){
                CommonInfo.activity_Main.shareImage(bitmapList.get(0),actionStyle);
            }else{
                Activity_ImageShow.showbmp(this,title,bitmapList,editFlag,editPara,initIndex,Input_OpenImageEdit);
            }
        }else {
            int flag = CommonFunction.jsonGetFieldAsIntDef(jsonO,"flag",0);
            JSONArray imagesurl = CommonFunction.jsonGetFieldAsJSONArray(jsonO,"imagesurl");
            if (imagesurl!=null){
                String serverUrl_ = "";
                if (flag==0){
                    serverUrl_ = CommonInfo.server_fullurl;
                    if (!serverUrl_.endsWith("/")){
                        serverUrl_ = serverUrl_ + "/";
                    }
                }
                List<String> imageList = new ArrayList<>();
                String imageUrl = "";
                for (int i=0; i<imagesurl.length();i++){
                    imageUrl = CommonFunction.JSONArrayGetString(imagesurl,i);
                    if (!imageUrl.equals("")){
                        if (flag==0){
                            String replaceUrl = CommonFunction.regexReplace(imageUrl,"^https?://[^/\\\\]+/",serverUrl_);
                            if (!replaceUrl.equals(imageUrl)){
                                imageUrl = replaceUrl;
                            }else{
                                replaceUrl = imageUrl.replace("../","");
                                if (replaceUrl.startsWith("/")){
                                    replaceUrl = replaceUrl.substring(1);
                                }
                                imageUrl = serverUrl_+replaceUrl;
                            }
                        }
                        imageList.add(imageUrl);
                    }
                }
                Activity_ImageShow.showurl(this,title,imageList,editFlag,editPara,initIndex,Input_OpenImageEdit);
            }
        }
    }

    private void openShowImageReturn(Bundle data){
        // The viewer's value is passed on only when flag is 1 and both the callback and the value
        // are non-empty. The value goes in single quotes without encoding.
        String jsString = openShowImageGoBack;
        int flag = 0;   String value = "";
        try {
            flag = data.getInt("flag", 0);
            value = data.getString("value","");
        }catch (Exception e){
            e.printStackTrace();
        }
        if (flag==1 && !jsString.equals("") && !value.equals("")){
            jsString = "javascript:" + jsString + "('" + value + "')";
            mid_webview.loadUrl(jsString);
        }
    }

    /**
     * Applies the fade, then echoes the flag to the callback when one was given.
     */
    private void navEffectHidden(int flag,String goBack){
        //隐藏Nav行为只作用于本网见
        setNavEffectHidden(flag);

        if (!goBack.trim().isEmpty()){
            String jsString = "javascript:"+goBack+"(\""+ flag +"\")";
            mid_webview.loadUrl(jsString);
        }
    }

    private void checkLogin(String goback){
        // The login check runs on its own thread. loadUrl is posted to the WebView so it runs on
        // the UI thread. The page hears back only when outer.r is true and a callback was given;
        // errors are only logged.
        CheckLoginThread th = new CheckLoginThread(new CheckLoginThread.OnResultCallback() {
            @Override
            public void onComplete(CommonCls.TOuter outer) {
                if (outer.r){
                    if (!goback.trim().isEmpty()){
                        String jsString = "javascript:"+goback+"(\""+ CommonFunction.base64EnCode(outer.s,Base64.NO_WRAP) +"\")";
                        mid_webview.post(() -> mid_webview.loadUrl(jsString));
                    }
                }
            }

            @Override
            public void onError(int chk, String errorInfo,int mFlag) {
                Log.i("checkLogin",errorInfo+"->"+mFlag);
            }
        });
        th.start();
    }

    String checkPermissionGoBack = "";
    /**
     * popedom is accepted but not used. The callback is kept in a field so checkPermissionDone can
     * run again later, after a runtime permission answer.
     */
    private void checkPermission(int popedom,String goBack){
        checkPermissionGoBack = goBack;
        checkPermissionDone();
    }

    public void checkPermissionDone(){  //用于动态获取权限后执行动作
        // When the camera permission check reports it granted, the page callback runs at once.
        // Otherwise nothing happens here until checkPermissionDone is called again.
        if (PermissionUtils.isGrantCAMERA(activity_main,Activity_Main.REQUEST_CODE_ChkPermissions2,0)){
            checkPermissionReturn();
        }
    }

    public void checkPermissionReturn(){
        // Calls the stored function with no arguments. The field is not cleared, so repeated calls
        // reach the same function.
        String checkPermission = this.checkPermissionGoBack;
        if (!checkPermission.isEmpty()){
            String jsString = "javascript:"+checkPermission+"()";
            mid_webview.loadUrl(jsString);
        }
    }

    @Override
    public void logout(){   //用于实现退出登录操作
        // Exit is requested 300 ms later through the main activity's handler, and only when that
        // activity and handler exist.
        if (CommonInfo.activity_Main!=null && CommonInfo.activity_Main.myhandler!=null){
            CommonInfo.activity_Main.myhandler.sendEmptyMessageDelayed(Activity_Main.MSGEXITCODE,300);
        }
    }

    //用于执行其它窗口的组件方法
    public void execWebJs(String methodName,String value){
        // Meant for calls from other screens or threads: a blank method name is ignored, and the
        // JS call is posted to the WebView so loadUrl runs on its thread. value is placed inside
        // double quotes as given.
        if(methodName==null || methodName.trim().isEmpty()){
            return;
        }
        if (mid_webview!=null){
            mid_webview.post(() -> {
                try {
                    String jsString = "javascript:"+methodName+"(\""+ value +"\")";
                    mid_webview.loadUrl(jsString);
                }catch (Exception e){
                    e.printStackTrace();
                }
            });
        }
    }

    //网址是否在载入页面的服务器上(同一主机); 命令与用户信息只对这些页面
    static boolean isServerPage(String url) {
        // Compares only hosts, ignoring case: scheme, port and path may differ. A URL with no
        // host, such as a file: URL, gives false. onPageFinished and myLoadUrl use it to decide
        // which pages get user info and may run commands.
        String host = Uri.parse(ServerUrlCls.shareInstance().getServerUrlStr()).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    private void porcessPageJs(String url) throws JSONException {
        // Example: "P/javascript.html?java=scancode&goback=cb" gives insideUrl "P/javascript.html"
        // and the map {java: scancode, goback: cb}. Each value is the pair with "key=" removed, so
        // Base64 padding survives: "para0=xxxx==" gives "xxxx==". Only the text between the first
        // and second "?" is parsed.
        String[] arr = url.split("\\?");
        String insideUrl = url;
        Map<String,String> map = new HashMap<String,String>();
        if (arr.length>1){
            insideUrl = arr[0];
            url = arr[1];
            arr = url.split("&");
            for (int i=0; i<arr.length;i++){
                String[] kv = arr[i].split("=");
                if (kv.length>0 && arr[i].contains("=")){
                    map.put(kv[0],arr[i].replace(kv[0]+"=",""));
                }
            }
        }else{
            // Without a query there is no "java" key, so the method returns at the null check
            // below.
            insideUrl="";
        }
        String cmdstr = map.get("java");
        String goBack = map.get("goback");
        if (cmdstr == null) return;   //没有 java 参数, 不是命令

        if (cmdstr.equals("sendinfo")){
            // Most commands carry their arguments as Base64 JSON in para0 and name their answer
            // function in goback.
            String params = CommonFunction.base64DeCode(map.get("para0"));
            Toast.makeText(activity_main, params, Toast.LENGTH_SHORT).show();
        }else if (cmdstr.equals("getuserinfo")){
            // Runs only for server pages, because myLoadUrl checks the host before calling this
            // method.
            String jsString = "javascript:"+goBack+"(\""+Base64.encodeToString(CommonInfo.getUserInfo().getBytes(),Base64.DEFAULT)+"\")";
            mid_webview.loadUrl(jsString);
        }else if (cmdstr.equals("getsettinginfo")){
            String jsString = "javascript:"+goBack+"(\""+Base64.encodeToString(CommonInfo.getSettingInfo().getBytes(),Base64.DEFAULT)+"\")";
            mid_webview.loadUrl(jsString);
        }else if (cmdstr.equals("newpage")){
            // The page to open is insideUrl, the part before "?", so the command URL also names
            // the new page. para0 holds key, title, rbutton and a Base64 initfun, with optional
            // extflag and pkey. The page opens in mode 1.
            int extFlag = 0;
            String paraStr = map.get("para0");
            String param = CommonFunction.base64DeCode(map.get("para0"));
            JSONObject jsonO = new JSONObject(param);
            String toKey = jsonO.getString("key");
            String toTitle = jsonO.getString("title");
            String toRbutton = jsonO.getString("rbutton");
            String initFun = CommonFunction.base64DeCode(jsonO.getString("initfun"));
            extFlag = CommonFunction.jsonGetFieldAsIntDef(jsonO,"extflag",0);
            String toPkey = CommonFunction.jsonGetFieldDef(jsonO,"pkey","");

            activity_main.toContentView(toKey,toTitle,toRbutton,"icopaper",insideUrl,initFun,extFlag,1,toPkey);
        }else if (cmdstr.equals("toBackView")) {
            // para0 is decoded and handed back as the go-back value. toBackViewB also clears the
            // wait flag set by toBackView.
            toBackViewB(CommonFunction.base64DeCode(map.get("para0")));
        }else if (cmdstr.equals("scancode")) {
            scanQrCode(goBack);
        }else if (cmdstr.equals("scanQrCodeAndFind")) {
            scanQrCodeAndFind();
        }else if (cmdstr.equals("scanmaterialcode")) {
            //执行扫码找物料
            scanMaterialCode(map.get("para0"),goBack);
        }else if (cmdstr.equals("detectfacecode")) {
            //人脸识别不做处理
        }else if (cmdstr.equals("getphotobycamera")) {
            String param = CommonFunction.base64DeCode(map.get("para0"));
            JSONObject jsonO = new JSONObject(param);
            getPhotoByCamera(CommonFunction.ObjectToIntDef(jsonO.getString("pid"),0)
                    ,CommonFunction.ObjectToIntDef(jsonO.getString("styleflag"),0)
                    ,jsonO.getString("title")
                    ,goBack);
        }else if (cmdstr.equals("modalpagereturn")) {
            // para0 is stored as it arrives, without decoding, and chkCurrentReturn later passes
            // it to the parent page's callback.
            modalWebViewGot2(map.get("para0"));
        }else if (cmdstr.equals("modalpage")) {
            int extFlag = 0;    int iFlag = 0;
            String param = CommonFunction.base64DeCode(map.get("para0"));
            JSONObject jsonO = new JSONObject(param);
            // "popedom" becomes iFlag, and bit 8 of extflag decides between a Main_ModalView
            // activity and a page inside activity_main.
            iFlag = CommonFunction.jsonGetFieldAsIntDef(jsonO,"popedom",0);
            extFlag = CommonFunction.jsonGetFieldAsIntDef(jsonO,"extflag",0);
            String toKey = jsonO.getString("key");
            String toTitle = jsonO.getString("title");
            String toRbutton = jsonO.getString("rbutton");
            String initFun = CommonFunction.base64DeCode(jsonO.getString("initfun"));
            modalWebViewShow(toKey,toTitle,toRbutton,insideUrl,initFun,extFlag,iFlag,goBack);
        }else if (cmdstr.equals("inputBarShow")) {
            String param = CommonFunction.base64DeCode(map.get("para0"));
            JSONObject jsonO = new JSONObject(param);
            // hidden and bottommargin arrive as strings and default to 0 when they cannot be
            // converted.
            inputBarShow(CommonFunction.ObjectToIntDef(jsonO.getString("hidden"),0)
                    ,CommonFunction.ObjectToDoubleDef(jsonO.getString("bottommargin"),0)
                    ,goBack);
        }else if (cmdstr.equals("settitle")) {
            String param = CommonFunction.base64DeCode(map.get("para0"));
            JSONObject jsonO = new JSONObject(param);
            String title = CommonFunction.jsonGetFieldDef(jsonO,"title","");
            String subTitle = CommonFunction.jsonGetFieldDef(jsonO,"subtitle","");
            // Empty fields leave the current text, so this command cannot clear the subtitle;
            // setsubtitle can, and an empty value hides it.
            if (!title.isEmpty()) setTitle(title);
            if (!subTitle.isEmpty()) setSubTitle(subTitle);
        }else if (cmdstr.equals("setsubtitle")) {
            String param = CommonFunction.base64DeCode(map.get("para0"));
            JSONObject jsonO = new JSONObject(param);
            setSubTitle(jsonO.getString("subtitle"));
        }else if (cmdstr.equals("pickdatetime")) {
            String param = CommonFunction.base64DeCode(map.get("para0"));
            JSONObject jsonO = new JSONObject(param);
            pickDateTime(CommonFunction.ObjectToIntDef(jsonO.getString("pid"),0)
                    ,jsonO.getString("title")
                    ,jsonO.getString("date")
                    ,CommonFunction.ObjectToIntDef(jsonO.getString("styleflag"),0)
                    ,goBack);
        }else if (cmdstr.equals("pickfromlist")) {
            String param = CommonFunction.base64DeCode(map.get("para0"));
            JSONObject jsonO = new JSONObject(param);
            int pid = CommonFunction.ObjectToIntDef(jsonO.getString("pid"),0);
            String title = jsonO.getString("title");
            String listArray = jsonO.getString("items");
            String values = jsonO.getString("ids");
            int selectedIdx = CommonFunction.ObjectToIntDef(jsonO.getString("selIdx"),0);
            int extFlag = CommonFunction.ObjectToIntDef(jsonO.getString("extFlag"),0);
            //暂时没做完
        }else if (cmdstr.equals("printbill")) {
            String param = CommonFunction.base64DeCode(map.get("para0"));
            JSONObject jsonO = new JSONObject(param);
            printBill(CommonFunction.jsonGetFieldDef(jsonO,"billno","")
                    ,CommonFunction.jsonGetFieldAsIntDef(jsonO,"billstyle",-1)
                    ,CommonFunction.jsonGetFieldDef(jsonO,"extPara","")
                    ,goBack);
        }else if (cmdstr.equals("printpreview")) {
            String param = CommonFunction.base64DeCode(map.get("para0"));
            JSONObject jsonO = new JSONObject(param);
            // Missing fields fall back to defaults: actionStyle 0, fmtId -1 and empty strings.
            printPreview(CommonFunction.jsonGetFieldAsIntDef(jsonO,"actionStyle",0)
                    ,CommonFunction.jsonGetFieldAsIntDef(jsonO,"fmtId",-1)
                    ,CommonFunction.jsonGetFieldDef(jsonO,"fmtBodyId","")
                    ,CommonFunction.jsonGetFieldDef(jsonO,"billno","")
                    ,CommonFunction.jsonGetFieldDef(jsonO,"extPara","")
                    ,CommonFunction.jsonGetFieldDef(jsonO,"prnServer","")
                    ,CommonFunction.jsonGetFieldDef(jsonO,"prnName","")
                    ,goBack);
        }else if (cmdstr.equals("printsetting")) {
            printSetting(goBack);
        }else if (cmdstr.equals("btprintbill")) {
            String param = CommonFunction.base64DeCode(map.get("para0"));
            JSONObject jsonO = new JSONObject(param);
            btPrintBill(CommonFunction.jsonGetFieldDef(jsonO,"billno","")
                    ,CommonFunction.jsonGetFieldAsIntDef(jsonO,"billstyle",-1)
                    ,CommonFunction.jsonGetFieldDef(jsonO,"extPara","")
                    ,goBack);
        }else if (cmdstr.equals("showqrcode")) {    //showqrcode
            String param = CommonFunction.base64DeCode(map.get("para0"));
            JSONObject jsonO = new JSONObject(param);
            showQrCode(jsonO.getString("title"),jsonO.getString("codevalue"));
        }else if (cmdstr.equals("getversion")) {
            getVersion(goBack);
        }else if (cmdstr.equals("checkupdate")) {
            checkUpdate();
        }else if (cmdstr.equals("setsoftinputmode")) {
            String param = CommonFunction.base64DeCode(map.get("para0"));
            JSONObject jsonO = new JSONObject(param);
            int extFlag = CommonFunction.ObjectToIntDef(jsonO.getString("extflag"),0);
        }else if (cmdstr.equals("copytoclipboard")) {
            String param = CommonFunction.base64DeCode(map.get("para0"));
            copytoClipboard(param,goBack);
        }else if (cmdstr.equals("openwebbrowser")) {
            String param = CommonFunction.base64DeCode(map.get("para0"));
            openWebbrowser(param,goBack);
        }else if(cmdstr.equals("showimage")){
            String param = CommonFunction.base64DeCode(map.get("para0"));
            openShowImage(param,goBack);
        }else if (cmdstr.equals("naveffecthidden")) {
            String param = CommonFunction.base64DeCode(map.get("para0"));
            JSONObject jsonO = new JSONObject(param);
            int flag = CommonFunction.ObjectToIntDef(jsonO.getString("flag"),0);
            navEffectHidden(flag,goBack);
        }else if (cmdstr.equals("checkLogin")){
            checkLogin(goBack);
        }else if (cmdstr.equals("checkPermission")) {
            String param = CommonFunction.base64DeCode(map.get("para0"));
            JSONObject jsonO = new JSONObject(param);
            int popedom = CommonFunction.jsonGetFieldAsIntDef(jsonO,"popedom",3);
            checkPermission(popedom,goBack);
        }else if (cmdstr.equals("logout")){
            logout();

        }else {
            // By this point url holds only the query part, so the log shows the unknown command
            // and its arguments.
            Log.i("debug","porcessPageJselse -> "+url);
        }
    }

}
