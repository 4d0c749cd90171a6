/*
 * Sends a prepared byte buffer to a network printer over a socket and shows its connection state.
 * Print stores the data and delegate in static fields and starts or brings this screen forward.
 * onStart then loads the saved "ip:port" and connects. Choosing a new address through
 * Activity_PrintGetServer saves it and reconnects. Socket callbacks and handler messages toggle
 * the progress bar and buttons, and a finished print closes the screen.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class Activity_PrintNetPrn extends Activity {

	
	/**
	 * Static so the entry point can set them before an instance exists; the instance reads them
	 * later.
	 */
	static IPrintViewDelegate FDelegate = null;
	static byte[] PrintData = null;
	/**
	 * Set by Print and cleared in onStart, so a refresh happens once per Print call rather than on
	 * every return to the screen.
	 */
	static boolean FDataChanged = false; //标识打印数据是否变化
	
	MyThemeCls myThemeCls;
	
	ProgressBar top_progressbar = null;
	TextView   btn_close, btn_reset, btn_print;
	TextView  text_device;

	MyPrinterSock printersock = null;
	/**
	 * Used when no saved address exists; setCurrentPrint overwrites both only with a non-empty IP
	 * and a port above 0.
	 */
	String  PrnServerIP = "127.0.0.1";
	int PrnServerPort = 9100;  
	
	/**
	 * Request code for Activity_PrintGetServer; it differs from the 1000 result code that screen
	 * returns only in role, so the match is on the request code.
	 */
	final int CurrentPrintEdit = 1000;
	final int  textColor_enable = 0xFF000000;
	final int  textColor_disable = 0xFF888888;
	
	final static int MSGPRNRSULT =1000;

	//Activity启动入口：
	static public void Print(Context context, IPrintViewDelegate aDelegate, byte[] data){
		FDataChanged = true;
		FDelegate = aDelegate;
		PrintData = data;
		Intent toIntent = new Intent(context, Activity_PrintNetPrn.class);
		// An instance already in the task is moved to the front instead of a new one being
		// created.
		toIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(toIntent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myThemeCls = new MyThemeCls(this);
		SetMyView();
	}

    @Override
	protected void onStart() {
		super.onStart();
		if (FDataChanged){
			FDataChanged = false;
			refresh();
		}
	}
    
    @Override
    protected void onDestroy() {
    	// Runs once when the screen goes away, not when Activity_PrintGetServer or another app
    	// covers it, so the connection stays ready for Print. A new address from
    	// onActivityResult reconnects.
    	if (FDelegate != null){
    		// The delegate is told the screen ended, with 0 as the argument.
    		FDelegate.myPrintNetPrnDone(0);
    	}
    	if (printersock != null){
    		printersock.SockClose(true);
    	}
    	super.onDestroy();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 if (requestCode == CurrentPrintEdit){
			 // A back press from the address screen returns no data, so nothing changes.
			 if (data == null) return;
			 Bundle bundle = data.getExtras() ;
			 if (bundle.getBoolean("result") == true){
				 String ip = bundle.getString("ip");
				 int port = bundle.getInt("port");
				 setCurrentPrint(ip, port);   
			 }
		 }
	}
    
	//初始化界面：
	 protected void SetMyView(){
		LayoutInflater layoutInflater = getLayoutInflater();
		int ScreenStyle = myThemeCls.ScreenStyle;
		View parentview = layoutInflater.inflate(R.layout.printview_netprn, null);
 		
		setContentView(parentview);

		TextView title_text = (TextView)parentview.findViewById(R.id.title_text);
		top_progressbar = (ProgressBar)parentview.findViewById(R.id.top_progressbar);
		text_device = (TextView)parentview.findViewById(R.id.text_device);
		ImageView btn_getdevice = (ImageView)parentview.findViewById(R.id.btn_getdevice);
		
		btn_close = (TextView)parentview.findViewById(R.id.btn_close);
		btn_reset = (TextView)parentview.findViewById(R.id.btn_reset);
		btn_print = (TextView)parentview.findViewById(R.id.btn_print);
		// Tapping the title reloads the saved address and reconnects.
		title_text.setOnClickListener(new btn_onclick());
		btn_getdevice.setOnClickListener(new btn_onclick());
		btn_close.setOnClickListener(new btn_onclick());
		btn_reset.setOnClickListener(new btn_onclick());
		btn_print.setOnClickListener(new btn_onclick());
		
	}
	 
	 private void refresh(){
		 //当前打印机：
		 getCurrentPrint();
	 }

	 private void getCurrentPrint(){
		 String dName = SQLiteFunction.getIpNetPrint();
		 if (dName != ""){
			 // The saved value "H:9100" splits into ["H","9100"]; a port that fails to parse falls
			 // back to 9100.
			 String[] dnames = dName.split(":");
			 if (dnames.length>1){
				 setCurrentPrint(dnames[0], CommonFunction.ObjectToIntDef(dnames[1], 9100));
			 }
		 }
	 }
	 
	 private void setCurrentPrint(String ip, int port){
		 if (!ip.equals("") && port > 0){
			 PrnServerIP = ip;
			 PrnServerPort = port;
			 saveCurrentPrint();
		 }
		 // The label and reconnect happen even when the new pair is rejected, showing and retrying
		 // the previous address.
		 text_device.setText(PrnServerIP + ":" + PrnServerPort);
		 reset_printersock();
	 }
	 
	 private void saveCurrentPrint(){
		 if (!PrnServerIP.equals("") && PrnServerPort > 0){
			 // Stored in the same "ip:port" form that getCurrentPrint parses back.
			 SQLiteFunction.setIpNetPrint(PrnServerIP + ":" + PrnServerPort);
		 }
	 }
	 
	 private void init_printersock(){
		 // The socket gets the handler for result messages and a callback that keeps the progress
		 // bar and buttons in step with its state.
		 printersock = new MyPrinterSock(this, myhandler, new MyPrinterSock.IMyPrinterSockCallback() {
			@Override
			public void OnLastErrorChanged(String errmsg) {
				Toast.makeText(Activity_PrintNetPrn.this, errmsg, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void OnBeforeConnect() {
				top_progressbar.setVisibility(View.VISIBLE);
				btn_print.setEnabled(false); btn_print.setTextColor(textColor_disable);
			}

			@Override
			public void OnAfterConnect(boolean success) {
				if (success){
					// A failed connect leaves the print button disabled from OnBeforeConnect, so
					// printing needs a successful reconnect.
					btn_reset.setEnabled(true); btn_reset.setTextColor(textColor_enable);
					btn_print.setEnabled(true); btn_print.setTextColor(textColor_enable);
				}
				top_progressbar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void OnBeforePrint() {
				top_progressbar.setVisibility(View.VISIBLE);
				btn_print.setEnabled(false);  btn_print.setTextColor(textColor_disable);
				
			}

			@Override
			public void OnAfterPrint() {
				btn_print.setEnabled(true);  btn_print.setTextColor(textColor_enable);
				top_progressbar.setVisibility(View.INVISIBLE);
				Toast.makeText(Activity_PrintNetPrn.this, Activity_PrintNetPrn.this.getResources().getString(R.string.text_printed), Toast.LENGTH_SHORT).show();
				// A completed print closes the screen, which in turn calls the delegate and closes
				// the socket in onDestroy.
				finish();
			}

		 });
	 }
	 
	private void reset_printersock(){
		 // The socket is created on the first call and reused afterwards, closed with false before
		 // each new connect.
		 if (printersock == null){
			init_printersock(); 
		 }else{
			 printersock.SockClose(false);
		 }
		 //检测地址有效：
		 if (PrnServerIP.equals("")){
			 Toast.makeText(this, "请指定打印机IP", Toast.LENGTH_SHORT).show() ;
			 return;
		 }
		 if (PrnServerPort <= 0){
			 Toast.makeText(this, "请指定打印机端口", Toast.LENGTH_SHORT).show() ;
			 return;
		 }
		 printersock.Connect(PrnServerIP, PrnServerPort);
	}

	//打印开始
	private void printBegin(){
		// The checks run in order: socket exists, socket reports ready, data present; the first
		// failure shows a toast and stops.
		if (printersock == null){
			Toast.makeText(this, "请选择打印机", Toast.LENGTH_SHORT).show() ;
			return;
		}
		if (!printersock.SockIsReady()){
			Toast.makeText(this, "打印机联接状态不正确", Toast.LENGTH_SHORT).show() ;
			return;
		}
		if (PrintData == null){
			Toast.makeText(this, "打印数据为空", Toast.LENGTH_SHORT).show() ;
			return;
		}
		top_progressbar.setVisibility(View.VISIBLE);
		printersock.Print(PrintData);
	}
	
	//打印返回信息：
	private void printMsg(String msg){
    	top_progressbar.setVisibility(View.INVISIBLE);
    	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    	finish();
	}
	
	//按钮响应：
	class btn_onclick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.title_text:
					refresh();
					break;
				case R.id.btn_getdevice:
					Intent intent = new Intent(Activity_PrintNetPrn.this, Activity_PrintGetServer.class);
					// Style 1 makes the address screen show printer labels and disable scanning.
					intent.putExtra("style", 1); //打印机
					intent.putExtra("ip", PrnServerIP); 
					intent.putExtra("port", PrnServerPort);
					startActivityForResult(intent, CurrentPrintEdit);   	
					break;
				
				case R.id.btn_close:
					finish();
					break;
				case R.id.btn_reset:
					reset_printersock();
					break;
				case R.id.btn_print:
					printBegin();
					break;
			}
		}
	}
	
	/**
	 * Created during field setup on the main thread, so message handling runs on the UI thread and
	 * may touch views.
	 */
	Handler myhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				switch(msg.what){
					case MSGPRNRSULT:
						// A message whose what equals MSGPRNRSULT carries a String that is shown
						// before the screen closes; any exception here is only logged.
						printMsg((String)msg.obj);
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};
}
