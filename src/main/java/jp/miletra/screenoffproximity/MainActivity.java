/*
 * A settings screen for the proximity screen-off service. Opening it clears pref_SetFlg and stops
 * MainService, so the service is off while settings are shown. The slider and checkbox write
 * pref_ProximityCountMaxInt and pref_NotifFlg to the default SharedPreferences as soon as they
 * change, and MainService reads both when it starts. The Set button checks the
 * battery-optimization exemption, stores pref_SetFlg as true, starts the service and closes the
 * screen. Close and Back stop the service and close the screen. Both buttons share one debounce
 * timestamp, so a press within a second of any earlier press is dropped.
 */
package jp.miletra.screenoffproximity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class MainActivity extends Activity {

	boolean myJapaneseFlg = false;

	/**
	 * Time of the last "not available" toast, used to show it at most once every 3 seconds.
	 */
	long myHelpExeTime = 0;

	/**
	 * Slider index from 0 to 4; the label shows index + 1, so the range shown is 1 to 5.
	 */
	int myProximityCountMaxInt = 0;

	private SharedPreferences myPref;
	private SharedPreferences.Editor myEditor;

	private TextView myTextView_ProximityCountMaxTitle;
	private TextView myTextView_Message1;
	private TextView myTextView_Message2;
	private TextView myTextView_Message3;

	private SeekBar mySeekBar_ProximityCountMaxInt;

	private CheckBox myCheckBox_NotifFlg;
	boolean myNotifFlg = true;

	/**
	 * Mirrors the pref_SetFlg preference, which is true only between a successful Set press and
	 * the next Close or reopen.
	 */
	boolean mySetFlg = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		myPref = PreferenceManager.getDefaultSharedPreferences(this);

		myEditor = myPref.edit();

		myProximityCountMaxInt = myPref.getInt("pref_ProximityCountMaxInt", 0);

		myNotifFlg = myPref.getBoolean("pref_NotifFlg", true);

		final Button myButton_Close;

		if(Locale.JAPAN.equals(Locale.getDefault())){
			myJapaneseFlg = true;
		}else{
			myJapaneseFlg = false;
		}

		// Stored as false and committed before stopStopping the service, so the saved flag never
		// reports a running service while this screen is open.
		mySetFlg = false;
		myEditor.putBoolean("pref_SetFlg", mySetFlg);
		myEditor.commit();

		stopService(new Intent(getApplicationContext(), MainService.class));


		myTextView_ProximityCountMaxTitle = (TextView)findViewById(R.id.TextView_ProximityCountMaxTitle);
		myTextView_ProximityCountMaxTitle.setText(getString(R.string.main_ProximityCountMax) + " : " + String.valueOf(myProximityCountMaxInt + 1));

		myTextView_Message1 = (TextView)findViewById(R.id.TextView_Message1);
		myTextView_Message1.setText(getString(R.string.main_Message1));

		myTextView_Message2 = (TextView)findViewById(R.id.TextView_Message2);
		myTextView_Message2.setText(getString(R.string.main_Message2));

		myTextView_Message3 = (TextView)findViewById(R.id.TextView_Message3);
		myTextView_Message3.setText(getString(R.string.main_Message3));


		mySeekBar_ProximityCountMaxInt = (SeekBar)findViewById(R.id.SeekBar_ProximityCountMaxInt);
		mySeekBar_ProximityCountMaxInt.setMax(4);
		mySeekBar_ProximityCountMaxInt.setProgress(myProximityCountMaxInt);
		// The listener is attached after the initial setProgress on the line above, so restoring
		// the saved value does not write it back; any later setProgress call with a new value does
		// reach onProgressChanged.
		mySeekBar_ProximityCountMaxInt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean touch) {
				myProximityCountMaxInt = progress;
				myEditor.putInt("pref_ProximityCountMaxInt", myProximityCountMaxInt);
				myEditor.commit();
				myTextView_ProximityCountMaxTitle.setText(getString(R.string.main_ProximityCountMax) + " : " + String.valueOf(myProximityCountMaxInt + 1));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
				// On release, any index of 1 or more is forced back to 0. setProgress(0) fires
				// onProgressChanged again, which rewrites the preference and resets the label to
				// 1.
				if(myProximityCountMaxInt >= 1){
					myProximityCountMaxInt = 0;
					myEditor.putInt("pref_ProximityCountMaxInt", myProximityCountMaxInt);
					myEditor.commit();
					mySeekBar_ProximityCountMaxInt.setProgress(myProximityCountMaxInt);
					// Example: the first snap-back at t = 0 shows a toast, another at t = 2 s
					// shows none, and one at t = 3.5 s shows it again.
					if(System.currentTimeMillis() - myHelpExeTime > 3 * 1000){
						myHelpExeTime = System.currentTimeMillis();
						// The toast language follows myJapaneseFlg, which is set only when the
						// default locale equals Locale.JAPAN exactly.
						if(myJapaneseFlg){
							Toast toast = Toast.makeText(getApplicationContext(), "無料版ではご利用頂けません", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP, 0, 0);
							toast.show();
						}else{
							Toast toast = Toast.makeText(getApplicationContext(), "It is not available in the free version.", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP, 0, 0);
							toast.show();
						}
					}
				}
			}
		});

		myCheckBox_NotifFlg = (CheckBox)findViewById(R.id.CheckBox_Notif);
		myCheckBox_NotifFlg.setChecked(myNotifFlg);
		myCheckBox_NotifFlg.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				myNotifFlg = isChecked;
				myEditor.putBoolean("pref_NotifFlg", myNotifFlg);
				myEditor.commit();
			}
		});


		myButton_Set = (Button)findViewById(R.id.main_set);
		Animation am = AnimationUtils.loadAnimation(this, R.anim.anim_scale_030);
		myButton_Set.setAnimation(am);
		myButton_Set.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {

				// 1回押下対応処理.
				myClickTime = System.currentTimeMillis();
				// A press within 1000 ms of the previous one is ignored. The timestamp still moves
				// forward, so a steady burst of taps stays blocked. The Close button uses the same
				// fields.
				if(myClickTime - myClickPreTime < myClickDelayTime){
					myClickPreTime = myClickTime;
					return;
				}
				myClickPreTime = myClickTime;
				// 1回押下対応処理..

				if(MyPermissionCheck() == false){
					// Nothing is saved when the exemption is missing; the user has to return and
					// press Set again after granting it.
					return;
				}

				mySetFlg = true;
				myEditor.putBoolean("pref_SetFlg", mySetFlg);
				myEditor.commit();

				// From Android O, a service started from here must be started as a foreground
				// service. MainService then has to call startForeground, which it does through
				// MyNotification.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					startForegroundService(new Intent(getApplicationContext(), MainService.class));
				}else{
					startService(new Intent(getApplicationContext(), MainService.class));
				}

				finish();
			}
		});


		myButton_Close = (Button)findViewById(R.id.main_close);
		am = AnimationUtils.loadAnimation(this, R.anim.anim_scale_050);
		myButton_Close.setAnimation(am);
		myButton_Close.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {

					// 1回押下対応処理.
					myClickTime = System.currentTimeMillis();
					if(myClickTime - myClickPreTime < myClickDelayTime){
						myClickPreTime = myClickTime;
						return;
					}
					myClickPreTime = myClickTime;
					// 1回押下対応処理..

					mySetFlg = false;
					myEditor.putBoolean("pref_SetFlg", mySetFlg);
					myEditor.commit();

					// Stops the service before closing so the screen-off behaviour ends along with
					// this screen.
					stopService(new Intent(getApplicationContext(), MainService.class));

					finish();
				}
			});


		// Stored indices of 1 or more are reset to 0 on every open. Because the listener is
		// attached by now, setProgress also rewrites the label that was set earlier from the
		// unreset value.
		if(myProximityCountMaxInt >= 1){
			myProximityCountMaxInt = 0;
			myEditor.putInt("pref_ProximityCountMaxInt", myProximityCountMaxInt);
			myEditor.commit();
			mySeekBar_ProximityCountMaxInt.setProgress(myProximityCountMaxInt);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
			switch (event.getKeyCode()) {
				// Only the key-down of Back is consumed. It stops the service without writing
				// pref_SetFlg, which was already cleared in onCreate.
				case KeyEvent.KEYCODE_BACK:
					stopService(new Intent(getApplicationContext(), MainService.class));
					finish();
					return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	private Button myButton_Set;

	long myClickPreTime = 0;
	long myClickTime = 0;
	long myClickDelayTime = 1000;


	/**
	 * Below Android M it always passes. Otherwise, when the app is not exempt from battery
	 * optimization, it shows a toast, opens the system list of optimization settings, and returns
	 * false.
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
