package com.seltara.gemcode.arduinorc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth link to the other phone: listens for an incoming RFCOMM connection, or connects
 * out to a chosen device, and once connected reads on its own thread and writes on request. One
 * thread at a time does the work; each event goes to the Handler with the codes in Constants.
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";
    private static final String NAME = "ArduinoRC";
    /** One service UUID for both phones, so each finds the other's listening socket. */
    private static final UUID MY_UUID = UUID.fromString("33d43877-298b-4c9a-a067-8dc9073417ce");

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler mHandler;
    private LinkThread mThread;
    private int mState = STATE_NONE;

    public BluetoothChatService(Handler handler) {
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    /** Drops any link and listens for the other phone. */
    public synchronized void start() {
        begin(new AcceptThread(), STATE_LISTEN);
    }

    /** Drops any link and connects to the chosen device. */
    public synchronized void connect(BluetoothDevice device) {
        begin(new ConnectThread(device), STATE_CONNECTING);
    }

    public synchronized void stop() {
        begin(null, STATE_NONE);
    }

    /** Writes to the other phone; does nothing unless connected. */
    public void write(byte[] out) {
        LinkThread thread;
        synchronized (this) {
            if (mState != STATE_CONNECTED)
                return;
            thread = mThread;
        }
        ((ConnectedThread) thread).write(out);
    }

    /** Cancels the thread at work, unless it is the caller handing its link on, and starts the next. */
    private synchronized void begin(LinkThread thread, int state) {
        if (mThread != null && mThread != Thread.currentThread())
            mThread.cancel();
        mThread = thread;
        if (thread != null)
            thread.start();
        mState = state;
        mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    private synchronized void connected(LinkThread from, BluetoothSocket socket, BluetoothDevice device) {
        if (from != mThread) {
            closeQuietly(socket);
            return;
        }
        report(Constants.MESSAGE_DEVICE_NAME, Constants.DEVICE_NAME, device.getName());
        begin(new ConnectedThread(socket), STATE_CONNECTED);
    }

    /** A failed or lost link is reported as a toast, and the service listens again. */
    private synchronized void linkFailed(LinkThread from, String message) {
        if (from != mThread)
            return;
        from.cancel();
        report(Constants.MESSAGE_TOAST, Constants.TOAST, message);
        start();
    }

    private void report(int what, String key, String value) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
            Log.e(TAG, "close() failed", e);
        }
    }

    private abstract static class LinkThread extends Thread {
        /** Ends the thread's blocking call by closing its socket. */
        abstract void cancel();
    }

    private class AcceptThread extends LinkThread {
        private BluetoothServerSocket mmServerSocket;

        AcceptThread() {
            try {
                mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
        }

        @Override
        public void run() {
            if (mmServerSocket == null)
                return;
            try {
                BluetoothSocket socket = mmServerSocket.accept();
                cancel();
                connected(this, socket, socket.getRemoteDevice());
            } catch (IOException e) {
                Log.d(TAG, "accept() ended", e);
            }
        }

        @Override
        void cancel() {
            closeQuietly(mmServerSocket);
        }
    }

    private class ConnectThread extends LinkThread {
        private final BluetoothDevice mmDevice;
        private volatile BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        @Override
        public void run() {
            mAdapter.cancelDiscovery();
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                linkFailed(this, "Unable to connect device");
                return;
            }
            connected(this, mmSocket, mmDevice);
        }

        @Override
        void cancel() {
            closeQuietly(mmSocket);
        }
    }

    private class ConnectedThread extends LinkThread {
        private final BluetoothSocket mmSocket;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                InputStream in = mmSocket.getInputStream();
                int bytes;
                while ((bytes = in.read(buffer)) >= 0)
                    mHandler.obtainMessage(Constants.MESSAGE_READ, Arrays.copyOf(buffer, bytes)).sendToTarget();
            } catch (IOException e) {
                Log.d(TAG, "read() ended", e);
            }
            linkFailed(this, "Device connection was lost");
        }

        void write(byte[] buffer) {
            try {
                mmSocket.getOutputStream().write(buffer);
                mHandler.obtainMessage(Constants.MESSAGE_WRITE, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "write() failed", e);
            }
        }

        @Override
        void cancel() {
            closeQuietly(mmSocket);
        }
    }
}
