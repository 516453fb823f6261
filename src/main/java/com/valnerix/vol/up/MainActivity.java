/*
 * Shows the current and maximum volume of five audio streams, lets the user drag seek bars for
 * music, ring and alarm, and runs a timed, staged dialog that sets a chosen stream, or all of
 * them, to its maximum. onCreate must fill the view fields through initGUIReferences before
 * updateGUI and initBarListener read them. BoostDialogTask, onPause and the OK button share the
 * progressDialog and minimizeDialog fields. An interstitial ad is loaded at start, shown when the
 * user taps OK on the final dialog, and loaded again after each close.
 */
package com.valnerix.vol.up;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.plus.PlusOneButton;

public class MainActivity extends AppCompatActivity {

	/**
	 * Gives short haptic pulses: 50 ms when a boost button is pressed, and 20 ms when a drag ends
	 * or a stream is boosted.
	 */
	private Vibrator vib;
	private SeekBar musicSeekBar, ringSeekBar, alarmSeekBar;
	private AudioManager audio;

	/**
	 * Each label shows "current/max" for one stream. Voice and alert have a label but no seek bar,
	 * so they are passed with a null bar.
	 */
	private TextView textViewMusicProgress, textViewAlarmProgress, textViewRingProgress, textViewAlertProgress;
	private TextView voiceTextProgressView;
	/**
	 * Created in BoostDialogTask.onPreExecute and dismissed either in onPostExecute or in onPause.
	 */
	private Dialog progressDialog;
	private Dialog minimizeDialog;
	private InterstitialAd mInterstitialAd;
	private PlusOneButton mPlusOneButton;
	/**
	 * Kept in a field so the next boost can release the previous equalizer before it creates a new
	 * one.
	 */
	private Equalizer mEqualizer;
	private static final String APPURL = "https://play.google.com/store/apps/details?id=com.valnerix.vol.up";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Starts the ads SDK and the first interstitial load, so that showAds can later find an ad
		// ready.
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);

		// An interstitial can be shown only once, so a new request after each close gives the next
		// showAds call an ad to show.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				AdRequest adRequest = new AdRequest.Builder().build();
				mInterstitialAd.loadAd(adRequest);
			}
		});


		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		audio = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Must run first, because the calls below dereference the fields it fills.
		initGUIReferences();
		updateGUI(AudioManager.STREAM_MUSIC, musicSeekBar, textViewMusicProgress);
		updateGUI(AudioManager.STREAM_ALARM, alarmSeekBar, textViewAlarmProgress);
		updateGUI(AudioManager.STREAM_VOICE_CALL, null, voiceTextProgressView);
		updateGUI(AudioManager.STREAM_RING, ringSeekBar, textViewRingProgress);
		updateGUI(AudioManager.STREAM_NOTIFICATION, null, textViewAlertProgress);

		// Only these three streams have seek bars; calling this with a null bar would throw.
		initBarListener(AudioManager.STREAM_MUSIC, musicSeekBar, textViewMusicProgress);
		initBarListener(AudioManager.STREAM_RING, ringSeekBar, textViewRingProgress);
		initBarListener(AudioManager.STREAM_ALARM, alarmSeekBar, textViewAlarmProgress);

		// Initialized in onResume, not here, so it is refreshed every time the activity comes back
		// to the foreground.
		mPlusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);

	}

	public void shareClick(View view) {
		shareApp();
	}

	private void shareApp() {
		// Without a network the user gets a toast and no chooser opens.
		if (!isOnline()) {
			Toast.makeText(MainActivity.this, "No internet connection available!", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
			// The message ends with the package name read at runtime, so it stays correct if the
			// package is renamed.
			String sAux = "Hey, check out this cool app: " +
					"https://market.android.com/details?id="
					+ getApplicationContext().getPackageName();
			sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
			startActivity(Intent.createChooser(sendIntent, "Share via"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	private void initGUIReferences() {
		musicSeekBar = (SeekBar) findViewById(R.id.musicSeekBar);
		ringSeekBar = (SeekBar) findViewById(R.id.ringSeekBar);
		alarmSeekBar = (SeekBar) findViewById(R.id.alarmSeekBar);

		// One typeface is loaded from assets once and applied to every label and to the boost
		// button.
		Typeface myTypeFace = Typeface.createFromAsset(getAssets(), "fonts/neris_semibold.otf");
		TextView voiceTextView = (TextView) findViewById(R.id.voiceTextView);
		voiceTextView.setTypeface(myTypeFace);
		voiceTextProgressView = (TextView) findViewById(R.id.voiceTextProgressView);
		voiceTextProgressView.setTypeface(myTypeFace);
		TextView ringTextView = (TextView) findViewById(R.id.textViewRing);
		ringTextView.setTypeface(myTypeFace);
		textViewRingProgress = (TextView) findViewById(R.id.textViewRingProgress);
		textViewRingProgress.setTypeface(myTypeFace);
		TextView alarmTextView = (TextView) findViewById(R.id.textViewAlarm);
		alarmTextView.setTypeface(myTypeFace);
		textViewAlarmProgress = (TextView) findViewById(R.id.textViewAlarmProgress);
		textViewAlarmProgress.setTypeface(myTypeFace);
		TextView alertTextView = (TextView) findViewById(R.id.textViewAlert);
		alertTextView.setTypeface(myTypeFace);
		textViewAlertProgress = (TextView) findViewById(R.id.textViewAlertProgress);
		textViewAlertProgress.setTypeface(myTypeFace);
		TextView musicTextView = (TextView) findViewById(R.id.textViewMusic);
		musicTextView.setTypeface(myTypeFace);
		textViewMusicProgress = (TextView) findViewById(R.id.textViewMusicProgress);
		textViewMusicProgress.setTypeface(myTypeFace);

		TextView musicTextFull = (TextView) findViewById(R.id.textViewMusicBar);
		musicTextFull.setTypeface(myTypeFace);
		TextView ringTextFull = (TextView) findViewById(R.id.textViewRingBar);
		ringTextFull.setTypeface(myTypeFace);
		TextView alarmTextFull = (TextView) findViewById(R.id.textViewAlarmBar);
		alarmTextFull.setTypeface(myTypeFace);
		TextView buttonBoost = (TextView) findViewById(R.id.buttonBoost);
		buttonBoost.setTypeface(myTypeFace);

	}

	/**
	 * The max is set before the progress because a SeekBar clamps progress to its current max. For
	 * example, music at 7 of 15 gives a bar with max 15 and progress 7, and the label reads
	 * "7/15". A null bar or label is skipped.
	 */
	private void updateGUI(int stream, SeekBar seekBar, TextView textView) {
		int streamMax = audio.getStreamMaxVolume(stream);
		int streamCurrent = audio.getStreamVolume(stream);

		if (seekBar != null) {
			seekBar.setMax(streamMax);
			seekBar.setProgress(streamCurrent);
		}
		if (textView != null) {
			textView.setText(streamCurrent + "/" + streamMax);
		}
	}

	/**
	 * onProgressChanged ignores fromUser, so programmatic setProgress calls, such as those in
	 * boostVolumes, also write the volume. updateGUI runs before this listener is attached, so the
	 * first fill does not write back.
	 */
	private void initBarListener(final int stream, SeekBar bar, final TextView text) {
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int streamMax = audio.getStreamMaxVolume(stream);
				try {
					// setStreamVolume throws SecurityException when the change would alter the Do
					// Not Disturb state without permission. In that case the label keeps its old
					// text.
					audio.setStreamVolume(stream, progress, AudioManager.FLAG_PLAY_SOUND);
					text.setText(progress + "/" + streamMax);
				} catch (SecurityException e) {
					Toast.makeText(MainActivity.this, "Not allowed to change Do Not Disturb state :(", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Vibrates once when the drag ends, not on every step.
				vib.vibrate(20);
			}
		});
	}

	/**
	 * Each call builds a new task, because an AsyncTask can be executed only once.
	 */
	public void activateBoosterTask(String st) {
		new BoostDialogTask(st).execute();
	}

	/**
	 * The dialog cannot be cancelled by back or by an outside tap. Only its OK button closes it,
	 * and that button then tries to show the interstitial.
	 */
	public void showMinimizeDialog() {
		minimizeDialog = new Dialog(new ContextThemeWrapper(this, android.R.style.Theme_Dialog));
		minimizeDialog.setContentView(R.layout.minimize_dialog);
		minimizeDialog.setCancelable(false);
		minimizeDialog.setCanceledOnTouchOutside(false);
		minimizeDialog.getWindow().getAttributes().dimAmount = 0.6F;
		minimizeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView txtView = (TextView) minimizeDialog.findViewById(R.id.dialog_text);
		txtView.setText("Great! You phone volume's have been Boosted!");

		minimizeDialog.show();

		Button cancelBtn = (Button) minimizeDialog.findViewById(R.id.button_dialog_right);
		cancelBtn.setText("OK");
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				minimizeDialog.cancel();
				showAds();
			}
		});

	}

	/**
	 * Equalizer(5, 0) uses priority 5 on audio session 0, the global output mix. Every band is set
	 * to the upper end of getBandLevelRange; for example, a range of {-1500, 1500} puts each band
	 * at 1500.
	 */
	protected void boostEqualizer() {
		if (mEqualizer != null) {
			mEqualizer.release();
		}
		mEqualizer = new Equalizer(5, 0);
		short numberOfFreqBands = mEqualizer.getNumberOfBands();
		for (short i = 0; i < numberOfFreqBands; i++) {
			mEqualizer.setBandLevel(i, mEqualizer.getBandLevelRange()[1]);
		}

		mEqualizer.setEnabled(true);
	}

	/**
	 * onPreExecute shows the dialog on the UI thread. doInBackground sleeps and publishes steps 1
	 * to 4 at about 1, 2, 3 and 5 seconds, then returns at about 7 seconds. onProgressUpdate, also
	 * on the UI thread, changes the text and applies the volumes at step 3. onPostExecute then
	 * swaps to the final dialog.
	 */
	private class BoostDialogTask extends AsyncTask<Integer, Integer, Integer> {

		/**
		 * Selector string: MUSIC, VOICE, RING, ALARM, ALERT or ALL. Any other value leaves the
		 * text and volumes unchanged for steps 1 to 3.
		 */
		private String stream;
		private TextView text;

		public BoostDialogTask(String selectedStream) {
			stream = selectedStream;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			SystemClock.sleep(1000);
			publishProgress(1);
			SystemClock.sleep(1000);
			publishProgress(2);
			SystemClock.sleep(1000);
			publishProgress(3);
			SystemClock.sleep(2000);
			publishProgress(4);
			SystemClock.sleep(2000);
			// The result is null, and onPostExecute does not read it.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			// A destroyed activity, as after a rotation, has no window for the next dialog.
			if (!getSupportFragmentManager().isDestroyed()) {
				showMinimizeDialog();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new Dialog(MainActivity.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.progress_dialog);
			text = (TextView) progressDialog.findViewById(R.id.text);
			text.setText("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only the first published value matters, because each publishProgress call sends one
			// step number.
			switch (values[0]) {
				case 1:
					if (stream.equals("MUSIC")) {
						text.setText("Accessing MUSIC stream...");
					} else if (stream.equals("VOICE")) {
						text.setText("Accessing VOICE stream...");
					} else if (stream.equals("RING")) {
						text.setText("Accessing RING stream...");
					} else if (stream.equals("ALARM")) {
						text.setText("Accessing ALARM stream...");
					} else if (stream.equals("ALERT")) {
						text.setText("Accessing ALERT stream...");
					} else if (stream.equals("ALL")) {
						text.setText("Accessing volume streams...");
					}
					break;
				case 2:
					if (stream.equals("MUSIC")) {
						text.setText("Increasing MUSIC volume slider");
					} else if (stream.equals("VOICE")) {
						text.setText("Increasing VOICE volume slider");
					} else if (stream.equals("RING")) {
						text.setText("Increasing RING volume slider");
					} else if (stream.equals("ALARM")) {
						text.setText("Increasing ALARM volume slider");
					} else if (stream.equals("ALERT")) {
						text.setText("Increasing ALERT volume slider");
					} else if (stream.equals("ALL")) {
						text.setText("Increasing volume sliders");
					}
					break;
				// Volumes change only in this step. It runs on the UI thread, so updating the seek
				// bars and labels here is allowed.
				case 3:
					if (stream.equals("MUSIC")) {
						boostVolumes(AudioManager.STREAM_MUSIC, musicSeekBar, textViewMusicProgress);
						vib.vibrate(20);
						text.setText("Boosting MUSIC volume");
					} else if (stream.equals("VOICE")) {
						boostVolumes(AudioManager.STREAM_VOICE_CALL, null, voiceTextProgressView);
						vib.vibrate(20);
						text.setText("Boosting VOICE volume");
					} else if (stream.equals("RING")) {
						boostVolumes(AudioManager.STREAM_RING, ringSeekBar, textViewRingProgress);
						vib.vibrate(20);
						text.setText("Boosting RING volume");
					} else if (stream.equals("ALARM")) {
						boostVolumes(AudioManager.STREAM_ALARM, alarmSeekBar, textViewAlarmProgress);
						vib.vibrate(20);
						text.setText("Boosting ALARM volume");
					} else if (stream.equals("ALERT")) {
						boostVolumes(AudioManager.STREAM_NOTIFICATION, null, textViewAlertProgress);
						vib.vibrate(20);
						text.setText("Boosting ALERT volume");
					} else if (stream.equals("ALL")) {
						boostVolumes(AudioManager.STREAM_MUSIC, musicSeekBar, textViewMusicProgress);
						boostVolumes(AudioManager.STREAM_ALARM, alarmSeekBar, textViewAlarmProgress);
						boostVolumes(AudioManager.STREAM_VOICE_CALL, null, voiceTextProgressView);
						boostVolumes(AudioManager.STREAM_RING, ringSeekBar, textViewRingProgress);
						boostVolumes(AudioManager.STREAM_NOTIFICATION, null, textViewAlertProgress);
						// The system and DTMF streams have no widgets, so both the bar and the
						// label are null.
						boostVolumes(AudioManager.STREAM_SYSTEM, null, null);
						boostVolumes(AudioManager.STREAM_DTMF, null, null);
						vib.vibrate(20);
						boostEqualizer();
						text.setText("Boosting Volumes + Android Equalizer");
					}
					break;
				case 4:
					text.setText("Volumes SAVED.\nThank you for your support!");

					break;
			}
		}

	}

	/**
	 * Sets the stream to its maximum. For example, a max of 7 leaves the bar at 7 and the label at
	 * "7/7". For music, ring and alarm, setProgress also fires the seek bar listener, which writes
	 * the same volume again. If a SecurityException occurs, the bar and label stay unchanged and a
	 * long toast is shown.
	 */
	private void boostVolumes(int stream, SeekBar bar, TextView view) {
		int streamMax = audio.getStreamMaxVolume(stream);
		try {
			audio.setStreamVolume(stream, streamMax, AudioManager.FLAG_PLAY_SOUND);

			if (bar != null) {
				bar.setProgress(streamMax);
			}
			if (view != null) {
				view.setText(streamMax + "/" + streamMax);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			Toast.makeText(MainActivity.this, "Not allowed to change Do Not Disturb state :(", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each button handler vibrates for 50 ms and starts a boost task with its own selector string.
	 */
	public void onBoostButtonClick(View v) {
		vib.vibrate(50);
		activateBoosterTask("ALL");
	}

	public void musicButtonClicked(View v) {
		vib.vibrate(50);
		activateBoosterTask("MUSIC");
	}

	public void voiceButtonClicked(View v) {
		vib.vibrate(50);
		activateBoosterTask("VOICE");
	}

	public void ringButtonClicked(View v) {
		vib.vibrate(50);
		activateBoosterTask("RING");
	}

	public void alarmButtonClicked(View v) {
		vib.vibrate(50);
		activateBoosterTask("ALARM");
	}

	public void alertButtonClicked(View v) {
		vib.vibrate(50);
		activateBoosterTask("ALERT");
	}

	/**
	 * Returns false when there is no active network, for which getActiveNetworkInfo gives null. A
	 * network that is still connecting counts as online.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dialogs are closed when the activity pauses. A running task keeps going, and its
		// onPostExecute checks whether the activity is destroyed before it shows the next dialog.
		if (progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (minimizeDialog!=null && minimizeDialog.isShowing()) {
			minimizeDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Uses APPURL and request code 0.
		mPlusOneButton.initialize(APPURL, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//replaces the default 'Back' button action
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the key. onBackPressed only calls the default behaviour.
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Shows the ad only if it has finished loading. Otherwise the call just logs, and a new load
	 * is requested only after an ad closes.
	 */
	public void showAds(){
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} else {
			Log.d("TAG", "The interstitial wasn't loaded yet.");
		}
	}

}
