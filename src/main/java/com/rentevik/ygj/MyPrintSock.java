/*
 * Talks to a print server over one TCP socket: print, preview and print-file requests become
 * tagged text commands, and the server's framed replies become listener callbacks. Connect hands
 * the socket work to a Common_LoadDataThread, and the connect end message on myhandler starts a
 * second worker that polls the socket and collects each frame's chunks into a string array. Each
 * complete frame goes back through myhandler to ListenPrintServer_Process, which dispatches on a
 * 16-character tag. Sends and connects share the ConnectPrintServer_Loadding flag, and a send or
 * connect is skipped while it is set. A print is sent only after a connect has succeeded.
 */
package com.rentevik.ygj;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//             采用socket方式请求打印服务器,调用方：
//             Connect 连接打印服务器
//             Print 打印
//             Preview 打印预览
//             PrintF 打印文件
//             SockClose 关闭

public class MyPrintSock {

    /**
     * Every message this class posts to myhandler uses this what code; arg1 then names the step
     * and arg2 its phase.
     */
    static final int MSGCOMMONPRINTCODE = 1001;
    static final int MSGCHECKPRINTNUMCODE = 1002;
    static final int MSGADDPRINTNUMCODE = 1003;

    /**
     * Used for toasts, string resources and the network check; when null, the network checks and
     * the connect-failure toast are skipped.
     */
    public Context context = null;
    public int userDefStyle = 0; //用户自定义style  0=通用(返回图片) 1=自定义(返回原始串)

    /**
     * Set by Connect(ip, port); Connect() starts nothing while it is empty or the port is not
     * positive.
     */
    public String PrnServerIP = "";
    public int PrnServerPort = 0;
    /**
     * Request parameters kept between calls, so the no-argument Print, Preview and PrintF reuse
     * the values of the last call that set them.
     */
    public String CurrentPrnName = "";
    public int CurrentPrnFmtID = 0;
    public String CurrentPrnFmtBodyID = "";
    public String CurrentPrnBillNo = "";
    public String CurrentPrnExPara = "";
    /**
     * Set only by PrintF and handed back with every received print file; it starts at 0.
     */
    public int CurrentStyleId=0;

    /**
     * Set while a connect or a send worker runs; Connect and Thread_SendToPrintServer both return
     * without doing anything while it is true.
     */
    boolean ConnectPrintServer_Loadding = false;
    /**
     * Set by the listen worker itself for as long as ListenPrintServer_Run is looping.
     */
    boolean ListenPrintServer_Loadding = false;
    boolean CheckPrintNumber_Loadding = false;
    boolean AddPrintNumber_Loadding = false;

    /**
     * ListenPrintServer_Run sets it true on entry and loops while it stays true; SockClose clears
     * it to stop the loop.
     */
    boolean socketlistenenable = false;

    Socket socket = null;
    int socketRecDataSize = 0;
    /**
     * Width of the tag field. Outgoing commands are padded to it with '0' characters, and incoming
     * replies carry their tag, and for [IMGS] the list-length field, in fields of this width.
     */
    int PREMAX = 16;

    //打印前通知
    public  interface IBeforePrint{
        void OnBeforePrint();
    }
    IBeforePrint iBeforePrint=null;
    //打印后通知
    public interface IAfterPrint{
        void OnAfterPrint();
    }
    IAfterPrint iAfterPrint=null;
    //检查打印失败
    public interface ICheckPrintFailed{
        void OnCheckPrintFailed();
    }
    ICheckPrintFailed iCheckPrintFailed=null;
    //预览前通知
    public  interface IBeforePreView{
        void OnBeforePreView();
    }
    IBeforePreView iBeforePreView=null;
    //预览完毕后通知
    public  interface IAfterPreView{
        void OnAfterPreView();
    }
    IAfterPreView iAfterPreView=null;

    //打印文件前通知
    public  interface IBeforePrnFile{
        void OnBeforePrnFile();
    }
    IBeforePrnFile iBeforePrnFile=null;
    //打印文件后通知
    public interface IAfterPrnFile{
        void OnAfterPrnFile();
    }
    IAfterPrnFile iAfterPrnFile=null;

    //连接前通知
    public  interface IBeforeConnect{
        void OnBeforeConnect();
    }
    IBeforeConnect iBeforeConnect=null;
    //连接完毕后通知
    public  interface IAfterConnect{
        /**
         * Called on myhandler's thread; isConnected is true only when the socket reports connected
         * after the connect attempt.
         */
        void OnAfterConnect(boolean isConnected);
    }
    IAfterConnect iAfterConnect=null;
    //关闭后通知
    public  interface IAfterClose{
        void OnAfterClose();
    }
    IAfterClose iAfterClose=null;
    //发送数据到服务器完毕后通知
    public interface IAfterSendToPrintServer{
        void OnAfterSendToPrintServer(String msg);
    }
    IAfterSendToPrintServer iAfterSendToPrintServer=null;
    //取到打印机列表
    public interface IGotPrinterList{
        /**
         * Receives the comma-separated names that follow a [PRNLST] tag.
         */
        void OnGotPrinterList(String[] printers);
    }
    IGotPrinterList iGotPrinterList=null;
    //取到图片通知
    public interface IGotImages{
        /**
         * Holds Bitmaps, or for [IMGS] with userDefStyle 1, the base64 strings themselves.
         */
        void OnGotImages(List imgs);
    }
    IGotImages iGotImages=null;
    //取到文件通知
    public interface IOnGotPrnFile{
        /**
         * prnfileData is the reply's bytes after its tag, and style is CurrentStyleId at the time
         * the file arrives.
         */
        void OnGotPrnFile(byte[] prnfileData,int style);
    }
    IOnGotPrnFile iOnGotPrnFile=null;

