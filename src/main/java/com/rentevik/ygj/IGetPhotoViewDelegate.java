package com.rentevik.ygj;

/**
 * Both cancel and selection pass back the caller's int flag.
 */
public interface IGetPhotoViewDelegate
{
    /**
     * 点击取消
     */
    void myGetPhotoViewCancel(int flag);
    
    /**
     * 选择一张图片
     * @param filePath   照片路径
     */
    void myGetPhotoViewSelected(int flag, String filePath);
    
}
