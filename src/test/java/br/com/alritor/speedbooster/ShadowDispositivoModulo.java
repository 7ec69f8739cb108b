package br.com.alritor.speedbooster;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import br.com.alritor.speedbooster.simulador.ModuloSimulado;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Host glue: a device whose address holds a module stand-in (Ambiente.instalarModulo) gives a new
 * socket on every createRfcommSocketToServiceRecord, linked to that module (ShadowSocketModulo).
 * Robolectric's own shadow hands out one shared socket, closed for good once closed. Other devices
 * keep Robolectric's behaviour.
 */
@Implements(BluetoothDevice.class)
public class ShadowDispositivoModulo extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice dispositivo;

    @Override
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        ModuloSimulado modulo = Ambiente.moduloNoEndereco(dispositivo.getAddress());
        if (modulo == null) {
            return super.createRfcommSocketToServiceRecord(uuid);
        }

        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowSocketModulo sombra = Shadow.extract(socket);
        sombra.ligarAoModulo(dispositivo, modulo);
        return socket;
    }
}
