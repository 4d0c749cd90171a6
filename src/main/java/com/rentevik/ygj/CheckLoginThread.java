/*
 * Re-checks a stored login on a background thread by calling DataFunction.M_Login with the saved
 * user code and password. The result goes to an optional callback, which runs on this worker
 * thread and not on the UI thread.
 */
package com.rentevik.ygj;

public class CheckLoginThread extends Thread {
    private final OnResultCallback callback;

    public interface OnResultCallback {
        void onComplete(CommonCls.TOuter outer);
        void onError(int err, String message,int i);
    }

    public CheckLoginThread( OnResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        super.run();
        // Only a user marked as signed in is re-checked. Any other state reports an error with
        // code -1, a fixed not-logged-in message and an i value of 0, and no network call is made.
        if(CommonInfo.userInfo.logined == 1) {
            CommonCls.TOuter outer =  DataFunction.M_Login(""+CommonInfo.userInfo.userCode,CommonInfo.userInfo.userPwd,"","",1);
            if(outer.r){//signIn
                if( callback != null )
                    callback.onComplete(outer);
            }
            else{
                if( callback != null )
                    callback.onError(-1, outer.ErrorInfo,outer.i);
            }
        }
        else{
            if( callback != null )
                callback.onError(-1, "没有登录",0);
        }
    }
}
