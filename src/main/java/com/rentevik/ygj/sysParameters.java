/*
 * Loads a system parameter on a background thread and, when it arrives with status 0 and a first
 * entry whose Flag is 0, base64-decodes that entry's Value1 and Value2 and appends them to the
 * shared list CommonInfo.WxQrcodeRegExs. Errors are shown as toasts posted back to the UI thread
 * with runOnUiThread.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class sysParameters
{
    private Activity mContext;
    /**
     * True while the worker runs, so overlapping calls are ignored instead of queued.
     */
    private boolean Common_GetParameters_Loadding=false;

    public sysParameters(Activity context)
    {
        this.mContext = context;
    }

    //异步处理
    public void GetWxQrcodeRegExs()
    {
        if(!Common_GetParameters_Loadding)
        {
            if (!CommonFunction.checkNetwork(mContext))
            {
                Toast.makeText(mContext, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
                return;
            }
            try
            {
                sysParameters.Common_LoadDataThread th = new sysParameters.Common_LoadDataThread();
                th.th_Style = 100;
                th.start();
            } catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
        }
    }

    //同步处理微网QRCODEID表达式
    private void GetWxQrcodeRegExs_Do()
    {
        try
        {
            // A blocking call, made here on the worker thread.
            CommonCls.TOuter aWxQrcodeMidRegExs = DataFunction.GetSysParameters("WxQrcodeMidRegExs");
            // A failed call or an empty payload stops here, and ErrorInfo is shown as the toast
            // text.
            if (!aWxQrcodeMidRegExs.r || aWxQrcodeMidRegExs.s.equals("")) {
                mContext.runOnUiThread(() -> Toast.makeText(mContext, aWxQrcodeMidRegExs.ErrorInfo, Toast.LENGTH_SHORT).show());
                return;
            }
            if (aWxQrcodeMidRegExs.r && aWxQrcodeMidRegExs.i == 0) {
                JSONArray ja = new JSONArray(aWxQrcodeMidRegExs.s);
                JSONObject aObj;
                String aMid1, aMid2;
                int aFlag=0;
                // Only the first array element is read; later elements are ignored.
                if (ja.length() > 0) {
                    aObj = ja.getJSONObject(0);
                    aMid1 = aObj.getString("Value1");
                    aMid2 = aObj.getString("Value2");
                    aFlag = aObj.getInt("Flag");
                    // Any Flag other than 0 adds nothing to the list.
                    if (aFlag == 0) {
                        aMid1 = CommonFunction.base64DeCode(aMid1);
                        aMid2 = CommonFunction.base64DeCode(aMid2);
                        // Each successful call appends two more entries; nothing here clears the
                        // list first.
                        CommonInfo.WxQrcodeRegExs.add(aMid1);
                        CommonInfo.WxQrcodeRegExs.add(aMid2);
                    }
                }
            } else {
                mContext.runOnUiThread(() -> Toast.makeText(mContext, "GetWxQrcodeRegExs status:" + aWxQrcodeMidRegExs.i + " message:" + aWxQrcodeMidRegExs.ErrorInfo, Toast.LENGTH_SHORT).show());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Worker thread where only th_Style 100 does anything, and the flag is reset in finally.
     */
    protected class Common_LoadDataThread extends Thread
    {
        public int th_Style;
        public String th_StrArg1;
        public int th_IntArg1;

        @Override
        public void run()
        {
            if (th_Style == 100)
            {
                Common_GetParameters_Loadding = true;
                try
                {
                    //微网QRCODEID表达式异步
                    GetWxQrcodeRegExs_Do();
                } catch (Exception e)
                {
                    e.printStackTrace();
                } finally
                {
                    Common_GetParameters_Loadding = false;
                }
            }
        }
    }

}
