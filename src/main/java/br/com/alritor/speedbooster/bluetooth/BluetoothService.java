/*
 * Manages one Bluetooth link at a time and reports on it to a handler owned by Direcao2Fragment.
 * conectar starts a ConnectThread that opens an RFCOMM socket. On success, conectado hands the
 * socket to a ConnectedThread, which forwards each chunk it reads as MESSAGE_READ. Every status
 * change goes out through atualizarStatus as MESSAGE_STATE_CHANGE, and the thread constructors set
 * the status themselves before it is reported. The thread fields are read and replaced only under
 * this object's lock, while the static tipoPergunta links a tagged write to the next read.
 */
package br.com.alritor.speedbooster.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;

import br.com.alritor.speedbooster.fragment.Direcao2Fragment;

import com.annimon.stream.Stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothService {

    /**
     * Category: Request
     * <p>Request code used when asking the user to enable Bluetooth.
     */
    public static final int ENABLE_BLUETOOTH = 999;
    /**
     * Category: BluetoothAdapter
     * <p>STATE BLUETOOTH AND CONNECT
     */
    public static final int DESLIGADO = 0;
    /**
     * Set by the ConnectThread constructor, which runs inside conectar, so conectar's report
     * carries it.
     */
    public static final int CONECTANDO = 1;
    /**
     * Set by the ConnectedThread constructor; the reader loop and both write methods act only
     * while the status holds this value.
     */
    public static final int CONECTADO = 2;
    /**
     * Set only by stop, when the adapter is still on.
     */
    public static final int DESCONECTADO = 3;
    /**
     * Set only when the receiver sees STATE_ON.
     */
    public static final int LIGADO = 4;
    /**
     * Set when a connect attempt fails or the open link's read throws, if that thread is still the
     * current one.
     */
    public static final int FALHA = 5;
    /*
     * UUID
     */
    static final UUID UUID_BLUE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /*
     * TAG
     */
    private static final String TAG = "BluetoothService";
    /**
     * Tag of the last tagged write, or -1 for none. It is static, so all instances share it; the
     * write methods set it and the reader thread takes it and clears it.
     */
    private static int tipoPergunta = -1;

    /**
     * Held weakly, so get() returns null once the referent is collected; askForEnabled checks for
     * that before use.
     */
    private final WeakReference<Activity> wActivity;
    private final WeakReference<Fragment> wFragment;
    private final WeakReference<Direcao2Fragment.OwnHandler> ownHandler;
    /**
     * Null when the device has no Bluetooth; isEnabled checks for that.
     */
    private BluetoothAdapter bluetoothAdapter;
    private IntentFilter filter;
    private BroadcastReceiver receiver;
    /**
     * Copy of status taken by atualizarStatus; nothing else reads it.
     */
    private int newStatus;
    private int status;
    /**
     * Each field holds only the current thread: conectar, conectado and stop cancel both before
     * replacing them, always under this object's lock.
     */
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    /**
     * Builds the filter and receiver without registering them, so registerBroadcast must run
     * before state broadcasts arrive. Status starts as DESLIGADO whatever the adapter's state,
     * until a state broadcast or stop changes it.
     */
    public BluetoothService(@NonNull Activity activity, Fragment fragment, Direcao2Fragment.OwnHandler objeto) {
        wActivity = new WeakReference<>(activity);
        wFragment = new WeakReference<>(fragment);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ownHandler = new WeakReference<>(objeto);
        status = DESLIGADO;
        newStatus = status;

        initIntentFilter();
        initBroadcast();
    }

    private void initIntentFilter() {
        filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    }

    private void initBroadcast() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only adapter state changes alter status; the link and bond actions also in the
                // filter reach here and are ignored.
                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.d(TAG, "Bluetooth off");
                            status = DESLIGADO;
                            atualizarStatus();
                            break;
                        // Turning off already reports DESLIGADO, so the handler gets it twice: now
                        // and again at STATE_OFF.
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.d(TAG, "Turning Bluetooth off...");
                            status = DESLIGADO;
                            atualizarStatus();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.d(TAG, "Bluetooth on");
                            status = LIGADO;
                            atualizarStatus();
                            break;
                        // No status change while turning on; LIGADO comes with STATE_ON.
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.d(TAG,"Turning Bluetooth on...");
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    /**
     * Sends the current status as arg1 of a MESSAGE_STATE_CHANGE message with arg2 -1. Callers set
     * status first, so the message carries the new value.
     */
    private synchronized void atualizarStatus() {
        status = getStatus();
        newStatus = status;

        Log.d(TAG, "New Status " + newStatus);
        final Handler handler = ownHandler.get();
        handler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, newStatus, -1).sendToTarget();
    }

    public synchronized int getStatus() {
        return status;
    }

    /**
     * Matches bonded devices whose name contains the text, case-sensitively, and skips unnamed
     * ones: a device named "Unit A1" matches "Unit" but not "unit".
     */
    public boolean hasDevicesPaired(String nameDevices) {
        final Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

        final List<BluetoothDevice> lista = Stream.of(devices)
                .filter(blue -> blue.getName() != null && blue.getName().contains(nameDevices))
                .toList();

        return lista.size() != 0;
    }

    /**
     * Same name filter as hasDevicesPaired, returning the matches.
     */
    public List<BluetoothDevice> getPairedDevices(String nameDevice) {
        final Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

        return Stream.of(devices)
                .filter(blue -> blue.getName() != null && blue.getName().contains(nameDevice))
                .toList();
    }

    /**
     * The fragment is preferred, so its onActivityResult gets the reply under ENABLE_BLUETOOTH.
     * The activity is the fallback, and if both are gone nothing is asked.
     */
    public void askForEnabled() {
        final Intent request = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        final Activity activity = wActivity.get();
        final Fragment fragment = wFragment.get();

        if (fragment != null) {
            fragment.startActivityForResult(request, ENABLE_BLUETOOTH);
        } else {
            if (activity != null) {
                activity.startActivityForResult(request, ENABLE_BLUETOOTH);
            }
        }
    }

    public void registerBroadcast() {
        final Activity activity = wActivity.get();
        activity.registerReceiver(receiver, filter);
    }

    /**
     * Android throws IllegalArgumentException if the receiver is not registered, so call this only
     * after registerBroadcast.
     */
    public void unregisterBroadcast() {
        final Activity activity = wActivity.get();
        activity.unregisterReceiver(receiver);
    }

    /**
     * Cancelling the reader closes its input, which ends its loop; its conexaoPerdida call then
     * finds connectedThread null and reports nothing.
     */
    public synchronized void stop() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // With the adapter on this reports DESCONECTADO; with it off or absent, DESLIGADO.
        status = isEnabled() ? DESCONECTADO : DESLIGADO;
        atualizarStatus();
    }

    public boolean isEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Any attempt or link in progress is cancelled first. Building ConnectThread sets CONECTANDO,
     * which atualizarStatus then reports; the thread's run then ends in conectado or falhaConexao.
     */
    public synchronized void conectar(BluetoothDevice device) {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectThread = new ConnectThread(device);
        connectThread.start();
        atualizarStatus();
    }

    /**
     * On the success path connectThread is already null, so only an earlier reader is cancelled
     * here.
     */
    private synchronized void conectado(BluetoothSocket socket, BluetoothDevice deviceConnect) {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // The constructor sets CONECTADO before start, so the reader loop runs and the report
        // below carries that value.
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        atualizarStatus();
        Log.d(TAG, "Connected: " + deviceConnect.getName() + " - " + deviceConnect.getAddress());
    }

    /**
     * A failed attempt and a lost link both report FALHA. An attempt or link that stop or conectar
     * has cancelled reports nothing, as they have set the status.
     */
    private synchronized void falhaConexao(ConnectThread tentativa) {
        if (connectThread != tentativa) {
            return;
        }
        status = FALHA;
        atualizarStatus();
        Log.d(TAG, "connection failed");
    }

    private synchronized void conexaoPerdida(ConnectedThread leitor) {
        if (connectedThread != leitor) {
            return;
        }
        status = FALHA;
        atualizarStatus();
        Log.d(TAG, "connection lost");
    }

    /**
     * An untagged write clears the tag even when it is dropped. The reference is copied under the
     * lock and written outside it, so a blocking write does not hold up stop or conectar; if stop
     * cancels it meanwhile, the write's IOException is only logged.
     */
    public void write(byte[] out) {
        tipoPergunta = -1;
        ConnectedThread r;

        synchronized (this) {
            if (status != CONECTADO) {
                return;
            }
            r = connectedThread;
        }

        r.write(out);
    }

    /**
     * Writes are dropped unless the status is CONECTADO. The tag is set only once the write will
     * go ahead, and before it, so a read completed after the write carries it.
     */
    public void write(byte[] out, int tipoEscrita) {
        ConnectedThread r;

        synchronized (this) {
            if (status != CONECTADO) {
                return;
            }
            r = connectedThread;
        }

        tipoPergunta = tipoEscrita;
        r.write(out);
    }

    /**
     * Owns the connected socket and its streams; run turns each read into a MESSAGE_READ message
     * until the status leaves CONECTADO or a read throws.
     */
    private class ConnectedThread extends Thread {

        private final BluetoothSocket socket;
        private final InputStream input;
        private final OutputStream output;
        private byte[] buffer;

        ConnectedThread(BluetoothSocket mSocket) {
            socket = mSocket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // A stream that cannot be obtained leaves its field null.
            try {
                tmpIn = socket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            input = tmpIn;
            output = tmpOut;

            // Set here, before start, so the loop's first check passes.
            status = CONECTADO;
        }

        /**
         * Closing the input makes a blocked read in run throw, which ends the loop.
         */
        void cancel() {
            try {
                input.close();
                output.close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the caller's thread; an IOException is logged and not passed on.
         */
        void write(byte[] message) {
            try {
                output.write(message);
                Log.e(TAG + " WRITE", new String(message));
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }

        @Override
        public void run() {
            super.run();
            // The next read refills this 10-byte array, so each message carries a copy of it.
            buffer = new byte[10];

            // stop and conectar change status, but a blocked read only ends when cancel closes the
            // stream.
            while (status == CONECTADO) {
                try {
                    // Blocks until some bytes arrive; sizeBuffer is the count read, at most 10.
                    int sizeBuffer = input.read(buffer);
                    final Handler handler = ownHandler.get();
                    // Only the first chunk after a tagged write carries the tag. A 14-byte reply
                    // arrives as 10 tagged bytes plus 4 untagged ones. The tag is cleared before
                    // the message goes out, so the next tagged write that it prompts keeps its
                    // own tag.
                    final int tipo = tipoPergunta;
                    tipoPergunta = -1;
                    // arg1 is the count, arg2 the tag and obj a copy of all 10 bytes. Bytes past
                    // the count are left over from earlier reads, so only the first arg1 bytes
                    // come from this read.
                    final Message message = handler.obtainMessage(Constants.MESSAGE_READ, sizeBuffer, tipo, buffer.clone());
                    message.sendToTarget();
                    Log.d(TAG + " READ", new String(buffer));

                } catch (IOException e) {
                    Log.e(TAG, "disconnected", e);
                    // Sets FALHA unless this thread was cancelled; either way the loop ends.
                    conexaoPerdida(this);
                    break;
                }
            }
        }
    }

    /**
     * Opens the RFCOMM socket off the caller's thread, then hands it to conectado or reports
     * failure.
     */
    private class ConnectThread extends Thread {

        private final BluetoothSocket socket;
        private BluetoothAdapter bluetoothAdapter;
        private final BluetoothDevice deviceConnect;

        ConnectThread(BluetoothDevice device) {
            deviceConnect = device;
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothSocket tempSocket = null;

            // On failure the socket stays null, and run reports the attempt as failed.
            try {
                tempSocket = device.createRfcommSocketToServiceRecord(UUID_BLUE);
            } catch (IOException e) {
                e.printStackTrace();
            }

            socket = tempSocket;
            status = CONECTANDO;
        }

        @Override
        public void run() {
            super.run();
            // No socket could be made (adapter off, device gone), so the attempt fails.
            if (socket == null) {
                falhaConexao(this);
                return;
            }

            // An ongoing device discovery slows a connection, so it is stopped first.
            bluetoothAdapter.cancelDiscovery();

            try {
                // Blocks until connected or failed; cancel closes the socket, which makes this
                // throw.
                socket.connect();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ee) {
                    // ignored; the failure is reported below
                }

                falhaConexao(this);
                return;
            }

            // Cleared first so conectado does not cancel this thread, whose cancel would close the
            // socket just connected.
            synchronized (BluetoothService.this) {
                connectThread = null;
            }

            conectado(socket, deviceConnect);
        }

        void cancel() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
