// Stand-in for the Huawei Scan Kit: the low-light callback (visible = true: light is low, show the flashlight button);
// RemoteView calls it for each new frame, judged by the frame's brightness.
package com.huawei.hms.hmsscankit;

public interface OnLightVisibleCallBack {
    void onVisibleChanged(boolean visible);
}
