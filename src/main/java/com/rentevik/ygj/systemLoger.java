/*
 * Sends audit log entries to the server through a CheckLoginThread and, when the reply has
 * ChkTimeFlag set to 1, asks the main activity's handler to show a login-time alert. A lazily
 * created shared instance is returned by shareInstance.
 */
package com.rentevik.ygj;

import android.os.Message;
import android.util.Log;

import org.json.JSONObject;

public class systemLoger
{
    static systemLoger myinstance;
    /**
     * The instance is created on the first call and the same one is returned afterwards.
     */
    public static systemLoger shareInstance() //单例模式
    {
        if (myinstance==null)
        {
            myinstance = new systemLoger();
        }
        return myinstance;
    }

    /**
     * Styles 10, 20, 30 and 40 wrap the content with the matching action word. For example,
     * "Orders" with style 20 becomes 修改[Orders]. Other style values pass it unchanged.
     */
    public void Sys_SetBasSysLog(String content, Integer style,Integer action) //log style: 10打开,20修改,30删除,40关闭
    {
        switch (style)
        {
            case 10:
                content="打开["+content+"]";
                break;
            case 20:
                content="修改["+content+"]";
                break;
            case 30:
                content="删除["+content+"]";
                break;
            case 40:
                content="关闭["+content+"]";
                break;
        }
        Sys_SetBasSysLogDo(content,style,action);
    }

    public void Sys_SetBasSysLogDo(final String content,
                                  final Integer style,final Integer action)
    {
        // The log request is made only inside onComplete, and the result passed in is not used;
        // onError does nothing, so no entry is sent in that case.
        new CheckLoginThread(new CheckLoginThread.OnResultCallback() {
            @Override
            public void onComplete(CommonCls.TOuter result) {
                CommonCls.TOuter xResult = DataFunction.M_SetBasSysLog(content, style,action);
                if (xResult.r) {
                    try {
                        JSONObject jo = new JSONObject(xResult.s);
                        int aChkTimeFlag = CommonFunction.jsonGetFieldAsIntDef(jo, "ChkTimeFlag", 0);
                        // The alert needs both the server flag and a positive style.
                        if (aChkTimeFlag == 1 && style > 0) {
                            Message msg = CommonInfo.activity_Main.myhandler.obtainMessage(Activity_Main.MSGALERTSHOWCODE, 0, 0);
                            msg.obj="该用户当前时间不允许登录";
                            CommonInfo.activity_Main.myhandler.sendMessage(msg);
                        }
                    } catch (Exception xEx) {
                        Log.e("Sys_SetBasSysLogDo", String.valueOf(xEx.getMessage()));
                    }
                }
            }

            @Override
            public void onError(int aErrCode, String aErrInfo, int aStyle) {

            }
        }).start();
    }

    /**
     * Starts a check with the caller's callback and no logging.
     */
    public void Sys_CheckLogin(CheckLoginThread.OnResultCallback callback) {
        new CheckLoginThread(callback).start();
    }
}
