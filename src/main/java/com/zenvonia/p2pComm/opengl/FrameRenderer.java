/*
 * Feeds the native renderer slot renderIndex from three picture sources and then calls its draw.
 * The GL thread runs onSurfaceCreated, onSurfaceChanged and onDrawFrame, while other threads only
 * set volatile flags (vrModeChanged, textureUpdated, hasPicture) or fill pendingImage, and
 * onDrawFrame consumes these so that texture work stays on the GL thread. When enableDecoder is
 * set, onSurfaceCreated also makes a SurfaceTexture and an H264Decoder that write into the
 * external texture. After each draw, a pending decoder snapshot is read back from the frame buffer
 * and saved.
 */
package com.zenvonia.p2pComm.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.view.Surface;

import com.zenvonia.p2pComm.nvcP2PComm;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of GLESMySurface. Drawing, VR projection and gestures are done by the native renderer
 * slot `renderIndex` (nvcP2PComm.VRND*); this class hands it the picture: the camera's YUV render bound
 * by the view (software decoding), the hardware decoder's external texture, or an image frame.
 */
public class FrameRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener
{
	/**
	 * Hardware decoding was chosen at start-up (P2PCommSev); without it no decoder is made.
	 */
	public static boolean enableDecoder = false;

	/**
	 * Render slot of the native renderer that draws this view.
	 */
	public int renderIndex = 0;
	/**
	 * Scroll axis lock of the VR gestures: 0 none, 1 horizontal, 2 vertical.
	 */
	public int mode = 0;
	/**
	 * Made only in onSurfaceCreated when enableDecoder is set, and replaced on every new GL
	 * context; null means no hardware decoding.
	 */
	H264Decoder videoTexture = null;

	private final GLESMySurface view;
	/**
	 * Last surface size: onDrawFrame passes it to a newly chosen slot, and saveFrame reads back
	 * this many pixels.
	 */
	private int surfaceWidth, surfaceHeight;
	// Slot that got the surface calls; another index set by the view gets them on the next draw.
	private int createdIndex = -1;
	private volatile int vrMode = 0;
	private volatile boolean vrModeChanged = true;
	private volatile boolean surfaceReady = false;
	private volatile boolean hasPicture = false;
	private volatile boolean textureUpdated = false;
	/**
	 * Latest JPEG not yet drawn, guarded by this; a newer frame replaces an undrawn one.
	 */
	private byte[] pendingImage = null;
	private SurfaceTexture surfaceTexture = null;
	private Surface videoSurface = null;
	private int extTexture = 0, imageTexture = 0;

	public FrameRenderer(GLESMySurface view, int width, int height)
	{
		this.view = view;
		surfaceWidth = width;
		surfaceHeight = height;
	}

	/**
	 * 0 normal view; 1, 2, 3 the VR camera mounted on the ceiling, wall or desk.
	 */
	public void setVrMode(int mode)
	{
		// Sent to the native slot on the next draw, on the GL thread.
		vrMode = mode;
		vrModeChanged = true;
	}

	public boolean isVrMode()
	{
		return vrMode != 0;
	}

	public void switchVrMode()
	{
		nvcP2PComm.VRNDSwitchVRMode(renderIndex);
	}

	public void setScaleFactor(float scale)
	{
		nvcP2PComm.VRNDsetScaleFactor(renderIndex, scale);
	}

	public float getScaleFactor()
	{
		return nvcP2PComm.VRNDgetScaleFactor(renderIndex);
	}

	public boolean isLenShowMode1()
	{
		return nvcP2PComm.VRNDGetLenShowMode(renderIndex) == 1;
	}

	public boolean isLenShowMode2()
	{
		return nvcP2PComm.VRNDGetLenShowMode(renderIndex) == 2;
	}

	public boolean isLenShowMode3()
	{
		return nvcP2PComm.VRNDGetLenShowMode(renderIndex) == 3;
	}

