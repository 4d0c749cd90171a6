/*
 * Shows a date picker, plus a 24-hour time picker when styleflag is nonzero, and returns the
 * chosen moment to the caller through a static delegate. showMe stores the delegate and passes
 * pid, title, initDate and styleflag as extras. onStart, onNewIntent and onRestoreInstanceState
 * copy those values into the current_* fields and call init_parameters, which needs the views that
 * SetMyView found in onCreate. The picker listeners write each change into CurrentDate; the OK
 * button hands CurrentDate with pid to the delegate, and Cancel reports only pid.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class Activity_DatePacker extends Activity{
	
	/**
	 * Static, so the latest showMe call decides which delegate the open picker reports to.
	 */
	static IDatePackerViewDelegate FDelegate = null;
	public static void showMe(Context myContext,IDatePackerViewDelegate delegate,int pid ,String title,String initDate,int styleflag){
		FDelegate = delegate;
		Intent intent = new Intent(myContext, Activity_DatePacker.class);		   							
		intent.putExtra("pid", pid); 
		intent.putExtra("title", title); 
		intent.putExtra("initDate", initDate);
		intent.putExtra("styleflag", styleflag);
		// REORDER_TO_FRONT brings an existing picker forward instead of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  	
		myContext.startActivity (intent); 
	}
	
	MyThemeCls myThemeCls;
	
	/**
	 * Holds the selection: init_parameters seeds it from initDate, both picker listeners update
	 * it, and the OK button reads it.
	 */
	Calendar CurrentDate = Calendar.getInstance();
	int current_pid;
	String current_title;
	String current_initDate;
	int current_styleflag;
	
	FrameLayout page_title = null;
	TextView title_text = null;
	DatePicker mid_datepicker=null;
	TimePicker mid_timepicker=null;
	
	TextView button_cancel =null;
	TextView button_reset =null;
	TextView button_ok =null;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);
	    myThemeCls = new MyThemeCls(this, 0); 
	    SetMyView();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// showMe reorders a running picker to the front. A stopped picker is started before this,
		// so the new caller's extras are read again here.
		setIntent(intent);
		current_pid = intent.getIntExtra("pid", 0);
		current_title= intent.getStringExtra("title");
		current_initDate= intent.getStringExtra("initDate");
		current_styleflag= intent.getIntExtra("styleflag", 0);
		init_parameters();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = this.getIntent();
        // Runs on every start, so each time the activity becomes visible again the pickers are set
        // back from the extras.
        current_pid = intent.getIntExtra("pid", 0);
        current_title= intent.getStringExtra("title"); 	
        current_initDate= intent.getStringExtra("initDate"); 
        current_styleflag= intent.getIntExtra("styleflag", 0);
        
		init_parameters();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("pid", current_pid);
		outState.putString("title", current_title);
		outState.putString("initDate", current_initDate);
		outState.putInt("styleflag", current_styleflag);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);		
		// This callback comes after onStart, so the saved values replace the ones just read from
		// the intent before init_parameters runs again.
		current_pid = savedInstanceState.getInt("pid",0); 
		current_title = savedInstanceState.getString("title"); 
		current_initDate = savedInstanceState.getString("initDate"); 
		current_styleflag = savedInstanceState.getInt("styleflag",0); 
		init_parameters();
	}
	
	protected void SetMyView() {
		int ScreenStyle = myThemeCls.ScreenStyle;   
		
		int int_ResID = R.layout.datepickerview;
		if(ScreenStyle>=3) int_ResID = R.layout.datepickerview_xlarge;
		ViewGroup MV = (ViewGroup)this.getLayoutInflater().inflate(int_ResID, null);
		
		page_title = (FrameLayout) MV.findViewById(R.id.top_title);
		title_text = (TextView) MV.findViewById(R.id.title_text);
		mid_datepicker = (DatePicker) MV.findViewById(R.id.mid_datepicker);
		mid_timepicker = (TimePicker) MV.findViewById(R.id.mid_timepicker);
		
		button_cancel = (TextView) MV.findViewById(R.id.button_cancel);
		button_reset = (TextView) MV.findViewById(R.id.button_reset);
		button_ok = (TextView) MV.findViewById(R.id.button_ok);
		
		button_cancel.setOnClickListener(new btn_onclick());
		button_reset.setOnClickListener(new btn_onclick());
		button_ok.setOnClickListener(new btn_onclick());
		
		this.setContentView(MV);
	}
	
	private void init_parameters(){
		// An empty title is replaced by the R.string.text_date resource.
		if(current_title.equals("")==true) current_title = this.getResources().getString(R.string.text_date);
		
		title_text.setText(current_title);
		  
		// Read with the pattern yyyy-MM-dd, with new Date() passed as the last argument.
		Date initDate = CommonFunction.ObjectToDateDef(current_initDate, "yyyy-MM-dd",new Date());
	    CurrentDate.setTime(initDate);
	    
	    final int year = CurrentDate.get(Calendar.YEAR);
	    // Calendar months count from 0, so March is 2; DatePicker.init and its listener use the
	    // same numbering, so the value passes through unchanged.
	    final int month = CurrentDate.get(Calendar.MONTH);
	    final int day = CurrentDate.get(Calendar.DAY_OF_MONTH);
	    
	    mid_datepicker.init(year, month, day, new DatePicker.OnDateChangedListener(){
			@Override
			public void onDateChanged(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				// set(year, month, day) leaves hour and minute alone, so a time chosen earlier
				// survives a date change.
				CurrentDate.set(year, monthOfYear, dayOfMonth);    
			}                               
	    });
	
	    // styleflag 0 means date only: the time picker is hidden and CurrentDate keeps whatever
	    // hour and minute initDate gave it.
	    if(current_styleflag==0){
	    	mid_timepicker.setVisibility(View.GONE);
	    	return;
	    }
	    
	    int hour = CurrentDate.get(Calendar.HOUR_OF_DAY);    
	    int minute = CurrentDate.get(Calendar.MINUTE);    
		mid_timepicker.setIs24HourView(true);    
		mid_timepicker.setCurrentHour(hour);    
		mid_timepicker.setCurrentMinute(minute);
		mid_timepicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				CurrentDate.set(Calendar.HOUR_OF_DAY, hourOfDay);    
		        CurrentDate.set(Calendar.MINUTE, minute);     			
			}});
		 mid_timepicker.setVisibility(View.VISIBLE);
	}
	
	class btn_onclick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch(view.getId()){   			
   			case R.id.button_cancel:    			
   				FDelegate.myDatePackerViewCancel(current_pid);
   				finish();
   				break;   
   			case R.id.button_ok:
   				FDelegate.myDatePackerViewSelected(current_pid,CurrentDate.getTime());
   				finish();
				break;
   			case R.id.button_reset:
   				// Reset moves only the date picker to today; when that changes the date, the date
   				// listener copies it into CurrentDate, and the time stays as it was.
   				final Calendar curDate = Calendar.getInstance();
   				final int cur_year = curDate.get(Calendar.YEAR);   			    
   			    final int cur_month = curDate.get(Calendar.MONTH);
   			    final int cur_day = curDate.get(Calendar.DAY_OF_MONTH);  
   			    
   				mid_datepicker.updateDate(cur_year, cur_month, cur_day);
   				break;
			}			
		}
	}
}
