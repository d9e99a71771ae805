/*
 * Plays incoming 16-bit PCM frames through an AudioTrack on a background thread. Callers push
 * frames with writeFrame, which queues them in a locked FrameQueue only while playing, unpaused
 * and tagged with the current session id. The playback thread drains that queue. It waits for a
 * prebuffer before calling play, writes the padding buffer over short gaps, and stops the track
 * when data runs out. start must come before writeFrame, and stop ends the thread, releases the
 * track and drops any queued frames.
 */
package com.zenvonia.p2pComm;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

public class AudioPlayer {
    /**
     * Frames that must be queued before an idle track starts; after twice this many 40 ms waits,
     * playback begins with whatever is queued.
     */
    private int prebufferCount = 9;
    /**
     * Volatile because writers and the playback thread read these flags from different threads.
     */
    private volatile boolean paused = false;
    private volatile boolean playing = false;
    private Thread playThread = null;
    private AudioTrack audioTrack = null;
    /**
     * writeFrame accepts data only when its id equals this value; releaseSession puts it back to
     * 0.
     */
    private long sessionId = 0;
    private FrameQueue frameQueue = new FrameQueue();

    public AudioPlayer() {
        this.initBuffer();
    }

    // Faint repeating waveform, written to the track when the queue runs dry
    byte[] buffer;
    /**
     * Fills the first 4032 bytes with a 48-byte pattern repeated 84 times; the last 64 bytes keep
     * Java's default zero, and all 4096 bytes are written on each padding write.
     */
    void initBuffer(){
        buffer = new byte[4096];
        // 4032 is 84 × 48, so the bound is checked only at the top of each 48-write pass and the
        // last pass ends exactly at 4032 without overrunning.
        for (int i=0; i<4032;){
            buffer[i++] = 0x00;
            buffer[i++] = 0x00;
            buffer[i++] = 0x00;
            buffer[i++] = 0x00;
            buffer[i++] = 0x01;
            buffer[i++] = 0x00;
            buffer[i++] = 0x01;
            buffer[i++] = 0x00;
            buffer[i++] = 0x02;
            buffer[i++] = 0x00;
            buffer[i++] = 0x02;
            buffer[i++] = 0x00;
            buffer[i++] = 0x03;
            buffer[i++] = 0x00;
            buffer[i++] = 0x03;
            buffer[i++] = 0x00;
            buffer[i++] = 0x02;
            buffer[i++] = 0x00;
            buffer[i++] = 0x02;
            buffer[i++] = 0x00;
            buffer[i++] = 0x01;
            buffer[i++] = 0x00;
            buffer[i++] = 0x01;
            buffer[i++] = 0x00;
            buffer[i++] = (byte) 0xFF;
            buffer[i++] = (byte) 0xFF;
            buffer[i++] = (byte) 0xFF;
            buffer[i++] = (byte) 0xFF;
            buffer[i++] = (byte) 0xFE;
            buffer[i++] = (byte) 0xFF;
            buffer[i++] = (byte) 0xFE;
            buffer[i++] = (byte) 0xFF;
            buffer[i++] = (byte) 0xFD;
            buffer[i++] = (byte) 0xFF;
            buffer[i++] = (byte) 0xFD;
            buffer[i++] = (byte) 0xFF;
            buffer[i++] = (byte) 0xFE;
            buffer[i++] = (byte) 0xFF;
            buffer[i++] = (byte) 0xFE;
            buffer[i++] = (byte) 0xFF;
            buffer[i++] = (byte) 0xFF;
            buffer[i++] = (byte) 0xFF;
            buffer[i++] = (byte) 0xFF;
            buffer[i++] = (byte) 0xFF;
            buffer[i++] = 0x00;
            buffer[i++] = 0x00;
            buffer[i++] = 0x00;
            buffer[i++] = 0x00;
        }
    }

    /**
     * Returns true and does nothing if already playing. Otherwise it builds a streaming track and
     * starts the thread, but play is only called by the thread once the prebuffer fills. On any
     * exception it clears playing and returns false.
     */
    public boolean start(int frequency, int channelConfiguration) {
        boolean res = true;
        if (!playing) {

            try {
                // Eight times the platform minimum, so a 3,840-byte minimum gives a 30,720-byte
                // track buffer.
                int bufferSize = AudioTrack.getMinBufferSize(frequency, channelConfiguration, 2) * 8;

                this.audioTrack = new AudioTrack(3, frequency, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                // Set before the thread starts so its while loop does not exit on the first check.
                playing = true;
                playThread = new Thread(new AudioPlayer.PlaybackRunnable());
                playThread.start();
            } catch (Exception e) {
                playing = false;
                res = false;
            }
        }

        return res;
    }

    /**
     * Clearing playing ends the run loop after its current pass. The join waits up to one second,
     * far longer than the 40 ms sleeps. The session id is left unchanged.
     */
    public void stop() {
        playing = false;
        if (playThread != null) {
            try {
                playThread.join(1000L);
            } catch (Exception e) {
            }

            playThread = null;
        }

        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }

        frameQueue.clear();
    }

