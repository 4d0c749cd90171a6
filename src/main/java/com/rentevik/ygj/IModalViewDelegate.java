/*
 * Host callbacks for modal windows, each an empty default implementation.
 */
package com.rentevik.ygj;

/**
 * modal窗口的回调通知
 *
 */
public interface IModalViewDelegate {
	default public void myPrintViewDone(int flag) {};

	default public void myBtPrintViewDone(int flag) {};

    default public void modalViewReturn(String flag) {};

    default public void logout() {};
}
