/*
 * Owns one process-wide Camera for QR scanning, created once by init and fetched with get.
 * openDriver opens the camera on a surface, records the screen size and picks preview parameters.
 * After startPreview, requestPreviewFrame hands over one frame per request, so the handler must
 * ask again for each further frame. getFramingRect and buildLuminanceSource share the screen size
 * and a cached square, which keeps the square on screen and the region cut from a frame in step.
 * closeDriver drops the camera and that square, so the next openDriver starts afresh.
 */
package com.zenvonia.p2pComm.scan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * The camera of the QR scanner: opens it on the preview surface, hands single preview frames to
 * a decode handler and gives the framing square, on screen and in the preview.
 */
public final class CameraManager {

	/**
	 * Set once by init; get returns null until init has run.
	 */
	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	private final Point screenSize = new Point();
	private Point previewSize;
	private Rect framingRect;
	private boolean previewing;

	/**
	 * A second call keeps the first instance and ignores the new context.
	 */
	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.context = context;
	}

	/**
	 * Does nothing when the camera is already open, so a repeated call keeps the current settings.
	 * The screen size must be read before configure, because configure measures the preview sizes
	 * against it.
	 */
	public void openDriver(SurfaceHolder holder, Activity activity) throws IOException {
		if (camera == null) {
			// Camera.open returns null on a device with no back-facing camera, and that case is
			// reported as an IOException.
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no back-facing camera");
			}
			camera.setPreviewDisplay(holder);
			activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
			configure();
		}
	}

	/**
	 * Also clears previewing and the cached framing square, so startPreview and getFramingRect
	 * start over after the next openDriver.
	 */
	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
			framingRect = null;
		}
	}

	// Picks the supported preview size nearest to the screen, and continuous focus when there is
	// one.
	private void configure() {
		Camera.Parameters params = camera.getParameters();
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		if (sizes != null) {
			Camera.Size best = null;
			long bestDiff = Long.MAX_VALUE;
			for (Camera.Size s : sizes) {
				// Adds the width gap and the height gap; e.g. against a 1920x1080 screen, 1280x720
				// scores 1000 and 1920x1080 scores 0. The strict < keeps the first of equal
				// scores.
				long diff = Math.abs(s.width - screenSize.x) + Math.abs(s.height - screenSize.y);
				if (diff < bestDiff) {
					bestDiff = diff;
					best = s;
				}
			}
			if (best != null) {
				params.setPreviewSize(best.width, best.height);
			}
		}
		List<String> focusModes = params.getSupportedFocusModes();
		if (focusModes != null) {
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
		}
		camera.setParameters(params);
		// Read back after setParameters, so previewSize holds the size the camera reports, which
		// is the size every frame message carries.
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewSize = new Point(size.width, size.height);
	}

	public void startPreview() {
		// The previewing flag keeps a repeated call from starting the preview twice;
		// requestPreviewFrame checks the same flag.
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// Clears any pending one-shot callback, so no frame reaches the handler after the
			// preview stops.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * The next preview frame is sent to handler as message `what`, with the frame bytes as obj and
	 * the preview width and height as arg1 and arg2.
	 */
	public void requestPreviewFrame(final Handler handler, final int what) {
		// When the camera is closed or not previewing, the request is dropped and no message is
		// sent.
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera cam) {
					// Width and height come from previewSize set in configure, not from the frame
					// itself.
					handler.obtainMessage(what, previewSize.x, previewSize.y, data).sendToTarget();
				}
			});
		}
	}

	/**
	 * The centred scan square on screen, 5/8 of the shorter screen side; null while the camera is
	 * closed.
	 */
	public Rect getFramingRect() {
		if (camera == null) {
			return null;
		}
		// Built once and cached until closeDriver; e.g. a 1080x1920 screen gives side 675, left
		// 202 and top 622.
		if (framingRect == null) {
			int side = Math.min(screenSize.x, screenSize.y) * 5 / 8;
			int left = (screenSize.x - side) / 2;
			int top = (screenSize.y - side) / 2;
			framingRect = new Rect(left, top, left + side, top + side);
		}
		return framingRect;
	}

	/**
	 * The part of a preview frame under the framing square, as zxing input; null while the camera
	 * is closed.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect frame = getFramingRect();
		// A zero screen size would make the divisions below fail, so it returns null instead.
		if (frame == null || screenSize.x == 0 || screenSize.y == 0) {
			return null;
		}
		// Scales each edge from screen pixels to frame pixels, axis by axis, multiplying before
		// dividing; e.g. a 1080x1920 screen and a 1920x1080 frame turn left 202 into 359 and top
		// 622 into 349.
		Rect rect = new Rect(frame.left * width / screenSize.x, frame.top * height / screenSize.y,
				frame.right * width / screenSize.x, frame.bottom * height / screenSize.y);
		// false asks zxing not to mirror the image horizontally.
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
				rect.width(), rect.height(), false);
	}
}
