/*
 * Runs a preview or print job on a print server for a screen. A static entry point fills one
 * shared singleton with format, bill and printer parameters and asks it to run the job. The
 * singleton lazily builds one MyPrintSock and wires its callbacks to its own fields and to the
 * caller's IPrintPreViewDelegate. When not connected, it looks up the server in local settings,
 * connects, and runs the job only after the printer list arrives on the main-thread handler; when
 * already connected, the job runs at once.
 */
package com.rentevik.ygj;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.util.List;

public class MyPrintPreView {
    /**
     * One instance serves every caller, so each request overwrites the previous context, delegate
     * and job fields.
     */
    public static MyPrintPreView myPrintPreView=null;

    /**
     * Does nothing if no job has ever created the socket.
     */
    public static void CloseSock(){
        if(myPrintPreView!=null){
            if(myPrintPreView.printsock!=null){
                myPrintPreView.printsock.SockClose();
            }
        }
    }

    public static void PrintPreview(Context context, IPrintPreViewDelegate dgt,
                                    int acstyle,int FmtID,String FmtBodyID,String BillNo,
                                    String _ExtPara,String _PrnServer,String _PrnName){
        // A job needs a positive format id and a non-empty body id; otherwise the error goes to
        // the delegate, or to a toast when there is none.
        if(FmtID>0 && !FmtBodyID.equals("")) {
            if (myPrintPreView == null) {
                myPrintPreView = new MyPrintPreView();
            }
            // The fields are replaced before printPreview runs, so a job still waiting for the
            // printer list runs with these newest values.
            myPrintPreView.context = context;
            myPrintPreView.delegate = dgt;
            myPrintPreView.actionStyle = acstyle;
            myPrintPreView.prnFmtID = FmtID;
            myPrintPreView.prnFmtBodyID = FmtBodyID;
            myPrintPreView.prnBillNo = BillNo;
            myPrintPreView.ExtPara = _ExtPara;
            myPrintPreView.CurrentPrnServer = _PrnServer;
            myPrintPreView.CurrentPrnName = _PrnName;
            myPrintPreView.printPreview();
        }else
        {
            if(dgt!=null){
                dgt.myPrintPreViewErr("错误:缺少必要参数->FmtID或FmtBodyID");
            }else
            {
                Toast.makeText(context, "错误:缺少必要参数->FmtID或FmtBodyID", Toast.LENGTH_SHORT).show();
            }

        }

    }

    Context context=null;
    IPrintPreViewDelegate delegate=null;

    int actionStyle=0;//0->预览 1->直接打印

    int prnFmtID=0;
    String prnFmtBodyID="";
    String prnBillNo="";
    String ExtPara="";

    /**
     * Created once by getPrintSock and reused for the singleton's lifetime.
     */
    MyPrintSock printsock=null;
    String[] PrinterNames=null;
    String CurrentPrnName ="";
    String CurrentPrnServer ="";
    String PrnServerIP="";
    Integer PrnServerPort=0;
    boolean Connected=false;
    /**
     * True from the start of a connect until the printer list has been handled, meaning a job is
     * pending.
     */
    boolean WaitPreView=false;

