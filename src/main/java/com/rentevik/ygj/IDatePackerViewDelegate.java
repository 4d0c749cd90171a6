package com.rentevik.ygj;

import java.util.Date;

/**
 * 选择日期的回调通知
 */
public interface IDatePackerViewDelegate
{
    /**
     * 点击取消
     */
    void myDatePackerViewCancel(int flag);
    
    /**
     * 完成时回调通知
     * @param flag 调用标识
     * @param date 选择日期
     */
    void myDatePackerViewSelected(int flag, Date date);
    
}
