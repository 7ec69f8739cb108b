package br.com.alritor.speedbooster.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the connected socket on its own thread and hands each chunk to the handler as a
 * MESSAGE_READ, with the byte count in arg1 and the bytes in obj.
 */
public class BluetoothConnected extends Thread {
    private final BluetoothSocket socket;
    private final Handler handler;
    private volatile boolean ativo = true;

    public BluetoothConnected(BluetoothSocket socket, Handler handler) {
        this.socket = socket;
        this.handler = handler;
    }

    @Override
    public void run() {
        super.run();
        try {
            InputStream input = socket.getInputStream();
            while (ativo) {
                byte[] buffer = new byte[128];
                int bytes = input.read(buffer);
                // Fim do stream: conexão encerrada
                if (bytes < 0) {
                    break;
                }
                handler.obtainMessage(Constants.MESSAGE_READ, bytes, -1, buffer).sendToTarget();
            }
        } catch (IOException e) {
            Log.e("BLUE READ", "disconnected", e);
        }
    }

    /**
     * Stops the loop; the socket itself is closed by BluetoothConnection.
     */
    public void cancel() {
        ativo = false;
        interrupt();
    }
}
