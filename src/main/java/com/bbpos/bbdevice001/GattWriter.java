/*
 * Sends bytes to a Bluetooth LE characteristic in pieces of at most chunkSize bytes. For the
 * characteristic matching Uuids.WRITE_CHARACTERISTIC, each piece waits up to 3 s on a lock
 * supplied by the constructor's caller before the next piece is sent. For any other
 * characteristic, pieces follow each other after a 10 ms pause. write is synchronized, so the
 * pieces of two calls never interleave.
 */
package com.bbpos.bbdevice001;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class GattWriter extends ByteSink {
    private static final String TAG = "com.bbpos.bbdevice001.y";

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private int chunkSize = 18;

    private Object lock;

    protected GattWriter(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Object lock) {
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.lock = lock;
    }

    /**
     * Sizes of zero or less are ignored; a size of 0 would leave the loops' index unchanged and
     * the loops would never end.
     */
    protected void setChunkSize(int size) {
        if (size > 0) {
            this.chunkSize = size;
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected synchronized void write(byte[] data) {
        if (characteristic.getUuid().equals(Uuids.WRITE_CHARACTERISTIC)) {
            int i = 0;
            // Read once per call, so a setChunkSize during a write does not change how that write
            // is split. Example: 40 bytes with size 18 give pieces of 18, 18 and 4. Empty data
            // sends nothing.
            int chunkSize = this.chunkSize;
            while (i < data.length) {
                byte[] chunk;
                if (data.length - i > chunkSize) {
                    chunk = new byte[chunkSize];
                    System.arraycopy(data, i, chunk, 0, chunk.length);
                } else {
                    chunk = new byte[data.length - i];
                    System.arraycopy(data, i, chunk, 0, chunk.length);
                }
                characteristic.setValue(chunk);
                // write under the lock, so its completion cannot notify before the wait begins;
                // wait up to 3 s for the lock to be notified before the next chunk
                synchronized (lock) {
                    gatt.writeCharacteristic(characteristic);
                    try {
                        lock.wait(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Adding the full chunkSize after the shorter last piece still ends the loop,
                // since i then reaches or passes data.length.
                i += chunkSize;
            }
        } else {
            int i = 0;
            int chunkSize = this.chunkSize;
            while (i < data.length) {
                byte[] chunk;
                if (data.length - i > chunkSize) {
                    chunk = new byte[chunkSize];
                    System.arraycopy(data, i, chunk, 0, chunk.length);
                } else {
                    chunk = new byte[data.length - i];
                    System.arraycopy(data, i, chunk, 0, chunk.length);
                }
                characteristic.setValue(chunk);
                // There is no wait on the lock here; the 10 ms sleep is the only spacing between
                // pieces, and an interrupt only ends the sleep early.
                gatt.writeCharacteristic(characteristic);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                i += chunkSize;
            }
        }
    }

    @Override
    protected void stop() {
    }
}
