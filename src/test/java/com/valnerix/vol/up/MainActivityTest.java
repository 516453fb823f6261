/*
 * Drives MainActivity under Robolectric and checks that the audio service's streams stay in step
 * with the screen's labels, sliders, dialogs, toasts, vibration, equalizer and ads. Each test
 * starts from setUp, which fixes known volumes before the activity is built, so the screen reads
 * those values as it starts. The boost runs as an AsyncTask whose background stage waits in
 * boostThread until runBoost drains it and idles the main looper, so a test can look at the
 * progress dialog first. Two nested shadows take the place of Android parts: one keeps the
 * equalizer the app builds and gives its bands a range, and the other refuses the ring stream at
 * its max.
 */
package com.valnerix.vol.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;

import java.nio.ByteBuffer;
import java.util.Optional;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowKeptEqualizer.class)
public class MainActivityTest {

	/**
	 * Keeps the equalizer that the app makes, which Robolectric does not record on SDK 35, and gives
	 * its bands a device's range of -15 to +15 dB, where Robolectric gives none.
	 */
	@Implements(Equalizer.class)
	public static class ShadowKeptEqualizer extends ShadowEqualizer {
		/**
		 * Static so tests can read it without a handle on the app's code; setUp clears it, so null
		 * after a boost means no equalizer was built.
		 */
		static Equalizer made;
		/**
		 * Robolectric injects the real Equalizer this shadow is attached to.
		 */
		@RealObject private Equalizer realEqualizer;

