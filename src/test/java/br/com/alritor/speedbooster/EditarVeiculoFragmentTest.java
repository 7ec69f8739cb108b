/*
 * Robolectric tests of the edit screen that opens when a vehicle row in the vehicle list is
 * tapped, covering the read-only display, inviting and removing a driver, and resetting the
 * module, which removes the vehicle. preparar stores two vehicles for maria, and abrirGol then
 * opens the list, waits for both rows and taps the first. abrirGol sets the shared principal field
 * that campo, resetarConfirmando and cabecalho read, so it must run first. convidar also needs
 * convite to be assigned from the open ConvidarDialog.
 */
package br.com.alritor.speedbooster;

import android.bluetooth.BluetoothAdapter;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import br.com.alritor.speedbooster.dialog.AlertaDialog;
import br.com.alritor.speedbooster.dialog.ConvidarDialog;
import br.com.alritor.speedbooster.dialog.OpcoesAlertaDialog;
import br.com.alritor.speedbooster.fragment.EditarVeiculoFragment;
import br.com.alritor.speedbooster.fragment.GerenciarVeiculoFragment;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.model.Veiculo;
import br.com.alritor.speedbooster.repository.VeiculoRepository;
import br.com.alritor.speedbooster.service.WebService;
import br.com.alritor.speedbooster.simulador.ModuloSimulado;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static br.com.alritor.speedbooster.CadastrarVeiculoActivityTest.aviso;
import static br.com.alritor.speedbooster.CadastrarVeiculoActivityTest.dialogo;
import static br.com.alritor.speedbooster.CadastrarVeiculoActivityTest.ligado;
import static br.com.alritor.speedbooster.CadastrarVeiculoActivityTest.marca;
import static br.com.alritor.speedbooster.CadastrarVeiculoActivityTest.prepararUsuario;
import static br.com.alritor.speedbooster.CadastrarVeiculoActivityTest.semServidor;
import static br.com.alritor.speedbooster.CadastrarVeiculoActivityTest.texto;
import static br.com.alritor.speedbooster.CadastrarVeiculoActivityTest.tocar;
import static br.com.alritor.speedbooster.CadastrarVeiculoFragmentTest.abrirVeiculos;
import static br.com.alritor.speedbooster.CadastrarVeiculoFragmentTest.atual;
import static br.com.alritor.speedbooster.CadastrarVeiculoFragmentTest.tocar;
import static br.com.alritor.speedbooster.CadastrarVeiculoFragmentTest.vista;
import static br.com.alritor.speedbooster.GerenciarVeiculoFragmentTest.veiculo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditarVeiculoFragmentTest {

    @Rule
    public Ambiente ambiente = new Ambiente();

    /**
     * Owner of both vehicles; her codapp is written into the module so that the module counts as
     * hers.
     */
    private Usuario maria;
    /**
     * The model-1 vehicle, opened by abrirGol; its id is looked up in VeiculoRepository after a
     * reset.
     */
    private Veiculo gol;
    /**
     * Set by abrirGol; every view lookup in these tests goes through this activity.
     */
    private PrincipalActivity principal;
    /**
     * Assigned by each test from the open dialog before convidar is called.
     */
    private ConvidarDialog convite;

    @Before
    public void preparar() {
        maria = prepararUsuario("maria@exemplo.com.br", true, true);
        // Stored locally (guardar true); it is the first row, which abrirGol taps and
        // mostraVeiculoSomenteLeitura reads as "Gol 1.6 MSI".
        gol = veiculo(maria, 1, true);
        // Second vehicle (model 13); after gol is reset it is the one left, shown as "Honda |
        // Civic 2.0 EXL | 2019" in the drawer header.
        veiculo(maria, 13, true);
    }

    private void abrirGol() {
        principal = abrirVeiculos();
        RecyclerView lista = (RecyclerView) vista(principal, R.id.lv_veiculos);
        // Both rows must be laid out before the tap, or getChildAt(0) returns null.
        assertTrue(Ambiente.esperarAte(() -> lista.getChildCount() == 2));
        lista.getChildAt(0).performClick();
        assertTrue(Ambiente.esperarAte(() -> atual(principal) instanceof EditarVeiculoFragment));
    }

    /**
     * Text of a TextView found by id in principal's screen, as a String.
     */
    private String campo(int id) {
        return ((TextView) vista(principal, id)).getText().toString();
    }

    /**
     * Types the e-mail into the invite dialog and taps its button, so each call starts one
     * validation or request.
     */
    private void convidar(String email) {
        ((TextView) convite.getView().findViewById(R.id.et_email)).setText(email);
        tocar(convite, R.id.btn_convidar);
    }

    /**
     * The success path of reset: tap, confirm OK in the options dialog, then wait until the
     * vehicle list is shown again.
     */
    private void resetarConfirmando() {
        tocar(vista(principal, R.id.btn_resetar));
        tocar(dialogo(principal, OpcoesAlertaDialog.class), R.id.btn_ok);
        assertTrue(Ambiente.esperarAte(() -> atual(principal) instanceof GerenciarVeiculoFragment));
    }

    /**
     * Vehicle line in the navigation drawer header, used to see which vehicle is current after the
     * reset one is gone.
     */
    private String cabecalho() {
        NavigationView menu = principal.findViewById(R.id.nav_view);
        return ((TextView) menu.getHeaderView(0).findViewById(R.id.tv_veiculo)).getText().toString();
    }

    /**
     * The brand is loaded after the screen opens, hence the wait. Tapping iv_avancar only shows
     * the edit error and leaves the brand unchanged, and back returns to the list.
     */
    @Test
    public void mostraVeiculoSomenteLeitura() {
        abrirGol();
        assertEquals("Gol 1.6 MSI", campo(R.id.et_modelo));
        assertEquals("2019", campo(R.id.et_ano));
        assertTrue(Ambiente.esperarAte(() -> "Volkswagen".equals(marca(atual(principal).getView()))));
        tocar(vista(principal, R.id.iv_avancar));
        assertEquals(principal.getString(R.string.edit_vehicle_dialog_edit_error), texto(dialogo(principal, AlertaDialog.class), R.id.tv_mensagem));
        assertEquals("Volkswagen", marca(atual(principal).getView()));
        principal.onBackPressed();
        assertTrue(Ambiente.esperarAte(() -> atual(principal) instanceof GerenciarVeiculoFragment));
    }

    /**
     * Validation runs in this order: empty gives the required-field error, "joao@" gives the
     * invalid-email error, and an unknown address gives the server's notice. With no server the
     * dialog stays open, so the same dialog is reused once the URL is back.
     */
    @Test
    public void convidaERemoveCondutor() {
        Usuario joao = prepararUsuario("joao@exemplo.com.br", false, false);
        abrirGol();
        tocar(vista(principal, R.id.btn_novo_condutor));
        convite = dialogo(principal, ConvidarDialog.class);
        TextInputLayout layout = (TextInputLayout) convite.getView().findViewById(R.id.et_email).getParent().getParent();
        convidar("");
        assertEquals(principal.getString(R.string.component_required_field), layout.getError().toString());
        convidar("joao@");
        assertEquals(principal.getString(R.string.component_invalid_email), layout.getError().toString());
        convidar("ninguem@exemplo.com.br");
        assertTrue(aviso("Nenhum usuário cadastrado com o e-mail ninguem@exemplo.com.br."));
        // Saved before semServidor so that it can be restored before the next invite; otherwise
        // that invite would fail as well.
        String url = System.getProperty(WebService.PROPRIEDADE_URL);
        semServidor();
        convidar(joao.getEmail());
        assertTrue(aviso(principal.getString(R.string.msg_falha_internet)));
        assertTrue(convite.isAdded());

        System.setProperty(WebService.PROPRIEDADE_URL, url);
        convidar(joao.getEmail());
        // A successful invite closes the dialog; joao's row then appears by name in lv_convidados.
        assertTrue(Ambiente.esperarAte(() -> !convite.isAdded()));
        RecyclerView convidados = (RecyclerView) vista(principal, R.id.lv_convidados);
        assertTrue(Ambiente.esperarAte(() -> convidados.getChildCount() == 1));
        assertEquals(joao.getNome(), ((TextView) convidados.getChildAt(0).findViewById(R.id.tv_nome)).getText().toString());

        // Removal needs the OK in the confirmation dialog before the success notice and the empty
        // list.
        convidados.getChildAt(0).findViewById(R.id.tv_fechar).performClick();
        tocar(dialogo(principal, OpcoesAlertaDialog.class), R.id.btn_ok);
        assertTrue(aviso("Convite removido com sucesso."));
        assertTrue(Ambiente.esperarAte(() -> convidados.getChildCount() == 0));
    }

    // The reset vehicle had a guest; the other vehicle still opens, without that guest.
    @Test
    public void resetaModuloERemoveVeiculo() {
        Usuario joao = prepararUsuario("joao@exemplo.com.br", false, false);
        // Module with code "1021", given maria's codapp so that it belongs to the vehicle owner.
        ModuloSimulado modulo = ambiente.instalarModulo("1021");
        modulo.setCodigoUsuario(maria.getCodapp());
        abrirGol();
        tocar(vista(principal, R.id.btn_novo_condutor));
        convite = dialogo(principal, ConvidarDialog.class);
        // Gives gol a guest before the reset, so the later check shows that the guest goes away
        // with it.
        convidar(joao.getEmail());
        assertTrue(Ambiente.esperarAte(() -> !convite.isAdded()));
        ligado(modulo);
        resetarConfirmando();
        List<String> comandos = modulo.getComandos();
        // Only the last four commands are compared, so earlier traffic does not matter; with 10
        // commands, subList(6, 10) must read t?, c?, r!, s? in that order.
        assertEquals(Arrays.asList("t?", "c?", "r!", "s?"), comandos.subList(comandos.size() - 4, comandos.size()));
        // A reset leaves the module with an empty user code.
        assertEquals("", modulo.getCodigoUsuario());
        // With the server reachable the vehicle is deleted locally; compare removido in the test
        // below, where there is no server.
        assertNull(VeiculoRepository.obterVeiculo(gol.getId()));
        assertEquals("Honda | Civic 2.0 EXL | 2019", cabecalho());

        RecyclerView lista = (RecyclerView) vista(principal, R.id.lv_veiculos);
        assertTrue(Ambiente.esperarAte(() -> lista.getChildCount() == 1));
        lista.getChildAt(0).performClick();
        assertTrue(Ambiente.esperarAte(() -> atual(principal) instanceof EditarVeiculoFragment));
        assertEquals("Civic 2.0 EXL", campo(R.id.et_modelo));
        assertEquals(0, ((RecyclerView) vista(principal, R.id.lv_convidados)).getAdapter().getItemCount());
    }

    // Unconnected, reset connects first; another vehicle's and user's module is refused, the next
    // reset reaches the user's own module; no server leaves it pending.
    @Test
    public void resetRecusaModuloAlheioESemServidorFicaPendente() {
        // A module of another vehicle ("2011") carrying another user's code, next to maria's own
        // "1021" module.
        ModuloSimulado outro = ambiente.instalarModulo("2011");
        outro.setCodigoUsuario("OUTRO1");
        ModuloSimulado proprio = ambiente.instalarModulo("1021");
        proprio.setCodigoUsuario(maria.getCodapp());
        // Bluetooth is off while the screen opens and on again afterwards, so the first reset tap
        // starts from an unconnected state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        abrirGol();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tocar(vista(principal, R.id.btn_resetar));
        ligado(outro);
        tocar(vista(principal, R.id.btn_resetar));
        tocar(dialogo(principal, OpcoesAlertaDialog.class), R.id.btn_ok);
        // The foreign module is refused with the reset error message and never receives "r!".
        assertEquals(principal.getString(R.string.edit_vehicle_dialog_reset_error_message), texto(dialogo(principal, AlertaDialog.class), R.id.tv_mensagem));
        assertFalse(outro.getComandos().contains("r!"));

        // The URL is not restored here, so the reset below runs with no server.
        semServidor();
        ligado(proprio);
        resetarConfirmando();
        assertFalse(outro.getComandos().contains("r!"));
        assertTrue(proprio.getComandos().contains("r!"));
        // Without a server the vehicle stays in the repository but flagged removido, while the
        // module still got "r!" and the header already moved to the Civic.
        assertTrue(VeiculoRepository.obterVeiculo(gol.getId()).realmGet$removido());
        assertEquals("Honda | Civic 2.0 EXL | 2019", cabecalho());
    }
}
