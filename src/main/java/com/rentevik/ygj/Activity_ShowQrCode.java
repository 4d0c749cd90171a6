/*
 * Shows a title and a QR code image built from a string, with buttons to share the image or close
 * the screen. showMe passes both strings as extras. onStart, onNewIntent and
 * onRestoreInstanceState copy them into fields and call init_parameters, which sets the title and
 * regenerates qrCodeBitmap. Sharing saves that bitmap to the cache through Common_File and hands
 * the resulting URI to CommonFunction.ShareImage.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * ShowQrCode
 */

public class Activity_ShowQrCode extends Activity {
    MyThemeCls myThemeCls;
    String current_title = "";               //标题
    String current_codevalue = "";           //qr内容
    Bitmap qrCodeBitmap = null;

    FrameLayout page_title = null;
    TextView title_text = null;
    ImageView mid_imageview = null;
    TextView button_cancel = null;
    TextView button_share = null;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    static final int REQUEST_CODE_Permissions    = 1000;

    /**
     * REORDER_TO_FRONT lets a running instance receive the new extras through onNewIntent, so no
     * second screen opens.
     */
    public static void showMe(Context context,String vtitle,String vCodeValue) {
        //显示对话框
        Intent intent = new Intent(context,Activity_ShowQrCode.class);
        intent.putExtra("title", vtitle);
        intent.putExtra("codevalue", vCodeValue);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myThemeCls = new MyThemeCls(this, 3);
        SetMyView();     //设置主窗口样式
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
        switch (requestCode) {
            // Any result for this request code goes straight to sharing; grantResults is not read
            // here.
            case REQUEST_CODE_Permissions:
                //这里还需检测所有权限是否都通过
                shareQrCodeDoIt();
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // showMe reorders an existing instance to the front. A stopped screen is started before
        // this, so the new extras are read again here.
        setIntent(intent);
        current_title = intent.getStringExtra("title");
        current_codevalue = intent.getStringExtra("codevalue");
        init_parameters();
    }

    @Override
    protected void onStart(){
        super.onStart();
        Intent intent = getIntent();
        current_title = intent.getStringExtra("title");
        current_codevalue = intent.getStringExtra("codevalue");
        init_parameters();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        //Save values in the resource group
        outState.putString("title",current_title);
        outState.putString("codevalue",current_codevalue);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart, so init_parameters builds the code a second time from the restored
        // strings.
        current_title = savedInstanceState.getString("title");
        current_codevalue = savedInstanceState.getString("codevalue");
        init_parameters();
    }

    class btn_onclick implements View.OnClickListener{
        @Override
        public void onClick(View v){
            switch (v.getId()) {
                case R.id.button_share:  //分享
                    shareQrCode();
                    break;
                case R.id.button_cancel:  //取消
                    finish();
                    break;

                default:
                    break;
            }
        }
    }

    protected void SetMyView() {
        //activity_showqrcode
        ViewGroup parentView =(ViewGroup) getLayoutInflater().inflate(myThemeCls.ScreenStyle >= 3 ? R.layout.activity_showqrcode_xlarge : R.layout.activity_showqrcode, null);
        page_title = (FrameLayout) parentView.findViewById(R.id.top_title);

        title_text = (TextView) parentView.findViewById(R.id.title_text);
        mid_imageview = (ImageView) parentView.findViewById(R.id.mid_imageview);
        button_cancel = (TextView) parentView.findViewById(R.id.button_cancel);
        button_share = (TextView) parentView.findViewById(R.id.button_share);

        button_cancel.setOnClickListener(new btn_onclick());
        button_share.setOnClickListener(new btn_onclick());

        // init_parameters needs title_text and mid_imageview, which are set here in onCreate,
        // before onStart.
        setContentView(parentView);
    }

    private void shareQrCode() {
        shareQrCodeDoIt();
    }

    /**
     * Does nothing when no bitmap exists. The local `activity` holds the screen because inside the
     * callback `this` refers to the callback object.
     */
    private void shareQrCodeDoIt() {
        if (qrCodeBitmap != null) {
            Activity activity = this;

            //调用cache处理，再行分享
            Common_File.saveImageToCache(this, qrCodeBitmap, "tmpImage", new ICustomDialogCallback() {
                @Override
                public void onOk(String strData) {
                    //分享二维码图片
                    Uri bitmapUri = Uri.parse(strData);
                    CommonFunction.ShareImage(activity, bitmapUri);
                }
            });
        }
    }

    private void init_parameters() {
        //初始内容
        if (current_title.equals("")) {
            current_title = getResources().getString(R.string.text_qrcode);
        }
        title_text.setText(current_title);

        //显示二维码
        // Cleared first so a failed generation leaves sharing disabled. The image view then keeps
        // whatever it showed before.
        qrCodeBitmap = null;
        try {
            // The size is two thirds of the screen width, e.g. a screen 1080 px wide gives 720.
            qrCodeBitmap = Common_File.createQRCode(current_codevalue, myThemeCls.ScreenWidth * 2 / 3);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if ( qrCodeBitmap != null)
            mid_imageview.setImageBitmap(qrCodeBitmap);
    }
}
