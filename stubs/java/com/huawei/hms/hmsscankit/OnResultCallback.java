// Stand-in for the Huawei Scan Kit (not served by any registry): the result callback RemoteView calls.
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
