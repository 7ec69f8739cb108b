/*
 * Groups one-method callback interfaces; each method takes no arguments except OnListener's
 * onListener, which takes the text in serialRead.
 */
package br.com.alritor.speedbooster.bluetooth;

public interface IBluetooth {

    interface OnDisabled {
        void onDisabled();
    }

    interface OnEnabled {
        void onEnabled();
    }

    interface OnDiscoveryFinished {
        void onDiscoveryFinished();
    }
    
    interface OnDisconnected {
        void onDisconnected();
    }

    interface OnConnected {
        void onConnected();
    }
    
    interface OnDisconnecting {
        void onDisconnecting();
    }

    interface OnListener {
        void onListener(String serialRead);
    }
}
