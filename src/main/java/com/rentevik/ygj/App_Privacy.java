/*
 * Shows the privacy page from CommonInfo.PrivacyPath in a WebView inside a screen that tapping
 * outside cannot close, then returns the user's choice to the caller. The Chrome client drives a
 * progress bar that onPageStarted shows and that progress 100 hides. The view client stops loading
 * on certificate errors and shows a toast for other load errors. The OK and Cancel buttons both go
 * through myExit, which sets result code 2000 with the extra "result" set to 0 or 1.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class App_Privacy extends Activity {
    /**
     * The result code is the same for both choices; callers tell them apart by the "result" extra.
     */
    private static int FResultCode = 2000;

    MyThemeCls myThemeCls;

    WebView mid_webview = null;
    ProgressBar progressBar = null;

    /**
     * Taking focus on touch lets fields in the page receive keyboard input; returning false lets
     * the WebView still handle the touch.
     */
    View.OnTouchListener page_touchListener = new View.OnTouchListener(){
        public boolean onTouch(View v,MotionEvent e){
            switch (v.getId()) {
                case R.id.mid_webview:
                    mid_webview.requestFocus();
                    break;
            }
            return false;
        }
    };

    //==============================================
    WebChromeClient page_wcc = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView vx,int vprogress) {
            progressBar.setProgress(vprogress);
            // Hides the bar once loading reaches 100; showprogressbar makes it visible again for
            // the next page.
            if (vprogress == 100)
                progressBar.setVisibility(View.GONE);

            super.onProgressChanged(vx,vprogress);
        }

        @Override
        public void onRequestFocus(WebView vx) {
            super.onRequestFocus(vx);
            vx.requestFocus();
        }
    };

    WebViewClient page_wvc = new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView vWebView,String vUrl){
            // super returns false, so the WebView loads links itself rather than passing them to
            // another app.
            return super.shouldOverrideUrlLoading(vWebView, vUrl);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView vWebView,KeyEvent vKeyEvent){
            return super.shouldOverrideKeyEvent(vWebView,vKeyEvent);
        }

        // A certificate error cancels the load instead of proceeding.
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            //证书无效时不继续加载
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView vWebView,int vCode,String vDesc,String vFailingUrl){
            // The error description is shown as given, after "Error.".
            Toast.makeText(App_Privacy.this, "Error." + vDesc, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPageStarted(WebView vWebView,String vUrl,Bitmap vIcon){
            super.onPageStarted(vWebView,vUrl,vIcon);
            showprogressbar();
        }

        @Override
        public void onPageFinished(WebView vWebView,String vUrl){
            super.onPageFinished(vWebView, vUrl);
        }

    };

    @Override   //=======================================================================================================================
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myThemeCls = new MyThemeCls(this);

        setFinishOnTouchOutside(false);  //不允许外部点击关闭窗口
        SetMyView();
    }

    protected void SetMyView(){
        //page
        ViewGroup parentView = (ViewGroup)getLayoutInflater().inflate(R.layout.app_privacy,null);

        TextView btn_ok = (TextView)parentView.findViewById(R.id.btn_ok);
        TextView btn_cancel = (TextView)parentView.findViewById(R.id.btn_cancel);

        btn_ok.setOnClickListener(new title_btn_onclick());
        btn_cancel.setOnClickListener(new title_btn_onclick());

        progressBar = (ProgressBar)parentView.findViewById(R.id.top_progressbar);

        mid_webview = (WebView)parentView.findViewById(R.id.mid_webview);

        WebSettings ws = mid_webview.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);  // 支持通过JS打开新的窗口

        ws.setDomStorageEnabled(true);       // 启动加载js生成的内容
        ws.setAllowFileAccess(true);         // 允许访问文件
        ws.setBuiltInZoomControls(false);
        ws.setUseWideViewPort(true);         // 设置此属性，可任意比例缩放
        ws.setLoadWithOverviewMode(true);    // 缩放至屏幕的大小
        ws.setDefaultTextEncodingName("UTF-8");

        ws.setAllowContentAccess(true);

        // The clients are set before loadUrl, so the first page already reports progress and
        // errors.
        mid_webview.setWebViewClient(page_wvc);
        mid_webview.setWebChromeClient(page_wcc);

        mid_webview.setOnTouchListener(page_touchListener);

        ViewGroup.LayoutParams layoutParams = mid_webview.getLayoutParams();
        // The WebView height is 80% of the screen height, e.g. 2000 px gives 1600.
        layoutParams.height = (int) (myThemeCls.ScreenHeight * 0.8);
        mid_webview.setLayoutParams(layoutParams);

        setContentView(parentView);

        // Loading starts only after the view has been set as content.
        mid_webview.loadUrl(CommonInfo.PrivacyPath);
    }

    private void showprogressbar(){
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * vdata 0 means OK and 1 means Cancel, as passed by title_btn_onclick.
     */
    private void myExit(int vdata){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("result",vdata);    //将计算的值回传回去
        intent.putExtras(bundle);

        setResult(FResultCode,intent);

        finish();
    }

    class title_btn_onclick implements View.OnClickListener{
        @Override
        public void onClick(View v){
            switch (v.getId()){
                case R.id.btn_ok:
                    myExit(0);
                    break;

                case R.id.btn_cancel:
                    myExit(1);
                    break;
            }
        }
    }
}
