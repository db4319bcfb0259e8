/*
 * Keeps one status-bar notification for BleService in step with a small state machine: none,
 * disconnected, connected, monitoring or alerting. The first move out of none goes through
 * showCurrentState and startForeground, which puts the service in the foreground. Later moves
 * rebuild the notification under the same ID and post it through NotificationManager. release and
 * hideNotification cancel it, leave foreground mode and return the state to none. The state and
 * the instance are static, so every caller of getInstance shares them.
 */
package com.melvidor.neopopband.ble.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.melvidor.neopopband.MainActivity;
import com.melvidor.noepopband.R;

public class ForegroundNotification {
	/**
	 * One ID serves startForeground, notify and cancel, so an update replaces the foreground
	 * notification instead of adding a second one.
	 */
	private static int NOTIFICATION_ID = 425;
	
	private static final int STATE_NONE = 0;
	private static final int STATE_DISCONNECTED = 1;	
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_MONITORING = 3;
	private static final int STATE_ALERTING = 4;

	/**
	 * Static, so it survives releasing the instance. release and hideNotification are the only
	 * ways back to STATE_NONE.
	 */
	private static int state = STATE_NONE;

	/**
	 * Reused across updates, so each change only resets the icon, the title, the text and the tap
	 * target.
	 */
	private NotificationCompat.Builder builder = null;
	private Service service;
	public static ForegroundNotification instance = null;
	private static String lastText = null;
	private static boolean foregroundActive = false;
	
	public static ForegroundNotification getInstance(Service service) {
		// Created on the first call, bound to the service that asks for it.
		if (instance == null) {
			instance = new ForegroundNotification();
			instance.service = service;
		}
		return instance;
	}	
	
	public static void release() {
		if (instance != null) {
			instance.cancelNotification();
			instance = null;
			// Nothing is shown any more, so the next state change calls startForeground again.
			state = STATE_NONE;
		}
	}

	private void showForeground(String title, String msg, int iconId) {
		Intent i;
		// Tapping opens AlarmPopupActivity while alerting, otherwise MainActivity.
		if (state == STATE_ALERTING) {
			i = new Intent(service.getApplicationContext(), AlarmPopupActivity.class);
		} else {
			i = new Intent(service.getApplicationContext(), MainActivity.class);
		}

		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// The tap target is wrapped through TaskStackBuilder with request code 0.
		// FLAG_UPDATE_CURRENT refreshes a matching pending intent instead of making another.
		PendingIntent pi = TaskStackBuilder.create(service.getApplication()).addNextIntent(i).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		if (builder == null) {
			builder = new NotificationCompat.Builder(service.getApplication());
		}
		
		builder.setSmallIcon(iconId);
		builder.setContentTitle(title);
		builder.setContentText(msg);
		builder.setContentIntent(pi);
		
		Notification notification = builder.build();
		// Assigning the flags replaces those the builder set and marks the notification ongoing,
		// so the user cannot swipe it away.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		Log.d("devuser", "service.startForeground(ID_NOTIFICATION, notification);"+"================================================>>>>>>>>>>>>>>>>>");
		// Moves the service to the foreground under the shared ID.
		service.startForeground(NOTIFICATION_ID, notification);
	}
		
	
	private void updateNotification(String title, String msg, int iconId) {
		Intent i;
		if (state == STATE_ALERTING) {
			i = new Intent(service.getApplicationContext(), AlarmPopupActivity.class);
		} else {
			i = new Intent(service.getApplicationContext(), MainActivity.class);
		}
		
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = TaskStackBuilder.create(service.getApplication()).addNextIntent(i).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		if (builder == null) {
			builder = new NotificationCompat.Builder(service.getApplication());
		}

		lastText = msg;
		builder.setSmallIcon(iconId);
		builder.setContentTitle(title);
		builder.setContentText(lastText);
		builder.setContentIntent(pi);
		
		Notification notification = builder.build();
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under the same ID swaps the shown content while the service stays in the
		// foreground.
		notificationManager.notify(NOTIFICATION_ID, notification);
		Log.d("devuser", "Change Notification(ID_NOTIFICATION, notification);"+"================================================>>>>>>>>>>>>>>>>>");
	}			

	private void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
		// stopForeground(true) also removes the notification and takes the service out of the
		// foreground.
		service.stopForeground(true);
	}	
	
	/**
	 * Any state other than alerting, monitoring or connected is shown as disconnected and recorded
	 * as disconnected.
	 */
	public void showCurrentState() {	
		if (state == STATE_ALERTING) {
			showForeground(service.getString(R.string.app_name), service.getString(R.string.statusbar_device_alerting), R.drawable.status_melvidor_enabled);		
		} else if (state == STATE_MONITORING) {
			state = STATE_MONITORING;
			showForeground(service.getString(R.string.app_name), service.getString(R.string.statusbar_device_monitoring), R.drawable.status_melvidor_enabled);
		} else if (state == STATE_CONNECTED) {
			state = STATE_CONNECTED;		
			showForeground(service.getString(R.string.app_name), service.getString(R.string.statusbar_device_connected), R.drawable.status_melvidor_enabled);
		} else {
			state = STATE_DISCONNECTED;		
			showForeground(service.getString(R.string.app_name), service.getString(R.string.statusbar_device_disconnected), R.drawable.status_melvidor_enabled);
		} 			


	}

	public void hideNotification() {
		// Does nothing when the state is already none. Unlike release, it keeps the instance and
		// its service.
		if (state != STATE_NONE) {
		state = STATE_NONE;			
		cancelNotification();
		}
	}
	
	public void onDeviceConnected() {	
		// Example: from none, onDeviceConnected goes through startForeground, and a later
		// onMonitoring only posts an update with the monitoring text.
		if (state == STATE_NONE) {
			state = STATE_CONNECTED;			
			showCurrentState();
		} else {
			state = STATE_CONNECTED;			
			updateNotification(service.getString(R.string.app_name), service.getString(R.string.statusbar_device_connected), R.drawable.status_melvidor_enabled);
		}
	}
	
	public void onMonitoring() {
		if (state == STATE_NONE) {
			state = STATE_MONITORING;			
			showCurrentState();
		} else {
			state = STATE_MONITORING;			
			updateNotification(service.getString(R.string.app_name), service.getString(R.string.statusbar_device_monitoring), R.drawable.status_melvidor_enabled);
		}
	}
	
	/**
	 * Alerting also makes AlarmPopupActivity the tap target for this build and for later builds,
	 * until the state changes.
	 */
	public void onAlerting() {
		if (state == STATE_NONE) {
			state = STATE_ALERTING;			
			showCurrentState();
		} else {	
			state = STATE_ALERTING;			
			updateNotification(service.getString(R.string.app_name), service.getString(R.string.statusbar_device_alerting), R.drawable.status_melvidor_enabled);
		}
	}	
}
