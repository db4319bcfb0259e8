/*
 * Shows the alarm popup that BleService launches when a monitored beacon reads out of range or
 * stops being heard. onCreate reads the alarm mode extra, then starts and binds to BleService and
 * registers a local receiver. It then picks the message and starts a looping beep with a short
 * vibration burst. onDestroy undoes the binding, the receiver and the sound. The static visible
 * flag is true from onCreate until onDestroy, and BleService reads it through isVisible so that it
 * does not launch a second popup while one is up.
 */
package com.melvidor.neopopband.ble.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melvidor.neopopband.util.ThemeUtils;
import com.melvidor.noepopband.R;

import java.io.IOException;

/**
 * <pre>
 * 알람이 발생하였을 경우에 대한 팝업창을 표시하는 Activity. 
 * 이 Activity 는 최상위에 위치하며, 전달된 메시지를 표시하고 사운드 및 진동을 발생시킨다.
 * "OK" 버튼을 누를 경우, 이 Activity 는 종료된다.
 * </pre>
 */
public class AlarmPopupActivity extends Activity {

	/**
	 * Set when the asynchronous bind to BleService completes, and cleared on disconnect or unbind,
	 * so it is null until that callback arrives.
	 */
	private BleService.BleBinder bleBinder 	= null;
	private MediaPlayer mediaPlayer 		= null;
	/**
	 * Alarm kind from the launching intent. 2 (also used when the extra is missing) selects the
	 * out-of-range message, and any other value selects the not-detected one.
	 */
	private int alarmMode					= 2;
	/**
	 * Guards restoreVolume. savedRingerMode and savedVolume are the values that restoreVolume
	 * writes back to the ring stream.
	 */
	private boolean volumeAdjusted 			= false;
	private int savedRingerMode 			= 0;
	private int savedVolume 				= 0;

	// static variables
	private static boolean visible 			= false;

	// UI components
	Button okButton;
	/**
	 * Fetched on the first vibrate call and reused, so every cancel acts on the same system
	 * handle.
	 */
	private Vibrator vibrator = null;


	/**
	 * 팝업창이 구성되어 사용자와 상호 작용을 할 수 있는 상태인지 여부를 반환한다.
	 * @return <code>boolean</code>
	 */
	public static boolean isVisible() {
		return visible;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, because requesting it
		// after content is added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alarm_popup);
		// Set as soon as the window exists, so BleService's isVisible check blocks duplicate
		// launches even before the sound starts.
		visible = true;
		ThemeUtils.applyTheme(this);

		Intent intent = getIntent();
		Log.d("AlarmPopupActivity", "AlarmPopupActivity : onCreate() : intent = " + intent);

		if(intent != null)	{
			alarmMode = intent.getIntExtra("com.melvidor.noepopband.EXTRA_ALARM_MODE", 2);
			Log.d("AlarmPopupActivity", "s_nAlarmMode = " + alarmMode);
		}

		bindToService();

		setupOkButton();
		showMessage();
		playAlarmSound();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding also unregisters the receiver, so no close broadcast reaches a destroyed
		// activity. Stopping the sound then releases the player and cancels vibration.
		unbindFromService();
		stopAlarmSound();
		visible = false;
	}