    //取到MSG通知
    public interface IGotMsg{
        void OnGotMsg(String msg);
    }
    IGotMsg iOnGotMsg=null;

    //取到ERR通知
    public interface IGotErr{
        void OnGotErr(String errMsg);
    }
    IGotErr iOnGotErr=null;


    public  MyPrintSock(Context context) {
        this.context = context;
    }

    public void setOnBeforePrint(IBeforePrint iBeforePrint){
        this.iBeforePrint=iBeforePrint;
    }
    public void setOnAfterPrint(IAfterPrint iAfterPrint){
        this.iAfterPrint=iAfterPrint;
    }
    public void setOnCheckPrintFailed(ICheckPrintFailed iCheckPrintFailed){
        this.iCheckPrintFailed=iCheckPrintFailed;
    }
    public void setOnBeforePreView(IBeforePreView iBeforePreView){
        this.iBeforePreView=iBeforePreView;
    }
    public void setOnAfterPreView(IAfterPreView iAfterPreView){
        this.iAfterPreView=iAfterPreView;
    }

    public void setOnBeforePrnFile(IBeforePrnFile iBeforePrnFile){
        this.iBeforePrnFile=iBeforePrnFile;
    }
    public void setOnAfterPrnFile(IAfterPrnFile iAfterPrnFile){
        this.iAfterPrnFile=iAfterPrnFile;
    }

    public void setOnBeforeConnect(IBeforeConnect iBeforeConnect){
        this.iBeforeConnect=iBeforeConnect;
    }
    public void setOnAfterConnect(IAfterConnect iAfterConnect){
        this.iAfterConnect=iAfterConnect;
    }
    public void setOnAfterClose(IAfterClose iAfterClose){
        this.iAfterClose=iAfterClose;
    }
    public void setOnGotPrinterList(IGotPrinterList iGotPrinterList) { this.iGotPrinterList = iGotPrinterList;   }
    public void setOnGotImages(IGotImages iGotImages){
        this.iGotImages=iGotImages;
    }
    public void setOnGotMsg(IGotMsg iOnGotMsg){
        this.iOnGotMsg=iOnGotMsg;
    }
    public void setOnGotErr(IGotErr iOnGotErr){
        this.iOnGotErr=iOnGotErr;
    }
    public void setOnGotPrnFile(IOnGotPrnFile iOnGotPrnFile){
        this.iOnGotPrnFile=iOnGotPrnFile;
    }

    /**
     * Each of these helpers calls its listener only when one has been set, on whatever thread
     * calls the helper.
     */
    private void OnBeforePrint(){
        if (iBeforePrint!=null) {
            iBeforePrint.OnBeforePrint();
        }
    }
    private void OnAfterPrint(){
        if (iAfterPrint!=null) {
            iAfterPrint.OnAfterPrint();
        }
    }
    private void OnCheckPrintFailed(){
        if (iCheckPrintFailed!=null) {
            iCheckPrintFailed.OnCheckPrintFailed();
        }
    }
    private void OnBeforePreView(){
        if (iBeforePreView!=null) {
            iBeforePreView.OnBeforePreView();
        }
    }
    private void OnAfterPreView(){
        if (iAfterPreView!=null) {
            iAfterPreView.OnAfterPreView();
        }
    }

    private void OnBeforePrnFile(){
        if (iBeforePrnFile!=null) {
            iBeforePrnFile.OnBeforePrnFile();
        }
    }
    private void OnAfterPrnFile(){
        if (iAfterPrnFile!=null) {
            iAfterPrnFile.OnAfterPrnFile();
        }
    }

