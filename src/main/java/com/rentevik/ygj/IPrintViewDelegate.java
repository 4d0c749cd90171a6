/*
 * Host callbacks for a print action and for Bluetooth or network printing finishing.
 */
package com.rentevik.ygj;

public interface IPrintViewDelegate {
    public void myPrintViewPrint(int flag);
    public void myPrintBluetoothDone(int flag);
    public void myPrintNetPrnDone(int flag);
}
