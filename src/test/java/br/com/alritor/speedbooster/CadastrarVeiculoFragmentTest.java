/*
 * Runs vehicle registration inside PrincipalActivity, where the vehicles section hosts the form as
 * CadastrarVeiculoFragment, reusing the helpers and server switches of
 * CadastrarVeiculoActivityTest. abrirVeiculos opens the main screen and picks the vehicles entry
 * in the navigation drawer. cadastrarGol then taps register to swap in the form, waits for a
 * module, fills Volkswagen, Gol and 2019, and submits. The tests check the dialogs shown, the
 * commands each module received, the vehicle stored and the return to GerenciarVeiculoFragment.
 */
package br.com.alritor.speedbooster;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import br.com.alritor.speedbooster.dialog.AlertaDialog;
import br.com.alritor.speedbooster.dialog.OpcoesAlertaDialog;
import br.com.alritor.speedbooster.fragment.CadastrarVeiculoFragment;
import br.com.alritor.speedbooster.fragment.GerenciarVeiculoFragment;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.repository.VeiculoRepository;
import br.com.alritor.speedbooster.simulador.ModuloSimulado;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static br.com.alritor.speedbooster.CadastrarVeiculoActivityTest.aviso;
import static br.com.alritor.speedbooster.CadastrarVeiculoActivityTest.dialogo;
import static br.com.alritor.speedbooster.CadastrarVeiculoActivityTest.escolher;
import static br.com.alritor.speedbooster.CadastrarVeiculoActivityTest.ligado;
import static br.com.alritor.speedbooster.CadastrarVeiculoActivityTest.prepararUsuario;
import static br.com.alritor.speedbooster.CadastrarVeiculoActivityTest.semServidor;
import static br.com.alritor.speedbooster.CadastrarVeiculoActivityTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CadastrarVeiculoFragmentTest {

    @Rule
    public Ambiente ambiente = new Ambiente();

    /**
     * Set by cadastrarGol or directly by a test; each test builds its own.
     */
    private PrincipalActivity principal;

    static PrincipalActivity abrirVeiculos() {
        PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        veiculos(principal);
        return principal;
    }

    /**
     * Remembers the fragment shown before, so the wait cannot be met by a vehicles fragment that
     * was already there.
     */
    static void veiculos(PrincipalActivity principal) {
        Fragment antes = atual(principal);
        ((NavigationView) principal.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_veiculo, 0);
        assertTrue(Ambiente.esperarAte(() -> atual(principal) != antes && atual(principal) instanceof GerenciarVeiculoFragment));
    }

    /**
     * Whatever fragment fills the main container at the moment; the helpers read views through it,
     * so they act on the screen currently shown.
     */
    static Fragment atual(PrincipalActivity principal) {
        return principal.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    static void tocar(View view) {
        // Advances the main looper's clock by 500 ms before each click, so consecutive taps are
        // spaced apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        view.performClick();
        Ambiente.esperarAte(() -> true);
    }

    /**
     * Looks the id up in the current fragment's view rather than the activity's, since the form
     * lives inside the container.
     */
    static View vista(PrincipalActivity principal, int id) {
        return atual(principal).getView().findViewById(id);
    }

    /**
     * The module passed in is awaited after the form appears and before the brand is changed; the
     * final tap submits.
     */
    private void cadastrarGol(ModuloSimulado modulo) {
        principal = abrirVeiculos();
        tocar(vista(principal, R.id.btn_cadastrar));
        assertTrue(Ambiente.esperarAte(() -> atual(principal) instanceof CadastrarVeiculoFragment));
        ligado(modulo);
        // One step back from the opening brand is expected to reach Volkswagen.
        tocar(vista(principal, R.id.iv_voltar));
        assertEquals("Volkswagen", CadastrarVeiculoActivityTest.marca(atual(principal).getView()));
        escolher(principal, vista(principal, R.id.et_modelo), "gol", true);
        escolher(principal, vista(principal, R.id.et_ano), "2019", true);
        tocar(vista(principal, R.id.btn_cadastrar));
    }

    // A module linked to another user: refused and left as it was; the next paired module registers.
    @Test
    public void cadastraVeiculoEVoltaAGestao() {
        // No brands are downloaded here, yet the form is still expected to offer Volkswagen once
        // the main screen has opened.
        Usuario usuario = prepararUsuario("maria@exemplo.com.br", true, false);
        ModuloSimulado alheio = ambiente.instalarModulo("1021");
        alheio.setCodigoUsuario("HLN7Q2");
        ModuloSimulado modulo = ambiente.instalarModulo("1021");
        cadastrarGol(alheio);
        // On this screen the foreign module's refusal shows the error-user message, whereas the
        // activity shows its register message.
        assertEquals(principal.getString(R.string.register_vehicle_dialog_error_user), texto(dialogo(principal, AlertaDialog.class), R.id.tv_mensagem));
        assertEquals(Arrays.asList("t?", "c?"), alheio.getComandos());
        assertEquals("HLN7Q2", alheio.getCodigoUsuario());
        ligado(modulo);
        tocar(vista(principal, R.id.btn_cadastrar));
        assertTrue(Ambiente.esperarAte(() -> atual(principal) instanceof GerenciarVeiculoFragment));
        List<String> comandos = modulo.getComandos();
        // Only the last three commands are compared, so anything the module received earlier in
        // the test does not matter.
        assertEquals(Arrays.asList("t?", "c?", "c" + usuario.getCodapp()), comandos.subList(comandos.size() - 3, comandos.size()));
        RecyclerView lista = (RecyclerView) vista(principal, R.id.lv_veiculos);
        // After success the vehicles list shows exactly one row, the new Gol.
        assertTrue(Ambiente.esperarAte(() -> lista.getChildCount() == 1));
        assertEquals("Gol 1.6 MSI - Volkswagen - 2019", ((TextView) lista.getChildAt(0).findViewById(R.id.tv_veiculo)).getText().toString());
    }

    // Another model's module: refused, the next paired module tried; then refusal and no server.
    @Test
    public void moduloDeOutroModeloServidorRecusandoESemServidor() throws IOException {
        prepararUsuario("maria@exemplo.com.br", true, false);
        ModuloSimulado uno = ambiente.instalarModulo("2011");
        ModuloSimulado gol = ambiente.instalarModulo("1021");
        cadastrarGol(uno);
        // Here the question names the model chosen in the form rather than the module's code.
        assertTrue(texto(dialogo(principal, OpcoesAlertaDialog.class), R.id.tv_mensagem).contains("Gol 1.6 MSI"));
        ligado(gol);

        HttpServer recusando = CadastrarVeiculoActivityTest.servidorRecusando("Veículo recusado.");
        tocar(vista(principal, R.id.btn_cadastrar));
        assertTrue(aviso("Veículo recusado."));
        recusando.stop(0);
        assertNull(VeiculoRepository.obterVeiculoAtual());

        semServidor();
        tocar(vista(principal, R.id.btn_cadastrar));
        // Without a server the vehicle is still stored, flagged offline, and the screen returns to
        // the vehicles list.
        assertTrue(Ambiente.esperarAte(() -> atual(principal) instanceof GerenciarVeiculoFragment));
        assertTrue(VeiculoRepository.obterVeiculoAtual().realmGet$offline());
        assertEquals("00:11:22:33:44:02", VeiculoRepository.obterVeiculoAtual().getBluetoothMac());
    }

    // No brands stored (offline first run): the model field says there are no models.
    @Test
    public void semMarcasOModeloAvisaQueNaoHa() {
        prepararUsuario("maria@exemplo.com.br", true, false);
        // The server is dead before the main screen opens, so nothing can be downloaded.
        semServidor();
        principal = abrirVeiculos();
        tocar(vista(principal, R.id.btn_cadastrar));
        assertTrue(Ambiente.esperarAte(() -> atual(principal) instanceof CadastrarVeiculoFragment));
        tocar(vista(principal, R.id.et_modelo));
        assertEquals(principal.getString(R.string.mensagem_modelo_vazio), texto(dialogo(principal, AlertaDialog.class), R.id.tv_mensagem));
    }
}
