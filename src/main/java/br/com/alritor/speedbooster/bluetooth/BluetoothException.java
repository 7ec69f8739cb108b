/*
 * Checked exception outside the IOException family; its default message says Bluetooth is off, and
 * a custom message can be given.
 */
package br.com.alritor.speedbooster.bluetooth;

public class BluetoothException extends Exception {
    public BluetoothException() {
        super("Bluetooth is not enabled");
    }

    public BluetoothException(String message) {
        super(message);
    }
}
