/*
 * IOException subtype with a fixed message for a device that is not paired.
 */
package br.com.alritor.speedbooster.bluetooth;

import java.io.IOException;

public class BluetoothPairedException extends IOException {
    public BluetoothPairedException() {
        super("Bluetooth is not paired");
    }
}
