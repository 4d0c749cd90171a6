/*
 * Maps an image Uri to a file path. A file Uri gives its path directly; a content Uri is queried
 * for the MediaStore DATA column. Any other scheme, an empty or failed query, or a missing column
 * yields null.
 */
package com.rentevik.ygj;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 由图片 Uri 取文件真实路径（取不到返回 null）
 */
public class Common_ImgPath {
    public static String getFilePathByUri(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // Only the DATA column is requested; exceptions are printed and fall through to
                // null, and the cursor is closed in finally even after the early return.
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (idx >= 0) return cursor.getString(idx);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return null;
    }
}
