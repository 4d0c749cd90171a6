/*
 * Confirm callback of CustomDialogInput, which passes the text box's content.
 */
package com.rentevik.ygj;

import android.content.DialogInterface;

/**
 * 输入对话框按钮回调，value 为输入的文本
 */
public interface CustomdialogInputClickListener {
    void onClick(DialogInterface dialog, int which, String value);
}