	public int getLenShowStatus()
	{
		return nvcP2PComm.VRNDGetLenShowStatus(renderIndex);
	}

	public int getCameraType()
	{
		return nvcP2PComm.VRNDGetCameraType(renderIndex);
	}

	public void onSingleTapUp(int x, int y)
	{
		nvcP2PComm.VRNDonSingleTapUp(renderIndex, x, y);
	}

	public void onScroll(float dx, float dy)
	{
		nvcP2PComm.VRNDonScroll(renderIndex, dx, dy);
	}

	public void requestRender()
	{
		view.requestRender();
	}

	/**
	 * Called by the view's refresh timer: redraws while there is a picture, so gestures and
	 * new pictures show.
	 */
	public void requestFrame()
	{
		if (surfaceReady && hasPicture)
			view.requestRender();
	}

	public void resetVideo()
	{
		// Cleared first so that requestFrame stops redrawing; the undrawn image is dropped so no
		// old picture comes back after the reset.
		hasPicture = false;
		synchronized (this) {
			pendingImage = null;
		}
		nvcP2PComm.VRNDResetVideo(renderIndex);
	}

	/**
	 * True once a picture has arrived since the last resetVideo().
	 */
	public boolean hasPicture()
	{
		return hasPicture;
	}

	/**
	 * True once the GL surface exists.
	 */
	public boolean isReady()
	{
		return surfaceReady;
	}

	/**
	 * An image frame (JPEG); only the latest one is drawn.
	 */
	public void queueFrame(byte[] data)
	{
		synchronized (this) {
			pendingImage = data;
		}
		hasPicture = true;
		// Drawing must happen on the GL thread, so this only asks for a draw.
		view.requestRender();
	}

	/**
	 * A picture was decoded into the camera's YUV render (bound with VRNDBindCamYUVTextureRender),
	 * where the native renderer takes it; planes passed as null are not needed.
	 */
	public void onPlanarFrame(byte[] y, byte[] u, byte[] v, int width, int height)
	{
		// Only records that a picture exists, so that requestFrame starts redrawing; the planes
		// are not read here.
		hasPicture = true;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture st)
	{
		// Called off the GL thread, so the texture is only flagged here; updateTexImage needs the
		// GL context and runs in onDrawFrame.
		textureUpdated = true;
		hasPicture = true;
		view.requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Textures are made first because the SurfaceTexture below is bound to extTexture; both
		// use linear filtering and edge clamping.
		int[] tex = new int[2];
		GLES20.glGenTextures(2, tex, 0);
		extTexture = tex[0];
		imageTexture = tex[1];
		setupTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, extTexture);
		setupTexture(GLES20.GL_TEXTURE_2D, imageTexture);

		// A new GL context: the decoder must draw into a surface of the new texture.
		if (videoTexture != null)
			videoTexture.resetDecoder();
		if (videoSurface != null)
			videoSurface.release();
		if (surfaceTexture != null)
			surfaceTexture.release();
		// Cleared so that, without enableDecoder, nothing from the old context is kept.
		videoTexture = null;
		videoSurface = null;
		surfaceTexture = null;
		if (enableDecoder) {
			surfaceTexture = new SurfaceTexture(extTexture);
			surfaceTexture.setOnFrameAvailableListener(this);
			videoSurface = new Surface(surfaceTexture);
			videoTexture = new H264Decoder(videoSurface);
		}

