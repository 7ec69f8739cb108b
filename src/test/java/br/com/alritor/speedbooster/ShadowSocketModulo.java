/*
 * A Robolectric shadow for BluetoothSocket. Once ligarAoModulo has given it a ModuloSimulado, it
 * routes connect, both streams, isConnected and close through one ModuloSimulado.Conexao. Until
 * then every overridden method defers to ShadowBluetoothSocket. conexao and fechado are read and
 * written only under the shadow's own monitor, while the module's conectar and the link's fechar
 * run outside it. ligarAoModulo must come before connect. The streams work only between a
 * successful connect and close, and fechado is never cleared once set.
 */
package br.com.alritor.speedbooster;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import br.com.alritor.speedbooster.simulador.ModuloSimulado;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Host glue: an RFCOMM socket to a module stand-in. connect() opens a new link to the module
 * (failing while the module is off), the streams carry the commands and replies of that link, and
 * close() ends it for good, as on a device. A socket made for a device with no module keeps
 * Robolectric's own behaviour.
 */
@Implements(BluetoothSocket.class)
public class ShadowSocketModulo extends ShadowBluetoothSocket {

    private BluetoothDevice dispositivo;
    private ModuloSimulado modulo;
    /**
     * The link stored by a successful connect. close leaves it set, so fechado, not a null here,
     * is what marks the socket as ended.
     */
    private ModuloSimulado.Conexao conexao;
    private boolean fechado;

    /**
     * Each call looks up the link again through conexaoAtual, so reading before connect or after
     * close throws IOException. Closing this stream closes the whole socket.
     */
    private final InputStream entrada = new InputStream() {
        @Override
        public int read() throws IOException {
            return conexaoAtual().getInputStream().read();
        }

        @Override
        public int read(byte[] buffer, int inicio, int tamanho) throws IOException {
            return conexaoAtual().getInputStream().read(buffer, inicio, tamanho);
        }

        @Override
        public int available() throws IOException {
            return conexaoAtual().getInputStream().available();
        }

        @Override
        public void close() throws IOException {
            ShadowSocketModulo.this.close();
        }
    };

    /**
     * Same per-call lookup as entrada, for writes. Closing it also closes the socket.
     */
    private final OutputStream saida = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            conexaoAtual().getOutputStream().write(b);
        }

        @Override
        public void write(byte[] dados, int inicio, int tamanho) throws IOException {
            conexaoAtual().getOutputStream().write(dados, inicio, tamanho);
        }

        @Override
        public void close() throws IOException {
            ShadowSocketModulo.this.close();
        }
    };

    /**
     * Without this call modulo stays null and every override below falls back to Robolectric's
     * socket.
     */
    void ligarAoModulo(BluetoothDevice dispositivo, ModuloSimulado modulo) {
        this.dispositivo = dispositivo;
        this.modulo = modulo;
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        if (modulo == null) {
            super.connect();
            return;
        }

        // The state checks are done under the lock, but modulo.conectar runs outside it, so a
        // close from another thread is not held up while the link opens.
        synchronized (this) {
            if (fechado) {
                throw new IOException("socket closed");
            }
            if (conexao != null) {
                throw new IOException("socket already connected");
            }
        }

        ModuloSimulado.Conexao nova = modulo.conectar();

        // close may have run while conectar was in progress. In that case the new link is closed
        // at once instead of stored, and connect still fails.
        synchronized (this) {
            if (fechado) {
                nova.fechar();
                throw new IOException("socket closed");
            }
            conexao = nova;
        }

        // Reached only on success; every failing path above throws first.
        Ambiente.avisarLigacao(dispositivo, BluetoothDevice.ACTION_ACL_CONNECTED);
    }

    @Override
    @Implementation
    protected InputStream getInputStream() {
        return modulo == null ? super.getInputStream() : entrada;
    }

    @Override
    @Implementation
    protected OutputStream getOutputStream() {
        return modulo == null ? super.getOutputStream() : saida;
    }

    @Override
    @Implementation
    protected boolean isConnected() {
        if (modulo == null) {
            return super.isConnected();
        }
        synchronized (this) {
            // A link whose isAberta turns false counts as disconnected even before close is
            // called.
            return !fechado && conexao != null && conexao.isAberta();
        }
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        if (modulo == null) {
            super.close();
            return;
        }

        ModuloSimulado.Conexao aberta;
        // A connect already past its first check will see this flag in its second check and close
        // the link it just made.
        synchronized (this) {
            fechado = true;
            aberta = conexao;
        }
        if (aberta != null) {
            aberta.fechar();
        }
    }

    private synchronized ModuloSimulado.Conexao conexaoAtual() throws IOException {
        // Closed is checked before not-connected, so a socket closed before it ever connected
        // reports socket closed.
        if (fechado) {
            throw new IOException("socket closed");
        }
        if (conexao == null) {
            throw new IOException("socket not connected");
        }
        return conexao;
    }
}
