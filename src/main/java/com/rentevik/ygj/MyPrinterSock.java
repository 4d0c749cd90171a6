/*
 * Sends raw bytes to a network printer over a TCP socket, running each connect, print and close on
 * a new Common_LoadDataThread and reporting progress through an optional IMyPrinterSockCallback.
 * Connect and Print share the ConnectPrinter_Loadding busy flag, so only one connect or print job
 * runs at a time and extra calls are dropped. Connect and print jobs post a start and a finish
 * MSGCOMMONPRINTCODE message to myhandler, and the finish handling fires the after-callbacks.
 * Print needs a socket left connected by Connect, and each print closes that socket, so every
 * Print must follow its own Connect.
 */
package com.rentevik.ygj;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

//使用Socket实现打印
public class MyPrinterSock {
	static final int REQUEST_ENBLE_BT = 1000;//蓝牙使能
	/**
	 * Message what code used by the worker thread; arg1 is 0 for connect or 2 for print, and arg2
	 * is 0 when the job starts and 1 when it ends.
	 */
	static final int MSGCOMMONPRINTCODE = 1001;//共用打印代码
	
	Context context = null;
	Handler handler = null;
	
	public MyPrinterSock(Context context,Handler handler,IMyPrinterSockCallback callback) {
		this.context = context;
		this.handler = handler;
		this.callback = callback;
	}
	
	public String PrnServerIP="";
	public int PrnServerPort=9100;
	
	/**
	 * Busy flag shared by the caller and worker threads; SockCloseDo(true) polls it to let a
	 * running job finish before closing.
	 */
	volatile boolean ConnectPrinter_Loadding=false;
	boolean ConnectPrinter_Closing=false;
	Socket socket = null;
	/**
	 * OnBeforeConnect and OnBeforePrint run on the caller's thread and the after-callbacks on
	 * myhandler's thread, while OnLastErrorChanged can run on either, including the worker thread.
	 */
	public interface IMyPrinterSockCallback {
  		void OnLastErrorChanged(String strLastErr);//发生错误
  		void OnBeforeConnect();//连接之前
  		void OnAfterConnect(boolean success);//连接之后
  		void OnBeforePrint();//打印之前
  		void OnAfterPrint();//打印之后
  	}
	IMyPrinterSockCallback callback = null;	
	
	private void OnError(String strLastErr) {
		if (callback != null) {
			callback.OnLastErrorChanged(strLastErr); 
		}
	}
	
	//连接之前
	private void OnBeforeConnect() {
		if (callback != null) {
			callback.OnBeforeConnect(); 
		}
	}
	
	//连接之后
	private void AfterConnect(boolean success) {
		if (callback != null) {
			callback.OnAfterConnect(success); 
		}
	}
	
	//打印之前
	private void OnBeforePrint() {
		if (callback != null) {
			callback.OnBeforePrint(); 
		}
	}
	
	//打印之后
	private void OnAfterPrint() {
		if (callback != null) {
			callback.OnAfterPrint(); 
		}
	}
	
	//Socket连接
	public void Connect(final String ip,int port) {
		if (ip.trim().equals("")) {
			return;
		}
		PrnServerIP=ip;
		// The port is replaced only when above 1000: Connect(ip, 80) keeps the previous port, 9100
		// by default, while Connect(ip, 9101) uses 9101.
		PrnServerPort = port> 1000? port: PrnServerPort;
		ConnectDo();
	}
	
