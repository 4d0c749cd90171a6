/*
 * Drives the app's print features end to end under Robolectric, with a logged-in main screen, its
 * WebView, and a PrintServer from the stubs package that lists printers P1 and P2 and writes each
 * job as print-<n>.txt into a temp directory. Tests start work the way a page link would, by
 * handing a javascript.html URL to the WebView client, then build the screens that were asked to
 * start and read the reply the app loads back into the page as fn("<Base64>"). The socket tests
 * skip the screens and feed MyPrintSock or MyPrintPreView hand-built <block> frames from a local
 * ServerSocket, one frame piece per read. Server list and print style live in the SQLite store,
 * which setUp resets before each test.
 */
package com.rentevik.ygj;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.PrintServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Printing through the print server's stand-in, started by page commands in the logged-in app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintServerTest {
    /**
     * Bill parameters for printbill; billstyle 101 and extPara a=1 come back in the printed job as
     * PrnFmtID=101 and ExPara=a=1.
     */
    static final String BILL = "{\"billno\":\"XS001\",\"billstyle\":\"101\",\"extPara\":\"a=1\"}";
    /**
     * Print server started fresh in setUp on a free port and stopped in tearDown.
     */
    PrintServer ps;
    /**
     * Temp directory where the print server writes job files; job(n) reads them back from here.
     */
    File keep;
    Activity_Main main;
    /**
     * The main screen's WebView; command() sends links through its client and answer() reads the
     * URL loaded back into it.
     */
    WebView wv;

    /**
     * Runs before each test: app server, a print server on a fresh port, login, then the stored
     * print settings reset.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        keep = Files.createTempDirectory("prn").toFile();
        // Port 0 lets the system pick a free port, so tests read it back with ps.getPort() instead
        // of assuming one.
        ps = PrintServer.start(0, Arrays.asList("P1", "P2"), keep);
        main = TestSupport.startAndLogin();
        wv = main.findViewById(R.id.mid_webview);
        // 库在测试间保留:清空打印服务器列表,打印方式回到常规
        for (String s : SQLiteFunction.getPrintServers()) SQLiteFunction.delPrintServerContent(s);
        SQLiteFunction.setPrintStyle(0);
    }

    /**
     * Stops the print server so its port and threads do not carry over to the next test.
     */
    @After
    public void tearDown() {
        ps.stop();
    }

    // 打印服务器列表里记下替身并设为缺省
    String server() {
        // The host:port text doubles as the server's key in the store and as the value the app's
        // server spinner shows.
        String name = "127.0.0.1:" + ps.getPort();
        SQLiteFunction.setPrintServerContent(name, "", "127.0.0.1", "" + ps.getPort(), "");
        // Marking it as the default is what lets printbill and printsetting pick it without a
        // choice on screen.
        SQLiteFunction.setPrintServerDef(name, "");
        return name;
    }

    // 页面命令,如同页面里的链接
    void command(String java, String json) {
        // goback=fn names the page function the app calls with its reply, which is the fn( prefix
        // answer() waits for; para0 carries the JSON as unwrapped Base64.
        String url = "http://127.0.0.1/javascript.html?java=" + java + "&goback=fn&para0=" + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
        // Calls the client directly, as a tapped link would reach it, so the app handles the
        // command without a real page.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
    }

    /**
     * Builds printpreview JSON; in these tests actionStyle "0" asks for page pictures and "1"
     * opens a print dialog, and fmtBodyId reaches the job file as MemberCode (body "2" prints
     * MemberCode=2).
     */
    static String preview(String action, String bodyId, String server) {
        return "{\"actionStyle\":\"" + action + "\",\"fmtId\":\"101\",\"fmtBodyId\":\"" + bodyId + "\",\"billno\":\"XS002\",\"extPara\":\"\",\"prnServer\":\"" + server + "\",\"prnName\":\"\"}";
    }

    // 等页面回调 fn("<Base64>") 并解出其内容
    String answer() {
        // Polls until the app loads a javascript:fn( URL; callers reload about:blank between
        // commands so an older reply is not taken for the new one.
        TestSupport.waitFor(() -> String.valueOf(shadowOf(wv).getLastLoadedUrl()).startsWith("javascript:fn("));
        String u = shadowOf(wv).getLastLoadedUrl();
        // Cuts the 16-character prefix javascript:fn(" and the two closing characters ") and
        // decodes what is left, so javascript:fn("e30=") gives {}.
        return new String(Base64.decode(u.substring("javascript:fn(\"".length(), u.length() - 2), Base64.DEFAULT));
    }

    /**
     * Job numbers count up from 1 per print server run, so the first print of any test is job(1).
     */
    String job(int n) throws Exception {
        File f = new File(keep, "print-" + n + ".txt");
        // Waits for the file rather than checking once, because the server writes it on its own
        // thread after the app sends the job.
        TestSupport.waitFor(f::exists);
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    // 选最近对话框列表的第 pos 项
    static void pickItem(int pos) {
        // Works on whatever dialog opened last, so call it right after the action that opens the
        // menu.
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.dialog_list);
        // performItemClick takes position and id; both are pos, since the menu items are addressed
        // only by their place.
        list.performItemClick(null, pos, pos);
    }

    // 手指按下, 停过长按时间, 再抬起
    static void longPress(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Runs the main looper's clock past the long-press timeout with the finger still down, so
        // the long-press handler runs before the up event.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();                               // 抬起后的点击是投递的
    }

    static int count(Spinner s) {
        // Gives 0 while no adapter is set yet, so waitFor can poll a spinner before the screen has
        // filled it.
        return s.getAdapter() == null ? 0 : s.getAdapter().getCount();
    }

    /** The printbill command opens the print screen: formats, printers, print in each style; closing calls the page back. */
    @Test
    public void printBill() throws Exception {
        server();
        command("printbill", BILL);
        // The print screen is built from the intent the main screen started, so it gets the page's
        // bill parameters.
        ActivityController<Activity_PrintView> c = Robolectric.buildActivity(Activity_PrintView.class, shadowOf(main).getNextStartedActivity()).setup();
        Activity_PrintView pv = c.get();
        // Both spinners fill asynchronously, formats from the app side and printers from the print
        // server's list, so the test waits for both counts of 2.
        TestSupport.waitFor(() -> count(pv.printernames_spinner) == 2 && count(pv.printformat_spinner) == 2);
        assertEquals("销售单 A4", pv.printformat_spinner.getSelectedItem());
        assertEquals("P1", pv.printernames_spinner.getSelectedItem());

        TestSupport.click(pv, R.id.button_print);
        // The job file holds one key=value per line; the expected run pins their order as well as
        // their values.
        assertTrue(job(1).contains("PrnFmtID=101\nMemberCode=1\nBillNo=XS001\nExPara=a=1\nPrinterName=P1"));

        // 长按打印选蓝牙(1)、网络(2):服务器给打印机文件,交给对应界面
        String[] screens = {Activity_PrintBluetooth.class.getName(), Activity_PrintNetPrn.class.getName()};
        // The style number doubles as the menu position and as the index+1 into screens: style 1
        // picks item 1 and expects the Bluetooth screen.
        for (int style = 1; style <= 2; style++) {
            // The print button is disabled while a request is pending, so each round waits for it
            // before the long press.
            TestSupport.waitFor(() -> pv.button_print.isEnabled());
            longPress(pv.button_print);                              // 长按只开菜单, 抬起不打印
            pickItem(style);
            TestSupport.waitFor(() -> pv.button_print.isEnabled());
            TestSupport.click(pv, R.id.button_print);
            TestSupport.waitFor(() -> shadowOf(pv).peekNextStartedActivity() != null);
            assertEquals(screens[style - 1], shadowOf(pv).getNextStartedActivity().getComponent().getClassName());
            // The printer file the server returns is left in each screen's static PrintData, which
            // is where the test reads it.
            byte[] data = style == 1 ? Activity_PrintBluetooth.PrintData : Activity_PrintNetPrn.PrintData;
            assertTrue(new String(data, StandardCharsets.UTF_8).startsWith("Format: 101 1\r\nBill: XS001\r\nPrinter: P1"));
        }
        // The last style picked, 2, is what the store reports afterwards, so the menu choice is
        // saved, not used just once.
        assertEquals(2, SQLiteFunction.getPrintStyle(0));
        // Bluetooth and network printing get a printer file back instead of a server job, so no
        // second job file appears.
        assertFalse(new File(keep, "print-2.txt").exists());

        TestSupport.click(pv, R.id.button_close);
        // The page reply comes only once the screen is torn down, so the controller is driven to
        // destroy before answer().
        c.pause().stop().destroy();
        assertEquals("{\"flag\":\"0\"}", answer());
    }

    /** The print screen's preview shows the pages, zooms on a double tap, shares, saves and prints. */
    @Test
    public void previewScreen() throws Exception {
        Activity_PrintView pv = previewAsked();
        Activity_PrintPreview pp = TestSupport.next(pv, Activity_PrintPreview.class);
        // Two pages come from the print server's preview; the counter shows position+1 over the
        // total, so item 1 reads 2/2.
        assertEquals(2, pp.viewpager.getAdapter().getCount());
        assertEquals("1/2", pp.mypagenumber.getText().toString());
        pp.viewpager.setCurrentItem(1);
        assertEquals("2/2", pp.mypagenumber.getText().toString());

        DragImageView page = pp.pageImagelist.get(1);
        int w = page.getWidth();
        // Two down/up pairs at the same point form the double tap that zooms; a changed width
        // shows the zoom took.
        for (int tap = 0; tap < 2; tap++) {
            pp.onTouch(page, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
            pp.onTouch(page, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        assertNotEquals(w, page.getWidth());

        TestSupport.click(pp, R.id.toolbar_share);
        Intent chooser = shadowOf(pp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared page goes inside the chooser as EXTRA_STREAM of the wrapped intent; its
        // authority must be the app's file provider for other apps to read it.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(CommonInfo.file_provider, shared.getAuthority());

        TestSupport.click(pp, R.id.toolbar_photos);
        assertEquals(pp.getString(R.string.text_printviewtip4), ShadowToast.getTextOfLatestToast());

        TestSupport.click(pp, R.id.toolbar_print);
        assertTrue(job(1).contains("BillNo=XS001"));
    }

    /** Back in front (after a share) the pager shows the rebuilt pages; a preview rebuilt without its pages (process death) opens empty. */
    @Test
    public void previewPagesRebuiltInFront() throws Exception {
        Activity_PrintView pv = previewAsked();
        // The preview is built by hand from the started intent so the test keeps its controller
        // and can replay the lifecycle.
        ActivityController<Activity_PrintPreview> c = Robolectric.buildActivity(Activity_PrintPreview.class, shadowOf(pv).getNextStartedActivity()).setup();
        Activity_PrintPreview pp = c.get();
        TestSupport.click(pp, R.id.toolbar_share);
        // Stopping and restarting as after a share is the path where the pager is rebuilt on its
        // way back to the front.
        c.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(2, pp.viewpager.getChildCount());
        for (int i = 0; i < pp.viewpager.getChildCount(); i++) {
            // Each child of the pager must be one of the current pagelist views, not a view left
            // from before the restart.
            assertTrue(pp.pagelist.contains(pp.viewpager.getChildAt(i)));
        }

        // myBmps is static, so clearing it makes the next preview start the way it would after
        // process death, with no pictures in memory.
        Activity_PrintPreview.myBmps = null;
        // Built with no intent at all, which this case must also handle.
        Activity_PrintPreview empty = Robolectric.buildActivity(Activity_PrintPreview.class).setup().get();
        assertEquals(0, empty.viewpager.getAdapter().getCount());
    }

    /** The printpreview command from the page gives the server's page pictures back to the page. */
    @Test
    public void pagePreviewGivesPictures() throws Exception {
        server();
        command("printpreview", preview("0", "1", ""));
        // The reply's data field is a comma-joined list of Base64 page pictures, one per page.
        String[] pages = new JSONObject(answer()).getString("data").split(",");
        assertEquals(2, pages.length);
        byte[] png = Base64.decode(pages[0], Base64.DEFAULT);
        // Bytes 1 to 3 of a PNG file are the ASCII letters PNG, after the leading signature byte.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
    }

    /** The printsetting command stores server and printer and calls the page back; a printing printpreview prints with the choice. */
    @Test
    public void printSettingBothModes() throws Exception {
        String name = server();
        command("printsetting", "{}");
        ActivityController<Activity_PrintSetting> c = Robolectric.buildActivity(Activity_PrintSetting.class, shadowOf(main).getNextStartedActivity()).setup();
        Activity_PrintSetting set = c.get();
        TestSupport.waitFor(() -> count(set.printernames_spinner) == 2);
        set.printernames_spinner.setSelection(1);
        // The chosen printer is tracked through the spinner's selection callback, so the test
        // waits for CurrentPrnName before pressing OK.
        TestSupport.waitFor(() -> set.CurrentPrnName.equals("P2"));
        TestSupport.click(set, R.id.button_ok);
        c.pause().stop().destroy();
        assertEquals("P2", SQLiteFunction.getPrintServerPrn(name));
        // printsetting answers the page with an empty string; the choice itself is checked in the
        // store.
        assertEquals("", answer());

        // Clears the last loaded URL so answer() waits for this command's reply instead of reading
        // the one above.
        wv.loadUrl("about:blank");
        command("printpreview", preview("1", "2", ""));
        c = Robolectric.buildActivity(Activity_PrintSetting.class, shadowOf(main).getNextStartedActivity()).setup();
        Activity_PrintSetting print = c.get();
        // In print mode the OK button reads 打印 (print), showing the same settings screen was
        // opened to print.
        assertEquals("打印", print.button_ok.getText().toString());
        TestSupport.waitFor(() -> count(print.printernames_spinner) == 2 && print.button_ok.isEnabled());
        // The spinner starts on P2, the printer saved for this server by the first half.
        assertEquals("P2", print.printernames_spinner.getSelectedItem());
        TestSupport.click(print, R.id.button_ok);
        c.pause().stop().destroy();
        assertEquals("", answer());
        assertTrue(job(1).contains("MemberCode=2\nBillNo=XS002\nExPara=\nPrinterName=P2"));
    }

    /** The printbill command again from the page while the print screen is still open: the same screen prints the new bill, over a new connection that replaces the old one. */
    @Test
    public void printBillAgainOnOpenScreen() throws Exception {
        server();
        command("printbill", BILL);
        ActivityController<Activity_PrintView> c = Robolectric.buildActivity(Activity_PrintView.class, shadowOf(main).getNextStartedActivity()).setup();
        Activity_PrintView pv = c.get();
        TestSupport.waitFor(() -> count(pv.printernames_spinner) == 2 && pv.button_print.isEnabled());
        // Keeps the first connection to check afterwards that the new intent closed it.
        MyPrintSock first = pv.printsock;
        c.pause().stop();
        command("printbill", BILL.replace("XS001", "XS003"));          // REORDER_TO_FRONT: 同一界面回到前台
        // restart, newIntent, resume is the order the system uses when a screen in the back is
        // brought to the front with a new intent.
        c.restart().newIntent(shadowOf(main).getNextStartedActivity()).resume();   // 系统的次序
        assertTrue(first.socket == null || first.socket.isClosed());
        // A fresh connection is ready once the socket is connected, the loading flag is down and
        // the print button is enabled again.
        TestSupport.waitFor(() -> pv.printsock.socket != null && pv.printsock.socket.isConnected()
                && !pv.printsock.ConnectPrintServer_Loadding && pv.button_print.isEnabled());
        TestSupport.click(pv, R.id.button_print);
        // The job carries the new bill number, so the reused screen printed the new intent's bill,
        // not the first one.
        assertTrue(job(1).contains("BillNo=XS003\nExPara=a=1\nPrinterName=P1"));
    }

    /** Print settings and the print screen after a rotation: the recreated screen lists servers and printers again, with the choices kept. */
    @Test
    public void printScreensKeepChoicesOnRotation() throws Exception {
        String name = server();
        command("printsetting", "{}");
        ActivityController<Activity_PrintSetting> c = Robolectric.buildActivity(Activity_PrintSetting.class, shadowOf(main).getNextStartedActivity()).setup();
        // The lambdas call c.get() each time because recreate() swaps in a new activity instance.
        TestSupport.waitFor(() -> count(c.get().printernames_spinner) == 2);
        c.get().printernames_spinner.setSelection(1);
        TestSupport.waitFor(() -> c.get().CurrentPrnName.equals("P2"));
        // recreate() stands for a rotation: the activity is destroyed and rebuilt with its saved
        // state.
        c.recreate();
        Activity_PrintSetting set = c.get();
        TestSupport.waitFor(() -> count(set.printernames_spinner) == 2 && set.button_ok.isEnabled());
        assertEquals(name, set.printerserver_spinner.getSelectedItem());
        assertEquals("P2", set.printernames_spinner.getSelectedItem());
        TestSupport.click(set, R.id.button_ok);
        c.pause().stop().destroy();
        assertEquals("P2", SQLiteFunction.getPrintServerPrn(name));

        command("printbill", BILL);
        ActivityController<Activity_PrintView> v = Robolectric.buildActivity(Activity_PrintView.class, shadowOf(main).getNextStartedActivity()).setup();
        TestSupport.waitFor(() -> count(v.get().printernames_spinner) == 2 && count(v.get().printformat_spinner) == 2);
        v.recreate();
        Activity_PrintView pv = v.get();
        TestSupport.waitFor(() -> count(pv.printernames_spinner) == 2 && count(pv.printformat_spinner) == 2 && pv.button_print.isEnabled());
        // The print screen also picks P2, the printer saved by the settings screen for this
        // server.
        assertEquals("P2", pv.printernames_spinner.getSelectedItem());
        v.pause().stop().destroy();
    }

    /** A server typed in the address screen is added, edited by a scanned name+IP+port code, and deleted. */
    @Test
    public void serverAddressTypedAndScanned() throws Exception {
        command("printbill", BILL);
        Activity_PrintView pv = TestSupport.next(main, Activity_PrintView.class);
        // 列表为空时只有缺省的 <应用服务器主机>:5288,那里没有打印服务器
        assertEquals("127.0.0.1:5288", pv.printerserver_spinner.getSelectedItem());
        // The default address has no print server behind it, so the screen shows the can't-connect
        // toast.
        TestSupport.waitFor(() -> pv.getString(R.string.text_printsocktip3).equals(ShadowToast.getTextOfLatestToast()));

        pv.printerserver_button.performClick();
        // Menu item 0 adds a server, item 1 edits the current one and item 2 deletes it.
        pickItem(0);
        ShadowActivity.IntentForResult req = shadowOf(pv).getNextStartedActivityForResult();
        Activity_PrintGetServer gs = Robolectric.buildActivity(Activity_PrintGetServer.class, req.intent).setup().get();
        // A new address screen starts with port 5288 filled in.
        assertEquals("5288", gs.edittext_port.getText().toString());
        gs.edittext_ip.setText("127.0.0.1");
        gs.edittext_port.setText("" + ps.getPort());
        TestSupport.click(gs, R.id.button_ok);
        // Robolectric does not return results between activities by itself, so the address
        // screen's result is handed back by hand.
        shadowOf(pv).receiveResult(req.intent, shadowOf(gs).getResultCode(), shadowOf(gs).getResultIntent());
        TestSupport.waitFor(() -> count(pv.printernames_spinner) == 2);
        assertEquals("127.0.0.1:" + ps.getPort(), pv.printerserver_spinner.getSelectedItem());

        // 编辑:扫码 名称+IP+端口,名称 EmE8PrnSvr 时扫到即返回
        pv.printerserver_button.performClick();
        pickItem(1);
        req = shadowOf(pv).getNextStartedActivityForResult();
        gs = Robolectric.buildActivity(Activity_PrintGetServer.class, req.intent).setup().get();
        assertEquals("127.0.0.1", gs.edittext_ip.getText().toString());
        Bitmap qr = Common_File.createQRCode("EmE8PrnSvr+localhost+" + ps.getPort(), 300);
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // The QR picture is saved as camera_frame.png in the external files dir, or in the
        // internal files dir when that is null.
        try (OutputStream out = new FileOutputStream(new File(dir != null ? dir : RuntimeEnvironment.getApplication().getFilesDir(), "camera_frame.png"))) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The scan button needs the camera permission, so it is granted before the click.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TestSupport.click(gs, R.id.button_scan);
        ShadowActivity.IntentForResult scan = shadowOf(gs).getNextStartedActivityForResult();
        CaptureActivity cap = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        TestSupport.waitFor(cap::isFinishing);
        // The capture screen ends by itself once it has read the code; its result goes back to the
        // address screen by hand.
        shadowOf(gs).receiveResult(scan.intent, shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
        // Returning on its own, without OK, is what the EmE8PrnSvr name triggers.
        assertTrue(gs.isFinishing());
        shadowOf(pv).receiveResult(req.intent, shadowOf(gs).getResultCode(), shadowOf(gs).getResultIntent());
        String edited = "localhost:" + ps.getPort();
        TestSupport.waitFor(() -> edited.equals(pv.CurrentPrnServer));
        TestSupport.waitFor(() -> pv.button_print.isEnabled());
        assertArrayEquals(new String[]{edited}, SQLiteFunction.getPrintServers());

        pv.printerserver_button.performClick();
        pickItem(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertArrayEquals(new String[]{"127.0.0.1:5288"}, SQLiteFunction.getPrintServers());
    }

    /** Blocks split over two reads are joined; each reply tag reaches its callback; printer file bytes stay whole. */
    @Test
    public void blockFramingAndTags() throws Exception {
        // The first block is split over two reads and its length field is all zeros, so it is
        // complete only once P2</block> arrives in the second read; [PRNLST] plus eight spaces
        // fills the 16-character tag field.
        ServerSocket fake = serveInReads(
                "<block>00000000 [PRNLST]        P1,".getBytes(StandardCharsets.UTF_8), "P2</block>".getBytes(StandardCharsets.UTF_8),
                block("[MSG]", "  hello "), block("[ERR]", " no paper "), block("[MSG]", "PRINTED"), block("[PRNF]", "打印机 ✓\r\n"));
        List<String> got = new ArrayList<>();
        MyPrintSock sock = new MyPrintSock(main);
        sock.setOnGotPrinterList(list -> got.add("list " + String.join("|", list)));
        sock.setOnGotMsg(msg -> got.add("msg " + msg));
        sock.setOnGotErr(err -> got.add("err " + err));
        sock.setOnAfterPrint(() -> got.add("printed"));
        // The file's bytes are decoded as UTF-8 here, so the Chinese text, the check mark and \r\n
        // come out unchanged only if no byte was dropped or trimmed.
        sock.setOnGotPrnFile((data, style) -> got.add("file " + new String(data, StandardCharsets.UTF_8)));
        sock.Connect("127.0.0.1", fake.getLocalPort());
        TestSupport.waitFor(() -> got.size() == 5);
        // Messages and errors arrive trimmed, and PRINTED under [MSG] fires the after-print
        // callback instead of a message.
        assertEquals(Arrays.asList("list P1|P2", "msg hello", "err no paper", "printed", "file 打印机 ✓\r\n"), got);
        sock.SockClose();
        fake.close();
    }

    /** A block spread over more than three reads keeps every piece; a footer split off in a read of under 8 bytes ends the block and the listener goes on. */
    @Test
    public void blockOverManyReads() throws Exception {
        // Four reads make one printer list; then a footer split after </bl leaves a 4-byte read
        // ock>, and the next block must still be parsed.
        ServerSocket fake = serveInReads(
                "<block>00000000 [PRNLST]        Printer1,".getBytes(StandardCharsets.UTF_8), "Printer2,".getBytes(StandardCharsets.UTF_8),
                "Printer3,".getBytes(StandardCharsets.UTF_8), "Printer4</block>".getBytes(StandardCharsets.UTF_8),
                "<block>00000000 [MSG]           hello</bl".getBytes(StandardCharsets.UTF_8), "ock>".getBytes(StandardCharsets.UTF_8),
                block("[MSG]", "again"));
        List<String> got = new ArrayList<>();
        MyPrintSock sock = new MyPrintSock(main);
        sock.setOnGotPrinterList(list -> got.add("list " + String.join("|", list)));
        sock.setOnGotMsg(msg -> got.add("msg " + msg));
        sock.Connect("127.0.0.1", fake.getLocalPort());
        TestSupport.waitFor(() -> got.size() == 3);
        assertEquals(Arrays.asList("list Printer1|Printer2|Printer3|Printer4", "msg hello", "msg again"), got);
        sock.SockClose();
        fake.close();
    }

    /** A direct print asked for while an earlier request waits for the printer list is sent once, to the named printer, when the list comes. */
    @Test
    public void directPrintBeforePrinterList() throws Exception {
        // MyPrintPreView holds one shared connection in a static field, so any connection left
        // from an earlier test is closed first.
        MyPrintPreView.CloseSock();
        ServerSocket fake = new ServerSocket(0);
        CountDownLatch listNow = new CountDownLatch(1);
        // Synchronized because the reader thread adds lines while the test thread polls the size.
        List<String> lines = java.util.Collections.synchronizedList(new ArrayList<>());
        Thread t = new Thread(() -> {
            try (Socket s = fake.accept()) {
                // The latch holds the printer list back until the second, printing request has
                // been made.
                listNow.await();
                s.getOutputStream().write(block("[PRNLST]", "P1,P2"));
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (Exception ignored) {
            }
        });
        t.start();
        // The server is stored under the name late, which the two requests below pass as their
        // server.
        SQLiteFunction.setPrintServerContent("late", "", "127.0.0.1", "" + fake.getLocalPort(), "");
        List<String> printed = new ArrayList<>();
        IPrintPreViewDelegate d = new IPrintPreViewDelegate() {
            public void myPrintPreViewDone(List<String> list) { printed.add("pictures"); }
            public void myPrintPreViewErr(String err) { printed.add("err " + err); }
            public void myPrintPreViewPrinted(String printer) { printed.add("printed " + printer); }
            public void myPrintPreViewSettingDone(String scale) { }
        };
        // actionStyle 0 with no printer opens the connection and waits for the printer list.
        MyPrintPreView.PrintPreview(main, d, 0, 101, "1", "XS003", "", "late", "");
        TestSupport.waitFor(() -> MyPrintPreView.myPrintPreView.Connected);
        // actionStyle 1 names printer P2 and comes while the list is still held back.
        MyPrintPreView.PrintPreview(main, d, 1, 101, "1", "XS003", "", "late", "P2");
        listNow.countDown();
        TestSupport.waitFor(() -> lines.size() == 1);
        // Requests go out as text lines; the print line starts with the [PRINT] tag and a
        // zero-padded number.
        assertTrue(lines.get(0).startsWith("[PRINT]000000000"));
        // The printer name goes inside the request in Base64, so P2 appears as its NO_WRAP
        // encoding.
        assertTrue(lines.get(0).contains("'PrinterName':'" + Base64.encodeToString("P2".getBytes(), Base64.NO_WRAP) + "'"));
        MyPrintPreView.CloseSock();
        fake.close();
        // Still one line after the connection closes, so the print was sent once, not again for
        // each request.
        assertEquals(1, lines.size());
        // No delegate method is called for this print, not even for the first request.
        assertTrue(printed.isEmpty());
    }

    /** printbill from the page, then Preview on its print screen: the print screen, once the preview is started. */
    Activity_PrintView previewAsked() throws Exception {
        // Registers the print server and opens the print screen from the page; the preview button
        // waits until the formats are in.
        server();
        command("printbill", BILL);
        Activity_PrintView pv = TestSupport.next(main, Activity_PrintView.class);
        TestSupport.waitFor(() -> count(pv.printformat_spinner) == 2 && pv.button_preview.isEnabled());
        TestSupport.click(pv, R.id.button_preview);
        TestSupport.waitFor(() -> shadowOf(pv).peekNextStartedActivity() != null);
        return pv;
    }

    /** A print server stand-in for one connection that sends each piece in a read of its own, 1.1 s apart. */
    static ServerSocket serveInReads(byte[]... pieces) throws Exception {
        // Port 0 again; callers read the port the system chose from the returned socket.
        ServerSocket fake = new ServerSocket(0);
        new Thread(() -> {
            try (Socket s = fake.accept()) {
                for (byte[] p : pieces) {
                    s.getOutputStream().write(p);
                    // The 1.1 s pause after each piece lets the client take it in a read of its
                    // own instead of joined with the next.
                    Thread.sleep(1100);
                }
                // Keeps the connection open 2 s after the last piece so the client can handle it
                // before the socket closes.
                Thread.sleep(2000);
            } catch (Exception ignored) {
            }
        }).start();
        return fake;
    }

    static byte[] block(String tag, String data) {
        // The tag is left-aligned in a 16-character field: [MSG] plus 11 spaces, then the data,
        // all as UTF-8.
        byte[] payload = (String.format("%-16s", tag) + data).getBytes(StandardCharsets.UTF_8);
        // The header is <block>, the payload's byte length as 8 zero-padded digits, and a space:
        // for [MSG] with "  hello " the payload is 16+8=24 bytes, so <block>00000024 .
        byte[] head = ("<block>" + String.format("%08d", payload.length) + " ").getBytes(StandardCharsets.US_ASCII);
        // Room for header, payload and the 8-byte </block> footer: 16+24+8=48 bytes for the
        // example above.
        byte[] b = Arrays.copyOf(head, head.length + payload.length + 8);
        System.arraycopy(payload, 0, b, head.length, payload.length);
        System.arraycopy("</block>".getBytes(StandardCharsets.US_ASCII), 0, b, head.length + payload.length, 8);
        return b;
    }

    /** Address checks: the page hears of a missing format, an unknown server and a server that does not answer; the address screen keeps bad input. */
    @Test
    public void addressChecks() throws Exception {
        // An empty fmtBodyId is reported as a missing FmtID or FmtBodyID.
        command("printpreview", preview("0", "", ""));
        assertEquals("{\"error\":\"错误:缺少必要参数->FmtID或FmtBodyID\"}", answer());
        wv.loadUrl("about:blank");
        // A server name not in the store gives the invalid print parameters error.
        command("printpreview", preview("0", "1", "nosuch:1"));
        assertEquals("{\"error\":\"" + main.getString(R.string.text_invalidprintpara) + "\"}", answer());
        // Opening and closing a socket gives a local port with nothing listening, so the stored
        // dead server cannot be reached.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        SQLiteFunction.setPrintServerContent("dead", "", "127.0.0.1", "" + closed.getLocalPort(), "");
        wv.loadUrl("about:blank");
        command("printpreview", preview("0", "1", "dead"));
        assertEquals("{\"error\":\"" + main.getString(R.string.text_printsocktip3) + "\"}", answer());

        Intent in = new Intent(main, Activity_PrintGetServer.class).putExtra("ip", "").putExtra("port", 5288);
        Activity_PrintGetServer gs = Robolectric.buildActivity(Activity_PrintGetServer.class, in).setup().get();
        TestSupport.click(gs, R.id.button_ok);
        // An empty IP keeps the screen open and shows tip 5.
        assertFalse(gs.isFinishing());
        assertEquals(gs.getString(R.string.text_printviewtip5), ShadowToast.getTextOfLatestToast());
        gs.edittext_ip.setText("10.0.0.9");
        // Port 0 with a valid IP is also refused and the screen stays open.
        gs.edittext_port.setText("0");
        TestSupport.click(gs, R.id.button_ok);
        assertFalse(gs.isFinishing());
        // 扫到的串:不足三段、扫码结束标记不填;其他名称只填不返回;EmE8PrnSvr 地址无效时不返回
        for (String code : new String[]{"#SCANENDED", "x+10.0.0.1", "shop+10.0.0.2+5300", "EmE8PrnSvr+10.0.0.3+0"}) {
            gs.onActivityResult(1000, 1000, new Intent().putExtra("result", code));
        }
        assertFalse(gs.isFinishing());
        assertEquals("10.0.0.3", gs.edittext_ip.getText().toString());
        gs.edittext_port.setText("5300");
        TestSupport.click(gs, R.id.button_ok);
        assertTrue(gs.isFinishing());
        assertEquals("10.0.0.3", shadowOf(gs).getResultIntent().getStringExtra("ip"));
        // The result holds the IP as a string and the port as an int extra.
        assertEquals(5300, shadowOf(gs).getResultIntent().getIntExtra("port", 0));
    }
}
