/*
 * Shows a welcome image and a footer sized from the screen, then after one second opens the login
 * screen and closes itself. onCreate posts a delayed message to splashHandler, and its handler
 * calls myExit.
 */
package com.rentevik.ygj;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 启动窗口
 *
 */

public class Activity_Splash extends BaseActivity {
    /**
     * Delay in milliseconds; STOPSPLASH is the message code, which also happens to be 1000.
     */
    static final int SPLASHTIME = 1000;
    static final int STOPSPLASH = 1000;

    MyThemeCls myThemeCls;

    /**
     * Created on the main thread, so handleMessage, and with it myExit, runs on the UI thread.
     */
    Handler splashHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what ==  STOPSPLASH) {   //延时结束，退出启动窗口
                myExit();
            }
        }
    };

    int ScreenStyle = 0;                                    //是否XLarge模式

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        myThemeCls = new MyThemeCls(this, 2);

        setContentView(R.layout.activity_splash);

        ImageView image_welcome = (ImageView) findViewById(R.id.image_welcome);
        LinearLayout.LayoutParams linearLayoutParams;
        // Image width is three quarters of the screen width, e.g. 1080 px gives 810.
        linearLayoutParams = new LinearLayout.LayoutParams(myThemeCls.ScreenWidth * 3 / 4,ViewGroup.LayoutParams.WRAP_CONTENT);
        image_welcome.setLayoutParams(linearLayoutParams);

        //设置版权字体大小
        TextView footer = (TextView) findViewById(R.id.footer_textview);
        footer.setTextSize(TypedValue.COMPLEX_UNIT_SP,myThemeCls.getScaledSize(12));
        FrameLayout.LayoutParams fLLayoutParams = (FrameLayout.LayoutParams)footer.getLayoutParams();
        fLLayoutParams.bottomMargin = myThemeCls.getScaledSizeByDp(30);
        footer.setLayoutParams(fLLayoutParams);

        //延时统一处理
        Message msg = new Message();
        msg.what = STOPSPLASH;
        splashHandler.sendMessageDelayed(msg,SPLASHTIME); //一秒后发送消息
    }

    @Override
    protected void myExit()
    {
        //进入登录界面
        startActivity(new Intent(this,Activity_Login.class));
        // finish removes the splash, so going back from the login screen does not return here.
        finish();
    }
}
