/*
 * Robolectric tests for the native screens that web pages open through the app's bridge: the date
 * and time picker, the camera or album photo panel, the image viewer and the QR code screen. Each
 * test sends a command with MainPagesTest.cmd to the home page's WebView and builds the activity
 * that the main activity started from the captured intent. It then works that activity's views and
 * reads the answer loaded back into the WebView under the named callback. The helpers share the
 * logged-in main activity and its WebView, which are rebuilt before every test.
 */
package com.rentevik.ygj;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static com.rentevik.ygj.MainPagesTest.cmd;
import static com.rentevik.ygj.MainPagesTest.json;
import static com.rentevik.ygj.MainPagesTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Date and time picker, photo from camera or album, image viewer, QR code; as pages call them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainPickersTest {
    /**
     * Set by logIn before each test; every helper sends its command through wv and reads started
     * intents from main.
     */
    Activity_Main main;
    WebView wv;

    /**
     * The server must be running before logging in. Clearing the started-activity queue afterwards
     * means the first started(main) in a test returns the screen opened by that test's own
     * command, not one started earlier.
     */
    @Before
    public void logIn() throws Exception {
        TestSupport.startServer();
        main = TestSupport.startAndLogin();
        wv = MainPagesTest.page(main, "home").mid_webview;
        shadowOf(main).clearNextStartedActivities();
    }

    /**
     * Sends pickdatetime with pid 7 and callback gotDate, then fully sets up the picker from the
     * intent main started. In these tests styleflag 1 shows the time picker and 0 hides it.
     */
    Activity_DatePacker picker(String date, int styleflag) {
        cmd(wv, "pickdatetime", "gotDate", "{\"pid\":\"7\",\"title\":\"交货日期\",\"date\":\"" + date + "\",\"styleflag\":\"" + styleflag + "\"}");
        return Robolectric.buildActivity(Activity_DatePacker.class, started(main).intent).setup().get();
    }

    /** The phone's storage and camera as the app expects them granted (the host has no external storage by itself). */
    Activity_GetPhoto photoPanel(int styleflag) {
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        MainPagesTest.installCamera(main);
        // pid 3 is what photoAnswer checks; styleflag picks the output size (0 gave a longest edge
        // of 800 in photoFromCamera, 1280 gave 1280, 50 left the size unchanged).
        cmd(wv, "getphotobycamera", "gotPhoto", "{\"pid\":\"3\",\"styleflag\":\"" + styleflag + "\",\"title\":\"拍照\"}");
        return Robolectric.buildActivity(Activity_GetPhoto.class, started(main).intent).setup().get();
    }

    /** Takes a picture with the host's camera app, which writes it where the app told it to. */
    static IntentForResult shoot(Activity_GetPhoto panel, Bitmap picture) throws Exception {
        panel.findViewById(R.id.btn_take_photo).performClick();
        IntentForResult camera = started(panel);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        try (OutputStream out = panel.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return camera;
    }

    /**
     * A solid bitmap of one ARGB colour, so any pixel can be checked after scaling and JPEG
     * encoding.
     */
    static Bitmap picture(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** The JPEG in the page's answer {"pid":..,"data":"<Base64 JPEG>"}. */
    Bitmap photoAnswer() throws Exception {
        JSONObject answer = json(shadowOf(wv).getLastLoadedUrl(), "gotPhoto");
        assertEquals("3", answer.getString("pid"));
        byte[] jpeg = Base64.decode(answer.getString("data"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Down time and event time are both 0 and the meta state is 0; only action and position vary
     * between calls.
     */
    static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** The page asks for a date and time; the picker starts on the page's date and answers the choice. */
    @Test
    public void datePicker() throws Exception {
        Activity_DatePacker p = picker("2024-03-05", 1);
        assertEquals("交货日期", p.title_text.getText().toString());
        assertEquals(2024, p.mid_datepicker.getYear());
        // DatePicker months count from 0, so March in "2024-03-05" reads back as 2.
        assertEquals(2, p.mid_datepicker.getMonth());
        assertEquals(5, p.mid_datepicker.getDayOfMonth());
        assertEquals(View.VISIBLE, p.mid_timepicker.getVisibility());
        p.mid_timepicker.setHour(13);
        p.mid_timepicker.setMinute(45);
        p.button_ok.performClick();
        assertTrue(p.isFinishing());
        // The date comes back with slashes and the time with seconds fixed at 00.
        assertEquals("{\"pid\":\"7\",\"date\":\"2024/03/05\",\"time\":\"13:45:00\"}", MainPagesTest.decoded(shadowOf(wv).getLastLoadedUrl(), "gotDate"));
    }

    /** A photo from the host's camera app comes back to the page as a Base64 JPEG, scaled to 800. */
    @Test
    public void photoFromCamera() throws Exception {
        Activity_GetPhoto panel = photoPanel(0);
        assertEquals("拍照", ((android.widget.TextView) panel.findViewById(R.id.title_text)).getText().toString());
        // With styleflag 0, 1600x1200 is halved to 800x600, checked below.
        IntentForResult camera = shoot(panel, picture(1600, 1200, 0xff3366cc));
        shadowOf(panel).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Bitmap photo = photoAnswer();
        assertEquals(800, photo.getWidth());
        assertEquals(600, photo.getHeight());
        // 0xff3366cc has red 0x33; the tolerance of 8 allows for JPEG loss.
        assertEquals(0x33, (photo.getPixel(400, 300) >> 16) & 0xff, 8);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);     // 面板滑出后关闭
        assertTrue(panel.isFinishing());

        // 相机在前台时系统收回了面板, 照片回来时面板重建: 照片照样交给页面
        cmd(wv, "getphotobycamera", "gotPhoto", "{\"pid\":\"3\",\"styleflag\":\"0\",\"title\":\"拍照\"}");
        // Second round: a fresh panel takes the shot, then recreate() replaces the activity before
        // the result arrives. The new instance must still answer the page; portrait 1200x1600
        // becomes 600x800.
        ActivityController<Activity_GetPhoto> rebuilt = Robolectric.buildActivity(Activity_GetPhoto.class, started(main).intent).setup();
        camera = shoot(rebuilt.get(), picture(1200, 1600, 0xff3366cc));
        rebuilt.recreate();
        shadowOf(rebuilt.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        photo = photoAnswer();
        assertEquals(600, photo.getWidth());
        assertEquals(800, photo.getHeight());
    }

    /** Pictures from the server in pages; zoom, drag, paging, share, save and the edit answer. */
    @Test
    public void imageViewer() throws Exception {
        String server = CommonInfo.server_fullurl;
        // index 1 opens the second of the two pictures, so the counter starts at "2/2"; editpara
        // is echoed back by the edit button.
        cmd(wv, "showimage", "edited", "{\"title\":\"商品图\",\"flag\":\"0\",\"index\":1,\"editflag\":1,\"editpara\":\"img-2\","
                + "\"imagesurl\":[\"../upload/logo.png\",\"http://old.example/ygj/avatar2.png\"]}");
        IntentForResult opened = started(main);
        // myUrls is static; the relative "../upload/logo.png" becomes the current server plus
        // "upload/logo.png".
        assertEquals(server + "upload/logo.png", Activity_ImageShow.myUrls.get(0).keyValue);   // 相对地址加服务器前缀
        // An absolute URL on another host keeps its path but takes the current server in place of
        // its host.
        assertEquals(server + "ygj/avatar2.png", Activity_ImageShow.myUrls.get(1).keyValue);   // 换成当前服务器
        ActivityController<Activity_ImageShow> shown = Robolectric.buildActivity(Activity_ImageShow.class, opened.intent).setup();
        Activity_ImageShow viewer = shown.get();
        // Both downloads run off the main thread; flag 1 on both entries is taken as loaded.
        TestSupport.waitFor(() -> Activity_ImageShow.myUrls.get(0).flag == 1 && Activity_ImageShow.myUrls.get(1).flag == 1);
        assertEquals("商品图", viewer.title_text.getText().toString());
        assertEquals("2/2", viewer.mypagenumber.getText().toString());
        assertEquals(64, Activity_ImageShow.myBmps.get(0).getWidth());             // stubs/server/logo.png

        viewer.viewpager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals("1/2", viewer.mypagenumber.getText().toString());
        DragImageView image = viewer.pageImagelist.get(0);
        View frame = viewer.pagelist.get(0).findViewById(R.id.linear_floatframe);
        // Each pass sends two down/up pairs at one spot. The first pass expects the image at
        // screen width (factor 1), the second at three times screen width.
        for (int zoom : new int[]{1, 3}) {                            // 双击: 适合宽度, 再双击: 3 倍
            for (int tap = 0; tap < 2; tap++) {
                viewer.onTouch(frame, touch(MotionEvent.ACTION_DOWN, 100, 100));
                viewer.onTouch(frame, touch(MotionEvent.ACTION_UP, 100, 100));
            }
            ShadowLooper.idleMainLooper();
            assertEquals(image.getScreen_W() * zoom, image.getWidth());
        }
        assertEquals(View.VISIBLE, viewer.top_title.getVisibility());
        viewer.onTouch(frame, touch(MotionEvent.ACTION_DOWN, 100, 100));   // 单击: 标题栏隐去
        viewer.onTouch(frame, touch(MotionEvent.ACTION_UP, 100, 100));
        // Polled with waitFor, not asserted at once after the tap.
        TestSupport.waitFor(() -> viewer.top_title.getVisibility() == View.GONE);
        int left = image.getLeft();
        viewer.onTouch(frame, touch(MotionEvent.ACTION_DOWN, 100, 100));
        // A 50 px move on the zoomed image shifts it left edge by 50. The view pager then refuses
        // a new touch, so dragging does not turn the page.
        viewer.onTouch(frame, touch(MotionEvent.ACTION_MOVE, 150, 100));   // 拖动放大的图, 不翻页
        ShadowLooper.idleMainLooper();
        assertEquals(left + 50, image.getLeft());
        assertFalse(viewer.viewpager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));
        viewer.onTouch(frame, touch(MotionEvent.ACTION_UP, 150, 100));

        // The more button reveals the toolbar. Share starts a chooser whose EXTRA_INTENT carries
        // ACTION_SEND with the cached tmpImage.png behind the app's FileProvider.
        viewer.findViewById(R.id.title_morebtn).performClick();
        viewer.findViewById(R.id.toolbar_share).performClick();
        Intent send = started(viewer).intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://" + CommonInfo.file_provider + "/cache/tmpImage.png", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Returning from the share sheet runs stop, restart and resume. Afterwards the pager must
        // again hold exactly the two page views from pagelist as its children.
        shown.pause().stop().restart().resume();                      // 分享后回到看图: 翻页器显示重建的页
        ShadowLooper.idleMainLooper();
        assertEquals(2, viewer.viewpager.getChildCount());
        for (View p : viewer.pagelist) assertTrue(p.getParent() == viewer.viewpager);
        viewer.findViewById(R.id.toolbar_photos).performClick();
        assertEquals(main.getString(R.string.text_printviewtip4), ShadowToast.getTextOfLatestToast());

        // Edit finishes the viewer with a result. Robolectric does not pass it back by itself, so
        // the test relays the result code and intent to main, which loads edited() with the
        // editpara value.
        viewer.findViewById(R.id.toolbar_edit).performClick();
        assertTrue(viewer.isFinishing());
        shadowOf(main).receiveResult(opened.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertEquals("javascript:edited('img-2')", shadowOf(wv).getLastLoadedUrl());
    }

    /** The QR code shown holds the page's value; share hands its picture to the share sheet. */
    @Test
    public void qrCode() throws Exception {
        // An empty callback name: this screen sends nothing back to the page.
        cmd(wv, "showqrcode", "", "{\"title\":\"收款码\",\"codevalue\":\"https://pay.example/o/1001\"}");
        Activity_ShowQrCode qr = Robolectric.buildActivity(Activity_ShowQrCode.class, started(main).intent).setup().get();
        assertEquals("收款码", qr.title_text.getText().toString());
        assertEquals("https://pay.example/o/1001", read(qr.qrCodeBitmap));
        // The bitmap is two thirds of the theme's screen width, using integer division.
        assertEquals(qr.myThemeCls.ScreenWidth * 2 / 3, qr.qrCodeBitmap.getWidth());

        qr.button_share.performClick();
        Intent send = started(qr).intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://" + CommonInfo.file_provider + "/"));
        qr.button_cancel.performClick();
        assertTrue(qr.isFinishing());

        // An empty title falls back to the text_qrcode string resource.
        cmd(wv, "showqrcode", "", "{\"title\":\"\",\"codevalue\":\"A-1\"}");
        ActivityController<Activity_ShowQrCode> shown = Robolectric.buildActivity(Activity_ShowQrCode.class, started(main).intent).setup();
        qr = shown.get();
        assertEquals(main.getString(R.string.text_qrcode), qr.title_text.getText().toString());

        // The screen is stopped but still alive; the new command's intent reaches the same
        // instance through newIntent, which must replace both the title and the code.
        shown.pause().stop();                                         // 这个码还在任务中, 页面要显示另一个码
        cmd(wv, "showqrcode", "", "{\"title\":\"付款码\",\"codevalue\":\"B-2\"}");
        shown.restart().newIntent(started(main).intent).resume();     // REORDER_TO_FRONT: 同一界面调到前面
        assertEquals("付款码", qr.title_text.getText().toString());
        assertEquals("B-2", read(qr.qrCodeBitmap));
    }

    /**
     * Feeds the ARGB pixels to ZXing as a luminance source with a hybrid binarizer. decode throws
     * when no QR code is found, which fails the test.
     */
    static String read(Bitmap b) throws Exception {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    // ---- 规则 ----

    /** The picker reads the page's date as yyyy-MM-dd (else today) and answers yyyy/MM/dd and HH:mm:ss. */
    @Test
    public void pickerDateFormats() throws Exception {
        // Only the date part is read, so styleflag 0 answers the time as 00:00:00.
        Activity_DatePacker p = picker("2024-03-05 08:30", 0);        // 只取日期部分, 时间为 0 点
        assertEquals(View.GONE, p.mid_timepicker.getVisibility());
        p.button_ok.performClick();
        JSONObject answer = json(shadowOf(wv).getLastLoadedUrl(), "gotDate");
        assertEquals("2024/03/05", answer.getString("date"));
        assertEquals("00:00:00", answer.getString("time"));

        // Today is formatted before the pickers run, in the same yyyy/MM/dd form as the answer.
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        p = picker("", 0);                                            // 读不出的日期: 今天
        p.button_ok.performClick();
        assertEquals(today, json(shadowOf(wv).getLastLoadedUrl(), "gotDate").getString("date"));

        p = picker("2020-01-31", 1);
        p.mid_timepicker.setHour(9);
        // Reset moves the date to today and keeps the hour of 9 set just before.
        p.button_reset.performClick();                                // 重置: 日期回今天, 时间不变
        p.button_ok.performClick();
        answer = json(shadowOf(wv).getLastLoadedUrl(), "gotDate");
        assertEquals(today, answer.getString("date"));
        assertEquals("09:00:00", answer.getString("time"));

        // Cancel answers the same pid with empty date and time strings.
        picker("2020-01-31", 1).button_cancel.performClick();        // 取消: 空日期和时间
        assertEquals("{\"pid\":\"7\",\"date\":\"\",\"time\":\"\"}", MainPagesTest.decoded(shadowOf(wv).getLastLoadedUrl(), "gotDate"));
    }

    /** Album pictures, the size the page asks for, the camera's EXIF rotation, and cancel. */
    @Test
    public void photoRules() throws Exception {
        // 1280 is over 100, so the longest edge becomes 1280: 2000x1000 scales by 0.64 to
        // 1280x640.
        Activity_GetPhoto panel = photoPanel(1280);                  // styleflag > 100: 该值为最长边
        panel.findViewById(R.id.choose_from_album).performClick();
        IntentForResult album = started(panel);
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        // The content resolver shadow serves the PNG bytes for this Uri when the panel opens the
        // picked item.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture(2000, 1000, 0xff00aa00).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(panel.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(panel).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Bitmap photo = photoAnswer();
        assertEquals(1280, photo.getWidth());
        assertEquals(640, photo.getHeight());

        panel = photoPanel(50);                                       // 3..100: 不缩放
        IntentForResult camera = shoot(panel, picture(1200, 900, 0xffcc3300));
        // The shot is written to camera_image.jpg in the cache directory. Its EXIF orientation is
        // changed after shoot and before the result, so the panel sees a 90° rotation and answers
        // 900x1200 from a 1200x900 picture.
        ExifInterface exif = new ExifInterface(new File(panel.getCacheDir(), "camera_image.jpg").getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(panel).receiveResult(camera.intent, Activity.RESULT_OK, null);
        photo = photoAnswer();
        assertEquals(900, photo.getWidth());                          // 按 EXIF 转正
        assertEquals(1200, photo.getHeight());

        panel = photoPanel(0);
        // Cancelling the panel still answers gotPhoto, with empty data.
        panel.findViewById(R.id.button_cancel).performClick();
        assertEquals("", json(shadowOf(wv).getLastLoadedUrl(), "gotPhoto").getString("data"));
    }
}
