/*
 * Two callbacks the host implements for a drag view's down and up states.
 */
package com.rentevik.ygj;

/**
 * 控制显示/隐藏文档树和工具条的状态供回调调用
 */
public interface IMyDragViewDelegate
{
    void MyDragViewDown();
	
    void MyDragViewUp();
    
}
