/*
 * Checked IOException that signals a lost or missing connection, so any IOException handler also
 * catches it.
 */
package br.com.alritor.speedbooster.bluetooth;

import java.io.IOException;

public class BluetoothConnectionException extends IOException {
    public BluetoothConnectionException() {
        super("Bluetooth connection is lost");
    }
}
