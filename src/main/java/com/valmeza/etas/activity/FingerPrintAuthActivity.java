/*
 * Shows the fingerprint prompt as a dialog-style activity and feeds authentication status into it
 * through an in-app broadcast. The static onStatus is the entry point: on STATUS_WAITING_FOR_INPUT
 * it starts the activity with the prompt title, fallback title and register flag as extras, and
 * for every status it then broadcasts the status ordinal. The activity registers
 * MyBroadcastReceiver in onCreate and unregisters it in onDestroy, so status updates reach its
 * views only while it exists. The receiver updates the views per status and closes the dialog on
 * RESULT_COMPLETED; tapping cancel or fallback cancels fingerprint authentication and closes it
 * too.
 */
package com.valmeza.etas.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmeza.etas.ETASManager;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon.AuthStatusCode;
import com.valmeza.etas.R;
import com.valmeza.etas.utils.IfaaCommonUtils;
import com.valmeza.etas.utils.MyLog;

import java.lang.ref.WeakReference;

public class FingerPrintAuthActivity extends Activity implements View.OnClickListener{

	/**
	 * The action and extra key are shared by sender and receiver; the status travels as the int
	 * ordinal of AuthStatusCode, so both sides compare ordinals rather than enum values.
	 */
	public static final String BROADCAST_FINGERPRINTSENSOR_STATUS_ACTION = "com.valmeza.etas.activity.FINGERPRINTSENSOR_STATUS_ACTION";
	public static final String FINGERPRINTSENSOR_STATUS_VALUE ="com.valmeza.etas.activity.FINGERPRINTSENSOR_STATUS_VALUE";


	/**
	 * Static, so it outlives any one activity instance; onClick sets it to true only for the
	 * fallback button, and only setIsfailback sets it back.
	 */
	private static Boolean isfailback=false;
	public static Boolean getIsfailback() {
		return isfailback;
	}
	public static void setIsfailback(Boolean isfailback_) {
		isfailback = isfailback_;
	}
	private BroadcastReceiver statusReciver;
	private ImageView fingerprintImage;
	private boolean  isExiting = false;
	/**
	 * Filled from the intent in initUI; when true, a STATUS_NO_MATCH never reveals the fallback
	 * row.
	 */
	Boolean registerStatus = false;
	
	private TextView tv_fpCancel = null;
	private TextView tv_fallback = null;
	private LinearLayout lo_fallback;
	/**
	 * setPackage limits delivery to receivers in this app; the receiver reads the int back with
	 * the same extra key.
	 */
	public static void sendIdentifyStatusChangeMessage(Context context, int authStatuscode){
		Intent broadcastIntent = new Intent(BROADCAST_FINGERPRINTSENSOR_STATUS_ACTION);	
		broadcastIntent.putExtra(FINGERPRINTSENSOR_STATUS_VALUE, authStatuscode);			
		broadcastIntent.setPackage(context.getPackageName());
		context.sendBroadcast(broadcastIntent);	    						
	}		 
	public static void onStatus(IfaaBaseInfo ifaaBaseInfo, AuthStatusCode status, Boolean regstatus){
		// The application context cannot start an activity without FLAG_ACTIVITY_NEW_TASK, which
		// is why the flag is set below.
		Context context = ifaaBaseInfo.getContext().getApplicationContext();

		if (status==AuthStatusCode.STATUS_WAITING_FOR_INPUT ) {
			final Intent intent = new Intent();
			intent.setClass(context, FingerPrintAuthActivity.class );
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
			intent.putExtra("reasionTitle", ifaaBaseInfo.getReasionTitle());
			//dialog fallback title
			intent.putExtra("fallbackTitle", ifaaBaseInfo.getFallbackTitle()); 
			intent.putExtra("registerStatus", regstatus);
			context.startActivity(intent);								
		} else if(status ==AuthStatusCode.RESULT_SYSTEMBLOCK ) {
			try {
				// Only RESULT_SYSTEMBLOCK pauses the calling thread for 100 ms before the
				// broadcast; on interrupt the interrupt flag is restored and the broadcast still
				// goes out.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				MyLog.error("FingerPrintAuthActivity onStatus error:"+e.getMessage());
			}
		}
		// Sent for every status, including STATUS_WAITING_FOR_INPUT right after startActivity; the
		// receiver ignores that status, so it does not matter if the activity has not registered
		// yet.
		sendIdentifyStatusChangeMessage(context, status.ordinal());
	}
		
