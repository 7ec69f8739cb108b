package br.com.alritor.speedbooster.bluetooth;

/**
 * Values for Message.what on the handler that BluetoothService posts to.
 */
public interface Constants {

    /**
     * Category: Handle
     * <p>Message types sent to the Handler
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
}
