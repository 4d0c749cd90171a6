/*
 * Tests the main activity's drawer shell, its content-page fragments and the modal page activity.
 * Each test drives them through the WebView client: a command URL built by url() and b64() is
 * handed to shouldOverrideUrlLoading. The test then reads the app's answer from the last loaded
 * javascript: URL and unpacks it with arg(), decoded() or json(). logIn() fills the shared fields
 * main and home before every test. started() both reads and clears the record of started
 * activities, so each call sees only what was started after the previous one. Many answers arrive
 * on other threads, so tests poll with TestSupport.waitFor instead of asserting at once.
 */
package com.rentevik.ygj;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main shell, the content page, the page commands and the modal page. Robolectric's WebView runs
 * no JavaScript and loads no pages, so a page's command is handed to the WebView client as the page's
 * navigation would be, and the answer is the "javascript:..." URL the app loads last.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainPagesTest {
    /**
     * The logged-in main activity, set again before every test.
     */
    Activity_Main main;
    /**
     * The home page fragment, found by its tag "home"; tests compare other pages against it and
     * check whether it is hidden.
     */
    Main_ContentView home;

    @Before
    public void logIn() throws Exception {
        // The local test server must run before login, since login, the avatar, bill data and
        // update checks all talk to it.
        TestSupport.startServer();
        // Every media source reports a 200 ms duration and no preparation delay, so the app's
        // prompt tone can play in Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0)); // 提示音能播放
        main = TestSupport.startAndLogin();
        // page() idles the looper first, so the home fragment's transaction has been committed
        // before the tag lookup.
        home = page(main, "home");
        // Login started other activities; clearing them means started() sees only what the test
        // itself triggers.
        shadowOf(main).clearNextStartedActivities();
    }

    // ---- 页面一侧: 命令 URL 与回答 ----

    static String b64(String s) {
        // NO_WRAP keeps the Base64 on one line so it can sit in a URL query, and UTF-8 carries the
        // Chinese text.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The command URL a page loads: <page>?java=<cmd>&goback=<fn>&para0=<Base64>. */
    static String url(String pageUrl, String java, String goback, String para0) {
        // para0 is inserted as given, with no escaping, so callers pass text that is already
        // Base64, or an empty string.
        return pageUrl + "?java=" + java + "&goback=" + goback + "&para0=" + para0;
    }

    /** Hands the URL to the WebView's client as the page's navigation does; returns the last URL the app loaded. */
    static String load(WebView wv, String url) {
        // The client is called directly because Robolectric's WebView runs no navigation of its
        // own.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
        // The app answers a command by loading a javascript: URL. If it does not answer, this
        // returns whatever was loaded before, which the tests use to prove that nothing was sent.
        return shadowOf(wv).getLastLoadedUrl();
    }

    /**
     * Sends a command from a page on the configured server's javascript.html, with the text
     * Base64-encoded as para0.
     */
    static String cmd(WebView wv, String java, String goback, String text) {
        // Example: cmd(wv, "getversion", "fv", "") hands over
        // <server>javascript.html?java=getversion&goback=fv&para0= and returns the answer URL.
        return load(wv, url(ServerUrlCls.shareInstance().getServerUrlStr() + "javascript.html", java, goback, b64(text)));
    }

    /** The argument of the answer javascript:fn("...") or fn('...'). */
    static String arg(String js, String fn) {
        // A failed check shows the whole URL, so a wrong function name or a missing answer is
        // visible in the failure.
        assertTrue(js, js.startsWith("javascript:" + fn + "(") && js.endsWith(")"));
        // Skips "javascript:" (11 characters), the function name, "(" and one quote, and drops the
        // closing quote and ")". Example: for javascript:fn("abc") and fn, the text from index 15
        // up to length minus 2 is abc. This works for double and single quotes alike.
        return js.substring(fn.length() + 13, js.length() - 2);
    }

    /**
     * Base64.DEFAULT decoding also accepts answers that carry line breaks.
     */
    static String decoded(String js, String fn) {
        return new String(Base64.decode(arg(js, fn), Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * For answers whose Base64 decodes to a JSON object.
     */
    static JSONObject json(String js, String fn) throws Exception {
        return new JSONObject(decoded(js, fn));
    }

    // ---- 宿主 ----

    static Main_ContentView page(Activity_Main main, String key) {
        // Runs pending fragment transactions first; returns null if no fragment carries that tag.
        ShadowLooper.idleMainLooper();
        return (Main_ContentView) main.getSupportFragmentManager().findFragmentByTag(key);
    }

    /** The activity the given one started last, with its request code; the record is then cleared. */
    static IntentForResult started(Activity a) {
        // Takes the most recent start-for-result record, including its request code.
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // Fails loudly instead of passing a null on to the caller.
        assertNotNull("nothing started", r);
        // Later calls start from an empty record, so an older start cannot be mistaken for a new
        // one.
        shadowOf(a).clearNextStartedActivities();
        return r;
    }

    /** The host's camera app, which answers IMAGE_CAPTURE. */
    static void installCamera(Context ctx) {
        // A made-up component that only has to resolve; the file chooser looks for an activity
        // handling IMAGE_CAPTURE.
        ComponentName cam = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(cam);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit intents resolve only against filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(cam, filter);
    }

    /** What the WebView tells its client once the page has loaded. */
    static void pageLoaded(WebView wv) {
        // The javascript: URLs the app loads later replace this value, so the page URL is read
        // first.
        String url = shadowOf(wv).getLastLoadedUrl();
        // Started and then finished, in the order a real WebView reports a load.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
    }

    /** The back key, pressed and released. */
    static void back(Activity a) {
        // Down and then up, the pair a real key press sends, so the activity's back handling runs
        // as on a device.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Lets the drawer's slide run (its animation steps in computeScroll, which only drawing calls). */
    static void settleDrawer(Activity_Main main) {
        // 20 steps of 50 ms give the drawer one second of simulated time to finish sliding.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // Robolectric does not draw, so computeScroll is called by hand to advance the
            // drawer's scroller.
            main.mDrawerLayout.computeScroll();
        }
    }

    /**
     * Opens a page through the newpage command. pkey names its parent page for the back key;
     * extflag is passed as a number.
     */
    static void newPage(WebView from, String key, String pkey, int extflag) {
        load(from, url(ServerUrlCls.shareInstance().getServerUrlStr() + key + ".html", "newpage", "",
                b64("{\"key\":\"" + key + "\",\"title\":\"页" + key + "\",\"rbutton\":\"refresh\",\"initfun\":\"\",\"pkey\":\"" + pkey + "\",\"extflag\":" + extflag + "}")));
        // The new fragment is added by a transaction; idling commits it so page() can find it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Rows whose flag is 2 are the menu's page rows, collected in the order the menu holds them.
     */
    static List<String> openPages(Activity_Main main) {
        List<String> keys = new ArrayList<>();
        for (CommonCls.TKeyValue kv : main.menu_data) {
            if (kv.flag == 2) keys.add(kv.keyValue);
        }
        return keys;
    }

    /**
     * Clicks the menu row whose keyValue matches, using a freshly built row view the way a tap on
     * the list would.
     */
    static void clickMenu(Activity_Main main, String key) {
        for (int i = 0; i < main.menu_data.size(); i++) {
            if (main.menu_data.get(i).keyValue.equals(key)) {
                main.mDrawerList.performItemClick(main.menu_adapter.getView(i, null, main.mDrawerList), i, i);
                return;
            }
        }
        // A key with no menu row fails the test instead of doing nothing.
        throw new AssertionError("no menu row " + key);
    }

    /**
     * Builds and starts the modal activity from the intent that the given activity started last.
     */
    static Main_ModalView modal(Activity from) {
        return Robolectric.buildActivity(Main_ModalView.class, started(from).intent).setup().get();
    }

    // ---- 任务 ----

    /** Drawer menu with the user's header and avatar, privacy, close all, reload, back key and exit. */
    @Test
    public void mainShell() {
        // The avatar is fetched from the server on another thread, so the test polls until the
        // bitmap is set.
        TestSupport.waitFor(() -> main.bitmap_UserImage != null);   // 头像经 httpUnits.getBitmap 从服务器取得
        // Position 0 of the menu adapter is the header with the user's code, name and avatar.
        View header = main.menu_adapter.getView(0, null, main.mDrawerList);
        assertEquals("admin", ((TextView) header.findViewById(R.id.textview_usercode)).getText().toString());
        assertEquals("管理员", ((TextView) header.findViewById(R.id.textview_username)).getText().toString());
        // Tapping the avatar puts the user's picture URL first in Activity_ImageShow.myUrls and
        // starts that viewer.
        header.findViewById(R.id.image_ico).performClick();
        assertEquals(CommonInfo.userInfo.picture, Activity_ImageShow.myUrls.get(0).keyValue);
        assertEquals(Activity_ImageShow.class.getName(), started(main).intent.getComponent().getClassName());
        // The header's other area opens the server's About page, passed in the iUrl extra.
        header.findViewById(R.id.layout_ico).performClick();
        assertTrue(started(main).intent.getStringExtra("iUrl").endsWith("/ygj/mobile/About.html"));

        clickMenu(main, "privacy");
        assertEquals(CommonInfo.PrivacyPath, started(main).intent.getStringExtra("iUrl"));

        // p1 becomes the only page row in the menu (home has none), and opening it hides home.
        newPage(home.mid_webview, "p1", "home", 0);
        assertEquals(List.of("p1"), openPages(main));
        assertTrue(home.isHidden());
        clickMenu(main, "home");
        ShadowLooper.idleMainLooper();
        assertFalse(home.isHidden());
        clickMenu(main, "p1");
        ShadowLooper.idleMainLooper();
        assertTrue(home.isHidden());
        // Back on p1 returns to its parent, home; the switch is polled because it may be posted.
        back(main);                                                  // p1 的上级是首页
        TestSupport.waitFor(() -> !home.isHidden());
        // On home, with no parent left, the back key opens the drawer instead.
        back(main);                                                  // 首页上返回键开关菜单
        settleDrawer(main);
        assertTrue(main.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
        // With the drawer open, the content frame is pushed right by exactly the drawer list's
        // width.
        assertEquals(main.mDrawerList.getWidth(), ((FrameLayout.LayoutParams) main.content_Frame.getLayoutParams()).leftMargin);

        // Closing all pages asks first; the dialog's wording is checked exactly.
        clickMenu(main, "closeall");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("要关闭已打开的 2 页吗?", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // The message sits two levels inside a height-limited box, which is the view measured
        // below.
        TextView message = dialog.findViewById(R.id.dialog_message);     // 限高框 (MaxHeightView) 里的长文
        View box = (View) message.getParent().getParent();
        message.setText("第一行\n".repeat(80));
        // 80 lines with an UNSPECIFIED height, as a scrolling parent would measure it, must still
        // fit within 60% of the screen height.
        box.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(box.getMeasuredHeight() <= 0.6f * main.getResources().getDisplayMetrics().heightPixels);   // 高不限 (滚动的父视图) 也守上限
        // Measured again at width 300, the message takes the new width instead of keeping the
        // earlier 600.
        box.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, message.getMeasuredWidth());                   // 后来更窄 (转屏): 照新的宽度
        // Confirming removes every page row, shows home and reloads index.html on it.
        dialog.findViewById(R.id.dialog_positive).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), openPages(main));
        assertFalse(home.isHidden());
        assertTrue(shadowOf(home.mid_webview).getLastLoadedUrl().endsWith("/ygj/mobile/index.html"));   // 清空后重载

        // Makes the last loaded URL something else, so the check below can pass only once the
        // reload has really happened.
        home.mid_webview.loadUrl("javascript:x()");
        // Reload logs in again first, which is why the index.html load is polled.
        clickMenu(main, "reload");                                   // 重新登录后重载当前页
        TestSupport.waitFor(() -> shadowOf(home.mid_webview).getLastLoadedUrl().endsWith("/ygj/mobile/index.html"));

        // Exit finishes the main activity, returns to the login screen, and clears the user code
        // in the background.
        clickMenu(main, "exit");
        assertTrue(main.isFinishing());
        assertEquals(Activity_Login.class.getName(), started(main).intent.getComponent().getClassName());
        TestSupport.waitFor(() -> CommonInfo.userInfo.userCode.isEmpty());
    }

    /** The content page loads the server's page, tells it the user, title bar, nav auto-hide, input bar, file input. */
    @Test
    public void contentPage() throws Exception {
        WebView wv = home.mid_webview;
        // The home page loads index.html from the configured server.
        assertEquals(ServerUrlCls.shareInstance().getServerUrlStr() + "index.html", shadowOf(wv).getLastLoadedUrl());
        pageLoaded(wv);
        String js = shadowOf(wv).getLastLoadedUrl();              // didFinishLoad('{"topBarHeight":..,"userInfo":"<b64>",..}')
        // Line breaks are removed before parsing; userInfo inside is Base64, which may be wrapped
        // across lines.
        JSONObject loaded = new JSONObject(arg(js, "didFinishLoad").replace("\n", ""));
        assertEquals("admin", new JSONObject(new String(Base64.decode(loaded.getString("userInfo"), Base64.DEFAULT), StandardCharsets.UTF_8)).getString("userCode"));
        // A page from another host gets the same didFinishLoad call, but with empty userInfo and
        // clientInfo.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://other.example/news.html");   // 用户点开的别家网页
        loaded = new JSONObject(arg(shadowOf(wv).getLastLoadedUrl(), "didFinishLoad"));
        assertEquals("", loaded.getString("userInfo"));
        assertEquals("", loaded.getString("clientInfo"));

        // Tapping the title sends the title text with the user's name in brackets; the right
        // button sends rightBtnClick(1).
        home.title_text.performClick();
        assertEquals("javascript:titleclick(\"主页(管理员)\")", shadowOf(wv).getLastLoadedUrl());
        home.title_menubtn.performClick();
        assertEquals("javascript:rightBtnClick(1)", shadowOf(wv).getLastLoadedUrl());

        // Bit 0 of extFlag marks the navigation bar as hidden; home starts with it set.
        assertEquals(1, home.pageParameters.extFlag & 1);            // 首页 extFlag 3: 导航条自动隐藏
        // Scrolled to 500, past the title bar's height, the bar shows and bit 0 is cleared; back
        // at 40 it is set again.
        wv.scrollTo(0, 500);                                         // 滚过标题条高度: 显示
        assertEquals(0, home.pageParameters.extFlag & 1);
        wv.scrollTo(0, 40);                                          // 回到标题条高度内: 隐藏
        assertEquals(1, home.pageParameters.extFlag & 1);

        // hidden "0" shows the input bar; the goback name gotMaterial receives the result of the
        // text sent from it.
        cmd(wv, "inputBarShow", "gotMaterial", "{\"hidden\":\"0\",\"bottommargin\":\"10\"}");
        assertEquals(View.VISIBLE, home.inputbarView.getVisibility());
        home.inputbarView_edittext.setText("6901234567892");
        home.inputbarView_btnsend.performClick();
        // The lookup goes through the server, so the answer is awaited. Index 3 is what the test
        // server returns for this barcode.
        TestSupport.waitFor(() -> shadowOf(wv).getLastLoadedUrl().startsWith("javascript:gotMaterial"));
        assertEquals("3", json(shadowOf(wv).getLastLoadedUrl(), "gotMaterial").getString("materialIndex"));

        // Without an activity that answers IMAGE_CAPTURE, the chooser would offer no camera
        // intent.
        installCamera(main);
        Uri[][] chosen = new Uri[1][];
        // Returning true means the app takes over the callback; chosen receives the URIs once a
        // result arrives.
        assertTrue(shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, uris -> chosen[0] = uris, null));
        IntentForResult chooser = started(main);
        // The camera capture intent is offered as the chooser's first initial intent.
        Intent camera = ((Intent[]) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // An OK result with no data means a photo came from the camera. The app then answers with
        // the file it handed to the camera, which lies in the app's file folder.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);   // 相机拍好, 写入了给它的文件
        assertTrue(chosen[0][0].getPath().startsWith(Common_File.GetFileDir("")));
    }

    /** Information commands: each answer reaches the page's goback function. */
    @Test
    public void infoCommands() throws Exception {
        WebView wv = home.mid_webview;
        // sendinfo only shows its text as a toast and sends no answer.
        cmd(wv, "sendinfo", "", "保存成功");
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Each answer is Base64 JSON passed to the goback function named in the URL.
        assertEquals("管理员", json(cmd(wv, "getuserinfo", "fu", ""), "fu").getString("userName"));
        assertEquals(CommonInfo.curSettingItem.server_url, json(cmd(wv, "getsettinginfo", "fs", ""), "fs").getString("server_url"));
        assertEquals("android", json(cmd(wv, "getversion", "fv", ""), "fv").getString("systemname"));

        // setsubtitle replaces the subtitle set by settitle, while settitle's title stays.
        cmd(wv, "settitle", "", "{\"title\":\"销售单\",\"subtitle\":\"草稿\"}");
        cmd(wv, "setsubtitle", "", "{\"subtitle\":\"已审核\"}");
        assertEquals("销售单", home.title_text.getText().toString());
        assertEquals("已审核", home.subtitle_text.getText().toString());
        // naveffecthidden answers the flag as plain text, not in Base64.
        assertEquals("javascript:fn(\"0\")", cmd(wv, "naveffecthidden", "fn", "{\"flag\":\"0\"}"));

        // copytoclipboard answers with the same text in Base64 and also puts it on the system
        // clipboard.
        assertEquals("单号 A-1", decoded(cmd(wv, "copytoclipboard", "fc", "单号 A-1"), "fc"));
        assertEquals("单号 A-1", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        // openwebbrowser answers with the URL and starts an ACTION_VIEW intent for it.
        assertEquals("https://www.example.com/", decoded(cmd(wv, "openwebbrowser", "fo", "https://www.example.com/"), "fo"));
        Intent browser = started(main).intent;
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/", browser.getDataString());

        // Logging in again talks to the server, so the answer arrives later; it carries the login
        // result as Base64 JSON.
        cmd(wv, "checkLogin", "fl", "");                             // 会话内重新登录, 回答登录结果 (Base64)
        TestSupport.waitFor(() -> shadowOf(wv).getLastLoadedUrl().startsWith("javascript:fl"));
        assertTrue(decoded(shadowOf(wv).getLastLoadedUrl(), "fl").contains("\"userCode\":\"admin\""));

        // Without the camera permission the app asks for it first and answers only once the
        // request's result comes in.
        cmd(wv, "checkPermission", "fk", "{}");                      // 相机权限: 先申请, 结果回来后回答
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric shows no permission dialog, so the result is delivered by hand with the
        // app's request code and a granted (0) result.
        main.onRequestPermissionsResult(Activity_Main.REQUEST_CODE_ChkPermissions2, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        // The answer calls the goback function with no argument.
        assertEquals("javascript:fk()", shadowOf(wv).getLastLoadedUrl());

        // The test server reports version 2 against the app's 1, so a checking dialog is shown
        // first and then an update prompt with an OK button.
        cmd(wv, "checkupdate", "", "");                              // 服务器上版本 2, 本机 1
        // 先显示"检查中", 再显示带确定按钮的更新提示
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive) != null);
    }

    /** Navigation commands: newpage, toBackView, modalpage opened as a page, modalpagereturn, logout. */
    @Test
    public void navigationCommands() throws Exception {
        // Pages and commands must come from the configured server; the other-host tests rely on
        // this.
        String base = ServerUrlCls.shareInstance().getServerUrlStr();
        // initfun is itself Base64 inside the JSON; the page keeps it decoded and runs it once
        // loading has finished.
        load(home.mid_webview, url(base + "bill.html", "newpage", "",
                b64("{\"key\":\"bill\",\"title\":\"单据\",\"rbutton\":\"menu\",\"initfun\":\"" + b64("initBill(1)") + "\",\"pkey\":\"home\"}")));
        Main_ContentView bill = page(main, "bill");
        assertEquals(base + "bill.html", shadowOf(bill.mid_webview).getLastLoadedUrl());
        assertEquals("initBill(1)", bill.pageParameters.initFun);   // 载入完成后执行

        // extflag 8 opens the modal page as a fragment in the main activity, not as a separate
        // activity.
        load(bill.mid_webview, url(base + "pick.html", "modalpage", "picked",     // extflag 8: 模态页开在主界面上
                b64("{\"key\":\"pick\",\"title\":\"选择\",\"rbutton\":\"\",\"initfun\":\"\",\"extflag\":8}")));
        Main_ContentView pick = page(main, "pick");
        assertTrue(bill.isHidden());
        // While that page is open the drawer is locked shut; returning unlocks it.
        assertEquals(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED, main.mDrawerLayout.getDrawerLockMode(Gravity.LEFT));
        // The returned value is passed through as given: picked receives the same Base64 text that
        // came in as para0.
        load(pick.mid_webview, url(base + "javascript.html", "modalpagereturn", "", "c2t1LTE="));
        TestSupport.waitFor(() -> !bill.isHidden());
        assertEquals("javascript:picked(\"c2t1LTE=\")", shadowOf(bill.mid_webview).getLastLoadedUrl());
        assertEquals(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_UNLOCKED, main.mDrawerLayout.getDrawerLockMode(Gravity.LEFT));

        // para0 here is plain JavaScript, which the parent page runs after the app switches back
        // to it.
        cmd(bill.mid_webview, "toBackView", "", "refreshList()");   // 回上级页并在那里执行
        ShadowLooper.idleMainLooper();
        assertFalse(home.isHidden());
        assertEquals("javascript:refreshList()", shadowOf(home.mid_webview).getLastLoadedUrl());

        // logout finishes the main activity (polled) and starts the login screen.
        cmd(home.mid_webview, "logout", "", "");
        TestSupport.waitFor(() -> main.isFinishing());
        assertEquals(Activity_Login.class.getName(), started(main).intent.getComponent().getClassName());
    }

    /** The modal page answers the same commands; a nested modal's value returns to its opener, then to the page. */
    @Test
    public void modalPage() throws Exception {
        String base = ServerUrlCls.shareInstance().getServerUrlStr();
        // Without extflag 8, modalpage starts a Main_ModalView activity; gotCustomer is the
        // opener's goback for its result.
        load(home.mid_webview, url(base + "customer.html", "modalpage", "gotCustomer",
                b64("{\"key\":\"customer\",\"title\":\"客户\",\"rbutton\":\"menu\",\"initfun\":\"" + b64("initCustomer()") + "\"}")));
        Main_ModalView customer = modal(main);
        WebView wv = customer.mid_webview;
        assertEquals(base + "customer.html", shadowOf(wv).getLastLoadedUrl());
        assertEquals("客户", customer.title_text.getText().toString());
        // rbutton "menu" shows the menu button and hides the refresh button.
        assertEquals(View.VISIBLE, customer.title_menubtn.getVisibility());
        assertEquals(View.GONE, customer.title_refreshbtn.getVisibility());
        pageLoaded(wv);
        assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("javascript:didFinishLoad('{"));
        // After a page from another host has loaded, it gets no user info, and its command below
        // is ignored: the last URL stays as it was.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://other.example/news.html");   // 别家网页: 不给用户信息, 不回答命令
        String shown = shadowOf(wv).getLastLoadedUrl();
        assertEquals("", new JSONObject(arg(shown, "didFinishLoad")).getString("userInfo"));
        assertEquals(shown, load(wv, url("http://other.example/javascript.html", "getuserinfo", "fu", "")));

        assertEquals("admin", json(cmd(wv, "getuserinfo", "fu", ""), "fu").getString("userCode"));
        cmd(wv, "settitle", "", "{\"title\":\"选择客户\"}");
        customer.title_text.performClick();
        assertEquals("javascript:titleclick(\"选择客户\")", shadowOf(wv).getLastLoadedUrl());
        assertEquals("javascript:fn(\"1\")", cmd(wv, "naveffecthidden", "fn", "{\"flag\":\"1\"}"));

        load(wv, url(base + "address.html", "modalpage", "gotAddress",
                b64("{\"key\":\"address\",\"title\":\"地址\",\"rbutton\":\"\",\"initfun\":\"\"}")));
        // A modal opened from a modal reports back to that modal, which is recorded as its
        // delegate.
        Main_ModalView address = modal(customer);
        assertEquals(customer, address.delegate);
        // Returning closes the inner modal and calls the opener's gotAddress with the value
        // unchanged.
        load(address.mid_webview, url(base + "javascript.html", "modalpagereturn", "", "YWRkcg=="));
        assertTrue(address.isFinishing());
        assertEquals("javascript:gotAddress(\"YWRkcg==\")", shadowOf(wv).getLastLoadedUrl());

        load(wv, url(base + "address.html", "modalpage", "gotAddress",     // 返回键关闭的下一层也回答它的上层
                b64("{\"key\":\"address\",\"title\":\"地址\",\"rbutton\":\"\",\"initfun\":\"\"}")));
        Main_ModalView again = modal(customer);
        // Closing with the back key still answers the opener, with an empty value.
        back(again);
        assertTrue(again.isFinishing());
        assertEquals("javascript:gotAddress(\"\")", shadowOf(wv).getLastLoadedUrl());

        // The outer modal's return reaches the home page's gotCustomer, because home opened it.
        load(wv, url(base + "javascript.html", "modalpagereturn", "", "Y3VzdA=="));
        assertTrue(customer.isFinishing());
        assertEquals("javascript:gotCustomer(\"Y3VzdA==\")", shadowOf(home.mid_webview).getLastLoadedUrl());
    }

    /** The modal's scan and print commands open the same screens, and the scanners' results reach its goback. */
    @Test
    public void modalScanAndPrintCommands() throws Exception {
        String base = ServerUrlCls.shareInstance().getServerUrlStr();
        load(home.mid_webview, url(base + "stock.html", "modalpage", "", b64("{\"key\":\"stock\",\"title\":\"盘点\",\"rbutton\":\"\",\"initfun\":\"\"}")));
        Main_ModalView stock = modal(main);
        WebView wv = stock.mid_webview;

        cmd(wv, "scancode", "gotCode", "");
        IntentForResult scan = started(stock);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // 1001 is the result code this scan uses; the code read is answered in Base64 to gotCode.
        shadowOf(stock).receiveResult(scan.intent, 1001, new Intent().putExtra("result", "6901234567892"));
        assertEquals("6901234567892", decoded(shadowOf(wv).getLastLoadedUrl(), "gotCode"));
        String answered = cmd(wv, "scancode", "gotCode", "");
        // A cancelled scan sends no answer, so the last URL stays the one returned when the
        // command was sent.
        shadowOf(stock).receiveResult(started(stock).intent, Activity.RESULT_CANCELED, null);   // 扫码画面没有结果就关了
        assertEquals(answered, shadowOf(wv).getLastLoadedUrl());

        cmd(wv, "scanQrCodeAndFind", "", "");
        scan = started(stock);
        // scanQrCodeAndFind starts the scanner with flag 1, and its result is passed to
        // scanshowmaterialmodalpage instead of a goback.
        assertEquals(1, scan.intent.getIntExtra("flag", 0));
        shadowOf(stock).receiveResult(scan.intent, 1003, new Intent().putExtra("result", "000457").putExtra("flag", 1));
        assertEquals("javascript:scanshowmaterialmodalpage(\"" + b64("000457") + "\")", shadowOf(wv).getLastLoadedUrl());

        // para0 is handed to the scanner unchanged in the para extra; its 1002 result is answered
        // in Base64 to gotMaterials.
        load(wv, url(base + "javascript.html", "scanmaterialcode", "gotMaterials", "eyJrIjoxfQ=="));
        scan = started(stock);
        assertEquals("eyJrIjoxfQ==", scan.intent.getStringExtra("para"));
        shadowOf(stock).receiveResult(scan.intent, 1002, new Intent().putExtra("result", "[3,4]"));
        assertEquals("[3,4]", decoded(shadowOf(wv).getLastLoadedUrl(), "gotMaterials"));

        // The print commands open their screens with the bill number in the BillNo extra;
        // btprintbill opens the Bluetooth print screen.
        cmd(wv, "printbill", "", "{\"billno\":\"XS-1\",\"billstyle\":101}");
        assertEquals("XS-1", started(stock).intent.getStringExtra("BillNo"));
        cmd(wv, "btprintbill", "", "{\"billno\":\"XS-2\",\"billstyle\":101}");
        Intent bt = started(stock).intent;
        assertEquals(Activity_Bluetooth_Print.class.getName(), bt.getComponent().getClassName());
        assertEquals("XS-2", bt.getStringExtra("BillNo"));
        cmd(wv, "printsetting", "", "");
        assertEquals(Activity_PrintSetting.class.getName(), started(stock).intent.getComponent().getClassName());
    }

    // ---- 规则 ----

    /** What the WebView client takes as a command, and how the query is split. */
    @Test
    public void commandParsing() throws Exception {
        WebView wv = home.mid_webview;
        String base = ServerUrlCls.shareInstance().getServerUrlStr();
        // A command seen at onPageStarted is answered too, not only one passed to
        // shouldOverrideUrlLoading.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url(base + "javascript.html", "getuserinfo", "fu", ""), null);
        assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("javascript:fu("));  // 内容页在 onPageStarted 也接命令
        // A normal page URL is left for the WebView to load (false); the command page's name
        // matches in any letter case.
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, base + "list.html?id=5"));
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, base + "JavaScript.html?java=getversion&goback=fv&para0="));
        assertEquals("1.0", json(shadowOf(wv).getLastLoadedUrl(), "fv").getString("appversion"));

        // "好的!" is 7 UTF-8 bytes, so its Base64 ends in "=="; the query split must keep both, or
        // the toast text would not match.
        load(wv, url(base + "javascript.html", "sendinfo", "", b64("好的!")));   // Base64 末尾的 "=" 保留
        assertEquals("好的!", ShadowToast.getTextOfLatestToast());

        String before = shadowOf(wv).getLastLoadedUrl();
        // pickfromlist is taken as a command (true) but is not answered yet; an unknown command is
        // not answered at all.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url(base + "javascript.html", "pickfromlist", "fp",
                b64("{\"pid\":\"1\",\"title\":\"t\",\"items\":\"a,b\",\"ids\":\"1,2\",\"selIdx\":\"0\",\"extFlag\":\"0\"}"))));
        load(wv, url(base + "javascript.html", "nosuchcommand", "fx", ""));
        assertEquals(before, shadowOf(wv).getLastLoadedUrl());       // 未做完的和不认识的命令不回答

        // With an empty goback the command runs, yet nothing is loaded.
        assertEquals(before, load(wv, url(base + "javascript.html", "copytoclipboard", "", b64("A-2"))));   // 空的 goback 读作 "": 不回答
        load(wv, url(base + "pick.html", "modalpage", "picked", b64("{\"key\":\"pick\",\"title\":\"选择\",\"rbutton\":\"\",\"initfun\":\"\",\"extflag\":8}")));
        // An empty return value only switches back to the parent and calls no goback there.
        load(page(main, "pick").mid_webview, url(base + "javascript.html", "modalpagereturn", "", ""));
        TestSupport.waitFor(() -> !home.isHidden());
        assertEquals(before, shadowOf(wv).getLastLoadedUrl());       // 空的返回值: 回上级页, 不调它的 goback
        load(wv, url(base + "stock.html", "modalpage", "", b64("{\"key\":\"stock\",\"title\":\"盘点\",\"rbutton\":\"\",\"initfun\":\"\"}")));
        Main_ModalView stock = modal(main);
        String modalBefore = shadowOf(stock.mid_webview).getLastLoadedUrl();
        assertEquals(modalBefore, cmd(stock.mid_webview, "naveffecthidden", "", "{\"flag\":\"1\"}"));   // 模态页同样
        // A URL with no java parameter is not a command, on the modal page as on the content page.
        assertEquals(modalBefore, load(stock.mid_webview, base + "javascript.html?goback=fx&para0="));       // 没有 java 参数: 不是命令
        assertEquals(before, load(wv, base + "javascript.html?goback=fx&para0="));
        assertEquals(before, load(wv, url("http://other.example/javascript.html", "getuserinfo", "fu", "")));   // 别的主机的页面: 不回答

        // tel: links open the dialler with the same number, instead of being loaded in the page.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "tel:13800138000");
        Intent dial = started(main).intent;
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800138000", dial.getDataString());
    }

    /** How answers are encoded: Base64 of UTF-8 text, with line breaks only where the WebView drops them. */
    @Test
    public void base64Answers() throws Exception {
        WebView wv = home.mid_webview;
        String user = arg(cmd(wv, "getuserinfo", "fu", ""), "fu");
        // The user-info answer is long enough for Base64.DEFAULT to wrap it; the WebView drops the
        // breaks when it runs the javascript: URL.
        assertTrue(user.contains("\n"));                              // Base64.DEFAULT; javascript: URL 去掉换行
        JSONObject u = new JSONObject(new String(Base64.decode(user, Base64.DEFAULT), StandardCharsets.UTF_8));
        // The answer carries the current session id and the password the user logged in with.
        assertEquals(httpUnits.sessionId, u.getString("sessionId"));
        assertEquals("123456", u.getString("userPwd"));
        assertFalse(arg(cmd(wv, "getversion", "fv", ""), "fv").contains("\n"));
        // Empty text and the text "null" are both answered with an empty string.
        assertEquals("", arg(cmd(wv, "copytoclipboard", "fc", ""), "fc"));        // 空文本回答空串
        assertEquals("", arg(cmd(wv, "copytoclipboard", "fc", "null"), "fc"));    // "null" 视同空
        // A short answer is plain one-line Base64, identical to NO_WRAP output.
        assertEquals("javascript:fq(\"" + b64("扫码结果") + "\")", cmd(wv, "copytoclipboard", "fq", "扫码结果"));
    }

    /** The page stack: parents, the menu of open pages, the back key along the parents, and pages hidden but resumed. */
    @Test
    public void pageStackAndBackKey() {
        newPage(home.mid_webview, "list", "home", 0);
        Main_ContentView list = page(main, "list");
        newPage(list.mid_webview, "detail", "list", 0);
        // extflag 4 keeps "scan" out of the menu, so the menu shows detail and list, newest first.
        newPage(list.mid_webview, "scan", "list", 4);                // extflag 4: 不列入菜单
        Main_ContentView detail = page(main, "detail");
        assertEquals(List.of("detail", "list"), openPages(main));   // 新开的在前

        clickMenu(main, "detail");
        ShadowLooper.idleMainLooper();
        assertFalse(detail.isHidden());
        // Back follows each page's pkey: from detail to list, then from list to home.
        back(main);
        TestSupport.waitFor(() -> !list.isHidden());
        assertTrue(detail.isHidden());
        back(main);
        TestSupport.waitFor(() -> !home.isHidden());

        // 从别的 Activity 回来时所有页都 onResume, 隐藏的页不得成为当前页
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        ShadowLooper.idleMainLooper();
        // Back opening the drawer proves home stayed current while list stayed hidden.
        back(main);
        settleDrawer(main);
        assertTrue(main.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
        assertFalse(home.isHidden());
        assertTrue(list.isHidden());
    }

    /** More than 20 open pages: the oldest (home aside) are hidden, cleared and dropped from the menu, keeping 10. */
    @Test
    public void pageLimit() {
        for (int k = 1; k <= 21; k++) {
            // Advancing time by 5 ms gives each page a distinct opening time, so the pages' age
            // order is well defined.
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);   // 每页的打开时间不同
            newPage(home.mid_webview, "p" + k, "home", 0);
        }
        List<String> open = openPages(main);
        // After the 21st page the menu keeps 11 page rows, from p21 down to p11.
        assertEquals(11, open.size());
        assertEquals("p21", open.get(0));
        assertEquals("p11", open.get(10));
        // The dropped p10 was cleared through loadDataWithBaseURL, while p11, still kept, never
        // was.
        assertNotNull(shadowOf(page(main, "p10").mid_webview).getLastLoadDataWithBaseURL());   // 已清空
        assertNull(shadowOf(page(main, "p11").mid_webview).getLastLoadDataWithBaseURL());
    }

    /** A page rebuilt from its saved state, as the system restores it, loads its page again (home has no parent). */
    @Test
    public void pageRestoredFromSavedState() {
        // Saves home's state the way the system would before destroying it.
        Fragment.SavedState state = main.getSupportFragmentManager().saveFragmentInstanceState(home);
        Main_ContentView again = new Main_ContentView();
        again.setInitialSavedState(state);
        // commitNow adds the rebuilt fragment at once, so its title and loaded URL can be checked
        // without idling.
        main.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, again, "again").commitNow();
        assertEquals(home.pageParameters.iTitle, again.pageParameters.iTitle);
        // The restored page loads index.html again, taking its title from the saved state.
        assertTrue(shadowOf(again.mid_webview).getLastLoadedUrl().endsWith("/ygj/mobile/index.html"));
    }
}
