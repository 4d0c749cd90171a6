/*
 * Prints one bill on a Bluetooth printer: it loads the format list for the bill's style, lets the
 * user pick a printer and a format, then fetches the template and bill data, builds a command
 * string and sends it as GB18030 bytes. Network work runs on Common_LoadDataThread, which posts to
 * myhandler; the handler shows or hides the progress bar, fills the spinner and starts the send on
 * the main thread. The static FDataChanged and FDelegate pass the request from Print to onResume
 * and onStop. The printer name and the chosen format per format ID are saved through
 * SQLiteFunction on stop and restored when the screen loads.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the picker's delegate so that Activity_Bluetooth can hand the chosen device back
 * through OnGetBluetoothDevice.
 */
public class Activity_Bluetooth_Print extends Activity implements Activity_Bluetooth.IGetBluetoothDelegate {
    MyThemeCls myThemeCls;
    ProgressBar top_progressbar = null;
    Spinner printformat_spinner = null;
    TextView text_device;

    MyBluetooth myBluetooth = null;
    BluetoothDevice bluetoothDevice = null;
    String CurrentBillNo = "";
    int CurrentBillStyle = 0;
    String CurrentExtPara = "";
    int CurrentPrnFmtID = 0;
    /**
     * keyName (memberCode) of the selected spinner entry; it stays empty until onItemSelected
     * fires, and getPrintDataBegin refuses to print while it is empty.
     */
    String CurrentPrnFmtItemID = "";
    List<CommonCls.TKeyValue> CurrentPrnFmtList = null;
    /**
     * These three are written on the worker thread by getPrintDataBegin and read on the main
     * thread by getPrintDataEnd, which runs only after the thread has posted MSGPRINTACODE with
     * arg1 1.
     */
    private String PrintFmtStr = "";
    private String PrintDataStr = "";
    private String PrintCmdStr = "";

    /**
     * Opens the print screen for one bill. Nothing happens unless BillStyle is above 0 and billNo
     * is non-empty; billNo must not be null, since equals is called on it. The static flag tells
     * the next onResume to load this bill.
     */
    public static void Print(Context context, IModalViewDelegate aDelegate, String billNo, int BillStyle, String ExtPara) {
        if (BillStyle > 0 && (!billNo.equals(""))) {
            FDataChanged = true;
            FDelegate = aDelegate;
            Intent i = new Intent(context, Activity_Bluetooth_Print.class);
            i.putExtra("BillNo", billNo);
            i.putExtra("BillStyle", BillStyle);
            i.putExtra("ExtPara", ExtPara);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(i);
        }
    }

