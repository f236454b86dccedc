/*
 * Writes each byte array to an OutputStream and brackets the write with Tracing.trace begin and
 * end only while DeviceCommandSender.pollCount and sequence both equal 1. Unlike StreamWriter it
 * does not flush, and an IOException is printed and swallowed.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.OutputStream;

class TracedStreamWriter extends ByteSink {
    private static final String TAG = "com.bbpos.bbdevice001.z";

    private AudioListener listener;
    private OutputStream stream;

    protected TracedStreamWriter(AudioListener listener, OutputStream stream) {
        this.listener = listener;
        this.stream = stream;
    }

    @Override
    protected void write(byte[] data) {
        try {
            // The condition is read once before the write and again after it, so begin and end
            // each depend on the values at that moment.
            if (DeviceCommandSender.pollCount == 1 && DeviceCommandSender.sequence == 1) {
                Tracing.trace.begin();
            }
            stream.write(data);
            if (DeviceCommandSender.pollCount == 1 && DeviceCommandSender.sequence == 1) {
                Tracing.trace.end();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void stop() {
    }
}
