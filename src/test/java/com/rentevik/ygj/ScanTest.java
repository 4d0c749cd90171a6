package com.rentevik.ygj;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.huawei.hms.hmsscankit.RemoteView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanning and its settings: page commands of the logged-in app, the Scan Kit stand-in fed with pictures made by ZXing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScanTest.ShadowImagesMedia.class)
public class ScanTest {
    /** Robolectric's MediaStore.Images.Media.getBitmap gives a blank 100x100 picture; like the phone, this one reads the picture behind the Uri. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowImagesMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
            try (InputStream in = cr.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    Activity_Main main;
    WebView page;
    ShadowActivity.IntentForResult request;
    final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        SQLiteFunction.commonSetting_ResetItems("0");   // 本机设置会留在下一个测试里 (数据库连接是静态的)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // 替身的 MediaPlayer 只认登记过的声音: 任何声音都按 100 秒长, 播放中可查
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        main = TestSupport.startAndLogin();
        page = main.findViewById(R.id.mid_webview);
    }

    @After
    public void tearDown() {
        SQLiteFunction.commonSetting_ResetItems("0");
        CommonInfo.RefreshCommonSetting();
    }

    /** The content page asks the app for a command, as a page's link does. */
    void command(String cmd, String para) {
        String url = CommonInfo.server_fullurl + "mobile/javascript.html?java=" + cmd + "&goback=fn&para0="
                + Base64.encodeToString(para.getBytes(), Base64.NO_WRAP);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** Builds the scanner the page started for a result. */
    <T extends Activity> ActivityController<T> open(Class<T> cls) {
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(cls.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, request.intent).setup();
    }

    /** Waits until the scanner finishes, closes it as the system does and hands its result to the page; returns what the page was told. */
    String close(ActivityController<? extends Activity> c) {
        Activity a = c.get();
        TestSupport.waitFor(a::isFinishing);
        c.pause().stop().destroy();
        shadowOf(main).receiveResult(request.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        return shadowOf(page).getLastLoadedUrl();
    }

    /** The text of a page call javascript:fn("<Base64>"). */
    static String answer(String url, String fn) {
        String head = "javascript:" + fn + "(\"";
        assertTrue(url, url.startsWith(head));
        return new String(Base64.decode(url.substring(head.length(), url.length() - 2), Base64.DEFAULT));
    }

    static Bitmap code(BarcodeFormat format, String text) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(text, format, 300, format == BarcodeFormat.QR_CODE ? 300 : 150);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return b;
    }

    static byte[] png(Bitmap b) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    /** Puts a picture in front of the camera (the stand-in's frame file), or takes it away (null). */
    static void frame(Context c, Bitmap b) throws Exception {
        File f = new File(c.getExternalFilesDir(null), "camera_frame.png");
        if (b == null) {
            f.delete();
            return;
        }
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(png(b));
        }
    }

    /** Idles the main looper for about a second of the app's time (the camera polls every 300 ms). */
    static void idleSecond() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Opens the local settings screen from a scanner's toolbar. */
    static Activity_Setting settings(Activity scanner) {
        scanner.findViewById(R.id.title_morebtn).performClick();
        scanner.findViewById(R.id.toolbar_setting).performClick();
        Activity_Setting s = TestSupport.next(scanner, Activity_Setting.class);
        ShadowLooper.idleMainLooper();
        return s;
    }

