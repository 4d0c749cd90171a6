// Stand-in for the Huawei Scan Kit: no camera. While resumed it reads the frame file
// <getExternalFilesDir(null), else getFilesDir()>/camera_frame.png every 300 ms, decodes it with ZXing and reports it;
// a dark frame (mean brightness below 64 of 255) counts as low light and is reported to the light callback.
package com.huawei.hms.hmsscankit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class RemoteView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final File frameFile;
    private OnResultCallback resultCallback;
    private OnLightVisibleCallBack lightCallback;
    private boolean lightOn = false;
    // 上次解码的帧（按修改时间和长度），同一帧不重复解码
    private long frameStamp = -1;
    private HmsScan[] frameResult = new HmsScan[0];

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (frameFile.isFile()) {
                long stamp = frameFile.lastModified() * 31 + frameFile.length();
                if (stamp != frameStamp) {
                    frameStamp = stamp;
                    // 先读入字节再解码：BitmapFactory.decodeFile 在宿主 (Robolectric, JDK 17) 上关闭文件描述符时出错
                    Bitmap bmp = null;
                    try {
                        byte[] bytes = Files.readAllBytes(frameFile.toPath());
                        bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    frameResult = ScanUtil.decodeWithBitmap(getContext(), bmp, new HmsScanAnalyzerOptions.Creator().create());
                    if (bmp != null && lightCallback != null) lightCallback.onVisibleChanged(isDark(bmp));
                }
                if (frameResult.length > 0 && resultCallback != null) resultCallback.onResult(frameResult);
            }
            handler.postDelayed(this, 300);
        }
    };

    // 光线暗（帧的平均亮度低于 64）时显示闪光灯按钮
    private static boolean isDark(Bitmap bmp) {
        long sum = 0;
        int n = 0;
        for (int y = 0; y < bmp.getHeight(); y += 4) {
            for (int x = 0; x < bmp.getWidth(); x += 4) {
                int c = bmp.getPixel(x, y);
                sum += (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
                n++;
            }
        }
        return n > 0 && sum / n < 64;
    }

    private RemoteView(Context context) {
        super(context);
        File dir = context.getExternalFilesDir(null);
        frameFile = new File(dir != null ? dir : context.getFilesDir(), "camera_frame.png");
    }

    public void setOnResultCallback(OnResultCallback callback) {
        resultCallback = callback;
    }

    public void setOnLightVisibleCallback(OnLightVisibleCallBack callback) {
        lightCallback = callback;
    }

    public boolean getLightStatus() {
        return lightOn;
    }

    /**
     * switchLight only flips this flag and returns it, and nothing is lit; in the Scan Kit it
     * turns the camera flashlight on or off, and getLightStatus reports that.
     */
    public boolean switchLight() {
        lightOn = !lightOn;
        return lightOn;
    }

    /**
     * onCreate, onStart and onStop do nothing here, so only onResume, onPause and onDestroy
     * matter; in the Scan Kit these lifecycle calls drive the camera preview.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    // 恢复扫码：开始轮询帧文件
    public void onResume() {
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    public void onPause() {
        handler.removeCallbacks(poll);
    }

    public void onStop() {
    }

    public void onDestroy() {
        handler.removeCallbacks(poll);
    }

    public static class Builder {
        private Context context;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        // 扫码框：替身对整帧解码，不裁剪
        public Builder setBoundingBox(Rect rect) {
            return this;
        }

        // 0 = 全部格式；ZXing 总是识别全部格式
        public Builder setFormat(int format, int... formats) {
            return this;
        }

        public RemoteView build() {
            return new RemoteView(context);
        }
    }
}
