package com.rentevik.ygj;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import stubs.NetPrinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bluetooth picker, printer file to Bluetooth, CPCL bill print, printer file to a network printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothNetPrintTest {
    static final Charset GB = Charset.forName("GB18030");
    Activity_Main main;
    WebView wv;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        main = TestSupport.startAndLogin();
        wv = main.findViewById(R.id.mid_webview);
        MyBluetooth.curSocketKeep = null;   // 静态的保留联接跨测试存在
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The picker lists the bonded printers; the one picked is shown and kept by name for the next time. */
    @Test
    public void j29_pickBluetoothPrinter() {
        bond("BT-P1", "00:11:22:33:44:01");
        bond("BT-P2", "00:11:22:33:44:02");
        Activity_PrintBluetooth.Print(main, new Delegate(), new byte[]{1});
        ActivityController<Activity_PrintBluetooth> c = Robolectric.buildActivity(Activity_PrintBluetooth.class, shadowOf(main).getNextStartedActivity()).setup();
        TestSupport.click(c.get(), R.id.btn_getdevice);
        Activity_Bluetooth picker = TestSupport.next(c.get(), Activity_Bluetooth.class);
        ListView list = picker.findViewById(R.id.mid_listview);
        assertEquals(2, list.getCount());
        int i = ((BluetoothDevice) list.getItemAtPosition(0)).getName().equals("BT-P2") ? 0 : 1;
        View row = list.getAdapter().getView(i, null, list);
        assertEquals("BT-P2 00:11:22:33:44:02", text(row, android.R.id.text1) + " " + text(row, android.R.id.text2));
        list.performItemClick(row, i, i);
        assertTrue(picker.isFinishing());
        assertEquals("BT-P2", text(c.get().getWindow().getDecorView(), R.id.text_device));
        c.pause().stop().destroy();
        Activity_PrintBluetooth.Print(main, new Delegate(), new byte[]{1});
        Activity_PrintBluetooth again = TestSupport.next(main, Activity_PrintBluetooth.class);
        assertEquals("BT-P2", text(again.getWindow().getDecorView(), R.id.text_device));
    }

    /** The print server's printer file goes unchanged to the kept Bluetooth printer, then the screen closes; another printer picked gets a connection of its own. */
    @Test
    public void j30_printerFileToBluetooth() throws Exception {
        bond("BT-P1", "00:11:22:33:44:01");
        SQLiteFunction.setBluetoothPrint2("BT-P1");
        byte[] file = "! 0 200 200 100 1\r\nTEXT 4 0 10 10 \u4e2d\u6587\r\nPRINT\r\n".getBytes(GB);
        Activity_PrintBluetooth.Print(main, new Delegate(), file);
        Activity_PrintBluetooth screen = TestSupport.next(main, Activity_PrintBluetooth.class);
        TestSupport.click(screen, R.id.btn_print);
        TestSupport.waitFor(() -> MyBluetooth.curSocketKeep != null);
        ByteArrayOutputStream got = drain(MyBluetooth.curSocketKeep);
        TestSupport.waitFor(() -> got.size() >= file.length && screen.isFinishing());
        assertArrayEquals(file, got.toByteArray());
        assertEquals("已打印", ShadowToast.getTextOfLatestToast());
        // 另选一台：不再沿用原设备保留的联接
        bond("BT-P2", "00:11:22:33:44:02");
        Activity_PrintBluetooth.Print(main, new Delegate(), file);
        Activity_PrintBluetooth second = TestSupport.next(main, Activity_PrintBluetooth.class);
        pick(second, "BT-P2");
        TestSupport.click(second, R.id.btn_print);
        TestSupport.waitFor(() -> MyBluetooth.curSocketKeep != null && MyBluetooth.curSocketKeep.getRemoteDevice().getName().equals("BT-P2"));
    }

    /** The kept printer is switched off, so one print fails; switched on again, the next print connects anew and arrives. */
    @Test
    public void j30_keptPrinterOffThenOn() throws Exception {
        bond("BT-P1", "00:11:22:33:44:01");
        SQLiteFunction.setBluetoothPrint2("BT-P1");
        byte[] file = "! 0 200 200 100 1\r\nPRINT\r\n".getBytes(GB);
        Activity_PrintBluetooth.Print(main, new Delegate(), file);
        TestSupport.click(TestSupport.next(main, Activity_PrintBluetooth.class), R.id.btn_print);
        TestSupport.waitFor(() -> "已打印".equals(ShadowToast.getTextOfLatestToast()));
        BluetoothSocket off = MyBluetooth.curSocketKeep;
        shadowOf(off).getOutputStreamSink().close();   // 打印机关了
        Activity_PrintBluetooth.Print(main, new Delegate(), file);
        Activity_PrintBluetooth failed = TestSupport.next(main, Activity_PrintBluetooth.class);
        TestSupport.click(failed, R.id.btn_print);
        TestSupport.waitFor(failed::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("操作失败."));
        Activity_PrintBluetooth.Print(main, new Delegate(), file);   // 打印机又开了
        Activity_PrintBluetooth again = TestSupport.next(main, Activity_PrintBluetooth.class);
        TestSupport.click(again, R.id.btn_print);
        TestSupport.waitFor(again::isFinishing);
        assertEquals("已打印", ShadowToast.getTextOfLatestToast());
        assertTrue(MyBluetooth.curSocketKeep != off);
    }

    /** The btprintbill command from the page: CPCL made on the phone from the server's template and bill, sent as GB18030; the page hears back on close. */
    @Test
    public void j31_billRenderedToBluetooth() throws Exception {
        bond("BT-P1", "00:11:22:33:44:01");
        ActivityController<Activity_Bluetooth_Print> c = billScreen("SO0001");
        Activity_Bluetooth_Print screen = c.get();
        pick(screen, "BT-P1");
        TestSupport.click(screen, R.id.btn_print);
        TestSupport.waitFor(() -> screen.myBluetooth.curSocket != null);
        ByteArrayOutputStream got = drain(screen.myBluetooth.curSocket);
        TestSupport.waitFor(() -> new String(got.toByteArray(), GB).split("PRINT \n", -1).length == 4);
        String cpcl = new String(got.toByteArray(), GB);
        assertTrue(cpcl, cpcl.startsWith("! 10 200 200 130 1 \nCENTER \nTEXT 4 1 0 0 销售单 \nLEFT \nEG 8 32 480 0 0000"));
        assertTrue(cpcl, cpcl.contains("TEXT 4 0 0 80 2024/05/01 \nTEXT 4 0 260 80 客户 城东百货有限公司 \nLINE 0 120 560 120 2 \nPRINT \n"
                + "! 10 200 200 60 1 \nTEXT 4 0 0 0 纯棉毛巾 \nTEXT 4 0 260 0 2 \nTEXT 4 0 340 0 25.50 \nTEXT 4 0 450 0 51.00 \nTEXT 4 0 0 30 纯棉浴巾 \n"));
        assertTrue(cpcl, cpcl.endsWith("TEXT 4 0 0 10 合计 110.00 \nBARCODE 128 1 1 60 0 50 SO0001 \nB QR 380 50 M 2 U 6 \nMA,SO0001 \nENDQR \nPRINT \n"));
        TestSupport.waitFor(() -> "已打印".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.click(screen, R.id.btn_close);
        c.pause().stop().destroy();
        assertEquals("javascript:fn(\"" + CommonFunction.base64EnCode("{\"flag\":\"1\"}") + "\")", shadowOf(wv).getLastLoadedUrl());
    }

    /** A second btprintbill while the print screen still exists brings it to the front with the new bill; the page hears that bill's own outcome. */
    @Test
    public void j31_secondBillOnReusedScreen() throws Exception {
        bond("BT-P1", "00:11:22:33:44:01");
        ActivityController<Activity_Bluetooth_Print> c = billScreen("SO0001");
        Activity_Bluetooth_Print screen = c.get();
        pick(screen, "BT-P1");
        TestSupport.click(screen, R.id.btn_print);
        TestSupport.waitFor(() -> screen.myBluetooth.curSocket != null);
        drain(screen.myBluetooth.curSocket);
        TestSupport.waitFor(() -> "已打印".equals(ShadowToast.getTextOfLatestToast()));
        c.pause().stop();   // 回到页面，打印画面仍在
        command("btprintbill", "{\"billno\":\"NONE\",\"billstyle\":101,\"extPara\":\"\"}");
        Intent second = shadowOf(main).getNextStartedActivity();
        assertTrue((second.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        c.restart().newIntent(second).resume();   // 系统的次序：先 onRestart/onStart，再 onNewIntent，后 onResume
        TestSupport.click(screen, R.id.btn_print);
        TestSupport.waitFor(() -> "取单据数据失败".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.click(screen, R.id.btn_close);
        c.pause().stop().destroy();
        assertEquals("javascript:fn(\"" + CommonFunction.base64EnCode("{\"flag\":\"0\"}") + "\")", shadowOf(wv).getLastLoadedUrl());
    }

    /** The printer file goes by raw TCP to the network printer whose address was entered; the address is kept. */
    @Test
    public void j32_printerFileToNetworkPrinter() throws Exception {
        File keep = Files.createTempDirectory("netprn").toFile();
        NetPrinter printer = NetPrinter.start(0, keep);
        byte[] file = "^XA^FO50,50^FD\u6d4b\u8bd5^FS^XZ".getBytes(GB);
        Activity_PrintNetPrn.Print(main, new Delegate(), file);
        Activity_PrintNetPrn screen = TestSupport.next(main, Activity_PrintNetPrn.class);
        enterAddress(screen, printer.getPort());
        TestSupport.waitFor(() -> screen.findViewById(R.id.btn_print).isEnabled());
        TestSupport.click(screen, R.id.btn_print);
        File job = new File(keep, "job-1.prn");
        TestSupport.waitFor(() -> job.isFile() && screen.isFinishing());
        assertArrayEquals(file, Files.readAllBytes(job.toPath()));
        assertEquals("打印完成", ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1:" + printer.getPort(), SQLiteFunction.getIpNetPrint());
        printer.stop();
    }

    /** The network printer after leaving the screen and coming back: the printer stays connected and the job goes out; the connection is spent after the job; the caller hears once, on close. */
    @Test
    public void j32_printAfterLeavingAndReturning() throws Exception {
        File keep = Files.createTempDirectory("netprn").toFile();
        NetPrinter printer = NetPrinter.start(0, keep);
        SQLiteFunction.setIpNetPrint("127.0.0.1:" + printer.getPort());
        int[] done = {0};
        Activity_PrintNetPrn.Print(main, new Delegate() {
            @Override public void myPrintNetPrnDone(int flag) { done[0]++; }
        }, "^XA^XZ".getBytes(GB));
        ActivityController<Activity_PrintNetPrn> c = Robolectric.buildActivity(Activity_PrintNetPrn.class, shadowOf(main).getNextStartedActivity()).setup();
        Activity_PrintNetPrn screen = c.get();
        TestSupport.waitFor(() -> screen.findViewById(R.id.btn_print).isEnabled());
        c.pause().stop().restart().resume();                          // 切到别的应用再回来
        assertEquals(0, done[0]);
        TestSupport.click(screen, R.id.btn_print);
        File job = new File(keep, "job-1.prn");
        TestSupport.waitFor(() -> job.isFile() && screen.isFinishing());
        assertEquals("^XA^XZ", new String(Files.readAllBytes(job.toPath()), GB));
        assertFalse(screen.printersock.SockIsReady());                // 作业发完即关闭, 下次须重连
        c.pause().stop().destroy();
        assertEquals(1, done[0]);
        printer.stop();
    }

    /** Picker with Bluetooth off: it asks to switch it on, shows the empty text, and lists the bonded printers once on. */
    @Test
    public void pickerAsksToSwitchBluetoothOn() {
        bond("BT-P1", "00:11:22:33:44:01");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothDevice[] picked = new BluetoothDevice[1];
        Activity_Bluetooth.showMe(main, dev -> picked[0] = dev);
        Activity_Bluetooth picker = TestSupport.next(main, Activity_Bluetooth.class);
        Intent ask = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        ListView list = picker.findViewById(R.id.mid_listview);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.text_empty).getVisibility());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(picker).receiveResult(ask, Activity.RESULT_OK, null);
        list.performItemClick(null, 0, 0);
        assertEquals("BT-P1", picked[0].getName());
    }

    /** Bluetooth switched off during a BLE scan: the scan's own stop after 5 s still reports the end. */
    @Test
    public void bleScanStopsAfterBluetoothOff() {
        boolean[] ended = new boolean[1];
        MyBluetooth bt = new MyBluetooth(main, null, new MyBluetooth.IMyBluetoothCallback() {
            public void OnLastErrorChanged(String msg) { }
            public void OnSearchBegin() { }
            public void OnReceiverFound(int mode, BluetoothDevice device) { }
            public void OnSearchEnd() { ended[0] = true; }
            public void OnBondStateChanged(BluetoothDevice device) { }
        });
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);   // 蓝牙关了，BLE 扫描也停
        bt.startScanning(1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(ended[0]);
        bt.close();
    }

    /** Printer file and Bluetooth bill error paths: no printer chosen, a bill the server lacks (the page hears flag 0), Bluetooth printer unreachable, network printer unreachable. */
    @Test
    public void printErrors() throws Exception {
        bond("BT-X", "00:11:22:33:44:09");
        ActivityController<Activity_Bluetooth_Print> c = billScreen("NONE");
        Activity_Bluetooth_Print screen = c.get();
        TestSupport.click(screen, R.id.btn_print);
        assertEquals("请选择打印机", ShadowToast.getTextOfLatestToast());
        pick(screen, "BT-X");
        TestSupport.click(screen, R.id.btn_print);
        TestSupport.waitFor(() -> "取单据数据失败".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.click(screen, R.id.btn_close);
        c.pause().stop().destroy();
        assertEquals("javascript:fn(\"" + CommonFunction.base64EnCode("{\"flag\":\"0\"}") + "\")", shadowOf(wv).getLastLoadedUrl());

        SQLiteFunction.setBluetoothPrint2("BT-X");
        Activity_PrintBluetooth.Print(main, new Delegate(), new byte[]{1});
        Activity_PrintBluetooth bt = TestSupport.next(main, Activity_PrintBluetooth.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);   // 打印机联接不上
        TestSupport.click(bt, R.id.btn_print);
        TestSupport.waitFor(bt::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("操作失败."));

        NetPrinter gone = NetPrinter.start(0, Files.createTempDirectory("netprn").toFile());
        gone.stop();
        Activity_PrintNetPrn.Print(main, new Delegate(), new byte[]{1});
        Activity_PrintNetPrn net = TestSupport.next(main, Activity_PrintNetPrn.class);
        enterAddress(net, gone.getPort());
        TestSupport.waitFor(() -> "无法连接到指定打印机!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(net.findViewById(R.id.btn_print).isEnabled());
    }

    /** CPCL of each object kind: text (band alignment, template font), line with pattern, inverse line, barcode (default height), QR code; loose template JSON with colons inside values. */
    @Test
    public void cpclOfEachObjectKind() {
        String tpl = "{dpix:203,dpiy:300,font_name:7,font_size:0,left:5,obj:[{type:'HeaderBand',data:'h',top:2,height:100,align:'right',obj:["
                + "{type:'TextObject',left:10,top:0,text:'No:[no]'},"
                + "{type:'LineObject',left:0,top:30,right:400,bottom:30,width:2,pattern:101},"
                + "{type:'InvLineObject',left:0,top:40,right:400,bottom:40,width:20,align:'left'},"
                + "{type:'BarCodeObject',left:10,top:70,text:'[no]',align:'center'},"
                + "{type:'QrCodeObject',left:300,top:70,text:'http://x/?b=[no]',align:'left'},]},]}";
        assertEquals("! 5 203 300 100 1 \nRIGHT \nTEXT 7 0 10 2 No:A1 \nLEFT \nPATTERN 101 \nLINE 0 30 400 30 2 \nINVERSE-LINE 0 40 400 40 20 \n"
                        + "CENTER \nBARCODE 128 1 1 50 10 72 A1 \nLEFT \nB QR 300 72 M 2 U 6 \nMA,http://x/?b=A1 \nENDQR \nPRINT \n",
                MyBluetoothRpt.instance().gePrnCmdStr(tpl, "{\"h\":[{\"no\":\"A1\"}]}"));
        assertEquals(1, MyBluetoothRpt.instance().getIsChkImg("{chkimg:1,obj:[]}"));
    }

    /** Bands over data rows: one row per data row, a wrapped text (width, lines) pushes the rest of its row down and the row height up; [table.field] reads the first row of that table. */
    @Test
    public void bandsOverDataRows() {
        String tpl = "{dpix:200,dpiy:200,obj:[{type:'HeaderBand',height:20,obj:[{type:'TextObject',text:'[bill.title]'}]},"
                + "{type:'DataBand',data:'items',height:30,obj:[[{type:'TextObject',text:'[name]',width:4,height:24,lines:2},{type:'TextObject',left:200,text:'[qty]'}],"
                + "{type:'TextObject',top:30,text:'#[no]'}]},"
                + "{type:'FooterBand',data:'bill',height:40,obj:[{type:'TextObject',text:'[total]'}]}]}";
        String data = "{\"bill\":[{\"title\":\"T1\",\"total\":9}],\"items\":[{\"name\":\"ABCDEFGHIJ\",\"qty\":1,\"no\":1},{\"name\":\"毛巾\",\"qty\":2,\"no\":2}]}";
        assertEquals("! 0 200 200 20 1 \nTEXT 4 0 0 0 T1 \nPRINT \n"
                        + "! 0 200 200 84 1 \nTEXT 4 0 0 0 ABCD \nTEXT 4 0 0 24 EFGH \nTEXT 4 0 200 0 1 \nTEXT 4 0 0 54 #1 \n"
                        + "TEXT 4 0 0 54 毛巾 \nTEXT 4 0 200 54 2 \nTEXT 4 0 0 84 #2 \nPRINT \n"
                        + "! 0 200 200 40 1 \nTEXT 4 0 0 0 9 \nPRINT \n",
                MyBluetoothRpt.instance().gePrnCmdStr(tpl, data));
    }

    /** A data band without a data name prints once; an image whose text is no picture leaves its place empty and the rest still prints. */
    @Test
    public void bandWithoutDataAndImageThatIsNoPicture() {
        String tpl = "{dpix:200,dpiy:200,obj:[{type:'DataBand',height:20,obj:[{type:'TextObject',text:'[bill.title]'}]},"
                + "{type:'HeaderBand',data:'bill',height:10,obj:[{type:'ImageObject',text:'[sign]'},{type:'TextObject',text:'[title]'}]}]}";
        String data = "{\"bill\":[{\"title\":\"T1\",\"sign\":\"no picture\"}]}";
        assertEquals("! 0 200 200 20 1 \nTEXT 4 0 0 0 T1 \nPRINT \n"
                        + "! 0 200 200 10 1 \nEG 1 0 0 0  \nTEXT 4 0 0 0 T1 \nPRINT \n",
                MyBluetoothRpt.instance().gePrnCmdStr(tpl, data));
    }

    /** Formats: date (ISO text, default and given pattern), udate (milliseconds), number (default, given pattern, not a number), missing field. */
    @Test
    public void formatsDateAndNumber() {
        String tpl = "{dpix:200,dpiy:200,obj:[{type:'HeaderBand',data:'h',height:10,obj:["
                + "{type:'TextObject',text:'[d]',format:'date'},{type:'TextObject',text:'[d]',format:'date',formatstr:'yyyy/MM/dd HH:mm'},"
                + "{type:'TextObject',text:'[u]',format:'udate',formatstr:'yyyy-MM-dd'},{type:'TextObject',text:'[n]',format:'number'},"
                + "{type:'TextObject',text:'[n]',format:'number',formatstr:'#0.00'},{type:'TextObject',text:'[x]',format:'number'},"
                + "{type:'TextObject',text:'<[none]>'}]}]}";
        String data = "{\"h\":[{\"d\":\"2024-05-01T10:30:00+08:00\",\"u\":1714564800000,\"n\":3.14159,\"x\":\"abc\"}]}";
        assertEquals("! 0 200 200 10 1 \nTEXT 4 0 0 0 2024/05/01 \nTEXT 4 0 0 0 2024/05/01 10:30 \nTEXT 4 0 0 0 2024-05-01 \n"
                        + "TEXT 4 0 0 0 3.1416 \nTEXT 4 0 0 0 3.14 \nTEXT 4 0 0 0 0 \nTEXT 4 0 0 0 <> \nPRINT \n",
                MyBluetoothRpt.instance().gePrnCmdStr(tpl, data));
    }

    /** Image hex: a Base64 picture from the bill, 1 bit a pixel, left pixel in the high bit, rows padded to bytes, transparent counts as light; a box scales it. */
    @Test
    public void imageHex() {
        Bitmap bmp = Bitmap.createBitmap(12, 2, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int x = 0; x < 6; x++) bmp.setPixel(x, 0, Color.BLACK);
        bmp.setPixel(0, 1, Color.TRANSPARENT);
        for (int x : new int[]{4, 6, 11}) bmp.setPixel(x, 1, Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        String data = "{\"h\":[{\"img\":\"" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"}]}";
        String tpl = "{dpix:200,dpiy:200,obj:[{type:'HeaderBand',data:'h',height:10,obj:[{type:'ImageObject',left:3,top:4,text:'[img]'},"
                + "{type:'ImageObject',width:6,text:'[img]'},{type:'ImageObject',text:'[none]'}]}]}";
        String cpcl = MyBluetoothRpt.instance().gePrnCmdStr(tpl, data);
        assertTrue(cpcl, cpcl.startsWith("! 0 200 200 10 1 \nEG 2 2 3 4 FC000A10 \nEG 1 1 0 0 "));
        assertTrue(cpcl, cpcl.endsWith(" \nPRINT \n"));
    }

    static class Delegate implements IPrintViewDelegate {
        public void myPrintViewPrint(int flag) { }
        public void myPrintBluetoothDone(int flag) { }
        public void myPrintNetPrnDone(int flag) { }
    }

    /** btprintbill from the page for a bill of style 101: its print screen, once the template's format is loaded. */
    ActivityController<Activity_Bluetooth_Print> billScreen(String billNo) throws Exception {
        command("btprintbill", "{\"billno\":\"" + billNo + "\",\"billstyle\":101,\"extPara\":\"\"}");
        ActivityController<Activity_Bluetooth_Print> c = Robolectric.buildActivity(Activity_Bluetooth_Print.class, shadowOf(main).getNextStartedActivity()).setup();
        TestSupport.waitFor(() -> c.get().CurrentPrnFmtItemID.equals("1"));
        return c;
    }

    /** A page command, as a link in the page would send it. */
    void command(String java, String json) {
        String url = CommonInfo.server_fullurl + "javascript.html?java=" + java + "&goback=fn&para0=" + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
    }

    /** Bonds a printer with the given name to the host's adapter. */
    static BluetoothDevice bond(String name, String address) {
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance(address);
        shadowOf(dev).setName(name);
        shadowOf(dev).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(adapter.getBondedDevices());
        bonded.add(dev);
        shadowOf(adapter).setBondedDevices(bonded);
        return dev;
    }

    /** Opens the picker from the screen and picks the printer with that name. */
    static void pick(Activity screen, String name) {
        TestSupport.click(screen, R.id.btn_getdevice);
        ListView list = TestSupport.next(screen, Activity_Bluetooth.class).findViewById(R.id.mid_listview);
        for (int i = 0; i < list.getCount(); i++)
            if (((BluetoothDevice) list.getItemAtPosition(i)).getName().equals(name)) list.performItemClick(null, i, i);
        assertEquals(name, text(screen.getWindow().getDecorView(), R.id.text_device));
    }

    /** Enters the network printer's address on the address screen (printer mode) and hands the result back. */
    static void enterAddress(Activity_PrintNetPrn screen, int port) {
        TestSupport.waitFor(() -> screen.printersock == null || !screen.printersock.ConnectPrinter_Loadding);   // 先等联接上次地址的尝试结束
        TestSupport.click(screen, R.id.btn_getdevice);
        Intent asked = shadowOf(screen).peekNextStartedActivityForResult().intent;
        Activity_PrintGetServer entry = TestSupport.next(screen, Activity_PrintGetServer.class);
        ((EditText) entry.findViewById(R.id.edittext_ip)).setText("127.0.0.1");
        ((EditText) entry.findViewById(R.id.edittext_port)).setText("" + port);
        TestSupport.click(entry, R.id.button_ok);
        shadowOf(screen).receiveResult(asked, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Reads what the app writes to the socket (the shadow's pipe) on a thread of its own. */
    static ByteArrayOutputStream drain(BluetoothSocket socket) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = shadowOf(socket).getOutputStreamSink();
        Thread t = new Thread(() -> {
            byte[] b = new byte[4096];
            try {
                for (int n; (n = in.read(b)) > 0; ) synchronized (out) { out.write(b, 0, n); }
            } catch (Exception ignored) { }
        });
        t.setDaemon(true);
        t.start();
        return out;
    }
}
