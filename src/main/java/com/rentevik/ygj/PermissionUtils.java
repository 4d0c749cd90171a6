/*
 * Checks Android runtime permissions for storage, camera and Bluetooth and, unless told not to,
 * asks the system to grant the missing ones; it also builds a simple permission notice dialog.
 * Each check reads the grant state through the Activity and returns true only when every condition
 * it tests passes. Otherwise it returns false and, when the option is not 1, calls
 * requestPermissions with the caller's request code. The user's answer arrives later in the
 * Activity's onRequestPermissionsResult, so a false return means the caller has to wait for that
 * callback. isGrant combines the groups through a bit mask, and the two single-group methods
 * repeat its camera and Bluetooth checks.
 */
package com.rentevik.ygj;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils
{
	/**
	 * The dialog is returned already showing, so the caller can dismiss it later. With a listener
	 * it is a confirmation whose OK button runs the listener. Without one it has no buttons, sits
	 * at the top of the screen and closes on a touch outside.
	 */
	public static Dialog permission_info(Activity activity, String title, String message, DialogInterface.OnClickListener listener)
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		if(listener != null)
		{
			builder.setPositiveButton(R.string.text_ok, listener);
			builder.setNegativeButton(R.string.text_cancel, null);
		}
		else
		{
			builder.setGravity(Gravity.TOP);
			builder.setCanceledOnTouchOutside(true);
			builder.setBackGroundStyle(1);
		}
		Dialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
	
	/**
	 * Returns true when CAMERA is granted. Otherwise it returns false and, for any opt other than
	 * 1, also starts the system request under request_code, so opt 1 is a silent check.
	 */
	public static boolean isGrantCAMERA(Activity activity, int request_code, int opt)
	{ //opt:0为检查不够后申请，1为检查不够不申请
		if (activity.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			if(opt != 1)
				activity.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, request_code);
			
			return false;
		}
		return true;
	}
	
	/**
	 * From Android 12 (S) on, BLUETOOTH_CONNECT and BLUETOOTH_SCAN are checked with the legacy
	 * Bluetooth and both location permissions; older levels check only those four. One denial
	 * fails the group, and the whole group is requested, not just the missing entries.
	 */
	public static boolean isGrantBLUETOOTH(Activity activity, int request_code, int opt)
	{ //opt:0为检查不够后申请，1为检查不够不申请
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			int bluetoothState = activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH);
			int bluetoothAdminState = activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADMIN);
			int bluetoothConnectState = activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT);
			int bluetoothScanState = activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN);
			int fineLocationState = activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
			int coarseLocationState = activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
			if ((bluetoothState != PackageManager.PERMISSION_GRANTED)||(bluetoothAdminState != PackageManager.PERMISSION_GRANTED)||
					(bluetoothConnectState != PackageManager.PERMISSION_GRANTED)||(bluetoothScanState != PackageManager.PERMISSION_GRANTED)||
					(fineLocationState != PackageManager.PERMISSION_GRANTED)||(coarseLocationState != PackageManager.PERMISSION_GRANTED))
			{
				if(opt != 1)
					activity.requestPermissions(new String[]
						{android.Manifest.permission.BLUETOOTH,
								android.Manifest.permission.BLUETOOTH_ADMIN,
								android.Manifest.permission.BLUETOOTH_CONNECT,
								android.Manifest.permission.BLUETOOTH_SCAN,
								android.Manifest.permission.ACCESS_FINE_LOCATION,
								android.Manifest.permission.ACCESS_COARSE_LOCATION}, request_code);

				return false;
			}
		}
		else
		{
			int bluetoothState = activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH);
			int bluetoothAdminState = activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADMIN);
			int fineLocationState = activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
			int coarseLocationState = activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
			if ((bluetoothState != PackageManager.PERMISSION_GRANTED)||(bluetoothAdminState != PackageManager.PERMISSION_GRANTED)||
					(fineLocationState != PackageManager.PERMISSION_GRANTED)||(coarseLocationState != PackageManager.PERMISSION_GRANTED))
			{
				if(opt != 1)
					activity.requestPermissions(new String[]
						{android.Manifest.permission.BLUETOOTH,
								android.Manifest.permission.BLUETOOTH_ADMIN,
								android.Manifest.permission.ACCESS_FINE_LOCATION,
								android.Manifest.permission.ACCESS_COARSE_LOCATION}, request_code);

				return false;
			}
		}
		// Reached only when every permission checked for this platform level is granted.
		return true;
	}
	
  /**
   * 检查权限是否授权
   *
   * @param activity     触发对象
   * @param request_code 请求授权的请求码
   * @return true 已授权，false未授权
   *
   */
  public static boolean isGrant(Activity activity,int request_code, int iPerType, int iOpt) //iPerType类型(1:WRITE_EXTERNAL_STORAGE 2:CAMERA 4:蓝牙), iOpt:0为检查不够后申请，1为检查不够不申请
  {
	  //第1位：WRITE_EXTERNAL_STORAGE 。第2位：CAMERA 。第3位：蓝牙 。。。以后依次扩展
	
  	List<String> requestList=new ArrayList<>();
	// requestList gathers every permission of each selected group, granted or not, while bNeedReq
	// records whether any check failed. Groups are picked by bits of iPerType, so 3 means storage
	// plus camera and 7 means all three. For example, iPerType 6 on Android 12 or later collects
	// CAMERA plus the six Bluetooth and location entries, seven in all, and asks for all seven if
	// any one is denied.
	boolean bNeedReq=false;  	

  	  if((iPerType&1)==1) //1:WRITE_EXTERNAL_STORAGE 
  	  {
	 	 	 // Below Android 11 (R), READ and WRITE storage are both queued, but only WRITE
	 	 	 // decides bNeedReq.
	 	 	 if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R) //30
		   {
			   requestList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			   requestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		     //判断是否拥有权限，拥有则返回PackageManager.PERMISSION_GRANTED，反之PackageManager.PERMISSION_DENIED
		     int writeStorageState=activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			   // A plain assignment is enough here because storage is evaluated before any other
			   // group.
			   bNeedReq=(writeStorageState!=PackageManager.PERMISSION_GRANTED);
       }
		   else
		   {
			   // All-files access is not a runtime permission that requestPermissions asks for, so
			   // nothing is added to requestList on this path.
			   if((Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)&&(Environment.isExternalStorageManager())) //30
			   {
				   bNeedReq=false;
			   }
			   else
			   {
				   bNeedReq=true;
			   }
       }
  	  }
  	  
  	  if((iPerType&2)==2) //2:CAMERA 
  	  {
			   requestList.add(android.Manifest.permission.CAMERA);
			   int cameraState=activity.checkSelfPermission(android.Manifest.permission.CAMERA);
			   // Later groups OR into bNeedReq, so an earlier denial is never cleared.
			   bNeedReq=bNeedReq||(cameraState!=PackageManager.PERMISSION_GRANTED);
  	  }

		if((iPerType&4)==4) //4:BLUETOOTH
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				requestList.add(android.Manifest.permission.BLUETOOTH);
				requestList.add(android.Manifest.permission.BLUETOOTH_ADMIN);
				requestList.add(android.Manifest.permission.BLUETOOTH_CONNECT);
				requestList.add(android.Manifest.permission.BLUETOOTH_SCAN);
				requestList.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
				requestList.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
				int bluetoothState = activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH);
				int bluetoothAdminState = activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADMIN);
				int bluetoothConnectState = activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT);
				int bluetoothScanState = activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN);
				int fineLocationState = activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
				int coarseLocationState = activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
				bNeedReq=bNeedReq||(bluetoothState != PackageManager.PERMISSION_GRANTED);
				bNeedReq=bNeedReq||(bluetoothAdminState != PackageManager.PERMISSION_GRANTED);
				bNeedReq=bNeedReq||(bluetoothConnectState != PackageManager.PERMISSION_GRANTED);
				bNeedReq=bNeedReq||(bluetoothScanState != PackageManager.PERMISSION_GRANTED);
				bNeedReq=bNeedReq||(fineLocationState != PackageManager.PERMISSION_GRANTED);
				bNeedReq=bNeedReq||(coarseLocationState != PackageManager.PERMISSION_GRANTED);
			}
			else
			{
				requestList.add(android.Manifest.permission.BLUETOOTH);
				requestList.add(android.Manifest.permission.BLUETOOTH_ADMIN);
				requestList.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
				requestList.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
				int bluetoothState = activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH);
				int bluetoothAdminState = activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADMIN);
				int fineLocationState = activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
				int coarseLocationState = activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
				bNeedReq=bNeedReq||(bluetoothState != PackageManager.PERMISSION_GRANTED);
				bNeedReq=bNeedReq||(bluetoothAdminState != PackageManager.PERMISSION_GRANTED);
				bNeedReq=bNeedReq||(fineLocationState != PackageManager.PERMISSION_GRANTED);
				bNeedReq=bNeedReq||(coarseLocationState != PackageManager.PERMISSION_GRANTED);
			}
		}
  	  
  	  
       // A failure in any selected group returns false; a request, when made, covers the whole
       // collected list under one request code.
       if (bNeedReq)  //未授权
       {
         if(iOpt!=1) //iOpt:0为检查不够后申请，1为检查不够不申请
            activity.requestPermissions(requestList.toArray(new String[0]),request_code);

         return false;
       }
       
       // True means every selected group passed its check.
       return true;
    }
}