		@Implementation
		protected void __constructor__(int priority, int audioSession) {
			// The real constructor runs first, so the object is fully built before it is recorded;
			// if several are built, the last one wins.
			Shadow.invokeConstructor(Equalizer.class, realEqualizer,
					ClassParameter.from(int.class, priority), ClassParameter.from(int.class, audioSession));
			made = realEqualizer;
		}

		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
			// Matches the level-range query by comparing byte buffers, which are equal only when
			// their remaining bytes hold the same encoded parameter id.
			if (parameter.equals(ByteBuffer.wrap(AudioEffect.intToByteArray(Equalizer.PARAM_LEVEL_RANGE)))) {
				// Answers with two shorts, -1500 then 1500; the boost-all test expects every band
				// at 1500, the top of this range.
				return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(
						AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))));
			}
			// Every other parameter keeps Robolectric's own answer.
			return super.getDefaultParameter(parameter);
		}
	}

	/** Refuses the ring stream's changes, as Android does when they would alter Do Not Disturb. */
	@Implements(AudioManager.class)
	public static class ShadowDoNotDisturbAudioManager extends ShadowAudioManager {
		@Implementation
		@Override
		protected void setStreamVolume(int stream, int volume, int flags) {
			// Only a ring volume equal to the stream's max is refused, so setUp's ring values of 1
			// and 4 still go through under this shadow; other streams are never refused.
			if (stream == AudioManager.STREAM_RING && volume == getStreamMaxVolume(stream)) {
				throw new SecurityException("Not allowed to change Do Not Disturb state");
			}
			super.setStreamVolume(stream, volume, flags);
		}
	}

	/**
	 * The streams that setUp lowers and that the boost-all test expects at their max.
	 */
	private static final int[] SEVEN_STREAMS = {AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM,
			AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION,
			AudioManager.STREAM_SYSTEM, AudioManager.STREAM_DTMF};

	private final Context context = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	/**
	 * Holds AsyncTask background work until a test calls runAll.
	 */
	private final PausedExecutorService boostThread = new PausedExecutorService();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// Must happen before the activity is built, so any task the activity starts lands in
		// boostThread.
		ShadowPausedAsyncTask.overrideExecutor(boostThread);
		// The field is static, so without this reset an earlier test's equalizer would carry over.
		ShadowKeptEqualizer.made = null;
		for (int stream : SEVEN_STREAMS) {
			// Every stream starts at 1; music and ring then get distinct values, so a test can
			// tell which streams a boost touched.
			audio.setStreamVolume(stream, 1, 0);
		}
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
		// Built only after the volumes are set, because the screen reads them while it starts.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void startShowsEachStreamInTheFontAndInitialisesPlusOne() {
		// Voice call and notification pass 0 as the slider id, so only their volume and label are
		// checked.
		assertStream(AudioManager.STREAM_MUSIC, 7, R.id.textViewMusicProgress, R.id.musicSeekBar);
		assertStream(AudioManager.STREAM_RING, 4, R.id.textViewRingProgress, R.id.ringSeekBar);
		assertStream(AudioManager.STREAM_ALARM, 1, R.id.textViewAlarmProgress, R.id.alarmSeekBar);
		assertStream(AudioManager.STREAM_VOICE_CALL, 1, R.id.voiceTextProgressView, 0);
		assertStream(AudioManager.STREAM_NOTIFICATION, 1, R.id.textViewAlertProgress, 0);
		for (int id : new int[] {R.id.textViewMusic, R.id.voiceTextProgressView, R.id.textViewAlarmBar, R.id.buttonBoost}) {
			Typeface font = ((TextView) activity.findViewById(id)).getTypeface();
			// The family name recorded by Robolectric's typeface shadow is the asset path the font
			// was loaded from.
			assertEquals("fonts/neris_semibold.otf", ((ShadowTypeface) Shadow.extract(font)).getFontDescription().getFamilyName());
		}

		PlusOneButton plusOne = (PlusOneButton) activity.findViewById(R.id.plus_one_button);
		assertEquals("https://play.google.com/store/apps/details?id=com.valnerix.vol.up", plusOne.getUrl());
		assertEquals(0, plusOne.getActivityRequestCode());
	}

	@Test
	public void draggingASliderSetsItsStreamAndLabelAndVibratesOnRelease() {
		SeekBar ring = (SeekBar) activity.findViewById(R.id.ringSeekBar);
		// The touch callbacks are called by hand, because setProgress alone reports only a
		// progress change, not the start or stop of tracking.
		SeekBar.OnSeekBarChangeListener touch = shadowOf(ring).getOnSeekBarChangeListener();
		touch.onStartTrackingTouch(ring);
		ring.setProgress(2);
		touch.onStopTrackingTouch(ring);

		assertStream(AudioManager.STREAM_RING, 2, R.id.textViewRingProgress, R.id.ringSeekBar);
		// The vibrator shadow reports the length of the last vibration, here 20 ms for a slider
		// release.
		assertEquals(20, vibration());
	}

	@Test
	public void boostAllRaisesEveryStreamAndTheEqualizerThenTheOkShowsTheAd() {
		activity.findViewById(R.id.buttonBoost).performClick();
		// The click vibrates for 50 ms and shows the progress dialog before any background work,
		// since boostThread has not run yet.
		assertEquals(50, vibration());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("Loading...", text(progress, R.id.text));

		Dialog done = runBoost();
		assertFalse(progress.isShowing());
		// The progress dialog is dismissed but keeps the finished text written into it.
		assertEquals("Volumes SAVED.\nThank you for your support!", text(progress, R.id.text));
		for (int stream : SEVEN_STREAMS) {
			assertEquals(audio.getStreamMaxVolume(stream), audio.getStreamVolume(stream));
		}
		assertStream(AudioManager.STREAM_MUSIC, -1, R.id.textViewMusicProgress, R.id.musicSeekBar);
		assertStream(AudioManager.STREAM_RING, -1, R.id.textViewRingProgress, R.id.ringSeekBar);
		assertStream(AudioManager.STREAM_ALARM, -1, R.id.textViewAlarmProgress, R.id.alarmSeekBar);
		assertStream(AudioManager.STREAM_VOICE_CALL, -1, R.id.voiceTextProgressView, 0);
		assertStream(AudioManager.STREAM_NOTIFICATION, -1, R.id.textViewAlertProgress, 0);
		// Set by the kept-equalizer shadow when the boost builds an equalizer.
		Equalizer equalizer = ShadowKeptEqualizer.made;
		assertTrue(equalizer.getEnabled());
		for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
			assertEquals(1500, equalizer.getBandLevel(band));
		}

		assertEquals("Great! You phone volume's have been Boosted!", text(done, R.id.dialog_text));
		done.findViewById(R.id.button_dialog_right).performClick();
		assertFalse(done.isShowing());
		// The ad closed by the OK loads the next one, so a later call shows it again.
		activity.showAds();
		// InterstitialAd logs once per show, and only when loaded, so two entries mean the ad
		// shown on OK was loaded and shown again here.
		assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size());
	}

	@Test
	public void boostOneStreamRaisesOnlyThatStream() {
		// The voice button boosts a single stream through the same task as boost-all.
		activity.findViewById(R.id.buttonVoice).performClick();
		runBoost();

		assertStream(AudioManager.STREAM_VOICE_CALL, -1, R.id.voiceTextProgressView, 0);
		assertStream(AudioManager.STREAM_MUSIC, 7, R.id.textViewMusicProgress, R.id.musicSeekBar);
		// Notification and system keep setUp's 1, and no equalizer is built, so made stays null.
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
		assertNull(ShadowKeptEqualizer.made);
	}

	@Test
	@Config(shadows = ShadowDoNotDisturbAudioManager.class)
	public void aRefusedStreamIsToldAndTheOthersAreStillBoosted() {
		activity.findViewById(R.id.buttonBoost).performClick();
		runBoost();

		// The toast shows the refusal's message with " :(" added.
		assertEquals("Not allowed to change Do Not Disturb state :(", ShadowToast.getTextOfLatestToast());
		// Ring keeps setUp's 4, while notification and DTMF still reach their max, so one refused
		// stream does not stop the others.
		assertStream(AudioManager.STREAM_RING, 4, R.id.textViewRingProgress, R.id.ringSeekBar);
		assertStream(AudioManager.STREAM_NOTIFICATION, -1, R.id.textViewAlertProgress, 0);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_DTMF), audio.getStreamVolume(AudioManager.STREAM_DTMF));

		// Dragging the refused stream's slider is told too, and its label keeps the volume.
		int toasts = ShadowToast.shownToastCount();
		SeekBar ring = (SeekBar) activity.findViewById(R.id.ringSeekBar);
		// Setting the slider from code still reaches its listener, which tries the refused max and
		// shows one more toast.
		ring.setProgress(ring.getMax());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals("4/" + ring.getMax(), ((TextView) activity.findViewById(R.id.textViewRingProgress)).getText().toString());
	}

	@Test
	public void shareOpensAChooserOnlyWhenOnline() {
		activity.findViewById(R.id.buttonShare).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.valnerix.vol.up"));

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the device look offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.findViewById(R.id.buttonShare).performClick();
		assertEquals("No internet connection available!", ShadowToast.getTextOfLatestToast());
		// Offline, no chooser is started at all.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void pauseDismissesBothDialogsAndBackClosesTheScreen() {
		// The alert button starts a one-stream boost, so its progress dialog stays up until the
		// background stage runs.
		activity.findViewById(R.id.buttonAlert).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Pausing must dismiss the progress dialog, and, after resume and the boost, the done
		// dialog as well.
		controller.pause();
		assertFalse(progress.isShowing());
		controller.resume();
		Dialog done = runBoost();
		controller.pause();
		assertFalse(done.isShowing());

		controller.resume();
		activity.findViewById(R.id.buttonAlert).performClick();
		Dialog closing = ShadowDialog.getLatestDialog();
		// Back is consumed, returning true, and finishes the activity while a boost is still
		// pending.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
		// A boost that outlives its screen shows no dialog on the destroyed screen.
		controller.pause().stop().destroy();
		boostThread.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is still the progress dialog shown before the destroy, so the
		// finishing stage added none.
		assertEquals(closing, ShadowDialog.getLatestDialog());
	}

	/** Runs the boost task's stages and returns the dialog that follows the progress dialog. */
	private Dialog runBoost() {
		// The background stage runs first; its result is posted to the main looper, and idle then
		// runs it to show the next dialog.
		boostThread.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog done = ShadowDialog.getLatestDialog();
		// Fails here if the boost never reached its finishing dialog.
		assertTrue(done.isShowing());
		return done;
	}

	/** A volume of -1 stands for the stream's max. */
	private void assertStream(int stream, int volume, int labelId, int seekBarId) {
		int max = audio.getStreamMaxVolume(stream);
		int expected = volume < 0 ? max : volume;
		assertEquals(expected, audio.getStreamVolume(stream));
		// Labels read the volume, a slash, then the max; with a max of 15, music at 7 reads
		// "7/15".
		assertEquals(expected + "/" + max, ((TextView) activity.findViewById(labelId)).getText().toString());
		// A slider id of 0 skips the slider checks.
		if (seekBarId != 0) {
			SeekBar bar = (SeekBar) activity.findViewById(seekBarId);
			assertEquals(max, bar.getMax());
			assertEquals(expected, bar.getProgress());
		}
	}

	private long vibration() {
		// Robolectric's vibrator shadow gives the duration of the most recent vibrate call.
		return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	private static String text(Dialog dialog, int id) {
		// Reads a TextView inside a dialog by id; the view must exist in that dialog.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
