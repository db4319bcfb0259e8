/*
 * Launch screen that checks Bluetooth, plays a zoom animation, checks location permission and then
 * opens MainActivity. onCreate runs the Bluetooth stage; if Bluetooth is off, a dialog offers to
 * enable it. Either answer, like an already enabled adapter, moves to the animation stage. When
 * the animation ends and splashDelayMs more has passed, checkPermissions either continues to
 * MainActivity or requests permissions with code 99. A denial shows a dialog that either opens the
 * app's settings page, whose return re-runs the check, or finishes the activity.
 */
package com.melvidor.neopopband;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.melvidor.neopopband.util.ThemeUtils;
import com.melvidor.noepopband.R;

public class SplashActivity extends Activity {
	/**
	 * Instance fields, but final with constant initializers, so runStage can use them as case
	 * labels.
	 */
	public final int				stageStart			= 0;	// 스플래시
	public final int				stageCheckBluetooth	= 1;	// 블루투스 on/off 체크 & 팝업
	
	/**
	 * Extra wait in milliseconds between the end of the zoom animation and the permission check.
	 */
	public int splashDelayMs = 500;
	
	private void startSplashAnimation()
	{
		// The splash container is shown only now, and the zoom animation loaded from resources
		// runs on it; its end callback schedules the next step.
		LinearLayout splash = (LinearLayout)findViewById(R.id.splash);

		splash.setVisibility(View.VISIBLE);
		
		// load the animation
	    Animation animZoom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_zoom);
	 
	    // set animation listener
	    animZoom.setAnimationListener( new Animation.AnimationListener() {
	        @Override
	        public void onAnimationEnd(Animation animation) {

	        	// bit of delay
	        	final Handler handler = new Handler()
	        	{
	        		@Override
	        		public void handleMessage(Message msg)
	        		{
		        		// check permissions, then go to main activity, unless Back or a rotation
		        		// has already ended this splash
		        		if (isFinishing() || isDestroyed()) return;
						checkPermissions();
	        		} 
	        	};
	        	
				
	        	// Only the delay matters; the message's what value is not read.
	        	handler.sendEmptyMessageDelayed( 0, splashDelayMs );
	        }
	 
	        @Override
	        public void onAnimationRepeat(Animation animation) {
	        }
	 
	        @Override
	        public void onAnimationStart(Animation animation) {
	        }
	    });
	 