		// createdIndex records which slot got the surface call, so onDrawFrame does not repeat it;
		// setting vrModeChanged makes the next draw send the scale mode to that slot.
		nvcP2PComm.VRNDonSurfaceCreated(renderIndex);
		createdIndex = renderIndex;
		vrModeChanged = true;
		surfaceReady = true;
		GLLog.info("GLES", "renderer onSurfaceCreated, slot " + renderIndex);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		surfaceWidth = width;
		surfaceHeight = height;
		GLES20.glViewport(0, 0, width, height);
		nvcP2PComm.VRNDonSurfaceChanged(renderIndex, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		// The view may switch renderIndex between draws; the new slot then gets the surface calls,
		// with the stored size, before it draws.
		if (renderIndex != createdIndex) {
			nvcP2PComm.VRNDonSurfaceCreated(renderIndex);
			nvcP2PComm.VRNDonSurfaceChanged(renderIndex, surfaceWidth, surfaceHeight);
			createdIndex = renderIndex;
			vrModeChanged = true;
		}
		// The flag is cleared before the call, so a setVrMode that arrives meanwhile is kept for
		// the next draw.
		if (vrModeChanged) {
			vrModeChanged = false;
			nvcP2PComm.VRNDsetVideoScaleMode(renderIndex, vrMode);
		}

		if (textureUpdated && surfaceTexture != null) {
			textureUpdated = false;
			surfaceTexture.updateTexImage();
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, extTexture);
			// Shows the centred square of the decoded frame: a 1920x1080 frame gives size 1080 at
			// x 420, y 0.
			int size = Math.min(view.frameWidth, view.frameHeight);
			nvcP2PComm.VRNDUpdateExtTextureShow(renderIndex, (view.frameWidth - size) / 2,
					(view.frameHeight - size) / 2, size);
		}

		byte[] image;
		// Taken and cleared under the lock, so each image is drawn once and an image queued
		// meanwhile waits for the next draw.
		synchronized (this) {
			image = pendingImage;
			pendingImage = null;
		}
		if (image != null)
			showImage(image);

		int bg = view.getBackGrdColor();
		// Clears to the view's background colour, fully opaque, before the native renderer draws.
		GLES20.glClearColor(Color.red(bg) / 255.0f, Color.green(bg) / 255.0f, Color.blue(bg) / 255.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		nvcP2PComm.VRNDonDrawFrame(renderIndex);

		// Checked after drawing, so the saved snapshot is the frame just drawn; the decoder hands
		// out each file name only once.
		if (videoTexture != null) {
			String file = videoTexture.takeSnapshotFile();
			if (file != null)
				saveFrame(file);
		}
	}

	private void setupTexture(int target, int texture)
	{
		GLES20.glBindTexture(target, texture);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	// Loads an image frame into the image texture and tells the native renderer its shown part:
	// the centred square (the lens circle of a VR camera).
	private void showImage(byte[] data)
	{
		// Data that cannot be decoded is dropped without touching the texture.
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bmp == null)
			return;
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTexture);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
		int size = Math.min(bmp.getWidth(), bmp.getHeight());
		nvcP2PComm.VRNDUpdateImageTextureShow(renderIndex, (bmp.getWidth() - size) / 2,
				(bmp.getHeight() - size) / 2, size);
		// The pixels are in the texture now, so the bitmap is freed at once.
		bmp.recycle();
	}

	// Saves what was just drawn as a JPEG file (the hardware decoder's snapshot).
	private void saveFrame(String file)
	{
		// Four bytes per RGBA pixel: a 1080x1920 surface needs 8294400 bytes.
		ByteBuffer buf = ByteBuffer.allocateDirect(surfaceWidth * surfaceHeight * 4);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		GLES20.glReadPixels(0, 0, surfaceWidth, surfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
		buf.rewind();
		Bitmap bmp = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(buf);
		// GL rows start at the bottom.
		Matrix flip = new Matrix();
		flip.preScale(1.0f, -1.0f);
		// Makes a copy flipped top to bottom; both bitmaps are recycled after the file is written.
		Bitmap out = Bitmap.createBitmap(bmp, 0, 0, surfaceWidth, surfaceHeight, flip, false);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// Writes at quality 90; a write error is logged and the snapshot is lost, and drawing
			// goes on unaffected.
			out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		} catch (Exception e) {
			GLLog.error("GLES", "snapshot failed: " + e);
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				GLLog.error("GLES", "snapshot close failed: " + e);
			}
		}
		bmp.recycle();
		out.recycle();
	}
}
