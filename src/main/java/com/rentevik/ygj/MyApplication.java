/*
 * Application that records itself when constructed so static code can reach context and resources
 * through getInstance, and offers a logout that runs the main screen's exit.
 */
package com.rentevik.ygj;

import android.app.Application;

public class MyApplication extends Application {
    private static MyApplication instance;

    // 构造时即记下实例：CommonInfo / SQLiteFunction 的静态初始化要用它取资源
    public MyApplication() {
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    // 公共退出（安装新版前）：同主界面的"退出"，写退出日志、注销并回到登录页
    public void performPublicLogout() {
        final Activity_Main main = CommonInfo.activity_Main;
        // Skipped when no main activity is registered or it is finishing; runOnUiThread lets this
        // be called from any thread.
        if (main != null && !main.isFinishing()) {
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    main.myExit();
                }
            });
        }
    }
}
