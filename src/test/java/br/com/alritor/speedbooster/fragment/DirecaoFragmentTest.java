/*
 * Robolectric tests of DirecaoFragment inside PrincipalActivity. iniciar saves a user and one
 * current vehicle, code 1021, then launches the activity. The fragment reads from the module
 * through BluetoothConnection while the main thread waits. destravarLeituras therefore starts a
 * watcher thread that interrupts those waits, and esperar polls while clearing the interrupt flag
 * this leaves. parar stops the watcher after each test.
 */
package br.com.alritor.speedbooster.fragment;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.alritor.speedbooster.Ambiente;
import br.com.alritor.speedbooster.PrincipalActivity;
import br.com.alritor.speedbooster.R;
import br.com.alritor.speedbooster.bluetooth.BluetoothConnection;
import br.com.alritor.speedbooster.model.Marca;
import br.com.alritor.speedbooster.model.Modelo;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.model.Veiculo;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.repository.VeiculoRepository;
import br.com.alritor.speedbooster.simulador.ModuloSimulado;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DirecaoFragmentTest {

    @Rule
    public Ambiente ambiente = new Ambiente();

    private PrincipalActivity activity;
    private Thread destravador;

    @Before
    public void iniciar() {
        Usuario usuario = new Usuario();
        usuario.setNome("Ana");
        usuario.setEmail("ana@exemplo.com.br");
        usuario.setCodapp("ABC123");
        UsuarioRepository.salvar(usuario);

        Marca marca = new Marca();
        marca.realmSet$nome("Volkswagen");
        Modelo modelo = new Modelo();
        modelo.realmSet$nome("Gol");
        modelo.realmSet$marcas(marca);
        Veiculo veiculo = new Veiculo();
        veiculo.setId("v1");
        veiculo.setModelo(modelo);
        veiculo.setAno("2017");
        veiculo.setSpeedBooster("1021");
        veiculo.setAtual(true);
        VeiculoRepository.salvar(veiculo);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrincipalActivity.class)
                .putExtra("MyFirebaseMsgService", false);
        activity = Robolectric.buildActivity(PrincipalActivity.class, intent).setup().get();
    }

    @After
    public void parar() throws InterruptedException {
        if (destravador != null) {
            destravador.interrupt();
            destravador.join();
        }
        Thread.interrupted();
    }

    private void abrirDirecao() {
        activity.abrirFragment(DirecaoFragment.newInstance());
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    private boolean visivel(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tocar(int id) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        // Nothing is idled after the click here; mensagem idles before it reads the dialog.
        activity.findViewById(id).performClick();
    }

    private void confirmar() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sim).performClick();
    }

    private static String mensagem() {
        shadowOf(getMainLooper()).idle();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        return ((TextView) dialogo.findViewById(R.id.tv_mensagem)).getText().toString();
    }

    // The module answers nothing to the empty commands: each blocking read on the main thread is let go (interrupt), the link stays up.
    private void destravarLeituras() throws InterruptedException {
        // The watcher checks every 5 ms and interrupts the test thread only while it is WAITING
        // inside BluetoothConnection.read. An interrupt during its own sleep ends the watcher.
        Thread principal = Thread.currentThread();
        destravador = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                if (principal.getState() == Thread.State.WAITING && Arrays.stream(principal.getStackTrace())
                        .anyMatch(f -> f.getClassName().equals(BluetoothConnection.class.getName()) && f.getMethodName().equals("read"))) {
                    principal.interrupt();
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        destravador.start();
        // Then waits, up to Ambiente.ESPERA_MAXIMA each, for every BluetoothConnection thread
        // alive at this point.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof BluetoothConnection) {
                thread.join(Ambiente.ESPERA_MAXIMA);
            }
        }
    }

    private static boolean esperar(BooleanSupplier condicao) {
        // Both branches test the same condition. Thread.interrupted is there to clear the flag the
        // watcher may have set, before each check.
        return Ambiente.esperarAte(() -> Thread.interrupted() ? condicao.getAsBoolean() : condicao.getAsBoolean());
    }

    @Test
    public void telasSemModulo() {
        // With Bluetooth off, the enable panel shows and its button asks the system to turn
        // Bluetooth on. Once it is on and no module is installed, reopening the fragment shows the
        // not-paired panel.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        abrirDirecao();
        assertTrue(visivel(R.id.ll_bluetooth));
        tocar(R.id.btn_ativar_bluetooth);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        abrirDirecao();
        assertTrue(visivel(R.id.ll_nao_pareado));
    }

    @Test
    public void conectadoEscreveEstagiosTrancaEPerdeALigacao() throws Exception {
        ModuloSimulado modulo = ambiente.instalarModulo("1021");
        abrirDirecao();
        assertEquals("1ª tentativa.", ((TextView) activity.findViewById(R.id.tv_tentativas)).getText().toString());
        destravarLeituras();
        assertTrue(esperar(() -> visivel(R.id.sv_permitido)));
        // After the link, only s? has been sent.
        assertEquals(Collections.singletonList("s?"), modulo.getComandos());

        // Race, unlock and lock each write one command, s3, s0 and s5, as the recorded list shows.
        tocar(R.id.iv_race);
        assertTrue(visivel(R.id.tv_race_selecionado));
        assertEquals(ModuloSimulado.ESTAGIO_RACE, modulo.getEstagio());

        tocar(R.id.iv_cadeado);
        assertTrue(mensagem().startsWith("Deseja desbloquear"));
        confirmar();
        assertTrue(visivel(R.id.sv_permitido));
        tocar(R.id.iv_cadeado);
        assertTrue(mensagem().startsWith("Deseja bloquear"));
        confirmar();
        assertTrue(visivel(R.id.ll_proibido));
        assertEquals(Arrays.asList("s?", "s3", "s0", "s5"), modulo.getComandos());
        assertEquals(ModuloSimulado.ESTAGIO_TRANCADO, modulo.getEstagio());

        ambiente.desligarModulo(modulo);
        assertTrue(esperar(() -> visivel(R.id.ll_bluetooth_desconectado)));
    }

    // Two vehicles, Bluetooth off so no link was made: picking one makes it the current vehicle.
    @Test
    public void trocaDeVeiculoSemLigacao() {
        // The stored vehicle is saved again under id v2, so the list offers two. Picking row 0
        // makes v1 current.
        Veiculo outro = VeiculoRepository.obterVeiculo("v1");
        outro.setId("v2");
        VeiculoRepository.salvar(outro);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        abrirDirecao();
        tocar(R.id.tv_trocar_veiculo);
        shadowOf(getMainLooper()).idle();
        ListView itens = ShadowDialog.getLatestDialog().findViewById(R.id.lv_filtro);
        itens.performItemClick(itens, 0, 0);
        assertEquals("v1", VeiculoRepository.obterVeiculoAtual().getId());
    }
}
