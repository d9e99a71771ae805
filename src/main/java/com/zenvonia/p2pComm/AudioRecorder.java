/*
 * Captures microphone PCM on a background thread and passes each filled buffer to CamManager's
 * dispatchData. start only records the format and launches the thread. prepare creates the
 * AudioRecord and sets capturing, which is what makes the thread begin recording.
 * CamLiveActivity.showAudioCallFail is set on read failures and cleared after other reads. More
 * than 50 rejected dispatches stop capture until prepare is called again.
 */
package com.zenvonia.p2pComm;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.zenvonia.BaseESNApp.CamLiveActivity;

public class AudioRecorder {
    /**
     * Stored by start for prepare to use, so prepare needs a prior start to have real values.
     */
    int sampleRate;
    int channelConfig;
    /**
     * Allocated once and reused across starts; each dispatch hands the same array with the count
     * of valid bytes.
     */
    private byte[] readBuffer = null;
    private volatile boolean recording = false;
    private Thread recordThread = null;
    private AudioRecord audioRecord = null;
    private boolean capturing = false;

    public AudioRecorder() {
    }

    /**
     * Returns true without change when already recording. The recorder itself is not created here.
     */
    public boolean start(int frequency, int channelConfiguration) {
        boolean res = true;
        if (!recording) {

            try {
                this.audioRecord = null;
                this.sampleRate = frequency;
                this.channelConfig = channelConfiguration;
                if (this.readBuffer == null) {
                    this.readBuffer = new byte[3840];
                }

                recording = true;
                recordThread = new Thread(new AudioRecorder.RecordRunnable());
                recordThread.start();
            } catch (Exception e) {
                recording = false;
                res = false;
            }
        }

        return res;
    }

    /**
     * The thread exits after its current pass, within the one-second join. The recorder is stopped
     * only in that state and then released, so a later prepare builds a new one.
     */
    public void stop() {
        recording = false;
        capturing = false;
        Log.d("AudioRec", "DestoryAudioREcord!");
        if (recordThread != null) {
            try {
                recordThread.join(1000L);
            } catch (Exception e) {
            }

            recordThread = null;
        }

        if (audioRecord != null) {
            if (audioRecord.getState() == 1) {
                audioRecord.stop();
            }

            audioRecord.release();
            audioRecord = null;
        }

    }

    /**
     * Buffer is three times the platform minimum. An existing recorder is reused, and the method
     * always returns true.
     */
    public boolean prepare() {
        boolean res = true;
        if (audioRecord == null) {
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, 2)*3;
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        }

        capturing = true;
        return res;
    }

    class RecordRunnable implements Runnable {
        RecordRunnable() {
        }

        public void run() {
            // errCount is 1 once startRecording has been called for the current capture; flag
            // counts dispatches that returned false.
            int errCount = 0;
            int flag = 0;
            Log.d("AudioRec", "AudioRecordthread Start !");

            while(recording) {
                try {
                    if (capturing) {
                        if (errCount == 0) {
                            // Recording starts lazily on the first pass after prepare, followed by
                            // a 300 ms settle before the first read.
                            audioRecord.startRecording();
                            errCount = 1;
                            flag = 0;
                            Thread.sleep(300L);
                        }

                        int retSize = audioRecord.read(readBuffer, 0, readBuffer.length);
                        // -3: the recorder is not usable
                        if(-3 == retSize){
                            CamLiveActivity.showAudioCallFail = true;
                            // continue skips the reset below, so the failure flag stays set while
                            // this result repeats.
                            continue;
                        }
                        if (retSize > 0) {
                            boolean bRet = CamManager.getInstance().dispatchData(readBuffer, retSize);
                            if (!bRet) {
                                ++flag;
                                // Too many rejected buffers: stop recording until prepared again
                                if (flag > 50) {
                                    // Reached on the 51st rejection. Resetting errCount lets the
                                    // next prepare restart recording, and flag starts over at 0.
                                    audioRecord.stop();
                                    capturing = false;
                                    errCount = 0;
                                    flag = 0;
                                }
                            }
                        }
                        // Any read other than -3, including 0 bytes, clears the failure flag.
                        CamLiveActivity.showAudioCallFail = false;
                    } else {
                        Thread.sleep(100L);
                    }
                }catch(Exception ee){
                    CamLiveActivity.showAudioCallFail = true;
                    Log.e("AudioRec", "AudioRecord Read Error !" + ee.getLocalizedMessage());
                }
            }

            // Stops the recorder if recording was started and not already stopped by the rejection
            // path.
            if (errCount == 1) {
                audioRecord.stop();
            }

            Log.d("AudioRec", "AudioRecordthread Stop!");
        }
    }
}