	private void bindToService() {
		Intent intent = new Intent(this, BleService.class);
		// Starting the service before binding with no flags keeps it running on its own, so this
		// popup's unbind does not end it.
		startService(intent);
		boolean bShouldStart = bindService(intent, serviceConnection, 0);
		if(bShouldStart) {
			Log.d("AlarmPopupActivity", "Binding to the service...");
		}
		// Receives the alert and close actions that BleService sends locally. The receiver is
		// removed again in unbindFromService.
		LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, createAlertFilter());
	}

	private void unbindFromService() {
		unbindService(serviceConnection);
		Log.d("AlarmPopupActivity", "Activity unbinded from the service");
		bleBinder = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
	}

	private void setupOkButton() {
		okButton = (Button) findViewById(R.id.btnOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(bleBinder != null) {
				}
				Log.d("AlarmPopupActivity", "Alarm Ok");
				// Finishing leads to onDestroy, which stops the beep and the vibration.
				finish();
			}
		});
	}

	private void showMessage() {
		TextView msg = (TextView) findViewById(R.id.textMessage);
		if(alarmMode == 2) {
			msg.setText(getString(R.string.message_alarm_out_of_range));
		} else {
			msg.setText(getString(R.string.message_alarm_not_detected));
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			bleBinder = (BleService.BleBinder) service;
			Log.d("AlarmPopupActivity", "onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("AlarmPopupActivity", "Activity disconnected from the service");
			bleBinder = null;
		}
	};

	private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();

			// Only the two filtered actions arrive here. The alert action leaves the popup as it
			// is, and the close action finishes it.
			switch(strAction) {
				// 알람 팝업 화면 표시 (최상위 표시)
				case "com.melvidor.noepopband.BROADCAST_POPUP_ALERT": {
					break;
				}

				// 알람 화면 닫기
				case "com.melvidor.noepopband.BROADCAST_POPUP_CLOSE": {
					dismiss();
					break;
				}
			}
		}
	};

	private static IntentFilter createAlertFilter() {
		final IntentFilter intentFilter 	= new IntentFilter();
		intentFilter.addAction("com.melvidor.noepopband.BROADCAST_POPUP_ALERT");
		intentFilter.addAction("com.melvidor.noepopband.BROADCAST_POPUP_CLOSE");
		return intentFilter;
	}

	public void vibrate(int mode) {
		if (vibrator == null) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}

		// Any running pattern is cancelled first so that a new mode replaces it instead of
		// overlapping it. Mode 0, or any unlisted mode, therefore just stops vibration.
		vibrator.cancel();
		switch(mode)
		{
			case 1:
				// Mode 1 asks for one very long buzz, which the delayed cancel below cuts to 1.2
				// s.
				vibrator.vibrate( 1000000l );
				break;

			case 2:
				long[] pattern = new long[7];
				pattern[0] = 0;			// Start immediately
				pattern[1] = 200;		// Vibrate interval
				pattern[2] = 300;
				pattern[3] = 200;
				pattern[4] = 300;
				pattern[5] = 200;		// Vibrate interval
				pattern[6] = 10000;		// Wait for 10 sec
				// Repeat index 0 loops the whole pattern. The times before the 10 s wait add up to
				// 0+200+300+200+300+200 = 1200 ms, so the 1.2 s cancel ends it after exactly three
				// pulses.
				vibrator.vibrate(pattern, 0);
				break;

			default:
				break;
		}

		// Stop the vibration after 1.2 seconds
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// This cancel is posted for every mode, 0 included.
				vibrator.cancel();
			}
		}, 1200);
	}

	public void dismiss()
	{
		finish();
	}

	/**
	 * Created when the activity is constructed, so it is tied to the main thread's looper and
	 * ready before onCreate calls vibrate.
	 */
	private final Handler handler = new Handler();

	public void playAlarmSound()
	{
		// Replaying first stops the current player, which also restores the volume and cancels
		// vibration.
		if (mediaPlayer != null)	{
			stopAlarmSound();
		}

		mediaPlayer = new MediaPlayer();
		try {
			AssetFileDescriptor descriptor = getAssets().openFd("sound/beep_alert.mp3");
			// Reads the sound from the packaged assets through an offset and length. The
			// descriptor is closed once the player has its data source.
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();

			// Plays on the ring stream, so the ringer volume and mode govern its loudness. Looping
			// keeps it playing until stopAlarmSound runs.
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			mediaPlayer.setLooping(true);
			// prepare blocks until the asset is ready. Either caught exception is only printed,
			// and the vibration below still starts.
			mediaPlayer.prepare();
			mediaPlayer.start();
		}
		catch (IllegalArgumentException e)   {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		vibrate(2);
	}

	public void stopAlarmSound() {
		if(mediaPlayer != null)
		{
			// Stop then release frees the native player. restoreVolume runs only when a player was
			// active.
			mediaPlayer.stop();
			mediaPlayer.release();
			// Dropped after release, so a later stopAlarmSound only cancels vibration.
			mediaPlayer = null;

			restoreVolume();
		}

		// Runs even with no player, so stopping always cancels vibration.
		vibrate(0);
	}

	public void restoreVolume() {
		if (volumeAdjusted)	{
			// The flag is cleared before restoring, so repeated calls write the saved values back
			// only once.
			volumeAdjusted = false;
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// The volume is set before the ringer mode. FLAG_ALLOW_RINGER_MODES lets the volume
			// change move the ringer mode, and the setRingerMode call that follows puts back the
			// saved mode.
			audioManager.setStreamVolume( AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_ALLOW_RINGER_MODES );
			audioManager.setRingerMode(savedRingerMode);
		}
	}

}
