/*
 * Scans a barcode from the camera preview and hands its text back to the calling screen. onResume
 * forces landscape and opens the camera right away if the preview surface already exists;
 * otherwise it waits for surfaceCreated. Once the camera is open, a CaptureActivityHandler is
 * built, and getHandler exposes it. onPause stops that handler and closes the camera driver. The
 * hasSurface flag is the shared state that decides which path opens the camera. When handleDecode
 * receives a result, the screen shows the captured image, beeps and vibrates, and finishes with
 * RESULT_OK and the text under the extra "bar_code".
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.scan.CameraManager;
import com.zenvonia.p2pComm.scan.InactivityTimer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Built only after the camera opens, and set back to null in onPause. It stays null if opening
	 * failed, so getHandler can return null.
	 */
	private CaptureActivityHandler captureHandler;

	private ViewfinderView viewfinderView;
	public Toast toast;

	/**
	 * True only while the preview surface exists. surfaceCreated sets it and surfaceDestroyed
	 * clears it, which keeps the camera from being opened twice for one surface.
	 */
	private boolean hasSurface;
	/**
	 * Reset to null, along with characterSet, on every resume and passed unchanged to the handler,
	 * so format and charset choice are left to the handler.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;

	private MediaPlayer beepPlayer;

	private boolean vibrate;
	private boolean playBeep;
	private TextView resultTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_capture);

		// Must run before the CameraManager.get() calls in initCamera and onPause.
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		resultTextView = (TextView) findViewById(R.id.txtResult);

		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// After a pause where the surface survived, no surfaceCreated callback comes, so the
		// camera is opened here instead.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent and vibrate ringer modes suppress the beep only; vibrate stays true either way.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (captureHandler != null) {
			// The handler is stopped before the driver closes below and is set to null, so the
			// next initCamera builds a fresh one.
			captureHandler.quitSynchronously();
			captureHandler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder, this);
		} catch (Exception e) {
			showToast(getResources().getString(R.string.str_camera_callfail));
			return;
		}
		if (captureHandler == null) {
			captureHandler = new CaptureActivityHandler(this, decodeFormats, characterSet);
		}
	}

	/**
	 * Reuses a single Toast, so a new message replaces the text of one still showing instead of
	 * queueing behind it.
	 */
	public void showToast(String s){
		if(toast == null)
		toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		else
		toast.setText(s);
		toast.show();
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return captureHandler;
	}

	public void drawViewfinder() {
		viewfinderView.clearOverlayBitmap();
	}

	/**
	 * Returns at once after finish(); the target class in the intent only labels the result data
	 * for the caller.
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		viewfinderView.setOverlayBitmap(barcode);
		playBeepSoundAndVibrate();

		Intent intent = new Intent(this, CamDetailActivity.class);
		intent.putExtra("bar_code", result.getText());
		this.setResult(RESULT_OK, intent);
		finish();
	}

	private void initBeepSound() {
		// The player is created once and kept across resumes. If it was skipped because the ringer
		// was not normal, a later resume in normal mode creates it.
		if (playBeep && beepPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			beepPlayer = new MediaPlayer();
			beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			beepPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				beepPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				beepPlayer.setVolume(0.10f, 0.10f);
				beepPlayer.prepare();
			} catch (IOException e) {
				// With the player set to null, playBeepSoundAndVibrate skips the beep but still
				// vibrates.
				beepPlayer = null;
			}
		}
	}

	/**
	 * Vibration length in milliseconds.
	 */
	private static final long VIBRATE_DURATION = 200L;

	private void playBeepSoundAndVibrate() {
		if (playBeep && beepPlayer != null) {
			beepPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	// Rewinds the beep so it can be played again
	private final OnCompletionListener beepListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

}