	    splash.startAnimation(animZoom);
	}
	
    // go to next step
    private void continueToMain( )
    {
    	openMainActivity();
    }
    
    // go to main activity
    private void openMainActivity( )
    {
    	// go to next activity
    	Intent i = new Intent(this, MainActivity.class);
        
    	startActivity(i);
        // Finishing removes the splash from the back stack, so Back in MainActivity does not
        // return here.
        finish();		    	    	
    }

    // Check bluetooth state
    private boolean checkBluetooth()
    {
    	// Either branch ends in runStage(stageStart), directly or from a dialog button, and the
    	// returned true is not read by runStage.
    	if (ThemeUtils.isBluetoothEnabled())
    	{
    		runStage( stageStart );
    	}
    	else
    	{
    		// The dialog cannot be dismissed with Back, so the flow waits until the user picks Yes
    		// or No.
    		showBluetoothDisabledDialog();
    	}
    	
    	return true;
    }
    
    private boolean showBluetoothDisabledDialog()
    {
    	AlertDialog.Builder builder;
    	
    	builder = new AlertDialog.Builder(this);
    	
    	builder
    	.setMessage( getString( R.string.popup_msg_bluetooth_disabled) )
        .setCancelable(false)
        .setPositiveButton( getString( R.string.yes ),
        		new DialogInterface.OnClickListener() {
            // Yes calls ThemeUtils.enableBluetooth before moving on; No moves on with Bluetooth
            // left as it is.
            public void onClick(DialogInterface dialog, int id) {            	
            	// enable
            	ThemeUtils.enableBluetooth();
            	
            	// go to next step
            	runStage( stageStart );
            	
            	dialog.cancel();
            }
        })
        .setNegativeButton( getString( R.string.no ),
        		new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// go to next step
            	runStage( stageStart );

            	dialog.cancel();
            }
        });
    	
    	AlertDialog alert = builder.create();
    	
    	alert.setTitle(getString(R.string.popup_title_bluetooth_disabled));
    	alert.setIcon( R.mipmap.ic_launcher );
    	alert.show();
    	
        return true;
    }
    
    
    private void showPermissionDialog()
    {
    	AlertDialog.Builder builder;
    	
    	builder = new AlertDialog.Builder(this);
    	
    	builder
    	.setMessage( getString( R.string.permission_error_permission) )
        .setCancelable(false)
        .setPositiveButton( getString( R.string.yes ),
        		new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
			    
			    // Request code 99 matches the one onActivityResult checks, so returning from the
			    // settings page runs checkPermissions again.
			    startActivityForResult( new Intent(
						android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
						.setData(Uri.parse("package:" + getPackageName())),
						99);
            	
            	dialog.cancel();
            }
        })
        .setNegativeButton( getString( R.string.no ),        		
        		new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
				// Declining ends the splash without opening MainActivity.
				finish();
				
            	dialog.cancel();	
            }
        });
    	
    	AlertDialog alert = builder.create();
    	
    	alert.setTitle(getString(R.string.popup_title_permission));
    	alert.setIcon( R.mipmap.ic_launcher );
    	alert.show();
    }
    
    /*
     * Handle permission!
     */
    public void checkPermissions(){
	    //----------------
		// Permission Related
        if (  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) 
        {
		    //Ensure Permission Granted.
		    //GPS
		    int permissioncheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		
		    // Only coarse location is checked, but the request asks for fine location, coarse
		    // location and BLUETOOTH_ADMIN; onRequestPermissionsResult decides on grantResults[0],
		    // the fine-location result.
		    if( permissioncheck != PackageManager.PERMISSION_GRANTED){
		    
			    // Permission request
			    ActivityCompat.requestPermissions( this, new String[]{
					    android.Manifest.permission.ACCESS_FINE_LOCATION,
					    android.Manifest.permission.ACCESS_COARSE_LOCATION,
					    android.Manifest.permission.BLUETOOTH_ADMIN
					    }, 99 );
		    }else{
		
		    		// Permission already accepted. continue with the flow ------- 
					// not required to do anything! continue!
	    	        continueToMain();		    
		    }
        }else{
	        
	    	// Permission already accepted. continue with the flow ------- 
			// not required to do anything! continue!
	        continueToMain();		    
        }
        // END! Permission
        //----------------    	
    }
    
    /**
     * stageStart and any unrecognised value start the animation; only stageCheckBluetooth runs the
     * Bluetooth check.
     */
    public void runStage( int stage )
    {
        switch ( stage )
        {
        	case stageStart:
        	default:
        	{
        		startSplashAnimation();
        		break;
        	}
        	case stageCheckBluetooth:
        	{
        		checkBluetooth();
        		break;
        	}
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
 	      // On API 23 and above only request code 99 re-runs the permission check; below that any
 	      // returned result goes straight to MainActivity.
 	      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) 
 		  { 
			  switch( requestCode ){
			  case 99:
				   checkPermissions();
				   break; 
			  }	    	  
		  }else {
			continueToMain();
		  }
	
    		super.onActivityResult(requestCode, resultCode, data);	
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, which fixes the window decor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);

		ThemeUtils.applyTheme( this, true);

		// The sequence starts with the Bluetooth check; the animation only begins from
		// checkBluetooth or its dialog.
		runStage( stageCheckBluetooth );		// Run Bluetooth Check routine
		
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	
        switch (requestCode) {
            // An empty result is handled like a denial: only a granted first entry continues to
            // MainActivity, and anything else shows the settings dialog.
            case 99: {
            	// If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, continue to the main activity
                	Log.d("SplashActivity","Ok, Reload my activity with permission granted or use the features what required the permission");
                	
	    	        continueToMain();
                } else {

                	Log.d("SplashActivity","The app was not allowed to access the permission. Hence, it cannot function properly. Please consider granting it this permission");
                	// permission was not granted, show the dialog, then if user selects OK, move to application setting to grant permission, otherwise exit app!
                	showPermissionDialog();
                }
                return;
            }
        }
    }

}