    /** The row of the settings list that shows the given text. */
    static View row(Activity_Setting s, int textId) {
        ListView list = s.findViewById(R.id.mid_listview);
        String text = s.getString(textId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.list_text);
            if (t != null && t.getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    static int image(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.list_button)).getDrawable()).getCreatedFromResId();
    }

    static int playing(List<MediaPlayer> players) {
        int n = 0;
        for (MediaPlayer p : players) if (p.isPlaying()) n++;
        return n;
    }

    /** The scancode command — a QR code seen by the camera, the flashlight in a dark frame, and a picture picked from the album. */
    @Test
    public void scanCode() throws Exception {
        command("scancode", "{}");
        ActivityController<CaptureActivity> c = open(CaptureActivity.class);
        CaptureActivity cap = c.get();
        ImageView flash = cap.findViewById(R.id.flush_btn);
        assertEquals(View.GONE, flash.getVisibility());
        frame(cap, Bitmap.createBitmap(new int[200 * 200], 200, 200, Bitmap.Config.ARGB_8888));   // 黑暗
        TestSupport.waitFor(() -> flash.getVisibility() == View.VISIBLE);
        flash.performClick();
        RemoteView camera = (RemoteView) ((FrameLayout) cap.findViewById(R.id.rim)).getChildAt(0);
        assertTrue(camera.getLightStatus());
        assertEquals(R.drawable.flashlight_on, shadowOf(flash.getDrawable()).getCreatedFromResId());

        frame(cap, code(BarcodeFormat.QR_CODE, "YG-2024-0001"));
        String url = close(c);
        assertEquals(1001, shadowOf(cap).getResultCode());
        assertEquals("YG-2024-0001", answer(url, "fn"));

        // 相册: 工具栏 → 选图 → 图库返回图片的 Uri
        frame(cap, null);
        command("scancode", "{}");
        c = open(CaptureActivity.class);
        cap = c.get();
        cap.findViewById(R.id.title_morebtn).performClick();
        cap.findViewById(R.id.toolbar_photos).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(cap).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(cap.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(code(BarcodeFormat.QR_CODE, "ALBUM-77"))));
        shadowOf(cap).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("ALBUM-77", answer(close(c), "fn"));

        // 调用方给的提示 (ReviewInfo) 显示在扫码框上方
        for (Class<? extends Activity> cls : List.of(CaptureActivity.class, GetMaterialByCameraActivity.class)) {
            ActivityController<? extends Activity> r = Robolectric.buildActivity(cls, new Intent(main, cls).putExtra("ReviewInfo", "请扫货位码")).setup();
            assertEquals("请扫货位码", ((TextView) r.get().findViewById(R.id.top_textinfo)).getText().toString());
            r.pause().stop().destroy();
        }

        String answered = shadowOf(page).getLastLoadedUrl();
        command("scancode", "{}");
        request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);   // 扫码画面没有结果就关了: 不回答
        assertEquals(answered, shadowOf(page).getLastLoadedUrl());
    }

    /** The scanQrCodeAndFind command — a material's barcode is looked up on the server; a WeChat QR link is read with the server's patterns. */
    @Test
    public void scanAndFindMaterial() throws Exception {
        command("scanQrCodeAndFind", "{}");
        ActivityController<CaptureActivity> c = open(CaptureActivity.class);
        frame(c.get(), code(BarcodeFormat.EAN_13, "6901234567892"));
        String url = close(c);
        assertEquals(1, shadowOf(c.get()).getResultIntent().getIntExtra("flag", -1));
        assertEquals("{\"materialIndex\":\"3\",\"customeMIndex\":\"-1\"}", answer(url, "scanshowmaterialnewpage"));

        frame(main, null);
        TestSupport.waitFor(() -> CommonInfo.WxQrcodeRegExs.size() == 4);   // sys_GetSysParameters 的两个式样已到
        command("scanQrCodeAndFind", "{}");
        c = open(CaptureActivity.class);
        frame(c.get(), code(BarcodeFormat.QR_CODE, "https://wx.example.com/m.html?mid=000600&from=qr"));
        assertEquals("{\"materialIndex\":\"5\",\"customeMIndex\":\"7\"}", answer(close(c), "scanshowmaterialnewpage"));
    }

    /** The scanmaterialcode command — each barcode is looked up and collected, newest first; leaving hands the list to the page. */
    @Test
    public void collectMaterials() throws Exception {
        command("scanmaterialcode", "{\"shopId\":\"1\"}");
        ActivityController<GetMaterialByCameraActivity> c = open(GetMaterialByCameraActivity.class);
        GetMaterialByCameraActivity scan = c.get();
        ListView list = scan.findViewById(R.id.mid_listview);
        frame(scan, code(BarcodeFormat.EAN_13, "6901234567892"));
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        frame(scan, code(BarcodeFormat.EAN_13, "6901234567908"));
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        frame(scan, null);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("2", ((TextView) first.findViewById(R.id.list_recno)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.list_text)).getText().toString().startsWith("000458 "));

        scan.findViewById(R.id.title_backbtn).performClick();
        JSONArray got = new JSONArray(answer(close(c), "fn"));
        assertEquals(2, got.length());
        assertEquals("000458", got.getJSONObject(0).getString("materialId"));
        assertEquals("4", got.getJSONObject(0).getString("materialIndex"));
        assertEquals("000457", got.getJSONObject(1).getString("materialId"));
    }

    /** The settings screen from the scanner's toolbar; touch-to-continue is kept in SQLite and read into CommonInfo, and the scanner then waits for a touch. */
    @Test
    public void settingsFromScanner() throws Exception {
        command("scancode", "{}");
        ActivityController<CaptureActivity> c = open(CaptureActivity.class);
        CaptureActivity cap = c.get();
        Activity_Setting s = settings(cap);
        // the user leaves the screen for a moment; a later showMe with another section brings it back to the front
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(s);
        in.callActivityOnStop(s);
        Activity_Setting.showMe(cap, cap, "0,101");
        in.callActivityOnRestart(s);
        in.callActivityOnStart(s);
        in.callActivityOnNewIntent(s, shadowOf(cap).getNextStartedActivity());
        in.callActivityOnResume(s);
        ShadowLooper.idleMainLooper();
        row(s, R.string.text_settingtip6);
        View touch = row(s, R.string.text_settingtip4);
        assertEquals(R.drawable.switchoff, image(touch));
        touch.findViewById(R.id.list_button).performClick();
        assertEquals("1", SQLiteFunction.commonSetting_GetItemValue("0", "scanTouchToContinue"));
        assertEquals(1, CommonInfo.scanTouchToContinue);
        s.findViewById(R.id.title_backbtn).performClick();
        assertTrue(s.isFinishing());

        View button = cap.findViewById(R.id.scanContinueView);
        assertEquals(View.VISIBLE, button.getVisibility());
        frame(cap, code(BarcodeFormat.QR_CODE, "TOUCH-1"));
        idleSecond();
        assertFalse(cap.isFinishing());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals("TOUCH-1", answer(close(c), "fn"));
    }

    /** After a scan the scanner beeps and vibrates as the settings say; a code with no material gives the failure sound and the double vibration. */
    @Test
    public void beepAndVibrate() throws Exception {
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        SQLiteFunction.commonSetting_SetItemValue("0", "scanWithSound", "0");
        SQLiteFunction.commonSetting_SetItemValue("0", "scanWithVibrate", "0");
        CommonInfo.RefreshCommonSetting();
        command("scancode", "{}");
        ActivityController<CaptureActivity> c = open(CaptureActivity.class);
        frame(c.get(), code(BarcodeFormat.QR_CODE, "QUIET"));
        close(c);
        assertEquals(0, playing(players));
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        frame(main, null);
        SQLiteFunction.commonSetting_ResetItems("0");
        CommonInfo.RefreshCommonSetting();
        command("scancode", "{}");
        c = open(CaptureActivity.class);
        frame(c.get(), code(BarcodeFormat.QR_CODE, "LOUD"));
        close(c);
        assertEquals(1, playing(players));
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        frame(main, null);
        command("scanmaterialcode", "{}");
        ActivityController<GetMaterialByCameraActivity> g = open(GetMaterialByCameraActivity.class);
        String notFound = "Error:" + g.get().getString(R.string.text_modalviewtip1);
        frame(g.get(), code(BarcodeFormat.EAN_13, "4006381333931"));   // 服务器上没有的条码
        TestSupport.waitFor(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, playing(players));
        assertArrayEquals(new long[]{100, 200, 100, 200}, shadowOf(vibrator).getPattern());
    }

    /** The WeChat QR patterns: the app's own match only at the start or after '&', the server's (sys_GetSysParameters) also after '?' of a link; other text stays as it is. */
    @Test
    public void wechatPatterns() {
        String link = "https://wx.example.com/m.html?mid=000600&from=qr";
        TestSupport.waitFor(() -> CommonInfo.WxQrcodeRegExs.size() == 4);
        assertEquals("000600", CommonFunction.chkWxQrcode(link));
        assertEquals("5", CommonFunction.chkWxQrcode("https://wx.example.com/m.html?materialIndex=5"));
        assertEquals("12", CommonFunction.chkWxQrcode("mid=12&shop=1"));
        assertEquals("4", CommonFunction.chkWxQrcode("shop=1&materialIndex=4"));
        assertEquals("6901234567892", CommonFunction.chkWxQrcode("6901234567892"));
        CommonInfo.initWxQrcodeRegExs();   // 未取到服务器的式样时
        assertEquals(link, CommonFunction.chkWxQrcode(link));
    }

    /** The switches stay in SQLite: a new start of the app reads them back into CommonInfo; reset brings back the defaults (sound and vibrate on, touch off). */
    @Test
    public void settingsKeptAndReset() throws Exception {
        command("scancode", "{}");
        ActivityController<CaptureActivity> c = open(CaptureActivity.class);
        Activity_Setting s = settings(c.get());
        row(s, R.string.text_settingtip1).findViewById(R.id.list_button).performClick();
        row(s, R.string.text_settingtip2).findViewById(R.id.list_button).performClick();
        assertEquals(0, CommonInfo.scanWithSound);
        assertEquals(0, CommonInfo.scanWithVibrate);
        s.findViewById(R.id.title_backbtn).performClick();

        CommonInfo.scanWithSound = CommonInfo.scanWithVibrate = 1;   // 新进程里的初值
        TestSupport.startApp();
        assertEquals(0, CommonInfo.scanWithSound);
        assertEquals(0, CommonInfo.scanWithVibrate);

        s = settings(c.get());
        assertEquals(R.drawable.switchoff, image(row(s, R.string.text_settingtip1)));
        ListView list = s.findViewById(R.id.mid_listview);
        View reset = row(s, R.string.text_settingtip7);
        list.performItemClick(reset, list.getFirstVisiblePosition() + list.indexOfChild(reset), 0);
        assertEquals(s.getString(R.string.text_settingtip9), ShadowToast.getTextOfLatestToast());
        assertEquals("", SQLiteFunction.commonSetting_GetItemValue("0", "scanWithSound"));
        assertEquals(1, CommonInfo.scanWithSound);
        assertEquals(1, CommonInfo.scanWithVibrate);
        assertEquals(0, CommonInfo.scanTouchToContinue);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.switchon, image(row(s, R.string.text_settingtip1)));
    }

    /** A code that finds no material: scanQrCodeAndFind hands it on as a plain scan; scanmaterialcode says "not found" (and "more than one" for a partial code), collects nothing and tells the page nothing. */
    @Test
    public void codeWithoutMaterial() throws Exception {
        command("scanQrCodeAndFind", "{}");
        ActivityController<CaptureActivity> c = open(CaptureActivity.class);
        frame(c.get(), code(BarcodeFormat.EAN_13, "4006381333931"));
        String url = close(c);
        assertEquals(0, shadowOf(c.get()).getResultIntent().getIntExtra("flag", -1));
        assertEquals("4006381333931", answer(url, "scanshowscannewpage"));

        command("scanmaterialcode", "{}");
        ActivityController<GetMaterialByCameraActivity> g = open(GetMaterialByCameraActivity.class);
        GetMaterialByCameraActivity scan = g.get();
        String notFound = "Error:" + scan.getString(R.string.text_modalviewtip1), many = "Error:" + scan.getString(R.string.text_modalviewtip2);
        frame(scan, code(BarcodeFormat.EAN_13, "4006381333931"));
        TestSupport.waitFor(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        frame(scan, code(BarcodeFormat.QR_CODE, "00045"));   // 000457 与 000458 都含有
        TestSupport.waitFor(() -> many.equals(ShadowToast.getTextOfLatestToast()));
        frame(scan, null);
        assertEquals(0, ((ListView) scan.findViewById(R.id.mid_listview)).getAdapter().getCount());
        scan.findViewById(R.id.title_backbtn).performClick();
        assertEquals(url, close(g));
        assertEquals("", shadowOf(scan).getResultIntent().getStringExtra("result"));
    }
}
