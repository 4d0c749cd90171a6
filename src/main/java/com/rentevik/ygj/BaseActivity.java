/*
 * Base for the app's screens. It pans the window for the soft keyboard instead of resizing it,
 * hides the keyboard at start, and applies the orientation stored in CommonInfo.sLastOrientation
 * to every screen except Activity_Login. Activity_Login instead records its orientation there on
 * each configuration change, so screens opened later follow it.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

public abstract class BaseActivity extends Activity {
    // ========== 生命周期 ==========
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (!isLoginActivity()) {
            setRequestedOrientation(CommonInfo.sLastOrientation);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isLoginActivity()) {
            updateGlobalOrientation(newConfig.orientation);
        }
    }

    protected boolean isLoginActivity() {
        return this instanceof Activity_Login;
    }

    /**
     * 更新全局最后一次横竖屏状态，供后续 Activity 使用
     */
    private void updateGlobalOrientation(int orientation) {
        // Landscape maps to a landscape lock; any other orientation value, including undefined,
        // maps to portrait.
        CommonInfo.sLastOrientation = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * 公共退出方法（子类必须实现）
     */
    protected abstract void myExit();

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
