/*
 * Records mono 16-bit audio at 44100 Hz on a background thread and feeds each sample to a
 * SignalDecoder. Decoded frames are reported to an AudioListener through onStart, onData and
 * onEnd. start opens the AudioRecord and launches the read loop. stop clears the running flag,
 * joins that thread and only then releases the recorder, so the loop is not reading while the
 * recorder is released. Between startCapture and stopCapture the loop also keeps the raw bytes,
 * which stopCapture turns back into samples.
 */
package com.bbpos.bbdevice001;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;

class AudioRecorder extends Recorder {
    private AudioListener listener;
    /**
     * Fifty times the platform minimum for this rate, channel and encoding; every AudioRecord in
     * this class is opened with this size.
     */
    private static final int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 50;
    private AudioRecord audioRecord;
    private Thread recordThread;

    /**
     * Set by start and stop on the caller's thread and read by the recording loop on each pass;
     * volatile so the loop sees the change and exits.
     */
    protected volatile boolean running = false;
    /**
     * Static, so start and stop calls on every instance share this one lock.
     */
    private static final Object RECORD_LOCK = new Object();

    private boolean capturing = false;
    private ByteArrayOutputStream captured = new ByteArrayOutputStream();
    protected boolean paused = false;

    protected AudioRecorder(AudioListener listener) {
        this.listener = listener;
        initDetector();
    }

    private SignalDecoder detector;

    /**
     * Called from the constructor; the decoder is built for the same 44100 Hz rate the AudioRecord
     * uses, with its other settings taken from Model.
     */
    protected void initDetector() {
        detector = new SignalDecoder(SignalDecoder.Mode.SILENCE, Model.detectFrequency, 44100, Model.detectThreshold, null, Model.detectTimeout);
    }

    @Override
    protected void start() {
        // A second start while running returns without opening another recorder or thread.
        if (running) {
            return;
        }

        synchronized (RECORD_LOCK) {
            running = true;
            try {
                // Stops a recorder left from an earlier start before the field is replaced; errors
                // from that stop are ignored.
                if (audioRecord != null) {
                    audioRecord.stop();
                }
            } catch (Exception e) {
            }
            audioRecord = new AudioRecord(Model.audioSource, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // Construction can leave the recorder uninitialized; it is released and rebuilt after
            // 200 ms and, if still uninitialized, once more after 1000 ms, with no check after the
            // third attempt.
            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                audioRecord.release();
                audioRecord = new AudioRecord(Model.audioSource, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    audioRecord.release();
                    audioRecord = new AudioRecord(Model.audioSource, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                }
            }
            // On a recorder that is still uninitialized, startRecording throws
            // IllegalStateException; the recorder is released, running is reset so a later start
            // can try again, and the exception goes to the caller.
            try {
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                audioRecord.release();
                audioRecord = null;
                running = false;
                throw e;
            }
        }

        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                // discard the first 300 ms of 16-bit samples at 44100 Hz
                int skip = 44100 * 2 * 300 / 1000;
                while (running) {
                    int ret = audioRecord.read(buffer, 0, buffer.length);
                    // The skip is 44100 * 2 * 300 / 1000 = 26460 bytes; with 4096-byte reads the
                    // first seven reads are dropped whole, including the one that takes skip below
                    // zero. Negative error codes from read do not count toward the skip.
                    if (skip > 0) {
                        skip -= Math.max(ret, 0);
                        continue;
                    }
                    if (ret > 0) {
                        // Bytes are captured before decoding, and only from positive reads made
                        // after the skip.
                        if (capturing) {
                            captured.write(buffer, 0, ret);
                        }
                        // Stops at ret - 1 so each sample has both of its bytes, and an odd
                        // trailing byte is dropped. Samples are little-endian: bytes 0x34 then
                        // 0x12 give 0x1234.
                        for (int i = 0; i < ret - 1; i += 2) {
                            short sample = (short) ((buffer[i] & 0xFF) | ((buffer[i + 1] & 0xFF) << 8));
                            // When feed reports a frame, the listener gets onStart and then the
                            // frame taken from the decoder; isDone is checked after every sample,
                            // whether or not a frame came.
                            if (detector.feed(sample)) {
                                listener.onStart();
                                byte[] frame = detector.takeFrame();
                                listener.onData(frame);
                            }
                            if (detector.isDone()) {
                                listener.onEnd();
                            }
                        }
                    }
                }
            }
        });

        recordThread.start();
    }

    @Override
    protected void stop() {
        // Holding the shared lock makes stop wait for a start that is in progress.
        synchronized (RECORD_LOCK) {
            running = false;

            if (recordThread != null) {
                // The join is retried after interrupts until the thread has ended. The loop exits
                // once it sees running false after its current read returns, so it is finished
                // before audioRecord is stopped and released.
                while (recordThread.isAlive()) {
                    try {
                        recordThread.join();
                    } catch (InterruptedException e) {
                    }
                }
            }

            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Exception e) {
                }
                audioRecord.release();
                audioRecord = null;
                // The 500 ms pause runs while the lock is held, so a start waiting on the lock
                // also waits for it.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Old data is cleared before the flag is set, so a capture holds only bytes read after this
     * call.
     */
    protected void startCapture() {
        captured.reset();
        capturing = true;
    }

    /**
     * Turns off capture and converts the bytes to samples with the same little-endian rule as the
     * read loop. The buffer is emptied, so a second call without a new startCapture returns an
     * empty array.
     */
    protected short[] stopCapture() {
        capturing = false;
        byte[] data = captured.toByteArray();
        captured.reset();
        short[] samples = new short[data.length / 2];
        for (int i = 0; i < data.length; i += 2) {
            samples[i / 2] = (short) ((data[i] & 0xFF) | ((data[i + 1] & 0xFF) << 8));
        }
        return samples;
    }
}
