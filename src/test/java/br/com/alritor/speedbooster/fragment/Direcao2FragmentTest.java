/*
 * Robolectric tests of Direcao2Fragment shown by PrincipalActivity, run against ModuloSimulado
 * modules installed through Ambiente, plus tests of BluetoothService used on its own. Every test
 * starts with a saved user whose code is ABC123. Most then save a current vehicle, preload a
 * module by writing commands over a direct link, and open the activity. They poll with esperarAte
 * until the module has recorded a given command, then check the views, the latest dialog and the
 * module's commands and state. The service tests share lidas, postadas, marcas and aoPostar with
 * the handler built in servico.
 */
package br.com.alritor.speedbooster.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import br.com.alritor.speedbooster.Ambiente;
import br.com.alritor.speedbooster.PrincipalActivity;
import br.com.alritor.speedbooster.R;
import br.com.alritor.speedbooster.ShadowDispositivoModulo;
import br.com.alritor.speedbooster.bluetooth.BluetoothService;
import br.com.alritor.speedbooster.model.Marca;
import br.com.alritor.speedbooster.model.Modelo;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.model.Veiculo;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.repository.VeiculoRepository;
import br.com.alritor.speedbooster.simulador.ModuloSimulado;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Direcao2FragmentTest {

    /**
     * The queries the fragment sends after linking, in this order. conectaEConsultaOModulo
     * compares them with the last eight recorded commands.
     */
    private static final List<String> CONSULTAS = Arrays.asList("t?", "c?", "s?", "o?", "b?", "m?", "i?", "p?");

    @Rule
    public Ambiente ambiente = new Ambiente();

    private PrincipalActivity activity;

    /**
     * ABC123 is the same code that modulo() gives each module as its user code.
     */
    @Before
    public void usuario() {
        Usuario usuario = new Usuario();
        usuario.setNome("Ana");
        usuario.setEmail("ana@exemplo.com.br");
        usuario.setCodapp("ABC123");
        UsuarioRepository.salvar(usuario);
    }

    /**
     * The model id is the name's hash, so vehicles with different names get different models.
     * Every saved vehicle is flagged current; in trocarVeiculo the one saved last is what the
     * screen shows first.
     */
    private static Veiculo veiculo(String id, String nome, String codigo) {
        Marca marca = new Marca();
        marca.realmSet$nome("Volkswagen");
        Modelo modelo = new Modelo();
        modelo.realmSet$id(nome.hashCode());
        modelo.realmSet$nome(nome);
        modelo.realmSet$marcas(marca);
        Veiculo veiculo = new Veiculo();
        veiculo.setId(id);
        veiculo.setModelo(modelo);
        veiculo.setAno("2019");
        veiculo.setSpeedBooster(codigo);
        veiculo.setAtual(true);
        VeiculoRepository.salvar(veiculo);
        return veiculo;
    }

    /**
     * The commands go over a link of the test's own, closed before the app connects, so the module
     * starts in that state. They are recorded as well, as the cZZZ999 entry in
     * outroVeiculoOuUsuarioPassaAoProximoModulo shows.
     */
    private ModuloSimulado modulo(String codigo, String comandos) throws Exception {
        ModuloSimulado modulo = ambiente.instalarModulo(codigo);
        modulo.setCodigoUsuario("ABC123");
        ModuloSimulado.Conexao conexao = modulo.conectar();
        conexao.getOutputStream().write(comandos.getBytes());
        conexao.fechar();
        return modulo;
    }

    private void abrir() {
        activity = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
    }

    private boolean visivel(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String texto(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs main-thread work due within 600 ms before the click, and whatever the click posted
     * after it.
     */
    private void tocar(int id) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Each getDrawable call gives a new object, so images are compared by their ConstantState.
     */
    private boolean mostra(int id, int drawable) {
        return ((ImageView) activity.findViewById(id)).getDrawable().getConstantState()
                .equals(ContextCompat.getDrawable(activity, drawable).getConstantState());
    }

    /**
     * Gives the last quantos recorded commands. It throws if fewer were recorded.
     */
    private static List<String> ultimos(ModuloSimulado modulo, int quantos) {
        List<String> comandos = modulo.getComandos();
        return comandos.subList(comandos.size() - quantos, comandos.size());
    }

    /**
     * Returns null when no dialog was shown or the latest one has been dismissed.
     */
    private static String mensagem() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        return dialogo == null || !dialogo.isShowing() ? null
                : ((TextView) dialogo.findViewById(R.id.tv_mensagem)).getText().toString();
    }

    private static void confirmar() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sim).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * True when no live thread's class name ends in $ConnectedThread. Tests wait for this before
     * pressing Conectar again.
     */
    private static boolean semLeitor() {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("$ConnectedThread"));
    }

    private DiscreteSeekBar barra(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void conectaEConsultaOModulo() throws Exception {
        veiculo("v1", "Gol", "1021");
        ModuloSimulado modulo = modulo("1021", "s3;O4;p2;");

        abrir();
        assertEquals("Tentativa de conexão 1", texto(R.id.tv_tentativas));
        // Polls until the parking bar shows the preloaded value; only then are the last eight
        // commands checked.
        assertTrue(Ambiente.esperarAte(() -> barra(R.id.seek_parking).getProgress() == -2));

        assertEquals(CONSULTAS, ultimos(modulo, 8));
        // The marker's rotation is read only after 400 ms more of main-thread time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(55f, activity.findViewById(R.id.iv_marcador).getRotation(), 0.01f);
        assertTrue(visivel(R.id.sv_permitido) && visivel(R.id.ll_bottom_sheet));
        assertTrue(mostra(R.id.iv_race, R.drawable.ic_race_ativado) && visivel(R.id.tv_race_selecionado));
        assertEquals(4, barra(R.id.seek_original).getProgress());
        assertEquals("4", texto(R.id.tv_original_valor));
        assertEquals(0, barra(R.id.seek_race).getProgress());
        assertEquals("Volkswagen | Gol | 2019", texto(R.id.tv_veiculo));
    }

    @Test
    public void estagioESensibilidadeVaoAoModulo() throws Exception {
        veiculo("v1", "Gol", "1021");
        ModuloSimulado modulo = modulo("1021", "");
        abrir();
        assertTrue(Ambiente.esperarAte(() -> modulo.getComandos().contains("p?")));

        tocar(R.id.iv_sport);
        // A stage change is written twice, so the last two commands are both s1.
        assertEquals(Arrays.asList("s1", "s1"), ultimos(modulo, 2));
        assertEquals(ModuloSimulado.ESTAGIO_SPORT, modulo.getEstagio());
        assertTrue(mostra(R.id.iv_sport, R.drawable.ic_sport_ativado) && visivel(R.id.tv_sport_selecionado));

        tocar(R.id.btn_bottom_sheet);
        DiscreteSeekBar race = barra(R.id.seek_race);
        // After setProgress, the test calls onStopTrackingTouch on the listener of the inner
        // SeekBar (child 0), as the end of a drag would. That call is what sends i5 twice.
        race.setProgress(-5);
        shadowOf((SeekBar) race.getChildAt(0)).getOnSeekBarChangeListener().onStopTrackingTouch(null);
        assertEquals(Arrays.asList("i5", "i5"), ultimos(modulo, 2));
        assertEquals(-5, modulo.getSensibilidade(ModuloSimulado.ESTAGIO_RACE));
        assertEquals("-5", texto(R.id.tv_race_seek_valor));
    }

    @Test
    public void moduloTrancadoECadeado() throws Exception {
        veiculo("v1", "Gol", "1021");
        ModuloSimulado modulo = modulo("1021", "s5;");
        abrir();
        assertTrue(Ambiente.esperarAte(() -> modulo.getComandos().contains("p?")));
        int vermelho = ContextCompat.getColor(activity, R.color.vermelho);

        assertTrue(visivel(R.id.ll_proibido) && !visivel(R.id.sv_permitido));
        assertTrue(mostra(R.id.iv_cadeado, R.drawable.ic_cadeado_trancado));
        assertEquals(vermelho, ((ColorDrawable) activity.findViewById(R.id.v_direita).getBackground()).getColor());

        tocar(R.id.iv_cadeado);
        assertEquals(activity.getString(R.string.driving_dialog_unblock_message), mensagem());
        confirmar();
        assertTrue(visivel(R.id.sv_permitido) && mostra(R.id.iv_cadeado, R.drawable.ic_cadeado_aberto));
        assertTrue(mostra(R.id.iv_original, R.drawable.ic_original_ativado));
        assertEquals(ModuloSimulado.ESTAGIO_ORIGINAL, modulo.getEstagio());

        tocar(R.id.iv_cadeado);
        assertEquals(activity.getString(R.string.driving_dialog_block_message), mensagem());
        confirmar();
        assertEquals(Arrays.asList("s5", "s5"), ultimos(modulo, 2));
        assertEquals(ModuloSimulado.ESTAGIO_TRANCADO, modulo.getEstagio());
        assertTrue(Ambiente.esperarAte(() -> visivel(R.id.ll_proibido) && !visivel(R.id.sv_permitido)));
    }

    // Wrong vehicle code, then a module of another user: error dialog, and "Conectar" tries the next "-AND" device.
    @Test
    public void outroVeiculoOuUsuarioPassaAoProximoModulo() throws Exception {
        // The vehicle's usuarioIdHelper is DONO01. The three modules are reached in the order they
        // were installed: 1034 fails the vehicle code, the second carries cZZZ999, and the third,
        // preloaded with cDONO01, goes on to p?.
        Veiculo veiculo = veiculo("v1", "Gol", "1021");
        veiculo.setUsuarioIdHelper("DONO01");
        VeiculoRepository.salvar(veiculo);
        ModuloSimulado outroVeiculo = modulo("1034", "");
        ModuloSimulado outroUsuario = modulo("1021", "cZZZ999;");
        ModuloSimulado convidado = modulo("1021", "cDONO01;");
        abrir();

        // Before each Conectar the test waits for the error dialog, the disconnected panel and the
        // end of the reader thread.
        assertTrue(Ambiente.esperarAte(() -> mensagem() != null && visivel(R.id.ll_bluetooth_desconectado) && semLeitor()));
        assertEquals(activity.getString(R.string.register_vehicle_dialog_error_code, "1021"), mensagem());
        tocar(R.id.btn_conectar_bluetooth);
        assertTrue(Ambiente.esperarAte(() -> outroUsuario.getComandos().contains("c?") && visivel(R.id.ll_bluetooth_desconectado) && semLeitor()));
        assertEquals(activity.getString(R.string.driving_dialog_vehicle_error_user_message, "ABC123"), mensagem());
        tocar(R.id.btn_conectar_bluetooth);
        assertTrue(Ambiente.esperarAte(() -> convidado.getComandos().contains("p?")));

        // The wrong-code module saw only t?, so the exchange stopped at the vehicle code. The
        // other module got t? and then c?, after its own preload.
        assertEquals(Collections.singletonList("t?"), outroVeiculo.getComandos());
        assertEquals(Arrays.asList("cZZZ999", "t?", "c?"), outroUsuario.getComandos());
    }

    // Replies of the wrong kind reach the fragment's handler as BluetoothService hands them on: 4 re-asks, the 5th restarts.
    @Test
    public void respostaDeOutroTipoPerguntaDeNovo() throws Exception {
        veiculo("v1", "Gol", "1021");
        ModuloSimulado modulo = modulo("1021", "");
        abrir();
        assertTrue(Ambiente.esperarAte(() -> modulo.getComandos().contains("p?")));
        // A second OwnHandler bound to the shown fragment feeds replies straight to handleMessage
        // on the test thread. It uses what 2, arg1 3 as the byte count of s0;, arg2 9998, and the
        // bytes as obj.
        Direcao2Fragment.OwnHandler handler = new Direcao2Fragment.OwnHandler(
                (Direcao2Fragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container));

        for (int i = 0; i < 4; i++) {
            handler.handleMessage(handler.obtainMessage(2, 3, 9998, "s0;".getBytes()));
        }
        assertEquals(Collections.nCopies(4, "t?"), ultimos(modulo, 4));
        assertTrue(visivel(R.id.sv_permitido));
        handler.handleMessage(handler.obtainMessage(2, 3, 9998, "s0;".getBytes()));
        // The last four commands are unchanged after the fifth reply, so no fifth t? was sent.
        assertEquals(Collections.nCopies(4, "t?"), ultimos(modulo, 4));
        assertTrue(visivel(R.id.ll_bluetooth_conectando));
    }

    @Test
    public void quedaDaLigacaoEAlertaDeDefeito() throws Exception {
        veiculo("v1", "Gol", "1021");
        ModuloSimulado modulo = modulo("1021", "");
        abrir();
        assertTrue(Ambiente.esperarAte(() -> modulo.getComandos().contains("p?")));

        // Dropping the module ends the link. The first Conectar raises the attempt count to 2 and
        // fails without a dialog; the defect alert comes only on the next press.
        ambiente.desligarModulo(modulo);
        assertTrue(Ambiente.esperarAte(() -> visivel(R.id.ll_bluetooth_desconectado)));
        tocar(R.id.btn_conectar_bluetooth);
        assertEquals("Tentativa de conexão 2", texto(R.id.tv_tentativas));
        assertTrue(Ambiente.esperarAte(() -> visivel(R.id.ll_bluetooth_desconectado)));
        assertNull(mensagem());
        tocar(R.id.btn_conectar_bluetooth);
        assertEquals(activity.getString(R.string.msg_speedbooster_defeito), mensagem());
    }

    /**
     * Opens the vehicle list, which must hold both vehicles, and picks one. The assertions after
     * each call show that position 0 is Polo (v2) and 1 is Gol.
     */
    private void trocarPara(int posicao) {
        tocar(R.id.tv_trocar_veiculo);
        ListView lista = ShadowDialog.getLatestDialog().findViewById(R.id.lv_filtro);
        assertEquals(2, lista.getCount());
        shadowOf(lista).performItemClick(posicao);
        shadowOf(getMainLooper()).idle();
    }

    // "Conectar" reaches the module used before, which refuses the vehicle; the next "Conectar" reads the vehicle's own.
    private void conectarAposRecusa(ModuloSimulado anterior, ModuloSimulado proprio) {
        // The counts are taken first because modules keep the commands of earlier links, so only
        // queries after this press count.
        int perguntas = Collections.frequency(anterior.getComandos(), "t?");
        int leituras = Collections.frequency(proprio.getComandos(), "p?");
        tocar(R.id.btn_conectar_bluetooth);
        assertTrue(Ambiente.esperarAte(() -> Collections.frequency(anterior.getComandos(), "t?") > perguntas
                && visivel(R.id.ll_bluetooth_desconectado) && semLeitor()));
        tocar(R.id.btn_conectar_bluetooth);
        assertTrue(Ambiente.esperarAte(() -> Collections.frequency(proprio.getComandos(), "p?") > leituras));
        // As in conectaEConsultaOModulo, 400 ms more pass before the stage icon is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    // Switching to the second vehicle and back: each time its own module is reached and its stage shown.
    @Test
    public void trocarVeiculo() throws Exception {
        veiculo("v2", "Polo", "1034");
        veiculo("v1", "Gol", "1021");
        // Gol starts at s2 and Polo at s1; the assertions show them as Sport Plus and Sport.
        ModuloSimulado gol = modulo("1021", "s2;");
        ModuloSimulado polo = modulo("1034", "s1;");
        abrir();
        assertEquals("Gol - Volkswagen - 2019", texto(R.id.tv_nome_veiculo));
        assertTrue(Ambiente.esperarAte(() -> gol.getComandos().contains("p?")));

        trocarPara(0);
        assertEquals("v2", VeiculoRepository.obterVeiculoAtual().getId());
        assertEquals("Polo - Volkswagen - 2019", texto(R.id.tv_nome_veiculo));
        assertEquals("Volkswagen | Polo | 2019", texto(R.id.tv_veiculo));
        conectarAposRecusa(gol, polo);
        assertTrue(mostra(R.id.iv_sport, R.drawable.ic_sport_ativado));

        trocarPara(1);
        assertEquals("Gol - Volkswagen - 2019", texto(R.id.tv_nome_veiculo));
        conectarAposRecusa(polo, gol);
        assertTrue(mostra(R.id.iv_sport_plus, R.drawable.ic_sport_plus_ativado));
    }

    @Test
    public void semVeiculoAbreGerenciamento() {
        // A module is installed but no vehicle is saved, so the no-vehicle panel shows. The 900 ms
        // idle lets the switch to GerenciarVeiculoFragment and bottom tab 4 finish.
        ambiente.instalarModulo("1021");
        abrir();
        assertTrue(visivel(R.id.ll_sem_veiculo));

        tocar(R.id.btn_gerir_veiculos);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentById(R.id.frame_container) instanceof GerenciarVeiculoFragment);
        assertEquals(4, ((AHBottomNavigation) activity.findViewById(R.id.bottom_navigation)).getCurrentItem());
    }

    @Test
    public void bluetoothDesligadoPedeParaLigarEConecta() throws Exception {
        veiculo("v1", "Gol", "1021");
        ModuloSimulado modulo = modulo("1021", "");
        // With the adapter off, the fragment asks for it through startActivityForResult. The test
        // turns the adapter on before delivering RESULT_OK, so handling the result finds it on and
        // connects.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        abrir();
        assertTrue(visivel(R.id.ll_bluetooth));

        tocar(R.id.btn_ativar_bluetooth);
        Intent pedido = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, pedido.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, null);
        assertTrue(Ambiente.esperarAte(() -> modulo.getComandos().contains("p?") && visivel(R.id.sv_permitido)));
    }

    @Test
    public void naoPareadoAbreConfiguracoes() {
        // No module is installed for code 1021, so the not-paired panel shows and no connection is
        // tried.
        veiculo("v1", "Gol", "1021");
        abrir();
        assertTrue(visivel(R.id.ll_nao_pareado));
        assertFalse(visivel(R.id.ll_bluetooth_conectando));

        tocar(R.id.btn_parear);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * State shared by the service tests and servico's handler. lidas holds replies as the main
     * looper handles them; postadas counts posted replies; marcas keeps each reply's arg2 in
     * posting order; aoPostar runs on every post. Tests wait on postadas and marcas without idling
     * the main looper, so posts come from another thread. That is why these two are an atomic
     * counter and a copy-on-write list.
     */
    private final List<String> lidas = new ArrayList<>();
    private final AtomicInteger postadas = new AtomicInteger();
    private final List<Integer> marcas = new CopyOnWriteArrayList<>();
    private Runnable aoPostar = () -> {};

    // The service alone, linking to the first "-AND" device; its handler keeps each reply when the main thread takes it.
    private BluetoothService servico() throws Exception {
        // Installs module 1021 with nothing preloaded.
        modulo("1021", "");
        // The handler has no fragment. sendMessageAtTime is overridden because every Handler send
        // and post goes through it, so each reply is counted as it is posted. handleMessage only
        // records arg1 bytes of obj and never reaches the missing fragment.
        Direcao2Fragment.OwnHandler handler = new Direcao2Fragment.OwnHandler(null) {
            @Override
            public boolean sendMessageAtTime(Message msg, long quando) {
                if (msg.what == 2) {
                    postadas.incrementAndGet();
                    marcas.add(msg.arg2);
                    aoPostar.run();
                }
                return super.sendMessageAtTime(msg, quando);
            }

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2) lidas.add(new String((byte[]) msg.obj, 0, msg.arg1));
            }
        };
        // The service gets an Activity that was built but not started, and null as its second
        // argument.
        BluetoothService servico = new BluetoothService(Robolectric.buildActivity(Activity.class).get(), null, handler);
        servico.conectar(servico.getPairedDevices("-AND").get(0));
        return servico;
    }

    // Two replies read before the main thread takes the first keep their own bytes; stop() then reports no failure.
    @Test
    public void leiturasSeguidasEParar() throws Exception {
        BluetoothService servico = servico();
        assertTrue(Ambiente.esperarAte(() -> servico.getStatus() == BluetoothService.CONECTADO));
        servico.write("t?;c?;".getBytes());
        // Waits up to 250 × 20 ms = 5 s for two posts, without idling the main looper.
        for (int i = 0; i < 250 && postadas.get() < 2; i++) Thread.sleep(20);
        shadowOf(getMainLooper()).idle();
        // Both replies were queued before either was handled, so their joined text shows the
        // second read did not overwrite the first message's bytes. Each reply ends in \r\n.
        assertEquals("t1021;\r\ncABC123;\r\n", String.join("", lidas));

        // After stop the status must be DESCONECTADO, not FALHA.
        servico.stop();
        assertTrue(Ambiente.esperarAte(Direcao2FragmentTest::semLeitor));
        assertEquals(BluetoothService.DESCONECTADO, servico.getStatus());
    }

    // A tagged question sent as soon as a reply is posted keeps its tag for its own reply.
    @Test
    public void perguntaFeitaAoReceberGuardaSuaMarca() throws Exception {
        BluetoothService servico = servico();
        assertTrue(Ambiente.esperarAte(() -> servico.getStatus() == BluetoothService.CONECTADO));
        // The hook runs inside the first post, on the posting thread, and sends c? tagged 7 at
        // that moment. Tags coming back as 6 then 7 show the t? reply kept its own tag.
        aoPostar = () -> { if (marcas.size() == 1) servico.write("c?;".getBytes(), 7); };
        servico.write("t?;".getBytes(), 6);
        for (int i = 0; i < 250 && marcas.size() < 2; i++) Thread.sleep(20);
        assertEquals(Arrays.asList(6, 7), marcas);
    }

    @Implements(BluetoothDevice.class)
    public static class ShadowSemSocket extends ShadowDispositivoModulo {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            throw new IOException("Bluetooth desligado");
        }
    }

    @Test
    @Config(shadows = ShadowSemSocket.class)
    public void semSocketRelataFalha() throws Exception {
        BluetoothService servico = servico();
        assertTrue(Ambiente.esperarAte(() -> servico.getStatus() == BluetoothService.FALHA));
    }
}
