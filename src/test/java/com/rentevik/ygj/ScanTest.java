package com.rentevik.ygj;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {
    static Bitmap picture(BitMatrix m) {
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return b;
    }
    @Test
    public void explore() throws Exception {
        TestSupport.startServer();
        Activity_Main main = TestSupport.startAndLogin();
        WebView wv = main.findViewById(R.id.mid_webview);
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1/javascript.html?java=scancode&goback=fn&para0=e30=");
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        CaptureActivity cap = Robolectric.buildActivity(CaptureActivity.class, r.intent).setup().get();
        File dir = cap.getExternalFilesDir(null);
        System.out.println("DIR " + dir);
        try (FileOutputStream o = new FileOutputStream(new File(dir, "camera_frame.png"))) {
            picture(new QRCodeWriter().encode("hello scan", BarcodeFormat.QR_CODE, 300, 300)).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        TestSupport.waitFor(cap::isFinishing);
        Intent res = shadowOf(cap).getResultIntent();
        System.out.println("RES " + shadowOf(cap).getResultCode() + " " + res.getExtras());
        shadowOf(main).receiveResult(r.intent, shadowOf(cap).getResultCode(), res);
        System.out.println("URL " + shadowOf(wv).getLastLoadedUrl());
    }
}
