package com.rentevik.ygj;

/**
 * Only a confirm callback exists; no cancel is reported.
 */
public interface ICustomDialogCallback {
    /**
     * 点击了确定按钮.
     * 
     * @param returnValue 给使用者的的返回值.
     */
    void onOk(String returnValue);
}
