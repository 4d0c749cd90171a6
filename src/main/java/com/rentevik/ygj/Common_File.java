package com.rentevik.ygj;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件与图片工具。
 * 应用目录：files/ygj（GetFileDir），临时文件：cache；两处都由 FileProvider（res/xml/file_paths.xml）对外提供。
 */
public class Common_File {
    static final int DEFAULT_IMAGE_SIZE = 1920; //网络图片默认最大边长

    // 应用目录（不存在则创建），末尾不带分隔符
    public static String GetFileDir(String sub) {
        File dir = new File(MyApplication.getInstance().getFilesDir(), CommonInfo.AppRootPathName);
        if (sub != null && !sub.equals("")) {
            dir = new File(dir, sub);
        }
        // Called on every lookup so callers can write straight into the returned path; a directory
        // that already exists is left as it is.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    // cache 中的文件：obj = content:// Uri，keyValue2 = 绝对路径
    public static void getFileToCache(Context ctx, String fileName, IGetCacheFileCallback cb) {
        // The file is neither created nor checked here; the callback runs at once with the Uri and
        // absolute path, which the caller can then write to.
        File file = new File(ctx.getCacheDir(), fileName);
        CommonCls.TKeyValue kv = new CommonCls.TKeyValue();
        kv.keyName = fileName;
        kv.keyValue2 = file.getAbsolutePath();
        kv.obj = FileProvider.getUriForFile(ctx, CommonInfo.file_provider, file);
        cb.onOk(kv);
    }

    // 按默认尺寸缩小
    public static Bitmap SmallImage(Bitmap src) {
        return SmallImage(src, DEFAULT_IMAGE_SIZE);
    }

    // 缩小到最长边不超过 maxSize（不放大）
    public static Bitmap SmallImage(Bitmap src, int maxSize) {
        // Example: a 4000x3000 bitmap with maxSize 1920 goes on to the scaling overload, while a
        // 1000x800 one comes back as the same object.
        if (src == null || maxSize <= 0 || (src.getWidth() <= maxSize && src.getHeight() <= maxSize)) return src;
        return SmallImage(src, maxSize, maxSize);
    }

    // 按比例缩放到 width x height 框内；0 表示该方向不限，两者都为 0 时返回原图
    public static Bitmap SmallImage(Bitmap src, int width, int height) {
        if (src == null || (width <= 0 && height <= 0)) return src;
        int w = src.getWidth(), h = src.getHeight();
        // A side given as 0 uses Float.MAX_VALUE so it never wins the min; the smaller ratio fits
        // the tighter side. Example: 4000x3000 into 1920x1920 gives min(0.48, 0.64) = 0.48, so
        // 1920x1440. This overload also enlarges: 1000x800 into 1920x1920 gives 1.92, so
        // 1920x1536.
        float scale = Math.min(width > 0 ? (float) width / w : Float.MAX_VALUE, height > 0 ? (float) height / h : Float.MAX_VALUE);
        // Each side is kept at least 1 pixel, since createScaledBitmap rejects a zero width or
        // height.
        return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }

    // JPEG 的 Base64（单行，无换行）
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // JPEG at quality 90; a null bitmap yields "" rather than an exception.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    // 由资源取位图
    public static Bitmap GetBitmapFromRes(int resId) {
        Drawable d = MyApplication.getInstance().getResources().getDrawable(resId, null);
        // A bitmap drawable hands back its own bitmap; any other drawable, such as a vector or
        // shape, is drawn into a new ARGB_8888 bitmap.
        if (d instanceof BitmapDrawable) return ((BitmapDrawable) d).getBitmap();
        // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no size, so each
        // is clamped to 1 pixel.
        int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bmp));
        return bmp;
    }

    // 存为 cache/<name>.png，回调 content:// Uri 字符串（失败回调 ""）
    public static void saveImageToCache(Activity ctx, Bitmap bmp, String name, ICustomDialogCallback cb) {
        String ret = "";
        try {
            // A fixed name, so saving again under the same name overwrites the earlier file.
            File file = new File(ctx.getCacheDir(), name + ".png");
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            // The Uri is built only after the PNG is written; any exception leaves ret "" and the
            // callback still runs exactly once.
            ret = FileProvider.getUriForFile(ctx, CommonInfo.file_provider, file).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        cb.onOk(ret);
    }

    // 存入相册（MediaStore），成功回调图片 Uri 字符串，失败回调 ""
    public static void saveImageToGallery(Activity ctx, Bitmap bmp, ICustomDialogCallback cb) {
        String ret = "";
        try {
            ContentValues values = new ContentValues();
            // The millisecond timestamp gives each saved image its own display name.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH exists only from Android Q on; on earlier versions the system chooses
            // the folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + CommonInfo.AppRootPathName);
            }
            Uri uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert result skips the write and the callback gets "".
            if (uri != null) {
                OutputStream os = ctx.getContentResolver().openOutputStream(uri);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.close();
                ret = uri.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cb.onOk(ret);
    }

    // 生成 size x size 的二维码（ZXing）
    public static Bitmap createQRCode(String content, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // UTF-8 lets non-ASCII content encode; margin 1 keeps a one-module quiet zone around the
        // code.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        // Width and height are read back from the matrix rather than taken as size.
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row-major fill: pixel (x, y) sits at y*w+x, matching the stride w passed to
                // setPixels.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
        return bmp;
    }
}
