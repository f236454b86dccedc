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
            int chunkSize = this.chunkSize;
            while (i < data.length) {
                byte[] chunk2;
                if (data.length - i > chunkSize) {
                    chunk2 = new byte[chunkSize];
                    System.arraycopy(data, i, chunk2, 0, chunk2.length);
                } else {
                    chunk2 = new byte[data.length - i];
                    System.arraycopy(data, i, chunk2, 0, chunk2.length);
                }
                characteristic.setValue(chunk2);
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
                i += chunkSize;
            }
        } else {
            int i = 0;
            int chunkSize = this.chunkSize;
            while (i < data.length) {
                byte[] chunk2;
                if (data.length - i > chunkSize) {
                    chunk2 = new byte[chunkSize];
                    System.arraycopy(data, i, chunk2, 0, chunk2.length);
                } else {
                    chunk2 = new byte[data.length - i];
                    System.arraycopy(data, i, chunk2, 0, chunk2.length);
                }
                characteristic.setValue(chunk2);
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