	private void ConnectDo() {
		// Busy or offline cases return before OnBeforeConnect, so no callback fires at all; the
		// network check is skipped when context is null.
		if (ConnectPrinter_Loadding) return;
		if (context!=null) {
			if (!CommonFunction.checkNetwork(context)) {
				Toast.makeText(context, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		OnBeforeConnect();
		if (PrnServerIP.equals("")||PrnServerPort<=0) return;
		try {
			Common_LoadDataThread th = new Common_LoadDataThread();
			th.th_Style=Common_LoadDataThread.th_Style_ConnectPrinter;
			ConnectPrinter_Loadding=true;
			th.start();												
		} catch(Exception ex) {
			ex.printStackTrace();
			OnError(ex.getMessage());
		}//try			
		
	}
	
	/**
	 * Worker thread that runs the single job chosen by th_Style. Connect and print set
	 * ConnectPrinter_Loadding for their duration (their callers set it already before start, so
	 * a second call right after is dropped); close sets ConnectPrinter_Closing.
	 */
	protected class Common_LoadDataThread extends Thread {
		public int th_Style;
		public String th_StrArg1;
		public byte[] th_ByteArg1;//打印用的数据
		public static final int th_Style_ConnectPrinter = 1000;//连接打印机
		public static final int th_Style_ClosePrinter = 4000;//关闭打印机
		public static final int th_Style_PrintData = 3000;//打印数据
		@Override
		public void run() {
			switch (th_Style) {
			case th_Style_ConnectPrinter:	
				ConnectPrinter_Loadding=true;
				try {
					// myhandler ignores this start message; only the finish message posted in
					// finally drives the after-callback, so that callback fires even when the job
					// throws.
					Message message = myhandler.obtainMessage(MSGCOMMONPRINTCODE,0,0);
					myhandler.sendMessage(message);
					ConnectPrinter_Begin();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// The flag is cleared before the finish message is posted, so a new Connect or
					// Print is already accepted when the callback runs.
					ConnectPrinter_Loadding=false;
					Message message = myhandler.obtainMessage(MSGCOMMONPRINTCODE,0,1);
					myhandler.sendMessage(message);
				}			
				break;
			case th_Style_PrintData:
				ConnectPrinter_Loadding=true;
				try {
					Message message = myhandler.obtainMessage(MSGCOMMONPRINTCODE,2,0);
					myhandler.sendMessage(message);
					SendToPrinter_Begin(th_ByteArg1);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					ConnectPrinter_Loadding=false;
					Message message = myhandler.obtainMessage(MSGCOMMONPRINTCODE,2,1);
					myhandler.sendMessage(message);
				}			
				break;
			case th_Style_ClosePrinter:
				ConnectPrinter_Closing=true;
				try {
					SockCloseDo(true);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					ConnectPrinter_Closing=false;
				}			
				break;
			}//switch (th_Style)
		}			
	}
	
	/**
	 * Bound by the no-argument constructor to the looper of the thread that creates this object; a
	 * finished connect runs ConnectPrinter_End, a finished print runs SendToPrinter_End, and start
	 * messages fall through.
	 */
	Handler myhandler= new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			try{
				switch (msg.what) {
				case MSGCOMMONPRINTCODE://打印线程消息
					switch (msg.arg1) {
						case 0://连接
							if (msg.arg2==1) {//完成
								ConnectPrinter_End();
							}					
							break;
						case 2://打印
							if (msg.arg2==1) {//完成
								SendToPrinter_End();
							}					
							break;
					}
					break;
				}							
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};
	
	//Socket是否可用,是connected
	public boolean SockIsReady() {
		// A job closes the socket through its output stream, and isConnected stays true after close.
		return (socket!=null&&socket.isConnected()&&!socket.isClosed());
	}
	
	//连接
	private void ConnectPrinter_Begin() {
		// Any earlier socket is closed and dropped first, so each connect starts from a new
		// Socket.
		SockCloseDo(false);
		try {
			if (socket==null) {
				socket = new Socket();									
			}
			// The host actually connected to is the string returned by ServerUrlCls.chkUrlDdns for
			// PrnServerIP.
			String strServerIP=ServerUrlCls.shareInstance().chkUrlDdns(PrnServerIP);
			InetSocketAddress sockaddr = new InetSocketAddress(strServerIP,PrnServerPort);//连接  
			// Waits at most 5000 ms; on failure the socket stays unconnected, which
			// ConnectPrinter_End reads as a failed connect, even when a bad port makes
			// InetSocketAddress throw past these catches.
			socket.connect(sockaddr,5000);  
		} catch (UnknownHostException e) {  
		    // 连接错误  
	        e.printStackTrace();
	        OnError(e.getMessage());
		}catch (IOException e) {
	        e.printStackTrace();
	        OnError(e.getMessage());
		}
	}
	
	//连接
	private void ConnectPrinter_End() {
		if (SockIsReady()) {
			//打印
			AfterConnect(true);
		} else {
			AfterConnect(false);
			if (context!=null) {
				Toast.makeText(context, MyApplication.getInstance().getResources().getString(R.string.text_printsocktip4), Toast.LENGTH_SHORT).show();//无法连接到指定打印机!
			}
		}
		
	}
	
	//关闭
	public void SockClose(boolean inThread) {
		// With inThread false the socket is closed at once on the caller's thread, without waiting
		// for a running job; with true a close thread is started unless one is already running.
		if (!inThread) {
			SockCloseDo(false);
		}
		else {
			if (ConnectPrinter_Closing) return;
			try {
				Common_LoadDataThread th=new Common_LoadDataThread();
				th.th_Style=Common_LoadDataThread.th_Style_ClosePrinter;
				th.start();											
			} catch(Exception ex) {
				ex.printStackTrace();
				OnError(ex.getMessage());
			}//try
		}
	}
	private void SockCloseDo(boolean isThread) {
		if (isThread) {
			// Waits at most 10 polls of 300 ms, about 3 seconds, for the busy flag to clear, then
			// closes regardless.
			int maxcount=10;
			int i=0;
			while (ConnectPrinter_Loadding&&i<maxcount) {
				try {
					Thread.sleep(300);
					i++;
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
		try {
		    // 关闭socket  
			if(socket != null && !socket.isClosed()){  
		        socket.close();  
		    }  
			if (socket!=null) 
				socket=null;
		} catch (IOException e1) {  
			// 关闭错误  
		    e1.printStackTrace();  
		} 
	}
	
	//打印
	public void Print(byte[] data) {
		// OnBeforePrint fires before the checks in Thread_SendToPrinter, so a dropped print gets
		// no OnAfterPrint.
		OnBeforePrint();
		Thread_SendToPrinter(data);
	}
	
	//开始线程打印数据
	private void Thread_SendToPrinter(byte[] arg) {
		if (ConnectPrinter_Loadding) return;
		if (context!=null) {
			if (!CommonFunction.checkNetwork(context)) {
				Toast.makeText(context, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
				return;
			}
		}
	
		if (socket==null) return;
		if (!socket.isConnected()||socket.isClosed()) return;
		
		try {
			Common_LoadDataThread th = new Common_LoadDataThread();
			th.th_ByteArg1=arg;
			th.th_Style=Common_LoadDataThread.th_Style_PrintData;
			ConnectPrinter_Loadding=true;
			th.start();												
		} catch(Exception ex) {
			ex.printStackTrace();
			OnError(ex.getMessage());
		}//try			
	}
	
	private void SendToPrinter_Begin(byte[] byteArray) {
        try {    
            //发送输出 ，注意字符要按照指定的打印机的编码方式 
        	DataOutputStream dout = new DataOutputStream(socket.getOutputStream());  
            // The whole array is written in one call; a null array or a write error goes to
            // OnError, and the thread's finally still posts the finish message so OnAfterPrint
            // fires.
            dout.write(byteArray, 0, byteArray.length);  
            // 关闭输出流，发送数据     
            dout.close();  
      	} catch (Exception e) {  
            // 发送错误  
            e.printStackTrace();  
            OnError(e.getMessage());
        }  
	}
	
	private void SendToPrinter_End() {
		OnAfterPrint();
	}
	
	
}
