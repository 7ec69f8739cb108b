/*
 * Wraps the default Bluetooth adapter for an Activity or Fragment. It reports adapter on/off
 * changes and ACL connect/disconnect events to the callbacks given at construction, asks the user
 * to turn Bluetooth on, and lists bonded devices. The constructors build the intent filter and the
 * receiver, but nothing is delivered until registerBroadcast registers them on the activity;
 * unregisterBroadcast removes that same receiver. The answer to askForEnabled arrives in the
 * caller's onActivityResult under ENABLE_BLUETOOTH.
 */
package br.com.alritor.speedbooster.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.annimon.stream.Stream;

import java.util.List;
import java.util.Set;

public class Bluetooth {

    /**
     * Request code that askForEnabled passes to startActivityForResult, so the caller's
     * onActivityResult can tell the enable prompt's result apart from others.
     */
    public static final int ENABLE_BLUETOOTH = 999;

    private Activity activity;
    private Fragment fragment;
    private BluetoothAdapter bluetoothAdapter;

    private BroadcastReceiver receiver;
    private IntentFilter filter;

    private int tryCount;
    private IBluetooth.OnConnected onConnected;
    private IBluetooth.OnDisconnected onDisconnected;
    private IBluetooth.OnEnabled onEnabled;
    private IBluetooth.OnDisabled onDisabled;
    private IBluetooth.OnDiscoveryFinished onDiscoveryFinished;
    private IBluetooth.OnDisconnecting onDisconnecting;

    /**
     * getDefaultAdapter returns null on a device without Bluetooth; isEnabled then reports false.
     */
    public Bluetooth(Activity activity, Fragment fragment, @NonNull IBluetooth.OnConnected onConnected, @NonNull IBluetooth.OnDisconnected onDisconnected, @NonNull IBluetooth.OnDisconnecting onDisconnecting, @NonNull IBluetooth.OnDiscoveryFinished onDiscoveryFinished, @NonNull IBluetooth.OnDisabled onDisabled, @NonNull IBluetooth.OnEnabled onEnabled) {
        this.activity = activity;
        this.fragment = fragment;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initIntentFilter();
        initBroadcast();

        this.onConnected = onConnected;
        this.onDisconnected = onDisconnected;
        this.onDisconnecting = onDisconnecting;
        this.onDiscoveryFinished = onDiscoveryFinished;
        this.onDisabled = onDisabled;
        this.onEnabled = onEnabled;
    }

    /**
     * Leaves onDisconnecting and onDiscoveryFinished null, and the receiver checks both for null,
     * so with this constructor those two events are ignored.
     */
    public Bluetooth(Activity activity, Fragment fragment, @NonNull IBluetooth.OnConnected onConnected, @NonNull IBluetooth.OnDisconnected onDisconnected, @NonNull IBluetooth.OnDisabled onDisabled, @NonNull IBluetooth.OnEnabled onEnabled) {

        this.activity = activity;
        this.fragment = fragment;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initIntentFilter();
        initBroadcast();

        this.onConnected = onConnected;
        this.onDisconnected = onDisconnected;
        this.onDisabled = onDisabled;
        this.onEnabled = onEnabled;
    }

    public boolean isEnabled() {
        // The null check comes first, so a device with no adapter yields false instead of
        // throwing.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public boolean hasDevicesPaireds() {
        Set<BluetoothDevice> paired = bluetoothAdapter.getBondedDevices();

        // Keeps only bonded devices whose name is known and contains "-AND"; the null check skips
        // devices with no name yet. E.g. bonded names "Headset" and "X-AND1" leave a list of one,
        // so the result is true.
        List<BluetoothDevice> lista = Stream.of(paired).filter(blue -> blue.getName() != null && blue.getName().contains("-AND")).toList();

        return lista.size() != 0;
    }

    public Set<BluetoothDevice> getPairedDevices() {
        return bluetoothAdapter.getBondedDevices();
    }

    public void askForEnabled() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

        // When both are set the fragment is used, so the result goes to the fragment's
        // onActivityResult rather than the activity's.
        if (fragment != null) {
            fragment.startActivityForResult(intent, ENABLE_BLUETOOTH);
        } else if (activity != null) {
            activity.startActivityForResult(intent, ENABLE_BLUETOOTH);
        }
    }

    public IntentFilter getIntentFilter() {
        return filter;
    }

    public BroadcastReceiver getBroadcast() {
        return receiver;
    }

    /**
     * Registration always goes through the activity, even when a fragment was given, so activity
     * must not be null here and unregisterBroadcast must run before the activity is destroyed.
     */
    public void registerBroadcast() {
        activity.registerReceiver(receiver, filter);
    }

    public void unregisterBroadcast() {
        activity.unregisterReceiver(receiver);
    }

    private void initIntentFilter() {
        // Only the actions added to this filter reach onReceive once the receiver is registered.
        filter = new IntentFilter();

        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    }

    private void initBroadcast() {
        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // EXTRA_DEVICE is set on the ACL events; on adapter state changes it is absent and
                // device is not read.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Evento disparado ao encontrar um dispositivo bluetooth
                    Log.e("BLUE", "Turned on");
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    // Dispositivo conectado
                    Log.e("BLUE", device.getAddress());
                    onConnected.onConnected();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // Descoberta finalizada
                    if (onDiscoveryFinished != null)
                        onDiscoveryFinished.onDiscoveryFinished();
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                    // Dispositivo desconectando
                    if (onDisconnecting != null)
                        onDisconnecting.onDisconnecting();
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    // Dispositivo desconectado
                    onDisconnected.onDisconnected();
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // ERROR is the fallback when the extra is missing; it matches no case, so no
                    // callback runs.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        // Off and turning off both call onDisabled, so a normal shutdown calls it
                        // twice; on and turning on likewise call onEnabled twice.
                        case BluetoothAdapter.STATE_OFF:
                            Log.e("BLUE", "Bluetooth off");

                            onDisabled.onDisabled();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.e("BLUE", "Turning Bluetooth off...");

                            onDisabled.onDisabled();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.e("BLUE", "Bluetooth on");

                            onEnabled.onEnabled();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.e("BLUE", "Turning Bluetooth on...");

                            onEnabled.onEnabled();
                            break;
                    }
                }
            }
        };
    }
}
