/*
 * Wraps a platform Toast so that showing can be switched off globally and, on the non-native path,
 * limited to times when the app's process is in the foreground. makeToast builds the platform
 * toast with Toast.makeText and wraps it, falling back to that plain toast if wrapping throws.
 * Text and show calls go to the wrapped toast when one is held and to the inherited Toast
 * otherwise. Both enabled and useNativeToast are static, so they apply to every instance at once.
 */
package com.alnoto.nemo.widget;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoto.nemo.R;
import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.util.Logger;

import java.util.List;

public class CustomToast extends Toast{
	
	/**
	 * While true, setText and show go straight to the toast and skip both the view lookup and the
	 * foreground check.
	 */
	private static boolean useNativeToast = true;
	
	/**
	 * Global switch read by show and showInternal; when it is false, both return without showing
	 * anything.
	 */
	private static boolean enabled = true;
	
	public static void setEnabled(boolean enabled){
		CustomToast.enabled = enabled;
	}
	
	@SuppressLint("ShowToast")
    public static Toast makeToast(Context context, CharSequence text, int duration) {
		try{
			// Any exception while wrapping lands in the catch, which returns the unwrapped toast
			// so callers still get something they can show.
			return new CustomToast(context,Toast.makeText(context, text, duration));
		}catch(Exception e){
			return Toast.makeText(context, text, duration);
		}
    }

	@SuppressLint("ShowToast")
    public static Toast makeToast(Context context, int resId, int duration) {
		try{
			return new CustomToast(context,Toast.makeText(context, resId, duration));
		}catch(Exception e){
			return Toast.makeText(context, resId, duration);
		}
    }
	
	
	private Toast toast;
	private Context context;
	public CustomToast(Context context,Toast toast) {
        super(context);
        this.context = context;
        this.toast = toast;
        
        if(useNativeToast){
        }
    }
	
	public void setText(int resId) {
		if(useNativeToast){
			super.setText(resId);
		}else{
	        setText(context.getText(resId));
		}
    }

    /**
     * Set the text to be displayed in a Toast.
     */
    public void setText(CharSequence s) {
    	if(useNativeToast){
    		if(toast!=null){
    			toast.setText(s);
    		}else{
    			super.setText(s);
    		}
    		return;
    	}
        // Non-native path: writes into the message TextView of this toast's own view, which exists
        // only for layouts built the way Toast.makeText builds them.
        TextView tv = (TextView) this.getView().findViewById(R.id.message);
        if (tv == null) {
            throw new RuntimeException("This Toast was not created with Toast.makeText()");
        }
        tv.setText(s);
    }
    
    /**
     * Looks up the running process whose name equals the package name and reports whether its
     * importance is IMPORTANCE_FOREGROUND; a null process list or no matching process yields
     * false.
     */
    private boolean isAppInForeground(){
    	ActivityManager am = (ActivityManager)AppContext.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
    	String packageName = AppContext.getApplication().getPackageName();
    	boolean isAppRunningForeground = false;
    	List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
    	
    	if(appProcesses==null){
    		return false;
    	}
    	
		for(ActivityManager.RunningAppProcessInfo appProcess:appProcesses){
			if(appProcess.processName.equals(packageName)){
				isAppRunningForeground = appProcess.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				break;
			}
		}
		
		return isAppRunningForeground;
    }
    
	public void show() {
		Logger.info("test", "enabled:"+enabled);
		if(!enabled){
			return;
		}
		if(useNativeToast){
			if(toast!=null){
				toast.show();
			}else{
				super.show();
			}
		}else{
			showInternal(false);
		}
	}
	
	public void showInternal(boolean force){
		if(!enabled){
			return;
		}
		if(useNativeToast){
			if(toast!=null){
				toast.show();
			}else{
				super.show();
			}
		}else{
			// force lets a caller show the toast even when the app is in the background.
			if(isAppInForeground() || force){
				if(toast!=null){
					toast.show();
				}else{
					super.show();
				}
			}
		}
	}
}
