/*
 * Runs the app's login screen, main screen, dialogs and service under Robolectric against a local
 * BusinessServer, and checks both what the user sees (dialogs, toasts, list rows, started intents)
 * and what the server records (its logs, issued SMS codes, sessions). setUp starts a fresh server
 * for each test and builds base from its port, and tearDown stops it. The static helpers read and
 * set views by id, poll for dialogs and toasts through TestSupport.waitFor, tap menu rows, and
 * find login page 3's editable rows by their tag. Each test starts the app, navigates, acts, then
 * waits for the asynchronous result before asserting. Some tests reset static app state
 * (CommonInfo fields, UpdateManager.FCheckedUpdate) so that a check runs again.
 */
package com.rentevik.ygj;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import stubs.BusinessServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs from the app's start against the business server's stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
    /**
     * Mobile number the server holds for the admin user; j3 expects userInfo.mobile to equal it
     * after an SMS login.
     */
    static final String ADMIN_MOBILE = "13800138000";
    /**
     * Reassigned by j9, which restarts the server on the same port, so tearDown stops whichever
     * server is current.
     */
    BusinessServer server;
    /**
     * Loopback URL with no trailing slash; tests append paths such as "/ygj/" to compare with the
     * URLs the app builds.
     */
    String base;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server, so SMS codes, logs and sessions from one test do not carry
        // into the next.
        server = TestSupport.startServer();
        base = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---------------------------------------------------------------- helpers

    static String text(View root, int id) {
        // Casts to TextView, so it reads EditText fields as well, since EditText extends TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Works through the same TextView cast; used mostly to type into EditText fields as a user
     * would.
     */
    static void setText(View root, int id, String s) {
        ((TextView) root.findViewById(id)).setText(s);
    }

    static void settle() {
        // Runs the main-looper tasks due within the next 500 ms of simulated time, so posted UI
        // work such as pager switches and list rebuilds is done before views are read; background
        // threads are not waited for here.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The showing dialog whose message is msg (the app's CustomDialog), or null. */
    static Dialog shown(String msg) {
        // ShadowDialog keeps every dialog ever shown, including dismissed ones, so the isShowing
        // check below filters those out.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs without a dialog_message view yield null here and are skipped.
            TextView t = d.isShowing() ? d.findViewById(R.id.dialog_message) : null;
            if (t != null && t.getText().toString().equals(msg)) return d;
        }
        return null;
    }

    static Dialog waitDialog(String msg) {
        // Polls until a matching dialog is up, then looks it up again to return it; a timeout is
        // left to TestSupport.waitFor.
        TestSupport.waitFor(() -> shown(msg) != null);
        return shown(msg);
    }

    static void waitToast(String msg) {
        // Only the latest toast is compared, so a later toast replacing the expected one before
        // the poll sees it keeps the wait from succeeding.
        TestSupport.waitFor(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Ticks the agreement box first, because emptyFieldsChecked shows that a login tap without it
     * only gives a toast.
     */
    static void loginClick(Activity_Login login) {
        ((CheckBox) login.findViewById(R.id.checkbox_agreement)).setChecked(true);
        login.findViewById(R.id.button_login).performClick();
    }

    static Activity_Main waitMain(Activity_Login login) {
        // The login answer arrives on a background thread, so this waits until the login screen
        // has started an activity before TestSupport.next takes it.
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return TestSupport.next(login, Activity_Main.class);
    }

    /** Taps the main menu's entry with the given key. */
    static void menu(Activity_Main main, String key) {
        // Walks the drawer adapter's items and matches on keyValue; the click gets a view freshly
        // built by the adapter, with both position and id set to the index.
        ListView list = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CommonCls.TKeyValue) list.getAdapter().getItem(i)).keyValue.equals(key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // A key not in the menu fails the test rather than silently tapping nothing.
        fail("no menu entry " + key);
    }

    /** Login page 3: the text field of the row of the given style (0 name, 1 URL, 2 port, 3 bookId). */
    static EditText field(Activity_Login login, int style) {
        // Settles first so the list has laid out its rows, then searches the attached child views
        // instead of adapter.getView, so text set on the returned field goes into the view the
        // screen shows.
        settle();
        ListView list = login.page3_mid_listView;
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof CommonCls.TKeyValue && ((CommonCls.TKeyValue) tag).flag == 0 && ((CommonCls.TKeyValue) tag).style == style) {
                return list.getChildAt(i).findViewById(R.id.list_text_detail);
            }
        }
        // Thrown when no laid-out row has that style, for example when page 3 is not the current
        // page.
        throw new AssertionError("no row " + style);
    }

    /**
     * Sets the four rows in style order; an empty string clears a field, which the validation test
     * uses to provoke each refusal.
     */
    static void fill(Activity_Login login, String name, String url, String port, String bookId) {
        field(login, 0).setText(name);
        field(login, 1).setText(url);
        field(login, 2).setText(port);
        field(login, 3).setText(bookId);
    }

    /** The next activity the given one started for a result, of the given class (earlier plain starts skipped). */
    static ShadowActivity.IntentForResult forResult(android.app.Activity from, Class<?> cls) {
        // Each call consumes entries from the started-for-result queue: entries for other classes
        // are dropped until one for cls appears or the queue runs out.
        ShadowActivity.IntentForResult r;
        do {
            r = shadowOf(from).getNextStartedActivityForResult();
        } while (r != null && !r.intent.getComponent().getClassName().equals(cls.getName()));
        // A null here means no activity of that class was started for a result; the class name is
        // the failure message.
        assertNotNull(cls.getName(), r);
        return r;
    }

    /**
     * Depth-first search returning the first WebView in the view tree, or null; a view that is not
     * a ViewGroup ends the loop at once.
     */
    static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /** Login page 3 for a new entry (page 1 → settings → "+"). */
    static Activity_Login newEntryPage() {
        // The settings tap moves the login pager to page index 1 (the server list), and the add
        // button moves it to index 2, where j7 finds it; settle after each lets the pager switch.
        Activity_Login login = TestSupport.startApp();
        login.findViewById(R.id.title_setting).performClick();
        settle();
        login.page2.findViewById(R.id.title_addbtn).performClick();
        settle();
        return login;
    }

    // ---------------------------------------------------------------- jobs

    /** User code and password, on to the main screen with the user and the avatar in the menu header. */
    @Test
    public void j2_loginByUserCode() {
        // TestSupport.startAndLogin brings the app to the main screen as admin.
        Activity_Main main = TestSupport.startAndLogin();
        // The avatar loads asynchronously; waiting for it means the header built next reflects the
        // finished user data.
        TestSupport.waitFor(() -> main.bitmap_UserImage != null);
        ListView menu = main.findViewById(R.id.left_drawer);
        // Position 0 of the drawer adapter is the header; getView builds a fresh copy of it from
        // the current state.
        View header = menu.getAdapter().getView(0, null, menu);
        assertEquals("admin", text(header, R.id.textview_usercode));
        assertEquals("管理员", text(header, R.id.textview_username));
        // Only the end is checked: the server URL with "/ygj/" followed by a line naming bookId
        // 001 and its account book.
        assertTrue(text(header, R.id.textview_url).endsWith(base + "/ygj/\nbookId=001(总店帐套)"));
        // The login log reaches the server after the main screen opens, so it is polled for.
        TestSupport.waitFor(() -> server.logs().contains("admin 登录系统"));
    }

    /** The SMS code the server sends to the mobile logs the user in. */
    @Test
    public void j3_loginByMobileAndSmsCode() {
        Activity_Login login = TestSupport.startApp();
        // Switches page 1 to mobile login, which shows the mobile and code fields.
        login.findViewById(R.id.text_mlogin).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.linear_mobile).getVisibility());
        setText(login.page1, R.id.edittext_mobile, ADMIN_MOBILE);
        login.findViewById(R.id.button_getcode).performClick();
        // The toast appears only after the server answers, so it is waited for.
        waitToast("验证码已发送到您的手机，请注意查收");
        assertFalse(login.findViewById(R.id.button_getcode).isEnabled());   // locked while "N秒后重发" counts down
        // Reads back the code the server issued for that number and types it as the user would.
        setText(login.page1, R.id.edittext_code, server.lastSmsCode(ADMIN_MOBILE));
        loginClick(login);
        waitMain(login);
        assertEquals("admin", CommonInfo.userInfo.userCode);
        assertEquals(ADMIN_MOBILE, CommonInfo.userInfo.mobile);
    }

    /** Registering a new mobile number, then logging in with it as the dialog hands it over. */
    @Test
    public void j4_registerMobile() {
        Activity_Login login = TestSupport.startApp();
        login.findViewById(R.id.text_register).performClick();
        // The register dialog is shown synchronously by the tap, so the latest dialog is it.
        Dialog reg = ShadowDialog.getLatestDialog();
        assertTrue(reg instanceof Dialog_Register);
        String mobile = "13700137000";
        // The dialog's fields sit in its window's decor view, so setText searches from there.
        setText(reg.getWindow().getDecorView(), R.id.edittext_mobile, mobile);
        reg.findViewById(R.id.button_getcode).performClick();
        // Waits for the server to issue a code for the new number before typing it.
        TestSupport.waitFor(() -> server.lastSmsCode(mobile) != null);
        setText(reg.getWindow().getDecorView(), R.id.edittext_code, server.lastSmsCode(mobile));
        ((CheckBox) reg.findViewById(R.id.checkbox_agreement)).setChecked(true);
        reg.findViewById(R.id.positiveButton).performClick();
        TestSupport.waitFor(() -> !reg.isShowing());
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // On success the dialog leaves the login screen in mobile mode with the new number already
        // typed in.
        assertEquals(View.VISIBLE, login.findViewById(R.id.linear_mobile).getVisibility());
        assertEquals(mobile, text(login.page1, R.id.edittext_mobile));
        loginClick(login);
        waitMain(login);
        // The user code of the newly registered account is expected to be the mobile number
        // itself.
        assertEquals(mobile, CommonInfo.userInfo.userCode);
    }

    /** The connection test shows the server's answer, or the failure once the server is gone. */
    @Test
    public void j5_connectionTest() {
        Activity_Login login = TestSupport.startApp();
        login.findViewById(R.id.button_test).performClick();
        // Closes the success dialog so its message is not taken for the later result.
        waitDialog("连接成功").findViewById(R.id.dialog_negative).performClick();
        // With the server stopped, the second test button is expected to report a failure.
        server.stop();
        login.findViewById(R.id.button_test2).performClick();
        TestSupport.waitFor(() -> {
            TextView t = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
            // Only the prefix is fixed; the failure detail after the space depends on the error.
            return t.getText().toString().startsWith("连接测试失败 ");
        });
    }

    /** Login page 2 lists the kept servers; tapping one makes it current, and the next call goes to it. */
    @Test
    public void j6_serverList() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Adds a second entry that points at the same server but at account book 002.
        SQLiteFunction.ServerScheme_save(ctx, "", new CommonCls.TSettingItem("分店", base + "/ygj", 80, "002", 0, 0, 0, 0));
        Activity_Login login = TestSupport.startApp();
        login.findViewById(R.id.title_setting).performClick();
        settle();
        // Index 1 is the server list page.
        assertEquals(1, login.viewpager.getCurrentItem());
        ListView list = login.page2_mid_listView;
        // The test expects the current entry at adapter position 1 and the other kept entries from
        // position 3 on.
        View cur = list.getAdapter().getView(1, null, list), other = list.getAdapter().getView(3, null, list);
        assertEquals("127.0.0.1", text(cur, R.id.list_text_title));
        assertEquals("分店", text(other, R.id.list_text_title));
        // The detail line shows the URL with a trailing slash added and the bookId as a query
        // parameter.
        assertEquals(base + "/ygj/?bookId=002", text(other, R.id.list_text_detail));
        // Tapping the row makes it the default in SQLite, and row 1 is then rebuilt to show it.
        list.performItemClick(other, 3, 3);
        assertEquals("分店", SQLiteFunction.ServerScheme_getDef(ctx));
        assertEquals("分店", text(list.getAdapter().getView(1, null, list), R.id.list_text_title));
        login.page2.findViewById(R.id.title_backbtn).performClick();
        login.findViewById(R.id.button_test).performClick();
        // The bracketed book number in the answer shows that the connection test used the newly
        // chosen entry.
        waitDialog("连接成功 [ 002 ]");
    }

    /** A new entry on login page 3, its account book chosen from the server, saved, shared as a QR code. */
    @Test
    public void j7_serverEditorNewEntry() {
        Activity_Login login = newEntryPage();
        assertEquals(2, login.viewpager.getCurrentItem());
        assertEquals("默认", field(login, 0).getText().toString());
        assertEquals("http://", field(login, 1).getText().toString());
        // bookId is left empty here and chosen from the server's list below.
        fill(login, "分店", base + "/ygj/", "80", "");
        View book = (View) field(login, 3).getParent();
        // The button on the bookId row asks the server for its account books and shows them in a
        // list dialog.
        book.findViewById(R.id.list_button).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list) != null);
        ListView books = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        assertEquals("分店帐套[002]", books.getAdapter().getItem(1).toString());
        books.performItemClick(books.getAdapter().getView(1, null, books), 1, 1);
        // Lets the row update with the chosen book before the field is read.
        settle();
        assertEquals("002", field(login, 3).getText().toString());
        login.findViewById(R.id.button_save).performClick();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // Reads the saved entry back from SQLite by its name.
        CommonCls.TSettingItem saved = SQLiteFunction.ServerScheme_getContent(login, "分店");
        assertEquals(base + "/ygj/", saved.server_url);
        assertEquals("002", saved.server_bookId);
        // the entry as a QR code, handed to the share sheet
        assertEquals("分店," + base + "/ygj/,80,002,", login.page3_myContentStr);
        ListView rows = login.page3_mid_listView;
        // Row 5 carries the share control for the entry's QR code.
        rows.getAdapter().getView(5, null, rows).findViewById(R.id.list_textshare).performClick();
        Intent chooser = shadowOf(login).getNextStartedActivity();
        // The started intent is a chooser wrapping an ACTION_SEND with the image as a content URI
        // stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    /** An entry filled by scanning a shared code, saved, renamed, reset to defaults, deleted; "new" copies an entry. */
    @Test
    public void j7_serverEditorScanEditDelete() {
        // With camera permission already granted, the scan button starts CaptureActivity directly
        // instead of asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Context ctx = RuntimeEnvironment.getApplication();
        Activity_Login login = newEntryPage();
        login.page3.findViewById(R.id.title_scanbtn).performClick();
        ShadowActivity.IntentForResult scan = forResult(login, CaptureActivity.class);
        // Delivers a scan result in the comma form described above under request code 1001; the
        // editor fills its fields from it.
        shadowOf(login).receiveResult(scan.intent, 1001, new Intent().putExtra("result", "扫码," + base + "/ygj/,80,001,"));
        assertEquals("扫码", field(login, 0).getText().toString());
        assertEquals("001", field(login, 3).getText().toString());
        login.findViewById(R.id.button_save).performClick();
        assertEquals("001", SQLiteFunction.ServerScheme_getContent(ctx, "扫码").server_bookId);
        // edit: rename
        field(login, 0).setText("扫码2");
        login.findViewById(R.id.button_save).performClick();
        // A lookup of a missing name returns an item with an empty scheme, so this shows the save
        // renamed the entry instead of copying it.
        assertEquals("", SQLiteFunction.ServerScheme_getContent(ctx, "扫码").server_scheme);
        assertEquals("扫码2", SQLiteFunction.ServerScheme_getContent(ctx, "扫码2").server_scheme);
        // defaults
        login.findViewById(R.id.button_default).performClick();
        assertEquals("扫码2", field(login, 0).getText().toString());
        assertEquals("http://", field(login, 1).getText().toString());
        assertEquals("80", field(login, 2).getText().toString());
        // delete, after the confirmation
        login.findViewById(R.id.button_del).performClick();
        // Deletion only happens after the confirmation dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals("", SQLiteFunction.ServerScheme_getContent(ctx, "扫码2").server_scheme);
        settle();
        // After deleting, the pager is back on the server list.
        assertEquals(1, login.viewpager.getCurrentItem());
        // new: the current entry's values under another name
        ListView list = login.page2_mid_listView;
        // The button on row 1 opens the current entry in the editor.
        list.getAdapter().getView(1, null, list).findViewById(R.id.list_button).performClick();
        assertEquals("127.0.0.1", field(login, 0).getText().toString());
        // The add button keeps the loaded values, so saving under a new name creates a second
        // entry and leaves the original one as it was.
        login.findViewById(R.id.button_add).performClick();
        field(login, 0).setText("副本");
        login.findViewById(R.id.button_save).performClick();
        assertEquals(base + "/ygj/", SQLiteFunction.ServerScheme_getContent(ctx, "副本").server_url);
        assertEquals(base + "/ygj/", SQLiteFunction.ServerScheme_getContent(ctx, "127.0.0.1").server_url);
    }

    /** The privacy policy and the user agreement from the login screen, pages the server serves. */
    @Test
    public void j8_privacyAndAgreementPages() throws Exception {
        Activity_Login login = TestSupport.startApp();
        login.findViewById(R.id.text_privacy).performClick();
        Intent privacy = shadowOf(login).getNextStartedActivity();
        // The privacy link opens Main_ModalView; building it from that intent checks which URL its
        // WebView loads.
        assertEquals(Main_ModalView.class.getName(), privacy.getComponent().getClassName());
        Main_ModalView modal = Robolectric.buildActivity(Main_ModalView.class, privacy).setup().get();
        assertEquals(CommonInfo.PrivacyPath, shadowOf(webView(modal.getWindow().getDecorView())).getLastLoadedUrl());
        // A direct GET shows that the server itself serves the page the view points at.
        assertTrue(httpUnits.doGet(CommonInfo.PrivacyPath).contains("隐私政策"));
        login.findViewById(R.id.text_agreement).performClick();
        // The agreement link passes its URL in the "iUrl" extra.
        assertEquals(CommonInfo.AgreementPath, shadowOf(login).getNextStartedActivity().getStringExtra("iUrl"));
        assertTrue(httpUnits.doGet(CommonInfo.AgreementPath).contains("用户协议"));
    }

    /** With the privacy box off, the consent screen comes first; consent is kept, refusal closes the login screen. */
    @Test
    public void j8_privacyConsentScreen() {
        // The flag is static, so the finally block sets it back to true for the tests that follow.
        CommonInfo.chkPrivacyBox = false;
        try {
            Activity_Login login = TestSupport.startApp();
            // On start the login screen asks for consent by starting App_Privacy for a result.
            ShadowActivity.IntentForResult ask = forResult(login, App_Privacy.class);
            App_Privacy privacy = Robolectric.buildActivity(App_Privacy.class, ask.intent).setup().get();
            assertEquals(CommonInfo.PrivacyPath, shadowOf(privacy.mid_webview).getLastLoadedUrl());
            privacy.findViewById(R.id.btn_ok).performClick();
            assertTrue(privacy.isFinishing());
            // Robolectric does not route results between separately built activities, so the
            // consent result is handed back by hand.
            shadowOf(login).receiveResult(ask.intent, shadowOf(privacy).getResultCode(), shadowOf(privacy).getResultIntent());
            // Consent is kept in the "privacy" flag of the settings_info preferences.
            assertTrue(login.getSharedPreferences("settings_info", Context.MODE_PRIVATE).getBoolean("privacy", false));
            // kept: the next start does not ask again; the footer asks, and refusing closes the screen
            shadowOf(login).clearNextStartedActivities();
            Activity_Login again = TestSupport.startApp();
            // With consent stored, a second start launches nothing.
            assertNull(shadowOf(again).getNextStartedActivity());
            again.findViewById(R.id.foot_companyname).performClick();
            ask = forResult(again, App_Privacy.class);
            privacy = Robolectric.buildActivity(App_Privacy.class, ask.intent).setup().get();
            privacy.findViewById(R.id.btn_cancel).performClick();
            // The refusal result is handed back the same way as above; the login screen is then
            // finishing.
            shadowOf(again).receiveResult(ask.intent, shadowOf(privacy).getResultCode(), shadowOf(privacy).getResultIntent());
            assertTrue(again.isFinishing());
        } finally {
            CommonInfo.chkPrivacyBox = true;
        }
    }

    /** After the server lost the session, the re-login before a log write and the menu's reload make a new one. */
    @Test
    public void j9_reLogin() throws Exception {
        Activity_Main main = TestSupport.startAndLogin();
        int port = server.getPort();
        server.stop();
        // The restarted server on the same port has no sessions, so the app's current session is
        // unknown to it.
        server = BusinessServer.start(port, new File("stubs/server"));
        // The page URL comes from the app's current server URL, so it points at the restarted
        // server.
        String url = ServerUrlCls.shareInstance().getServerUrlStr() + "bill.html";
        main.toContentView("bill", "销售单", "", "", url, "", 0, 1, "home");
        // The open log reaching the new server shows that the app logged in again before writing
        // it.
        TestSupport.waitFor(() -> server.logs().contains("admin 打开[销售单]"));
        WebView page = ((Main_ContentView) main.getSupportFragmentManager().findFragmentByTag("bill")).mid_webview;
        // Blanking the page first means the wait below only passes once the menu's reload loads
        // the bill URL again.
        page.loadUrl("about:blank");
        menu(main, "reload");
        TestSupport.waitFor(() -> url.equals(shadowOf(page).getLastLoadedUrl()));
    }

    /** Log writes reach the server; a user outside the server's login time is told so and logged out. */
    @Test
    public void j10_logAndLoginTimeRestriction() {
        // The "night" account is the one the server holds outside its permitted login time.
        Activity_Main main = TestSupport.login(TestSupport.startApp(), "night", "654321");
        TestSupport.waitFor(() -> server.logs().contains("night 登录系统"));
        main.toContentView("bill", "销售单", "", "", ServerUrlCls.shareInstance().getServerUrlStr() + "bill.html", "", 0, 1, "home");
        waitDialog("该用户当前时间不允许登录").findViewById(R.id.dialog_positive).performClick();
        // The open log is written before the refusal dialog appears.
        assertTrue(server.logs().contains("night 打开[销售单]"));
        TestSupport.waitFor(main::isFinishing);
        TestSupport.next(main, Activity_Login.class);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);   // the alert's own 30 s exit is spent by OK
        // After the 30 s of simulated time, no second login screen has been started.
        assertNull(shadowOf(main).getNextStartedActivity());
        // The logout reaches the server after the screen closes, so it is polled for.
        TestSupport.waitFor(() -> server.logs().contains("night 退出"));
    }

    /** The menu's exit logs out on the server and goes back to the login screen. */
    @Test
    public void j11_logout() {
        Activity_Main main = TestSupport.startAndLogin();
        menu(main, "exit");
        assertTrue(main.isFinishing());
        TestSupport.next(main, Activity_Login.class);
        // The logged-in flag is cleared asynchronously; afterwards the user code is empty.
        TestSupport.waitFor(() -> CommonInfo.userInfo.logined == 0);
        assertEquals("", CommonInfo.userInfo.userCode);
        assertTrue(server.logs().contains("admin 退出"));
        // A log write sent after logout is answered with status 99, which shows the server dropped
        // the session.
        CommonCls.TOuter o = httpUnits.doPost(CommonInfo.server_fullurl + "service/bus_WriteBssLog", new HashMap<>());
        assertTrue(o.s, o.s.contains("\"status\":99"));   // the session is gone on the server
    }

    /** The main screen's start finds a newer version; the download shows progress and goes to the installer. */
    @Test
    public void j12_updateDownloadInstall() throws Exception {
        // The static flag otherwise stays set after the first check, so it is cleared for the
        // update check to run.
        UpdateManager.FCheckedUpdate = 0;   // a new process checks once
        Activity_Main main = TestSupport.startAndLogin();
        waitDialog("有新版本可以更新...").findViewById(R.id.dialog_positive).performClick();
        CustomDialogProgress download = (CustomDialogProgress) ShadowDialog.getLatestDialog();
        // The main screen finishes, logging the user out, before the installer is started.
        TestSupport.waitFor(main::isFinishing);   // the user is logged out before the install
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.dialog_progressbar)).getProgress());
        File apk = new File(Common_File.GetFileDir(""), "ygj.apk");
        // The downloaded file must match the server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/ygj.apk").toPath()), Files.readAllBytes(apk.toPath()));
        Intent install;
        // Other activities may start first, so entries are skipped until the ACTION_VIEW install
        // intent appears.
        do {
            install = shadowOf(main).getNextStartedActivity();
        } while (install != null && !Intent.ACTION_VIEW.equals(install.getAction()));
        assertNotNull(install);
        // The install intent carries the APK MIME type and a URI from the app's file provider.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(CommonInfo.file_provider, install.getData().getAuthority());
    }

    /** The WeChat QR patterns from the server's system parameters are added to the defaults. */
    @Test
    public void j13_sysParameters() {
        // Resets the QR patterns to the built-in defaults, which leave this code unchanged.
        CommonInfo.initWxQrcodeRegExs();
        String code = "https://wx.example/m?mid=000457";
        assertEquals(code, CommonFunction.chkWxQrcode(code));
        TestSupport.startAndLogin();
        // Four patterns after login, against the two defaults that j13_sysParameterRefused keeps,
        // means the server's patterns were added.
        TestSupport.waitFor(() -> CommonInfo.WxQrcodeRegExs.size() == 4);
        // With the server's pattern in place, only the mid value is extracted.
        assertEquals("000457", CommonFunction.chkWxQrcode(code));
    }

    /** A parameter the server refuses is told on screen; the default patterns stay. */
    @Test
    public void j13_sysParameterRefused() throws Exception {
        // Reflection removes the parameter from the server's data, so the server refuses the app's
        // request for it.
        java.lang.reflect.Field data = BusinessServer.class.getDeclaredField("data");   // 服务器上没有这个参数
        data.setAccessible(true);
        ((org.json.JSONObject) data.get(server)).getJSONObject("sysParameters").remove("WxQrcodeMidRegExs");
        CommonInfo.initWxQrcodeRegExs();
        TestSupport.startAndLogin();
        TestSupport.waitFor(() -> ShadowToast.showedToast("参数不存在"));
        // The refusal leaves the two default patterns in place.
        assertEquals(2, CommonInfo.WxQrcodeRegExs.size());
    }

    /** The heartbeat service is started once the user is in. */
    @Test
    public void j14_backgroundService() {
        Activity_Main main = TestSupport.startAndLogin();
        // Login started BackgroundService; the service is built from that intent and given a start
        // command by hand.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        assertTrue(BackgroundService.heartbeatrunning);
        // The heartbeat state is static, so it is stopped here to keep it out of later tests.
        BackgroundService.stopHeartbeat();
    }

    /** The user and server entry the pages get stay JSON with a quote or backslash in a name or the password. */
    @Test
    public void userInfoWithQuotes() throws Exception {
        java.lang.reflect.Field data = BusinessServer.class.getDeclaredField("data");
        data.setAccessible(true);
        ((org.json.JSONObject) data.get(server)).getJSONArray("users").getJSONObject(0).put("name", "管理员\"甲\"").put("password", "12\\34\"5");
        Context ctx = RuntimeEnvironment.getApplication();
        SQLiteFunction.ServerScheme_save(ctx, "", new CommonCls.TSettingItem("分\"店\"", base + "/ygj", 80, "002", 0, 0, 0, 0));
        // Makes the quoted entry the default, so it is the one the page asks for.
        SQLiteFunction.ServerScheme_setDef(ctx, "分\"店\"");
        Activity_Main main = TestSupport.login(TestSupport.startApp(), "admin", "12\\34\"5");
        WebView wv = MainPagesTest.page(main, "home").mid_webview;
        // Sends getuserinfo through the home page's WebView and parses the reply; values coming
        // back unchanged show the JSON was escaped correctly.
        org.json.JSONObject user = MainPagesTest.json(MainPagesTest.cmd(wv, "getuserinfo", "fu", ""), "fu");
        assertEquals("管理员\"甲\"", user.getString("userName"));
        assertEquals("12\\34\"5", user.getString("userPwd"));
        // The entry name with quotes also survives the getsettinginfo reply.
        assertEquals("分\"店\"", MainPagesTest.json(MainPagesTest.cmd(wv, "getsettinginfo", "fs", ""), "fs").getString("server_scheme"));
    }

    /** A new install gets a new device token for its logins, also where the device has no Widevine ID (as this host). */
    @Test
    public void deviceTokenPerInstall() {
        TestSupport.startAndLogin();
        String first = CommonInfo.Client_TokenB;
        // Clearing the preferences, the cached uuid and MachineSerial leaves the app in the state
        // of a fresh install.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings_info", Context.MODE_PRIVATE).edit().clear().commit();   // 重新安装
        DeviceUuidFactory.uuid = null;
        CommonInfo.MachineSerial = "";
        TestSupport.startAndLogin();
        // The second login must use a different device token than the first.
        assertNotEquals(first, CommonInfo.Client_TokenB);
    }

    // ---------------------------------------------------------------- rules

    /** A wrong password or an unknown user: the server's message in a dialog, no main screen. */
    @Test
    public void loginRefused() {
        Activity_Login login = TestSupport.startApp();
        setText(login.page1, R.id.edittext_userid, "admin");
        setText(login.page1, R.id.edittext_userpwd, "999999");
        loginClick(login);
        // The dialog shows the server's reason after a fixed prefix; each refusal is waited for
        // separately.
        waitDialog("登录失败 密码错误");
        setText(login.page1, R.id.edittext_userid, "nobody");
        loginClick(login);
        waitDialog("登录失败 用户不存在");
        // Neither refused login started the main screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** The login screen closed while its login is on the way: its answer opens no main screen. */
    @Test
    public void loginScreenClosedInFlight() {
        Activity_Login login = TestSupport.startApp();
        setText(login.page1, R.id.edittext_userid, "admin");
        setText(login.page1, R.id.edittext_userpwd, "123456");
        loginClick(login);
        // LoginThreadFlag selects which of the two login threads carries this attempt, so the test
        // waits on the one actually running.
        Thread thread = login.LoginThreadFlag == 1 ? login.page1_FloginthreadB : login.page1_FloginthreadA;
        login.finish();
        // Finishing and destroying while the thread still runs is the case under test.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(login);
        TestSupport.waitFor(() -> !thread.isAlive());
        // Once the thread ends, any tasks it posted are run before checking that nothing was
        // started.
        settle();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** SMS codes: an unknown mobile gets none; a wrong code is refused; a used code is spent. */
    @Test
    public void smsCodeWrongOrSpent() {
        Activity_Login login = TestSupport.startApp();
        login.findViewById(R.id.text_mlogin).performClick();
        setText(login.page1, R.id.edittext_mobile, "13600136000");
        login.findViewById(R.id.button_getcode).performClick();
        // An unknown number gets a dialog, and the code button stays enabled because no countdown
        // starts.
        waitDialog("该手机号未注册");
        assertTrue(login.findViewById(R.id.button_getcode).isEnabled());
        setText(login.page1, R.id.edittext_mobile, ADMIN_MOBILE);
        login.findViewById(R.id.button_getcode).performClick();
        TestSupport.waitFor(() -> server.lastSmsCode(ADMIN_MOBILE) != null);
        String code = server.lastSmsCode(ADMIN_MOBILE);
        // Picks a code sure to differ from the real one: 000001 if the real code is 000000,
        // otherwise 000000.
        setText(login.page1, R.id.edittext_code, code.equals("000000") ? "000001" : "000000");
        loginClick(login);
        waitDialog("登录失败 验证码错误");
        setText(login.page1, R.id.edittext_code, code);
        loginClick(login);
        waitMain(login);
        // A second login screen with the same code is refused, showing that a used code is spent.
        Activity_Login again = TestSupport.startApp();
        again.findViewById(R.id.text_mlogin).performClick();
        setText(again.page1, R.id.edittext_mobile, ADMIN_MOBILE);
        setText(again.page1, R.id.edittext_code, code);
        loginClick(again);
        waitDialog("登录失败 验证码错误");
        // registration checks its own code
        again.findViewById(R.id.text_register).performClick();
        Dialog reg = ShadowDialog.getLatestDialog();
        setText(reg.getWindow().getDecorView(), R.id.edittext_mobile, "13700137000");
        // No code was requested for this number, so 123456 is refused and the dialog stays open.
        setText(reg.getWindow().getDecorView(), R.id.edittext_code, "123456");
        ((CheckBox) reg.findViewById(R.id.checkbox_agreement)).setChecked(true);
        reg.findViewById(R.id.positiveButton).performClick();
        waitDialog("验证码错误");
        assertTrue(reg.isShowing());
    }

    /** The fields the screens check before any call to the server. */
    @Test
    public void emptyFieldsChecked() {
        Activity_Login login = TestSupport.startApp();
        // The checks run in order (agreement box, user code, password), each with its own toast.
        login.findViewById(R.id.button_login).performClick();
        assertEquals("请先勾选\"我已阅读并同意隐私协议和用户协议\"", ShadowToast.getTextOfLatestToast());
        setText(login.page1, R.id.edittext_userid, "");
        loginClick(login);
        assertEquals("请输入用户编号", ShadowToast.getTextOfLatestToast());
        setText(login.page1, R.id.edittext_userid, "admin");
        loginClick(login);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.text_mlogin).performClick();
        login.findViewById(R.id.button_getcode).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        setText(login.page1, R.id.edittext_mobile, "12345");
        login.findViewById(R.id.button_getcode).performClick();
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        // A malformed number gives a different toast on login than on the code button.
        loginClick(login);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        setText(login.page1, R.id.edittext_mobile, ADMIN_MOBILE);
        loginClick(login);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.text_register).performClick();
        Dialog reg = ShadowDialog.getLatestDialog();
        reg.findViewById(R.id.positiveButton).performClick();
        assertEquals("请先勾选\"我已阅读并同意隐私协议和用户协议\"", ShadowToast.getTextOfLatestToast());
        ((CheckBox) reg.findViewById(R.id.checkbox_agreement)).setChecked(true);
        reg.findViewById(R.id.positiveButton).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        setText(reg.getWindow().getDecorView(), R.id.edittext_mobile, ADMIN_MOBILE);
        reg.findViewById(R.id.positiveButton).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // No SMS code issued and an empty log show that none of these taps reached the server.
        assertNull(server.lastSmsCode(ADMIN_MOBILE));
        assertTrue(server.logs().isEmpty());
    }

    /** Server URL building: a port in the URL wins over the port field; 80 is left out; a slash ends it. */
    @Test
    public void serverUrlBuilding() {
        ServerUrlCls urls = ServerUrlCls.shareInstance();
        // A port written in the URL (8080) wins over the port field (80).
        assertEquals("http://1.2.3.4:8080/ygj/", urls.getServerUrlStrB(new CommonCls.TSettingItem("a", "http://1.2.3.4:8080/ygj/", 80, "", 0, 0, 0, 0), false));
        // No port in the URL: port 81 from the field is inserted and a trailing slash is added.
        assertEquals("http://1.2.3.4:81/ygj/", urls.getServerUrlStrB(new CommonCls.TSettingItem("a", "http://1.2.3.4/ygj", 81, "", 0, 0, 0, 0), false));
        // Port 0 leaves the URL without a port; only the trailing slash is added.
        assertEquals("https://host.example/", urls.getServerUrlStrB(new CommonCls.TSettingItem("a", "https://host.example", 0, "", 0, 0, 0, 0), false));
        // An IPv6 literal in brackets keeps its own port 8081.
        assertEquals("http://[::1]:8081/a/", urls.getServerUrlStrB(new CommonCls.TSettingItem("a", "http://[::1]:8081/a/", 80, "", 0, 0, 0, 0), false));
        // The current server's URL ends in "/ygj/mobile/".
        assertEquals(base + "/ygj/mobile/", urls.getServerUrlStr());
    }

    /** Server entries in SQLite: the editor refuses an empty name, an empty URL, a bad port and a taken name; saved ones stay. */
    @Test
    public void serverEntriesKeptInSqlite() {
        Activity_Login login = newEntryPage();
        // Each save below is refused with its own toast until the last one.
        fill(login, "", base + "/ygj/", "80", "");
        login.findViewById(R.id.button_save).performClick();
        assertEquals("URL 名称不可为空 !", ShadowToast.getTextOfLatestToast());
        fill(login, "分店", "http://", "80", "");
        login.findViewById(R.id.button_save).performClick();
        assertEquals("服务器地址不可为空 !", ShadowToast.getTextOfLatestToast());
        fill(login, "分店", base + "/ygj/", "0", "");
        login.findViewById(R.id.button_save).performClick();
        assertEquals("端口号应为大于0的正整数 !", ShadowToast.getTextOfLatestToast());
        fill(login, "127.0.0.1", base + "/ygj/", "80", "");
        login.findViewById(R.id.button_save).performClick();
        assertEquals("URL 名称与已有 URL 方案重名 !", ShadowToast.getTextOfLatestToast());
        fill(login, "分店", base + "/ygj/", "80", "002");
        login.findViewById(R.id.button_save).performClick();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // a new login screen lists both; the current server stays
        Activity_Login again = TestSupport.startApp();
        again.findViewById(R.id.title_setting).performClick();
        settle();
        ListView list = again.page2_mid_listView;
        assertEquals("127.0.0.1", text(list.getAdapter().getView(1, null, list), R.id.list_text_title));
        assertEquals("分店", text(list.getAdapter().getView(3, null, list), R.id.list_text_title));
    }

    /** A failed download installs nothing and keeps the user in. */
    @Test
    public void updateDownloadFailure() {
        UpdateManager.FCheckedUpdate = 0;
        Activity_Main main = TestSupport.startAndLogin();
        Dialog notice = waitDialog("有新版本可以更新...");
        // The server stops after the notice is up, so the download that starts on OK fails.
        server.stop();
        notice.findViewById(R.id.dialog_positive).performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        // The failed download closes its dialog; afterwards the main screen is still open and the
        // user still logged in.
        TestSupport.waitFor(() -> !download.isShowing());
        settle();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(1, CommonInfo.userInfo.logined);
    }
}
