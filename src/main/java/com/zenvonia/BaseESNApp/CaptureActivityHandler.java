/*
 * Runs CaptureActivity's barcode scan. The constructor sets up a MultiFormatReader, starts a
 * decode HandlerThread, starts the camera preview and asks for the first frame. Each frame reaches
 * decodeHandler as MSG_DECODE. decode posts either a success with a thumbnail or a failure back to
 * this handler on the UI thread. A failure asks for the next frame, so only one frame is decoded
 * at a time. running gates both replies and is cleared by the first result or by
 * quitSynchronously.
 */
package com.zenvonia.BaseESNApp;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zenvonia.p2pComm.scan.CameraManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the scan of CaptureActivity: preview frames are decoded one at a time on a decode thread
 * until a code is found, which goes to activity.handleDecode on the UI thread.
 */
public final class CaptureActivityHandler extends Handler {

	private static final int MSG_DECODE = 1;
	private static final int MSG_DECODE_SUCCEEDED = 2;
	private static final int MSG_DECODE_FAILED = 3;
	private static final String BARCODE_BITMAP = "barcode_bitmap";

	private final CaptureActivity activity;
	private final MultiFormatReader reader;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	/**
	 * Only touched on the UI thread. Once false, no more frames are requested and no result is
	 * delivered.
	 */
	private boolean running;

	/**
	 * Without formats only QR codes are looked for; characterSet may be null.
	 */
	public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;

		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = new Vector<BarcodeFormat>();
			decodeFormats.add(BarcodeFormat.QR_CODE);
		}
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		// Points the reader finds while decoding are passed to the viewfinder view for drawing.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ViewfinderCallback(activity.getViewfinderView()));
		reader = new MultiFormatReader();
		reader.setHints(hints);

		decodeThread = new HandlerThread("QRDecode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_DECODE) {
					// arg1 and arg2 are read as the frame's width and height.
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};

		running = true;
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_DECODE_SUCCEEDED:
				// Clearing running here means a second success already in the queue is dropped, so
				// handleDecode runs at most once.
				if (running) {
					running = false;
					Bitmap barcode = msg.getData().getParcelable(BARCODE_BITMAP);
					activity.handleDecode((Result) msg.obj, barcode);
				}
				break;
			case MSG_DECODE_FAILED:
				if (running) {
					// Only after the previous frame is done is the next one requested, which keeps
					// decoding to one frame at a time.
					CameraManager.get().requestPreviewFrame(decodeHandler, MSG_DECODE);
				}
				break;
		}
	}

	/**
	 * Stops the preview and waits for the decode thread to end; no result is delivered after it.
	 */
	public void quitSynchronously() {
		running = false;
		CameraManager.get().stopPreview();
		decodeThread.quit();
		try {
			// Waits at most 500 ms. A decode still running may post afterwards, but running is
			// already false, so that reply is ignored.
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// the thread ends by itself
		}
		// Drops replies already queued so none reach the activity after it stops.
		removeMessages(MSG_DECODE_SUCCEEDED);
		removeMessages(MSG_DECODE_FAILED);
	}

	private void restartPreviewAndDecode() {
		CameraManager.get().requestPreviewFrame(decodeHandler, MSG_DECODE);
		activity.drawViewfinder();
	}

	// On the decode thread.
	private void decode(byte[] data, int width, int height) {
		Result result = null;
		PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
		if (source != null) {
			try {
				result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
				// no code in this frame
			} finally {
				// Runs after every attempt, found or not, before the reader is used again.
				reader.reset();
			}
		}
		if (result != null) {
			Message message = obtainMessage(MSG_DECODE_SUCCEEDED, result);
			Bundle bundle = new Bundle();
			// The thumbnail is rendered from the same luminance source the code was found in.
			bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(source.renderThumbnail(),
					source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
			message.setData(bundle);
			message.sendToTarget();
		} else {
			sendEmptyMessage(MSG_DECODE_FAILED);
		}
	}
}
