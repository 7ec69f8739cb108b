/*
 * Robolectric tests of the login screen OpcaoActivity. abrir creates a fresh activity before each
 * test. cadastrar registers ana on the server only, entrar fills both fields and taps Entrar,
 * dialogo finds an open fragment by class, and erro reads a field's TextInputLayout error. The fim
 * flag is shared between cadastrar and the tests, so a test reuses it only after setting it back
 * to false.
 */
package br.com.alritor.speedbooster;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import br.com.alritor.speedbooster.dialog.AlertaDialog;
import br.com.alritor.speedbooster.dialog.RecuperarSenhaDialog;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.model.VeiculoWeb;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.repository.VeiculoRepository;
import br.com.alritor.speedbooster.service.UsuarioService;
import br.com.alritor.speedbooster.service.VeiculoService;
import br.com.alritor.speedbooster.service.WebService;

import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpcaoActivityTest {

    @Rule
    public Ambiente ambiente = new Ambiente();

    private OpcaoActivity opcao;
    /**
     * A one-element array so that lambdas can set it; once true it stays true until it is reset.
     */
    private final boolean[] fim = {false};

    @Before
    public void abrir() {
        // setup runs create, start and resume, so the fields and buttons exist before any test.
        opcao = Robolectric.buildActivity(OpcaoActivity.class).setup().get();
    }

    /**
     * Registers ana with codapp "ANA001" on the server but stores nothing locally, so only a login
     * can bring her into UsuarioRepository.
     */
    private Usuario cadastrar() {
        Usuario usuario = new Usuario();
        usuario.setEmail("ana@exemplo.com.br");
        usuario.setSenha("segredo1");
        usuario.setCodapp("ANA001");
        UsuarioService.cadastrar(usuario, u -> {}, e -> {}, f -> {}, () -> fim[0] = true);
        assertTrue(Ambiente.esperarAte(() -> fim[0]));
        return usuario;
    }

    /**
     * Each call is one submit, and the screen validates it on every tap.
     */
    private void entrar(String email, String senha) {
        ((EditText) opcao.findViewById(R.id.et_email)).setText(email);
        ((EditText) opcao.findViewById(R.id.et_senha)).setText(senha);
        opcao.findViewById(R.id.btn_entrar).performClick();
    }

    /**
     * Returns the first fragment of the activity's manager that is an instance of classe, or null,
     * so callers can wait for it with esperarAte.
     */
    private Fragment dialogo(Class<?> classe) {
        Ambiente.esperarAte(() -> true);
        for (Fragment fragment : opcao.getSupportFragmentManager().getFragments()) {
            if (classe.isInstance(fragment)) return fragment;
        }
        return null;
    }

    /**
     * The field's parent's parent is its TextInputLayout; String.valueOf turns a missing error
     * into "null" instead of throwing.
     */
    private String erro(int id) {
        return String.valueOf(((TextInputLayout) opcao.findViewById(id).getParent().getParent()).getError());
    }

    // The user logs in: stored with their vehicles, then the main screen opens.
    @Test
    public void loginGuardaUsuarioEVeiculosEAbrePrincipal() {
        Usuario usuario = cadastrar();
        // A server-side vehicle for ana, which the login is expected to store locally as "VEI1".
        VeiculoWeb veiculo = new VeiculoWeb();
        veiculo.realmSet$id("VEI1");
        veiculo.realmSet$usuario(usuario);
        // Reset because cadastrar left it true; otherwise the wait below would pass at once.
        fim[0] = false;
        VeiculoService.cadastrar(Collections.singletonList(veiculo), v -> {}, e -> {}, f -> {}, () -> fim[0] = true);
        assertTrue(Ambiente.esperarAte(() -> fim[0]));

        entrar("ana@exemplo.com.br", "segredo1");
        // A dialog is shown while the login request runs and is hidden once PrincipalActivity has
        // been started.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent[] proxima = {null};
        assertTrue(Ambiente.esperarAte(() -> (proxima[0] = shadowOf(opcao).getNextStartedActivity()) != null));
        assertEquals(PrincipalActivity.class.getName(), proxima[0].getComponent().getClassName());
        assertEquals("ANA001", UsuarioRepository.obterUsuario().getCodapp());
        assertEquals("VEI1", VeiculoRepository.obterVeiculos().get(0).getId());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The server's own refusal text is shown in AlertaDialog, and no activity is started.
     */
    @Test
    public void senhaErradaMostraAMensagemDoServidor() {
        cadastrar();
        entrar("ana@exemplo.com.br", "errada");
        assertTrue(Ambiente.esperarAte(() -> dialogo(AlertaDialog.class) != null));
        TextView mensagem = dialogo(AlertaDialog.class).getView().findViewById(R.id.tv_mensagem);
        assertEquals("E-mail ou senha inválidos.", mensagem.getText().toString());
        assertNull(shadowOf(opcao).getNextStartedActivity());
    }

    @Test
    public void semConexaoMostraToast() {
        // A loopback address where the request cannot connect, so the login ends in the
        // internet-error toast.
        System.setProperty(WebService.PROPRIEDADE_URL, "http://127.0.0.1:1/api/");
        entrar("ana@exemplo.com.br", "segredo1");
        String aviso = opcao.getString(R.string.all_internet_error);
        assertTrue(Ambiente.esperarAte(() -> aviso.equals(ShadowToast.getTextOfLatestToast())));
    }

    // Empty fields and a malformed e-mail are refused before any request; register opens its screen.
    @Test
    public void formularioInvalidoECadastrar() {
        // Checked in order: empty e-mail, malformed e-mail, then empty password. No dialog was
        // ever shown, so no request left the form.
        entrar("", "");
        assertEquals(opcao.getString(R.string.component_required_field), erro(R.id.et_email));
        entrar("ana@", "");
        assertEquals(opcao.getString(R.string.component_invalid_email), erro(R.id.et_email));
        entrar("ana@exemplo.com.br", "");
        assertEquals(opcao.getString(R.string.component_required_field), erro(R.id.et_senha));
        assertNull(ShadowDialog.getLatestDialog());
        opcao.findViewById(R.id.btn_cadastrar).performClick();
        assertEquals(CadastrarActivity.class.getName(), shadowOf(opcao).getNextStartedActivity().getComponent().getClassName());
    }

    // The link's dialog: invalid e-mail stays on the form, unknown e-mail keeps it open, known closes it.
    @Test
    public void recuperarSenha() {
        cadastrar();
        opcao.findViewById(R.id.tv_esqueci_senha).performClick();
        // The dialog opened by the "forgot password" link; its e-mail field is read from its own
        // view.
        RecuperarSenhaDialog dialogo = (RecuperarSenhaDialog) dialogo(RecuperarSenhaDialog.class);
        EditText email = dialogo.getView().findViewById(R.id.et_email);

        // "ana" has no @, so it fails validation on the form before any request is made.
        email.setText("ana");
        dialogo.getView().findViewById(R.id.btn_recuperar).performClick();
        assertEquals(opcao.getString(R.string.component_invalid_email),
                ((TextInputLayout) email.getParent().getParent()).getError().toString());

        email.setText("outro@exemplo.com.br");
        dialogo.getView().findViewById(R.id.btn_recuperar).performClick();
        assertTrue(Ambiente.esperarAte(() -> ShadowToast.shownToastCount() == 1));
        assertEquals("Nenhum usuário cadastrado com este e-mail.", ShadowToast.getTextOfLatestToast());
        // An unknown e-mail shows the server's toast and keeps the dialog open for another try.
        assertTrue(dialogo.isAdded());

        // A known e-mail closes the dialog, and the toast names the address the instructions were
        // sent to.
        email.setText("ana@exemplo.com.br");
        dialogo.getView().findViewById(R.id.btn_recuperar).performClick();
        assertTrue(Ambiente.esperarAte(() -> !dialogo.isAdded()));
        assertEquals("Enviamos as instruções para criar uma nova senha para ana@exemplo.com.br.", ShadowToast.getTextOfLatestToast());
    }
}
