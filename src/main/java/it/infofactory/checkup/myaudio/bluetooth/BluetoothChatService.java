package it.infofactory.checkup.myaudio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import it.infofactory.checkup.myaudio.common.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Sets up and manages the RFCOMM serial link to the audio box: a thread that listens for
 * incoming connections, a thread that connects to a device, and a thread that moves the data
 * while connected. Everything is reported to the Handler with the codes of {@link Constants}.
 */
public class BluetoothChatService {
    // Debugging
    private static final String TAG = "it.infofactory.checkup.myaudio.bluetooth.BluetoothChatService";

    // Name for the SDP record when creating server socket
    private static final String NAME = "MyAudio";

    // Serial port profile
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device

    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    /**
     * Hands the devices that the A2DP profile reports as connected to the Handler.
     */
    private final BluetoothProfile.ServiceListener mA2dpListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            mHandler.obtainMessage(Constants.AD2DP_PROXY_READY, proxy.getConnectedDevices()).sendToTarget();
            mAdapter.closeProfileProxy(profile, proxy);
        }

        @Override
        public void onServiceDisconnected(int profile) {
        }
    };

    public BluetoothChatService(Context context, Handler handler) {
        mContext = context;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;
        mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Listens for incoming connections and asks the A2DP profile for its connected devices.
     */
    public synchronized void start() {
        Log.d(TAG, "start");
        listen();
        mAdapter.getProfileProxy(mContext, mA2dpListener, BluetoothProfile.A2DP);
    }

    /**
     * Listens for incoming connections, without asking the A2DP profile.
     */
    private synchronized void listen() {
        cancelConnectThreads();
        setState(STATE_LISTEN);
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
    }

    /**
     * Starts the ConnectThread to initiate a connection to a remote device.
     *
     * @param secure Socket Security type - Secure (true) , Insecure (false)
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        Log.d(TAG, "connect to: " + device);
        cancelConnectThreads();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Starts the ConnectedThread to manage a Bluetooth connection.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        Log.d(TAG, "connected");
        mConnectThread = null;
        cancelConnectThreads();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    /**
     * Stops all threads.
     */
    public synchronized void stop() {
        Log.d(TAG, "stop");
        cancelConnectThreads();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        setState(STATE_NONE);
    }

    private void cancelConnectThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Writes to the ConnectedThread unsynchronized; nothing is written unless connected.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    private void sendToast(String text) {
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * A failed connection is reported, and the service listens again.
     */
    private void connectionFailed() {
        sendToast("Unable to connect device");
        listen();
    }

    /**
     * A lost connection is reported, and the service listens again.
     */
    private void connectionLost() {
        sendToast("Device connection was lost");
        listen();
    }

    /**
     * Runs while listening for incoming connections, until one is accepted or it is cancelled.
     */
    private class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;

        public AcceptThread() {
            try {
                mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
        }

        public void run() {
            BluetoothSocket socket;
            while (mmServerSocket != null && mState != STATE_CONNECTED) {
                try {
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    Log.d(TAG, "accept() ended: " + e.getMessage());
                    break;
                }
                synchronized (BluetoothChatService.this) {
                    if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
                        connected(socket, socket.getRemoteDevice());
                    } else {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Could not close unwanted socket", e);
                        }
                    }
                }
            }
        }

        public void cancel() {
            try {
                if (mmServerSocket != null) mmServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of server failed", e);
            }
        }
    }

    /**
     * Runs while attempting an outgoing connection; it either succeeds or fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final boolean mmSecure;
        private BluetoothSocket mmSocket;
        private volatile boolean mmCancelled = false;

        public ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            mmSecure = secure;
        }

        public void run() {
            mAdapter.cancelDiscovery();
            try {
                mmSocket = mmSecure ? mmDevice.createRfcommSocketToServiceRecord(MY_UUID)
                        : mmDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect() failed", e);
                if (!mmCancelled) {
                    cancel();
                    connectionFailed();
                }
                return;
            }
            synchronized (BluetoothChatService.this) {
                if (mmCancelled) return;
                mConnectThread = null;
            }
            connected(mmSocket, mmDevice);
        }

        public void cancel() {
            mmCancelled = true;
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    /**
     * Runs during a connection: hands each read to the Handler as its own array.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;
        private volatile boolean mmCancelled = false;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }
        }

        public void run() {
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    int bytes = mmInStream.read(buffer);
                    if (bytes < 0) throw new IOException("end of stream");
                    mHandler.obtainMessage(Constants.MESSAGE_READ, bytes, -1,
                            Arrays.copyOf(buffer, bytes)).sendToTarget();
                } catch (IOException e) {
                    Log.d(TAG, "disconnected: " + e.getMessage());
                    if (!mmCancelled) connectionLost();
                    break;
                }
            }
        }

        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mHandler.obtainMessage(Constants.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }

        public void cancel() {
            mmCancelled = true;
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }
}
