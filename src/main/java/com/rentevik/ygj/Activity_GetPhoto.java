/*
 * Opens a bottom panel that gets a picture from the camera or the photo album, scales it, encodes
 * it as Base64 and hands it to the caller through a static delegate together with pid. showMe
 * passes pid, styleflag and title as extras; onStart reads them and runs the permission check, and
 * the camera and album clicks do nothing until permissionChecked is 1. Both sources return through
 * onActivityResult to getResult: a camera shot is read from the cache file kept in fields, an
 * album pick from its content Uri, and either is turned upright from its EXIF orientation before
 * scaling. Tapping the background or Cancel slides the panel out and reports cancel.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Activity_GetPhoto extends Activity{
	
	/**
	 * Static, so the latest showMe call decides which delegate receives the result.
	 */
	static IGetPhotoViewDelegate FDelegate = null;
	public static void showMe(Context myContext,IGetPhotoViewDelegate delegate,int pid ,int styleflag,String title){
		FDelegate = delegate;
		Intent intent = new Intent(myContext, Activity_GetPhoto.class);		   							
		intent.putExtra("pid", pid); 
		intent.putExtra("styleflag", styleflag); 
		intent.putExtra("title", title);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  	
		myContext.startActivity (intent); 
	}
	
	MyThemeCls myThemeCls;	
	
	int current_pid;
	int current_styleflag;
	String current_title;
	
	private RelativeLayout relativelayout_bg=null;
	private LinearLayout linearlayout_contain=null;
	private TextView title_text=null;
	private TextView button_cancel=null;
	private LinearLayout mTakePhoto=null;
	private LinearLayout mChoosePhoto=null;
	
	/**
	 * A file path that getResult reads directly; camera_imageUri is the target the camera writes
	 * to.
	 */
	private String camera_imageFName;
	private Uri camera_imageUri;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);
	    // A capture in progress survives the activity being recreated while the camera is in front.
	    if(savedInstanceState!=null){
	    	camera_imageFName = savedInstanceState.getString("camera_imageFName");
	    	camera_imageUri = savedInstanceState.getParcelable("camera_imageUri");
	    }
	    myThemeCls = new MyThemeCls(this, 0); 
	    SetMyView();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("camera_imageFName", camera_imageFName);
		outState.putParcelable("camera_imageUri", camera_imageUri);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// showMe reorders an open panel to the front. A stopped panel is started before this, so
		// the new caller's extras are read again here.
		setIntent(intent);
		current_pid = intent.getIntExtra("pid", 0);
		current_styleflag= intent.getIntExtra("styleflag", 0);
		current_title= intent.getStringExtra("title");
		// Passing 0 skips the permission check, leaving permissionChecked as it was last set.
		init_parameters(0);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = this.getIntent();
        current_pid = intent.getIntExtra("pid", 0);
        current_styleflag= intent.getIntExtra("styleflag", 0); 
        current_title= intent.getStringExtra("title"); 	
        
		init_parameters(1);
	}
	
	static final int REQUEST_CODE_Permissions = 3000;	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any reply to this request sets permissionChecked to 1, whatever grantResults holds. Camera and
		// album clicks do nothing until permissionChecked is 1.
		if(requestCode == REQUEST_CODE_Permissions) permissionChecked =1;
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	protected void SetMyView() {
		int ScreenStyle = myThemeCls.ScreenStyle;
		
		int int_ResID = R.layout.activity_getphoto;
		// ScreenStyle 3 or more selects the xlarge layout.
		if(ScreenStyle>=3) int_ResID = R.layout.activity_getphoto_xlarge;
		ViewGroup MV = (ViewGroup)this.getLayoutInflater().inflate(int_ResID, null);
		
		relativelayout_bg = (RelativeLayout)MV.findViewById(R.id.relativelayout_bg);
		linearlayout_contain = (LinearLayout)MV.findViewById(R.id.linearlayout_contain);
		title_text = (TextView) MV.findViewById(R.id.title_text);
		button_cancel = (TextView) MV.findViewById(R.id.button_cancel);
		mTakePhoto = (LinearLayout) MV.findViewById(R.id.btn_take_photo);
		mChoosePhoto = (LinearLayout) MV.findViewById(R.id.choose_from_album);		
		
		// The full-screen background takes clicks too, so tapping outside the panel cancels like
		// the Cancel button.
		relativelayout_bg.setOnClickListener(new btn_onclick());
		button_cancel.setOnClickListener(new btn_onclick());
		mTakePhoto.setOnClickListener(new btn_onclick());
		mChoosePhoto.setOnClickListener(new btn_onclick());
		
		this.setContentView(MV);
		// Called from SetMyView, so the panel slides in once per creation, not on each start.
		anim_show();
	}
	
	private void anim_show(){
		// The panel starts 1.1 of its own height below its place, just out of view, and moves up
		// to 0 over 400 ms.
		TranslateAnimation myTranslateAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF,0.0f,
    			TranslateAnimation.RELATIVE_TO_SELF,0.0f,
    			TranslateAnimation.RELATIVE_TO_SELF,1.1f,
    			TranslateAnimation.RELATIVE_TO_SELF,0f); 
    	myTranslateAnimation.setDuration(400);  
        linearlayout_contain.setVisibility(View.VISIBLE);
        linearlayout_contain.startAnimation(myTranslateAnimation);  
	}
	private void anim_hide(){
		// Mirror of anim_show, from 0 down to 1.1 heights; the activity finishes only in
		// onAnimationEnd, so the slide is seen before the window closes.
		TranslateAnimation myTranslateAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF,0.0f,
    			TranslateAnimation.RELATIVE_TO_SELF,0.0f,
    			TranslateAnimation.RELATIVE_TO_SELF,0.0f,
    			TranslateAnimation.RELATIVE_TO_SELF,1.1f); 
    	myTranslateAnimation.setDuration(400);    		
    	myTranslateAnimation.setAnimationListener(new Animation.AnimationListener(){
							    	
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				linearlayout_contain.setVisibility(View.GONE);
				finish();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}  });

        linearlayout_contain.startAnimation(myTranslateAnimation);     			
	}
	
	private void myCancel(){
		anim_hide();
		// The delegate is told at once; the activity finishes about 400 ms later when anim_hide's
		// animation ends.
		FDelegate.myGetPhotoViewCancel(current_pid);
	}
	
	int permissionChecked =0;
	private  void init_parameters(int is_CheckAuthority){	
		// An empty title hides the title view instead of showing a blank bar.
		if(current_title.equals("")==true) title_text.setVisibility(View.GONE);
		else {
			title_text.setText(current_title);
			title_text.setVisibility(View.VISIBLE);
		}
		
		// A value of 1 asks for the check. When isGrant returns false, permissionChecked is set later by
		// onRequestPermissionsResult.
		if(is_CheckAuthority==1) if(PermissionUtils.isGrant(this,REQUEST_CODE_Permissions,3,0)==true) permissionChecked =1;
	}
	
	class btn_onclick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int btn_id = view.getId();			
			switch(btn_id){   
			case R.id.relativelayout_bg:
				myCancel();
				break;
   			case R.id.button_cancel:    			
   				myCancel();
   				break;    			
   			case R.id.btn_take_photo:
   				openCamera();
				break;	
   			case R.id.choose_from_album:
   				openAlbum();
   				break;
			}			
		}
	}
	
	private void openCamera(){
		if(permissionChecked !=1) return;
     	// The capture goes to a cache file. Its Uri is handed to the camera through EXTRA_OUTPUT,
     	// and its path is kept so onActivityResult can read it back from these fields (saved with
     	// the instance state).
     	Common_File.getFileToCache(this,"camera_image.jpg",new IGetCacheFileCallback(){
			@Override
			public void onOk(CommonCls.TKeyValue myKeyValue) {
				camera_imageUri = (Uri) myKeyValue.obj;
	     		camera_imageFName = myKeyValue.keyValue2;
	     		try{
	     			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	     			// With no app that handles ACTION_IMAGE_CAPTURE nothing is started and the
	     			// panel stays open.
	     			if(intent.resolveActivity(getPackageManager()) != null){
	     				intent.putExtra(MediaStore.EXTRA_OUTPUT, camera_imageUri);
	     				startActivityForResult(intent, TAKE_PHOTO);
	     			}
	    	    }
	    	    catch(Exception ex){
	    	    	ex.printStackTrace();
	    	    }
			}  });  	
	}
	
	private void openAlbum(){
		if(permissionChecked !=1) return;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
	    intent.setType("image/*");  
	    
	    startActivityForResult(intent, CHOOSE_PHOTO); 
	}
	
	
	static final int TAKE_PHOTO=1000;
	static final int CHOOSE_PHOTO=2000;
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {  
        case TAKE_PHOTO:  
            // Only RESULT_OK goes on; a cancelled camera or album leaves the panel open with no
            // delegate call.
            if (resultCode == RESULT_OK) {                                             	
            	getResult(camera_imageUri,camera_imageFName);
            }  
            break;  
        case CHOOSE_PHOTO:  
            if (resultCode == RESULT_OK) {  
            	Uri pickedUri = data.getData();
             	// The empty path tells getResult to read through the content Uri rather than a
             	// file.
             	getResult(pickedUri,"");
            }  
            break;  
        default:  
            break;
        }
    } 
	
	 private void getResult(Uri uri,String path){		 
		Bitmap bitmap;    	
    	// An empty path reads uri through the content resolver; otherwise the cache file is read
    	// by path.
    	if(path.equals("")==true) bitmap = getBitmap(uri);
    	else bitmap = getBitmap(path);
		if(bitmap!=null){
			// styleflag picks the size passed to SmallImage: 0 gives 800, 1 gives 1024, 2 gives
			// 1920, and a value above 100 is used as is, so 1500 gives 1500. Values 3 to 100 and
			// negative values leave the bitmap unscaled.
			switch(current_styleflag){
			case 1:
				bitmap = Common_File.SmallImage(bitmap, 1024);
				break;
			case 2:
				bitmap = Common_File.SmallImage(bitmap, 1920);
				break;
			case 0:
				bitmap = Common_File.SmallImage(bitmap, 800);
				break;
			default:
				if(current_styleflag>100) bitmap = Common_File.SmallImage(bitmap, current_styleflag);			
				break;
			}
			
			String base64 = Common_File.bitmapToBase64(bitmap);
			// anim_hide finishes the activity only when its slide ends, so the delegate gets the
			// Base64 string while the panel is still moving out.
			anim_hide();
			FDelegate.myGetPhotoViewSelected(current_pid,base64);
		}
		else{
			// After a failed decode the panel stays open so another photo can be chosen.
			Toast.makeText(this, "\u83b7\u53d6\u56fe\u7247\u65f6\u5931\u8d25.", Toast.LENGTH_SHORT).show();
		}
    }
	 
	 private Bitmap getBitmap(Uri uri){
	    	InputStream inStream = null;
	    	Bitmap bitmap = null;
			try {
				inStream = this.getContentResolver().openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(inStream);
				inStream.close();
				
				// EXIF is read from a file path resolved from the Uri; when none is found
				// getBitmapDegree returns 0 and no rotation is done.
				String filePath = Common_ImgPath.getFilePathByUri(this,uri);
				int degree = getBitmapDegree(filePath);
			    if(degree!=0) bitmap = rotateBitmap(bitmap,degree);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
	}
	    
	private  Bitmap getBitmap(String path){
		FileInputStream inStream=null;
		Bitmap bitmap = null;
		try {
			inStream = new FileInputStream(path);
			// Default options decode the full-size image; scaling happens afterwards in getResult.
			bitmap = BitmapFactory.decodeStream(inStream, null, new BitmapFactory.Options());
			inStream.close();
			
			int degree = getBitmapDegree(path);
		    if(degree!=0) bitmap = rotateBitmap(bitmap,degree);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	} 
	
	private int getBitmapDegree(String imagePath){
    	if(imagePath==null||imagePath=="") return 0;    	
    	int degree = 0;
    	try{
			ExifInterface exifInterface = new ExifInterface(imagePath);
			
			// A missing tag reads as ORIENTATION_NORMAL; it and any value other than the three
			// rotations, mirrored ones included, give 0.
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch(orientation){
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return degree;	
	}
    
	private Bitmap rotateBitmap(Bitmap bitmap,int rotate){
		if(rotate==0||bitmap==null) return bitmap;
		
		Matrix matrix = new Matrix();
		// Rotating about the centre; with the matrix, createBitmap returns swapped sides for 90
		// and 270, so 4000x3000 becomes 3000x4000.
		matrix.setRotate(rotate, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		
		Bitmap rotateBm = Bitmap.createBitmap(bitmap, 0, 0, 
				bitmap.getWidth(), bitmap.getHeight(), 
				matrix, true);
		// The source is recycled, so callers must use only the returned bitmap.
		bitmap.recycle();
		return rotateBm;			
	}
}
