package br.com.alritor.speedbooster;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import br.com.alritor.speedbooster.service.WebService;
import br.com.alritor.speedbooster.simulador.ModuloSimulado;
import br.com.alritor.speedbooster.simulador.ServidorSimulado;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host around the app, as a JUnit rule of a Robolectric test: before each test it starts the
 * backend stand-in on 127.0.0.1 (a free port) and points the app's server-URL setting at it, turns
 * the Bluetooth adapter on and grants the Bluetooth permissions; instalarModulo makes a module
 * stand-in a bonded device named "...-AND". After the test the modules are switched off and the
 * server stops.
 * <pre>
 * &#64;Rule
 * public Ambiente ambiente = new Ambiente();
 * </pre>
 * The sockets reach the modules through ShadowDispositivoModulo and ShadowSocketModulo, which
 * robolectric.properties registers for every test.
 */
public class Ambiente extends ExternalResource {

    /**
     * Longest wait of esperarAte, in milliseconds.
     */
    public static final long ESPERA_MAXIMA = 10000;

    /**
     * Step of esperarAte, in milliseconds.
     */
    public static final long PASSO = 20;

    /**
     * Modules by device address; the shadows read it from whatever thread connects.
     */
    private static final Map<String, ModuloSimulado> MODULOS = new ConcurrentHashMap<>();

    private ServidorSimulado servidor;
    private final Set<BluetoothDevice> pareados = new LinkedHashSet<>();
    private final List<ModuloSimulado> modulos = new ArrayList<>();

    @Override
    protected void before() throws IOException {
        servidor = ServidorSimulado.iniciar(0);
        System.setProperty(WebService.PROPRIEDADE_URL, servidor.getUrl());

        Application aplicacao = RuntimeEnvironment.getApplication();
        shadowOf(aplicacao).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Override
    protected void after() {
        for (ModuloSimulado modulo : modulos) {
            modulo.desligar();
        }
        MODULOS.clear();
        modulos.clear();
        pareados.clear();

        if (servidor != null) {
            servidor.parar();
            servidor = null;
        }
        System.clearProperty(WebService.PROPRIEDADE_URL);
    }

    public ServidorSimulado getServidor() {
        return servidor;
    }

    /**
     * A module for a vehicle with that module code, bonded as "MODULOn-AND" (n counts the modules
     * of this test, from 1).
     */
    public ModuloSimulado instalarModulo(String codigoVeiculo) {
        return instalarModulo("MODULO" + (modulos.size() + 1) + "-AND", new ModuloSimulado(codigoVeiculo));
    }

    /**
     * Bonds the module as a device with that name, after the ones already bonded.
     */
    public ModuloSimulado instalarModulo(String nome, ModuloSimulado modulo) {
        String endereco = String.format("00:11:22:33:44:%02X", modulos.size() + 1);

        BluetoothDevice dispositivo = ShadowBluetoothDevice.newInstance(endereco);
        ShadowBluetoothDevice sombra = shadowOf(dispositivo);
        sombra.setName(nome);
        sombra.setBondState(BluetoothDevice.BOND_BONDED);

        MODULOS.put(endereco, modulo);
        modulos.add(modulo);
        pareados.add(dispositivo);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(pareados));

        return modulo;
    }

    /**
     * The module goes out of reach: its links drop and, as the system does, ACTION_ACL_DISCONNECTED
     * is broadcast for its device. modulo.ligar() brings it back.
     */
    public void desligarModulo(ModuloSimulado modulo) {
        modulo.desligar();
        for (BluetoothDevice dispositivo : pareados) {
            if (MODULOS.get(dispositivo.getAddress()) == modulo) {
                avisarLigacao(dispositivo, BluetoothDevice.ACTION_ACL_DISCONNECTED);
            }
        }
    }

    static ModuloSimulado moduloNoEndereco(String endereco) {
        return endereco == null ? null : MODULOS.get(endereco);
    }

    /**
     * Broadcasts a link change of the device, as the system does, from the main thread whatever
     * thread calls it.
     */
    static void avisarLigacao(BluetoothDevice dispositivo, String acao) {
        Intent intent = new Intent(acao);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, dispositivo);
        Application aplicacao = RuntimeEnvironment.getApplication();
        new Handler(Looper.getMainLooper()).post(() -> aplicacao.sendBroadcast(intent));
    }

    /**
     * Runs the main looper until the condition holds, in steps of PASSO ms: the looper's clock
     * moves on a step (running what is due by then, delayed tasks included), then a real pause of
     * a step lets the server's replies and the Bluetooth threads come in. False when ESPERA_MAXIMA
     * runs out first.
     */
    public static boolean esperarAte(BooleanSupplier condicao) {
        long limite = System.currentTimeMillis() + ESPERA_MAXIMA;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PASSO));
            if (condicao.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > limite) {
                return false;
            }
            try {
                Thread.sleep(PASSO);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
