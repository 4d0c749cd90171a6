/*
 * Sends a byte array to a Bluetooth printer chosen by the user and remembered between uses. Print
 * stores the delegate and data in static fields, sets FDataChanged and starts the activity; the
 * next onStart clears the flag and calls refresh, which checks Bluetooth permission, creates
 * MyBluetooth and selects the printer whose name SQLiteFunction stored. The device button opens
 * Activity_Bluetooth, which answers through OnGetBluetoothDevice; the print button calls sendMsg,
 * and the result reaches myhandler, where printMsg shows it and finishes. onStop saves the printer
 * name, reports to the delegate and closes the connection.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class Activity_PrintBluetooth extends Activity implements Activity_Bluetooth.IGetBluetoothDelegate{
	final static int REQUEST_CODE_Permissions = 2000;
	
	static IPrintViewDelegate FDelegate = null;
	/**
	 * Set by Print and cleared in onStart, so Bluetooth setup runs once per Print call and not on
	 * every return from the background.
	 */
	static boolean FDataChanged=false;
	static byte[] PrintData=null;
	public static void Print(Context myContext,IPrintViewDelegate delegate,byte[] printData){
		FDataChanged = true;
		FDelegate = delegate;
		PrintData = printData;
		Intent intent = new Intent(myContext, Activity_PrintBluetooth.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
		myContext.startActivity(intent);
	}
	
	MyThemeCls myThemeCls;
	
	ProgressBar top_progressbar = null;
	TextView text_device=null;
	
	MyBluetooth myBluetooth =null;
	BluetoothDevice bluetoothDevice =null;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);
	    myThemeCls = new MyThemeCls(this); 
	    SetMyView();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(FDataChanged){
			FDataChanged = false;
			refresh(1);
		}
	}
	
	@Override
	protected void onStop() {
		saveCurrentPrint();
		FDelegate.myPrintBluetoothDone(0);
		if(myBluetooth != null) myBluetooth.close();
		super.onStop();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// refresh(0) skips the check, so setup goes ahead after any reply to this request,
		// whatever grantResults holds.
		if(requestCode == REQUEST_CODE_Permissions) refresh(0);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	
	protected void SetMyView() {
		int ScreenStyle = myThemeCls.ScreenStyle;   
		ViewGroup MV = (ViewGroup)this.getLayoutInflater().inflate(R.layout.printview_bluetooth, null); 
		this.setContentView(MV);
		
		TextView title_text = (TextView) MV.findViewById(R.id.title_text);
		title_text.setOnClickListener(new btn_onclick());
		
		top_progressbar = (ProgressBar) MV.findViewById(R.id.top_progressbar);
		text_device = (TextView) MV.findViewById(R.id.text_device);
		
		ImageView btn_getdevice = (ImageView) MV.findViewById(R.id.btn_getdevice);
		btn_getdevice.setOnClickListener(new btn_onclick());
		
		TextView btn_close = (TextView) MV.findViewById(R.id.btn_close);
		TextView btn_reset = (TextView) MV.findViewById(R.id.btn_reset);
		TextView btn_print = (TextView) MV.findViewById(R.id.btn_print);
		
		btn_close.setOnClickListener(new btn_onclick());
		btn_reset.setOnClickListener(new btn_onclick());
		btn_print.setOnClickListener(new btn_onclick());
	}
	
	private void refresh(int is_CheckAuthority){
		// With is_CheckAuthority 1 setup waits for isGrantBLUETOOTH to return true; otherwise it
		// happens only on a later refresh, from the permission reply or a tap on the title.
		if(is_CheckAuthority==0||PermissionUtils.isGrantBLUETOOTH(this,REQUEST_CODE_Permissions,0)==true){
			init_myBluetooth();    
			getCurrentPrint();
		}
	}
	
	class btn_onclick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch(view.getId()){   
   			case R.id.title_text:   			
   				// Tapping the title retries the permission check and Bluetooth setup.
   				refresh(1);
   				break;
   			case R.id.btn_getdevice: 
   				Activity_Bluetooth.showMe(Activity_PrintBluetooth.this,Activity_PrintBluetooth.this);  
   				break; 
   			case R.id.btn_close: 
   				finish();  
   				break; 

   			case R.id.btn_reset: 
   				if(myBluetooth != null) myBluetooth.printCloseKeep(); 
   				break; 
   			case R.id.btn_print: 
   				printBegin();  
   				break; 
			}
			
		}
	}
	
	private void init_myBluetooth(){
		MyBluetooth.IMyBluetoothCallback explrCallback= new MyBluetooth.IMyBluetoothCallback(){
			@Override
			public void OnSearchBegin() {
			}

			@Override
			public void OnSearchEnd() {
			}

			@Override
			public void OnReceiverFound(int idx, BluetoothDevice btDev) {
			}

			@Override
			public void OnBondStateChanged(BluetoothDevice btDev) {
				Log.i("OnBondStateChanged", btDev.getName());
			}

			@Override
			public void OnLastErrorChanged(String msg) {
				Toast.makeText(Activity_PrintBluetooth.this, msg, Toast.LENGTH_SHORT).show();
			}
		};
		// myhandler is handed to MyBluetooth; messages reaching it with what MSGPRNRSULT end the
		// print through printMsg.
		myBluetooth = new MyBluetooth(this,myhandler,explrCallback,true);
	}
	
	private void getCurrentPrint(){
		if(myBluetooth == null) return;
		
		String bluetoothPrint2 = SQLiteFunction.getBluetoothPrint2();
		// Only a non-empty stored name is looked up; setCurrentPrinter ignores a null result, so
		// the label stays unchanged when no device matches.
		if(bluetoothPrint2!="") setCurrentPrinter(myBluetooth.getDevicesByName(bluetoothPrint2));
	}
	
	private void saveCurrentPrint(){  
		// A device without a name is not saved, so the stored name stays as before.
		if(bluetoothDevice != null && bluetoothDevice.getName() != null){
			SQLiteFunction.setBluetoothPrint2(bluetoothDevice.getName());
		}
	}
	
	@Override
	public void OnGetBluetoothDevice(BluetoothDevice btDev) {
		// 另选了打印机：保留的联接属于原来的设备，不再沿用
		if(myBluetooth != null) myBluetooth.printCloseKeep();
		setCurrentPrinter(btDev);
	}
	
	private void setCurrentPrinter(BluetoothDevice btDev) {
		if(myBluetooth == null) return;
		
		// A null device or one without a name leaves the previous selection in place.
		if(btDev!=null && btDev.getName() != null) {	
			bluetoothDevice = btDev;
			text_device.setText(bluetoothDevice.getName());
		}
	}
	
	private void printBegin(){
		if(bluetoothDevice == null) {
			Toast.makeText(this, "\u8bf7\u9009\u62e9\u6253\u5370\u673a", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(PrintData == null){
			Toast.makeText(this, "\u6253\u5370\u6570\u636e\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(myBluetooth == null) return;
		// The progress bar stays visible until printMsg hides it.
		top_progressbar.setVisibility(View.VISIBLE);
		myBluetooth.sendMsg(bluetoothDevice,PrintData);
	}
	
	final static int  MSGPRNRSULT = 1000;
	Handler myhandler = new Handler() {  
        @Override
        public void handleMessage(Message msg) {   
            try{
            	// Other message codes only reach the base handler; a failure in the String cast or
            	// in printMsg is caught and printed.
            	if(msg.what==MSGPRNRSULT){
        			printMsg((String)msg.obj);
        		}  
            }
            catch(Exception ex){
            	ex.printStackTrace();
            }
            
            super.handleMessage(msg);
        }      
	};
	
	/**
	 * Each print result, error or not, is shown as a toast and closes the activity, which leads to
	 * onStop's save and delegate call.
	 */
	private void printMsg(String errstr){
		top_progressbar.setVisibility(View.INVISIBLE);
		Toast.makeText(this, errstr, Toast.LENGTH_SHORT).show();
		finish();
	}
}
