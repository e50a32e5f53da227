/*
 * Stand-in for the BluetoothSPP library, which no registry serves: a small serial-port link over
 * android.bluetooth with only the members that MainActivity calls.
 */
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothSPP {

    /** The serial-port profile, spoken by devices that are not Android phones. */
    private static final UUID UUID_OTHER_DEVICE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean serviceSetUp;
    private volatile BluetoothSocket socket;
    private BluetoothConnectionListener connectionListener;
    private OnDataReceivedListener dataListener;

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    public BluetoothSPP(Context context) {
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }

    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter.isEnabled();
    }

    public void enable() {
        adapter.enable();
    }

    public void setupService() {
        serviceSetUp = true;
    }

    public boolean isServiceAvailable() {
        return serviceSetUp;
    }

    /**
     * The app only links to serial devices (isAndroid false), which the serial-port UUID serves;
     * links are made outwards by connect, so no listening socket is opened here.
     */
    public void startService(boolean isAndroid) {
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }

    /**
     * Connects on a background thread, then reads there until the link drops, handing each chunk
     * to the data listener on the main thread as it arrives.
     */
    public void connect(final String address) {
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        new Thread(() -> {
            BluetoothSocket link;
            try {
                link = device.createRfcommSocketToServiceRecord(UUID_OTHER_DEVICE);
                link.connect();
            } catch (IOException e) {
                mainHandler.post(() -> {
                    if (connectionListener != null) connectionListener.onDeviceConnectionFailed();
                });
                return;
            }
            if (!serviceSetUp) { // stopped while connecting
                try {
                    link.close();
                } catch (IOException ignored) {
                }
                return;
            }
            socket = link;
            final String name = device.getName();
            mainHandler.post(() -> {
                if (connectionListener != null) connectionListener.onDeviceConnected(name, address);
            });
            byte[] buffer = new byte[1024];
            try {
                InputStream in = link.getInputStream();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    final byte[] data = Arrays.copyOf(buffer, n);
                    mainHandler.post(() -> {
                        if (dataListener != null) dataListener.onDataReceived(data, new String(data));
                    });
                }
            } catch (IOException ignored) {
            }
            // A link closed by disconnect() is no longer the current one and is not reported.
            if (socket == link) {
                socket = null;
                mainHandler.post(() -> {
                    if (connectionListener != null) connectionListener.onDeviceDisconnected();
                });
            }
        }).start();
    }

    public void send(String text, boolean crlf) {
        BluetoothSocket link = socket;
        if (link == null) return;
        try {
            link.getOutputStream().write((crlf ? text + "\r\n" : text).getBytes());
        } catch (IOException ignored) {
        }
    }

    /** Takes the service down and drops its link, unreported like disconnect. */
    public void stopService() {
        serviceSetUp = false;
        disconnect();
    }

    public void disconnect() {
        BluetoothSocket link = socket;
        socket = null;
        if (link != null) {
            try {
                link.close();
            } catch (IOException ignored) {
            }
        }
    }
}
