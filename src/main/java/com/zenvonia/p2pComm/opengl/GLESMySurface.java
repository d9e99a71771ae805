/*
 * A GLSurfaceView that owns a FrameRenderer and feeds it camera frames. For each frame it chooses
 * between a native decode path through nvcP2PComm and the renderer's videoTexture decoder.
 * useSoftwareDecode makes that choice for both decodeFrame and saveSnapshot. The native path
 * records p2pHandle so later snapshots use the same device handle. Rendering runs in
 * RENDERMODE_WHEN_DIRTY, so frames are drawn only when a render is requested.
 */
package com.zenvonia.p2pComm.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.BitmapCache;
import com.zenvonia.p2pComm.tools.JpgConverter;

public class GLESMySurface extends GLSurfaceView
{
	public AttributeSet attributeSet=null;
	int backgroundColor = Color.WHITE;
	boolean useDefSPS=false;
	FrameRenderer renderer = null;
	public int frameWidth = 0, frameHeight = 0;
	public long p2pHandle = 0;

	public GLESMySurface(Context context)
	{
		super(context);
		initRenderer();
	}
	public GLESMySurface(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		attributeSet = attrs;
		initRenderer();
	}

	@Override
	protected void onAttachedToWindow() {
		GLLog.info("GLES", "surface onAttachedToWindow()");
		super.onAttachedToWindow();
		// setRenderer already ran in the constructor, which GLSurfaceView needs before the render
		// mode can be changed.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		GLLog.info("GLES", "surface setRenderMode RENDERMODE_WHEN_DIRTY");
	}

	void initRenderer()
	{
		// Requests an OpenGL ES 2.0 context with an 8-bit RGBA, 16-bit depth, no-stencil config.
		// If the chooser call throws, the exception is only printed.
		setEGLContextClientVersion(2);
		try
		{
			setEGLConfigChooser(8,8,8,8,16,0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		renderer = new FrameRenderer(this, 600, 800);
		renderer.setVrMode(0);
		setRenderer( renderer );

	}

	public void redraw() {
		renderer.requestRender();
	}

	public int getRenderIndex() {
		return renderer.renderIndex;
	}

	public void setRenderIndex(int id) {
		renderer.renderIndex = id;
	}

	public void setDisplayMode(int mode) {
		renderer.setVrMode(mode);
	}

	public void setUseDefSPS(boolean bUse)
	{
		useDefSPS = bUse;
	}
	public boolean getUseDefSPS()
	{
		return useDefSPS;
	}

	public void setBackGrdBitmap(Bitmap bitmap) {
	}
	public void setBackGrdColor(int color) {
		backgroundColor = color;
	}

	public int getBackGrdColor()
	{
		return backgroundColor;
	}

	public void pauseRender()
	{
		if(renderer != null) {
			renderer.resetVideo();
		}
	}

	public boolean hasPicture() {
		return renderer.hasPicture();
	}

	public void stopPlayback() {
		pauseRender();
		if(renderer!=null && renderer.videoTexture != null)
			renderer.videoTexture.resetDecoder();
	}

	public boolean saveSnapshot(String filename)
	{
		boolean rtn = false;
		// Removes any cached bitmap under this file name first, so an old copy does not hide the
		// new snapshot.
		BitmapCache.remove(filename);
		try {
			if(useSoftwareDecode()) {
				int ret = nvcP2PComm.saveP2PDevSnapshot(p2pHandle, filename, 4);
				// The native call signals success with 0, and only then is
				// JpgConverter.convertInPlace run on the file. Any exception makes the method
				// return false.
				rtn = ret == 0;
				if(rtn)
					JpgConverter.convertInPlace(filename,getContext());
			} else
				rtn = renderer.videoTexture.requestSnapshot(filename);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			rtn = false;
		}
		return rtn;
	}

	public int getBufferedCount() {
		if(renderer != null && renderer.videoTexture != null )
			return renderer.videoTexture.getPendingCount();
		return 0;
	}
	public void setFrameSize(int width, int height ) {
		frameWidth = width;
		frameHeight = height;
	}

	public void feedFrame(byte[] data) {
		if(renderer.isReady())
			renderer.queueFrame(data);
	}

	boolean useSoftwareDecode() {
		// Frames narrower than 700 px (e.g. 640x480), or a decoder that reports needsReset, go to
		// the native path; otherwise a 1280x720 frame uses the texture decoder. The width comes
		// from setFrameSize, and while it is 0 every frame goes native.
		return frameWidth < 700 || renderer.videoTexture.needsReset();
	}

	public boolean decodeFrame(byte[] frame, int skip, long handle) {
		if(renderer.videoTexture == null)
			return false;

		if(!renderer.isReady())
			return false;

		boolean rtn = false;
		if(useSoftwareDecode()) {
			p2pHandle = handle;
			nvcP2PComm.VRNDBindCamYUVTextureRender(handle, getRenderIndex());
			int ret = nvcP2PComm.P2PDevSnapshotFrameDec(handle, frameWidth, frameHeight, frame, 0);
			// A result of 1 means a picture was decoded; the renderer then gets only the frame
			// size with null planes, and a redraw is requested. The native path returns true
			// whatever the result.
			if(ret == 1) {
				renderer.onPlanarFrame(null, null, null, frameWidth, frameHeight);
				redraw();
			}
			rtn = true;
		} else {
			rtn = renderer.videoTexture.feedFrame(frame, skip, handle, frameWidth, frameHeight);
		}
		return rtn;
	}

	public boolean isBlank(byte[] frame) {
		// Throws on arrays shorter than two bytes.
		return (frame[0]== 0 || frame[1] == 0);
	}

	public void resetView() {
		if(renderer.isVrMode()) {
			renderer.switchVrMode();
		}
	}

	public void applyZoom(float rate) {
		if(renderer.isVrMode()) {
			renderer.setScaleFactor(rate);
		}
	}

}
