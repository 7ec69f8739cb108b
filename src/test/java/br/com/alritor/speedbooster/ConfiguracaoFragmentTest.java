/*
 * Tests the settings screen inside PrincipalActivity: password change, the alerts switch and the
 * reset dialog, checking the alert shown, the form fields and the locally stored user. Before each
 * test a user with alerts on is registered on the server and stored locally. The fourth
 * bottom-navigation tab is then opened, and setup waits until ConfiguracaoFragment fills the
 * container. Helpers read views from that fragment's root and take the last alert dialog in the
 * fragment manager.
 */
package br.com.alritor.speedbooster;

import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import br.com.alritor.speedbooster.dialog.AlertaDialog;
import br.com.alritor.speedbooster.dialog.ResetarSpeedDialog;
import br.com.alritor.speedbooster.fragment.ConfiguracaoFragment;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.service.LoginService;
import br.com.alritor.speedbooster.service.UsuarioService;
import br.com.alritor.speedbooster.util.Util;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracaoFragmentTest {

    @Rule
    public Ambiente ambiente = new Ambiente();

    /**
     * Registered and saved in abrirConfiguracoes; its password segredo1 and notificar true are
     * what every test starts from.
     */
    private final Usuario usuario = new Usuario();
    private PrincipalActivity activity;
    private View tela;

    @Before
    public void abrirConfiguracoes() {
        usuario.setNome("Maria Souza");
        usuario.setEmail("maria@exemplo.com.br");
        usuario.setSenha("segredo1");
        usuario.setCodapp(Util.gerarCodigo());
        usuario.setNotificar(true);
        boolean[] feito = {false};
        // Waits on the success callback, and the final-callback slot is given null.
        UsuarioService.cadastrar(usuario, r -> feito[0] = true, e -> {}, f -> {}, null);
        assertTrue(Ambiente.esperarAte(() -> feito[0]));
        // Stored only after the server accepted it, so the screen finds a local user.
        UsuarioRepository.salvar(usuario);

        activity = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        ((AHBottomNavigation) activity.findViewById(R.id.bottom_navigation)).getViewAtPosition(3).performClick();
        assertTrue(Ambiente.esperarAte(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.frame_container) instanceof ConfiguracaoFragment));
        // Captured once; the tests rely on the fragment staying in place.
        tela = activity.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    private <T extends Fragment> T dialogo(Class<T> classe) {
        // reduce keeps the last match, so when several dialogs of one class exist the newest added
        // wins; null when there is none.
        return activity.getSupportFragmentManager().getFragments().stream().filter(classe::isInstance)
                .map(classe::cast).reduce((a, b) -> b).orElse(null);
    }

    private String mensagemDoAlerta() {
        AlertaDialog alerta = dialogo(AlertaDialog.class);
        // Null when no alert is open, which lets the tests assert that none appeared.
        return alerta == null ? null : ((TextView) alerta.getView().findViewById(R.id.tv_mensagem)).getText().toString();
    }

    private void tocar(int id) {
        // The fragment drops clicks less than 500 ms apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        tela.findViewById(id).performClick();
    }

    private TextView campo(int id) {
        return tela.findViewById(id);
    }

    private void digitar(String atual, String nova, String novamente) {
        campo(R.id.et_senha_atual).setText(atual);
        campo(R.id.et_senha_nova).setText(nova);
        campo(R.id.et_senha_novamente).setText(novamente);
    }

    /**
     * Takes the TextInputLayout's own id, not the id of the field inside it.
     */
    private CharSequence erro(int id) {
        return ((TextInputLayout) tela.findViewById(id)).getError();
    }

    @Test
    public void alteraASenha() {
        digitar("segredo1", "nova1234", "nova1234");
        tocar(R.id.btn_alterar_senha);
        String sucesso = activity.getString(R.string.settings_dialog_change_password_message);
        assertTrue(Ambiente.esperarAte(() -> sucesso.equals(mensagemDoAlerta())));
        assertEquals("", campo(R.id.et_senha_atual).getText().toString());
        assertEquals("", campo(R.id.et_senha_nova).getText().toString());
        // The stored password must now hold the new value.
        assertEquals("nova1234", UsuarioRepository.obterUsuario().realmGet$senha());

        Usuario[] logado = {null};
        // Logging in with the stored user checks that the server accepted the new password too.
        LoginService.logar(UsuarioRepository.obterUsuario(), r -> logado[0] = r, e -> {}, f -> {}, null);
        assertTrue(Ambiente.esperarAte(() -> logado[0] != null));
    }

    @Test
    public void validaERecusaASenha() {
        digitar("segredo1", "", "");
        tocar(R.id.btn_alterar_senha);
        // An empty new password is flagged on its layout before any request.
        assertEquals(activity.getString(R.string.component_required_field), erro(R.id.til_senha_nova).toString());

        digitar("segredo1", "nova1234", "outra123");
        tocar(R.id.btn_alterar_senha);
        String diferente = activity.getString(R.string.msg_senha_diferente);
        assertEquals(diferente, erro(R.id.til_senha_nova).toString());
        // A mismatch marks both new-password layouts and sends nothing, so no alert is present
        // even after waiting.
        assertEquals(diferente, erro(R.id.til_senha_novamente).toString());
        Ambiente.esperarAte(() -> true);
        assertNull(mensagemDoAlerta());

        digitar("errada", "nova1234", "nova1234");
        tocar(R.id.btn_alterar_senha);
        // The server refuses a wrong current password with its own message; the typed text stays,
        // and the stored password is unchanged.
        assertTrue(Ambiente.esperarAte(() -> "A senha atual não confere.".equals(mensagemDoAlerta())));
        assertEquals("errada", campo(R.id.et_senha_atual).getText().toString());
        assertEquals("segredo1", UsuarioRepository.obterUsuario().realmGet$senha());
    }

    @Test
    public void chaveDeAlertas() {
        CompoundButton chave = tela.findViewById(R.id.sw_alerta);
        TextView rotulo = campo(R.id.tv_mensagem_alerta);
        // The user was registered with notificar true, so the switch starts on.
        assertTrue(chave.isChecked());

        chave.performClick();
        String desativados = activity.getString(R.string.settings_dialog_notification_disabled);
        assertTrue(Ambiente.esperarAte(() -> desativados.equals(mensagemDoAlerta())));
        // The label then offers to turn alerts back on, and the stored flag follows the switch.
        assertEquals(activity.getString(R.string.sw_alertas_ativar), rotulo.getText().toString());
        assertFalse(UsuarioRepository.obterUsuario().isNotificar());

        // The first alert is dismissed before the switch is toggled again.
        dialogo(AlertaDialog.class).dismiss();
        chave.performClick();
        String ativados = activity.getString(R.string.settings_dialog_notification_enabled);
        assertTrue(Ambiente.esperarAte(() -> ativados.equals(mensagemDoAlerta())));
        assertEquals(activity.getString(R.string.sw_alertas_desativar), rotulo.getText().toString());
        assertTrue(UsuarioRepository.obterUsuario().isNotificar());
    }

    @Test
    public void resetarAbreODialogoEOAviso() {
        // btn_resetar comes last: the two earlier buttons only close the dialog and must leave no
        // alert, while the last one confirms the reset and leaves the alert that is read after the
        // loop. The three passes expect false, false and true.
        for (int botao : new int[]{R.id.btn_cancelar, R.id.tv_fechar_fragment, R.id.btn_resetar}) {
            // The same id names the fragment's button, which opens the dialog, and inside the
            // dialog its confirm button.
            tocar(R.id.btn_resetar);
            assertTrue(Ambiente.esperarAte(() -> dialogo(ResetarSpeedDialog.class) != null));
            dialogo(ResetarSpeedDialog.class).getView().findViewById(botao).performClick();
            assertTrue(Ambiente.esperarAte(() -> dialogo(ResetarSpeedDialog.class) == null));
            assertEquals(botao == R.id.btn_resetar, mensagemDoAlerta() != null);
        }
        assertEquals(activity.getString(R.string.reset_speed_dialog_message), mensagemDoAlerta());
    }

    // No server: the password change and the alerts switch each tell of the failure; the switch goes back.
    @Test
    public void semServidorAvisaEDesfazAChave() {
        // The URL stays on the dead port for the rest of the test.
        CadastrarVeiculoActivityTest.semServidor();
        String falha = activity.getString(R.string.msg_falha_internet);
        digitar("segredo1", "nova1234", "nova1234");
        tocar(R.id.btn_alterar_senha);
        assertTrue(Ambiente.esperarAte(() -> falha.equals(mensagemDoAlerta())));
        dialogo(AlertaDialog.class).dismiss();
        CompoundButton chave = tela.findViewById(R.id.sw_alerta);
        chave.performClick();
        assertTrue(Ambiente.esperarAte(() -> falha.equals(mensagemDoAlerta())));
        // The failed request puts the switch back on, where it started.
        assertTrue(chave.isChecked());
    }
}
