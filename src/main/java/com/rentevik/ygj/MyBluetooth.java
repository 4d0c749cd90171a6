/*
 * Wraps the Android Bluetooth adapter to find devices, pair with them and send raw bytes to one.
 * Classic discovery and bond events arrive through one broadcast receiver registered in the
 * constructor, and BLE results arrive through a scan callback. Both feed private relay methods
 * that forward to the optional IMyBluetoothCallback, tagging classic results with mode 0 and BLE
 * results with mode 1. Most operations first pass through initBluetooth, which checks permission,
 * adapter and enabled state. Sends run on worker threads over an RFCOMM socket that is reused
 * while it stays connected, and their outcomes are posted to the supplied Handler; close
 * unregisters the receiver, stops scans and closes this instance's socket.
 */
package com.rentevik.ygj;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public class MyBluetooth {
    Activity activity=null;
    Handler handler=null;

    /**
     * Chooses the socket slot sendMsg reads and sendMsgA fills: true uses the static curSocketKeep
     * shared by all instances, false uses this instance's curSocket.
     */
    boolean alwayskeepsock=false;
    boolean bluetoothInited=false;

    BluetoothAdapter mBluetoothAdapter=null;

    public interface IMyBluetoothCallback{
        void OnLastErrorChanged(String msg);
        void OnSearchBegin();
        void OnReceiverFound(int mode, BluetoothDevice device);
        void OnSearchEnd();
        void OnBondStateChanged(BluetoothDevice device);
    }

    IMyBluetoothCallback callback=null;

    /**
     * Serves twice: as the request code for the enable-Bluetooth activity and as the what field of
     * every Message that sendInfoToActivity posts.
     */
    static final int REQUEST_ENBLE_BT=1000;
    /**
     * One receiver handles all six registered actions; the two ACL actions are received but take
     * no action.
     */
    final private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                OnSearchBegin();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                OnReceiverFound(0,device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                OnSearchEnd();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // The permission is checked again here, so a bond event that arrives after
                // permission is revoked only reports an error.
                if(!PermissionUtils.isGrantBLUETOOTH(CommonInfo.activity_Main,0,0)) {
                    OnLastErrorChanged("isGrantBLUETOOTH invalid");
                    return;
                }
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // BOND_BONDING is ignored, so the callback fires only when pairing ends, either
                // bonded or back to none.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        OnBondStateChanged(device);
                        break;
                    case BluetoothDevice.BOND_NONE:
                        OnBondStateChanged(device);
                        break;
                    default:
                        break;
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            }
        }
    };

    /**
     * Each relay method below forwards to the callback only when one was supplied, so a null
     * callback silently drops events.
     */
    private void OnLastErrorChanged(String msg)
    {
        if(this.callback!=null){
            this.callback.OnLastErrorChanged(msg);
        }
    }
    private void OnSearchBegin()
    {

        if(this.callback!=null){
            this.callback.OnSearchBegin();
        }

    }
    private void OnReceiverFound(int mode, BluetoothDevice device)
    {

        if(this.callback!=null){
            this.callback.OnReceiverFound(mode,device);
        }

    }

    private void OnSearchEnd()
    {

        if(this.callback!=null){
            this.callback.OnSearchEnd();
        }

    }

    private void OnBondStateChanged(BluetoothDevice device)
    {

        if(this.callback!=null){
            this.callback.OnBondStateChanged(device);
        }

    }
    /**
     * 构造函数
     */
    public MyBluetooth(Activity activity, Handler h, IMyBluetoothCallback callback) {
        this.activity=activity;
        this.handler=h;
        this.callback=callback;
        // Sockets are not kept across sends by default; the four-argument constructor sets this
        // flag.
        alwayskeepsock=false;
        bluetoothInited=false;

        initReceiver();
    }

    /**
     * 构造函数
     */
    public MyBluetooth(Activity activity, Handler h, IMyBluetoothCallback callback, boolean NeedKeepSock) {
        this.activity=activity;
        this.handler=h;
        this.callback=callback;
        alwayskeepsock=NeedKeepSock;
        bluetoothInited=false;

        initReceiver();
    }

    /**
     * The same receiver is registered once per action, and close undoes all six registrations with
     * a single unregisterReceiver call.
     */
    private void initReceiver()
    {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);// 用BroadcastReceiver来取得搜索结果
        IntentFilter startfilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        IntentFilter endfilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        IntentFilter bondstatefilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        IntentFilter aclConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter disconnectfilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.activity.registerReceiver(mReceiver, filter);
        this.activity.registerReceiver(mReceiver, startfilter);
        this.activity.registerReceiver(mReceiver, endfilter);
        this.activity.registerReceiver(mReceiver, bondstatefilter);
        this.activity.registerReceiver(mReceiver, aclConnectedFilter);
        this.activity.registerReceiver(mReceiver, disconnectfilter);
    }

    /**
     * A failure to unregister, for example when close runs twice, is printed and ignored so the
     * scan stop and socket close still run.
     */
    public void close()
    {
        try {
            this.activity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopScanning();

        printClose();
    }

    /** 取得所有绑定的设备 */
    public Set<BluetoothDevice> getBondedDevices() {

        // Returns null rather than an empty set when permission, adapter or enabled state is
        // missing, so callers must check for null.
        if(!initBluetooth())
        {
            return null;
        }

        // 取得所有绑定的设备
        return mBluetoothAdapter.getBondedDevices();
    }

    /** 取得绑定设备名称=？ */
    public BluetoothDevice getDevicesByName(String name) {

        // 取得所有绑定的设备
        Set<BluetoothDevice> pairedDevices=getBondedDevices();

        BluetoothDevice matchedDevice=null;
        // Picks the first bonded device whose name matches ignoring case; devices without a name
        // are skipped, and the result is null when nothing matches or Bluetooth is not ready.
        if (pairedDevices != null && pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (device.getName()!=null && device.getName().equalsIgnoreCase(name)) {
                    matchedDevice = device;
                    break;
                }
            }
        }

        return matchedDevice;
    }

    /**
     * Fails in three stages, each reporting a message through OnLastErrorChanged: missing
     * permission, no adapter on the device, or adapter disabled.
     */
    public boolean initBluetooth()
    {
        if(!PermissionUtils.isGrantBLUETOOTH(CommonInfo.activity_Main,0,0)) {
            OnLastErrorChanged("isGrantBLUETOOTH invalid");
            return false;
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (mBluetoothAdapter == null) {
            OnLastErrorChanged("本设备不支持蓝牙");
            return false;
        }
        // When the adapter is disabled, this asks the user to enable it and still returns false,
        // so the caller must retry after the activity result arrives.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableIntent, REQUEST_ENBLE_BT);
            OnLastErrorChanged("需开启蓝牙");
            return false;
        }

        bluetoothInited =true;
        return bluetoothInited;
    }
    /**
     * @param mode=1 BLE蓝牙模式 其它：正常模式
     */
    public void startScanning(int mode) {
        // Only mode 1 selects a BLE scan; 0, 2 or any other value runs classic discovery.
        if(mode!=1) {
            startDiscovery();
        }else
        {
            ac_startScanning();
        }
    }

    /**
     * Both scan kinds are stopped together; any exception from either is printed and swallowed.
     */
    public void stopScanning() {
        try {
            mBluetoothAdapter.cancelDiscovery();
            ac_stopScanning();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 搜索设备 */
    private void startDiscovery() {
        if(!initBluetooth())
        {
            return;
        }
        // A discovery already in progress is left running, so a second call neither restarts it
        // nor resets its results.
        if(mBluetoothAdapter.isDiscovering())
            return;
        mBluetoothAdapter.cancelDiscovery();
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Set to 1 while a BLE scan runs and back to 0 when it stops; it blocks overlapping BLE scans
     * and keeps ac_stopScanning from reporting an end twice.
     */
    int isScaninng = 0;
    /**
     * Each BLE advertisement is reported through OnReceiverFound with mode 1, so one device can be
     * reported many times during a scan.
     */
    @TargetApi(21)
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            OnReceiverFound(1,device);
        }
    };
    @TargetApi(21)
    private void ac_startScanning() {
        if(!initBluetooth())
        {
            return;
        }
        // A BLE scan is refused while classic discovery runs, so the two scan kinds never overlap.
        if(mBluetoothAdapter.isDiscovering())
            return;
        if(isScaninng>0)
            return;
        isScaninng=1;
        BluetoothLeScanner scanner= mBluetoothAdapter.getBluetoothLeScanner();
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .build();
        // The null filter list reports every nearby advertiser, and a report delay of 0 delivers
        // each result immediately.
        scanner.startScan(null, scanSettings, mScanCallback);
        OnLastErrorChanged("开始扫描BLE.");
        OnSearchBegin();
        // The scan ends itself after 5000 ms through a Handler bound to the calling thread's
        // Looper, so this must be called on a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ac_stopScanning();
            }
        }, 5000);
    }

    @TargetApi(21)
    private void ac_stopScanning() {
        // Runs only while a scan is marked active, so the timed stop after a manual stop does
        // nothing.
        if(isScaninng>0) {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            // There is no scanner once Bluetooth is off, and then the scan has already ended.
            if (scanner != null) scanner.stopScan(mScanCallback);
            OnLastErrorChanged("停止扫描BLE.");
            OnSearchEnd();
            isScaninng=0;
        }
    }

    /**
     * 配对目标设备
     */
    public void pinTargetDevice(BluetoothDevice device) {

        // Discovery and BLE scans are stopped before bonding starts.
        stopScanning();// 配对时停止搜索设备

        // 判断蓝牙设备配对状态
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            // 未配对，发起配对请求
            try {
                Method createBondMethod = BluetoothDevice.class
                        .getMethod("createBond");
                // The returned flag says only whether the bond request started; the final state
                // arrives later through the receiver's bond-state branch.
                boolean result = (Boolean) createBondMethod.invoke(device);
                if (result) {
                    OnLastErrorChanged("配对成功");
                } else {
                    OnLastErrorChanged("配对失败");
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 取消配对
     */
    public void cancelPinBule(BluetoothDevice device) {
        try {
            // Calls the hidden removeBond method by reflection; any failure, including its
            // absence, is reported with the exception message.
            Method m = device.getClass().getMethod("removeBond",
                    (Class[]) null);
            m.setAccessible(true);
            boolean result=(Boolean) m.invoke(device, (Object[]) null);
            if(result){
                OnLastErrorChanged("取消配对成功");
            }else
            {
                OnLastErrorChanged("取消配对失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            OnLastErrorChanged(e.getMessage());
        }
    }

    /**
     * Static, so with alwayskeepsock set every instance shares one connection and it outlives
     * close.
     */
    static BluetoothSocket curSocketKeep=null;
    BluetoothSocket curSocket=null;

    /**
     * Reuses the socket in the selected slot while it is connected; otherwise it opens a new
     * connection, which then fills that slot.
     */
    public void sendMsg(BluetoothDevice device, byte[] msg) {
        BluetoothSocket socket =null;
        if(alwayskeepsock) {
            socket = curSocketKeep;
        }else
        {
            socket = curSocket;
        }
        if(socket!=null && socket.isConnected()) {
            sendMsgB(socket,msg);
        }else
        {
            sendMsgA(device,msg);
        }
    }
    public void sendMsgA(BluetoothDevice device, byte[] buffer) {
        Thread mThread = new Thread(new Runnable(){
            @Override
            public void run() {
                BluetoothSocket socket=null;
                try {
                    // Opens an RFCOMM socket directly on channel 1 through the hidden
                    // createRfcommSocket method, with no service lookup.
                    Method m = device.getClass().getMethod("createRfcommSocket",
                            new Class[] { int.class });
                    socket= (BluetoothSocket) m.invoke(device, 1);
                    // connect blocks, which is why this runs on its own thread.
                    socket.connect();// 连接
                    if (socket.isConnected()) {
                        sendMsgB(socket,buffer);
                        // The socket is stored only after the write thread has started, so a send
                        // that comes right after can still open a second connection.
                        if(alwayskeepsock) {
                            curSocketKeep = socket;
                        }else
                        {
                            curSocket = socket;
                        }
                    } else {
                        socket.close();
                        sendInfoToActivity(0,1,"联接设备失败");
                    }

                } catch (Exception e) {
                    // A failure closes the new socket and this instance's socket, not the kept one.
                    printClose();
                    try {
                        if(socket!=null) socket.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    sendInfoToActivity(1,1,"操作失败."+e.getMessage());
                }
            }
        });
        mThread.start();
    }

    /**
     * Writes on a fresh thread; a successful write posts type 1 with close flag 0.
     */
    public void sendMsgB(BluetoothSocket socket, byte[] buffer) {
        Thread mThread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    OutputStream os=socket.getOutputStream();
                    os.write(buffer);
                    os.flush();
                    sendInfoToActivity(1,0,"已打印");
                } catch (Exception e) {
                    // The broken socket is closed in the slot it came from, so the next send
                    // connects anew.
                    if(alwayskeepsock) printCloseKeep(); else printClose();
                    sendInfoToActivity(1,1,"操作失败."+e.getMessage());
                }
            }
        });
        mThread.start();
    }
    /**
     * Closes and clears only this instance's socket; the shared kept socket is closed by
     * printCloseKeep.
     */
    public void printClose() {
        try {
            if(curSocket!=null){
                curSocket.close();
                curSocket=null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void printCloseKeep() {
        try {
            if(curSocketKeep!=null){
                curSocketKeep.close();
                curSocketKeep=null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts arg1 as the type, arg2 as a close flag and the text as obj: a refused connect posts
     * (0,1), an exception (1,1) and a successful write (1,0); nothing is posted without a handler.
     */
    private void sendInfoToActivity(int type, int isclose, String msg)
    {
        if(handler==null)
        {
            return;
        }
        Message msgx=Message.obtain();
        msgx.what=MyBluetooth.REQUEST_ENBLE_BT;
        msgx.arg1=type;
        msgx.arg2=isclose;
        msgx.obj=msg;
        handler.sendMessage(msgx);
    }
}
