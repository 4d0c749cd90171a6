package com.rentevik.ygj;

import android.util.Base64;
import android.webkit.WebView;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.PrintServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrintServerTest {
    PrintServer ps;
    File keep;
    Activity_Main main;
    WebView wv;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        keep = Files.createTempDirectory("prn").toFile();
        ps = PrintServer.start(0, Arrays.asList("P1", "P2"), keep);
        main = TestSupport.startAndLogin();
        wv = main.findViewById(R.id.mid_webview);
    }

    @After
    public void tearDown() {
        ps.stop();
    }

    String server() {
        String name = "127.0.0.1:" + ps.getPort();
        SQLiteFunction.setPrintServerContent(name, "", "127.0.0.1", "" + ps.getPort(), "");
        SQLiteFunction.setPrintServerDef(name, "");
        return name;
    }

    // 页面命令,如同页面里的链接
    void command(String java, String json) {
        String url = "http://127.0.0.1/javascript.html?java=" + java + "&goback=fn&para0=" + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
    }

    // 等页面回调 fn("<Base64>") 并解出其内容
    String answer() {
        TestSupport.waitFor(() -> String.valueOf(shadowOf(wv).getLastLoadedUrl()).startsWith("javascript:fn("));
        String u = shadowOf(wv).getLastLoadedUrl();
        return new String(Base64.decode(u.substring("javascript:fn(\"".length(), u.length() - 2), Base64.DEFAULT));
    }

    /** J26: printpreview from the page gives the server's page pictures back to the page. */
    @Test
    public void pagePreviewGivesPictures() throws Exception {
        server();
        long t = System.currentTimeMillis();
        command("printpreview", "{\"actionStyle\":\"0\",\"fmtId\":\"101\",\"fmtBodyId\":\"1\",\"billno\":\"XS001\"}");
        String[] pages = new JSONObject(answer()).getString("data").split(",");
        System.out.println("took " + (System.currentTimeMillis() - t));
        assertEquals(2, pages.length);
    }

    // 选对话框列表的第 pos 项
    static void pickItem(int pos) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.dialog_list);
        list.performItemClick(null, pos, pos);
    }

    static int count(Spinner s) {
        return s.getAdapter() == null ? 0 : s.getAdapter().getCount();
    }

    /** J24: printbill opens the print screen: formats, printers, print on the server, printer file, preview; closing calls the page back. */
    @Test
    public void printBill() throws Exception {
        server();
        command("printbill", "{\"billno\":\"XS001\",\"billstyle\":\"101\",\"extPara\":\"a=1\"}");
        Intent it = shadowOf(main).getNextStartedActivity();
        ActivityController<Activity_PrintView> c = Robolectric.buildActivity(Activity_PrintView.class, it).setup();
        Activity_PrintView pv = c.get();
        TestSupport.waitFor(() -> count(pv.printernames_spinner) == 2 && count(pv.printformat_spinner) == 2);
        assertEquals("销售单 A4", pv.printformat_spinner.getSelectedItem());
        assertEquals("P1", pv.printernames_spinner.getSelectedItem());

        long t = System.currentTimeMillis();
        TestSupport.click(pv, R.id.button_print);
        File job = new File(keep, "print-1.txt");
        TestSupport.waitFor(job::exists);
        String text = new String(Files.readAllBytes(job.toPath()), "UTF-8");
        assertTrue(text, text.contains("PrnFmtID=101\nMemberCode=1\nBillNo=XS001\nExPara=a=1\nPrinterName=P1"));
        System.out.println("print took " + (System.currentTimeMillis() - t));

        // 长按打印选网络打印(2),打印机文件交给网络打印界面
        pv.button_print.performLongClick();
        pickItem(2);
        TestSupport.waitFor(() -> pv.button_print.isEnabled());
        TestSupport.click(pv, R.id.button_print);
        TestSupport.waitFor(() -> shadowOf(pv).peekNextStartedActivity() != null);
        assertEquals(Activity_PrintNetPrn.class.getName(), shadowOf(pv).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new String(Activity_PrintNetPrn.PrintData, "UTF-8").contains("Bill: XS001"));
        System.out.println("prnf took " + (System.currentTimeMillis() - t));

        TestSupport.click(pv, R.id.button_preview);
        TestSupport.waitFor(() -> shadowOf(pv).peekNextStartedActivity() != null);
        assertEquals(Activity_PrintPreview.class.getName(), shadowOf(pv).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, Activity_PrintPreview.myBmps.size());

        TestSupport.click(pv, R.id.button_close);
        c.pause().stop().destroy();
        assertEquals("{\"flag\":\"0\"}", answer());
        System.out.println("all took " + (System.currentTimeMillis() - t));
    }
}
