/*
 * Drives the sign-up screen through its form and checks what each submission leaves behind: the
 * next activity started, the field error or snackbar shown, and the user, brands and models held
 * by the repositories. Each test gets a fresh CadastrarActivity from abrir and the Ambiente rule.
 * The helpers fill the four fields and click, then poll with Ambiente.esperarAte for the started
 * intent or the snackbar. The offline test switches WebService's URL property between a dead
 * loopback port and the rule's own server.
 */
package br.com.alritor.speedbooster;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import br.com.alritor.speedbooster.dialog.AlertaDialog;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.repository.MarcaRepository;
import br.com.alritor.speedbooster.repository.ModeloRepository;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.service.UsuarioService;
import br.com.alritor.speedbooster.service.WebService;

import com.annimon.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CadastrarActivityTest {

    @Rule
    public Ambiente ambiente = new Ambiente();

    /**
     * Rebuilt before every test, and rebuilt again inside a test whenever abrir is called by hand.
     */
    private CadastrarActivity cadastro;

    @Before
    public void abrir() {
        cadastro = Robolectric.buildActivity(CadastrarActivity.class).setup().get();
    }

    /**
     * All four fields are set before the click, so each call fully replaces whatever a previous
     * call typed.
     */
    private void cadastrar(String nome, String email, String senha, String confirmar) {
        ((EditText) cadastro.findViewById(R.id.et_nome)).setText(nome);
        ((EditText) cadastro.findViewById(R.id.et_email)).setText(email);
        ((EditText) cadastro.findViewById(R.id.et_senha)).setText(senha);
        ((EditText) cadastro.findViewById(R.id.et_confirmar_senha)).setText(confirmar);
        cadastro.findViewById(R.id.btn_cadastrar).performClick();
    }

    private String abriu() {
        // A one-slot array lets the lambda write the intent out, since a lambda can only capture
        // effectively final locals.
        Intent[] proxima = {null};
        // getNextStartedActivity takes the intent off Robolectric's queue, so the poll keeps what
        // it got rather than asking again after the wait.
        assertTrue(Ambiente.esperarAte(() -> (proxima[0] = shadowOf(cadastro).getNextStartedActivity()) != null));
        return proxima[0].getComponent().getClassName();
    }

    /**
     * The condition holds at once, so the call serves only for the pass Ambiente makes before
     * returning; the text is then read from the support library's snackbar view.
     */
    private String snackbar() {
        Ambiente.esperarAte(() -> true);
        return ((TextView) cadastro.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    // Registered: user, brands and models stored (stale ones dropped), then the vehicle screen.
    @Test
    public void cadastroGuardaUsuarioMarcasEModelosEAbreCadastroDeVeiculo() {
        // Seeds brands and models that the download must replace; the model with id 99 is the one
        // checked below to be gone.
        BaixarDadosServiceTest.guardarMarcaEModeloAntigos();

        cadastrar("Ana Lima", "ana@exemplo.com.br", "segredo1", "segredo1");
        assertEquals(CadastrarVeiculoActivity.class.getName(), abriu());
        assertEquals("ana@exemplo.com.br", UsuarioRepository.obterUsuario().getEmail());
        assertEquals(6, MarcaRepository.obterMarcas().size());
        assertEquals(14, ModeloRepository.obterModelos().size());
        assertFalse(Stream.of(ModeloRepository.obterModelos()).anyMatch(m -> m.getId() == 99));
    }

    @Test
    public void campoVazioMostraObrigatorio() {
        cadastrar("", "ana@exemplo.com.br", "segredo1", "segredo1");
        // The EditText's grandparent is taken as its TextInputLayout, because that layout wraps
        // the field in an inner frame.
        TextInputLayout campo = (TextInputLayout) cadastro.findViewById(R.id.et_nome).getParent().getParent();
        assertEquals(cadastro.getString(R.string.component_required_field), campo.getError().toString());
        // No activity may start while a required field is empty.
        assertNull(shadowOf(cadastro).getNextStartedActivity());
    }

    @Test
    public void senhasDiferentesOuCurtasMostramAviso() {
        cadastrar("Ana Lima", "ana@exemplo.com.br", "segredo1", "segredo2");
        assertEquals(cadastro.getString(R.string.msg_senha_diferente), snackbar());
        // A fresh screen, so the second snackbar cannot be the first one still showing.
        abrir();
        // Five matching characters are expected to be too short, while the eight-character
        // password above passes the length rule.
        cadastrar("Ana Lima", "ana@exemplo.com.br", "seg12", "seg12");
        assertEquals(cadastro.getString(R.string.msg_senha_curta), snackbar());
    }

    @Test
    public void emailJaCadastradoMostraAMensagemENaoGuarda() {
        Usuario outro = new Usuario();
        outro.setEmail("ana@exemplo.com.br");
        outro.setSenha("segredo1");
        outro.setCodapp("ANA001");
        boolean[] fim = {false};
        // Registers the same e-mail on the server first, waiting only on the last callback, so how
        // that call ends does not matter.
        UsuarioService.cadastrar(outro, u -> {}, e -> {}, f -> {}, () -> fim[0] = true);
        assertTrue(Ambiente.esperarAte(() -> fim[0]));

        cadastrar("Ana Souza", "ana@exemplo.com.br", "segredo2", "segredo2");
        Fragment[] alerta = {null};
        // Polls the fragment list until an AlertaDialog appears, keeping the found fragment in the
        // array.
        assertTrue(Ambiente.esperarAte(() -> (alerta[0] = Stream.of(cadastro.getSupportFragmentManager().getFragments())
                .filter(f -> f instanceof AlertaDialog).findFirst().orElse(null)) != null));
        TextView mensagem = alerta[0].getView().findViewById(R.id.tv_mensagem);
        assertEquals("Já existe um usuário cadastrado com este e-mail.", mensagem.getText().toString());
        // A refused sign-up must leave no local user.
        assertNull(UsuarioRepository.obterUsuario());
    }

    // Offline: stored with the flag, the main screen later sends it and clears the flag.
    @Test
    public void semConexaoGuardaOfflineEAPrincipalEnviaDepois() {
        // Port 1 on loopback serves as an address where the request fails.
        System.setProperty(WebService.PROPRIEDADE_URL, "http://127.0.0.1:1/api/");
        cadastrar("Ana Lima", "ana@exemplo.com.br", "segredo1", "segredo1");
        assertEquals(CadastrarVeiculoActivity.class.getName(), abriu());
        assertEquals(cadastro.getString(R.string.all_internet_error), ShadowToast.getTextOfLatestToast());
        assertTrue(UsuarioRepository.obterUsuario().realmGet$offline());

        // Points the app back at the rule's server before PrincipalActivity starts, so the pending
        // offline user can reach it.
        System.setProperty(WebService.PROPRIEDADE_URL, ambiente.getServidor().getUrl());
        Robolectric.buildActivity(PrincipalActivity.class).setup();
        assertTrue(Ambiente.esperarAte(() -> !UsuarioRepository.obterUsuario().realmGet$offline()));
    }
}
