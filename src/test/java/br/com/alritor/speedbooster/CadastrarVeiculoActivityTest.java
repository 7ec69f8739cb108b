/*
 * Exercises vehicle registration on CadastrarVeiculoActivity against simulated Bluetooth modules
 * and a test server, and holds the static helpers that CadastrarVeiculoFragmentTest and
 * ConfiguracaoFragmentTest import. prepararUsuario registers a user on the server, and can also
 * download brands and models, before the screen opens. The tests then install modules through the
 * Ambiente rule, open the screen, fill brand, model and year, and click register. Other helpers
 * find dialogs, read toasts and the carousel's centre brand, and point WebService's URL property
 * at a refusing server or a dead port; neither helper restores the previous value.
 */
package br.com.alritor.speedbooster;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.alritor.speedbooster.dialog.AlertaDialog;
import br.com.alritor.speedbooster.dialog.ListaGenericaDialog;
import br.com.alritor.speedbooster.dialog.OpcoesAlertaDialog;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.model.Veiculo;
import br.com.alritor.speedbooster.repository.MarcaRepository;
import br.com.alritor.speedbooster.repository.ModeloRepository;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.repository.VeiculoRepository;
import br.com.alritor.speedbooster.service.MarcaService;
import br.com.alritor.speedbooster.service.ModeloService;
import br.com.alritor.speedbooster.service.UsuarioService;
import br.com.alritor.speedbooster.service.WebService;
import br.com.alritor.speedbooster.simulador.ModuloSimulado;
import br.com.alritor.speedbooster.util.Util;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CadastrarVeiculoActivityTest {

    @Rule
    public Ambiente ambiente = new Ambiente();

    /**
     * The activity under test; abrir replaces it, and the recreate test assigns the rebuilt
     * instance to it.
     */
    private FragmentActivity tela;

    /**
     * guardar decides whether the registered user is also stored locally; comMarcas decides
     * whether brands and models are fetched and stored as well.
     */
    static Usuario prepararUsuario(String email, boolean guardar, boolean comMarcas) {
        Usuario usuario = new Usuario();
        usuario.setNome("Maria " + email.charAt(0));
        usuario.setEmail(email);
        usuario.setSenha("segredo1");
        usuario.setCodapp(Util.gerarCodigo());
        // Counts finished calls up to 3. With brands, the last callback of each of the three
        // service calls adds one (0 to 3). Without them the count starts at 2, so the user call
        // alone brings it to 3.
        int[] fim = {comMarcas ? 0 : 2};
        // The success callback saves the user only when guardar is set; a user left unsaved exists
        // on the server alone.
        UsuarioService.cadastrar(usuario, r -> { if (guardar) UsuarioRepository.salvar(usuario); }, e -> { }, f -> { }, () -> fim[0]++);
        if (comMarcas) {
            MarcaService.obterMarca(MarcaRepository::salvar, e -> { }, f -> { }, () -> fim[0]++);
            ModeloService.obterModelo(ModeloRepository::salvar, e -> { }, f -> { }, () -> fim[0]++);
        }
        assertTrue(Ambiente.esperarAte(() -> fim[0] == 3));
        return usuario;
    }

    /**
     * Returns the last fragment of the given class that is added and already has a view, or null
     * when none was found before the wait ended.
     */
    static <T extends Fragment> T dialogo(FragmentActivity activity, Class<T> classe) {
        Object[] achado = {null};
        Ambiente.esperarAte(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // A dialog still being added has no view yet, and reading its text would fail, so
                // such fragments are skipped.
                if (classe.isInstance(f) && f.isAdded() && f.getView() != null) {
                    achado[0] = f;
                }
            }
            return achado[0] != null;
        });
        // Class.cast passes null through, so callers get null rather than an exception when
        // nothing showed.
        return classe.cast(achado[0]);
    }

    static String texto(Fragment dialogo, int id) {
        return ((TextView) dialogo.getView().findViewById(id)).getText().toString();
    }

    static void tocar(Fragment dialogo, int id) {
        dialogo.getView().findViewById(id).performClick();
        // Lets the work queued by the click run before the caller checks the result.
        Ambiente.esperarAte(() -> true);
    }

    /**
     * Asserts that the simulated module reports at least one open connection, so the screen has
     * reached it before the test clicks register.
     */
    static void ligado(ModuloSimulado modulo) {
        assertTrue(Ambiente.esperarAte(() -> modulo.getConexoesAbertas() > 0));
    }

    /**
     * Polls until the latest toast has exactly this text, and returns false if it never does.
     */
    static boolean aviso(String texto) {
        return Ambiente.esperarAte(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Opens a list dialog from a field, types a filter and waits until the list shrinks; when
     * picar is set it then clicks the first remaining row. The filter must narrow the list or the
     * assertion fails: "xyz" drops it to no rows, which leaves the empty view showing.
     */
    static ListaGenericaDialog escolher(FragmentActivity activity, View campo, String filtro, boolean picar) {
        // Uses the fragment test's tap, which first idles the main looper for 500 ms.
        CadastrarVeiculoFragmentTest.tocar(campo);
        ListaGenericaDialog lista = dialogo(activity, ListaGenericaDialog.class);
        ListView itens = lista.getView().findViewById(R.id.lv_filtro);
        int antes = itens.getAdapter().getCount();
        ((TextView) lista.getView().findViewById(R.id.et_filtro)).setText(filtro);
        assertTrue(Ambiente.esperarAte(() -> itens.getAdapter().getCount() < antes));
        if (picar) {
            itens.performItemClick(itens, 0, 0);
        }
        return lista;
    }

    /**
     * Starts a server on a free loopback port that answers every path with status 409 and a JSON
     * body carrying mensagem, then points WebService at it. The caller must stop it. mensagem goes
     * into the JSON as is, so it must hold no quote or backslash.
     */
    static HttpServer servidorRecusando(String mensagem) throws IOException {
        // Port 0 lets the system choose a free port.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", troca -> {
            byte[] corpo = ("{\"code\":409,\"status\":\"erro\",\"mensagem\":\"" + mensagem + "\"}").getBytes("UTF-8");
            troca.sendResponseHeaders(409, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        servidor.start();
        // The port is read back after start because the system chose it.
        System.setProperty(WebService.PROPRIEDADE_URL, "http://127.0.0.1:" + servidor.getAddress().getPort() + "/api/");
        return servidor;
    }

    static void semServidor() {
        // Port 1 on loopback; tests that call this expect the request to fail and the offline path
        // to run.
        System.setProperty(WebService.PROPRIEDADE_URL, "http://127.0.0.1:1/api/");
    }

    /**
     * Waits for the carousel to stop scrolling, then reads the brand label of the item at its
     * centre. It takes a View so that the fragment test can pass the fragment's root.
     */
    static String marca(View tela) {
        RecyclerView carrossel = tela.findViewById(R.id.rv_slider);
        Ambiente.esperarAte(() -> carrossel.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        CarouselLayoutManager gerente = (CarouselLayoutManager) carrossel.getLayoutManager();
        return ((TextView) gerente.findViewByPosition(gerente.getCenterItemPosition()).findViewById(R.id.tv_marca)).getText().toString();
    }

    private Intent proxima() {
        Intent[] intent = {null};
        // The wait's result is not asserted; callers dereference the intent, so a missing one
        // fails the test there.
        Ambiente.esperarAte(() -> (intent[0] = shadowOf(tela).getNextStartedActivity()) != null);
        return intent[0];
    }

    private void abrir() {
        tela = Robolectric.buildActivity(CadastrarVeiculoActivity.class).setup().get();
    }

    private void clicar(int id) {
        tela.findViewById(id).performClick();
        Ambiente.esperarAte(() -> true);
    }

    private String marca() {
        return marca(tela.getWindow().getDecorView());
    }

    /**
     * From the opening brand Chevrolet, one step back is expected to show Volkswagen; model and
     * year are then picked by filter.
     */
    private void preencherGol() {
        clicar(R.id.iv_voltar);
        assertEquals("Volkswagen", marca());
        escolher(tela, tela.findViewById(R.id.et_modelo), "gol", true);
        escolher(tela, tela.findViewById(R.id.et_ano), "2019", true);
    }

    // A module linked to another user: refused and left as it was; the next paired module registers.
    // A paired device whose name is unknown is passed over.
    @Test
    public void cadastraVeiculoComModuloDoModelo() {
        // Stores the user and downloads brands and models, so the form can be filled.
        Usuario usuario = prepararUsuario("maria@exemplo.com.br", true, true);
        // Three modules with the same code: the first already carries another user's code, and the
        // third is installed without a name.
        ModuloSimulado alheio = ambiente.instalarModulo("1021");
        alheio.setCodigoUsuario("HLN7Q2");
        ModuloSimulado modulo = ambiente.instalarModulo("1021");
        ambiente.instalarModulo(null, new ModuloSimulado("1021"));
        abrir();
        preencherGol();
        // Waits for the first module so that the first click reaches it.
        ligado(alheio);
        clicar(R.id.btn_cadastrar);
        assertEquals(tela.getString(R.string.register_vehicle_dialog_register_message), texto(dialogo(tela, AlertaDialog.class), R.id.tv_mensagem));
        // The foreign module gets only the two queries and no write, so its code stays HLN7Q2.
        assertEquals(Arrays.asList("t?", "c?"), alheio.getComandos());
        assertEquals("HLN7Q2", alheio.getCodigoUsuario());
        assertNull(VeiculoRepository.obterVeiculoAtual());

        // After the refusal the screen moves on to the next paired module, and the test waits for
        // it before trying again.
        ligado(modulo);
        clicar(R.id.btn_cadastrar);
        assertEquals(PrincipalActivity.class.getName(), proxima().getComponent().getClassName());
        // Ends with "c" followed by the user's app code, a command the foreign module never
        // received.
        assertEquals(Arrays.asList("t?", "c?", "c" + usuario.getCodapp()), modulo.getComandos());
        Veiculo veiculo = VeiculoRepository.obterVeiculoAtual();
        assertEquals("Gol 1.6 MSI - Volkswagen - 2019", veiculo.getItem());
        // In both registration tests the accepted module is the second one installed, and the
        // stored MAC is the same value.
        assertEquals("00:11:22:33:44:02", veiculo.getBluetoothMac());
        // The server answered, so the vehicle is not kept as offline.
        assertFalse(veiculo.realmGet$offline());
    }

    // Another model's module: its code shown, the next paired module tried; then refusal and no server.
    @Test
    public void moduloDeOutroModeloServidorRecusandoESemServidor() throws IOException {
        prepararUsuario("maria@exemplo.com.br", true, true);
        // uno answers with code 2011, while the form holds a model expected for 1021.
        ModuloSimulado uno = ambiente.instalarModulo("2011");
        ModuloSimulado gol = ambiente.instalarModulo("1021");
        abrir();
        preencherGol();
        ligado(uno);
        clicar(R.id.btn_cadastrar);
        // The question names the module's code 2011, and after the first query no further command
        // is sent to it.
        assertTrue(texto(dialogo(tela, OpcoesAlertaDialog.class), R.id.tv_mensagem).contains("2011"));
        assertEquals(Collections.singletonList("t?"), uno.getComandos());

        ligado(gol);
        // The server now answers 409, so its own message is shown as a toast and nothing is
        // stored.
        HttpServer recusando = servidorRecusando("Veículo recusado.");
        clicar(R.id.btn_cadastrar);
        assertTrue(aviso("Veículo recusado."));
        // Stopped so that semServidor's dead port is the only target for the next click.
        recusando.stop(0);
        assertNull(shadowOf(tela).getNextStartedActivity());
        assertNull(VeiculoRepository.obterVeiculoAtual());

        semServidor();
        clicar(R.id.btn_cadastrar);
        // With no server the screen still moves on, storing the vehicle flagged offline with the
        // second module's MAC.
        assertNotNull(proxima());
        assertTrue(VeiculoRepository.obterVeiculoAtual().realmGet$offline());
        assertEquals("00:11:22:33:44:02", VeiculoRepository.obterVeiculoAtual().getBluetoothMac());
    }

    @Test
    public void exigeFormularioBluetoothEPareamento() {
        prepararUsuario("maria@exemplo.com.br", true, true);
        ModuloSimulado modulo = ambiente.instalarModulo("1021");
        abrir();
        ligado(modulo);
        clicar(R.id.btn_cadastrar);
        TextInputLayout campo = (TextInputLayout) tela.findViewById(R.id.et_modelo).getParent().getParent();
        assertEquals(tela.getString(R.string.component_required_field), campo.getError().toString());
        // The form is checked first: with no model picked, nothing is sent to the connected
        // module.
        assertTrue(modulo.getComandos().isEmpty());

        // With Bluetooth off the screen shows an alert and asks the system to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        clicar(R.id.btn_cadastrar);
        assertEquals(tela.getString(R.string.register_vehicle_message_enable_bluetooth), texto(dialogo(tela, AlertaDialog.class), R.id.tv_mensagem));
        // proxima takes each intent off the queue, so its later call sees only the settings
        // intent.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, proxima().getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // An empty bonded set leaves no paired module to try.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        clicar(R.id.btn_cadastrar);
        assertTrue(aviso(tela.getString(R.string.texto_pareamento_necessario_cadastro_veiculo)));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, proxima().getAction());
    }

    @Test
    public void carrosselDaVoltaEPerguntaAntesDeTrocarMarca() {
        prepararUsuario("maria@exemplo.com.br", true, true);
        abrir();
        assertEquals("Chevrolet", marca());
        escolher(tela, tela.findViewById(R.id.et_modelo), "onix", true);
        // Moving the carousel after a model was chosen asks first, and the brand stays until the
        // question is answered.
        clicar(R.id.iv_avancar);
        OpcoesAlertaDialog pergunta = dialogo(tela, OpcoesAlertaDialog.class);
        assertEquals(tela.getString(R.string.register_vehicle_dialog_change_title), texto(pergunta, R.id.tv_titulo));
        assertEquals("Chevrolet", marca());
        tocar(pergunta, R.id.btn_ok);
        // Confirming clears the chosen model.
        assertEquals("", ((TextView) tela.findViewById(R.id.et_modelo)).getText().toString());
        clicar(R.id.iv_voltar);
        assertEquals("Volkswagen", marca());
        // One step back and then one forward returns to Chevrolet.
        clicar(R.id.iv_avancar);
        assertEquals("Chevrolet", marca());

        ListaGenericaDialog lista = escolher(tela, tela.findViewById(R.id.et_modelo), "xyz", false);
        assertEquals(tela.getString(R.string.lv_vazia_filtro), texto(lista, android.R.id.empty));
    }

    @Test
    public void reconectaModuloECancelarPergunta() {
        prepararUsuario("maria@exemplo.com.br", true, true);
        ModuloSimulado modulo = ambiente.instalarModulo("1021");
        // The module is off when the screen opens, so the screen offers to reconnect; the module
        // is turned on before the button is tapped.
        modulo.desligar();
        abrir();
        OpcoesAlertaDialog reconectar = dialogo(tela, OpcoesAlertaDialog.class);
        assertEquals(tela.getString(R.string.all_try_reconnect), texto(reconectar, R.id.btn_ok));
        modulo.ligar();
        tocar(reconectar, R.id.btn_ok);
        ligado(modulo);

        clicar(R.id.tv_cancelar);
        // Cancelling the question keeps the screen open; confirming it finishes the activity.
        tocar(dialogo(tela, OpcoesAlertaDialog.class), R.id.btn_cancelar);
        assertFalse(tela.isFinishing());
        clicar(R.id.tv_cancelar);
        tocar(dialogo(tela, OpcoesAlertaDialog.class), R.id.btn_ok);
        assertTrue(tela.isFinishing());
    }

    // Rebuilt by a rotation, the list and the question close instead of failing or doing nothing.
    @Test
    public void dialogosFechamAoRecriarATela() {
        prepararUsuario("maria@exemplo.com.br", true, true);
        ActivityController<CadastrarVeiculoActivity> controle = Robolectric.buildActivity(CadastrarVeiculoActivity.class).setup();
        tela = controle.get();
        // Opens the year list and then the cancel question, so both dialogs exist before the
        // rebuild.
        clicar(R.id.et_ano);
        dialogo(tela, ListaGenericaDialog.class);
        clicar(R.id.tv_cancelar);
        dialogo(tela, OpcoesAlertaDialog.class);
        // recreate yields the new instance; the old reference would point at the destroyed screen.
        tela = controle.recreate().get();
        Ambiente.esperarAte(() -> true);
        // The rebuilt activity must hold no fragments at all.
        assertTrue(tela.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void avisaSemMarcasOuSemModelos() {
        // No brands or models are downloaded, so opening the screen shows the connection alert,
        // and OK closes the screen.
        prepararUsuario("maria@exemplo.com.br", true, false);
        abrir();
        AlertaDialog alerta = dialogo(tela, AlertaDialog.class);
        assertEquals(tela.getString(R.string.titulo_conexao), texto(alerta, R.id.tv_titulo));
        tocar(alerta, R.id.btn_ok);
        assertTrue(tela.isFinishing());

        // joao is registered on the server but not stored, so the local user stays the one from
        // the first call; brands and models are downloaded this time.
        prepararUsuario("joao@exemplo.com.br", false, true);
        // After this repository call the model field is expected to report that there are no
        // models.
        ModeloRepository.removerTodosModelos(new Integer[]{1});
        abrir();
        clicar(R.id.et_modelo);
        assertEquals(tela.getString(R.string.titulo_modelo_vazio), texto(dialogo(tela, AlertaDialog.class), R.id.tv_titulo));
    }
}
