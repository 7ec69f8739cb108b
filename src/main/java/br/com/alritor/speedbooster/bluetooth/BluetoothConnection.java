/*
 * Opens an RFCOMM client socket to one device address on a background thread, then sends text
 * commands and reads short text replies over it. run connects and reports the outcome through
 * onConnected or onDisconnected; write and read use the streams it stores, so they work only after
 * a successful run. iniciar can pass the socket and handler on to a BluetoothConnected thread, and
 * cancel closes the streams, the socket and that thread.
 */
package br.com.alritor.speedbooster.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothConnection extends Thread {
    private BluetoothSocket socket = null;
    private BluetoothConnected bluetoothConnected;
    private InputStream input = null;
    private OutputStream output = null;
    private String deviceAddress = null;
    private IBluetooth.OnConnected onConnected;
    private IBluetooth.OnDisconnected onDisconnected;
    /**
     * Set only by the Handler constructor; without it iniciar starts nothing.
     */
    private Handler handler;
    private IBluetooth.OnListener onListener;

    public BluetoothConnection(String deviceAddress, @NonNull IBluetooth.OnConnected onConnected, @NonNull IBluetooth.OnDisconnected onDisconnected) {
        this.deviceAddress = deviceAddress;
        this.onConnected = onConnected;
        this.onDisconnected = onDisconnected;
    }

    public BluetoothConnection(String deviceAddress, @NonNull IBluetooth.OnConnected onConnected, @NonNull IBluetooth.OnDisconnected onDisconnected, @NonNull Handler handler) {
        this.deviceAddress = deviceAddress;
        this.onConnected = onConnected;
        this.onDisconnected = onDisconnected;
        this.handler = handler;
    }

    public BluetoothConnection(String deviceAddress, @NonNull IBluetooth.OnConnected onConnected, @NonNull IBluetooth.OnDisconnected onDisconnected, @NonNull IBluetooth.OnListener onListener) {
        this.deviceAddress = deviceAddress;
        this.onConnected = onConnected;
        this.onDisconnected = onDisconnected;
        this.onListener = onListener;
    }

    @Override
    public void run() {
        super.run();

        // Closes the streams and socket left by an earlier run of this object before new ones are
        // opened.
        cancel();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // An active discovery scan slows down connecting, so it is stopped before the socket is
        // created and again just before connect.
        bluetoothAdapter.cancelDiscovery();

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        try {
            // BluetoothService.UUID_BLUE is the service record the remote device must offer;
            // connect blocks until it succeeds or throws.
            socket = device.createRfcommSocketToServiceRecord(BluetoothService.UUID_BLUE);
            bluetoothAdapter.cancelDiscovery();
            if (socket != null) {
                socket.connect();
                this.input = socket.getInputStream();
                this.output = socket.getOutputStream();

                onConnected.onConnected();
            } else {
                // BluetoothConnectionException is an IOException, so this lands in the catch below
                // and is reported as a disconnect.
                throw new BluetoothConnectionException();
            }

        } catch (IOException e) {
            e.printStackTrace();
            onDisconnected.onDisconnected();
        }
    }

    /**
     * Each close is tried on its own, so one failure does not stop the rest; the fields keep their
     * closed objects rather than being set to null.
     */
    public void cancel() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (bluetoothConnected != null) {
            bluetoothConnected.cancel();
            bluetoothConnected = null;
        }
    }

    /**
     * Acts only after run has connected and only when the Handler constructor was used; otherwise
     * socket or handler is null and nothing starts.
     */
    public synchronized void iniciar() {
        assistir(this.socket, this.handler);
    }

    private synchronized void assistir(BluetoothSocket socket, Handler handler) {
        if (socket != null) {
            // Any earlier BluetoothConnected thread is cancelled first, so at most one runs per
            // connection.
            if (bluetoothConnected != null) {
                bluetoothConnected.cancel();
                bluetoothConnected = null;
            }
            if (handler != null) {
                bluetoothConnected = new BluetoothConnected(socket, handler);
                bluetoothConnected.start();
            }
        }
    }

    /**
     * Unlike the callback variant, a failing write is only logged here, with no disconnect
     * callback and no exception.
     */
    public void write(String data) throws BluetoothConnectionException {
        if (output != null) {
            try {
                output.write(data.getBytes());
                output.flush();
                Log.d("BLUE WRITE", data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            onDisconnected.onDisconnected();
            throw new BluetoothConnectionException();
        }
    }

    public synchronized void write(String data, @NonNull BluetoothCallback callback) throws BluetoothConnectionException {
        try {
            // Waits 50 ms before each command. Because the method is synchronized, calls from
            // several threads go out one at a time, each followed by its own read.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (output != null) {
            try {
                output.write(data.getBytes());
                output.flush();
                Log.d("BLUE WRITE", data);

                // A lost connection while reading is caught below and reported as a missing
                // stream is: the callback is then not called.
                callback.output(read());
            } catch (IOException e) {
                e.printStackTrace();
                onDisconnected.onDisconnected();
                throw new BluetoothConnectionException();
            }
        } else {
            onDisconnected.onDisconnected();
            throw new BluetoothConnectionException();
        }
    }

    /**
     * Blocks until the device sends data and returns what a single read delivers, at most 128
     * bytes, with control characters 0x00 to 0x1F removed. E.g. the bytes "OK\r\n" give 4 bytes
     * and the string "OK".
     */
    public synchronized String read() throws IOException {
        if (this.input != null) {
            byte[] buffer = new byte[128];
            int bytes;
            bytes = this.input.read(buffer);
            // Fim do stream: conexão encerrada
            if (bytes < 0) {
                throw new BluetoothConnectionException();
            }
            Log.d("BLUE READ", new String(buffer, 0, bytes));
            return new String(buffer, 0, bytes).replaceAll("[\\x00-\\x1F]", "");
        } else {
            throw new BluetoothConnectionException();
        }
    }
}
