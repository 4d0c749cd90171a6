/*
 * Records screen metrics for an activity and sets up its status bar at construction, then scales
 * sizes by the screen size class. barstate is a bit set: bit 1 makes the status bar translucent,
 * bit 2 draws it transparent behind the content with dark icons outside night mode; the
 * one-argument constructor passes 3.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

//主题类
public class MyThemeCls {
	Activity myActivity = null;
	public int ScreenOrientation = 0;
	public int ScreenStyle = 0 ;//0,1...
	public int ScreenWidth =0 ;
	public int ScreenHeight = 0;
	public int ScreenDensity = 100;
	
	/**
	 * Holds bit 1 of barstate, even when bit 2 has cleared the translucent flag again.
	 */
	public int setstatusneed=0;
	public int statusHeight=0;
	/**
	 * initpara sets 50, or 75 when ScreenStyle is at least 3, or 100 when it is at least 4.
	 */
	public int titleHeight=50;//标题栏高度
	
	public MyThemeCls(Activity myActivity) {
		initpara(myActivity);
		set_BarSTATUS(3);
	}
	
	public MyThemeCls(Activity myActivity,int barstate) {
		initpara(myActivity);
		set_BarSTATUS(barstate);
	}
	
	private void initpara(Activity myActivity) {
		this.myActivity = myActivity;
		
		ScreenOrientation = CommonFunction.GetScreenOrientation(myActivity);
		ScreenStyle = CommonFunction.GetScreenSizeType(this.myActivity);
		ScreenWidth = CommonFunction.GetScreenPara(this.myActivity,0);
		ScreenHeight = CommonFunction.GetScreenPara(this.myActivity,1);
		ScreenDensity = CommonFunction.GetScreenPara(this.myActivity,3);
		statusHeight = getStatusHeight(myActivity);
		titleHeight= ScreenStyle>= 4? 100:(ScreenStyle>=3? 75:50);
	}
	
	public static int getStatusHeight(Activity myActivity) {
		int statusHeight = 0 ;
		int result = 0 ;
		// The public system dimension is tried first; only a zero result falls back to reading the
		// id from the internal R$dimen class by reflection, and 0 is returned if both fail.
		int resourceId = myActivity.getBaseContext().getResources().getIdentifier("status_bar_height", "dimen", "android") ;
		if (resourceId > 0) {
			result = myActivity.getBaseContext().getResources().getDimensionPixelSize(resourceId) ;
			statusHeight = result;
		}
		if (result==0) {
			//通过反射读取系统内部资源
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen") ;
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height") ;
				int statusBarResId = Integer.parseInt(field.get(obj).toString()) ;
				statusHeight = myActivity.getResources() .getDimensionPixelSize(statusBarResId) ;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
		return statusHeight;
	}
	
	private void set_BarSTATUS(int barstate) {
		Window window = myActivity.getWindow();
		//透明状态栏
		int flag = barstate & 1;
		if (flag==1) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		if ((barstate & 2)==2) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		    // With barstate 3 the translucent flag added above is removed here, so bit 2 decides
		    // the final look.
		    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    window.setStatusBarColor(Color.TRANSPARENT);
		       
			int flags = 0;
			boolean isLightMode = ((myActivity.getResources().getConfiguration().uiMode
					& Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES);//true白颜色，false黑颜色 
	        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
	        if (isLightMode) {
	            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
	        }
		    window.getDecorView().setSystemUiVisibility(flags);
		}
		setstatusneed = flag;
		
		
	}
	
	/**
	 * Scales by 100, 150 or 200 percent with integer division; for example 40 at ScreenStyle 3
	 * gives 40*150/100 = 60.
	 */
	public int getScaledSize(int value) {
		int scale = ScreenStyle>=4? 200:(ScreenStyle>=3? 150:100);
		return value*scale/100;
	}
	
	public int getScaledSizeByDp(int dpsize) {
		int scale = ScreenStyle>=4? 200:(ScreenStyle>=3? 150:100);
		// Evaluated left to right with truncation at each division: dpsize 20, ScreenStyle 4 and
		// ScreenDensity 300 give 20*200/100 = 40, then 40*300/100 = 120.
		return dpsize*scale/100*ScreenDensity/100;
	}
}
