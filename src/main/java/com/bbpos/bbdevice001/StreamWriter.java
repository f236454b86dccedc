/*
 * Writes each byte array in full to an OutputStream and flushes it at once. An IOException is
 * printed and not passed on, so callers cannot tell that a write failed, and stop does nothing.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.OutputStream;

class StreamWriter extends ByteSink {
    private static final String TAG = "com.bbpos.bbdevice001.x";

    private OutputStream stream;

    protected StreamWriter(OutputStream stream) {
        this.stream = stream;
    }

    @Override
    protected void write(byte[] data) {
        try {
            stream.write(data, 0, data.length);
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void stop() {
    }
}
