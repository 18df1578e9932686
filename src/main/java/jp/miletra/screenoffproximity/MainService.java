/*
 * A started foreground service that keeps a proximity-screen-off wake lock while the screen is on
 * and unlocked, so covering the sensor turns the screen off. A receiver registered in onCreate
 * drives it: screen off calls MyStop, screen on without keyguard or user-present calls MyStart,
 * and the ON/OFF notification buttons toggle myStartOnFlg. MyStart either takes the wake lock at
 * once, when the count threshold is 1, or registers a sensor listener. That listener counts
 * near-then-far passes and takes the lock on the pass before the threshold. A 3 second timer
 * resets the count and drops the lock when passes stop. Both MyStart and MyStop end by posting the
 * foreground notification.
 */
package jp.miletra.screenoffproximity;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service implements SensorEventListener {

	/**
	 * Broadcast action used by the two notification buttons; the receiver filter includes it, and
	 * the message_id extra picks the operation.
	 */
	static final String myActionStr = "jpkazupinkladyscreenoffproximity";
	static final String myNotificationChannel = "miletra";

	private final MainServiceReceiver myReceiver = new MainServiceReceiver();

	/**
	 * Number of near readings needed before the count resets; onStartCommand sets it before
	 * MyStart runs.
	 */
	int myProximityCountMaxInt = 0;
	boolean myNotifFlg = true;
	private SharedPreferences myPref;

	/**
	 * Enabled switch: true from onCreate, changed only by the ON/OFF buttons, and checked before
	 * each MyStart from onStartCommand or a screen-on broadcast.
	 */
	boolean myStartOnFlg = false;

	private SensorManager mySensorManager = null;
	private Sensor mySensorProximity = null;

	private Timer mySensorOnTimer = null;
	/**
	 * Sensor events are dropped until a timer set in MyStart turns this on.
	 */
	private boolean mySensorGetFlg = false;

	int myProximityCountInt = 0;
	/**
	 * True while the last reading was near, so a run of near readings counts once.
	 */
	boolean myProximityHitFlg = false;

	private Timer myProximityCountResetTimer = null;
	/**
	 * Requests a fresh 3 second reset timer at the end of the current sensor event.
	 */
	boolean myProximityCountResetTimerFlg = false;

	@Override
	public void onCreate() {
		super.onCreate();

		myPref = PreferenceManager.getDefaultSharedPreferences(this);

		// Screen on and off broadcasts are delivered only to receivers registered at runtime, so
		// this filter cannot be declared in the manifest.
		final IntentFilter myFilter = new IntentFilter();
		myFilter.addAction(MainService.myActionStr);
		myFilter.addAction(Intent.ACTION_SCREEN_ON);
		myFilter.addAction(Intent.ACTION_SCREEN_OFF);
		myFilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(myReceiver, myFilter);

		myStartOnFlg = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		myProximityCountMaxInt = myPref.getInt("pref_ProximityCountMaxInt", 0);
		myNotifFlg = myPref.getBoolean("pref_NotifFlg", true);

		// The count is always fixed to one.
		myProximityCountMaxInt++;
		myProximityCountMaxInt = 1;


		if(myStartOnFlg){
			MyStart();
		}

		// START_STICKY asks the system to recreate the service after it is killed; onStartCommand
		// then runs again and calls MyStart.
		return Service.START_STICKY;
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onSensorChanged(SensorEvent event) {

		if(mySensorGetFlg == false){ return; }

		if(event.sensor.getType() == Sensor.TYPE_PROXIMITY){
			// The values are copied before use; index 0 holds the proximity distance.
			final float[] myValuesArray = event.values.clone();
			if(myValuesArray == null){ return; }

			// A reading below 0.90 counts as near; anything else counts as far.
			if(myValuesArray[0] < 0.90){
				if(myProximityHitFlg == false){
					myProximityHitFlg = true;

					myProximityCountResetTimerFlg = true;

					myProximityCountInt++;

					// Once the threshold is reached, the pending reset is cancelled so the count
					// survives until the following far reading.
					if(myProximityCountInt >= myProximityCountMaxInt){
						myProximityCountResetTimerFlg = false;
						if(myProximityCountResetTimer != null){
							myProximityCountResetTimer.cancel();
							myProximityCountResetTimer = null;
						}
					}
				}
			}else{
				if(myProximityHitFlg){
					myProximityHitFlg = false;

					myProximityCountResetTimerFlg = true;

					// Example with a threshold of 2: near makes the count 1 and starts the timer;
					// far finds 1 == 2 - 1 and takes the lock; the next near makes the count 2;
					// the next far resets the count to 0 and releases the lock.
					if(myProximityCountInt == myProximityCountMaxInt - 1){
						// Any held lock is released before a new one is taken, so at most one lock
						// is held through this field.
						if(wakelock != null){ wakelock.release(); wakelock = null; }
						wakelock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ScreenOffProximity");
						wakelock.acquire();
					}

					if(myProximityCountInt >= myProximityCountMaxInt){
						myProximityCountInt = 0;
						myProximityCountResetTimerFlg = false;
						if(myProximityCountResetTimer != null){
							myProximityCountResetTimer.cancel();
							myProximityCountResetTimer = null;
						}
						if(wakelock != null){ wakelock.release(); wakelock = null; }
					}
				}
			}

			// Reset the count and release the wake lock when no further hit comes within 3 seconds.
			if(myProximityCountResetTimerFlg){
				myProximityCountResetTimerFlg = false;
				if(myProximityCountResetTimer != null){
					myProximityCountResetTimer.cancel();
					myProximityCountResetTimer = null;
				}
				// A daemon timer, so it does not keep the process alive. Its task runs on the
				// timer thread, not the main thread.
				myProximityCountResetTimer = new Timer(true);
				TimerTask myTimerTask_Proximity = new TimerTask(){
					@Override
					public void run(){
						myProximityCountInt = 0;

						if(wakelock != null){ wakelock.release(); wakelock = null; }
					}
				};
				myProximityCountResetTimer.schedule(myTimerTask_Proximity, 3 * 1000);
			}

		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops event handling first, so events that arrive during teardown are ignored.
		mySensorGetFlg = false;

		if(mySensorManager != null){
			mySensorManager.unregisterListener(this);
			mySensorManager = null;
		}
		if(mySensorOnTimer != null){
			mySensorOnTimer.cancel();
			mySensorOnTimer = null;
		}
		if(myProximityCountResetTimer != null){
			myProximityCountResetTimer.cancel();
			myProximityCountResetTimer = null;
		}

		Context myContext = getApplicationContext();
		// Removes the foreground notification, then cancels the app's remaining notifications and,
		// from Android O, its channel.
		stopForeground(true);
		final NotificationManager mgr = (NotificationManager)myContext.getSystemService(NOTIFICATION_SERVICE);
		mgr.cancelAll();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			mgr.deleteNotificationChannel(myNotificationChannel);
		}

		unregisterReceiver(myReceiver);

		if(wakelock != null){ wakelock.release(); wakelock = null; }
	}


	public void MyNotification(final String paramStr){
		final int mySmallIcon;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			mySmallIcon = R.mipmap.ic_launcher_21;
		}else{
			mySmallIcon = R.mipmap.ic_launcher;
		}

		final Intent myIntentON = new Intent();
		myIntentON.putExtra("message_id", 88888);
		myIntentON.setAction(myActionStr);
		// The ON and OFF intents differ only in extras, which PendingIntent matching ignores. The
		// separate request codes 88888 and 99999 keep them as two PendingIntents instead of one
		// overwritten by FLAG_UPDATE_CURRENT.
		final PendingIntent myPendingIntentON = PendingIntent.getBroadcast(getApplicationContext(), 88888, myIntentON, PendingIntent.FLAG_UPDATE_CURRENT);

		final Intent myIntentOFF = new Intent();
		myIntentOFF.putExtra("message_id", 99999);
		myIntentOFF.setAction(myActionStr);
		final PendingIntent myPendingIntentOFF = PendingIntent.getBroadcast(getApplicationContext(), 99999, myIntentOFF, PendingIntent.FLAG_UPDATE_CURRENT);

		String title = paramStr + " : " + getString(R.string.app_name);
		final String myContentTextStr = "Configuration";

		final Intent myIntent = new Intent(this, MainActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tapping the notification body opens the settings screen, whose onCreate stops this
		// service.
		final PendingIntent myPendingIntent = PendingIntent.getActivity(this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		final NotificationCompat.Builder myNotificationCompatBuilder;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// Recreating an existing channel is allowed, so calling this on every update is
			// harmless. The channel has low importance, is hidden on the lock screen and shows no
			// badge.
			final NotificationChannel myNotificationChannelClass = new NotificationChannel(myNotificationChannel, "Notification", NotificationManager.IMPORTANCE_LOW);
			myNotificationChannelClass.setDescription("Notification");
			myNotificationChannelClass.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			myNotificationChannelClass.setShowBadge(false);
			((NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(myNotificationChannelClass);
			myNotificationCompatBuilder = new NotificationCompat.Builder(this, myNotificationChannel);
		}else{
			myNotificationCompatBuilder = new NotificationCompat.Builder(this);
		}

		Notification myNotification;
		// pref_NotifFlg changes only the priority, HIGH or MIN. Title, text, tap target and both
		// buttons are the same either way.
		if(myNotifFlg){
			myNotificationCompatBuilder.setContentTitle(title).setContentText(myContentTextStr).setSmallIcon(mySmallIcon).setContentIntent(myPendingIntent).setCategory(NotificationCompat.CATEGORY_SERVICE).setPriority(Notification.PRIORITY_HIGH).addAction(android.R.drawable.ic_menu_set_as, "ON", myPendingIntentON).addAction(android.R.drawable.ic_menu_close_clear_cancel, "OFF", myPendingIntentOFF);
			myNotification = myNotificationCompatBuilder.build();
		}else{
			myNotificationCompatBuilder.setContentTitle(title).setContentText(myContentTextStr).setSmallIcon(mySmallIcon).setContentIntent(myPendingIntent).setCategory(NotificationCompat.CATEGORY_SERVICE).setPriority(Notification.PRIORITY_MIN).addAction(android.R.drawable.ic_menu_set_as, "ON", myPendingIntentON).addAction(android.R.drawable.ic_menu_close_clear_cancel, "OFF", myPendingIntentOFF);
			myNotification = myNotificationCompatBuilder.build();
		}

		myNotification.flags = Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_ONGOING_EVENT;
		// Always uses id 1, so each ON or OFF call replaces the same foreground notification.
		startForeground(1, myNotification);
	}


	/**
	 * Static, so the lock is shared by every instance in the process; each release sets it to null
	 * so it is released at most once.
	 */
	private static PowerManager.WakeLock wakelock;

	public void MyStart(){
		// Without the exemption, it returns before touching the sensor, timers or notification.
		if(MyPermissionCheck() == false){
			return;
		}

		boolean myUseProximityFlg = false;

		// Clears the counting state so a restart after screen-off does not reuse a partial count.
		mySensorGetFlg = false;
		myProximityHitFlg = false;
		myProximityCountInt = 0;
		myProximityCountResetTimerFlg = false;

		mySensorManager = (SensorManager)getApplicationContext().getSystemService(SENSOR_SERVICE);
		if(mySensorManager != null){
			if(mySensorManager.getSensorList(Sensor.TYPE_PROXIMITY).size() > 0){
				// With a threshold of 1, no counting is needed: any listener is removed and the
				// lock is taken at once, so the system turns the screen off on each near reading.
				if(myProximityCountMaxInt == 1){
					if(mySensorManager != null){
						mySensorManager.unregisterListener(this);
						mySensorManager = null;
					}
					if(wakelock != null){ wakelock.release(); wakelock = null; }
					wakelock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ScreenOffProximity");
					wakelock.acquire();
				}else{
					mySensorProximity = mySensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
					mySensorManager.registerListener(this, mySensorProximity, SensorManager.SENSOR_DELAY_NORMAL);
				}

				myUseProximityFlg = true;
			}else{
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.service_NotSupported_Proximity), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

		if(myUseProximityFlg){
			// Ignore sensor events for a short time after start.
			if(mySensorOnTimer != null){
				mySensorOnTimer.cancel();
				mySensorOnTimer = null;
			}
			mySensorOnTimer = new Timer(true);
			TimerTask myTimerTask_SensorOn = new TimerTask(){
				@Override
				public void run(){
					mySensorGetFlg = true;
				}
			};
			// After 800 ms the gate opens and sensor events start counting.
			mySensorOnTimer.schedule(myTimerTask_SensorOn, 800);
		}else{
			// With no proximity sensor or no sensor service, the service stops itself instead of
			// posting a notification.
			stopSelf();
			return;
		}

		MyNotification("ON");
	}


	public void MyStop(){
		// Undoes MyStart while keeping the service running, so a later screen-on or ON press can
		// call MyStart again.
		mySensorGetFlg = false;

		if(mySensorManager != null){
			mySensorManager.unregisterListener(this);
			mySensorManager = null;
		}
		if(mySensorOnTimer != null){
			mySensorOnTimer.cancel();
			mySensorOnTimer = null;
		}
		if(myProximityCountResetTimer != null){
			myProximityCountResetTimer.cancel();
			myProximityCountResetTimer = null;
		}

		if(wakelock != null){ wakelock.release(); wakelock = null; }

		MyNotification("OFF");
	}


	public class MainServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
				// Clears the once-per-screen-on guard so the next screen-on or unlock can start
				// again.
				myScreenOnExeFlg = false;

				MyStop();

			}else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
				// SCREEN_ON starts only if the keyguard is not showing; otherwise USER_PRESENT
				// starts it after unlock. The guard keeps the two broadcasts from both calling
				// MyStart.
				if(myScreenOnExeFlg == false){
					final KeyguardManager myKeyguardManager = (KeyguardManager)getApplicationContext().getSystemService(KEYGUARD_SERVICE);
					if(myKeyguardManager.inKeyguardRestrictedInputMode() == false){
						myScreenOnExeFlg = true;

						if(myStartOnFlg){
							MyStart();
						}
					}
				}

			}else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
				if(myScreenOnExeFlg == false){
					myScreenOnExeFlg = true;

					if(myStartOnFlg){
						MyStart();
					}
				}
			}


			// Checked separately from the screen actions, since the notification buttons use a
			// custom action.
			if(intent.getAction().equals(myActionStr)){
				final Bundle extras = intent.getExtras();
				int id = extras.getInt("message_id");

				if(id == 999991){
					MyStop();

				}else if(id == 88888){
					myStartOnFlg = true;

					MyStart();

				}else if(id == 99999){
					myStartOnFlg = false;

					MyStop();
				}
			}
		}
	}

	private boolean myScreenOnExeFlg = false;


	/**
	 * Same check as in MainActivity, but run from the service. The settings activity is started
	 * with FLAG_ACTIVITY_NEW_TASK because a service has no task of its own.
	 */
	public boolean MyPermissionCheck(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			Context myContext = getApplicationContext();
			final String packageName = myContext.getPackageName();
			final PowerManager pm = (PowerManager)myContext.getSystemService(Context.POWER_SERVICE);
			if(pm.isIgnoringBatteryOptimizations(packageName) == false){
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.common_permission_BATTERY_OPTIMIZATIONS), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP, 0, 0);
				toast.show();

				Intent pIntent = new Intent();
				pIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
				pIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(pIntent);
				return false;
			}
		}
		return true;
	}

}