    /**
     * Without a connection the job is deferred: WaitPreView is set, and the job runs once the
     * printer list arrives after connecting. While a job still waits for that list, the new
     * request's fields replace it and it runs then.
     */
    private void printPreview(){
        if(!Connected){
            String[] serverInfo;
            String pservername=CurrentPrnServer;
            // An empty server name falls back to the default server stored in local settings.
            if(pservername.equals("")){
                pservername=SQLiteFunction.getPrintServerDef();
            }
            serverInfo=SQLiteFunction.getPrintServerContent(pservername);
            // The stored content must hold at least an address and a port; otherwise the connect
            // is tried with an empty address and port 0, and the port also falls back to 0 if it
            // is not numeric.
            if(serverInfo!=null && serverInfo.length>1){

                PrnServerIP=serverInfo[0];
                PrnServerPort=CommonFunction.ObjectToIntDef(serverInfo[1],0);
            }else
            {
                PrnServerIP="";
                PrnServerPort=0;
            }
            WaitPreView=true;
            getPrintSock().userDefStyle=1;
            getPrintSock().Connect(PrnServerIP,PrnServerPort);
        }else if(!WaitPreView)
        {
            printPreviewDo();
        }
    }
    private void printPreviewDo(){
        // actionStyle 1 prints to the resolved printer name; any other value requests a preview
        // with an empty printer name.
        if(actionStyle!=1){
            getPrintSock().Preview(prnFmtID, prnFmtBodyID, prnBillNo, ExtPara,"");
        }else
        {
            getPrintSock().Print(prnFmtID, prnFmtBodyID, prnBillNo, ExtPara,getPrnName());
        }
    }
    private String getPrnName(){
        String result=CurrentPrnName;
        // An empty printer name falls back to the printer stored for the current server.
        if(CurrentPrnName.equals("")){
            result=SQLiteFunction.getPrintServerPrn(CurrentPrnServer);
        }
        //检查有效行
        int idx=-1;
        if(!result.equals("")) {
            // The name is matched exactly against the server's printer list; if it is not in the
            // list, the stored name is returned unchanged.
            for (int i = 0; i < myPrintPreView.PrinterNames.length; i++) {
                if (myPrintPreView.PrinterNames[i].equals(result)) {
                    idx = i;
                    break;
                }
            }
        }
        if(idx>=0 && idx<myPrintPreView.PrinterNames.length){
            result=myPrintPreView.PrinterNames[idx];
        }

        return result;
    }
    private MyPrintSock getPrintSock() {
        // The callbacks read the outer fields when they fire, so they use the latest context and
        // delegate rather than those present when the socket was built.
        if (printsock == null) {
            printsock = new MyPrintSock(context);
            printsock.setOnAfterConnect(new MyPrintSock.IAfterConnect() {
                @Override
                public void OnAfterConnect(boolean connectOK) {

                    Connected=connectOK;
                    //连接失败时回报调用页,不再等打印机列表
                    if(!connectOK && delegate!=null) {
                        delegate.myPrintPreViewErr(context.getString(R.string.text_printsocktip3));
                    }
                }
            });
            printsock.setOnAfterClose(new MyPrintSock.IAfterClose() {
                @Override
                public void OnAfterClose() {

                    // Clearing this makes the next request look up the server again and reconnect.
                    Connected=false;
                }
            });
            printsock.setOnGotPrinterList(new MyPrintSock.IGotPrinterList() {
                @Override
                public void OnGotPrinterList(String[] prnnames) {
                    // A null list is ignored, so a waiting job keeps waiting.
                    if (prnnames != null) {
                        PrinterNames = prnnames;
                        // The list arrives on the socket's callback, and the job is handed to the
                        // main-thread handler so it runs on the UI thread.
                        myhandler.sendMessage(myhandler.obtainMessage(MyPrintPreView.MSGGOTPRINTERLIST,0,0));
                    }
                }
            });
            printsock.setOnGotMsg(new MyPrintSock.IGotMsg() {
                @Override
                public void OnGotMsg(String msg) {

                    if(context!=null){
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }

                }
            });
            printsock.setOnGotErr(new MyPrintSock.IGotErr() {
                @Override
                public void OnGotErr(String msg) {
                    if(delegate!=null) {
                        delegate.myPrintPreViewErr(msg);
                    }

                }
            });
            printsock.setOnGotImages(new MyPrintSock.IGotImages() {
                @Override
                public void OnGotImages(List imgs) {
                    if(delegate!=null) {
                        delegate.myPrintPreViewDone(imgs);
                    }
                }
            });
            printsock.setOnAfterPrint(new MyPrintSock.IAfterPrint() {
                @Override
                public void OnAfterPrint() {
                    if(context!=null) {
                        Toast.makeText(context, context.getResources().getString(R.string.text_printed), Toast.LENGTH_SHORT).show();
                    }
                    if(delegate!=null) {
                        // Reports the printer name held by the socket rather than this class's
                        // CurrentPrnName.
                        delegate.myPrintPreViewPrinted(printsock.CurrentPrnName);
                    }
                }
            });
        }
        return printsock;
    }

    static final int MSGGOTPRINTERLIST = 1000;
    Handler myhandler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            if(msg.what==MyPrintPreView.MSGGOTPRINTERLIST ) {
                // Runs the job only once per wait; a printer list that arrives with no pending job
                // changes nothing.
                if(WaitPreView) {
                    WaitPreView=false;
                    printPreviewDo();
                }
            }

            super.handleMessage(msg);
        }
    };


}