    /**
     * The array is stored in the queue as is, not copied, so later changes by the caller reach the
     * queued frame. Returns false when rejected, and true whenever queued, since offer always
     * succeeds.
     */
    public boolean writeFrame(long sId, byte[] data, int size) {
        boolean res = false;
        if (playing && this.sessionId == sId && !paused) {
            res = frameQueue.enqueue(data, size, 2);
            assert data.length == size;
        }

        return res;
    }

    public void setPaused(boolean bPaused) {
        paused = bPaused;
    }

    public long getSessionId() {
        return this.sessionId;
    }

    /**
     * Always succeeds and does not clear the queue, so frames queued under the previous id still
     * play.
     */
    public boolean setSessionId(long sId) {
        this.sessionId = sId;
        return true;
    }

    public boolean releaseSession(long sId) {
        boolean res;
        if (sessionId != sId) {
            res = false;
        } else {
            this.sessionId = 0L;
            res = true;
        }

        return res;
    }

    class PlaybackRunnable implements Runnable {
        PlaybackRunnable() {
        }

        /**
         * playState tracks whether the track is playing. nMuteData counts back-to-back padding
         * writes in a gap, and nNoData counts 40 ms waits while prebuffering.
         */
        public void run() {
            boolean playState = false;
            AudioFrame frame = null;
            AudioFrame lastFrame = null;
            int nMuteData = 0;
            int nNoData = 0;
            Log.d("AudioPlayer", "AudioPlaythread Start !");

            while(AudioPlayer.this.playing) {
                try {
                    // Before playback starts, wait until enough frames are queued
                    if (playState || nNoData >= (AudioPlayer.this.prebufferCount * 2) || AudioPlayer.this.frameQueue.size() >= (AudioPlayer.this.prebufferCount)) {
                        // Example: idle with 3 frames queued, the loop sleeps 18 times (about 720
                        // ms) and then polls, starting playback without the full 9.
                        frame = AudioPlayer.this.frameQueue.poll();
                        if (frame != null) {
                            // Coming out of idle resets both counters and starts the track before
                            // the first real write.
                            if (!playState) {
                                playState = true;
                                nNoData = 0;
                                nMuteData = 0;
                                AudioPlayer.this.audioTrack.play();
                                Log.d("AudioPlayer", "m_adotrack.play reStart! Buf:" + AudioPlayer.this.frameQueue.size());
                            }

                            // A real frame restores the full allowance of six padding writes for
                            // the next gap.
                            nMuteData = 0;

                            try {
                                int nLen = frame.length;
                                int nWT = AudioPlayer.this.audioTrack.write(frame.data, 0, frame.length);
                                assert nWT == frame.length;
                                lastFrame = frame;
                            } catch (Exception writeError) {
                                Log.e("AudioPlayer", "AuidioTrakc Write Error !" + writeError.getLocalizedMessage());
                            }
                        } else {
                            // Padding is written only after some real frame has played, at most
                            // six times in a row. Past that, each empty poll sleeps, stops the
                            // track once and resets nNoData, so the next start again waits for a
                            // full prebuffer.
                            if (lastFrame != null && nMuteData < 6) {
                                AudioPlayer.this.audioTrack.write(buffer, 0, buffer.length);
                                ++nMuteData;
                                Log.d("AudioPlayer", "MuteData !" + nMuteData);
                            } else {
                                Thread.sleep(40L);
                                if (playState) {
                                    Log.d("AudioPlayer", "m_adotrack.stop !");
                                    AudioPlayer.this.audioTrack.stop();
                                    playState = false;
                                }
                                nNoData = 0;
                            }
                        }
                    } else {
                        Thread.sleep(40L);
                        ++nNoData;
                    }
                } catch (Exception ex) {
                    Log.e("AudioPlayer", "AuidioTrakc Write Error !" + ex.getLocalizedMessage());
                }
            }

            Log.d("AudioPlayer", "AudioPlaythread Stop!");
        }
    }

}
