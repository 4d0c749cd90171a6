package com.rentevik.ygj;

import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Gravity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {
    static String b64(String s) { return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP); }
    static String cmd(WebView wv, String java, String goback, String json) {
        String url = ServerUrlCls.shareInstance().getServerUrlStr() + "javascript.html?java=" + java + "&goback=" + goback + "&para0=" + b64(json);
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
        return shadowOf(wv).getLastLoadedUrl();
    }
    static Main_ContentView page(Activity_Main main, String key) {
        return (Main_ContentView) main.getSupportFragmentManager().findFragmentByTag(key);
    }

    @Test
    public void explore() throws Exception {
        TestSupport.startServer();
        Activity_Main main = TestSupport.startAndLogin();
        Main_ContentView home = page(main, "home");
        String base = ServerUrlCls.shareInstance().getServerUrlStr();
        String u = base + "p1.html?java=newpage&para0=" + b64("{\"key\":\"p1\",\"title\":\"页1\",\"rbutton\":\"refresh\",\"initfun\":\"" + b64("init1()") + "\",\"pkey\":\"home\"}");
        shadowOf(home.mid_webview).getWebViewClient().shouldOverrideUrlLoading(home.mid_webview, u);
        TestSupport.waitFor(() -> true);
        Main_ContentView p1 = page(main, "p1");
        System.out.println("P1 " + p1 + " " + (p1 != null ? shadowOf(p1.mid_webview).getLastLoadedUrl() : "") + " cur=" + main.getCurrentFocus() + " hidden=" + home.isHidden());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("eval " + shadowOf(p1.mid_webview).getLastEvaluatedJavascript());
        TestSupport.waitFor(() -> !home.isHidden());
        System.out.println("back ok p1hidden=" + p1.isHidden() + " homeinit=" + shadowOf(home.mid_webview).getLastLoadedUrl());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("drawer " + main.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
        // pause/resume
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        TestSupport.waitFor(() -> true);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        System.out.println("after resume: p1 resumed? " + p1.isResumed());
    }
}