    /**
     * Passed to PermissionUtils by init_parameters and matched in onRequestPermissionsResult to
     * resume initialisation.
     */
    final static int REQUEST_CODE_Permissions = 2000; //蓝牙权限请求码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myThemeCls = new MyThemeCls(this);
        SetMyView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A Print call that reorders this screen to the front brings the next bill here.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bill is read from the intent only once per Print call. It is read here, not in
        // onStart, because a reused screen is started again before onNewIntent and resumed after
        // it. Returning from the device picker also runs onResume, but it does not reload the bill
        // or reset the format list.
        if (FDataChanged) {
            FDataChanged = false;
            Intent i = getIntent();
            CurrentBillNo = i.getStringExtra("BillNo");
            CurrentBillStyle = i.getIntExtra("BillStyle", 0);
            CurrentExtPara = i.getStringExtra("ExtPara");
            // A new bill starts as not printed, so the flag reported on finish reflects only sends
            // for this bill.
            printedFlag = 0;
            // GetBillStylePrnFmtID returns its argument unchanged, so bill style 3 gives format ID
            // 3.
            CurrentPrnFmtID = GetBillStylePrnFmtID(CurrentBillStyle);
            init_parameters(1);
        }
    }

    @Override
    protected void onStop() {
        // Runs on every stop, not only on finish, so the printer and the format choice are saved
        // whenever the screen leaves view.
        if (myBluetooth != null) {
            myBluetooth.close();
        }
        save_parameters();
        // 关闭时通知页面 (flag 1 为已打印)
        if (isFinishing()) FDelegate.myBtPrintViewDone(printedFlag);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_Permissions) {
            // Argument 0 skips the permission check, so initialisation goes ahead once the
            // permission dialog returns.
            init_parameters(0);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void OnGetBluetoothDevice(BluetoothDevice device) {
        setCurrentPrinter(device);
    }

    static IModalViewDelegate FDelegate;
    int printedFlag = 0;
    /**
     * Set by Print and cleared by onResume, so one Print call loads one bill even if the screen is
     * resumed several times.
     */
    static boolean FDataChanged = false;
    /**
     * Result of a send: arg1 1 with arg2 0 marks success, and obj holds the text to toast. This
     * file posts it only with arg1 0, so the success case can only come through the handler given
     * to MyBluetooth.
     */
    static final int MSGPRNRSULT = 1000;
    /**
     * Format list load: arg1 0 with arg2 0 shows the progress bar, and arg2 1 fills the spinner
     * and hides it.
     */
    static final int MSGCOMMONLOADDATACODE = 1001;
    /**
     * Print data load: arg1 0 drives the progress bar as above, and arg1 1 means the command
     * string is ready to send.
     */
    static final int MSGPRINTACODE = 1002;

    protected void SetMyView() {
        LayoutInflater inflaterView = this.getLayoutInflater();

        ViewGroup viewGroup = (ViewGroup) inflaterView.inflate(R.layout.activity_bluetooth_print, null);
        //top
        TextView btn_refresh = viewGroup.findViewById(R.id.title_text);
        // Tapping the title reloads the printer and the format list through init_parameters(1).
        btn_refresh.setOnClickListener(new btn_onclick());
        top_progressbar = viewGroup.findViewById(R.id.top_progressbar);

        //bottom
        text_device = viewGroup.findViewById(R.id.text_device);
        text_device.setOnClickListener(new btn_onclick());
        printformat_spinner = viewGroup.findViewById(R.id.printformat_spinner);
        viewGroup.findViewById(R.id.btn_getdevice).setOnClickListener(new btn_onclick());
        viewGroup.findViewById(R.id.btn_close).setOnClickListener(new btn_onclick());
        viewGroup.findViewById(R.id.btn_print).setOnClickListener(new btn_onclick());
        setContentView(viewGroup);
    }

    /**
     * One listener class serves all five clickable views and dispatches on the view id.
     */
    class btn_onclick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btn_close: {
                    finish();
                    break;
                }
                case R.id.text_device:
                case R.id.btn_getdevice: {
                    Activity_Bluetooth.showMe(Activity_Bluetooth_Print.this, Activity_Bluetooth_Print.this);
                    break;
                }
                case R.id.btn_print: {
                    printBegin();
                    break;
                }
                case R.id.title_text: {
                    init_parameters(1);
                    break;
                }
            }
        }
    }

    private void init_myBluetooth() {
        // A new MyBluetooth is built on every init_parameters call. It gets myhandler so it can
        // post to the main thread, and only its error callback is acted on, as a toast.
        myBluetooth = new MyBluetooth(Activity_Bluetooth_Print.this, myhandler, new MyBluetooth.IMyBluetoothCallback() {
            @Override
            public void OnLastErrorChanged(String lastError) {
                Toast.makeText(Activity_Bluetooth_Print.this, lastError, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void OnSearchBegin() {
            }

            @Override
            public void OnSearchEnd() {
            }

            @Override
            public void OnReceiverFound(int type, BluetoothDevice device) {
            }

            @Override
            public void OnBondStateChanged(BluetoothDevice device) {
            }
        });
    }

    /**
     * Only the device name is stored; getCurrentPrint later looks the device up by that name.
     */
    private void saveCurrentPrint() {
        if (bluetoothDevice != null) {
            if (bluetoothDevice.getName() != null) {
                SQLiteFunction.setBluetoothPrint(bluetoothDevice.getName());
            }
        }
    }

    private void getCurrentPrint() {
        if (myBluetooth == null) {
            return;
        }
        String station = SQLiteFunction.getBluetoothPrint();
        if (station != "") {
            // If no device matches the saved name, setCurrentPrinter ignores the null and the
            // current selection stays as it was.
            BluetoothDevice device = myBluetooth.getDevicesByName(station);
            setCurrentPrinter(device);
        }
    }

    private void setCurrentPrinter(BluetoothDevice device) {
        if (device != null) {
            if (device.getName() != null) {
                this.bluetoothDevice = device;
                text_device.setText(device.getName());
                // Closes the print connection each time a named device is chosen.
                if (myBluetooth != null) myBluetooth.printClose();
            }
        }
    }

    private void printBegin() {
        if (bluetoothDevice == null) {
            Toast.makeText(this, "请选择打印机", Toast.LENGTH_SHORT).show();
            return;
        }
        // Everything after the printer check runs on the worker thread; the bytes are sent later
        // from the handler.
        Thread_getPrintData();
    }

    boolean Common_GetInitPara_Loadding = false;
    boolean Common_GetPrintData_Loadding = false;

    private void Thread_getPrintData() {
        // The thread sets this flag while it fetches, so a tap during a fetch is ignored.
        if (Common_GetPrintData_Loadding) return;
        if (!CommonFunction.checkNetwork(this)) {
            Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Common_LoadDataThread thread = new Common_LoadDataThread();
            thread.th_Style = 100;
            thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Built during construction on the main thread, so it handles messages there and may touch
     * views; worker threads only post to it.
     */
    Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSGCOMMONLOADDATACODE: {
                        if (msg.arg1 == 0) {
                            switch (msg.arg2) {
                                case 0:
                                    top_progressbar.setVisibility(View.VISIBLE);
                                    break;
                                case 1:
                                    setitems_printformat(CurrentPrnFmtList);
                                    top_progressbar.setVisibility(View.INVISIBLE);
                                    break;
                            }
                        }
                        break;
                    }
                    case MSGPRINTACODE: {
                        if (msg.arg1 == 0) {
                            switch (msg.arg2) {
                                case 0:
                                    top_progressbar.setVisibility(View.VISIBLE);
                                    break;
                                case 1:
                                    top_progressbar.setVisibility(View.INVISIBLE);
                                    break;
                            }
                        } else if (msg.arg1 == 1) {
                            //开始发话到打印机
                            getPrintDataEnd();
                        }
                        break;
                    }
                    case MSGPRNRSULT: {
                        if (msg.arg1 == 1 && msg.arg2 == 0) printedFlag = 1; //发送成功
                        String strError = (String) msg.obj;
                        printMsg(strError);
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Called after the switch, including after an exception has been caught and printed.
            super.handleMessage(msg);
        }
    };

    //获取当前要打印的数据
    private boolean getPrintDataBegin() {
        // With no format ID or no selected format it returns false without posting a message, so
        // the user sees only the progress bar hide.
        if ((CurrentPrnFmtID <= 0) || (CurrentPrnFmtItemID.equals(""))) return false;
        String strError = "";
        PrintFmtStr = "";
        // The reply is a JSON array whose first element's "contain" field holds the template in
        // base64.
        CommonCls.TOuter op = DataFunction.M_GetItems_BluetoothPrintFormat(CurrentPrnFmtID, CurrentPrnFmtItemID);
        if (op.r) {
            try {
                JSONArray ja = new JSONArray(op.s);
                if (ja.length() > 0) {
                    String contain = ja.getJSONObject(0).getString("contain");
                    if ((contain != null) && !contain.equals(""))
                        PrintFmtStr = CommonFunction.base64DeCode(contain);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (PrintFmtStr.equals("")) {
            Message m = myhandler.obtainMessage(MSGPRNRSULT, 0, 0);
            m.obj = "取格式模板失败";
            myhandler.sendMessage(m);
            return false;
        }
        // The template decides the isChkImg value passed to the data request.
        int isChkImg = MyBluetoothRpt.instance().getIsChkImg(PrintFmtStr);
        PrintDataStr = "";
        op = DataFunction.M_GetPrintData(CurrentPrnFmtID, CurrentBillNo, CurrentExtPara, isChkImg);
        if (op.r) {
            if (!op.s.equals("")) PrintDataStr = op.s;
        }
        if (PrintDataStr.equals("")) {
            Message m = myhandler.obtainMessage(MSGPRNRSULT, 0, 0);
            m.obj = "取单据数据失败";
            myhandler.sendMessage(m);
            return false;
        }
        PrintCmdStr = "";
        try {
            // Merges the decoded template with the bill data into the printer command text; an
            // exception leaves the string empty and keeps its message.
            PrintCmdStr = MyBluetoothRpt.instance().gePrnCmdStr(PrintFmtStr, PrintDataStr);
        } catch (Exception e) {
            strError = e.getMessage();
        }
        if (PrintCmdStr.isEmpty()) {
            Message m = myhandler.obtainMessage(MSGPRNRSULT, 0, 0);
            // The exception text, if any, is appended after the fixed prefix, so the toast shows
            // both.
            m.obj = "生成打印命令失败." + strError;
            myhandler.sendMessage(m);
            return false;
        }
        return true;
    }

    private void getPrintDataEnd() {
        if(myBluetooth==null) return;
        // The command text is encoded as GB18030 before it goes to the selected device.
        byte[] sendData = PrintCmdStr.getBytes(Charset.forName("GB18030"));
        myBluetooth.sendMsg(bluetoothDevice, sendData);
    }

    private void printMsg(String strError) {
        Toast.makeText(Activity_Bluetooth_Print.this, strError, Toast.LENGTH_SHORT).show();
    }

    private void init_parameters(int add_style) {
        // Argument 1 asks PermissionUtils first; when that returns false nothing is done here, and
        // initialisation resumes in onRequestPermissionsResult with argument 0.
        if ((add_style == 0) || (PermissionUtils.isGrantBLUETOOTH(this, REQUEST_CODE_Permissions, 0))) {
            init_myBluetooth();
            // Must follow init_myBluetooth, because getCurrentPrint returns early when myBluetooth
            // is null.
            getCurrentPrint();
            Thread_init_parameters();
        }
    }

    private void Thread_init_parameters() {
        if (Common_GetInitPara_Loadding) return;
        if (!CommonFunction.checkNetwork(this)) {
            Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Common_LoadDataThread thread = new Common_LoadDataThread();
            thread.th_Style = 0;
            thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /// 多线程
    protected class Common_LoadDataThread extends Thread {
        /**
         * 0 loads the format list and 100 fetches print data; other values do nothing.
         */
        public int th_Style = 0;
        public int th_IntArg1;
        public String th_StrArg1;

        @Override
        public void run() {
            switch (th_Style) {
                case 0:
                    // Cleared in finally, so a failed load does not block the next one.
                    Common_GetInitPara_Loadding = true;
                    try {
                        Message msg = myhandler.obtainMessage(MSGCOMMONLOADDATACODE, 0, 0);
                        myhandler.sendMessage(msg);
                        getitems_printformat();
                        // Sent even when the list request failed, because getitems_printformat
                        // catches its own errors; the spinner is then refreshed from whatever the
                        // list holds.
                        msg = myhandler.obtainMessage(MSGCOMMONLOADDATACODE, 0, 1);
                        myhandler.sendMessage(msg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        Common_GetInitPara_Loadding = false;
                    }
                    break;
                case 100:
                    Common_GetPrintData_Loadding = true;
                    boolean bSucc = false;
                    try {
                        Message msg = myhandler.obtainMessage(MSGPRINTACODE, 0, 0);
                        myhandler.sendMessage(msg);
                        bSucc = getPrintDataBegin();
                        // The progress bar is hidden before the send request, and the send is
                        // requested only when all three fetch steps succeeded.
                        msg = myhandler.obtainMessage(MSGPRINTACODE, 0, 1);
                        myhandler.sendMessage(msg);
                        if (bSucc) {
                            msg = myhandler.obtainMessage(MSGPRINTACODE, 1, 0);
                            myhandler.sendMessage(msg);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        Common_GetPrintData_Loadding = false;
                    }
                    break;
            }
        }
    }

    //打印格式模块
    class PrnFmtonItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Reads the position back from the spinner and stores the entry's ID (keyName), not
            // its display name.
            CurrentPrnFmtItemID = getitem_printformatid(1);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    private void getitems_printformat() {
        getitems_printformat(CurrentPrnFmtID);
    }

    private void getitems_printformat(int optDeskID) {
        // The same list object is kept and emptied, so the old entries are gone even if the new
        // request fails.
        if (CurrentPrnFmtList == null)
            CurrentPrnFmtList = new ArrayList();
        else
            CurrentPrnFmtList.clear();
        // A format ID of zero or below leaves the list empty without a request.
        if (optDeskID <= 0) return;
        CommonCls.TOuter op = DataFunction.M_GetItems_BluetoothPrintFormatLst(optDeskID);
        if (op.r) {
            try {
                JSONArray ja = new JSONArray(op.s);
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    CommonCls.TKeyValue k = new CommonCls.TKeyValue();
                    // memberCode becomes the ID used for selection and saving; memberName is what
                    // the spinner shows.
                    k.keyName = jo.getString("memberCode");
                    k.keyValue = jo.getString("memberName");
                    CurrentPrnFmtList.add(k);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void setitems_printformat(List<CommonCls.TKeyValue> optDesks) {
        // With an empty list the spinner keeps its previous adapter, and only the selection step
        // below runs.
        if (optDesks != null) {
            if (optDesks.size() > 0) {
                //取出集合名称
                int len = optDesks.size();
                String[] strArray = new String[len];
                for (int i = 0; i < len; i++) {
                    strArray[i] = optDesks.get(i).keyValue;
                }
                int lay_resid = R.layout.common_spinner;
                int lay_dropresid = R.layout.common_spinner_dropdown;
                // ScreenStyle 3 and above use the extra-large spinner layouts.
                if (myThemeCls.ScreenStyle >= 3) {//特大屏
                    lay_resid = R.layout.common_spinner_xlarge;
                    lay_dropresid = R.layout.common_spinner_dropdown_xlarge;
                }
                //将可选内容与ArrayAdapter连接
                ArrayAdapter adapter = new ArrayAdapter<String>(this, lay_resid,
                        android.R.id.text1, strArray);
                //设置下拉列表的风格
                adapter.setDropDownViewResource(lay_dropresid);
                printformat_spinner.setAdapter(adapter);
                // Set after the adapter, so the setSelection calls in selitem_printformat reach
                // onItemSelected and update CurrentPrnFmtItemID.
                printformat_spinner.setOnItemSelectedListener(new PrnFmtonItemSelectedListener());
            }
        }
        selitem_printformat();
    }

    private void selitem_printformat() {
        // The default saved for this format ID is overridden by a selection already made. For
        // example, saved "A" with current "B" selects "B", and with both empty position 0 is
        // selected.
        String deskid = SQLiteFunction.getBluetoothPrintFmtBodyDef(CurrentPrnFmtID);
        if (!CurrentPrnFmtItemID.equals("")) deskid = CurrentPrnFmtItemID;
        if (!deskid.equals("")) {
            selitem_printformatbyid(deskid);
        } else {
            selitem_printformat(0);
        }
    }

    private void selitem_printformat(int pos) {
        if (CurrentPrnFmtList == null) return;
        // Out-of-range positions, including 0 on an empty list, are ignored.
        if ((pos >= 0) && (pos < CurrentPrnFmtList.size()))
            printformat_spinner.setSelection(pos, true);
    }

    private void selitem_printformatbyid(String id) {
        if ((CurrentPrnFmtList == null) || (id == null) || id.equals("")) return;
        for (int i = 0; i < CurrentPrnFmtList.size(); i++) {
            CommonCls.TKeyValue k = CurrentPrnFmtList.get(i);
            // Selects the first entry whose ID matches; if none matches, the spinner keeps its
            // current selection.
            if (k.keyName.equals(id)) {
                printformat_spinner.setSelection(i, true);
                break;
            }
        }
    }

    /**
     * Returns an empty string when nothing valid is selected, which callers treat as no format.
     */
    private String getitem_printformatid(int ptype) {
        //type 0为Name,其它为ID
        int pos = printformat_spinner.getSelectedItemPosition();
        if ((pos >= 0) && (CurrentPrnFmtList != null) && (pos < CurrentPrnFmtList.size())) {
            CommonCls.TKeyValue item = CurrentPrnFmtList.get(pos);
            return ptype == 0 ? item.keyValue : item.keyName;
        } else {
            return "";
        }
    }

    //保存参数
    private void save_parameters() {
        saveCurrentPrint();
        saveCurrentPrnFmtID();
    }

    private void saveCurrentPrnFmtID() {
        String deskid = getitem_printformatid(1);
        if (deskid == "") return;
        // Stored per format ID, which is where selitem_printformat reads the default from on the
        // next load.
        if (CurrentPrnFmtID > 0) SQLiteFunction.setBluetoothPrintFmtBodyDef(CurrentPrnFmtID, deskid);
    }

    /**
     * Maps a bill style to a format ID as the identity.
     */
    private int GetBillStylePrnFmtID(int optDeskKindID) {
        return optDeskKindID;
    }

}