	private TextView   dialog_title;
    private View parentView;
    private String title=null;

    private TextView tvPoweredByIfaa;
 	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
     	Debug.stopMethodTracing();
     				
     	IntentFilter filter=new IntentFilter();  //register the BroadcastReceiver
     	filter.addAction(BROADCAST_FINGERPRINTSENSOR_STATUS_ACTION);
     	// The receiver holds the activity only through a weak reference, so the registration does
     	// not keep a destroyed activity reachable.
     	statusReciver = new MyBroadcastReceiver(this);
     	// Registered here and unregistered in onDestroy. unregisterReceiver throws for a receiver
     	// that is not registered, so keep the two calls paired. Not exported, so only this app's
     	// own status broadcasts reach it (API 33+).
     	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
     		FingerPrintAuthActivity.this.registerReceiver(statusReciver,filter,Context.RECEIVER_NOT_EXPORTED);
     	} else {
     		FingerPrintAuthActivity.this.registerReceiver(statusReciver,filter);
     	}
    	
		isExiting = false;
		initUI();
	}
	
	private void initUI() {
		
		Intent intent = getIntent();
		String reasionTitle = intent.getStringExtra("reasionTitle");
		String fallbackTitle = intent.getStringExtra("fallbackTitle");
		// Defaults to false when the extra is absent, which allows the fallback row to be shown on
		// a failed match.
		registerStatus = intent.getBooleanExtra("registerStatus",false);
		
    	setContentView(R.layout.fingerprintauth);	
    	dialog_title = findViewById(R.id.textDialog_title);
    	tv_fpCancel = findViewById(R.id.tv_fpCancel);
    	tv_fpCancel.setOnClickListener(this);
    	tv_fallback = findViewById(R.id.tv_fallback);
    	fingerprintImage = findViewById(R.id.dialog_title_image);
    	lo_fallback = findViewById(R.id.lo_fallback);
    	
    	// A blank fallback title leaves the button disabled and with no click listener; the
    	// receiver checks isEnabled before revealing the fallback row.
    	if (IfaaCommonUtils.isBlank(fallbackTitle)) {
    		tv_fallback.setEnabled(false);
    	}
    	else {
    		tv_fallback.setEnabled(true);
    		tv_fallback.setOnClickListener(this);
    		tv_fallback.setText(fallbackTitle);
    	}
    	parentView= findViewById(R.id.fpdialog);
        // Kept so that a RESULT_SUCCESS can restore the original prompt after a no-match has
        // replaced it with the retry text.
        title=reasionTitle;

    	dialog_title.setText(reasionTitle);
    	tvPoweredByIfaa = findViewById(R.id.tvPoweredByIfaa);
    	if (IfaaBaseInfo.showPowerByIfaaTv) {
            tvPoweredByIfaa.setVisibility(View.VISIBLE);
        } else {
            tvPoweredByIfaa.setVisibility(View.GONE);
        }
	}

	protected void onResume() {
		super.onResume();		
	} 

	protected void onDestroy() {
		super.onDestroy();
		// Fingerprint authentication is cancelled on every destroy, whatever the outcome, before
		// the receiver is unregistered.
		ETASManager.ifaaCancel(this, IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
		
		unregisterReceiver(statusReciver);
	}
	
	// consume all touch events
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	protected void onStop(){
		super.onStop();

	}
	
	public void finish() {
	 	if (!isExiting) {
			isExiting = true;
		}
		super.finish();
	}
	
	/**
	 * Pausing always finishes the dialog, so leaving the screen ends it and leads to onDestroy,
	 * which cancels authentication; the shake animation is cleared first.
	 */
	protected void onPause() {
		super.onPause();
		dialog_title.clearAnimation();
		finish();				
	}
	
	public static class MyBroadcastReceiver extends  BroadcastReceiver {
		WeakReference<FingerPrintAuthActivity> weakrFingerPrintAuthActivity = null;
		public MyBroadcastReceiver(FingerPrintAuthActivity fingerPrintAuthActivity) {
			weakrFingerPrintAuthActivity = new WeakReference<FingerPrintAuthActivity>(fingerPrintAuthActivity);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			FingerPrintAuthActivity fingerPrintAuthActivity = weakrFingerPrintAuthActivity.get();
			if (fingerPrintAuthActivity ==null) {
				MyLog.error("fingerPrintAuthActivity reference object has been cleared");
				return;
			}
				// A broadcast without the extra is treated as RESULT_COMPLETED, so it closes the
				// dialog.
				int authStatusCode =intent.getIntExtra(FINGERPRINTSENSOR_STATUS_VALUE, AuthStatusCode.RESULT_COMPLETED.ordinal());
				
				if (authStatusCode==AuthStatusCode.STATUS_INPUTTING.ordinal()||authStatusCode==AuthStatusCode.STATUS_WAITING_FOR_INPUT.ordinal()) {
					
				} else if (authStatusCode==AuthStatusCode.STATUS_NO_MATCH.ordinal()) {
					// On a no-match the image is reset, the fallback row appears only when not
					// registering and the fallback button is enabled, and the title switches to
					// the retry text with a shake.
					fingerPrintAuthActivity.fingerprintImage.setBackgroundResource(R.mipmap.etas_fingerprint);
					if (!fingerPrintAuthActivity.registerStatus){
						if (fingerPrintAuthActivity.tv_fallback.isEnabled()) {
							fingerPrintAuthActivity.tv_fallback.setVisibility(View.VISIBLE);
							fingerPrintAuthActivity.lo_fallback.setVisibility(View.VISIBLE);
							fingerPrintAuthActivity.parentView.setBackgroundResource(R.mipmap.etas_fp_auth_backgroud_1);
						}
					}
	
					fingerPrintAuthActivity.dialog_title.setText(R.string.ifaa_again);
					Animation shake = AnimationUtils.loadAnimation(fingerPrintAuthActivity, R.anim.shake);
					fingerPrintAuthActivity.dialog_title.startAnimation(shake);

				} else if (authStatusCode ==AuthStatusCode.RESULT_SUCCESS.ordinal()) {
					// After a match the cancel button is disabled and the stored title is shown
					// again.
					fingerPrintAuthActivity.tv_fpCancel.setEnabled(false);
					fingerPrintAuthActivity.fingerprintImage.setBackgroundResource(R.mipmap.etas_fingerprint3);
					fingerPrintAuthActivity.dialog_title.setText(fingerPrintAuthActivity.title);			
													
				} else if (authStatusCode ==AuthStatusCode.RESULT_CANCELED.ordinal()) {
															
				} else if (authStatusCode ==AuthStatusCode.RESULT_FAIL.ordinal()) {
	

				} else if(authStatusCode ==AuthStatusCode.RESULT_TIMEOUT.ordinal()) {
					
				} else if (authStatusCode ==AuthStatusCode.RESULT_SYSTEMBLOCK.ordinal()) {
		
				} else if (authStatusCode ==AuthStatusCode.RESULT_COMPLETED.ordinal()) {
					fingerPrintAuthActivity.finish();									
				} 				
			
		}
		
	}
	
	@Override
	public void onClick(View v) {
		
		// Both buttons cancel and close; the fallback button also sets the static flag first, so
		// it is already set when cancel and finish run.
		if (v.getId() == tv_fallback.getId()){
			isfailback =true;		
			}
		ETASManager.ifaaCancel(this, IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
		this.finish();
		
	}
	
	//always use the transparent theme
	@Override
	 public void setTheme(int resid) {
		 super.setTheme(R.style.ifaa_TransparentTheme);
	 }
	
}