    private void OnBeforeConnect(){
        if (iBeforeConnect!=null) {
            iBeforeConnect.OnBeforeConnect();
        }
    }
    private  void AfterConnect(boolean isConnected){
        if (iAfterConnect!=null) {
            iAfterConnect.OnAfterConnect(isConnected);
        }
    }
    private void AfterClose(){
        if (iAfterClose!=null) {
            iAfterClose.OnAfterClose();
        }
    }
    private void OnGotPrinterList(String[] printerList){
        if (iGotPrinterList!=null) {
            iGotPrinterList.OnGotPrinterList(printerList);
        }
    }
    private void OnGotImages(List imgList) {
        if (iGotImages!=null) {
           iGotImages.OnGotImages(imgList);
        }
    }
    private void OnGotMsg(String msg) {
        if (iOnGotMsg!=null) {
            iOnGotMsg.OnGotMsg(msg);
        }
    }
    private void OnGotErr(String errMsg) {
        if (iOnGotErr!=null) {
            iOnGotErr.OnGotErr(errMsg);
        }
    }
    private void OnGotPrnFile(byte[] data) {
        if (iOnGotPrnFile!=null) {
            iOnGotPrnFile.OnGotPrnFile(data,CurrentStyleId);
        }
    }
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs MyPrintSock and every handleMessage runs there; the workers post here so
     * callbacks and toasts leave the worker threads.
     */
    Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what){
                    //通用打印
                    case MSGCOMMONPRINTCODE:
                        // arg1 picks the step: 0 connect, 1 listen, 2 send, 3 completion. For
                        // steps 0 to 2 only arg2 == 1, the end phase, does work; the begin
                        // messages with arg2 == 0 fall through.
                        switch (msg.arg1) {
                            case 0://ConnectPrintServer_Begin
                                 if (msg.arg2==1){
                                     ConnectPrintServer_End();
                                 }
                                break;
                            case 1://ListenPrintServer_Run
                                if (msg.arg2==1){
                                    // Also reached when the listen worker ends, with no obj;
                                    // ListenPrintServer_Process then sees null and does nothing.
                                    ListenPrintServer_Process(msg.obj);
                                }
                                break;
                            case 2:
                                if (msg.arg2==1){
                                    SendToPrintServer_End(CommonFunction.ObjectToStrDef(msg.obj,""));
                                }
                                break;
                            case 3:
                                // Queued by ListenPrintServer_Process while it handles a reply, so
                                // these run after that reply's own callbacks.
                                switch (msg.arg2){
                                    case 1://打印完成
                                        OnAfterPrint();
                                        break;
                                    case 2://预览
                                        OnAfterPreView();
                                        break;
                                    case 3://打印文件
                                        OnAfterPrnFile();
                                        break;
                                }
                                break;
                        }
                        break;
                }
            } catch (Exception e) {
                // An exception thrown by a listener is printed and swallowed here, so it does not
                // stop the Looper.
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };

    //**************************打印相关操作******************************************************
    public void Print(int CurrentPrnFmtID, String CurrentPrnFmtBodyID, String CurrentPrnBillNo, String CurrentPrnExPara,String CurrentPrnName)
    {
        this.CurrentPrnFmtID = CurrentPrnFmtID;
        this.CurrentPrnFmtBodyID = CurrentPrnFmtBodyID;
        this.CurrentPrnBillNo = CurrentPrnBillNo;
        this.CurrentPrnExPara = CurrentPrnExPara;
        this.CurrentPrnName = CurrentPrnName;
        Print(0);
    }

    public void Print()
     {
      Print(0);
      }
    //打印文件
    public void PrintF(int CurrentPrnFmtID, String CurrentPrnFmtBodyID, String CurrentPrnBillNo, String CurrentPrnExPara,String CurrentPrnName,int CurrentStyleId)
    {
        this.CurrentPrnFmtID = CurrentPrnFmtID;
        this.CurrentPrnFmtBodyID = CurrentPrnFmtBodyID;
        this.CurrentPrnBillNo = CurrentPrnBillNo;
        this.CurrentPrnExPara = CurrentPrnExPara;
        this.CurrentPrnName = CurrentPrnName;
        this.CurrentStyleId=CurrentStyleId;
        // 2 selects the print-file command, [PRINTF].
        Print(2);
    }
    public void PrintF()
    {
        Print(2);
    }

    //打印预览
    public void Preview(int CurrentPrnFmtID, String CurrentPrnFmtBodyID, String CurrentPrnBillNo, String CurrentPrnExPara,String CurrentPrnName)
    {
        this.CurrentPrnFmtID = CurrentPrnFmtID;
        this.CurrentPrnFmtBodyID = CurrentPrnFmtBodyID;
        this.CurrentPrnBillNo = CurrentPrnBillNo;
        this.CurrentPrnExPara = CurrentPrnExPara;
        this.CurrentPrnName = CurrentPrnName;
        Print(1);
    }
    public void Preview()
    {
        Print(1);
    }

    /**
     * Values other than 0, 1 and 2 are ignored.
     */
    private void Print(int pstyle)
    {
        //pstyle=[0=常规打印 1=预览 2=打印文件]
        switch (pstyle)
        {
            case 0:
            {
                PrintDoIt(0);
                break;
            }
            case 1:
            {
                PrintDoIt(1);
                break;
            }
            case 2:
            {
                PrintDoIt(2);
                break;
            }
        }
    }

    //DoIt打印
    private void PrintDoIt(int pstyle)
    {
        //pstyle=[0=常规打印 1=预览 2=打印文件]
        String preStr = "";
        switch (pstyle)
        {
            case 0:
            {
                preStr = "[PRINT]";
                break;
            }
            case 1:
            {
                preStr = "[PREVIEWB]";
                break;
            }
            case 2:
            {
                preStr = "[PRINTF]";
                break;
            }
            default:
            {
                return;
            }
        }
        //命令头补足PREMAX长度
        String postStr = "";
        // Pads the tag with '0' to PREMAX characters. [PRINT] is 7 characters and gets 9 zeros,
        // [PREVIEWB] gets 6 and [PRINTF] gets 8, so every command starts with a 16-character
        // field.
        for (int i = 0; i < PREMAX - preStr.length(); i++)
        {
            postStr += "0";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(preStr);
        if (postStr != "")
        {
            sb.append(postStr);
        }

        //**********************客户端传参获取****************
        String patchdata = "{'ServerStyle':'1','ServerUrl':'" + CommonFunction.base64EnCode(CommonInfo.server_fullurl)
                + "','DataBase':'" + CommonFunction.base64EnCode(CommonInfo.curSettingItem.server_bookId)
                + "','ShopId':'" + CommonFunction.base64EnCode("" + CommonInfo.userInfo.shopId)
                + "','UserID':'" + CommonInfo.userInfo.userId
                + "','PrnFmtID':'" + this.CurrentPrnFmtID
                + "','MemberCode':'" + CommonFunction.base64EnCode(this.CurrentPrnFmtBodyID)
                + "','BillNo':'" + CommonFunction.base64EnCode(this.CurrentPrnBillNo)
                + "','ExPara':'" + CommonFunction.base64EnCode(this.CurrentPrnExPara)
                + "','PrinterName':'" + CommonFunction.base64EnCode(this.CurrentPrnName) + "',}";

        // The parameter text is single-quoted and JSON-like, with a trailing comma. Every field
        // except ServerStyle, UserID and PrnFmtID goes through CommonFunction.base64EnCode. It
        // reads CommonInfo.server_fullurl, curSettingItem and userInfo, which must already be set.
        sb.append(patchdata);
        String sPara = sb.toString();
        // The before-callback fires here on the caller's thread, before Thread_SendToPrintServer
        // checks the flag, network and socket, so it fires even when that send is then skipped.
        if (pstyle==0){
            OnBeforePrint();
        }else if (pstyle==1){
            OnBeforePreView();
        }else if (pstyle==2){
            OnBeforePrnFile();
        }
        Thread_SendToPrintServer(sPara);
    }

    //***************************************SOCK操作*********************************
    public void SockClose() {
        // The flag is cleared first, and the one-second sleep gives the listen loop, which sleeps
        // one second per pass, time to see it and leave before the socket is closed. The sleep
        // blocks the calling thread.
        socketlistenenable = false;
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            if (socket != null) {
                if (!socket.isClosed()) {
                    socket.close();
                }
            }
            if (socket != null) {
                socket = null;
            }
            // AfterClose runs on the caller's thread and fires even when there was no socket;
            // during a reconnect that thread is the connect worker.
            AfterClose();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //连接打印服务器
    public void Connect(String ip,int port)
    {
        //初始参数
        if (ip.trim().equals("") || port<=0)
        {
            // Invalid input is reported through OnGotErr and leaves PrnServerIP and PrnServerPort
            // unchanged.
            OnGotErr(context.getString(R.string.text_invalidprintpara));
            return;
        }
        PrnServerIP = ip;
        PrnServerPort = port;
        Connect();
    }

    public void Connect()
    {
        // Also true while a send is running, since both use this flag.
        if (ConnectPrintServer_Loadding)
        {
            return;
        }
        // Without network this shows a toast and starts nothing, and OnBeforeConnect is not
        // called.
        if (context != null && !CommonFunction.checkNetwork(context))
        {
            Toast.makeText(context, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
            return;
        }
        // OnBeforeConnect fires before the address check, so when no address is set it is followed
        // by no AfterConnect at all.
        OnBeforeConnect();
        if (PrnServerIP.equals("") || PrnServerPort <= 0)
        {
            return;
        }
        try
        {
            Common_LoadDataThread th_Load = new Common_LoadDataThread();
            // Style 1000 makes the worker run ConnectPrintServer_Begin and then post the connect
            // end message.
            th_Load.th_Style = 1000;
            // Set here as well as in the thread, so a second call right after this one is ignored.
            ConnectPrintServer_Loadding = true;
            th_Load.start();
        }
        catch (Exception ex)
        {
            System.out.print(ex.getMessage());
        }
    }

    //******************************************连接打印服务器********************************************/
    private void ConnectPrintServer_Begin()
    {
        try
        {
            // Any earlier socket is closed first, which also stops its listen loop and fires
            // AfterClose on this worker thread. After SockClose the socket is null unless close
            // threw, so a new Socket is created.
            SockClose();
            if (socket == null)
            {
                socket = new Socket();
            }
           // The server address passes through ServerUrlCls.chkUrlDdns before it is resolved.
           String ServerIP=  ServerUrlCls.shareInstance().chkUrlDdns(PrnServerIP);
            InetSocketAddress remoteEP = new InetSocketAddress(ServerIP, PrnServerPort);
            // Waits at most 5000 ms, and a failure leaves an unconnected socket in place, which
            // ConnectPrintServer_End reports as false. A port outside 0 to 65535 makes
            // InetSocketAddress throw IllegalArgumentException, which is not caught here, so the
            // worker skips the end message and no AfterConnect is sent.
            socket.connect(remoteEP, 5000);
        }
        catch (IOException ex){
            System.out.print(ex.getMessage());
        }
    }

    //******************************************终结连接打印服务器********************************************/
    private void ConnectPrintServer_End()
    {
        // Runs on myhandler's thread after the connect attempt has finished.
        if (socket != null)
        {
            if (socket.isConnected())
            {
                //开启监听
                Thread_ListenPrintServer();
                // The listen worker is started before AfterConnect(true), so replies to a request
                // sent from that callback are read.
                AfterConnect(true);
                return;
            }
        }
        // A null or unconnected socket reports false and shows a toast.
        AfterConnect(false);
        if (context != null)
        {
            Toast.makeText(context, MyApplication.getInstance().getResources().getString(R.string.text_printsocktip3), Toast.LENGTH_SHORT).show();
        }
    }

    private void Thread_ListenPrintServer()
    {
        // Skips when a listen worker is already looping; that worker sets the flag itself once it
        // runs, not this method.
        if (ListenPrintServer_Loadding)
        {
            return;
        }
        if (context != null && !CommonFunction.checkNetwork(context))
        {
            Toast.makeText(context, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
            return;
        }
        try
        {
            Common_LoadDataThread th_Load = new Common_LoadDataThread();
            // Style 2000 runs ListenPrintServer_Run on the worker until the loop ends.
            th_Load.th_Style = 2000;
            th_Load.start();
        }
        catch (Exception ex)
        {
            System.out.print(ex.getMessage());
        }
    }

    //监听打印服务器
    private void ListenPrintServer_Run(){
        try
        {
            DataInputStream pfin=null;
            if (socket != null)
            {
                if (socket.isConnected() && !socket.isInputShutdown())
                {
                    pfin=new DataInputStream(socket.getInputStream()) ;
                }
            }
            byte[] tmpData;
            int rabHeader = 0;
            int rabFooter = 0;
            String curRabFooter = "";
            String OneWordAfter = "";
            // pieces holds the decoded text of the current frame's chunks, and curIndex holds how
            // many are stored. Both live across loop passes because a frame can arrive over
            // several polls.
            String[] pieces = new String[5];
            int curIndex = 0;
            socketlistenenable=true;
            while (socketlistenenable)
            {
                // The header and footer marks are per chunk: each pass decides only whether this
                // chunk starts or ends a frame.
                rabHeader = 0;
                rabFooter = 0;
                if (socket != null)
                {
                    if (socket.isConnected() && !socket.isInputShutdown())
                    {

                        // available() is polled instead of blocking in read. Each pass takes
                        // whatever has arrived, so one chunk may hold part of a frame or a whole
                        // frame, and it may be cut anywhere.
                        int cnt = pfin.available();   //获取输入流字节数
                        if (cnt > 0)
                        {
                            tmpData = new byte[cnt];
                            pfin.read(tmpData,0,cnt);
                            if (tmpData == null || tmpData.length == 0)
                            {
                                Thread.sleep(1000);
                                continue;
                            }
                                //数据块头:<block>+8位长度
                                if (cnt >= 16)
                                {
                                    // Only the first 15 bytes are decoded for the header check: 7
                                    // for <block> and 8 for the length field, which is trimmed and
                                    // passed to ObjectToIntDef.
                                    String curRabHeaderMax = new String(tmpData, 0, 15,"UTF-8");
                                    if (curRabHeaderMax.length() > 7)
                                    {
                                        if (curRabHeaderMax.substring(0, 7).equals("<block>"))
                                        {
                                            this.socketRecDataSize=CommonFunction.ObjectToIntDef(curRabHeaderMax.substring(7, 15).trim(),0);
                                            curIndex = 0;
                                            rabHeader = 1;
                                            // A header starts a new frame, so the piece list
                                            // restarts empty with room for 3.
                                            pieces = new String[3];
                                        }
                                    }
                                }
                                //数据块尾:</block>
                                if (cnt >= 8)
                                {
                                    // A chunk of 8 bytes or more ends a frame when its last 8
                                    // bytes decode to </block>.
                                    curRabFooter = new String(tmpData, cnt - 8, 8,"UTF-8");
                                    if (curRabFooter.length() >= 8)
                                    {
                                        if (curRabFooter.equals("</block>"))
                                        {
                                            rabFooter = 1;
                                        }
                                    }
                                }

                                //块尾可能被拆分到多次接收中
                                // The footer's first part then ends the last stored piece.
                                if (cnt > 0 && cnt < 8 && curIndex > 0)
                                {
                                    // Example: the last piece ends with data</bl and this chunk is
                                    // ock> (cnt 4). The piece's last 8 characters plus ock> end in
                                    // </block>, so the piece loses its last 8 - 4 = 4 characters,
                                    // </bl, and this chunk adds no text because chkLen is 4 - 8 =
                                    // -4.
                                    if (pieces[curIndex - 1].length() >0)
                                    {
                                        int tmpLen = pieces[curIndex - 1].length() > 8 ? 8 : pieces[curIndex - 1].length();
                                        int tmpPos = pieces[curIndex - 1].length() - tmpLen;
                                        curRabFooter =pieces[curIndex - 1].substring(tmpPos);
                                        String tmpStr =new String(tmpData, 0, cnt,"UTF-8");
                                        OneWordAfter = curRabFooter.trim()+tmpStr;
                                        if (OneWordAfter.length() >= 8)
                                        {
                                            if (OneWordAfter.substring(OneWordAfter.length() - 8, OneWordAfter.length() ).equals("</block>"))
                                            {
                                                rabFooter = 1;
                                                // That part is cut from the piece, as idxEnd cuts a whole footer.
                                                pieces[curIndex - 1] = pieces[curIndex - 1].substring(0, pieces[curIndex - 1].length() - (8 - cnt));
                                            }
                                        }
                                    }
                                }

                                int idxStart = 0;
                                int idxEnd = 0;
                                if (rabHeader != 0)
                                {
                                    // A chunk with a header skips its first 16 bytes.
                                    idxStart += 16;
                                }
                                if (rabFooter != 0)
                                {
                                    idxEnd += 8;
                                }
                                // Example: a 1000-byte chunk with both header and footer keeps
                                // bytes 16 to 991, 976 in all; a chunk holding only a split footer
                                // gives a chkLen below 1 and adds no piece.
                                int chkLen = (cnt - idxEnd - idxStart);
                                // pieces grows when full, so every piece of a message is kept.
                                if (chkLen > 0)
                                {
                                    if (curIndex == pieces.length)
                                    {
                                        // Doubling keeps the copied entries, so curIndex still
                                        // indexes the next free slot.
                                        pieces = Arrays.copyOf(pieces, pieces.length * 2);
                                    }
                                    pieces[curIndex] = new String(tmpData, idxStart, chkLen,"UTF-8");
                                    curIndex += 1;
                                }

                                // Only a chunk that ends in </block> hands the collected pieces to
                                // the handler thread, where ListenPrintServer_Process joins them.
                                // pieces[0] must already hold text at that point.
                                if (rabFooter != 0 && pieces[0].length() > 0)
                                {
                                    // arg1 1 and arg2 1 route the array to
                                    // ListenPrintServer_Process; the array object itself is handed
                                    // over.
                                    Message msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE, 1, 1);
                                    msg.obj = pieces;
                                    myhandler.sendMessage(msg);
                                }
                        }
                        // Each pass sleeps one second whether or not data arrived, which sets how
                        // quickly replies are seen and why SockClose waits one second.
                        Thread.sleep(1000);
                        continue;
                    }
                }
                //跳出监听
                break;
            }
        } catch (Exception e) {
            // Any exception ends the listener; the worker then posts its end message and clears
            // ListenPrintServer_Loadding.
            e.printStackTrace();
        }
    }
    //处理打印服务器返回的数据
    private  void ListenPrintServer_Process(Object obj){
        // Runs on myhandler's thread, so every callback it triggers runs there too.
        try {
            String Tag = "";
            String[] tmpArray = (String[]) obj;
            String tmpStr = "";
            if (tmpArray != null) {
                // Null and empty pieces are skipped, so a half-filled or doubled array joins to
                // the frame text alone.
                for (String str : tmpArray) {
                    if (str != null && !str.isEmpty())
                        tmpStr += str;
                }
            }
            // A joined text shorter than 16 characters is ignored, and so is the null sent when
            // the listen worker ends.
            if (tmpStr.length() >= PREMAX) {
                Tag = tmpStr.substring(0, PREMAX);
                // trim removes only whitespace, so a reply tag matches only when the server pads
                // it with whitespace, unlike the '0' padding of outgoing commands.
                Tag = Tag.trim();

                String Msg = "";
                int mySkip = PREMAX;
                //假定所有数据均由PREMAX字节组，后续处理时，需要计算偏移值
                if (Tag.equals("[MSG]"))
                {
                    Msg = tmpStr.substring(mySkip).trim();
                    // PRINTED becomes a completion message instead of going to OnGotMsg, so
                    // OnAfterPrint runs after this call returns.
                    if (Msg.equals("PRINTED"))  //打印完成
                    {
                        Message msg = this.myhandler.obtainMessage(MSGCOMMONPRINTCODE,3,1);
                        myhandler.sendMessage(msg);
                    }
                    else
                    {
                        OnGotMsg(Msg);
                    }
                }
                else if (Tag.equals("[ERR]"))
                {
                    Msg = tmpStr.substring(mySkip).trim();
                    OnGotErr(Msg);
                }
                else if (Tag.equals("[PRNF]"))
                {
                    // OnAfterPrnFile is queued first but runs after OnGotPrnFile, since this
                    // method is itself running on the handler's thread.
                    Message msg = this.myhandler.obtainMessage(MSGCOMMONPRINTCODE,3,3);
                    myhandler.sendMessage(msg);
                    // The file data is every byte after the 16-char tag, and it is delivered
                    // together with CurrentStyleId.
                    byte[] allData = tmpStr.getBytes(StandardCharsets.UTF_8);
                    // tmpStr has at least 16 characters and each takes at least one UTF-8 byte, so
                    // this length is never negative.
                    byte[] fileData = new byte[allData.length - mySkip];
                    System.arraycopy(allData,mySkip,fileData,0,allData.length - mySkip);
                    OnGotPrnFile(fileData);
                }
                else if (Tag.equals("[IMG]"))
                {
                    // Everything after the tag is one base64 image; if decoding fails, a toast is
                    // shown and no list is sent.
                    Msg = tmpStr.substring(mySkip);
                    Bitmap bt =base64StringToBitmap(Msg);
                    if (bt!=null){
                        List<Bitmap> list=new ArrayList<>();
                        list.add(bt);
                        OnGotImages(list);
                    }
                }
                else if (Tag.equals("[IMGS]"))
                {
                    // Queued before the images are decoded, but OnAfterPreView runs only after
                    // OnGotImages, once this method returns.
                    Message msg = this.myhandler.obtainMessage(MSGCOMMONPRINTCODE,3,2);
                    myhandler.sendMessage(msg);
                    //图片尺寸列表的长度
                    String tmpCount = tmpStr.substring(mySkip, mySkip + PREMAX);
                    // Layout after the tag: a 16-character field giving the length in characters
                    // of the size list, then the comma-separated sizes, then the base64 images
                    // back to back. Example: a count of 8 and the list 1200,800 put the first
                    // image at offset 40 with 1200 characters and the second at 1240 with 800.
                    mySkip += PREMAX;
                    int imgCounts = CommonFunction.ObjectToIntDef(tmpCount.trim(), 0);
                    int curImgSize = 0;
                    String[] tmpList = tmpStr.substring(mySkip, mySkip + imgCounts).split(",");
                    mySkip += imgCounts;
                    List list=new ArrayList<>();
                    for (int num = 0; num < tmpList.length; num++) {
                        curImgSize = CommonFunction.ObjectToIntDef(tmpList[num], 0);
                        // A size that comes out as 0 or less is skipped and does not move mySkip.
                        if (curImgSize > 0) {
                            // The image text is cut from the raw pieces rather than from tmpStr.
                            // GetStrFromArr trims each piece, so its offsets match tmpStr only
                            // while no piece starts or ends with whitespace.
                            Msg = GetStrFromArr(tmpArray, mySkip, curImgSize);
                            // userDefStyle 1 keeps the base64 text. Otherwise the text is decoded
                            // and images that fail are left out, so the list can be shorter than
                            // the size list.
                            if(userDefStyle==1){
                                if (Msg != ""){
                                    list.add(Msg);
                                }
                            }else{
                                Bitmap bt =base64StringToBitmap(Msg);
                                if (bt!=null){
                                    list.add(bt);
                                }
                            }
                            mySkip += curImgSize;
                        }
                    }
                    // Nothing is sent when no image was kept.
                    if (list.size()>0){
                        OnGotImages(list);
                    }
                }
                else if (Tag.equals("[PRNLST]"))
                {
                    Msg = tmpStr.substring(mySkip);
                    // split never returns null. An empty remainder gives one empty name, and
                    // trailing empty entries are dropped, so a,b, gives two names.
                    String[] tmpList = Msg.split(",");
                    if (tmpList != null && tmpList.length > 0) {
                        String[] printers=new String[tmpList.length];
                        for (int i=0;i<tmpList.length;i++){
                            printers[i]=tmpList[i];
                        }
                        OnGotPrinterList(printers);
                    }
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            // An error here, such as a reply shorter than its declared fields, is shown as a toast
            // on the handler thread.
            Toast.makeText(context, "错误:" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    //通过Arr取指定长度的串
    private String GetStrFromArr( String[] th_StrArr,  int SkipLen,  int RecLen)
    {
        // Treats the trimmed, non-empty pieces as one string, skips SkipLen characters and returns
        // the next RecLen. Example: with trimmed lengths 10 and 10, SkipLen 8 and RecLen 5 take 2
        // characters from the first piece and 3 from the second. If the pieces run out first, the
        // shorter text gathered so far is returned.
        String result = "";
        for (String piece : th_StrArr)
        {
            if (piece != null)
            {
                String tmpStr = piece.trim();
                int tmpLen = tmpStr.length();
                if (tmpLen>0){
                    if (SkipLen < tmpLen)
                    {
                        if (RecLen > (tmpLen - SkipLen))
                        {
                            result += tmpStr.substring(SkipLen);
                            RecLen -= (tmpLen - SkipLen);
                            SkipLen = 0;
                        }
                        else
                        {
                            result += tmpStr.substring(SkipLen, RecLen + SkipLen);
                            return result;
                        }
                    }
                    else
                    {
                        // A piece that lies wholly inside the skipped range only lowers SkipLen.
                        SkipLen -= tmpLen;
                    }
                }
            }
        }
        return result;
    }
    // 通过Base64转图片
    private Bitmap base64StringToBitmap(String base64String) {
        try {
            // Invalid base64 throws, which leads to a toast and null. Bytes that are not an image
            // make decodeByteArray return null without a toast.
            byte[] bytes = Base64.decode(base64String, Base64.NO_WRAP);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            Toast.makeText(context, "解码失败:" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return null;
        }
    }
    //******************************************终结监听打印服务器******************************************/

    private void Thread_SendToPrintServer(String th_StrArg1)
    {
        // Uses the connect flag, so a send during a connect or during another send is dropped
        // without notice.
        if (ConnectPrintServer_Loadding)
        {
            return;
        }
        if (context != null && !CommonFunction.checkNetwork(context))
        {
            Toast.makeText(context, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
            return;
        }
        // With no socket, or an unconnected one, the request is dropped silently; Connect must
        // have succeeded first.
        if (socket == null)
        {
            return;
        }
        if (!socket.isConnected())
        {
            return;
        }
        try
        {
            Common_LoadDataThread th_Load = new Common_LoadDataThread();
            th_Load.th_Style = 3000;
            th_Load.th_StrArg1 = th_StrArg1;
            // Set before the thread starts, so a send requested right after this one finds the
            // flag set and is dropped.
            ConnectPrintServer_Loadding = true;
            th_Load.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //******************************************发送信息到服务端********************************************/
    private void SendToPrintServer_Begin(String th_StrArg1)
    {
        try
        {
            // A new writer wraps the socket stream on each send and is left open, because closing
            // it would close the socket's output stream and with it the socket.
            OutputStreamWriter out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            BufferedWriter bw = new BufferedWriter(out);
            PrintWriter pw = new PrintWriter(bw, true);
            // println appends the line separator and, with auto-flush on, flushes at once, so the
            // server receives one line per command.
            pw.println(th_StrArg1);
        }
        catch (Exception ex)
        {
            // Write errors are only printed; the worker still posts the end message, so
            // SendToPrintServer_End runs either way.
            ex.printStackTrace();
        }
    }
    //******************************************终结发送信息到服务端********************************************/
    private void SendToPrintServer_End(String th_OutStr)
    {
        // The listener receives the exact text that was sent.
        if (iAfterSendToPrintServer!=null){
            iAfterSendToPrintServer.OnAfterSendToPrintServer(th_OutStr);
        }
    }

    //********************************************新建监听线程*************************************************
    protected class Common_LoadDataThread extends Thread {

        /**
         * th_Style chooses the job: 1000 connect, 2000 listen, 3000 send. th_StrArg1 carries the
         * text for a send.
         */
        public int th_Style;
        public String th_StrArg1;
        public int th_IntArg1;

        @Override
        public void run() {
            switch (th_Style) {
                case 1000://连接打印服务器
                {
                    ConnectPrintServer_Loadding = true;
                    try {
                        // Each job posts a begin message with arg2 0, which the handler ignores,
                        // does its work on this thread, then posts an end message with arg2 1.
                        Message msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE, 0, 0);
                        myhandler.sendMessage(msg);
                        ConnectPrintServer_Begin();
                        // Cleared before the end message is posted, so a print or preview started
                        // from AfterConnect is not dropped.
                        ConnectPrintServer_Loadding = false;
                        msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE, 0, 1);
                        myhandler.sendMessage(msg);
                    } catch (Exception ex) {
                       ex.printStackTrace();
                    } finally {
                        // finally clears the flag even when an exception skips the end message.
                        ConnectPrintServer_Loadding = false;
                    }
                    break;
                }
                case 2000://监听打印服务器
                {
                    ListenPrintServer_Loadding = true;
                    try {
                        Message msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE, 1, 0);
                        myhandler.sendMessage(msg);
                        ListenPrintServer_Run();
                        msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE, 1, 1);
                        myhandler.sendMessage(msg);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Cleared only after the listen loop has returned, so
                        // Thread_ListenPrintServer can start a new listener afterwards.
                        ListenPrintServer_Loadding = false;
                    }
                    break;
                }
                case 3000://发送消息到服务器
                {
                    ConnectPrintServer_Loadding = true;
                    try {
                        Message msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE, 2, 0);
                        myhandler.sendMessage(msg);
                        SendToPrintServer_Begin(th_StrArg1);
                        msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE, 2, 1);
                        // The sent text travels with the end message to SendToPrintServer_End.
                        msg.obj=th_StrArg1;
                        myhandler.sendMessage(msg);

                    } catch (Exception ex) {
                       ex.printStackTrace();
                    } finally {
                        ConnectPrintServer_Loadding = false;
                    }
                    break;
                }
            }
        }

    }
}
