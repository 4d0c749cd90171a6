/*
 * Host callbacks for print preview results: content lines, errors, printed printer, chosen scale.
 */
package com.rentevik.ygj;

import java.util.List;

public interface IPrintPreViewDelegate {
    public void myPrintPreViewDone(List<String> lines);
    public void myPrintPreViewErr(String errMessage);
    public void myPrintPreViewPrinted(String printer);
    public void myPrintPreViewSettingDone(String scale);
}
