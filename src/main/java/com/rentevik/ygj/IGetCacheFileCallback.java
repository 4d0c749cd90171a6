package com.rentevik.ygj;

/**
 * 访问保存cache的回调通知
 */
public interface IGetCacheFileCallback {
    /**
     * 返回获取结果.
     * 
     * @param returnValue 给使用者的的返回值.
     */
    void onOk(CommonCls.TKeyValue returnValue);
}
