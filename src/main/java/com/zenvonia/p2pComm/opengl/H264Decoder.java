/*
 * Wraps one MediaCodec H.264 decoder whose output is rendered straight to the given Surface.
 * feedFrame creates or restarts the codec as needed, queues the frame and drains the finished
 * pictures. The public methods are synchronized, so the feeding thread and the GL thread
 * (resetDecoder, takeSnapshotFile) do not interleave. After a codec error, decoding stops until
 * resetDecoder.
 */
package com.zenvonia.p2pComm.opengl;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Hardware H.264 decoding with MediaCodec. Decoded pictures go to the surface given at
 * construction, which feeds the renderer's external texture.
 */
public class H264Decoder
{
	private static final String MIME_TYPE = "video/avc";
	private static final long INPUT_TIMEOUT_US = 10000;

	private final Surface surface;
	private MediaCodec codec = null;
	private int width = 0, height = 0;
	private long handle = 0;
	private boolean failed = false;
	private int pendingCount = 0;
	private String snapshotFile = null;

	public H264Decoder(Surface surface)
	{
		this.surface = surface;
	}

	/**
	 * True when the device has an H.264 decoder other than the platform's software ones.
	 */
	public static boolean isHardwareSupported()
	{
		for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if (info.isEncoder())
				continue;
			String name = info.getName();
			// Names with these prefixes are the platform's software codecs, so they do not count.
			if (name.startsWith("OMX.google.") || name.startsWith("c2.android."))
				continue;
			for (String type : info.getSupportedTypes()) {
				if (type.equalsIgnoreCase(MIME_TYPE))
					return true;
			}
		}
		return false;
	}

	/**
	 * Queues one H.264 frame; a new size or camera handle restarts the codec. pts only orders the
	 * output. Returns false when the frame was not taken; after a codec error needsReset() is true
	 * until resetDecoder().
	 */
	public synchronized boolean feedFrame(byte[] frame, int pts, long handle, int w, int h)
	{
		if (failed || frame == null || frame.length == 0)
			return false;
		try {
			// A new size or camera needs a codec configured for it; release() also zeroes
			// pendingCount.
			if (codec == null || w != width || h != height || handle != this.handle) {
				release();
				MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, w, h);
				codec = MediaCodec.createDecoderByType(MIME_TYPE);
				codec.configure(format, surface, null, 0);
				codec.start();
				width = w;
				height = h;
				this.handle = handle;
			}
			// Waits up to 10 ms (10000 µs) for an input buffer. If none frees up, finished output
			// is drained and this frame is dropped.
			int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
			if (index < 0) {
				drainOutput();
				return false;
			}
			ByteBuffer buffer = codec.getInputBuffers()[index];
			buffer.clear();
			buffer.put(frame);
			// pts is taken as milliseconds, so pts 40 becomes 40000 µs.
			codec.queueInputBuffer(index, 0, frame.length, pts * 1000L, 0);
			pendingCount++;
			drainOutput();
			return true;
		} catch (Exception e) {
			GLLog.error("H264Decoder", "decode failed: " + e);
			// Further frames are refused until resetDecoder clears failed.
			failed = true;
			release();
			return false;
		}
	}

	// Sends every finished picture to the surface.
	private void drainOutput()
	{
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int index;
		// A timeout of 0 never blocks. Format and buffer change codes are negative and are skipped
		// until the codec has no more output.
		while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
			if (index >= 0) {
				// true sends the picture to the surface instead of handing back its bytes.
				codec.releaseOutputBuffer(index, true);
				if (pendingCount > 0)
					pendingCount--;
			}
		}
	}

	public synchronized void resetDecoder()
	{
		release();
		failed = false;
		snapshotFile = null;
	}

	public synchronized boolean needsReset()
	{
		return failed;
	}

	/**
	 * Frames queued to the codec whose picture has not come out yet.
	 */
	public synchronized int getPendingCount()
	{
		return pendingCount;
	}

	/**
	 * Asks for the next drawn picture to be saved as a JPEG file; false when nothing is being
	 * decoded.
	 */
	public synchronized boolean requestSnapshot(String file)
	{
		if (codec == null)
			return false;
		// Kept until the renderer takes it after its next draw.
		snapshotFile = file;
		return true;
	}

	synchronized String takeSnapshotFile()
	{
		String file = snapshotFile;
		snapshotFile = null;
		return file;
	}

	private void release()
	{
		if (codec != null) {
			try {
				codec.stop();
				codec.release();
			} catch (Exception e) {
				GLLog.error("H264Decoder", "release failed: " + e);
			}
			codec = null;
		}
		// Frames queued to a released codec never come out, so the count starts again at zero.
		pendingCount = 0;
	}
}
