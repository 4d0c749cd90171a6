/*
 * Lets the user enter or scan a server IP and port and hands them back to the calling screen as
 * extras "ip", "port" and "result". onCreate picks a layout by screen size, wires the listeners,
 * then fills the fields from the launching intent. The OK button and certain scan results both end
 * in returnResult, which only finishes when the pair is usable. Cancel finishes with result=false.
 * Every exit uses the same result code, so callers tell outcomes apart by the "result" boolean.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Activity_PrintGetServer extends Activity {

	TextView title_text = null;
	TextView textview_ip = null;
	EditText edittext_ip = null;
	EditText edittext_port = null;
	ImageView deltxt_ip = null;
	ImageView deltxt_port = null;
    TextView button_scan = null;
    TextView button_ok = null;
    TextView button_cancel = null;
    
    
    
    int ScreenStyle = 0;//屏幕尺寸类型，>=3 时使用 xlarge 布局
    
    static final int Input_ScanCode = 1000;
    /**
     * Both OK and cancel finish with this code (1000); callers distinguish outcomes by the
     * "result" extra.
     */
    static int    myResultCode = Input_ScanCode ; //本界面的结果编号
    /**
     * Scan button colours; initPara greys the button when scanning is disabled.
     */
    final int  textColor_enable = 0xFF000000;
    final int  textColor_disable = 0xFF888888;
    
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// 键盘自动显示，界面平移：
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE|
								WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) ;
		ViewGroup parentview = null;
		LayoutInflater layoutInflater = getLayoutInflater();
    	ScreenStyle = CommonFunction.GetScreenSizeType(this);
    	// Values 3 and above select the xlarge layout; both layouts must define every id looked up
    	// below.
    	if (ScreenStyle >= 3){
    		parentview = (ViewGroup)layoutInflater.inflate(R.layout.printview_getserver_xlarge, null);
    	}else{
    		parentview = (ViewGroup)layoutInflater.inflate(R.layout.printview_getserver, null);
    	}
		title_text = (TextView)parentview.findViewById(R.id.title_text);
		textview_ip = (TextView)parentview.findViewById(R.id.textview_ip);
		edittext_ip = (EditText)parentview.findViewById(R.id.edittext_ip);
		edittext_port = (EditText)parentview.findViewById(R.id.edittext_port);
		deltxt_ip = (ImageView)parentview.findViewById(R.id.deltxt_ip);
		deltxt_port = (ImageView)parentview.findViewById(R.id.deltxt_port);
		// One listener per field makes each clear icon visible only while its own field has focus.
		edittext_ip.setOnFocusChangeListener(new edit_onfocuschange());
		edittext_port.setOnFocusChangeListener(new edit_onfocuschange());
		deltxt_ip.setOnClickListener(new btn_onclick());
		deltxt_port.setOnClickListener(new btn_onclick());
		button_scan = (TextView)parentview.findViewById(R.id.button_scan);
		button_ok = (TextView)parentview.findViewById(R.id.button_ok);
		button_cancel = (TextView)parentview.findViewById(R.id.button_cancel);
		button_scan.setOnClickListener(new btn_onclick());
		button_ok.setOnClickListener(new btn_onclick());
		button_cancel.setOnClickListener(new btn_onclick());
		
		setContentView(parentview);
		// Read once, so typed input survives a return from the scanner or from another app.
		initPara();
	}
    
	//焦点控制：
	class edit_onfocuschange implements View.OnFocusChangeListener{
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			int iVisible = (hasFocus)? View.VISIBLE : View.INVISIBLE; 
			switch(v.getId()){
				case R.id.edittext_ip :
					deltxt_ip.setVisibility(iVisible);
					break;
				case R.id.edittext_port :
					deltxt_port.setVisibility(iVisible);
					break;
			}
		}
	}
	
    //按钮控制：
	class btn_onclick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// One listener class serves the two clear icons and the three buttons, dispatching on
			// the view id.
			switch (v.getId()) {
				case R.id.deltxt_ip :
					edittext_ip.setText("");
					break;
				case R.id.deltxt_port :
					edittext_port.setText("");
					break;
				case R.id.button_ok :{
					// The keyboard is hidden before the screen closes because the soft input mode
					// keeps it visible.
					hideIM();
					returnResult(true);
					break;
				}
				case R.id.button_scan :{
					    // The scanner gets Input_ScanCode both as request code and as the
					    // "ResultCode" extra; onActivityResult then compares the result code to
					    // it.
					    Intent intent = new Intent(Activity_PrintGetServer.this, CaptureActivity.class);
					    intent.putExtra("ResultCode", Input_ScanCode);
					    intent.putExtra("row", 0);
					    intent.putExtra("col", 0);  
					    startActivityForResult(intent, Input_ScanCode);   
					break;
				}
				case R.id.button_cancel :{
					hideIM();
					Intent resultintent = new Intent();
					resultintent.putExtra("result", false);
					setResult(myResultCode,  resultintent);
					finish();
					break;
				}
			}
		}
	}
    
	
	//显示扫码结果：
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result code equal to Input_ScanCode is handled here; everything else goes to the
		// superclass.
		if (resultCode == Input_ScanCode){
			Bundle bundle = data.getExtras() ;
			String txt = bundle.getString("result");
			// The "#SCANENDED" marker means the scan ended without a value, so the fields stay
			// unchanged.
			if (txt.trim().equals("#SCANENDED")) return; //扫码结束，无返回值
			if (!txt.equals("")){ //非连续扫码
				// Text such as "X+H+9100" splits into ["X","H","9100"], so the IP field gets "H"
				// and the port field "9100"; fewer than three parts changes nothing.
				String[] snlist = txt.split("\\+");  //格式：名称+IP+端口
				if (snlist.length>=3){
					edittext_ip.setText(snlist[1]);
					edittext_port.setText(snlist[2]);
					String OPRNId = snlist[0];
					// For this identifier the screen closes at once through returnResult(false),
					// silently staying open if the scanned port does not parse above 0.
					if (OPRNId.equals("EmE8PrnSvr")){ //安全打印
						returnResult(false);
					}		
				}		
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}

	//读入参数的初始设置：
	private void initPara(){
		try{
			Intent  intent = this.getIntent();
			String ip = intent.getStringExtra("ip");
			// A missing "port" extra defaults to 0 before conversion to text for the field.
			String port = CommonFunction.ObjectToStrDef(intent.getIntExtra("port", 0), "");
			int style = intent.getIntExtra("style", 0);
			edittext_ip.setText(ip);
		    edittext_port.setText(port);
		    // Selecting the whole IP lets the first keystroke replace it.
		    edittext_ip.selectAll();
		    // Style 1 is sent by Activity_PrintNetPrn; it relabels the screen for a printer and
		    // turns scanning off.
		    if (style == 1){
		    	title_text.setText(this.getResources().getString(R.string.text_printerPara));
		    	textview_ip.setText(this.getResources().getString(R.string.text_printerip));
				button_scan.setEnabled(false);
				button_scan.setTextColor(textColor_disable);
		    }
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
	/**
	 * With showError false, an empty IP or a port <= 0 returns silently. Otherwise a toast explains
	 * the problem. Only a valid pair closes the screen with result=true.
	 */
	private void returnResult(boolean showError){
		//检测连接地址：
    	String ipstr = edittext_ip.getText().toString();
		// An unparseable port becomes the fallback 0 here and so counts as invalid below.
		int port = CommonFunction.ObjectToIntDef(edittext_port.getText().toString(), 0);
		if (ipstr.equals("") || (port <= 0)){
			if (showError){
				Toast.makeText(this, this.getResources().getString(R.string.text_printviewtip5), Toast.LENGTH_SHORT).show();
			}
			return;
		}
	    Intent resultintent = new Intent();
	    resultintent.putExtra("ip", ipstr);
	    resultintent.putExtra("port", port);
	    resultintent.putExtra("result", true);
	    setResult(myResultCode, resultintent);
	    finish();
	    
	}
	
	private void hideIM(){
		try {
			// Focus is looked up in the IP field first, then the port field; when neither holds
			// focus the keyboard is left alone.
			View currentfocus = this.edittext_ip.findFocus();
			if (currentfocus == null){
				currentfocus = this.edittext_port.findFocus();
			}
			if (currentfocus != null){
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				IBinder imeToken =  currentfocus.getWindowToken();
				// A view detached from its window has no token, so the hide call is skipped.
				if (imeToken != null){
					imm.hideSoftInputFromWindow(imeToken, 0); 
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
