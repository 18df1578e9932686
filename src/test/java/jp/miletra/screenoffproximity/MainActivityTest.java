/*
 * Robolectric tests that open MainActivity, drive its seek bar, check box, Set and Close controls
 * and the Back key, then check what lands in the default shared preferences, which toasts show,
 * and which services and activities are started or stopped. Every test builds a fresh activity
 * through open(). The app and preference fields point at the same Robolectric application that the
 * activity writes to, so the assertions read the activity's own stored values. The default locale
 * is saved when the test instance is built and put back after each test, because one test switches
 * to Japanese.
 */
package jp.miletra.screenoffproximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * JUnit builds a new instance for each test method, so this captures the default locale as it
	 * was before that test ran.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/**
	 * setup() takes the activity through create, start and resume, so its views exist and its
	 * opening side effects have already happened when a test reads them.
	 */
	private MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Marks this package as ignoring battery optimizations in the PowerManager shadow; Set only
	 * starts the service on this path.
	 */
	private void exempt() {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
	}

	/**
	 * The null check is needed because the shadow returns null when no service start or stop was
	 * recorded; only the component class name is compared.
	 */
	private static boolean isMainService(Intent intent) {
		return intent != null && intent.getComponent().getClassName().equals(MainService.class.getName());
	}

	@Test
	public void openingClearsCountAndSetFlagAndStopsService() {
		// Seeds values that differ from what opening should leave, so the asserts below can show
		// the reset: stored count 0, progress 0, and a title ending in " : 1", so the shown count
		// is progress plus one.
		pref.edit().putInt("pref_ProximityCountMaxInt", 3).putBoolean("pref_SetFlg", true).commit();

		MainActivity activity = open();

		assertEquals(app.getString(R.string.main_ProximityCountMax) + " : 1", ((TextView) activity.findViewById(R.id.TextView_ProximityCountMaxTitle)).getText().toString());
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.SeekBar_ProximityCountMaxInt)).getProgress());
		// The -1 and true defaults differ from the expected values, so a key that was never
		// written fails the assert.
		assertEquals(0, pref.getInt("pref_ProximityCountMaxInt", -1));
		assertFalse(pref.getBoolean("pref_SetFlg", true));
		assertTrue(isMainService(shadowOf(app).getNextStoppedService()));
	}

	@Test
	public void seekBarReleasedAboveFirstSnapsBackWithOneToast() {
		SeekBar seekBar = open().findViewById(R.id.SeekBar_ProximityCountMaxInt);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();

		// Moving the bar stores the new progress at once. Releasing it above the first position
		// snaps it back to 0, stores 0 and shows the free-version toast.
		seekBar.setProgress(2);
		assertEquals(2, pref.getInt("pref_ProximityCountMaxInt", -1));
		listener.onStopTrackingTouch(seekBar);
		assertEquals(0, seekBar.getProgress());
		assertEquals(0, pref.getInt("pref_ProximityCountMaxInt", -1));
		assertEquals("It is not available in the free version.", ShadowToast.getTextOfLatestToast());

		seekBar.setProgress(4);
		listener.onStopTrackingTouch(seekBar);
		assertEquals(0, seekBar.getProgress());
		// After the second release the test expects the number of shown toasts to still be 1.
		assertEquals(1, ShadowToast.shownToastCount());

		// The locale is switched before a new activity is built, so that activity loads Japanese
		// resources; progress 1 is already past the first position.
		Locale.setDefault(Locale.JAPAN);
		seekBar = open().findViewById(R.id.SeekBar_ProximityCountMaxInt);
		seekBar.setProgress(1);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		assertEquals("無料版ではご利用頂けません", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkBoxStoresNotificationFlag() {
		// The box starts checked. Each click toggles pref_NotifFlg, and each assert uses the
		// opposite default so a missing write fails.
		CheckBox checkBox = open().findViewById(R.id.CheckBox_Notif);
		assertTrue(checkBox.isChecked());

		checkBox.performClick();
		assertFalse(pref.getBoolean("pref_NotifFlg", true));
		checkBox.performClick();
		assertTrue(pref.getBoolean("pref_NotifFlg", false));
	}

	@Test
	public void setWithoutExemptionOpensSettingsAndDropsQuickSecondTap() {
		// With no exemption, Set shows the permission toast, opens the battery optimization
		// settings, starts no service and leaves the activity open. The second tap comes right
		// after the exemption is granted and is still expected to start nothing.
		MainActivity activity = open();

		activity.findViewById(R.id.main_set).performClick();

		assertEquals(app.getString(R.string.common_permission_BATTERY_OPTIMIZATIONS), ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());

		exempt();
		activity.findViewById(R.id.main_set).performClick();
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void setWithExemptionStartsServiceAndFinishes() {
		// The exemption is granted before opening, so the first tap takes the path that stores
		// pref_SetFlg, starts MainService and finishes the activity.
		exempt();
		MainActivity activity = open();

		activity.findViewById(R.id.main_set).performClick();

		assertTrue(pref.getBoolean("pref_SetFlg", false));
		assertTrue(isMainService(shadowOf(app).getNextStartedService()));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closeAndBackStopServiceAndFinish() {
		MainActivity activity = open();
		// Drains the stop that opening already recorded, so the next read sees only the stop
		// caused by Close or Back.
		shadowOf(app).getNextStoppedService();
		activity.findViewById(R.id.main_close).performClick();
		assertTrue(isMainService(shadowOf(app).getNextStoppedService()));
		assertTrue(activity.isFinishing());

		activity = open();
		shadowOf(app).getNextStoppedService();
		// Only an ACTION_DOWN Back event is sent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(isMainService(shadowOf(app).getNextStoppedService()));
		assertTrue(activity.isFinishing());
	}
}
