/*
 * A main method that runs the show test through JUnitCore, so that Robolectric hosts the app
 * outside the usual test run. It prints each failure's trace to standard error and exits with 0 on
 * success and 1 otherwise. show asks the package manager for this package's launch Intent, builds
 * the activity class that the Intent names with that same Intent, and prints the screen as text.
 */
package jp.miletra.screenoffproximity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, with Robolectric as its host (not part of the test run): opens the activity
 * that the manifest gives the launcher, as the launcher does, and prints what the screen shows.
 * Run it with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void show() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class name comes from the manifest's launcher entry, and asSubclass fails fast if it
		// does not name an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

		// Printed top to bottom: the count title, the seek bar's progress and max, the box drawn
		// as [x] or [ ] with its label, three message lines, and the Set and Close labels in
		// brackets.
		System.out.println(text(screen, R.id.TextView_ProximityCountMaxTitle));
		SeekBar seekBar = screen.findViewById(R.id.SeekBar_ProximityCountMaxInt);
		System.out.println("[seek bar " + seekBar.getProgress() + " of 0.." + seekBar.getMax() + "]");
		CheckBox checkBox = screen.findViewById(R.id.CheckBox_Notif);
		System.out.println((checkBox.isChecked() ? "[x] " : "[ ] ") + checkBox.getText());
		System.out.println(text(screen, R.id.TextView_Message1));
		System.out.println(text(screen, R.id.TextView_Message2));
		System.out.println(text(screen, R.id.TextView_Message3));
		System.out.println("[" + text(screen, R.id.main_set) + "] [" + text(screen, R.id.main_close) + "]");
	}

	private static CharSequence text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText();
	}
}
