/*
 * Runs a background thread that logs a heartbeat every ten seconds and counts ticks until
 * stopHeartbeat or onDestroy clears the shared static flag. Each onStartCommand sets the flag and
 * starts another thread.
 */
package com.rentevik.ygj;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Background Service
 *
 */
public class BackgroundService extends Service {
    /**
     * volatile, so the heartbeat thread sees a stop made from another thread.
     */
    static public volatile boolean heartbeatrunning = true;          //服务开启状态
    static int ticktimes = 0;
    public static Intent serviceintent = null;

    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        Log.i("BackgroundService","starting");
        heartbeatrunning = true;
        new HeartbeatThread().start();

        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy(){
        Log.i("BackgroundService","destroy");
        stopHeartbeat();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    public static void stopHeartbeat(){
        // The thread sees the change only after its current sleep ends, so stopping can take up to
        // ten seconds.
        heartbeatrunning = false;
        Log.i("BackgroundService","heartbeatstopping");
    }

    //===============================private function==================================
    class HeartbeatThread extends Thread{
        @Override
        public void run(){
            while (heartbeatrunning) {
                try {
                    Log.i("BackgroundService","heartbeatrunning");
                    Thread.sleep(10 * 1000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Counts 1 to 1000, and at 1001 resets to 0, so after this check the value stays
                // from 0 to 1000.
                ticktimes += 1;
                if (ticktimes > 1000) ticktimes = 0;
            }
            Log.i("BackgroundService","heartbeatstopped");
        }
    }
}
