/*
 * Single callback through which a settings page reports completion with a flag.
 */
package com.rentevik.ygj;

/**
 * 设置页回调通知
 */
public interface ISettingViewDelegate {
    public void mySettingViewDone(int flag);
}
