// Stand-in for the Huawei Scan Kit: the low-light callback; the stand-in has no light sensor and never calls it.
package com.huawei.hms.hmsscankit;

public interface OnLightVisibleCallBack {
    void onVisibleChanged(boolean visible);
}
