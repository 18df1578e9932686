/*
 * Runs MainService on the same Intent that MainActivity's Set button starts, which is captured
 * through set(). The tests then check the wake lock it takes, the foreground notification it
 * posts, how it reacts to screen and notification events, and its teardown. The shared controller
 * field is filled by run(), and notification() and the destroy test read it, so run() must come
 * first. The battery exemption is granted before every test; a test can revoke it after capturing
 * the Intent to reach the service's own unexempted path. A proximity sensor exists only in tests
 * that add it.
 */
package jp.miletra.screenoffproximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** MainService run as the system runs it, on the Intent that MainActivity's Set starts. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private ServiceController<MainService> controller;

	/**
	 * Set only starts the service while exempted, so each test needs this before set() yields an
	 * Intent.
	 */
	@Before
	public void exempt() {
		exempt(true);
	}

	private void exempt(boolean exempt) {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), exempt);
	}

	/**
	 * Adds a proximity sensor to the SensorManager shadow. The test that skips this expects the
	 * service to toast and stop itself.
	 */
	private void proximitySensor() {
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
	}

	private static MainActivity screen() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Presses Set and returns the Intent it starts the service with. */
	private Intent set(MainActivity screen) {
		screen.findViewById(R.id.main_set).performClick();
		return shadowOf(app).getNextStartedService();
	}

	private MainService run(Intent intent) {
		// Creates the service and then delivers one start command with flags 0 and start id 1, in
		// the order the system would.
		controller = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
		return controller.get();
	}

	/**
	 * Reads the most recently created wake lock; where the service made none, the test at 282
	 * expects null instead.
	 */
	private static boolean lockHeld() {
		return ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	/**
	 * Returns the notification last passed to startForeground, or null when the service never went
	 * foreground.
	 */
	private Notification notification() {
		return shadowOf(controller.get()).getLastForegroundNotification();
	}

	private static String title(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	/**
	 * Receivers run on the main looper, so idling it makes sure the broadcast has been handled
	 * before the assertions; send() idles for the same reason.
	 */
	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void send(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
		pendingIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startHoldsProximityLockAndPostsOnNotification() {
		proximitySensor();
		run(set(screen()));

		assertTrue(lockHeld());
		// The lock's flags are private, so reflection reads mFlags to confirm it is a proximity
		// screen-off lock rather than some other kind.
		assertEquals(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, (int) ReflectionHelpers.getField(ShadowPowerManager.getLatestWakeLock(), "mFlags"));
		Notification notification = notification();
		assertEquals("ON : " + app.getString(R.string.app_name), title(notification));
		assertEquals("miletra", notification.getChannelId());
		assertEquals("ON", notification.actions[0].title.toString());
		assertEquals("OFF", notification.actions[1].title.toString());
		assertEquals(Notification.PRIORITY_HIGH, notification.priority);
	}

	@Test
	public void uncheckedNotificationHasMinPriority() {
		proximitySensor();
		MainActivity screen = screen();
		// Clicking the box, which starts checked, clears the notification flag before Set, so the
		// service posts at PRIORITY_MIN instead of PRIORITY_HIGH.
		screen.findViewById(R.id.CheckBox_Notif).performClick();
		run(set(screen));

		assertEquals(Notification.PRIORITY_MIN, notification().priority);
	}

	@Test
	public void withoutProximitySensorToastsAndStopsItself() {
		MainService service = run(set(screen()));

		assertEquals(app.getString(R.string.service_NotSupported_Proximity), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(notification());
	}

	@Test
	public void withoutExemptionTakesNoLockAndOpensSettings() {
		proximitySensor();
		// The Intent is captured while exempted, because otherwise Set starts nothing; revoking
		// afterwards means only the service's own check can fail. The expected result is no lock,
		// no notification, and the settings screen opened.
		Intent intent = set(screen());
		exempt(false);
		run(intent);

		assertNull(ShadowPowerManager.getLatestWakeLock());
		assertNull(notification());
		assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void notificationActionsTurnLockOffAndOnAndTapOpensMainActivity() throws Exception {
		proximitySensor();
		run(set(screen()));

		// The notification is read again before each action, since its title changes with the
		// state: actions[1] releases the lock and shows "OFF", and actions[0] takes the lock back
		// and shows "ON".
		send(notification().actions[1].actionIntent);
		assertFalse(lockHeld());
		assertEquals("OFF : " + app.getString(R.string.app_name), title(notification()));

		send(notification().actions[0].actionIntent);
		assertTrue(lockHeld());
		assertEquals("ON : " + app.getString(R.string.app_name), title(notification()));

		send(notification().contentIntent);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void screenEventsStopAndRestartWatching() throws Exception {
		proximitySensor();
		run(set(screen()));

		// Screen off releases the lock and screen on takes it again. While the keyguard is in
		// restricted input mode, screen on is not enough and the lock only returns on
		// USER_PRESENT.
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertFalse(lockHeld());
		broadcast(Intent.ACTION_SCREEN_ON);
		assertTrue(lockHeld());

		broadcast(Intent.ACTION_SCREEN_OFF);
		ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
		keyguard.setinRestrictedInputMode(true);
		broadcast(Intent.ACTION_SCREEN_ON);
		assertFalse(lockHeld());
		broadcast(Intent.ACTION_USER_PRESENT);
		assertTrue(lockHeld());

		// After the user turns it off from the notification, later screen-on events are expected
		// to leave the lock released.
		send(notification().actions[1].actionIntent);
		keyguard.setinRestrictedInputMode(false);
		broadcast(Intent.ACTION_SCREEN_OFF);
		broadcast(Intent.ACTION_SCREEN_ON);
		assertFalse(lockHeld());
	}

	@Test
	public void destroyReleasesLockAndRemovesNotificationAndReceiver() {
		proximitySensor();
		run(set(screen()));

		// Destroying is expected to release the lock, cancel the notification, delete the
		// "miletra" channel and unregister every receiver.
		controller.destroy();

		assertFalse(lockHeld());
		assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
		assertNull(notificationManager.getNotificationChannel("miletra"));
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}
}
