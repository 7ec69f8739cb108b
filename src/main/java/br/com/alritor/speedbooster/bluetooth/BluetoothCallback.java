/*
 * Receives the cleaned reply that BluetoothConnection.write(data, callback) reads after sending a
 * command.
 */
package br.com.alritor.speedbooster.bluetooth;

public interface BluetoothCallback {
    void output(String response);
}
